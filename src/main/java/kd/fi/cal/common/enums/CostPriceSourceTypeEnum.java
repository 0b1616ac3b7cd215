/*
 * Lists the two ways an entry's cost price gets designated. Each constant holds a source code for
 * the comma-wrapped source list and the designated flag. The static helpers build that list and
 * the batch UPDATE that writes both columns for one entry.
 */
package kd.fi.cal.common.enums;

/**
 * 成本记录分录的成本价来源：costpricesource 记录到过的来源（多选，形如 ",E,F,"），
 * costpricedesignated 标记成本价是否人工指定（"B" 指定）
 */
public enum CostPriceSourceTypeEnum {

    /** 入库汇总核算指定 */
    CALCULATE_IN_SPECIFICATION("E", "B"),
    /** 异常成本处理（费用单据）指定 */
    EXP_BILL_SPECIFICATION("F", "B");

    private final String value;
    private final String designated;

    CostPriceSourceTypeEnum(String value, String designated) {
        this.value = value;
        this.designated = designated;
    }

    public String getValue() {
        return value;
    }

    public String getDesignated() {
        return designated;
    }

    /**
     * 在原有来源上加入新的来源（已有时不变）
     */
    public static String getCostPriceSourceValue(String oldSource, String addSource) {
        String source = oldSource == null || oldSource.isEmpty() ? "," : oldSource;
        // Matching with commas on both sides avoids false hits on partial codes. For example,
        // ",E," plus F gives ",E,F,", and adding E again returns ",E," unchanged. A null or empty
        // old source plus F gives ",F,".
        return source.contains("," + addSource + ",") ? source : source + addSource + ",";
    }

    /**
     * 更新成本记录分录成本价来源的 SQL，参数：来源、是否指定、分录 id
     */
    public static String getCostpriceSourceSql() {
        return "update t_cal_calcostrecordentry set fcostpricesource = ?, fcostpricedesignated = ? where fentryid = ?";
    }
}
