// Stand-in for the supply-chain write-off framework (mpscmm): the manual write-off form's own plug-in. On open it takes
// the write-off type of the form's write-off group (custom param wfGroupNum); the query operation loads the main and
// assist bills of the write-off type with the filters the form's IWfManualExtService plug-ins add, one row per bill
// entry row (a form field F_a/F_b, or F_a_x, takes the bill's field F, a this-time field F_cur_a the bill's F when the
// bill has no F_cur; billid_a/_b the bill's id), lets them adjust the values and fills entry_a/entry_b; the wfmanual
// operation records the write-off of the selected rows (msmod_wfrecord).
package kd.mpscmm.mscommon.writeoff.form.manual;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class WfManualPlugin extends AbstractFormPlugin {
    private static final String[] ENTRIES = {"entry_a", "entry_b"};
    private static final String[] UNVERIFY_QTY_FIELDS = {"unverifyquantity", "e_unverifyqty", "unverifyqty"};

    @Override
    public void afterCreateNewData(EventObject e) {
        DynamicObject type = QueryServiceHelper.queryOne("msmod_writeofftype", "id",
            new QFilter("group", "=", getView().getFormShowParameter().getCustomParam("wfGroupNum")).toArray());
        if (type != null) {
            getModel().setValue("writeofftype", type.get("id"));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        if ("query".equals(e.getOperateKey())) {
            query();
        } else if ("wfmanual".equals(e.getOperateKey()) && e.getOperationResult().isSuccess()) {
            record();
        }
    }

    /** The bill entities of the write-off type: the main side's, then the assist side's. */
    private List<String> billEntities() {
        DynamicObject type = BusinessDataServiceHelper.loadSingle(((DynamicObject) getModel().getValue("writeofftype")).getPkValue(), "msmod_writeofftype");
        List<String> entities = new ArrayList<>();
        for (DynamicObject row : type.getDynamicObjectCollection("writeoffbillentry")) {
            entities.add(row.getDynamicObject("writeoffbilltype").getString("number"));
        }
        return entities;
    }

    private List<IWfManualExtService> extServices() {
        List<IWfManualExtService> list = new ArrayList<>();
        for (AbstractFormPlugin p : ((kd.bos.mvc.form.FormView) getView()).getPlugins()) {
            if (p instanceof IWfManualExtService) {
                list.add((IWfManualExtService) p);
            }
        }
        return list;
    }

    private void query() {
        List<String> entities = billEntities();
        Map<String, Object> pageData = new HashMap<>();
        pageData.put("model", getModel());
        pageData.put("view", getView());
        EntityType formType = EntityMetadataCache.getDataEntityType(getView().getEntityId());
        for (int i = 0; i < ENTRIES.length; i++) {
            String entryKey = ENTRIES[i];
            String suffix = entryKey.substring(entryKey.length() - 2);
            MainEntityType billType = EntityMetadataCache.getDataEntityType(entities.get(i));
            List<QFilter> filters = new ArrayList<>();
            for (IWfManualExtService ext : extServices()) {
                ext.addBillFilter(entryKey, entities.get(i), filters, pageData);
            }
            // form field → bill field
            Map<String, IDataEntityProperty> fieldMap = new HashMap<>();
            String rowEntry = null;
            for (String field : formType.getAllEntities().get(entryKey).getFields().keySet()) {
                String name = field.endsWith("_x") ? field.substring(0, field.length() - 2) : field;
                name = name.endsWith(suffix) ? name.substring(0, name.length() - 2) : name;
                IDataEntityProperty p = billType.findProperty("billid".equals(name) ? "id" : name);
                // this-time fields start from the bill's unverified values
                p = p == null && name.endsWith("_cur") ? billType.findProperty(name.substring(0, name.length() - 4)) : p;
                if (p != null) {
                    fieldMap.put(field, p);
                    rowEntry = rowEntry == null && p.getParent() instanceof EntryType ? ((EntryType) p.getParent()).getName() : rowEntry;
                }
            }
            TableValueSetter setter = new TableValueSetter(fieldMap.keySet().toArray(new String[0]));
            Set<Object> ids = new LinkedHashSet<>();
            for (DynamicObject row : QueryServiceHelper.query(entities.get(i), "id", filters.toArray(new QFilter[0]), "id")) {
                ids.add(row.get("id"));
            }
            for (DynamicObject bill : BusinessDataServiceHelper.load(ids.toArray(), billType)) {
                for (DynamicObject row : rowEntry == null ? java.util.Collections.singletonList(bill) : bill.getDynamicObjectCollection(rowEntry)) {
                    List<Object> values = new ArrayList<>();
                    for (Map.Entry<String, IDataEntityProperty> f : fieldMap.entrySet()) {
                        Object v = (f.getValue().getParent() == billType ? bill : row).get(f.getValue().getName());
                        values.add(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
                    }
                    setter.addRow(values.toArray());
                }
            }
            for (IWfManualExtService ext : extServices()) {
                ext.dealFieldsValueByBiz(setter, entryKey);
            }
            getModel().deleteEntryData(entryKey);
            getModel().batchCreateNewEntryRow(entryKey, setter);
            getView().updateView(entryKey);
        }
    }

    private void record() {
        List<String> entities = billEntities();
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("msmod_wfrecord");
        record.set("writeofftype", getModel().getValue("writeofftype"));
        record.set("org", getModel().getValue("org"));
        for (int i = 0; i < ENTRIES.length; i++) {
            String suffix = ENTRIES[i].substring(ENTRIES[i].length() - 2);
            for (int row : ((EntryGrid) getControl(ENTRIES[i])).getSelectRows()) {
                DynamicObject line = record.getDynamicObjectCollection("entry").addNew();
                line.set("billtype", entities.get(i));
                line.set("billid", getModel().getValue("billid" + suffix, row));
                // the this-time quantity of the bill's own unverified quantity field
                for (String qty : UNVERIFY_QTY_FIELDS) {
                    if (EntityMetadataCache.getDataEntityType(entities.get(i)).findProperty(qty) != null) {
                        line.set("qty", getModel().getValue(qty + "_cur" + suffix, row));
                    }
                }
            }
        }
        SaveServiceHelper.save(new DynamicObject[] {record});
    }
}
