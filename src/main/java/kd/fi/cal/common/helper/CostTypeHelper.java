/*
 * Resolves which cost type applies to bills by matching cost account, organization and a date
 * against the cost-type-to-organization relations from ParamsHelper.getCostTypeByOrg.
 * getCostTypeByOrgAndBookDate looks at the distinct storage organizations on each bill's entries
 * and calls getCostType for each. It collects every cost type found and records one error for each
 * bill that resolves none.
 */
package kd.fi.cal.common.helper;

import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.cal.common.model.SynBillErrInfo;

/**
 * 成本类型：按成本账簿、组织（先库存组织后核算组织）与日期取已确认的成本类型组织对应关系（cal_bd_costtypeorg）
 */
public class CostTypeHelper {

    /**
     * 单据在其组织与日期下的成本类型 id。fieldNames 依次为审核日期、成本账簿、核算组织、库存组织（分录 entryentity）、
     * 计价方法、记账日期字段名；type 为 1 时按记账日期，否则按审核日期。找不到成本类型的单据按 bizbillid 记入 errMap
     */
    public static Set<Long> getCostTypeByOrgAndBookDate(DynamicObject[] bills, String[] fieldNames,
            Map<Long, SynBillErrInfo> errMap, int type) {
        Set<Long> costTypeIds = new HashSet<>(4);
        for (DynamicObject bill : bills) {
            long costAccountId = bill.getLong(fieldNames[1]);
            long calOrgId = bill.getLong(fieldNames[2]);
            // When type is 1 the bookkeeping date field at fieldNames[5] is used; any other value
            // uses the audit date at fieldNames[0].
            Date date = bill.getDate(type == 1 ? fieldNames[5] : fieldNames[0]);
            // A set, so entries that share a storage organization cause only one lookup.
            Set<Long> storageOrgIds = new HashSet<>(4);
            for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
                storageOrgIds.add(entry.getLong(fieldNames[3]));
            }
            // A bill counts as resolved when any one of its storage organizations resolves, even
            // if others do not.
            boolean found = false;
            for (Long storageOrgId : storageOrgIds) {
                long costTypeId = getCostType(costAccountId, calOrgId, storageOrgId, date);
                if (costTypeId != 0L) {
                    costTypeIds.add(costTypeId);
                    found = true;
                }
            }
            if (!found) {
                // The map is keyed by bizbillid, so two failing bills with the same business bill
                // id keep only the later error.
                errMap.put(bill.getLong("bizbillid"), new SynBillErrInfo(ResManager.loadKDString(
                        "组织在该日期没有已确认的成本类型对应关系。", "CostTypeHelper_0", "fi-cal-common")));
            }
        }
        return costTypeIds;
    }

    /**
     * 成本账簿在库存组织（没有时在核算组织）下于该日期生效的成本类型 id，没有时为 0
     */
    public static long getCostType(long costAccountId, long calOrgId, long storageOrgId, Date date) {
        Set<Long> orgIds = new HashSet<>(2);
        orgIds.add(calOrgId);
        orgIds.add(storageOrgId);
        // Relations for both organizations are loaded in one call; the map keys take the form
        // costAccountId@orgId.
        Map<String, Set<DynamicObject>> costTypes = ParamsHelper.getCostTypeByOrg(orgIds);
        // The storage organization is tried first, so its relation wins over the accounting
        // organization's; when both ids are equal the same key is simply checked twice.
        for (long orgId : new long[]{storageOrgId, calOrgId}) {
            for (DynamicObject row : costTypes.getOrDefault(costAccountId + "@" + orgId, new HashSet<>(0))) {
                // A row applies when effectdate <= date < invaliddate: effective on day 1 and
                // invalid on day 10 matches days 1 to 9 but not day 10. A null date matches
                // nothing and yields 0.
                if (date != null && !row.getDate("effectdate").after(date) && row.getDate("invaliddate").after(date)) {
                    return row.getLong("costtype.id");
                }
            }
        }
        return 0L;
    }
}
