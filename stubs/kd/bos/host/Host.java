/*
 * Platform stand-in: the host's part. It lets the example, the tests and anyone trying the project
 * act as the user and the platform would: seed the store, log in, open a form (new or by pk), set
 * a value, click, click a toolbar item, open an F7 and confirm its list, run an operation, close
 * a shown child form with the client's back button, upload files to an attachment panel, answer
 * a message box, deliver queued client callbacks, add or delete entry rows, copy a record, show a
 * pushed bill, import entry rows, click a grid row or hyperlink, push bills by a conversion rule
 * and show the bill it made, open a list (alone, from a bill, or a mobile list on the bills of an
 * entity), select its rows and click their bill numbers, show the trip pages of a mobile trip bill
 * in its trip cards; the views
 * it returns are read for the model, the notifications, the shown forms, the list rows and the
 * control states.
 */
package kd.bos.host;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.BillShowParameter;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.IEntryImportHandler;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.list.MobileListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.MobileListView;
import kd.bos.servicehelper.botp.ConvertServiceHelper;

public final class Host {
    /** The field (key, row) of each open F7 list whose opener's plugins set no close callback. */
    private static final Map<ListView, Object[]> F7_FIELDS = new HashMap<>();

    private Host() {
    }

    /** A new session: empty store, no open forms, the given user and org logged in. */
    public static void start(long userId, long orgId) {
        Store.clear();
        FormView.closeAll();
        F7_FIELDS.clear();
        ThreadCache.clear();
        RequestContext ctx = RequestContext.create();
        ctx.setUserId(String.valueOf(userId));
        ctx.setOrgId(orgId);
    }

    /** Saves one record; list values of maps become entry rows. */
    public static DynamicObject seed(String entity, Map<String, Object> values) {
        DynamicObject obj = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        fill(obj, values);
        Store.save(obj);
        return obj;
    }

