package kd.pmgt.pmco.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.pmgt.pmco.opplugin.validator.BudgetDataInitValidator;

/**
 * 预算数据初始化单操作插件
 */
public class BudgetDataInitOp extends AbstractOperationServicePlugIn {

    /**
     * Registers the submit validator; it checks nothing for other operation keys.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new BudgetDataInitValidator());
    }
}
