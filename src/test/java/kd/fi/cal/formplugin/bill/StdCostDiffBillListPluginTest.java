/*
 * Checks the cal_stdcostdiffbill list over the data/stdcost.sql fixture: which toolbar items show,
 * which rows and default filters a list opens with, how org and account F7s follow the user's
 * permitted orgs, and what each link or item opens. Most tests select rows and go through the
 * local click helper, which returns the last shown form as text or else the list's messages, so
 * one string covers both outcomes. Some tests insert t_cal_dbparam rows partway through to switch
 * the plug-in's mode, such as debug or group difference vouchers, and compare results for the same
 * rows.
 */
package kd.fi.cal.formplugin.bill;

import static kd.fi.cal.formplugin.bill.FormChecks.shown;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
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

public class StdCostDiffBillListPluginTest {
    private Driver driver;

    @Before
    public void setUp() {
        driver = new Driver();
        driver.sqlResource("data/stdcost.sql");
    }

    /**
     * params are read as key, value pairs; an odd count throws ArrayIndexOutOfBoundsException on
     * the last key.
     */
    private ListView list(String... params) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < params.length; i += 2) {
            map.put(params[i], params[i + 1]);
        }
        return driver.list("cal_stdcostdiffbill", map);
    }

    /** Selects rows and clicks an item (see FormChecks.click). */
    private String click(ListView v, String key, int... rows) {
        // FormChecks.click does not select anything, so the rows are selected here first; no rows
        // means nothing selected.
        v.select(rows);
        return FormChecks.click(driver, v, key);
    }

    @Test
    public void debugButtonFollowsDebugMode() {
        assertEquals(Boolean.FALSE, list().getState("bar_updatestocktype", "visible"));
        // The debug flag is read when a list opens, so only the new list shows the item.
        Store.get().execute("insert into t_cal_dbparam (fid, fnumber, fvalue) values (1, 'cal_debug_model', 'true')");
        assertEquals(Boolean.TRUE, list().getState("bar_updatestocktype", "visible"));
    }

    @Test
    public void callerFilterAndParentCacheSetDefaults() {
        // The caller's serialized filter narrows the rows to 1102; billstatus C becomes the
        // default of the third common filter column.
        ListView v = list("source", "CalHandleExpBillPlugin", "filter", new QFilter("id", "=", 1102L).toSerializedString(),
            "costaccount", "11", "calorg", "1", "billstatus", "C");
        assertEquals(Arrays.asList(1102L), v.getRows());
        assertEquals("[C]", v.getCommonFilterColumns().get(2).getDefaultValues().toString());

        FormView parent = driver.open("cal_stdcostdiffbill", new HashMap<>());
        // The parent page cache carries org 1 and account list [12]; a list opened under that page
        // shows only bill 1104 and removes the account key from the cache.
        parent.getPageCache().put("adj_calorg", "1");
        parent.getPageCache().put("adj_costaccount", "[12]");
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("cal_stdcostdiffbill");
        p.setParentPageId(parent.getPageId());
        v = (ListView) Host.open(p);
        assertEquals(Arrays.asList(1104L), v.getRows());
        assertEquals(null, parent.getPageCache().get("adj_costaccount"));
    }

    @Test
    public void orgAndAccountF7sKeepToPermittedOrgs() {
        ListView v = list();
        // For user 1 both org filters are 1 = 1, so no org is left out.
        assertEquals("[1 = 1, 1 = 1]", v.filterColumnF7("calorg.name").toString());
        assertEquals("[calorg = 1, calorg = 1, 1 = 1]", v.filterColumnF7("costaccount.name").toString());
        RequestContext.get().setCurrUserId(2);
        v = list();
        // User 2 is limited to org 4, and after the org search is cleared the account F7 follows
        // the same org.
        assertEquals("[id in (4), id in (4)]", v.filterColumnF7("calorg.name").toString());
        v.search("calorg.name", Arrays.asList());
        assertEquals("[calorg in (4), calorg in (4)]", v.filterColumnF7("costaccount.name").toString());
    }

    @Test
    public void linkedRecordsOfSelectedBill() {
        ListView v = list();
        // No selection and two selected rows each give a tip; only a single row opens a record
        // list.
        assertEquals("[tip: 请选择要执行的数据！]", click(v, "view_feesharerecord"));
        assertEquals("[tip: 请只选择一条数据！]", click(v, "view_apverifyrecord", 0, 1));
        assertEquals("cal_fee_sharerecord [id in (9001)]", click(v, "view_feesharerecord", 0));
        assertEquals("[tip: 没有对应的记录]", click(v, "view_feesharerecord", 1));
        assertEquals("ap_verifyrecord [id in (8001)]", click(v, "view_apverifyrecord", 0));
        assertEquals("cal_costestimaterecord [id in (4001)]", click(v, "view_costestimaterecord", 0));
        assertEquals("[tip: 没有对应的记录]", click(v, "view_costestimaterecord", 1));
    }

    @Test
    public void chargeOffLinksFindTheOtherBill() {
        ListView v = list();
        assertEquals("[tip: 请选择要执行的数据！]", click(v, "view_chargeoffbill"));
        // Row 1 leads to the bill it charges off (1103), and row 2 back to the bill charged off
        // (1102).
        assertEquals("cal_stdcostdiffbill [id in (1103)]", click(v, "view_chargeoffbill", 1));
        assertEquals("cal_stdcostdiffbill [id in (1102)]", click(v, "view_chargeoffedbill", 2));
        assertEquals("[tip: 没有对应的记录]", click(v, "view_chargeoffbill", 0));
    }

    @Test
    public void traceUpAndDown() {
        ListView v = list();
        assertEquals("[tip: 请选择要执行的数据]", click(v, "btntrackup"));
        // Row 0 traces up to update apply bill 3001 in EDIT status.
        assertEquals("cal_costupdateapplybill 3001 EDIT", click(v, "btntrackup", 0));
        assertEquals("[tip: 没有找到相应来源单据。]", click(v, "btntrackup", 1));
        assertEquals("[tip: 没有找到相应下游单据。]", click(v, "btntrackdown", 0));
    }

    @Test
    public void vouchersOfBillsOrGroupBills() {
        ListView v = list();
        assertEquals("gl_voucher [id in (6001)]", click(v, "tracevoucher", 1));
        assertEquals("[tip: 尚未生成凭证]", click(v, "tracevoucher", 0));
        // "[]" means nothing was shown and no message was added.
        assertEquals("[]", click(v, "bar_previewvoucher", 0));
        // With group differences on, the voucher lookup goes through the group bill: row 0 now
        // finds 6002, row 1 nothing.
        Store.get().execute("insert into t_cal_dbparam (fid, fnumber, fvalue) values (1, 'is_group_diff', 'true')");
        assertEquals("gl_voucher [id in (6002)]", click(v, "tracevoucher", 0));
        assertEquals("[]", click(v, "tracevoucher", 1));
    }

    @Test
    public void operationOptionsAndBatchModifyChecks() {
        ListView v = list();
        OperateOption option = OperateOption.create();
        v.invokeOperation("unaudit", option);
        // Unaudit sets both options to false.
        assertEquals("false|false", option.getVariableValue("insertsubentry") + "|" + option.getVariableValue("isdeletebill"));
        assertEquals("[tip: 所选对象的单据状态必须一致]", click(v, "bar_batchmodify", 0, 1));
        // Rows 1 and 2 share a status but lie before the account's current period.
        assertEquals("[tip: 所选对象的期间必须在成本账簿的当前期间及以后]", click(v, "bar_batchmodify", 1, 2));
        // Searching both accounts brings row 3, of account 12, into the list.
        v.search("costaccount.name", Arrays.asList((Object) "11", "12"));
        assertEquals("[tip: 所选对象的成本账簿必须一致]", click(v, "bar_batchmodify", 0, 3));
        // account 12 has no current period
        assertEquals("[tip: 所选对象的期间必须在成本账簿的当前期间及以后]", click(v, "bar_batchmodify", 3));
    }

    @Test
    public void batchModifyOpensFormAndRefreshesOnClose() {
        // cal_batchmodify opens with its plug-in when that is in the build
        Assume.assumeTrue(getClass().getClassLoader().getResource("kd/fi/cal/formplugin/setting/CostAdjustBatchModifyPlugin.class") != null);
        ListView v = list();
        v.select(0);
        driver.click("bar_batchmodify");
        // The batch modify form is the first form shown by this list.
        FormShowParameter p = v.getShownForms().get(0);
        assertEquals("cal_batchmodify A [1101] cal_stdcostdiffbill", Host.formOf(p) + " " + p.getCustomParam("billstatus") + " "
            + p.getCustomParam("ids") + " " + p.getCustomParam("caldifffromentity"));
        // The list is refreshed from the Store when the form closes, so the deleted bill 1101
        // drops out.
        Store.get().execute("delete from t_cal_stdcostdiffbill where fid = 1101");
        driver.close(null);
        assertEquals(Arrays.asList(1102L, 1103L), v.getRows());
    }

    @Test
    public void hyperlinksOpenEntryBills() {
        ListView v = list();
        driver.link("invbillnum", 0);
        // The opened bill is closed before shown(v), which still reads the last form the list
        // showed.
        driver.current().close();
        assertEquals("cal_costupdateapplybill 3001 VIEW", shown(v));
        driver.link("srcbillnum", 1);
        driver.current().close();
        assertEquals("cal_costrecord_subentity 2001 VIEW", shown(v));
        driver.link("calstatus", 0);
        // Row 0 has no calculation report, so the link only adds a tip.
        assertEquals("[tip: 该单据没有核算报告。]", v.getMessages().toString());
    }

    @Test
    public void calStatusOpensReportHoldingTheBill() {
        ListView v = list();
        driver.link("calstatus", 1);
        assertEquals("[]", v.getMessages().toString());
        assertEquals("cal_calculateoutrpt 7001 VIEW", shown(v));
    }
}
