/*
 * Pre-loads daily loan bills tied to the selected source rows, then, once the conversion has built
 * its links, appends write-off rows (clearloanentry, each with one link row) to the matching
 * target bills. beforeBuildRowCondition fills the shared loanBills field, and afterCreateLink
 * reads it, so the first hook must run before the second. afterCreateLink works in three stages:
 * request bill id to target bill, then loan expense entry to target bill, then row creation. Both
 * hooks do nothing on a mobile push.
 */
package kd.fi.er.formplugin.botp.tripbill;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterCreateLinkEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.utils.ActionLocalCache;

/**
 * 单据转换插件：按所选申请单预加载关联的日常借款单，并回填目标单据的冲借款分录（clearloanentry）。
 */
public class TripReqInterCarryLoanBillPlugin extends AbstractConvertPlugIn {

    private static final Log logger = LogFactory.getLog(TripReqInterCarryLoanBillPlugin.class);

    /**
     * Only these properties are loaded, so any new loan-bill field read in buildClearLoanRow or
     * elsewhere must also be added here, or it will come back empty.
     */
    private static final String LOAN_BILL_SELECT_FIELDS =
            "id,billno,billstatus,applier,bizdate,description,"
            + "expenseentryentity.entrycurrency,expenseentryentity.entrycostdept,"
            + "expenseentryentity.entrycostcompany,expenseentryentity.exchangerate,"
            + "expenseentryentity.orgiexpebalanceamount,expenseentryentity.expebalanceamount,"
            + "expenseentryentity.expenseitem,expenseentryentity.expquotetype,"
            + "expenseentryentity.sourcebillid";

    /**
     * Loan bills whose billstatus is not exactly this value are matched but never produce
     * write-off rows.
     */
    private static final String BILL_STATUS_PAID = "G";
    /**
     * The same key is read from the convert option variables and from ActionLocalCache.
     */
    private static final String VAR_IS_MOBILE_PUSH = "ismobilepush";

    // 数据缓存字段
    private DynamicObject[] loanBills;

