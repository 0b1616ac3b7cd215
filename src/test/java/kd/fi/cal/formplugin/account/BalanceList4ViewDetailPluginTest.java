/*
 * Checks two behaviours of the balance list, opened through the Driver on the account data. The
 * update-stock-type toolbar item is visible only after the debug parameter row is inserted.
 * View-detail needs a selected row and then opens a detail list filtered to that row's balance.
 */
package kd.fi.cal.formplugin.account;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;

import kd.bos.host.Driver;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;

public class BalanceList4ViewDetailPluginTest {
    private Driver driver;

    @Before
    public void setUp() {
        driver = new Driver();
        driver.sqlResource("data/account.sql");
    }

    @Test
    public void updateStockTypeItemOnlyInDebugMode() {
        assertEquals(Boolean.FALSE, driver.list("cal_balance", new HashMap<>()).getState("bar_updatestocktype", "visible"));
        // The parameter goes in after the first list is opened, and only the second call to list
        // shows the item as visible.
        Store.get().execute("insert into t_cal_dbparam (fid, fnumber, fvalue) values (1, 'cal_debug_model', 'true')");
        assertEquals(Boolean.TRUE, driver.list("cal_balance", new HashMap<>()).getState("bar_updatestocktype", "visible"));
    }

    @Test
    public void viewDetailOpensTheDetailsOfTheFirstSelectedBalance() {
        ListView list = driver.list("cal_balance", new HashMap<>());
        driver.click("bar_viewdetail");
        assertEquals("tip: 请选择要执行的数据", list.getMessages().get(0));

        // A null entry key selects row 0 of the list itself; the expected filter shows 401 as the
        // balance id of that row in the loaded data.
        driver.select(null, 0);
        driver.click("bar_viewdetail");
        ListShowParameter shown = (ListShowParameter) list.getShownForms().get(0);
        assertEquals("cal_balance_detail", shown.getBillFormId());
        assertEquals("[balid = 401]", shown.getListFilterParameter().getAllFilters().toString());
    }
}
