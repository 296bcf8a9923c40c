/*
 * Platform stand-in: an open form. Opening reads the form's metadata, creates the model, the view
 * and every plugin listed there, and fires the lifecycle in the platform's order (a plugin may
 * refuse the opening in preOpenForm: the form does not open and its message is thrown). The view keeps
 * its page cache, notifications, messages, control states and the forms it showed; child views
 * know their parent, and any open view is found by page id. A view open on a stored record (not
 * only to look at it) holds that record's edit lock until it is closed. A service may create a
 * view that is not loaded yet and drive it itself (createView).
 */
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.Audit;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.Submit;
import kd.bos.entity.operate.SubmitAndNew;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.PageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.botp.Push;
import kd.bos.form.operate.formop.EntryGridOperate;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.exception.KDBizException;
import kd.bos.host.FormMeta;
import kd.bos.host.Store;
import kd.bos.host.Values;
import kd.bos.list.ListShowParameter;
import kd.bos.list.MobileListShowParameter;
import kd.bos.mvc.bill.MobileBillView;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.MobileListView;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

public class FormView implements IBillView, IFormController {
    private static final Map<String, FormView> OPEN = new LinkedHashMap<>();
    private static final String[] CONTROL_PACKAGES = {"kd.bos.form.control.", "kd.bos.form.field.",
        "kd.bos.form.container.", "kd.bos.form.cardentry.", "kd.bos.ext.form.control."};

    private final FormMeta meta;
    private final FormShowParameter parameter;
    private final FormView parent;
    private final FormDataModel model;
    private final List<IFormPlugin> plugins = new ArrayList<>();
    private final IPageCache pageCache = new PageCache();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, Map<String, Object>> states = new HashMap<>();
    private final List<String[]> notifications = new ArrayList<>();
    private final List<Object[]> messages = new ArrayList<>();
    private final List<FormView> shown = new ArrayList<>();
    private final List<String> openedUrls = new ArrayList<>();
    private final List<String> clientCallBacks = new ArrayList<>();
    private Object returnData;
    private OperateOption pendingOption;

    protected FormView(FormMeta meta, FormShowParameter parameter, FormView parent) {
        this.meta = meta;
        this.parameter = parameter;
        this.parent = parent;
        this.model = new FormDataModel(meta, this);
    }

    /** Opens a form as the platform does: plugins, lifecycle, new data or the record of pkId. */
    public static FormView open(FormShowParameter parameter, FormView parent) {
        FormView view = create(parameter, parent);
        boolean stored = view.loadModel();
        view.firePlugins(p -> p.registerListener(new EventObject(view)));
        view.afterRegisterListener();
        view.fireLoaded(stored);
        return view;
    }

    /**
     * A view of the form with its plugins (initialize fired) and no data yet, as the platform
     * gives a service that drives a form itself: it fires registerListener (FormViewPluginProxy)
     * and loads the data (IFormController.loadData: the record of the parameter's pkId, or new data).
     */
    public static FormView createView(FormShowParameter parameter) {
        return create(parameter, null);
    }

    /** The open view that holds the edit lock of a stored record, or null. */
    public static FormView editorOf(String entity, Object pk) {
        for (FormView view : OPEN.values()) {
            DynamicObject data = view.model.getDataEntity();
            if (!(view instanceof ListView) && view.getEntityId().equalsIgnoreCase(entity) && data != null
                    && view.parameter.getStatus() != OperationStatus.VIEW && Values.same(data.getPkValue(), pk)) {
                return view;
            }
        }
        return null;
    }

