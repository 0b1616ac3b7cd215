/*
 * Holds the accounting range, accounting dimension and valuation method matched for one entry. The
 * constructor sets all three once, and the object only hands them back.
 */
package kd.fi.cal.common.model;

/**
 * 分录匹配到的核算范围、核算维度与计价方法
 */
public class CalRangeInfo {

    private final Object calRange;
    private final Object calDimension;
    private final String accountType;

    public CalRangeInfo(Object calRange, Object calDimension, String accountType) {
        this.calRange = calRange;
        this.calDimension = calDimension;
        this.accountType = accountType;
    }

    public Object getCalRange() {
        return calRange;
    }

    public Object getCalDimension() {
        return calDimension;
    }

    public String getAccountType() {
        return accountType;
    }
}
