/*
 * Mobile form plugin for a secondary page opened from a reimbursement bill, which it reads through
 * the parent view. It narrows the reimburser and public-reimburser F7 lists by department. The
 * range comes from the scope value for this form's company, applied to the parent's org or
 * company. On create and bind, it copies the parent's company into this form and passes on an
 * optional "ismultireimburser" custom parameter. When the company parameter "multireimandcostdept"
 * is "1" and the scope is not 2, the F7 gets a close callback keyed "mobmultiReimburser", which
 * closedCallBack hands to the shared multi-reimburser logic.
 */
package kd.fi.er.formplugin.daily.mobile;

import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.bizinterface.common.reimburse.IMultireimburserService;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.OrgRootOrgUtil;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.formplugin.daily.web.DailyReimburseBillSetReimCtlDeptPlugin;

public class DailyReimburseBillSetReimCtlDeptSecondMobPlugin extends DailyReimburseBillSetReimCtlDeptPlugin implements BeforeF7SelectListener,IMultireimburserService {

    @Override
    public void registerListener(EventObject e) {
        // Each control is checked for null because the form may lack either field, and the control
        // variable is reused for the second field.
        BasedataEdit control = (BasedataEdit) this.getControl("reimburser");
        if (control != null) {
            control.addBeforeF7SelectListener(this);
        }
        control = (BasedataEdit) this.getControl("pubreimburser");
        if (control != null) {
            control.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Both reimburser fields share the same range filter and callback rules.
        if ("reimburser".equals(beforeF7SelectEvent.getProperty().getName())
                || "pubreimburser".equals(beforeF7SelectEvent.getProperty().getName())) {
            QFilter qFilter = this.getReimburserRang();
            // With no company, the defaults are scope 0 and "0", so no close callback is
            // registered.
            int multiReimburser = 0;
            String multireimandcostdept = "0";
            DynamicObject company = (DynamicObject) this.getModel().getValue("company");
            if (company != null) {
                multiReimburser = SystemParamterUtil.getScopeOfMultiReimburserNew(ErCommonUtils.getPk(company));
                multireimandcostdept = (String) ErCommonUtils.getEMParameter(ErCommonUtils.getPk(company), "multireimandcostdept");
            }

            // The cast assumes that this F7 opens a list form.
            final ListShowParameter listShowParam = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            if (qFilter != null) {
                listShowParam.getListFilterParameter().getQFilters().add(qFilter);
            }

            // The callback key must match the key passed in closedCallBack, or the returned
            // selection is not handled.
            if(multiReimburser != 2) {
                if ("1".equals(multireimandcostdept)) {
                    listShowParam.setCloseCallBack(new CloseCallBack(this, "mobmultiReimburser"));
                }
            }
        }
    }
    private QFilter getSubOrgWithExcludePatternFilter(Long orgId) {

        // A null or zero org id yields no filter, so the caller's F7 stays unrestricted.
        if (orgId == null || orgId == 0) {
            return null;
        }
        List<String> excludePattren = Arrays.asList("1","2");
        // Only subordinates down to one level below orgId are collected. Those whose pattern type
        // is "1" or "2" are then dropped, for example org 100 with children 101 (type "1") and 102
        // (type "3") gives {100, 102}.
        List<Long> allOrgList = OrgUnitServiceHelper.getSubOrgLimitLevel(Collections.singletonList(orgId), 1, true);
        Map<Object, DynamicObject> allOrgMap = BusinessDataServiceHelper.loadFromCache(allOrgList.toArray(),
                MetadataServiceHelper.getDataEntityType("bos_org"));
        // Each loaded org is assumed to have a non-null "orgpattern".
        Set<Long> allOrgNotInexcludePattern = allOrgMap.values().stream()
                .filter(org -> !excludePattren.contains(org.getDynamicObject("orgpattern").getString("patterntype")))
                .map(ErCommonUtils::getPk)
                .collect(Collectors.toSet());

        // The starting org is always added, so it stays in range even when the subordinate lookup
        // leaves it out.
        allOrgNotInexcludePattern.add(orgId);

        return new QFilter("entryentity.dpt.masterid", "in", allOrgNotInexcludePattern);
    }

    /**
     * The scope is read from this form's company, but the org and company it applies to come from
     * the parent view. Any missing parent view or empty parent field returns null, which leaves
     * the F7 unfiltered.
     */
    private QFilter getReimburserRang() {
        QFilter filter = null;
        IFormView parentView = getView().getParentView();
        if (parentView == null) {
            return null;
        }
        int multiReimburser = 0;
        DynamicObject company = (DynamicObject) this.getModel().getValue("company");
        if (company != null) {
            multiReimburser = SystemParamterUtil.getScopeOfMultiReimburserNew(ErCommonUtils.getPk(company));
        }
        switch(multiReimburser) {
            case 0:
            // Unrecognized scope values behave like 0 and match only the parent department's
            // master id.
            default:
                DynamicObject dept = (DynamicObject)parentView.getModel().getValue("org");
                if (dept == null) {
                    return null;
                }
                filter = QFilter.of("entryentity.dpt.masterid=?", dept.get("masterid"));
                break;
            case 1:
                company = (DynamicObject)parentView.getModel().getValue("company");
                if (company == null) {
                    return null;
                }
                // The company master id is parsed from its string form to build the root list for
                // the subordinate lookup.
                List<Long> allOrgList = OrgUnitServiceHelper.getAllSubordinateOrgs(1L, Collections.singletonList(Long.valueOf(company.get("masterid").toString())), true);
                filter = new QFilter("entryentity.dpt.masterid", "in", allOrgList);
                break;
            case 2:
                // Scope 2 needs no parent field, because it takes every subordinate of the default
                // root org.
                allOrgList = OrgUnitServiceHelper.getAllSubordinateOrgs(1L, Collections.singletonList(OrgRootOrgUtil.getDefaultRootOrgId(1L)), true);
                filter = new QFilter("entryentity.dpt.masterid", "in", allOrgList);
                break;
            case 3:
                company = (DynamicObject)parentView.getModel().getValue("company");
                if (company == null) {
                    return null;
                }
                filter = getSubOrgWithExcludePatternFilter(ErCommonUtils.getPk(company));
                break;
            case 4:
                dept = (DynamicObject)parentView.getModel().getValue("org");
                if (dept == null) {
                    return null;
                }
                filter = getSubOrgWithExcludePatternFilter(ErCommonUtils.getPk(dept));
        }

        return filter;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The company is set before the parent's afterCreateNewData runs, so the inherited logic
        // already sees it.
        this.getModel().setValue("company", this.getCompanyId());
        super.afterCreateNewData(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        // The company is set again after binding, and "ismultireimburser" is copied only when the
        // caller passed it.
        this.getModel().setValue("company", this.getCompanyId());
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object isMultiReimburser = formShowParameter.getCustomParam("ismultireimburser");
        if (isMultiReimburser != null) {
            this.getModel().setValue("ismultireimburser", isMultiReimburser);
        }
        super.afterBindData(e);
    }

    /**
     * 获取父页面的公司ID
     *
     * @return 公司ID，父页面无公司字段时为空
     */
    private Long getCompanyId() {
        IFormView parentView = this.getView().getParentView();
        // Checking the property first avoids reading a "company" field that the parent form does
        // not define, in which case null is returned.
        if (parentView != null && parentView.getModel().getProperty("company")!=null) {
            Object companyDO = parentView.getModel().getValue("company");
            return ErCommonUtils.getPk(companyDO);
        }
        return  null ;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        this.multireimClosedCallBackLogic(this.getView(),e,"mobmultiReimburser");
    }
}
