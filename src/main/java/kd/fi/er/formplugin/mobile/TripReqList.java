/*
 * Runs the mobile list of trip request bills. Three tabs group bills by status code, and a custom
 * "tabKey" parameter equal to "noReimburse" turns the list into a single approved view with its
 * filter bar hidden. Click, menu and operation handlers take the first selected row of billlistap
 * and lead the user to reimbursement pushes, booking, new bill forms, a floating detail page or a
 * trip change. A trip change runs twice: the first pass checks the bill and asks for confirmation,
 * and confirmCallBack then reruns the operation with a flag option that beforeDoOperation lets
 * through.
 */
package kd.fi.er.formplugin.mobile;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ContextMenuClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.MobFilterSortInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.botp.Push;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.MobileListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.ControlAp;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.MobileListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.trip.dailybiz.TripNotReimbursedOrderUtil;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.utils.BillRelateUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.OrgRootOrgUtil;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.business.utils.TripReimburseTypeControlUtils;
import kd.fi.er.business.utils.TripReqBillUtil;
import kd.fi.er.common.ErBillStatusEnum;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.formplugin.daily.mobile.common.CommonUtilHelper;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang.StringUtils;

/**
* 移动端出差申请单列表
*
*/
public class TripReqList extends CoreBaseBillListNew {

    /**
     * Option variable key that confirmCallBack sets and beforeDoOperation checks. Its presence
     * marks the confirmed second run of tripchange, so the checks and the dialog are not repeated.
     */
    private static final String CONFIRM_AFTERTRIPCHANGE = "confrimtripchange";

    private static Log log = LogFactory.getLog(TripReqList.class);
    private static final List<String> todoStateList = Collections.unmodifiableList(Lists.newArrayList("A", "B", "C", "D"));
    private static final List<String> doingStateList = Collections.unmodifiableList(Lists.newArrayList("E", "F", "G"));
    private static final List<String> didStateList = Collections.unmodifiableList(Lists.newArrayList("H", "I"));
    /**
     * Pairs a tab key with its status codes and a localized caption. The caption text is loaded
     * once, when the class is initialized, through the static getters below.
     */
    private static final MobileListStateInfo todoStateInfo = new MobileListStateInfo("todotab", todoStateList, new MultiLang(getApplyMsg(), "TripReqList_0", "fi-er-formplugin"));
    private static final MobileListStateInfo doingStateInfo = new MobileListStateInfo("doingtab", doingStateList, new MultiLang(getAuditedMsg(), "TripReqList_1", "fi-er-formplugin"));
    private static final MobileListStateInfo didStateInfo = new MobileListStateInfo("didtab", didStateList, new MultiLang(getCompleteMsg(), "TripReqList_2", "fi-er-formplugin"));

    private static final List<MobileListStateInfo> stateInfoList = Lists.newArrayListWithExpectedSize(3);
    static {
        stateInfoList.add(todoStateInfo);
        stateInfoList.add(doingStateInfo);
        stateInfoList.add(didStateInfo);
    }

    @SdkDeprecated
    public TripReqList() {
        super(stateInfoList);
    }

    @Override
    public void initialize() {
        super.initialize();
        // The image URL is replaced only when the language is neither zh_CN nor zh_TW. For those
        // two languages the control keeps its configured image.
        Image image = this.getControl("imageap");
        String url = "/icons/mobile/label/label_loan_72_36_l.png";
        String language = ResManager.getLanguage();
        if (!(language.equals("zh_CN") || language.equals("zh_TW"))) {
            image.setUrl(url);
        }
    }

    /**
     * 打开新页面后触发的事件
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 未报销入口下激活已审批页签并隐藏页签栏
        if (isNoReimburse()) {
            // The tab is activated before the tab bar is hidden. The user therefore lands on the
            // approved tab and has no way to switch to another one.
            final Tab tab = this.getControl("tabap");
            tab.activeTab("doingtab");
            getView().setVisible(false, "tabap");
        }
    }

    /**
     * Returns true only when the list was opened with the custom parameter tabKey equal to
     * "noReimburse". A missing parameter gives false.
     */
    private boolean isNoReimburse () {
        // 当前页签
        FormShowParameter parameter = getView().getFormShowParameter();
        String tabKeyPara = (String) parameter.getCustomParams().get("tabKey");
        return tabKeyPara != null && tabKeyPara.equals("noReimburse");
    }

