/*
 * Tests the cal_batchsync dialog, which is opened afresh for each test on setting.sql data. Each
 * test sets a June 2024 date range and, in some tests, bill types or materials, then clicks one of
 * three buttons. btnok syncs bills into cost records, btnwriteoff syncs write-offs and charges off
 * reversed ones, and btnwritedate repairs write-off periods. Results are checked with raw SQL on
 * the cost record tables. A successful btnok or btnwriteoff run returns "btnok" as the dialog's
 * return data.
 */
package kd.fi.cal.formplugin.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.host.Driver;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;

public class CalBatchSyncFormPluginTest {
    private Driver driver;
    private FormView view;

    @Before
    public void setUp() {
        driver = new Driver();
        driver.sqlResource("data/setting.sql");
        view = driver.open("cal_batchsync", new HashMap<>());
    }

    /**
     * Rows come back as maps keyed by column alias, which the assertions print with toString.
     */
    private List<Map<String, Object>> query(String sql) {
        return Store.get().query(sql);
    }

    private void setDates() {
        // Row index -1 addresses the header fields of the date range.
        driver.set("daterange_startdate", "2024-06-01", -1);
        driver.set("daterange_enddate", "2024-06-30", -1);
    }

    @Test
    public void billsAreSyncedIntoAuditedCostRecords() {
        setDates();
        driver.click("btnok");
        assertEquals("btnok", view.getReturnData());
        // Only records with fissplitcreate '0' belong to a bill itself: bills 2021 and 2023 end in
        // status C, and bill 2021's unit actual cost is exactly 100.
        assertEquals("[{b=2021, s=C}, {b=2023, s=C}]", query("select fbizbillid b, fbillstatus s from t_cal_calcostrecord"
            + " where fissplitcreate = '0' order by fbizbillid").toString());
        assertEquals(0, ((Number) query("select funitactualcost - 100 d from t_cal_calcostrecordentry e join t_cal_calcostrecord r"
            + " on r.fid = e.fid where r.fbizbillid = 2021").get(0).get("d")).intValue());
        // The run leaves one business log row for the batch sync operation.
        assertEquals(1, query("select * from t_cal_businesslog where fopname = '批量同步'").size());
    }

    @Test
    public void aMappedFieldTheBillLacksLeavesTheOtherFieldsSynced() {
        // Maps the calc field lot to source field lotnumber on rule 2001; bill 2021 is still
        // synced with its base quantity of 10.
        Store.get().execute("insert into t_cal_calbillrulefieldmap (fentryid, fid, fseq, fcalfield, fsourcefield) values"
            + " (2005, 2001, 4, 'lot', 'lotnumber')");
        setDates();
        driver.click("btnok");
        assertEquals("[{b=2021, q=10.0000000000}]", query("select r.fbizbillid b, e.fbaseqty q from t_cal_calcostrecord r join"
            + " t_cal_calcostrecordentry e on e.fid = r.fid where r.fbizbillid = 2021").toString());
    }

    @Test
    public void billsOfAChosenMaterialGiveCostRecordsOfTheMaterial() {
        setDates();
        view.getModel().setValue("mulmaterials", new Object[] {2011L});
        driver.click("btnok");
        assertEquals("btnok", view.getReturnData());
        // the bill rows hold the material's inventory info; the cost record holds the material itself
        assertEquals("[{b=2021, m=2011}]", query("select r.fbizbillid b, e.fmaterialid m from t_cal_calcostrecord r join"
            + " t_cal_calcostrecordentry e on e.fid = r.fid where r.fissplitcreate = '0' and r.fbizbillid <> 2023").toString());
    }

    @Test
    public void syncNeedsADateRangeAndAMappedBill() {
        // The first click has no dates and gives the date error; after only the end date is set,
        // the date check passes and im_saloutbill, having no mapping, gives the mapping error.
        driver.click("btnok");
        driver.set("daterange_enddate", "2024-06-30", -1);
        view.getModel().setValue("bizentityobjects", new Object[] {"im_saloutbill"});
        driver.click("btnok");
        assertEquals("[error: 请先选择日期范围, error: 没有配置任何单据的映射关系]", view.getMessages().toString());
    }

    @Test
    public void writeOffsAreSyncedAndReversedOnesChargedOff() {
        setDates();
        driver.click("btnwriteoff");
        assertEquals("btnok", view.getReturnData());
        assertEquals(100, ((Number) query("select factualcost a from t_cal_calcostrecordentry where fwriteoffid = 2061")
            .get(0).get("a")).intValue());
        // Write-off 2062 yields two records: the original of 50, marked as charged off (o=1), and
        // a charge-off record (c=1) of -50.
        assertEquals("[{c=0, o=1, a=50.0000000000}, {c=1, o=0, a=-50.0000000000}]", query("select r.fischargeoff c, r.fischargeoffed o,"
            + " e.factualcost a from t_cal_calcostrecord r join t_cal_calcostrecordentry e on e.fid = r.fid where e.fwriteoffid = 2062"
            + " order by r.fischargeoff").toString());
    }

    @Test
    public void writeOffPeriodIsRepaired() {
        setDates();
        driver.click("btnwritedate");
        // Record 2043 gets write-off period 2054.
        assertEquals(2054L, query("select fwriteoffperiodid p from t_cal_calcostrecord where fid = 2043").get(0).get("p"));
    }

    @Test
    public void billTypeIsChosenByItsNumberFromTheStart() {
        setDates();
        // A text "set" picks the bill type by its number, and "show" prints it as number/name.
        driver.perform("set bizentityobjects im_saloutbill");
        assertTrue(driver.perform("show").contains("bizentityobjects = [im_saloutbill/im_saloutbill]"));
        driver.click("btnok");
        assertEquals("[error: 没有配置任何单据的映射关系]", view.getMessages().toString());
    }

    @Test
    public void billTypeF7ShowsMappedBillsOnly() {
        // The F7 lists only im_purinbill, the one bill type with a mapping.
        assertTrue(driver.perform("f7 bizentityobjects").contains("rows: [im_purinbill/im_purinbill]"));
    }
}
