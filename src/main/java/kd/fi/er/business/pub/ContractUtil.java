/*
 * Holds static helpers used by the contract bill (er_contractbill) form and list plugins. They
 * cover party F7 filters and defaults, currency, amount refreshes, date and framework controls,
 * freezing, checks before pushing downstream bills, lookup of downstream bills still in progress,
 * and attachment sync. Most helpers set values on the IDataModel they are given, which also runs
 * the form's own change rules. Freezing, attachments and queries instead load or save through the
 * service helpers. refreshHeadAmountByExpense sums the unpaid and balance amounts first, then
 * refreshes the original amount and the write-off amounts; refreshWriteOffAmount reads the
 * notpayamount that sum stored. The class keeps no state apart from its constants.
 */
package kd.fi.er.business.pub;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.servicehelper.BaseCurrencyServiceHelper;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.common.field.writeoffmoney.ContractProjectWriteOffFields;
import kd.fi.er.model.EntityInfo;

/**
 * 对公合同公共方法。
 * 合同单据状态：A 暂存，B 已提交，C 审核中，D 审核未通过，E 审核通过，F 执行中，G 已冻结，H 已关闭，I 已终止，J 已变更。
 * 金额：费用明细的原币金额（expenseamount）合计为原币未付金额；关联项目的核销金额合计为占用金额；可用金额 = 未付 - 占用。
 */
public class ContractUtil {

