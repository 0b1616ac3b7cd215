/*
 * Tests the write-back bill form "cal_price_revbill" on data/fallprice.sql. It covers the header
 * defaults the org brings, save dropping rows with nothing written back, audit, the stock-age
 * report link, F7 lists, and dimension visibility that follows the setting. setUp opens a new bill
 * per test, and addRows prepares the shared entry for the tests that need rows.
 */
package kd.fi.cal.formplugin.fallprice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;

import kd.bos.host.Driver;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.report.ReportShowParameter;

public class FallPriceRevBillPluginTest {
    private Driver driver;
    private FormView view;

    @Before
    public void setUp() {
        driver = new Driver();
        driver.sqlResource("data/fallprice.sql");
        view = driver.open("cal_price_revbill", new HashMap<>());
    }

    private String value(String field, int row) {
        return Host.text(view.getModel().getValue(field, row));
    }

    /** Two rows of material M01 with 20 and 0 written back this period. */
    private void addRows() {
        driver.perform("set accsetting 401");
        for (int i = 0; i < 2; i++) {
            driver.perform("addrow entry");
            driver.perform("set material 81 " + i);
            driver.perform("set warehouse 96 " + i);
        }
        driver.perform("set curperiodrushamount 20 0");
    }

    @Test
    public void orgBringsItsAccountPeriodAndCurrency() {
        assertEquals("11/ZB01", value("costaccount", -1));
        assertEquals("51/202406", value("periodid", -1));
        assertEquals("2024-06-30", value("bookdate", -1));
        assertEquals("7/CNY", value("currency", -1));
        // Org 2 brings cost account ZB02 but leaves period and business date blank.
        driver.perform("set org 2");
        assertEquals("21/ZB02", value("costaccount", -1));
        assertEquals("", value("periodid", -1) + value("bizdate", -1));
    }

    @Test
    public void saveDropsRowsWithNothingWrittenBackThenAuditRefreshes() {
        addRows();
        // Save keeps only row 0, the one with 20 written back, both on the form and in the store.
        driver.perform("op save");
        assertEquals(1, view.getModel().getEntryRowCount("entry"));
        assertEquals(1, Store.get().query("select * from t_cal_price_revbillentry where fid = ?", view.getModel().getValue("id")).size());
        Object row = view.getModel().getEntryRowEntity("entry", 0);
        driver.perform("op audit");
        assertEquals("C", value("billstatus", -1));
        // Audit sets status C and reloads the entry, so the row object differs from the one held
        // before.
        assertTrue(row != view.getModel().getEntryRowEntity("entry", 0));
    }

    @Test
    public void stockAgeReportIsFilteredByTheSelectedRows() {
        addRows();
        driver.select("entry", 0);
        driver.perform("op linkagerpt");
        ReportShowParameter shown = (ReportShowParameter) view.getShownForms().get(0);
        String filter = shown.getQueryParam().getFilter().toString();
        // Row 0 sends org ORG01, material M01 and currency CNY to the report filter.
        assertTrue(filter, filter.contains("calorg=1/ORG01") && filter.contains("mulgrouptype=warehouse")
            && filter.contains("mulmaterial=[81/M01]") && filter.contains("localcurrency=7/CNY"));
    }

    @Test
    public void f7ListsFollowOrgPermissionsAndAccount() {
        assertTrue(driver.perform("f7 org").contains("rows: [1/ORG01]"));
        assertTrue(driver.perform("f7 costaccount").contains("rows: [11/ZB01, 12/FZ01]"));
        assertTrue(driver.perform("f7 accsetting").contains("rows: [401/DJSZ-A, 402/DJSZ-B, 403/DJSZ-C]"));
        // With the cost account cleared, the setting F7 filters by calorg = 1 instead.
        driver.perform("set costaccount null");
        assertTrue(driver.perform("f7 accsetting").contains("(calorg = 1)"));
    }

    @Test
    public void dimensionsFollowTheSetting() {
        addRows();
        assertEquals(Boolean.TRUE, view.getState("warehouse", "visible"));
        assertEquals(Boolean.FALSE, view.getState("warehousegroup", "visible"));
        // Changing row 1's material to 82 clears its stock type. Setting 403 switches from
        // warehouse to warehouse group. A null setting hides lot and removes every entry row.
        driver.perform("set stocktype 98 1");
        driver.perform("set material 82 1");
        assertEquals("", value("stocktype", 1));
        driver.perform("set accsetting 403");
        assertEquals(Boolean.FALSE, view.getState("warehouse", "visible"));
        assertEquals(Boolean.TRUE, view.getState("warehousegroupname", "visible"));
        driver.perform("set accsetting null");
        assertEquals(Boolean.FALSE, view.getState("lot", "visible"));
        assertEquals(0, view.getModel().getEntryRowCount("entry"));
    }
}
