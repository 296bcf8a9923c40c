/*
 * Drives AI invoice import on a new trip reimbursement form, starting from the
 * "ainewimportinvoice" toolbar item. beforeItemClick cancels the click when a trip row is required
 * but missing. itemClick then either opens a modal OCR progress form or calls quickReim directly.
 * quickReim checks the AI licence, loads the invoices whose serial numbers are already on the
 * invoice entry and runs executeProcess. A cached "need" flag then opens a trip confirmation form,
 * and closing it reruns executeProcess with the cached AI trip records; closing the progress form
 * also leads back to quickReim.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.businessutil.TripreimburseByStepUtil;
import kd.fi.er.business.invoicecloud.provider.service.InvoiceSwitchService;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceQuickReimService;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.QuickReimEvent;
import kd.fi.er.business.invoicecloud.v2.service.impl.BuildTripAndMatchingInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService.BeforeImportInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService.DoNothingImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService.TripReimburseInterBeforeImportServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.createEntryService.CreateTripAndItemEntryServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.createInvoiceService.CreateInvoiceExpenseMapServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.createInvoiceService.CreateInvoiceServiceI;
import kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService.CompositeMappingItemService;
import kd.fi.er.business.travelmatch.buildtrip.TravelRecordMap;
import kd.fi.er.business.travelmatch.model.AITravelRecord;
import kd.fi.er.business.utils.ErAIUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.common.exception.invoice.InvoiceCloudException;
import kd.fi.er.common.model.invoice.InvoiceVO;

import org.apache.commons.lang3.StringUtils;

/**
 * AI差旅新建报销单ai导入发票
 */
public class ImportInvoiceForNewTripReimPCAiPlugin extends AbstractImportInvoiceNewForReimPCPlugin implements ItemClickListener, IInvoiceQuickReimService {

    private static Log logger = LogFactory.getLog(ImportInvoiceForNewTripReimPCAiPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        // Subscribes to the tbmain toolbar, so beforeItemClick and itemClick receive its item
        // clicks.
        super.addItemClickListeners("tbmain");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // 检查 AI专用订阅
        LicenseCheckResult checkResult = ErAIUtils.hasErAILicense();
        // 没有订阅相关授权
        if (!checkResult.getHasLicense()) {
            // Hides the AI import button without the AI subscription; executeAINewImportInvoice
            // checks the licence again, so callback paths that bypass the button also stop.
            this.getView().setVisible(false, "ainewimportinvoice");
        }
    }

    public BeforeImportInvoiceService getBeforeImportInvoiceServiceImpl(InvoiceContext invoiceContext) {
        IDataModel model = invoiceContext.getView().getModel();
        // With at least one trip row the trip-reimbursement pre-import service is used; with zero
        // rows a service that does nothing is returned.
        int tripSize = model.getEntryRowCount("tripentry");
        if (tripSize > 0) {
            return new TripReimburseInterBeforeImportServiceImpl(invoiceContext);
        } else {
            return new DoNothingImpl(invoiceContext);
        }
    }

    protected boolean isUseExpenseDate() {
        return false;
    }

    public CreateInvoiceServiceI getCreateInvoiceService(InvoiceContext invoiceContext) {
        return new CreateInvoiceExpenseMapServiceImpl(invoiceContext);
    }

    public IInvoiceService getCreateExpenseOrTripItemService(InvoiceContext invoiceContext) {
        return new CreateTripAndItemEntryServiceImpl(invoiceContext);
    }

    public IInvoiceService getMappingItemImpl(InvoiceContext invoiceContext) {
        return new CompositeMappingItemService(invoiceContext, this.getModel().getDataEntity(true));
    }

    protected String getCloseCallBackKey() {
        // The same key is the toolbar item key tested in beforeItemClick and itemClick and the
        // action id of the trip confirmation close callback, so changing it affects all three.
        return "ainewimportinvoice";
    }

