/*
 * Runs the balance recalculation task through an in-process driver on data reloaded from
 * data/inbound.sql before each test, and checks the rebuilt t_cal_balance rows of material 81.
 * Each test runs the task twice, so the expected rows also show that the rebuild can be repeated.
 * The rows helper turns query results into comparable text and is shared with the inbound cost
 * tests.
 */
package kd.fi.cal.formplugin.calculate.in;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.host.Driver;
import kd.bos.host.Store;
import kd.fi.cal.common.helper.BalanceReCalParams;

public class BalanceReCalTaskTest {
    /**
     * Columns of one balance row in a fixed order, rows sorted by period, for the material given
     * as the parameter.
     */
    static final String BALANCES = "select fperiod, fendperiod, fperiodbeginqty, fperiodinqty, fperiodinactualcost, "
        + "fperiodoutqty, fperiodoutactualcost, fperiodendqty, fperiodendactualcost from t_cal_balance where fmaterialid = ? "
        + "order by fperiod";
    private Driver driver;

    @Before
    public void setUp() {
        driver = new Driver();
        driver.sqlResource("data/inbound.sql");
    }

    /** Rows of a select, one a line, values joined by "|" (numbers without trailing zeros). */
    static String rows(String sql, Object... params) {
        StringBuilder sb = new StringBuilder();
        for (Map<String, Object> row : Store.get().query(sql, params)) {
            StringBuilder line = new StringBuilder();
            // Values come in the order of the row map; BigDecimals lose trailing zeros, so 10.00
            // prints as 10, and a null prints as null.
            for (Object v : row.values()) {
                line.append(line.length() == 0 ? "" : "|")
                    .append(v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : v);
            }
            sb.append(line).append('\n');
        }
        return sb.toString();
    }

    @Test
    public void balancesAreRebuiltPeriodByPeriodFromRecordsAndAdjustments() {
        // a stale balance of the recalculated range is thrown away, and the run can be repeated
        Store.get().execute("insert into t_cal_balance (fid, fcostaccountid, fperiod, fendperiod, fmaterialid, "
            + "fperiodendqty) values (1, 3000000011, 202401, 999999, 81, 99)");
        recalculateTwice();
        // Example: 202402 opens at 10 and 100, takes in 9 at 6 and out 4 at 40, and closes at 15
        // and 66; the inserted stale row with closing 99 is gone.
        assertEquals("202401|202402|0|10|100|0|0|10|100\n202402|999999|10|9|6|4|40|15|66\n", rows(BALANCES, 81));
        // Sub element 71 carries the whole cost: its closing per period matches the row totals 100
        // and 66.
        assertEquals("100|66\n", rows("select sum(case when b.fperiod = 202401 then d.fperiodendactualcost else 0 end), "
            + "sum(case when b.fperiod = 202402 then d.fperiodendactualcost else 0 end) from t_cal_balance_detail d "
            + "join t_cal_balance b on b.fid = d.fbalid where d.fcostsubelementid = 71"));
    }

    @Test
    public void recordsWithoutElementDetailsKeepTheirCostWhenRebuiltAgain() {
        // With no element details every entry posts its own cost through entry snapshots, and the
        // result must match the first test.
        Store.get().execute("delete from t_cal_costrecord_detail");
        recalculateTwice();
        assertEquals("202401|202402|0|10|100|0|0|10|100\n202402|999999|10|9|6|4|40|15|66\n", rows(BALANCES, 81));
    }

    /** Recalculates M01's balances of the account from January on, twice. */
    private void recalculateTwice() {
        BalanceReCalParams p = new BalanceReCalParams();
        p.setCostAccColl(Collections.singleton(3000000011L));
        p.setPeriod(51L);
        p.setMaterialIdSet(Collections.singleton(81L));
        Map<String, Object> params = new HashMap<>();
        params.put("param", SerializationUtils.toJsonString(p));
        driver.task(BalanceReCalTask.class.getName(), params);
        driver.task(BalanceReCalTask.class.getName(), params);
    }
}