    @SuppressWarnings("unchecked")
    private static void fill(DynamicObject obj, Map<String, Object> values) {
        values.forEach((k, v) -> {
            if (v instanceof List && !((List<?>) v).isEmpty() && ((List<?>) v).get(0) instanceof Map) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(k);
                for (Object row : (List<?>) v) {
                    DynamicObject added = rows.addNew();
                    added.set("seq", rows.size());
                    fill(added, (Map<String, Object>) row);
                }
            } else {
                obj.set(k, v);
            }
        });
    }

    public static FormView openNew(String formId, String appId) {
        return open(formId, null, appId);
    }

    /** Opens a form on the record with the given pk (new data when pk is null). */
    public static FormView open(String formId, Object pk, String appId) {
        BillShowParameter parameter = billParameter(formId, appId);
        parameter.setPkId(pk);
        return FormView.open(parameter, null);
    }

    private static BillShowParameter billParameter(String formId, String appId) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setAppId(appId);
        return parameter;
    }

    /** Opens a mobile list form on the bills of an entity, with the given custom params. */
    public static MobileListView openList(String listFormId, String billFormId, Map<String, Object> customParams) {
        MobileListShowParameter parameter = new MobileListShowParameter();
        parameter.setFormId(listFormId);
        parameter.setBillFormId(billFormId);
        parameter.setCustomParams(customParams);
        return (MobileListView) FormView.open(parameter, null);
    }

    /**
     * Runs a user's request (a value change, click, toolbar item or operation): when a plugin refuses it
     * with a KDBizException, the open views' data is put back as it was before the request and the
     * message is shown on the view as an error. Returns the request's result, or failed.
     */
    private static <T> T request(FormView view, Supplier<T> action, T failed) {
        Map<FormView, Object[]> before = FormView.copyModels();
        try {
            return action.get();
        } catch (KDBizException e) {
            FormView.restoreModels(before);
            view.showErrorNotification(e.getMessage());
            return failed;
        }
    }

    private static void request(FormView view, Runnable action) {
        request(view, () -> {
            action.run();
            return null;
        }, null);
    }

    public static void setValue(FormView view, String key, Object value) {
        request(view, () -> view.getModel().setValue(key, value));
    }

    public static void setValue(FormView view, String key, Object value, int row) {
        request(view, () -> view.getModel().setValue(key, value, row));
    }

    public static void click(FormView view, String key) {
        Control control = view.getControl(key);
        request(view, control::click);
    }

    /** The user uploads a file (its name and path on the file server) to a form's attachment panel. */
    public static void upload(FormView view, String panelKey, String name, String url) {
        AttachmentPanel panel = view.getControl(panelKey);
        request(view, () -> panel.upload(List.of(Map.of("name", name, "url", url))));
    }

    /** Clicks a toolbar item; the operation bound to it in the metadata runs after itemClick. */
    public static void clickToolbar(FormView view, String toolbarKey, String itemKey) {
        Toolbar toolbar = view.getControl(toolbarKey);
        request(view, () -> toolbar.itemClick(itemKey, FormMeta.get(view.getFormShowParameter().getFormId()).getItemOperation(itemKey)));
    }

    /** Selects rows of an entry grid. */
    public static void selectRows(FormView view, String entryKey, int... rows) {
        EntryGrid grid = view.getControl(entryKey);
        grid.selectRows(rows);
    }


    /** Opens the F7 list of a base-data field (of a typed field: of its row's type); returns its show parameter, or null if cancelled. */
    public static ListShowParameter openF7(FormView view, String key, int row) {
        BasedataEdit edit = view.getControl(key);
        IDataEntityProperty property = view.getModel().getProperty(key);
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_listf7");
        parameter.setBillFormId(property instanceof ItemClassProp
                ? (String) view.getModel().getValue(((ItemClassProp) property).getTypePropName(), row)
                : ((IBasedataField) property).getBaseEntityId());
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        BeforeF7SelectEvent evt = new BeforeF7SelectEvent(edit, property, parameter, row);
        if (!edit.fireBeforeF7Select(evt)) {
            return null;
        }
        parameter.getListFilterParameter().getQFilters().addAll(evt.getCustomQFilters());
        view.showForm(parameter);
        if (parameter.getCloseCallBack() == null) {
            F7_FIELDS.put((ListView) lastShown(view), new Object[]{key, row});
        }
        return parameter;
    }

    public static OperationResult operate(FormView view, String operateKey) {
        OperationResult failed = new OperationResult();
        failed.setSuccess(false);
        return request(view, () -> view.invokeOperation(operateKey), failed);
    }

    /** The form that the view showed last, or null. */
    public static FormView lastShown(FormView view) {
        List<FormView> shown = view.getShownForms();
        return shown.isEmpty() ? null : shown.get(shown.size() - 1);
    }

    /** The client's back button on a shown form: it closes with no data; the parent's plugin named in its CloseCallBack gets closedCallBack. */
    public static void closeChild(FormView child) {
        child.close();
    }

    /**
     * The user confirms a list (an F7 list, say) on the rows selected: it returns them to its opener and closes.
     * An F7 with no close callback sets its field to the first selected row's pk, as a typed value would.
     */
    public static void confirmList(ListView list) {
        Object[] field = F7_FIELDS.remove(list);
        list.returnDataToParent(list.getSelectedRows());
        list.close();
        if (field != null && !list.getSelectedRows().isEmpty()) {
            setValue((FormView) list.getParentView(), (String) field[0], list.getSelectedRows().get(0).getPrimaryKeyValue(), (int) field[1]);
        }
    }

    /**
     * The client calls back every name queued on the view; each plugin of the view gets
     * clientCallBack. The call back is a new request: its thread cache starts empty.
     */
    public static void deliverClientCallBacks(FormView view) {
        ThreadCache.clear();
        for (String name : view.takeClientCallBacks()) {
            ClientCallBackEvent evt = new ClientCallBackEvent(view, name);
            view.firePlugins(p -> p.clientCallBack(evt));
        }
    }

    /** Adds a row to an entry (the user's "add row"); returns its index. */
    public static int addRow(FormView view, String entry) {
        return view.getModel().createNewEntryRow(entry);
    }

    /** Deletes a row of an entry (the user's "delete row"); plugins may refuse it. */
    public static void deleteRow(FormView view, String entry, int row) {
        view.getModel().deleteEntryRow(entry, row);
    }

    /** Copies a saved record into a new form (the user's "copy"). */
    public static FormView copy(String formId, Object pk, String appId) {
        return FormView.openOn(billParameter(formId, appId), null, Store.load(FormMeta.get(formId).getEntityType().getName(), pk), true);
    }

    /** Shows the new bill that a push created from the given values. */
    public static FormView openPushed(String formId, Map<String, Object> values, String appId) {
        return openPushed(null, formId, values, appId);
    }

    /** Shows the new bill that a push from the parent (a list, say) created from the given values. */
    public static FormView openPushed(FormView parent, String formId, Map<String, Object> values, String appId) {
        DynamicObject data = new DynamicObject(EntityMetadataCache.getDataEntityType(formId));
        fill(data, values);
        return FormView.openOn(billParameter(formId, appId), parent, data, false);
    }

    /**
     * Opens a list form (its metadata names the entity it lists and its list plugins), on its own
     * or shown by a parent form (a bill that draws from the list).
     */
    public static ListView openList(FormView parent, String listFormId, String appId) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(listFormId);
        parameter.setAppId(appId);
        if (parent == null) {
            return (ListView) FormView.open(parameter, null);
        }
        parent.showForm(parameter);
        return (ListView) lastShown(parent);
    }

    /** Selects the list's rows of the given records (entry null) or entry rows. */
    public static void selectListRows(ListView list, String entry, Object... pks) {
        list.selectEntryRows(entry, pks);
    }

    /** Clicks the bill-number hyperlink of the list's row of a record (entry null) or entry row. */
    public static void clickListHyperLink(ListView list, String entry, Object pk) {
        list.hyperLinkClick(entry, pk);
    }

    /**
     * Imports rows (column key -> text) into an entry through the handler that the form's metadata
     * names for it. A business error refuses the whole import: the entry keeps its rows as before
     * and the error is shown. Returns whether the import was taken.
     */
    public static boolean importEntry(FormView view, String entry, List<Map<String, String>> rows) {
        String handlerClass = FormMeta.get(view.getFormShowParameter().getFormId()).getEntryImportHandler(entry);
        DynamicObjectCollection current = view.getModel().getEntryEntity(entry);
        List<DynamicObject> before = new ArrayList<>(current);
        Map<String, Object> returnData = new HashMap<>();
        List<Map<String, String>> rowDatas = new ArrayList<>();
        rows.forEach(r -> rowDatas.add(new LinkedHashMap<>(r)));
        returnData.put("rowDatas", rowDatas);
        try {
            IEntryImportHandler handler = (IEntryImportHandler) Class.forName(handlerClass).getDeclaredConstructor().newInstance();
            handler.setEntryData(view.getModel(), view, view.getPageCache(), returnData);
            return true;
        } catch (KDBizException e) {
            current.clear();
            current.addAll(before);
            view.showErrorNotification(e.getMessage());
            return false;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create import handler " + handlerClass, e);
        }
    }

    /**
     * Answers the last message box that has a callback listener: the plugin it names gets
     * confirmCallBack; a listener that names no plugin reaches every plugin's messageBoxClosed,
     * then every plugin's confirmCallBack.
     */
    public static void answer(FormView view, MessageBoxResult result) {
        List<Object[]> messages = view.getMessages();
        for (int i = messages.size() - 1; i >= 0; i--) {
            Object[] message = messages.get(i);
            ConfirmCallBackListener listener = (ConfirmCallBackListener) message[2];
            if (listener != null) {
                MessageBoxClosedEvent evt = new MessageBoxClosedEvent(view, listener.getCallBackId(), result);
                evt.setCustomVaule(message.length > 3 ? (String) message[3] : null);
                if (listener.getControllerClassName() == null) {
                    view.firePlugins(p -> p.messageBoxClosed(evt));
                    view.firePlugins(p -> p.confirmCallBack(evt));
                } else {
                    IFormPlugin plugin = view.getPlugin(listener.getControllerClassName());
                    if (plugin != null) {
                        plugin.confirmCallBack(evt);
                    }
                }
                return;
            }
        }
    }

    /** Clicks a row (or card) of an entry: it becomes the current row (an entry grid's selected row too), and the grid's row-click listeners hear it. */
    public static void clickRow(FormView view, String entry, int row) {
        AbstractGrid grid = view.getControl(entry);
        grid.rowClick(row);
    }

    /** Clicks the hyperlink of a field in a row of an entry grid. */
    public static void clickHyperLink(FormView view, String entry, String field, int row) {
        AbstractGrid grid = view.getControl(entry);
        grid.hyperLinkClick(field, row);
    }

    /** Pushes the source bills with the given pks by a conversion rule (the user's "push" in a list). */
    public static ConvertOperationResult push(String ruleId, Object... pks) {
        PushArgs args = new PushArgs();
        args.setRuleId(ruleId);
        for (Object pk : pks) {
            args.getSelectedRows().add(new ListSelectedRow(pk));
        }
        return ConvertServiceHelper.push(args);
    }

    /** Shows the first bill a push made, in its form, as the platform does after a push. */
    public static FormView showPushed(ConvertOperationResult result, String appId) {
        DynamicObject data = result.getTargetDataObjects().get(0);
        return FormView.openOn(billParameter(data.getDataEntityType().getName(), appId), null, data, false);
    }

    /**
     * Shows the trip pages of a mobile bill as its trip-card control does on the client: one card
     * (div) per trip of the bill, each showing a page of the given form inside it, as a child of
     * the bill, with the custom param "elementId" (the div's id). The bill's page cache keeps the
     * div ids in trip order ("div2Index", a JSON list) and each div's page ("<div id>" -> page id).
     * Returns the pages in trip order.
     */
    public static List<FormView> openTripPages(FormView bill, String pageFormId) {
        List<String> divs = new ArrayList<>();
        for (int i = 0; i < bill.getModel().getEntryRowCount("tripentry"); i++) {
            divs.add("tripdiv" + UUID.randomUUID().toString().substring(0, 8));
        }
        bill.getPageCache().put("div2Index", JSON.toJSONString(divs));
        List<FormView> pages = new ArrayList<>();
        for (String div : divs) {
            MobileFormShowParameter parameter = new MobileFormShowParameter();
            parameter.setFormId(pageFormId);
            parameter.setCustomParam("elementId", div);
            parameter.getOpenStyle().setShowType(ShowType.InContainer);
            bill.showForm(parameter);
            FormView page = lastShown(bill);
            bill.getPageCache().put(div, page.getPageId());
            pages.add(page);
        }
        return pages;
    }
}