    protected Set<String> getCurrentPageInvoiceSerialNos() {
        // Always returns a new empty set, so no serial numbers from the current page are reported.
        return new HashSet<>(0);
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // Only the AI import item is validated; other toolbar items pass through untouched.
        if (getCloseCallBackKey().equals(evt.getItemKey())) {
            //行程校验不通过时取消点击
            if (!checkNeedTripEntry()) {
                // Cancelling the event stops this click from starting an import when the trip
                // check fails.
                evt.setCancel(true);
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // AI新建报销单智能导入并识别
        if (getCloseCallBackKey().equals(evt.getItemKey())) {
            // 检查是否有OCR接口正在等待解析附件
            IDataModel model = this.getModel();
            DynamicObjectCollection colls = model.getEntryEntity("invoiceattachinfo");
            Set<String> taskids;
            boolean isNeedProgress = false;
            if (colls.size() > 0) {
                // Keeps task ids of attachment rows whose ocrstatus is exactly "0"; rows with a
                // null or other status are skipped. For statuses "0", "1", "0" with task ids a, b,
                // a, the set is {a}, so a progress form is needed.
                taskids = colls.stream().filter(s -> (s.getString("ocrstatus") != null && s.getString("ocrstatus").equals("0"))).map(s -> s.getString("taskid")).collect(Collectors.toSet());
                if (taskids != null && taskids.size() > 0) {
                    isNeedProgress = true;
                }
            }

            //有正在识别中的附件，弹出进度条
            if (isNeedProgress && ErStdConfig.getEnableOcr()) {
                Map<String, Object> paramMap = new HashMap<>();
                paramMap.put("formId", "er_attrprogressbar");
                paramMap.put("showType", ShowType.Modal);
                // The callback request lets the er_attrprogressbar branch of closedCallBack resume
                // the import by calling quickReim.
                paramMap.put("needCallBack", true);
                ShowPageUtils.showWebForm(paramMap, this);
            } else {
                this.quickReim(new QuickReimEvent("ainewimportinvoice"));
            }
        }
    }

    public void quickReim(QuickReimEvent event) {
        // The event is not read, so every caller runs the same flow.
        executeAINewImportInvoice();
    }


    /**
     * AI新建报销单智能发票导入执行流程
     */
    private void executeAINewImportInvoice() {
        //检查 AI专用订阅
        LicenseCheckResult checkResult = ErAIUtils.hasErAILicense();
        // Without the licence the import ends silently, with no message to the user.
        if (!checkResult.getHasLicense()) {
            return;
        }

        //当前单据已有发票数据，以及本次选择的发票数据
        List<InvoiceVO> invoiceVOS = this.getCurrModelALlInvoiceVOs();

        // A null result means the invoice entry has no serial numbers; an empty list still lets
        // executeProcess handle newly chosen invoices.
        if (invoiceVOS == null) {
            invoiceVOS = new ArrayList<>();
        }

        //执行流程
        this.executeProcess(invoiceVOS, null);

        //智能行程情况
        String trips = this.getView().getPageCache().get("AITRIPCONFIRM");
        // The flag is removed once read, so a later run does not reopen the confirmation form
        // because of an old value.
        if (StringUtils.isNotBlank(trips)) {
            this.getView().getPageCache().remove("AITRIPCONFIRM");
        }
        // Only the exact value "need", read after executeProcess has run, opens the trip
        // confirmation form.
        if ("need".equals(trips)) {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setFormId("er_aitripconfirm");
            // The close callback uses the "ainewimportinvoice" action id, which routes the form's
            // closing to the AI trip records branch of closedCallBack.
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "ainewimportinvoice"));
            this.getView().showForm(formShowParameter);
        }
    }

