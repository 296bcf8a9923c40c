/*
 * Builds a new expense reimbursement bill, or adds to an existing draft one, from selected billing
 * pool records by driving a form view, and reports the outcome in a result DTO instead of
 * throwing. The public method checks the request and loads the pool records. It then opens the
 * existing bill or creates a new one filled with applier, org, company and biz item, and passes
 * that one IFormView to every later step. Apply bills are drawn, invoices imported, missing
 * expense items collected, a plugin callback fired and the bill saved, all on the same model. A
 * validation-only submit and the attachment copy run only after a successful save, and the view is
 * closed in a finally block.
 */
package kd.fi.er.formplugin.openapi;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.DrawArgs;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.IFormController;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.Pair;
import kd.fi.er.business.ai.service.BaseDataOpenApiService;
import kd.fi.er.business.ai.service.dto.ApplyBillRef;
import kd.fi.er.business.ai.service.dto.BaseDataDTO;
import kd.fi.er.business.ai.service.dto.BillingPoolReimburseReqModel;
import kd.fi.er.business.ai.service.dto.BillingPoolReimburseResultDTO;
import kd.fi.er.business.ai.service.dto.DrawApplyResultDTO;
import kd.fi.er.business.ai.service.dto.ExpenseEntryExplainModel;
import kd.fi.er.business.ai.service.dto.ExpenseEntryResultDTO;
import kd.fi.er.business.invoicecloud.util.BillingPoolUtils;
import kd.fi.er.business.utils.ErAIUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.common.Recorder;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.formplugin.botp.up.service.BotpDrawServiceStdImpl;
import kd.fi.er.formplugin.botp.up.service.IBotpDrawService;
import kd.fi.er.formplugin.invoicecloud.unified.ImportRouter;
import kd.fi.er.formplugin.invoicecloud.unified.InvoiceImportExecutor;
import kd.fi.er.formplugin.invoicecloud.v3.writer.ClientType;
import kd.fi.er.formplugin.invoicecloud.v3.writer.ImportMode;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 从账单池发起报销单新增或编辑。
 * 内部持有 FormView（经 ErAIUtils.getView/getAddView/getModel），用毕调用 view.close() 释放。
 *
 * Flow:
 * 1. Validate parameters (targetEntityId, billId required)
 * 2. Determine edit vs add mode (billId > 0 = edit, otherwise add)
 * 3. Load and validate billing pool records (billstatus E/J, oribalanceamount>0)
 * 4. For add: resolve bizitem specialBill + expenseitem, create view; for edit: load bill, validate billstatus=A and bizitem consistency, load view
 * 5. If applyBillRefs present: draw apply bills into writeoffapply entry
 * 6. Import invoice data to the report bill (new or existing)
 * 7. Collect expenseEntryResult (日常费用报销单 only)
 * 8. Trigger TripStandControlFormPlugin refresh callback
 * 9. Save via FormView operation, then run submit with onlyvalidate
 * 10. Sync billing pool attachments (if configured)
 */
public class BillingPoolReimburseHelper {

    private static final Log logger = LogFactory.getLog(BillingPoolReimburseHelper.class);

    /** 公共/日常报销单的bizitem兜底值 */
    private static final Long EXPENSE_BIZITEM_ID = 1731896658717035520L;
    /**
     * Matched as a substring of each plugin's name in triggerTripStandRefresh; only the first
     * plugin whose name contains it gets the callback.
     */
    private static final String TRIP_STAND_PLUGIN_KEYWORD = "TripStandControlFormPlugin";
    /**
     * Passed unchanged as the parameter of the ClientCallBackEvent built in
     * triggerTripStandRefresh.
     */
    private static final String REFRESH_TRIP_STAND_CALLBACK = "Re:{d:-1,t:-1}";

    /**
     * Private constructor: every member is static and the class is never instantiated.
     */
    private BillingPoolReimburseHelper() {
    }

    /**
     * 解析结果内部类：specialbill + expenseitem
     */
    private static class SpecialBillInfo {
        /** specialbill 类型（null表示未解析到唯一值） */
        final String specialBill;
        /** 费用项目编码（null表示未解析到唯一值） */
        final String expItemNumber;

        /**
         * Either field may be null on its own; createFormView forwards only non-empty values as
         * custom parameters.
         */
        SpecialBillInfo(String specialBill, String expItemNumber) {
            this.specialBill = specialBill;
            this.expItemNumber = expItemNumber;
        }
    }

