// Stand-in for the Kingdee Cosmic platform: hands jobs to the scheduler; here the job's task runs at once in this
// JVM with the job's parameters and the current request context, recorded as a sch_task row (status BEGIN while it
// runs, then COMPLETED or FAILED). As with the platform's scheduler, a failing task does not fail the caller: its
// error is logged.
package kd.bos.schedule.executor;

import java.util.Date;
import java.util.HashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Meta;
import kd.bos.host.Orm;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;

public class JobClient {
    /** Runs the job's task and answers the id of its sch_task row. */
    public static String dispatch(JobInfo job) {
        DynamicObject row = new DynamicObject(Meta.type("sch_task"));
        row.set("name", job.getName());
        row.set("taskclassname", job.getTaskClassname());
        row.set("status", "BEGIN");
        row.set("runtime", new Date());
        Orm.save(row);
        String id = String.valueOf(row.getPkValue());
        job.setId(id);
        try {
            AbstractTask task = (AbstractTask) Class.forName(job.getTaskClassname()).getDeclaredConstructor().newInstance();
            task.taskId = id;
            task.execute(RequestContext.get(), job.getParams() == null ? new HashMap<>() : job.getParams());
            row.set("status", "COMPLETED");
        } catch (Exception e) {
            LogFactory.getLog(JobClient.class).error("job " + id + " (" + job.getName() + ") failed", e);
            row.set("status", "FAILED");
        }
        Orm.save(row);
        return id;
    }
}