    private List<InvoiceVO> getCurrModelALlInvoiceVOs() {
        try {
            Map<String, Object> param = Maps.newHashMapWithExpectedSize(16);
            DynamicObjectCollection invoiceentry = this.getModel().getEntryEntity("invoiceentry");
            // Serial numbers go into a set, so duplicate invoice rows cause one query per serial
            // number, not one per row.
            Set<String> serialNos = invoiceentry.stream().map(v -> v.getString("serialno")).collect(Collectors.toSet());
            if (!serialNos.isEmpty()) {
                param.put("serialNos", serialNos);
                // Invoices are queried in the context of the cost company's primary key.
                param.put("invoiceOrgId", ErCommonUtils.getPk(this.getCostCompanyDO()));
                return InvoiceSwitchService.getInstanceService().queryInvoicesBySerialNos(null, param);
            }
        } catch (InvoiceCloudException e) {
            // Wraps the checked invoice cloud exception as unchecked, so callers and platform
            // event methods need no throws clause.
            throw new RuntimeException(e);
        }
        // Reached only when the invoice entry has no serial numbers; both callers turn this into
        // an empty list.
        return null;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        //智能行程后对行程进行AI发票匹配
        if ("ainewimportinvoice".equals(closedCallBackEvent.getActionId())) {
            String aitriprecords = this.getView().getPageCache().get("AITRIPRECORDS");
            // When no records were cached, closing the confirmation form does nothing more.
            if (StringUtils.isNotBlank(aitriprecords)) {
                // The cache entry is removed before parsing, so the records are used at most once
                // even if parsing throws.
                this.getView().getPageCache().remove("AITRIPRECORDS");
                TravelRecordMap travelRecordMap = JSON.parseObject(aitriprecords, TravelRecordMap.class);
                //当前单据已有发票数据，以及本次选择的发票数据
                List<InvoiceVO> invoiceVOS = this.getCurrModelALlInvoiceVOs();
                if (invoiceVOS == null) {
                    invoiceVOS = new ArrayList<>();
                }
                AITravelRecord aiTravelRecord = new AITravelRecord();
                aiTravelRecord.setTravelRecordMap(travelRecordMap);
                //执行流程
                this.executeProcess(invoiceVOS, aiTravelRecord);
            }
        } else if ("er_attrprogressbar".equals(closedCallBackEvent.getActionId())) {
            // After the progress form closes, the import resumes without checking the OCR status
            // again.
            this.quickReim(new QuickReimEvent("er_attrprogressbar"));
        }
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        super.clientCallBack(e);
        if ("triggerSmartReimburseAfterImport".equals(e.getName())) {
            triggerSmartReimburseAfterImport();
        }
    }

    private void triggerSmartReimburseAfterImport() {
        // Element 0 of the tuple is the auto flag and element 1 the step flag, both unboxed from
        // Boolean.
        Object[] stepAndAutoResult = TripreimburseByStepUtil.getStepAndAutoTupleResult(this.getModel().getDataEntity());
        boolean isAuto = ((Boolean) stepAndAutoResult[0]).booleanValue();
        boolean isStep = ((Boolean) stepAndAutoResult[1]).booleanValue();
        logger.info("triggerSmartReimburseAfterImport isAuto: {}, isStep: {}", isAuto, isStep);

        // Quick reimbursement starts only when auto is true and step is false; for example, auto
        // true and step true does nothing.
        if (isAuto && !isStep) {
            this.quickReim(new QuickReimEvent("ainewimportinvoice"));
        }
    }

    protected void processWhenInvoiceIsDisable() {
        // When this case is reached, the AI import button is hidden.
        getView().setVisible(false, "ainewimportinvoice");
    }

    //检查当前单据状态（行程）合理性
    private boolean checkNeedTripEntry() {
        Long companyId = ErCommonUtils.getPk(this.getModel().getValue("company"));
        //智能行程单位实体参数
        String aigeneratetrip = (String) ErCommonUtils.getEMParameter(companyId, "aigeneratetrip");
        int tripSize = this.getModel().getEntryRowCount("tripentry");
        //智能行程参数开关关闭创建时，至少需要有一行程
        if ("0".equals(aigeneratetrip) && tripSize == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请先编辑行程或先关联出差申请单。", "", "fi-er-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    protected IInvoiceService getBuildTripAndMatchingInvoiceService(InvoiceContext invoiceContext) {
        return new BuildTripAndMatchingInvoiceService(invoiceContext);
    }

}