    private static final String CONTRACT = "er_contractbill";
    private static final String EXPENSE = "expenseentryentity";
    private static final String PARTY = "contractpartyentry";
    private static final String PROJECT = "projectentryentity";
    private static final String RELATION = "contractrelation";
    private static final String ORG = "bos_org";
    private static final String SUPPLIER = "bd_supplier";
    private static final String APPLYBILL = "biztype_applybill";
    private static final String FROZEN = "G";
    /**
     * Payment percentages of the expense rows must add up to this value.
     */
    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);

    /** 冻结的合同不能执行的操作 */
    private static final Set<String> FROZEN_OPS = new HashSet<>(Arrays.asList("save", "submit", "unsubmit", "audit",
            "unaudit", "delete", "frozen", "closebill", "docontractsign", "updateconsign", "changedprojectower",
            "pushtocontractstop", "pushcontractchange", "pushcostestimatebill", "pushwithholding", "publicreimburse",
            "publicreimburseframework", "publicreimbursenonframework", "assetreimburse", "assetreimburseframework",
            "pushtoprepay", "pushtoprepayframe", "draw_project"));

    /** 相关方 F7：供应商、客户只列出费用承担公司可用的记录 */
    public static void setContractPartF7Filter(IDataModel model, IFormView view) {
        BasedataEdit party = view.getControl("contractparty");
        if (party == null) {
            return;
        }
        // The company and the row's party type are read when the F7 opens, not when the listener
        // is added, so later changes to them still apply. Organization parties (bos_org) get no
        // extra filter.
        party.addBeforeF7SelectListener(evt -> {
            Long costCompanyId = ErCommonUtils.getPk(model.getValue("costcompany"));
            String partyType = (String) model.getValue("partytype", evt.getRow());
            if (costCompanyId != null && partyType != null && !ORG.equals(partyType)) {
                evt.addCustomQFilter(BaseDataServiceHelper.getBaseDataFilter(partyType, costCompanyId));
            }
        });
    }

    /** 本位币（费用承担公司或公司的本位币）为合同本位币和结算币别，汇率 1，直接标价 */
    public static void setCurrency(IDataModel model) {
        // Either the company's or the cost company's id may be used for the lookup. When no base
        // currency is found, the currency fields stay as they are.
        Long baseCurrencyId = BaseCurrencyServiceHelper.getBaseCurrencyId(ErCommonUtils.getPk(model.getValue("company")),
                ErCommonUtils.getPk(model.getValue("costcompany")));
        if (baseCurrencyId == null) {
            return;
        }
        model.setValue("contractcurrency", baseCurrencyId);
        model.setValue("currency", baseCurrencyId);
        model.setValue("changerate", BigDecimal.ONE);
        // "0" is the direct quote; changeOriWriteOffAmount treats "1" as the indirect one.
        model.setValue("quotetype", "0");
    }

    /** 新合同的相关方：甲方为本公司（不签约行），乙方为待选的供应商（签约行） */
    public static void setDefaultParty(IFormView view) {
        IDataModel model = view.getModel();
        // Defaults are added only to an empty party entry, so bills that already have parties keep
        // them.
        if (model.getEntryRowCount(PARTY) > 0) {
            return;
        }
        int partA = model.createNewEntryRow(PARTY);
        model.setValue("signcontract", "0", partA);
        model.setValue("partytype", ORG, partA);
        // Party A is the bill's own company. Party B's supplier is left for the user to choose.
        model.setValue("contractparty", model.getValue("company"), partA);
        int partB = model.createNewEntryRow(PARTY);
        model.setValue("signcontract", "1", partB);
        model.setValue("partytype", SUPPLIER, partB);
    }

    /** 表头乙方（partb）取第一个已填的签约相关方 */
    public static void refreshHeadContacts(IFormView view, EventObject e) {
        // Simply delegates to refreshPartB.
        refreshPartB(view.getModel());
    }

    private static void refreshPartB(IDataModel model) {
        // The first signing row with a party wins. When there is none, the header's party B is
        // left unchanged rather than cleared.
        for (DynamicObject row : model.getEntryEntity(PARTY)) {
            if ("1".equals(row.getString("signcontract")) && row.get("contractparty") != null) {
                model.setValue("partbtype", row.getString("partytype"));
                model.setValue("partb", row.get("contractparty"));
                return;
            }
        }
    }

    /** 相关方的电话（phone）带入该行，签约方同步到表头乙方 */
    public static void setTel(IDataModel model, int rowIndex) {
        DynamicObject party = (DynamicObject) model.getValue("contractparty", rowIndex);
        // An empty party clears the phone.
        model.setValue("tel", party == null ? null : party.getString("phone"), rowIndex);
        refreshPartB(model);
    }

    public static void clearTel(IDataModel model, int rowIndex) {
        model.setValue("tel", null, rowIndex);
    }

    /**
     * 删除往来单位已不是相关方的关联项目行：oldParty 不为空时只删该单位的行
     */
    public static void deleteProjectEntry(Object oldParty, IDataModel model) {
        // Rows with no party are ignored when the current set of party ids is built.
        Set<Long> parties = model.getEntryEntity(PARTY).stream().map(r -> ErCommonUtils.getPk(r.get("contractparty")))
                .filter(Objects::nonNull).collect(Collectors.toSet());
        Long old = ErCommonUtils.getPk(oldParty);
        DynamicObjectCollection projects = model.getEntryEntity(PROJECT);
        List<Integer> rows = new ArrayList<>();
        for (int i = 0; i < projects.size(); i++) {
            Long unit = ErCommonUtils.getPk(projects.get(i).get("projectwunit"));
            // Example: parties {A, B} and project units A, C and empty. With oldParty null, only
            // the C row is deleted. With oldParty C, the C row is deleted as well. With oldParty
            // A, nothing is deleted, because A is still a party.
            if (unit != null && !parties.contains(unit) && (old == null || old.equals(unit))) {
                rows.add(i);
            }
        }
        if (!rows.isEmpty()) {
            // Indices are collected first and deleted in one call, so deletions do not shift the
            // rows still being scanned.
            model.deleteEntryRows(PROJECT, rows.stream().mapToInt(Integer::intValue).toArray());
        }
    }

    /** 变更金额：费用明细的原币、本位币金额清零，由变更后的金额重新填写 */
    public static void clearExpAmount(IDataModel model, IFormView view) {
        for (int i = 0; i < model.getEntryRowCount(EXPENSE); i++) {
            // Each row is set one at a time, so the change rules on both amount fields run for
            // every row.
            model.setValue("expenseamount", BigDecimal.ZERO, i);
            model.setValue("currexpenseamount", BigDecimal.ZERO, i);
        }
    }

    /**
     * 刷新占用、未付和可用金额：占用为关联项目的核销金额合计；原币未付为费用明细原币金额合计（没有费用明细时为合同金额）；
     * 可用 = 未付 - 占用（原币、本位币各算）
     */
    public static void refreshWriteOffAmount(IDataModel model, ContractProjectWriteOffFields fields) {
        BigDecimal oriOccupied = AmountUtils.getEntryAmount(model, fields.getEntryName(), fields.getOriWriteOffAmount());
        BigDecimal occupied = AmountUtils.getEntryAmount(model, fields.getEntryName(), fields.getWriteOffAmount());
        model.setValue("orinonpayamount", oriOccupied);
        model.setValue("nonpayamount", occupied);
        // With no expense rows, the unpaid amount falls back to the contract amount.
        model.setValue("orinotpayamount", model.getEntryRowCount(EXPENSE) > 0
                ? AmountUtils.getEntryAmount(model, EXPENSE, "expenseamount") : model.getValue("contractamount"));
        // This uses the unpaid amount stored just above. Example: expense rows totalling 1000 and
        // write-offs of 300 give an available amount of 700.
        model.setValue("oriavailableamount", ((BigDecimal) model.getValue("orinotpayamount")).subtract(oriOccupied));
        // The base-currency available amount uses the notpayamount already on the bill, which this
        // method does not recompute.
        model.setValue("availableamount", ((BigDecimal) model.getValue("notpayamount")).subtract(occupied));
    }

    /** 单据原币金额（oriapplyamount）：费用明细原币金额合计加税额，没有费用明细时为合同金额 */
    public static void refreshOriginalAmount(IDataModel model, IFormView view) {
        // Example: expense rows of 1000 plus a bill tax of 60 give 1060.
        model.setValue("oriapplyamount", model.getEntryRowCount(EXPENSE) > 0
                ? AmountUtils.getEntryAmount(model, EXPENSE, "orientryamount").add((BigDecimal) model.getValue("billtaxamount"))
                : model.getValue("contractamount"));
    }

    /** 关联项目行的原币核销金额按汇率折为本位币核销金额，再刷新占用、可用金额 */
    public static void refreshWriteOffCurrAmount(IDataModel model, int rowIndex, IFormView view) {
        ContractProjectWriteOffFields fields = ContractProjectWriteOffFields.getInstance();
        BigDecimal ori = (BigDecimal) model.getValue(fields.getOriWriteOffAmount(), rowIndex);
        // The conversion uses the bill's rate, its quote type and the decimal places of the
        // currency.
        model.setValue(fields.getWriteOffAmount(), AmountUtils.getCurrencyAmount(ori, (BigDecimal) model.getValue("changerate"),
                precision(model), (String) model.getValue("quotetype")), rowIndex);
        refreshWriteOffAmount(model, fields);
    }

    /** 本位币核销金额反算原币核销金额（直接标价除以汇率，间接标价乘以汇率） */
    public static void changeOriWriteOffAmount(BigDecimal amount, int rowIndex, IDataModel model) {
        BigDecimal rate = (BigDecimal) model.getValue("changerate");
        int precision = precision(model);
        BigDecimal ori;
        // Example: a base-currency amount of 700 at rate 7 gives 4900 with quote type "1", and
        // 100.00 otherwise. A rate of zero keeps the amount unchanged instead of dividing.
        if ("1".equals(model.getValue("quotetype"))) {
            ori = amount.multiply(rate);
        } else {
            ori = rate.signum() == 0 ? amount : amount.divide(rate, precision, RoundingMode.HALF_UP);
        }
        // Rounding again also fixes the scale in the multiply branch, which is not rounded by the
        // multiply itself.
        model.setValue(ContractProjectWriteOffFields.getInstance().getOriWriteOffAmount(), ori.setScale(precision, RoundingMode.HALF_UP), rowIndex);
    }

    private static int precision(IDataModel model) {
        DynamicObject currency = (DynamicObject) model.getValue("currency");
        // Without a currency, two decimal places are used.
        return currency == null ? 2 : currency.getInt("amtprecision");
    }

    /** 删除费用明细后：表头未付、余额按明细合计，再刷新原币金额和核销金额 */
    public static void refreshHeadAmountByExpense(IDataModel model, IFormView view) {
        // Both header totals come from the remaining expense rows and are set before the refreshes
        // that read them.
        model.setValue("notpayamount", AmountUtils.getEntryAmount(model, EXPENSE, "expnotpayamount"));
        model.setValue("balanceamount", AmountUtils.getEntryAmount(model, EXPENSE, "expebalanceamount"));
        refreshOriginalAmount(model, view);
        refreshWriteOffAmount(model, ContractProjectWriteOffFields.getInstance());
    }

    /** 截止日期不能早于开始日期：开始日期为截止日期的最小可选日期，早于它的截止日期清空 */
    public static void controlEndDate(IDataModel model, Object startDate, DateEdit endDateEdit) {
        Date start = (Date) startDate;
        if (endDateEdit != null) {
            endDateEdit.setMinDate(start);
        }
        Date end = (Date) model.getValue("enddate");
        // An end date on the same day as the start date is kept.
        if (start != null && end != null && end.before(start)) {
            model.setValue("enddate", null);
        }
    }

    /** 框架合同不按比例支付：按比例支付取消并不可编辑 */
    public static void setFrameworkcontractChange(IDataModel model, IFormView view, Boolean frameworkcontract) {
        boolean framework = Boolean.TRUE.equals(frameworkcontract);
        // A null flag counts as not framework, so pay-by-ratio stays editable.
        view.setEnable(!framework, "paybyrata");
        if (framework && Boolean.TRUE.equals(model.getValue("paybyrata"))) {
            model.setValue("paybyrata", false);
        }
    }

    /** 费用项目须在该行费用承担公司的使用范围内，不在时提示并返回 false */
    public static boolean checkExpenseItem(IDataModel model, IFormView view, int rowIndex) {
        // An empty item or company passes the check. On failure the method only shows the tip and
        // returns false; the row's value is not changed here.
        Long itemId = ErCommonUtils.getPk(model.getValue("expenseitem", rowIndex));
        Long companyId = ErCommonUtils.getPk(model.getValue("entrycostcompany", rowIndex));
        if (itemId == null || companyId == null || QueryServiceHelper.exists("er_expenseitemedit", new QFilter[]{
                new QFilter("id", "=", itemId), BaseDataServiceHelper.getBaseDataFilter("er_expenseitemedit", companyId)})) {
            return true;
        }
        view.showTipNotification(ResManager.loadKDString("费用项目不在费用承担公司的使用范围内，已清空。", "ContractUtil_1", "fi-er-business"));
        return false;
    }

    /** 清空费用承担公司不可用的供应商、客户相关方 */
    public static void clearPartyNotInOrgScope(IDataModel model, DynamicObject costCompany) {
        Long companyId = ErCommonUtils.getPk(costCompany);
        if (companyId == null) {
            return;
        }
        for (int i = 0; i < model.getEntryRowCount(PARTY); i++) {
            String type = (String) model.getValue("partytype", i);
            Long partyId = ErCommonUtils.getPk(model.getValue("contractparty", i));
            // Organization rows are kept. Each supplier or customer party is checked against the
            // company's scope with its own query.
            if (partyId != null && type != null && !ORG.equals(type) && !QueryServiceHelper.exists(type, new QFilter[]{
                    new QFilter("id", "=", partyId), BaseDataServiceHelper.getBaseDataFilter(type, companyId)})) {
                model.setValue("contractparty", null, i);
            }
        }
    }

    /** 关联项目按签约方过滤（公司参数 contractfilterbysupplier） */
    public static boolean isFilterBySup(IDataModel model) {
        Object value = ErCommonUtils.getEMParameter(ErCommonUtils.getPk(model.getValue("company")), "contractfilterbysupplier");
        // Only "1" or "true" in any case enables the filter; any other value, or none, disables
        // it.
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    /** 按比例支付的合同，费用明细的付款比例合计须为 100%，否则提示并取消 */
    public static void contractPaybyrataCheckAmount(BeforeDoOperationEventArgs e, IDataModel model, IFormView view) {
        // The check applies only to pay-by-ratio contracts that have expense rows.
        if (!Boolean.TRUE.equals(model.getValue("paybyrata")) || model.getEntryRowCount(EXPENSE) == 0) {
            return;
        }
        BigDecimal total = AmountUtils.getEntryAmount(model, EXPENSE, "paypercent");
        // compareTo ignores scale, so 100 and 100.00 are equal. Example: rows of 60 and 30 make
        // 90, so the operation is cancelled and the tip shows "90".
        if (total.compareTo(HUNDRED) != 0) {
            view.showTipNotification(String.format(ResManager.loadKDString("按比例支付的合同，付款比例合计须为100%%，当前为%s%%。",
                    "ContractUtil_2", "fi-er-business"), total.stripTrailingZeros().toPlainString()));
            e.setCancel(true);
        }
    }

    /** 表头关联合同显示关联合同行的单据编号 */
    public static void setHeadConnContracts(IDataModel model) {
        // Empty bill numbers are skipped and the rest are joined with commas.
        model.setValue("contractsconn", model.getEntryEntity(RELATION).stream().map(r -> r.getString("contractsbillno"))
                .filter(no -> no != null && !no.isEmpty()).collect(Collectors.joining(",")));
    }

    /** 打开关联项目行的项目申请单 */
    public static void handleProjectHyperLink(IDataModel model, IFormView view, int rowIndex) {
        showBill(view, "er_applyprojectbill", model.getValue("projectbillid", rowIndex));
    }

    /** 打开费用明细行的来源单据 */
    public static void handlePurContractHyperLink(IDataModel model, IFormView view, int rowIndex) {
        showBill(view, (String) model.getValue("wbsrcbilltype", rowIndex), model.getValue("wbsrcbillid", rowIndex));
    }

    private static void showBill(IFormView view, String formId, Object pk) {
        // With no form id, or a primary key that is empty or 0, nothing is opened.
        if (formId == null || formId.isEmpty() || ErCommonUtils.getPk(pk) == null || ErCommonUtils.getPk(pk) == 0L) {
            return;
        }
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pk);
        parameter.setStatus(OperationStatus.VIEW);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(parameter);
    }

    /** 所选单据中是否有已冻结的 */
    public static boolean isFrozen(List<String> billStatuses) {
        return billStatuses.contains(FROZEN);
    }

    /** 冻结的合同不能执行的操作 */
    public static boolean isFrozenOp(String operateKey) {
        return FROZEN_OPS.contains(operateKey);
    }

    /** 冻结审核通过或执行中的合同（记下冻结前状态）；不能冻结时提示并返回 false */
    public static boolean froze(Long pk, IFormView view) {
        // The bill is loaded from the database, so a bill that has never been saved (null pk) gets
        // a tip instead.
        DynamicObject bill = pk == null ? null : BusinessDataServiceHelper.loadSingle(pk, CONTRACT);
        if (bill == null) {
            view.showTipNotification(ResManager.loadKDString("请先保存合同。", "ContractUtil_3", "fi-er-business"));
            return false;
        }
        String status = bill.getString("billstatus");
        if (!"E".equals(status) && !"F".equals(status)) {
            view.showTipNotification(String.format(ResManager.loadKDString("合同“%s”不是审核通过或执行中的状态，不能冻结。",
                    "ContractUtil_4", "fi-er-business"), bill.getString("billno")));
            return false;
        }
        // The current status, E or F, is kept in prefrozenstatus so that unfreezing can restore
        // it.
        saveStatus(bill, FROZEN, status, view);
        return true;
    }

    /** 解冻已冻结的合同，恢复冻结前的状态；不能解冻时提示并返回 false */
    public static boolean unFroze(Long pk, IFormView view) {
        DynamicObject bill = pk == null ? null : BusinessDataServiceHelper.loadSingle(pk, CONTRACT);
        if (bill == null || !FROZEN.equals(bill.getString("billstatus"))) {
            view.showTipNotification(String.format(ResManager.loadKDString("合同“%s”未冻结，不能解冻。", "ContractUtil_5", "fi-er-business"),
                    bill == null ? "" : bill.getString("billno")));
            return false;
        }
        String before = bill.getString("prefrozenstatus");
        // With no recorded earlier status, the bill returns to F (executing). The saved earlier
        // status is then cleared.
        saveStatus(bill, before == null || before.isEmpty() ? "F" : before, null, view);
        return true;
    }

    /** Saves the bill's new status; a form that shows the bill shows it too. */
    private static void saveStatus(DynamicObject bill, String status, String preFrozenStatus, IFormView view) {
        bill.set("billstatus", status);
        bill.set("prefrozenstatus", preFrozenStatus);
        SaveServiceHelper.save(new DynamicObject[]{bill});
        DynamicObject shown = view.getModel() == null ? null : view.getModel().getDataEntity();
        // Only an open contract form showing the same bill is updated in memory, so it shows the
        // new status without reloading.
        if (shown != null && CONTRACT.equals(view.getEntityId()) && bill.getPkValue().equals(shown.getPkValue())) {
            shown.set("billstatus", status);
            shown.set("prefrozenstatus", preFrozenStatus);
        }
    }

    /**
     * 生成下游单据（title）前校验合同：须为审核通过或执行中的合同台账；按框架合同生成（操作以 framework/frame 结尾）
     * 只能选框架合同，其他只能选非框架合同。rows 为空时校验视图上的合同。
     */
    public static boolean checkRelationContract(IFormView view, ListSelectedRowCollection rows, String title, String operateKey) {
        Collection<DynamicObject> bills;
        if (rows == null) {
            // With no selected rows, the bill on the form itself is checked.
            bills = Arrays.asList(view.getModel().getDataEntity());
        } else {
            bills = QueryServiceHelper.query(CONTRACT, "billno,billstatus,detailtype,frameworkcontract",
                    new QFilter[]{new QFilter("id", "in", pks(rows))});
        }
        // Example: "publicreimburseframework" and "pushtoprepayframe" give true.
        // "publicreimbursenonframework" gives false even though it ends with "framework", and
        // "publicreimburse" gives false.
        boolean framework = !operateKey.endsWith("nonframework") && (operateKey.endsWith("framework") || operateKey.endsWith("frame"));
        for (DynamicObject bill : bills) {
            String status = bill.getString("billstatus");
            // The bill must be a contract ledger (biztype_applybill) in status E or F.
            if (!APPLYBILL.equals(bill.getString("detailtype")) || !("E".equals(status) || "F".equals(status))) {
                view.showTipNotification(String.format(ResManager.loadKDString("合同“%1$s”不是审核通过或执行中的合同台账，不能生成%2$s。",
                        "ContractUtil_6", "fi-er-business"), bill.getString("billno"), title));
                return false;
            }
            // The first bill that fails stops the check with its own tip.
            if (bill.getBoolean("frameworkcontract") != framework) {
                view.showTipNotification(String.format(framework
                        ? ResManager.loadKDString("合同“%1$s”不是框架合同，不能按框架合同生成%2$s。", "ContractUtil_7", "fi-er-business")
                        : ResManager.loadKDString("框架合同“%1$s”请按框架合同生成%2$s。", "ContractUtil_8", "fi-er-business"),
                        bill.getString("billno"), title));
                return false;
            }
        }
        return true;
    }

    /** 以所给合同为来源（info 的分录字段）且状态在 statuses（逗号分隔）内的单据 id */
    public static Collection<Long> getProjectHasOnWayBills(Long[] billIds, EntityInfo info, String statuses) {
        // A bill matches when any of its rows in the given entry points at one of the contracts.
        QFilter filter = new QFilter(info.getEntryName() + "." + info.getSourceName(), "in", billIds);
        // Statuses are split on commas exactly as given.
        filter.and("billstatus", "in", Arrays.asList(statuses.split(",")));
        return QueryServiceHelper.query(info.getEntityName(), "id", new QFilter[]{filter}).stream()
                .map(r -> r.getLong("id")).collect(Collectors.toSet());
    }

    /** 所选合同有在途下游单据（状态在 statuses 内）的单据类型 */
    public static List<String> checkHasOnWayBills(ListSelectedRowCollection rows, String statuses) {
        // Prepayments, reimbursements and contract changes are all checked against the same
        // statuses here.
        return onWayEntities(pks(rows), statuses, statuses);
    }

    /** 所选合同有在途下游单据的单据类型：预付、对公报销按 B,C,E,F，合同变更、终止按 A,B,C,D */
    public static List<String> checkDownBills(ListSelectedRowCollection rows, String operateKey) {
        return onWayEntities(pks(rows), "B,C,E,F", "A,B,C,D");
    }

    private static List<String> onWayEntities(Long[] ids, String payStatuses, String contractStatuses) {
        List<String> out = new ArrayList<>();
        // An empty selection returns an empty list without querying.
        if (ids.length == 0) {
            return out;
        }
        // Prepayments and public reimbursements are checked only when this setting is not "2".
        if (!"2".equals(ErStdConfig.getApplyprojectbillRelated())) {
            for (String entity : new String[]{"er_prepaybill", "er_publicreimbursebill"}) {
                // A bill counts if it refers to the contract through either its expense rows
                // (wbsrcbillid) or its contract rows (contractsid).
                if (!getProjectHasOnWayBills(ids, info(entity, EXPENSE, "wbsrcbillid"), payStatuses).isEmpty()
                        || !getProjectHasOnWayBills(ids, info(entity, "contractentry", "contractsid"), payStatuses).isEmpty()) {
                    out.add(entity);
                }
            }
        }
        // Contracts whose expense rows come from the selected ones are checked with the contract
        // statuses.
        if (!getProjectHasOnWayBills(ids, info(CONTRACT, EXPENSE, "wbsrcbillid"), contractStatuses).isEmpty()) {
            out.add(CONTRACT);
        }
        return out;
    }

    private static EntityInfo info(String entity, String entry, String source) {
        return new EntityInfo.Builder().entityName(entity).entryName(entry).sourceName(source).build();
    }

    private static Long[] pks(ListSelectedRowCollection rows) {
        // A contract selected on several rows is counted once.
        return rows.stream().map(r -> (Long) r.getPrimaryKeyValue()).distinct().toArray(Long[]::new);
    }

    /** 合并下推时所选合同的签约方、币别和费用承担公司须一致，否则提示并返回 false */
    public static boolean checkMultiPublicReim(ListSelectedRowCollection rows, IFormView view) {
        Long[] ids = pks(rows);
        // Zero or one contract needs no comparison.
        if (ids.length <= 1) {
            return true;
        }
        long kinds = QueryServiceHelper.query(CONTRACT, "partb,currency,costcompany", new QFilter[]{new QFilter("id", "in", ids)})
                .stream().map(b -> Arrays.asList(b.get("partb"), b.get("currency"), b.get("costcompany"))).distinct().count();
        if (kinds > 1) {
            view.showTipNotification(ResManager.loadKDString("所选合同的签约方、币别或费用承担公司不一致，不能合并下推。", "ContractUtil_9", "fi-er-business"));
            return false;
        }
        return true;
    }

    /** 签约信息的附件（attachmentData：name、url）记为单据的附件（bos_attachment），已有的不重复 */
    @SuppressWarnings("unchecked")
    public static void synAttachment(String entity, List<Long> pks, Map<String, Object> data) {
        List<Map<String, Object>> attachments = (List<Map<String, Object>>) data.get("attachmentData");
        List<DynamicObject> added = new ArrayList<>();
        for (Long pk : pks) {
            for (Map<String, Object> attachment : attachments) {
                // An attachment with the same entity, bill id and url that is already stored is
                // skipped.
                if (QueryServiceHelper.exists("bos_attachment", new QFilter[]{new QFilter("billtype", "=", entity),
                        new QFilter("interid", "=", pk), new QFilter("url", "=", attachment.get("url"))})) {
                    continue;
                }
                DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bos_attachment");
                row.set("billtype", entity);
                row.set("interid", pk);
                row.set("name", attachment.get("name"));
                row.set("url", attachment.get("url"));
                added.add(row);
            }
        }
        // All new attachment rows are saved in one call.
        SaveServiceHelper.save(added.toArray(new DynamicObject[0]));
    }

    /** 列表上签约：附件记到所选的合同 */
    public static void synAttachment(IFormView view, Map<String, Object> data) {
        // The view must be a list view; the attachments go to every distinct selected contract.
        IListView listView = (IListView) view;
        synAttachment(listView.getListModel().getEntityId(),
                listView.getSelectedRows().stream().map(r -> (Long) r.getPrimaryKeyValue()).distinct().collect(Collectors.toList()), data);
    }
}
