/*
 * Fills the order grid when the page's data is created. The rows come from a filter built out of
 * the opener's custom parameters, which is passed with companyId to TripNotReimbursedOrderUtil.
 * The OK click then returns the chosen grid rows to the opener and closes the page.
 */
package kd.fi.er.formplugin.trip.dailybiz;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.fi.er.business.trip.dailybiz.TripNotReimbursedOrderUtil;

/**
 * 选择差旅订单（er_travel_up_order，移动端 er_inter_up_mobileorder）：列出申请人、创建人或出行人的未报销订单，
 * 不含单据已有的订单；只选申请单订单时只列关联申请单的订单，传入业务类型时只列这些业务类型的订单。确定时返回选中的订单行。
 */
public class TravelUpOrderFormPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // Applier and creator are added even when absent, so the user list may hold nulls;
        // tripUsers is appended only when given.
        List<Object> users = new ArrayList<>();
        users.add(parameter.getCustomParam("applier"));
        users.add(parameter.getCustomParam("creator"));
        Collection<Object> tripUsers = parameter.getCustomParam("tripUsers");
        if (tripUsers != null) {
            users.addAll(tripUsers);
        }
        QFilter filter = new QFilter("traveler", "in", users);
        // existOrderNums is passed as given, with no null check, unlike tripUsers and
        // operationTypes.
        filter.and(new QFilter("ordernum", "not in", parameter.<Collection<Object>>getCustomParam("existOrderNums")));
        // The restriction to reqbillIds applies only when onlychoosetriporder is the string "1".
        // Any other value, or none, lists orders whatever application they belong to.
        if ("1".equals(parameter.getCustomParam("onlychoosetriporder"))) {
            filter.and(new QFilter("reqbillid", "in", parameter.<Collection<Object>>getCustomParam("reqbillIds")));
        }
        Collection<Object> operationTypes = parameter.getCustomParam("operationTypes");
        // A null operationTypes adds no type condition.
        if (operationTypes != null) {
            filter.and(new QFilter("operationtype", "in", operationTypes));
        }
        DynamicObjectCollection rows = this.getModel().getEntryEntity("entryentity");
        for (DynamicObject order : TripNotReimbursedOrderUtil.queryNotReimbursedOrders(filter, parameter.getCustomParam("companyId"))) {
            DynamicObject row = rows.addNew();
            row.set("id", order.getPkValue());
            row.set("ordernum", order.getString("ordernum"));
            // The order's entity name is stored so each row records which order form it came from.
            row.set("orderformid", order.getDataEntityType().getName());
            row.set("amount", order.getBigDecimal("amount"));
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if ("btnok".equals(((Control) evt.getSource()).getKey())) {
            EntryGrid entryGrid = this.getView().getControl("entryentity");
            DynamicObjectCollection rows = this.getModel().getEntryEntity("entryentity");
            Map<String, Object> returnData = new HashMap<>(1);
            // getSelectRows gives grid indexes, which are mapped to the entry's row objects in
            // selection order. With nothing selected an empty list is still returned and the page
            // closes.
            returnData.put("entryentity", Arrays.stream(entryGrid.getSelectRows()).mapToObj(rows::get).collect(Collectors.toList()));
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }
    }
}
