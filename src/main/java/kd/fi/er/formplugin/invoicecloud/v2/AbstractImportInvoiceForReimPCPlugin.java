/*
 * Plugin base for the PC expense-reimbursement form that imports invoices from the invoice cloud,
 * shows their entry rows and keeps the import toolbar buttons in step with the cost company's
 * cloud setting, the auto-map switch and the bill's business item. Toolbar clicks either open the
 * cloud selection or edit page, or, in a dev environment, feed parsed InvoiceVO objects straight
 * into executeProcess. Editing runs the new invoice through a pre-handle service and a copy-to-BO
 * service on a fresh InvoiceContext, then compares the result with the existing invoiceentry and
 * invoiceitementry rows. If type, item count, goods codes or tax rates changed, the old head row
 * is deleted and the invoice is imported again. Otherwise head and item rows are rewritten in
 * place, and item rows already linked to an expense row pass their amount deltas to the
 * overridable editExpenseOrTripItemEntry hook.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.container.AdvContainer;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.kingdee.action.QueryBySerialNoAction;
import kd.fi.er.business.invoicecloud.util.InvoiceTypeUtils;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.InvoiceTypeGroup;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.invoicecloud.v2.util.InvoiceJsonParseUtils;
import kd.fi.er.business.pub.PublicBillUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceItemEntryBO;
import kd.fi.er.formplugin.invoicecloud.usecase.ShowInvoiceCloudPageUtil;
import kd.fi.er.formplugin.invoicecloud.v2.clientInterface.InvoicePcClientInterface;
import kd.fi.er.formplugin.invoicecloud.v2.service.utils.InvoicePluginUtils;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

/**
 * PC端导入发票基类
 */
