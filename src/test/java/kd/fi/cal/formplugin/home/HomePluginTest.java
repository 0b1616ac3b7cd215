/*
 * Tests the cost accounting home page (cal_apphome) by replaying client actions through the Driver
 * harness on data from base.sql. The helpers read view state: shown returns a control's "gr"
 * metadata flag, node finds a guide node in the refreshNodes list of generalctrl, and openNode
 * sends the clicklink event that the guide control raises. The tests check three things: whether
 * the guide shows for each org, that a guide node counts as confirmed once its page is closed, and
 * that a node opens only with view permission.
 */
package kd.fi.cal.formplugin.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.host.Driver;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;

public class HomePluginTest {
    /**
     * A new harness is made for each test, so form state and the seeded store never carry over
     * between tests.
     */
    private Driver driver;

    @Before
    public void setUp() {
        driver = new Driver();
        driver.sqlResource("data/base.sql");
    }

    /**
     * The tests compare the returned "gr" value with 0 for a hidden control and 1 for a shown one.
     */
    private static Object shown(FormView v, String key) {
        return ((Map<?, ?>) v.getState(key, "metadata")).get("gr");
    }

    /**
     * Returns the first refreshNodes entry whose nodeKey matches, or null when none does; callers
     * chain .get on the result, so an absent node throws NullPointerException.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> node(FormView v, String key) {
        for (Map<String, Object> n : (List<Map<String, Object>>) ((Map<?, ?>) v.getState("generalctrl", "data")).get("refreshNodes")) {
            if (key.equals(n.get("nodeKey"))) {
                return n;
            }
        }
        return null;
    }

    /**
     * The node key is placed verbatim inside the JSON text, next to the window size the event
     * carries.
     */
    private void openNode(String node) {
        driver.perform("custom generalctrl {\"initGuideEvent\":true,\"type\":\"clicklink\",\"nodeKey\":\"" + node
            + "\",\"top.outerWidth\":800,\"top.outerHeight\":600}");
    }

    @Test
    public void pageOfAnInitialisedOrgHidesTheGuideAnotherOrgShowsIt() {
        // Org 1 opens with cost account 101 selected, and its guide panel is hidden.
        FormView v = driver.open("cal_apphome", new HashMap<>());
        assertEquals(101L, ((DynamicObject) v.getModel().getValue("costaccount")).getLong("id"));
        assertEquals(0, shown(v, "initguidepanel"));
        // Switching to org 2 clears the cost account, shows the guide, triggers the grid container
        // and limits the costaccount F7 to the new org.
        driver.perform("set calorg 2");
        assertEquals(2L, ((DynamicObject) v.getModel().getValue("calmainorg")).getLong("id"));
        assertNull(v.getModel().getValue("costaccount"));
        assertEquals(1, shown(v, "initguidepanel"));
        assertEquals("trigger", v.getState("gridcontainerap", "invoked"));
        assertEquals("[calorg = 2]", driver.f7("costaccount", -1).toString());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void guideNodesAreConfirmedOnReturnUntilTheGuideEnds() {
        FormView v = driver.open("cal_apphome", new HashMap<>());
        // Beginning initialisation shows step 2 with 21 pending items; the cost account node stays
        // locked until the policy node is confirmed further down.
        driver.click("begininit");
        assertEquals(1, shown(v, "step2"));
        assertEquals(21, ((Map<?, ?>) v.getState("generalctrl", "data")).get("itemcount"));
        assertEquals(Boolean.TRUE, node(v, "cal_bd_costaccount").get("lock"));

        // Ending now is refused, and the message lists the four required nodes not yet viewed.
        driver.click("endinit");
        assertEquals("message: 以下必录项目尚未设置/查看，不允许结束初始化 核算政策、成本账簿、核算范围、核算期间设置", v.getMessages().get(0));

        // The node opens as a bos_list page for its bill; closing it confirms the node, lowers the
        // count from 21 to 20 and unlocks the cost account node.
        openNode("cal_bd_calpolicy");
        ListShowParameter list = (ListShowParameter) v.getShownForms().get(0);
        assertEquals("bos_list", list.getFormId());
        assertEquals("cal_bd_calpolicy", list.getBillFormId());
        driver.close(null);
        assertEquals(20, ((Map<?, ?>) v.getState("generalctrl", "data")).get("itemcount"));
        assertEquals(Boolean.TRUE, node(v, "cal_bd_calpolicy").get("confirmed"));
        assertEquals(Boolean.FALSE, node(v, "cal_bd_costaccount").get("lock"));

        // Viewing the cost account and range nodes leaves only the period settings missing from
        // the next refusal.
        for (String n : new String[] {"cal_bd_costaccount", "cal_bd_calrange"}) {
            openNode(n);
            driver.close(null);
        }
        driver.click("endinit");
        assertEquals("message: 以下必录项目尚未设置/查看，不允许结束初始化 核算期间设置", v.getMessages().get(1));
        // the period settings were seen on another page of the org
        Map<String, Object> status = AppCache.get("cal").get("1.initguide.status", Map.class);
        status.put("cal_sysctrlentity", true);
        AppCache.get("cal").put("1.initguide.status", status);
        // Once every required node is seen, ending succeeds and the cached status entry is
        // removed.
        driver.click("endinit");
        assertEquals("message: 已结束初始化", v.getMessages().get(2));
        assertNull(AppCache.get("cal").get("1.initguide.status", Map.class));
    }

    @Test
    public void settingNodesWithDataOfTheOrgAreConfirmedOnReturn() {
        // Seeds a queue setting for org 1, a material dimension for org 2 and a code rule with no
        // org column.
        Store.get().script("insert into t_cal_queuesetting (fid, fcalorgid) values (1, 1);\n"
            + "insert into t_cal_bd_materialdimension (fid, fcalorgid) values (1, 2);\ninsert into t_cr_coderule (fid) values (1);");
        FormView v = driver.open("cal_apphome", new HashMap<>());
        driver.click("begininit");
        // Six nodes are viewed, yet the count drops only from 21 to 19: the queue setting with org
        // 1 data and the code rule are confirmed, while the material dimension of org 2 and the
        // account book type are not.
        for (String n : new String[] {"cal_queuesetting", "cal_bd_materialdimension", "cal_billgroupsetting",
            "bd_accountbookstype", "bos_coderule", "bos_importtemplate"}) {
            openNode(n);
            driver.close(null);
        }
        assertEquals(19, ((Map<?, ?>) v.getState("generalctrl", "data")).get("itemcount"));
        assertEquals("true false false true", node(v, "cal_queuesetting").get("confirmed") + " "
            + node(v, "cal_bd_materialdimension").get("confirmed") + " " + node(v, "bd_accountbookstype").get("confirmed")
            + " " + node(v, "bos_coderule").get("confirmed"));
    }

    @Test
    public void nodeOfAnOrgWithoutPermissionDoesNotOpen() {
        // User 2 may pick only org 1, and opening the range node gives a no-permission message
        // without showing any form.
        RequestContext.get().setCurrUserId(2L);
        FormView v = driver.open("cal_apphome", new HashMap<>());
        assertEquals("[id in (1)]", driver.f7("calorg", -1).toString());
        openNode("cal_bd_calrange");
        assertEquals("message: 该核算组织没有此功能查看权限,请联系管理员添加", v.getMessages().get(0));
        assertEquals(0, v.getShownForms().size());
    }
}
