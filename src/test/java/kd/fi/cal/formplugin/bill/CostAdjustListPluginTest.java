/*
 * Drives the cost adjustment bill list through a test host and checks how caller parameters, page
 * type and the user's permitted orgs shape its rows, filter defaults and F7 filters. It also
 * checks what each toolbar item or hyperlink opens or reports. Each test starts from a new Driver
 * loaded with the same SQL seed, builds a list through list(), and changes state with row
 * selections, clicks or direct SQL through Store before it asserts. The click helper turns the
 * outcome of a click into one comparable string: the last shown form's id with its list filters
 * and custom params, or else the collected messages.
 */
package kd.fi.cal.formplugin.bill;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Driver;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

public class CostAdjustListPluginTest {
    private Driver driver;

    @Before
    public void setUp() {
        driver = new Driver();
        // Loads the seed that the assertions rely on, such as bills 1001 to 1004 and their linked
        // records 8001, 9001 and 4001.
        driver.sqlResource("data/costadjust.sql");
    }

    /**
     * Pairs the varargs as key, value, key, value into the list's custom parameters, so
     * list("pageType", "purchasespread") yields {pageType=purchasespread}. An odd count throws
     * ArrayIndexOutOfBoundsException on the last key.
     */
    private ListView list(String... params) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < params.length; i += 2) {
            map.put(params[i], params[i + 1]);
        }
        return driver.list("cal_costadjustbill", map);
    }

    /** Selects rows and clicks an item; a form it opens is closed again; returns the last form shown (and filters). */
    private String click(ListView v, String key, int... rows) {
        v.select(rows);
        driver.click(key);
        // A click may push a child form on top. Closing it returns the driver to the list, so the
        // next click acts on v again.
        if (driver.current() != v) {
            driver.current().close();
        }
        // Shown forms accumulate for the life of the view. Message-only clicks must therefore come
        // before any click that opens a form in the same view, or this branch is never reached.
        if (v.getShownForms().isEmpty()) {
            return v.getMessages().toString();
        }
        FormShowParameter p = v.getShownForms().get(v.getShownForms().size() - 1);
        // Yields strings such as "cal_feeshare_newrecord [id in (9001)]" for a list filtered by
        // id, or "cal_batchmodify {billstatus=A, ids=[1001]}" when custom params are set.
        return Host.formOf(p) + (p instanceof ListShowParameter ? " " + ((ListShowParameter) p).getListFilterParameter().getAllFilters() : "")
            + (p.getCustomParams().isEmpty() ? "" : " " + p.getCustomParams());
    }

    @Test
    public void pageTypeSwitchesDiffTypeFilterAndButtons() {
        // Without pageType the list shows bills 1001 to 1003 and offers only difftype B, and the
        // stock-type button is hidden.
        ListView v = list();
        assertEquals(Arrays.asList(1001L, 1002L, 1003L), v.getRows());
        assertEquals("[B]", v.getColumnItems("difftype").stream().map(i -> i.getValue()).toList().toString());
        assertEquals(Boolean.FALSE, v.getState("bar_updatestocktype", "visible"));

        // purchasespread narrows difftype to A, C and D in both the column and the scheme filter.
        // The account search then keeps only bill 1004.
        v = list("pageType", "purchasespread");
        v.search("costaccount.name", Arrays.asList((Object) "12"));
        assertEquals(Arrays.asList(1004L), v.getRows());
        assertEquals("[A, C, D]", v.getColumnItems("difftype").stream().map(i -> i.getValue()).toList().toString());
        assertEquals("[A, C, D]", v.getSchemeFilterColumns().get(0).getComboItems().stream().map(i -> i.getValue()).toList().toString());
        assertEquals(Boolean.FALSE, v.getState("importdata", "visible"));
        // On this page, audit passes insertsubentry=false through the operate option, and new
        // caches the first allowed difftype, A.
        OperateOption option = OperateOption.create();
        v.invokeOperation("audit", option);
        assertEquals("false", option.getVariableValue("insertsubentry"));
        v.invokeOperation("new");
        assertEquals("A", v.getPageCache().get("difftype"));

        // Once 1002's difftype is C, the normal page no longer lists it.
        Store.get().execute("update t_cal_costadjustbill set fdifftype = 'C' where fid = 1002");
        assertEquals(Arrays.asList(1001L, 1003L), list("pageType", "normal").getRows());
    }

    @Test
    public void callerFilterAndParentCacheSetDefaults() {
        // A caller named by source passes a serialized QFilter that alone decides the rows (only
        // 1002). Its billstatus C becomes the default of the third common filter.
        ListView v = list("source", "CalHandleExpBillPlugin", "filter", new QFilter("id", "=", 1002L).toSerializedString(),
            "costaccount", "11", "calorg", "1", "billstatus", "C");
        assertEquals(Arrays.asList(1002L), v.getRows());
        assertEquals("[C]", v.getCommonFilterColumns().get(2).getDefaultValues().toString());

        // A parent page that caches adj_calorg and adj_costaccount makes the child list filter by
        // them, here down to account 12's bill 1004. The org key is gone from the parent's cache
        // once the list has read it.
        FormView parent = driver.open("cal_costadjustbill", new HashMap<>());
        parent.getPageCache().put("adj_calorg", "1");
        parent.getPageCache().put("adj_costaccount", "[12]");
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("cal_costadjustbill");
        p.setParentPageId(parent.getPageId());
        v = (ListView) Host.open(p);
        assertEquals(Arrays.asList(1004L), v.getRows());
        assertEquals(null, parent.getPageCache().get("adj_calorg"));
    }

    @Test
    public void callerOrgAndAccountStayInFilterPanel() {
        // The caller's org 4 and account 41 stay as the first two filter defaults, and the account
        // F7 is limited to org 4.
        ListView v = list("source", "CalHandleExpBillPlugin", "calorg", "4", "costaccount", "41", "billstatus", "A");
        assertEquals("[4]", v.getCommonFilterColumns().get(0).getDefaultValues().toString());
        assertEquals("[41]", v.getCommonFilterColumns().get(1).getDefaultValues().toString());
        assertEquals("[calorg = 4, calorg = 4, 1 = 1]", v.filterColumnF7("costaccount.name").toString());
    }

    @Test
    public void orgAndAccountF7sKeepToPermittedOrgs() {
        ListView v = list();
        // For the starting user the org F7 carries only 1 = 1, and the account F7 follows org 1.
        assertEquals("[1 = 1, 1 = 1]", v.filterColumnF7("calorg.name").toString());
        assertEquals("[calorg = 1, calorg = 1, 1 = 1]", v.filterColumnF7("costaccount.name").toString());
        // User 2 is limited to org 4. With the org filter cleared, the account F7 falls back to
        // calorg in (4).
        RequestContext.get().setCurrUserId(2);
        v = list();
        assertEquals("[id in (4), id in (4)]", v.filterColumnF7("calorg.name").toString());
        v.search("calorg.name", Arrays.asList());
        assertEquals("[calorg in (4), calorg in (4)]", v.filterColumnF7("costaccount.name").toString());
    }

    @Test
    public void batchModifyChecksSelection() {
        ListView v = list();
        // Rows 0 and 1 differ in bill status, so batch modify stops with a tip. Clearing the
        // messages lets the next click's tip be read on its own.
        assertEquals("[tip: 所选对象的单据状态必须一致]", click(v, "bar_batchmodify", 0, 1));
        v.getMessages().clear();
        // Once 1002 shares status B with row 2, the check moves on to the period, which must be
        // the account book's current period or later.
        Store.get().execute("update t_cal_costadjustbill set fbillstatus = 'B' where fid = 1002");
        assertEquals("[tip: 所选对象的期间必须在成本账簿的当前期间及以后]", click(v, "bar_batchmodify", 1, 2));
    }

    @Test
    public void batchModifyOpensFormAndRefreshesOnClose() {
        // cal_batchmodify opens with its plug-in when that is in the build
        Assume.assumeTrue(getClass().getClassLoader().getResource("kd/fi/cal/formplugin/setting/CostAdjustBatchModifyPlugin.class") != null);
        ListView v = list();
        assertEquals("cal_batchmodify {billstatus=A, ids=[1001]}", click(v, "bar_batchmodify", 0));
        Store.get().execute("delete from t_cal_costadjustbill where fid = 1001");
        // Closing the batch form with null data still refreshes the list, so the row deleted
        // meanwhile is gone.
        driver.close(null);
        assertEquals(Arrays.asList(1002L, 1003L), v.getRows());
    }

    @Test
    public void linkedRecordsOfSelectedBill() {
        ListView v = list();
        assertEquals("[tip: 请选择要执行的数据！]", click(v, "view_feesharerecord"));
        v.getMessages().clear();
        assertEquals("[tip: 请只选择一条数据！]", click(v, "view_apverifyrecord", 0, 1));
        assertEquals("cal_feeshare_newrecord [id in (9001)]", click(v, "view_feesharerecord", 0));
        assertEquals("ap_verifyrecord [id in (8001)]", click(v, "view_apverifyrecord", 0));
        assertEquals("cal_costestimaterecord [id in (4001)]", click(v, "view_costestimaterecord", 0));
        // Trace up shows the apply bill form with no list filter or params, so only its id comes
        // back.
        assertEquals("cal_costupdateapplybill", click(v, "btntrackup", 0));
        // Charge-off links cross rows: row 1 (bill 1002) points to 1003, and row 2 (bill 1003) is
        // pointed at from 1002.
        assertEquals("cal_costadjust_subentity [id in (1003)]", click(v, "view_chargeoffbill", 1));
        assertEquals("cal_costadjust_subentity [id in (1002)]", click(v, "view_chargeoffedbill", 2));
    }

    @Test
    public void linksOpenReportAndEntryBills() {
        ListView v = list();
        // Each hyperlink goes through the driver, and each opened form is closed before the next
        // link so the list stays current.
        driver.link("calstatus", 0);
        assertEquals("cal_calculateoutrpt", Host.formOf(last(v)));
        driver.current().close();
        driver.link("invbillnum", 0);
        // The inventory bill number opens apply bill 3001 in VIEW status.
        assertEquals("cal_costupdateapplybill 3001 VIEW", Host.formOf(last(v)) + " " + ((kd.bos.bill.BillShowParameter) last(v)).getPkId() + " " + last(v).getStatus());
        driver.current().close();
        driver.link("srcbillnum", 0);
        assertEquals("cal_costestimatebill 4000", Host.formOf(last(v)) + " " + ((kd.bos.bill.BillShowParameter) last(v)).getPkId());
        driver.current().close();
        // Row 1 has no calculation report, so the link gives a tip instead of a form.
        driver.link("calstatus", 1);
        assertEquals("tip: 该单据没有核算报告。", v.getMessages().get(0));
    }

    @Test
    public void rowsShowTheirEntryColumns() {
        // Entry fields appear on the list row: after entry 10011's status changes, row 0 shows B
        // beside the entry's bill numbers.
        Store.get().execute("update t_cal_costadjustbillentry set fecalstatus = 'B' where fentryid = 10011");
        Map<String, Object> cells = list().getCells().get(0);
        assertEquals("CBTJ-001 ZG-001 B", cells.get("invbillnum") + " " + cells.get("srcbillnum") + " " + cells.get("ecalstatus"));
    }

    /**
     * Throws IndexOutOfBoundsException when nothing has been shown, so it is used only after a
     * link has opened a form.
     */
    private static FormShowParameter last(FormView v) {
        List<FormShowParameter> shown = v.getShownForms();
        return shown.get(shown.size() - 1);
    }
}
