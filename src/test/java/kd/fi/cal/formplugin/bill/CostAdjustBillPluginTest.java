/*
 * Drives the cost-adjust bill on the cost-adjust data through the Driver and direct view calls,
 * reading values back with the value helpers. Tests cover import defaults, locks from entry and
 * bill status, and the element sub-entry with its amount sync. Others cover F7 filters that need
 * org, storage org and material, and the defaults a new bill takes from the org's parameters.
 * Links that open upstream, record and charge-off forms are checked through shown(). click()
 * closes any list a link opens, so later steps still act on the bill.
 */
package kd.fi.cal.formplugin.bill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Driver;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;

public class CostAdjustBillPluginTest {
    private Driver driver;

    @Before
    public void setUp() {
        driver = new Driver();
        driver.sqlResource("data/costadjust.sql");
    }

    private FormView open(long pk) {
        Map<String, Object> params = new HashMap<>();
        params.put("pkid", pk);
        return driver.open("cal_costadjustbill", params);
    }

    /**
     * Base-data fields hold a DynamicObject; this returns its primary key so asserts compare plain
     * ids, and other values pass through unchanged.
     */
    private static Object value(FormView v, String field) {
        Object o = v.getModel().getValue(field);
        return o instanceof DynamicObject ? ((DynamicObject) o).getPkValue() : o;
    }

    private static Object value(FormView v, String field, int row) {
        Object o = v.getModel().getValue(field, row);
        return o instanceof DynamicObject ? ((DynamicObject) o).getPkValue() : o;
    }

    /** Clicks an item of the bill; a list it opens is closed again. */
    private void click(FormView v, String key) {
        driver.click(key);
        // A list opened by the click becomes current, and closing it keeps the following clicks
        // aimed at the bill.
        if (driver.current() != v) {
            driver.current().close();
        }
    }

    /** The last form shown: its number and, for a list, its filters. */
    private static String shown(FormView v) {
        // Reads the last shown form and, for a list, appends its filters, e.g.
        // cal_feeshare_newrecord [id in (9001)].
        FormShowParameter p = v.getShownForms().get(v.getShownForms().size() - 1);
        return Host.formOf(p) + (p instanceof ListShowParameter ? " " + ((ListShowParameter) p).getListFilterParameter().getAllFilters() : "");
    }

    @Test
    public void importedRowsGetImportDefaults() {
        Map<String, Object> row = new HashMap<>();
        row.put("billno", "CBTZ-IMP");
        row.put("biztype", "B");
        row.put("bookdate", "2099-02-01");
        // The row gives only number, biz type and book date; the other columns come from import
        // defaults, and the business date equals the book date.
        driver.importData("cal_costadjustbill", Collections.singletonList(row));
        Map<String, Object> saved = Store.get().query("select fcreatetype, fdifftype, fbillcretype, fcstype, fbizdate, fbillstatus"
            + " from t_cal_costadjustbill where fbillno = 'CBTZ-IMP'").get(0);
        assertEquals("B|B|import|bd_customer|A", saved.get("fcreatetype") + "|" + saved.get("fdifftype") + "|"
            + saved.get("fbillcretype") + "|" + saved.get("fcstype") + "|" + saved.get("fbillstatus"));
        assertEquals("2099-02-01 00:00:00.0", String.valueOf(saved.get("fbizdate")));
    }

    @Test
    public void rowStateFollowsMaterialAndWarehouseAndEntryStatusLocksBill() {
        FormView v = open(1001);
        assertEquals(Boolean.TRUE, v.getState("lot", "enable[0]"));
        assertEquals(Boolean.TRUE, v.getState("assist", "enable[0]"));
        assertEquals(Boolean.TRUE, v.getState("location", "enable[0]"));
        assertEquals(Boolean.FALSE, v.getState("difftype", "enable"));
        // A null state means the panel was never locked; once row 10011 has entry status D,
        // reopening the bill disables the whole panel.
        assertNull(v.getState("contentpanel", "enable"));

        Store.get().execute("update t_cal_costadjustbillentry set fentrystatus = 'D' where fentryid = 10011");
        assertEquals(Boolean.FALSE, open(1001).getState("contentpanel", "enable"));
    }

