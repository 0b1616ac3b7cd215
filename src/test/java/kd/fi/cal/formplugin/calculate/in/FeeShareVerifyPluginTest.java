/*
 * Tests verification on the fee share form. An AP fee line is shared across selected cost record
 * entries. The setup fills org, currency, rate table, date, share type and matching condition,
 * queries, and confirms the share setting. The tests cover what verify writes in each case: a
 * direct fee update, adjust bills for vouchered records, material-restricted sharing, reversal of
 * audited estimates, rollback on refusal, unmatched lines and operations run out of order.
 */
package kd.fi.cal.formplugin.calculate.in;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.host.Driver;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;

public class FeeShareVerifyPluginTest {
    private Driver driver;
    private FormView view;

    @Before
    public void setUp() {
        driver = new Driver();
        driver.sqlResource("data/feeshare.sql");
        view = driver.open("cal_fee_share", new HashMap<>());
        // The order matters: "query" needs the filter fields set, and "close true" confirms the
        // share-setting dialog opened by "sharesetting".
        for (String line : new String[]{"set calorg 1", "set sharecurrency 7", "set exratetable 8", "set sharedate 2024-06-20",
            "set sharetype 3", "set matchingcondition 4", "op query", "op sharesetting", "close true"}) {
            driver.perform(line);
        }
    }

    /**
     * Selects the only main row and both sub rows; most verify tests need this.
     */
    private void selectAll() {
        driver.perform("select 0 mentry");
        driver.perform("select 0,1 sentry");
    }

    @Test
    public void choosingTheOrgFillsShareCurrencyAndRateTable() {
        view = driver.open("cal_fee_share", new HashMap<>());
        driver.perform("set calorg 1");
        assertEquals(7L, ((DynamicObject) view.getModel().getValue("sharecurrency")).getPkValue());
        assertEquals(8L, ((DynamicObject) view.getModel().getValue("exratetable")).getPkValue());
    }

    @Test
    public void shareSettingOffersStandardsAndPreviewSharesByBaseQty() {
        // After the setting dialog the share standard is base quantity.
        assertEquals("baseqty", view.getModel().getValue("sharestandard"));
        selectAll();
        driver.perform("op verifypreview");
        // compareTo ignores scale, so 100.00 still matches 100. Row 0 gets 100 of the 300, and row
        // 1's tax-inclusive share is 218.
        assertEquals(0, new BigDecimal("100").compareTo((BigDecimal) view.getModel().getValue("se_verifyamt", 0)));
        assertEquals(0, new BigDecimal("218").compareTo((BigDecimal) view.getModel().getValue("se_verifytaxamt", 1)));
    }

    @Test
    public void verifyWritesTheFeeBackAndFinishesTheApLine() {
        selectAll();
        driver.perform("op verify");
        // The 300 fee splits 100 and 200 over 10 and 20 units. Actual costs rise from 1000 and
        // 2000 to 1100 and 2200, and the unit fee is 10 for each.
        assertEquals("  fentryid=3000000201, ffee=100, factualcost=1100, funitfee=10\n"
            + "  fentryid=3000000202, ffee=200, factualcost=2200, funitfee=10\n",
            driver.query("select fentryid, ffee, factualcost, funitfee from t_cal_calcostrecordentry order by fentryid"));
        // The AP line is marked allocated, with 300 allocated and nothing left.
        assertEquals("  fisallocate=1, fallocatedamt=300, funallocatedamt=0\n", driver.query("select d.fisallocate, e.fallocatedamt, "
            + "e.funallocatedamt from t_ap_finapbilldetailentry d join t_ap_finapbilldetailentry_e e on e.fentryid = d.fentryid"));
        assertTrue(driver.query("select fcontent from t_wf_message").contains("应付单编号：AP-001分摊成功"));
        // A finished AP line drops out of the main grid, and "thisverifylog" now has a run to
        // open.
        assertEquals(0, view.getModel().getEntryRowCount("mentry"));

        driver.perform("op thisverifylog");
        assertEquals("cal_feeshare_newrecord", driver.current().getFormId());
    }

    @Test
    public void voucheredCostRecordGetsAnAuditedAdjustBill() {
        // Once the cost records are vouchered, verify must not change their fee directly.
        Store.get().execute("update t_cal_calcostrecord set fisvoucher = '1'");
        selectAll();
        driver.perform("op verify");
        assertEquals("  fbillstatus=C, fdifftype=B, fadjustamt=100\n  fbillstatus=C, fdifftype=B, fadjustamt=200\n",
            driver.query("select b.fbillstatus, b.fdifftype, e.fadjustamt from t_cal_costadjustbill b "
                + "join t_cal_costadjustbillentry e on e.fid = b.fid where e.fsrcbizentityobject = 'cal_fee_sharerecord' order by e.fadjustamt"));
        // Fees stay 0; the shared amounts are only recorded in ftotalsharefee and go through the
        // audited adjust bills of 100 and 200.
        assertEquals("  ffee=0, ftotalsharefee=100\n  ffee=0, ftotalsharefee=200\n",
            driver.query("select ffee, ftotalsharefee from t_cal_calcostrecordentry order by fentryid"));
    }

