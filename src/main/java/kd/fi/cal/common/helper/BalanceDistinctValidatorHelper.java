/*
 * Works on old-style balance rows for a set of cost accounts, loaded in period order with the
 * dimension fields from CalBalanceModelHelper. mergeDuplicateDimensions groups rows by dimension
 * key plus start and end period. It folds each group's quantities and amounts into the group's
 * first row, saves those rows, deletes the rest and repoints their detail rows.
 * distinctValidatorReturnError groups by dimension key alone and reports ranges that overlap.
 * distinctValidator throws when any are found.
 */
package kd.fi.cal.common.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.common.util.CommonUtils;

/**
 * 老余额表（cal_balance）同一维度的重复记录：同维度同期间范围的行可合并；合并后同维度期间范围仍重叠的为重复记录
 */
public class BalanceDistinctValidatorHelper {

    private static final String BAL = "cal_balance";
    private static final String[] AMOUNT_FIELDS = {"periodbeginqty", "periodbeginactualcost", "periodinqty",
        "periodinactualcost", "periodoutqty", "periodoutactualcost", "periodendqty", "periodendactualcost"};

    private final Set<Long> costAccountIds;

    public BalanceDistinctValidatorHelper(Set<Long> costAccountIds) {
        this.costAccountIds = costAccountIds;
    }

    /**
     * 合并同一维度、同一期间范围的余额行：数量金额合计到第一行，明细改挂到第一行，其余行删除
     */
    public void mergeDuplicateDimensions() {
        Map<String, List<DynamicObject>> groups = new LinkedHashMap<>(16);
        for (DynamicObject row : loadRows()) {
            // For example, a row with period 3 and endperiod 5 gets the key "<dimension key>#3#5",
            // so only rows sharing both periods merge.
            groups.computeIfAbsent(dimKey(row) + "#" + row.getInt("period") + "#" + row.getInt("endperiod"),
                k -> new ArrayList<>(2)).add(row);
        }
        List<DynamicObject> kept = new ArrayList<>(16);
        List<Object> removed = new ArrayList<>(16);
        List<Object[]> detailParams = new ArrayList<>(16);
        for (List<DynamicObject> rows : groups.values()) {
            // A group with a single row needs no merge and is not saved.
            if (rows.size() < 2) {
                continue;
            }
            DynamicObject first = rows.get(0);
            for (DynamicObject row : rows.subList(1, rows.size())) {
                for (String field : AMOUNT_FIELDS) {
                    // Amounts accumulate on the first row in memory. For example, opening
                    // quantities 10 and 4 leave 14 on the first row before saving.
                    first.set(field, first.getBigDecimal(field).add(row.getBigDecimal(field)));
                }
                removed.add(row.getPkValue());
                // Each pair is (surviving id, removed id), feeding the detail UPDATE that moves
                // the removed row's details to the survivor.
                detailParams.add(new Object[]{first.getPkValue(), row.getPkValue()});
            }
            kept.add(first);
        }
        // Without duplicates nothing is saved, deleted or updated.
        if (removed.isEmpty()) {
            return;
        }
        // Three separate writes follow: save the summed survivors, delete the merged rows, then
        // repoint the details.
        SaveServiceHelper.save(kept.toArray(new DynamicObject[0]));
        DeleteServiceHelper.delete(BAL, new QFilter("id", "in", removed).toArray());
        DB.executeBatch(CommonUtils.getCalDBRouteKey(), "UPDATE t_cal_balance_detail SET fbalid = ? WHERE fbalid = ?",
            detailParams);
    }

    /**
     * 存在重复记录时报错
     */
    public void distinctValidator() {
        if (!distinctValidatorReturnError().isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("存在余额表同一维度重复记录，请联系研发",
                "CalSystemCtrlEditUIPlugin_26", "fi-cal-formplugin"));
        }
    }

    /**
     * 同一维度的余额行期间范围重叠的核算组织 → 成本账簿
     */
    public Map<Long, Set<Long>> distinctValidatorReturnError() {
        Map<String, List<DynamicObject>> dims = new HashMap<>(16);
        for (DynamicObject row : loadRows()) {
            dims.computeIfAbsent(dimKey(row), k -> new ArrayList<>(2)).add(row);
        }
        Map<Long, Set<Long>> errors = new HashMap<>(4);
        for (List<DynamicObject> rows : dims.values()) {
            // 行已按期间排序：后一行的期间早于前一行的截止期间即为重叠
            for (int i = 1; i < rows.size(); i++) {
                // Rows arrive sorted by period. For example, (1,3) then (2,4) overlaps because 2 <
                // 3, while (1,3) then (3,5) does not because 3 < 3 fails. Each dimension is
                // reported at most once, at its first overlap.
                if (rows.get(i).getInt("period") < rows.get(i - 1).getInt("endperiod")) {
                    DynamicObject row = rows.get(i);
                    errors.computeIfAbsent(row.getLong("calorg_id"), k -> new HashSet<>(4))
                        .add(row.getLong("costaccount_id"));
                    break;
                }
            }
        }
        return errors;
    }

    private DynamicObject[] loadRows() {
        List<String> fields = CalBalanceModelHelper.getDimFieldList(false);
        String select = "id,calorg,period,endperiod," + String.join(",", fields) + "," + String.join(",", AMOUNT_FIELDS);
        return BusinessDataServiceHelper.load(BAL, select, new QFilter("costaccount", "in", costAccountIds).toArray(),
            "period");
    }

    private static String dimKey(DynamicObject row) {
        StringBuilder key = new StringBuilder();
        for (String field : CalBalanceModelHelper.getDimFieldList(false)) {
            Object value = row.get(field);
            // Reference fields add their primary key and plain fields their value, each followed
            // by '|', so rows with equal dimensions give equal keys.
            key.append(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value).append('|');
        }
        return key.toString();
    }
}
