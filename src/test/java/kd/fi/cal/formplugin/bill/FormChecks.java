package kd.fi.cal.formplugin.bill;

import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.Date;
import java.util.TreeMap;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Driver;
import kd.bos.host.Host;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;

/** What the tests read off a form: values as text, errors, the forms an item shows. */
final class FormChecks {
    private FormChecks() {
    }

    /** A field's value (row -1: a header field): a reference as its id, a number without trailing zeros. */
    static String value(FormView v, String field, int row) {
        Object o = row < 0 ? v.getModel().getValue(field) : v.getModel().getValue(field, row);
        o = o instanceof DynamicObject ? ((DynamicObject) o).getPkValue() : o;
        // stripTrailingZeros alone would print 2100.00 as 2.1E+3. toPlainString keeps it as 2100.
        return o instanceof BigDecimal ? ((BigDecimal) o).stripTrailingZeros().toPlainString() : o instanceof Date ? Host.text(o) : String.valueOf(o);
    }

    static String values(FormView v, int row, String... fields) {
        StringBuilder sb = new StringBuilder();
        for (String f : fields) {
            sb.append(sb.length() == 0 ? "" : "|").append(value(v, f, row));
        }
        return sb.toString();
    }

    static String error(Runnable action) {
        try {
            action.run();
        } catch (RuntimeException e) {
            return e.getMessage();
        }
        // fail throws, so the null return is only there so the method compiles.
        fail("no error");
        return null;
    }

    /** Clicks an item; a form it opens is closed again; the form it showed, else the messages. */
    static String click(Driver driver, FormView v, String key) {
        // Messages are cleared first, so only this click's tips are returned.
        v.getMessages().clear();
        int before = v.getShownForms().size();
        driver.click(key);
        if (driver.current() != v) {
            driver.current().close();
        }
        // An unchanged count of shown forms means nothing opened, so the messages are the result.
        return v.getShownForms().size() == before ? v.getMessages().toString() : shown(v);
    }

    /** The last form shown: its number, custom parameters, a list's filters, a bill's pk and status. */
    static String shown(FormView v) {
        // This throws if the view has never shown a form. TreeMap sorts the custom parameters so
        // the text is stable.
        FormShowParameter p = v.getShownForms().get(v.getShownForms().size() - 1);
        return Host.formOf(p) + (p.getCustomParams().isEmpty() ? "" : " " + new TreeMap<>(p.getCustomParams()))
            + (p instanceof ListShowParameter ? " " + ((ListShowParameter) p).getListFilterParameter().getAllFilters() : "")
            + (p instanceof BillShowParameter ? " " + ((BillShowParameter) p).getPkId() + " " + p.getStatus() : "");
    }
}
