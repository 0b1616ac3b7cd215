/*
 * Runs the inbound summary cost calculation task on purchase receipts of material 81 and checks
 * what it writes to cost record entries, element details, balances and messages. The params helper
 * builds the task input; PARAMLIST is a JSON list of JSON-encoded rows, so the row is encoded
 * twice. The other tests cover refusals: a negative unit cost, a lock held by another running
 * operation, and a twin record that already has a voucher, each checking that no cost was written.
 */
package kd.fi.cal.formplugin.calculate.in;

import static kd.fi.cal.formplugin.calculate.in.BalanceReCalTaskTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dlock.DLock;
import kd.bos.entity.cache.AppCache;
import kd.bos.exception.KDBizException;
import kd.bos.host.Driver;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.fi.cal.common.model.CalculateInParams;

public class CalculateInCostTaskTest {
    private Driver driver;

    @Before
    public void setUp() {
        driver = new Driver();
        driver.sqlResource("data/inbound.sql");
    }

    /** Task parameters: the summary row of M01's February purchase receipts (9 at 90.01, unit 10) on page 1 of op. */
    private Map<String, Object> params(String op, String unitCost) {
        CalculateInParams row = new CalculateInParams();
        row.setGatherID("81");
        row.setBaseqty(new BigDecimal(9));
        row.setUnitMaterialCost(new BigDecimal(unitCost));
        row.setUnitActualCost(new BigDecimal(unitCost));
        row.setMaterialCost(new BigDecimal("90.01"));
        row.setActualCost(new BigDecimal("90.01"));
        QFilter filter = new QFilter("costaccount", "=", 3000000011L);
        filter.and("period", "=", 52L);
        filter.and("bizentityobject", "=", "im_purinbill");
        filter.and("entry.material", "in", Collections.singletonList(81L));
        Map<String, Object> p = new HashMap<>();
        p.put("COSTACCOUNT", 3000000011L);
        // Start and end are epoch milliseconds in the JVM's default time zone, through
        // Timestamp.valueOf.
        p.put("STARTTIME", Timestamp.valueOf("2024-02-01 00:00:00").getTime());
        p.put("ENDTIME", Timestamp.valueOf("2024-02-29 23:59:59").getTime());
        p.put("SUMTYPE", "material");
        p.put("MATIDS", Collections.singletonList(81L));
        p.put("CUROPPAGEIDTIMEKEY", op);
        p.put("PAGEINDEX", 1);
        p.put("BATCHSTR", "1/1");
        p.put("AMT_PRECISION", "2");
        p.put("PARAMLIST", JSON.toJSONString(Collections.singletonList(JSON.toJSONString(row))));
        // The filter travels serialized and selects the account, period id 52 and purchase
        // receipts of the material.
        p.put("QFILTER", filter.toSerializedString());
        p.put("ISOMINBILLTYPE", "false");
        return p;
    }

    @Test
    public void enteredUnitCostIsAppliedToTheRecordsWithTheRoundingDifferenceOnTheLargestRow() {
        driver.task(CalculateInCostTask.class.getName(), params("op1", "10"));
        // Example: 9 × 10 = 90 against a total of 90.01, so 2004 with 3 units gets 30 and the 0.01
        // difference goes to 2005 as 60.01, whose unit cost becomes 60.01 / 6 = 10.0016666667 at
        // ten places.
        assertEquals("2004|10|30|10|30|,E,|B\n2005|10.0016666667|60.01|10.0016666667|60.01|,E,|B\n",
            rows("select fentryid, funitactualcost, factualcost, funitmaterialcost, fmaterialcost, fcostpricesource, "
                + "fcostpricedesignated from t_cal_calcostrecordentry where fentryid in (2004, 2005) order by fentryid"));
        // Element details of sub element 71 carry the same costs as their entries.
        assertEquals("2004|30\n2005|60.01\n", rows("select fentryid, factualcost from t_cal_costrecord_detail "
            + "where fentryid in (2004, 2005) and fcostsubelementid = 71 order by fentryid"));
        // The balance gets one row for 202402 with the quantity and total cost taken in.
        assertEquals("202402|9|90.01\n", rows("select fperiod, fperiodinqty, fperiodinactualcost from t_cal_balance "
            + "where fmaterialid = 81"));
        assertEquals("入库汇总核算-1/1|成本账簿【华东主账簿】入库汇总核算计算成功\n", rows("select ftitle, fcontent from t_wf_message"));
    }

    @Test
    public void recordsWithoutElementDetailsArePostedOnceWithTheirCost() {
        // Without element details the entries post through entry snapshots, so the second run
        // under another operation id must not add the quantity or cost again.
        Store.get().execute("delete from t_cal_costrecord_detail where fentryid in (2004, 2005)");
        driver.task(CalculateInCostTask.class.getName(), params("op1", "10"));
        driver.task(CalculateInCostTask.class.getName(), params("op2", "10"));
        assertEquals("202402|9|90.01\n", rows("select fperiod, fperiodinqty, fperiodinactualcost from t_cal_balance "
            + "where fmaterialid = 81"));
    }