    @Override
    public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e) {
        super.beforeBuildRowCondition(e);
        // Returning here leaves loanBills as it was, so afterCreateLink must make its own
        // mobile-push check.
        if (isMobilePush()) {
            return;
        }

        List<ListSelectedRow> selectedRows = e.getSelectedRows();
        // With no selection nothing is loaded, and afterCreateLink later stops at its loanBills
        // check.
        if (selectedRows == null || selectedRows.isEmpty()) {
            return;
        }

        // The selected rows' primary keys are the request bill ids that loan entries point to
        // through sourcebillid.
        List<Object> reqBillIds = selectedRows.stream()
                .map(ListSelectedRow::getPrimaryKeyValue)
                .collect(Collectors.toList());

        // 预加载日常借款单：通过 expenseentryentity.sourcebillid 关联所选单据，
        // 任意一行 sourcebillid 在范围内即视为该借款单与申请单有关联
        loanBills = BusinessDataServiceHelper.load("er_dailyloanbill", LOAN_BILL_SELECT_FIELDS,
                new QFilter[]{
                        new QFilter("expenseentryentity.sourcebillid", "in", reqBillIds)
                });
        // Logs 0 when load returns null, so the log line cannot throw.
        logger.info("CarryLoanBill: 预加载借款单, reqBillIds={}, loanBills={}",
                reqBillIds, loanBills != null ? loanBills.length : 0);
    }

    // 生成关联关系后回填核销借款分录
    @Override
    public void afterCreateLink(AfterCreateLinkEventArgs e) {
        super.afterCreateLink(e);
        if (isMobilePush()) {
            return;
        }
        // Nothing was pre-loaded, so there is nothing to carry over.
        if (loanBills == null || loanBills.length == 0) {
            return;
        }
        // Each match is a writeoffapply entry row of a target bill; its link rows hold the request
        // bill id, and its parent is the bill that receives clearloanentry rows.
        ExtendedDataEntity[] writeOffApplyRows = e.getTargetExtDataEntitySet()
                .FindByEntityKey("writeoffapply");
        if (writeOffApplyRows == null || writeOffApplyRows.length == 0) {
            return;
        }

        // The entry type is needed to build new clearloanentry rows that the target collection
        // will accept.
        EntryType clearLoanEntryType = (EntryType) getTgtMainType().getAllEntities().get("clearloanentry");
        // 借款单费用分录表的持久化 tableid，作为核销明细行 _lk 链路表的 stableid
        Long loanEntryTableId = EntityMetadataCache
                .loadTableDefine("er_dailyloanbill", "expenseentryentity")
                .getTableId();

        // 步骤1: 构建申请单ID → 报销单映射
        Map<Long, DynamicObject> reqBillToReimBill = buildReqBillToReimBillMap(writeOffApplyRows);
        // No usable request bill id was found in the link rows, so no loan entry can match.
        if (reqBillToReimBill.isEmpty()) {
            return;
        }

        // 步骤2: 遍历日常借款单，通过 sourcebillid 关联申请单匹配报销单
        Map<Long, DynamicObject> loanEntryToReimBill =
                buildLoanEntryToReimBillMap(reqBillToReimBill);
        if (loanEntryToReimBill.isEmpty()) {
            logger.info("CarryLoanBill: 借款分录未匹配到报销单, reqBillIds={}",
                    reqBillToReimBill.keySet());
            return;
        }

        // 步骤3: 填充核销借款分录（含 _lk 链路行）
        fillClearLoanEntries(loanEntryToReimBill, clearLoanEntryType, loanEntryTableId);
    }

    // -- 私有方法 --

    /** 判断是否移动端推单（先查 Option 变量，再查 ActionLocalCache）。 */
    private boolean isMobilePush() {
        // The default is an empty string, so a missing variable counts as false; "TRUE" or "True"
        // also count as true.
        if ("true".equalsIgnoreCase(getOption().getVariableValue(VAR_IS_MOBILE_PUSH, ""))) {
            return true;
        }
        // Only a stored Boolean.TRUE counts; a missing value falls back to FALSE.
        return Boolean.TRUE.equals(ActionLocalCache.get().getDefaultIfNull(VAR_IS_MOBILE_PUSH, Boolean.FALSE));
    }

    /** 从参照单据的 writeoffapply 行构建 reqBillId → reimbursebill 映射 */
    private Map<Long, DynamicObject> buildReqBillToReimBillMap(
            ExtendedDataEntity[] writeOffApplyRows) {
        Map<Long, DynamicObject> map = new HashMap<>();
        // For example, if bills A and B both have a writeoffapply row linked to request 100, the
        // map ends as 100 → B, because later rows overwrite earlier ones.
        for (ExtendedDataEntity applyRow : writeOffApplyRows) {
            DynamicObjectCollection linkRows = applyRow.getDataEntity()
                    .getDynamicObjectCollection("writeoffapply_lk");
            for (DynamicObject linkRow : linkRows) {
                // Link rows with a zero source id are skipped, so they never create a key of 0.
                Long reqBillId = linkRow.getLong("writeoffapply_lk_sbillid");
                if (reqBillId != null && reqBillId != 0L) {
                    // 一个申请单对应多个报销单时，以最后一个匹配为准
                    map.put(reqBillId, (DynamicObject) applyRow.getDataEntity().getParent());
                }
            }
        }
        return map;
    }

    /** 通过分录 sourcebillid 将借款分录匹配到报销单，构建 分录ID → 报销单 DO 映射 */
    private Map<Long, DynamicObject> buildLoanEntryToReimBillMap(
            Map<Long, DynamicObject> reqBillToReimBill) {
        Map<Long, DynamicObject> loanEntryToReimBill = new HashMap<>();
        // Every pre-loaded bill is scanned here whatever its status; the status filter is applied
        // later in fillClearLoanEntries.
        for (DynamicObject loanBill : loanBills) {
            for (DynamicObject loanExpense : loanBill
                    .getDynamicObjectCollection("expenseentryentity")) {
                // Entries whose sourcebillid is not among the request ids from the links get no
                // target bill and are dropped.
                Long srcBillId = loanExpense.getLong("sourcebillid");
                DynamicObject reimBill = reqBillToReimBill.get(srcBillId);
                if (reimBill != null) {
                    // Keyed by the loan expense entry's primary key, which fillClearLoanEntries
                    // uses to look the bill up again.
                    loanEntryToReimBill.put((Long) loanExpense.getPkValue(), reimBill);
                }
            }
        }
        return loanEntryToReimBill;
    }

    /**
     * 填充核销借款分录（含 _lk 链路），只处理状态为 G 且原币余额大于 0 的借款分录。
     * 每条 clearloanentry 填 loanbillid + reqaccountentryid + srcbilltype，
     * 并建 1 行 _lk：lk_stableid=借款费用分录tableid、lk_sbillid=借款单id、lk_sid=借款分录id。
     */
    private void fillClearLoanEntries(Map<Long, DynamicObject> loanEntryToReimBill,
            EntryType clearLoanEntryType, Long loanEntryTableId) {
        for (DynamicObject loanBill : loanBills) {
            if (!BILL_STATUS_PAID.equals(loanBill.getString("billstatus"))) {
                continue;
            }
            for (DynamicObject loanExpense : loanBill
                    .getDynamicObjectCollection("expenseentryentity")) {
                Long loanExpenseId = (Long) loanExpense.getPkValue();
                DynamicObject reimBill = loanEntryToReimBill.get(loanExpenseId);
                if (reimBill == null) {
                    continue;
                }

                // A zero or negative original-currency balance has nothing left to write off, so
                // the entry is skipped.
                BigDecimal oriBalance = loanExpense.getBigDecimal("orgiexpebalanceamount");
                if (oriBalance == null || oriBalance.compareTo(BigDecimal.ZERO) <= 0) {
                    continue;
                }

                // 去重检查
                DynamicObjectCollection clearLoanRows =
                        reimBill.getDynamicObjectCollection("clearloanentry");
                // A target bill that already has a row whose reqaccountentryid equals this loan
                // entry id is left alone, so running this again does not add duplicates.
                boolean exists = clearLoanRows.stream().anyMatch(row ->
                        loanExpenseId.equals(row.getLong("reqaccountentryid")));
                if (exists) {
                    continue;
                }

                DynamicObject clearRow = buildClearLoanRow(loanBill, loanExpense,
                        clearLoanEntryType, loanEntryTableId);
                // 设置 seq，追加到已有行之后
                clearRow.set("seq", clearLoanRows.size() + 1);
                // The seq set just before uses the size before adding: two existing rows give the
                // new row seq 3.
                clearLoanRows.add(clearRow);
            }
        }
        // The count is the number of matched entries, not of rows added; entries skipped for
        // status, balance or duplication are still counted.
        logger.info("CarryLoanBill: 填充冲借款分录完成, 匹配到{}条借款分录",
                loanEntryToReimBill.size());
    }

    /**
     * Copies header data from the loan bill and amounts and dimensions from the loan expense
     * entry, then attaches a link row that points back to that entry.
     */
    private DynamicObject buildClearLoanRow(DynamicObject loanBill,
            DynamicObject loanExpense, EntryType clearLoanEntryType, Long loanEntryTableId) {
        DynamicObject row = new DynamicObject(clearLoanEntryType);
        row.set("loanbillno", loanBill.getString("billno"));
        row.set("loanbizdate", loanBill.getDate("bizdate"));
        row.set("loandescription", loanBill.getString("description"));
        row.set("loancurrency", loanExpense.getDynamicObject("entrycurrency"));
        row.set("loanexchangerate", loanExpense.getBigDecimal("exchangerate"));

        BigDecimal oriBalance = loanExpense.getBigDecimal("orgiexpebalanceamount");
        BigDecimal curBalance = loanExpense.getBigDecimal("expebalanceamount");
        row.set("loanoribalanceamount", oriBalance);
        row.set("loanaccbalanceamount", curBalance);
        // The amounts to clear start at the full remaining balances, so by default each row writes
        // off the whole outstanding loan entry.
        row.set("loanclearoriamount", oriBalance);
        row.set("loanclearamount", curBalance);

        row.set("loanbillid", loanBill.getPkValue());
        // This is the value that the duplicate check in fillClearLoanEntries compares against.
        row.set("reqaccountentryid", loanExpense.getPkValue());
        row.set("srcbilltype", "er_dailyloanbill");

        row.set("sourceentrycostdept", loanExpense.getDynamicObject("entrycostdept"));
        row.set("sourceentrycostcompany", loanExpense.getDynamicObject("entrycostcompany"));
        row.set("sourceexpenseitem", loanExpense.getDynamicObject("expenseitem"));

        // _lk 链路行（seq 固定为 1；lk_stableid 来自借款费用分录 tableid）
        DynamicObjectCollection lkRows = row.getDynamicObjectCollection("clearloanentry_lk");
        // The link row is built from the collection's own type so it fits clearloanentry_lk.
        DynamicObject lkRow = new DynamicObject(lkRows.getDynamicObjectType());
        lkRow.set("seq", 1);
        // The table id loaded from metadata and the entry id on clearloanentry_lk_sid together
        // point the link at the loan expense entry row.
        lkRow.set("clearloanentry_lk_stableid", loanEntryTableId);
        lkRow.set("clearloanentry_lk_sbillid", loanBill.getPkValue());
        lkRow.set("clearloanentry_lk_sid", loanExpense.getPkValue());
        lkRows.add(lkRow);
        return row;
    }
}
