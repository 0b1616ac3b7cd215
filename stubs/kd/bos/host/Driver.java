// Stand-in for the Kingdee Cosmic platform's client (the start). It plays a script of user actions (one a line,
// '#' starts a comment) on forms opened from the project's metadata, and offers the same actions to tests:
//   sql FILE | open FORM [k=v ...] | list FORM [k=v ...] | task CLASS [k=v ...] | set FIELD VALUE [ROW]
//   (k:=JSON gives a typed parameter, e.g. a Long)
//   addrow ENTRY | select ROW[,ROW...] [ENTRY [FIELD]] | click KEY | op KEY | answer Yes|No | close [JSON] | show
//   query SQL | filter FIELD VALUE... | f7 FIELD [ROW] | link FIELD ROW | progress KEY | tab KEY PAGE
//   custom KEY JSON | import FORM JSON
package kd.bos.host;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;

public class Driver {
    private static final Pattern WORD = Pattern.compile("\"([^\"]*)\"|(\\S+)");
    private Path base = Paths.get(".");

    /** A new run: an empty store, no open forms, an empty application cache, the default user and org. */
    public Driver() {
        Store.reset();
        Host.reset();
        kd.bos.entity.cache.AppCache.reset();
        RequestContext.set(new RequestContext());
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("usage: Driver SCRIPT");
            System.exit(2);
        }
        Driver d = new Driver();
        Path script = Paths.get(args[0]);
        d.base = script.toAbsolutePath().getParent();
        d.run(new String(Files.readAllBytes(script), StandardCharsets.UTF_8));
    }

    /** Plays a script; what "show" and "query" print goes to standard output. */
    public void run(String script) {
        for (String line : script.split("\\r?\\n")) {
            String text = line.trim();
            if (text.isEmpty() || text.startsWith("#")) {
                continue;
            }
            System.out.println("> " + text);
            String out;
            try {
                out = perform(text);
            } catch (RuntimeException e) {
                out = "error: " + e.getMessage() + "\n"; // the client shows a plug-in's exception as an error message
            }
            kd.bos.threads.ThreadPools.awaitAll(); // the client waits for the background work an action started
            if (out != null) {
                System.out.print(out);
            }
        }
    }

    /** Performs one script line; returns what it prints, if anything. */
    public String perform(String line) {
        List<String> w = new ArrayList<>();
        Matcher m = WORD.matcher(line);
        while (m.find()) {
            w.add(m.group(1) != null ? m.group(1) : m.group(2));
        }
        String rest = line.trim().substring(w.get(0).length()).trim();
        switch (w.get(0)) {
            case "sql":
                sql(base.resolve(w.get(1)));
                return null;
            case "open":
                open(w.get(1), params(w));
                return null;
            case "list":
                list(w.get(1), params(w));
                return null;
            case "task":
                task(w.get(1), params(w));
                return null;
            case "set":
                set(w.get(1), w.get(2), w.size() > 3 ? Integer.parseInt(w.get(3)) : -1);
                return null;
            case "addrow":
                current().getModel().createNewEntryRow(w.get(1));
                current().updateView(w.get(1));
                return null;
            case "select":
                String[] parts = w.get(1).split(",");
                int[] rows = new int[parts.length];
                for (int i = 0; i < parts.length; i++) {
                    rows[i] = Integer.parseInt(parts[i].trim());
                }
                select(w.size() > 2 ? w.get(2) : null, w.size() > 3 ? w.get(3) : null, rows);
                return null;
            case "click":
                click(w.get(1));
                return null;
            case "op":
                current().invokeOperation(w.get(1));
                return null;
            case "answer":
                answer(MessageBoxResult.valueOf(w.get(1)));
                return null;
            case "close":
                close(rest.isEmpty() ? null : JSON.parse(rest));
                return null;
            case "filter":
                ((ListView) current()).search(w.get(1), new ArrayList<>(w.subList(2, w.size())));
                return null;
            case "f7":
                return f7Text(w.get(1), w.size() > 2 ? Integer.parseInt(w.get(2)) : -1);
            case "link":
                link(w.get(1), Integer.parseInt(w.get(2)));
                return null;
            case "progress":
                progress(w.get(1));
                return null;
            case "tab":
                ((Tab) current().getControl(w.get(1))).activateTab(w.get(2));
                return null;
            case "custom":
                FormView cv = current();
                CustomEventArgs ce = new CustomEventArgs(cv.getControl(w.get(1)), w.get(1), rest.substring(w.get(1).length()).trim());
                cv.fire(pl -> pl.customEvent(ce));
                return null;
            case "import":
                return importData(w.get(1), JSON.parseObject(rest.substring(w.get(1).length()).trim(),
                    new com.alibaba.fastjson.TypeReference<List<Map<String, Object>>>() { })).toString() + "\n";
            case "show":
                return show();
            case "query":
                return query(rest);
            default:
                throw new IllegalArgumentException("未知的动作: " + line);
        }
    }

    private static Map<String, Object> params(List<String> w) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (String kv : w.subList(2, w.size())) {
            int eq = kv.indexOf('=');
            boolean typed = eq > 0 && kv.charAt(eq - 1) == ':';
            map.put(kv.substring(0, typed ? eq - 1 : eq), typed ? JSON.parse(kv.substring(eq + 1)) : kv.substring(eq + 1));
        }
        return map;
    }

    public void sql(Path file) {
        try {
            Store.get().script(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the SQL of a resource on the class path (test data). */
    public void sqlResource(String name) {
        try (java.io.InputStream in = Driver.class.getClassLoader().getResourceAsStream(name)) {
            java.util.Scanner s = new java.util.Scanner(in, "UTF-8").useDelimiter("\\A");
            Store.get().script(s.hasNext() ? s.next() : "");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public FormView open(String form, Map<String, Object> params) {
        FormShowParameter p;
        String kind = Meta.form(form).kind;
        if (params.containsKey("pkid") || Meta.form(form).isBillOrBasedata()) {
            BillShowParameter b = "basedata".equals(kind) ? new BaseShowParameter() : new BillShowParameter();
            b.setPkId(params.containsKey("pkid") ? Values.toLong(params.remove("pkid")) : null);
            p = b;
        } else {
            p = new FormShowParameter();
        }
        p.setFormId(form);
        p.setCustomParams(params);
        return Host.open(p);
    }

    public ListView list(String form, Map<String, Object> params) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(form);
        p.setCustomParams(params);
        return (ListView) Host.open(p);
    }

    public void task(String className, Map<String, Object> params) {
        try {
            AbstractTask t = (AbstractTask) Class.forName(className).getDeclaredConstructor().newInstance();
            t.execute(RequestContext.get(), params);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The client polls a started progress bar, once the background work started so far has ended. */
    public void progress(String key) {
        kd.bos.threads.ThreadPools.awaitAll();
        ((ProgressBar) current().getControl(key)).poll();
    }

    /** The form the next action acts on; the action is a new request (see Host.newRequest). */
    public FormView current() {
        Host.newRequest();
        return Host.current();
    }

    /** Sets a field as the user would type it (a reference by its id; an entry cell's row becomes the current row):
     * the client posts the text (beforeFieldPostBack may cancel it), then the model takes the value. */
    public void set(String field, String value, int row) {
        FormView v = current();
        IDataEntityProperty p = v.getModel().getProperty(field);
        BeforeFieldPostBackEvent post = new BeforeFieldPostBackEvent(v.getControl(field), field, value, row);
        v.fire(pl -> pl.beforeFieldPostBack(post));
        if (post.isCancel()) {
            return;
        }
        Object val = "null".equals(value) ? null
            : p instanceof DynamicComplexProperty ? (Object) Values.toRef((DynamicComplexProperty) p, value)
            : p instanceof MulBasedataProp ? java.util.Arrays.stream(value.split(",")).map(id -> Values.convert(id,
                Meta.type(((MulBasedataProp) p).getBaseEntityId()).getPrimaryKey().getPropertyType())).toArray()
            : Values.convert(value, p.getPropertyType());
        if (row < 0) {
            v.getModel().setValue(field, val);
        } else {
            v.getModel().setEntryCurrentRowIndex(entryOf(v, field), row);
            v.getModel().setValue(field, val, row);
        }
    }

    /** Selects list rows, or rows of an entry (the first entry when none is named). */
    public void select(String entry, int... rows) {
        select(entry, null, rows);
    }

    /** Selects list rows, or clicks rows of an entry at a field's cell (null: at none), which keeps the focus. */
    public void select(String entry, String field, int... rows) {
        FormView v = current();
        if (v instanceof ListView) {
            ((ListView) v).select(rows);
            return;
        }
        String key = entry != null ? entry : v.getForm().type.getAllEntities().keySet().stream().skip(1).findFirst().orElse(null);
        ((EntryGrid) v.getControl(key)).clickRows(field, rows);
    }

    /** The entry that holds a field, or null for a header field. */
    private static String entryOf(FormView v, String field) {
        for (Map.Entry<String, EntityType> en : v.getForm().type.getAllEntities().entrySet()) {
            if (en.getValue() != v.getForm().type && en.getValue().getProperty(field) != null) {
                return en.getKey();
            }
        }
        return null;
    }

    /** Opens the F7 of a base-data field (at an entry row), or of a list's filter column: the filters its list gets,
     * or null when a plug-in cancelled it. */
    public List<QFilter> f7(String field, int row) {
        FormView v = current();
        if (v instanceof ListView) {
            return ((ListView) v).filterColumnF7(field);
        }
        String entry = entryOf(v, field);
        if (entry != null && row >= 0) {
            v.getModel().setEntryCurrentRowIndex(entry, row);
        }
        return ((BasedataEdit) v.getControl(field)).openF7(entry == null ? -1 : row < 0 ? v.getModel().getEntryCurrentRowIndex(entry) : row);
    }

    /** The F7's filters and the rows they select in the store, as the start prints them. */
    private String f7Text(String field, int row) {
        List<QFilter> filters = f7(field, row);
        if (filters == null) {
            return "  f7 cancelled\n";
        }
        FormView v = current();
        String ref = v instanceof ListView ? null : ((BasedataEdit) v.getControl(field)).getBaseEntityId();
        StringBuilder sb = new StringBuilder("  filters: ").append(filters).append('\n');
        if (ref != null && Meta.exists(ref)) {
            List<String> rows = new ArrayList<>();
            for (Object id : Orm.ids(Meta.type(ref), filters.toArray(new QFilter[0]), null, 0)) {
                rows.add(Host.text(Orm.load(Meta.type(ref), id)));
            }
            sb.append("  rows: ").append(rows).append('\n');
        }
        return sb.toString();
    }

    /** Clicks the link of a field's cell: a list row's (billListHyperLinkClick) or an entry row's (hyperLinkClick). */
    public void link(String field, int row) {
        FormView v = current();
        if (v instanceof ListView) {
            ((ListView) v).clickHyperLink(field, row);
        } else {
            ((EntryGrid) v.getControl(entryOf(v, field))).clickHyperLink(field, row);
        }
    }

    /** Imports source rows into new records of a bill or base data (see Host.importData). */
    public List<String> importData(String form, List<Map<String, Object>> rows) {
        List<String> out = new ArrayList<>();
        for (OperationResult r : Host.importData(form, rows)) {
            out.add(r.isSuccess() ? "saved " + r.getSuccessPkIds() : "failed " + r.getMessage() + " " + r.getAllErrorInfo());
        }
        return out;
    }

    /** Clicks a button (metadata type "Button") or a field (its click listeners), or a toolbar item (its "op" runs
     * after the item events). */
    public void click(String key) {
        FormView v = current();
        Object spec = v.getForm().controls.get(key);
        JSONObject s = spec instanceof JSONObject ? (JSONObject) spec : new JSONObject();
        String type = spec instanceof JSONObject ? s.getString("type") : spec == null ? null : spec.toString();
        Control c = v.getControl(key);
        if ("Button".equals(type) || c instanceof kd.bos.form.field.FieldEdit) {
            v.fire(p -> p.click(new EventObject(c)));
            return;
        }
        String op = s.getString("op");
        BeforeItemClickEvent before = new BeforeItemClickEvent(c, key, op);
        v.fire(p -> p.beforeItemClick(before));
        if (before.isCancel()) {
            return;
        }
        v.fire(p -> p.itemClick(new ItemClickEvent(c, key, op)));
        if (op != null) {
            v.invokeOperation(op);
        }
    }

    public void answer(MessageBoxResult result) {
        FormView v = current();
        ConfirmCallBackListener l = v.takeConfirm();
        if (l == null) {
            throw new IllegalStateException("没有待回答的确认框");
        }
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(v, l.getCallBackId(), result, v.getConfirmValue());
        for (AbstractFormPlugin p : new ArrayList<>(v.getPlugins())) {
            if (l.getPlugin() == null || l.getPlugin() == p) {
                p.confirmCallBack(e);
            }
        }
    }

    /** Closes the current child form, returning this data (or what it returned itself); else the child form shown
     * last is closed with this data; a form that showed none closes itself. */
    public void close(Object data) {
        FormView v = current();
        if (v != null && v.getFormShowParameter().getParentPageId() != null) {
            if (data != null) {
                v.returnDataToParent(data);
            }
            v.close();
            return;
        }
        List<FormShowParameter> shown = v.getShownForms();
        if (shown.isEmpty()) {
            v.close();
            return;
        }
        FormShowParameter p = shown.get(shown.size() - 1);
        Host.callBack(v, p.getCloseCallBack(), data);
    }

    public String show() {
        return current().describe();
    }

    public String query(String sql) {
        StringBuilder sb = new StringBuilder();
        for (Map<String, Object> row : Store.get().query(sql)) {
            List<String> cells = new ArrayList<>();
            row.forEach((k, val) -> cells.add(k + "=" + Host.text(Orm.read(val, Object.class))));
            sb.append("  ").append(String.join(", ", cells)).append('\n');
        }
        return sb.toString();
    }
}
