/*
 * Platform stand-in: the view of a list form. It shows the records of its entity (the entity of
 * the ListShowParameter's billFormId, else the list form's own entity) that pass the list's
 * filter: the filters its list plugins set (setFilter, fired each time the rows are read; a filter
 * changed after it was added still counts), the special data-permission filter (the current user's
 * records when the list's file names the user field, "datapermission"; plugins may widen it), the
 * filters it was opened with (its filter and an F7's custom filters) and the default values of its
 * filter bar ("filtercolumns" of the list's file: {"<field>": [values]}; mobFilterSortInit fires
 * when the list first loads). Its rows are one per record, or one per row of an entry. When it
 * opens, beforeCreateListDataProvider fires with its grid (BillList "billlistap").
 *
 * The user selects rows (records or entry rows, by pk), taps a row to view its bill
 * (beforeShowBill, cancellable), clicks a row's bill number (billListHyperLinkClick, then
 * beforeShowBill; either cancels), picks context menu items and runs list operations on the
 * selection (save, submit, unsubmit, audit and delete act on the stored records); an operation
 * carries its name from the list's file, and one that the file declares
 * {"type": "Push", "target": "<entity>"} pushes the selected bills as a bill form's push does
 * (FormView.push) and shows the bill made.
 */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ContextMenuClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MobFilterSortInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.botp.Push;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.host.FormMeta;
