/*
 * getCalRangeInfo loads the account's ranges and scans every entry row for a match. Failing that,
 * it calls getDefaultCalRange, which loads the ranges again. With a range found, it looks up a
 * setting for the material, then for the material's group, before falling back to the range's own
 * values.
 */
package kd.fi.cal.common.helper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.model.CalRangeInfo;

/**
 * 初始核算单分录的核算范围与计价方法：分录在成本账簿划分依据各字段上的值与核算范围（已审核、可用）某分录行相同即属于该范围，
 * 都不相同时属于没有分录行的默认范围；计价方法、核算维度取物料计价方法设置（cal_bd_accounttype）中该范围下物料、
 * 其次物料分组的设置，没有时取核算范围上的
 */
public class AccountType4InitCalBillHelper {

    /**
     * 成本账簿的默认核算范围（没有分录行的），没有时为 null
     */
    public static DynamicObject getDefaultCalRange(long costAccountId) {
        for (DynamicObject range : loadCalRanges(costAccountId)) {
            if (range.getDynamicObjectCollection("entry").isEmpty()) {
                return range;
            }
        }
        return null;
    }

    /**
     * 分录所属的核算范围、核算维度与计价方法；divBasisMap 为划分依据字段的值（另有 dividebasisStr：划分依据字段，逗号分隔）
     */
    public static CalRangeInfo getCalRangeInfo(DynamicObject costAccount, Map<String, Object> divBasisMap,
            DynamicObject material) {
        // Each call queries the ranges from the database, so a caller looping over many entries
        // repeats the load per entry.
        DynamicObject[] ranges = loadCalRanges(costAccount.getLong("id"));
        DynamicObject calRange = null;
        for (DynamicObject range : ranges) {
            for (DynamicObject rangeRow : range.getDynamicObjectCollection("entry")) {
                // The first matching row in load order wins; later matches are ignored once
                // calRange is set.
                if (calRange == null && matches(rangeRow, divBasisMap)) {
                    calRange = range;
                }
            }
        }
        if (calRange == null) {
            calRange = getDefaultCalRange(costAccount.getLong("id"));
        }
        if (calRange == null) {
            // With no matching and no default range, all three result values are null.
            return new CalRangeInfo(null, null, null);
        }
        DynamicObject setting = null;
        if (material != null) {
            QFilter filter = new QFilter("calrange", "=", calRange.getPkValue());
            DynamicObject materialSetting = QueryServiceHelper.queryOne("cal_bd_accounttype",
                    "entry.accounttype accounttype,entry.caldimension caldimension",
                    new QFilter[]{filter, new QFilter("entry.material", "=", material.getPkValue())});
            long groupId = material.getLong("group.id");
            // The group lookup runs only when no material setting exists and the material has a
            // group. For example, a null material setting with group id 0 leaves setting null, so
            // the range's own values are used.
            setting = materialSetting != null || groupId == 0L ? materialSetting : QueryServiceHelper.queryOne("cal_bd_accounttype",
                    "entry.accounttype accounttype,entry.caldimension caldimension",
                    new QFilter[]{filter, new QFilter("entry.materialgroup", "=", groupId)});
        }
        if (setting == null) {
            return new CalRangeInfo(calRange, calRange.getDynamicObject("caldimension"), calRange.getString("accounttype"));
        }
        return new CalRangeInfo(calRange, setting.getLong("caldimension"), setting.getString("accounttype"));
    }

    private static boolean matches(DynamicObject rangeRow, Map<String, Object> divBasisMap) {
        // A field the range row lacks is not compared, and an empty division basis makes every row
        // match.
        for (String field : ((String) divBasisMap.get("dividebasisStr")).split(",")) {
            if (!field.isEmpty() && rangeRow.containsProperty(field)
                    && idOf(rangeRow.get(field)) != idOf(divBasisMap.get(field))) {
                return false;
            }
        }
        return true;
    }

    private static long idOf(Object value) {
        // Both sides reduce to a long id: a DynamicObject gives its primary key and null gives 0,
        // so a value unset on both sides counts as equal.
        Object id = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
        return id == null ? 0L : ((Number) id).longValue();
    }

    private static DynamicObject[] loadCalRanges(long costAccountId) {
        QFilter filter = new QFilter("costaccount", "=", costAccountId);
        filter.and("status", "=", "C");
        filter.and("enable", "=", Boolean.TRUE);
        return BusinessDataServiceHelper.load("cal_bd_calrange", "id,accounttype,caldimension,entry", filter.toArray());
    }
}