    /**
     * 从账单池发起报销单（新增或编辑）。
     */
    public static BillingPoolReimburseResultDTO reimburseFromBillingPool(BillingPoolReimburseReqModel reqModel) {
        // Filled in step by step and returned on every path, including the early returns and the
        // catch block, so callers see a failure as success=false and not as an exception.
        BillingPoolReimburseResultDTO result = new BillingPoolReimburseResultDTO();
        // Declared outside the try so the finally block can close whichever view was created or
        // loaded, even when a later step throws.
        IFormView view = null;

        try {
            // Exceptions thrown by these checks are caught by the outer catch, and their text
            // becomes the result message.
            if (StringUtils.isBlank(reqModel.getTargetEntityId())) {
                throw new KDBizException(ResManager.loadKDString("单据类型不能为空。", "ER-D-137660", "fi-er-formplugin", new Object[0]));
            }
            // billId 不能为 null；billId > 0 为编辑模式，否则为新增模式
            if (reqModel.getBillId() == null) {
                throw new KDBizException(ResManager.loadKDString("单据ID不能为空。", "ER-D-314676", "fi-er-formplugin", new Object[0]));
            }

            String targetEntityId = reqModel.getTargetEntityId();
            result.setEntityId(targetEntityId);
            // Zero or any negative id selects add mode; for example billId=0 creates a new bill,
            // while billId=123 edits bill 123.
            boolean editMode = reqModel.getBillId() > 0;

            logger.info("reimburseFromBillingPool: start, mode={}, billId={}, billingPoolIds={}, targetEntityId={}",
                    editMode ? "EDIT" : "ADDNEW", reqModel.getBillId(), reqModel.getBillingPoolIds(), targetEntityId);

            // Step 1: load and validate billing pool records
            DynamicObject[] bills = loadAndValidateBillingPool(reqModel.getBillingPoolIds());

            // Step 2: branch on add/edit — load view
            Long bizItemId;
            // Edit branch: the existing bill must be in status A before pool records can be
            // imported into it.
            if (editMode) {
                // 编辑模式: 校验已有单据草稿状态 + bizitem一致性，加载视图
                DynamicObject existBill = loadExistBill(reqModel.getBillId(), targetEntityId);
                String billStatus = existBill.getString("billstatus");
                if (!"A".equals(billStatus)) {
                    throw new KDBizException(ResManager.loadKDString("当前单据状态不允许导入账单。", "ER-D-282658", "fi-er-formplugin", new Object[0]));
                }
                // Passing existBill makes the check reject pool records whose biz item differs
                // from the bill's own, and lets the bill's value count when the pool records carry
                // none.
                bizItemId = validateAndExtractBizItem(bills, targetEntityId, existBill);
                // The bill is loaded once as plain data for the checks above and again into a form
                // view for editing; loadFormView returns null instead of throwing, and that case
                // is handled just below.
                view = loadFormView(targetEntityId, reqModel.getBillId());
                if (view == null) {
                    result.setSuccess(false);
                    result.setMessage("failed to load form view for billId=" + reqModel.getBillId());
                    return result;
                }
                // bizitem兜底：若校验返回null，回退到视图模型中的值
                if (bizItemId == null && ErCommonUtils.hasProperties(view.getModel(), "bizitem")) {
                    // Reached only when neither the pool records nor the stored bill gave a biz
                    // item; the model's current value is used instead and may itself be null.
                    bizItemId = ErCommonUtils.getPk(view.getModel().getValue("bizitem"));
                }
            } else {
                // 新增模式: 获取bizitem + specialbill + expenseitem，创建视图
                bizItemId = validateAndExtractBizItem(bills, targetEntityId, null);
                // A missing, zero or negative applier id falls back to the current request's user.
                Long userId = reqModel.getApplierId();
                if (userId == null || userId <= 0) {
                    userId = Long.valueOf(RequestContext.get().getUserId());
                }
                // Resolved before the view exists because createFormView passes specialbill and
                // the expense item number as parameters when it opens the add view.
                SpecialBillInfo specialBillInfo = resolveSpecialBillInfo(bizItemId);
                logger.info("reimburseFromBillingPool: bizItemId={}, specialBill={}, expItemNumber={}, userId={}",
                        bizItemId, specialBillInfo.specialBill, specialBillInfo.expItemNumber, userId);
                view = createFormView(targetEntityId, userId, specialBillInfo.specialBill, specialBillInfo.expItemNumber);
                // On failure createFormView has already closed its own view and returned null, so
                // the finally block has nothing to close.
                if (view == null) {
                    result.setSuccess(false);
                    result.setMessage("failed to create form view for " + targetEntityId);
                    return result;
                }
                // Org, company and cost company are set only when the request gives a positive id
                // and the bill entity has that property; otherwise the values left after view
                // creation stay.
                IDataModel model = view.getModel();
                Long deptId = reqModel.getDeptId();
                Long companyId = reqModel.getCompanyId();
                Long costCompanyId = reqModel.getCostCompanyId();
                if (deptId != null && deptId > 0 && ErCommonUtils.hasProperties(model, "org")) {
                    model.setValue("org", deptId);
                }
                if (companyId != null && companyId > 0 && ErCommonUtils.hasProperties(model, "company")) {
                    model.setValue("company", companyId);
                }
                if (costCompanyId != null && costCompanyId > 0 && ErCommonUtils.hasProperties(model, "costcompany")) {
                    model.setValue("costcompany", costCompanyId);
                }
                // 预填充bizitem
                if (bizItemId != null && ErCommonUtils.hasProperties(view.getModel(), "bizitem")) {
                    view.getModel().setValue("bizitem", bizItemId);
                }
            }

            logger.info("reimburseFromBillingPool: loaded {} valid billing pool records, targetEntityId={}", bills.length, targetEntityId);

            // Step 3: draw apply bills via Botp (if provided)
            if (CollectionUtils.isNotEmpty(reqModel.getApplyBillRefs())) {
                // Runs on the same model before the invoice import; each draw failure comes back
                // as an entry in the returned list, not as an exception.
                List<DrawApplyResultDTO> drawApplyResults = drawApplyBills(view, targetEntityId, reqModel.getApplyBillRefs());
                result.setDrawApplyResults(drawApplyResults);
                logger.info("reimburseFromBillingPool: drawApplyBills done, total={}, successCount={}",
                        drawApplyResults.size(), drawApplyResults.stream().filter(r -> Boolean.TRUE.equals(r.getSuccess())).count());
            }

            // Step 4: import invoice data to the report bill
            JSONObject invoiceJson = BillingPoolUtils.billingPoolConvertToJson(bills);
            // The biz item, which may be null, helps choose the import executor together with the
            // target entity id.
            importBillingPoolData(view, targetEntityId, invoiceJson, bizItemId);

            logger.info("reimburseFromBillingPool: invoice data written to bill, count={}", bills.length);

            // Step 5: collect expenseEntryResult (日常费用报销单 only)
            if(ErEntityTypeUtils.isDailyReimburseBill(targetEntityId)) {
                // Wrapped on its own so that a failure while collecting or filling expense items
                // is only logged and the bill is still saved.
                try {
                    // Null means either no row lacks an expense item or the single available item
                    // was filled in; in both cases the result gets no expense entry data.
                    ExpenseEntryResultDTO entryResult = collectExpenseEntryResult(view);
                    if (entryResult != null) {
                        result.setExpenseEntryResult(entryResult);
                    }
                } catch (Exception e) {
                    // 采集失败不阻断主流程
                    logger.warn("collectExpenseEntryResult failed, not blocking save", e);
                }
            }

            // Step 6: trigger TripStandControlFormPlugin refresh callback
                triggerTripStandRefresh(view);

            // Step 7: save via FormView operation
            OperateOption option = OperateOption.create();
            // The save here and the validation-only submit below both set ishasright to true on
            // their OperateOption.
            option.setVariableValue("ishasright", "true");
            // The save runs as an operation of the view, and the bill id and number are then read
            // back from its model in buildResult.
            OperationResult opResult = view.invokeOperation("save", option);

            // Step 8: build result
                buildResult(result, view.getModel(), opResult);
            logger.info("reimburseFromBillingPool: save result, success={}, billId={}, billNo={}, message={}",
                    result.getSuccess(), result.getBillId(), result.getBillNo(), result.getMessage());

            // Step 9: onlyValidate — 保存成功后跑校验，失败不阻断主流程
            if (Boolean.TRUE.equals(result.getSuccess())) {
                // The submit with onlyvalidate=true runs only after a successful save; its outcome
                // goes into submitValidate and never changes result.success.
                try {
                    OperateOption validateOption = OperateOption.create();
                    validateOption.setVariableValue("ishasright", "true");
                    validateOption.setVariableValue("onlyvalidate", "true");
                    OperationResult validateOpResult = view.invokeOperation("submit", validateOption);
                    result.setSubmitValidate(buildValidateResult(view.getModel(), validateOpResult));
                } catch (Exception e) {
                    logger.warn("save onlyValidate failed, not blocking main flow", e);
                }
            }

            // Step 10: sync attachments from billing pool to report bill (新增和编辑模式均执行)
            try {
                // Runs only when the configuration switch is on and the save succeeded, since the
                // upload targets the saved bill's primary key.
                if(ErStdConfig.isSyncPoolAttach() && Boolean.TRUE.equals(result.getSuccess())){
                    syncBillingPoolAttachments(view, targetEntityId, bills);
                }
            } catch (Exception e) {
                logger.warn("syncBillingPoolAttachments failed, not blocking main flow", e);
            }

        } catch (Exception e) {
            // Any exception from the checks, loading, drawing, importing or saving ends up here;
            // its message becomes the result message and the finally block still closes the view.
            logger.error("reimburseFromBillingPool error", e);
            result.setSuccess(false);
            result.setMessage(e.getMessage());
        } finally {
            if (view != null) {
                // Views are closed here once; loadFormView and createFormView close their own
                // views only on failure, and in that case they return null.
                view.close();
            }
        }
        return result;
    }

