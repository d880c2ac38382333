/*
 * The example, playing the platform's part: it saves a project, its approval and an outlay budget
 * adjustment bill, runs submit, audit, unaudit and unsubmit through OutBudgetAdjustOp, and prints
 * each result with what the budget control service stand-in then holds for the bill. Last, a
 * second bill of the same project is submitted and refused.
 */
package stub;

import java.math.BigDecimal;
import java.sql.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.common.enums.BudgetCtlModeEnum;
import kd.pmgt.pmco.opplugin.OutBudgetAdjustOp;

public final class Example {
    private Example() {
    }

    public static void main(String[] args) {
        DynamicObject project = new DynamicObject().set("id", 1L).set("name", "Library renovation");
        BusinessDataServiceHelper.save("pmas_pro_approve", new DynamicObject().set("id", 10L).set("project", project)
                .set(OutBudgetAdjustOp.BUDGET_CONTROL_MODE, BudgetCtlModeEnum.CONTROLANDOCCUPY.getValue()));
        DynamicObject bill = bill(100L, "ADJ-001", project);
        OutBudgetAdjustOp op = new OutBudgetAdjustOp();
        for (String key : new String[] {"submit", "audit", "unaudit", "unsubmit"}) {
            List<String> errors = OperationPipeline.run(key, op, bill);
            System.out.println(key + ": " + (errors.isEmpty() ? "ok" : "failed " + errors));
            System.out.println("  budget service holds: "
                    + BgControlService.records(OutBudgetAdjustOp.PMCO_OUTBUDGETADJUST, bill.getPkValue()));
        }
        System.out.println("submit ADJ-002: " + OperationPipeline.run("submit", op, bill(101L, "ADJ-002", project)));
    }

    private static DynamicObject bill(long id, String billNo, DynamicObject project) {
        DynamicObject org = new DynamicObject().set("id", 7L).set("name", "Works office");
        DynamicObject bill = new DynamicObject().set("id", id).set("billno", billNo).set("billstatus", "A")
                .set("project", project).set("splittype", "2").set("totalamount", new BigDecimal("1000"));
        String[][] rows = {{"301", "600", "200"}, {"302", "400", "-200"}};
        for (String[] row : rows) {
            DynamicObject item = new DynamicObject().set("id", Long.valueOf(row[0])).set("name", "Equipment");
            bill.getDynamicObjectCollection("adjustdetailentry").add(new DynamicObject().set("undertakeorg", org)
                    .set("undertakeperiod", Date.valueOf("2026-01-01")).set("entryproname", "Phase 1")
                    .set("adjustbudgetitem", item).set("currentamt", new BigDecimal(row[1]))
                    .set("differenceamt", new BigDecimal(row[2])));
        }
        BusinessDataServiceHelper.save(OutBudgetAdjustOp.PMCO_OUTBUDGETADJUST, bill);
        return bill;
    }
}
