/*
 * Drives the cal_initbill form over the data/initbill.sql fixture and checks how header and row
 * edits spread into other fields, the sub entry, control states and messages. Each test opens a
 * new or saved bill, then changes it through the driver, which acts on whatever form is current.
 * It reads the model back through FormChecks as pipe-joined text, so one assertion covers several
 * fields. Several tests edit the Store with SQL partway through to steer the plug-in onto another
 * branch, such as a missing start period, standard price, inventory balance or source bill.
 */
package kd.fi.cal.formplugin.bill;

import static kd.fi.cal.formplugin.bill.FormChecks.error;
import static kd.fi.cal.formplugin.bill.FormChecks.shown;
import static kd.fi.cal.formplugin.bill.FormChecks.value;
import static kd.fi.cal.formplugin.bill.FormChecks.values;
import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.host.Driver;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;

public class InitCalBillEditPluginTest {
    /**
     * Made anew before each test; set, click, perform, select and link all act on its current
     * form, which is the one most recently opened.
     */
    private Driver driver;

    @Before
    public void setUp() {
        driver = new Driver();
        driver.sqlResource("data/initbill.sql");
    }

    /**
     * A null pk leaves pkid out, so the form starts a new bill on its defaults; otherwise it loads
     * the saved bill with that id (1001 in the fixture).
     */
    private FormView open(Long pk) {
        Map<String, Object> params = new HashMap<>();
        if (pk != null) {
            params.put("pkid", pk);
        }
        return driver.open("cal_initbill", params);
    }

    /** A new bill on account 11 with a row of storage org 2 and material 501 (default range: weighted average). */
    private FormView newRow() {
        FormView v = open(null);
        // The storage org has to come before the material: setting a material on a row without one
        // throws, as the material-change test shows.
        driver.set("storageorgunit", "2", 0);
        driver.set("material", "501", 0);
        return v;
    }

    /** A new bill on account 11 with a row of storage org 2, warehouse 601 (standard cost range) and material 501. */
    private FormView newStdRow() {
        FormView v = open(null);
        driver.set("storageorgunit", "2", 0);
        // The warehouse is set before the material, so the material change already sees the
        // standard range and fills price 10 with account type E.
        driver.set("warehouse", "601", 0);
        driver.set("material", "501", 0);
        return v;
    }

    @Test
    public void newBillTakesAccountCurrencyDefaultRangeAndStartPeriod() {
        FormView v = open(null);
        // Header fields are read with row -1: calc org 1, account 11, currency 1 and start period
        // 209901.
        assertEquals("1|11|1|209901", values(v, -1, "calorg", "costaccount", "localcurrency", "period"));
        assertEquals(value(v, "bizdate", -1), value(v, "bookdate", -1));
        // Row 0 of a new bill already holds owner 1, range 21, account type A and dimension 1.
        assertEquals("1|21|A|1", values(v, 0, "owner", "calrange", "accounttype", "caldimension"));
        // Without the account's control entries, a reopened new bill shows an error as its first
        // message instead of filling these defaults.
        Store.get().execute("delete from t_cal_systemctrlentry where fcostaccountid = 11");
        v = open(null);
        assertEquals("error: 成本账簿【华东主账簿】未设置启用期间,请在核算期间设置中进行设置。", v.getMessages().get(0));
    }

    @Test
    public void bizDateSetsBookDateAndRepricesStandardRows() {
        FormView v = newStdRow();
        // The stored standard price is changed after the row already holds 10; the expected 11
        // after the date change is neither the old 10 nor this 9.
        Store.get().execute("update t_cad_matcostinfoentry set fstandardprice = 9 where fentryid = 511");
        driver.set("bizdate", "2099-01-05", -1);
        assertEquals("2099-01-05|11", values(v, -1, "bookdate") + "|" + value(v, "price", 0));
    }

    @Test
    public void bizDateRebuildKeepsNonStandardRowDiffInSubRow() {
        // Row 0 is a standard row and row 1, on warehouse 602, is not; changing the business date
        // rebuilds the bill.
        FormView v = newStdRow();
        driver.perform("addrow entryentity");
        driver.set("warehouse", "602", 1);
        driver.set("material", "501", 1);
        driver.set("baseqty", "3", 1);
        driver.set("price", "2", 1);
        driver.set("costdiff", "5", 1);
        driver.set("bizdate", "2099-01-05", -1);
        // Row 1 keeps type A and its difference 5 through the rebuild.
        assertEquals("A|5", values(v, 1, "accounttype", "costdiff"));
        // The sub entry read at row 0 holds row 1's figures: amount 6 = quantity 3 × price 2, with
        // the difference 5 carried over.
        assertEquals("3|2|6|5", values(v, 0, "sub_baseqty", "sub_price", "sub_amount", "sub_costdiff"));
    }

