// Stand-in for the Kingdee Cosmic platform: an open list of a bill or base data: its filter container, the
// filters its plug-ins set, the rows those select in the store (through its data provider), its columns (the
// metadata's "listColumns", formatted by packageData), the selected rows and link clicks.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.ComboProp;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterColumnSetFilterEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerInitEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.ListColumnCompareTypesSetEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.host.Host;
import kd.bos.host.Meta;
import kd.bos.host.Orm;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

public class ListView extends FormView implements IListView {
    private final List<FilterColumn> commonFilterColumns = new ArrayList<>();
    private final List<FilterColumn> schemeFilterColumns = new ArrayList<>();
    private final List<IListColumn> columns = new ArrayList<>();
    private final Map<String, List<ValueMapItem>> columnItems = new LinkedHashMap<>();
    private final List<Object> rows = new ArrayList<>();
    private final List<Object> entryRows = new ArrayList<>();
    private final List<Map<String, Object>> cells = new ArrayList<>();
    private final List<Integer> selected = new ArrayList<>();
    private ListDataProvider provider = new ListDataProvider();
    private int focus = -1;

    public ListView(Meta.Form form, FormShowParameter parameter) {
        super(form, parameter);
        for (String name : form.listFilters) {
            commonFilterColumns.add(new CommonFilterColumn(name));
        }
        for (Object name : form.raw.getJSONArray("schemeFilters") == null ? new ArrayList<>() : form.raw.getJSONArray("schemeFilters")) {
            SchemeFilterColumn c = new SchemeFilterColumn(name.toString());
            for (ValueMapItem item : comboItems(name.toString())) {
                c.getComboItems().add(new ComboItem(item.getName(), item.getValue()));
            }
            schemeFilterColumns.add(c);
        }
        for (Object key : form.raw.getJSONArray("listColumns") == null ? new ArrayList<>() : form.raw.getJSONArray("listColumns")) {
            columns.add(new ListColumn(key.toString()));
        }
    }

    private List<ValueMapItem> comboItems(String field) {
        IDataEntityProperty p = form.type.findProperty(field);
        return p instanceof ComboProp ? new ArrayList<>(((ComboProp) p).getComboItems()) : new ArrayList<>();
    }

