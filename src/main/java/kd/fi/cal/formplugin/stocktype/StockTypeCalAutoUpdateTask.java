/*
 * Runs a one-off stock type refresh for every enabled cost account: it builds an update helper
 * with no organization, material or element filter, with estimates and day-end periods included,
 * dispatches the batch jobs, and then switches its own schedule plan off.
 */
package kd.fi.cal.formplugin.stocktype;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class StockTypeCalAutoUpdateTask extends AbstractTask {
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // Null filter sets mean all organizations, materials and elements. The timestamp suffix
        // gives each run its own cache key prefix, so runs don't read each other's cached material
        // data.
        StockTypeUpdateHelper helper = new StockTypeUpdateHelper(null,null,null,true,true,"StockTypeUpdateMainTask"+ TimeServiceHelper.now().getTime());
        helper.dispatchBatchTask();

        //执行后禁用本调度计划
        disableUpdateTask();
    }


    /**
     * Looks up the schedule plan by its number, sets its status to "0" and saves it. If no plan
     * has that number, nothing happens.
     */
    private static void disableUpdateTask() {
        QFilter fs =  new QFilter("number", "=", "StockTypeCalAutoUpdateTask");
        DynamicObject info = BusinessDataServiceHelper.loadSingle("sch_schedule", "id,status", fs.toArray());
        if (info != null) {
            info.set("status", "0");
            SaveServiceHelper.save(new DynamicObject[]{info});
        }
    }
}
