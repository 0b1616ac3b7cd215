/*
 * Exercises the manual write-off form, opened with group CGHX001, which shows the supplier, or
 * with XSHX001, which shows the customer. The tests cover defaults and visibility, the org-driven
 * currency and F7 filters, and the query that fills entry_a and entry_b. They also cover the
 * this-time quantities derived from entered values and the write-off of rows selected in both
 * entries, whose result is read from t_msmod_wfrecordentry.
 */
package kd.fi.cal.formplugin.writeoff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.exception.KDBizException;
import kd.bos.host.Driver;
import kd.bos.mvc.form.FormView;

public class CalWfManualPluginTest {
    private Driver driver;
    private FormView v;

    @Before
    public void setUp() {
        driver = new Driver();
        driver.sqlResource("data/outbound.sql");
        v = driver.open("cal_wfmanual", Collections.singletonMap("wfGroupNum", "CGHX001"));
    }

    /**
     * Gives the primary key of a base-data field: the header field when row is negative, null when
     * the field is empty.
     */
    private Object id(String field, int row) {
        Object o = row < 0 ? v.getModel().getValue(field) : v.getModel().getValue(field, row);
        return o == null ? null : ((DynamicObject) o).getPkValue();
    }

    /**
     * Runs the operation and returns the KDBizException message it raises.
     */
    private String fail(String op) {
        try {
            driver.perform("op " + op);
            return fail("no message");
        } catch (KDBizException e) {
            return e.getMessage();
        }
    }