    private void fireList(java.util.function.Consumer<AbstractListPlugin> event) {
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                event.accept((AbstractListPlugin) p);
            }
        });
    }

    public String getBillFormId() {
        return form.number;
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return commonFilterColumns;
    }

    public List<FilterColumn> getSchemeFilterColumns() {
        return schemeFilterColumns;
    }

    @Override
    public void open() {
        EventObject e = new EventObject(this);
        fire(p -> p.afterCreateNewData(e));
        fire(p -> p.beforeBindData(e));
        FilterContainerInitArgs init = new FilterContainerInitArgs(this, new FilterContainerInitEvent(commonFilterColumns, schemeFilterColumns));
        fireList(p -> p.filterContainerInit(init));
        fireList(p -> p.beforeCreateListColumns(new BeforeCreateListColumnsArgs(this, columns)));
        for (IListColumn c : columns) {
            List<ValueMapItem> items = comboItems(c.getListFieldKey());
            if (!items.isEmpty()) {
                ListColumnCompareTypesSetEvent set = new ListColumnCompareTypesSetEvent(this, c.getListFieldKey(), items);
                fireList(p -> p.listColumnCompareTypesSet(set));
                columnItems.put(c.getListFieldKey(), set.getComboItems());
            }
        }
        BeforeCreateListDataProviderArgs dp = new BeforeCreateListDataProviderArgs(this);
        fireList(p -> p.beforeCreateListDataProvider(dp));
        if (dp.getListDataProvider() != null) {
            provider = dp.getListDataProvider();
        }
        fire(p -> p.afterBindData(e));
        refresh();
    }

    /** The filters of the filter container's values: a reference column filters by the ids chosen. */
    private List<QFilter> columnFilters() {
        List<QFilter> list = new ArrayList<>();
        for (FilterColumn c : commonFilterColumns) {
            if (c.getDefaultValues().isEmpty()) {
                continue;
            }
            String name = c.getFieldName();
            int dot = name.lastIndexOf('.');
            IDataEntityProperty head = dot > 0 ? form.type.findProperty(name.substring(0, dot)) : null;
            String prop = head instanceof DynamicComplexProperty ? name.substring(0, dot) : name;
            List<Object> values = new ArrayList<>(c.getDefaultValues());
            list.add(new QFilter(prop, "in", values));
        }
        return list;
    }

    /** Runs the list's query again: preset filters, linked keys, filter container values, then the plug-ins'
     * setFilter; the data provider reads the rows, packageData formats the columns' cells. */
    public void refresh() {
        List<QFilter> filters = new ArrayList<>();
        if (parameter instanceof ListShowParameter) {
            ListShowParameter lp = (ListShowParameter) parameter;
            filters.addAll(lp.getListFilterParameter().getAllFilters());
            if (!lp.getLinkQueryPkIdCollection().isEmpty()) {
                filters.add(new QFilter("id", "in", new ArrayList<>(lp.getLinkQueryPkIdCollection())));
            }
        }
        filters.addAll(columnFilters());
        SetFilterEvent e = new SetFilterEvent(this, null, filters);
        fireList(p -> p.setFilter(e));
        List<QFilter> all = new ArrayList<>(e.getQFilters());
        all.addAll(e.getCustomQFilters());
        all.removeIf(f -> f == null);
        provider.setEntityType(form.type);
        provider.setQFilters(all);
        provider.setOrderByExpr(e.getOrderBy());
        List<ListField> fields = new ArrayList<>();
        for (IListColumn c : columns) {
            fields.add(new ListField(c.getListFieldKey()));
        }
        provider.setListFields(fields);
        provider.setEntryKey(form.raw.getString("listEntry"));
        rows.clear();
        cells.clear();
        // Start 0 and limit 0 read every matching row in one pass, so this stub shows all rows on
        // a single page, while the platform's list loads them a page at a time.
        List<DynamicObject> data = provider.getData(0, 0);
        entryRows.clear();
        for (int i = 0; i < data.size(); i++) {
            rows.add(data.get(i).getPkValue());
            entryRows.add(i < provider.getEntryPkIds().size() ? provider.getEntryPkIds().get(i) : null);
            cells.add(format(data.get(i), entryRows.get(i)));
        }
        selected.clear();
        focus = -1;
    }

    /** The shown text of each visible column of a row (an entry field's from the row's entry row), as packageData
     * leaves it. */
    private Map<String, Object> format(DynamicObject row, Object entryPk) {
        DynamicObject entryRow = null;
        if (entryPk != null) {
            for (DynamicObject er : row.getDynamicObjectCollection(form.raw.getString("listEntry"))) {
                if (entryPk.equals(er.getPkValue())) {
                    entryRow = er;
                }
            }
        }
        Map<String, Object> map = new LinkedHashMap<>();
        for (IListColumn c : columns) {
            if (c.getVisible() == 0) {
                continue;
            }
            String key = c.getListFieldKey();
            PackageDataEvent e = new PackageDataEvent(new AbstractColumnDesc(key) { }, row,
                row.getDynamicObjectType().getProperties().containsKey(key) || key.contains(".") ? row.get(key)
                : entryRow != null && entryRow.containsProperty(key) ? entryRow.get(key) : null);
            fireList(p -> p.packageData(e));
            map.put(key, e.getFormatValue());
        }
        return map;
    }

    public List<Object> getRows() {
        return rows;
    }

    /** The shown cells of the rows (column key → text), for the metadata's "listColumns". */
    public List<Map<String, Object>> getCells() {
        return cells;
    }

    /** The items a combo column's filter offers, as listColumnCompareTypesSet left them. */
    public List<ValueMapItem> getColumnItems(String key) {
        return columnItems.get(key);
    }

    /** Selects list rows by their index; the first has the focus. */
    public void select(int... indexes) {
        selected.clear();
        for (int i : indexes) {
            selected.add(i);
        }
        focus = indexes.length > 0 ? indexes[0] : -1;
    }

    public int[] getSelectedIndexes() {
        return selected.stream().mapToInt(Integer::intValue).toArray();
    }

    public Object getFocusRowPkId() {
        return focus >= 0 && focus < rows.size() ? rows.get(focus) : null;
    }

    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection c = new ListSelectedRowCollection();
        for (int i : selected) {
            c.add(new ListSelectedRow(rows.get(i), entryRows.get(i)));
        }
        return c;
    }

    /** Every row the list shows. */
    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        ListSelectedRowCollection c = new ListSelectedRowCollection();
        for (int i = 0; i < rows.size(); i++) {
            c.add(new ListSelectedRow(rows.get(i), entryRows.get(i)));
        }
        return c;
    }

    public void clearSelection() {
        selected.clear();
        focus = -1;
    }

    /** The user clicks the link of a row's cell: billListHyperLinkClick, then (unless cancelled) the row's bill opens. */
    public void clickHyperLink(String fieldName, int row) {
        select(row);
        HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(getControl("billlistap"), fieldName, row));
        fireList(p -> p.billListHyperLinkClick(args));
        if (!args.isCancel()) {
            BillShowParameter bp = new BillShowParameter();
            bp.setFormId(form.number);
            bp.setPkId(rows.get(row));
            // The clicked row's bill always opens in view status in this stub; the options a
            // plug-in would set for that bill on the platform are not applied.
            bp.setBillStatus(BillOperationStatus.VIEW);
            showForm(bp);
        }
    }

    /** The user opens a filter column's F7: the filters the plug-ins give it (filterColumnSetFilter, then
     * filterContainerBeforeF7Select and the filter container's listeners). */
    public List<QFilter> filterColumnF7(String fieldName) {
        Map<String, List<Object>> values = new LinkedHashMap<>();
        for (FilterColumn c : commonFilterColumns) {
            values.put(c.getFieldName(), new ArrayList<>(c.getDefaultValues()));
        }
        SetFilterEvent e = new FilterColumnSetFilterEvent(this, fieldName, new ArrayList<>(), values);
        fireList(p -> p.filterColumnSetFilter(e));
        BeforeFilterF7SelectEvent f7 = new BeforeFilterF7SelectEvent(this, fieldName);
        fireList(p -> p.filterContainerBeforeF7Select(f7));
        ((FilterContainer) getControl("filtercontainerap")).fireBeforeF7Select(f7);
        List<QFilter> all = new ArrayList<>(e.getQFilters());
        all.addAll(e.getCustomQFilters());
        all.addAll(f7.getQfilters());
        all.addAll(f7.getCustomQFilters());
        all.removeIf(f -> f == null);
        return all;
    }

    /** The user sets a filter column's values and searches. */
    public void search(String fieldName, List<Object> values) {
        Map<String, List<Object>> current = new LinkedHashMap<>();
        List<Object> names = new ArrayList<>();
        names.add(fieldName);
        current.put("FieldName", names);
        current.put("Value", values);
        for (FilterColumn c : commonFilterColumns) {
            if (c.getFieldName().equals(fieldName)) {
                c.setDefaultValues(values);
            }
        }
        FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(this, current);
        fireList(p -> p.filterContainerSearchClick(args));
        refresh();
    }

    @Override
    protected void perform(String operateKey, OperateOption option, OperationResult result) {
        if ("refresh".equals(operateKey)) {
            refresh();
            return;
        }
        // Submit, audit, unsubmit and unaudit only write a status letter straight into
        // "billstatus", and delete removes the record outright; the platform runs the operation's
        // validators and operation plug-ins first and can fail row by row. Operations not matched
        // here succeed with no keys, and the option argument is ignored.
        String status = "submit".equals(operateKey) ? "B" : "audit".equals(operateKey) ? "C"
            : "unaudit".equals(operateKey) || "unsubmit".equals(operateKey) ? "A" : null;
        for (Object pk : getSelectedRows().getPrimaryKeyValues()) {
            if ("delete".equals(operateKey)) {
                Orm.delete(form.type, pk);
            } else if (status != null) {
                DynamicObject o = Orm.load(form.type, pk);
                o.set("billstatus", status);
                Orm.save(o);
            } else {
                continue;
            }
            result.getSuccessPkIds().add(pk);
        }
        if ("delete".equals(operateKey)) {
            refresh();
        }
    }

    @Override
    protected void describeData(StringBuilder sb) {
        sb.append("filters:\n");
        for (FilterColumn c : commonFilterColumns) {
            sb.append("  ").append(c.getFieldName()).append(" = ").append(c.getDefaultValues()).append('\n');
        }
        sb.append("rows:\n");
        String label = form.type.getProperty("billno") != null ? "billno" : form.type.getProperty("number") != null ? "number" : null;
        for (int i = 0; i < rows.size(); i++) {
            sb.append("  [").append(i).append("] ").append(Host.text(rows.get(i)));
            if (label != null) {
                sb.append(' ').append(Host.text(Orm.load(form.type, rows.get(i)).get(label)));
            }
            cells.get(i).forEach((k, v) -> sb.append(' ').append(k).append('=').append(Host.text(v)));
            sb.append(selected.contains(i) ? " (selected)" : "").append('\n');
        }
    }
}
