// Stand-in for the Kingdee Cosmic platform: reads the project's metadata files (src/main/resources/metadata/NUMBER.json)
// and builds the entity types, form kinds and plug-in lists from them.
package kd.bos.host;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.*;

public final class Meta {
    /** A form as its metadata file describes it. */
    public static final class Form {
        public String number;
        public String kind;
        public String name;
        public MainEntityType type;
        public List<String> plugins = new ArrayList<>();
        public List<String> listPlugins = new ArrayList<>();
        public List<String> listFilters = new ArrayList<>();
        public JSONObject controls = new JSONObject();
        public JSONObject raw;

        public boolean isBillOrBasedata() {
            return "bill".equals(kind) || "basedata".equals(kind);
        }
    }

    private static final Map<String, Form> FORMS = new ConcurrentHashMap<>();

    private Meta() {
    }

    public static boolean exists(String number) {
        return Meta.class.getClassLoader().getResource("metadata/" + number + ".json") != null;
    }

    public static Form form(String number) {
        Form f = FORMS.get(number);
        if (f == null) {
            f = load(number);
            FORMS.put(number, f);
        }
        return f;
    }

    public static MainEntityType type(String number) {
        return form(number).type;
    }

    /** Numbers of every metadata file. */
    public static List<String> numbers() {
        List<String> list = new ArrayList<>();
        URL url = Meta.class.getClassLoader().getResource("metadata");
        if (url != null && "file".equals(url.getProtocol())) {
            File[] files = new File(url.getPath()).listFiles();
            for (File file : files == null ? new File[0] : files) {
                if (file.getName().endsWith(".json")) {
                    list.add(file.getName().substring(0, file.getName().length() - 5));
                }
            }
        }
        Collections.sort(list);
        return list;
    }

