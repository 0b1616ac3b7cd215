/*
 * Tests the cal_setting page on setting.sql data. Its combo pickers are filled from entity
 * metadata. Unticking an option that is still in use is either reverted with a message or rejected
 * with KDBizException, and paired group columns are added or dropped together. The static items
 * helper is shared with the sys-param test.
 */
package kd.fi.cal.formplugin.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.exception.KDBizException;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.host.Driver;
import kd.bos.mvc.form.FormView;

public class CalSettingPluginTest {
    private Driver driver;
    private FormView view;

    @Before
    public void setUp() {
        driver = new Driver();
        driver.sqlResource("data/setting.sql");
        view = driver.open("cal_setting", new HashMap<>());
    }

    private List<String> items(String key) {
        // Shorthand for the shared helper bound to this test's view.
        return items(view, key);
    }

    /** The values of a combo's items. */
    static List<String> items(FormView view, String key) {
        // Values keep the order of getComboItems, and the subList assertions rely on that order.
        List<String> values = new ArrayList<>();
        for (ComboItem item : ((ComboEdit) view.getControl(key)).getComboItems()) {
            values.add(item.getValue());
        }
        return values;
    }

    @Test
    public void columnPickersComeFromMetadata() {
        List<String> divide = items("dividebasiscols");
        // The divide-basis picker starts with org and location columns and leaves out material and
        // cost account.
        assertEquals("[calorg, owner, storageorgunit, warehouse, location]", divide.subList(0, 5).toString());
        assertTrue(!divide.contains("material") && !divide.contains("costaccount"));
        assertEquals("[assist, lot]", items("caldimensioncols").subList(0, 2).toString());
        assertEquals("[amount, baseqty]", items("esstandards").toString());
        assertEquals("[baseqty, amount]", items("autoesstandard").toString());
        assertTrue(items("calgroupcols").contains("material") && items("costrecordextcols").contains("bizentityobject"));
    }

    @Test
    public void divideBasisInUseStaysTicked() {
        // Multi-select values are comma-wrapped; dropping warehouse, which the divide basis still
        // uses, puts it back as ",calorg,owner,warehouse," and shows a message.
        driver.set("dividebasiscols", ",calorg,owner,", -1);
        assertEquals(",calorg,owner,warehouse,", view.getModel().getValue("dividebasiscols"));
        assertTrue(view.getMessages().get(0).contains("在划分依据按仓库中被使用"));
    }

    @Test
    public void calDimensionInUseCannotBeUnticked() {
        try {
            // Unlike the divide basis, a calc dimension that is in use makes the whole set throw.
            driver.set("caldimensioncols", ",assist,", -1);
            fail();
        } catch (KDBizException e) {
            assertTrue(e.getMessage().startsWith("核算维度取消的勾选项仍在使用"));
        }
    }

    @Test
    public void autoEstimateStandardStaysTicked() {
        // Amount is the auto-estimate standard, so it is re-ticked and appended after baseqty.
        driver.set("esstandards", ",baseqty,", -1);
        assertEquals(",baseqty,amount,", view.getModel().getValue("esstandards"));
        assertTrue(view.getMessages().get(0).endsWith("请先取消自动暂估分摊标准：金额"));
    }

    @Test
    public void groupColumnsArePaired() {
        // location brings in warehouse and owner brings in ownertype; ownertype without owner is
        // then dropped, leaving only storageorgunit.
        driver.set("calgroupcols", "storageorgunit,location,owner", -1);
        String cols = (String) view.getModel().getValue("calgroupcols");
        assertTrue(cols.contains("warehouse") && cols.contains("ownertype"));
        driver.set("calgroupcols", "storageorgunit,ownertype", -1);
        assertEquals("storageorgunit", view.getModel().getValue("calgroupcols"));
    }
}
