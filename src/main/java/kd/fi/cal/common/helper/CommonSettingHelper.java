/*
 * Reads comma-separated field lists and base-data selections from the single cal_setting record,
 * which is loaded through the cache, and turns them into arrays or sets for callers. Each getter
 * fetches the record again through getSettingObj. getCols and split work together so that a
 * missing record or a blank field gives an empty string and then an empty array, never null.
 */
package kd.fi.cal.common.helper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cal.common.util.CommonUtils;

/**
 * 公共配置（cal_setting，固定的一条记录）
 */
public class CommonSettingHelper {

    /**
     * Primary key of the one cal_setting record that every getter reads.
     */
    private static final long SETTING_ID = 683799445774680063L;

    /**
     * 公共配置记录，没有时为 null
     */
    public static DynamicObject getSettingObj() {
        return BusinessDataServiceHelper.loadSingleFromCache(SETTING_ID, "cal_setting");
    }

    /**
     * 划分依据字段，逗号分隔
     */
    public static String getDivideBasisStr() {
        return getCols("dividebasiscols");
    }

    public static String[] getDivideBasis() {
        return split(getDivideBasisStr());
    }

    /**
     * 核算维度字段，逗号分隔
     */
    public static String getCalDimensionStr() {
        return getCols("caldimensioncols");
    }

    public static String[] getCalDimension() {
        return split(getCalDimensionStr());
    }

    /**
     * 扩展维度字段（汇总列扩展字段），每次返回新的集合
     */
    public static Set<String> getExFieldSet() {
        // The HashSet drops duplicate field names, so "a,b,a" gives a two-element set that the
        // caller may change freely.
        return new HashSet<>(Arrays.asList(split(getCols("costrecordextcols"))));
    }

    /**
     * 可作为暂估分摊标准的费用明细（cal_costdetail）字段
     */
    public static String[] getEstimatestandards() {
        return split(getCols("esstandards"));
    }

    /**
     * 不更新余额的业务类型 id
     */
    public static Set<Long> getNotUpdBalBizType() {
        Set<Long> bizTypeIds = new HashSet<>(16);
        DynamicObject setting = getSettingObj();
        if (setting != null) {
            for (DynamicObject row : setting.getDynamicObjectCollection("notupdbalbiztype")) {
                // Each row of the multi-select collection holds one selected business type id in
                // fbasedataid, and repeated ids collapse in the set.
                bizTypeIds.add(row.getLong("fbasedataid"));
            }
        }
        return bizTypeIds;
    }

    /**
     * 把来源对象上的扩展维度字段值带到目标对象上（两边实体都有该字段时）
     */
    public static void setExFieldValue(Set<String> exFields, MainEntityType targetType, MainEntityType sourceType,
            DynamicObject target, DynamicObject source) {
        for (String field : exFields) {
            // A field missing from either entity is skipped without error, so a configured field
            // that only one side declares is simply not copied.
            if (targetType.findProperty(field) != null && sourceType.findProperty(field) != null) {
                target.set(field, source.get(field));
            }
        }
    }

    private static String getCols(String field) {
        DynamicObject setting = getSettingObj();
        // With no setting record the result is the empty string, which split then turns into an
        // empty array.
        return setting == null ? "" : CommonUtils.trimComma(setting.getString(field));
    }

    private static String[] split(String cols) {
        // String.split would turn "" into a one-element array holding "", so the empty case is
        // handled first; otherwise "a,b" gives [a, b].
        return cols.isEmpty() ? new String[0] : cols.split(",");
    }
}