    @Test
    public void accountChangeRebuildsSubEntryByElement() {
        FormView v = newStdRow();
        driver.set("costaccount", "12", -1);
        // Account 12 gives range 23, type E and price 10, split over two sub rows by element: 8 +
        // 2 = 10.
        assertEquals("23|E|10", values(v, 0, "calrange", "accounttype", "price"));
        assertEquals(Boolean.TRUE, v.getState("subentryentity", "visible"));
        assertEquals("101|8|102|2", values(v, 0, "costsubelement", "sub_price") + "|" + values(v, 1, "costsubelement", "sub_price"));
        // The string "null" clears the account; the sub entry is then emptied and hidden.
        driver.set("costaccount", "null", -1);
        assertEquals("0|false", v.getModel().getEntryEntity("subentryentity").size() + "|" + v.getState("subentryentity", "visible"));
    }

    @Test
    public void fetchInventoryOpeningDataFillsRowsWithRangesAndStandardPrices() {
        FormView v = open(null);
        // The fetch runs on an untouched new bill and yields two rows from the inventory balance.
        driver.click("bar_getinvbegindata");
        assertEquals(2, v.getModel().getEntryRowCount("entryentity"));
        // Row 0 is a standard row: amount 100 = quantity 10 × standard price 10.
        assertEquals("2|601|701|bos_org|501|10|30|20|900050262545291264|22|E|10|100",
            values(v, 0, "storageorgunit", "warehouse", "location", "ownertype", "material", "baseqty", "yearinqty", "yearissueqty",
                "srcbilltype", "calrange", "accounttype", "price", "amount"));
        // Row 1 (material 502) falls in range 21, type A, price 0.
        assertEquals("502|5|21|C|0", values(v, 1, "material", "baseqty", "calrange", "accounttype", "price"));
        assertEquals(value(v, "bookdate", -1), value(v, "stockindate", 0));
        // Material stays locked on a fetched row.
        assertEquals(Boolean.FALSE, v.getState("material", "enable[0]"));
    }

    @Test
    public void fetchInventoryOpeningDataChecksAccount() {
        FormView v = open(null);
        // An empty inventory balance leads to a tip message, not an exception.
        Store.get().execute("delete from t_im_invbalance");
        driver.click("bar_getinvbegindata");
        assertEquals("[tip: 库存期初数据为空。]", v.getMessages().toString());
        driver.set("costaccount", "12", -1);
        // Account 12 in the fixture already has an initial bill, so the same click now throws.
        assertEquals("成本账簿【华东要素账簿】已存在初始核算单，不允许从库存批量获取期初数据。", error(() -> driver.click("bar_getinvbegindata")));
        v.getModel().setValue("costaccount", null);
        assertEquals("请录入成本账簿后再获取库存期初数据。", error(() -> driver.click("bar_getinvbegindata")));
    }

    @Test
    public void materialChangeTakesUnitRangeAndStandardPrice() {
        FormView v = newStdRow();
        // Material 501 on a standard row brings unit 1, standard price 10 and quantity 0.
        assertEquals("1|22|E|1|10|0", values(v, 0, "baseunit", "calrange", "accounttype", "caldimension", "price", "baseqty"));
        assertEquals("true|true|false", v.getState("assist", "enable[0]") + "|" + v.getState("lot", "enable[0]") + "|"
            + v.getState("createtype", "enable[0]"));
        // A standard row gets one sub row priced like the row.
        assertEquals("1|10", v.getModel().getEntryRowCount("subentryentity") + "|" + value(v, "sub_price", 0));
        driver.set("material", "502", 0);
        // Material 502 has no standard cost info, so the change adds an error message rather than
        // throwing.
        assertEquals("[error: 物料【螺丝】，没有维护成本类型为【标准成本】的物料成本信息。]", v.getMessages().toString());
        // The new form becomes the driver's current one; its row 0 has no storage org, so setting
        // the material throws.
        open(null);
        assertEquals("分录第【1】行库存组织未录入。", error(() -> driver.set("material", "501", 0)));
    }

    @Test
    public void configuredCodeChangeOnStandardRowClearsQuantityAndReprices() {
        FormView v = newStdRow();
        driver.set("baseqty", "3", 0);
        // Amount 30 = quantity 3 × price 10.
        assertEquals("30", value(v, "amount", 0));
        driver.set("configuredcode", "1", 0);
        // A configured code change on a standard row zeroes quantity and amount and clears the
        // create type, but keeps the standard price 10.
        assertEquals("0|10|0|null", values(v, 0, "baseqty", "price", "amount", "createtype"));
    }

