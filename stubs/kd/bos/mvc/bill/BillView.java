// Stand-in for the Kingdee Cosmic platform: an open bill or base-data card: new, or loaded by its key; save,
// submit, audit, unaudit, delete and refresh act on the store.
package kd.bos.mvc.bill;

import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Meta;
import kd.bos.host.Orm;
import kd.bos.mvc.form.FormView;

public class BillView extends FormView implements IBillView {
    public BillView(Meta.Form form, FormShowParameter parameter) {
        super(form, parameter);
    }

    private Object pkId() {
        return parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
    }

    @Override
    public void open() {
        EventObject e = new EventObject(this);
        Object pk = pkId();
        if (pk != null && kd.bos.host.Values.toLong(pk) != 0L) {
            model.setDataEntity(Orm.load(form.type, pk));
            if (parameter.getStatus() == OperationStatus.ADDNEW) {
                parameter.setStatus(OperationStatus.EDIT);
            }
            fire(p -> p.afterLoadData(e));
        } else {
            model.setDataEntity(new DynamicObject(form.type));
            fire(p -> p.afterCreateNewData(e));
        }
        model.setDataChanged(false);
        fire(p -> p.beforeBindData(e));
        fire(p -> p.afterBindData(e));
    }

    @Override
    protected void perform(String operateKey, OperateOption option, OperationResult result) {
        DynamicObject data = model.getDataEntity();
        boolean hasStatus = data.containsProperty("billstatus");
        switch (operateKey) {
            case "save":
                break;
            case "submit":
                setStatus(data, hasStatus, "B");
                break;
            case "audit":
                setStatus(data, hasStatus, "C");
                break;
            case "unaudit":
            case "unsubmit":
                setStatus(data, hasStatus, "A");
                break;
            case "delete":
                Orm.delete(form.type, data.getPkValue());
                result.getSuccessPkIds().add(data.getPkValue());
                return;
            case "refresh":
                if (data.isFromDatabase()) {
                    model.setDataEntity(Orm.load(form.type, data.getPkValue()));
                }
                return;
            default:
                return;
        }
        Orm.save(data);
        data.setFromDatabase(true);
        parameter.setStatus(OperationStatus.EDIT);
        model.setDataChanged(false);
        result.getSuccessPkIds().add(data.getPkValue());
    }

    private static void setStatus(DynamicObject data, boolean hasStatus, String status) {
        if (hasStatus) {
            data.set("billstatus", status);
        }
    }
}
