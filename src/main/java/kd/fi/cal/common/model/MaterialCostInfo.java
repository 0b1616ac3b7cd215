/*
 * Holds one material's standard unit price on one cost element and sub-element pair. It is
 * immutable once constructed.
 */
package kd.fi.cal.common.model;

import java.math.BigDecimal;

/**
 * 物料在一个核算要素、子要素上的标准单价
 */
public class MaterialCostInfo {

    private final long element;
    private final long subElement;
    private final BigDecimal standardPrice;

    public MaterialCostInfo(long element, long subElement, BigDecimal standardPrice) {
        this.element = element;
        this.subElement = subElement;
        this.standardPrice = standardPrice;
    }

    public long getElement() {
        return element;
    }

    public long getSubElement() {
        return subElement;
    }

    public BigDecimal getStandardPrice() {
        return standardPrice;
    }
}