    /** A new view with the plugins of its metadata, registered by page id; initialize fired. */
    private static FormView create(FormShowParameter parameter, FormView parent) {
        FormMeta meta = FormMeta.get(parameter.getFormId());
        if (parameter.getPageId() == null) {
            parameter.setPageId(UUID.randomUUID().toString());
        }
        if (parent != null) {
            parameter.setParentPageId(parent.getPageId());
            parameter.setParentFormId(parent.getFormShowParameter().getFormId());
        }
        FormView view = parameter instanceof MobileListShowParameter ? new MobileListView(meta, parameter, parent)
                : parameter instanceof ListShowParameter ? new ListView(meta, parameter, parent)
                : meta.isMobile() ? new MobileBillView(meta, parameter, parent) : new FormView(meta, parameter, parent);
        OPEN.put(parameter.getPageId(), view);
        for (String className : meta.getPlugins()) {
            try {
                IFormPlugin plugin = (IFormPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
                plugin.setView(view);
                view.plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create plugin " + className, e);
            }
        }
        PreOpenFormEventArgs preOpen = new PreOpenFormEventArgs(parameter);
        view.firePlugins(p -> p.preOpenForm(preOpen));
        if (preOpen.isCancel()) {
            OPEN.remove(parameter.getPageId());
            throw new KDBizException(preOpen.getCancelMessage());
        }
        view.firePlugins(IFormPlugin::initialize);
        return view;
    }

    /** After the plugins registered their listeners (a list creates its data provider here). */
    protected void afterRegisterListener() {
    }

    /** The data is in the model: afterLoadData (a stored record) or afterCreateNewData, then the bind events. */
    private void fireLoaded(boolean stored) {
        EventObject e = new EventObject(this);
        if (stored) {
            if (parameter.getStatus() == OperationStatus.ADDNEW) {
                parameter.setStatus(OperationStatus.EDIT);
            }
            firePlugins(p -> p.afterLoadData(e));
        } else {
            firePlugins(p -> p.afterCreateNewData(e));
        }
        firePlugins(p -> p.beforeBindData(e));
        firePlugins(p -> p.afterBindData(e));
        bindGrids();
    }

    /** The entry grids bind their rows after the form's data is bound: their bind listeners hear it. */
    private void bindGrids() {
        for (Control c : new ArrayList<>(controls.values())) {
            if (c instanceof EntryGrid) {
                ((EntryGrid) c).bindData();
            }
        }
    }

    @Override
    public void loadData() {
        fireLoaded(loadModel());
    }

    /**
     * Puts the stored record into the model (the model's own record, else the parameter's pkId),
     * or new data when there is none; returns whether a stored record was loaded.
     */
    private boolean loadModel() {
        DynamicObject current = model.getDataEntity();
        Object pk = current != null ? current.getPkValue()
                : parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        DynamicObject stored = pk == null ? null : Store.load(getEntityId(), pk);
        if (stored != null) {
            model.loadData(stored);
        } else {
            model.createNewData();
        }
        return stored != null;
    }

    /**
     * Opens a form on data that did not come from its own store record: a copy of a saved record
     * (pks cleared, custom param "iscopy", afterCopyData fired) or the result of a push (data
     * marked push-changed, afterLoadData fired).
     */
    public static FormView openOn(FormShowParameter parameter, FormView parent, DynamicObject data, boolean copy) {
        if (copy) {
            parameter.setCustomParam("iscopy", Boolean.TRUE);
        }
        FormView view = create(parameter, parent);
        DynamicObject copied = Store.copy(data);
        if (copy) {
            clearPks(copied);
        } else {
            copied.getDataEntityState().setPushChanged(true);
        }
        view.model.loadData(copied);
        EventObject e = new EventObject(view);
        view.firePlugins(p -> p.registerListener(e));
        view.firePlugins(copy ? p -> p.afterCopyData(e) : p -> p.afterLoadData(e));
        view.firePlugins(p -> p.beforeBindData(e));
        view.firePlugins(p -> p.afterBindData(e));
        view.bindGrids();
        return view;
    }

    private static void clearPks(DynamicObject obj) {
        obj.set("id", 0L);
        for (Object v : obj.rawValues().values()) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    if (!row.containsProperty("fbasedataid")) {
                        clearPks(row);
                    }
                }
            }
        }
    }

    public static void closeAll() {
        OPEN.clear();
    }

    /** The data of every open view as a request starts (a copy, and its changed flag), for restoreModels. */
    public static Map<FormView, Object[]> copyModels() {
        Map<FormView, Object[]> copies = new LinkedHashMap<>();
        for (FormView view : OPEN.values()) {
            DynamicObject data = view.model.getDataEntity();
            if (data != null) {
                DynamicObject copy = Store.copy(data);
                copy.getDataEntityState().setPushChanged(data.getDataEntityState().isPushChanged());
                copies.put(view, new Object[]{copy, view.model.getDataChanged()});
            }
        }
        return copies;
    }

    /** A failed request keeps none of its changes: the views' data is put back as copyModels took it. */
    public static void restoreModels(Map<FormView, Object[]> copies) {
        copies.forEach((view, copy) -> {
            view.model.loadData((DynamicObject) copy[0]);
            view.model.setDataChanged((Boolean) copy[1]);
        });
    }

    public void firePlugins(Consumer<IFormPlugin> event) {
        for (IFormPlugin plugin : new ArrayList<>(plugins)) {
            event.accept(plugin);
        }
    }

    /** The plugin of this view whose class has the given name, or null. */
    public IFormPlugin getPlugin(String className) {
        for (IFormPlugin plugin : plugins) {
            if (plugin.getClass().getName().equals(className)) {
                return plugin;
            }
        }
        return null;
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public String getEntityId() {
        return meta.getEntityType().getName();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        String k = key.toLowerCase();
        Control c = controls.get(k);
        if (c == null) {
            c = createControl(k);
            if (c == null) {
                return null;
            }
            c.setKey(k);
            c.setView(this);
            controls.put(k, c);
        }
        return (T) c;
    }

    /** A new control for a key: the class the metadata declares, else one fitting the field or entry; null when none. */
    protected Control createControl(String key) {
        String cls = meta.getControlClass(key);
        if (cls != null) {
            for (String pkg : CONTROL_PACKAGES) {
                try {
                    String name = cls.contains(".") ? cls : pkg + cls;
                    return (Control) Class.forName(name).getDeclaredConstructor().newInstance();
                } catch (ClassNotFoundException e) {
                    continue;
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
            throw new IllegalStateException("unknown control class " + cls);
        }
        DynamicObjectType type = meta.typeOf(key);
        if (type == null) {
            return null;
        }
        IDataEntityProperty p = type.getProperty(key);
        String kind = p instanceof DynamicProperty ? ((DynamicProperty) p).getKind() : "";
        if (p instanceof EntryProp) {
            return new Control();
        }
        return kind.endsWith("basedata") ? new BasedataEdit() : "combo".equals(kind) ? new ComboEdit() : new FieldEdit();
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IFormView getView(String pageId) {
        return OPEN.get(pageId);
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        shown.add(open(parameter, this));
    }

    @Override
    public void showMessage(String message) {
        messages.add(new Object[]{message, MessageTypes.Default, null});
    }

    @Override
    public void showMessage(String message, MessageTypes type, ConfirmCallBackListener listener) {
        messages.add(new Object[]{message, type, listener});
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes confirmTypes,
            ConfirmCallBackListener listener, Map<Integer, String> buttonNames, String customValue) {
        messages.add(new Object[]{message, options, listener, customValue});
    }

    @Override
    public void openUrl(String url) {
        openedUrls.add(url);
    }

    @Override
    public void showTipNotification(String message) {
        notifications.add(new String[]{"tip", message});
    }

    @Override
    public void showTipNotification(String message, int millis) {
        notifications.add(new String[]{"tip", message});
    }

    @Override
    public void showErrorNotification(String message) {
        notifications.add(new String[]{"error", message});
    }

    @Override
    public void showSuccessNotification(String message) {
        notifications.add(new String[]{"success", message});
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            setControlState(key, "visible", visible);
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            setControlState(key, "enable", enable);
        }
    }

    @Override
    public void updateView() {
    }

    @Override
    public void updateView(String key) {
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        metadata.forEach((name, value) -> setControlState(key, name, value));
    }

    /** Runs an operation: beforeDoOperation (cancellable), the operation, afterDoOperation; a failure of the operation itself shows its message. */
    @Override
    public OperationResult invokeOperation(String operateKey) {
        FormOperate operate = "save".equals(operateKey) ? new Save()
                : "submitandnew".equals(operateKey) ? new SubmitAndNew() : "submit".equals(operateKey) ? new Submit()
                : "audit".equals(operateKey) ? new Audit() : new FormOperate();
        FormOperate declared = meta.newOperation(operateKey);
        if (declared != null) {
            operate = declared;
        }
        operate.setOperateKey(operateKey);
        operate.setOperateName(new LocaleString(meta.getOperationName(operateKey)));
        operate.setView(this);
        operate.setOption(pendingOption != null ? pendingOption : OperateOption.create());
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        for (IFormPlugin plugin : new ArrayList<>(plugins)) {
            plugin.beforeDoOperation(before);
            if (before.isCancel()) {
                OperationResult cancelled = new OperationResult();
                cancelled.setSuccess(false);
                return cancelled;
            }
        }
        if ("true".equals(operate.getOption().getVariableValue("onlyvalidate", null))) {
            // only validated: the plugins let it pass, nothing is written
            return new OperationResult();
        }
        OperationResult result = new OperationResult();
        DynamicObject data = model.getDataEntity();
        switch (operateKey) {
            case "save":
            case "submit":
            case "submitandnew":
            case "unsubmit":
            case "audit":
                result.getSuccessPkIds().add(saveAs(operateKey, data));
                model.setDataChanged(false);
                break;
            case "delete":
                Store.delete(getEntityId(), data.getPkValue());
                result.getSuccessPkIds().add(data.getPkValue());
                break;
            default:
                if (operate instanceof EntryGridOperate) {
                    ((EntryGridOperate) operate).execute(model);
                } else if (operate instanceof Push) {
                    push(meta, operateKey, getEntityId(), Collections.singletonList(new ListSelectedRow(data.getPkValue())),
                            operate.getOption(), result);
                }
                break;
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result);
        firePlugins(p -> p.afterDoOperation(after));
        showFailure(result);
        return result;
    }

    /** An operation that failed in the platform's part (a plugin's refusal returns before it) shows its message, or its errors, as an error. */
    protected void showFailure(OperationResult result) {
        if (!result.isSuccess()) {
            showErrorNotification(result.getMessage() != null ? result.getMessage() : result.getAllErrorOrValidateInfo().stream()
                    .map(IOperateInfo::getMessage).collect(Collectors.joining("\n")));
        }
    }

    /**
     * A push operation that the form's file declares: the rows' bills of the source entity are pushed
     * by its rule to its target, and the bill made is shown; when the option variable
     * botp_push_target_bill_mobformid names a form, the push goes to that form's entity and the bill is shown in that form.
     */
    protected void push(FormMeta declaring, String operateKey, String source, List<ListSelectedRow> rows,
            OperateOption option, OperationResult result) {
        String targetForm = option.getVariableValue("botp_push_target_bill_mobformid", null);
        PushArgs args = new PushArgs();
        args.setSourceEntityNumber(source);
        args.setTargetEntityNumber(targetForm == null ? declaring.getPushTarget(operateKey) : FormMeta.get(targetForm).getEntityType().getName());
        args.setRuleId(declaring.getPushRule(operateKey));
        args.getSelectedRows().addAll(rows);
        ConvertOperationResult converted = ConvertServiceHelper.push(args);
        result.setSuccess(converted.isSuccess());
        result.setMessage(converted.getMessage());
        if (converted.isSuccess()) {
            DynamicObject data = converted.getTargetDataObjects().get(0);
            BillShowParameter parameter = new BillShowParameter();
            parameter.setFormId(targetForm == null ? data.getDataEntityType().getName() : targetForm);
            getShownForms().add(FormView.openOn(parameter, this, data, false));
        }
    }

    /**
     * Saves a record as save, submit, unsubmit or audit do (bill status A, B, A, C); a bill saved without
     * a number gets the next one of its entity's coding rule: <ENTITY>-<sequence>. Returns its pk.
     */
    public static Object saveAs(String operateKey, DynamicObject data) {
        if (data.getDataEntityType().getProperty("billstatus") != null) {
            data.set("billstatus", "save".equals(operateKey) || "unsubmit".equals(operateKey) ? "A" : "audit".equals(operateKey) ? "C" : "B");
        }
        if (data.getDataEntityType().getProperty("billno") != null && (data.getString("billno") == null || data.getString("billno").isEmpty())) {
            data.set("billno", CodeRuleServiceHelper.getNumber(data.getDataEntityType().getName(), data, null));
        }
        return Store.save(data);
    }

    /** Runs an operation with option variables that its plugins read (FormOperate.getOption). */
    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        pendingOption = option;
        try {
            return invokeOperation(operateKey);
        } finally {
            pendingOption = null;
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        if (type == FormViewPluginProxy.class) {
            return (T) new FormViewPluginProxy(plugins);
        }
        if (type == IDataModel.class) {
            return (T) model;
        }
        return type == IPageCache.class ? (T) pageCache : type == IFormController.class ? (T) this : null;
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return pageId == null ? null : OPEN.get(pageId);
    }

    @Override
    public IFormView getParentViewNoPlugin() {
        return parent;
    }

    @Override
    public void updateView(String key, int rowIndex) {
    }

    @Override
    public void sendFormAction(IFormView view) {
    }

    @Override
    public void updateView(String key, int rowIndex, int parentRowIndex) {
    }

    /** The enable state of a field in one row is kept as the control state "enable:<row>". */
    @Override
    public void setEnable(Boolean enable, int rowIndex, String... keys) {
        for (String key : keys) {
            setControlState(key, "enable:" + rowIndex, enable);
        }
    }

    @Override
    public void addClientCallBack(String name) {
        clientCallBacks.add(name);
    }

    /** The client callbacks queued and not yet delivered; delivering takes them. */
    public List<String> takeClientCallBacks() {
        List<String> names = new ArrayList<>(clientCallBacks);
        clientCallBacks.clear();
        return names;
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    /** The view closes; as on the platform, its opener's plugin named in its CloseCallBack gets closedCallBack with the data it returned. */
    @Override
    public void close() {
        CloseCallBack callBack = parameter.getCloseCallBack();
        if (OPEN.remove(getPageId()) == null || callBack == null || parent == null) {
            return;
        }
        IFormPlugin plugin = parent.getPlugin(callBack.getControllerClassName());
        if (plugin != null) {
            plugin.closedCallBack(new ClosedCallBackEvent(parent, callBack.getActionId(), returnData));
        }
    }

    @Override
    public Object getActionResult() {
        List<Object> actions = new ArrayList<>(notifications);
        actions.addAll(messages);
        return actions;
    }

    public Object getReturnData() {
        return returnData;
    }

    public void setControlState(String key, String name, Object value) {
        states.computeIfAbsent(key.toLowerCase(), k -> new HashMap<>()).put(name, value);
    }

    /** A control state (visible, enable, comboitems, ...) as last set, or null. */
    public Object getControlState(String key, String name) {
        Map<String, Object> s = states.get(key.toLowerCase());
        return s == null ? null : s.get(name);
    }

    /** Notifications as {kind, text}: kind is tip, error or success. */
    public List<String[]> getNotifications() {
        return notifications;
    }

    /** The urls the view opened on the client. */
    public List<String> getOpenedUrls() {
        return openedUrls;
    }

    /** Messages as {text, MessageTypes or MessageBoxOptions, ConfirmCallBackListener or null[, custom value]}. */
    public List<Object[]> getMessages() {
        return messages;
    }

    public List<FormView> getShownForms() {
        return shown;
    }
}
