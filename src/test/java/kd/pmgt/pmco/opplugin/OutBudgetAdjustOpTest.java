/*
 * Drives OutBudgetAdjustOp through OperationPipeline and reads back what BgControlService records
 * for each bill. Validation refuses a bad submit before any budget request is made. Under
 * control-and-occupy mode, submit and audit request budget for the bill's lines, and unsubmit and
 * unaudit give it back. The project approval supplies the mode. Once the project has more than one
 * audited outlay budget, the valid one decides the mode instead.
 */
package kd.pmgt.pmco.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Date;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.common.enums.BudgetCtlModeEnum;
import stub.BgControlService;
import stub.BgControlService.Record;
import stub.OperationPipeline;

class OutBudgetAdjustOpTest {
    private static final String OCCUPY = BudgetCtlModeEnum.CONTROLANDOCCUPY.getValue();
    private final DynamicObject project = new DynamicObject().set("id", 1L).set("name", "P1");
    private final DynamicObject org = new DynamicObject().set("id", 7L);

    @BeforeEach
    void reset() {
        BusinessDataServiceHelper.clear();
        BgControlService.clear();
    }

    private List<String> run(String operationKey, DynamicObject bill) {
        return OperationPipeline.run(operationKey, new OutBudgetAdjustOp(), bill);
    }

    /**
     * Stores a record of the given entity that carries a control mode. billStatus and valid matter
     * only for the pmas_outbudget records.
     */
    private void saveModeRecord(String entity, DynamicObject owner, String mode, String billStatus, boolean valid) {
        BusinessDataServiceHelper.save(entity, new DynamicObject().set("project", owner)
                .set(OutBudgetAdjustOp.BUDGET_CONTROL_MODE, mode).set("billstatus", billStatus).set("isvalid", valid));
    }

    /* A bill that passes every check: two rows whose items share a name, netting to zero. */
    private DynamicObject bill(long id, DynamicObject owner, String splitType) {
        // Passes every check: items 301 and 302 are both named "Equipment", so their differences
        // of +200 and −200 net to 0. Their ratios add to 60 + 40 = 100 and their amounts to 600 +
        // 400 = 1000, equal to totalamount.
        DynamicObject bill = new DynamicObject().set("id", id).set("billno", "ADJ-" + id).set("billstatus", "A")
                .set("project", owner).set("splittype", splitType).set("totalamount", new BigDecimal("1000"));
        addRow(bill, 301L, "60", "600", "200");
        addRow(bill, 302L, "40", "400", "-200");
        return bill;
    }

    private DynamicObject addRow(DynamicObject bill, long itemId, String ratio, String amount, String difference) {
        DynamicObject row = new DynamicObject().set("undertakeorg", org).set("undertakeperiod", Date.valueOf("2026-01-01"))
                .set("entryproname", "Phase 1").set("adjustbudgetitem", new DynamicObject().set("id", itemId).set("name", "Equipment"))
                .set("currentratio", new BigDecimal(ratio)).set("currentamt", new BigDecimal(amount))
                .set("differenceamt", new BigDecimal(difference));
        bill.getDynamicObjectCollection("adjustdetailentry").add(row);
        return row;
    }

    private List<Record> records(DynamicObject bill) {
        return BgControlService.records(OutBudgetAdjustOp.PMCO_OUTBUDGETADJUST, bill.getPkValue());
    }

    /**
     * The empty record list proves that refusal happens before any budget request.
     */
    private void assertRefused(DynamicObject bill, String... messages) {
        assertEquals(Arrays.asList(messages), run("submit", bill));
        assertTrue(records(bill).isEmpty());
    }

    @Test
    void submitIsRefusedByTheValidatorBeforeAnyBudgetRequest() {
        saveModeRecord("pmas_pro_approve", project, OCCUPY, null, false);
        DynamicObject pending = bill(100L, project, "2");
        // An unaudited bill ("A") of the same project now sits in the store and blocks bill 101.
        BusinessDataServiceHelper.save(OutBudgetAdjustOp.PMCO_OUTBUDGETADJUST, pending);
        assertRefused(bill(101L, project, "2"), "项目“P1”存在未审核的项目支出预算调剂单，请完成审核。");
        // The store holds this same object, so setting it to "C" lifts the block for the bills
        // that follow.
        pending.set("billstatus", "C");

        DynamicObject unbalanced = bill(102L, project, "3");
        // The differences now total 200 − 150 = 50 for the item name Equipment. The sum is kept
        // per name, since the ids differ.
        unbalanced.getDynamicObjectCollection("adjustdetailentry").get(1).set("differenceamt", new BigDecimal("-150"));
        assertRefused(unbalanced, "调剂明细分录标准预算项：Equipment，金额前后不一致。");

        DynamicObject ratios = bill(103L, project, "1");
        // Split type "1" checks ratios: 60 + 30 = 90, not 100.
        ratios.getDynamicObjectCollection("adjustdetailentry").get(1).set("currentratio", new BigDecimal("30"));
        assertRefused(ratios, "当前比例累计不等于100%。");

        DynamicObject amounts = bill(104L, project, "2");
        // The amounts add to 1000 but the total is 999.
        amounts.set("totalamount", new BigDecimal("999"));
        assertRefused(amounts, "调剂明细分录现金额累计与项目支出总金额不一致，请修改。");
        // With two bills in one run, each is checked separately and their messages follow bill
        // order.
        assertEquals(Arrays.asList("当前比例累计不等于100%。", "调剂明细分录现金额累计与项目支出总金额不一致，请修改。"),
                OperationPipeline.run("submit", new OutBudgetAdjustOp(), ratios, amounts));

        DynamicObject repeated = bill(105L, project, "2");
        // This row repeats item 302 with the same org, period and project name as row 2, so rows 2
        // and 3 are reported. Its zero ratio, amount and difference keep the other sums unchanged.
        addRow(repeated, 302L, "0", "0", "0");
        // The total 1000.00 against a sum of 1000 raises no amount message, so the comparison goes
        // by value and not by scale.
        repeated.set("totalamount", new BigDecimal("1000.00"));
        assertRefused(repeated, "第[2, 3]行的维度信息重复，请修改。");

        assertEquals(Collections.emptyList(), run("submit", bill(106L, project, "1")));
    }

