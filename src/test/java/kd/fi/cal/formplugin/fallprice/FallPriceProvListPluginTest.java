/*
 * Checks that the bar_updatestocktype toolbar item of the provision bill list is hidden by default
 * and shown once t_cal_dbparam holds cal_debug_model = 'true'.
 */
package kd.fi.cal.formplugin.fallprice;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;

import kd.bos.host.Driver;
import kd.bos.host.Store;
import kd.bos.mvc.list.ListView;

public class FallPriceProvListPluginTest {
    private Driver driver;

    @Before
    public void setUp() {
        driver = new Driver();
        driver.sqlResource("data/fallprice.sql");
    }

    @Test
    public void updateStockTypeItemFollowsDebugMode() {
        ListView list = driver.list("cal_price_provbill", new HashMap<>());
        assertEquals(Boolean.FALSE, list.getState("bar_updatestocktype", "visible"));

        // The list is opened again after the insert, and the visibility checked is that of the new
        // list.
        Store.get().execute("insert into t_cal_dbparam (fid, fnumber, fvalue) values (1, 'cal_debug_model', 'true')");
        list = driver.list("cal_price_provbill", new HashMap<>());
        assertEquals(Boolean.TRUE, list.getState("bar_updatestocktype", "visible"));
    }
}
