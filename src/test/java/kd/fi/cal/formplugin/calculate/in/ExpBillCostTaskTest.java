/*
 * Tests the abnormal-cost handling task for one submitted cost record of material 83. A corrected
 * row is sent as JSON in PARAMLIST. The test then checks that the entry and its twin receive the
 * cost and that the record is audited. It also checks that the balance is updated, that the
 * material enters the in-time costing pool and that the success message is sent.
 */
package kd.fi.cal.formplugin.calculate.in;

import static kd.fi.cal.formplugin.calculate.in.BalanceReCalTaskTest.rows;
import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.cache.AppCache;
import kd.bos.host.Driver;
import kd.bos.host.Store;
import kd.fi.cal.business.calculate.out.calintime.CalInTimeBufferPoolManager;

public class ExpBillCostTaskTest {

    @Test
    public void correctedCostIsWrittenToTheRecordAndItsTwinTheRecordIsAuditedAndQueuedForInTimeCosting() {
        Driver driver = new Driver();
        driver.sqlResource("data/inbound.sql");
        // Turning on the entry_split_intime_cal parameter is what makes the material go into the
        // in-time pool checked at the end.
        Store.get().execute("insert into t_cal_dbparam (fid, fnumber, fvalue) values (1, 'entry_split_intime_cal', 'true')");
        // The pool is cleared first so the assertion sees only what this run added.
        AppCache.get("cal").remove(CalInTimeBufferPoolManager.POOL_KEY);
        // the submitted record of M03 (2 at -1) is corrected to 6 (unit 3)
        Map<String, Object> row = new LinkedHashMap<>();
        // The row carries the ids linking the entry, its record, account and business entry, plus
        // the corrected amounts as strings.
        row.put("entryid", 5000000002L);
        row.put("costrecordid", 5000000001L);
        row.put("costaccountid", 3000000011L);
        row.put("bizentryid", 5000000003L);
        row.put("billno", "CR-AB1");
        row.put("billstatus", "B");
        row.put("bizbillid", 700);
        row.put("bizentityobject", "im_purinbill");
        row.put("material", 83);
        for (String f : new String[]{"actualcost", "materialcost"}) {
            row.put(f, "6");
        }
        for (String f : new String[]{"unitactualcost", "unitmaterialcost"}) {
            row.put(f, "3");
        }
        for (String f : new String[]{"processcost", "unitprocesscost", "fee", "resource", "manufacturecost"}) {
            row.put(f, "0");
        }
        Map<String, Object> params = new HashMap<>();
        params.put("ERRMSG", "");
        params.put("COSTACCOUNT", 3000000011L);
        params.put("CUROPPAGEIDTIMEKEY", "exp1");
        params.put("PAGEINDEX", 1);
        params.put("BATCHSTR", "1/1");
        params.put("COSTTYPEID", "0");
        params.put("ISCOSTRECORDDETAIL", "false");
        params.put("PARAMLIST", JSON.toJSONString(Collections.singletonList(row)));
        params.put("COSTYPEMATERIALMAP", "{}");
        // BILLSTATUS "C" is the status the record is moved to; the row itself arrives as "B".
        params.put("BILLSTATUS", "C");
        driver.task(ExpBillCostTask.class.getName(), params);

        // The entry gets 6 at unit 3 for its 2 units. The twin 5000000012 gets the same 6 total,
        // and its unit 1.5 implies 4 units. Both are marked with cost source D.
        assertEquals("5000000002|3|6|D\n5000000012|1.5|6|D\n", rows("select fentryid, funitactualcost, factualcost, "
            + "fcostsrc from t_cal_calcostrecordentry where fentryid in (5000000002, 5000000012) order by fentryid"));
        assertEquals("C\n", rows("select fbillstatus from t_cal_calcostrecord where fid = 5000000001"));
        assertEquals("202402|2|6\n", rows("select fperiod, fperiodinqty, fperiodinactualcost from t_cal_balance "
            + "where fmaterialid = 83"));
        // The pool holds just material 83 as an Integer set.
        assertEquals(Collections.singleton(83), AppCache.get("cal").get(CalInTimeBufferPoolManager.POOL_KEY, Set.class));
        assertEquals("异常成本处理-1/1|异常成本处理全部更新成功\n", rows("select ftitle, fcontent from t_wf_message"));
    }
}
