package kd.fi.cal.business.sharemodel;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 分摊币别（本位币）与其他币别之间的金额折算
 */
public interface IStandardAmtExchange {

    /**
     * 把某币别的金额按日期折算为分摊币别金额
     */
    BigDecimal exchangeToStandardAmt(BigDecimal amt, DynamicObject currency, Date date);

    /**
     * 把分摊币别金额按日期折算为某币别的金额
     */
    BigDecimal exchangeToSourceAmt(BigDecimal standardAmt, DynamicObject currency, Date date);
}
