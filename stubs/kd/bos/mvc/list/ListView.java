// Stand-in for the Kingdee Cosmic platform: an open list of a bill or base data: its filter container, the
// filters its plug-ins set, the rows those select in the store, and the selected rows.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerInitEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.host.Host;
import kd.bos.host.Meta;
import kd.bos.host.Orm;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

public class ListView extends FormView implements IListView {
    private final List<FilterColumn> commonFilterColumns = new ArrayList<>();
    private final List<Object> rows = new ArrayList<>();
    private final List<Integer> selected = new ArrayList<>();

    public ListView(Meta.Form form, FormShowParameter parameter) {
        super(form, parameter);
        for (String name : form.listFilters) {
            commonFilterColumns.add(new CommonFilterColumn(name));
        }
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

    @Override
    public void open() {
        EventObject e = new EventObject(this);
        fire(p -> p.afterCreateNewData(e));
        fire(p -> p.beforeBindData(e));
        FilterContainerInitArgs init = new FilterContainerInitArgs(this, new FilterContainerInitEvent(commonFilterColumns, new ArrayList<>()));
        fireList(p -> p.filterContainerInit(init));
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

    /** Runs the list's query again: preset filters, filter container values, then the plug-ins' setFilter. */
    public void refresh() {
        List<QFilter> filters = new ArrayList<>();
        if (parameter instanceof ListShowParameter) {
            filters.addAll(((ListShowParameter) parameter).getListFilterParameter().getQFilters());
        }
        filters.addAll(columnFilters());
        SetFilterEvent e = new SetFilterEvent(this, null, filters);
        fireList(p -> p.setFilter(e));
        List<QFilter> all = new ArrayList<>(e.getQFilters());
        all.addAll(e.getCustomQFilters());
        rows.clear();
        rows.addAll(Orm.ids(form.type, all.toArray(new QFilter[0]), e.getOrderBy(), 0));
        selected.clear();
    }

    public List<Object> getRows() {
        return rows;
    }

    /** Selects list rows by their index. */
    public void select(int... indexes) {
        selected.clear();
        for (int i : indexes) {
            selected.add(i);
        }
    }

    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection c = new ListSelectedRowCollection();
        for (int i : selected) {
            c.add(new ListSelectedRow(rows.get(i)));
        }
        return c;
    }

    /** The filters the plug-ins give the F7 of a filter column. */
    public List<QFilter> filterColumnF7(String fieldName) {
        SetFilterEvent e = new SetFilterEvent(this, fieldName, new ArrayList<>());
        fireList(p -> p.filterColumnSetFilter(e));
        List<QFilter> all = new ArrayList<>(e.getQFilters());
        all.addAll(e.getCustomQFilters());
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
            sb.append(selected.contains(i) ? " (selected)" : "").append('\n');
        }
    }
}
