/*
 * Pushes unit costs from split source entries onto the entries created from them. It loads each
 * source entry's unit actual, material and process costs, its currency amount precision and its
 * detail unit costs by subelement. It then finds split-created entries whose ancestor is one of
 * the sources. Each child's base quantity times each unit cost, rounded half-up to that precision,
 * fills three batches of updates: entry, details and optional cost source.
 */
package kd.fi.cal.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.util.CommonUtils;

/**
 * 拆分生成的下游成本记录（issplitcreate，entry.ancestorentryid 指向原成本记录分录）按原分录的单位成本更新成本
 */
public class ChildBillCostUpdateHelper {

    private static final String ENTRY_SQL = "update t_cal_calcostrecordentry set funitactualcost = ?, factualcost = ?, "
        + "funitmaterialcost = ?, fmaterialcost = ?, funitprocesscost = ?, fprocesscost = ? where fentryid = ?";
    private static final String DETAIL_SQL = "update t_cal_costrecord_detail set funitactualcost = ?, factualcost = ? "
        + "where fentryid = ? and fcostsubelementid = ?";
    private static final String COSTSRC_SQL = "update t_cal_calcostrecordentry set fcostsrc = ? where fentryid = ?";

    /**
     * Only defaultElementIds[0] is read: it is the subelement that holds the child's detail when
     * costing is not by element.
     */
    private final Long[] defaultElementIds;
    private final boolean isCostRecordDetail;

    /**
     * @param costTypeMaterialElementMap 成本类型|物料 → 子要素与要素（下游记录沿用原分录的要素明细，不需另取）
     * @param defaultElementIds          默认材料子要素与要素：不按要素核算时下游明细记在其下
     * @param isCostRecordDetail         是否按要素核算
     */
    public ChildBillCostUpdateHelper(Map<String, Long[]> costTypeMaterialElementMap, Long[] defaultElementIds,
            boolean isCostRecordDetail) {
        this.defaultElementIds = defaultElementIds;
        this.isCostRecordDetail = isCostRecordDetail;
    }

    public void updateChildBillCost(Set<Long> splitEntryIds) {
        updateChildBillCost(splitEntryIds, null);
    }

    /**
     * @param costSrc 非空时同时记为下游分录的成本来源
     */
    public void updateChildBillCost(Set<Long> splitEntryIds, String costSrc) {
        Map<Long, DynamicObject> parents = new HashMap<>(16);
        // Keyed by source entry id; each row also carries the amount precision used for rounding
        // the child's costs.
        for (DynamicObject row : QueryServiceHelper.query("cal_costrecord", "entry.id entryid,entry.unitactualcost "
                + "unitactualcost,entry.unitmaterialcost unitmaterialcost,entry.unitprocesscost unitprocesscost,"
                + "localcurrency.amtprecision amtprecision", new QFilter("entry.id", "in", splitEntryIds).toArray())) {
            parents.put(row.getLong("entryid"), row);
        }
        Map<Long, List<DynamicObject>> parentDetails = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("cal_costrecord_detail", "entryid,costsubelement,unitactualcost",
                new QFilter("entryid", "in", splitEntryIds).toArray())) {
            parentDetails.computeIfAbsent(row.getLong("entryid"), k -> new ArrayList<>(4)).add(row);
        }
        QFilter childFilter = new QFilter("entry.ancestorentryid", "in", splitEntryIds);
        childFilter.and("issplitcreate", "=", Boolean.TRUE);
        List<Object[]> entryParams = new ArrayList<>(16);
        List<Object[]> detailParams = new ArrayList<>(16);
        List<Object[]> costSrcParams = new ArrayList<>(16);
        for (DynamicObject child : QueryServiceHelper.query("cal_costrecord",
                "entry.id entryid,entry.ancestorentryid ancestorentryid,entry.baseqty baseqty", childFilter.toArray())) {
            // Parents are looked up by the ancestor id, taken from the same id set used in the
            // child filter.
            DynamicObject parent = parents.get(child.getLong("ancestorentryid"));
            long entryId = child.getLong("entryid");
            BigDecimal qty = child.getBigDecimal("baseqty");
            int scale = parent.getInt("amtprecision");
            BigDecimal unitActual = parent.getBigDecimal("unitactualcost");
            // For example, quantity 3 and unit cost 2.345 at precision 2 give 7.035, rounded
            // half-up to 7.04.
            BigDecimal actual = qty.multiply(unitActual).setScale(scale, RoundingMode.HALF_UP);
            entryParams.add(new Object[]{unitActual, actual, parent.getBigDecimal("unitmaterialcost"),
                qty.multiply(parent.getBigDecimal("unitmaterialcost")).setScale(scale, RoundingMode.HALF_UP),
                parent.getBigDecimal("unitprocesscost"),
                qty.multiply(parent.getBigDecimal("unitprocesscost")).setScale(scale, RoundingMode.HALF_UP), entryId});
            if (isCostRecordDetail) {
                // Each source detail subelement gives one detail update on the child at the
                // source's unit cost; a source without details gives none.
                for (DynamicObject detail : parentDetails.getOrDefault(parent.getLong("entryid"), new ArrayList<>())) {
                    BigDecimal unit = detail.getBigDecimal("unitactualcost");
                    detailParams.add(new Object[]{unit, qty.multiply(unit).setScale(scale, RoundingMode.HALF_UP), entryId,
                        detail.getLong("costsubelement")});
                }
            } else {
                // Without element costing, the child's detail under the default subelement gets
                // the entry-level unit and total actual cost.
                detailParams.add(new Object[]{unitActual, actual, entryId, defaultElementIds[0]});
            }
            // A null or empty costSrc leaves fcostsrc untouched; the one-argument overload passes
            // null.
            if (costSrc != null && !costSrc.isEmpty()) {
                costSrcParams.add(new Object[]{costSrc, entryId});
            }
        }
        DB.executeBatch(CommonUtils.getCalDBRouteKey(), ENTRY_SQL, entryParams);
        // The detail UPDATE matches existing rows by entry and subelement, so a child with no such
        // detail row gets no detail change.
        DB.executeBatch(CommonUtils.getCalDBRouteKey(), DETAIL_SQL, detailParams);
        DB.executeBatch(CommonUtils.getCalDBRouteKey(), COSTSRC_SQL, costSrcParams);
    }
}
