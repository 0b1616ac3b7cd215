/*
 * Tests the cal_sysparam page on setting.sql data, checking each rule in turn. A bill type default
 * follows the biz type, F7 filters depend on earlier picks, and the entry limit is bounded.
 * Multi-factory costing needs a confirmation, difference allocation columns are paired, and
 * controls are locked by the discharge type and estimation choices. assertFails holds the shared
 * pattern of expecting a KDBizException with an exact message.
 */
package kd.fi.cal.formplugin.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.Driver;
import kd.bos.mvc.form.FormView;

public class CalSysParamsSettiPluginTest {
    private Driver driver;
    private FormView view;

    @Before
    public void setUp() {
        driver = new Driver();
        driver.sqlResource("data/setting.sql");
        view = driver.open("cal_sysparam", new HashMap<>());
    }

    private void assertFails(Runnable action, String message) {
        try {
            // fail() throws AssertionError, which the KDBizException catch below does not swallow,
            // so a run that does not throw fails the test.
            action.run();
            fail();
        } catch (KDBizException e) {
            assertEquals(message, e.getMessage());
        }
    }

    private List<String> items(String key) {
        return CalSettingPluginTest.items(view, key);
    }

    @Test
    public void billTypeDefaultsToTheStandardType() {
        // Biz type A fills bill type 1601, and B, for which no type is configured, throws.
        driver.set("costsumbiztype", "A", -1);
        assertEquals(1601L, ((DynamicObject) view.getModel().getValue("costsumbilltype")).getPkValue());
        assertFails(() -> driver.set("costsumbiztype", "B", -1), "请通过财务云--存货核算--公共配置--核算单单据类型下维护出库核算单据");
    }

    @Test
    public void billTypeF7ShowsTheConfiguredTypes() {
        driver.set("costsumbiztype", "A", -1);
        assertTrue(driver.f7("costsumbilltype", -1).toString().contains("1603"));
        // Once A is set the cost-sum F7 includes 1603, while the hand cost adjust F7 is refused
        // until its own type is chosen.
        assertFails(() -> driver.f7("handcostadjustbilltype", -1), "请先选择核算单类型");
    }

    @Test
    public void maxNumberOfEntriesIsChecked() {
        // The cap is 400,000 entries: 500000 is refused and the value stays 1000, and 0 is refused
        // because the floor is 1.
        assertFails(() -> driver.set("maxnumberentries", "500000", -1), "最大分录数不能超过40万");
        assertEquals(1000, view.getModel().getValue("maxnumberentries"));
        assertFails(() -> driver.set("maxnumberentries", "0", -1), "最大分录数必须大于等于1");
    }

    @Test
    public void multiFactoryCostingIsConfirmed() {
        // Ticking raises a confirm box; No reverts the field to false, and Yes keeps true and then
        // disables the control.
        driver.set("multifactoryaccount", "true", -1);
        driver.answer(MessageBoxResult.No);
        assertEquals(false, view.getModel().getValue("multifactoryaccount"));
        driver.set("multifactoryaccount", "true", -1);
        driver.answer(MessageBoxResult.Yes);
        assertEquals(true, view.getModel().getValue("multifactoryaccount"));
        assertEquals(false, view.getState("multifactoryaccount", "enable"));
    }

    @Test
    public void differenceAllocationColumnsArePaired() {
        // The default is ",calorg,"; picking ",location," fills in its parent chain, giving
        // "location,warehouse,storageorgunit,calorg,".
        assertEquals("[calorg, owner, warehouse, lot]", items("diffalloccols").toString());
        assertEquals(",calorg,", view.getModel().getValue("diffalloccols"));
        driver.set("diffalloccols", ",location,", -1);
        assertEquals("location,warehouse,storageorgunit,calorg,", view.getModel().getValue("diffalloccols"));
    }

    @Test
    public void controlsAreLockedByDischargeTypeAndEstimation() {
        // The discharge combo lists only A and C, but setting B through the driver still enables
        // the repeat-temp control; ap_estimation forces issameperiodwriteback to B and locks it.
        assertEquals(false, view.getState("initbill_need_repeattemp", "enable"));
        assertEquals("[A, C]", items("dischargetype").toString());
        driver.set("dischargetype", "B", -1);
        assertEquals(true, view.getState("initbill_need_repeattemp", "enable"));
        driver.set("ap_estimation", "true", -1);
        assertEquals("B", view.getModel().getValue("issameperiodwriteback"));
        assertEquals(false, view.getState("issameperiodwriteback", "enable"));
    }
}
