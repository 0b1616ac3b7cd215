/*
 * Tests the outbound-cost report form when it is opened by primary key. It checks how values are
 * translated and which controls show on open, how the bill-number hyperlink opens the source bill,
 * and how the link button opens the matrix detail report behind a permission check. open passes
 * the key as "pkid". lastShown returns the form most recently shown from the view, so each
 * assertion inspects what the preceding action opened.
 */
package kd.fi.cal.formplugin.calculate.out;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Driver;
import kd.bos.mvc.form.FormView;
import kd.bos.report.ReportShowParameter;

public class CalculateOutRptPluginTest {
    private Driver driver;

    @Before
    public void setUp() {
        driver = new Driver();
        driver.sqlResource("data/outbound.sql");
    }

    private FormView open(long pk) {
        Map<String, Object> params = new HashMap<>();
        params.put("pkid", pk);
        return driver.open("cal_calculateoutrpt", params);
    }

    /**
     * Takes the last element of getShownForms. If nothing was shown, the index is -1 and the call
     * throws.
     */
    private FormShowParameter lastShown(FormView v) {
        return v.getShownForms().get(v.getShownForms().size() - 1);
    }

    @Test
    public void openTranslatesValuesAndSetsControls() {
        FormView v = open(1001);
        assertEquals("华东仓储+原料仓;华东仓储+空", v.getModel().getValue("dividebasisvalue"));
        assertEquals("钢板+7", v.getModel().getValue("caldimensionvalue"));
        assertEquals(7L, v.getModel().getValue("assist"));
        // Row 1001 carries assist attribute 7, so the assist field and the link button are
        // visible.
        assertEquals(Boolean.TRUE, v.getState("assist", "visible"));
        assertEquals(Boolean.TRUE, v.getState("linkdtlbtn", "visible"));
        // not by cost element: the child row is hidden
        assertEquals(1, v.getModel().getEntryEntity("entryentity").size());

        v = open(1002);
        // no assist attribute is named as the list names it
        assertEquals("钢板+空", v.getModel().getValue("caldimensionvalue"));
        // Row 1002 has no assist attribute, so assist, matrix, costatenddate and the link button
        // are all hidden. Its cost-element child row is kept, giving 2 entries.
        assertEquals(Boolean.FALSE, v.getState("assist", "visible"));
        assertEquals(Boolean.FALSE, v.getState("matrix", "visible"));
        assertEquals(Boolean.FALSE, v.getState("costatenddate", "visible"));
        assertEquals(Boolean.FALSE, v.getState("linkdtlbtn", "visible"));
        assertEquals(2, v.getModel().getEntryEntity("entryentity").size());
    }

    @Test
    public void billNumberOpensSourceBill() {
        FormView v = open(1001);
        // The link on entry row 0 of 1001 opens cal_costrecord_subentity with primary key 3001.
        driver.link("billnumber", 0);
        BillShowParameter p = (BillShowParameter) lastShown(v);
        assertEquals("cal_costrecord_subentity 3001", p.getFormId() + " " + p.getPkId());
        // a cost-element child row opens its parent row's bill
        v = open(1002);
        driver.link("billnumber", 1);
        p = (BillShowParameter) lastShown(v);
        assertEquals("cal_costadjust_subentity 3002", p.getFormId() + " " + p.getPkId());
    }

    @Test
    public void linkMatrixDetailReportChecksPermission() {
        FormView v = open(1001);
        driver.click("linkdtlbtn");
        ReportShowParameter p = (ReportShowParameter) lastShown(v);
        assertEquals("cal_caloutrpt_dtl_rpt", p.getFormId());
        StringBuilder sb = new StringBuilder();
        // Renders each filter item as "name=value ". Date values are formatted by time of day
        // only, so the expected string checks the 00:00:00 start and 23:59:59 end bounds without
        // depending on the date.
        for (FilterItemInfo item : p.getQueryParam().getFilter().getFilterItems()) {
            sb.append(item.getPropName()).append('=').append(item.getValue() instanceof java.util.Date
                ? new java.text.SimpleDateFormat("HH:mm:ss").format(item.getValue()) : item.getValue()).append(' ');
        }
        assertEquals("starttimefilter=00:00:00 endtimefilter=23:59:59 startperiodfilter=209901 endperiodfilter=209901 "
            + "mulcostaccountfilter=11 mulcalorgfilter=1 materialfilter=501 rptidfilter=1001 showsubsum=false ", sb.toString());
        assertEquals("TRUE", p.getQueryParam().getCustomParam().get("isLink"));

        // Switching the current user to 2 makes the same click throw the permission
        // KDBizException. fail() catches the case where no exception is thrown.
        RequestContext.get().setCurrUserId(2L);
        try {
            driver.click("linkdtlbtn");
            fail();
        } catch (KDBizException e) {
            assertEquals("无“出库核算报告”的“查询”权限，请联系管理员。", e.getMessage());
        }
    }
}
