/*
 * Tests the cal_pricescheme form, opened on scheme 901 from data/costprice.sql. It checks the
 * price pickers, the rule tying target price to price object, and the dialogs for the price
 * library and the bill filter. Combo items are read through getState, and dialog results are fed
 * back with driver.close.
 */
package kd.fi.cal.formplugin.setting.costprice;

import static org.junit.Assert.assertEquals;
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

public class CostPriceSchemePluginTest {
    private Driver driver;
    private FormView view;

    @Before
    public void setUp() {
        driver = new Driver();
        driver.sqlResource("data/costprice.sql");
        // pkid is passed as a string and names the scheme record to open.
        view = driver.open("cal_pricescheme", new HashMap<>(java.util.Collections.singletonMap("pkid", "901")));
    }

    @Test
    public void pricePickersListTheCategories() {
        List<ComboItem> costPrices = view.getState("costprice", "items");
        List<ComboItem> destPrices = view.getState("destprice", "items");
        assertEquals("CB01", costPrices.get(0).getValue());
        // All three categories appear in both destprice and srcprice.
        assertEquals(3, destPrices.size());
        assertEquals(3, ((List<?>) view.getState("srcprice", "items")).size());
    }

    @Test
    public void priceObjectGOrJFixesTheTargetPrice() {
        driver.perform("addrow entry");
        // With two rows, setting priceobject G forces ys-cal-018 on every row.
        driver.perform("set priceobject G");
        assertEquals("ys-cal-018", view.getModel().getValue("destprice", 0));
        assertEquals("ys-cal-018", view.getModel().getValue("destprice", 1));

        driver.perform("set destprice ys-cal-001 1");
        driver.perform("set costprice CB02 1");
        // Later edits of destprice or costprice on row 1 do not change the forced value.
        assertEquals("ys-cal-018", view.getModel().getValue("destprice", 1));
    }

    @Test
    public void priceLibraryAndBillFilter() {
        driver.click("pricelib");
        assertEquals("cal_pricelib", driver.current().getForm().number);
        driver.close(null);

        driver.click("billfilterdesc");
        // Index 1 because the price library form shown first sits at index 0; the filter dialog
        // gets cal_balance from the chosen object.
        FormShowParameter shown = view.getShownForms().get(1);
        assertEquals("cal_balance", shown.getCustomParams().get("entityNumber"));
        driver.close(JSON.parse("{\"filter\": \"lot = 'L1'\"}"));
        assertEquals("lot = 'L1'", view.getModel().getValue("billfilter_tag"));

        // With no object chosen, opening the filter throws.
        driver.perform("set entityobject null");
        try {
            driver.click("billfilterdesc");
            fail("no error");
        } catch (KDBizException e) {
            assertEquals("请先选择适用对象", e.getMessage());
        }
    }
}
