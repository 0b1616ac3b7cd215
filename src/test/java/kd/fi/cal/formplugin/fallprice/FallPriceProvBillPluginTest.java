/*
 * Tests the provision bill form "cal_price_provbill" on data/fallprice.sql. It covers the defaults
 * the org brings, entry rows generated from a price setting (accsetting), the linked amount
 * calculations, submit and audit, the stock-age report link, import of an opening bill, and F7
 * lists. setUp opens a new bill for each test. value renders a header field (row -1) or an entry
 * field through Host.text, and column joins one field across all entry rows.
 */
package kd.fi.cal.formplugin.fallprice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import kd.bos.exception.KDBizException;
import kd.bos.host.Driver;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.report.ReportShowParameter;

public class FallPriceProvBillPluginTest {
    private Driver driver;
    private FormView view;

    @Before
    public void setUp() {
        driver = new Driver();
        driver.sqlResource("data/fallprice.sql");
        view = driver.open("cal_price_provbill", new HashMap<>());
    }

    private String value(String field, int row) {
        return Host.text(view.getModel().getValue(field, row));
    }

    /** A field of every entry row, joined. */
    private String column(String field) {
        // An empty entry gives an empty string.
        List<String> values = new ArrayList<>();
        for (int i = 0; i < view.getModel().getEntryRowCount("entry"); i++) {
            values.add(value(field, i));
        }
        return String.join(",", values);
    }

    @Test
    public void orgBringsItsAccountCurrencyAndPeriod() {
        assertEquals("1/ORG01", value("org", -1));
        assertEquals("11/ZB01", value("costaccount", -1));
        assertEquals("7/CNY", value("currency", -1));
        assertEquals("51/202406", value("periodid", -1));
        assertEquals("2024-06-30", value("bookdate", -1));
        // Clearing the cost account blanks book date, currency and period. Setting account 11
        // again brings back the business date 2024-06-30.
        driver.perform("set costaccount null");
        assertEquals("", value("bookdate", -1) + value("currency", -1) + value("periodid", -1));
        driver.perform("set costaccount 11");
        assertEquals("2024-06-30", value("bizdate", -1));
    }

    @Test
    public void entriesComeFromTheSettingAndTheOpeningBalances() {
        // settings by material and warehouse: each material takes its own lots of the warehouse (M03's L4 also lies in W01)
        driver.perform("set accsetting 401");
        assertEquals("81/M01,81/M01", column("material"));
        assertEquals("L1,L2", column("lot"));
        assertEquals("72/01.01,72/01.01", column("materialgroup"));
        assertEquals("10,10", column("fallpricescale"));
        // Generated rows lock their material (enable[1] is false). A setting by material and
        // warehouse shows warehouse and hides warehouse group.
        assertEquals(Boolean.FALSE, view.getState("material", "enable[1]"));
        assertEquals(Boolean.TRUE, view.getState("warehouse", "visible"));
        assertEquals(Boolean.FALSE, view.getState("warehousegroup", "visible"));

        // Setting 402 adds M03 with lot L4 under material group 01.
        driver.perform("set accsetting 402");
        assertEquals("81/M01,81/M01,83/M03", column("material"));
        assertEquals("L1,L2,L4", column("lot"));
        assertEquals("72/01.01,72/01.01,71/01", column("materialgroup"));

        // Setting 403 groups by warehouse group: four rows, all WG01, with the group name column
        // shown.
        driver.perform("set accsetting 403");
        assertEquals("81/M01,81/M01,82/M02,83/M03", column("material"));
        assertEquals("L1,L2,L3,L4", column("lot"));
        assertEquals("95/WG01,95/WG01,95/WG01,95/WG01", column("warehousegroup"));
        assertEquals(Boolean.TRUE, view.getState("warehousegroupname", "visible"));
    }

    @Test
    public void amountsFollowTheScaleOrTheRealizableValue() {
        driver.perform("set accsetting 401");
        driver.perform("set baseqty 10 0");
        driver.perform("set baseprice 100 0");
        driver.perform("set amount 1000 0");
        driver.perform("set hasamount 50 0");
        driver.select("entry", 0);
        driver.perform("set fallpricescale 25 0");
        // Trace with amount 1000, quantity 10 and 50 already provided. Scale 25 gives realizable
        // 1000×0.75 = 750, unit 750/10 = 75, required 1000−750 = 250, and replenish 250−50 = 200.
        assertEquals("750 75 250 200", value("realizableamount", 0) + " " + value("unitrealizableamount", 0) + " "
            + value("requireamount", 0) + " " + value("replenishamount", 0));
        // Realizable 600 works backwards: scale (1000−600)/1000 = 40%, unit 600/10 = 60, required
        // 400, replenish 350.
        driver.perform("set realizableamount 600 0");
        assertEquals("40 60 400 350", value("fallpricescale", 0) + " " + value("unitrealizableamount", 0) + " "
            + value("requireamount", 0) + " " + value("replenishamount", 0));
        // Unit 90 gives realizable 900, scale 10, required 100 and replenish 50.
        driver.perform("set unitrealizableamount 90 0");
        assertEquals("10 900 100 50", value("fallpricescale", 0) + " " + value("realizableamount", 0) + " "
            + value("requireamount", 0) + " " + value("replenishamount", 0));
    }

