/*
 * Opens the fee share form for calc org 1 and runs "query". This fills the main entry with AP fee
 * lines and the sub entry with cost records. The test then follows the links from each grid to the
 * source bill.
 */
package kd.fi.cal.formplugin.calculate.in;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;

import org.junit.Test;

import kd.bos.host.Driver;
import kd.bos.mvc.form.FormView;

public class FeeShareQueryPluginTest {

    @Test
    public void queryListsFeeLinesAndCostRecordsAndLinksToBills() {
        Driver driver = new Driver();
        driver.sqlResource("data/feeshare.sql");
        FormView view = driver.open("cal_fee_share", new HashMap<>());
        driver.perform("set calorg 1");
        driver.perform("op query");
        assertEquals(1, view.getModel().getEntryRowCount("mentry"));
        assertEquals("AP-001", view.getModel().getValue("me_billnum", 0));
        assertEquals(2, view.getModel().getEntryRowCount("sentry"));
        assertEquals(3000000302L, view.getModel().getValue("se_calentryid", 1));

        // Linking the main row's bill number opens the AP bill form. "close" returns to the share
        // form before the next link.
        driver.perform("link me_billnum 0");
        assertEquals("ap_finapbill", driver.current().getFormId());
        driver.perform("close");
        // The sub entry's second row opens the cost record form, and its id is 201 even though its
        // cost entry id is 3000000302.
        driver.perform("link se_billnum 1");
        assertEquals("cal_costrecord_subentity", driver.current().getFormId());
        assertEquals(201L, driver.current().getModel().getValue("id"));
    }
}
