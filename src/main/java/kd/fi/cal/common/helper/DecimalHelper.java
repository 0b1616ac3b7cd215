/*
 * Holds one null-to-zero helper so that decimal arithmetic on unset amounts or quantities does not
 * throw.
 */
package kd.fi.cal.common.helper;

import java.math.BigDecimal;

/**
 * 金额、数量工具
 */
public class DecimalHelper {

    /**
     * null 视为 0
     */
    public static BigDecimal getNotNullDecimal(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
