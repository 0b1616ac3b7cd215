/*
 * Drives the cal_checkplan_batchmodify form through a Driver test host against rows loaded from
 * data/sysctrl.sql. The tests check field visibility, F7 filters, the batch modify and batch clear
 * actions, and the messages these leave. Each test opens the form through open, which passes a
 * page type and the two plan ids the form acts on: A for modify, B for clear. Writes are read back
 * with column, which turns a Store query result into one string so a whole table is compared in a
 * single assertion.
 */
package kd.fi.cal.formplugin.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONArray;

import kd.bos.host.Driver;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;

public class CheckPlanBatchModifyPluginTest {
    /**
     * Recreated before every test by setUp, so each test starts from a freshly loaded fixture.
     */
    private Driver driver;

    @Before
    public void setUp() {
        driver = new Driver();
        driver.sqlResource("data/sysctrl.sql");
    }

    /**
     * pageType selects the form's mode; the ids array names the two check plans whose rows the
     * modify and clear tests later read back ordered by fid.
     */
    private FormView open(String pageType) {
        Map<String, Object> params = new HashMap<>();
        params.put("pagetype", pageType);
        params.put("ids", JSONArray.parseArray("[5000000001,5000000002]"));
        return driver.open("cal_checkplan_batchmodify", params);
    }

    /**
     * Stringifies the whole result list, so assertions depend on the column order in the select
     * and on the row order from its order by clause.
     */
    private String column(String sql) {
        return String.valueOf(Store.get().query(sql));
    }

    @Test
    public void setUpShowsOnlyTheChosenFields() {
        FormView view = open("A");
        assertEquals(Boolean.FALSE, view.getState("costaccount", "visible"));
        // Ticked field lists are written with a leading and a trailing comma, and ticking
        // costaccount is what makes it visible.
        driver.set("modifyfields", ",costaccount,repeatmode,", -1);
        assertEquals(Boolean.TRUE, view.getState("costaccount", "visible"));
        // Repeat mode w shows the week field and keeps the months field hidden.
        driver.set("repeatmode", "w", -1);
        assertEquals(Boolean.TRUE, view.getState("flexpweek", "visible"));
        assertEquals(Boolean.FALSE, view.getState("flexpmonths", "visible"));
    }

    @Test
    public void datesOfAChosenRangeStayWhenTheChoiceChanges() {
        FormView view = open("A");
        driver.set("modifyfields", ",rangedate,", -1);
        driver.set("startDate", "2024-06-01", -1);
        // Adding cyclenum while rangedate stays ticked must not wipe the start date already
        // entered.
        driver.set("modifyfields", ",rangedate,cyclenum,", -1);
        assertNotNull(view.getModel().getValue("startDate"));
    }

    @Test
    public void f7sFollowEachOther() {
        open("A");
        driver.set("calorg", "2", -1);
        // The cost account F7 filter follows the chosen cal org; setting account 101 then narrows
        // the org F7 back to id 1.
        assertEquals("[calorg in (2)]", driver.f7("costaccount", -1).toString());
        driver.set("costaccount", "101", -1);
        assertEquals("[id in (1)]", driver.f7("calorg", -1).toString());
    }

    @Test
    public void batchModifyWritesFieldsAndSubTables() {
        FormView view = open("A");
        driver.set("modifyfields", ",costaccount,repeatmode,", -1);
        driver.set("costaccount", "102,201", -1);
        driver.set("repeatmode", "m", -1);
        driver.set("ckone", "true", -1);
        // Both plans receive the same repeat mode and check flag, and the cost account sub-table
        // gets one row per plan per account: 2 plans x 2 accounts = 4 rows.
        driver.click("btnok");
        assertTrue(view.getMessages().contains("message: 修改成功"));
        assertEquals("[{frepeatmode=m, fckone=1}, {frepeatmode=m, fckone=1}]",
            column("select frepeatmode, fckone from t_cal_datacheck_plan order by fid"));
        assertEquals("[{fid=5000000001, fbasedataid=102}, {fid=5000000001, fbasedataid=201}, {fid=5000000002, fbasedataid=102},"
            + " {fid=5000000002, fbasedataid=201}]",
            column("select fid, fbasedataid from t_cal_datacheck_plan_costaccount order by fid, fbasedataid"));
    }

    @Test
    public void batchModifyNeedsTheChosenFieldsFilled() {
        FormView view = open("A");
        driver.set("modifyfields", ",costaccount,", -1);
        driver.click("btnok");
        // With costaccount ticked but left empty, the first message is the required-field tip for
        // the cost account.
        assertEquals("tip: 当“修改字段”为“成本账簿”时，“成本账簿”字段必录，不能为空，请确认。", view.getMessages().get(0));
    }

    @Test
    public void batchClearEmptiesTheChosenFields() {
        FormView view = open("B");
        driver.set("clearfields", ",rangedate,", -1);
        driver.click("btnok");
        assertTrue(view.getMessages().contains("message: 清除成功"));
        assertEquals("[{fstartdate=null, fenddate=null}, {fstartdate=null, fenddate=null}]",
            column("select fstartdate, fenddate from t_cal_datacheck_plan order by fid"));
    }

    @Test
    public void modifyWithNoFieldTickedAsksForOne() {
        FormView view = open("A");
        driver.click("btnok");
        // With no field ticked, OK yields exactly one tip and no other message.
        assertEquals("[tip: 请选择要执行的数据。]", view.getMessages().toString());
    }
}