    @Test
    void submitOccupiesTheBillLinesOnlyUnderControlAndOccupyMode() {
        saveModeRecord("pmas_pro_approve", project, OCCUPY, null, false);
        DynamicObject bill = bill(100L, project, "2");
        assertEquals(Collections.emptyList(), run("submit", bill));
        // One request under submitoccupy, with one line per detail row.
        assertEquals(1, records(bill).size());
        Record record = records(bill).get(0);
        assertEquals("submitoccupy", record.registerOp);
        assertEquals(2, record.lines.size());
        assertEquals("{org=7, period=2026-01-01, project=Phase 1, budgetItem=302, amount=-200}", record.lines.get(1).toString());

        DynamicObject otherProject = new DynamicObject().set("id", 2L).set("name", "P2");
        // Mode "0" is not control-and-occupy, so submit requests nothing.
        saveModeRecord("pmas_pro_approve", otherProject, "0", null, false);
        DynamicObject uncontrolled = bill(200L, otherProject, "2");
        assertEquals(Collections.emptyList(), run("submit", uncontrolled));
        assertTrue(records(uncontrolled).isEmpty());
    }

    @Test
    void theValidOutlayBudgetDecidesOnceTheProjectHasMoreThanOneAudited() {
        saveModeRecord("pmas_pro_approve", project, OCCUPY, null, false);
        // Only one audited outlay budget exists, so the approval's control-and-occupy mode still
        // decides.
        saveModeRecord("pmas_outbudget", project, "0", "C", true);
        saveModeRecord("pmas_outbudget", project, OCCUPY, "A", false);
        DynamicObject approvalDecides = bill(100L, project, "2");
        run("submit", approvalDecides);
        assertEquals(1, records(approvalDecides).size());

        // A second audited budget now exists, so the valid one's mode "0" decides and nothing is
        // requested.
        saveModeRecord("pmas_outbudget", project, OCCUPY, "C", false);
        DynamicObject validBudgetDecides = bill(101L, project, "2");
        assertEquals(Collections.emptyList(), run("submit", validBudgetDecides));
        assertTrue(records(validBudgetDecides).isEmpty());
    }

    @Test
    void unsubmitAndUnauditGiveBackWhatSubmitAndAuditTook() {
        saveModeRecord("pmas_pro_approve", project, OCCUPY, null, false);
        DynamicObject bill = bill(100L, project, "2");
        run("submit", bill);
        assertEquals(Collections.emptyList(), run("unsubmit", bill));
        assertEquals("unsubmitoccupy", records(bill).get(0).returnedBy);

        // The second submit adds record 1. Audit then requests record 2 under auditexecute and
        // closes it under auditreturn.
        run("submit", bill);
        assertEquals(Collections.emptyList(), run("audit", bill));
        Record executed = records(bill).get(2);
        assertEquals("auditexecute", executed.registerOp);
        assertEquals("auditreturn", executed.closedBy);
        assertEquals(Collections.emptyList(), run("unaudit", bill));
        // Return and close act on the latest record not yet given back, so unaudit marks record 2
        // and leaves record 1 unreturned.
        assertEquals("unauditoccupy", executed.returnedBy);
        assertEquals(null, records(bill).get(1).returnedBy);
    }

    @Test
    void aBudgetServiceFailureFailsTheOperationWithItsMessage() {
        saveModeRecord("pmas_pro_approve", project, OCCUPY, null, false);
        // The bill holds no budget, so the service's exception fails unsubmit, and its message
        // becomes the one error.
        assertEquals(Collections.singletonList("Bill ADJ-100 holds no budget for unsubmitoccupy."),
                run("unsubmit", bill(100L, project, "2")));
    }
}
