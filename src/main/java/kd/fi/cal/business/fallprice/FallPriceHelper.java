/*
 * Static helpers that turn multi-select combo values into dimension field lists, skipping blanks
 * and the placeholder item, and give the setting dimensions without the group dimensions.
 */
package kd.fi.cal.business.fallprice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 跌价准备设置的维度：设置维度 setdimension、计提维度 provdimension 都是多选下拉（",a,b,"），"x" 为占位项
 */
public class FallPriceHelper {

    private static final String PLACEHOLDER = "x";
    /** 分组维度：不在余额中，由物料、仓库的分组带出 */
    private static final List<String> GROUP_DIMS = Arrays.asList("materialgroup", "warehousegroup");

    /**
     * 多选下拉值中的维度字段，逗号分隔（不含占位项）
     */
    public static String getDropdownListStr(String mulComboValue) {
        return String.join(",", getDropdownList(mulComboValue));
    }

    /**
     * 多选下拉值中的维度字段（不含占位项），可修改的集合
     */
    public static Set<String> getDropdownList(String mulComboValue) {
        Set<String> dims = new LinkedHashSet<>(16);
        if (mulComboValue != null) {
            // Example: ",x,material,warehouse,material," gives material and warehouse; items are
            // trimmed, each is kept once in first-seen order, and a null value gives an empty set.
            for (String item : mulComboValue.split(",")) {
                if (!item.trim().isEmpty() && !PLACEHOLDER.equals(item.trim())) {
                    dims.add(item.trim());
                }
            }
        }
        return dims;
    }

    /**
     * 跌价准备设置的设置维度，去掉分组维度，可修改的列表
     */
    public static List<String> getSetDimStrsWithoutGroup(DynamicObject accsetting) {
        List<String> dims = new ArrayList<>(getDropdownList(accsetting.getString("setdimension")));
        // removeAll drops every occurrence of materialgroup and warehousegroup and keeps the rest
        // in their order.
        dims.removeAll(GROUP_DIMS);
        return dims;
    }

    /**
     * 物料分组长编码的分隔符
     */
    public static String getMatGroupDLM() {
        return ".";
    }
}
