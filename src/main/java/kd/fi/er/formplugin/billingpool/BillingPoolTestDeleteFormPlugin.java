/*
 * Provides a form page that, after gating checks, removes the billing pool records found by
 * invoice number, together with everything tied to them. A button click, optionally after an
 * OK/Cancel confirm, runs doDelete. doDelete checks the environment, parses the invoice numbers,
 * loads the matching pools and groups them by invoice number. Each group then goes through
 * doDeleteBillingPools in a fixed order: operation log, invoice cloud unbinding, mail scan
 * cleanup, related bill deletion and finally the pools, each deletion trying a platform helper
 * before a fallback. Progress text accumulates in resultBuffer and is copied into the information
 * field after every append. A failure in one group is reported without stopping the others.
 */
package kd.fi.er.formplugin.billingpool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.invoicecloud.provider.param.resp.DeleteInvoiceRespParam;
import kd.fi.er.business.invoicecloud.provider.service.InvoiceSwitchService;
import kd.fi.er.business.log.OperationLogUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.formplugin.invoicecloud.mailinvoice.MailInvoiceFormAware;

import org.apache.commons.lang3.StringUtils;

/**
 * 测试删除账单池表单插件（仅非生产环境、开关启用、全功能用户可用）。
 * <p>
 * 输入发票号（支持逗号/换行分隔），根据发票号查找对应账单池并删除。
 * 同时清理发票云（解绑发票）、取票（清理关联邮件记录）、关联单据。
 * </p>
 */
public class BillingPoolTestDeleteFormPlugin extends AbstractFormPlugin implements MailInvoiceFormAware {

    private static final Log log = LogFactory.getLog(BillingPoolTestDeleteFormPlugin.class);

    /**
     * Config key read by checkEnvironment through ErStdConfig; when it is not true, every run
     * stops before any query or delete.
     */
    private static final String TEST_DELETE_ENABLE_KEY = "er.test.delete.enable";

    private static final String ENTITY_BILLING_POOL = "er_billingpool";

    private static final String FIELD_INVOICE_NOS = "invoicenos";

    private static final String FIELD_RESULT = "information";

    /**
     * Holds the whole result text for the current run on this plugin instance. clearResult empties
     * it at each click, and appendResult copies all of it into the information field after every
     * append.
     */
    private final StringBuilder resultBuffer = new StringBuilder();

    private static final String BTN_DELETE = "btndelete";

    private static final String CONFIRM_CALLBACK_ID = "confirmDelete";

    /**
     * Form field holding per-entity physical table lists. deleteRelatedBills reads it through
     * parseRelTblConfig only when earlier delete attempts leave rows behind.
     */
    private static final String FIELD_REL_TBL = "reltbl";

    /**
     * Checkbox field; only a Boolean TRUE value routes the click through the confirm dialog, and
     * any other value, including null, deletes at once.
     */
    private static final String FIELD_NEED_CONFIRM = "needconfirm";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The button key registered here must match the key checked in click, or the handler
        // ignores the event.
        this.addClickListeners(BTN_DELETE);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Delegates initial values of a new model to initNewData, which is inherited from
        // MailInvoiceFormAware.
        this.initNewData(this.getModel());
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control btn = (Control) evt.getSource();
        // Other clickable controls share this handler, so anything but the delete button returns
        // before the model is touched.
        if (!BTN_DELETE.equals(btn.getKey())) {
            return;
        }

        String invoiceNosInput = (String) this.getModel().getValue(FIELD_INVOICE_NOS);
        if (StringUtils.isBlank(invoiceNosInput)) {
            this.getView().showTipNotification(ResManager.loadKDString("请输入发票号。", "EM-D-582723", "fi-er-business"));
            return;
        }

        // 清空历史结果
        this.clearResult();

