/*
 * Runs BudgetDataInitOp and BudgetDataRelOp through OperationPipeline and checks the exact
 * messages each submit returns. Each test starts from an empty store. saveAudited puts an audited
 * bill of the same project into that store, and after that submit is refused as a duplicate.
 * Operation keys other than submit return no messages, even for a bill that has no project.
 */
package kd.pmgt.pmco.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import stub.OperationPipeline;

class BudgetDataOpTest {
    /**
     * Shared by every bill and by the audited record, so the duplicate check matches them by the
     * id 1.
     */
    private final DynamicObject project = new DynamicObject().set("id", 1L).set("name", "P1");

    @BeforeEach
    void reset() {
        BusinessDataServiceHelper.clear();
    }

    private DynamicObject bill(String billNo) {
        return new DynamicObject().set("id", 100L).set("billno", billNo).set("project", project);
    }

    /**
     * The used amount fills both the occupy and the use field, so one value tests both limits
     * against the total budget.
     */
    private DynamicObject addRow(DynamicObject bill, int seq, boolean leaf, String budget, String used, String yearBudget, String yearUsed) {
        DynamicObject row = new DynamicObject().set("seq", seq).set("leaf", leaf)
                .set("budgetamt", new BigDecimal(budget)).set("entryinitoccupyamt", new BigDecimal(used))
                .set("entryinituseamt", new BigDecimal(used)).set("yearbudgetamt", new BigDecimal(yearBudget))
                .set("entryinityearuseamt", new BigDecimal(yearUsed));
        bill.getDynamicObjectCollection("treeentryentity").add(row);
        return row;
    }

    private void saveAudited(String entity) {
        // Status "C" is StatusEnum.CHECKED, the status the duplicate check looks for.
        BusinessDataServiceHelper.save(entity, new DynamicObject().set("id", 9L).set("project", project).set("billstatus", "C"));
    }

    @Test
    void initSubmitChecksDuplicatesEmptyBillsAndLeafAmounts() {
        BudgetDataInitOp op = new BudgetDataInitOp();
        DynamicObject bill = bill("INIT-1");
        // Row 1 is not a leaf, so its used 500 against budget 100 raises nothing. Row 2 uses
        // exactly 100.00 of 100 and 50 of 50, which shows that equal amounts pass.
        addRow(bill, 1, false, "100", "500", "50", "500");
        addRow(bill, 2, true, "100", "100.00", "50", "50");
        assertEquals(Collections.emptyList(), OperationPipeline.run("submit", op, bill));

        // Row 3 exceeds its limits by 0.01 and 1, which gives three messages in the order occupy,
        // use, year use, each naming row 3 by its seq.
        addRow(bill, 3, true, "100", "100.01", "50", "51");
        assertEquals(Arrays.asList("INIT-1单据【预算明细】分录中第3行的“初始化占用金额”值大于总预算金额，请修改。",
                "单据“INIT-1”【预算明细】分录中第3行的“初始化使用金额”值大于总预算金额，请修改。",
                "单据“INIT-1”【预算明细】分录中第3行的“初始化当年使用金额”值大于本阶段年度预算金额，请修改。"),
                OperationPipeline.run("submit", op, bill));

        // A bill with no tree entries is refused on that count alone.
        assertEquals(Collections.singletonList("未有任何预算数据，无效提交。"), OperationPipeline.run("submit", op, bill("INIT-2")));

        // The duplicate message arrives alone even though row 3 still exceeds its limits, so the
        // duplicate check ends validation before the row checks run.
        saveAudited("budget_data_init");
        assertEquals(Collections.singletonList("“P1”的项目初始化预算数据已录入，无需重复录入。"),
                OperationPipeline.run("submit", op, bill));
    }

    @Test
    void relSubmitIsRefusedWithTheHelpersMessage() {
        BudgetDataRelOp op = new BudgetDataRelOp();
        assertEquals(Collections.singletonList("未有任何预算数据，无效提交。"), OperationPipeline.run("submit", op, bill("REL-1")));
        DynamicObject bill = bill("REL-2");
        // The relation bill passes with one row; its amounts are not compared here.
        addRow(bill, 1, true, "100", "0", "50", "0");
        assertEquals(Collections.emptyList(), OperationPipeline.run("submit", op, bill));

        saveAudited("budget_data_rel");
        assertEquals(Collections.singletonList("“P1”的项目预算关联关系数据已录入，无需重复录入。"),
                OperationPipeline.run("submit", op, bill));
    }

    @Test
    void otherOperationKeysPassWithoutACheck() {
        // An empty record with no project, which submit's checks could not read.
        DynamicObject withoutProject = new DynamicObject();
        assertEquals(Collections.emptyList(), OperationPipeline.run("save", new BudgetDataInitOp(), withoutProject));
        assertEquals(Collections.emptyList(), OperationPipeline.run("save", new BudgetDataRelOp(), withoutProject));
    }
}
