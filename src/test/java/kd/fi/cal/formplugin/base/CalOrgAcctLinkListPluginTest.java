/*
 * Opens the provision-bill list on the fall-price data and checks its org and cost-account filter
 * columns. Both default to the current org 1 and its account 11. The cost-account F7 follows the
 * chosen org, whether the org is picked by search or by a filter command.
 */
package kd.fi.cal.formplugin.base;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.host.Driver;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

/** The org and cost-account linkage of the lists that extend CalOrgAcctLinkListPlugin (here the provision list). */
public class CalOrgAcctLinkListPluginTest {
    private Driver driver;
    private ListView list;

    @Before
    public void setUp() {
        driver = new Driver();
        driver.sqlResource("data/fallprice.sql");
        list = driver.list("cal_price_provbill", new HashMap<>());
    }

    @Test
    public void filtersDefaultToCurrentOrgAndItsMainAccount() {
        assertEquals(Collections.singletonList("1"), list.getCommonFilterColumns().get(0).getDefaultValues());
        assertEquals(Collections.singletonList("11"), list.getCommonFilterColumns().get(1).getDefaultValues());
        // With those defaults only bill 101 is listed.
        assertEquals(Collections.singletonList(101L), list.getRows());
    }

    @Test
    public void costAccountF7FollowsChosenOrg() {
        List<QFilter> filters = list.filterColumnF7("costaccount.name");
        assertEquals(1L, filters.get(0).getValue());

        list.search("org.name", Arrays.asList((Object) "2"));
        filters = list.filterColumnF7("costaccount.name");
        assertEquals(2L, filters.get(0).getValue());
    }

    @Test
    public void orgFilteredFromTheStartLeadsTheCostAccountF7() {
        driver.perform("filter org.name 2");
        // Org 2 lists no bills; the f7 command returns the filter text, which names calorg 2.
        assertEquals(Collections.emptyList(), list.getRows());
        assertEquals("  filters: [calorg = 2]\n", driver.perform("f7 costaccount.name"));
    }
}