    @Test
    public void realizableValuesOnARowWithoutQuantityOrPrice() {
        driver.perform("set accsetting 401");
        driver.select("entry", 0);
        // With no quantity or amount, realizable 100 leaves scale and unit at 0 and gives required
        // 0−100 = −100. Unit 5 then gives realizable 0, since the quantity is 0.
        driver.perform("set realizableamount 100 0");
        assertEquals("0 0 -100", value("fallpricescale", 0) + " " + value("unitrealizableamount", 0) + " " + value("requireamount", 0));
        driver.perform("set unitrealizableamount 5 0");
        assertEquals("0 0", value("fallpricescale", 0) + " " + value("realizableamount", 0));
    }

    @Test
    public void submitDropsRowsWithNothingToReplenishThenAuditRefreshes() {
        driver.perform("set accsetting 401");
        // Only row 1 gets an amount (1000) and a 30% scale, so only it has something to replenish.
        // Submit drops row 0, leaving L2, and one entry row is stored.
        driver.perform("set amount 1000 1");
        driver.select("entry", 1);
        driver.perform("set fallpricescale 30 1");
        driver.perform("op submit");
        assertEquals("L2", column("lot"));
        Object id = view.getModel().getValue("id");
        assertEquals(1, Store.get().query("select * from t_cal_price_provbillentry where fid = ?", id).size());
        Object row = view.getModel().getEntryRowEntity("entry", 0);
        driver.perform("op audit");
        assertEquals("C", value("billstatus", -1));
        // Audit sets status C and reloads the entry, so the row object differs from the one held
        // before.
        assertTrue(row != view.getModel().getEntryRowEntity("entry", 0));
    }

    @Test
    public void stockAgeReportIsFilteredByTheSelectedRows() {
        driver.perform("set accsetting 401");
        // Selecting row 1 limits the linked report to material M01 and warehouse W01, with the end
        // date taken from the book date 2024-06-30.
        driver.select("entry", 1);
        driver.perform("op linkagerpt");
        ReportShowParameter shown = (ReportShowParameter) view.getShownForms().get(0);
        assertEquals("cal_stockagerpt", shown.getFormId());
        String filter = shown.getQueryParam().getFilter().toString();
        assertTrue(filter, filter.contains("mulgrouptype=warehouse") && filter.contains("materialto=81/M01")
            && filter.contains("mulwarehouse=[96/W01]") && filter.contains("enddate=2024-06-30"));
    }

    @Test
    public void importedOpeningBillKeepsTheRowsOfTheSetting() {
        // The import holds two entries. Only the M01/W01/L2 row is saved, and the period is filled
        // as 51 although the JSON gives none.
        List<Map<String, Object>> rows = JSON.parseObject("[{\"billno\": \"QC-01\", \"org\": {\"number\": \"ORG01\"},"
            + " \"costaccount\": {\"number\": \"ZB01\"}, \"accsetting\": {\"number\": \"DJSZ-A\"}, \"isinitbill\": true,"
            + " \"entry\": [{\"material\": {\"number\": \"M01\"}, \"warehouse\": {\"number\": \"W01\"}, \"lot\": \"L2\","
            + " \"invageto\": 180, \"hasamount\": 30}, {\"material\": {\"number\": \"M02\"}, \"warehouse\": {\"number\": \"W02\"},"
            + " \"lot\": \"L3\", \"hasamount\": 70}]}]", new TypeReference<List<Map<String, Object>>>() { });
        assertTrue(driver.importData("cal_price_provbill", rows).get(0).startsWith("saved"));
        List<Map<String, Object>> saved = Store.get().query("select e.fmaterialid, e.flot, e.fhasamount, b.fperiodid"
            + " from t_cal_price_provbillentry e join t_cal_price_provbill b on b.fid = e.fid where b.fbillno = 'QC-01'");
        assertEquals(1, saved.size());
        assertEquals(Arrays.asList("81", "L2", "30", "51"), Arrays.asList(Host.text(saved.get(0).get("fmaterialid")),
            saved.get(0).get("flot"), Host.text(saved.get(0).get("fhasamount")), Host.text(saved.get(0).get("fperiodid"))));

        view = driver.open("cal_price_provbill", new HashMap<>(java.util.Collections.singletonMap("pkid",
            Store.get().query("select fid from t_cal_price_provbill where fbillno = 'QC-01'").get(0).get("fid"))));
        // The opened opening bill hides replenishamount. Changing the material to 82 brings base
        // unit PCS and clears the stock type set just before.
        assertEquals(Boolean.FALSE, view.getState("replenishamount", "visible"));
        driver.perform("set stocktype 98 0");
        driver.perform("set material 82 0");
        assertEquals("91/PCS", value("baseunit", 0));
        assertEquals("", value("stocktype", 0));
    }

    @Test
    public void f7ListsFollowOrgPermissionsAndAccount() {
        // With the org cleared, the cost account F7 throws a KDBizException asking for the
        // accounting org. The org F7 lists only ORG01. Once org 1 is set, the cost account F7
        // lists ZB01 and FZ01 and the setting F7 lists three settings.
        driver.perform("set org null");
        try {
            driver.f7("costaccount", -1);
            fail("no error");
        } catch (KDBizException e) {
            assertEquals("请先录入核算组织。", e.getMessage());
        }
        assertTrue(driver.perform("f7 org").contains("rows: [1/ORG01]"));
        driver.perform("set org 1");
        assertTrue(driver.perform("f7 costaccount").contains("rows: [11/ZB01, 12/FZ01]"));
        assertTrue(driver.perform("f7 accsetting").contains("rows: [401/DJSZ-A, 402/DJSZ-B, 403/DJSZ-C]"));
    }
}