    @Test
    public void defaultsAndVisibility() {
        IDataModel m = v.getModel();
        assertEquals(1L, id("org", -1));
        assertEquals(1L, id("currency", -1));
        Calendar c = Calendar.getInstance();
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        // substring(0, 8) keeps "yyyy-MM-", so the start date must be the first day of the current
        // month.
        assertEquals(f.format(c.getTime()).substring(0, 8) + "01", f.format((Date) m.getValue("startdate")));
        // Moves the calendar to the month's last day for the end-date check.
        c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DATE));
        assertEquals(f.format(c.getTime()), f.format((Date) m.getValue("enddate")));
        assertEquals(Boolean.TRUE, v.getState("supplier", "visible"));
        assertEquals(Boolean.FALSE, v.getState("customer", "visible"));
        assertEquals(Boolean.TRUE, v.getState("unverifyquantity_cur_a", "visible"));
        assertEquals(Boolean.TRUE, v.getState("invoicesupplier_b", "visible"));
        // the currency follows the org (no AP init: unchanged), the org F7 lists the finished AP inits of permitted orgs
        driver.set("org", "4", -1);
        assertEquals(2L, id("currency", -1));
        driver.set("org", "null", -1);
        assertEquals(null, id("currency", -1));
        // As user 2, the org F7 offers only org 1, and the material F7 only materials with status
        // 'C'.
        RequestContext.get().setCurrUserId(2L);
        assertEquals("  filters: [id in (1)]\n  rows: [1/ORG01]\n", driver.perform("f7 org"));
        assertEquals("  filters: [status = 'C']\n  rows: [501/M01]\n", driver.perform("f7 material"));
    }

    @Test
    public void queryFillsEntries() {
        driver.set("material", "501", -1);
        driver.perform("op query");
        IDataModel m = v.getModel();
        assertEquals(1, m.getEntryEntity("entry_a").size());
        // Material 501 yields a single entry_a row, bill 6001, with base quantity 5.13 and
        // currency 1.
        assertEquals(6001L, m.getValue("billid_a", 0));
        assertEquals(1L, id("currency_a", 0));
        assertEquals(new BigDecimal("5.13"), m.getValue("e_baseunitqty_a", 0));
        // this-time values start from the unverified ones
        assertEquals(0, new BigDecimal("50").compareTo((BigDecimal) m.getValue("e_unverifyamount_cur_a", 0)));
        assertEquals(0, new BigDecimal("5").compareTo((BigDecimal) m.getValue("unverifyquantity_cur_a", 0)));
        assertEquals(2, m.getEntryEntity("entry_b").size());
        // the in-bill's material inventory info became the material
        assertEquals(501L, id("material_b", 0));

        // this-time quantity from this-time base quantity: 12 PCS = 1 BOX
        driver.set("unverifybaseqty_cur_b", "12", 0);
        assertEquals(0, BigDecimal.ONE.compareTo((BigDecimal) m.getValue("unverifyqty_cur_b", 0)));
        driver.set("e_unverifybaseqty_cur_a", "2.555", 0);
        assertEquals(new BigDecimal("2.56"), ((BigDecimal) m.getValue("e_unverifybaseqty_cur_a", 0)).stripTrailingZeros());
        // the quantity is worked out from the value entered, not the rounded one
        assertEquals(0, new BigDecimal("2.555").compareTo((BigDecimal) m.getValue("unverifyquantity_cur_a", 0)));
    }

    @Test
    public void salesSideShowsCustomerAndQueries() {
        v = driver.open("cal_wfmanual", Collections.singletonMap("wfGroupNum", "XSHX001"));
        assertEquals(Boolean.FALSE, v.getState("supplier", "visible"));
        assertEquals(Boolean.TRUE, v.getState("customer", "visible"));
        assertEquals(Boolean.TRUE, v.getState("e_unverifyqty_cur_a", "visible"));
        driver.set("customer", "91", -1);
        driver.perform("op query");
        IDataModel m = v.getModel();
        assertEquals(1, m.getEntryEntity("entry_a").size());
        assertEquals(8001L, m.getValue("billid_a", 0));
        assertEquals(new BigDecimal("3.00"), m.getValue("e_baseunitqty_a", 0));
        assertEquals(0, new BigDecimal("3").compareTo((BigDecimal) m.getValue("e_unverifyqty_cur_a", 0)));
        assertEquals(0, new BigDecimal("30").compareTo((BigDecimal) m.getValue("e_unverifyamt_cur_a", 0)));
        // only the customer's sales out-bill; its material inventory info became the material
        assertEquals(1, m.getEntryEntity("entry_b").size());
        assertEquals(9001L, m.getValue("billid_b", 0));
        assertEquals(501L, id("material_b", 0));
    }

    @Test
    public void manualWriteOffChecksSelection() {
        driver.perform("op query");
        // The query alone selects no rows, so the write-off is refused.
        assertEquals("所有参与方单据至少各选择一条数据，请选择单据。", fail("wfmanual"));
        driver.select("entry_a", 0);
        driver.select("entry_b", 1);
        // Row 0 of entry_a with row 1 of entry_b is refused, since the two bills differ in partner
        // or currency.
        assertEquals("参与核销的主辅方单据往来户不同/参与核销的主辅方单据币种不同，不允许执行核销！", fail("wfmanual"));
        driver.select("entry_b", 0);
        driver.perform("op wfmanual");
        // After row 0 of entry_b is selected, the record holds bill 6001 with quantity 5 and
        // in-bill 7001 with quantity 2.
        assertEquals("  fbilltype=ap_finapbill, fbillid=6001, fqty=5\n  fbilltype=im_purinbill, fbillid=7001, fqty=2\n",
            driver.query("select fbilltype, fbillid, fqty from t_msmod_wfrecordentry order by fseq"));
    }

    @Test
    public void materialIdNormalisation() {
        TableValueSetter setter = new TableValueSetter("material_b");
        setter.addRow(5011L);
        setter.addRow(501L);
        new CalWfManualPlugin().dealFieldsValueByBiz(setter, "entry_b");
        // dealFieldsValueByBiz turns 5011 in row 0 into 501 and leaves 501 in row 1 unchanged.
        assertEquals("501 501", setter.get("material_b", 0) + " " + setter.get("material_b", 1));
    }
}
