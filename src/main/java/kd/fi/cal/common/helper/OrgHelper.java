/*
 * Resolves the links between cal orgs and storage orgs through bos_org_bizrelation and finds a cal
 * org's main cost account. A cal org's storage orgs come from the rows whose toorg is that cal
 * org. The reverse lookup starts from the user's org and keeps that org if it is in the accounting
 * view; otherwise it follows the relation to the toorg values, then filters the candidates by
 * PermissionHelper's org list. The resulting cal org id can be passed straight to
 * getCostAccountByCalOrg.
 */
package kd.fi.cal.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;

/**
 * 核算组织：核算视图中的组织；库存组织通过组织委托关系（bos_org_bizrelation，委托方 fromorg → 受托方 toorg）由核算组织核算
 */
public class OrgHelper {

    private static final String RELATION = "bos_org_bizrelation";
    /**
     * Default permission item id used by the three-argument overload and passed unchanged to the
     * permission check.
     */
    private static final String PERM_VIEW = "47150e89000000ac";

    /**
     * 核算组织核算的库存组织
     */
    public static List<Long> getStorageOrgUnitByCalOrg(long calOrgId) {
        List<Long> orgIds = new ArrayList<>(16);
        for (DynamicObject row : QueryServiceHelper.query(RELATION, "fromorg",
                new QFilter("toorg", "=", calOrgId).toArray())) {
            // Repeated relation rows give repeated ids, and an org with no relations gives an
            // empty list, never null.
            orgIds.add(row.getLong("fromorg"));
        }
        return orgIds;
    }

    /**
     * 用户当前组织对应的核算组织（当前组织本身是核算组织时即为它，否则为委托其核算的核算组织），用户须有其查看权限；没有时为 null
     */
    public static Long getCalOrgByUserOrg(Long userId, Long orgId, String entityNumber) {
        return getCalOrgByUserOrg(userId, orgId, entityNumber, PERM_VIEW);
    }

    /**
     * 同上，按给定的权限项判断权限
     */
    public static Long getCalOrgByUserOrg(Long userId, Long orgId, String entityNumber, String permItemId) {
        List<Long> calOrgIds = new ArrayList<>(4);
        // An org in the accounting view is its own cal org, and its relation rows are not
        // consulted.
        if (OrgUnitServiceHelper.getAllOrg(OrgViewTypeEnum.IS_ACCOUNTING.getViewType()).contains(orgId)) {
            calOrgIds.add(orgId);
        } else {
            for (DynamicObject row : QueryServiceHelper.query(RELATION, "toorg",
                    new QFilter("fromorg", "=", orgId).toArray())) {
                calOrgIds.add(row.getLong("toorg"));
            }
        }
        // A null list means the user has permission on every org, so the first candidate is
        // accepted.
        List<Long> permOrgIds = PermissionHelper.getUserPermOrgs(userId, entityNumber, permItemId);
        // Candidates are tried in query order and the first permitted one wins; with no
        // candidates, or none permitted, the result is null.
        for (Long calOrgId : calOrgIds) {
            if (permOrgIds == null || permOrgIds.contains(calOrgId)) {
                return calOrgId;
            }
        }
        return null;
    }

    /**
     * 核算组织可用的主成本账簿（id、number、name、calorg、calpolicy、calsystem），没有时为 null
     */
    public static DynamicObject getCostAccountByCalOrg(Long calOrgId) {
        // A null id returns at once, so the possibly null result of getCalOrgByUserOrg can be
        // passed in directly.
        if (calOrgId == null) {
            return null;
        }
        QFilter filter = new QFilter("calorg", "=", calOrgId);
        // Only an account that is both the main account and enabled qualifies.
        filter.and("ismainaccount", "=", Boolean.TRUE);
        filter.and("enable", "=", Boolean.TRUE);
        return QueryServiceHelper.queryOne("cal_bd_costaccount", "id,number,name,calorg,calpolicy,calsystem",
                filter.toArray());
    }
}
