/*
 * Lists the summary-type dropdown codes, A for detail through F for division basis, each constant
 * holding only its stored letter.
 */
package kd.fi.cal.common.enums;

/**
 * 汇总方式（sumtype 下拉值）
 */
public enum SumTypeEnum {

    /** 明细 */
    DETAILED("A"),
    /** 货主 */
    OWNER("B"),
    /** 库存组织 */
    STORAGEORG("C"),
    /** 仓库 */
    WAREHOUSE("D"),
    /** 仓位 */
    LOCATION("E"),
    /** 划分依据 */
    HUAFENYIJU("F");

    private final String value;

    SumTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
