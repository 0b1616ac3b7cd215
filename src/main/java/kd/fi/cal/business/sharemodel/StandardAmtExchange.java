/*
 * Converts amounts between the share currency and another currency using one exchange rate table.
 * Both directions go through exchange, which rounds to the target currency's amount precision.
 * exchange tries the direct rate first and falls back to dividing by the reverse rate.
 */
package kd.fi.cal.business.sharemodel;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 按汇率表折算：原币金额 × 原币到分摊币别的直接汇率 = 分摊币别金额（没有直接汇率时用反向汇率相除），
 * 结果按目标币别的金额精度四舍五入
 */
public class StandardAmtExchange implements IStandardAmtExchange {

    private final DynamicObject standardCurrency;
    private final Long exrateTableId;

    public StandardAmtExchange(DynamicObject standardCurrency, Long exrateTableId) {
        this.standardCurrency = standardCurrency;
        this.exrateTableId = exrateTableId;
    }

    /**
     * @param convertMode 折算方式，只有 "1"（直接汇率）
     */
    public StandardAmtExchange(DynamicObject standardCurrency, Long exrateTableId, String convertMode) {
        this(standardCurrency, exrateTableId);
    }

    @Override
    public BigDecimal exchangeToStandardAmt(BigDecimal amt, DynamicObject currency, Date date) {
        return exchange(amt, currency, standardCurrency, date);
    }

    @Override
    public BigDecimal exchangeToSourceAmt(BigDecimal standardAmt, DynamicObject currency, Date date) {
        return exchange(standardAmt, standardCurrency, currency, date);
    }

    private BigDecimal exchange(BigDecimal amt, DynamicObject from, DynamicObject to, Date date) {
        // A null amount converts to zero.
        if (amt == null) {
            return BigDecimal.ZERO;
        }
        // Without a target currency the amount keeps its own scale.
        int precision = to == null ? amt.scale() : to.getInt("amtprecision");
        // No rate is looked up when either currency is missing or both are the same; the amount is
        // only rounded, so 1.005 at precision 2 gives 1.01.
        if (from == null || to == null || from.getPkValue().equals(to.getPkValue())) {
            return amt.setScale(precision, RoundingMode.HALF_UP);
        }
        // Primary keys are cast to Long for the rate lookup.
        Long fromId = (Long) from.getPkValue();
        Long toId = (Long) to.getPkValue();
        BigDecimal rate = BaseDataServiceHelper.getExchangeRate(exrateTableId, fromId, toId, date);
        if (rate != null) {
            // Direct rate example: 100 at rate 7.1 with precision 2 gives 710.00.
            return amt.multiply(rate).setScale(precision, RoundingMode.HALF_UP);
        }
        // Without a direct rate, the reverse rate is tried and divided by; for example, 710 with
        // reverse rate 7.1 gives 100.00. A missing or zero reverse rate throws KDBizException
        // naming both currencies.
        rate = BaseDataServiceHelper.getExchangeRate(exrateTableId, toId, fromId, date);
        if (rate == null || rate.signum() == 0) {
            throw new KDBizException(MessageFormat.format(ResManager.loadKDString("汇率表中没有币别【{0}】到【{1}】的汇率",
                    "StandardAmtExchange_0", "fi-cal-business"), from.getString("name"), to.getString("name")));
        }
        return amt.divide(rate, precision, RoundingMode.HALF_UP);
    }
}
