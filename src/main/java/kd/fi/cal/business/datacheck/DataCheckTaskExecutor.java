/*
 * Each check item names an entity and a condition string. The condition is parsed with QFilter.of
 * and narrowed by the scope where the entity has the field. The matching ids are then counted. All
 * result rows are saved in one call after the loop.
 */
package kd.fi.cal.business.datacheck;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 执行稽核：每个检查项在稽核范围内查出符合其异常条件的数据，结果（异常条数，通过 A / 异常 B）记入 cal_datacheck_result
 * 并按检查项的顺序返回
 */
public class DataCheckTaskExecutor {

    public List<DynamicObject> commitSync(DataCheckTask task, DataCheckParam param) {
        List<DynamicObject> results = new ArrayList<>(16);
        for (DynamicObject item : task.getCheckItems()) {
            String entity = item.getString("checkentity");
            MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
            QFilter filter = QFilter.of(item.getString("condition"));
            // Scope conditions are added only when the list is non-empty and the check entity
            // declares a calorg or costaccount property, so entities without those fields are
            // checked across all their data.
            if (!param.getCalOrgIds().isEmpty() && type.findProperty("calorg") != null) {
                filter.and("calorg", "in", param.getCalOrgIds());
            }
            if (!param.getCostAccountIds().isEmpty() && type.findProperty("costaccount") != null) {
                filter.and("costaccount", "in", param.getCostAccountIds());
            }
            int count = QueryServiceHelper.query(entity, "id", filter.toArray()).size();
            DynamicObject result = BusinessDataServiceHelper.newDynamicObject("cal_datacheck_result");
            result.set("plan", task.getPlanId());
            result.set("plantype", task.getPlanType());
            result.set("checktask", task.getTaskId());
            result.set("checkitem", item);
            result.set("checktime", TimeServiceHelper.now());
            result.set("exceptioncount", count);
            // Example: 0 matching rows gives status A; 3 gives exceptioncount 3 and status B.
            result.set("status", count == 0 ? "A" : "B");
            results.add(result);
        }
        SaveServiceHelper.save(results.toArray(new DynamicObject[0]));
        return results;
    }
}
