// Stand-in for the Kingdee Cosmic platform: users, answered from the store (bos_user: t_sec_user, with its
// departments in the entry t_sec_userposition.fdptid).
package kd.bos.servicehelper.user;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Meta;
import kd.bos.host.Orm;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;

public class UserServiceHelper {
    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }

    /** The user's departments; with includeSub also the departments below them. */
    public static List<Long> getUserDepartment(long userId, boolean includeSub) {
        List<Long> depts = new ArrayList<>();
        for (DynamicObject row : Orm.query(Meta.type("bos_user"), "entryentity.dpt", new QFilter("id", "=", userId).toArray(), "entryentity.seq", -1)) {
            long dept = row.getLong("entryentity.dpt");
            if (dept != 0L && !depts.contains(dept)) {
                depts.add(dept);
            }
        }
        if (includeSub) {
            for (Long dept : new ArrayList<>(depts)) {
                for (Long sub : OrgUnitServiceHelper.getAllToOrg(OrgViewTypeEnum.IS_ADMINISTRATIVE.getViewType(),
                    OrgViewTypeEnum.IS_ADMINISTRATIVE.getViewType(), dept, false)) {
                    if (!depts.contains(sub)) {
                        depts.add(sub);
                    }
                }
            }
        }
        return depts;
    }
}
