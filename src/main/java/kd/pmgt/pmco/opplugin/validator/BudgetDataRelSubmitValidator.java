/*
 * On submit, hands each bill to BudgetDataRelHelper.budgetSubmitValidate and records any non-empty
 * message it returns as an error on that bill.
 */
package kd.pmgt.pmco.opplugin.validator;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.pmgt.pmco.business.helper.BudgetDataRelHelper;

import org.apache.commons.lang3.StringUtils;

public class BudgetDataRelSubmitValidator extends AbstractValidator {

    @Override
    public void validate() {
        String operateKey = this.getOperateKey();
        if ("submit".equals(operateKey)) {
            /* 提交前校验 */
            this.budgetSubmitValidate();
        }
    }

    /**
     * 预算关联关系单据提交校验
     */
    public void budgetSubmitValidate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            String errorTip = BudgetDataRelHelper.budgetSubmitValidate(dataEntity);
            // A null or empty result means the bill passes, and the helper's text is shown
            // unchanged.
            if (StringUtils.isNotEmpty(errorTip)) {
                this.addErrorMessage(dataEntity, errorTip);
            }
        }
    }
}
