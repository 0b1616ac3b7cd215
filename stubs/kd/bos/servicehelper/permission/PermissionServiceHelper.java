// Stand-in for the Kingdee Cosmic platform: permissions, answered from the store. A user marked administrator
// (bos_user.isadmin) has every permission in all orgs. Otherwise each row of perm_userorgperm (t_perm_userorgperm)
// grants a user one org for an application (app id, e.g. /KIUHEXROK3D), a business object and a permission item;
// a blank app, entity or permitem stands for all of them.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Meta;
import kd.bos.host.Orm;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;

public class PermissionServiceHelper {
    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNum, String permItemId) {
        return isAdmin(userId) ? new HasPermOrgResult(true, new ArrayList<>())
            : new HasPermOrgResult(false, permOrgs(grants(userId, appId, entityNum, permItemId)));
    }

    /** 1 when the user has the permission item in the org, else 0 (dimType: the dimension, here always orgs). */
    public static int checkPermission(long userId, String dimType, long orgId, String appId, String entityNum, String permItemId) {
        QFilter f = grants(userId, appId, entityNum, permItemId).and(new QFilter("org", "=", orgId));
        return isAdmin(userId) || !Orm.ids(Meta.type("perm_userorgperm"), f.toArray(), null, 1).isEmpty() ? 1 : 0;
    }

    /** Whether the user has the permission item in any org. */
    public static boolean checkPermission(long userId, String appId, String entityNum, String permItemId) {
        return isAdmin(userId) || !Orm.ids(Meta.type("perm_userorgperm"), grants(userId, appId, entityNum, permItemId).toArray(), null, 1).isEmpty();
    }

    /** Whether the user may use the application at all. */
    public static boolean checkUserBizApp(long userId, String appId) {
        return checkPermission(userId, appId, null, null);
    }

    private static boolean isAdmin(long userId) {
        DynamicObject user = Orm.load(Meta.type("bos_user"), userId);
        return user != null && user.getBoolean("isadmin");
    }

    private static QFilter grants(long userId, String appId, String entityNum, String permItemId) {
        QFilter f = new QFilter("user", "=", userId);
        f.and(matches("app", appId)).and(matches("entity", entityNum)).and(matches("permitem", permItemId));
        return f;
    }

    private static QFilter matches(String field, String value) {
        return value == null ? null : QFilter.isNull(field).or(field, "=", value);
    }

    private static List<Long> permOrgs(QFilter f) {
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject row : Orm.query(Meta.type("perm_userorgperm"), "org", f.toArray(), "org", -1)) {
            if (!orgs.contains(row.getLong("org"))) {
                orgs.add(row.getLong("org"));
            }
        }
        return orgs;
    }
}