    @Test
    public void negativeUnitCostIsRefusedAndNothingIsWritten() {
        try {
            driver.task(CalculateInCostTask.class.getName(), params("op1", "-1"));
            fail();
        } catch (KDBizException e) {
            assertEquals("第1行，存在小于零的单位成本，请检查单位成本值是否输入正确。", e.getMessage());
        }
        // The sum stays 0 because the check fails the run before any entry cost is written.
        assertEquals("0\n", rows("select sum(factualcost) from t_cal_calcostrecordentry where fentryid in (2004, 2005)"));
    }

    @Test
    public void aPageOfAnotherRunningOperationOnTheAccountBlocksTheRun() throws Exception {
        // Marks op0 as the running operation of the account, with page 1 in progress.
        AppCache.get("cal").put("runningpageid3000000011", "op0");
        AppCache.get("cal").put("op0", new HashSet<>(Arrays.asList(1)));
        // locked makes the test wait until the other thread holds the lock, and done keeps the
        // lock held until the task has failed.
        CountDownLatch locked = new CountDownLatch(1);
        CountDownLatch done = new CountDownLatch(1);
        Thread other = new Thread(() -> {
            try (DLock lock = DLock.create("fi-cal-calculateincost30000000111")) {
                lock.lock();
                locked.countDown();
                done.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        other.start();
        locked.await();
        try {
            driver.task(CalculateInCostTask.class.getName(), params("op1", "10"));
            fail();
        } catch (KDBizException e) {
            assertEquals("成本账簿【华东主账簿】正在入库汇总核算，请稍后再试", e.getMessage());
        } finally {
            done.countDown();
            other.join();
            AppCache.get("cal").remove("runningpageid3000000011");
        }
        // The refusal is also reported as a message.
        assertTrue(rows("select fcontent from t_wf_message").contains("正在入库汇总核算"));
    }

    @Test
    public void theTwinRecordOfACalculatedRecordTakesItsCost() {
        // An extra incoming transfer record in period 52 with quantity 3, a fee of 6 and no cost
        // of its own.
        Store.get().execute("insert into t_cal_calcostrecord (fid, fbillno, fcalorgid, fcostaccountid, fcalbilltype, fbillstatus, "
            + "fperiodid, fbookdate, fissplitcreate, fisinitbill, fbizentityobjectid, flocalcurrencyid, fbizbillid) values "
            + "(1006, 'CR006', 1, 3000000011, 'IN', 'C', 52, '2024-02-07', '0', '0', 'im_transinbill', 7, 0)");
        Store.get().execute("insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, fbaseunitid, fbizbillentryid, "
            + "fbaseqty, funitactualcost, factualcost, fmaterialcost, ffee) values (2006, 1006, 1, 81, 91, 9004, 3, 0, 0, 0, 6)");
        driver.task(CalculateInCostTask.class.getName(), params("op1", "10"));
        // Example: 3 × 10 = 30 material cost plus the fee of 6 gives 36, and 36 / 3 = 12 per unit.
        assertEquals("2006|12|36|30\n", rows("select fentryid, funitactualcost, factualcost, fmaterialcost "
            + "from t_cal_calcostrecordentry where fentryid = 2006"));
    }

    @Test
    public void aTwinRecordWithAVoucherStopsTheUpdate() {
        // The same record, this time marked as having a voucher.
        Store.get().execute("insert into t_cal_calcostrecord (fid, fbillno, fcalorgid, fcostaccountid, fcalbilltype, fbillstatus, "
            + "fperiodid, fbookdate, fissplitcreate, fisinitbill, fbizentityobjectid, flocalcurrencyid, fbizbillid, fisvoucher) values "
            + "(1006, 'CR006', 1, 3000000011, 'IN', 'C', 52, '2024-02-07', '0', '0', 'im_transinbill', 7, 0, '1')");
        Store.get().execute("insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, fbaseunitid, fbizbillentryid, "
            + "fbaseqty, funitactualcost, factualcost, fmaterialcost) values (2006, 1006, 1, 81, 91, 9004, 3, 0, 0, 0)");
        try {
            driver.task(CalculateInCostTask.class.getName(), params("op1", "10"));
            fail();
        } catch (KDBizException e) {
            assertEquals("第1行，存在已生成凭证的成组成本记录:CR006", e.getMessage());
        }
        // Including 2004 and 2005 shows the voucher check stops the run before any cost is
        // written, even on the calculated records.
        assertEquals("0\n", rows("select sum(factualcost) from t_cal_calcostrecordentry where fentryid in (2004, 2005, 2006)"));
    }
}