    @Test
    public void warehouseChangeSetsRangeAndLocationState() {
        FormView v = newStdRow();
        driver.set("location", "701", 0);
        driver.set("warehouse", "602", 0);
        // Moving to warehouse 602 clears the location, sets range 21 type A and locks the
        // location.
        assertEquals("null|21|A|false", values(v, 0, "location", "calrange", "accounttype") + "|" + v.getState("location", "enable[0]"));
        driver.set("warehouse", "603", 0);
        // Warehouse 603 only adds a tip, read as the last message.
        assertEquals("tip: 分录第【1】行仓库已启用仓位管理，但未找到仓位，请先配置仓位。", v.getMessages().get(v.getMessages().size() - 1));
        assertEquals("分录第【1】行库存组织未录入。", error(() -> driver.set("storageorgunit", "null", 0)));
        // After that throw, row 0's material reads null.
        assertEquals("null", value(v, "material", 0));
    }

    @Test
    public void quantityPriceAndAmountArithmetic() {
        FormView v = newRow();
        driver.set("price", "2.5", 0);
        driver.set("baseqty", "4", 0);
        // Amount 10 = price 2.5 × quantity 4; the sub row's quantity follows the row.
        assertEquals("10|4", values(v, 0, "amount") + "|" + value(v, "sub_baseqty", 0));
        driver.set("amount", "12", 0);
        // Setting the amount works back to the price: 12 / 4 = 3.
        assertEquals("3", value(v, "price", 0));
        driver.set("yearinqty", "7", 0);
        assertEquals("7", value(v, "sub_yearinqty", 0));
    }

    @Test
    public void subEntryEditsRollUpToRow() {
        // Saved bill 1001 has two sub rows under row 0.
        FormView v = open(1001L);
        driver.set("sub_costdiff", "3", 0);
        driver.set("sub_costdiff", "4", 1);
        // Sub row differences roll up into the row: 3 + 4 = 7.
        assertEquals("7|true", value(v, "costdiff", 0) + "|" + v.getState("createtype", "enable[0]"));
        driver.set("sub_yearincost", "5", 1);
        assertEquals("5", value(v, "yearincost", 0));
    }

    @Test
    public void accountTypeChangeToStandardRebuildsSubEntry() {
        FormView v = newRow();
        driver.set("price", "3", 0);
        driver.set("accounttype", "E", 0);
        // Switching to type E drops the typed price 3 for the standard price 10, on the row and
        // its sub row.
        assertEquals("10|10", value(v, "price", 0) + "|" + value(v, "sub_price", 0));
        driver.set("accounttype", "A", 0);
        // Going back to type A zeroes price and amount.
        assertEquals("0|0", values(v, 0, "price", "amount"));
    }

    @Test
    public void presentFlagZeroesAndLocksNonStandardAmounts() {
        FormView v = newRow();
        driver.set("price", "3", 0);
        driver.set("ispresent", "true", 0);
        // A present row has price and amount zeroed and price locked; clearing the flag unlocks it
        // again.
        assertEquals("0|0|false", values(v, 0, "price", "amount") + "|" + v.getState("price", "enable[0]"));
        driver.set("ispresent", "false", 0);
        assertEquals(Boolean.TRUE, v.getState("price", "enable[0]"));
    }

    @Test
    public void f7FiltersFollowOrgAccountAndRow() {
        open(null);
        // perform("f7 field row") returns the F7's filters and rows as text; the storage org list
        // is limited to org 2.
        assertEquals("  filters: [id in (2)]\n  rows: [2/KC01]\n", driver.perform("f7 storageorgunit 0"));
        assertEquals("  filters: [calorg = 1]\n  rows: [11/ZB01, 12/YS01]\n", driver.perform("f7 costaccount"));
        assertEquals("  filters: [id in (1)]\n  rows: [1/ORG01]\n", driver.perform("f7 owner 0"));
        // The warehouse F7 needs the row's storage org, and the version F7 needs its material;
        // each throws without it.
        assertEquals("分录第【1】行库存组织未录入。", error(() -> driver.perform("f7 warehouse 0")));
        assertEquals("分录第【1】行物料未录入。", error(() -> driver.perform("f7 mversion 0")));
        driver.set("storageorgunit", "2", 0);
        assertEquals("  filters: [id in (601,602)]\n  rows: [601/CK01, 602/CK02]\n", driver.perform("f7 warehouse 0"));
        driver.set("warehouse", "601", 0);
        assertEquals("  filters: [id in (701)]\n  rows: [701/CW01]\n", driver.perform("f7 location 0"));
    }

