// Stand-in for the Kingdee Cosmic platform: the business-flow links between bills, from the store (botp_bflink:
// source entity and bill, target entity and bill).
package kd.bos.servicehelper.botp;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Meta;
import kd.bos.host.Orm;
import kd.bos.orm.query.QFilter;

public class BFTrackerServiceHelper {
    /** The source bills of the target bills, by source entity. */
    public static Map<String, HashSet<Long>> findSourceBills(String entityNumber, Long[] billIds) {
        QFilter f = new QFilter("tentity", "=", entityNumber).and("tbillid", "in", billIds);
        Map<String, HashSet<Long>> sources = new HashMap<>();
        for (DynamicObject row : Orm.query(Meta.type("botp_bflink"), "sentity, sbillid", f.toArray(), null, -1)) {
            sources.computeIfAbsent(row.getString("sentity"), k -> new HashSet<>()).add(row.getLong("sbillid"));
        }
        return sources;
    }
}
