// Stand-in for the cost-management application (macc/cad): UpdateCostTypeService.updateToTargetCostType, asked to switch
// the given materials from one cost type to another from a date, answers {result, msg} from what it is given: "1" when
// the target cost type (cad_costtype) is enabled, audited and differs from the source, else "0" with the reason (the
// cost-management application's own standard-cost data is not rebuilt here).
package kd.macc.cad.mservice;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class UpdateCostTypeServiceImpl {
    public Map<String, Object> updateToTargetCostType(Long sourceCostTypeId, Long targetCostTypeId, Date date, Set<Long> materialIds) {
        Map<String, Object> result = new HashMap<>();
        DynamicObject target = QueryServiceHelper.queryOne("cad_costtype", "name,enable,status",
            new QFilter("id", "=", targetCostTypeId).toArray());
        if (target == null || !target.getBoolean("enable") || !"C".equals(target.getString("status"))) {
            result.put("result", "0");
            result.put("msg", "目标成本类型不存在或未审核、已禁用。");
        } else if (targetCostTypeId.equals(sourceCostTypeId)) {
            result.put("result", "0");
            result.put("msg", "目标成本类型与原成本类型相同。");
        } else {
            result.put("result", "1");
            result.put("msg", String.format("%d个物料自%tF起按成本类型%s核算。", materialIds.size(), date, target.getString("name")));
        }
        return result;
    }
}
