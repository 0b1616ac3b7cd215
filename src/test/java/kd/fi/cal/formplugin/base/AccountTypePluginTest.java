/*
 * Drives the account-type form through script commands such as set, addrow and op. The cal range
 * fills the header org and cal system, and a material locks the row's material group. Changing the
 * valuation method of a saved type raises a confirm, and answering No reverts it. Two tests cover
 * the cal-range F7 filter for another user and import filling org and system from the range
 * number, one row at a time.
 */
package kd.fi.cal.formplugin.base;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.Driver;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;

public class AccountTypePluginTest {
    private Driver driver;

    @Before
    public void setUp() {
        driver = new Driver();
        driver.sqlResource("data/base.sql");
    }

    @Test
    public void calRangeGivesOrgAndMaterialLocksGroup() {
        FormView v = driver.open("cal_bd_accounttype", new HashMap<>());
        // In the base data, range 201 gives org 1 and system 301, which the next two asserts read
        // back.
        driver.perform("set calrange 201");
        assertEquals(1L, ((DynamicObject) v.getModel().getValue("calorg")).getLong("id"));
        assertEquals(301L, ((DynamicObject) v.getModel().getValue("calsystem")).getLong("id"));
        driver.perform("addrow entry");
        driver.perform("set material 501 0");
        // A state key with a bracketed index addresses one entry row, here the material group cell
        // of row 0.
        assertEquals(Boolean.FALSE, v.getState("materialgroup", "enable[0]"));
        driver.perform("set calrange null");
        assertEquals(null, v.getModel().getValue("calorg"));
    }

    @Test
    public void changingTheValuationMethodOfASavedTypeAsksAndNoRestoresIt() {
        driver.open("cal_bd_accounttype", new HashMap<>());
        driver.perform("set calrange 201");
        driver.perform("addrow entry");
        driver.perform("set material 501 0");
        driver.perform("set accounttype C 0");
        driver.perform("op save");
        // The saved key is read from the current form and passed back as pkid, so the method
        // change below applies to a stored type.
        Object pk = driver.current().getModel().getDataEntity().getPkValue();
        Map<String, Object> params = new HashMap<>();
        params.put("pkid", pk);
        FormView v = driver.open("cal_bd_accounttype", params);
        driver.perform("set accounttype A 0");
        assertEquals("confirm: 计价方法设置后，请勿随意修改，如需修改，请删除相关业务单据；如需要在已有业务的情况下修改计价方法，"
            + "建议联系您的服务工程师进行处理，否则有可能会造成核算数据不准确。确认修改计价方法？", v.getMessages().get(0));
        // After No, row 0 holds C again, the value that was saved.
        driver.answer(MessageBoxResult.No);
        assertEquals("C", v.getModel().getValue("accounttype", 0));
    }

    @Test
    public void calRangeF7ListsRangesOfPermittedOrgs() {
        // Switching the context to user 2 makes the range F7 filter on head org 2.
        RequestContext.get().setCurrUserId(2L);
        driver.open("cal_bd_accounttype", new HashMap<>());
        assertEquals("[headcalorg in (2)]", driver.f7("calrange", -1).toString());
    }

    @Test
    public void importFillsOrgAndSystemFromTheRangeNumber() {
        List<Map<String, Object>> rows = JSON.parseObject("[{\"number\":\"JJ02\",\"calrange\":{\"number\":\"FW01\"}}]",
            new com.alibaba.fastjson.TypeReference<List<Map<String, Object>>>() { });
        driver.importData("cal_bd_accounttype", rows);
        Map<String, Object> saved = Store.get().query("select fcalorgid, fcalsystemid from t_cal_bd_accounttype where fnumber = 'JJ02'").get(0);
        assertEquals("1/301", saved.get("fcalorgid") + "/" + saved.get("fcalsystemid"));
    }

    @Test
    public void importRowWithoutRangeDoesNotStopTheOthers() {
        // The first row has no range, but the second is still saved with org 1.
        List<Map<String, Object>> rows = JSON.parseObject("[{\"number\":\"JJ03\"},{\"number\":\"JJ02\",\"calrange\":{\"number\":\"FW01\"}}]",
            new com.alibaba.fastjson.TypeReference<List<Map<String, Object>>>() { });
        driver.importData("cal_bd_accounttype", rows);
        assertEquals(1, Store.get().query("select 1 from t_cal_bd_accounttype where fnumber = 'JJ02' and fcalorgid = 1").size());
    }
}
