/*
 * Tests the cal_purrpricediff_recal form, which recalculates standard cost difference balances for
 * a range of materials. A new form defaults the org, cost account and period from the current
 * user's data in data/datacheck.sql. Tests then check how header changes clear or lock fields, the
 * F7 filter each header field produces, and the business log row written by op recal.
 */
package kd.fi.cal.formplugin.std;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Driver;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;

public class StdCostDiffReCalPluginTest {
    private Driver driver;
    private FormView view;

    @Before
    public void setUp() {
        driver = new Driver();
        driver.sqlResource("data/datacheck.sql");
        view = driver.open("cal_purrpricediff_recal", new HashMap<>());
    }

    /**
     * Returns null for an empty field, otherwise the referenced object's primary key.
     */
    private Object pk(String field) {
        DynamicObject o = (DynamicObject) view.getModel().getValue(field);
        return o == null ? null : o.getPkValue();
    }

    @Test
    public void newFormTakesTheUsersOrgAccountAndPeriod() {
        assertEquals(1L, pk("calorg"));
        assertEquals(11L, pk("costaccount"));
        assertEquals(401L, pk("period"));
        // The warehouse field starts hidden.
        assertEquals(Boolean.FALSE, view.getState("warehouse", "visible"));
    }

    @Test
    public void otherOrgWithoutAccountClearsAccountAndPeriod() {
        // Org 2 has no cost account, so the account and the period both clear.
        driver.perform("set calorg 2");
        assertNull(pk("costaccount"));
        assertNull(pk("period"));
    }

    @Test
    public void severalMaterialsFromLockMaterialTo() {
        driver.perform("set materialto 503");
        // More than one material in materialfrom clears materialto and disables it.
        driver.perform("set materialfrom 501,502");
        assertNull(pk("materialto"));
        assertEquals(Boolean.FALSE, view.getState("materialto", "enable"));
    }

    @Test
    public void f7ListsFollowTheHeader() {
        assertEquals("[calorg = 1]", driver.f7("costaccount", -1).toString());
        assertEquals("[id in (3)]", driver.f7("storageorgunit", -1).toString());
        // Without a storage org the warehouse filter is id = -1, which no row matches.
        assertEquals("[id = -1]", driver.f7("warehouse", -1).toString());
        driver.perform("set storageorgunit 3");
        assertEquals("[id in (601)]", driver.f7("warehouse", -1).toString());
        assertTrue(driver.perform("f7 materialfrom").endsWith("rows: [501/M001, 502/M002]\n"));
    }

    @Test
    public void recalWritesTheBusinessLog() {
        driver.perform("set materialfrom 501");
        driver.perform("set materialto 502");
        // The log row names the account, the period, and both material numbers and names joined by
        // commas.
        driver.perform("op recal");
        assertEquals("[{fbizobj=cal_balance_recal, fopname=标准成本差异余额重算, forgid=1, fopdescription=成本账簿【华东主账簿】"
            + "会计期间【2024年1期】物料编号【M001,M002】物料名称【螺栓,螺母】标准成本差异余额重算成功}]",
            Store.get().query("select fbizobj, fopname, forgid, fopdescription from t_cal_businesslog").toString());
    }
}
