/*
 * Loads a check task and keeps, in entry order, the check item of every enabled entry that has
 * one. These are wrapped with the task id in a DataCheckTask whose plan id and plan type are left
 * unset.
 */
package kd.fi.cal.business.datacheck;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 按稽核任务（cal_datacheck_task）创建稽核：取任务分录中启用的检查项
 */
public class DataCheckTaskFactory {

    public static DataCheckTask createDataCheckTask(Long checkTaskId) {
        DynamicObject checkTask = BusinessDataServiceHelper.loadSingle(checkTaskId, "cal_datacheck_task");
        List<DynamicObject> checkItems = new ArrayList<>(16);
        for (DynamicObject entry : checkTask.getDynamicObjectCollection("entryentity")) {
            if (entry.getBoolean("entryenable") && entry.getDynamicObject("checkitem") != null) {
                checkItems.add(entry.getDynamicObject("checkitem"));
            }
        }
        return new DataCheckTask(checkTaskId, checkItems);
    }
}
