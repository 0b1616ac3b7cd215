// Stand-in for the Kingdee Cosmic platform: an open form. It keeps the control states, page cache, messages,
// confirms and forms shown, fires the plug-ins' events (kd.bos.host.Host opens it), and runs operations (an entry's
// "newentry" and "deleteentry" act on the model; save, submit, audit... act on the store in a bill's view; an
// operation plug-in the metadata names under "opPlugins" runs on the form's data).
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.PageCache;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.Submit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.Host;
import kd.bos.host.Meta;
import kd.bos.list.ListShowParameter;
import kd.bos.report.ReportShowParameter;

public class FormView implements IFormView {
    protected final Meta.Form form;
    protected final FormShowParameter parameter;
    protected final AbstractFormDataModel model;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final IPageCache pageCache;
    private final Map<String, Control> controls = new LinkedHashMap<>();
    /** Control states by key: "visible", "enable", "enable[row]", "lock", and what the controls keep (items, ...). */
    private final Map<String, Map<String, Object>> states = new LinkedHashMap<>();
    private final List<String> messages = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private ConfirmCallBackListener confirm;
    private String confirmValue;
    private boolean binding;
    private Object returnData;
    private boolean closed;
    private String title;

    public FormView(Meta.Form form, FormShowParameter parameter) {
        this(form, parameter, new AbstractFormDataModel(form.type));
    }

