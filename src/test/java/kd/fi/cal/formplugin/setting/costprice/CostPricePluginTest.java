/*
 * Drives the cal_costprice form, which holds one fixed cost price category record with an entry
 * grid of price numbers, names and business objects. Fixture data/costprice.sql supplies three
 * category rows and the scheme QJFA-01, which refers to row 0. Tests cover opening and preset
 * loading, and navigation to the price library and the bill filter dialog. They also cover the
 * rules that refuse deleting, renumbering or re-pointing a referenced row, and reusing a number
 * already on another row. fails runs an action and returns the KDBizException message it throws.
 */
package kd.fi.cal.formplugin.setting.costprice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.ComboItem;
import kd.bos.host.Driver;
import kd.bos.mvc.form.FormView;

public class CostPricePluginTest {
    private Driver driver;
    private FormView view;

    @Before
    public void setUp() {
        driver = new Driver();
        driver.sqlResource("data/costprice.sql");
        view = driver.open("cal_costprice", new HashMap<>());
    }

    /**
     * Returns the message of the expected KDBizException; fail throws when nothing is thrown, so
     * the null return is never reached.
     */
    private String fails(Runnable action) {
        try {
            action.run();
        } catch (KDBizException e) {
            return e.getMessage();
        }
        fail("no error");
        return null;
    }

    @Test
    public void opensTheFixedRecordWithThePriceLibraryItems() {
        assertEquals(752057291171328000L, view.getModel().getValue("id"));
        assertEquals("成本价类别", view.getModel().getValue("name"));
        // Loading the record must not mark the model as changed.
        assertFalse(view.getModel().getDataChanged());
        List<ComboItem> items = view.getState("prices", "items");
        assertEquals(3, items.size());
        assertEquals("ys-cal-018", items.get(1).getValue());
        // Setting pricelib by the text 其他 stores the display name 单价类别.
        driver.perform("set pricelib 其他");
        assertEquals("单价类别", view.getModel().getValue("pricelib"));
    }

    @Test
    public void presetRecordsOpenOnAFreshStore() {
        // A new Driver with no SQL loaded: cal_setting opens its preset id, and the rows saved
        // here become the first items of the scheme's price pickers.
        driver = new Driver();
        assertEquals(683799445774680063L, driver.open("cal_setting", new HashMap<>()).getModel().getValue("id"));
        view = driver.open("cal_costprice", new HashMap<>());
        driver.perform("addrow entry");
        driver.perform("set pricenum CB01 0");
        driver.perform("set pricename 期初成本价 0");
        driver.perform("op save");
        // Clicking pricelib opens the library form, so the next row and save apply to it until
        // close returns.
        driver.click("pricelib");
        driver.perform("addrow entry");
        driver.perform("set pricenum ys-cal-001 0");
        driver.perform("op save");
        driver.close(null);
        FormView scheme = driver.open("cal_pricescheme", new HashMap<>());
        assertEquals("CB01", ((List<ComboItem>) scheme.getState("costprice", "items")).get(0).getValue());
        assertEquals("ys-cal-001", ((List<ComboItem>) scheme.getState("srcprice", "items")).get(0).getValue());
    }

    @Test
    public void priceLibOpensTheLibraryRecord() {
        driver.click("pricelib");
        FormView lib = driver.current();
        assertEquals("cal_pricelib", lib.getForm().number);
        assertEquals(747819409392815104L, lib.getModel().getValue("id"));
    }

    @Test
    public void billFilterOfARowReturnsToThatRow() {
        driver.select("entry", 1);
        // The filter dialog receives the row's business object as entityNumber. The returned JSON
        // carries rowIndex 1, so the filter lands in that row's billfilter_tag.
        driver.click("billfilterdesc");
        FormShowParameter shown = view.getShownForms().get(0);
        assertEquals("cal_billfilter", shown.getFormId());
        assertEquals("cal_fallprice_setting", shown.getCustomParams().get("entityNumber"));
        driver.close(JSON.parse("{\"filter\": \"status = 'C'\", \"rowIndex\": 1}"));
        assertEquals("status = 'C'", view.getModel().getValue("billfilter_tag", 1));

        driver.select("entry", 2);
        // Row 2 has no business object, so opening the filter throws.
        assertEquals("请先选择业务对象", fails(() -> driver.click("billfilterdesc")));
    }

    @Test
    public void categoriesUsedBySchemesAreKept() {
        driver.select("entry", 0);
        // Row 0 is referenced by QJFA-01: delete throws, renumbering to CB10 reverts to CB01 with
        // a tip, and changing the object throws.
        assertEquals("成本取价配置：QJFA-01引用了该成本价类别，不允许删除。", fails(() -> driver.click("deleteentry")));
        driver.perform("set pricenum CB10 0");
        assertEquals("CB01", view.getModel().getValue("pricenum", 0));
        assertTrue(view.getMessages().contains("tip: 成本取价配置：QJFA-01引用了该成本价类别，不允许修改编号。"));
        assertEquals("成本取价配置：QJFA-01引用了该成本价类别，不允许修改业务对象。",
            fails(() -> driver.perform("set entityobject cal_fallprice_setting 0")));

        driver.select("entry", 2);
        // Row 2 is not referenced, so it is deleted, leaving 2 of the 3 rows.
        driver.click("deleteentry");
        assertEquals(2, view.getModel().getEntryRowCount("entry"));
    }

    @Test
    public void aNumberUsedOnAnotherRowIsRefused() {
        // CB01 is already on row 0, which the tip calls row 1, so row 1 reverts to CB02.
        driver.perform("set pricenum CB01 1");
        assertEquals("CB02", view.getModel().getValue("pricenum", 1));
        assertTrue(view.getMessages().contains("tip: 该成本价类别与第1行的成本价类别编号重复，请修改。"));
    }

    @Test
    public void aNumberUsedOnALaterRowIsRefused() {
        // The duplicate check also covers rows after the edited one, and the value reverts again.
        driver.perform("set pricenum CB03 1");
        assertEquals("CB02", view.getModel().getValue("pricenum", 1));
    }
}