    /** Unaudit refreshes the bill, which binds it again: an entry written off locks the unaudited bill. */
    @Test
    public void unauditRefreshesLocksOfBill() {
        // With status C the panel stays unlocked despite the D entry; unaudit turns the bill to A,
        // and the refresh applies the lock.
        Store.get().execute("update t_cal_costadjustbill set fbillstatus = 'C' where fid = 1001");
        Store.get().execute("update t_cal_costadjustbillentry set fentrystatus = 'D' where fentryid = 10011");
        FormView v = open(1001);
        assertNull(v.getState("contentpanel", "enable"));
        v.invokeOperation("unaudit");
        assertEquals("A", value(v, "billstatus"));
        assertEquals(Boolean.FALSE, v.getState("contentpanel", "enable"));
    }

    @Test
    public void nonActualCostBillByElementOffersOnlyOtherDiffTypesAndHidesZeroSubRows() {
        // Bill 1004 opens with difftype enabled, three items offered, the sub-entry shown and the
        // row amount locked, while bill 1001 hides the sub-entry.
        Store.get().execute("insert into t_cal_dbparam (fid, fnumber, fvalue) values (1, 'bill_show_subelemententry', '0')");
        FormView v = open(1004);
        assertEquals(Boolean.TRUE, v.getState("difftype", "enable"));
        assertEquals("[A=采购价差, C=标准成本变更差异, D=费用差异]", String.valueOf((Object) v.getState("difftype", "items")));
        assertEquals(Boolean.TRUE, v.getState("subentryentity", "visible"));
        assertEquals(Boolean.FALSE, v.getState("adjustamt", "enable[0]"));
        assertEquals(Boolean.FALSE, open(1001).getState("subentryentity", "visible"));
    }

    @Test
    public void f7FiltersFollowOrgAccountAndRow() {
        open(1001);
        assertEquals("[calorg.id = 1]", driver.f7("costaccount", -1).toString());
        assertEquals("[id in (601)]", driver.f7("warehouse", 0).toString());
        assertEquals("[id in (701)]", driver.f7("location", 0).toString());
        assertEquals("[id in (2)]", driver.f7("storageorgunit", 0).toString());
        // withInBillTypes first expects an error for the missing setting, inserts one, then reads
        // the bill-type filter.
        assertEquals("[number in ('cal_costadjust_BT_S')]", withInBillTypes().toString());
        assertEquals("[(material = 501) and (enable = '1')]", driver.f7("mversion", 0).toString());
        // Clearing the storage org of row 0 makes the warehouse F7 fail, and the configured-code
        // F7 raises its own error.
        driver.current().getModel().setValue("storageorgunit", null, 0);
        assertEquals("请录入库存组织。", FormChecks.error(() -> driver.f7("warehouse", 0)));
        assertEquals("请先录入物料。", FormChecks.error(() -> driver.f7("configuredcode", 0)));
    }

    @Test
    public void newBillTakesParametersAccountPeriodStartAndUserDepartment() {
        FormView v = driver.open("cal_costadjustbill", new HashMap<>());
        // A new bill reads the expected biz type, bill type, counterpart type, source system, diff
        // type and create type from one joined string.
        assertEquals("A|366348248593474560|bd_supplier|A|B|A", value(v, "biztype") + "|" + value(v, "billtype") + "|"
            + value(v, "cstype") + "|" + value(v, "srcsys") + "|" + value(v, "difftype") + "|" + value(v, "createtype"));
        assertEquals("11|1|3", value(v, "costaccount") + "|" + value(v, "currency") + "|" + value(v, "adminorg"));
        assertEquals("2099-01-01", Host.text(value(v, "bizdate")));
        assertEquals(value(v, "bizdate"), value(v, "bookdate"));
        // the bill starts with one row of the org's own stock, on the business date
        assertEquals(1, v.getModel().getEntryRowCount("entryentity"));
        // The first row's owner is org 1, and its inventory date is the business date.
        assertEquals("1|" + value(v, "bizdate"), value(v, "owner", 0) + "|" + value(v, "invbizdate", 0));

        // Org 4 has no parameters, so the new bill shows a message and leaves the cost account
        // empty.
        kd.bos.context.RequestContext.get().setOrgId(4);
        v = driver.open("cal_costadjustbill", new HashMap<>());
        assertTrue(v.getMessages().get(0).startsWith("message: 当前用户所属组织未维护成本调整单参数"));
        assertNull(value(v, "costaccount"));
    }

