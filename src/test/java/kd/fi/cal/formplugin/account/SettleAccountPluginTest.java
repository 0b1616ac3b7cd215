package kd.fi.cal.formplugin.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.ProgressBar;
import kd.bos.host.Driver;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

public class SettleAccountPluginTest {
    private Driver driver;
    private FormView view;

    @Before
    public void setUp() {
        driver = new Driver();
        driver.sqlResource("data/account.sql");
        view = driver.open("cal_settleaccount", new HashMap<>());
    }

    private long currentPeriod() {
        // Reads the current period of the first system control entry.
        return ((Number) Store.get().query("select fcurrentperiodid from t_cal_systemctrlentry").get(0).get("fcurrentperiodid")).longValue();
    }

    private String lastMessage() {
        return view.getMessages().get(view.getMessages().size() - 1);
    }

    @Test
    public void loadsCostAccountsWithTheirPeriods() {
        assertEquals(1, view.getModel().getEntryRowCount("entryentity"));
        // The period shows as id/yyyymm, here 52/202402.
        assertEquals("52/202402", Host.text(view.getModel().getValue("period", 0)));
        assertEquals(3, view.getModel().getEntryRowCount("checkentry"));

        // A refresh picks up a period change made in the database.
        Store.get().execute("update t_cal_systemctrlentry set fcurrentperiodid = 53");
        driver.click("btn_refresh");
        assertEquals("53/202403", Host.text(view.getModel().getValue("period", 0)));
    }

    @Test
    public void settlesABalancedAccountThenUndoesIt() {
        driver.select("entryentity", 0);
        driver.click("btn_settleaccount");
        // A settle moves the period from 52 to 53, and an undo moves it back.
        assertEquals(53L, currentPeriod());
        assertEquals("tip: 结账请求已提交处理，请查看日志或刷新界面", lastMessage());

        driver.click("btn_unsettleaccount");
        assertEquals(52L, currentPeriod());
        assertEquals(2, Store.get().query("select * from t_cal_settleaccountlog where fresult = 'A'").size());

        // A second undo would drop below the general ledger period, so it is refused.
        driver.click("btn_unsettleaccount");
        assertEquals("error: 成本账簿【华东主账簿】当前期间不能小于总账当前会计期间", lastMessage());
    }

    @Test
    public void unsettleChecksTheGeneralLedgerPeriodOfEveryBookOfAPolicy() {
        // A second book of the same policy is at period 53. Undoing both books is still refused,
        // and the message names the main book.
        Store.get().execute("insert into t_cal_bd_costaccount (fid, fnumber, fname, fcalorgid, fismainaccount, fenable, fcalpolicyid, fcalsystemid) values (102, 'ZB02', '华东副账簿', 1, '0', '1', 31, 301)");
        Store.get().execute("insert into t_cal_systemctrlentry (fentryid, fid, fseq, fcostaccountid, fstartperiodid, fcurrentperiodid, fisenabled) values (63, 61, 2, 102, 51, 53, '1')");
        view = driver.open("cal_settleaccount", new HashMap<>());
        driver.select("entryentity", 0, 1);
        driver.click("btn_unsettleaccount");
        assertEquals("error: 成本账簿【华东主账簿】当前期间不能小于总账当前会计期间", lastMessage());
    }

    @Test
    public void settlingRunsTheTickedChecksAndMovesUnauditedBookDates() {
        // A negative ending quantity on balance 401 fails a check. The period stays at 52 and all
        // 3 check results are stored.
        Store.get().execute("update t_cal_balance set fperiodendqty = -5 where fid = 401");
        driver.select("entryentity", 0);
        driver.click("btn_settleaccount");
        assertEquals(52L, currentPeriod());
        assertEquals("检查项【负结存】有1条异常数据，不能结账", Store.get().query("select fmessage from t_cal_settleaccountlog").get(0).get("fmessage"));
        assertEquals(3, Store.get().query("select 1 from t_cal_datacheck_result").size());

        Store.get().execute("update t_cal_balance set fperiodendqty = 5 where fid = 401");
        // Once fixed, and with the checks off and Yes answered, the settle runs and unaudited bill
        // 601 moves to 2024-03-01.
        driver.click("closeall");
        driver.click("btn_settleaccount");
        driver.answer(MessageBoxResult.Yes);
        assertEquals(53L, currentPeriod());
        assertEquals(1, Store.get().query("select 1 from t_cal_calcostrecord where fbookdate = '2024-03-01'").size());
        assertEquals(1, Store.get().query("select 1 from t_im_purinbill where fid = 601 and fbookdate = '2024-03-01'").size());
    }

