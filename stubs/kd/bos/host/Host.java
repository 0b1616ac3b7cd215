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

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.PageCache;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillModel;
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
        PageCache.reset();
    }

    public static FormView page(String pageId) {
        return pageId == null ? null : PAGES.get(pageId);
    }

    /** A user action is one request: no open form's model keeps the init state of the action before. */
    public static synchronized void newRequest() {
        for (FormView v : OPENED) {
            ((AbstractFormDataModel) v.getModel()).newRequest();
        }
    }

    /** The open form that has the focus: the last opened that is not closed (a form shown in a container of its
     * parent is part of the parent's page). */
    public static synchronized FormView current() {
        for (int i = OPENED.size() - 1; i >= 0; i--) {
            if (!OPENED.get(i).isClosed()
                && OPENED.get(i).getFormShowParameter().getOpenStyle().getShowType() != kd.bos.form.ShowType.InContainer) {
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
        FormView v = create(p);
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(p);
        v.fire(pl -> pl.preOpenForm(pre));
        v.open();
        return v;
    }

    /** Creates a form's view and plug-ins, and fires initialize and registerListener. */
    private static FormView create(FormShowParameter p) {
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
        return v;
    }

    /** Imports source rows (field → value; a reference as {"number": ...}, {"id": ...} or FIELD_id; an entry as a
     * list of rows) into new records of a bill or base data: initImportData, then per row the new data, its values,
     * afterImportData and save. Returns the results of the saves. */
    public static List<OperationResult> importData(String number, List<Map<String, Object>> sourceRows) {
        BillShowParameter p = "basedata".equals(Meta.form(number).kind) ? new BaseShowParameter() : new BillShowParameter();
        p.setFormId(number);
        BillView v = (BillView) create(p);
        ((BillModel) v.getModel()).setFromImport(true);
        InitImportDataEventArgs init = new InitImportDataEventArgs(v, sourceRows);
        v.fire(pl -> pl.initImportData(init));
        List<OperationResult> results = new ArrayList<>();
        for (Map<String, Object> row : sourceRows) {
            results.add(v.importRow(row));
        }
        v.close();
        return results;
    }

    /** A plug-in showed a form: a form of the project's metadata opens as a child; any other is only recorded. */
    public static void show(FormView parent, FormShowParameter p) {
        p.setParentPageId(parent.getPageId());
        if (p.getParentFormId() == null) {
            p.setParentFormId(parent.getFormId());
        }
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

    /** The control of a key: the class the metadata names (a short name in kd.bos.form.control, .container or
     * .field), else a list's grid or filter container, an entry's grid or the edit of the field's type. */
    public static Control createControl(FormView view, String key) {
        Object spec = view.getForm().controls.get(key);
        if (spec instanceof com.alibaba.fastjson.JSONObject) {
            spec = ((com.alibaba.fastjson.JSONObject) spec).getString("type");
        }
        String cls = spec == null ? null : spec.toString();
        IDataEntityProperty p = view.getForm().type.findProperty(key);
        if (cls != null) {
            cls = cls.contains(".") ? cls : controlClass(cls);
        } else if (view instanceof ListView) {
            cls = "billlistap".equals(key) ? "kd.bos.list.BillList" : "filtercontainerap".equals(key) ? "kd.bos.filter.FilterContainer" : null;
        } else if (view.getForm().type.getAllEntities().containsKey(key)) {
            cls = "kd.bos.form.control.EntryGrid";
        } else if (p != null) {
            cls = "kd.bos.form.field." + (p instanceof BasedataProp || p instanceof MulBasedataProp ? "BasedataEdit"
                : p instanceof MulComboProp ? "MulComboEdit" : p instanceof ComboProp ? "ComboEdit"
                : p instanceof AmountProp ? "AmountEdit" : p instanceof DecimalProp ? "DecimalEdit"
                : p instanceof TextProp ? "TextEdit" : "FieldEdit");
        }
        try {
            return cls == null ? new Control() : (Control) Class.forName(cls).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("控件类不存在: " + cls, e);
        }
    }

    private static String controlClass(String shortName) {
        for (String pkg : new String[] {"kd.bos.form.control.", "kd.bos.form.container.", "kd.bos.form.field."}) {
            try {
                return Class.forName(pkg + shortName).getName();
            } catch (ClassNotFoundException e) {
                continue;
            }
        }
        throw new IllegalStateException("控件类不存在: " + shortName);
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
