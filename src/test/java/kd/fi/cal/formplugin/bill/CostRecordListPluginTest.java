/*
 * Drives the cost record list through the test host and checks how caller parameters, database
 * settings and user org permissions shape its rows, filters and buttons. It also checks what each
 * query button, hyperlink and voucher operation yields. Each test reloads the SQL seed into a new
 * Driver, may alter it through Store, then builds the list with list() and selects rows by index.
 * FormChecks.click turns each click into a string: the shown form with its filter, or else the
 * messages.
 */
package kd.fi.cal.formplugin.bill;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.host.Driver;
import kd.bos.host.Store;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

public class CostRecordListPluginTest {
    private Driver driver;

    @Before
    public void setUp() {
        driver = new Driver();
        driver.sqlResource("data/costrecord.sql");
    }

    /**
     * Values may be any object, such as the long ids 1L and 11L. Keys are cast to String, so a key
     * of another type throws ClassCastException.
     */
    private ListView list(Object... params) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < params.length; i += 2) {
            map.put((String) params[i], params[i + 1]);
        }
        return driver.list("cal_costrecord", map);
    }

    /** Selects rows and clicks an item: the form it showed, else the messages. */
    private String click(ListView v, String key, int... rows) {
        v.select(rows);
        return FormChecks.click(driver, v, key);
    }

    @Test
    public void plainPageKeepsStatusFilterAndDebugButton() {
        ListView v = list();
        // Record 2004 is absent from the plain page, though a voucherFilter can bring it in.
        assertEquals(Arrays.asList(2001L, 2002L, 2003L, 2005L), v.getRows());
        assertEquals("billstatus", v.getCommonFilterColumns().get(2).getFieldName());
        assertEquals(Boolean.FALSE, v.getState("bar_updatestocktype", "visible"));
        // The debug setting shows the stock-type button, and order model A reverses the row order.
        Store.get().execute("insert into t_cal_dbparam (fid, fnumber, fvalue) values (1, 'cal_debug_model', 'true'), "
            + "(2, 'costrecordlist_order_model', 'A')");
        v = list();
        assertEquals(Boolean.TRUE, v.getState("bar_updatestocktype", "visible"));
        assertEquals(Arrays.asList(2005L, 2003L, 2002L, 2001L), v.getRows());
    }

    @Test
    public void callerFiltersReplaceDefaults() {
        assertEquals(Arrays.asList(2004L), list("voucherFilter", "billno = 'CBJL-004'").getRows());
        // A source plus a serialized filter replaces the defaults: rows come from the filter, org
        // and account become filter defaults, and the status default is emptied.
        ListView v = list("source", "CalHandleExpCostPlugin", "filter", new QFilter("calbilltype", "=", "OUT").toSerializedString(),
            "calorg", 1L, "costaccount", 11L);
        assertEquals(Arrays.asList(2004L), v.getRows());
        assertEquals("[1] [11] []", v.getCommonFilterColumns().get(0).getDefaultValues() + " "
            + v.getCommonFilterColumns().get(1).getDefaultValues() + " " + v.getCommonFilterColumns().get(2).getDefaultValues());
    }

    @Test
    public void filterF7sKeepToPermittedOrgs() {
        // User 2 is given permission on org 1 only, for cal_costrecord. The org and account F7s
        // are therefore restricted to that org, while the material F7 keeps only status C.
        Store.get().execute("insert into t_sec_user (fid, fnumber, fname, fisadmin) values (2, 'zhang', '张三', '0');"
            + "insert into t_perm_userorgperm (fid, fuserid, forgid, fapp, fentity, fpermitem) values (1, 2, 1, '', 'cal_costrecord', '')");
        RequestContext.get().setCurrUserId(2L);
        ListView v = list();
        assertEquals("[id in (1), id in (1)]", v.filterColumnF7("calorg.name").toString());
        assertEquals("[calorg = 1, calorg in (1), calorg = 1, calorg in (1)]", v.filterColumnF7("costaccount.name").toString());
        assertEquals("[status = 'C']", v.filterColumnF7("material.number").toString());
    }

    @Test
    public void pageCacheBookkeeping() {
        ListView v = list();
        // The account search is cached as a JSON array string, and a refresh stores an empty org
        // id.
        v.search("costaccount.id", Arrays.asList((Object) "12"));
        assertEquals("[\"12\"]", v.getPageCache().get("costAccountId"));
        driver.click("tblrefresh");
        assertEquals("", v.getPageCache().get("currentFilterOrgId"));
    }

    @Test
    public void viewBizBillsAndWriteOffRecords() {
        // Clicking with no selection gives a tip. Selecting both rows opens 2001's purchase
        // inbound bill 5001 and names XSCK-004 in a further tip, because that row has no business
        // bill.
        ListView v = list("voucherFilter", "id in (2001, 2004)");
        assertEquals("[tip: 请选择要执行的数据！]", click(v, "tbl_viewbizbill"));
        assertEquals("im_purinbill 5001 VIEW", click(v, "tbl_viewbizbill", 0, 1));
        assertEquals("tip: 以下单据没有关联的业务单据：XSCK-004", v.getMessages().get(v.getMessages().size() - 1));
        assertEquals("ap_verifyrecord [id in (8001)]", click(v, "tbl_queryinwriteoffrecord", 0));
        assertEquals("[tip: 没有对应的记录]", click(v, "tbl_queryoutwriteoffrecord", 0));
    }

    @Test
    public void estimateAndFeeShareRecordsOfOneRecord() {
        ListView v = list();
        assertEquals("cal_costestimaterecord {costrecordid=2001} [id in (9601)]", click(v, "tbl_querycostestimaterecord", 0));
        assertEquals("cal_feeshare_newrecord [id in (9001)]", click(v, "tbl_queryfeesharerecord", 0));
        assertEquals("cal_fee_sharedetail [id in (9501)]", click(v, "tbl_queryfeesharerecorddetail", 0));
        // Estimate detail and fee-share detail each need exactly one selected row. Row 2 has no
        // fee-share record at all.
        assertEquals("[tip: 请只选择一条成本记录查看暂估明细]", click(v, "tbl_querycostestimaterecord", 0, 1));
        assertEquals("[tip: 请只选择一条成本记录查看费用分摊记录]", click(v, "tbl_queryfeesharerecorddetail", 0, 1));
        assertEquals("[tip: 没有对应的记录]", click(v, "tbl_queryfeesharerecord", 2));
    }

    @Test
    public void chargeOffLinksByBusinessBill() {
        // Pointing 2003's entry at business bill 5001 ties it to 2001 as its charge-off.
        Store.get().execute("update t_cal_calcostrecordentry set fsrcbillid = 5001 where fid = 2003");
        ListView v = list();
        assertEquals("cal_costrecord_subentity [id in (2003)]", click(v, "tbl_querychargeoffbill", 0));
        assertEquals("cal_costrecord_subentity [id in (2001)]", click(v, "tbl_querychargeoffedbill", 2));
        assertEquals("[tip: 没有对应的记录]", click(v, "tbl_querychargeoffbill", 2));
    }

    @Test
    public void costAdjustLinksAndCalcStatus() {
        ListView v = list();
        assertEquals("[tip: 请选择要执行的数据！]", click(v, "tbl_querycostadjust"));
        assertEquals("cal_costadjust_subentity [id in (1101,1102)]", click(v, "tbl_querycostadjust", 0));
        // the adjustment list's plug-in used up the org and account cached for it
        assertEquals(null, v.getPageCache().get("adj_costaccount"));
        assertEquals("[tip: 没有找到关联的业务单据]", click(v, "tbl_querycostadjust", 1));
        v.getMessages().clear();
        // The calc status hyperlink on row 0 finds no report and answers with a tip.
        v.clickHyperLink("ecalstatus", 0);
        assertEquals("[tip: 该单据没有核算报告。]", v.getMessages().toString());
    }

    @Test
    public void voucherNeedsWholeGroupSelected() {
        ListView v = list();
        // Bill 2001 is grouped with CBJL-005, so generating a voucher for row 0 alone fails.
        // Adding row 3 completes the group and the operation succeeds.
        v.select(0);
        assertEquals("如下的单号存在成组的单据未勾选：CBJL-005", FormChecks.error(() -> v.invokeOperation("generatevoucher")));
        v.select(0, 3);
        assertEquals(true, v.invokeOperation("generatevoucher").isSuccess());
    }

    @Test
    public void fixVoucherWritesBackAndRefreshes() {
        // Bill 2006 is inserted only after the list is built, yet it appears after the fix,
        // because the fix refreshes the list.
        ListView v = list("voucherFilter", "id in (2001, 2004, 2006)");
        Store.get().execute("insert into t_cal_calcostrecord (fid, fbillno) values (2006, 'CBJL-006')");
        v.select(0, 1);
        driver.click("tblfixvoucher");
        // Bill 2001 is written back with voucher 77 and number JZ-077. Bill 2004, which has no
        // voucher, is reset to zeros and a blank number.
        assertEquals("[{fid=2001, fisfivoucher=1, ffivoucherid=77, ffivoucherno=JZ-077}, {fid=2004, fisfivoucher=0, ffivoucherid=0, ffivoucherno= }]",
            Store.get().query("select fid, fisfivoucher, ffivoucherid, ffivoucherno from t_cal_calcostrecord where fid in (2001, 2004) order by fid").toString());
        assertEquals(Arrays.asList(2001L, 2004L, 2006L), v.getRows());
        Store.get().execute("delete from t_cal_calcostrecord where fid = 2006");
        // Deleting vouchers also refreshes the list, so the removed 2006 drops out.
        v.invokeOperation("deletefivoucher");
        assertEquals(Arrays.asList(2001L, 2004L), v.getRows());
    }
}
