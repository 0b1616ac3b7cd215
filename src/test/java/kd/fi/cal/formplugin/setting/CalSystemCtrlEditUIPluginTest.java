/*
 * Tests the cal_sysctrlentity edit page on sysctrl.sql data. The page loads the period setting
 * record of the request context's org. Tests select entry row 0 (entry 311, account 101) and click
 * btninit to end initialisation or btnuninit to undo it, then read the entry row back with raw
 * SQL. They also cover the reconciliation check levels, old balance merging, the save prompt for
 * account params, the start period lock and account sync.
 */
package kd.fi.cal.formplugin.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.Driver;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;

public class CalSystemCtrlEditUIPluginTest {
    private Driver driver;

    @Before
    public void setUp() {
        driver = new Driver();
        driver.sqlResource("data/sysctrl.sql");
    }

    private FormView open(long orgId) {
        // The org must be set on the request context before opening, since the page picks its
        // record by that org.
        RequestContext.get().setOrgId(orgId);
        return driver.open("cal_sysctrlentity", new HashMap<>());
    }

    private Map<String, Object> entry(long entryId) {
        // get(0) throws when no entry row has that id.
        return Store.get().query("select * from t_cal_systemctrlentry where fentryid = " + entryId).get(0);
    }

    private void expectError(String key, String message) {
        // The check uses contains, and the actual message is passed as the assertion text so a
        // mismatch shows it.
        try {
            driver.click(key);
            fail();
        } catch (KDBizException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }

    @Test
    public void opensTheOrgRecordOrOneRowPerAccount() {
        // Org 1 opens its record 301 with two rows; org 2 gets one new row per account, and its
        // start period F7 is limited to period type 20.
        FormView view = open(1);
        assertEquals(301L, ((Number) view.getModel().getDataEntity().getPkValue()).longValue());
        assertEquals(2, view.getModel().getEntryRowCount("entry"));
        view = open(2);
        assertEquals(1, view.getModel().getEntryRowCount("entry"));
        assertEquals("[periodtype = 20]", driver.f7("startperiod", 0).toString());
    }

    @Test
    public void endInitialisationSetsCurrentPeriodAndBuildsFifoData() {
        open(1);
        // Ending sets fisenabled to 1 and the current period to 21, and builds a FIFO layer for
        // material 61 with quantity 5 and cost 50.
        driver.select(null, 0);
        driver.click("btninit");
        assertEquals("1", String.valueOf(entry(311).get("fisenabled")));
        assertEquals(21L, ((Number) entry(311).get("fcurrentperiodid")).longValue());
        Map<String, Object> layer = Store.get().query("select * from t_cal_fifoperioddata").get(0);
        assertEquals("21 61 5 50", layer.get("fperiodid") + " " + layer.get("fmaterialid") + " "
            + ((Number) layer.get("fbaseqty")).intValue() + " " + ((Number) layer.get("factualcost")).intValue());
    }

    @Test
    public void endInitialisationNeedsARowAndEqualOpeningQuantities() {
        open(1);
        // With no row selected the click is refused; after the inventory closing quantity is set
        // to 4 the opening quantities differ, the end is refused and the row stays 0.
        expectError("btninit", "请先选择分录行");
        Store.get().execute("update t_im_invbalance set fendbaseqty = 4", new Object[0]);
        driver.select(null, 0);
        expectError("btninit", "账簿华东主账簿 库存与核算的期初数量不一致");
        assertEquals("0", String.valueOf(entry(311).get("fisenabled")));
    }

    @Test
    public void unbalancedReconciliationAsksBeforeEnding() {
        // At check level A an unbalanced result for account 101 (100 against 90) asks for
        // confirmation, and the row is enabled only after Yes.
        Store.get().execute("update t_cal_costaccparamsentry set fendinitcheck = 'A'", new Object[0]);
        Store.get().execute("insert into t_frm_reconciliation_rst (fid, fappnumber, fbizbook, fperiod, fitem, fbizamount, fglamount)"
            + " values (91, 'cal', 101, 21, '存货', 100, 90)", new Object[0]);
        FormView view = open(1);
        driver.select(null, 0);
        driver.click("btninit");
        assertEquals("confirm: 存在对账不平的数据，请确认是否还要结束初始化？", view.getMessages().get(0));
        assertEquals("0", String.valueOf(entry(311).get("fisenabled")));
        driver.answer(MessageBoxResult.Yes);
        assertEquals("1", String.valueOf(entry(311).get("fisenabled")));
    }

    @Test
    public void unbalancedReconciliationOfLevelCShowsTheResult() {
        // At level C the same imbalance opens the reconciliation result in a new tab, with the
        // figures in the model JSON, and nothing is ended.
        Store.get().execute("update t_cal_costaccparamsentry set fendinitcheck = 'C'", new Object[0]);
        Store.get().execute("insert into t_frm_reconciliation_rst (fid, fappnumber, fbizbook, fperiod, fitem, fbizamount, fglamount)"
            + " values (91, 'cal', 101, 21, '存货', 100, 90)", new Object[0]);
        FormView view = open(1);
        driver.select(null, 0);
        driver.click("btninit");
        FormShowParameter shown = view.getShownForms().get(0);
        assertEquals("frm_reconciliation_rst_fst MainNewTabPage", shown.getFormId() + " " + shown.getOpenStyle().getShowType());
        String model = (String) shown.getCustomParam("model");
        assertTrue(model, model.contains("\"bizBookId\":101") && model.contains("\"glamount\":90"));
        assertEquals("0", String.valueOf(entry(311).get("fisenabled")));
    }

    @Test
    public void oldBalanceModelMergesDuplicateBalancesBeforeEnding() {
        // Two opening rows (period 0) with the same dimensions merge into row 74 with quantity
        // 2+3=5 before ending goes ahead.
        Store.get().execute("update t_cal_dbparam set fvalue = 'false' where fnumber = 'new_balance'", new Object[0]);
        Store.get().execute("insert into t_cal_balance (fid, fcalorgid, fcostaccountid, fperiod, fendperiod, fstorageorgunitid, fownerid,"
            + " fownertype, fmaterialid, fperiodendqty, fperiodendactualcost) values (74, 1, 101, 0, 999999, 11, 1, 'bos_org', 61, 2, 20),"
            + " (75, 1, 101, 0, 999999, 11, 1, 'bos_org', 61, 3, 30)", new Object[0]);
        open(1);
        driver.select(null, 0);
        driver.click("btninit");
        List<Map<String, Object>> rows = Store.get().query("select fid, fperiodendqty from t_cal_balance");
        assertEquals("1 74 5", rows.size() + " " + rows.get(0).get("fid") + " " + ((Number) rows.get(0).get("fperiodendqty")).intValue());
        assertEquals("1", String.valueOf(entry(311).get("fisenabled")));
        // The row is reset; then a period-202401 row beside row 74, now ending 202402, with the
        // same dimensions is not merged, and ending is refused as a duplicate.
        Store.get().execute("update t_cal_systemctrlentry set fisenabled = '0'", new Object[0]);
        Store.get().execute("update t_cal_balance set fendperiod = 202402", new Object[0]);
        Store.get().execute("insert into t_cal_balance (fid, fcalorgid, fcostaccountid, fperiod, fendperiod, fstorageorgunitid, fownerid,"
            + " fownertype, fmaterialid) values (76, 1, 101, 202401, 999999, 11, 1, 'bos_org', 61)", new Object[0]);
        open(1);
        driver.select(null, 0);
        expectError("btninit", "存在余额表同一维度重复记录");
    }

    @Test
    public void undoEndInitialisationOnlyInTheStartPeriod() {
        // Current period 22 is not the start period 21, so undo is refused for row 1; once it is
        // 21, undo clears both fisenabled and the current period.
        Store.get().execute("update t_cal_systemctrlentry set fisenabled = '1', fcurrentperiodid = 22 where fentryid = 311", new Object[0]);
        open(1);
        driver.select(null, 0);
        expectError("btnuninit", "第1行记录当前期间不是启用期间,不允许反结束初始化");
        Store.get().execute("update t_cal_systemctrlentry set fcurrentperiodid = 21 where fentryid = 311", new Object[0]);
        open(1);
        driver.select(null, 0);
        driver.click("btnuninit");
        assertEquals("0", String.valueOf(entry(311).get("fisenabled")));
        assertEquals(null, entry(311).get("fcurrentperiodid"));
    }

    @Test
    public void saveOffersTheAccountParamsOfAccountsWithout() {
        FormView view = open(1);
        // Account 102 has no account-level params, so saving asks to set them, and Yes opens
        // cal_accountparamsmodify in batchadd mode for "102,".
        driver.click("bar_save");
        assertEquals("confirm: 需要设置账簿级参数，是否现在设置？", view.getMessages().get(0));
        driver.answer(MessageBoxResult.Yes);
        FormShowParameter shown = view.getShownForms().get(0);
        assertEquals("cal_accountparamsmodify batchadd 102,", shown.getFormId() + " " + shown.getCustomParam("key") + " "
            + shown.getCustomParam("costaccountids"));
    }

    @Test
    public void startPeriodCannotChangeOnceBalancesMoved() {
        // A movement row in t_cal_bal for 101 makes any start period change on row 0 throw.
        Store.get().execute("insert into t_cal_bal (fid, fcalorgid, fcostaccountid, fperiod, fendperiod) values (72, 1, 101, 202401, 999999)",
            new Object[0]);
        open(1);
        try {
            driver.set("startperiod", "22", 0);
            fail();
        } catch (KDBizException e) {
            assertEquals("该成本账簿在核算余额表存在收发数据，无法修改启用期间", e.getMessage());
        }
    }

    @Test
    public void syncAccountsFollowsTheEnabledAccounts() {
        // With 102 disabled and an enabled 103 added for org 1, sync leaves rows for 101 and 103
        // (row 1) and then disables the sync button.
        Store.get().execute("update t_cal_bd_costaccount set fenable = '0' where fid = 102", new Object[0]);
        Store.get().execute("insert into t_cal_bd_costaccount (fid, fnumber, fname, fcalorgid, fenable, fcalpolicyid) values"
            + " (103, 'FZ03', '华东报表账簿', 1, '1', 30)", new Object[0]);
        FormView view = open(1);
        view.invokeOperation("synaccount");
        assertEquals(2, view.getModel().getEntryRowCount("entry"));
        assertEquals(103L, view.getModel().getEntryRowEntity("entry", 1).getLong("costaccount_id"));
        assertEquals(Boolean.FALSE, view.getState("synaccount", "enable"));
    }
}
