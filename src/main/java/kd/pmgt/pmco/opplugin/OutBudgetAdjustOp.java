/*
 * Handles the budget side of an outlay budget adjustment bill (entity pmco_outbudgetadjust) inside
 * the operation transaction, and registers a validator that checks the bill on submit. For each
 * bill, beginOperationTransaction reads the project approval. Only when the approval's control
 * mode is CONTROLANDOCCUPY does it resolve the current control basis through getLastBillObj and
 * call one of three helpers, and each helper checks the mode again on that basis. Submit occupies
 * budget, unsubmit and unaudit return it, and audit executes and then closes. Any exception from
 * BudgetCtrlHelper is logged and rethrown as KDBizException, so the operation fails with the
 * original message.
 */
package kd.pmgt.pmco.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmgt.pmbs.common.enums.BudgetCtlModeEnum;
import kd.pmgt.pmbs.common.enums.SplitTypeEnum;
import kd.pmgt.pmbs.servicehelper.BudgetCtrlHelper;

/**
 * 支出预算调剂单操作插件
 */
public class OutBudgetAdjustOp extends AbstractOperationServicePlugIn {

    /**
     * Field key read from both project approval records and outlay budget records to decide
     * whether the budget is controlled and occupied.
     */
    public static final String BUDGET_CONTROL_MODE = "budgetcontrolmode";
    /**
     * Entity key of this bill, passed to every BudgetCtrlHelper call as the source bill type.
     */
    public static final String PMCO_OUTBUDGETADJUST = "pmco_outbudgetadjust";
    private static final Log logger = LogFactory.getLog(OutBudgetAdjustOp.class);

