/*
 * Runs the scheduled task DataCheckScheduleTask for plan PLAN01 on data/datacheck.sql and reads
 * the rows it writes to t_cal_datacheck_result. There is no setUp, so each test builds its own
 * Driver and loads the fixture itself.
 */
package kd.fi.cal.formplugin.datacheck;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import kd.bos.host.Driver;
import kd.bos.host.Store;

public class DataCheckScheduleTaskTest {

    @Test
    public void planRunsTheEnabledItemsOfItsTaskOnItsAccounts() {
        Driver driver = new Driver();
        driver.sqlResource("data/datacheck.sql");
        Map<String, Object> params = new HashMap<>();
        params.put("number", "PLAN01");
        driver.task("kd.fi.cal.formplugin.datacheck.DataCheckScheduleTask", params);

        // Only check items 1401 and 1403 get results, both tagged with plan 1601. 1401 finds one
        // exception and gets status B; 1403 finds none and gets status A.
        assertEquals("[{fcheckitemid=1401, fexceptioncount=1, fstatus=B, fplanid=1601, fplantype=cal_datacheck_plan}, "
            + "{fcheckitemid=1403, fexceptioncount=0, fstatus=A, fplanid=1601, fplantype=cal_datacheck_plan}]",
            Store.get().query("select fcheckitemid, fexceptioncount, fstatus, fplanid, fplantype from t_cal_datacheck_result"
                + " order by fcheckitemid").toString());
    }

    @Test
    public void otherAccountsAreOutOfThePlan() {
        Driver driver = new Driver();
        driver.sqlResource("data/datacheck.sql");
        // Pointing the plan's cost account at 21 still writes two result rows, but both with zero
        // exceptions.
        Store.get().execute("update t_cal_datacheck_plan_costaccount set fbasedataid = 21");
        Map<String, Object> params = new HashMap<>();
        params.put("number", "PLAN01");
        driver.task("kd.fi.cal.formplugin.datacheck.DataCheckScheduleTask", params);

        assertEquals("[{fexceptioncount=0}, {fexceptioncount=0}]",
            Store.get().query("select fexceptioncount from t_cal_datacheck_result").toString());
    }
}
