/*
 * Blocks submitting a budget data initialization bill in three cases: its project already has a
 * bill of this type with status StatusEnum.CHECKED, it has no tree entries, or a leaf entry's
 * initial occupied, used or current-year used amount exceeds its budget. Each bill is checked on
 * its own, and errors are attached to that bill.
 */
package kd.pmgt.pmco.opplugin.validator;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.common.enums.StatusEnum;

/**
 * 预算数据初始化标单据校验器
 */
public class BudgetDataInitValidator extends AbstractValidator {

    @Override
    public void validate() {
        String operateKey = this.getOperateKey();
        // Other operation keys pass without any check.
        if ("submit".equals(operateKey)) {
            /* 提交前校验 */
            this.budgetValidate();
        }
    }

    /* 提交前校验 */
    public void budgetValidate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            // The project's primary key scopes the duplicate lookup, and its name fills the
            // duplicate message.
            DynamicObject project = data.getDynamicObject("project");

            /* 如果项目已经录入了初始化审核通过的预算数据，不能进行录入*/
            QFilter statusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
            QFilter projectFilter = new QFilter("project", "=", project.getPkValue());
            // Any stored bill matching both the project and the checked status blocks this
            // submission, whatever its own entries hold.
            DynamicObject budgetDataInit = BusinessDataServiceHelper.loadSingle("budget_data_init", new QFilter[] {projectFilter, statusFilter});
            if (budgetDataInit != null) {
                this.addErrorMessage(dataEntity,
                        String.format(ResManager.loadKDString("“%s”的项目初始化预算数据已录入，无需重复录入。","BudgetDataInitValidator_3", "pmgt-pmco-opplugin", new Object[0]), project.getString("name")));
                // Skipping the entry checks leaves a duplicate bill with just the one duplicate
                // message.
                continue;
            }

            DynamicObjectCollection entryEntity = data.getDynamicObjectCollection("treeentryentity");
            // An empty entry collection gets a single error and no amount checks.
            if (entryEntity.isEmpty()) {
                this.addErrorMessage(dataEntity,
                        ResManager.loadKDString("未有任何预算数据，无效提交。","BudgetDataInitValidator_0", "pmgt-pmco-opplugin", new Object[0]));
            } else {
                for (DynamicObject entry : entryEntity) {
                    boolean leaf = entry.getBoolean("leaf");
                    // Only leaf rows are compared against budgets, and non-leaf rows never raise
                    // amount errors.
                    if (!leaf) {
                        continue;
                    }

                    /* 初始化占用金额 大于 总预算金额 则弹出提示不能提交 */
                    BigDecimal occupyAmt = entry.getBigDecimal("entryinitoccupyamt");
                    BigDecimal budgetAmt = entry.getBigDecimal("budgetamt");
                    // The test is strictly greater, and compareTo ignores scale. So an occupied
                    // 100.00 against a budget of 100 passes, while 100.01 fails.
                    if (occupyAmt.compareTo(budgetAmt) > 0) {
                        // Each failed check adds its own message naming the bill number and row
                        // seq, so one row can raise up to three errors.
                        this.addErrorMessage(dataEntity,
                                String.format(ResManager.loadKDString("%1$s单据【预算明细】分录中第%2$d行的“初始化占用金额”值大于总预算金额，请修改。", "BudgetDataInitValidator_1", "pmgt-pmco-opplugin", new Object[0]),
                                        data.getString("billno"), entry.getInt("seq")));
                    }

                    /* 初始化使用金额 大于 总预算金额 则弹出提示不能提交 */
                    BigDecimal useAmt = entry.getBigDecimal("entryinituseamt");
                    if (useAmt.compareTo(budgetAmt) > 0) {
                        this.addErrorMessage(dataEntity,
                                String.format(ResManager.loadKDString("单据“%1$s”【预算明细】分录中第%2$s行的“初始化使用金额”值大于总预算金额，请修改。","BudgetDataInitValidator_2", "pmgt-pmco-opplugin", new Object[0]),
                                        data.getString("billno"), entry.getInt("seq")));
                    }

                    /* 初始化当年使用金额 大于 年度预算金额 则弹出提示不能提交 */
                    BigDecimal yearUseAmt = entry.getBigDecimal("entryinityearuseamt");
                    BigDecimal yearBudgetAmt = entry.getBigDecimal("yearbudgetamt");
                    // Current-year usage is measured against yearbudgetamt, not against the total
                    // budgetamt used above.
                    if (yearUseAmt.compareTo(yearBudgetAmt) > 0) {
                        this.addErrorMessage(dataEntity,
                                String.format(ResManager.loadKDString("单据“%1$s”【预算明细】分录中第%2$d行的“初始化当年使用金额”值大于本阶段年度预算金额，请修改。", "BudgetDataInitValidator_4", "pmgt-pmco-opplugin", new Object[0]),
                                        data.getString("billno"), entry.getInt("seq")));
                    }

                }
            }
        }
    }
}