    @Test
    public void headerChangesSetBillTypeCurrencyAndDates() {
        FormView v = open(1001);
        // Biz type B switches bill type and counterpart type, and a new book date moves the
        // business date. Account 12 rebuilds the sub-entry with two rows and locks the row amount.
        driver.set("biztype", "B", -1);
        assertEquals("452682831861140480|bd_customer", value(v, "billtype") + "|" + value(v, "cstype"));
        driver.set("bookdate", "2099-03-05", -1);
        assertEquals("2099-03-05", Host.text(value(v, "bizdate")));
        driver.set("costaccount", "12", -1);
        assertEquals(1L, value(v, "currency"));
        assertEquals(Boolean.TRUE, v.getState("subentryentity", "visible"));
        assertEquals(Boolean.FALSE, v.getState("adjustamt", "enable[0]"));
        assertEquals(2, v.getModel().getEntryEntity("subentryentity").size());
        assertEquals(Boolean.FALSE, v.getState("sub_adjustamt", "enable[1]"));
    }

    @Test
    public void materialChangeChecksInventoryInfoAndRebuildsSubEntry() {
        FormView v = open(1004);
        // Changing the storage org clears the material; changing the warehouse to 602 clears the
        // location and disables it.
        driver.set("storageorgunit", "2", 0);
        assertNull(value(v, "material", 0));
        driver.set("warehouse", "601", 0);
        driver.set("location", "701", 0);
        driver.set("warehouse", "602", 0);
        assertNull(value(v, "location", 0));
        assertEquals(Boolean.FALSE, v.getState("location", "enable[0]"));
        // Material 502 has no inventory info under storage org 2, so setting it fails and the
        // field stays empty. Material 501 fills unit and product line, enables lot, rebuilds two
        // sub rows and sets a zero row amount.
        assertEquals("请先维护该物料在相应库存组织下的物料库存信息", FormChecks.error(() -> driver.set("material", "502", 0)));
        assertNull(value(v, "material", 0));
        driver.set("material", "501", 0);
        assertEquals("1|1", value(v, "baseunit", 0) + "|" + value(v, "productline", 0));
        assertEquals(Boolean.TRUE, v.getState("lot", "enable[0]"));
        assertEquals(2, v.getModel().getEntryEntity("subentryentity").size());
        assertEquals(BigDecimal.ZERO, value(v, "adjustamt", 0));
    }

    @Test
    public void amountsSyncBetweenEntryAndSubEntry() {
        FormView v = open(1001);
        // compareTo is used because BigDecimal equals also compares scale, so 80 and 80.00 would
        // differ.
        driver.set("adjustamt", "80", 0);
        assertEquals(0, new BigDecimal("80").compareTo((BigDecimal) value(v, "sub_adjustamt", 0)));
        driver.set("sub_adjustamt", "30", 0);
        assertEquals(0, new BigDecimal("30").compareTo((BigDecimal) value(v, "adjustamt", 0)));
    }

    @Test
    public void newRowTakesOrgAndStorageOrgAndBatchFillFillsRowsBelow() {
        FormView v = open(1001);
        // The added row copies owner 1 and storage org 2; batch fill on the material of row 0
        // copies 501 down but leaves the warehouse empty.
        driver.perform("addrow entryentity");
        assertEquals("1|2", value(v, "owner", 1) + "|" + value(v, "storageorgunit", 1));
        driver.select("entryentity", "material", 0);
        driver.click("batchfill");
        assertEquals("501|null", value(v, "material", 1) + "|" + value(v, "warehouse", 1));
        assertEquals(1, v.getModel().getEntryEntity("subentryentity").size());
    }

