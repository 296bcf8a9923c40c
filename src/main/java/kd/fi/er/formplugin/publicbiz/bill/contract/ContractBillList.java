/*
 * Validates toolbar clicks and operations on the contract bill list before they run, and follows
 * up a few operations after they finish. Each check reads the primary keys of the selected rows
 * and queries er_contractbill through QueryServiceHelper for status, type and source links. When a
 * rule fails, the check cancels the event and shows a tip notification. Change buttons go through
 * checkChangePush, which saves the accepted change type in the page cache. Sign and update-sign
 * operations open er_contractsign as a modal form, closedCallBack syncs attachments from its
 * return data, and import clicks and confirm callbacks are passed to IscHelper.
 */
package kd.fi.er.formplugin.publicbiz.bill.contract;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.isc.IscHelper;
import kd.fi.er.business.pub.ContractUtil;
import kd.fi.er.business.pub.PublicUpBillUtil;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.utils.ErAIUtils;
import kd.fi.er.business.utils.ErStdConfig;

import org.apache.commons.lang.StringUtils;

/**
 * 对公业务-合同-列表插件
 */
public class ContractBillList extends AbstractListPlugin {
    /**
     * Item keys of the five change buttons. Each one is checked by checkChangePush, and the key of
     * an accepted click is the value stored under "changeoOpType" in the page cache.
     */
    private static final String BAR_CHANGEA = "bar_changea";
    private static final String BAR_CHANGEB = "bar_changeb";
    private static final String BAR_CHANGEC = "bar_changec";
    private static final String BAR_CHANGED = "bar_changed";
    private static final String BAR_CHANGED_FRAME = "bar_changed_frame";
    private static final String EXPENSEENTRYENTITY_SOURCEBILLNO = "expenseentryentity.wbsrcbillno";
    private static final String EXPENSEENTRYENTITY_WBSRCBILLTYPE = "expenseentryentity.wbsrcbilltype";
    private static final Log logger = LogFactory.getLog(ContractBillList.class);
    /**
     * Operation keys that beforeDoOperation refuses when any selected bill has sbilltype "1",
     * which its message calls an integration bill.
     */
    private static String[] opkey = {"submit", "docontractsign", "updateconsign", "frozen",
            "unfrozen", "closebill", "pushtocontractstop"};

    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        // Registers the change buttons and the stop button, so beforeItemClick can cancel them.
        addItemClickListeners(new String[]{BAR_CHANGEA, BAR_CHANGEB, BAR_CHANGEC, BAR_CHANGED,
                BAR_CHANGED_FRAME, "barstopbill"});
    }

    @Override
    public void beforeItemClick(final BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // Every change button goes through the same checkChangePush validation. The title passed
        // in fills the %1$s slot of the rejection messages; for example, bar_changeb on a
        // framework contract shows the framework-contract message with the tax-rate title.
        switch (itemKey) {
            case BAR_CHANGEA:
                checkChangePush(evt, BAR_CHANGEA,
                        ResManager.loadKDString("变更金额", "ContractBillList_90", "fi-er-formplugin"));
                break;
            case BAR_CHANGEB:
                checkChangePush(evt, BAR_CHANGEB,
                        ResManager.loadKDString("变更税率", "ContractBillList_91", "fi-er-formplugin"));
                break;
            case BAR_CHANGEC:
                checkChangePush(evt, BAR_CHANGEC,
                        ResManager.loadKDString("此变更操作", "ContractBillList_92", "fi-er-formplugin"));
                break;
            case BAR_CHANGED:
                checkChangePush(evt, BAR_CHANGED,
                        ResManager.loadKDString("变更其他", "ContractBillList_93", "fi-er-formplugin"));
                break;
            case BAR_CHANGED_FRAME:
                checkChangePush(evt, BAR_CHANGED_FRAME,
                        ResManager.loadKDString("变更框架合同", "ContractBillList_94", "fi-er-formplugin"));
                break;
            case "barstopbill":
                // The stop button only needs exactly one selected primary key. The keys are
                // collected into a set, so several rows with the same key count once.
                Set<Object> ids = getSelectedRows().stream().map(ListSelectedRow::getPrimaryKeyValue)
                        .collect(Collectors.toSet());
                if (ids.size() != 1) {
                    this.getView()
                            .showTipNotification(ResManager.loadKDString("请选择一行数据进行操作。",
                                    "ContractBillList_1", "fi-er-formplugin"));
                    evt.setCancel(true);
                }
                break;
            default:
        }
    }


    /**
     * Validates a change button for the single selected contract and cancels evt with a tip at the
     * first rule that fails. The rules, in order: integration bill; framework contract on a
     * non-framework change; paybyrata ledger on an amount or bar_changec change; an earlier amount
     * change before a tax-rate change; unfinished downstream bills. changeoOpType is the button
     * key and itemTitle the localized action name. The key is saved in the page cache only when
     * every rule passes.
     */
    private void checkChangePush(BeforeItemClickEvent evt, String changeoOpType, String itemTitle) {
        Set<Object> ids = getSelectedRows().stream()
                .map(ListSelectedRow::getPrimaryKeyValue)
                .collect(Collectors.toSet());
        // Exactly one distinct primary key is required, so selecting zero or two contracts is
        // rejected before any query runs.
        if (ids.size() != 1) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("请选择一行数据进行操作。",
                            "ContractBillList_1", "fi-er-formplugin"));
            evt.setCancel(true);
            return;
        }
        IListView listView = (IListView) this.getView();
        String entityName = listView.getListModel().getEntityId();
        // After the size check these rows hold a single contract, but rows that share that key are
        // each queried.
        ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
        for (ListSelectedRow selectedRow : selectedRows) {
            Object primaryKeyValues = selectedRow.getPrimaryKeyValue();
            QFilter qFilter = new QFilter("id", "=", primaryKeyValues);
            // queryOne reads only the flags needed by the rules below. The result is used without
            // a null check, so the selected id must exist in the list's entity.
            DynamicObject dynamicObject = QueryServiceHelper.queryOne(entityName, "frameworkcontract,billno,paybyrata,stdbilltype,detailtype,sbilltype",
                    new QFilter[]{qFilter});

            if ("1".equals(dynamicObject.get("sbilltype"))) {
                this.getView().showTipNotification(String.format(String.format(ResManager.loadKDString("单据编号：%1$s为集成单据，无法进行此操作，请重新选择。",
                        "ContractBillList_28", "fi-er-formplugin"),
                        dynamicObject.getString("billno"))));
                evt.setCancel(true);
                return;
            }

            // The framework-contract and proportional-payment rules apply to every change except
            // bar_changed_frame, so the framework change button skips both.
            if (!BAR_CHANGED_FRAME.equals(changeoOpType)) {
                if (dynamicObject.getBoolean("frameworkcontract")) {
                    this.getView().showTipNotification(
                            String.format(ResManager.loadKDString("框架合同不支持%1$s。",
                                    "ContractBillList_95", "fi-er-formplugin"), itemTitle));
                    evt.setCancel(true);
                    return;
                }
                // Rejects bar_changea and bar_changec only for ledgers (detailtype
                // biztype_applybill) flagged paybyrata. A tax-rate or other change on the same
                // bill passes this rule.
                if ("biztype_applybill".equals(dynamicObject.getString("detailtype")) && dynamicObject.getBoolean("paybyrata") && (BAR_CHANGEA.equals(changeoOpType) || BAR_CHANGEC.equals(changeoOpType))) {
                    this.getView().showTipNotification(
                            String.format(ResManager.loadKDString("按比例支付合同暂时不支持%1$s。",
                                    "ContractBillList_97", "fi-er-formplugin"), itemTitle));
                    evt.setCancel(true);
                    return;
                }
            }

        }
        // Status codes that the change checks treat as unfinished. Membership is tested with
        // String.contains on this comma-separated list.
        String OnWayCondition = "A,B,C,D";
        String selectedProperties = String.join(",", "id", "billstatus", "stdbilltype", "changetype");
        // 变更税率前校验下游单据中是否已发生金额变更
        if (BAR_CHANGEB.equals(changeoOpType)) {
            // Change types that count as an earlier amount change: a downstream bill with
            // changetype "A" or "C" blocks the tax-rate change.
            String changetypes = "A,C";
            // Finds contract bills whose expense entries name a selected contract as source and
            // whose status is one of the listed codes.
            QFilter qFilter = new QFilter("expenseentryentity.wbsrcbillid", "in", ids);
            qFilter.and("billstatus", "in", Lists.newArrayList("A", "B", "C", "D", "E", "J", "I"));
            QFilter[] filters = new QFilter[]{qFilter};
            DynamicObjectCollection loads = QueryServiceHelper.query("er_contractbill", selectedProperties, filters);
            boolean hasAmountChange = loads.stream().anyMatch(v -> Arrays.asList(changetypes.split(",")).contains(v.getString("changetype")));
            if (hasAmountChange) {
                this.getView().showTipNotification(
                        String.format(ResManager.loadKDString("已做过金额变更的单据不可变更税率。",
                                "ContractBillList_98", "fi-er-formplugin")));
                evt.setCancel(true);
                return;
            }
        }
        // Second downstream lookup, by srcsourceid: any contract bill sourced from the selection
        // that is still in status A–D stops the change.
        DynamicObjectCollection downstreamBills = QueryServiceHelper.query(
                "er_contractbill", selectedProperties,
                new QFilter[]{new QFilter("srcsourceid", "in", ids)});
        long count = downstreamBills.stream().filter(downstreamBill -> OnWayCondition.contains(downstreamBill.getString("billstatus"))).count();
        if (count > 0) {
            this.getView().showTipNotification(
                    String.format(String.format(ResManager.loadKDString("存在未完成的下游单据，请先完成流程后再进行操作“%1$s”。",
                            "ContractBillList_9", "fi-er-formplugin"), ResManager.loadKDString("变更", "ContractBillList_96",
                            "fi-er-formplugin"))));
            evt.setCancel(true);
        } else {
            // ContractUtil is asked for other in-progress downstream bills only when the
            // srcsourceid lookup found none, using the same status list. A non-empty result also
            // cancels the click.
            List onwayids = ContractUtil.checkHasOnWayBills(selectedRows, OnWayCondition);
            if (onwayids.size() > 0) {
                this.getView().showTipNotification(String.format(
                        String.format(ResManager.loadKDString("存在未完成的下游单据，请先完成流程后再进行操作“%1$s”。",
                                "ContractBillList_9", "fi-er-formplugin"),
                                ResManager.loadKDString("变更", "ContractBillList_96", "fi-er-formplugin")
                        ))
                );
                evt.setCancel(true);
            } else {
                // Reached only when no rule cancelled the click, so the cache never holds a change
                // type from a rejected click.
                this.getView().getPageCache().put("changeoOpType", changeoOpType);
            }
        }
    }

    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = e.getOperateKey();
        IOperationResult result = e.getOperationResult();
        this.getModel();
        ListView listView = (ListView) this.getView();
        ListSelectedRowCollection selectedRowCollection = listView.getSelectedRows();
        // Primary keys are cast to Long. Only the asset reimbursement push below uses them.
        List<Long> pks = selectedRowCollection.stream().map(row ->
                (Long) row.getPrimaryKeyValue()).collect(Collectors.toList());
        switch (key) {
            case "unfrozen":
                // The notices depend on result.isSuccess(), so a failed frozen or unfrozen
                // operation shows nothing here.
                if (result.isSuccess()) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("解冻成功。",
                            "ContractBillList_7", "fi-er-formplugin"));
                }
                break;
            case "frozen":
                if (result.isSuccess()) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("冻结成功。",
                            "ContractBillList_8", "fi-er-formplugin"));
                }
                break;
            case "audit":
                break;
            case "assetreimburseframework":
            case "assetreimburse":
                if (result.isSuccess()) {
                    // The asset push opens er_publicreimbursebill from the selected contracts with
                    // isAssetBill set to "true". The two asset operations differ only in the
                    // ruleId they pass.
                    Map<String, String> params = new HashMap<>();
                    params.put("isAssetBill", "true");
                    if ("assetreimburse".equalsIgnoreCase(key)) {
                        params.put("ruleId", "1492840107886103552");
                    } else {
                        params.put("ruleId", "1505676134673826816");
                    }
                    ErAIUtils.pushReimView(pks, "er_contractbill", "er_publicreimbursebill",
                            this.getView(), params);
                }
                break;
            default:
        }
    }

    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        List<Long> pks = args.getListSelectedData().stream()
                .map(row -> (Long) row.getPrimaryKeyValue())
                .collect(Collectors.toList());
        String opName = ((FormOperate) args.getSource()).getOperateName().toString();
        String OnWayStatus = "A,B,C,D";
        // The frozen check runs first, for every operation. If ContractUtil reports the selected
        // statuses as frozen and the operation as one that freezing blocks, the operation is
        // cancelled before any query.
        if (ContractUtil.isFrozen(args.getListSelectedData().stream()
                .map(ListSelectedRow::getBillStatus).collect(Collectors.toList()))
                && ContractUtil.isFrozenOp(operateKey)) {
            args.setCancel(true);
            this.getView().showTipNotification(String.format(ResManager.loadKDString("单据处于冻结状态，无法执行该操作。",
                    "ContractBillList_4", "fi-er-formplugin"), opName));
            return;
        }
        // For operations listed in opkey, one query loads all selected bills and collects the bill
        // numbers with sbilltype "1". The message lists them as a set, for example "[CT001,
        // CT002]".
        if (Arrays.stream(opkey).anyMatch(v -> operateKey.equals(v))) {
            DynamicObjectCollection selectedBills = QueryServiceHelper.query("er_contractbill", "id,billno,detailtype,billstatus,sbilltype",
                    new QFilter[]{new QFilter("id", "in", pks)});
            Set<String> integrationBillNos = selectedBills.stream().filter(bill -> bill.get("sbilltype").equals("1"))
                    .map(bill -> bill.getString("billno"))
                    .collect(Collectors.toSet());
            if (integrationBillNos.size() > 0) {
                this.getView().showTipNotification(String.format(String.format(ResManager.loadKDString("单据编号：%1$s为集成单据，无法进行此操作，请重新选择。",
                        "ContractBillList_28", "fi-er-formplugin"), integrationBillNos.toString())));
                args.setCancel(true);
                return;
            }
        }
        ListSelectedRowCollection rows = args.getListSelectedData();
        switch (operateKey) {
            case "pushwithholding":
                if (!ContractUtil.checkMultiPublicReim(rows, getView())) {
                    args.setCancel(true);
                }
                break;
            case "changedprojectower":
                QFilter qFilter = new QFilter("id", "in", pks);
                // 不支持变更干系人的单据状态
                String OnWayCondition = "H,I,J";
                // A single query loads status and detailtype for both stakeholder rules below. The
                // detailtype rule is checked only after the status rule passes.
                DynamicObjectCollection selectedBills = QueryServiceHelper.query("er_contractbill", "id,detailtype,billstatus",
                        new QFilter[]{qFilter});
                Set billstatusSet = selectedBills.stream().filter(v -> OnWayCondition.contains(v.getString("billstatus"))).collect(Collectors.toSet());
                if (billstatusSet.size() > 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("所选单据的单据状态不支持变更干系人，请重新选择单据。",
                            "ContractBillList_2", "fi-er-formplugin"));
                    args.setCancel(true);
                    return;
                }
                // Change bills and stop bills (biztype_changebill and biztype_stopbill) are
                // rejected even when their status is allowed.
                Set detailtypeSet = selectedBills.stream().filter(v -> "biztype_stopbill".equals(v.get("detailtype"))
                        || "biztype_changebill".equals(v.get("detailtype"))).collect(Collectors.toSet());
                if (detailtypeSet.size() > 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("合同变更单/合同终止单不支持变更干系人，请重新选择单据。",
                            "ContractBillList_3", "fi-er-formplugin"));
                    args.setCancel(true);
                    return;
                }
                break;
            case "frozen":
                // Each row is passed to ContractUtil.froze. A false result for any row cancels the
                // whole operation, but the loop still visits the remaining rows.
                for (ListSelectedRow row : rows) {
                    if (!ContractUtil.froze((Long) row.getPrimaryKeyValue(), getView())) {
                        args.setCancel(true);
                    }
                }
                break;
            case "unfrozen":
                // Same pattern as frozen, using ContractUtil.unFroze for each row.
                for (ListSelectedRow row : rows) {
                    if (!ContractUtil.unFroze((Long) row.getPrimaryKeyValue(), getView())) {
                        args.setCancel(true);
                    }
                }
                break;
            case "publicreimburseframework":
            case "publicreimbursenonframework":
            case "publicreimburse":
            case "assetreimburseframework":
            case "assetreimburse":
                // The document name in the relation check depends on the operation. The two asset
                // operations use the asset reimbursement title and the other three use the public
                // reimbursement title. A failed relation check returns at once, so no further tips
                // appear.
                if (!ContractUtil.checkRelationContract(getView(), rows,
                        "assetreimburseframework".equals(operateKey)
                                || "assetreimburse".equals(operateKey)
                                ? ResManager.loadKDString("资产报账单", "PublicReimListPlugin_4",
                                "fi-er-formplugin") :
                                ResManager.loadKDString("对公报销单", "ApplyPayMobEdit_1", "fi-er-formplugin"), operateKey)) {
                    args.setCancel(true);
                    return;
                }
                //检验还款单
                if (!checkDownRepayBill()) {
                    // An in-progress downstream repayment bill stops the push, and break skips the
                    // downstream and multi-reimbursement checks.
                    args.setCancel(true);
                    break;
                }
                OnWayStatus += ",F";
                // The downstream-bill check and the multi-reimbursement check do not stop each
                // other. Both run and either can cancel, so two tips may appear for one click.
                List listpub = ContractUtil.checkDownBills(rows, operateKey);
                if (listpub.size() > 0) {
                    this.getView().showTipNotification(String.format(
                            String.format(ResManager.loadKDString("存在未完成的下游单据，请先完成流程后再进行操作“%1$s”。",
                                    "ContractBillList_9", "fi-er-formplugin"), opName)));
                    args.setCancel(true);
                }
                if (!ContractUtil.checkMultiPublicReim(rows, getView())) {
                    args.setCancel(true);
                }
                break;
            case "pushtoprepay":
            case "pushtoprepayframe":
                // Prepay pushes follow the same sequence as reimbursement, with the prepay title.
                // A failed relation check breaks instead of returning, which has the same effect
                // because nothing runs after the switch.
                if (!ContractUtil.checkRelationContract(getView(), rows,
                        ResManager.loadKDString("预付单", "ErHomeAddNewDialogPlugin_5", "fi-er-formplugin"), operateKey)) {
                    args.setCancel(true);
                    break;
                }
                if (!checkDownRepayBill()) {
                    args.setCancel(true);
                    break;
                }
                OnWayStatus += ",F";
                List listpre = ContractUtil.checkDownBills(rows, operateKey);
                if (listpre.size() > 0) {
                    this.getView().showTipNotification(String.format(
                            String.format(ResManager.loadKDString("存在未完成的下游单据，请先完成流程后再进行操作“%1$s”。",
                                    "ContractBillList_9", "fi-er-formplugin"), opName)));
                    args.setCancel(true);
                }
                if (!ContractUtil.checkMultiPublicReim(rows, getView())) {
                    args.setCancel(true);
                }
                break;
            case "pushtocontractstop":
                // Stopping a contract is checked twice: by ContractUtil's downstream check, and by
                // a direct query of bills whose srcsourceid is a selected contract and whose
                // status is A–D. Either check can cancel and show its own tip.
                List list = ContractUtil.checkDownBills(rows, operateKey);
                if (list.size() > 0) {
                    this.getView().showTipNotification(String.format(
                            String.format(ResManager.loadKDString("存在未完成的下游单据，请先完成流程后再进行操作“%1$s”。",
                                    "ContractBillList_9", "fi-er-formplugin"), opName)));
                    args.setCancel(true);
                }
                String OnWayCondition2 = "A,B,C,D";
                String selectedProperties = String.join(",", "id", "billstatus");
                DynamicObjectCollection downstreamBills = QueryServiceHelper.query("er_contractbill", selectedProperties, new QFilter[]{new QFilter("srcsourceid", "in", pks)});
                long count = downstreamBills.stream().filter(downstreamBill -> OnWayCondition2.contains(downstreamBill.getString("billstatus"))).count();
                if (count > 0) {
                    this.getView().showTipNotification(
                            String.format(String.format(ResManager.loadKDString("存在未完成的下游单据，请先完成流程后再进行操作“%1$s”。",
                                    "ContractBillList_9", "fi-er-formplugin"), opName)));
                    args.setCancel(true);
                }
                if (count > 0) {
                    return;
                }
                break;
            case "pushcontractchange":
                List onwaylist = ContractUtil.checkDownBills(rows, operateKey);
                if (onwaylist.size() > 0) {
                    this.getView().showTipNotification(String.format(String.format(ResManager.loadKDString("存在未完成的下游单据，请先完成流程后再进行操作“%1$s”。",
                            "ContractBillList_9", "fi-er-formplugin"), opName)));
                    args.setCancel(true);
                }
                break;
            case "pushcostestimatebill":
                // On failure checkCostestimatebill cancels and shows its own tip, so this case
                // only returns. The downstream check runs only for contracts that passed.
                boolean checked = checkCostestimatebill(args, getView(), rows);
                if (!checked) {
                    return;
                }
                List listContract = ContractUtil.checkDownBills(rows, operateKey);
                if (listContract.size() > 0) {
                    this.getView().showTipNotification(String.format(String.format(ResManager.loadKDString("存在未完成的下游单据，请先完成流程后再进行操作“%1$s”。",
                            "ContractBillList_9", "fi-er-formplugin"), opName)));
                    args.setCancel(true);
                }
                break;
            case "docontractsign":
                // Both sign operations share docontractsign, which picks the required status and
                // the form caption from operateKey.
                docontractsign(args, getView(), rows, operateKey);
                break;
            case "updateconsign":
                docontractsign(args, getView(), rows, operateKey);
                break;
            default:

        }
    }

    /**
     * 菜单项单击事件
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            // Exceptions from the pre-import check are logged and not rethrown, so the click ends
            // quietly either way.
            case "importdts":
                try {
                    IscHelper.checkExistBefore(this.getView(), true);
                    break;
                } catch (Exception e) {
                    logger.error("ContractBillList>>>>>itemClick>:失败，原因如下：", e);
                }
                break;
            default:
        }
    }

    /**
     * 二次确认框回调
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        try {
            // IscHelper handles the import confirmation result; an IOException is only logged.
            IscHelper.importConfirmCallBack(evt, this.getView());
        } catch (IOException e) {
            logger.error("ErAbstractReportList>>>confirmCallBack:失败，失败原因如下：", e);
        }
    }

    /**
     * 校验能否下推费用暂估单
     */
    private boolean checkCostestimatebill(BeforeDoOperationEventArgs args, IFormView view, ListSelectedRowCollection selectedRows) {
        // Returns true only when at least one row is selected, every selected contract is a
        // framework contract and, unless ErStdConfig turns deadline control off, none has an end
        // date before today. Each failure cancels args and shows a tip.
        if (selectedRows.size() <= 0) {
            view.showTipNotification(ResManager.loadKDString("请选择一条数据进行操作。",
                    "ContractBillList_10", "fi-er-formplugin"));
            args.setCancel(true);
            return false;
        }
        Object[] primaryKeyValue = selectedRows.getPrimaryKeyValues();
        QFilter filter = new QFilter("id", "in", primaryKeyValue);
        String selectFields = "company,id,frameworkcontract,enddate,billno";
        DynamicObjectCollection contractDy = QueryServiceHelper.query(
                "er_contractbill", selectFields, new QFilter[]{filter});
        // Counts selected contracts that are not framework contracts. A single one, for example
        // one of three, rejects the whole selection.
        long nonFrameworkCount = contractDy.stream().filter(it -> !it.getBoolean("frameworkcontract")).count();
        if (nonFrameworkCount > 0) {
            //校验存在非框架合同;
            args.setCancel(true);
            view.showTipNotification(ResManager.loadKDString("仅框架合同可下推费用暂估单。",
                    "ContractBillList_15", "fi-er-formplugin"));
            return false;
        }

        // 合同截止日期控制：false-校验截止日期，true-不校验
        Boolean contractdeadlinecontrol = ErStdConfig.getContractDeadlineControl();
        if (!contractdeadlinecontrol) {
            // Today and each end date are formatted and parsed back with the yyyy-MM-dd pattern,
            // so the comparison ignores time of day. An end date equal to today passes; one a day
            // earlier fails.
            Date now = TripCommonUtil.strToDate(TripCommonUtil.DateToStr(new Date()), "yyyy-MM-dd");
            StringBuilder errorbillno = new StringBuilder();
            // A missing enddate never blocks. Every expired bill number is collected with a
            // leading space, so the message names all of them, for example " CT001 CT002".
            contractDy.stream().forEach(row -> {
                Date enddate = row.get("enddate") != null ? TripCommonUtil.strToDate(TripCommonUtil.DateToStr(
                        (Date) row.get("enddate")), "yyyy-MM-dd") : null;
                if (enddate != null) {
                    if (now.after(enddate)) {
                        errorbillno.append(" ").append(row.get("billno"));
                    }
                }
            });
            logger.info(">>>>>>>>>>>>>>>>>contractdeadlinecontrol>>>>errorbillno:" + errorbillno);
            // 存在单据超过合同截至日期
            if (errorbillno.length() > 0) {
                view.showTipNotification(String.format(
                        ResManager.loadKDString("单据“%1$s”已超过合同截止日期，无法下推。",
                                "ContractBillList_24", "fi-er-formplugin"),
                        errorbillno));
                args.setCancel(true);
                return false;
            }
        }
        return true;
    }

    /**
     * 确认签约
     */
    private void docontractsign(BeforeDoOperationEventArgs args, IFormView view, ListSelectedRowCollection selectedRows, String operateKey) {
        // Validates one contract for signing, or for updating its signing info. If valid, opens
        // er_contractsign as a modal form with the id under contractId and a close callback whose
        // action id is er_contractsign. Exactly one distinct selected key is required; anything
        // else cancels.
        Set<Long> ids = selectedRows.stream().map(row -> (Long) row.getPrimaryKeyValue()).collect(Collectors.toSet());
        if (ids.size() > 1 || ids.size() <= 0) {
            view.showTipNotification(ResManager.loadKDString("请选择一条数据进行操作。",
                    "ContractBillList_10", "fi-er-formplugin"));
            args.setCancel(true);
            return;
        }
        Object[] primaryKeyValue = selectedRows.getPrimaryKeyValues();
        QFilter filter = new QFilter("id", "=", primaryKeyValue[0]);
        QFilter sourceFilter = new QFilter("expenseentryentity.wbsrcbillid", "=", primaryKeyValue[0]);
        String selectFields = "id,billno,billstatus,detailtype,changetype";
        // The or call joins the two filters, so the one query returns the selected bill by id
        // together with bills whose expense entries name it as source.
        Optional.ofNullable(sourceFilter)
                .ifPresent(filter::or);
        DynamicObjectCollection contractDy = QueryServiceHelper.query(
                "er_contractbill", selectFields, new QFilter[]{filter});
        String formname = ResManager.loadKDString("确认签约信息", "ContractBillList_12", "fi-er-formplugin");

        // 单据类型为“合同台账”才能执行此操作
        List<DynamicObject> applybillDy = contractDy.stream().filter(v -> "biztype_applybill".equals(v.getString("detailtype"))).collect(Collectors.toList());
        // If no returned bill is a ledger, both sign operations are refused before the change-bill
        // and status rules run.
        if (applybillDy.size() == 0) {
            view.showTipNotification(ResManager.loadKDString("单据类型为“合同台账”，才能执行此操作。",
                    "ContractBillList_31", "fi-er-formplugin"));
            args.setCancel(true);
            return;
        }
        String OnWayCondition = "A,B,C,D";
        // Any change bill in the result still in status A–D blocks both sign operations.
        List<DynamicObject> changebillDy = contractDy.stream().filter(v ->
                "biztype_changebill".equals(v.getString("detailtype")) && OnWayCondition.contains(v.getString("billstatus"))).collect(Collectors.toList());
        if (changebillDy.size() > 0) {
            view.showTipNotification(ResManager.loadKDString("存在未完成的下游变更单据，请先完成流程后再进行操作。",
                    "ContractBillList_30", "fi-er-formplugin"));
            args.setCancel(true);
            return;
        }
        // applybillDy is never empty at this point. The status rules use its first element: update
        // needs "F", which its message calls executing, and sign needs "E", which its message
        // calls audit passed.
        if ("updateconsign".equals(operateKey) && applybillDy.size() > 0) {
            // 单据状态“执行中”、合同类型为“合同台账”时才能执行此操作
            if (!"F".equals(applybillDy.get(0).get("billstatus")) || !"biztype_applybill".equals(applybillDy.get(0).getString("detailtype"))) {
                view.showTipNotification(ResManager.loadKDString("单据类型为“合同台账”，合同状态为“执行中”时才能执行此操作。",
                        "ContractBillList_14", "fi-er-formplugin"));
                args.setCancel(true);
                return;
            }
            // Only updateconsign changes the caption; docontractsign keeps the one set above.
            formname = ResManager.loadKDString("更新签约信息", "ContractBillList_13", "fi-er-formplugin");
        } else if ("docontractsign".equals(operateKey) && applybillDy.size() > 0) {
            // 单据状态“审核通过”、合同类型为“合同台账”时才能执行此操作
            if (!"E".equals(applybillDy.get(0).get("billstatus")) || !"biztype_applybill".equals(applybillDy.get(0).getString("detailtype"))) {
                view.showTipNotification(ResManager.loadKDString("单据类型为“合同台账”，合同状态为“审核通过”时才能执行此操作。",
                        "ContractBillList_11", "fi-er-formplugin"));
                args.setCancel(true);
                return;
            }
        }
        FormShowParameter showParameter = new FormShowParameter();
        Map<String, Object> customParam = new HashMap<>();
        customParam.put("contractId", primaryKeyValue[0]);
        showParameter.setFormId("er_contractsign");
        showParameter.setCustomParams(customParam);
        showParameter.setCaption(formname);
        // This action id matches the check in closedCallBack, which is how the returned sign data
        // is routed back to this plugin.
        showParameter.setCloseCallBack(new CloseCallBack(this, "er_contractsign"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The operation is not cancelled here, so it continues after the form opens.
        getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        // Attachments are synced only when the sign form returns a map holding both "ok" and
        // "attachmentData". Closing the form without them does nothing.
        if (StringUtils.equalsIgnoreCase("er_contractsign", actionId)) {
            Map<String, Object> returnData = (Map) evt.getReturnData();
            if (returnData != null && returnData.containsKey("ok") && returnData.containsKey("attachmentData")) {
                ContractUtil.synAttachment(getView(), returnData);
            }
        }
    }

    // 校验对公合同下游[关联对公预付、对公借款、对公报销、资产报账][在途还款单],如果存在则提示不允许关联对公预付、对公借款、对公报销、资产报账
    private boolean checkDownRepayBill() {
        // Reads the selected rows from the view, not from the operation arguments. Stops at the
        // first row that has in-progress downstream repayment bills, names its bill number in the
        // tip, and returns false. Returns true when nothing is selected.
        ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
        for (ListSelectedRow row : selectedRows) {
            if (PublicUpBillUtil.hasDownOnwayRepayBills("er_contractbill", row)) {
                String billNo = row.getBillNo();
                this.getView().showTipNotification(
                        ResManager.loadKDString("单据“%s”已存在在途下游还款单，不允许同时关联预付/借款/报销。",
                                "ProjectPushValidatePlugin_2", "fi-er-formplugin", billNo));
                return false;
            }
        }
        return true;
    }
}
