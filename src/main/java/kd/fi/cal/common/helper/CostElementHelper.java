/*
 * Looks up cost elements and sub-elements by query and rewrites cost-record entry totals in the
 * database. The single-pair lookup throws when nothing is configured. The map lookups are built by
 * getRelationElements from cad_elementrelation and keyed by cost type plus expense item or
 * material. calCostRecordAllCost first sums each entry's per-element detail rows into its actual
 * cost and then derives the unit cost from that sum. The two other recalculation methods delegate
 * to it.
 */
package kd.fi.cal.common.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.util.CommonUtils;

/**
 * 成本要素（cad_elementdef）与子要素（cad_subelement）；成对的要素 id 均为 [子要素 id, 要素 id]
 */
public class CostElementHelper {

    private static final String SUB_ELEMENT = "cad_subelement";
    private static final String RELATION = "cad_elementrelation";
    /** 要素类型：材料 */
    private static final String MATERIAL_TYPE = "1";

    /**
     * Sets each entry's actual cost to the sum of its detail rows; coalesce gives an entry with no
     * detail rows 0 rather than null.
     */
    private static final String ALL_COST_SQL = "update t_cal_calcostrecordentry set factualcost = "
        + "(select coalesce(sum(d.factualcost), 0) from t_cal_costrecord_detail d "
        + "where d.fentryid = t_cal_calcostrecordentry.fentryid) where fentryid = ?";
    /**
     * Divides the already summed actual cost by base quantity and maps zero quantity to 0; for
     * example, 100 over 4 gives 25.
     */
    private static final String UNIT_COST_SQL = "update t_cal_calcostrecordentry set funitactualcost = "
        + "case when fbaseqty = 0 then 0 else factualcost / fbaseqty end where fentryid = ?";

    /**
     * 全部子要素及其要素，按要素、子要素编码排序
     */
    public static List<Long[]> getAllCostEle4InitBill() {
        List<Long[]> elements = new ArrayList<>(16);
        // No filter is applied, so disabled sub-elements are included; sorting by element number
        // and then sub-element number keeps the row order stable.
        for (DynamicObject row : QueryServiceHelper.query(SUB_ELEMENT, "id,element", null,
                "element.number,number")) {
            // The pair is stored as [sub-element id, element id], the order every caller indexes
            // by.
            elements.add(new Long[]{row.getLong("id"), row.getLong("element")});
        }
        return elements;
    }

    /**
     * 已禁用的子要素
     */
    public static Set<Long> getDisableSubElement() {
        Set<Long> ids = new HashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query(SUB_ELEMENT, "id",
                new QFilter("enable", "=", Boolean.FALSE).toArray())) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /**
     * 默认的材料子要素（材料类要素下的默认子要素）及其要素
     */
    public static Long[] getDefaultMaterialElements() {
        QFilter filter = new QFilter("element.type", "=", MATERIAL_TYPE);
        filter.and("isdefault", "=", Boolean.TRUE);
        DynamicObject row = QueryServiceHelper.queryOne(SUB_ELEMENT, "id,element", filter.toArray());
        // Callers get this business exception instead of a null pair when no default material
        // sub-element exists.
        if (row == null) {
            throw new KDBizException(ResManager.loadKDString("没有设置默认的材料子要素。",
                    "CostElementHelper_0", "fi-cal-common"));
        }
        return new Long[]{row.getLong("id"), row.getLong("element")};
    }

    /**
     * 成本类型下费用项目对应的子要素与要素，键为“成本类型id|费用项目id”
     */
    public static Map<String, Long[]> buildExitemElement(Set<Long> expenseItemIds, Set<Long> costTypeIds) {
        QFilter filter = new QFilter("expenseitem", "in", expenseItemIds);
        filter.and("costtype", "in", costTypeIds);
        return getRelationElements(filter, "expenseitem");
    }

    /**
     * 核算组织在成本类型下物料对应的子要素与要素，键为“成本类型id|物料id”；没有对应的物料不在其中
     */
    public static Map<String, Long[]> getCostElementsByMaterial(long calOrgId, Long[] costTypeIds, Long[] materialIds) {
        // Only relations created by the given accounting organization are considered.
        QFilter filter = new QFilter("createorg", "=", calOrgId);
        filter.and("material", "in", materialIds);
        filter.and("costtype", "in", costTypeIds);
        return getRelationElements(filter, "material");
    }

    /**
     * 按成本记录分录的要素明细（t_cal_costrecord_detail）重算分录的实际成本与单位实际成本
     */
    public static void calCostRecordAllCost(Long[] entryIds) {
        // One single-value parameter row per entry id; both statements reuse the same batch list.
        List<Object[]> params = new ArrayList<>(entryIds.length);
        for (Long entryId : entryIds) {
            params.add(new Object[]{entryId});
        }
        // The unit-cost statement reads factualcost, so it must run after the summing statement
        // has written it; swapping them would divide stale totals.
        DB.executeBatch(CommonUtils.getCalDBRouteKey(), ALL_COST_SQL, params);
        DB.executeBatch(CommonUtils.getCalDBRouteKey(), UNIT_COST_SQL, params);
    }

    /**
     * 同上；costRecordIds 为这些分录所在的成本记录
     */
    public static void calCostRecordAllCost(Long[] entryIds, Set<Long> costRecordIds) {
        calCostRecordAllCost(entryIds);
    }

    /**
     * 成本价来源变化（如费用分摊 source）后重算成本记录分录的实际成本与单位实际成本
     */
    public static void calCostpricesourceRecordCost(Long[] entryIds, String source) {
        calCostRecordAllCost(entryIds);
    }

    private static Map<String, Long[]> getRelationElements(QFilter filter, String keyField) {
        Map<String, Long[]> elements = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query(RELATION,
                "costtype," + keyField + ",subelement,subelement.element element", filter.toArray())) {
            // Keys look like costTypeId|keyId, for example 10|2001; a later row with the same key
            // replaces an earlier one.
            elements.put(row.getLong("costtype") + "|" + row.getLong(keyField),
                new Long[]{row.getLong("subelement"), row.getLong("element")});
        }
        return elements;
    }
}
