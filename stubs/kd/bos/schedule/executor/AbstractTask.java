// Stand-in for the Kingdee Cosmic platform: the base of schedule tasks; the scheduler (JobClient, or the start)
// calls execute. taskId is the id of the task's sch_task row when JobClient runs it.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {
    protected String taskId;

    public abstract void execute(RequestContext requestContext, Map<String, Object> map) throws KDException;
}