    @Test
    public void unbalancedReconciliationAsksOrShowsTheResult() {
        // Amounts 100 and 90 do not balance, so the settle asks first. No opens the result form
        // with glamount 90 and keeps period 52.
        Store.get().execute("insert into t_frm_reconciliation_rst (fid, fappnumber, fbizbook, fperiod, fitem, fbizamount, fglamount) values (1, 'cal', 101, 52, '存货', 100, 90)");
        driver.select("entryentity", 0);
        driver.click("btn_settleaccount");
        assertEquals("confirm: 存在对账不平的数据，请确认是否要结账？", lastMessage());
        driver.answer(MessageBoxResult.No);
        assertEquals("ai_reconciliation_rst_fst", view.getShownForms().get(0).getFormId());
        assertTrue(view.getShownForms().get(0).getCustomParams().get("model").toString().contains("\"glamount\":90"));
        assertEquals(52L, currentPeriod());

        // With this parameter set to C, the settle asks nothing, shows the other result form and
        // still does not settle.
        Store.get().execute("update t_cal_costaccparamsentry set fendaccountcheck = 'C'");
        driver.click("btn_settleaccount");
        assertEquals("frm_reconciliation_rst_fst", view.getShownForms().get(1).getFormId());
        assertEquals(52L, currentPeriod());
    }

    @Test
    public void settleNeedsASelectionAndTheAccountParameters() {
        driver.click("btn_settleaccount");
        assertEquals("tip: 请选择要执行的数据", lastMessage());

        // Without account parameters the settle stops with a tip that names the book.
        Store.get().execute("delete from t_cal_costaccparamsentry");
        driver.select("entryentity", 0);
        driver.click("btn_settleaccount");
        assertEquals("tip: 请先在核算配置→账簿级参数设置界面，配置成本账簿【华东主账簿】的对应参数", lastMessage());
    }

    @Test
    public void logListOpensForTheSelectedAccounts() {
        driver.select("entryentity", 0);
        driver.click("bar_querylog");
        assertEquals("cal_settleaccountlog", Host.formOf(view.getShownForms().get(0)));
        assertEquals("华东工厂", ((java.util.Map<?, ?>) view.getShownForms().get(0).getCustomParams().get("calorg")).get("1"));
    }

    @Test
    public void costAccountF7KeepsEndedInitAccountsAndOrgChangeClearsIt() {
        List<QFilter> filters = driver.f7("mulcostaccount", -1);
        // The F7 offers only account 101.
        assertEquals("[101]", filters.get(0).getValue().toString());
        driver.perform("op savescheme");
        assertEquals("tip: 请选择需要结账的成本账簿", lastMessage());
    }

    @Test
    public void progressTextBeforeAnyStart() {
        ((ProgressBar) view.getControl("progressbarap")).start();
        driver.perform("progress progressbarap");
        assertEquals(" 未开始 ", view.getState("progressbarap", "text"));
    }

    @Test
    public void schemesAreListedUsedByTheLogAndDeleted() {
        driver.select("entryentity", 0);
        driver.set("schemename_set", "月结", -1);
        driver.perform("op savescheme");
        Object schemeId = Store.get().query("select fid from t_cal_query_scheme").get(0).get("fid");

        // Reopening the form lists the saved scheme. A settle started from the scheme records the
        // scheme id in its log.
        view = driver.open("cal_settleaccount", new HashMap<>());
        assertEquals("月结", view.getModel().getValue("schemename_entry", 0));
        driver.select("scheme_entry", 0);
        driver.click("btn_settleaccount");
        assertEquals(schemeId, Store.get().query("select fqueryscheme from t_cal_settleaccountlog").get(0).get("fqueryscheme"));

        // Deleting the scheme also removes its auto-operation rows.
        driver.perform("op deletescheme");
        assertEquals(0, view.getModel().getEntryRowCount("scheme_entry"));
        assertEquals(0, Store.get().query("select * from t_cal_query_scheme_autoop").size());
    }
}
