/*
 * Carries one check run: the task id and check items given at construction, plus a plan id and
 * plan type set afterwards. DataCheckTaskExecutor copies all four onto each result row.
 */
package kd.fi.cal.business.datacheck;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 一次稽核：稽核任务启用的检查项，及发起它的方案
 */
public class DataCheckTask {

    private final long taskId;
    private final List<DynamicObject> checkItems;
    /**
     * Stays 0, and planType stays null, unless the setters are called before execution.
     */
    private long planId;
    private String planType;

    public DataCheckTask(long taskId, List<DynamicObject> checkItems) {
        this.taskId = taskId;
        this.checkItems = checkItems;
    }

    public long getTaskId() {
        return taskId;
    }

    /** 检查项（cal_datacheck_item：number、name、checkentity、condition） */
    public List<DynamicObject> getCheckItems() {
        return checkItems;
    }

    public long getPlanId() {
        return planId;
    }

    public void setPlanId(long planId) {
        this.planId = planId;
    }

    public String getPlanType() {
        return planType;
    }

    public void setPlanType(String planType) {
        this.planType = planType;
    }
}
