/*
 * Drives the stock-type update form over the outbound test data, with a fresh driver for each
 * test. The update operation splits the work into scheduled batch tasks and refetches the stock
 * types of the cost record entries. It reports through the resultinfo field, whose batch lines
 * only appear once the test polls the progress bar by hand.
 */
package kd.fi.cal.formplugin.stocktype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;

import kd.bos.host.Driver;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;

public class StockTypeUpdatePluginTest {
    private Driver driver;

    @Before
    public void setUp() {
        driver = new Driver();
        driver.sqlResource("data/outbound.sql");
    }

    private String stockTypes() {
        return driver.query("select fentryid, fstocktypeid from t_cal_calcostrecordentry order by fentryid");
    }

    @Test
    public void updateRefetchesAllAndShowsBatchMessages() {
        FormView v = driver.open("cal_stocktypeupdate", new HashMap<>());
        driver.perform("op update");
        // a batch per period from the start period, plus the days after the current period's end
        assertEquals(3L, Store.get().query("select count(*) c from t_sch_task where ftaskclassname = "
            + "'kd.fi.cal.formplugin.stocktype.StockTypeUpdateTask'").get(0).get("c"));
        assertEquals("  fentryid=1, fstocktypeid=71\n  fentryid=2, fstocktypeid=71\n  fentryid=3, fstocktypeid=72\n", stockTypes());
        String info = (String) v.getModel().getValue("resultinfo");
        // With nothing chosen, every filter prints as [null] and both flags as false; no batch
        // line has arrived yet.
        assertEquals("calOrgIds:[null]materialIds:[null]entityIds:[null]containspre:[false]containsinit:[false]\r\n", info);

        driver.progress("progressap");
        info = (String) v.getModel().getValue("resultinfo");
        // Batch 1 of 3 updates one row and reports 33%, from 1/3. The last batch shows [null]
        // where the others show a six-digit period, updates no row and reports 100%.
        assertTrue(info, info.matches("(?s).*\\[ZB21\\]-\\[1/3\\]-\\[\\d{6}\\]-.*更新1行-33%.*\\[3/3\\]-\\[null\\]-.*更新0行-100%\r\n"));
        assertEquals(99, (int) v.getState("progressap", "percent"));
    }

    @Test
    public void updateOnlyChosenMaterialsAndEntities() {
        FormView v = driver.open("cal_stocktypeupdate", new HashMap<>());
        // Limiting the update to material 502 and the cost record entity leaves only entry 3 with
        // a stock type; entries 1 and 2 keep none.
        v.getModel().setValue("material", new Object[] {502L});
        v.getModel().setValue("entity", new Object[] {"cal_costrecord"});
        driver.perform("op update");
        assertEquals("  fentryid=3, fstocktypeid=72\n",
            driver.query("select fentryid, fstocktypeid from t_cal_calcostrecordentry where fstocktypeid > 0"));
    }
}