    private static Form load(String number) {
        JSONObject j;
        try (InputStream in = Meta.class.getClassLoader().getResourceAsStream("metadata/" + number + ".json")) {
            if (in == null) {
                throw new IllegalArgumentException("没有元数据: " + number);
            }
            j = JSON.parseObject(new String(readAll(in), StandardCharsets.UTF_8));
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        Form f = new Form();
        f.raw = j;
        f.number = number;
        f.kind = j.getString("kind");
        f.name = j.getString("name");
        f.plugins = strings(j.getJSONArray("plugins"));
        f.listPlugins = strings(j.getJSONArray("listPlugins"));
        f.listFilters = strings(j.getJSONArray("listFilters"));
        if (j.getJSONObject("controls") != null) {
            f.controls = j.getJSONObject("controls");
        }
        MainEntityType t = "basedata".equals(f.kind) ? new BasedataEntityType(number) : new MainEntityType(number);
        t.setDisplayName(f.name);
        t.setMainOrg(j.getString("mainOrg"));
        t.setAlias(j.getString("table"));
        // "pk" names the key column where it is not fid (an entity over another entity's entry table)
        build(t, j, j.getString("pk") != null ? j.getString("pk") : "fid", null);
        f.type = t;
        return f;
    }

    private static void build(EntityType t, JSONObject j, String pkColumn, String parentColumn) {
        // "pkType": "text" keys the entity by text (e.g. bos_entityobject, keyed by the entity number)
        DynamicProperty pk = "text".equals(j.getString("pkType")) ? new TextProp() : new PKFieldProp();
        pk.setName("id");
        pk.setAlias(pkColumn);
        t.addProperty(pk);
        t.setPrimaryKey(pk);
        t.setParentColumn(parentColumn);
        if (parentColumn != null) {
            IntegerProp seq = new IntegerProp();
            seq.setName("seq");
            seq.setAlias("fseq");
            t.addProperty(seq);
        }
        JSONObject fields = j.getJSONObject("fields");
        if (fields != null) {
            for (String name : fields.keySet()) {
                Object spec = fields.get(name);
                JSONObject s = spec instanceof JSONObject ? (JSONObject) spec : new JSONObject();
                if (!(spec instanceof JSONObject)) {
                    s.put("type", spec);
                }
                t.addProperty(field(t, name, s));
            }
        }
        JSONObject entries = j.getJSONObject("entries");
        if (entries != null) {
            for (String name : entries.keySet()) {
                JSONObject e = entries.getJSONObject(name);
                EntryType et = new EntryType(name);
                et.setAlias(e.getString("table") != null ? e.getString("table") : t.getAlias() + "_" + name);
                et.setParent(t);
                boolean sub = parentColumn != null;
                build(et, e, e.getString("pk") != null ? e.getString("pk") : sub ? "fdetailid" : "fentryid",
                    e.getString("parentColumn") != null ? e.getString("parentColumn") : pkColumn);
                EntryProp p = new EntryProp();
                p.setName(name);
                p.setItemType(et);
                t.addProperty(p);
            }
        }
    }

    private static DynamicProperty field(EntityType t, String name, JSONObject s) {
        String type = s.getString("type");
        DynamicProperty p;
        String column = "f" + name;
        switch (type) {
            case "text":
                p = new TextProp();
                break;
            case "long":
                p = new LongProp();
                break;
            case "integer":
                p = new IntegerProp();
                break;
            case "decimal":
                p = new DecimalProp();
                break;
            case "amount":
                p = new AmountProp();
                break;
            case "qty":
                p = new QtyProp();
                break;
            case "boolean":
                p = new BooleanProp();
                break;
            case "date":
                p = new DateTimeProp();
                break;
            case "combo":
            case "mulcombo":
            case "billstatus":
                ComboProp c = "combo".equals(type) ? new ComboProp() : "mulcombo".equals(type) ? new MulComboProp() : new BillStatusProp();
                JSONObject items = s.getJSONObject("items");
                if (items != null) {
                    for (String v : items.keySet()) {
                        c.getComboItems().add(new ValueMapItem("", v, new LocaleString(items.getString(v))));
                    }
                }
                p = c;
                break;
            case "basedata":
            case "org":
            case "user":
                BasedataProp b = "org".equals(type) ? new OrgProp() : "user".equals(type) ? new UserProp() : new BasedataProp();
                b.setBaseEntityId(s.getString("ref") != null ? s.getString("ref") : "org".equals(type) ? "bos_org" : "bos_user");
                column = column + "id";
                p = b;
                break;
            case "mulbasedata":
                MulBasedataProp m = new MulBasedataProp();
                m.setBaseEntityId(s.getString("ref"));
                EntryType item = new EntryType(name);
                item.setAlias(s.getString("table") != null ? s.getString("table") : t.getAlias() + "_" + name);
                PKFieldProp pk = new PKFieldProp();
                pk.setName("pkid");
                pk.setAlias("fpkid");
                item.addProperty(pk);
                item.setPrimaryKey(pk);
                item.setParentColumn("fid");
                BasedataProp base = new BasedataProp();
                base.setName("fbasedataid");
                base.setAlias("fbasedataid");
                base.setBaseEntityId(s.getString("ref"));
                item.addProperty(base);
                m.setItemType(item);
                p = m;
                column = item.getAlias(); // a multi-select field's alias is its table, as the platform answers it
                break;
            default:
                throw new IllegalArgumentException("未知的字段类型: " + type + " (" + name + ")");
        }
        p.setName(name);
        if (s.containsKey("default")) {
            p.setDefaultValue(Values.convert(s.get("default"), p.getPropertyType()));
        }
        p.setAlias(s.containsKey("column") ? s.getString("column") : column);
        p.setDisplayName(new LocaleString(s.getString("name") != null ? s.getString("name") : name));
        return p;
    }

    private static List<String> strings(JSONArray a) {
        List<String> list = new ArrayList<>();
        if (a != null) {
            for (Object o : a) {
                list.add(o.toString());
            }
        }
        return list;
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
