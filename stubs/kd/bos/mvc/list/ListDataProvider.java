// Stand-in for the Kingdee Cosmic platform: reads a list's rows from the store: the records its filters select,
// in its order, loaded whole (references and dotted paths read lazily); a list of an entry (the metadata's
// "listEntry") has a row per entry row, with the entry row's key.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListField;
import kd.bos.host.Orm;
import kd.bos.orm.query.QFilter;

public class ListDataProvider {
    private MainEntityType entityType;
    private List<QFilter> qFilters = new ArrayList<>();
    private String orderByExpr;
    private List<ListField> listFields = new ArrayList<>();
    private String entryKey;
    private final List<Object> entryPkIds = new ArrayList<>();

    public void setEntityType(MainEntityType entityType) {
        this.entityType = entityType;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    public void setOrderByExpr(String orderByExpr) {
        this.orderByExpr = orderByExpr;
    }

    /**
     * The list fields are stored here but never read: getData loads each record whole, whereas the
     * platform's provider selects only the list's fields.
     */
    public void setListFields(List<ListField> listFields) {
        this.listFields = listFields;
    }

    /** Whether selecting all rows takes their keys only. */
    public boolean isOnlyPK4SelectedAllRows() {
        return false;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    /** The entry rows' keys of the rows last read (null for a list of whole records). */
    public List<Object> getEntryPkIds() {
        return entryPkIds;
    }

    /** The rows from start, at most limit of them (limit 0 or less: all). */
    public DynamicObjectCollection getData(int start, int limit) {
        QFilter[] filters = qFilters.toArray(new QFilter[0]);
        List<Object> ids = new ArrayList<>();
        List<Object> entryIds = new ArrayList<>();
        if (entryKey == null) {
            ids.addAll(Orm.ids(entityType, filters, orderByExpr, 0));
        } else {
            String order = orderByExpr == null || orderByExpr.isEmpty() ? "id," + entryKey + ".seq" : orderByExpr;
            for (DynamicObject r : Orm.query(entityType, "id," + entryKey + ".id", filters, order, 0)) {
                ids.add(r.get("id"));
                entryIds.add(r.get(entryKey + ".id"));
            }
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(entityType, null);
        entryPkIds.clear();
        for (int i = start; i < ids.size() && (limit <= 0 || i < start + limit); i++) {
            rows.add(Orm.load(entityType, ids.get(i)));
            entryPkIds.add(entryKey == null ? null : entryIds.get(i));
        }
        return rows;
    }
}
