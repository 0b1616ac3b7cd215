// Stand-in for the Kingdee Cosmic platform: runs an operation on entity objects (given as objects or as keys)
// in the store: save writes them; submit, audit and unaudit set the stored bill status (B, C, A); delete removes
// them; any other operation changes nothing and succeeds.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Meta;
import kd.bos.host.Orm;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] objectsOrPks, OperateOption option) {
        MainEntityType t = Meta.type(entityNumber);
        OperationResult result = new OperationResult();
        String status = "submit".equals(operationKey) ? "B" : "audit".equals(operationKey) ? "C" : "unaudit".equals(operationKey) ? "A" : null;
        for (Object item : objectsOrPks) {
            DynamicObject given = item instanceof DynamicObject ? (DynamicObject) item : null;
            Object pk = given != null ? given.getPkValue() : item;
            if ("save".equals(operationKey) && given != null) {
                Orm.save(given);
                pk = given.getPkValue();
            } else if ("save".equals(operationKey) || status != null || "delete".equals(operationKey)) {
                DynamicObject stored = Orm.load(t, pk);
                if (stored == null) {
                    result.setSuccess(false);
                    result.setMessage("数据不存在或已被删除: " + entityNumber + " " + pk);
                    continue;
                }
                if ("delete".equals(operationKey)) {
                    Orm.delete(t, pk);
                } else if (status != null && stored.containsProperty("billstatus")) {
                    stored.set("billstatus", status);
                    Orm.save(stored);
                    if (given != null && given.containsProperty("billstatus")) {
                        given.set("billstatus", status);
                    }
                }
            }
            result.getSuccessPkIds().add(pk);
        }
        return result;
    }
}
