/*
 * Submit check of a budget data relation bill (budget_data_rel): refused when its project already
 * has an audited relation bill, or when it has no tree entries.
 */
package kd.pmgt.pmco.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmgt.pmbs.common.enums.StatusEnum;

/**
 * 预算关联关系帮助类
 */
public class BudgetDataRelHelper {

    /**
     * 预算关联关系单据提交校验
     * @return the error text, or null when the bill passes
     */
    public static String budgetSubmitValidate(ExtendedDataEntity dataEntity) {
        DynamicObject data = dataEntity.getDataEntity();
        DynamicObject project = data.getDynamicObject("project");
        /* 如果项目已经录入了审核通过的预算关联关系数据，不能重复录入 */
        QFilter statusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
        QFilter projectFilter = new QFilter("project", "=", project.getPkValue());
        if (QueryServiceHelper.exists("budget_data_rel", new QFilter[] {projectFilter, statusFilter})) {
            return String.format(ResManager.loadKDString("“%s”的项目预算关联关系数据已录入，无需重复录入。", "BudgetDataRelHelper_0",
                    "pmgt-pmco-opplugin", new Object[0]), project.getString("name"));
        }
        if (data.getDynamicObjectCollection("treeentryentity").isEmpty()) {
            return ResManager.loadKDString("未有任何预算数据，无效提交。", "BudgetDataRelHelper_1", "pmgt-pmco-opplugin", new Object[0]);
        }
        return null;
    }
}
