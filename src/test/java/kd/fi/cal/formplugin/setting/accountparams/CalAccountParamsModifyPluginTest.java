/*
 * Tests the cal_accountparamsmodify form, which adds or modifies account-level parameters for
 * several cost accounts at once. open passes the mode key, batchadd or batchmodify, and a
 * comma-separated list of cost account ids. Tests then click OK and read the parameter entry table
 * and the business log through query. In data/setting.sql, account 1701 already has parameters,
 * and 1702 and 1703 are the accounts offered by the F7.
 */
package kd.fi.cal.formplugin.setting.accountparams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.host.Driver;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;

public class CalAccountParamsModifyPluginTest {
    private Driver driver;

    @Before
    public void setUp() {
        driver = new Driver();
        driver.sqlResource("data/setting.sql");
    }

    /**
     * costAccountIds may end with a comma or be empty; the form takes it as a list of account ids.
     */
    private FormView open(String key, String costAccountIds) {
        Map<String, Object> params = new HashMap<>();
        params.put("key", key);
        params.put("costaccountids", costAccountIds);
        return driver.open("cal_accountparamsmodify", params);
    }

    private List<Map<String, Object>> query(String sql) {
        return Store.get().query(sql);
    }

    @Test
    public void oneAccountIsPrefilledAndLockedForModify() {
        // With a single id in modify mode, the cost account field is disabled and the stored
        // values B and C are loaded.
        FormView view = open("batchmodify", "1701,");
        assertEquals(false, view.getState("costaccount", "enable"));
        assertEquals("B", view.getModel().getValue("endaccountcheck"));
        assertEquals("C", view.getModel().getValue("endcalinvcheck"));
    }

    @Test
    public void costAccountF7LeavesOutAccountsWithParams() {
        open("batchadd", "");
        // The F7 filter leaves out accounts that already have parameters through a not in clause,
        // so only 1702 and 1703 remain.
        assertTrue(driver.f7("costaccount", -1).toString().contains("not in"));
        assertTrue(driver.perform("f7 costaccount").contains("rows: [1702/FZ01, 1703/FZ02]"));
    }

    @Test
    public void batchAddSkipsAccountsWithParamsAndLogs() {
        FormView view = open("batchadd", "1701,1702");
        driver.set("endinitcheck", "B", -1);
        // Account 1701 already has parameters, so only 1702 gets a new entry under parent
        // 753692010191415296. Account 1701 keeps value A, and the add log starts with the account
        // name and the chosen setting.
        driver.click("btnok");
        assertEquals("新增成功", view.getReturnData());
        assertTrue(view.isClosed());
        assertEquals(1L, query("select count(*) c from t_cal_costaccparamsentry where fcostaccountid = 1702"
            + " and fpid = 753692010191415296 and fendinitcheck = 'B'").get(0).get("c"));
        assertEquals("A", query("select fendinitcheck from t_cal_costaccparamsentry where fcostaccountid = 1701").get(0).get("fendinitcheck"));
        String log = (String) query("select fopdescription from t_cal_businesslog where fopname = '新增'").get(0).get("fopdescription");
        assertTrue(log.startsWith("成本账簿：【华东副账簿】，结束初始化对账：不对账"));
    }

    @Test
    public void batchModifyUpdatesTheAccounts() {
        FormView view = open("batchmodify", "1701");
        driver.set("endaccountcheck", "C", -1);
        driver.click("btnok");
        assertEquals("修改成功", view.getReturnData());
        assertEquals("C", query("select fendaccountcheck from t_cal_costaccparamsentry where fcostaccountid = 1701").get(0).get("fendaccountcheck"));
        // A modify save writes exactly one log row.
        assertEquals(1, query("select * from t_cal_businesslog where fopname = '修改'").size());
    }

    @Test
    public void saveNeedsTheAddPermission() {
        // User 2 lacks the add permission for account-level parameters, so OK throws instead of
        // saving.
        RequestContext.get().setCurrUserId(2L);
        open("batchadd", "1702");
        try {
            driver.click("btnok");
            fail();
        } catch (KDBizException e) {
            assertEquals("无“账簿级参数”的“新增”权限，请联系管理员", e.getMessage());
        }
    }
}
