/*
 * Reads accounting-system rows to link calc orgs, owners and cost accounts, and derives dates from
 * current periods. The owner and org lookups both end in getCurrentPeriodMaxBeginDate. That method
 * collects the ids of enabled cost accounts matching a filter and takes the latest begin date
 * among their current periods from PeriodHelper. The arrays returned keep query order, with
 * duplicates removed.
 */
package kd.fi.cal.common.helper;

import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 会计核算体系（bd_accountingsys）：核算组织与其业务组织（货主）的对应
 */
public class AccountingSysHelper {

    private static final String ACCOUNTING_SYS = "bd_accountingsys";
    private static final String DEFAULT_FIELDS = "id,bizorgentry.bizacctorg calorgid,bizorgentry.bizorg ownerid";

    /**
     * 核算组织所在的核算体系分录；orgIds 为 null 时取全部，selectFields 为 null 时取 id、calorgid、ownerid
     */
    public static DynamicObjectCollection getAccountingSysColls(List<Long> orgIds, String selectFields) {
        QFilter filter = orgIds == null ? null : new QFilter("bizorgentry.bizacctorg", "in", orgIds);
        // A null selectFields falls back to id, calorgid and ownerid aliases.
        return QueryServiceHelper.query(ACCOUNTING_SYS, selectFields == null ? DEFAULT_FIELDS : selectFields,
                new QFilter[]{filter});
    }

    /**
     * 成本账簿的货主：账簿核算体系中属于账簿核算组织的业务组织
     */
    public static Long[] getOwners(long costAccountId) {
        DynamicObject costAccount = QueryServiceHelper.queryOne("cal_bd_costaccount", "calorg,calsystem",
                new QFilter("id", "=", costAccountId).toArray());
        // The set drops owners listed more than once; an unknown cost account returns an empty
        // array.
        Set<Long> owners = new LinkedHashSet<>(16);
        if (costAccount != null) {
            // Both conditions apply to the same system: the account's own accounting system and
            // its calc org.
            QFilter filter = new QFilter("id", "=", costAccount.getLong("calsystem"));
            filter.and("bizorgentry.bizacctorg", "=", costAccount.getLong("calorg"));
            for (DynamicObject row : QueryServiceHelper.query(ACCOUNTING_SYS, "bizorgentry.bizorg ownerid",
                    filter.toArray())) {
                owners.add(row.getLong("ownerid"));
            }
        }
        return owners.toArray(new Long[0]);
    }

    /**
     * 其中已有成本账簿结束初始化（有启用日期）的核算组织
     */
    public static Long[] getCalOrgIds(Set<Long> calOrgIds) {
        QFilter filter = new QFilter("org", "in", calOrgIds);
        // Keeps only orgs with an enabled entry in cal_sysctrlentity; an org with several such
        // entries appears once.
        filter.and("entry.isenabled", "=", Boolean.TRUE);
        Set<Long> enabled = new LinkedHashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query("cal_sysctrlentity", "org", filter.toArray())) {
            enabled.add(row.getLong("org"));
        }
        return enabled.toArray(new Long[0]);
    }

    /**
     * 货主所在核算体系与核算组织下的可用成本账簿中，最大当前期间的开始日期；没有时为 null
     */
    public static Date getCurrentPeriodMaxDateByOwner(long ownerId) {
        QFilter costAccountFilter = null;
        for (DynamicObject row : QueryServiceHelper.query(ACCOUNTING_SYS, "id,bizorgentry.bizacctorg calorgid",
                new QFilter("bizorgentry.bizorg", "=", ownerId).toArray())) {
            // Each system the owner belongs to adds a pair of system and calc org, and the pairs
            // are OR-ed. For example, an owner in systems 1 and 2 gives (1, org A) OR (2, org B).
            QFilter one = new QFilter("calsystem", "=", row.getLong("id"));
            one.and("calorg", "=", row.getLong("calorgid"));
            costAccountFilter = costAccountFilter == null ? one : costAccountFilter.or(one);
        }
        // An owner that belongs to no system returns null without querying cost accounts.
        return costAccountFilter == null ? null : getCurrentPeriodMaxBeginDate(costAccountFilter);
    }

    /**
     * 核算组织的可用成本账簿中，最大当前期间的开始日期；没有（未结束初始化）时为 null
     */
    public static Date getCurrentPeriodMaxDateByOrg(long calOrgId) {
        return getCurrentPeriodMaxBeginDate(new QFilter("calorg", "=", calOrgId));
    }

    private static Date getCurrentPeriodMaxBeginDate(QFilter costAccountFilter) {
        Set<Long> costAccountIds = new HashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query("cal_bd_costaccount", "id",
                new QFilter[]{costAccountFilter, new QFilter("enable", "=", Boolean.TRUE)})) {
            costAccountIds.add(row.getLong("id"));
        }
        Date maxDate = null;
        for (DynamicObject period : PeriodHelper.getCurrentPeriods(costAccountIds).values()) {
            Date beginDate = period.getDate("begindate");
            // Only a strictly later begin date replaces the maximum. With no enabled accounts or
            // current periods the loop never runs, and null is returned.
            if (maxDate == null || beginDate.after(maxDate)) {
                maxDate = beginDate;
            }
        }
        return maxDate;
    }
}