        // 检查是否需要二次确认
        Object needConfirmVal = this.getModel().getValue(FIELD_NEED_CONFIRM);
        boolean needConfirm = needConfirmVal != null && Boolean.TRUE.equals(needConfirmVal);
        // With confirmation on, doDelete runs later from messageBoxClosed with the same callback
        // id. The environment check inside doDelete therefore runs only after the user presses OK.
        if (needConfirm) {
            this.getView().showConfirm(ResManager.loadKDString("将根据发票号强制删除对应账单池及关联关系，操作不可逆，确认继续？", "EM-D-582724", "fi-er-business"),
                    MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener(CONFIRM_CALLBACK_ID));
        } else {
            this.doDelete();
        }
    }

    @Override
    public void messageBoxClosed(MessageBoxClosedEvent evt) {
        super.messageBoxClosed(evt);
        // Both the callback id and an OK result are required; Cancel or a dialog from another
        // callback does nothing.
        if (CONFIRM_CALLBACK_ID.equals(evt.getCallBackId()) && MessageBoxResult.OK.equals(evt.getResult())) {
            this.doDelete();
        }
    }

    /**
     * 执行删除逻辑
     */
    private void doDelete() {
        IFormView view = this.getView();

        // 检查运行环境
        String envError = this.checkEnvironment();
        // A rejected environment is written to the result area, not shown as a notification, and
        // no data is read.
        if (envError != null) {
            this.appendResult(envError);
            return;
        }

        // 获取输入的发票号
        String invoiceNosInput = (String) this.getModel().getValue(FIELD_INVOICE_NOS);
        // The input is read again here instead of being passed from click, because this method
        // also runs from the confirm callback.
        List<String> invoiceNos = this.parseInvoiceNos(invoiceNosInput);
        if (invoiceNos.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("发票号解析结果为空，请检查输入。", "EM-D-582725", "fi-er-business"));
            return;
        }

        log.info("测试删除账单池，操作人={}，发票号数量={}，发票号={}",
                RequestContext.get().getUserName(), invoiceNos.size(), invoiceNos);

        // 操作人 + 发票号总数
        this.appendResult(String.format(
                ResManager.loadKDString("操作人：%s", "EM-D-582726", "fi-er-business"),
                RequestContext.get().getUserName()) + "\n");
        this.appendResult(String.format(
                ResManager.loadKDString("发票号数量：%s", "EM-D-582727", "fi-er-business"),
                invoiceNos.size()) + "\n\n");

        // 查询
        List<String> successList = new ArrayList<>();
        List<String> failList = new ArrayList<>();

        // One IN query covers all entered numbers. For input "A,B,C" where only A and C exist, the
        // query returns the rows for A and C, and B later shows up in notFoundList.
        QFilter invoiceNoFilter = new QFilter("invoiceno", "in", invoiceNos);
        DynamicObjectCollection queryResult = QueryServiceHelper.query(ENTITY_BILLING_POOL,
                "id,invoiceno", new QFilter[]{invoiceNoFilter});

        // A null or empty result ends the run with both a result line and a tip, and nothing is
        // deleted.
        if (queryResult == null || queryResult.isEmpty()) {
            this.appendResult(String.format(
                    ResManager.loadKDString("未找到对应发票号的账单池记录，发票号：%s", "EM-D-582728", "fi-er-business"),
                    invoiceNos) + "\n");
            view.showTipNotification(ResManager.loadKDString("未找到对应发票号的账单池记录。", "EM-D-582729", "fi-er-business"));
            return;
        }

        // The lightweight query only gives ids. The full load below is needed because later steps
        // read voucherentity rows and costcompany, which the query did not fetch.
        Object[] poolIds = queryResult.stream().map(ErCommonUtils::getPk).toArray();
        DynamicObject[] fullPools = BusinessDataServiceHelper.load(poolIds, EntityMetadataCache.getDataEntityType(ENTITY_BILLING_POOL));

        // 按发票号分组
        Map<String, List<DynamicObject>> poolByInvoiceNo = Arrays.stream(fullPools)
                .collect(Collectors.groupingBy(pool -> pool.getString("invoiceno")));

        // 找出未匹配到的发票号
        List<String> notFoundList = invoiceNos.stream()
                .filter(no -> !poolByInvoiceNo.containsKey(no))
                .collect(Collectors.toList());

        String operatorName = RequestContext.get().getUserName();

        // 逐发票号处理
        for (Map.Entry<String, List<DynamicObject>> entry : poolByInvoiceNo.entrySet()) {
            String invoiceNo = entry.getKey();
            List<DynamicObject> pools = entry.getValue();
            // Each group has its own try/catch; an exception from one group's chain is recorded in
            // failList and the next group still runs. Steps already completed for the failed group
            // are not undone.
            try {
                doDeleteBillingPools(pools, invoiceNo);
                successList.add(invoiceNo);
                this.appendResult(String.format(
                        ResManager.loadKDString("✓ %s 删除成功", "EM-D-582730", "fi-er-business"),
                        invoiceNo) + "\n");
                log.info("测试删除账单池成功，发票号：{}，操作人：{}", invoiceNo, operatorName);
            } catch (Exception e) {
                failList.add(invoiceNo);
                this.appendResult(String.format(
                        ResManager.loadKDString("✗ %1$s 删除失败：%2$s", "EM-D-582731", "fi-er-business"),
                        invoiceNo, e.getMessage()) + "\n");
                // The exception is passed as the last argument so the stack trace is logged in
                // addition to the message placeholder.
                log.error("测试删除账单池失败，发票号：{}，操作人：{}，原因：{}", invoiceNo, operatorName, e.getMessage(), e);
            }
        }

        // 汇总
        this.appendResult(ResManager.loadKDString("\n--- 汇总 ---\n", "EM-D-582732", "fi-er-business"));
        this.appendResult(String.format(
                ResManager.loadKDString("成功：%s 条", "EM-D-582733", "fi-er-business"),
                successList.size()) + "\n");
        this.appendResult(String.format(
                ResManager.loadKDString("失败：%s 条", "EM-D-582734", "fi-er-business"),
                failList.size()) + "\n");
        // Not-found numbers count as neither success nor failure, so a run where every number is
        // missing a pool still ends with the success notification showing zero.
        if (!notFoundList.isEmpty()) {
            this.appendResult(String.format(
                    ResManager.loadKDString("未找到账单池：%s 条", "EM-D-582735", "fi-er-business"),
                    notFoundList.size()) + "\n");
            this.appendResult("  " + String.join(", ", notFoundList) + "\n");
        }

        if (failList.isEmpty()) {
            view.showSuccessNotification(String.format(
                    ResManager.loadKDString("删除完成，成功%s条。", "EM-D-582736", "fi-er-business"),
                    successList.size()));
        } else {
            view.showErrorNotification(ResManager.loadKDString("部分删除失败，请查看结果详情。", "EM-D-582737", "fi-er-business"));
        }
    }

    /**
     * 执行同一发票号下账单池的删除链路：操作留痕 → 发票云解绑 → 取票记录清理 → 关联单据删除 → 账单池删除。
     *
     * @param pools     同一发票号下的账单池列表
     * @param invoiceNo 发票号（用于日志与操作留痕）
     */
    private void doDeleteBillingPools(List<DynamicObject> pools, String invoiceNo) {
        // Assumes the pool primary key is a Long; these ids feed the log message, the helper
        // filter and the physical delete statements.
        List<Long> poolIds = pools.stream()
                .map(p -> (Long) p.getPkValue())
                .collect(Collectors.toList());

        // ① 收集关联单据信息（在删除前采集，用于操作留痕）
        List<Map<String, Object>> relBillInfoList = new ArrayList<>();
        for (DynamicObject pool : pools) {
            DynamicObjectCollection voucherEntity = pool.getDynamicObjectCollection("voucherentity");
            if (voucherEntity != null) {
                for (DynamicObject voucher : voucherEntity) {
                    Map<String, Object> relInfo = new HashMap<>(4);
                    relInfo.put("relbillid", voucher.getLong("relbillid"));
                    relInfo.put("relentryid", voucher.getLong("relentryid"));
                    relInfo.put("entityid", voucher.getString("entityid"));
                    relBillInfoList.add(relInfo);
                }
            }
        }

        // ② 记录操作留痕
        String logMsg = String.format(
                ResManager.loadKDString("测试删除账单池，发票号：%1$s，账单池IDs：%2$s，关联单据：%3$s",
                        "EM-D-582739", "fi-er-business"),
                invoiceNo, poolIds, relBillInfoList);
        MultiLangEnumBridge opName = new MultiLangEnumBridge(
                "测试删除账单池",
                "EM-D-582738", "fi-er-business");
        MultiLangEnumBridge msgBridge = new MultiLangEnumBridge(
                logMsg, "EM-D-582739", "fi-er-business");
        // The log is written before anything is changed, so a trace exists even when a later step
        // throws and the group is reported as failed.
        OperationLogUtil.saveLogInfo(invoiceNo, msgBridge, null, "billingpool_test_delete", opName, this.getView());

        // ③ 解绑发票云（删除账单池与发票的关联关系）
        this.unbindInvoiceCloud(pools);

        // ④ 清理取票记录关联（将取票记录中 billingpoolid 置为 0）
        this.clearMailInvoiceRelation(pools);

        // ⑤ 删除关联单据（按 entityId 分组批量删除）
        this.deleteRelatedBills(pools);

        // ⑥ 删除账单池本身 —— 优先 DeleteServiceHelper，失败时再降级物理删除兜底
        QFilter poolIdFilter = new QFilter("id", "in", poolIds);
        boolean deleteByHelper = false;
        try {
            // A zero return and an exception are treated alike: both leave deleteByHelper false
            // and lead to the physical fallback.
            int deleted = DeleteServiceHelper.delete(ENTITY_BILLING_POOL, new QFilter[]{poolIdFilter});
            if (deleted > 0) {
                log.info("DeleteServiceHelper 删除账单池成功，发票号：{}，删除数量：{}", invoiceNo, deleted);
                deleteByHelper = true;
            } else {
                log.warn("DeleteServiceHelper 删除账单池返回0，发票号：{}，将尝试物理删除兜底", invoiceNo);
            }
        } catch (Exception e) {
            log.warn("DeleteServiceHelper 删除账单池失败，发票号：{}，原因：{}，将尝试物理删除兜底", invoiceNo, e.getMessage());
        }
        if (!deleteByHelper) {
            // DeleteServiceHelper 失败时，绕过平台完整生命周期，直接物理删除
            try (TXHandle h = TX.required()) {
                try {
                    // The ids are Longs, so the joined list holds only digits and commas. For ids
                    // 101 and 102 it becomes "101,102".
                    String idList = poolIds.stream().map(String::valueOf).collect(Collectors.joining(","));
                    // Child tables are cleared before T_ER_BILLINGPOOL so no entry rows stay
                    // behind pointing to a removed header.
                    DB.execute(DBRoute.of("fi"), "DELETE FROM T_ER_BILLINGPOOL_VOUCHER WHERE FID IN ("
                            + idList + ")");
                    DB.execute(DBRoute.of("fi"), "DELETE FROM T_ER_BILLINGPOOL_E WHERE FID IN ("
                            + idList + ")");
                    DB.execute(DBRoute.of("fi"), "DELETE FROM T_ER_BILLINGPOOL_DETAIL WHERE FID IN ("
                            + idList + ")");
                    DB.execute(DBRoute.of("fi"), "DELETE FROM T_ER_BILLINGPOOL_L WHERE FID IN ("
                            + idList + ")");
                    DB.execute(DBRoute.of("fi"), "DELETE FROM T_ER_BILLINGPOOL WHERE FID IN ("
                            + idList + ")");
                    log.info("物理删除账单池成功，发票号：{}，ids：{}", invoiceNo, idList);
                } catch (Exception e) {
                    h.markRollback();
                    // Rethrowing after marking rollback lets doDelete's catch record this invoice
                    // number as failed.
                    throw e;
                }
            }
        }
    }

    /**
     * 解绑发票云：删除账单池与发票、关联单据与发票的关联关系。
     *
     * @param pools 账单池列表
     */
    private void unbindInvoiceCloud(List<DynamicObject> pools) {
        for (DynamicObject pool : pools) {
            // 获取费用承担组织ID
            Long costCompanyId = 0L;
            // The cost company id goes into every unbind call for this pool and its related bills.
            DynamicObject costCompany = pool.getDynamicObject("costcompany");
            if (costCompany != null) {
                costCompanyId = ErCommonUtils.getPk(costCompany);
            }
            // Without a cost company, both the pool unbind and the unbind of all of its related
            // bills are skipped, not just the first.
            if (costCompanyId == 0L) {
                log.warn("账单池无费用承担组织，跳过发票云解绑，poolId={}", pool.getPkValue());
                continue;
            }

            // 解绑 账单池 ↔ 发票
            try {
                Map<String, Object> param = new HashMap<>();
                param.put("costCompanyId", costCompanyId);
                param.put("fireKey", "delete");
                param.put("pluginName", "BillingPoolTestDeleteFormPlugin");
                DeleteInvoiceRespParam resp = InvoiceSwitchService.getInstanceService()
                        .deleteRelationBetweenInvoiceAndBill(pool, param);
                // A null response is logged as success; only a response that reports failure
                // produces the warning.
                if (resp != null && !resp.isSuccess()) {
                    log.warn("解绑账单池与发票关联失败，poolId={}，原因：{}", pool.getPkValue(), resp.getDescription());
                } else {
                    log.info("解绑账单池与发票关联成功，poolId={}", pool.getPkValue());
                }
            } catch (Exception e) {
                log.error("解绑账单池与发票关联异常，poolId={}", pool.getPkValue(), e);
            }

            // 解绑 关联单据 ↔ 发票
            DynamicObjectCollection voucherEntity = pool.getDynamicObjectCollection("voucherentity");
            if (voucherEntity == null || voucherEntity.isEmpty()) {
                continue;
            }

            // 按 entityId 分组 billId
            Map<String, List<Long>> billsByEntity = new LinkedHashMap<>();
            for (DynamicObject voucher : voucherEntity) {
                String entityId = voucher.getString("entityid");
                Long relBillId = voucher.getLong("relbillid");
                // Rows with a blank entity id or a zero or null bill id are dropped, because
                // neither a load nor an unbind can address them.
                if (StringUtils.isBlank(entityId) || relBillId == null || relBillId == 0L) {
                    continue;
                }
                billsByEntity.computeIfAbsent(entityId, k -> new ArrayList<>()).add(relBillId);
            }

            // 逐单据解绑（按 entityId + billId 加载单据对象）
            for (Map.Entry<String, List<Long>> entry : billsByEntity.entrySet()) {
                String entityId = entry.getKey();
                // Duplicates are removed so a bill referenced by several voucher rows is unbound
                // once. For rows (X,5),(X,5),(X,7), bills 5 and 7 are each handled once.
                List<Long> billIds = entry.getValue().stream().distinct().collect(Collectors.toList());
                for (Long billId : billIds) {
                    try {
                        DynamicObject bill = this.loadRelBillForUnbind(billId, entityId);
                        if (bill == null) {
                            log.warn("关联单据加载不到，跳过发票云解绑，entityId={}，billId={}", entityId, billId);
                            continue;
                        }
                        Map<String, Object> param = new HashMap<>();
                        param.put("costCompanyId", costCompanyId);
                        param.put("fireKey", "delete");
                        param.put("pluginName", "BillingPoolTestDeleteFormPlugin");
                        DeleteInvoiceRespParam resp = InvoiceSwitchService.getInstanceService()
                                .deleteRelationBetweenInvoiceAndBill(bill, param);
                        if (resp != null && !resp.isSuccess()) {
                            log.warn("解绑关联单据与发票关联失败，entityId={}，billId={}，原因：{}",
                                    entityId, billId, resp.getDescription());
                        } else {
                            log.info("解绑关联单据与发票关联成功，entityId={}，billId={}", entityId, billId);
                        }
                    } catch (Exception e) {
                        log.error("解绑关联单据与发票关联异常，entityId={}，billId={}", entityId, billId, e);
                    }
                }
            }
        }
    }

    /**
     * 为发票云解绑加载关联单据：优先 {@link BusinessDataServiceHelper#loadSingle}，
     * 失败或未找到时降级为 {@link QueryServiceHelper#queryOne} 只读查询并构造轻量对象。
     *
     * @param billId   关联单据主键
     * @param entityId 关联单据实体编码
     * @return 可用的 DynamicObject（来源可能是 loadSingle 加载的单据、或 newDynamicObject 构造的轻量对象）；加载不到返回 null
     */
    private DynamicObject loadRelBillForUnbind(Long billId, String entityId) {
        try {
            // Only id, billno and costcompany are requested, which is enough for the unbind call.
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, entityId, "id,billno,costcompany");
            if (bill != null) {
                return bill;
            }
        } catch (Exception e) {
            // The load may throw, for example when another user holds the bill; control then falls
            // through to the read-only query instead of giving up.
            log.warn("loadSingle 加载关联单据失败（可能被他人锁定/编辑），将降级为只读查询兜底，entityId={}，billId={}，原因：{}",
                    entityId, billId, e.getMessage());
        }
        try {
            DynamicObject row = QueryServiceHelper.queryOne(entityId, "id,billno",
                    new QFilter[]{new QFilter("id", "=", billId)});
            // No row means the bill no longer exists, and the caller skips unbinding it.
            if (row == null) {
                return null;
            }
            // The object built here carries only id and billno and is never saved; it exists only
            // to identify the bill to the unbind service.
            DynamicObject lightBill = BusinessDataServiceHelper.newDynamicObject(entityId);
            lightBill.set("id", row.get("id"));
            lightBill.set("billno", row.getString("billno"));
            log.info("使用只读查询兜底构造关联单据对象用于发票云解绑，entityId={}，billId={}", entityId, billId);
            return lightBill;
        } catch (Exception e) {
            log.warn("只读查询兜底加载关联单据失败，entityId={}，billId={}，原因：{}", entityId, billId, e.getMessage());
            return null;
        }
    }

    /**
     * 清理取票记录关联：删除账单池时同步更新取票记录。
     * <p>
     * 邮件下仍有其他账单池时保存更新后的记录，否则删除该取票记录。
     * </p>
     *
     * @param pools 账单池列表（含 id）
     */
    private void clearMailInvoiceRelation(List<DynamicObject> pools) {
        try {
            // When no form with this number is found in metadata, the method returns without
            // touching any mail records.
            String metaId = MetadataDao.getIdByNumber("er_mail_invoice_scan", MetaCategory.Form);
            if (StringUtils.isBlank(metaId)) {
                return;
            }

            List<Long> poolIds = pools.stream()
                    .map(p -> (Long) p.getPkValue())
                    .collect(Collectors.toList());
            if (poolIds.isEmpty()) {
                return;
            }

            QFilter filter = new QFilter("invoicefileentry.billingpoolid", "in", poolIds);
            // Only records with at least one file entry linked to one of these pools are loaded,
            // together with the entry fields changed below.
            DynamicObject[] mailRecords = BusinessDataServiceHelper.load("er_mail_invoice_scan",
                    "id,processstatus,invoicefileentry.id,invoicefileentry.billingpoolid,invoicefileentry.updatetime,invoicefileentry.billingpoolno",
                    new QFilter[]{filter});
            if (mailRecords == null || mailRecords.length == 0) {
                return;
            }

            Set<Long> poolIdSet = new HashSet<>(poolIds);
            List<DynamicObject> recordsToSave = new ArrayList<>();
            List<Object> mailIdsToDelete = new ArrayList<>();

            for (DynamicObject record : mailRecords) {
                boolean changed = false;
                DynamicObjectCollection fileEntries = record.getDynamicObjectCollection("invoicefileentry");
                // First pass: every entry pointing to one of the deleted pools gets id 0, an empty
                // number and a fresh update time.
                for (DynamicObject fileEntry : fileEntries) {
                    Long linkedPoolId = fileEntry.getLong("billingpoolid");
                    if (linkedPoolId != null && poolIdSet.contains(linkedPoolId)) {
                        fileEntry.set("billingpoolid", 0L);
                        fileEntry.set("billingpoolno", "");
                        fileEntry.set("updatetime", new Date());
                        changed = true;
                    }
                }
                // Records with no matching entry are neither saved nor deleted.
                if (changed) {
                    // 检查同一邮件下其余分录是否仍有关联账单池
                    boolean hasOtherPool = false;
                    // Second pass over the same entries, after clearing. Example: entries linked
                    // to pools 10 and 11; deleting pool 10 leaves 11, so the record is saved.
                    // Deleting 10 and 11 together leaves no non-zero id, so the record is deleted.
                    for (DynamicObject fileEntry : fileEntries) {
                        Long otherPoolId = fileEntry.getLong("billingpoolid");
                        if (otherPoolId != null && otherPoolId != 0L) {
                            hasOtherPool = true;
                            break;
                        }
                    }
                    if (hasOtherPool) {
                        recordsToSave.add(record);
                    } else {
                        // 该组邮件下账单池已全部删除，删除取票记录本身
                        mailIdsToDelete.add(record.getPkValue());
                    }
                }
            }

            if (!recordsToSave.isEmpty()) {
                // All changed records are saved in one batch.
                SaveServiceHelper.save(recordsToSave.toArray(new DynamicObject[0]));
            }
            if (!mailIdsToDelete.isEmpty()) {
                DeleteServiceHelper.delete("er_mail_invoice_scan", new QFilter[]{
                        new QFilter("id", "in", mailIdsToDelete)});
                log.info("测试删除账单池：邮件下账单池已全部删除，删除邮件取票记录，数量={}，ids={}",
                        mailIdsToDelete.size(), mailIdsToDelete);
            }

            if (!recordsToSave.isEmpty() || !mailIdsToDelete.isEmpty()) {
                this.appendResult("  " + String.format(
                        ResManager.loadKDString("已清理关联邮件：更新 %1$s 封，删除 %2$s 封", "EM-D-582740", "fi-er-business"),
                        recordsToSave.size(), mailIdsToDelete.size()) + "\n");
            }
        } catch (Exception e) {
            // Any exception in this method is written to the log and the result area and not
            // rethrown, so billing pool deletion continues even if mail cleanup fails.
            log.error("清理账单池关联邮件记录异常", e);
            this.appendResult("  " + String.format(
                    ResManager.loadKDString("清理关联邮件记录异常：%s", "EM-D-582741", "fi-er-business"),
                    e.getMessage()) + "\n");
        }
    }

    /**
     * 删除关联单据：根据 entityId + relbillid 批量删除对应表单记录。
     *
     * @param pools 账单池列表
     */
    private void deleteRelatedBills(List<DynamicObject> pools) {
        // 按 entityId 分组 relbillid
        Map<String, List<Long>> billIdsByEntityId = new LinkedHashMap<>();
        for (DynamicObject pool : pools) {
            DynamicObjectCollection voucherEntity = pool.getDynamicObjectCollection("voucherentity");
            if (voucherEntity == null) {
                continue;
            }
            for (DynamicObject voucher : voucherEntity) {
                String entityId = voucher.getString("entityid");
                Long relBillId = voucher.getLong("relbillid");
                if (StringUtils.isBlank(entityId) || relBillId == null || relBillId == 0L) {
                    continue;
                }
                // Grouping by entity id lets each bill type be deleted in one call. The
                // LinkedHashMap keeps the order in which entity ids first appear in the voucher
                // rows.
                billIdsByEntityId.computeIfAbsent(entityId, k -> new ArrayList<>()).add(relBillId);
            }
        }

        if (billIdsByEntityId.isEmpty()) {
            return;
        }

        // 解析物理表配置（reltbl）
        Map<String, List<String>> entityTableMap = this.parseRelTblConfig();

        // 按 entityId 删除
        for (Map.Entry<String, List<Long>> entry : billIdsByEntityId.entrySet()) {
            String entityId = entry.getKey();
            // Deduplicated so the same bill id is not sent twice to the delete calls or the
            // residue check.
            List<Long> billIds = entry.getValue().stream().distinct().collect(Collectors.toList());

            // ① 优先 DeleteServiceHelper
            boolean deleteByHelper = false;
            try {
                QFilter idFilter = new QFilter("id", "in", billIds);
                int deleted = DeleteServiceHelper.delete(entityId, new QFilter[]{idFilter});
                if (deleted > 0) {
                    log.info("DeleteServiceHelper 删除关联单据成功，entityId={}，数量={}", entityId, deleted);
                    deleteByHelper = true;
                } else {
                    log.warn("DeleteServiceHelper 删除关联单据返回0，entityId={}，将尝试操作框架兜底", entityId);
                }
            } catch (Exception e) {
                log.warn("DeleteServiceHelper 删除关联单据失败，entityId={}，原因：{}，将尝试操作框架兜底", entityId, e.getMessage());
            }

            // On a positive helper count the residue check is skipped, so bills the helper did not
            // remove in a partial delete are not checked.
            if (deleteByHelper) {
                // DeleteServiceHelper 成功，直接进入下一实体
                continue;
            }

            // ② DeleteServiceHelper 失败，尝试操作框架 delete 兜底
            OperateOption operateOption = OperateOption.create();
            // These option variables ask the operation to skip the permission, data permission and
            // status checks that could block the delete.
            operateOption.setVariableValue("ishasright", String.valueOf(true));
            // 跳过数据权限检查
            operateOption.setVariableValue("skipCheckDataPermission", String.valueOf(true));
            // 跳过单据状态校验
            operateOption.setVariableValue("er_skipCheckStatus", String.valueOf(true));
            OperationResult result = OperationServiceHelper.executeOperate("delete",
                    entityId, billIds.toArray(), operateOption);

            // A failed operation is only logged; the residue check below decides whether to go
            // further.
            if (result.isSuccess()) {
                log.info("操作框架删除关联单据成功，entityId={}，数量={}", entityId, billIds.size());
            } else {
                String errorMsg = result.getAllErrorOrValidateInfo().stream()
                        .map(IOperateInfo::getMessage)
                        .collect(Collectors.joining("; "));
                // When the detailed error list yields no text, the overall result message is
                // logged instead.
                if (StringUtils.isBlank(errorMsg)) {
                    errorMsg = result.getMessage();
                }
                log.warn("操作框架删除关联单据失败，entityId={}，原因：{}", entityId, errorMsg);
            }

            // ③ 检查删除后是否仍有残留记录
            List<Long> remaining = this.checkRemaining(entityId, billIds);
            if (remaining.isEmpty()) {
                continue;
            }

            log.warn("操作删除后仍有残留，entityId={}，残留数量={}，尝试物理删除", entityId, remaining.size());

            // 按 reltbl 配置的物理表删除残留
            if (!entityTableMap.containsKey(entityId)) {
                log.warn("无物理表配置，跳过物理删除，entityId={}，残留ids={}", entityId, remaining);
                continue;
            }

            String idList = remaining.stream().map(String::valueOf).collect(Collectors.joining(","));

            // Tables are deleted in the order written in the config line, with no shared
            // transaction; an exception here propagates and fails the whole invoice group.
            for (String table : entityTableMap.get(entityId)) {
                DB.execute(DBRoute.of("fi"), "DELETE FROM " + table + " WHERE FID IN (" + idList + ")");
                log.info("物理删除残留，entityId={}，table={}，fids={}", entityId, table, idList);
            }
        }
    }

    /**
     * 检查操作删除后是否仍有残留记录。
     *
     * @param entityId 单据实体编码
     * @param billIds  原始删除的 billId 列表
     * @return 残留的 billId 列表（为空则表示操作已完全删除）
     */
    private List<Long> checkRemaining(String entityId, List<Long> billIds) {
        try {
            QFilter filter = new QFilter("id", "in", billIds);
            DynamicObjectCollection existing = QueryServiceHelper.query(entityId,
                    "id", new QFilter[]{filter});
            // An empty list is returned both when nothing remains and when the query throws, so a
            // failed check also skips the physical fallback.
            if (existing == null || existing.isEmpty()) {
                return new ArrayList<>();
            }
            return existing.stream()
                    .map(o -> (Long) o.getPkValue())
                    .collect(Collectors.toList());
        } catch (Exception e) {
            // 查询异常时返回空列表，跳过物理删除兜底
            log.warn("检查残留记录异常，entityId={}，跳过物理删除兜底，原因：{}", entityId, e.getMessage());
            return new ArrayList<>();
        }
    }

    /**
     * 解析 reltbl 配置字段，返回 entityId → 物理表列表的映射。
     * <p>
     * 每行格式：{@code 实体编码:t1,t2,t3}，以 # 开头的行忽略。
     * </p>
     *
     * @return entityId → 物理表名（大写）列表，从配置中提取
     */
    private Map<String, List<String>> parseRelTblConfig() {
        // The LinkedHashMap keeps entity ids in the order of the config lines.
        Map<String, List<String>> result = new LinkedHashMap<>();
        Object reltblVal = this.getModel().getValue(FIELD_REL_TBL);
        if (reltblVal == null) {
            return result;
        }
        String text = reltblVal.toString().trim();
        if (StringUtils.isBlank(text)) {
            return result;
        }
        // Example: the text "ent_a: t1, t2\n# note\nent_a:t3" gives {ent_a=[T1, T2, T3]}. The
        // comment line is skipped, and the repeated entity id adds to the same list.
        for (String line : text.split("[\\r\\n]+")) {
            String trimmed = line.trim();
            if (StringUtils.isBlank(trimmed) || trimmed.startsWith("#")) {
                continue;
            }
            int colonIdx = trimmed.indexOf(':');
            // Lines with no colon, or with the colon first and so an empty entity id, are ignored.
            if (colonIdx <= 0) {
                continue;
            }
            String entityId = trimmed.substring(0, colonIdx).trim();
            String tablesPart = trimmed.substring(colonIdx + 1).trim();
            if (StringUtils.isBlank(entityId) || StringUtils.isBlank(tablesPart)) {
                continue;
            }
            List<String> tableList = result.computeIfAbsent(entityId, k -> new ArrayList<>());
            for (String table : tablesPart.split(",")) {
                // Names are upper-cased before matching, so "t_x" becomes "T_X". A name with any
                // other character, such as a hyphen or space, is dropped, and duplicates are added
                // only once.
                String t = table.trim().toUpperCase();
                // 表名会拼入 SQL，只接受标识符字符
                if (!t.isEmpty() && t.matches("[A-Z0-9_.]+") && !tableList.contains(t)) {
                    tableList.add(t);
                }
            }
        }
        return result;
    }

    /**
     * 解析输入的发票号（支持逗号、中文逗号、换行分隔）。
     *
     * @param input 用户输入
     * @return 解析后的发票号列表（已去空白、去空串）
     */
    private List<String> parseInvoiceNos(String input) {
        // Any run of ASCII commas, full-width commas, CR or LF counts as one separator. For
        // example "A, B\n\nC，D" yields A, B, C and D. Duplicates are kept.
        String[] parts = input.split("[,，\n\r]+");
        List<String> result = new ArrayList<>();
        for (String part : parts) {
            String trimmed = part.trim();
            if (!trimmed.isEmpty()) {
                result.add(trimmed);
            }
        }
        return result;
    }

    /**
     * 校验环境（prod 拒绝 + 配置项开关 + 全功能用户）。
     *
     * @return 不通过时返回错误消息，通过时返回 null
     */
    private String checkEnvironment() {
        // Only the exact value "prod" is rejected; a missing property or any other value passes on
        // to the next checks.
        String envType = System.getProperty("env.type");
        if ("prod".equals(envType)) {
            return ResManager.loadKDString("生产环境禁止使用测试删除功能。", "EM-D-582720", "fi-er-business");
        }
        // Checks run in a fixed order and the first failure's message is returned, so a production
        // environment is reported even when the switch is also off.
        boolean enabled = ErStdConfig.getBoolean(TEST_DELETE_ENABLE_KEY);
        if (!enabled) {
            return ResManager.loadKDString("测试删除功能未启用。", "EM-D-582721", "fi-er-business");
        }
        if (!this.isFullFunctionUser()) {
            return ResManager.loadKDString("仅全功能用户可使用测试删除功能。", "EM-D-582722", "fi-er-business");
        }
        return null;
    }

    /**
     * 判断当前用户是否为全功能用户（usertype == 1）。
     *
     * @return 是否全功能用户
     */
    private boolean isFullFunctionUser() {
        Long currUserId = RequestContext.get().getCurrUserId();
        // When the current user is not found, the method returns false, so such a user is
        // rejected.
        DynamicObject user = BusinessDataServiceHelper.loadSingle("bos_user", "id,usertype",
                new QFilter[]{new QFilter("id", "=", currUserId)});
        if (user == null) {
            return false;
        }
        // Comparing through Integer.equals treats every usertype other than 1 as not
        // full-function.
        return Integer.valueOf(1).equals(user.getInt("usertype"));
    }

    /**
     * 清空结果区域。
     */
    private void clearResult() {
        resultBuffer.setLength(0);
        // Resetting the buffer and the field together keeps them equal; appendResult relies on
        // that when it overwrites the field with the buffer.
        this.getModel().setValue(FIELD_RESULT, "");
        this.getView().updateView(FIELD_RESULT);
    }

    /**
     * 追加结果文本并实时刷新。
     *
     * @param text 追加文本
     */
    private void appendResult(String text) {
        resultBuffer.append(text);
        // The whole buffer is written each time, not just the new text, and the view is refreshed
        // so each line shows as soon as it is added.
        this.getModel().setValue(FIELD_RESULT, resultBuffer.toString());
        this.getView().updateView(FIELD_RESULT);
    }
}
