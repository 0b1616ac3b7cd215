/*
 * Tests the cal_calperiod_batchset dialog on sysctrl.sql data. The dialog is opened with cost
 * account ids under CalSystemCtrlHelper.PAGE_PARAM_FIRST_SNAPSHOT. It prefills the orgs of those
 * accounts and their period type, filters the F7s, writes the chosen start period to each
 * account's t_cal_systemctrlentry row, and returns lists of accounts that succeeded or failed.
 * Accounts holding initial balances, or balance movements under the old balance model, are
 * rejected with an error message.
 */
package kd.fi.cal.formplugin.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Driver;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;

public class CalSystemCtrlBatchSetShowPluginTest {
    private Driver driver;

    @Before
    public void setUp() {
        driver = new Driver();
        driver.sqlResource("data/sysctrl.sql");
    }

    private FormView open(Long... costAccountIds) {
        Map<String, Object> params = new HashMap<>();
        params.put(CalSystemCtrlHelper.PAGE_PARAM_FIRST_SNAPSHOT, Arrays.asList(costAccountIds));
        params.put("selected_or_not", Boolean.TRUE);
        // selected_or_not is passed as TRUE together with the id snapshot.
        return driver.open("cal_calperiod_batchset", params);
    }

    /**
     * Gives "account=startperiod" pairs ordered by account id, such as "101=21 102=0 201=23".
     */
    private String startPeriods() {
        StringBuilder sb = new StringBuilder();
        for (Map<String, Object> row : Store.get().query("select fcostaccountid, fstartperiodid from t_cal_systemctrlentry order by fcostaccountid")) {
            sb.append(row.get("fcostaccountid")).append('=').append(row.get("fstartperiodid")).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void prefillsOrgsAndPeriodTypeAndFiltersF7() {
        // Accounts 101, 102 and 201 yield orgs ORG01 and ORG02 and period type 20/M, and the org
        // and start period F7s are limited to match.
        FormView view = open(101L, 102L, 201L);
        StringBuilder orgs = new StringBuilder();
        for (DynamicObject org : (DynamicObjectCollection) view.getModel().getValue("mulcalorg")) {
            orgs.append(org.getDynamicObject("fbasedataid").getString("number")).append(' ');
        }
        assertEquals("ORG01 ORG02 ", orgs.toString());
        assertEquals("20/M", Host.text(view.getModel().getValue("periodtype")));
        assertEquals("[id in (1,2)]", driver.f7("mulcalorg", -1).toString());
        assertEquals("[periodtype in 20]", driver.f7("startperiod", -1).toString());
        // With the orgs cleared, the period type F7 returns null and a tip asks for an org first.
        driver.set("mulcalorg", "null", -1);
        assertNull(driver.f7("periodtype", -1));
        assertEquals("tip: 请先录入核算组织", view.getMessages().get(view.getMessages().size() - 1));
    }

    @Test
    public void savesTheStartPeriodOfTheChosenOrgs() {
        // Clearing t_cal_bal removes the initial data that would otherwise reject 101; all three
        // accounts get period 22, and org 2 gets a header numbered ORG02.
        Store.get().execute("delete from t_cal_bal", new Object[0]);
        FormView view = open(101L, 102L, 201L);
        driver.set("startperiod", "22", -1);
        driver.click("btnok");
        assertEquals("101=22 102=22 201=22", startPeriods());
        List<Map<String, Object>> head = Store.get().query("select fnumber from t_cal_systemctrl where forgid = 2");
        assertEquals("ORG02", head.get(0).get("fnumber"));
        assertEquals("{confirm_success=[101, 102, 201]}", String.valueOf(view.getReturnData()));
    }

    @Test
    public void changingOrgsNarrowsTheAccounts() {
        open(101L, 102L, 201L);
        // Narrowing to org 2 keeps only 201, which gets 23, while 101 and 102 keep their stored
        // values.
        driver.set("mulcalorg", "2", -1);
        driver.set("startperiod", "23", -1);
        driver.click("btnok");
        assertEquals("101=21 102=0 201=23", startPeriods());
    }

    @Test
    public void accountsWithInitBalancesAreRejected() {
        // 101 has initial balance data, keeps 21 and is listed in confirm_fail; 102 is saved with
        // 22, but the message ends with a note that its account-level params are missing.
        FormView view = open(101L, 102L);
        driver.set("startperiod", "22", -1);
        driver.click("btnok");
        assertEquals("101=21 102=22", startPeriods());
        Map<?, ?> back = (Map<?, ?>) view.getReturnData();
        String errMsg = (String) back.get("cal_calperiod_errmsg");
        assertTrue(errMsg, errMsg.contains("账簿 ：华东主账簿，在核算余额表存在初始化数据，请先删除再修改启用期间"));
        assertTrue(errMsg.endsWith("账簿：华东副账簿没有设置账簿级参数，请在结束初始化前到存货核算->核算配置->账簿级参数进行维护。"));
        assertEquals("[101]", String.valueOf(back.get("confirm_fail")));
    }

    @Test
    public void oldBalanceModelRejectsAccountsWithMovedBalances() {
        // With new_balance false, t_cal_balance is the table checked: 102's movement row blocks it
        // (it stays 0), while 101 saves 22 despite its t_cal_bal rows.
        Store.get().execute("update t_cal_dbparam set fvalue = 'false' where fnumber = 'new_balance'", new Object[0]);
        Store.get().execute("insert into t_cal_balance (fid, fcalorgid, fcostaccountid, fperiod, fendperiod) values (73, 1, 102, 202401, 999999)",
            new Object[0]);
        FormView view = open(101L, 102L);
        driver.set("startperiod", "22", -1);
        driver.click("btnok");
        assertEquals("101=22 102=0", startPeriods());
        String errMsg = (String) ((Map<?, ?>) view.getReturnData()).get("cal_calperiod_errmsg");
        assertTrue(errMsg, errMsg.contains("账簿 ：华东副账簿，在核算余额表存在收发数据，无法修改启用期间"));
    }
}
