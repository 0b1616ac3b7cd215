/*
 * Tests the period setting list and its batch actions on sysctrl.sql data. batchset opens the
 * start period dialog. initbatch and uninitbatch run in the background behind
 * cal_calperiod_progress, which the harness polls. When the job finishes, the result goes to
 * cal_calperiod_partsucc, or to cal_calperiod_confirm for unbalanced level-A accounts, and from
 * there to the failure log list. Pages opened from the list are collected in its shown forms,
 * which last reads.
 */
package kd.fi.cal.formplugin.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.Driver;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

public class CalSystemCtrlListUIPluginTest {
    private Driver driver;
    private ListView list;

    @Before
    public void setUp() {
        driver = new Driver();
        driver.sqlResource("data/sysctrl.sql");
        list = driver.list("cal_sysctrlentity", new HashMap<>());
    }

    private FormShowParameter last() {
        List<FormShowParameter> shown = list.getShownForms();
        // Throws when the list has shown nothing yet.
        return shown.get(shown.size() - 1);
    }

    /** Runs a batch operation; the progress page, polled, hands its result to the list: what the next page gets. */
    private Map<String, Object> batch(String key) {
        // Row 0 is selected first, since batch actions need a selection; progress polls until the
        // job ends, and the params of the page then shown carry the result.
        driver.select(null, 0);
        driver.click(key);
        driver.progress("progressbarap");
        return last().getCustomParams();
    }

    private void levelAUnbalanced() {
        // Sets check level A and adds an imbalance of 100 against 90 for account 101 in period 21.
        Store.get().execute("update t_cal_costaccparamsentry set fendinitcheck = 'A'", new Object[0]);
        Store.get().execute("insert into t_frm_reconciliation_rst (fid, fappnumber, fbizbook, fperiod, fitem, fbizamount, fglamount)"
            + " values (91, 'cal', 101, 21, '存货', 100, 90)", new Object[0]);
    }

    private String entry311() {
        // Formats as "enabled/current period", for example "1/21" after ending or "0/0" before.
        Map<String, Object> row = Store.get().query("select fisenabled, fcurrentperiodid from t_cal_systemctrlentry where fentryid = 311").get(0);
        return row.get("fisenabled") + "/" + row.get("fcurrentperiodid");
    }

    @Test
    public void batchSetOpensTheDialogAndShowsThePartialResult() {
        // 101 still has initial data in t_cal_bal, so it fails; the part-success page lists it,
        // and closing that page opens the operation result page.
        driver.select(null, 0);
        driver.click("batchset");
        assertEquals("cal_calperiod_batchset", last().getFormId());
        driver.set("startperiod", "22", -1);
        driver.click("btnok");
        assertEquals("cal_calperiod_partsucc", last().getFormId());
        assertEquals("[101]", String.valueOf((Object) last().getCustomParam("confirm_fail")));
        driver.close(null);
        assertEquals("ide_showoperationresult", last().getFormId());
    }

    @Test
    public void batchSetSuccessOffersTheAccountParams() {
        // With t_cal_bal cleared both accounts succeed, the list asks about account params, and
        // Yes opens the params page for two ids.
        Store.get().execute("delete from t_cal_bal", new Object[0]);
        driver.select(null, 0);
        driver.click("batchset");
        driver.set("startperiod", "22", -1);
        driver.click("btnok");
        assertEquals("confirm: 需要设置账簿级参数，是否现在设置？", list.getMessages().get(0));
        driver.answer(MessageBoxResult.Yes);
        assertEquals("cal_accountparamsmodify", last().getFormId());
        assertEquals(2, String.valueOf((Object) last().getCustomParam("costaccountids")).split(",").length);
    }

    @Test
    public void batchSetNeedsTheAddPermissionOfTheOrg() {
        // Once no user is admin, the org lacks the add permission and the click throws with the
        // org's name.
        Store.get().execute("update t_sec_user set fisadmin = '0'", new Object[0]);
        driver.select(null, 0);
        try {
            driver.click("batchset");
            fail();
        } catch (KDBizException e) {
            assertEquals("抱歉，您无【华东核算】核算期间设置的新增权限！", e.getMessage());
        }
    }

    @Test
    public void batchSetWithoutRowsOffersNoAccountWithoutAnyPermittedOrg() {
        Store.get().execute("update t_sec_user set fisadmin = '0'", new Object[0]);
        // Without a selected row and without any permitted org, nothing is opened.
        driver.click("batchset");
        assertTrue(list.getShownForms().isEmpty());
    }

