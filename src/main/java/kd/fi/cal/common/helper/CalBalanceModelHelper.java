/*
 * Reads the NEW_BALANCE database flag to choose the balance table and builds the dimension field
 * lists both tables share. A list starts with the cost account, then the thirteen inventory
 * dimensions in fixed order, then optional extension fields from CommonSettingHelper.
 */
package kd.fi.cal.common.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.fi.cal.common.constant.CalDbParamConstant;

/**
 * 余额表模型：新余额表 cal_bal 或老余额表 cal_balance，及余额的库存维度字段
 */
public class CalBalanceModelHelper {

    /** 库存维度（成本账簿之外），两种余额表都有 */
    private static final List<String> DIM_FIELDS = Arrays.asList("storageorgunit", "warehouse", "location", "owner",
        "ownertype", "material", "invtype", "invstatus", "lot", "assist", "project", "configuredcode", "tracknumber");

    /**
     * 是否启用新余额表（数据库参数 NEW_BALANCE）
     */
    public static boolean isNewBalance() {
        return CalDbParamServiceHelper.getBoolean(CalDbParamConstant.NEW_BALANCE);
    }

    /**
     * 库存维度字段，每次返回新的集合
     */
    public static Set<String> getDimField() {
        // Returns a HashSet copy that callers may change freely, but its iteration order is not
        // fixed.
        return new HashSet<>(DIM_FIELDS);
    }

    /**
     * 余额的维度字段：成本账簿与库存维度，withExField 时再加公共配置的扩展维度
     */
    public static List<String> getDimFieldList(boolean withExField) {
        // The order is fixed; BalanceDistinctValidatorHelper builds its dimension keys in this
        // order.
        List<String> fields = new ArrayList<>(DIM_FIELDS.size() + 1);
        fields.add("costaccount");
        fields.addAll(DIM_FIELDS);
        if (withExField) {
            fields.addAll(CommonSettingHelper.getExFieldSet());
        }
        return fields;
    }

    /**
     * 同 getDimFieldList，逗号分隔
     */
    public static String getDimFields(boolean withExField) {
        return String.join(",", getDimFieldList(withExField));
    }
}
