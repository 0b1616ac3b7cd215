/*
 * Exercises the cal-range bill on the base data. The cost account fills the org and the divide
 * basis, and the basis decides which entry columns show. Entry F7s depend on the account and on
 * the storage org and warehouse of the same row. Saving drops empty rows and audit locks the rows.
 * Append mode blocks deletion of old rows. A method change is confirmed first and reverted on No.
 */
package kd.fi.cal.formplugin.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.Driver;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;

public class CalRangePluginTest {
    private Driver driver;

    @Before
    public void setUp() {
        driver = new Driver();
        driver.sqlResource("data/base.sql");
    }

    /**
     * Opens a stored range by key; with addEntry it also passes isaddentry 1, the same append flag
     * the list sends.
     */
    private FormView open(long pk, boolean addEntry) {
        Map<String, Object> params = new HashMap<>();
        params.put("pkid", pk);
        if (addEntry) {
            params.put("isaddentry", "1");
        }
        return driver.open("cal_bd_calrange", params);
    }

    @Test
    public void costAccountGivesOrgAndBasisWhoseColumnsShow() {
        FormView v = driver.open("cal_bd_calrange", new HashMap<>());
        // Adding a row before any account is chosen only shows a message.
        driver.click("addrow");
        assertEquals("message: 请先选择成本账簿", v.getMessages().get(0));
        driver.perform("set costaccount 101");
        assertEquals(1L, ((DynamicObject) v.getModel().getValue("headcalorg")).getLong("id"));
        assertEquals(92L, ((DynamicObject) v.getModel().getValue("dividebasis")).getLong("id"));
        assertEquals(Boolean.TRUE, v.getState("warehouse", "visible"));
        assertEquals(Boolean.TRUE, v.getState("storageorgunit", "visible"));
        assertEquals(Boolean.FALSE, v.getState("owner", "visible"));

        // Basis 91 shows the calorg column, disables addrow and leaves no entry row.
        driver.perform("set dividebasis 91");
        assertEquals(Boolean.TRUE, v.getState("calorg", "visible"));
        assertEquals(Boolean.FALSE, v.getState("addrow", "enable"));
        assertEquals(0, v.getModel().getEntryRowCount("entry"));
    }

    @Test
    public void entryF7sFollowTheAccountAndTheRow() {
        FormView v = driver.open("cal_bd_calrange", new HashMap<>());
        // Without an account the owner F7 returns null and posts an error; with account 101 it
        // lists owners 11 and 12.
        assertEquals(null, driver.f7("owner", 0));
        assertEquals("error: 请先维护成本账簿。", v.getMessages().get(0));
        driver.perform("set costaccount 101");
        assertEquals("[id in (11,12)]", driver.f7("owner", 0).toString());
        assertEquals("[id in (21,22)]", driver.f7("storageorgunit", 0).toString());
        // The warehouse F7 of a row without a storage org throws, naming the row with one-based
        // counting.
        try {
            driver.f7("warehouse", 0);
            throw new AssertionError("no storage org");
        } catch (KDBizException e) {
            assertEquals("分录第【1】行库存组织未录入。", e.getMessage());
        }
        driver.perform("set storageorgunit 21 0");
        assertEquals("[id in (701)]", driver.f7("warehouse", 0).toString());
        driver.perform("set warehouse 701 0");
        assertEquals("[id in (751)]", driver.f7("location", 0).toString());
    }

    @Test
    public void newRowTakesThePreviousStorageOrgAndEmptyRowsAreNotSaved() {
        FormView v = driver.open("cal_bd_calrange", new HashMap<>());
        driver.perform("set costaccount 101");
        driver.perform("set storageorgunit 21 0");
        driver.perform("set warehouse 701 0");
        driver.perform("addrow entry");
        // The second row takes storage org 21 from the row above; the third, left empty, is not
        // written, so two entry rows are stored.
        driver.perform("set warehouse 701 1");
        assertEquals(21L, ((DynamicObject) v.getModel().getValue("storageorgunit", 1)).getLong("id"));
        driver.perform("addrow entry");
        driver.perform("op save");
        Object pk = v.getModel().getDataEntity().getPkValue();
        assertEquals(2, Store.get().query("select fentryid from t_cal_bd_calrangeentry where fid = ?", pk).size());
    }

    @Test
    public void auditLocksTheRowsAndAppendModeKeepsOldRows() {
        FormView v = open(202, false);
        driver.perform("addrow entry");
        // Once range 202 is audited, addrow and the warehouse cell of row 0 are disabled.
        driver.perform("op audit");
        assertEquals(Boolean.FALSE, v.getState("addrow", "enable"));
        assertEquals(Boolean.FALSE, v.getState("warehouse", "enable[0]"));

        v = open(201, true);
        assertEquals(Boolean.TRUE, v.getState("bar_saveaddnew", "visible"));
        assertEquals(Boolean.FALSE, v.getState("bar_audit", "visible"));
        // In append mode deleterow stays enabled but refuses the old row, which is still there
        // after the click.
        assertEquals(Boolean.TRUE, v.getState("deleterow", "enable"));
        driver.select("entry", 0);
        driver.click("deleterow");
        assertEquals("tip: 原有分录不允许删除。", v.getMessages().get(0));
        assertEquals(1, v.getModel().getEntryRowCount("entry"));
        driver.perform("addrow entry");
        driver.perform("set warehouse 701 1");
        driver.perform("addrow entry");
        // Append-mode saving keeps the old row and adds the filled one; the empty third row is
        // dropped, for two in all.
        driver.click("bar_saveaddnew");
        assertEquals(2, Store.get().query("select fentryid from t_cal_bd_calrangeentry where fid = 201").size());
    }

    @Test
    public void changingTheValuationMethodAsksAndNoRestoresIt() {
        FormView v = open(202, false);
        // Range 202 carries method A, and after No it holds A again.
        driver.perform("set accounttype B");
        assertTrue(v.getMessages().get(0).startsWith("confirm: 计价方法设置后"));
        driver.answer(MessageBoxResult.No);
        assertEquals("A", v.getModel().getValue("accounttype"));
    }
}