    @Override
    @SdkDeprecated
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        if (isNoReimburse()){
            // The no-reimburse filter is built from this view's special data-permission filter for
            // the entity. It is appended to the filters the parent already set, so those
            // conditions still apply.
            QFilter noReimburseFilter = CommonServiceHelper.getNoReimburseFilter(CommonUtilHelper.getSpecialDataPermissionFilter(getView(), getEntityName()));
            // 兼容原始过滤条件
            e.getQFilters().add(noReimburseFilter);
        }

        // Current user id from the request context. It is used below so that users can also see
        // bills that list them among several travellers.
        Long userId =  Long.valueOf(RequestContext.get().getUserId());
        boolean emParameter = TripSyncConfigUtil.getBoolean("Reservation_ personnel_range");
        if (emParameter) {
            List<ControlAp<?>> metaItems = new ArrayList<>();
            IFormView view = getView();
            // Only a ListView can supply the bill form id. For other views, or when reading the
            // metadata throws, metaItems stays empty and the check below finds no multitravelers
            // field.
            if(view instanceof ListView){
                ListView listView = (ListView)view;
                String billFormId = listView.getBillFormId();
                try {
                    metaItems = TripReqBillUtil.getMetaItems(billFormId);
                } catch (Exception ex) {
                    metaItems = new ArrayList<>();
                    log.error("Line 150", ex);
                }
            }
            Boolean existProp = TripReqBillUtil.judgeIsExistProp(metaItems,"multitravelers");
            // When the form has a multitravelers field and a special data-permission filter
            // exists, that filter is widened with OR. A bill then also shows when the current user
            // is one of its multitravelers. Without a permission filter nothing is added.
            if (e.getSpecialDataPermQFilter() != null && existProp){
                QFilter qf = new QFilter("multitravelers.fbasedataid_id", "=",userId);
                e.getSpecialDataPermQFilter().or(qf);
            }
        }

    }

    /**
     * 未报销页签下，清空单据状态和业务日期的过滤默认值，并隐藏过滤排序栏
     * @param args
     */
    @Override
    public void mobFilterSortInit(MobFilterSortInitArgs args) {
        super.mobFilterSortInit(args);
        FormShowParameter parameter = getView().getFormShowParameter();
        String tabKeyPara = (String) parameter.getCustomParams().get("tabKey");
        // Null-safe form of the isNoReimburse test, reading the same custom parameter.
        if ("noReimburse".equals(tabKeyPara)) {
            FilterColumn billStatusColumn = args.getFilterColumn("billstatus");
            if (billStatusColumn != null) {
                // Setting an empty default array removes the preset values, so bills of every
                // status and date can reach the list. The null checks skip columns that the filter
                // scheme does not define.
                billStatusColumn.setDefaultValues(new Object[] {});
            }
            FilterColumn bizDateColumn = args.getFilterColumn("bizdate");
            if (bizDateColumn != null) {
                bizDateColumn.setDefaultValues(new Object[] {});
            }
            Map<String, Object> ctrl = new HashMap<>();
            ctrl.put("vi", false);
            // Hides the filter and sort bar by setting its "vi" metadata to false, so the cleared
            // filters cannot be put back from the bar.
            getView().updateControlMetadata("mobfiltersortap", ctrl);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only these two keys get click listeners. beforeClick handles reimbursebtn, and click
        // handles book.
        this.addClickListeners(new String[] { "reimbursebtn", "book" });
    }
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control source = (Control) evt.getSource();// 获取事件源
        String key = source.getKey();// 获取事件源标识
        BillList list = this.getControl("billlistap");
        ListSelectedRowCollection listSelectedRowCollection = list.getSelectedRows();
        Long billId = null;
        // With no selected row nothing below runs, and the click goes on without being cancelled.
        if (listSelectedRowCollection.size() > 0) {
            billId = (Long)listSelectedRowCollection.get(0).getPrimaryKeyValue();
            // Loads the first selected bill with only the fields the checks below read. The switch
            // acts only on reimbursebtn.
            DynamicObject tripreqbillInfo = BusinessDataServiceHelper.loadSingle(billId, "er_tripreqbill","isloan,tripentry.id,iscurrency,billno,istravelers,tripcurrency,company");
            switch (key) {
                case "reimbursebtn" :{
                    // Company-level parameter read from the bill's company. When it is 0, an
                    // existing reimbursement or unused orders on the request block a new
                    // reimbursement. Any other value skips both checks.
                    int reqbilltoreimbursecount = SystemParamterUtil.getloancheckparam(ErCommonUtils.getPk(tripreqbillInfo.getDynamicObject("company")),"reqbilltoreimbursecount");
                    // 卡控报销单单据下推出差申请单
                    if (reqbilltoreimbursecount == 0) {
                        // If existReimburse reports a linked reimbursement, the click is
                        // cancelled. This method shows no message of its own here.
                        if (BillRelateUtils.existReimburse(tripreqbillInfo, this.getView())) {
                            evt.setCancel(true);
                            return;
                        }
                        // 校验出差申请单下是否存在未使用的订单
                        List<Object> reqBillList = new ArrayList<>();
                        reqBillList.add(tripreqbillInfo);
                        // A non-blank warning describes orders under this request that have not
                        // been used. The warning is shown and the click is cancelled.
                        String warningStr = TripNotReimbursedOrderUtil.getNotUsedOrderWarningStrByReq(reqBillList);
                        if (StringUtils.isNotBlank(warningStr)) {
                            evt.setCancel(true);
                            this.getView().showTipNotification(warningStr);
                            return;
                        }
                    }
                    DynamicObject company = tripreqbillInfo.getDynamicObject("company");
                    // Falls back to the default root org id when the bill has no company.
                    Long companyid = OrgRootOrgUtil.getDefaultRootOrgId(1L);
                    if (company != null) {
                        companyid = company.getLong("id");
                    }
                    Object LoanCheckType = ErCommonUtils.getLoanCheckType(companyid);
                    // A null check type counts as "1", so the multi-currency check below applies
                    // by default.
                    String loanType = LoanCheckType == null ? "1" : LoanCheckType.toString();
                    // 借款校验类型为1时才校验多币种
                    if (StringUtils.equals(loanType, "1")) {
                        //检查行程信息里的币种
                        DynamicObjectCollection tripEntry = tripreqbillInfo.getDynamicObjectCollection("tripentry");
                        // Collects the distinct trip currency values across the itinerary entries.
                        // For example, entries in CNY, CNY and USD give a set of size 2, and the
                        // click is cancelled. An entry without a currency adds null as one more
                        // distinct value. An empty entry list gives size 0 and passes.
                        Set<Object> tripCurrencySet = new HashSet<>();
                        for (DynamicObject tripEntryItem : tripEntry) {
                            Object tripCurrency = tripEntryItem.get("tripcurrency");
                            tripCurrencySet.add(tripCurrency);
                        }
                        //大于1代表存在多币种，需要在pc端下推
                        if (tripCurrencySet.size() > 1) {
                            this.getView().showTipNotification(ResManager.loadKDString("多币种出差申请借款单的报销，请使用PC端操作。","TripReqList_3","fi-er-formplugin"));
                            evt.setCancel(true);
                            return;
                        }
                    }

                    break;
                }
            }
        }

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();// 获取事件源
        String key = source.getKey();// 获取事件源标识
        BillList list = this.getControl("billlistap");
        ListSelectedRowCollection listSelectedRowCollection = list.getSelectedRows();// 选中行
        if (listSelectedRowCollection.size() > 0) {
            switch (key) {
                case "book": {
                    // The booking flow is built from the first selected bill's business section
                    // info.
                    Long billId = (Long)listSelectedRowCollection.get(0).getPrimaryKeyValue();
                    //接口调用获取出差信息
                    Map<String, Object> custParaMap = TripCommonUtil.getBusinessSectionInfo(billId);
                    // Config value with a default of 0. Only the value 1 allows booking on loan
                    // requests.
                    int loanBook = TripSyncConfigUtil.getIntValue("travel_loan_support_booking",0);
                    // Booking is refused only when the map reports isloan as true and loan booking
                    // is not enabled. A null map or a missing isloan falls through to the booking
                    // view.
                    if(null != custParaMap && null != custParaMap.get("isloan") && (Boolean) custParaMap.get("isloan") && loanBook != 1) {
                        this.getView().showTipNotification(ResManager.loadKDString("出差借款单不允许预订，请填写出差申请单进行预订。","TripReqBillBookList_4","fi-er-formplugin"));
                        return;
                    }
                    TripCommonUtil.showTripBookView(this.getView(), billId, custParaMap, this.getPluginName());
                    break;
                }
            }
        }

    }

    @Override
    public void contextMenuClick(ContextMenuClickEvent e) {
        super.contextMenuClick(e);
        Map<String, Object> paramMap = new HashMap<>();
        Map<String, Object> mapCustomParam = new HashMap<>();

        // Menu keys are compared without regard to case. Both branches open er_tripreqbill_mob
        // with formType "6" and differ only in caption and the isloan custom parameter. Any other
        // key does nothing here.
        if (e.getItemKey().toLowerCase().equals("new_tripreq")){/* 新建那个出差申请单*/
            paramMap.put("formId", "er_tripreqbill_mob");
            paramMap.put("formName", ResManager.loadKDString("出差申请单","TripReqList_7","fi-er-formplugin"));
            paramMap.put("formType", "6");
            mapCustomParam.put("isloan", false);
            paramMap.put("customParam",mapCustomParam);
            ShowPageUtils.showPage(paramMap, this);
        }else if (e.getItemKey().toLowerCase().equals("new_tripreqloan")) {/* 新建那个出差申请单 借*/
            paramMap.put("formId", "er_tripreqbill_mob");
            paramMap.put("formName", ResManager.loadKDString("出差申请(借)", "TripReqList_4", "fi-er-formplugin"));
            paramMap.put("formType", "6");
            mapCustomParam.put("isloan", true);
            paramMap.put("customParam",mapCustomParam);
            ShowPageUtils.showPage(paramMap, this);
        }
    }

    /**
     * 点查看时
     */
    @SdkDeprecated
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        // The event is cancelled before the parent call, so the list never opens the bill page
        // itself. Instead the bill's form id, status, page id, entity and id are passed as custom
        // parameters to a floating er_approvalrecord form.
        e.setCancel(true);
        super.beforeShowBill(e);
        BillShowParameter billShowParameter = e.getParameter();
        MobileListShowParameter mobparameter = (MobileListShowParameter) this.getView().getFormShowParameter();

        Map<String, Object> customParam = new HashMap<>();
        Long billId = (Long) billShowParameter.getPkId();
        String formId = billShowParameter.getFormId();
        customParam.put("FormId", formId);
        customParam.put("Status", billShowParameter.getBillStatusValue());
        customParam.put("PageId", billShowParameter.getPageId());
        customParam.put("EntityName", getEntityName());
        customParam.put("billId", billId);
        // The pk is cleared on the cancelled parameter only after its id has been copied into
        // customParam.
        billShowParameter.setPkId(null);
        // 构造弹出页面的ID
        MobileFormShowParameter formShowParameter = new MobileFormShowParameter();
        formShowParameter.setCustomParams(customParam);
        formShowParameter.setFormId("er_approvalrecord");
        // Caption根据formId来设置，具体内容可调用多语解析方法获取。
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("er_tripreqbill","isloan",new QFilter[] {new QFilter("id","=",billId)});
        if (dynamicObject == null) {
            this.getView().showTipNotification(ResManager.loadKDString("单据不存在，请刷新数据列表。","EXP-E-814486","fi-er-formplugin"));
            return;
        }
        // For loan requests, the bill form's caption is placed into the "%1$s(借)" pattern, so a
        // caption X becomes "X(借)". Other requests use the caption as it is.
        if (dynamicObject != null && (Boolean)dynamicObject.get("isloan")){
            formShowParameter
                .setCaption(String.format(
                    ResManager.loadKDString("%1$s(借)", "HomeAddNewDialogPlugin_3",
                        "fi-er-formplugin", new Object[0]),
                    FormMetadataCache
                        .getFormConfig(formId).getCaption().getLocaleValue()));
        } else {
            formShowParameter.setCaption(FormMetadataCache.getFormConfig(formId).getCaption().getLocaleValue());
        }
        formShowParameter.getOpenStyle().setShowType(ShowType.Floating);
        if(e.getParameter().getBillStatus() != BillOperationStatus.ADDNEW){
            String billStatus = ((IListView) this.getView()).getCurrentSelectedRowInfo().getBillStatus();
            if(ErBillStatusEnum.C.toString().equals(billStatus)
                || ErBillStatusEnum.E.toString().equals(billStatus)
                || ErBillStatusEnum.F.toString().equals(billStatus)
                || ErBillStatusEnum.G.toString().equals(billStatus)
                || ErBillStatusEnum.H.toString().equals(billStatus)
                || ErBillStatusEnum.I.toString().equals(billStatus))
            {
                // 处于这些状态的单据以审核状态打开
                e.getParameter().setBillStatus(BillOperationStatus.AUDIT);
            }
        }
        this.getView().showForm(formShowParameter);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        Object source = args.getSource();
        // Only a Push with operate key "pushreimburse" is handled in this branch. Any other source
        // is treated as an AbstractOperate and checked for tripchange.
        if (source instanceof Push){
            Push push = (Push) source;
            if (StringUtils.equals(push.getOperateKey(), "pushreimburse")){
                // Primary keys of all selected rows, which are used for the company check and to
                // resolve the target form.
                List<Long> selectedIds = args.getListSelectedData().stream().map(data -> (Long)data.getPrimaryKeyValue())
                    .collect(Collectors.toList());
                // 公司不统一且未开启合并下推参数，禁止下推
                if (!ErStdConfig.getBoolean("merge.pushdown.enable")
                    && !TripReimburseTypeControlUtils.companyIsSame(selectedIds)) {
                    this.getView().showMessage(ResManager.loadKDString("当前选择的出差申请单的申请人公司不一致，请重新选择。","TripReqList_9","fi-er-formplugin"));
                    args.setCancel(true);
                    return;
                }

                // The target mobile form id is resolved from the selected requests and stored in
                // the push option. The push then opens that form, and setTripReqBillReimType is
                // called afterwards with the same ids.
                String formId = TripReimburseTypeControlUtils.getTripReqBillReimType(selectedIds, true);
                push.getOption().setVariableValue("botp_push_target_bill_mobformid", formId);
                TripReimburseTypeControlUtils.setTripReqBillReimType(selectedIds);
            }
        } else if ("tripchange".equals(((AbstractOperate) source).getOperateKey())) {
            // Ids of the selected rows. checkBeforeTripChange accepts only one of them.
            List<Long> selectedDatas =args.getListSelectedData().stream()
                    .map(data -> (Long)data.getPrimaryKeyValue()).collect(Collectors.toList());
            RefObject<Boolean> refObject = new RefObject<>();
            // First pass, when the flag is absent: the checks run, the confirm dialog is shown,
            // and the operation is always cancelled. The real change happens only when
            // confirmCallBack reruns it with the flag set, and then nothing here cancels it.
            if (!((FormOperate) source).getOption().tryGetVariableValue(CONFIRM_AFTERTRIPCHANGE, refObject)) {
                if (!checkBeforeTripChange(new HashSet<>(selectedDatas))){
                    args.setCancel(true);
                    return;
                }
                // The callback id "tripchange" is the one confirmCallBack matches.
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("tripchange",this);
                String confirmTip = ResManager.loadKDString("行程变更后，数据无法恢复到原行程。是否确认变更？","TripReqList_10","fi-er-formplugin");
                this.getView().showConfirm(confirmTip, MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
                args.setCancel(true);
            }
        }
    }


    /**
     * 点击确认框的回调处理
     */
    @Override
    public void confirmCallBack(final MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // 判断回调的来源
        if ("tripchange".equals(messageBoxClosedEvent.getCallBackId())) {
            // Only a Yes result goes on. Cancelling or closing the dialog leaves the bill
            // unchanged.
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes){
                // 确认变更
                OperateOption operateOption = OperateOption.create();
                // Setting this variable makes beforeDoOperation skip its checks and dialog on the
                // rerun. Without it, the operation would ask for confirmation again and cancel
                // itself.
                operateOption.setVariableValue(CONFIRM_AFTERTRIPCHANGE,"true");
                OperationResult operationResult = this.getView().invokeOperation("tripchange", operateOption);
                // After a successful change, the floating er_approvalrecord form opens for the
                // focused row with Status 1. It uses the list's bill form id and a caption taken
                // from the list's own form config.
                if (operationResult.isSuccess()){
                    // 仅在成功打开变更弹框后，移动端打开变更信息
                    MobileListShowParameter mobparameter = (MobileListShowParameter) this.getView().getFormShowParameter();
                    Map<String, Object> customParam = new HashMap<>();
                    MobileListView mobilelistview = (MobileListView) this.getView();
                    // Uses the focused row rather than the selection. The earlier check allowed
                    // only a single selected bill.
                    Long billId = (Long) mobilelistview.getFocusRowPkId();
                    String formId = ((ListShowParameter) this.getView().getFormShowParameter()).getBillFormId();
                    customParam.put("FormId", formId);
                    customParam.put("Status", 1);
                    customParam.put("EntityName", getEntityName());
                    customParam.put("billId", billId);
                    // 构造弹出页面的ID
                    MobileFormShowParameter formShowParameter = new MobileFormShowParameter();
                    formShowParameter.setCustomParams(customParam);
                    formShowParameter.setFormId("er_approvalrecord");
                    // Caption根据formId来设置，具体内容可调用多语解析方法获取。
                    formShowParameter.setCaption(mobparameter.getFormConfig().getCaption().getLocaleValue());
                    formShowParameter.getOpenStyle().setShowType(ShowType.Floating);
                    this.getView().showForm(formShowParameter);
                }
            }
        }
    }

    /**
     * Used only by the static state fields above, so the caption text is loaded in the language
     * current when the class is initialized.
     */
    private static String getApplyMsg() {
        return ResManager.loadKDString("申请中", "TripReqList_0", "fi-er-formplugin");
    }

    private static String getAuditedMsg() {
        return ResManager.loadKDString("已审批", "TripReqList_1", "fi-er-formplugin");
    }

    private static String getCompleteMsg() {
        return ResManager.loadKDString("已完成", "TripReqList_2", "fi-er-formplugin");
    }

    /**
     * 差旅申请单变更前置条件校验
     * 1.只能单选；
     * 2.状态不为审核通过且不是借款单，不能变更
     * 3.关联的差旅报销单存在状态不为H的单据，不能变更
     * 4.对于isTripReqBillInter类型的申请单，关联的er_tripreimburse_cardgrid存在状态不为H的单据，不能变更
     *
     * @param selectedDatas 选取的出差申请单ids
     * @return 校验是否通过
     */
    private boolean checkBeforeTripChange(Set<Long> selectedDatas){
        // More than one selected id fails with a tip asking for a single selection.
        if (selectedDatas.size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("仅支持单选出差申请单进行行程变更。", "TripReqBillList_13", "fi-er-formplugin", new Object[0]));
            return false;
        }
        Long selectReqBillId = selectedDatas.stream().findFirst().get();
        // The list's bill form id is used for both the query and the tracker lookup, so the check
        // works for whichever bill form the list shows.
        String entityName = ((ListShowParameter) getView().getFormShowParameter()).getBillFormId();

        // 查询所选出差申请单
        DynamicObject reqBill = QueryServiceHelper.queryOne(entityName, "billno,billstatus,isloan",
                new QFilter[]{new QFilter("id", "=", selectReqBillId)});
        if (reqBill == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("数据库无法查询到数据，请刷新页面后尝试。", "TripAutoOpenedListPlugin_2", "fi-er-formplugin", new Object[0]));
            return false;
        }
        // 审核通过的单据、未审核状态出差借款单做判断
        if (!"E".equals(reqBill.get("billstatus")) && !reqBill.getBoolean("isloan")) {
            this.getView().showTipNotification(ResManager.loadKDString("只有“审核通过”的出差申请单才能进行行程变更。", "TripReqBillList_14", "fi-er-formplugin", new Object[0]));
            return false;
        }

        // Downstream bills are keyed by entity name. An empty map means nothing was pushed from
        // this request, so the change is allowed at once.
        Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills(entityName, Collections.singleton(selectReqBillId).toArray(new Long[0]));
        if (targetBills.isEmpty()) {
            return true;
        }
        HashSet<Long> targetBillIds = targetBills.get("er_tripreimbursebill");
        // 存在状态不为H的关联差旅报销单时不允许变更
        if (targetBillIds != null && !targetBillIds.isEmpty()) {
            // Any linked reimbursement whose status is not H blocks the change. For example,
            // linked bills with statuses H and H pass, while H and D fail.
            boolean exists = QueryServiceHelper.exists("er_tripreimbursebill",
                    new QFilter[]{new QFilter("id", "in", targetBillIds).and("billstatus", "!=", "H")});
            if (exists) {
                this.getView().showTipNotification(ResManager.loadKDString("所选的出差申请单存在已关联的差旅报销单，不允许变更行程。", "TripReqBillList_15", "fi-er-formplugin", new Object[0]));
                return false;
            }
        }
        // isTripReqBillInter类型的申请单还需校验关联的er_tripreimburse_cardgrid单据
        if (ErEntityTypeUtils.isTripReqBillInter(entityName)) {
            targetBillIds = targetBills.get("er_tripreimburse_cardgrid");
            if (targetBillIds != null && !targetBillIds.isEmpty()) {
                boolean exists = QueryServiceHelper.exists("er_tripreimburse_cardgrid",
                        new QFilter[]{new QFilter("id", "in", targetBillIds).and("billstatus", "!=", "H")});
                if (exists) {
                    this.getView().showTipNotification(ResManager.loadKDString("所选的出差申请单存在已关联的差旅报销单，不允许变更行程。", "TripReqBillList_15", "fi-er-formplugin", new Object[0]));
                    return false;
                }
            }
        }
        // Reached only when every check above has passed.
        return true;
    }

}
