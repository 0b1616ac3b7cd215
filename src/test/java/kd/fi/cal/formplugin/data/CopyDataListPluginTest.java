/*
 * Tests the copy-data settings list "cal_copydata" on data/datacheck.sql. Execute needs a
 * selection. Delete removes only the data tagged for the selected setting and reports how many
 * rows went.
 */
package kd.fi.cal.formplugin.data;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;

import kd.bos.host.Driver;
import kd.bos.host.Store;
import kd.bos.mvc.list.ListView;

public class CopyDataListPluginTest {
    private Driver driver;

    @Before
    public void setUp() {
        driver = new Driver();
        driver.sqlResource("data/datacheck.sql");
    }

    @Test
    public void executeNeedsSelectedSettings() {
        ListView list = driver.list("cal_copydata", new HashMap<>());
        // With no row selected, execute only posts a tip and opens no form.
        driver.click("bar_execute");
        assertEquals("[tip: 请选择要执行的数据！]", list.getMessages().toString());
        assertEquals(0, list.getShownForms().size());
    }

    @Test
    public void deleteRemovesTaggedDataOfTheSelectedSettings() {
        // Adds two materials and one cost record whose numbers carry copy prefixes, on top of the
        // fixture rows, so delete has tagged data to find.
        Store.get().execute("insert into t_bd_material (fid, fnumber, fname) values (511, 'CPM1_M001', '螺栓'), (512, 'CPM1_M002', '螺母')");
        Store.get().execute("insert into t_cal_calcostrecord (fid, fbillno) values (1011, 'CP1_CR-001')");
        ListView list = driver.list("cal_copydata", new HashMap<>());
        driver.perform("select 1");
        driver.click("deletecpydata");
        // The message reports 2 rows deleted. The counts that follow are what remain of the
        // fixture rows plus these inserts.
        assertEquals("[success: 总共删除数据2条。]", list.getMessages().toString());
        assertEquals(3L, Store.get().query("select count(*) c from t_bd_material").get(0).get("c"));
        assertEquals(2L, Store.get().query("select count(*) c from t_cal_calcostrecord").get(0).get("c"));
    }
}
