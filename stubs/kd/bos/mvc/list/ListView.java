/*
 * Platform stand-in: the view of a list form. It shows the records of its entity (the show
 * parameter's bill form, else the list form's entity) that pass the list's filters: those its list
 * plugins add in setFilter, kept as they are and read when the rows are read, and those it was
 * opened with. It keeps the user's selection and the row in focus; list operations act on the
 * selected rows, and a bill-number hyperlink opens the bill unless a plugin cancels.
 */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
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
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

public class ListView extends FormView implements IListView {
    private final List<QFilter> filters = new ArrayList<>();
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private ListSelectedRow currentRow;

    public ListView(FormMeta meta, FormShowParameter parameter, FormView parent) {
        super(meta, parameter, parent);
    }

    /** The entity whose records the list shows. */
    public String getBindEntityId() {
        String billFormId = ((ListShowParameter) getFormShowParameter()).getBillFormId();
        return billFormId != null ? FormMeta.get(billFormId).getEntityType().getName() : getEntityId();
    }

    @Override
    public IListModel getListModel() {
        return this::getBindEntityId;
    }

    /** The list creates its data provider, then its plugins set its filter. */
    @Override
    protected void afterRegisterListener() {
        BillList billList = new BillList(EntityMetadataCache.getDataEntityType(getBindEntityId()));
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(billList);
        listPlugins(p -> p.beforeCreateListDataProvider(args));
        SetFilterEvent filter = new SetFilterEvent(this, filters);
        listPlugins(p -> p.setFilter(filter));
        filters.addAll(((ListShowParameter) getFormShowParameter()).getListFilterParameter().getQFilters());
    }

    private void listPlugins(java.util.function.Consumer<AbstractListPlugin> event) {
        firePlugins(p -> {
            if (p instanceof AbstractListPlugin) {
                event.accept((AbstractListPlugin) p);
            }
        });
    }

    /** The rows the list shows: one per record, or one per row of the entry when one is given. */
    public List<ListSelectedRow> getListRows(String entry) {
        QFilter[] all = filters.toArray(new QFilter[0]);
        List<ListSelectedRow> out = new ArrayList<>();
        for (DynamicObject bill : Store.list(getBindEntityId())) {
            List<DynamicObject> rows = entry == null ? Arrays.asList((DynamicObject) null) : bill.getDynamicObjectCollection(entry);
            for (DynamicObject row : rows) {
                if (Query.matches(bill, all, entry, row)) {
                    ListSelectedRow shown = new ListSelectedRow(bill.getPkValue(), row == null ? null : row.getPkValue());
                    shown.setBillNo(bill.getString("billno"));
                    shown.setBillStatus(bill.getString("billstatus"));
                    out.add(shown);
                }
            }
        }
        return out;
    }

    /** The user selects the shown rows of the given records (or entry rows); the last is in focus. */
    public void selectRows(String entry, Object... pks) {
        selectedRows.clear();
        List<Object> wanted = Values.asList(pks);
        for (ListSelectedRow row : getListRows(entry)) {
            Object pk = entry == null ? row.getPrimaryKeyValue() : row.getEntryPrimaryKeyValue();
            if (wanted.stream().anyMatch(w -> Values.same(w, pk))) {
                selectedRows.add(row);
                currentRow = row;
            }
        }
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    @Override
    public ListSelectedRow getCurrentSelectedRowInfo() {
        return currentRow;
    }

    /** The user clicks the bill number of a shown row: it is in focus; unless cancelled, its bill opens. */
    public void hyperLinkClick(String entry, Object pk) {
        for (ListSelectedRow row : getListRows(entry)) {
            if (Values.same(pk, entry == null ? row.getPrimaryKeyValue() : row.getEntryPrimaryKeyValue())) {
                currentRow = row;
            }
        }
        HyperLinkClickArgs args = new HyperLinkClickArgs(this);
        listPlugins(p -> {
            if (!args.isCancel()) {
                p.billListHyperLinkClick(args);
            }
        });
        if (args.isCancel() || currentRow == null) {
            return;
        }
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(getBindEntityId());
        parameter.setPkId(currentRow.getPrimaryKeyValue());
        parameter.setStatus(OperationStatus.VIEW);
        BeforeShowBillFormEvent e = new BeforeShowBillFormEvent(this, parameter);
        listPlugins(p -> p.beforeShowBill(e));
        showForm(parameter);
    }

    /** A list operation: beforeDoOperation with the selected rows (cancellable), then afterDoOperation. */
    @Override
    public OperationResult invokeOperation(String operateKey) {
        FormOperate operate = new FormOperate();
        operate.setOperateKey(operateKey);
        operate.setOperateName(new LocaleString(FormMeta.get(getFormShowParameter().getFormId()).getOperationName(operateKey)));
        operate.setView(this);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.addAll(selectedRows);
        before.setListSelectedData(rows);
        OperationResult result = new OperationResult();
        for (IFormPlugin plugin : pluginsInOrder()) {
            plugin.beforeDoOperation(before);
            if (before.isCancel()) {
                result.setSuccess(false);
                return result;
            }
        }
        rows.forEach(r -> result.getSuccessPkIds().add(r.getPrimaryKeyValue()));
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result);
        firePlugins(p -> p.afterDoOperation(after));
        return result;
    }

    private List<IFormPlugin> pluginsInOrder() {
        List<IFormPlugin> out = new ArrayList<>();
        firePlugins(out::add);
        return out;
    }
}
