/*
 * Checks two actions of the cal-range list on the base data. Append-entries needs a selected range
 * in the right state and then opens that range's bill in append mode. Closing the list is refused
 * while the ranges passed in calrange_ids are not all audited.
 */
package kd.fi.cal.formplugin.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.host.Driver;
import kd.bos.mvc.list.ListView;

public class CalRangeListPluginTest {
    private Driver driver;

    @Before
    public void setUp() {
        driver = new Driver();
        driver.sqlResource("data/base.sql");
    }

    @Test
    public void appendEntriesOpensAnAuditedRangeWithRows() {
        ListView list = driver.list("cal_bd_calrange", new HashMap<>());
        driver.click("bar_saveaddentry");
        assertEquals("tip: 请选择要执行的数据！", list.getMessages().get(0));
        // Row 1 fails the status check; row 0, range 201, opens with isaddentry set to 1.
        driver.select(null, 1);
        driver.click("bar_saveaddentry");
        assertEquals("tip: 仅审核且启用状态下才可追加分录", list.getMessages().get(1));

        driver.select(null, 0);
        driver.click("bar_saveaddentry");
        BillShowParameter shown = (BillShowParameter) list.getShownForms().get(0);
        assertEquals(201L, ((Number) shown.getPkId()).longValue());
        assertEquals("1", shown.getCustomParam("isaddentry"));
    }

    @Test
    public void closeIsBlockedWhileARangeIsNotAudited() {
        Map<String, Object> params = new HashMap<>();
        params.put("calrange_ids", "201,202");
        ListView list = driver.list("cal_bd_calrange", params);
        // close() leaves the list open and adds an error instead.
        list.close();
        assertFalse(list.isClosed());
        assertEquals("error: 该动作涉及出库核算数据的准确处理，请确认对应核算范围全部修改完毕且审核后再退出", list.getMessages().get(0));
    }
}
