// Stand-in for the Kingdee Cosmic platform: an open form. It keeps the control states, page cache, messages,
// confirms and forms shown, fires the plug-ins' events (kd.bos.host.Host opens it), and runs operations.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.PageCache;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.Host;
import kd.bos.host.Meta;

public class FormView implements IFormView {
    protected final Meta.Form form;
    protected final FormShowParameter parameter;
    protected final AbstractFormDataModel model;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final IPageCache pageCache = new PageCache();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    /** Control states by key: "visible", "enable", "enable[row]". */
    private final Map<String, Map<String, Boolean>> states = new LinkedHashMap<>();
    private final List<String> messages = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private ConfirmCallBackListener confirm;
    private Object returnData;
    private boolean closed;
    private String title;

    public FormView(Meta.Form form, FormShowParameter parameter) {
        this.form = form;
        this.parameter = parameter;
        this.model = new AbstractFormDataModel(form.type);
        this.title = form.name;
        model.setListener(e -> fire(p -> p.propertyChanged(e)));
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

    public AbstractFormDataModel getDataModel() {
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

    private void state(String state, Boolean value, String... keys) {
        for (String key : keys) {
            states.computeIfAbsent(key, k -> new LinkedHashMap<>()).put(state, value);
        }
    }

    public Map<String, Map<String, Boolean>> getStates() {
        return states;
    }

    /** The state a control was last set to, or null when no plug-in set it. */
    public Boolean getState(String key, String state) {
        Map<String, Boolean> s = states.get(key);
        return s == null ? null : s.get(state);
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

    public String getTitle() {
        return title;
    }

    public void updateView() {
    }

    public void updateView(String key) {
    }

    public void updateView(String key, int row) {
    }

    public List<String> getMessages() {
        return messages;
    }

    public void showTipNotification(String msg) {
        messages.add("tip: " + msg);
    }

    public void showTipNotification(String msg, int delay) {
        showTipNotification(msg);
    }

    public void showErrorNotification(String msg) {
        messages.add("error: " + msg);
    }

    public void showSuccessNotification(String msg) {
        messages.add("success: " + msg);
    }

    public void showSuccessNotification(String msg, int delay) {
        showSuccessNotification(msg);
    }

    public void showMessage(String msg) {
        messages.add("message: " + msg);
    }

    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
        messages.add("confirm: " + msg);
        confirm = listener;
    }

    public ConfirmCallBackListener takeConfirm() {
        ConfirmCallBackListener c = confirm;
        confirm = null;
        return c;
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

    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        FormOperate op = new FormOperate(operateKey, this, option);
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

    /** What the operation does to the store; a plain form has none. */
    protected void perform(String operateKey, OperateOption option, OperationResult result) {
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

    public void close() {
        if (!closed) {
            closed = true;
            Host.closed(this);
        }
    }

    public void sendFormAction(IFormView view) {
    }

    /** Fires the events that open the form, in the platform's order. */
    public void open() {
        EventObject e = new EventObject(this);
        fire(p -> p.afterCreateNewData(e));
        fire(p -> p.beforeBindData(e));
        fire(p -> p.afterBindData(e));
    }

    /** The form's state, as the start's "show" prints it. */
    public String describe() {
        StringBuilder sb = new StringBuilder();
        sb.append("form ").append(form.number).append(" (").append(title).append(")\n");
        describeData(sb);
        if (!states.isEmpty()) {
            sb.append("controls:\n");
            states.forEach((k, v) -> sb.append("  ").append(k).append(' ').append(v).append('\n'));
        }
        if (!messages.isEmpty()) {
            sb.append("messages:\n");
            messages.forEach(m -> sb.append("  ").append(m).append('\n'));
        }
        if (!shownForms.isEmpty()) {
            sb.append("forms shown:\n");
            for (FormShowParameter p : shownForms) {
                sb.append("  ").append(Host.formOf(p)).append(' ').append(p.getOpenStyle().getShowType()).append(' ')
                    .append(p.getCustomParams()).append('\n');
            }
        }
        return sb.toString();
    }

    protected void describeData(StringBuilder sb) {
        sb.append("fields:\n");
        for (IDataEntityProperty p : form.type.getProperties()) {
            if (!(p instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty)) {
                sb.append("  ").append(p.getName()).append(" = ").append(Host.text(model.getDataEntity().get(p))).append('\n');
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
                    if (!(p instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty)) {
                        sb.append(' ').append(p.getName()).append('=').append(Host.text(row.get(p)));
                    }
                }
                sb.append('\n');
            }
        }
    }
}
