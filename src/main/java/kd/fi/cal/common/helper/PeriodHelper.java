/*
 * Resolves the accounting periods of a cost account. The start and current periods are period ids
 * kept on the entries of cal_sysctrlentity, and loadPeriod turns them into full bd_period objects
 * through the cache, mapping id 0 to null. The period type comes from the account's cal policy.
 * Neighbour and date lookups query bd_period by period type, skip adjustment periods, take the
 * first row in begin-date order and reload it as a full period. Each lookup returns null instead
 * of failing when a setting or period is absent.
 */
package kd.fi.cal.common.helper;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.util.DateUtils;

/**
 * 成本账簿的会计期间：启用期间、当前期间取自核算期间设置（cal_sysctrlentity 的分录），期间取自 bd_period
 */
public class PeriodHelper {

    private static final String SYSCTRL = "cal_sysctrlentity";
    private static final String PERIOD = "bd_period";
    /**
     * Each entry field is aliased to its bare name, so rows can be read with
     * getLong("costaccount") and so on.
     */
    private static final String DEFAULT_SYSCTRL_FIELDS =
            "entry.costaccount costaccount,entry.startperiod startperiod,entry.currentperiod currentperiod";

    /**
     * 成本账簿的当前期间（结束初始化后才有），没有时为 null
     */
    public static DynamicObject getCurrentPeriod(long costAccountId) {
        // getSysCtrlValue gives 0 when the account has no entry, and loadPeriod turns that 0 into
        // null.
        return loadPeriod(getSysCtrlValue(costAccountId, "currentperiod"));
    }

    /**
     * 成本账簿 → 当前期间；没有当前期间的账簿不在其中
     */
    public static Map<Long, DynamicObject> getCurrentPeriods(Set<Long> costAccountIds) {
        Map<Long, DynamicObject> periods = new HashMap<>(16);
        // Passing null selects the default fields, so each row carries the costaccount and
        // currentperiod ids.
        for (DynamicObject row : getSysCtrlEntity(costAccountIds.toArray(new Long[0]), null)) {
            DynamicObject period = loadPeriod(row.getLong("currentperiod"));
            if (period != null) {
                // If an account appears on several rows, the last row that has a current period
                // wins.
                periods.put(row.getLong("costaccount"), period);
            }
        }
        return periods;
    }

    /**
     * 成本账簿当前期间的结束日期，没有当前期间时为 null
     */
    public static Date getCurrentPeriodenddate(long costAccountId) {
        DynamicObject period = getCurrentPeriod(costAccountId);
        // The end date is read from the cached period object.
        return period == null ? null : period.getDate("enddate");
    }

    /**
     * 成本账簿的启用期间，没有设置时为 null
     */
    public static DynamicObject getStartPeriod(long costAccountId) {
        return loadPeriod(getSysCtrlValue(costAccountId, "startperiod"));
    }

    /**
     * 成本账簿是否已结束初始化
     */
    public static boolean isEndInit(long costAccountId) {
        // Both conditions are on entry fields, and the query only reports whether any row matches.
        return QueryServiceHelper.exists(SYSCTRL, new QFilter[]{new QFilter("entry.costaccount", "=", costAccountId),
            new QFilter("entry.isenabled", "=", Boolean.TRUE)});
    }

    /**
     * 成本账簿的核算期间设置分录（costaccount、startperiod、currentperiod、isenabled），没有时为 null
     */
    public static DynamicObject getSysCtrlEntity(long costAccountId) {
        // The whole header is loaded because the filter selects headers, not entries; the matching
        // entry row is picked out below.
        DynamicObject head = BusinessDataServiceHelper.loadSingle(SYSCTRL, null,
                new QFilter("entry.costaccount", "=", costAccountId).toArray());
        if (head == null) {
            return null;
        }
        for (DynamicObject entry : head.getDynamicObjectCollection("entry")) {
            // The first entry for the account is returned.
            if (entry.getLong("costaccount") == costAccountId) {
                return entry;
            }
        }
        return null;
    }

    /**
     * 成本账簿的核算期间设置分录行；selectFields 为空时取 costaccount、startperiod、currentperiod（均为 id）
     */
    public static DynamicObjectCollection getSysCtrlEntity(Long[] costAccountIds, String selectFields) {
        // Custom fields must use entry paths, since the values live on the entries.
        return QueryServiceHelper.query(SYSCTRL, selectFields == null ? DEFAULT_SYSCTRL_FIELDS : selectFields,
                new QFilter("entry.costaccount", "in", costAccountIds).toArray());
    }

    /**
     * 同一期间类型中紧接在该期间之后的期间（不含调整期），没有时为 null
     */
    public static DynamicObject getNextPeriod(long periodId) {
        return getAdjacentPeriod(periodId, true);
    }

    /**
     * 同一期间类型中紧接在该期间之前的期间（不含调整期），没有时为 null
     */
    public static DynamicObject getPrePeriod(long periodId) {
        return getAdjacentPeriod(periodId, false);
    }

