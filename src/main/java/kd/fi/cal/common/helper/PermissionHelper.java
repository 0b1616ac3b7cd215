/*
 * Answers org-level permission questions for the cal app by passing its app id to the platform
 * permission service, either as the list of permitted orgs or as a yes/no check for one org.
 */
package kd.fi.cal.common.helper;

import java.util.List;

import kd.bos.entity.AppMetadataCache;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 成本核算应用的组织权限
 */
public class PermissionHelper {

    /**
     * 用户在业务对象上拥有该权限项的组织；拥有全部组织的权限时为 null
     */
    public static List<Long> getUserPermOrgs(long userId, String entityNumber, String permItemId) {
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userId, getAppId(), entityNumber, permItemId);
        // Callers must read null as every org, as OrgHelper.getCalOrgByUserOrg does.
        return result.hasAllOrgPerm() ? null : result.getHasPermOrgs();
    }

    /**
     * 用户在组织中是否拥有业务对象的该权限项
     */
    public static boolean orgPermVerify(long userId, String entityNumber, String permItemId, long orgId) {
        // Only a result of 1 counts as permitted; any other value gives false.
        return PermissionServiceHelper.checkPermission(userId, "DIM_ORG", orgId, getAppId(), entityNumber, permItemId) == 1;
    }

    private static String getAppId() {
        return AppMetadataCache.getAppInfo("cal").getId();
    }
}