    protected FormView(Meta.Form form, FormShowParameter parameter, AbstractFormDataModel model) {
        this.form = form;
        this.parameter = parameter;
        this.pageCache = new PageCache(parameter.getPageId());
        this.model = model;
        this.title = form.name;
        model.setListener(new IDataModelChangeListener() {
            @Override
            public void propertyChanged(PropertyChangedArgs e) {
                fire(p -> p.propertyChanged(e));
            }

            @Override
            public void afterAddRow(AfterAddRowEventArgs e) {
                fire(p -> p.afterAddRow(e));
            }

            @Override
            public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
                fire(p -> p.beforeDeleteRow(e));
            }
        });
    }

    public Meta.Form getForm() {
        return form;
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    /** Calls each plug-in in its order in the metadata. */
    public void fire(Consumer<AbstractFormPlugin> event) {
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            event.accept(p);
        }
    }

    public String getPageId() {
        return parameter.getPageId();
    }

    public String getEntityId() {
        return form.number;
    }

    public String getFormId() {
        return form.number;
    }

    public IDataModel getModel() {
        return model;
    }

    public IPageCache getPageCache() {
        return pageCache;
    }

    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    public IFormView getParentView() {
        return Host.page(parameter.getParentPageId());
    }

    public IFormView getView(String pageId) {
        return Host.page(pageId);
    }

    public IFormView getViewNoPlugin(String pageId) {
        return Host.page(pageId);
    }

    @SuppressWarnings("unchecked")
    public <T> T getControl(String key) {
        Control c = controls.get(key);
        if (c == null) {
            c = Host.createControl(this, key);
            c.setKey(key);
            c.setView(this);
            controls.put(key, c);
        }
        return (T) c;
    }

    public Control getRootControl() {
        Control root = new FormRoot();
        root.setKey(form.number);
        root.setView(this);
        return root;
    }

    /** The client's side of the view: control states it keeps, control methods it is asked to run. */
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        // Whatever type is asked for, this stub answers with a client view proxy, while the
        // platform returns a service of the requested type.
        return (T) new IClientViewProxy() {
            public Object getViewState(String key) {
                return getState(key, "data");
            }

            // Only the method's name is kept, under the "invoked" state; the arguments are
            // dropped, whereas the platform has the client run the control's method with them.
            public void invokeControlMethod(String key, String method, Object... args) {
                setState(key, "invoked", method);
            }
        };
    }

    private void state(String state, Object value, String... keys) {
        for (String key : keys) {
            setState(key, state, value);
        }
    }

    public void setState(String key, String state, Object value) {
        states.computeIfAbsent(key, k -> new LinkedHashMap<>()).put(state, value);
    }

    /** The state a control was last set to, or null when no plug-in set it. */
    @SuppressWarnings("unchecked")
    public <T> T getState(String key, String state) {
        Map<String, Object> s = states.get(key);
        return s == null ? null : (T) s.get(state);
    }

    public void setVisible(Boolean visible, String... keys) {
        state("visible", visible, keys);
    }

    public void setEnable(Boolean enable, String... keys) {
        state("enable", enable, keys);
    }

    public void setEnable(Boolean enable, int row, String... keys) {
        state("enable[" + row + "]", enable, keys);
    }

    public void setFormTitle(LocaleString title) {
        this.title = title.toString();
    }

    /** The client's metadata of a control (size, layout...), kept in the view. */
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        setState(key, "metadata", metadata);
    }

    /** The client gets the data again: the entry grids bind their rows. */
    public void updateView() {
        for (Control c : new ArrayList<>(controls.values())) {
            bind(c);
        }
    }

    public void updateView(String key) {
        bind(controls.get(key));
    }

    private void bind(Control c) {
        if (c instanceof EntryGrid && !binding) {
            binding = true;
            try {
                ((EntryGrid) c).bindData();
            } finally {
                binding = false;
            }
        }
    }

    /**
     * This overload does nothing in this stub, whereas the platform sends the given row's current
     * values to the client.
     */
    public void updateView(String key, int row) {
    }

    public List<String> getMessages() {
        return messages;
    }

    public void showTipNotification(String msg) {
        messages.add("tip: " + msg);
    }

    /**
     * The delay argument is dropped here, so the tip is only recorded; the platform uses it for
     * how long the tip stays on screen.
     */
    public void showTipNotification(String msg, int delay) {
        showTipNotification(msg);
    }

    public void showErrorNotification(String msg) {
        messages.add("error: " + msg);
    }

    public void showSuccessNotification(String msg) {
        messages.add("success: " + msg);
    }

    public void showMessage(String msg) {
        messages.add("message: " + msg);
    }

    /**
     * The message type is ignored and only the text is recorded; the platform shows a box of that
     * type.
     */
    public void showMessage(String msg, String detail, MessageTypes type) {
        showMessage(detail == null || detail.isEmpty() ? msg : msg + " " + detail);
    }

    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(msg, null, options, ConfirmTypes.Default, listener, null, null);
    }

    public void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener) {
        showConfirm(msg, null, options, types, listener, null, null);
    }

    /**
     * Here the detail, box options, confirm type and button names are dropped, keeping only the
     * text, the listener and the custom value; the platform shows a box built from all of them.
     */
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes types,
            ConfirmCallBackListener listener, Map<Integer, String> buttonNames, String customValue) {
        messages.add("confirm: " + msg);
        confirm = listener;
        confirmValue = customValue;
    }

    public ConfirmCallBackListener takeConfirm() {
        ConfirmCallBackListener c = confirm;
        confirm = null;
        return c;
    }

    /** The custom value of the confirm box last shown. */
    public String getConfirmValue() {
        return confirmValue;
    }

    public void showOperationResult(OperationResult result) {
        messages.add((result.isSuccess() ? "success: " : "error: ") + (result.getMessage() == null ? "" : result.getMessage())
            + (result.getAllErrorInfo().isEmpty() ? "" : " " + result.getAllErrorInfo()));
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
        Host.show(this, parameter);
    }

    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    /**
     * A cancelled operation here returns a failed result with no message, and no validators or
     * operation services run; the platform runs the operation's validation and services between
     * beforeDoOperation and afterDoOperation.
     */
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        FormOperate op = "save".equals(operateKey) ? new Save(option)
            : "submit".equals(operateKey) ? new Submit(option) : new FormOperate(operateKey, option);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op);
        fire(p -> p.beforeDoOperation(before));
        OperationResult result = new OperationResult();
        if (before.isCancel()) {
            result.setSuccess(false);
            return result;
        }
        try {
            perform(operateKey, op.getOption(), result);
        } catch (RuntimeException e) {
            result.setSuccess(false);
            result.setMessage(e.getMessage());
            showErrorNotification(e.getMessage());
        }
        fire(p -> p.afterDoOperation(new AfterDoOperationEventArgs(op, operateKey, result)));
        return result;
    }

    /** What the operation does: an entry's row operations act on the first entry (deleteentry: the first whose
     * grid has selected rows); a plain form has no others. */
    protected void perform(String operateKey, OperateOption option, OperationResult result) {
        com.alibaba.fastjson.JSONObject opPlugins = form.raw == null ? null : form.raw.getJSONObject("opPlugins");
        if (opPlugins != null && opPlugins.containsKey(operateKey)) {
            try {
                kd.bos.entity.plugin.AbstractOperationServicePlugIn p = (kd.bos.entity.plugin.AbstractOperationServicePlugIn)
                    Class.forName(opPlugins.getString(operateKey)).getDeclaredConstructor().newInstance();
                p.beginOperationTransaction(new kd.bos.entity.plugin.args.BeginOperationTransactionArgs(operateKey,
                    new kd.bos.dataentity.entity.DynamicObject[] {model.getDataEntity()}));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("操作插件无法创建: " + opPlugins.getString(operateKey), e);
            }
            return;
        }
        List<String> entries = new ArrayList<>(form.type.getAllEntities().keySet());
        entries.remove(form.number);
        if (entries.isEmpty()) {
            return;
        }
        if ("newentry".equals(operateKey)) {
            model.createNewEntryRow(entries.get(0));
        } else if ("deleteentry".equals(operateKey)) {
            for (String entry : entries) {
                int[] rows = ((AbstractGrid) getControl(entry)).getSelectRows();
                if (rows.length > 0) {
                    model.deleteEntryRows(entry, rows);
                    ((AbstractGrid) getControl(entry)).selectRows(-1);
                    return;
                }
            }
        }
    }

    public Object getReturnData() {
        return returnData;
    }

    public void returnDataToParent(Object data) {
        this.returnData = data;
    }

    public boolean isClosed() {
        return closed;
    }

    /** Closes the form unless a plug-in's beforeClosed cancels it. */
    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent e = new BeforeClosedEvent(this);
        fire(p -> p.beforeClosed(e));
        if (!e.isCancel()) {
            closed = true;
            Host.closed(this);
        }
    }

    /**
     * This method has an empty body in the stub; the platform sends the given view's pending
     * actions to the client.
     */
    public void sendFormAction(IFormView view) {
    }

    /** Fires the events that open the form, in the platform's order. */
    public void open() {
        EventObject e = new EventObject(this);
        BizDataEventArgs create = new BizDataEventArgs();
        fire(p -> p.createNewData(create));
        // the new data is still being initialised: values set here fire no propertyChanged
        model.beginInit();
        fire(p -> p.afterCreateNewData(e));
        model.endInit();
        bindData(e);
    }

    /** Binds the data: beforeBindData, afterBindData, then the entry grids bind their rows. */
    protected void bindData(EventObject e) {
        fire(p -> p.beforeBindData(e));
        fire(p -> p.afterBindData(e));
        updateView();
    }

    /** The form's state, as the start's "show" prints it. */
    public String describe() {
        StringBuilder sb = new StringBuilder();
        sb.append("form ").append(form.number).append(" (").append(title).append(")\n");
        describeData(sb);
        if (!states.isEmpty()) {
            sb.append("controls:\n");
            states.forEach((k, v) -> {
                sb.append("  ").append(k).append(" {");
                String sep = "";
                for (Map.Entry<String, Object> en : v.entrySet()) {
                    Object val = en.getValue() instanceof int[] ? Arrays.toString((int[]) en.getValue()) : en.getValue();
                    sb.append(sep).append(en.getKey()).append('=').append(val);
                    sep = ", ";
                }
                sb.append("}\n");
            });
        }
        if (!messages.isEmpty()) {
            sb.append("messages:\n");
            messages.forEach(m -> sb.append("  ").append(m).append('\n'));
        }
        if (!shownForms.isEmpty()) {
            sb.append("forms shown:\n");
            for (FormShowParameter p : shownForms) {
                sb.append("  ").append(Host.formOf(p)).append(' ').append(p.getOpenStyle().getShowType()).append(' ')
                    .append(p.getCustomParams());
                if (p instanceof ListShowParameter) {
                    ListShowParameter lp = (ListShowParameter) p;
                    sb.append(" filters=").append(lp.getListFilterParameter().getAllFilters())
                        .append(lp.getLinkQueryPkIdCollection().isEmpty() ? "" : " pkids=" + lp.getLinkQueryPkIdCollection());
                } else if (p instanceof BillShowParameter) {
                    sb.append(" pkid=").append(((BillShowParameter) p).getPkId());
                } else if (p instanceof ReportShowParameter) {
                    sb.append(' ').append(((ReportShowParameter) p).getQueryParam());
                }
                sb.append('\n');
            }
        }
        return sb.toString();
    }

    protected void describeData(StringBuilder sb) {
        sb.append("fields:\n");
        for (IDataEntityProperty p : form.type.getProperties()) {
            String text = fieldText(p, model.getDataEntity());
            if (text != null) {
                sb.append("  ").append(p.getName()).append(" = ").append(text).append('\n');
            }
        }
        for (Map.Entry<String, kd.bos.entity.EntityType> en : form.type.getAllEntities().entrySet()) {
            if (en.getValue() == form.type) {
                continue;
            }
            sb.append("entry ").append(en.getKey()).append(":\n");
            int i = 0;
            for (kd.bos.dataentity.entity.DynamicObject row : model.getEntryEntity(en.getKey())) {
                sb.append("  [").append(i++).append("]");
                for (IDataEntityProperty p : en.getValue().getProperties()) {
                    String text = fieldText(p, row);
                    if (text != null) {
                        sb.append(' ').append(p.getName()).append('=').append(text);
                    }
                }
                sb.append('\n');
            }
        }
    }

    /** A field's shown text (a multi-select base-data field's: the records chosen), or null for an entry. */
    private static String fieldText(IDataEntityProperty p, kd.bos.dataentity.entity.DynamicObject o) {
        if (p instanceof kd.bos.entity.property.MulBasedataProp) {
            List<Object> refs = new ArrayList<>();
            for (kd.bos.dataentity.entity.DynamicObject r : o.getDynamicObjectCollection(p.getName())) {
                refs.add(r.get("fbasedataid"));
            }
            return Host.text(refs);
        }
        return p instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty ? null : Host.text(o.get(p));
    }
}