    @Test
    public void materialLineSharesOnlyToItsMaterialByAdjustBill() {
        // The line becomes a material line for 81. Entry 202 is moved to material 82, and "query"
        // is run again to reload the changed data.
        Store.get().execute("update t_ap_finapbilldetailentry set fexpenseitemid = 0, fmaterialid = 81");
        Store.get().execute("update t_cal_calcostrecordentry set fmaterialid = 82 where fentryid = 3000000202");
        driver.perform("op query");
        selectAll();
        driver.perform("op verify");
        // The whole 300 goes by one adjust bill to entry 201, the only entry of material 81.
        assertEquals("  fbillstatus=C, fdifftype=B, finvbillentryid=3000000201, fadjustamt=300\n",
            driver.query("select b.fbillstatus, b.fdifftype, e.finvbillentryid, e.fadjustamt from t_cal_costadjustbill b "
                + "join t_cal_costadjustbillentry e on e.fid = b.fid where e.fsrcbizentityobject = 'cal_fee_sharerecord'"));
        assertEquals("  ffee=0\n  ffee=0\n", driver.query("select ffee from t_cal_calcostrecordentry order by fentryid"));
        assertTrue(driver.query("select fcontent from t_wf_message").contains("应付单编号：AP-001分摊成功"));
    }

    @Test
    public void auditedEstimatesOfTheSupplierAreReversed() {
        // Estimate bills 301 and 311 are audited first, so verify has estimates to reverse.
        Store.get().execute("update t_cal_costadjustbill set fbillstatus = 'C' where fid = 301");
        Store.get().execute("update t_cal_stdcostdiffbill set fbillstatus = 'C' where fid = 311");
        selectAll();
        driver.perform("op verify");
        // Each estimate gets an opposite entry, 80 against −80 and 30 against −30, both audited
        // and flagged reversed.
        assertEquals("  fbillstatus=C, fisreversed=1, fadjustamt=80\n  fbillstatus=C, fisreversed=1, fadjustamt=-80\n",
            driver.query("select b.fbillstatus, e.fisreversed, e.fadjustamt from t_cal_costadjustbill b "
                + "join t_cal_costadjustbillentry e on e.fid = b.fid order by e.fadjustamt desc"));
        assertEquals("  fbillstatus=C, fisreversed=1, fdiff_k=30\n  fbillstatus=C, fisreversed=1, fdiff_k=-30\n",
            driver.query("select b.fbillstatus, e.fisreversed, e.fdiff_k from t_cal_stdcostdiffbill b "
                + "join t_cal_stdcostdiffbillentry e on e.fid = b.fid order by e.fdiff_k desc"));
    }

    /** A line refused for a negative unit actual cost is rolled back: the cost record keeps its costs. */
    @Test
    public void refusedLineLeavesNoWrites() {
        // A −3300 fee would bring the unit actual cost below zero.
        Store.get().execute("update t_ap_finapbilldetailentry set fe_amount = -3300, fe_pricetaxtotal = -3597");
        Store.get().execute("update t_ap_finapbilldetailentry_e set funallocatedamt = -3300");
        driver.perform("op query");
        selectAll();
        driver.perform("op verify");
        assertTrue(driver.query("select fcontent from t_wf_message").contains("应付单编号：AP-001分摊失败分摊后单位实际成本为负数"));
        // Costs stay at 1000 and 2000 with unit 100, so the line's writes are undone when it is
        // refused.
        assertEquals("  ffee=0, factualcost=1000, funitactualcost=100, ftotalsharefee=0\n"
            + "  ffee=0, factualcost=2000, funitactualcost=100, ftotalsharefee=0\n",
            driver.query("select ffee, factualcost, funitactualcost, ftotalsharefee from t_cal_calcostrecordentry order by fentryid"));
    }

    @Test
    public void unmatchedFeeLineIsReported() {
        // Changing the bill's fasstactid leaves no cost record matching the line, and verify
        // reports that instead of throwing.
        Store.get().execute("update t_ap_finapbill set fasstactid = 6");
        selectAll();
        driver.perform("op verify");
        assertTrue(driver.query("select fcontent from t_wf_message").contains("应付单编号：AP-001分摊失败,未找到匹配数据"));
    }

    @Test
    public void badInputsAreRejected() {
        // "thisverifylog" needs a verify on this page first, and "verify" needs a selected main
        // row. Both are refused with these messages.
        assertEquals("本次页面还未进行分摊",
            assertThrows(KDBizException.class, () -> driver.perform("op thisverifylog")).getMessage());
        assertEquals("请勾选主方单据", assertThrows(KDBizException.class, () -> driver.perform("op verify")).getMessage());
        // The history log opens even when nothing has been verified.
        driver.perform("op historyverifylog");
        assertEquals("cal_feeshare_newrecord", driver.current().getFormId());
    }
}
