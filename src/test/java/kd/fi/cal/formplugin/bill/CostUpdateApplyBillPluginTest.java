/*
 * Exercises the cost update apply bill form: defaults on a new bill, F7 filters that need org,
 * account and material first, filling entry rows from a balance picker, cost recalculation, and
 * trace up and down. Each test reloads the standard cost seed and opens either a new bill (null
 * pk) or a saved one. Fields are set through the driver and read back through FormChecks.value and
 * values, which join several fields with a bar. The picker's result is simulated by closing the
 * child form with the map that picked() builds.
 */
package kd.fi.cal.formplugin.bill;

import static kd.fi.cal.formplugin.bill.FormChecks.error;
import static kd.fi.cal.formplugin.bill.FormChecks.value;
import static kd.fi.cal.formplugin.bill.FormChecks.values;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.host.Driver;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;

public class CostUpdateApplyBillPluginTest {
    private Driver driver;

    @Before
    public void setUp() {
        driver = new Driver();
        driver.sqlResource("data/stdcost.sql");
    }

    /**
     * A null pk leaves pkid out, so a new bill opens.
     */
    private FormView open(Long pk) {
        Map<String, Object> params = new HashMap<>();
        if (pk != null) {
            params.put("pkid", pk);
        }
        return driver.open("cal_costupdateapplybill", params);
    }

    /** The last form shown (a child form that opened is closed again). */
    private String shown(FormView v) {
        if (driver.current() != v) {
            driver.current().close();
        }
        return FormChecks.shown(v);
    }

    /**
     * Builds the picker's return data, with balance ids under balanceid and detail ids under
     * baldetailid, held as sets so repeated ids collapse.
     */
    private static Map<String, Set<Long>> picked(Long[] balanceIds, Long[] detailIds) {
        Map<String, Set<Long>> data = new HashMap<>();
        data.put("balanceid", new HashSet<>(Arrays.asList(balanceIds)));
        data.put("baldetailid", new HashSet<>(Arrays.asList(detailIds)));
        return data;
    }

    @Test
    public void newBillTakesOrgAccountAndCurrency() {
        FormView v = open(null);
        // A new bill takes org 1 with its account 11 and currency 1, uses A for source system and
        // sum type, and sets the book date equal to the business date.
        assertEquals("1|11|1|A|A", values(v, -1, "calorg", "costaccount", "currency", "srcsys", "sumtype"));
        assertEquals(value(v, "bizdate", -1), value(v, "bookdate", -1));
        assertEquals(1, v.getModel().getEntryRowCount("entryentity"));
        driver.set("material", "501", 0);
        // Clearing the account clears the currency and the row's material, but the single entry
        // row stays.
        driver.set("costaccount", "null", -1);
        assertEquals("null|1", value(v, "currency", -1) + "|" + v.getModel().getEntryRowCount("entryentity"));
        assertEquals("null", value(v, "material", 0));
        // Choosing org 4 brings its account 41 and currency 1.
        driver.set("calorg", "4", -1);
        assertEquals("41|1", values(v, -1, "costaccount", "currency"));
    }

    @Test
    public void f7FiltersNeedOrgAccountAndMaterial() {
        FormView v = open(null);
        // For the starting user the org F7 has no filter, and the account F7 follows the chosen
        // org.
        assertEquals("[]", driver.f7("calorg", -1).toString());
        assertEquals("[calorg = 1]", driver.f7("costaccount", -1).toString());
        assertEquals("请先录入物料。", error(() -> driver.f7("configuredcode", 0)));
        driver.set("material", "501", 0);
        assertEquals("[material = 501]", driver.f7("configuredcode", 0).toString());
        v.getModel().setValue("costaccount", null);
        assertEquals("请先录入成本账簿。", error(() -> driver.f7("material", 0)));
        v.getModel().setValue("calorg", null);
        assertEquals("请先录入核算组织。", error(() -> driver.f7("costaccount", -1)));
        assertEquals("请先录入核算组织。", error(() -> driver.click("querybalance")));
        // User 2 sees only org 4 in the org F7.
        RequestContext.get().setCurrUserId(2);
        open(null);
        assertEquals("[id in (4)]", driver.f7("calorg", -1).toString());
    }

