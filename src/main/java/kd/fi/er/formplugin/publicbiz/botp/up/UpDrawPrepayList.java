/*
 * Filters and validates a selection list, opened from a parent bill, for picking expense entries
 * of a bound source bill. beforeCreateListDataProvider stores the bound entity name in the page
 * cache under "bindEntityId", and setFilter, beforeClick and billListHyperLinkClick all read it
 * back from there. setFilter narrows the list using values from the parent model: entries already
 * picked, payer, currency, project numbers, and applier and company. On confirm and on a
 * bill-number link click, the selected entries are checked against the parent; when every check
 * passes, the confirm path also copies the shared payer master id back to the parent.
 */
package kd.fi.er.formplugin.publicbiz.botp.up;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.pub.PublicUpBillUtil;
import kd.fi.er.business.utils.ActionLocalCache;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.SystemParamterUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 选单列表：过滤可选的单据，并校验所选分录
 */
public class UpDrawPrepayList extends AbstractListPlugin {

    /**
     * Every bill form opened from this list gets the custom parameter "ismergerows" set to false.
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        e.getParameter().setCustomParam("ismergerows", Boolean.FALSE);
    }

    /**
     * Adds a custom filter only when the list has a parent view; without one the list keeps its
     * default filtering.
     */
    @SuppressWarnings("unchecked")
    public void setFilter(SetFilterEvent e) {
        IFormView parentView = getView().getParentView();
        if (null != parentView) {
            IDataModel parentModel = parentView.getModel();
            String entityId = parentView.getEntityId();
            DynamicObject applier = (DynamicObject) parentModel.getValue("applier");

            // 过滤已选的源单分录
            List<Long> selectedProjEntryIDs = parentModel.getEntryEntity("writeoffmoney").stream()
                    .map(r -> r.getLong("sourceentryid")).collect(Collectors.toList());
            // Excludes source entries whose ids already appear as sourceentryid in the parent's
            // writeoffmoney rows, so the same source entry cannot be drawn twice.
            QFilter selectedEntryQfilter = new QFilter("expenseentryentity.id", "not in", selectedProjEntryIDs);

            DynamicObject billpayerid;
            String billpayertype;
            DynamicObject company;
            DynamicObject costcompany;
            // Checking pay bills keep the same data under other field names: payer/payertype,
            // appliercompany as the applier's company and company as the cost company.
            boolean isCheckingPayBill = ErEntityTypeUtils.isCheckingpayBill(entityId);
            if (isCheckingPayBill) {
                billpayerid = (DynamicObject) parentModel.getValue("payer");
                billpayertype = (String) parentModel.getValue("payertype");
                company = (DynamicObject) parentModel.getValue("appliercompany");
                costcompany = (DynamicObject) parentModel.getValue("company");

                // Only checking pay bills put the parent entity id into the action-local cache
                // under "setFilter.entityId".
                ActionLocalCache.get().put("setFilter.entityId", entityId);
            } else {// 公共报销
                billpayerid = (DynamicObject) parentModel.getValue("billpayerid");
                billpayertype = (String) parentModel.getValue("billpayertype");
                company = (DynamicObject) parentModel.getValue("company");
                costcompany = (DynamicObject) parentModel.getValue("costcompany");
            }

            // 添加收款人的过滤条件
            Set<Long> ids = new HashSet<>();
            // Suppliers and customers are matched by master id: every record sharing the payer's
            // masterid is collected. For example, a payer with masterid 100 and records 100 and
            // 200 both mastered to 100 gives ids {100, 200}.
            if (StringUtils.equalsAny(billpayertype, "bd_supplier", "bd_customer")) {
                //根据masterid获取客户/供应商的pk
                Long billpayer_masterid = null == billpayerid ? null : (Long) billpayerid.get("masterid");
                if (billpayer_masterid != null) {
                    ids = QueryServiceHelper
                            .query(billpayertype, "id",
                                    new QFilter[] {new QFilter("masterid", "=", billpayer_masterid)})
                            .stream().filter(dynamicObject -> dynamicObject.get("id") != null)
                            .map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toSet());
                }
            } else {
                // Employees and individual payers are matched by their own id. No master lookup is
                // done for them.
                Long billpayer_id = null == billpayerid ? null : (Long) billpayerid.get("id");
                // 员工、个人客户
                ids.add(billpayer_id);
            }

            // Reads the bound entity name cached in beforeCreateListDataProvider.
            String bindEntityId = getView().getPageCache().get("bindEntityId");
            if (isCheckingPayBill) {
                // 按币别过滤
                long currencyId =
                        null == parentModel.getValue("currency") ? 0L : ErCommonUtils.getPk(parentModel.getValue("currency"));
                // Both the entry currency and the header currency must equal the parent's
                // currency.
                selectedEntryQfilter.and("expenseentryentity.entrycurrency", "=", currencyId);
                selectedEntryQfilter.and("currency", "=", currencyId);
            }
            // An empty id set, such as a supplier without a master id or with no matching records,
            // adds no payer condition at all.
            if (ids.size() > 0) {
                // Payer filtering only applies when the bound entity is a prepay bill. For
                // checking pay bills it also needs the company-level system parameter to be on.
                if (isCheckingPayBill && ErEntityTypeUtils.isPrePayBill(bindEntityId)
                        && SystemParamterUtil.getIsTripUpFilterBySupplier(ErCommonUtils.getPk(company))) {
                    // 按收款人过滤
                    selectedEntryQfilter.and("billpayerid", "in", ids);
                } else if (!isCheckingPayBill && ErEntityTypeUtils.isPrePayBill(bindEntityId)) {
                    // 按收款人过滤
                    selectedEntryQfilter.and("billpayerid", "in", ids);
                }
            }

            // 项目类报销：只可选关联所选项目单号的分录
            if (ErEntityTypeUtils.isPublicReimburseBill(entityId)) {
                String detailtype = (String) parentModel.getValue("detailtype");
                String applyprojectbillRelated = ErStdConfig.getApplyprojectbillRelated();
                // Applies only to project-type public reimbursement when the config value is "2".
                // The entries must come from er_applyprojectbill, and their source bill number
                // must be one of the project numbers on the parent's expense entries.
                if ("biztype_project".equals(detailtype) && "2".equals(applyprojectbillRelated)) {
                    selectedEntryQfilter.and("expenseentryentity.wbsrcbilltype", "=", "er_applyprojectbill");
                    // 获取费用明细上的项目单号
                    DynamicObjectCollection expenseEntrys = parentModel.getEntryEntity("expenseentryentity");
                    Set<String> projectNoList = expenseEntrys.stream().map(exp -> exp.getString("entryprojectno"))
                            .collect(Collectors.toSet());
                    selectedEntryQfilter.and("expenseentryentity.wbsrcbillno", "in", projectNoList);
                }
            }

            // 添加申请人及单位的过滤条件
            QFilter qFilter = PublicUpBillUtil.getPublicUpBillQfilter(
                    ErCommonUtils.getPk(applier), // 申请人
                    ErCommonUtils.getPk(company), // 申请人所属单位
                    ErCommonUtils.getPk(costcompany), // 费用承担单位
                    "costcompany"); // 单据的费用承担单位
            // The helper may return null, in which case no applier or company condition is added.
            Optional.ofNullable(qFilter).ifPresent(selectedEntryQfilter::and);

            // 清除特殊数据权限过滤
            e.setSpecialDataPermQFilter(null);
            e.addCustomQFilter(selectedEntryQfilter);

            // 按承担税费标志过滤
            if (ErEntityTypeUtils.isPublicReimburseBill(entityId) && ErEntityTypeUtils.isPrePayBill(bindEntityId)) {
                // Public reimbursement drawing from prepay bills only keeps bills whose whtaxbear
                // flag equals the parent's flag.
                boolean taxBear = (boolean) parentModel.getValue("whtaxbear");
                selectedEntryQfilter.and(new QFilter("whtaxbear", "=", taxBear));
            }
        }
    }

    /**
     * Caches the bound entity name so that the filter and click handlers can tell which bill type
     * the list shows.
     */
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // 缓存列表绑定的实体
        BillList source = (BillList) args.getSource();
        String bindEntity = source.getEntityType().getName();
        putCacheEntityId(bindEntity);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers the confirm button so that beforeClick receives its clicks.
        this.addClickListeners("btnok");// 确定按钮
    }

    /**
     * Writes under the "bindEntityId" key that the other handlers read back.
     */
    private void putCacheEntityId(String bindEntity) {
        IPageCache pageCache = this.getView().getPageCache();
        pageCache.put("bindEntityId", bindEntity);// 绑定实体
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (key.equals("btnok")) {
            // 点击确定的时候，确认往来单位是否一致，不一致的时候，不允许选择，否则选择第1条往来单位信息带回
            IListView view = (IListView) this.getView();
            IPageCache pageCache = view.getPageCache();
            String bindEntityId = pageCache.get("bindEntityId");
            // With no cached entity, all checks are skipped and the confirm proceeds.
            if (bindEntityId == null) {
                return;
            }
            // 判断绑定的实体有没有billpayerid字段，没有，返回，不处理
            if (MetadataServiceHelper.getDataEntityType(bindEntityId).getProperty("billpayerid") == null) {
                return;
            }
            // Several selected rows can share one entry key; distinct keeps each entry id once. A
            // null selection leaves entryIds null.
            ListSelectedRowCollection selectedRows = view.getSelectedRows();
            Long[] entryIds = null;
            if (selectedRows != null) {
                entryIds =
                        selectedRows.stream().map(row -> row.getEntryPrimaryKeyValue()).distinct().toArray(Long[]::new);
            }
            QFilter entryQfilter = new QFilter("expenseentryentity.id", "in", entryIds);
            // Fetches the payer master id of the bills matched by the selected entry ids.
            DynamicObjectCollection wlunits = QueryServiceHelper.query(bindEntityId, "billpayerid.masterid", new QFilter[] {entryQfilter});
            // Exactly one distinct master id is required. Masters 10, 10, 20 give two distinct
            // values and cancel the confirm. An empty result gives zero and also cancels with the
            // same message.
            boolean isSame = wlunits.stream().map(row -> row.get(0)).distinct().count() == 1;
            if (!isSame) {
                view.showTipNotification(
                        ResManager.loadKDString("往来单位不一致，请重新选择。", "UpDrawPrepayList_0", "fi-er-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            
            // 公共报销单选预付单时的单号冲突及逐单校验
            IFormView parentView = view.getViewNoPlugin(view.getFormShowParameter().getParentPageId());
            if (null != parentView && entryIds != null && entryIds.length > 0) {
                String parentEntityId = parentView.getEntityId();
                if (ErEntityTypeUtils.isPublicReimburseBill(parentEntityId) 
                        && ErEntityTypeUtils.isPrePayBill(bindEntityId)) {
                    
                    IDataModel parentModel = parentView.getModel();
                    Long companyId = ErCommonUtils.getPk(parentModel.getValue("company"));
                    // The prepay checks run only when the parent has a company and the
                    // push-to-finap parameter is enabled for it.
                    if (companyId != null && companyId != 0L && SystemParamterUtil.isEnablePushFinapbill(companyId)) {
                        
                        String apMode = ErStdConfig.get("PubReimburseToFinApMode");
                        // A missing config value counts as core-info mode. That mode turns on the
                        // single-bill-number rule and is also passed to the per-bill check.
                        boolean coreInfoMode = (apMode == null || "1".equals(apMode));
                        
                        // 查询单据列表（含 isimport 字段）
                        DynamicObjectCollection prepayBills = QueryServiceHelper.query(bindEntityId,
                                "id, billno, isimport",
                                new QFilter[]{new QFilter("expenseentryentity.id", "in", entryIds)});
                        
                        // 跳过引入的单据
                        List<DynamicObject> prepayBillsToCheck = new ArrayList<>();
                        // Imported bills (isimport true) are exempt from both checks.
                        for (DynamicObject row : prepayBills) {
                            if (!row.getBoolean("isimport")) {
                                prepayBillsToCheck.add(row);
                            }
                        }

                        if (!prepayBillsToCheck.isEmpty()) {
                            // 单一单号规则
                            if (coreInfoMode) {
                                // Collects the non-empty bill numbers of the bills to check;
                                // repeated numbers collapse into one.
                                java.util.Set<String> newBillNos = com.google.common.collect.Sets.newHashSetWithExpectedSize(prepayBillsToCheck.size());
                                for (DynamicObject row : prepayBillsToCheck) {
                                    String billNo = row.getString("billno");
                                    if (billNo != null && !billNo.isEmpty()) {
                                        newBillNos.add(billNo);
                                    }
                                }
                                
                                DynamicObjectCollection existingEntries = parentModel.getEntryEntity("writeoffmoney");
                                // Compares the new numbers with the parent's existing
                                // writeoffmoney rows. Any non-null message cancels the confirm and
                                // stops further checks.
                                String conflictMsg = kd.fi.er.business.pub.WriteoffPaybillCheckUtil.validateSingleBillNoConflict(existingEntries, newBillNos);
                                
                                if (conflictMsg != null) {
                                    view.showTipNotification(conflictMsg);
                                    evt.setCancel(true);
                                    return;
                                }
                            }

                            // 逐单校验
                            java.util.Set<Long> handledIds = com.google.common.collect.Sets.newHashSetWithExpectedSize(prepayBillsToCheck.size());
                            for (DynamicObject prepayRow : prepayBillsToCheck) {
                                Long prepayId = prepayRow.getLong("id");
                                // The query returns one row per matching entry, so a bill can
                                // repeat. handledIds.add returns false on a repeat, which makes
                                // each bill be validated once; null and zero ids are skipped.
                                if (prepayId != null && prepayId != 0L && handledIds.add(prepayId)) {
                                    String prepayBillNo = prepayRow.getString("billno");
                                    // Always validates against er_prepaybill, whatever
                                    // bindEntityId is, and stops at the first failing bill.
                                    String errMsg = kd.fi.er.business.pub.WriteoffPaybillCheckUtil.validateSingleBill(
                                            "er_prepaybill", prepayId, prepayBillNo, coreInfoMode);
                                    if (errMsg != null) {
                                        view.showTipNotification(errMsg);
                                        evt.setCancel(true);
                                        return;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            
            // All rows share one master id at this point, so the first row's value is the deal
            // unit written to the parent.
            if (wlunits.size() > 0) {
                // 将往来单位信息带回单据
                ErCommonUtils.setDealUnit(
                        view.getViewNoPlugin(view.getFormShowParameter().getParentPageId()),
                        (Long) wlunits.get(0).get(0));
            }
        }
    }
    
    /**
     * Runs the same push-to-finap, single-bill-number and per-bill checks when a bill-number link
     * is clicked. It does not check payer consistency and does not write a deal unit back. It
     * returns early, leaving the click alone, when there is no parent, the bound entity is not a
     * prepay bill, or the parent is not a public reimbursement.
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        // 点击单号时同样进行校验
        
        IListView view = (IListView) this.getView();
        IFormView parentView = view.getViewNoPlugin(view.getFormShowParameter().getParentPageId());
        if (null == parentView) {
            return;
        }
        
        IPageCache pageCache = view.getPageCache();
        String bindEntityId = pageCache.get("bindEntityId");
        
        if (bindEntityId == null || !ErEntityTypeUtils.isPrePayBill(bindEntityId)) {
            return;
        }
        
        String parentEntityId = parentView.getEntityId();
        if (!ErEntityTypeUtils.isPublicReimburseBill(parentEntityId)) {
            return;
        }
        
        // 收集选中行及当前行的分录ID
        java.util.Set<Object> allEntryPks = new java.util.HashSet<>();
        
        // 获取所有选中的行
        ListSelectedRowCollection selectedRows = view.getSelectedRows();
        // Adds the entry keys of all selected rows to a set, so duplicates are dropped.
        if (selectedRows != null && !selectedRows.isEmpty()) {
            for (ListSelectedRow row : selectedRows) {
                Object entryPk = row.getEntryPrimaryKeyValue();
                if (entryPk != null) {
                    allEntryPks.add(entryPk);
                }
            }
        }
        
        // 获取当前点击行的分录ID
        ListSelectedRow currentRow = view.getCurrentSelectedRowInfo();
        // The clicked row may not be selected, so its entry key is added separately.
        if (currentRow != null && currentRow.getEntryPrimaryKeyValue() != null) {
            allEntryPks.add(currentRow.getEntryPrimaryKeyValue());
        }
        
        if (allEntryPks.isEmpty()) {
            return;
        }
        
        // 与确定按钮相同的校验：开关检查、单一单号规则、逐单校验
        {
            IDataModel parentModel = parentView.getModel();
            Long companyId = ErCommonUtils.getPk(parentModel.getValue("company"));
            // Same switch as the confirm path: without a company or with the push-to-finap
            // parameter off, the link click is not checked.
            if (companyId == null || companyId == 0L || !SystemParamterUtil.isEnablePushFinapbill(companyId)) {
                return;
            }
            
            String apMode = ErStdConfig.get("PubReimburseToFinApMode");
            boolean coreInfoMode = (apMode == null || "1".equals(apMode));
            
            // 查询单据列表（含 isimport 字段）
            DynamicObjectCollection prepayBills = QueryServiceHelper.query(bindEntityId,
                    "id, billno, isimport",
                    new QFilter[]{new QFilter("expenseentryentity.id", "in", allEntryPks)});
            
            // No matching bills means nothing to check.
            if (prepayBills == null || prepayBills.isEmpty()) {
                return;
            }
            
            // 跳过引入的单据
            List<DynamicObject> prepayBillsToCheck = new ArrayList<>();
            for (DynamicObject row : prepayBills) {
                if (!row.getBoolean("isimport")) {
                    prepayBillsToCheck.add(row);
                }
            }
            
            // If every matched bill is imported, the click passes unchecked.
            if (prepayBillsToCheck.isEmpty()) {
                return;
            }

            // 单一单号规则
            if (coreInfoMode) {
                java.util.Set<String> newBillNos = com.google.common.collect.Sets.newHashSetWithExpectedSize(prepayBillsToCheck.size());
                for (DynamicObject row : prepayBillsToCheck) {
                    String billNo = row.getString("billno");
                    if (billNo != null && !billNo.isEmpty()) {
                        newBillNos.add(billNo);
                    }
                }
                
                DynamicObjectCollection existingEntries = parentModel.getEntryEntity("writeoffmoney");
                String conflictMsg = kd.fi.er.business.pub.WriteoffPaybillCheckUtil.validateSingleBillNoConflict(existingEntries, newBillNos);
                
                // A bill-number conflict cancels the hyperlink event and shows the message.
                if (conflictMsg != null) {
                    view.showTipNotification(conflictMsg);
                    args.setCancel(true);
                    return;
                }
            }

            // 逐单校验
            java.util.Set<Long> handledIds = com.google.common.collect.Sets.newHashSetWithExpectedSize(prepayBillsToCheck.size());
            for (DynamicObject row : prepayBillsToCheck) {
                Long prepayId = row.getLong("id");
                // Deduplicates by bill id as on confirm, since one bill can match several entry
                // keys.
                if (prepayId != null && prepayId != 0L && handledIds.add(prepayId)) {
                    String prepayBillNo = row.getString("billno");
                    String errMsg = kd.fi.er.business.pub.WriteoffPaybillCheckUtil.validateSingleBill(
                            "er_prepaybill", prepayId, prepayBillNo, coreInfoMode);
                    // The first failing bill cancels the hyperlink event; the remaining bills are
                    // not checked.
                    if (errMsg != null) {
                        view.showTipNotification(errMsg);
                        args.setCancel(true);
                        return;
                    }
                }
            }
        }
    }
}
