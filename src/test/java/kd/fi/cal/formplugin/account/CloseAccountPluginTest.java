package kd.fi.cal.formplugin.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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

public class CloseAccountPluginTest {
    private Driver driver;
    private FormView view;

    @Before
    public void setUp() {
        driver = new Driver();
        driver.sqlResource("data/account.sql");
        // Every test starts from data/account.sql with the close form already open.
        view = driver.open("cal_closeaccount", new HashMap<>());
    }

    private Object value(String field, int row) {
        return view.getModel().getValue(field, row);
    }

    @Test
    public void loadsOwnersAndCheckItems() {
        assertEquals(2, view.getModel().getEntryRowCount("entryentity"));
        // The first owner closes on 2024-02-29 and has never been closed.
        assertEquals("2024-02-29", Host.text(value("closedate", 0)));
        assertNull(value("lastclosedate", 0));
        assertEquals(2, view.getModel().getEntryRowCount("checkentry"));
        // The progress bar stays hidden until a close runs.
        assertEquals(Boolean.FALSE, view.getState("progressbarap", "visible"));
    }

    @Test
    public void closesThenUndoesTheSelectedOwner() {
        driver.select("entryentity", 0);
        // The first close succeeds (A) and records the close date.
        driver.click("btn_closeaccount");
        assertEquals("A", value("result", 0));
        assertEquals("2024-02-29", Host.text(value("lastclosedate", 0)));
        assertTrue(view.getMessages().contains("tip: 关账请求已提交处理,请查看日志"));

        // Closing the same owner again gives B, with an already-closed log.
        driver.click("btn_closeaccount");
        assertEquals("B", value("result", 0));
        assertEquals("货主【货主甲】已关账", value("log", 0));

        // An undo gives C, clears the close date and empties the close table. The log keeps an A
        // row for both the close and the undo.
        driver.click("btn_uncloseaccount");
        assertEquals("C", value("result", 0));
        assertNull(value("lastclosedate", 0));
        assertEquals(0, Store.get().query("select * from t_cal_closeaccounttable").size());
        assertEquals(2, Store.get().query("select * from t_cal_closeaccountlog where fresult = 'A'").size());
    }

    @Test
    public void undoOfAnOwnerNeverClosedFails() {
        driver.select("entryentity", 1);
        driver.click("btn_uncloseaccount");
        // Undoing an owner that was never closed gives D.
        assertEquals("D", value("result", 1));
        assertEquals("货主编号【HZ02】名称【货主乙】未关账，不需要反关账", value("log", 1));
    }

    @Test
    public void closeWithoutSelectionTellsToChooseAnOwner() {
        driver.click("btn_closeaccount");
        assertTrue(view.getMessages().contains("tip: 没有选择货主"));
    }

    @Test
    public void uncheckedInventoryBillsAskBeforeClosing() {
        // After closeall, closing must first ask about unchecked unaudited inventory bills, and
        // the close runs only on Yes.
        driver.click("closeall");
        driver.select("entryentity", 0);
        driver.click("btn_closeaccount");
        assertTrue(view.getMessages().get(view.getMessages().size() - 1).startsWith("confirm: 未校验库存未审核状态单据时"));
        driver.answer(MessageBoxResult.Yes);
        assertEquals("A", value("result", 0));
    }

    @Test
    public void closingWithoutTheUnauditedChecksMovesThoseBillsAfterTheCloseDate() {
        driver.click("closeall");
        driver.select("entryentity", 0);
        driver.click("btn_closeaccount");
        driver.answer(MessageBoxResult.Yes);
        // Without the checks, the unaudited bill 601 and its cost record move to 2024-03-01, the
        // day after the close date. The bill on 2024-02-20 stays where it is.
        assertEquals(1, Store.get().query("select 1 from t_cal_calcostrecord where fbookdate = '2024-03-01'").size());
        assertEquals(601L, ((Number) Store.get().query("select fid from t_im_purinbill where fbookdate = '2024-03-01'").get(0).get("fid")).longValue());
        assertEquals(1, Store.get().query("select 1 from t_im_purinbill where fbookdate = '2024-02-20'").size());
    }

