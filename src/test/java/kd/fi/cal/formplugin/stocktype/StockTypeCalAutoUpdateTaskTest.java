/*
 * Runs the stock-type refetch task once over the outbound test data. It then checks the batch
 * tasks the task scheduled, the stock types written to the cost record entries, and the state of
 * the task's own schedule.
 */
package kd.fi.cal.formplugin.stocktype;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;

import org.junit.Test;

import kd.bos.host.Driver;

public class StockTypeCalAutoUpdateTaskTest {
    @Test
    public void fullRefetchThenDisablesItsSchedule() {
        Driver driver = new Driver();
        driver.sqlResource("data/outbound.sql");
        driver.task("kd.fi.cal.formplugin.stocktype.StockTypeCalAutoUpdateTask", new HashMap<>());
        // with the days before the start period: before-start, two periods and after the current period's end
        assertEquals("  c=4\n", driver.query("select count(*) c from t_sch_task where fname like '存货类别重取-[ZB21]-%'"));
        assertEquals("  c=1\n", driver.query("select count(*) c from t_sch_task where fname like '%-[0]-[null~%'"));
        assertEquals("  fstocktypeid=71\n  fstocktypeid=71\n  fstocktypeid=72\n",
            driver.query("select fstocktypeid from t_cal_calcostrecordentry order by fentryid"));
        // fstatus 0 on the only schedule row means the task switched its own schedule off after
        // the run.
        assertEquals("  fstatus=0\n", driver.query("select fstatus from t_sch_schedule"));
    }
}
