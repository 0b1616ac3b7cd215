/*
 * Runs the bill-group settings task through the Driver, with one parameter per run, and counts the
 * rows it writes into the group-record tables. Database parameters inserted before a run choose
 * the model. Without them the first test's counts apply. The new group model also fills the
 * cost-domain table, and the biz model writes biz group records. A run takes either bill numbers
 * or a start date given as epoch milliseconds in a string.
 */
package kd.fi.cal.formplugin.account;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.host.Driver;
import kd.bos.host.Store;

public class BillGroupSettingHandleTaskTest {
    private static final String TASK = "kd.fi.cal.formplugin.account.BillGroupSettingHandleTask";
    private Driver driver;

    @Before
    public void setUp() {
        driver = new Driver();
        driver.sqlResource("data/account.sql");
    }

    private static List<Map<String, Object>> rows(String sql) {
        return Store.get().query(sql);
    }

    private static void param(String name, String value) {
        // The row id is the parameter name's hash, so each distinct name gets its own key;
        // inserting the same name twice would repeat the id.
        Store.get().execute("insert into t_cal_dbparam (fid, fnumber, fvalue) values (?, ?, ?)", name.hashCode(), name, value);
    }

    private void run(String key, String value) {
        Map<String, Object> params = new HashMap<>();
        params.put(key, value);
        driver.task(TASK, params);
    }

    @Test
    public void rebuildsGroupsOfTheBillNumbersThenFromADate() {
        param("calculateout_model", "B");
        param("new_balance", "true");
        // The bill number comes padded with a space, a semicolon and a newline, yet the counts
        // show PR-1 was found: one group record with two entries for it.
        run("billnos", " PR-1;\n");
        assertEquals(1, rows("select * from t_cal_groupbillrecord").size());
        assertEquals(2, rows("select * from t_cal_groupbillrecordentry where fbillno = 'PR-1'").size());
        assertEquals(2, rows("select e.* from t_cal_account_grouprecord g join t_cal_account_grouprecordentry e on e.fid = g.fid"
            + " where g.fbizgrouprecordid = (select fid from t_cal_groupbillrecord)").size());

        // A second run from a date adds a group record rather than replacing the first, giving two
        // in all.
        run("startdate", String.valueOf(java.sql.Date.valueOf("2024-02-10").getTime()));
        assertEquals(2, rows("select * from t_cal_groupbillrecord").size());
    }

    @Test
    public void newModelKeepsTheCostDomainOfAuditedBills() {
        param("new_group_model", "true");
        run("billnos", "PR-1,PR-2");
        assertEquals(2, rows("select * from t_cal_groupbillrecord").size());
        assertEquals("[{fcalbillid=201}, {fcalbillid=202}]",
            rows("select fcalbillid from t_cal_costdomaingroup order by fcalbillid").toString());

        // Rerunning for PR-1 alone leaves both the group records and the cost-domain rows at two.
        run("billnos", "PR-1");
        assertEquals(2, rows("select * from t_cal_groupbillrecord").size());
        assertEquals(2, rows("select * from t_cal_costdomaingroup").size());
    }

    @Test
    public void newModelRefreshFromADateKeepsTheCostDomainOfAuditedBills() {
        param("new_group_model", "true");
        run("startdate", String.valueOf(java.sql.Date.valueOf("2024-02-01").getTime()));
        assertEquals("[{fcalbillid=201}, {fcalbillid=202}]",
            rows("select fcalbillid from t_cal_costdomaingroup order by fcalbillid").toString());
    }

    @Test
    public void bizModelRebuildsBizGroupRecordsByDay() {
        param("biz_group_model", "true");
        // The split-day value and the bizentityobjects entry go with the start date in one run;
        // both PR-1 and PR-2 come back as biz group records.
        param("hand_bizgroupbill_splitday", "10");
        Map<String, Object> params = new HashMap<>();
        params.put("startdate", String.valueOf(java.sql.Date.valueOf("2024-02-01").getTime()));
        params.put("bizentityobjects", "im_purinbill");
        driver.task(TASK, params);
        assertEquals("[{fbizbillno=PR-1}, {fbizbillno=PR-2}]",
            rows("select fbizbillno from t_cal_bizgrouprecord order by fbizbillno").toString());
    }
}