    @Test
    public void batchEndInitialisationEndsTheReadyAccounts() {
        // 101 ends at 1/21 and 102 fails; the log holds one success for 101 and two failures for
        // 102, with error types 2 and 7.
        Map<?, ?> result = batch("initbatch");
        assertEquals("cal_calperiod_progress", list.getShownForms().get(0).getFormId());
        assertEquals("[101] [102]", result.get("confirm_success") + " " + result.get("confirm_fail"));
        assertEquals("1/21", entry311());
        assertTrue(String.valueOf(result.get("confirm_fail_detail")).contains("华东核算华东副账簿  ： "));
        assertEquals("cal_calperiod_partsucc", last().getFormId());
        List<Map<String, Object>> logs = Store.get().query("select fcostaccountid, fissuccess, ferrortype from t_cal_periodsettinglog order by ferrortype");
        assertEquals("[{fcostaccountid=101, fissuccess=1, ferrortype=0}, {fcostaccountid=102, fissuccess=0, ferrortype=2},"
            + " {fcostaccountid=102, fissuccess=0, ferrortype=7}]", logs.toString());
        driver.close(null); // the part-success page, then the failure logs it opened
        driver.close(null);
        driver.select(null, 0);
        // With a row selected, batchlog opens the log list.
        driver.click("batchlog");
        assertEquals("cal_periodsettinglog", ((ListShowParameter) last()).getBillFormId());
    }

    @Test
    public void batchEndInitialisationFailsAccountsWithoutReconciliationParams() {
        // With no reconciliation params left, both accounts fail and 101 stays 0/0.
        Store.get().execute("delete from t_cal_costaccparamsentry", new Object[0]);
        Map<?, ?> result = batch("initbatch");
        assertEquals("[] [101,102]", result.get("confirm_success") + " " + result.get("confirm_fail"));
        assertEquals("0/0", entry311());
    }

    @Test
    public void unbalancedAccountsOfLevelAGoToTheConfirmPage() {
        // The imbalance sends 101 to the confirm page instead of ending it, with the fail data
        // shown as JSON.
        levelAUnbalanced();
        batch("initbatch");
        assertEquals("cal_calperiod_confirm", last().getFormId());
        assertEquals("{\"1\":{\"101\":\"2\"}}", String.valueOf((Object) last().getCustomParam("confirm_fail_data")));
        assertEquals("0/0", entry311());
    }

    @Test
    public void batchUndoEndInitialisation() {
        // 101 is enabled at its start period 21, so undo succeeds for it while 102 fails.
        Store.get().execute("update t_cal_systemctrlentry set fisenabled = '1', fcurrentperiodid = 21 where fentryid = 311", new Object[0]);
        Map<?, ?> result = batch("uninitbatch");
        assertEquals("[101] [102]", result.get("confirm_success") + " " + result.get("confirm_fail"));
        assertEquals("0/0", entry311());
    }

    @Test
    public void theProgressPageHandsTheBackgroundErrorToTheList() {
        // Dropping the log table makes the background job fail: the progress page first shows its
        // checking text, closes when polled, and hands the database error to the list.
        Store.get().execute("drop table t_cal_periodsettinglog", new Object[0]);
        driver.select(null, 0);
        driver.click("initbatch");
        FormView progress = driver.current();
        assertEquals("正在检查基础条件是否满足", progress.getState("progressbarap", "text"));
        driver.progress("progressbarap");
        assertTrue(progress.isClosed());
        assertTrue(list.getMessages().get(0).startsWith("error: Table \"t_cal_periodsettinglog\" not found"));
        // Only the progress page was shown, since the failed job opens no result page.
        assertEquals(1, list.getShownForms().size());
    }

    @Test
    public void thePartSuccessPageShowsTheCountsAndClosesToTheFailureLogs() {
        // The part-success page shows one success and one failure; closing it opens the log list
        // linked to exactly the log rows of account 102.
        batch("initbatch");
        FormView page = driver.current();
        assertEquals("1 1", page.getModel().getValue("successcount") + " " + page.getModel().getValue("failcount"));
        assertTrue(String.valueOf(page.getModel().getValue("faildetail")).startsWith("华东核算华东副账簿  ： "));
        driver.close(null);
        ListShowParameter logs = (ListShowParameter) last();
        assertEquals("cal_periodsettinglog", logs.getBillFormId());
        assertEquals(Store.get().query("select fid from t_cal_periodsettinglog where fcostaccountid = 102").size(),
            logs.getLinkQueryPkIdCollection().size());
    }

    @Test
    public void confirmingTheLevelAAccountEndsItsInitialisation() {
        // The confirm page lists 101 on row 0; btnok ends it at 1/21, builds its FIFO row and
        // reports the result as a confirm operation.
        levelAUnbalanced();
        batch("initbatch");
        FormView page = driver.current();
        assertEquals(101L, ((DynamicObject) page.getModel().getValue("costaccount", 0)).getPkValue());
        driver.click("btnok");
        assertEquals("1/21", entry311());
        assertEquals(1, Store.get().query("select fid from t_cal_fifoperioddata where fcostaccountid = 101").size());
        assertEquals("cal_calperiod_partsucc", last().getFormId());
        assertEquals("[101] confirm", last().getCustomParam("confirm_success") + " " + last().getCustomParam("confirm_operation"));
    }

    @Test
    public void batchEndInitialisationNeedsASelection() {
        // Without a selected row the list only shows a tip and opens nothing.
        driver.click("initbatch");
        assertEquals("tip: 请先选择分录行", list.getMessages().get(0));
        assertTrue(list.getShownForms().isEmpty());
    }
}
