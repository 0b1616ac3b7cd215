/*
 * Runs DomainReCalTask, which writes calculation ranges (fcalrangeid) onto the entry rows of cost
 * records, initial bills and cost adjustment bills. The tests check those ranges and the batch
 * message kept in MulTaskCache. setUp stores an op time for "page1", builds the cache from that op
 * time and registers batch B1. run passes the same op time and batch to the task, so its progress
 * lands where the tests read it.
 */
package kd.fi.cal.formplugin.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.host.Driver;
import kd.bos.host.Store;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;

public class DomainReCalTaskTest {
    private Driver driver;
    private MulTaskCache cache;

    @Before
    public void setUp() {
        driver = new Driver();
        driver.sqlResource("data/datacheck.sql");
        cache = new MulTaskCache();
        cache.setPageOpTime("page1");
        // The cache kept for the tests is the one built from the op time stored for page1, the
        // same value run sends as CUROPTIME.
        cache = new MulTaskCache(cache.getPageOpTime("page1"));
        cache.addBatch(Collections.singletonList("B1"));
    }

    /**
     * Builds one cal_billdomain_recal object for cost account 11 and serializes it into
     * DOMAINRECALDYCSTR. The January 2024 bounds are sent as epoch milliseconds. A null lot, bill
     * or filter leaves that restriction unset; the first test shows that all bills of the month
     * are then matched.
     */
    private void run(boolean matchAll, String lot, String bill, String filter) {
        MainEntityType type = EntityMetadataCache.getDataEntityType("cal_billdomain_recal");
        DynamicObject recal = new DynamicObject(type);
        recal.getDynamicObjectCollection("costaccounts").addNew().set("fbasedataid", 11L);
        recal.set("lot", lot);
        recal.set("bill_id", bill);
        recal.set("filter_tag", filter);
        recal.set("updatebatch", 1);
        recal.set("ismatchrangedimacct", matchAll);
        Map<String, Object> params = new HashMap<>();
        params.put("BATCHSTR", "B1");
        params.put("CUROPTIME", cache.getPageOpTime("page1"));
        params.put("CURSTARTDATE", java.sql.Timestamp.valueOf("2024-01-01 00:00:00").getTime());
        params.put("CURENDATE", java.sql.Timestamp.valueOf("2024-01-31 23:59:59").getTime());
        params.put("DOMAINRECALDYCSTR", DynamicObjectSerializeUtil.serialize(new Object[] {recal}, type));
        driver.task("kd.fi.cal.formplugin.domain.DomainReCalTask", params);
    }

    @Test
    public void rangesOfTheMonthsBillsAreMatchedByWarehouse() {
        run(true, null, null, null);
        // With matching on, entry 1101 gets range 911, entries 1102 and 1211 get 912, and 1311
        // stays 0. The message counts 3 entries at 100%, and the batch list is emptied.
        assertEquals("[{fentryid=1101, fcalrangeid=911}, {fentryid=1102, fcalrangeid=912}, {fentryid=1211, fcalrangeid=912}, "
            + "{fentryid=1311, fcalrangeid=0}]", ranges());
        String msg = cache.getAndRemoveBatchMsg();
        assertTrue(msg, msg.endsWith("-B1-sucess-entryCount[3]-100%\r\n"));
        assertEquals(0, cache.getBatchListStr().size());
    }

    @Test
    public void withoutMatchingOnlyBlankRangesOfTheLotAreFilled() {
        // With matching off and the lots given as "L1 L2", one entry is filled: 1102 takes 911
        // while 1211 stays 0.
        run(false, "L1 L2", null, null);
        assertEquals("[{fentryid=1101, fcalrangeid=911}, {fentryid=1102, fcalrangeid=911}, {fentryid=1211, fcalrangeid=0}, "
            + "{fentryid=1311, fcalrangeid=0}]", ranges());
        assertTrue(cache.getAndRemoveBatchMsg().contains("entryCount[1]"));
    }

    @Test
    public void aChosenBillIsRecalculatedWhereItsFilterHolds() {
        // Filter template whose %s is the compare type. "<>" on CR-001 leaves nothing to
        // recalculate (0 entries). "=" updates only entries 1101 and 1102, so 1211 stays 0 here,
        // where it got 912 in the first test.
        String filter = "{\"filterRow\": [{\"fieldName\": \"billno\", \"compareType\": \"%s\", \"value\": [{\"value\": \"CR-001\"}]}]}";
        run(true, null, "cal_costrecord_subentity", String.format(filter, "<>"));
        assertTrue(cache.getBatchMsg("B1").endsWith("entryCount[0]"));
        run(true, null, "cal_costrecord_subentity", String.format(filter, "="));
        assertEquals("[{fentryid=1101, fcalrangeid=911}, {fentryid=1102, fcalrangeid=912}, {fentryid=1211, fcalrangeid=0}, "
            + "{fentryid=1311, fcalrangeid=0}]", ranges());
        assertTrue(cache.getBatchMsg("B1").endsWith("entryCount[2]"));
    }

    /**
     * Collects fentryid and fcalrangeid from all three entry tables into one list ordered by
     * fentryid.
     */
    private String ranges() {
        return Store.get().query("select fentryid, fcalrangeid from t_cal_calcostrecordentry union all select fentryid, fcalrangeid"
            + " from t_cal_initbillentry union all select fentryid, fcalrangeid from t_cal_costadjustbillentry order by fentryid").toString();
    }
}