    @Test
    public void copyStartsHandBillAndRebuildsSubEntries() {
        // The source bill gets create type C and the strike flag on. The copy has create type A,
        // the flag off and id 0, and rebuilds one sub row holding 100.
        Store.get().execute("update t_cal_costadjustbill set fcreatetype = 'C', fcheckstrikeaccount = '1' where fid = 1001");
        FormView v = open(1001);
        v.invokeOperation("copy");
        assertEquals("A|false|0", value(v, "createtype") + "|" + value(v, "checkstrikeaccount") + "|" + value(v, "id"));
        assertEquals(1, v.getModel().getEntryEntity("subentryentity").size());
        assertEquals(0, new BigDecimal("100").compareTo((BigDecimal) value(v, "sub_adjustamt", 0)));
    }

    @Test
    public void trackUpOpensCostUpdateApplyBill() {
        FormView v = open(1001);
        // Track up on bill 1001 opens the apply bill; track down finds nothing, and a new unsaved
        // bill has no source either.
        driver.click("btntrackup");
        assertEquals("cal_costupdateapplybill", shown(v));
        driver.close(null);
        driver.click("btntrackdown");
        assertEquals("tip: 没有找到相应下游单据。", v.getMessages().get(0));
        v = driver.open("cal_costadjustbill", new HashMap<>());
        driver.click("btntrackup");
        assertEquals("tip: 没有找到相应来源单据。", v.getMessages().get(0));
    }

    @Test
    public void linkedRecordsOpenFilteredLists() {
        FormView v = open(1001);
        click(v, "view_feesharerecord");
        assertEquals("cal_feeshare_newrecord [id in (9001)]", shown(v));
        click(v, "view_apverifyrecord");
        assertEquals("ap_verifyrecord [id in (8001)]", shown(v));
        click(v, "view_costestimaterecord");
        assertEquals("cal_costestimaterecord [id in (4001)]", shown(v));
        // With the org's write-off flag on, the same link opens a different record list for the
        // same id.
        Store.get().execute("update t_cal_sysparam set fusecalwriteoff = '1' where forgid = 1");
        click(v, "view_apverifyrecord");
        assertEquals("cal_purwfrecord [id in (8001)]", shown(v));

        // Bill 1004 has neither record, so both clicks only add tips.
        v = open(1004);
        click(v, "view_feesharerecord");
        click(v, "view_apverifyrecord");
        assertEquals("[tip: 没有对应的记录, tip: 没有对应的记录]", v.getMessages().toString());
    }

    @Test
    public void chargeOffLinksFindTheOtherBill() {
        FormView v = open(1002);
        // Bills 1002 and 1003 point at each other, and 1003 has no further charge-off bill, which
        // ends in a tip.
        click(v, "view_chargeoffbill");
        assertEquals("cal_costadjust_subentity [id in (1003)]", shown(v));
        v = open(1003);
        click(v, "view_chargeoffedbill");
        assertEquals("cal_costadjust_subentity [id in (1002)]", shown(v));
        click(v, "view_chargeoffbill");
        assertEquals("tip: 没有对应的记录", v.getMessages().get(0));
    }

    @Test
    public void standChangeLocksTypesAndOperationsPassOptions() {
        FormView v = open(1001);
        // The stand-change button sets create and diff type C and leaves the bill type empty and
        // locked. new keeps diff type C in the page cache, and unaudit sets isdeletebill to false
        // on the passed option.
        driver.click("createstandchange");
        assertEquals("A|null|C|C", value(v, "biztype") + "|" + value(v, "billtype") + "|" + value(v, "createtype") + "|" + value(v, "difftype"));
        assertEquals(Boolean.FALSE, v.getState("billtype", "enable"));
        v.invokeOperation("new");
        assertEquals("C", v.getPageCache().get("difftype"));
        OperateOption option = OperateOption.create();
        v.invokeOperation("unaudit", option);
        assertEquals("false", option.getVariableValue("isdeletebill"));
    }

    private List<?> withInBillTypes() {
        assertEquals("请通过财务云--存货核算--公共配置--核算单单据类型下维护入库核算单据", FormChecks.error(() -> driver.f7("billtype", -1)));
        // Inserts the in-bill-type setting row that the F7 requires.
        Store.get().execute("insert into t_cal_setting_calinbilltypes (fpkid, fid, fbasedataid) values (1, 683799445774680063, 366348248593474560)");
        return driver.f7("billtype", -1);
    }
}
