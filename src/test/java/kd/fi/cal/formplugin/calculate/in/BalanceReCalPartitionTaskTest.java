/*
 * Tests the partitioned balance recalculation task. It runs over cost account 3000000011 from
 * period 51, up to end material 82, with a chosen concurrency and batch size. The tests check the
 * scheduled-task row, the balance rows written for each material and the message sent to the user.
 * They also cover a stop row that ends the dispatch early. Each test starts from a fresh Driver
 * with the same inbound seed data.
 */
package kd.fi.cal.formplugin.calculate.in;

import static kd.fi.cal.formplugin.calculate.in.BalanceReCalTaskTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.host.Driver;
import kd.bos.host.Store;
import kd.fi.cal.common.helper.BalanceReCalParams;

public class BalanceReCalPartitionTaskTest {
    private Driver driver;

    @Before
    public void setUp() {
        driver = new Driver();
        driver.sqlResource("data/inbound.sql");
    }

    /** Recalculation of M01..M02 from January, in batches of batchSize materials. */
    private void run(int concurrency, int batchSize) {
        // Material 81 is the start of the range, so with end 82 the run covers both seeded
        // materials.
        run(Collections.singleton(81L), concurrency, batchSize);
    }

    /** Recalculation from the given start materials up to M02 from January. */
    private void run(Set<Long> materialFrom, int concurrency, int batchSize) {
        BalanceReCalParams p = new BalanceReCalParams();
        p.setCostAccColl(Collections.singleton(3000000011L));
        p.setPeriod(51L);
        p.setMaterialFrom(materialFrom);
        p.setMaterialTo(82L);
        p.setConcurrency(concurrency);
        p.setBatchmatsize(batchSize);
        Map<String, Object> params = new HashMap<>();
        // The partition task reads its settings as one JSON string under the key "params". The
        // single-material task in BalanceReCalTaskTest uses the key "param" instead.
        params.put("params", SerializationUtils.toJsonString(p));
        // The stop test plants a t_im_invdbparam row whose forgid equals this exact value, so the
        // two must stay equal.
        params.put("timestamp", 1700000000000L);
        driver.task(BalanceReCalPartitionTask.class.getName(), params);
    }

    @Test
    public void materialRangeIsRecalculatedBySubTasksAndTheUserIsTold() {
        run(2, 10);
        assertEquals("1|COMPLETED\n", rows("select count(*), max(fstatus) from t_sch_task"));
        // Material 81 ends with two balance rows, one per period recalculated, and 82 with one.
        assertEquals("81|2\n82|1\n", rows("select fmaterialid, count(*) from t_cal_balance group by fmaterialid order by 1"));
        assertEquals("余额重算|余额重算计算成功\n", rows("select ftitle, fcontent from t_wf_message"));
    }

    @Test
    public void onlyAnEndMaterialRecalculatesTheMaterialsUpToIt() {
        // A null start set still recalculates both 81 and 82: only the end bound is needed.
        run(null, 2, 10);
        assertEquals("81|2\n82|1\n", rows("select fmaterialid, count(*) from t_cal_balance group by fmaterialid order by 1"));
    }

    @Test
    public void aStopFlagEndsTheDispatchOnceTheConcurrencyIsReached() {
        // This row's forgid matches the run's timestamp, which is how the task sees the stop
        // request.
        Store.get().execute("insert into t_im_invdbparam (fid, forgid) values (1, 1700000000000)");
        try {
            // With concurrency 1 and batch size 1, only the first one-material batch (81) is
            // dispatched before the stop is seen. The expected error and message are both prefixed
            // with the timestamp.
            run(1, 1);
            fail();
        } catch (KDBizException e) {
            assertEquals("1700000000000:人工强行停止", e.getMessage());
        }
        assertEquals("81\n", rows("select distinct fmaterialid from t_cal_balance"));
        assertEquals("1700000000000:人工强行停止\n", rows("select fcontent from t_wf_message"));
    }
}
