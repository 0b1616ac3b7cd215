// Stand-in for the Kingdee Cosmic platform: the host that opens forms from their metadata, creates the plug-ins
// the metadata lists, fires their opening events, keeps the open pages and hands child forms' results back.
package kd.bos.host;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

public final class Host {
    private static final Map<String, FormView> PAGES = new ConcurrentHashMap<>();
    private static final List<FormView> OPENED = new ArrayList<>();

    private Host() {
    }

    /** Forgets every open page (a new run). */
    public static synchronized void reset() {
        PAGES.clear();
        OPENED.clear();
    }

    public static FormView page(String pageId) {
        return pageId == null ? null : PAGES.get(pageId);
    }

    /** The open form that has the focus: the last opened that is not closed. */
    public static synchronized FormView current() {
        for (int i = OPENED.size() - 1; i >= 0; i--) {
            if (!OPENED.get(i).isClosed()) {
                return OPENED.get(i);
            }
        }
        return null;
    }

    /** The form number a show parameter opens. */
    public static String formOf(FormShowParameter p) {
        if (p instanceof ListShowParameter && ((ListShowParameter) p).getBillFormId() != null) {
            return ((ListShowParameter) p).getBillFormId();
        }
        return p.getFormId();
    }

    /** Opens a form: creates its view and plug-ins, then fires the opening events in the platform's order. */
    public static FormView open(FormShowParameter p) {
        if (p.getPageId() == null) {
            p.setPageId(UUID.randomUUID().toString().replace("-", ""));
        }
        Meta.Form f = Meta.form(formOf(p));
        FormView v;
        List<String> names;
        if (p instanceof ListShowParameter) {
            v = new ListView(f, p);
            names = f.listPlugins;
        } else if (f.isBillOrBasedata()) {
            v = new BillView(f, p);
            names = f.plugins;
        } else {
            v = new FormView(f, p);
            names = f.plugins;
        }
        for (String name : names) {
            try {
                AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(name).getDeclaredConstructor().newInstance();
                plugin.setView(v);
                v.getPlugins().add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("插件无法创建: " + name, e);
            }
        }
        PAGES.put(p.getPageId(), v);
        synchronized (Host.class) {
            OPENED.add(v);
        }
        v.fire(AbstractFormPlugin::initialize);
        v.fire(pl -> pl.registerListener(new EventObject(v)));
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(p);
        v.fire(pl -> pl.preOpenForm(pre));
        if (pre.isCancel()) {
            v.showErrorNotification(pre.getCancelMessage() == null ? "" : pre.getCancelMessage());
            v.close();
            return v;
        }
        v.open();
        return v;
    }

    /** A plug-in showed a form: a form of the project's metadata opens as a child; any other is only recorded. */
    public static void show(FormView parent, FormShowParameter p) {
        p.setParentPageId(parent.getPageId());
        Map<String, Object> params = com.alibaba.fastjson.JSON.parseObject(com.alibaba.fastjson.JSON.toJSONString(p.getCustomParams()));
        p.getCustomParams().clear();
        p.setCustomParams(params);
        if (Meta.exists(formOf(p))) {
            open(p);
        }
    }

    /** A child form closed: its parent's plug-in named by the close callback gets the returned data. */
    public static void closed(FormView child) {
        FormView parent = page(child.getFormShowParameter().getParentPageId());
        if (parent != null) {
            callBack(parent, child.getFormShowParameter().getCloseCallBack(), child.getReturnData());
        }
    }

    public static void callBack(FormView parent, CloseCallBack cb, Object data) {
        if (cb == null) {
            return;
        }
        for (AbstractFormPlugin p : new ArrayList<>(parent.getPlugins())) {
            if (cb.getPlugin() == p || cb.getPlugin() == null && p.getClass().getName().equals(cb.getClassName())) {
                p.closedCallBack(new ClosedCallBackEvent(parent, cb.getActionId(), data));
            }
        }
    }

    /** The control of a key: the class the metadata names, else the edit of the field's type. */
    public static Control createControl(FormView view, String key) {
        Object spec = view.getForm().controls.get(key);
        String cls;
        if (spec instanceof com.alibaba.fastjson.JSONObject) {
            spec = ((com.alibaba.fastjson.JSONObject) spec).getString("type");
            cls = spec == null ? null : spec.toString().contains(".") ? spec.toString() : "kd.bos.form.control." + spec;
        } else if (spec != null) {
            cls = spec.toString().contains(".") ? spec.toString() : "kd.bos.form.control." + spec;
        } else if (view.getForm().type.getAllEntities().containsKey(key)) {
            cls = "kd.bos.form.control.EntryGrid";
        } else {
            IDataEntityProperty p = view.getForm().type.findProperty(key);
            cls = p instanceof BasedataProp ? "kd.bos.form.field.BasedataEdit"
                : p instanceof ComboProp ? "kd.bos.form.field.ComboEdit" : p != null ? "kd.bos.form.field.FieldEdit" : null;
        }
        try {
            return cls == null ? new Control() : (Control) Class.forName(cls).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            return new Control();
        }
    }

    /** A value as the start prints it. */
    public static String text(Object v) {
        if (v == null) {
            return "";
        }
        if (v instanceof DynamicObject) {
            DynamicObject o = (DynamicObject) v;
            return o.containsProperty("number") ? o.getPkValue() + "/" + o.getString("number") : String.valueOf(o.getPkValue());
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).stripTrailingZeros().toPlainString();
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v).replace(" 00:00:00", "");
        }
        if (v instanceof Collection) {
            List<String> parts = new ArrayList<>();
            for (Object o : (Collection<?>) v) {
                parts.add(text(o));
            }
            return parts.toString();
        }
        return v.toString();
    }
}
