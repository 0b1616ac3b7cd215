/*
 * Exercises the cal_batchmodify form for cost adjustment bill entries, opened in setUp on bills
 * 1801 and 1802 with bill status A after data/setting.sql is loaded. Tests read the defaulted tick
 * list and owner, the visibility that follows ticks, the F7 lists and their refusals, and
 * validation errors on OK. They also cover the confirm dialog for empty values and the entry rows
 * written after it. The shared view lets each test assert on messages, model values and return
 * data of the same form instance.
 */
package kd.fi.cal.formplugin.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.Driver;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;

public class CostAdjustBatchModifyPluginTest {
    private Driver driver;
    /**
     * Opened anew in setUp, so every test starts from the defaults the form derives from status A.
     */
    private FormView view;

    @Before
    public void setUp() {
        driver = new Driver();
        driver.sqlResource("data/setting.sql");
        Map<String, Object> params = new HashMap<>();
        params.put("billstatus", "A");
        params.put("ids", new JSONArray(Arrays.asList(1801L, 1802L)));
        view = driver.open("cal_batchmodify", params);
    }

    /**
     * Fails the test when the F7 opens without throwing; otherwise the KDBizException text must
     * equal message exactly.
     */
    private void assertF7Fails(String field, String message) {
        try {
            driver.f7(field, -1);
            fail();
        } catch (KDBizException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void fieldPickerAndVisibilityFollowTheBillStatus() {
        // The default tick list has a leading comma but no trailing one, and owner is prefilled
        // with id 1.
        assertEquals(",storageorgunit,warehouse,owner,productline", view.getModel().getValue("modifyfields"));
        assertEquals(1L, ((DynamicObject) view.getModel().getValue("owner")).getPkValue());
        assertEquals(true, view.getState("warehouse", "visible"));
        driver.set("modifyfields", ",storageorgunit,warehouse,location,", -1);
        assertEquals(true, view.getState("location", "visible"));
        assertEquals(false, view.getState("owner", "visible"));
        // Changing the storage org after a warehouse is chosen leaves warehouse null.
        driver.set("warehouse", "1922", -1);
        driver.set("storageorgunit", "3", -1);
        assertEquals(null, view.getModel().getValue("warehouse"));
    }

    @Test
    public void f7sFollowTheBillAndTheChosenValues() {
        // Owner is refused because the cost account's accounting system has no bookkeeping range,
        // and warehouse is refused until a storage org is entered.
        assertF7Fails("owner", "成本账簿的核算体系中未设置记账范围");
        assertF7Fails("warehouse", "请先录入库存组织");
        assertTrue(driver.perform("f7 storageorgunit").contains("rows: [3/ORG03]"));
        driver.set("storageorgunit", "3", -1);
        // Once org 3 is set, the warehouse F7 lists W01 and W02.
        assertTrue(driver.perform("f7 warehouse").contains("rows: [1921/W01, 1922/W02]"));
    }

    @Test
    public void badTicksAreRefused() {
        driver.set("modifyfields", ",warehouse,", -1);
        // The first OK ticks warehouse without storage org; the second picks warehouse 1921
        // without a location, which it requires. Both errors accumulate in that order.
        driver.click("btnok");
        driver.set("modifyfields", ",storageorgunit,warehouse,", -1);
        driver.set("storageorgunit", "3", -1);
        driver.set("warehouse", "1921", -1);
        driver.click("btnok");
        assertEquals("[error: 修改字段勾选仓库时必须勾选库存组织, error: 仓库启用了仓位管理，仓位必录]", view.getMessages().toString());
    }

    @Test
    public void emptyWarehouseAndLocationAskToClear() {
        driver.set("modifyfields", ",storageorgunit,warehouse,location,", -1);
        driver.click("btnok");
        // Ticking location with every ticked field empty yields a confirm rather than an error.
        assertTrue(view.getMessages().get(0).startsWith("confirm: "));
    }

    @Test
    public void billsAreModifiedAfterConfirmingEmptyValues() {
        driver.set("storageorgunit", "3", -1);
        driver.set("warehouse", "1922", -1);
        // Of the default ticks only productline stays empty, so the confirm names that field;
        // answering Yes writes both entries and sets btnok as the return data.
        driver.click("btnok");
        assertEquals("confirm: 【生产线】字段值为空，请确认是否要批量清空？", view.getMessages().get(0));
        driver.answer(MessageBoxResult.Yes);
        assertEquals("btnok", view.getReturnData());
        List<Map<String, Object>> rows = Store.get().query("select fstorageorgunitid s, fwarehouseid w, flocationid l, fownerid o,"
            + " faccounttype a from t_cal_costadjustbillentry order by fentryid");
        // Location and account type end null on both rows, while owner keeps the prefilled 1.
        assertEquals("[{s=3, w=1922, l=null, o=1, a=null}, {s=3, w=1922, l=null, o=1, a=null}]", rows.toString());
    }

    @Test
    public void accountTypeIsKeptWhereTheWarehouseStaysTheSame() {
        driver.set("modifyfields", ",storageorgunit,warehouse,location,", -1);
        driver.set("storageorgunit", "3", -1);
        driver.set("warehouse", "1921", -1);
        driver.set("location", "1911", -1);
        driver.click("btnok");
        // After the save, the first entry's account type is null and the second keeps B.
        assertEquals("[{a=null}, {a=B}]", Store.get().query("select faccounttype a from t_cal_costadjustbillentry order by fentryid")
            .toString());
    }
}
