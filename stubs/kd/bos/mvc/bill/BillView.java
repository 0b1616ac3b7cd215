// Stand-in for the Kingdee Cosmic platform: an open bill or base-data card: new (its main org the current org, its
// entries' default rows), or loaded by its key; save, submit, audit, unaudit, delete and refresh (a reload, bound
// again) act on the store, copy makes a new bill of it; imported rows become new records.
package kd.bos.mvc.bill;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Meta;
import kd.bos.host.Orm;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

public class BillView extends FormView {
    public BillView(Meta.Form form, FormShowParameter parameter) {
        super(form, parameter, new BillModel(form.type));
    }

    private Object pkId() {
        return parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
    }

    @Override
    public void open() {
        EventObject e = new EventObject(this);
        Object pk = pkId();
        if (pk != null && kd.bos.host.Values.toLong(pk) != 0L) {
            ((BillModel) model).load(pk);
            if (parameter.getStatus() == OperationStatus.ADDNEW) {
                parameter.setStatus(OperationStatus.EDIT);
            }
            if (parameter instanceof BillShowParameter && ((BillShowParameter) parameter).getBillStatus() == BillOperationStatus.ADDNEW) {
                ((BillShowParameter) parameter).setBillStatus(BillOperationStatus.EDIT);
            }
            fire(p -> p.afterLoadData(e));
        } else {
            model.setDataEntity(newData());
            addDefaultRows(model.getDataEntity());
            BizDataEventArgs create = new BizDataEventArgs();
            fire(p -> p.createNewData(create));
            // the new data is still being initialised: values set here fire no propertyChanged
            model.beginInit();
            fire(p -> p.afterCreateNewData(e));
            model.endInit();
        }
        model.setDataChanged(false);
        bindData(e);
    }

    /** New data of the form: its main org is the current org, as the platform presets it. */
    private DynamicObject newData() {
        DynamicObject o = new DynamicObject(form.type);
        if (form.type.getMainOrg() != null && form.type.getProperty(form.type.getMainOrg()) != null) {
            o.set(form.type.getMainOrg(), kd.bos.context.RequestContext.get().getOrgId());
        }
        return o;
    }

    /** A new bill's entries start with the rows their metadata's "defaultRows" asks for. */
    private void addDefaultRows(DynamicObject o) {
        com.alibaba.fastjson.JSONObject entries = form.raw.getJSONObject("entries");
        for (String entry : entries == null ? java.util.Collections.<String>emptySet() : entries.keySet()) {
            for (int i = entries.getJSONObject(entry).getIntValue("defaultRows"); i > 0; i--) {
                o.getDynamicObjectCollection(entry).addNew();
            }
        }
    }

    /** Imports one source row into new data of the form, then saves it. */
    public OperationResult importRow(Map<String, Object> source) {
        EventObject e = new EventObject(this);
        model.setDataEntity(newData());
        BizDataEventArgs create = new BizDataEventArgs();
        fire(p -> p.createNewData(create));
        fire(p -> p.afterCreateNewData(e));
        model.beginInit();
        fill(model.getDataEntity(), source);
        model.endInit();
        fire(p -> p.afterImportData(new ImportDataEventArgs(this)));
        return invokeOperation("save");
    }

    @SuppressWarnings("unchecked")
    private static void fill(DynamicObject o, Map<String, Object> source) {
        for (Map.Entry<String, Object> en : source.entrySet()) {
            String key = en.getKey();
            Object value = en.getValue();
            IDataEntityProperty p = o.getDynamicObjectType().getProperties().get(key);
            if (p instanceof EntryProp && value instanceof List) {
                for (Object row : (List<Object>) value) {
                    fill(o.getDynamicObjectCollection(key).addNew(), (Map<String, Object>) row);
                }
            } else if (p instanceof BasedataProp && value instanceof Map) {
                Map<String, Object> ref = (Map<String, Object>) value;
                Object id = ref.get("id");
                if (id == null && ref.get("number") != null) {
                    List<Object> ids = Orm.ids(Meta.type(((BasedataProp) p).getBaseEntityId()),
                        new QFilter[] {new QFilter("number", "=", ref.get("number"))}, null, 1);
                    id = ids.isEmpty() ? null : ids.get(0);
                }
                o.set(key, id);
            } else if (p instanceof FieldProp || p == null && key.endsWith("_id") && o.containsProperty(key.substring(0, key.length() - 3))) {
                o.set(key, value);
            }
        }
    }

    @Override
    protected void perform(String operateKey, OperateOption option, OperationResult result) {
        DynamicObject data = model.getDataEntity();
        // a bill's status is billstatus, a base data's status
        String statusField = data.containsProperty("billstatus") ? "billstatus" : "basedata".equals(form.kind) && data.containsProperty("status") ? "status" : null;
        com.alibaba.fastjson.JSONObject ops = form.raw.getJSONObject("ops");
        // This stub performs operations by writing straight to the store, while the platform runs
        // them through its operation service, with its validators and operation plug-ins.
        switch (ops != null && ops.containsKey(operateKey) ? ops.getString(operateKey) : operateKey) {
            case "save":
                break;
            case "submit":
                setStatus(data, statusField, "B");
                break;
            case "audit":
                setStatus(data, statusField, "C");
                break;
            case "unaudit":
            case "unsubmit":
                setStatus(data, statusField, "A");
                break;
            case "delete":
                Orm.delete(form.type, data.getPkValue());
                result.getSuccessPkIds().add(data.getPkValue());
                return;
            case "copy":
                DynamicObject copy = (DynamicObject) kd.bos.dataentity.utils.OrmUtils.clone(data, form.type, true, true);
                setStatus(copy, statusField, "A");
                model.setDataEntity(copy);
                parameter.setStatus(OperationStatus.ADDNEW);
                EventObject e = new EventObject(this);
                fire(p -> p.afterCopyData(e));
                bindData(e);
                return;
            case "refresh":
                if (data.isFromDatabase()) {
                    model.setDataEntity(Orm.load(form.type, data.getPkValue()));
                    // the reloaded data fires afterLoadData, then is bound again
                    EventObject loaded = new EventObject(this);
                    fire(p -> p.afterLoadData(loaded));
                    bindData(loaded);
                }
                return;
            default:
                super.perform(operateKey, option, result);
                return;
        }
        Orm.save(data);
        data.setFromDatabase(true);
        parameter.setStatus(OperationStatus.EDIT);
        model.setDataChanged(false);
        result.getSuccessPkIds().add(data.getPkValue());
    }

    private static void setStatus(DynamicObject data, String statusField, String status) {
        if (statusField != null) {
            data.set(statusField, status);
        }
    }
}
