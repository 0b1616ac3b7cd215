/*
 * Runs CalAutoRepairWriteOffSubTask through the harness over a window in May 2024 on setting.sql
 * data, then counts cost record entries by write-off id to see which write-offs the task synced or
 * undid. A second test switches on the repairunwriteoff db parameter, which undoes write-offs that
 * have no verify record.
 */
package kd.fi.cal.formplugin.setting;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.host.Driver;
import kd.bos.host.Store;
import kd.fi.cal.common.util.DateUtils;

public class CalAutoRepairWriteOffSubTaskTest {
    private Driver driver;

    @Before
    public void setUp() {
        driver = new Driver();
        driver.sqlResource("data/setting.sql");
    }

    private void runTask() {
        Map<String, Object> params = new HashMap<>();
        // Both bounds are passed as epoch milliseconds: midnight on 1 May through 23:59:59 on 30
        // May.
        params.put("curStartDate", DateUtils.getDateByInt(2024, 5, 1, 0, 0, 0).getTime());
        params.put("curEntDate", DateUtils.getDateByInt(2024, 5, 30, 23, 59, 59).getTime());
        driver.task(CalAutoRepairWriteOffSubTask.class.getName(), params);
    }

    /**
     * The where text is appended as is, so callers may use the e (entry) and r (header) aliases.
     */
    private int costRecords(String where) {
        return Store.get().query("select e.fid from t_cal_calcostrecordentry e join t_cal_calcostrecord r on r.fid = e.fid where "
            + where).size();
    }

    @Test
    public void missingWriteOffsOfSupplementaryBillsAreSynced() {
        runTask();
        // Write-off 2061 gets a split-created record whose write-off period is 2054.
        assertEquals(1, costRecords("e.fwriteoffid = 2061 and r.fissplitcreate = '1' and r.fwriteoffperiodid = 2054"));
        assertEquals(1, costRecords("e.fwriteoffid = 2062"));
        assertEquals(1, costRecords("e.fwriteoffid = 2999"));
    }

    @Test
    public void writeOffsWithoutVerifyRecordAreUndoneWhenTheParameterIsOn() {
        // With the parameter on, write-off 2999 loses its cost record, while 2062 keeps its one.
        Store.get().execute("insert into t_cal_dbparam (fid, fnumber, fvalue) values (2091, 'repairunwriteoff', 'true')");
        runTask();
        assertEquals(0, costRecords("e.fwriteoffid = 2999"));
        assertEquals(1, costRecords("e.fwriteoffid = 2062"));
    }
}
