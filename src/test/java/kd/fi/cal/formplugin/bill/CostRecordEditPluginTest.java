/*
 * Opens saved cost records in the edit form by primary key and checks which sub-element rows show
 * and what each toolbar query opens or reports. Clicks go through FormChecks.click, which yields
 * either the shown form with its filter or the collected messages. Record 2001 carries the links
 * the queries follow, while 2004 mostly answers with tips.
 */
package kd.fi.cal.formplugin.bill;

import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;

import kd.bos.host.Driver;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

public class CostRecordEditPluginTest {
    private Driver driver;

    @Before
    public void setUp() {
        driver = new Driver();
        driver.sqlResource("data/costrecord.sql");
    }

    private FormView open(long pk) {
        // The pkid custom parameter picks which seeded record loads. It is copied into a mutable
        // HashMap rather than passed as the fixed singleton map.
        return driver.open("cal_costrecord", new HashMap<>(Collections.singletonMap("pkid", pk)));
    }

    private String click(FormView v, String key) {
        return FormChecks.click(driver, v, key);
    }

    @Test
    public void subElementRowsWithoutCostAreHidden() {
        // Record 2001 keeps one sub-element row, while 2004's sub-element table is hidden
        // entirely.
        FormView v = open(2001);
        assertEquals(Boolean.TRUE, v.getState("subentrycostelement", "visible"));
        assertEquals(1, v.getModel().getEntryEntity("entry").get(0).getDynamicObjectCollection("subentrycostelement").size());
        assertEquals(Boolean.FALSE, open(2004).getState("subentrycostelement", "visible"));
    }

    @Test
    public void viewBizBill() {
        assertEquals("im_purinbill 5001 VIEW", click(open(2001), "tbl_viewbizbill"));
        assertEquals("[tip: 没有找到关联的业务单据]", click(open(2004), "tbl_viewbizbill"));
    }

    @Test
    public void writeOffRecordsOfSplitChildren() {
        FormView v = open(2001);
        assertEquals("ap_verifyrecord [id in (8001)]", click(v, "tbl_queryinwriteoffrecord"));
        assertEquals("[tip: 没有对应的记录]", click(v, "tbl_queryoutwriteoffrecord"));
    }

    @Test
    public void estimateAndFeeShareRecords() {
        FormView v = open(2001);
        assertEquals("cal_costestimaterecord {costrecordid=2001} [id in (9601)]", click(v, "tbl_querycostestimaterecord"));
        assertEquals("cal_feeshare_newrecord [id in (9001)]", click(v, "tbl_queryfeesharerecord"));
        assertEquals("cal_fee_sharedetail [id in (9501)]", click(v, "tbl_queryfeesharerecorddetail"));
        v = open(2004);
        assertEquals("[tip: 没有对应的记录]", click(v, "tbl_querycostestimaterecord"));
        assertEquals("[tip: 没有对应的记录]", click(v, "tbl_queryfeesharerecord"));
    }

    @Test
    public void chargeOffLinks() {
        assertEquals("cal_costrecord_subentity [id in (2003)]", click(open(2001), "tbl_querychargeoffbill"));
        assertEquals("cal_costrecord_subentity [id in (2001)]", click(open(2003), "tbl_querychargeoffedbill"));
        assertEquals("[tip: 没有对应的记录]", click(open(2001), "tbl_querychargeoffedbill"));
    }

    @Test
    public void costAdjustLinks() {
        FormView v = open(2001);
        // Clicking through the driver directly leaves the opened list as the current form, so its
        // filter defaults and rows can be read before it is closed.
        driver.click("tbl_querycostadjust");
        assertEquals("cal_costadjust_subentity [id in (1101,1102)]", FormChecks.shown(v));
        // the adjustment list's plug-in takes the record's org and account from the page cache as filter defaults
        ListView list = (ListView) driver.current();
        assertEquals("[1] [12] [1101, 1102]", list.getCommonFilterColumns().get(0).getDefaultValues() + " "
            + list.getCommonFilterColumns().get(1).getDefaultValues() + " " + list.getRows());
        // The list's plug-in has removed the org from this record form's page cache once it took
        // it as a default.
        assertEquals(null, v.getPageCache().get("adj_calorg"));
        // Closing the list returns control to the record form, so the next open and click start
        // from there.
        list.close();
        assertEquals("[tip: 没有找到关联的业务单据]", click(open(2004), "tbl_querycostadjust"));
    }
}