    /**
     * Adds the header and entry fields that the transaction handler and the validator read, so
     * they are loaded on the data entities the operation receives.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("undertakeorg");
        fieldKeys.add("undertakeperiod");
        fieldKeys.add("entryproname");
        fieldKeys.add("currentratio");
        fieldKeys.add("currentamt");
        fieldKeys.add("adjustbudgetitem");
        fieldKeys.add("splittype");
        fieldKeys.add("differenceamt");
        fieldKeys.add("project");
        fieldKeys.add("billno");
    }

    /**
     * Registers the submit validator. It is attached for every operation this plugin serves, but
     * it only checks anything when the key is submit.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        AbstractValidator validator = new OutBudgetAdjustSubmitValidator();
        e.getValidators().add(validator);
    }

    /**
     * Dispatches on the operation key, and keys other than these four do nothing. Every branch has
     * the same two gates: the approval's mode must be CONTROLANDOCCUPY before the basis is
     * fetched, and the called method then requires the basis to have that mode too. No budget call
     * happens unless both agree.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        if (StringUtils.equals(operationKey,"submit")){
            for (DynamicObject dataEntity : dataEntities) {
                // The header project is the starting point for finding the approval record and,
                // inside getLastBillObj, the project's outlay budgets.
                DynamicObject project = dataEntity.getDynamicObject("project");
                DynamicObject projectApproval = BudgetCtrlHelper.getProjectApproval(project);
                String budgetControlMode = projectApproval.getString(BUDGET_CONTROL_MODE);
                if (StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.CONTROLANDOCCUPY.getValue())){
                    DynamicObject lastBillObj = getLastBillObj(projectApproval, project);
                    occupyChangeAmount(dataEntity,lastBillObj,"submit");
                }
            }
        }else if (StringUtils.equals(operationKey,"unsubmit")){
            for (DynamicObject dataEntity : dataEntities) {
                DynamicObject project = dataEntity.getDynamicObject("project");
                DynamicObject projectApproval = BudgetCtrlHelper.getProjectApproval(project);
                String budgetControlMode = projectApproval.getString(BUDGET_CONTROL_MODE);
                if (StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.CONTROLANDOCCUPY.getValue())){
                    DynamicObject lastBillObj = getLastBillObj(projectApproval, project);
                    // Unsubmit names unsubmitoccupy as the registered operation to reverse.
                    returnOccupyChangeAmount(dataEntity,lastBillObj,"unsubmit","unsubmitoccupy");
                }
            }
        }else if (StringUtils.equals(operationKey,"audit")){
            for (DynamicObject dataEntity : dataEntities) {
                DynamicObject project = dataEntity.getDynamicObject("project");
                DynamicObject projectApproval = BudgetCtrlHelper.getProjectApproval(project);
                String budgetControlMode = projectApproval.getString(BUDGET_CONTROL_MODE);
                if (StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.CONTROLANDOCCUPY.getValue())){
                    DynamicObject lastBillObj = getLastBillObj(projectApproval, project);
                    executeOccupyChangeAmount(dataEntity,lastBillObj,"audit");
                }
            }
        }else if (StringUtils.equals(operationKey,"unaudit")){
            for (DynamicObject dataEntity : dataEntities) {
                DynamicObject project = dataEntity.getDynamicObject("project");
                DynamicObject projectApproval = BudgetCtrlHelper.getProjectApproval(project);
                String budgetControlMode = projectApproval.getString(BUDGET_CONTROL_MODE);
                if (StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.CONTROLANDOCCUPY.getValue())){
                    DynamicObject lastBillObj = getLastBillObj(projectApproval, project);
                    // Unaudit reverses under its own registration key, unauditoccupy, which
                    // differs from the one used by the unsubmit branch.
                    returnOccupyChangeAmount(dataEntity,lastBillObj,"unaudit","unauditoccupy");
                }
            }
        }
    }

    /*
     * 获取最新的预算控制依据：项目只有不超过一张已审核的支出预算时取立项信息，否则取有效的支出预算
     * @param projectApprovalObj 立项信息
     * @param project 项目信息
     * @return DynamicObject
     */
    private DynamicObject getLastBillObj(DynamicObject projectApprovalObj, DynamicObject project) {
        DynamicObject lastBillObj = null;
        // Both queries below are limited to this project. The first one counts only audited outlay
        // budgets (status C) and loads just id, because only the array length matters.
        QFilter proFilter = new QFilter("project", "=", project.getPkValue());
        QFilter statusFilter = new QFilter("billstatus", "=", "C");
        DynamicObject[] proBudgets = BusinessDataServiceHelper.load("pmas_outbudget","id",new QFilter[]{
                proFilter,statusFilter });
        // Zero or one audited budget keeps the approval itself as the control basis. For example,
        // with three audited budgets the outlay budget flagged isvalid is used instead.
        if (proBudgets.length <= 1) {
            lastBillObj = projectApprovalObj;
        } else {
            QFilter validFilter = new QFilter("isvalid", "=", "1");
            // Loads only id and budgetcontrolmode, which is all that the callers read from the
            // returned basis.
            lastBillObj = BusinessDataServiceHelper
                    .loadSingle("pmas_outbudget", "id, budgetcontrolmode", new QFilter[] { proFilter, validFilter });
        }
        return lastBillObj;
    }

