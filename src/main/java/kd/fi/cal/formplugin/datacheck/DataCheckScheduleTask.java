/*
 * Scheduled job that runs one data-check plan synchronously. The plan number comes from the job
 * argument number. The plan is found by that number and reloaded in full by primary key, and its
 * checktask id selects the task from DataCheckTaskFactory. The task is tagged with the plan id and
 * type, given parameters parsed from the plan and committed through
 * DataCheckTaskExecutor.commitSync.
 */
package kd.fi.cal.formplugin.datacheck;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cal.business.datacheck.DataCheckParam;
import kd.fi.cal.business.datacheck.DataCheckParamParser;
import kd.fi.cal.business.datacheck.DataCheckTask;
import kd.fi.cal.business.datacheck.DataCheckTaskExecutor;
import kd.fi.cal.business.datacheck.DataCheckTaskFactory;

public class DataCheckScheduleTask extends AbstractTask {

    @Override
    public void execute(RequestContext ctx, Map<String, Object> arg) throws KDException {
    	String planNo = (String) arg.get("number");

    	//首先是要查询到这条稽核方案的单据出来
		DynamicObject checkPlan = BusinessDataServiceHelper.loadSingle("cal_datacheck_plan", "id,checktask",
				new QFilter("number", "=", planNo).toArray());
		
		// The first query fetches only id and checktask; reloading by primary key gives the parser
		// the complete plan.
		checkPlan = BusinessDataServiceHelper.loadSingle(checkPlan.getPkValue(), "cal_datacheck_plan");
		
		Long taskId = checkPlan.getDynamicObject("checktask").getLong("id");
		DataCheckTask task = DataCheckTaskFactory.createDataCheckTask(taskId);
		
		//稽核方案信息
		task.setPlanId(checkPlan.getLong("id"));
		task.setPlanType("cal_datacheck_plan");
		DataCheckParam param = DataCheckParamParser.parse(checkPlan);
		//开始提交稽核任务执行, 直接同步执行
		DataCheckTaskExecutor executor = new DataCheckTaskExecutor();
		// commitSync runs the check inside this job's execution rather than handing it off.
		executor.commitSync(task, param);
    }

}
