/*
 * Platform stand-in: the view of a list form. It shows the bills of its bill form (the
 * ListShowParameter's billFormId) that pass the list's filter: the filters its list plugins set
 * (setFilter), the special data-permission filter (none configured here) and the default values of
 * its filter bar ("filtercolumns" of the list's file: {"<field>": [values]}; mobFilterSortInit
 * fires when the list first loads). The user selects rows, taps a row to view its bill
 * (beforeShowBill, cancellable), picks context menu items and runs list operations on the
 * selection; an operation that the list's file declares {"type": "Push", "target": "<entity>"}
 * pushes the selected bills by the source's rule to that entity and shows the bill made, in the
 * form named by the option variable botp_push_target_bill_mobformid when it is set.
 */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ContextMenuClickEvent;
import kd.bos.form.events.MobFilterSortInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.botp.Push;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.host.FormMeta;
import kd.bos.host.Query;
import kd.bos.host.Store;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.botp.ConvertServiceHelper;

public class ListView extends FormView implements IListView {
    private final ListSelectedRowCollection selected = new ListSelectedRowCollection();
    private ListSelectedRow current;
    private List<FilterColumn> filterColumns;

    public ListView(FormMeta meta, FormShowParameter parameter, FormView parent) {
        super(meta, parameter, parent);
    }

    public String getBillFormId() {
        return ((ListShowParameter) getFormShowParameter()).getBillFormId();
    }

    private void fireList(Consumer<IListPlugin> event) {
        firePlugins(p -> {
            if (p instanceof IListPlugin) {
                event.accept((IListPlugin) p);
            }
        });
    }

    private List<FilterColumn> filterColumns() {
        if (filterColumns == null) {
            filterColumns = new ArrayList<>();
            Object columns = FormMeta.get(getFormShowParameter().getFormId()).getAttribute("filtercolumns");
            if (columns instanceof JSONObject) {
                ((JSONObject) columns).forEach((field, values) -> filterColumns.add(new FilterColumn(field,
                        ((JSONArray) values).toJavaList(Object.class))));
            }
            MobFilterSortInitArgs args = new MobFilterSortInitArgs(filterColumns);
            fireList(p -> p.mobFilterSortInit(args));
        }
        return filterColumns;
    }

    /** The bills the list shows now (stored objects, read-only use). */
    public List<DynamicObject> getListRows() {
        List<FilterColumn> columns = filterColumns();
        SetFilterEvent e = new SetFilterEvent(this, new ArrayList<>(), null);
        fireList(p -> p.setFilter(e));
        List<QFilter> filters = new ArrayList<>(e.getQFilters());
        filters.add(e.getSpecialDataPermQFilter());
        for (FilterColumn column : columns) {
            if (!column.getDefaultValues().isEmpty()) {
                filters.add(new QFilter(column.getFieldName(), "in", column.getDefaultValues()));
            }
        }
        return Query.find(getBillFormId(), filters.toArray(new QFilter[0]));
    }

    /** The user selects rows (bills by pk); the last one is the row the user is on. */
    public void selectRows(Object... pks) {
        selected.clear();
        for (Object pk : pks) {
            ListSelectedRow row = new ListSelectedRow(pk);
            DynamicObject bill = Store.load(getBillFormId(), pk);
            row.setBillStatus(bill == null ? null : bill.getString("billstatus"));
            selected.add(row);
            current = row;
        }
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selected;
    }

    @Override
    public ListSelectedRow getCurrentSelectedRowInfo() {
        return current;
    }

    /** The user taps a row: it is selected, and its bill is shown unless a plugin cancels. */
    public void showBill(Object pk) {
        selectRows(pk);
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(getBillFormId());
        parameter.setPkId(pk);
        parameter.setBillStatus(BillOperationStatus.EDIT);
        BeforeShowBillFormEvent e = new BeforeShowBillFormEvent(this, parameter);
        fireList(p -> p.beforeShowBill(e));
        if (!e.isCancel()) {
            showForm(parameter);
        }
    }

    /** The user picks an item of the list's context menu. */
    public void contextMenuClick(String itemKey) {
        ContextMenuClickEvent e = new ContextMenuClickEvent(this, itemKey);
        fireList(p -> p.contextMenuClick(e));
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    /** Runs a list operation on the selected rows: beforeDoOperation (cancellable), the operation, afterDoOperation. */
    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        Object ops = FormMeta.get(getFormShowParameter().getFormId()).getAttribute("operations");
        JSONObject declared = ops instanceof JSONObject ? ((JSONObject) ops).getJSONObject(operateKey) : null;
        boolean push = declared != null && "Push".equals(declared.getString("type"));
        FormOperate operate = push ? new Push() : new FormOperate();
        operate.setOperateKey(operateKey);
        operate.setView(this);
        operate.setOption(option);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        before.getListSelectedData().addAll(selected);
        OperationResult result = new OperationResult();
        for (IFormPlugin plugin : pluginList()) {
            plugin.beforeDoOperation(before);
            if (before.isCancel()) {
                result.setSuccess(false);
                return result;
            }
        }
        if (push) {
            PushArgs args = new PushArgs();
            args.setSourceEntityNumber(getBillFormId());
            args.setTargetEntityNumber(declared.getString("target"));
            args.getSelectedRows().addAll(selected);
            ConvertOperationResult converted = ConvertServiceHelper.push(args);
            result.setSuccess(converted.isSuccess());
            result.setMessage(converted.getMessage());
            if (converted.isSuccess()) {
                DynamicObject data = converted.getTargetDataObjects().get(0);
                BillShowParameter parameter = new BillShowParameter();
                parameter.setFormId(option.getVariableValue("botp_push_target_bill_mobformid", data.getDataEntityType().getName()));
                getShownForms().add(FormView.openOn(parameter, this, data, false));
            }
        } else {
            selected.forEach(r -> result.getSuccessPkIds().add(r.getPrimaryKeyValue()));
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result);
        firePlugins(p -> p.afterDoOperation(after));
        return result;
    }

    private List<IFormPlugin> pluginList() {
        List<IFormPlugin> out = new ArrayList<>();
        firePlugins(out::add);
        return out;
    }
}
