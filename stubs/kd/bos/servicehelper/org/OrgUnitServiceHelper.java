// Stand-in for the Kingdee Cosmic platform: the org structure, answered from the store. Each row of
// bos_org_structure (t_org_structure: fview, forgid, fparentid) places an org in a view (OrgViewTypeEnum) under
// its parent org (0 at the top).
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Meta;
import kd.bos.host.Orm;
import kd.bos.orm.query.QFilter;

public class OrgUnitServiceHelper {
    /** The orgs of a view. */
    public static List<Long> getAllOrg(String viewType) {
        return orgs(new QFilter("view", "=", viewType));
    }

    /** The orgs below the org in the target view (all levels), with the org itself when asked and in that view. */
    public static List<Long> getAllToOrg(String fromViewType, String toViewType, Long orgId, boolean includeSelf) {
        List<Long> result = new ArrayList<>();
        if (includeSelf && !orgs(new QFilter("view", "=", toViewType).and(new QFilter("org", "=", orgId))).isEmpty()) {
            result.add(orgId);
        }
        List<Long> level = Collections.singletonList(orgId);
        while (!level.isEmpty()) {
            level = orgs(new QFilter("view", "=", toViewType).and(new QFilter("parent", "in", level)));
            level.removeAll(result);
            level.remove(orgId);
            result.addAll(level);
        }
        return result;
    }

    private static List<Long> orgs(QFilter f) {
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject row : Orm.query(Meta.type("bos_org_structure"), "org", f.toArray(), "org", -1)) {
            if (!orgs.contains(row.getLong("org"))) {
                orgs.add(row.getLong("org"));
            }
        }
        return orgs;
    }
}
