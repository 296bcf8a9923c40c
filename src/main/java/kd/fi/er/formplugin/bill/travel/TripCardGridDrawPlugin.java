/*
 * Lists the source bills that the parent reimbursement bill can pull in, and returns the ones
 * chosen. The entity comes from the base entity of this page's bill field. It decides which filter
 * is built, which entity is queried and the key of the returned map. The filter uses the parent's
 * applier, company, org and cost company.
 */
package kd.fi.er.formplugin.bill.travel;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.IBasedataField;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

/**
 * 选择借款单、出差申请单（移动端）：列出打开它的报销单可引入的单据（页面 bill 字段的单据），确定时按单据返回所选行
 */
public class TripCardGridDrawPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    /**
     * 借款单：审核通过且有余额，按公司参数借款单引用范围（loandrawrange，未设置为 "0"）取申请人的（"0"）、申请人在费用承担公司的（"1"）
     * 或组织的（"2"）；出差申请单：申请人审核通过且未报销的。
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The parent view's model is the bill that opened this page, and its values drive the
        // filter.
        IDataModel bill = this.getView().getParentView().getModel();
        QFilter applier = new QFilter("applier", "=", ErCommonUtils.getPk(bill.getValue("applier")));
        QFilter filter;
        if ("er_dailyloanbill".equals(getEntity())) {
            String range = SystemParamterUtil.getLoanDrawRange(ErCommonUtils.getPk(bill.getValue("company")));
            filter = new QFilter("billstatus", "=", "E").and("balanceamount", ">", BigDecimal.ZERO);
            if ("2".equals(range)) {
                filter.and("org", "=", ErCommonUtils.getPk(bill.getValue("org")));
            } else if ("1".equals(range)) {
                filter.and(applier).and("costcompany", "=", ErCommonUtils.getPk(bill.getValue("costcompany")));
            } else {
                filter.and(applier);
            }
        } else {
            // Any entity other than the loan bill uses the shared no-reimbursement filter built
            // around the applier.
            filter = CommonServiceHelper.getNoReimburseFilter(applier);
        }
        for (DynamicObject source : QueryServiceHelper.query(getEntity(), "id", new QFilter[]{filter})) {
            int row = this.getModel().createNewEntryRow("entryentity");
            this.getModel().setValue("bill", source.get("id"), row);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if ("btnok".equals(((Control) evt.getSource()).getKey())) {
            ListSelectedRowCollection rows = new ListSelectedRowCollection();
            for (int row : ((EntryGrid) this.getControl("entryentity")).getSelectRows()) {
                rows.add(new ListSelectedRow(ErCommonUtils.getPk(this.getModel().getValue("bill", row))));
            }
            // The map holds one key, the entity id, mapped to the selected bill ids. With no
            // selection the collection is empty and is still returned.
            this.getView().returnDataToParent(Collections.singletonMap(getEntity(), rows));
            this.getView().close();
        }
    }

    private String getEntity() {
        return ((IBasedataField) this.getModel().getProperty("bill")).getBaseEntityId();
    }
}