public abstract class AbstractImportInvoiceForReimPCPlugin extends AbstractImportInvoiceForReimPlugin
        implements InvoicePcClientInterface {

    private final static Log log = LogFactory.getLog(AbstractImportInvoiceForReimPCPlugin.class);

    /**
     * Serves both as the toolbar item key that starts an edit in itemClick and as the close
     * callback key given to the edit page in showEditInvoicePage.
     */
    public final static String EDIT_INVOICE = "editinvoice";

    /**
     * Subclasses may return another key, but only the dev auto-import branch in itemClick compares
     * against this method; the selection-page branch tests the literal selectinvoice.
     */
    protected String getCloseCallBackKey() {
        return "selectinvoice";
    }

    /**
     * 加载后处理逻辑更新界面
     */
    @Override
    protected void loadAfterProcessUpdateView() {
        // After loading, the invoice container's collapse state and the validate summary are
        // refreshed so they match the rows the load produced.
        super.loadAfterProcessUpdateView();
        this.showIfInvoiceInfo();
        updateInvoiceValidateSummary(this.getView());
    }

    /**
     * Collapses the invoice container when invoiceentry has no rows and expands it when there is
     * at least one, for example 0 rows collapsed and 3 rows expanded.
     */
    private void showIfInvoiceInfo() {
        int entryRowCount = this.getModel().getEntryRowCount("invoiceentry");
        AdvContainer invoiceAdvContainer = this.getControl("invoice_entry_container");
        if (entryRowCount > 0) {
            invoiceAdvContainer.setCollapse(false);
        } else {
            invoiceAdvContainer.setCollapse(true);
        }
        // Runs after the collapse state is set, whatever the row count, so PublicBillUtil can
        // apply its own display rules to the invoice entry.
        PublicBillUtil.showInvoiceEntry(this.getView());
    }


    /**
     * Besides refreshing the invoice container and the summary, button setup for auto-mapping runs
     * only when a cost company is set and the invoice cloud is enabled for its primary key;
     * otherwise the auto-map buttons keep their designed visibility.
     */
    @SdkDeprecated
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.showIfInvoiceInfo();
        updateInvoiceValidateSummary(this.getView());
        // 费用承担公司
        Object costCompany = this.getModel().getValue("costcompany");
        if ( costCompany != null ) {
            Long costCompanyId = ErCommonUtils.getPk(costCompany);
            boolean invoiceIsEnabled = KingdeeInvoiceCloudConfig.isEnabled(costCompanyId);
            if ( invoiceIsEnabled ){
                this.updateAutomapinvoiceEnable();
                // 智能匹配发票开启状态
                boolean autoInvoice = false;
                // Some bills have no automapinvoice field, so autoInvoice stays false and the
                // manual mapping buttons are shown while the single-line import buttons are
                // hidden.
                if(this.getModel().getProperty("automapinvoice") != null){
                    autoInvoice = (Boolean) this.getModel().getValue("automapinvoice");
                }
                toggleAutoMapInvoice(autoInvoice);
            }

        }

    }

    // 根据费用承担公司发票云启用状态设置批量删除附件按钮是否可见
    protected void setDeleteAttachButtonVisible() {

        // 设置批量删除附件是否可见
        Long costCompanyId = ErCommonUtils.getPk(this.getCostCompanyDO());
        // A cost company without a primary key counts as cloud disabled, so deleteattach is hidden
        // instead of calling the config with a null id.
        boolean invoiceIsEnabled = costCompanyId == null ? false : KingdeeInvoiceCloudConfig.isEnabled(costCompanyId.longValue());
        this.getView().setVisible(invoiceIsEnabled, new String[] { "deleteattach" });

    }

    @SdkDeprecated
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if (StringUtils.equals(itemKey, this.getCloseCallBackKey())) {
        }

    }

    @SdkDeprecated
    @Override
    public void itemClick(ItemClickEvent evt) {
        // The superclass handles the click first; the branches below then choose between dev
        // auto-import, opening the selection page and editing.
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // 开发环境，配置不显示发票模拟数据，且点击导入发票，自动抓取模拟发票
        if (ErStdConfig.isDev() && !ErStdConfig.getShowImportInvoiceDataSimulatorPC()
                && itemKey.equals(this.getCloseCallBackKey())) {
            // In a dev environment, only when the import simulator is switched off, the query
            // action is executed and its JSON reply is parsed and passed through the normal
            // executeProcess import path.
            QueryBySerialNoAction action = new QueryBySerialNoAction("test");
            String apiReturnJson = action.execute();
            try {
                List<InvoiceVO> invoiceVOs = InvoiceJsonParseUtils.parseInvoiceVO(apiReturnJson);
                executeProcess(invoiceVOs);
            } catch (Exception e) {
                // A parse or processing failure is logged and shown as an error, and nothing is
                // imported.
                log.error(e);
                getView().showErrorNotification(e.getMessage());
            }
            // Returning here also skips the bar_syncattachment check below, which is harmless
            // because the key on this path is the import key.
            return;
        } else if (StringUtils.equalsIgnoreCase(itemKey, "selectinvoice")) {
            // The clicked key is stored on the plugin before the cloud selection page opens; the
            // comparison ignores case, so SelectInvoice also matches.
            this.setClickKey(itemKey);
            ShowInvoiceCloudPageUtil.showSelectInvoicePage(this);
        }
        else if (StringUtils.equals(itemKey, EDIT_INVOICE)) {
            // 开发环境点击编辑发票时，使用模拟数据编辑
            if (ErStdConfig.isDev()) {
                // 开发环境模拟数据
                String invoiceJson = "{\"salerName\": \"new星河商贸集团\"," +
                        "\"invoiceMoney\": \"64773.62\"," +
                        "\"proxyMark\": \"\"," +
                        "\"downloadUrl\": \"https://files.invoice.example/kdrive/user/file" +
                        "/public?client_id" +
                        "u003d<CLIENT_ID>u0026file_idu003d67155291u0026scode" +
                        "u003d<SCODE>" +
                        "u0026signu003d<SIGN>\"," +
                        "\"remark\": \"样例路1号A座\"," +
                        "\"authenticateFlag\": 1," +
                        "\"payee\": \"\"," +
                        "\"checkStatus\": \"1\"," +
                        "\"salerTaxNo\": \"91000000000000001A\"," +
                        "\"invoiceType\": \"4\"," +
                        "\"invoiceNo\": \"new21433383\"," +
                        "\"buyerAddressPhone\": \"样例市样例路" +
                        "1号A座 000-00000001\"," +
                        "\"salerAccount\": \"示例银行A" +
                        "6200000000000000001\"," +
                        "\"originalGraphUrl\": \"http://files.invoice" +
                        ".example/kdrive/user/file/thumbnail" +
                        "?client_idu003d<CLIENT_ID>u0026file_idu003d73257252" +
                        "u0026qualityu003d100u0026scode" +
                        "u003d<SCODE>" +
                        "u0026signu003d<SIGN>u0026widthu003d800\"," +
                        "\"amount\": \"64773.62\"," +
                        "\"buyerTaxNo\": \"91000000000000002B\"," +
                        "\"validateMessage\": \"发票抬头与企业名称不一致," +
                        "发票抬头与企业税号不一致\"," +
                        "\"drawer\": \"\"," +
                        "\"reviewer\": \"\"," +
                        "\"invoiceDate\": \"2019-10-01\"," +
                        "\"buyerName\": \"new云帆科技集团\"," +
                        "\"invoiceCode\": \"new4403181130\"," +
                        "\"serialNo\": \"e901bafdc2dc4a838f82e5f638f7992c0\"," +
                        "\"checkCode\": \"\"," +
                        "\"checkFlag\": 1," +
                        "\"totalAmount\": \"68512.97\"," +
                        "\"salerAddressPhone\": \"样例市样例路2号B座 000" +
                        "-00000002\"," +
                        "\"checkTime\": \"\"," +
                        "\"buyerAccount\": \"示例银行A" +
                        "6200000000000000002\"," +
                        "\"authenticateTime\": \"\"," +
                        "\"rotationAngle\": \"0\"," +
                        "\"snapshotUrl\": \"https://files.invoice.example" +
                        "/kdrive/user/file/snapshot?client_idu003d<CLIENT_ID>u0026file_id" +
                        "u003d67155291u0026qualityu003d100u0026scodeu003d<SCODE>" +
                        "u0026signu003d<SIGN>u0026widthu003d800\"," +
                        "\"taxAmount\": \"3739.35\"," +
                        "\"totalAmountCn\": \"\"," +
                        "\"invoiceStatus\": \"0\"," +
                        "\"items\": [" +
                        "" +
                        "{" +
                        " \"unitPrice\": \"41996.2857142857\"," +
                        " \"taxRate\": \"0.050000\"," +
                        " \"unit\": \" \"," +
                        " \"num\": \"1.0000000000\"," +
                        " \"detailAmount\": \"41996.29\"," +
                        " \"specModel\": \" \"," +
                        " \"goodsCode\": \"3040502000000000000\"," +
                        " \"taxAmount\": \"2099.81\"," +
                        " \"goodsName\": \"*经营租赁*2019年1月房屋租金\"" +
                        "}," +
                        "{" +
                        " \"unitPrice\": \"16356.8207547170\"," +
                        " \"taxRate\": \"0.060000\"," +
                        " \"unit\": \" \"," +
                        " \"num\": \"1.0000000000\"," +
                        " \"detailAmount\": \"16356.82\"," +
                        " \"specModel\": \" \"," +
                        " \"goodsCode\": \"3040801000000000000\"," +
                        " \"taxAmount\": \"981.41\"," +
                        " \"goodsName\": \"*企业管理服务*2019年1月管理费\"" +
                        "}," +
                        "{" +
                        " \"unitPrice\": \"3644.0094339623\"," +
                        " \"taxRate\": \"0.060000\"," +
                        " \"unit\": \" \"," +
                        " \"num\": \"1.0000000000\"," +
                        " \"detailAmount\": \"364.40\"," +
                        " \"specModel\": \" \"," +
                        " \"goodsCode\": \"3040000000000000000\"," +
                        " \"taxAmount\": \"21.864\"," +
                        " \"goodsName\": \"*现代服务*2019年1月空调服务费\"" +
                        "},{" +
                        " \"unitPrice\": \"1.0000000000\"," +
                        " \"taxRate\": \"0.160000\"," +
                        " \"unit\": \" \"," +
                        " \"num\": \"2740.0000000000\"," +
                        " \"detailAmount\": \"8990.00\"," +
                        " \"specModel\": \" \"," +
                        " \"goodsCode\": \"1100101020000000000\"," +
                        " \"taxAmount\": \"1438.40\"," +
                        " \"goodsName\": \"*供电*2018年12月电费\"" +
                        "},{" +
                        " \"unitPrice\": \"3.2524271845\"," +
                        " \"taxRate\": \"0.030000\"," +
                        " \"unit\": \" \"," +
                        " \"num\": \"11.2200000000\"," +
                        " \"detailAmount\": \"36.50\"," +
                        " \"specModel\": \" \"," +
                        " \"goodsCode\": \"1100300000000000000\"," +
                        " \"taxAmount\": \"1.09\"," +
                        " \"goodsName\": \"*水冰雪*2018年12月水费" +
                        "\"}]," +
                        "\"expenseStatus\": \"1\"" +
                        "}";

                // The JSON literal is parsed into an InvoiceVO, and its own serial number is
                // passed as the old serial, so only a row that already carries that serial is
                // updated or replaced.
                InvoiceVO invoiceVO = JSON.parseObject(invoiceJson, InvoiceVO.class);
                this.editInvoice(invoiceVO.getSerialNo(), invoiceVO);
            } else {
                // The current row index is negative when no invoice row is selected, and that case
                // stops with a tip.
                int invoiceEntryRowIndex = this.getModel()
                        .getEntryCurrentRowIndex("invoiceentry");
                if (invoiceEntryRowIndex < 0) {
                    this.getView()
                            .showTipNotification(
                                    ResManager.loadKDString("请先选中一行发票，再进行编辑。",
                                            "AbstractImportInvoiceForReimPCPlugin_0", "fi-er-formplugin",
                                            new Object[] {}));
                    return;
                }
                String serialNumber = (String) this.getModel().getValue("serialno", invoiceEntryRowIndex);
                // A row with a blank serial number did not come from the cloud, so there is
                // nothing on the cloud edit page to open for it.
                if (StringUtils.isBlank(serialNumber)) {
                    this.getView()
                            .showTipNotification(
                                    ResManager.loadKDString("所选发票不是来自发票云，无法修改。",
                                            "AbstractImportInvoiceForReimPCPlugin_1", "fi-er-formplugin",
                                            new Object[] {}));
                    return;
                }
                // The property lookup guards bills that lack the ismutilreimburse field; on those
                // bills the multi-reimbursement check is skipped entirely.
                IDataEntityProperty property = this.getModel().getProperty("ismutilreimburse");
                if (property != null) {
                    // 部分单据没有字段 ismutilreimburse
                    Boolean isMutilReimburse = (Boolean) this.getModel().getValue("ismutilreimburse", invoiceEntryRowIndex);
                    if (isMutilReimburse) {
                        this.getView().showTipNotification(
                                ResManager.loadKDString("所选发票已进行多次报销，无法修改。", "EM-D-378063", "fi-er-formplugin", new Object[0])
                        );
                        return;
                    }
                }
                // Only a selected cloud invoice that has not been reimbursed more than once gets
                // here, and the edit page then returns through the EDIT_INVOICE callback.
                this.showEditInvoicePage(serialNumber);
            }
        }
        // This check sits outside the if/else chain, so attachment sync runs for
        // bar_syncattachment no matter which branch above matched, unless the dev import branch
        // returned first.
        if (StringUtils.equals("bar_syncattachment", itemKey)) {
            InvoicePluginUtils.getInvoiceAttachments(this);
        }
    }

    /**
     * 控制一行导入单据按钮显示
     * @param inoviceSwitch 是否允许显示
     **/
    protected void showSingleLineImportInvoice(Boolean inoviceSwitch) {
        // The form's entity id decides whether the daily-reimbursement rules apply.
        String entityId = getView().getEntityId();
        IFormView view = getView();

        // On daily reimbursement bills, a configured business-item plugin takes priority when the
        // switch is on; otherwise the specialbill value picks between the merge and no-merge
        // import buttons.
        if (ErEntityTypeUtils.isDailyReimburseBill(entityId)) {
            // 单据为日常报销单的情况下，业务项配置了导入发票插件时按配置显示按钮，
            // 否则根据特殊单据类型在 "一行导入发票" 与 "一行导入发票(不合并)" 间做选择
            if (inoviceSwitch && this.applySpecialBillInvoiceButton(view)) {
                // The early return also skips the expenseimportinvoice line at the end, because
                // applySpecialBillButtonVisibility has already set that button's visibility.
                return;
            }

            // Example: specialbill "B" with the switch on shows selectinvoicenomerge1 and hides
            // selectinvoice; any other value shows selectinvoice and hides the no-merge button;
            // with the switch off both are hidden.
            boolean isShow = StringUtils.equals("B", (String) view.getModel().getValue("specialbill"));
            view.setVisible(
                    !isShow && inoviceSwitch, "selectinvoice");
            view.setVisible(
                    isShow && inoviceSwitch, "selectinvoicenomerge1");
        } else {
            // 其它单据直接按照 "一行导入发票" 配置显示
            view.setVisible(
                    inoviceSwitch, "selectinvoice");
        }
        // On every path that does not return early, expenseimportinvoice follows the switch
        // directly.
        getView().setVisible(
                inoviceSwitch, "expenseimportinvoice");
    }



    /**
     * Returns true only when it has itself set the import button visibility; every false return
     * leaves the caller to apply the standard rules.
     */
    private boolean applySpecialBillInvoiceButton(IFormView view) {
        // The feature is gated by the AiMobilePhoneReimbursement config, which must equal "true"
        // ignoring case; missing or any other value disables it.
        if (!"true".equalsIgnoreCase(ErStdConfig.get("AiMobilePhoneReimbursement"))) {
            return false;
        }
        IDataModel model = view.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);

        // The type's property map is checked first, because getDynamicObject on a bill type
        // without a bizitem property could not be relied on.
        if (!dataEntity.getDataEntityType().getProperties().containsKey("bizitem")) {
            return false;
        }
        DynamicObject bizitem = dataEntity.getDynamicObject("bizitem");
        if (bizitem == null) {
            return false;
        }

        // The business item's primary key is cast to Long, so this path requires a Long key.
        Long bizItemId = (Long) bizitem.getPkValue();
        String[] pluginInfo = this.resolveSpecialBillPluginInfo(view.getEntityId(), bizItemId);
        if (pluginInfo == null) {
            return false;
        }

        // Element 0 is the plugin path and element 1 the click sign; an empty click sign falls
        // back to a key derived from the plugin class name.
        String targetClickKey = StringUtils.isNotEmpty(pluginInfo[1])
                ? pluginInfo[1]
                : this.resolveClickKeyByPluginClass(pluginInfo[0]);
        applySpecialBillButtonVisibility(view, targetClickKey);
        return true;
    }

    /**
     * Returns {pluginPath, clickSign} for the first enabled plugin entry with a non-empty path, or
     * null when no configuration row matches.
     */
    private String[] resolveSpecialBillPluginInfo(String entityId, Long bizItemId) {
        // Configuration rows must match this form's entity id as the bill group number, the
        // business item, client type "1" and enable "1".
        QFilter filter = new QFilter("billgroup.number", "=", entityId);
        filter.and("bizitem", "=", bizItemId);
        filter.and("clienttype", "=", "1");
        filter.and("enable", "=", "1");
        Map<Object, DynamicObject> pgInfoMap = BusinessDataServiceHelper.loadFromCache(
                "er_invoicepginfo",
                "pluginentry.invoicepluginpath,pluginentry.pluginenable,pluginentry.invoiceclicksign",
                new QFilter[]{filter});
        // Map order decides which configuration wins when several match; the first usable entry
        // ends the search.
        for (DynamicObject pgInfo : pgInfoMap.values()) {
            DynamicObjectCollection pluginEntries = pgInfo.getDynamicObjectCollection("pluginentry");
            if (pluginEntries == null) {
                continue;
            }
            for (DynamicObject entry : pluginEntries) {
                if (!entry.getBoolean("pluginenable")) {
                    continue;
                }
                String pluginPath = entry.getString("invoicepluginpath");
                if (StringUtils.isEmpty(pluginPath)) {
                    continue;
                }
                String clickSign = entry.getString("invoiceclicksign");
                // The click sign may be empty here; the caller handles that by falling back to the
                // class name.
                return new String[]{pluginPath, clickSign};
            }
        }
        return null;
    }

    /**
     * Maps a plugin class name to an import button key; an empty name yields the default
     * selectinvoice.
     */
    private String resolveClickKeyByPluginClass(String pluginClassName) {
        if (StringUtils.isEmpty(pluginClassName)) {
            return "selectinvoice";
        }
        // Example: "a.b.ImportNoMergePlugin" gives "ImportNoMergePlugin", which maps to
        // selectinvoicenomerge1; a name with no dot gives lastIndexOf -1 plus 1, so the whole
        // string is kept.
        String simpleName = pluginClassName.substring(pluginClassName.lastIndexOf('.') + 1);
        // This check is case-sensitive and runs before the no-merge test, so a name containing
        // both patterns maps to selectinvoiceallinone.
        if (simpleName.contains("InOneExpenseItem")) {
            return "selectinvoiceallinone";
        }
        if (simpleName.toLowerCase().contains("nomerge")) {
            return "selectinvoicenomerge1";
        }
        return "selectinvoice";
    }


    /**
     * Import buttons hidden before the single target button is shown, used when the
     * importbtn.hidden config is blank or lists nothing usable.
     */
    private static final String[] DEFAULT_HIDDEN_IMPORT_BTNS = {
            "selectinvoice",
            "selectinvoiceallinone",
            "selectinvoicenomerge1",
            "expenseimportinvoice"
    };

    private void applySpecialBillButtonVisibility(IFormView view, String targetClickKey) {
        // Every listed button is hidden first and then the target is shown, so the target stays
        // visible even when it appears in the hidden list.
        String[] hiddenBtns = getHiddenImportBtns();
        view.setVisible(false, hiddenBtns);
        view.setVisible(true, targetClickKey);
        Map<String, Object> textMap = new HashMap<>(2);
        Map<String, Object> nameMap = new HashMap<>(2);
        // The label is keyed by the current language tag with hyphens turned into underscores, for
        // example zh-CN becomes zh_CN, so only the current language's text is replaced.
        nameMap.put(
                Lang.get().getLangTag().replace("-", "_"),
                ResManager.loadKDString("导入发票", "EM-D-503062", "fi-er-formplugin", new Object[0]));
        textMap.put("text", nameMap);
        // The text is pushed as control metadata, which renames the target button to the localized
        // import-invoice label whatever its original caption was.
        view.updateControlMetadata(targetClickKey, textMap);
    }

    private String[] getHiddenImportBtns() {
        // The config is a comma-separated list of button keys; entries are trimmed and blanks
        // dropped, so "a, ,b " becomes [a, b].
        String config = ErStdConfig.get("importbtn.hidden");
        if (StringUtils.isBlank(config)) {
            // A copy is returned so that no caller can alter the shared static default array.
            return DEFAULT_HIDDEN_IMPORT_BTNS.clone();
        }
        List<String> btns = Lists.newArrayList();
        for (String btn : config.split(",")) {
            String trimmed = btn.trim();
            if (StringUtils.isNotBlank(trimmed)) {
                btns.add(trimmed);
            }
        }
        // A config made only of commas or spaces, such as " , ", yields no keys and falls back to
        // the defaults.
        if (btns.isEmpty()) {
            return DEFAULT_HIDDEN_IMPORT_BTNS.clone();
        }
        return btns.toArray(new String[0]);
    }

    protected void processWhenInvoiceIsEnable() {
    }

    protected void processWhenInvoiceIsDisable() {
    }

    public void showInvoiceList(List<String> serialNos) {
        // Blank serials are removed from the caller's own list, which therefore must be
        // modifiable.
        serialNos.removeIf(serialNo -> StringUtils.isBlank(serialNo));
        String taxRegNum = this.getTaxRegNum();
        // A blank tax registration number is treated as the invoice cloud not being enabled for
        // the cost company, and the list page is not opened.
        if (StringUtils.isBlank(taxRegNum)) {
            this.getView().showTipNotification(ResManager.loadKDString("当前费用承担公司未启用发票云，请先启用。",
                    "AbstractImportInvoiceForReimPCPlugin_2", "fi-er-formplugin", new Object[] {}));
            return;
        }
        ShowInvoiceCloudPageUtil.viewInvoiceLst_pc(this, this.getModel(), serialNos,
                ErCommonUtils.getPk(this.getCostCompanyDO()));
    }

    /**
     * 编辑发票
     */
    protected void showEditInvoicePage(String serialNo) {
        // The close callback carries EDIT_INVOICE, so the edited invoice comes back under the same
        // key that started the edit.
        ShowInvoiceCloudPageUtil.showEditInvoicePC(this, this.getModel(), serialNo, new CloseCallBack(this, EDIT_INVOICE));
    }

    /**
     * Replaces the invoice row whose serial equals oldSerialNo with invoiceVO, either in place or
     * by delete-and-reimport when the structure changed.
     */
    public void editInvoice(String oldSerialNo, InvoiceVO  invoiceVO) {
        // A blank serial in the new VO stops the edit before any service runs or any row is
        // touched.
        if ( StringUtils.isEmpty(invoiceVO.getSerialNo()) ) {
            this.getView().showTipNotification(ResManager.loadKDString("发票序列号为空，请检查数据。", "AbstractImportInvoiceForReimPCPlugin_25", "fi-er-formplugin", new Object[] {}));
            return;
        }
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        DynamicObjectCollection invoiceHeadDOs = dataEntity.getDynamicObjectCollection("invoiceentry");
        DynamicObjectCollection invoiceItemDOs = dataEntity.getDynamicObjectCollection("invoiceitementry");
        // A fresh context holds only this one VO, so the services below produce the BOs for this
        // invoice alone.
        InvoiceContext invoiceContext = new InvoiceContext();
        this.buildInvoiceConfig(invoiceContext);
        invoiceContext.setView(this.getView());
        invoiceContext.setExtView(this.getExtView());
        invoiceContext.getInvoiceVOs().add(invoiceVO);
        // Invoice type models are loaded and cached in the context before the services run,
        // because processing depends on them.
        InvoiceTypeGroup invoiceTypeGroup = new InvoiceTypeGroup(InvoiceTypeUtils.loadInvoiceModels());
        invoiceContext.getDbCache().setInvoiceTypeGroup(invoiceTypeGroup);
        IInvoiceService addInvoiceItemService = this.getPreHandleInvoiceServiceImpl(invoiceContext);// 预处理Service
        IInvoiceService copyInvoiceVOToInvoiceEntryBOServiceImpl = this.getCopyInvoiceVoToBoServiceImpl(invoiceContext);// 业务数据处理service
        try {
            // The pre-handle service must run before the copy service fills the context's entry
            // and item BOs.
            addInvoiceItemService.process();// 预处理
            copyInvoiceVOToInvoiceEntryBOServiceImpl.process();// 处理业务数据进行存储
        } catch (Exception e) {
            // Any processing failure is shown and logged, and the method returns before the model
            // is changed.
            this.getView().showErrorNotification(e.getMessage());
            log.error(e);
            return;
        }
        // 待更新的发票实体
        InvoiceEntryBO invoiceEntryBO = invoiceContext.getInvoiceEntryBOs().get(0);//发票实体
        // 待更新的发票明细list
        List<InvoiceItemEntryBO> invoiceItemEntryBOs = invoiceContext.getInvoiceItemEntryBOs();//发票明细信息
        // Every head row with a matching serial is handled; a structural change on any of them
        // replaces that row and ends the method.
        for (int i = 0; i < invoiceHeadDOs.size(); i++) {
            DynamicObject invoiceHeadDO = invoiceHeadDOs.get(i);
            String serialNo = invoiceHeadDO.getString("serialno");
            if ( StringUtils.equals(serialNo, oldSerialNo) ) {
                String invoiceType = invoiceHeadDO.getString("invoicetype");
                // A changed invoice type cannot be patched in place, so the row is removed and
                // re-imported.
                if ( !StringUtils.equals(invoiceType, invoiceEntryBO.getInvoiceType()) ) {
                    log.info("发票类型不一致: old>>>" + invoiceType + "; new>>>" + invoiceEntryBO.getInvoiceType());
                    this.editInvoiceByRemoveAndAdd(i, invoiceVO);
                    return;
                }
                Long invoiceHeadEntryId = (Long) invoiceHeadDO.getPkValue();
                // Item rows are linked to their head by invoiceheadentryid matching the head row's
                // primary key.
                List<DynamicObject> oldInvoiceItemEntryDOs = invoiceItemDOs.stream()
                        .filter(invoiceItem -> Objects.equals(invoiceItem.getLong("invoiceheadentryid"), invoiceHeadEntryId))
                        .collect(Collectors.toList());
                // Sorting by seq lets old rows be paired with the new BO items by position in the
                // checks below.
                oldInvoiceItemEntryDOs.sort((first, second) -> Integer.compare(first.getInt("seq"), second.getInt("seq")));
                // Example: 5 old item rows against 4 new items gives different sizes, so the row
                // is removed and re-imported instead of patched.
                if ( oldInvoiceItemEntryDOs.size() != invoiceItemEntryBOs.size() ) {
                    log.info("编辑前后的发票明细数量不一样多: oldSize>>>" + oldInvoiceItemEntryDOs.size() + ";newSize>>>" + invoiceItemEntryBOs.size());
                    this.editInvoiceByRemoveAndAdd(i, invoiceVO);
                    return;
                }
                for (int itemRowIndex = 0; itemRowIndex < oldInvoiceItemEntryDOs.size(); itemRowIndex++) {
                    DynamicObject oldInvoiceItem = oldInvoiceItemEntryDOs.get(itemRowIndex);
                    InvoiceItemEntryBO newInvoiceItem = invoiceItemEntryBOs.get(itemRowIndex);
                    BigDecimal oldTaxRate = oldInvoiceItem.getBigDecimal("invoiceitemtaxrate");
                    BigDecimal newTaxRate = newInvoiceItem.getInvoiceItemTaxRate();
                    // Items must keep their goods code, and their tax rates may differ by at most
                    // 0.001: 0.06 against 0.0605 passes, 0.06 against 0.05 (difference 0.01)
                    // forces remove-and-add.
                    if ( !StringUtils.equals(oldInvoiceItem.getString("goodscode"), newInvoiceItem.getGoodsCode())
                            || Math.abs(oldTaxRate.subtract(newTaxRate).doubleValue()) > 0.001 ) {
                        log.info("编辑前后发票明细的税率或税收分类编码不一致: oldGoodCode>>> {},new>>> {}, oldTaxRate>>> {}, new>>> {}",
                                oldInvoiceItem.getString("goodscode"),
                                newInvoiceItem.getGoodsCode(),
                                oldTaxRate,
                                newTaxRate);
                        this.editInvoiceByRemoveAndAdd(i, invoiceVO);
                        return;
                    }
                }
                // The old airport construction fee is read before editInvoiceHeadEntry overwrites
                // it, because the item step needs it to compute the fee delta.
                BigDecimal oldAirportConstrFeeAmount = invoiceHeadDO.getBigDecimal("invoiceairportconstfee");
                this.editInvoiceHeadEntry(model, invoiceEntryBO, i, invoiceHeadDO);
                // Item rows are updated after the head row, so the head already holds the new
                // invoice number and code when item rows are processed.
                this.editExptenseItemEntryAndInvoiceItemEntry(invoiceItemDOs, invoiceItemEntryBOs, invoiceHeadDO, oldAirportConstrFeeAmount);
            }
        }

    }

    /**
     * Rewrites the item rows of one head row in place and, for rows linked to an expense row,
     * builds the amount deltas for the expense hook.
     */
    private void editExptenseItemEntryAndInvoiceItemEntry(DynamicObjectCollection invoiceItemDOs, List<InvoiceItemEntryBO> invoiceItemEntryBOs, DynamicObject invoiceHeadDO, BigDecimal oldAirportConstrFeeAmount) {
        Long invoiceHeadEntryId = (Long) invoiceHeadDO.getPkValue(); // 编辑发票时修改发票分录，而不是重新添加
        int invoiceItemBOIndex = 0;
        // The loop walks all item rows in collection order, and a separate counter pairs each
        // matching row with the next new BO item.
        for (int itemRowIndex = 0; itemRowIndex < invoiceItemDOs.size(); itemRowIndex++) {
            DynamicObject oldInvoiceItemDO = invoiceItemDOs.get(itemRowIndex);
            // 发票明细中的发票分录id 与 需要编辑的发票分录id 一致
            if ( Objects.equals(oldInvoiceItemDO.getLong("invoiceheadentryid"),invoiceHeadEntryId) ) {
                InvoiceItemEntryBO invoiceItemBO = invoiceItemEntryBOs.get(invoiceItemBOIndex);
                long expenseItemEntryId = oldInvoiceItemDO.getLong("itementryid");
                // An itementryid of 0 means the item is not linked to any expense row, so no delta
                // is sent and only the item fields are updated.
                if ( expenseItemEntryId != 0L ) {
                    // 表示已匹配费用项目，需要在费用项目的分录上增加或减少金额
                    InvoiceEditItemBean invoiceEditItemBean = new InvoiceEditItemBean();
                    // Each delta is new minus old; a negative value means the expense row should
                    // go down by that amount.
                    invoiceEditItemBean.setDeltaTaxAmount(invoiceItemBO.getInvoiceItemTaxAmout().subtract(oldInvoiceItemDO.getBigDecimal("invoiceitemtaxamout")));
                    invoiceEditItemBean.setDeltaExcludeTaxAmount(invoiceItemBO.getExcludeAmount().subtract(oldInvoiceItemDO.getBigDecimal("excludeamount")));
                    invoiceEditItemBean.setDeltaAirportConstructionFee(invoiceItemBO.getInvoiceEntryBO().getAirportConstructionFee().subtract(oldAirportConstrFeeAmount));
                    // Example: old tax 2099.81 and net 41996.29, new tax 2100.00 and net 42000.00,
                    // give deltas 0.19 and 3.71, so the total delta is 3.90; the airport fee delta
                    // is not part of it.
                    invoiceEditItemBean.setDeltaTotalAmount(invoiceEditItemBean.deltaTaxAmount.add(invoiceEditItemBean.deltaExcludeTaxAmount));
                    List<DynamicObject> invoiceHeadDOs = this.getInvoiceHeadDOsByItemEntryId(expenseItemEntryId);
                    // 拼接该费用项目分录关联的所有发票的号码和代码
                    String joinInvoiceNo = invoiceHeadDOs.stream().map(head -> head.getString("invoiceno")).collect(Collectors.joining(","));
                    String joinInvoiceCode = invoiceHeadDOs.stream().map(head -> head.getString("invoicecode")).collect(Collectors.joining(","));
                    invoiceEditItemBean.setInvoiceNo(joinInvoiceNo);
                    invoiceEditItemBean.setInvoiceCode(joinInvoiceCode);
                    // The base hook does nothing with the bean, so expense or trip rows only
                    // change in subclasses that override it.
                    this.editExpenseOrTripItemEntry(expenseItemEntryId, invoiceEditItemBean);
                }

                // Goods code and tax rate are not rewritten because the caller has already checked
                // that they are unchanged.
                this.getModel().setValue("unitprice", invoiceItemBO.getUnitPrice(), itemRowIndex);
                this.getModel().setValue("unit", invoiceItemBO.getUnit(), itemRowIndex);
                this.getModel().setValue("excludeamount", invoiceItemBO.getExcludeAmount(), itemRowIndex);
                this.getModel().setValue("specmodel", invoiceItemBO.getSpecModel(), itemRowIndex);
                this.getModel().setValue("invoiceitemtaxamout", invoiceItemBO.getInvoiceItemTaxAmout(), itemRowIndex);
                this.getModel().setValue("num", invoiceItemBO.getNum(), itemRowIndex);
                this.getModel().setValue("goodsname", invoiceItemBO.getGoodsName(), itemRowIndex);
                // 进到这一步发票明细已校验对应配平，按顺序更新BO
                invoiceItemBOIndex++;
            }
        }
    }

    /**
     * @param expenseItemEntryId 发票对应费用项目分录id
     * @param invoiceEditItemBean 发票编辑信息（与费用项目配平的信息）
     */
    protected void editExpenseOrTripItemEntry(long expenseItemEntryId, InvoiceEditItemBean invoiceEditItemBean) {
    }

    /**
     * Copies head-level fields from the new BO into row i of invoiceentry.
     */
    private void editInvoiceHeadEntry(IDataModel model, InvoiceEntryBO invoiceEntryBO, int i, DynamicObject invoiceHeadDO) {
        // The old offset amount is tested before any field is written. Example: 0 is not above
        // 0.000001, so the offset stays; 3739.35 is, so it becomes the new tax amount.
        boolean offsetAmountIsGTZero = invoiceHeadDO.getBigDecimal("offsetamount").compareTo(BigDecimal.valueOf(0.000001)) > 0;
        model.setValue("invoicecode", invoiceEntryBO.getInvoiceCode(), i);
        model.setValue("invoiceno", invoiceEntryBO.getInvoiceNo(), i);
        model.setValue("invoicedate", invoiceEntryBO.getInvoiceDate(), i);
        model.setValue("totalamount", invoiceEntryBO.getTotalAmount(), i);
        model.setValue("alltaxrate", invoiceEntryBO.getAllTaxRate(), i);
        model.setValue("taxrate_invoice", invoiceEntryBO.getTaxRate(), i);
        model.setValue("taxamount_invoice", invoiceEntryBO.getTaxAmount(), i);
        model.setValue("passengername", invoiceEntryBO.getPassengerName(), i);
        if ( offsetAmountIsGTZero ) {
            model.setValue("offsetamount", invoiceEntryBO.getTaxAmount(), i);
        }

        model.setValue("validatemessage", invoiceEntryBO.getValidateMessage(), i);
        // StringUtils.abbreviate limits the remark to 1024 characters, ellipsis included, and
        // returns null unchanged.
        String remarkInvoice = StringUtils.abbreviate(invoiceEntryBO.getRemark_Invoice(), 1024);
        model.setValue("remark_invoice", remarkInvoice, i);
        model.setValue("buyerorgname", invoiceEntryBO.getBuyerOrgName(), i);
        model.setValue("makeoutcompname", invoiceEntryBO.getMakeOutCompanyName(), i);
        model.setValue("serialno", invoiceEntryBO.getSerialNo(), i);
        model.setValue("invoiceairportconstfee", invoiceEntryBO.getAirportConstructionFee(), i);// 机建燃油费
    }

    /**
     * 以 普通导入发票的方式 修改发票，先删除，后新增
     * @param invoiceEntryIndex 行级索引
     * @param invoiceVO 新增发票
     */
    private void editInvoiceByRemoveAndAdd(int invoiceEntryIndex, InvoiceVO invoiceVO) {
        log.info("通过先删除后导入的形式修改发票,删除分录行 invoiceEntryIndex："+ invoiceEntryIndex);
        // The row is deleted before executeProcess so the reimported invoice is not treated as a
        // duplicate of the old one.
        this.getModel().deleteEntryRow("invoiceentry", invoiceEntryIndex);
        this.executeProcess(Lists.newArrayList(invoiceVO));
    }

    /**
     * Carries the delta amounts and the joined invoice numbers and codes from
     * editExptenseItemEntryAndInvoiceItemEntry to editExpenseOrTripItemEntry; the outer class
     * writes the fields directly as well as through the setters.
     */
    static class InvoiceEditItemBean {

        // 总扣减\新增金额（含税总额,价税合计）
        private BigDecimal deltaTotalAmount;
        // 总扣减\新增机建燃油费
        private BigDecimal deltaAirportConstructionFee;
        // 总扣减\新增税额
        private BigDecimal deltaTaxAmount;
        // 总扣减\新增不含税额
        private BigDecimal deltaExcludeTaxAmount;
        // 发票代码
        private String invoiceCode;
        // 发票号码
        private String invoiceNo;

        public BigDecimal getDeltaTotalAmount() {
            return deltaTotalAmount;
        }

        public void setDeltaTotalAmount(BigDecimal deltaTotalAmount) {
            this.deltaTotalAmount = deltaTotalAmount;
        }

        public BigDecimal getDeltaAirportConstructionFee() {
            return deltaAirportConstructionFee;
        }

        public void setDeltaAirportConstructionFee(BigDecimal deltaAirportConstructionFee) {
            this.deltaAirportConstructionFee = deltaAirportConstructionFee;
        }

        public BigDecimal getDeltaTaxAmount() {
            return deltaTaxAmount;
        }

        public void setDeltaTaxAmount(BigDecimal deltaTaxAmount) {
            this.deltaTaxAmount = deltaTaxAmount;
        }

        public BigDecimal getDeltaExcludeTaxAmount() {
            return deltaExcludeTaxAmount;
        }

        public void setDeltaExcludeTaxAmount(BigDecimal deltaExcludeTaxAmount) {
            this.deltaExcludeTaxAmount = deltaExcludeTaxAmount;
        }

        public String getInvoiceCode() {
            return invoiceCode;
        }

        public void setInvoiceCode(String invoiceCode) {
            this.invoiceCode = invoiceCode;
        }

        public String getInvoiceNo() {
            return invoiceNo;
        }

        public void setInvoiceNo(String invoiceNo) {
            this.invoiceNo = invoiceNo;
        }
    }


    /**
     * 查看发票列表操作按钮Key
     */
    protected String getShowInvoiceListOpKey() {
        // Operation key that afterDoOperation matches, ignoring case, to open the invoice list.
        return "showinvoicelist";
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // The list opens only after the superclass has handled the operation, and it is fed every
        // serial number on the bill.
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if (StringUtils.equalsIgnoreCase(operateKey, this.getShowInvoiceListOpKey())) {
            List<String> serialNos = this.getAllSerialNos();
            this.showInvoiceList(serialNos);
        }
    }

    @SdkDeprecated
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // A currency change refreshes the validate summary so it matches the new currency.
        if ("currency".equals(e.getProperty().getName())) {
            updateInvoiceValidateSummary(this.getView());
        }
    }

    /**
     * 用于处理智能匹配发票功能开启，并且默认开启来来设置不同按钮的显示等操作
     * @param isAutoMapInvoice 是否智能匹配发票
     */
    private void toggleAutoMapInvoice(boolean isAutoMapInvoice){

        // 对于智能匹配发票功能，关联发票相关按钮应不可见
        getView().setVisible(!isAutoMapInvoice, new String[]{"mapinvoice", "importnotcreateitem","mapinvoicebyinvoiceno"});
        // 分录上的关联发票按钮及“合并发票”按钮的显示/隐藏
        getView().setVisible(!isAutoMapInvoice, new String[]{"mapinvoiceentry", "mapinvoicebyinvoicenoentr"});
        // The merge button has the opposite visibility to the mapping buttons: it is shown only
        // while auto-mapping is on.
        getView().setVisible(isAutoMapInvoice, new String[]{"merge"});

        // 一行导入发票按钮随智能匹配发票开关显示
        showSingleLineImportInvoice(isAutoMapInvoice);

    }

}
