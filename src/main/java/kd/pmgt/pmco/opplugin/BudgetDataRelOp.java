package kd.pmgt.pmco.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.pmgt.pmco.opplugin.validator.BudgetDataRelSubmitValidator;

/**
 * 预算关联关系单操作插件
 */
public class BudgetDataRelOp extends AbstractOperationServicePlugIn {

    /**
     * Registers the submit validator; it checks nothing for other operation keys.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new BudgetDataRelSubmitValidator());
    }
}