    private static DynamicObject getAdjacentPeriod(long periodId, boolean next) {
        // Id 0 gives null before any query runs.
        DynamicObject period = loadPeriod(periodId);
        if (period == null) {
            return null;
        }
        // Neighbours are searched only among periods of the same type, and adjustment periods are
        // passed over, so an adjustment period lying between two normal periods is skipped.
        QFilter filter = new QFilter("periodtype", "=", period.getLong("periodtype"));
        filter.and("isadjustperiod", "=", Boolean.FALSE);
        if (next) {
            // Next means the earliest period that starts after this one ends; previous means the
            // latest period that ends before this one begins, which is why the sort below is
            // descending in that case.
            filter.and("begindate", ">", period.getDate("enddate"));
        } else {
            filter.and("enddate", "<", period.getDate("begindate"));
        }
        // Only one id is fetched, and it is then reloaded to return a full period object.
        DynamicObjectCollection periods = QueryServiceHelper.query(PERIOD, "id", filter.toArray(),
                next ? "begindate" : "begindate desc", 1);
        return periods.isEmpty() ? null : loadPeriod(periods.get(0).getLong("id"));
    }

    /**
     * 成本账簿（按其核算政策的期间类型）中日期所在的期间（不含调整期），没有时为 null
     */
    public static DynamicObject getPeriodByDate(Date date, Long costAccountId) {
        // An unknown account yields period type 0 from getPeriodTypeId.
        QFilter filter = new QFilter("periodtype", "=", getPeriodTypeId(costAccountId));
        filter.and("isadjustperiod", "=", Boolean.FALSE);
        filter.and("begindate", "<=", date);
        // enddate is compared with the start of the date's day, so a time of day on date does not
        // push it past a period whose enddate is that day's start.
        filter.and("enddate", ">=", DateUtils.getDayStartTime(date));
        // If periods overlap, the one that begins first is taken.
        DynamicObjectCollection periods = QueryServiceHelper.query(PERIOD, "id", filter.toArray(), "begindate", 1);
        return periods.isEmpty() ? null : loadPeriod(periods.get(0).getLong("id"));
    }

    /**
     * 成本记录（表头，含 costaccount、bookdate）的入账日期与给定日期是否在成本账簿的同一期间
     */
    public static boolean isSamePeriod(DynamicObject costRecord, Date date) {
        Long costAccountId = costRecord.getLong("costaccount");
        // Both dates are resolved against the record's own cost account.
        DynamicObject recordPeriod = getPeriodByDate(costRecord.getDate("bookdate"), costAccountId);
        DynamicObject datePeriod = getPeriodByDate(date, costAccountId);
        // Two dates that both lack a period count as different, because a null on either side
        // gives false.
        return recordPeriod != null && datePeriod != null && recordPeriod.getLong("id") == datePeriod.getLong("id");
    }

    /**
     * 成本账簿可选期间的过滤：与账簿同一期间类型、不含调整期，从启用期间到当前期间；没有账簿或启用期间时为 null
     */
    public static QFilter getCostAccountNextPeriodQf(DynamicObject costAccount) {
        if (costAccount == null) {
            return null;
        }
        long costAccountId = costAccount.getLong("id");
        // Without a start period there is no lower bound, so null is returned.
        DynamicObject startPeriod = getStartPeriod(costAccountId);
        if (startPeriod == null) {
            return null;
        }
        QFilter filter = new QFilter("periodtype", "=", getPeriodTypeId(costAccountId));
        filter.and("isadjustperiod", "=", Boolean.FALSE);
        // The range starts at the start period's begin date; with start period 1 and current
        // period 4, periods 1 to 4 pass.
        filter.and("begindate", ">=", startPeriod.getDate("begindate"));
        DynamicObject currentPeriod = getCurrentPeriod(costAccountId);
        // Until a current period is set, the upper bound is left off and every later period of the
        // type passes.
        if (currentPeriod != null) {
            filter.and("begindate", "<=", currentPeriod.getDate("begindate"));
        }
        return filter;
    }

    private static long getPeriodTypeId(long costAccountId) {
        DynamicObject costAccount = QueryServiceHelper.queryOne("cal_bd_costaccount", "calpolicy.periodtype periodtype",
                new QFilter("id", "=", costAccountId).toArray());
        // A missing account yields 0.
        return costAccount == null ? 0L : costAccount.getLong("periodtype");
    }

    private static long getSysCtrlValue(long costAccountId, String field) {
        // The entry field is aliased to its bare name so it can be read back by that name.
        DynamicObject row = QueryServiceHelper.queryOne(SYSCTRL, "entry." + field + " " + field,
                new QFilter("entry.costaccount", "=", costAccountId).toArray());
        // 0 stands for no setting and is the value loadPeriod treats as absent.
        return row == null ? 0L : row.getLong(field);
    }

    private static DynamicObject loadPeriod(long periodId) {
        // Id 0 is never loaded and maps to null; any other id is read through the platform's
        // cache.
        return periodId == 0L ? null : BusinessDataServiceHelper.loadSingleFromCache(periodId, PERIOD);
    }
}
