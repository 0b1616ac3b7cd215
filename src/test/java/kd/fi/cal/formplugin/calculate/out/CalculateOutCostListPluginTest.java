/*
 * Tests the list of the outbound-cost report form "cal_calculateoutrpt" against rows loaded from
 * data/outbound.sql. It covers how the divide-basis and dimension value columns render as names,
 * and how preset parameters narrow the rows and set filter defaults. setUp builds a new Driver and
 * reloads the SQL fixture before every test.
 */
package kd.fi.cal.formplugin.calculate.out;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.host.Driver;
import kd.bos.mvc.list.ListView;

public class CalculateOutCostListPluginTest {
    private Driver driver;

    @Before
    public void setUp() {
        driver = new Driver();
        driver.sqlResource("data/outbound.sql");
    }

    /**
     * Builds the list's parameter map from alternating key/value arguments. For example,
     * list("cus_costaccount", "11") gives {cus_costaccount=11}. An odd count makes params[i + 1]
     * throw ArrayIndexOutOfBoundsException.
     */
    private ListView list(String... params) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < params.length; i += 2) {
            map.put(params[i], params[i + 1]);
        }
        return driver.list("cal_calculateoutrpt", map);
    }

    @Test
    public void dimensionValuesShowAsNames() {
        ListView v = list();
        assertEquals(Arrays.asList(1001L, 1002L), v.getRows());
        // range 52 has no entries: the divide-basis value shows; range 51 has entries: blank
        assertEquals("华东仓储+原料仓;华东仓储+空", v.getCells().get(0).get("dividebasisvalue"));
        assertEquals("钢板+7", v.getCells().get(0).get("caldimensionvalue"));
        // On row 1002 the blank divide-basis cell is a single space, not an empty string.
        assertEquals(" ", v.getCells().get(1).get("dividebasisvalue"));
        assertEquals("钢板+空", v.getCells().get(1).get("caldimensionvalue"));
    }

    @Test
    public void presetFilters() {
        assertEquals(Arrays.asList(1002L), list("filter", "billno = 'RPT002'").getRows());
        // Cost account 11 together with org 1 keeps only row 1001, and the first common filter
        // column takes [11] as its default.
        ListView v = list("cus_costaccount", "11", "cus_orgId", "1");
        assertEquals(Arrays.asList(1001L), v.getRows());
        assertEquals("[11]", v.getCommonFilterColumns().get(0).getDefaultValues().toString());
        // one of the two missing: no defaults
        assertEquals(Arrays.asList(1001L, 1002L), list("cus_costaccount", "11").getRows());
    }
}