import kd.bos.host.Query;
import kd.bos.host.Store;
import kd.bos.host.Values;
import kd.bos.list.BillList;
import kd.bos.list.IListModel;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class ListView extends FormView implements IListView {
    private static final String BILL_LIST = "billlistap";
    private static final List<String> STORED_OPS = List.of("save", "submit", "unsubmit", "audit");
    private final ListSelectedRowCollection selected = new ListSelectedRowCollection();
    private ListSelectedRow current;
    private List<FilterColumn> filterColumns;

    public ListView(FormMeta meta, FormShowParameter parameter, FormView parent) {
        super(meta, parameter, parent);
    }

    private FormMeta listMeta() {
        return FormMeta.get(getFormShowParameter().getFormId());
    }

    /** The form that shows the list's bills: the show parameter's bill form, else the list's own entity. */
    public String getBillFormId() {
        String billFormId = ((ListShowParameter) getFormShowParameter()).getBillFormId();
        return billFormId != null ? billFormId : getEntityId();
    }

    /** The entity whose records the list shows. */
    public String getBindEntityId() {
        return FormMeta.get(getBillFormId()).getEntityType().getName();
    }

    @Override
    public IListModel getListModel() {
        return this::getBindEntityId;
    }

    /** The list's grid is there whether or not its file declares it. */
    @Override
    protected Control createControl(String key) {
        return BILL_LIST.equals(key) ? new BillList() : super.createControl(key);
    }

    /** The list creates its data provider: plugins hear it with the list's grid as the source. */
    @Override
    protected void afterRegisterListener() {
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(getControl(BILL_LIST));
        fireList(p -> p.beforeCreateListDataProvider(args));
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
            Object columns = listMeta().getAttribute("filtercolumns");
            if (columns instanceof JSONObject) {
                ((JSONObject) columns).forEach((field, values) -> filterColumns.add(new FilterColumn(field,
                        ((JSONArray) values).toJavaList(Object.class))));
            }
            MobFilterSortInitArgs args = new MobFilterSortInitArgs(filterColumns);
            fireList(p -> p.mobFilterSortInit(args));
        }
        return filterColumns;
    }

    /** The list's filter now: the plugins', the data-permission one, the opening ones and the filter bar's defaults. */
    private QFilter[] listFilters() {
        List<FilterColumn> columns = filterColumns();
        Object permField = listMeta().getAttribute("datapermission");
        SetFilterEvent e = new SetFilterEvent(this, new ArrayList<>(),
                permField == null ? null : new QFilter(permField.toString(), "=", RequestContext.get().getCurrUserId()));
        fireList(p -> p.setFilter(e));
        List<QFilter> filters = new ArrayList<>(e.getQFilters());
        filters.add(e.getSpecialDataPermQFilter());
        filters.add(((ListShowParameter) getFormShowParameter()).getListFilterParameter().getFilter());
        filters.addAll(((ListShowParameter) getFormShowParameter()).getListFilterParameter().getQFilters());
        for (FilterColumn column : columns) {
            if (!column.getDefaultValues().isEmpty()) {
                filters.add(new QFilter(column.getFieldName(), "in", column.getDefaultValues()));
            }
        }
        return filters.toArray(new QFilter[0]);
    }

    private static ListSelectedRow rowOf(DynamicObject bill, DynamicObject entryRow) {
        ListSelectedRow row = new ListSelectedRow(bill.getPkValue(), entryRow == null ? null : entryRow.getPkValue());
        row.setBillNo(bill.getString("billno"));
        row.setBillStatus(bill.getString("billstatus"));
        return row;
    }

    /** The rows the list shows now: one per record (entry null), or one per row of the entry. */
    public List<ListSelectedRow> getListRows(String entry) {
        QFilter[] filters = listFilters();
        List<ListSelectedRow> out = new ArrayList<>();
        for (DynamicObject bill : Store.list(getBindEntityId())) {
            List<DynamicObject> rows = entry == null ? Collections.singletonList(null) : bill.getDynamicObjectCollection(entry);
            for (DynamicObject row : rows) {
                if (Query.matches(bill, filters, entry, row)) {
                    out.add(rowOf(bill, row));
                }
            }
        }
        return out;
    }

    /** The row of a record (entry null) or of an entry row, by its pk, whether shown or not; null if there is none. */
    private ListSelectedRow findRow(String entry, Object pk) {
        if (entry == null) {
            DynamicObject bill = Store.load(getBindEntityId(), pk);
            return bill != null ? rowOf(bill, null) : new ListSelectedRow(pk);
        }
        for (DynamicObject bill : Store.list(getBindEntityId())) {
            for (DynamicObject row : bill.getDynamicObjectCollection(entry)) {
                if (Values.same(pk, row.getPkValue())) {
                    return rowOf(bill, row);
                }
            }
        }
        return null;
    }

    /** The user selects bills by pk; the last one is the row the user is on. */
    public void selectRows(Object... pks) {
        selectEntryRows(null, pks);
    }

    /** The user selects rows of records (entry null) or of the entry, by pk; the last one is the row the user is on. */
    public void selectEntryRows(String entry, Object... pks) {
        selected.clear();
        for (Object pk : pks) {
            ListSelectedRow row = findRow(entry, pk);
            if (row != null) {
                selected.add(row);
                current = row;
            }
        }
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selected;
    }

    @Override
    public ListSelectedRow getCurrentSelectedRowInfo() {
        return current;
    }

    /** The user taps a row: it is selected, and its bill is shown (to edit) unless a plugin cancels. */
    public void showBill(Object pk) {
        selectRows(pk);
        BillShowParameter parameter = billParameter(pk);
        parameter.setBillStatus(BillOperationStatus.EDIT);
        showBill(parameter);
    }

    /** The user clicks the bill number of a row (of a record, entry null, or an entry row): it is in focus; unless cancelled, its bill opens to view. */
    public void hyperLinkClick(String entry, Object pk) {
        ListSelectedRow row = findRow(entry, pk);
        if (row != null) {
            current = row;
        }
        HyperLinkClickArgs args = new HyperLinkClickArgs(this);
        fireList(p -> {
            if (!args.isCancel()) {
                p.billListHyperLinkClick(args);
            }
        });
        if (args.isCancel() || current == null) {
            return;
        }
        BillShowParameter parameter = billParameter(current.getPrimaryKeyValue());
        parameter.setStatus(OperationStatus.VIEW);
        showBill(parameter);
    }

    private BillShowParameter billParameter(Object pk) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(getBillFormId());
        parameter.setPkId(pk);
        return parameter;
    }

    /** beforeShowBill, then the bill is shown unless a plugin cancels. */
    private void showBill(BillShowParameter parameter) {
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

    /**
     * Runs a list operation on the selected rows: beforeDoOperation (cancellable), the operation
     * (save, submit, unsubmit, audit and delete act on the stored records as a bill form does;
     * delete honours the edit lock), afterDoOperation; a failure of the operation itself shows its errors.
     */
    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        String pushTarget = listMeta().getPushTarget(operateKey);
        FormOperate operate = pushTarget != null ? new Push() : new FormOperate();
        operate.setOperateKey(operateKey);
        operate.setOperateName(new LocaleString(listMeta().getOperationName(operateKey)));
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
        if (pushTarget != null) {
            push(listMeta(), operateKey, getBindEntityId(), selected, option, result);
        } else if ("delete".equals(operateKey)) {
            result = OperationServiceHelper.executeOperate(operateKey, getBindEntityId(), selected.getPrimaryKeyValues(), option);
        } else {
            for (ListSelectedRow r : selected) {
                DynamicObject bill = STORED_OPS.contains(operateKey) ? Store.load(getBindEntityId(), r.getPrimaryKeyValue()) : null;
                result.getSuccessPkIds().add(bill != null ? FormView.saveAs(operateKey, bill) : r.getPrimaryKeyValue());
            }
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result);
        firePlugins(p -> p.afterDoOperation(after));
        showFailure(result);
        return result;
    }

    private List<IFormPlugin> pluginList() {
        List<IFormPlugin> out = new ArrayList<>();
        firePlugins(out::add);
        return out;
    }
}