    @Test
    public void aFailingErrorLevelCheckRefusesTheClose() {
        // Raising entry 73 to level 2 makes its failure block the close. The refresh reloads the
        // check items.
        Store.get().execute("update t_cal_datacheck_taskentry set flevel = '2' where fentryid = 73");
        driver.click("btn_refresh");
        driver.select("entryentity", 0);
        driver.click("btn_closeaccount");
        assertEquals("B", value("result", 0));
        assertEquals("检查项【暂存库存单据】有1条异常数据，不能关账", value("log", 0));
        assertEquals(0, Store.get().query("select 1 from t_cal_closeaccounttable").size());
        // Results for both checks are still stored when the close is refused.
        assertEquals(2, Store.get().query("select 1 from t_cal_datacheck_result").size());
    }

    @Test
    public void logListOpensForTheSelectedOwners() {
        driver.select("entryentity", 1);
        driver.click("bar_querylog");
        assertEquals("cal_closeaccountlog", Host.formOf(view.getShownForms().get(0)));
        // The calorg custom parameter maps org id "1" to its name.
        assertEquals("华东工厂", ((java.util.Map<?, ?>) view.getShownForms().get(0).getCustomParams().get("calorg")).get("1"));
        assertTrue(view.getShownForms().get(0).getCustomParams().get("filter").toString().contains("owner"));
    }

    @Test
    public void logListShowsOnlyTheSelectedOwnersLogs() {
        driver.select("entryentity", 0, 1);
        driver.click("btn_closeaccount");
        // A log of the same owner under org 2 must not appear. Only the row for org 1 is listed.
        Store.get().execute("insert into t_cal_closeaccountlog (fid, fownerid, fcalorgid) values (1, 12, 2)");
        driver.select("entryentity", 1);
        driver.click("bar_querylog");
        kd.bos.mvc.list.ListView logs = (kd.bos.mvc.list.ListView) driver.current();
        assertEquals(Store.get().query("select fid from t_cal_closeaccountlog where fownerid = 12 and fcalorgid = 1").get(0).get("fid"),
            logs.getRows().get(0));
        assertEquals(1, logs.getRows().size());
    }

    @Test
    public void calOrgF7ShowsOrgsOfAccountingSystems() {
        List<QFilter> filters = driver.f7("mulcalorg", -1);
        assertEquals("id", filters.get(0).getProperty());
    }

    @Test
    public void savedSchemeRestoresSelectionAndDates() {
        // Saving a scheme with no owner selected only gives a tip.
        driver.perform("op savescheme");
        assertTrue(view.getMessages().contains("tip: 请选择需要关账的货主"));

        driver.select("entryentity", 1);
        driver.set("schemename_set", "货主乙", -1);
        driver.perform("op savescheme");
        assertEquals(1, Store.get().query("select * from t_cal_query_scheme where fname = '货主乙'").size());

        driver.perform("op addscheme");
        // A new scheme starts with nothing selected. Selecting the saved scheme restores the owner
        // row 1 and its close date.
        assertEquals(0, ((kd.bos.form.control.EntryGrid) view.getControl("scheme_entry")).getSelectRows().length);
        driver.select("scheme_entry", 0);
        assertEquals("2024-02-29", Host.text(value("closedate", 1)));
        assertEquals(1, ((kd.bos.form.control.EntryGrid) view.getControl("entryentity")).getSelectRows()[0]);
    }

    @Test
    public void progressTextFollowsThePageCache() {
        ProgressBar bar = view.getControl("progressbarap");
        bar.start();
        driver.perform("progress progressbarap");
        assertEquals(" 未开始 ", view.getState("progressbarap", "text"));
        // The text follows the page cache keys startprogress and progress. A progress of 100 reads
        // as done.
        view.getPageCache().put("startprogress", "true");
        view.getPageCache().put("progress", "100");
        driver.perform("progress progressbarap");
        assertEquals(" 完成 ", view.getState("progressbarap", "text"));
        assertFalse(view.getMessages().contains("error"));
    }
}
