/*
 * Reads a project's approval and hands a bill's budget lines to the budget control service
 * (BgControlService): request, return and close, each under the register operation the caller
 * names. A failure of the service reaches the caller as its exception, with the service's message.
 */
package kd.pmgt.pmbs.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import stub.BgControlService;
import stub.BgControlService.BudgetRequest;

/**
 * 预算控制帮助类
 */
public class BudgetCtrlHelper {
    private static final Log logger = LogFactory.getLog(BudgetCtrlHelper.class);

    /** The approval record (pmas_pro_approve) of the project, holding its budgetcontrolmode. */
    public static DynamicObject getProjectApproval(DynamicObject project) {
        return BusinessDataServiceHelper.loadSingle("pmas_pro_approve", "id, budgetcontrolmode",
                new QFilter[] {new QFilter("project", "=", project.getPkValue())});
    }

    public static void requestBudget(DynamicObject bill, String billEntity, String registerOp, boolean control, String msg) {
        logger.info(msg);
        BgControlService.requestBudget(buildRequest(bill, billEntity, registerOp), control);
    }

    public static void returnBudget(DynamicObject bill, String billEntity, String registerOp, String msg) {
        logger.info(msg);
        BgControlService.returnBudget(buildRequest(bill, billEntity, registerOp));
    }

    public static void closeBudget(DynamicObject bill, String billEntity, String registerOp, String msg) {
        logger.info(msg);
        BgControlService.closeBudget(buildRequest(bill, billEntity, registerOp));
    }

    /* One budget line per adjustment detail row, from the fields that the operation loads. */
    private static BudgetRequest buildRequest(DynamicObject bill, String billEntity, String registerOp) {
        BudgetRequest request = new BudgetRequest(billEntity, bill.getPkValue(), bill.getString("billno"), registerOp);
        for (DynamicObject entry : bill.getDynamicObjectCollection("adjustdetailentry")) {
            Map<String, Object> line = new LinkedHashMap<>();
            line.put("org", entry.get("undertakeorg_id"));
            line.put("period", entry.getDate("undertakeperiod"));
            line.put("project", entry.getString("entryproname"));
            line.put("budgetItem", entry.get("adjustbudgetitem_id"));
            line.put("amount", entry.getBigDecimal("differenceamt"));
            request.lines.add(line);
        }
        return request;
    }
}
