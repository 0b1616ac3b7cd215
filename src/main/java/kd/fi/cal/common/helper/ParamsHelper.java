/*
 * Reads cost-accounting settings: org-level parameters of the cal app, a cost account's by-element
 * flag, and confirmed cost-type assignments grouped by account and org. getAppParam is the common
 * path for flags, and callers compare its result with Boolean.TRUE, so a missing parameter reads
 * as false.
 */
package kd.fi.cal.common.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.AppMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 成本核算参数：组织级应用参数与成本账簿的核算政策
 */
public class ParamsHelper {

    /**
     * 组织的成本核算应用参数
     */
    public static Object getAppParam(Long orgId, String key) {
        // The parameter is read in the accounting view under the cal app's id and comes back as a
        // plain Object, so callers must cast it or compare it.
        return SystemParamServiceHelper.getAppParameter(AppMetadataCache.getAppInfo("cal").getId(),
                OrgViewTypeEnum.IS_ACCOUNTING.getViewType(), orgId, 0L, key);
    }

    /**
     * 核算组织是否启用多工厂核算
     */
    public static boolean getMultifactoryaccountByCalOrg(Long calOrgId) {
        // Boolean.TRUE.equals turns null or any non-Boolean value into false.
        return Boolean.TRUE.equals(getAppParam(calOrgId, "multifactoryaccount"));
    }

    /**
     * 成本账簿的核算政策是否按要素核算
     */
    public static boolean getCostElementByCostAccount(long costAccountId) {
        DynamicObject costAccount = QueryServiceHelper.queryOne("cal_bd_costaccount", "calpolicy.calbycostelement",
                new QFilter("id", "=", costAccountId).toArray());
        // A missing account yields false rather than an error.
        return costAccount != null && costAccount.getBoolean("calpolicy.calbycostelement");
    }

    /**
     * 组织（核算组织或库存组织）已确认的成本类型对应关系，按“成本账簿id@组织id”分组（有库存组织时为库存组织，否则为核算组织）；
     * 每行有 costaccount、calorg、storageorgunit、costtype.id、effectdate、invaliddate
     */
    public static Map<String, Set<DynamicObject>> getCostTypeByOrg(Set<Long> orgIds) {
        // Rows are picked up whether orgIds holds cal orgs or storage orgs, and they are further
        // limited to bizstatus "1".
        QFilter filter = new QFilter("calorg", "in", orgIds).or("storageorgunit", "in", orgIds);
        filter.and("bizstatus", "=", "1");
        Map<String, Set<DynamicObject>> costTypes = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("cal_bd_costtypeorg",
                "costaccount,calorg,storageorgunit,costtype.id,effectdate,invaliddate", filter.toArray())) {
            // The key org is the storage org when it is set, else the cal org. A row with account
            // 5, storage org 0 and cal org 9 goes under "5@9", so a row found through its cal org
            // that also has a storage org is keyed by that storage org.
            long orgId = row.getLong("storageorgunit") != 0L ? row.getLong("storageorgunit") : row.getLong("calorg");
            // Rows that share a key collect in one set, and an org with no rows has no key at all.
            costTypes.computeIfAbsent(row.getLong("costaccount") + "@" + orgId, k -> new HashSet<>(4)).add(row);
        }
        return costTypes;
    }
}