    @Test
    public void queryBalanceFillsBlankRowThenAddsRows() {
        // With new_balance on, each picked detail adds a row, and the blank row is filled first.
        Store.get().execute("insert into t_cal_dbparam (fid, fnumber, fvalue) values (1, 'new_balance', 'true')");
        FormView v = open(null);
        driver.set("material", "502", 0);
        driver.select("entryentity", 0);
        driver.click("querybalance");
        assertEquals("cal_querybalance {calorg=1, costaccount=11, material=502, rowindex=0}", shown(v));
        driver.close(picked(new Long[] {801L, 802L}, new Long[] {801L, 802L}));
        assertEquals(2, v.getModel().getEntryRowCount("entryentity"));
        // Row 0 was the blank row with material 502 and now holds detail 802. Its cost of 10 over
        // quantity 4 gives a unit cost of 2.5.
        assertEquals("502|802|4|2.5|10|10|602|bos_org", values(v, 0, "material", "baldetailid", "baseqty", "unitcost", "cost", "costdiff", "warehouse", "ownertype"));
        assertEquals("501|801|10|10|100|1|101", values(v, 1, "material", "baldetailid", "baseqty", "unitcost", "cost", "costelement", "costsubelement"));
        // picking the same balances again adds no rows twice
        driver.click("querybalance");
        driver.close(picked(new Long[] {801L, 802L}, new Long[] {801L, 802L}));
        assertEquals(2, v.getModel().getEntryRowCount("entryentity"));
    }

    @Test
    public void queryOldBalanceJoinsDetails() {
        // Without new_balance, one balance with two details yields one row per detail. Detail 9012
        // has cost 0 under element 2.
        FormView v = open(null);
        driver.click("querybalance");
        driver.close(picked(new Long[] {901L}, new Long[] {9011L, 9012L}));
        assertEquals(2, v.getModel().getEntryRowCount("entryentity"));
        assertEquals("501|3|10|1", values(v, 0, "material", "baseqty", "cost", "costelement"));
        assertEquals("9012|0|2", values(v, 1, "baldetailid", "cost", "costelement"));
        driver.click("querybalance");
        driver.close(picked(new Long[] {901L}, new Long[] {9011L, 9012L}));
        assertEquals(2, v.getModel().getEntryRowCount("entryentity"));
    }

    @Test
    public void newCostAndUnitCostRecalculate() {
        FormView v = open(3001L);
        // A new cost of 150 over the row's quantity of 10 gives a unit cost of 15 and a difference
        // of 50 from the old cost of 100. A unit cost of 8.125 then gives 81.25, which is -18.75
        // against 100.
        driver.set("newcost", "150", 0);
        assertEquals("15|50", values(v, 0, "newunitcost", "costdiff"));
        driver.set("newunitcost", "8.125", 0);
        assertEquals("81.25|-18.75", values(v, 0, "newcost", "costdiff"));
        v = open(3002L);
        // Bill 3002 has no queried balance, so editing its new cost fails.
        assertEquals("请先查询余额。", error(() -> driver.set("newcost", "5", 0)));
    }

    @Test
    public void materialChangeClearsBalanceColumns() {
        FormView v = open(3001L);
        // Changing the material clears the balance link and zeros the quantity and both costs.
        driver.set("material", "502", 0);
        assertEquals("502|null|0|0|0", values(v, 0, "material", "baldetailid", "baseqty", "cost", "newcost"));
    }

    @Test
    public void deleteInvalidRowsKeepsRowsWithNewCost() {
        FormView v = open(3001L);
        // The added row has no new cost, so batch delete removes it and keeps the 801 row.
        driver.perform("addrow entryentity");
        driver.click("batchdelrow");
        assertEquals(1, v.getModel().getEntryRowCount("entryentity"));
        assertEquals("801", value(v, "baldetailid", 0));
    }

    @Test
    public void traceUpOpensStorageReport() {
        FormView v = open(3001L);
        driver.click("bar_prevquery");
        // Trace up passes the storage report its account, org, bill number and periods as JSON in
        // parammap.
        assertEquals("cad_storageinforpt {parammap={\"costaccount\":11,\"org\":1,\"mulupdatebillno\":\"777\",\"startperiod\":209901,\"endperiod\":209901}, source=HyperLink}",
            shown(v));
        v = open(3002L);
        driver.click("bar_prevquery");
        assertEquals("[tip: 没有找到相应来源单据。]", v.getMessages().toString());
    }

    @Test
    public void traceDownOpensAdjustOrDiffBill() {
        FormView v = open(3001L);
        driver.click("bar_followquery");
        // Bill 3001 traces down to an adjustment bill and 3002 to a standard cost difference bill,
        // both opened in EDIT status. A new bill has neither and gets a tip.
        assertEquals("cal_costadjust_subentity 1201 EDIT", shown(v));
        v = open(3002L);
        driver.click("bar_followquery");
        assertEquals("cal_stdcostdiffbill 1104 EDIT", shown(v));
        v = open(null);
        driver.click("bar_followquery");
        assertEquals("[tip: 没有找到相应的成本调整单或者标准成本差异单]", v.getMessages().toString());
    }
}
