/*
 * Converts a unit into its base unit for a material, using the numerator and denominator from
 * bd_measureunitconv.
 */
package kd.fi.cal.common.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 计量单位换算
 */
public class BillUnitAndQtytHelper {

    /**
     * 物料的计量单位到基本单位的换算率（1 计量单位 = 换算率 基本单位）：先取物料的单位换算（bd_measureunitconv），
     * 没有时取通用换算（不指定物料）；同一单位为 1
     */
    public static BigDecimal getUnitRateConv(Long materialId, Long unitId, Long baseUnitId) {
        // unitId must be non-null because equals is called on it.
        if (unitId.equals(baseUnitId)) {
            return BigDecimal.ONE;
        }
        QFilter filter = new QFilter("measureunit", "=", unitId);
        filter.and("convertunit", "=", baseUnitId);
        filter.and(new QFilter("material", "=", materialId).or("material", "=", 0L));
        DynamicObject conv = null;
        for (DynamicObject row : QueryServiceHelper.query("bd_measureunitconv", "material,numerator,denominator",
                filter.toArray())) {
            // Any material-specific row replaces a general one, so the last material-specific row
            // wins; with none, the first general row is kept.
            if (conv == null || row.getLong("material") != 0L) {
                conv = row;
            }
        }
        if (conv == null) {
            return BigDecimal.ONE;
        }
        // For example, numerator 12 and denominator 1 give 12.0000000000 at ten decimals. With no
        // conversion row the rate is 1.
        return conv.getBigDecimal("numerator").divide(conv.getBigDecimal("denominator"), 10, BigDecimal.ROUND_HALF_UP);
    }
}
