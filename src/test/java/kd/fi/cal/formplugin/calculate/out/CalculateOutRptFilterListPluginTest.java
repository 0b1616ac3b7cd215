/*
 * Checks that filters a user enters on the outbound-cost report list match the divide-basis value
 * column by names or by numbers. The filter can also be combined with the divide basis it belongs
 * to. Each test opens the list through Host.open with a ListShowParameter, so the filters travel
 * in the list filter parameter rather than in a parameter map.
 */
package kd.fi.cal.formplugin.calculate.out;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.host.Driver;
import kd.bos.host.Host;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

public class CalculateOutRptFilterListPluginTest {
    @Before
    public void setUp() {
        // The Driver is not kept; only the SQL fixture load is needed before Host.open.
        new Driver().sqlResource("data/outbound.sql");
    }

    /** Opens the list with the filters the user entered. */
    private List<Object> rows(QFilter... filters) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("cal_calculateoutrpt");
        // The filters are added to the parameter's QFilter list before opening. With no arguments
        // the list opens unfiltered.
        p.getListFilterParameter().getQFilters().addAll(Arrays.asList(filters));
        return ((ListView) Host.open(p)).getRows();
    }

    @Test
    public void divideBasisValueByNamesOrNumbers() {
        assertEquals(Arrays.asList(1002L), rows(new QFilter("dividebasisvalue", "=", "华东仓储+原料仓")));
        assertEquals(Arrays.asList(1002L), rows(new QFilter("dividebasisvalue", "=", "KC01+CK01")));
        // the fields come from the divide basis named in the filter
        assertEquals(Arrays.asList(1002L), rows(new QFilter("dividebasis.number", "=", "DB01"),
            new QFilter("dividebasisvalue", "=", "华东仓储+原料仓")));
        // An "is not null" filter with a null value keeps both rows.
        assertEquals(Arrays.asList(1001L, 1002L), rows(new QFilter("dividebasisvalue", "is not null", null)));
    }
}