    @Test
    public void savedBillLocksByStatusAndRowClickOpensSubEntry() {
        FormView v = open(1001L);
        // On saved bill 1001 the row price and sub price are locked while the sub entry is shown.
        assertEquals("false|true|false", v.getState("price", "enable[0]") + "|" + v.getState("subentryentity", "visible") + "|"
            + v.getState("sub_price", "enable[0]"));
        driver.select("entryentity", 0);
        assertEquals(Boolean.TRUE, v.getState("subentryentity", "enable"));
        // With every entry status set to D in the Store, the reopened bill locks its whole content
        // panel.
        Store.get().execute("update t_cal_initbillentry set fentrystatus = 'D'");
        v = open(1001L);
        assertEquals(Boolean.FALSE, v.getState("contentpanel", "enable"));
        v = open(null);
        v.getModel().setValue("costaccount", null);
        // Adding a row needs an account on the header.
        assertEquals("成本账簿不能为空。", error(() -> driver.perform("addrow entryentity")));
    }

    @Test
    public void newRowTakesOwnerAndStorageOrgAndBatchFillFillsBelow() {
        FormView v = open(null);
        driver.set("storageorgunit", "2", 0);
        driver.set("warehouse", "602", 0);
        driver.perform("addrow entryentity");
        // The new row takes owner 1 and storage org 2, and its difference field is locked.
        assertEquals("1|2|false", values(v, 1, "owner", "storageorgunit") + "|" + v.getState("costdiff", "enable[1]"));
        // Batch fill copies the field of the selected cell, here row 0's warehouse, into the rows
        // below.
        driver.select("entryentity", "warehouse", 0);
        driver.click("batchfill");
        assertEquals("602", value(v, "warehouse", 1));
    }

    @Test
    public void batchFillFillsOnlyTheFocusedFieldBelow() {
        FormView v = newRow();
        driver.set("warehouse", "602", 0);
        driver.set("baseqty", "4", 0);
        driver.set("price", "7.5", 0);
        driver.set("configuredcode", "1", 0);
        driver.perform("addrow entryentity");
        driver.set("material", "502", 1);
        driver.set("baseqty", "4", 1);
        driver.set("ispresent", "true", 1);
        // Same selection as driver.select, given as a perform command.
        driver.perform("select 0 entryentity warehouse");
        driver.click("batchfill");
        // Only the warehouse is copied: row 1 keeps its present-flag zeros and no configured code.
        assertEquals("602|0|0|null", values(v, 1, "warehouse", "price", "amount", "configuredcode"));
    }

    @Test
    public void copyClearsSourceLinks() {
        // Source links are written into the Store first so the copy has something to clear.
        Store.get().execute("update t_cal_initbillentry set fsrcbillid = 5, fsrcbizentityobject = 'im_initbill'");
        FormView v = open(1001L);
        v.invokeOperation("copy");
        // Header business bill id becomes 0 and its entity null; the row's source bill id becomes
        // 0.
        assertEquals("0|null|0|", values(v, -1, "bizbillid", "bizentityobject") + "|" + values(v, 0, "srcbillid", "srcbizentityobject"));
        assertEquals(value(v, "bizdate", -1), value(v, "bookdate", -1));
    }

    @Test
    public void importedBillsAreSavedAsImported() {
        Map<String, Object> row = new HashMap<>();
        row.put("billno", "QC-IMP");
        row.put("billstatus", "C");
        driver.importData("cal_initbill", Collections.singletonList(row));
        // The imported status C is not kept: the saved bill has status A and create type import.
        assertEquals("{fbillstatus=A, fbillcretype=import}",
            Store.get().query("select fbillstatus, fbillcretype from t_cal_initbill where fbillno = 'QC-IMP'").get(0).toString());
    }

    @Test
    public void sourceBillLinkOpensBusinessBill() {
        FormView v = open(1001L);
        driver.link("srcbillnum", 0);
        // The source link opens purchase-in bill 801 in VIEW status; the opened form is closed so
        // the next link starts from this bill.
        assertEquals("im_purinbill 801 VIEW", shown(v));
        driver.current().close();
        Store.get().execute("delete from t_im_purinbill");
        driver.link("srcbillnum", 0);
        // With no purchase-in bill left, the link only adds a tip.
        assertEquals("[tip: 没有找到关联的业务单据]", v.getMessages().toString());
    }

    @Test
    public void auditRefreshesFromStore() {
        FormView v = open(1001L);
        v.invokeOperation("audit");
        // After audit the status reads C and the data entity is marked as read from the database.
        assertEquals("C|true", value(v, "billstatus", -1) + "|" + v.getModel().getDataEntity().isFromDatabase());
    }
}