    /**
     * 加载已有报销单数据（编辑模式用）。
     */
    private static DynamicObject loadExistBill(Long billId, String targetEntityId) {
        // A missing bill becomes a business exception, so edit mode stops with a readable message
        // instead of failing later on a null.
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, targetEntityId);
        if (bill == null) {
            throw new KDBizException(ResManager.loadKDString("未找到对应的报销单数据。", "ER-D-315106", "fi-er-formplugin", new Object[0]));
        }
        return bill;
    }

    /**
     * 加载表单视图（编辑模式用，复用ErAIUtils统一入口）。
     * 依次调用 getView、getModel 和 getActionResult。
     *
     * @return FormView对象，异常时返回null
     */
    private static IFormView loadFormView(String entityType, Long billId) {
        // Declared before the try so a partly set up view can still be closed in the catch block.
        IFormView view = null;
        try {
            view = ErAIUtils.getView(entityType);
            ErAIUtils.getModel(view, billId);
            view.getActionResult();
            return view;
        } catch (Exception e) {
            // The error is logged and swallowed; the caller turns the null return into a failed
            // result.
            logger.error("loadFormView error, entityType={}, billId={}", entityType, billId, e);
            if (view != null) {
                view.close();
            }
            return null;
        }
    }

    /**
     * Loads the billing pool records by id and fails the whole request if any record has a status
     * other than E or J, or a missing or non-positive oribalanceamount. A null or empty id list
     * returns an empty array without any checks. Otherwise each returned record has passed both
     * checks, in the order the loader returned them.
     */
    private static DynamicObject[] loadAndValidateBillingPool(List<Long> billingPoolIds) {
        if (CollectionUtils.isEmpty(billingPoolIds)) {
            return new DynamicObject[0];
        }

        DynamicObjectType entityType = EntityMetadataCache.getDataEntityType("er_billingpool");
        Long[] ids = billingPoolIds.toArray(new Long[0]);
        // Only a null or empty result array is treated as not found here.
        DynamicObject[] allBills = BusinessDataServiceHelper.load(ids, entityType);
        if (allBills == null || allBills.length == 0) {
            throw new KDBizException(ResManager.loadKDString("未找到对应的账单池数据。", "ER-D-682287", "fi-er-formplugin", new Object[0]));
        }

        List<DynamicObject> validBills = new ArrayList<>(allBills.length);
        for (DynamicObject bill : allBills) {
            String billStatus = bill.getString("billstatus");
            String billNo = bill.getString("billno");
            // One bad record fails the whole request, with its bill number in the message; for
            // example a record in status A throws even if all the others are valid.
            if (!"E".equals(billStatus) && !"J".equals(billStatus)){
                throw new KDBizException(String.format(ResManager.loadKDString("所选账单%1$s状态不是已审核或报销中。", "ER-D-724457", "fi-er-formplugin", new Object[0]), billNo));
            }
            BigDecimal balance = bill.getBigDecimal("oribalanceamount");
            // A null balance counts as insufficient, and so does zero; for example 0.00 fails and
            // 0.01 passes.
            if (balance == null || balance.compareTo(BigDecimal.ZERO) <= 0) {
                throw new KDBizException(String.format(ResManager.loadKDString("所选账单%1$s可用金额不足。", "ER-D-761856", "fi-er-formplugin", new Object[0]), billNo));
            }
            validBills.add(bill);
        }

        if (validBills.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("未找到对应的账单池数据。", "ER-D-682287", "fi-er-formplugin", new Object[0]));
        }

        return validBills.toArray(new DynamicObject[0]);
    }

    /**
     * 校验并提取业务事项ID。
     */
    private static Long validateAndExtractBizItem(DynamicObject[] bills, String targetEntityId, DynamicObject existBill) {
        // Empty input gives null even for daily and public reimbursement bills, because the fixed
        // fallback further down is reached only when there are records.
        if (bills == null || bills.length == 0) {
            return null;
        }

        // Null and zero biz item ids are skipped, so records without a biz item never conflict
        // with those that have one; for example biz items {5, none, 5} resolve to 5.
        Set<Long> bizItemIds = new HashSet<>(bills.length);
        for (DynamicObject bill : bills) {
            Long bizItemId = ErCommonUtils.getPk(bill.get("bizitem"));
            if (bizItemId != null && bizItemId != 0L) {
                bizItemIds.add(bizItemId);
            }
        }

        // Two or more distinct non-zero biz items among the records make them unusable together.
        if (bizItemIds.size() > 1) {
            throw new KDBizException(ResManager.loadKDString("所选账单的业务事项不一致，不允许生成报销单。", "ER-D-347584", "fi-er-formplugin", new Object[0]));
        }

        Long poolBizItemId = bizItemIds.isEmpty() ? null : bizItemIds.iterator().next();

        // Edit mode: there is a conflict only when both the pool records and the bill have a biz
        // item and the two differ; otherwise whichever one is present is returned, the pool value
        // first.
        if (existBill != null) {
            Long existBizItemId = ErCommonUtils.hasProperties(existBill, "bizitem") ? ErCommonUtils.getPk(existBill.get("bizitem")) : null;
            if (poolBizItemId != null && existBizItemId != null && !poolBizItemId.equals(existBizItemId)) {
                throw new KDBizException(ResManager.loadKDString("所选账单池的业务事项与单据已有业务事项不一致，不允许导入。", "ER-D-746671", "fi-er-formplugin", new Object[0]));
            }
            return poolBizItemId != null ? poolBizItemId : existBizItemId;
        }

        // Add mode: the pool's biz item comes first, then the fixed id for daily or public
        // reimbursement bills, otherwise null.
        if (poolBizItemId != null) {
            return poolBizItemId;
        }

        if (ErEntityTypeUtils.isDailyReimburseBill(targetEntityId) || ErEntityTypeUtils.isPublicReimburseBill(targetEntityId)) {
            return EXPENSE_BIZITEM_ID;
        }

        return null;
    }

    /**
     * 从业务事项解析出唯一的 specialbill 类型 + expenseitem 编码。
     *
     * <p>仅查询 er_standard_type 的 entryentity 子表中的两个字段，
     * 逐行取 specialbill / expenseitem，去重后唯一则返回，否则 null。两个字段各自独立判定。
     *
     * @param bizItemId 业务事项ID
     * @return SpecialBillInfo(specialBill, expItemNumber)，未解析到唯一值的字段为 null
     */
    private static SpecialBillInfo resolveSpecialBillInfo(Long bizItemId) {
        // Null or 0 gives an info with both fields null, so createFormView adds no custom
        // parameters.
        if (bizItemId == null || bizItemId == 0L) {
            logger.debug("resolveSpecialBillInfo: bizItemId is null or 0, skip");
            return new SpecialBillInfo(null, null);
        }

        DynamicObject standardType = BusinessDataServiceHelper.loadSingle(
                bizItemId,
                "er_standard_type",
                "entryentity.specialbill,entryentity.expenseitem,entryentity.expenseitem.number");
        if (standardType == null) {
            logger.debug("resolveSpecialBillInfo: standardType not found for bizItemId={}", bizItemId);
            return new SpecialBillInfo(null, null);
        }

        DynamicObjectCollection entryEntity = standardType.getDynamicObjectCollection("entryentity");
        if (entryEntity == null || entryEntity.isEmpty()) {
            logger.debug("resolveSpecialBillInfo: entryEntity is empty for bizItemId={}", bizItemId);
            return new SpecialBillInfo(null, null);
        }

        // 收集全部 specialbill（空值记为""）和非空的 expenseitem 编码，用于判定是否唯一
        Set<String> specialBillTypes = new HashSet<>(entryEntity.size());
        Set<String> expItemNumbers = new HashSet<>(entryEntity.size());
        for (DynamicObject entry : entryEntity) {
            // A blank specialbill counts as the empty string, so a mix of set and blank values
            // yields no unique specialbill, whereas rows without an expense item number are simply
            // skipped. For example specialbill {S1, blank, S1} gives two values and null, while
            // expense items {X01, none, X01} give X01.
            specialBillTypes.add(StringUtils.defaultString(entry.getString("specialbill"), ""));
            DynamicObject expItem = entry.getDynamicObject("expenseitem");
            if (expItem != null && StringUtils.isNotEmpty(expItem.getString("number"))) {
                expItemNumbers.add(expItem.getString("number"));
            }
        }

        // 各字段独立判定唯一性
        String specialBill = specialBillTypes.size() == 1 ? specialBillTypes.iterator().next() : null;
        String expItemNumber = expItemNumbers.size() == 1 ? expItemNumbers.iterator().next() : null;

        logger.info("resolveSpecialBillInfo: bizItemId={}, entrySize={}, specialBillTypes={}, "
                        + "expItemNumbers={}, resolved specialBill={}, expItemNumber={}",
                bizItemId, entryEntity.size(), specialBillTypes, expItemNumbers,
                specialBill, expItemNumber);
        return new SpecialBillInfo(specialBill, expItemNumber);
    }

    /**
     * 创建新表单视图。
     */
    private static IFormView createFormView(String entityType, Long userId, String specialBill, String expItemNumber) {
        IFormView view = null;
        try {
            // 构建自定义参数
            Map<String, Object> customParams = new HashMap<>(2);
            // Parameters are added only when non-empty, so with neither value the add view opens
            // with an empty parameter map.
            if (StringUtils.isNotEmpty(specialBill)) {
                customParams.put("specialbill", specialBill);
            }
            if (StringUtils.isNotEmpty(expItemNumber)) {
                customParams.put("expitemnum", expItemNumber);
            }
            view = ErAIUtils.getAddView(entityType, customParams);

            // Plugin listeners are registered first, then the form controller loads the new bill's
            // data, and only after that is the applier set.
            FormViewPluginProxy pluginProxy = view.getService(FormViewPluginProxy.class);
            if (pluginProxy != null) {
                pluginProxy.fireRegisterListener(new EventObject(view));
            }

            IFormController formController = view.getService(IFormController.class);
            formController.loadData();

            IDataModel model = view.getModel();
            // Set after loadData so it replaces whatever the load put in the field, and only if
            // the entity has an applier property.
            if (userId != null && ErCommonUtils.hasProperties(model, "applier")) {
                model.setValue("applier", userId);
            }
            // Called last, once the model is filled, in the same order as loadFormView.
            view.getActionResult();
            return view;
        } catch (Exception e) {
            logger.error("createFormView error, entityType={}", entityType, e);
            if (view != null) {
                view.close();
            }
            return null;
        }
    }

    /**
     * Copies the save outcome into the result DTO. On failure only the first error or validation
     * message is kept; if there is none the operation message is used, and failing that the
     * literal "save failed". The bill id is read from the model's data entity on both paths, even
     * when saving failed.
     */
    private static void buildResult(BillingPoolReimburseResultDTO result, IDataModel model, OperationResult opResult) {
        if (opResult.isSuccess()) {
            result.setSuccess(true);
            result.setBillId(ErCommonUtils.getPk(model.getDataEntity()));
            result.setBillNo((String) model.getValue("billno"));
        } else {
            result.setSuccess(false);
            String msg = "save failed";
            List<IOperateInfo> errors = opResult.getAllErrorOrValidateInfo();
            if (errors != null && !errors.isEmpty()) {
                msg = errors.get(0).getMessage();
            } else {
                String fallbackMsg = opResult.getMessage();
                if (StringUtils.isNotEmpty(fallbackMsg)) {
                    msg = fallbackMsg;
                }
            }
            result.setMessage(msg);
            result.setBillId(ErCommonUtils.getPk(model.getDataEntity()));
        }
    }

    /**
     * 构建 submitValidate Map。
     * 校验通过时：{billId: xxx, success: true, billNo: xxx}
     * 校验失败时：{billId: xxx, success: false, level: "error"|"warning"（有明细时）, message: "..."}
     */
    private static Map<String, Object> buildValidateResult(IDataModel model, OperationResult opResult) {
        // billId is stored here as a string, unlike the Long billId on the main result.
        Map<String, Object> validateMap = new HashMap<>(8);
        String billIdStr = String.valueOf(ErCommonUtils.getPk(model.getDataEntity()));
        validateMap.put("billId", billIdStr);

        if (opResult.isSuccess()) {
            // 校验通过
            validateMap.put("success", true);
            validateMap.put("billNo", model.getValue("billno"));
            return validateMap;
        }

        validateMap.put("success", false);
        List<IOperateInfo> errorInfos = opResult.getAllErrorOrValidateInfo();
        if (errorInfos == null || errorInfos.isEmpty()) {
            String fallbackMsg = opResult.getMessage();
            validateMap.put("message", StringUtils.isNotEmpty(fallbackMsg) ? fallbackMsg : "submit validate failed");
            return validateMap;
        }

        List<String> errors = new ArrayList<>(errorInfos.size());
        List<String> warnings = new ArrayList<>(errorInfos.size());
        for (IOperateInfo info : errorInfos) {
            // Only OperateErrorInfo entries at level Warning count as warnings; every other entry,
            // including other IOperateInfo types, counts as an error.
            if (info instanceof OperateErrorInfo && ((OperateErrorInfo) info).getLevel() == ErrorLevel.Warning) {
                warnings.add(info.getMessage());
            } else {
                errors.add(info.getMessage());
            }
        }

        // Errors take precedence and any warnings are then dropped from the message; for example
        // one error and two warnings give level error with only the error text. Messages of the
        // chosen level are joined with "; ".
        if (!errors.isEmpty()) {
            validateMap.put("level", "error");
            validateMap.put("message", String.join("; ", errors));
        } else if (!warnings.isEmpty()) {
            validateMap.put("level", "warning");
            validateMap.put("message", String.join("; ", warnings));
        } else {
            String fallbackMsg = opResult.getMessage();
            validateMap.put("message", StringUtils.isNotEmpty(fallbackMsg) ? fallbackMsg : "submit validate failed");
        }
        return validateMap;
    }

    /**
     * Collect rows with empty expenseitem and prepare expenseEntryResult.
     * Called after import, before save. Does NOT perform save/submit.
     * When exactly one expenseitem is available: auto-fill and return null (no user selection needed).
     * Otherwise: return DTO with explain + full item list.
     */
    private static ExpenseEntryResultDTO collectExpenseEntryResult(IFormView view) {
        // Reads the expense entry rows from the view's model after the invoice import, so rows the
        // importer created are included.
        DynamicObjectCollection expenseEntries = view.getModel().getEntryEntity("expenseentryentity");
        if (expenseEntries == null || expenseEntries.isEmpty()) {
            return null;
        }

        List<ExpenseEntryExplainModel> explains = new ArrayList<>(expenseEntries.size());
        List<Integer> emptyRowIndexes = new ArrayList<>(expenseEntries.size());
        // Each row index is kept next to its explain so the auto-fill below can set the value by
        // row position.
        for (int i = 0; i < expenseEntries.size(); i++) {
            DynamicObject entry = expenseEntries.get(i);
            DynamicObject expenseItem = entry.getDynamicObject("expenseitem");
            // Only rows with no expense item at all are collected; seq, amount and invoice number
            // describe each such row to the caller.
            if (expenseItem == null) {
                ExpenseEntryExplainModel model = new ExpenseEntryExplainModel();
                model.setSeq(entry.getInt("seq"));
                model.setExpenseAmount(entry.getBigDecimal("expenseamount"));
                model.setInvoiceNoEntry(entry.getString("invoiceno_entry"));
                explains.add(model);
                emptyRowIndexes.add(i);
            }
        }

        if (explains.isEmpty()) {
            return null;
        }

        // Query available expense items (non-critical, failure = safe degradation)
        List<Map<String, Object>> expenseItemList = Collections.emptyList();
        try {
            // The service is queried with the view; its map holds a frequentlyUsed list and an
            // available list, and either may be missing.
            BaseDataOpenApiService baseDataService = new BaseDataOpenApiService();
            Map<String, Object> queryResult = baseDataService.queryBaseData("expenseitem", view);
            List<BaseDataDTO> frequentlyUsed = (List<BaseDataDTO>) queryResult.get("frequentlyUsed");
            List<BaseDataDTO> available = (List<BaseDataDTO>) queryResult.get("available");
            int totalSize = (frequentlyUsed != null ? frequentlyUsed.size() : 0) +
                    (available != null ? available.size() : 0);
            // Frequently used items are added first, then available ones, each reduced to an id
            // and a name.
            expenseItemList = new ArrayList<>(totalSize);
            if (frequentlyUsed != null) {
                for (BaseDataDTO dto : frequentlyUsed) {
                    Map<String, Object> item = new HashMap<>(4);
                    item.put("id", dto.getId());
                    item.put("name", dto.getName());
                    expenseItemList.add(item);
                }
            }
            if (available != null) {
                for (BaseDataDTO dto : available) {
                    Map<String, Object> item = new HashMap<>(4);
                    item.put("id", dto.getId());
                    item.put("name", dto.getName());
                    expenseItemList.add(item);
                }
            }
        } catch (Exception e) {
            // On failure the list stays empty, so the DTO is still returned with the row explains
            // and no items.
            logger.warn("queryExpenseItem failed, expenseItem will be empty", e);
        }

        // Single available item → auto-fill to all empty rows, no user interaction needed
        if (expenseItemList.size() == 1) {
            Long itemId = Long.parseLong((String) expenseItemList.get(0).get("id"));
            IDataModel dataModel = view.getModel();
            for (Integer rowIndex : emptyRowIndexes) {
                dataModel.setValue("expenseitem", itemId, rowIndex);
            }
            logger.info("collectExpenseEntryResult: auto-filled expenseitem(id={}) to {} empty rows",
                    itemId, emptyRowIndexes.size());
            return null;
        }

        // Otherwise → return full list for user selection
        ExpenseEntryResultDTO resultDTO = new ExpenseEntryResultDTO();
        // Reached with zero items or with two or more; the caller gets the row explains together
        // with the full item list.
        resultDTO.setExpenseEntryExplain(explains);
        resultDTO.setExpenseItem(expenseItemList);

        logger.info("collectExpenseEntryResult: found {} entries without expenseitem, {} available items",
                explains.size(), expenseItemList.size());
        return resultDTO;
    }

    /**
     * 导入账单池发票数据到表单。
     */
    private static void importBillingPoolData(IFormView view, String targetEntityId, JSONObject invoiceJson, Long bizItemId) {
        // 转换为发票数据对象
        List<InvoiceVO> invoiceVOs = parseInvoiceVOs(invoiceJson);
        // An empty list is only logged; the executor below still runs with it.
        if (CollectionUtils.isEmpty(invoiceVOs)) {
            logger.info("无有效发票信息。");
        }
        // 路由到对应执行器
        InvoiceImportExecutor executor = ImportRouter.getInstance()
                .route(targetEntityId, ImportMode.SMART, ClientType.PC, bizItemId);
        logger.info("importBillingPoolData: 使用{}执行器导入发票, entityId={}, bizItemId={}",
                executor.getVersion(), targetEntityId, bizItemId);
        // The executor writes into the view's model; it is picked from the target entity, SMART
        // mode, the PC client type and the biz item.
        executor.execute(view, invoiceVOs);
    }

    /**
     * 从账单池JSON中解析发票VO列表。
     */
    private static List<InvoiceVO> parseInvoiceVOs(JSONObject invoiceJson) {
        // Only the invoiceData array of the converted JSON is used; if it is missing or empty, an
        // immutable empty list is returned.
        JSONArray invoiceData = invoiceJson.getJSONArray("invoiceData");
        if (invoiceData == null || invoiceData.isEmpty()) {
            return Collections.emptyList();
        }
        // The array is turned back into a JSON string so that each element can be bound to
        // InvoiceVO.
        return JSON.parseArray(invoiceData.toJSONString(), InvoiceVO.class);
    }

    /**
     * 将账单池附件同步到报销单附件面板。
     * 报销单无附件面板则跳过。
     */
    private static void syncBillingPoolAttachments(IFormView view, String targetEntityId, DynamicObject[] bills) {
        // Looks for a control with key attachmentpanel on the report bill's view.
        AttachmentPanel filePanel = view.getControl("attachmentpanel");
        if (filePanel == null) {
            logger.info("syncBillingPoolAttachments: 报销单无附件面板，跳过附件同步");
            return;
        }

        List<Map<String, Object>> allAttachments = new ArrayList<>(8);
        for (DynamicObject bill : bills) {
            // The pool record's primary key is cast to Long, and its attachments are read from the
            // pool entity's attachmentpanel.
            Long billId = (Long) bill.getPkValue();
            List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("er_billingpool", billId, "attachmentpanel", false);
            if (CollectionUtils.isNotEmpty(attachments)) {
                allAttachments.addAll(attachments);
            }
        }

        if (allAttachments.isEmpty()) {
            logger.info("syncBillingPoolAttachments: 账单池无附件，跳过");
            return;
        }

        // Each attachment's url is replaced in place with its relativeUrl before the upload.
        for (Map<String, Object> attachment : allAttachments) {
            attachment.put("url", attachment.get("relativeUrl"));
        }

        // 按 uid 去重
        Set<String> seenUids = new HashSet<>(allAttachments.size());
        List<Map<String, Object>> deduped = new ArrayList<>(allAttachments.size());
        for (Map<String, Object> att : allAttachments) {
            String uid = (String) att.get("uid");
            if (uid != null && seenUids.add(uid)) {
                deduped.add(att);
            }
        }
        // The target primary key is read from the model, which holds the saved bill.
        AttachmentServiceHelper.upload(targetEntityId, ErCommonUtils.getPk(view.getModel().getDataEntity()), "attachmentpanel", deduped);
        logger.info("syncBillingPoolAttachments: 同步{}个附件到报销单", deduped.size());
    }

    /**
     * Draw apply bills via Botp service into writeoffapply entry.
     * Groups refs by applyBillType, then draws all apply bills of each type in one op.
     * Failures are recorded per-ref without blocking the main import flow.
     *
     * @return per-ref draw result list (success/failure), caller sets into result DTO
     */
    private static List<DrawApplyResultDTO> drawApplyBills(IFormView view, String targetEntityId, List<ApplyBillRef> applyBillRefs) {
        List<DrawApplyResultDTO> results = new ArrayList<>(applyBillRefs.size());
        // Refs without an apply bill id or with a blank type are dropped before grouping and get
        // no result entry; for example refs of types T1, T1, T2 give two draw rounds.
        Map<String, List<ApplyBillRef>> groupedByType = applyBillRefs.stream()
                .filter(ref -> ref.getApplyBillId() != null && StringUtils.isNotBlank(ref.getApplyBillType()))
                .collect(Collectors.groupingBy(ApplyBillRef::getApplyBillType));

        // 使用标准版service实现
        IBotpDrawService impl = new BotpDrawServiceStdImpl(view.getModel(), view);

        for (Map.Entry<String, List<ApplyBillRef>> entry : groupedByType.entrySet()) {
            String applyEntityId = entry.getKey();
            List<ApplyBillRef> refs = entry.getValue();
            List<Long> applyBillIds = refs.stream().map(ApplyBillRef::getApplyBillId).collect(Collectors.toList());
            ListSelectedRowCollection rows = buildSelectedRows(applyBillIds);

            try {
                Map.Entry<String, ListSelectedRowCollection> bill =
                        new AbstractMap.SimpleEntry<>(applyEntityId, rows);
                List<ConvertOperationResult> convertResults = new ArrayList<>(4);
                // Starts with a false flag and an empty DrawArgs; after the draw, buildFailMessage
                // reads the flag to decide whether to look for a convert error message.
                Recorder<Pair<Boolean, DrawArgs>> existFail = new Recorder<>(new Pair<>(false, new DrawArgs()));

                List<DynamicObject> dataEntitysDyn = impl.draw(bill, convertResults, existFail);

                // A non-empty draw is painted into the view, and each requested id is then checked
                // against the write-off rows; an empty draw marks every ref of the group as failed
                // with one shared message.
                if (!dataEntitysDyn.isEmpty()) {
                    impl.paint(dataEntitysDyn);
                    collectSuccessResults(view, applyEntityId, applyBillIds, results);
                    logger.info("drawApplyBills: successfully drew {} apply bills from {}", applyBillIds.size(), applyEntityId);
                } else {
                    String failMsg = buildFailMessage(convertResults, existFail);
                    collectFailResults(refs, failMsg, results);
                    logger.warn("drawApplyBills: draw returned empty for {}, ids={}, msg={}", applyEntityId, applyBillIds, failMsg);
                }
            } catch (Exception e) {
                // An exception fails only this type group; the remaining groups are still drawn.
                logger.error("drawApplyBills: error drawing {} apply bills", applyEntityId, e);
                collectFailResults(refs, e.getMessage(), results);
            }
        }
        return results;
    }

    private static ListSelectedRowCollection buildSelectedRows(List<Long> applyBillIds) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Long billId : applyBillIds) {
            ListSelectedRow row = new ListSelectedRow(billId);
            rows.add(row);
        }
        return rows;
    }

    /**
     * After successful draw, parse view model's writeoffapply to find each applybillno.
     */
    private static void collectSuccessResults(IFormView view, String applyEntityId, List<Long> applyBillIds, List<DrawApplyResultDTO> results) {
        // Matches write-off rows to the requested ids through sourceapplybillid and takes
        // applybillno from the first matching row for each id; rows with blank or other ids are
        // ignored.
        Set<Long> requestedIds = new HashSet<>(applyBillIds.size());
        requestedIds.addAll(applyBillIds);

        DynamicObject dataEntity = view.getModel().getDataEntity(true);
        DynamicObjectCollection writeoffApply = dataEntity.getDynamicObjectCollection("writeoffapply");

        Set<Long> collectedIds = new HashSet<>(applyBillIds.size());
        if (writeoffApply != null) {
            for (DynamicObject row : writeoffApply) {
                String billIdStr = row.getString("sourceapplybillid");
                if (StringUtils.isBlank(billIdStr)) {
                    continue;
                }
                // A non-numeric id throws here, and drawApplyBills catches it and adds failure
                // entries for the whole group.
                Long billId = Long.valueOf(billIdStr);
                if (requestedIds.contains(billId) && collectedIds.add(billId)) {
                    DrawApplyResultDTO dto = new DrawApplyResultDTO();
                    dto.setApplyBillId(billId);
                    dto.setApplyBillNo(row.getString("applybillno"));
                    dto.setApplyBillType(applyEntityId);
                    dto.setSuccess(true);
                    results.add(dto);
                }
            }
        }

        // Each requested id with no matching row gets a failure entry, so every id in the group
        // yields exactly one entry from this method.
        for (Long id : applyBillIds) {
            if (!collectedIds.contains(id)) {
                DrawApplyResultDTO dto = new DrawApplyResultDTO();
                dto.setApplyBillId(id);
                dto.setApplyBillType(applyEntityId);
                dto.setSuccess(false);
                dto.setFailMessage("apply bill not found in writeoff entry after draw");
                results.add(dto);
            }
        }
    }

    /**
     * Returns the first non-blank message of a failed convert result, and only when the recorder's
     * flag is true; otherwise, or if no result qualifies, it returns a fixed text.
     */
    private static String buildFailMessage(List<ConvertOperationResult> convertResults, Recorder<Pair<Boolean, DrawArgs>> existFail) {
        if (existFail.getRecord().getKey()) {
            for (ConvertOperationResult cr : convertResults) {
                if (!cr.isSuccess() && StringUtils.isNotBlank(cr.getMessage())) {
                    return cr.getMessage();
                }
            }
        }
        return "draw returned empty result";
    }

    /**
     * Adds one failure entry per ref, all with the same message, each keeping the ref's own id and
     * type.
     */
    private static void collectFailResults(List<ApplyBillRef> refs, String failMsg, List<DrawApplyResultDTO> results) {
        for (ApplyBillRef ref : refs) {
            DrawApplyResultDTO dto = new DrawApplyResultDTO();
            dto.setApplyBillId(ref.getApplyBillId());
            dto.setApplyBillType(ref.getApplyBillType());
            dto.setSuccess(false);
            dto.setFailMessage(failMsg);
            results.add(dto);
        }
    }

    /**
     * Sends a client callback to the first plugin whose name contains the keyword and then stops;
     * with no plugin proxy or no matching plugin, nothing happens.
     */
    private static void triggerTripStandRefresh(IFormView view) {
        FormViewPluginProxy pluginProxy = view.getService(FormViewPluginProxy.class);
        if (pluginProxy == null) {
            return;
        }
        for (IFormPlugin plugin : pluginProxy.getPlugIns()) {
            if (plugin.getPluginName().contains(TRIP_STAND_PLUGIN_KEYWORD)) {
                // The event source is a new plain Object, and the parameter is the constant
                // callback string.
                ClientCallBackEvent event = new ClientCallBackEvent(new Object(), REFRESH_TRIP_STAND_CALLBACK);
                plugin.clientCallBack(event);
                return;
            }
        }
    }

}
