// Stand-in for the Kingdee Cosmic platform: application parameters, read from the store. An application's
// parameter form is the metadata file of kind "param" whose "app" is the application's number (e.g. "cal"); its
// table holds one row per org ("org" field; also per account book when the form has an "acctbook" field), and
// each field is a parameter, answered with the field's type (a base-data field gives the object). An org without
// a row gets the fields' defaults.
package kd.bos.servicehelper.parameter;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.host.Meta;
import kd.bos.host.Orm;
import kd.bos.orm.query.QFilter;

public class SystemParamServiceHelper {
    /** The parameter of the application (its inner id) for the org (viewType: the org's view, one store here). */
    public static Object getAppParameter(String appId, String viewType, Long orgId, Long acctBookId, String name) {
        MainEntityType t = form(appId);
        QFilter f = new QFilter("org", "=", orgId);
        if (t.getProperty("acctbook") != null) {
            f.and(new QFilter("acctbook", "=", acctBookId));
        }
        List<Object> ids = Orm.ids(t, f.toArray(), null, 1);
        DynamicObject row = ids.isEmpty() ? null : Orm.load(t, ids.get(0));
        return (row == null ? new DynamicObject(t) : row).get(name);
    }

    private static MainEntityType form(String appId) {
        for (String number : Meta.numbers()) {
            Meta.Form form = Meta.form(number);
            String app = form.raw.getString("app");
            if ("param".equals(form.kind) && app != null && (app.equals(appId) || AppMetadataCache.getAppInfo(app).getId().equals(appId))) {
                return form.type;
            }
        }
        throw new IllegalArgumentException("应用没有参数表单: " + appId);
    }
}
