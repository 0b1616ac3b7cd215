/*
 * Drives a copy end to end. It selects rows 0 and 1 of the copy-data list, executes, and follows
 * the progress form "cal_copydataprogresss" until it closes with a total. It then checks the
 * copied cost records, their entries and the materials in the store.
 */
package kd.fi.cal.formplugin.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.host.Driver;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.threads.ThreadPools;

public class TaskProgresssPluginTest {

    @Test
    public void copyRunsWithProgressAndClosesWhenDone() {
        Driver driver = new Driver();
        driver.sqlResource("data/datacheck.sql");
        driver.list("cal_copydata", new HashMap<>());
        driver.perform("select 0,1");
        driver.click("bar_execute");
        FormView progress = driver.current();
        assertEquals("cal_copydataprogresss", progress.getFormId());
        // Waits for the background pools so the following progress event sees the copy as
        // finished.
        ThreadPools.awaitAll();

        // The progress event on progressbarap closes the finished form and leaves the success
        // message and the entity count of 2.
        driver.perform("progress progressbarap");
        assertTrue(progress.isClosed());
        assertEquals("[success: 总共复制数据5条。]", progress.getMessages().toString());
        assertEquals("2", progress.getState("entitycount", "text"));

        List<Map<String, Object>> bills = Store.get().query("select fbillno from t_cal_calcostrecord order by fbillno");
        // The two copies carry CP1_ and CP2_ prefixes beside the original CR-001.
        assertEquals("[{fbillno=CP1_CR-001}, {fbillno=CP2_CR-001}, {fbillno=CR-001}]", bills.toString());
        assertEquals(6L, Store.get().query("select count(*) c from t_cal_calcostrecordentry").get(0).get("c"));
        assertEquals(6L, Store.get().query("select count(*) c from t_bd_material").get(0).get("c"));
    }
}