    /**
     * @description:提交预算占用
     * @param curBillObj
     * @param lastBillObj
     * @param operate
     */
    private void occupyChangeAmount(DynamicObject curBillObj, DynamicObject lastBillObj, String operate) {
        // The basis returned by getLastBillObj decides here. If its mode is not CONTROLANDOCCUPY,
        // nothing is occupied, even though the approval already passed the same check in
        // beginOperationTransaction.
        String budgetControlMode = lastBillObj.getString(BUDGET_CONTROL_MODE);
        if(StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.CONTROLANDOCCUPY.getValue())){
            try {
                // The message records the bill number, the operation and the submitoccupy key, and
                // it is passed to the helper together with the request.
                String msg1 = String.format(
                        ResManager.loadKDString("支出预算调剂单“%1$s”“%2$s”操作，调用企业绩效云“预算扣减接口（BgControlService.requestBudget）”，" +
                                "占用操作：%3$s。","OutBudgetAdjustOp_14",
                                "pmgt-pmco-opplugin", new Object[0]),
                        curBillObj.getString("billno"), operate, "submitoccupy");
                // Submit registers its occupation under submitoccupy, and the true flag is passed
                // through unchanged. The reversing paths later name unsubmitoccupy or
                // unauditoccupy rather than this key.
                BudgetCtrlHelper.requestBudget(curBillObj,PMCO_OUTBUDGETADJUST,"submitoccupy", true, msg1);
            } catch (Exception e) {
                // On failure, the bill context and the raw exception message are logged. The
                // exception is then rethrown as a KDBizException that carries only the original
                // message, which aborts the submit.
                String msg2 = String.format(
                        ResManager.loadKDString("支出预算调剂单“%1$s”“%2$s”操作，调用企业绩效云“预算扣减接口（BgControlService.requestBudget）”，占用操作异常：%2$s。","OutBudgetAdjustOp_15",
                                "pmgt-pmco-opplugin", new Object[0]),
                        curBillObj.getString("billno"), operate, "submitoccupy");
                logger.error(msg2);
                logger.error(e.getMessage());
                throw new KDBizException(e.getMessage());
            }
        }
    }

    /**
     * @description:返还预算占用
     * @param curBillObj
     * @param lastBillObj
     * @param operate
     * @param registerOp
     */
    private void returnOccupyChangeAmount(DynamicObject curBillObj, DynamicObject lastBillObj, String operate, String registerOp) {
        // Same second gate as the occupy path: if the basis is not occupy-controlled, no return is
        // attempted.
        String budgetControlMode = lastBillObj.getString(BUDGET_CONTROL_MODE);
        if(StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.CONTROLANDOCCUPY.getValue())){
            try {
                String msg1 = String.format(
                        ResManager.loadKDString("支出预算调剂单“%1$s”“%2$s”操作，调用企业绩效云“预算返还接口（BgControlService.returnBudget）”，" +
                                "返还操作:%3$s。","OutBudgetAdjustOp_16",
                                "pmgt-pmco-opplugin", new Object[0]),
                        curBillObj.getString("billno"), operate, registerOp);
                // 需要指定注册接口的反操作
                BudgetCtrlHelper.returnBudget(curBillObj, PMCO_OUTBUDGETADJUST, registerOp, msg1);
            } catch (Exception e) {
                // Unlike the occupy path, only the exception message is logged here, without the
                // bill number.
                logger.error(e.getMessage());
                throw new KDBizException(e.getMessage());
            }
        }
    }

    /*
     * @description:审核时执行预算并关闭
     * @param curBillObj
     * @param lastBillObj
     * @param operate
     */
    private void executeOccupyChangeAmount(DynamicObject curBillObj, DynamicObject lastBillObj, String operate) {
        // Execution and closing happen only when the basis is occupy-controlled.
        String budgetControlMode = lastBillObj.getString(BUDGET_CONTROL_MODE);
        if(StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.CONTROLANDOCCUPY.getValue())){
            try {
                String msg1 = String.format(
                        ResManager.loadKDStringExt("支出预算调剂单“%1$s”操作，调用企业绩效云“预算扣减接口（BgControlService.requestBudget）”，" +
                                "执行操作：%2$s。","OutBudgetAdjustOp_17",
                                "pmgt-pmco-opplugin", new Object[0]),
                        curBillObj.getString("billno"), "auditexecute");
                // Execution is requested before closing. If requestBudget throws, closeBudget is
                // never reached, and either failure aborts the audit.
                BudgetCtrlHelper.requestBudget(curBillObj,PMCO_OUTBUDGETADJUST,"auditexecute", true, msg1);
                // The close step registers under auditreturn, so it uses a different key from the
                // execute step above.
                String msg2 = String.format(
                        ResManager.loadKDStringExt("支出预算调剂单“%1$s”的“%2$s”操作，调用企业绩效云预算关闭接口“（BgControlService.closeBudget）”，" +
                                "关闭操作：%3$s。","OutBudgetAdjustOp_18",
                                "pmgt-pmco-opplugin", new Object[0]),
                        curBillObj.getString("billno"), operate, "auditreturn");
                // 关闭需要注册反操作
                BudgetCtrlHelper.closeBudget(curBillObj, PMCO_OUTBUDGETADJUST, "auditreturn", msg2);
            } catch (Exception e) {
                logger.error(e.getMessage());
                throw new KDBizException(e.getMessage());
            }
        }
    }


    /**
     * Submit-time checks for each adjustment bill: no other unaudited adjustment on the same
     * project, and a zero net difference per budget item name for split types 2 and 3. It also
     * requires ratios summing to 100 for total-amount splits, entry amounts matching the header
     * total, and no repeated dimension rows.
     */
    static class OutBudgetAdjustSubmitValidator extends AbstractValidator {
        @Override
        public void validate() {
            String key = this.getOperateKey();
            // 提交操作时才进行校验
            if (StringUtils.equals("submit",key)) {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject outBudgetAdjustObj = dataEntity.getDataEntity();
                    DynamicObject project = outBudgetAdjustObj.getDynamicObject("project");
                    // Bills without a project skip every check.
                    if (project != null){
                        DynamicObjectCollection adjustDetailEntryCol = outBudgetAdjustObj.getDynamicObjectCollection("adjustdetailentry");
                        // Maps each dimension key to the 1-based row numbers that use it, so
                        // duplicates can be reported together with their rows.
                        Map<String,List<Integer>> dimensionsLineMap = new HashMap<>(16);
                        BigDecimal totalAmount = outBudgetAdjustObj.getBigDecimal("totalamount");
                        BigDecimal totalRatio = BigDecimal.ZERO;
                        BigDecimal totalEntryCurrentAmt = BigDecimal.ZERO;
                        Map<String,BigDecimal> budgetItemAmtMap = new HashMap<>(16);
                        // Sums differenceamt keyed by the budget item's name, not its id, so items
                        // that share a name are pooled together.
                        Map<String,BigDecimal> budgetItemNameDiffAmtMap = new HashMap<>(16);
                        String splitType = outBudgetAdjustObj.getString("splittype");
                        // 同一项目存在其他未审核的支出预算调剂单时，提示完成审核
                        boolean proBudgetAdjExist = QueryServiceHelper.exists(PMCO_OUTBUDGETADJUST,new QFilter[]{
                                new QFilter("project","=",project.getPkValue()),
                                new QFilter("billstatus","<>","C"),
                                new QFilter("id","<>",outBudgetAdjustObj.getPkValue())
                        });

                        // This error does not stop validation of the bill, and the later checks
                        // may still add their own messages.
                        if (proBudgetAdjExist){
                            this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("项目“%s”存在未审核的项目支出预算调剂单，请完成审核。",
                                    "OutBudgetAdjustOp_10", "pmgt-pmco-opplugin", new Object[0]),project.getString("name")));
                        }

                        // 汇总明细分录的差额、比例、现金额及维度所在行号
                        for (int i = 0; i< adjustDetailEntryCol.size(); i++){
                            DynamicObject adjustDetailEntry = adjustDetailEntryCol.get(i);
                            String ctrlBudgetItemId = adjustDetailEntry.getString("adjustbudgetitem_id");
                            DynamicObject adjustbudgetitem = adjustDetailEntry.getDynamicObject("adjustbudgetitem");
                            // Rows without a budget item add nothing to the difference check. They
                            // are still counted in the totals and in the dimension grouping.
                            if (adjustbudgetitem != null){
                                String adjustBudgetItemName = adjustbudgetitem.getString("name");
                                BigDecimal differenceamt = adjustDetailEntry.getBigDecimal("differenceamt");
                                BigDecimal budgetDiffAmt = budgetItemNameDiffAmtMap.get(adjustBudgetItemName);
                                if (budgetDiffAmt == null){
                                    budgetItemNameDiffAmtMap.put(adjustBudgetItemName, differenceamt);
                                }else {
                                    budgetItemNameDiffAmtMap.put(adjustBudgetItemName, budgetDiffAmt.add(differenceamt));
                                }
                            }

                            String undertakeOrgId = adjustDetailEntry.getString("undertakeorg_id");
                            Date undertakePeriodDate = adjustDetailEntry.getDate("undertakeperiod");
                            String entryProName = adjustDetailEntry.getString("entryproname");
                            BigDecimal currentRatio = adjustDetailEntry.getBigDecimal("currentratio");
                            BigDecimal currentAmt = adjustDetailEntry.getBigDecimal("currentamt");
                            StringBuilder dimensionsKey = new StringBuilder();
                            // The key is plain concatenation of org id, the period Date's
                            // toString, project name and item id, with no separator, and null
                            // values append as "null". Rows 2 and 5 with identical values produce
                            // the same key.
                            dimensionsKey.append(undertakeOrgId).append(undertakePeriodDate).append(entryProName).append(ctrlBudgetItemId);
                            List<Integer> lineList = dimensionsLineMap.get(dimensionsKey.toString());
                            if (lineList == null){
                                lineList = new ArrayList<>(10);
                            }
                            // Stored as i+1 so that messages show row numbers starting from 1.
                            lineList.add(i+1);
                            dimensionsLineMap.put(dimensionsKey.toString(),lineList);
                            totalRatio = totalRatio.add(currentRatio);
                            totalEntryCurrentAmt = totalEntryCurrentAmt.add(currentAmt);

                            BigDecimal ctrlBudgetAmt = budgetItemAmtMap.get(ctrlBudgetItemId);
                            if (ctrlBudgetAmt == null){
                                budgetItemAmtMap.put(ctrlBudgetItemId,currentAmt);
                            }else{
                                budgetItemAmtMap.put(ctrlBudgetItemId,ctrlBudgetAmt.add(currentAmt));
                            }
                        }

                        // 分摊类型为2或3时，各标准预算项的差额合计必须为0
                        if(StringUtils.equals("2",splitType) || StringUtils.equals("3",splitType)){
                            for (Map.Entry<String, BigDecimal> entry : budgetItemNameDiffAmtMap.entrySet()) {
                                BigDecimal budgetItemDiffAmt = entry.getValue();
                                // 分摊后各预算项的金额前后不一致
                                if (budgetItemDiffAmt.compareTo(BigDecimal.ZERO) != 0){
                                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("调剂明细分录标准预算项：%s，金额前后不一致。",
                                            "OutBudgetAdjustOp_11", "pmgt-pmco-opplugin", new Object[0]), entry.getKey()));
                                }
                            }
                        }
                        // 按总金额分摊时，各分录行“现比例”之和必须等于100%
                        if(StringUtils.equals(SplitTypeEnum.TOTALAMTSPLIT.getValue(),splitType)){
                            // The comparison uses compareTo, so 100.00 counts as equal to 100. The
                            // continue skips this bill's remaining checks and goes on to the next bill.
                            if(totalRatio.compareTo(BigDecimal.valueOf(100)) != 0){
                                this.addErrorMessage(dataEntity,
                                        ResManager.loadKDString("当前比例累计不等于100%。", "OutBudgetAdjustOp_12",
                                                "pmgt-pmco-opplugin", new Object[0]));
                                continue;
                            }
                        }

                        // 明细分录现金额累计 = 支出金额
                        if(totalAmount.compareTo(totalEntryCurrentAmt) != 0){
                            this.addErrorMessage(dataEntity, ResManager.loadKDString("调剂明细分录现金额累计与项目支出总金额不一致，请修改。", "OutBudgetAdjustOp_7",
                                            "pmgt-pmco-opplugin", new Object[0]));
                            continue;
                        }

                        // 项目承办单位+归属期+承接项目+控制标准预算项多行维度未合并录入
                        Collection<List<Integer>> listCollection = dimensionsLineMap.values();
                        for (List<Integer> list : listCollection) {
                            // Each key used by more than one row produces one message listing all
                            // of its rows, for example [2, 5].
                            if(list.size() > 1){
                                String duplicateTip = String.format(
                                        ResManager.loadKDString("第%s行的维度信息重复，请修改。", "OutBudgetAdjustOp_13",
                                                "pmgt-pmco-opplugin", new Object[0]), list.toString());
                                this.addErrorMessage(dataEntity,duplicateTip);
                            }
                        }
                    }
                }
            }
        }
    }
}
