/*
 * A parameter holder filled through setters whose package-private fields AmtShareModel reads
 * directly. The totals are shared out when the model is built, so setting amounts, bills or the
 * weight field afterwards does not change the stored shares.
 */
package kd.fi.cal.business.sharemodel;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 金额分摊参数：待分摊金额（原币金额，或直接给出的分摊币别金额）、分摊标准字段与被分摊单据
 */
public class AmtShareParams {

    String dividestandard;
    IStandardAmtExchange exchange;
    List<DynamicObject> sharebills;
    Boolean isInterCostAmt;
    Date bizdate;
    DynamicObject sourcecurrency;
    BigDecimal totalsourceamt;
    BigDecimal totalsourcetaxamt;
    BigDecimal totalstandardamt;
    BigDecimal totalstandardtaxamt;

    /** 被分摊单据上作为分摊权重的字段 */
    public void setDividestandard(String dividestandard) {
        this.dividestandard = dividestandard;
    }

    /**
     * Converts source totals into the share currency, and shares back into bill currencies.
     */
    public void setExchange(IStandardAmtExchange exchange) {
        this.exchange = exchange;
    }

    /**
     * Order matters: the last bill receives the rounding remainder.
     */
    public void setSharebills(List<DynamicObject> sharebills) {
        this.sharebills = sharebills;
    }

    /**
     * AmtShareModel treats only Boolean.TRUE as true; null counts as false.
     */
    public void setIsInterCostAmt(Boolean isInterCostAmt) {
        this.isInterCostAmt = isInterCostAmt;
    }

    /** 折算日期 */
    public void setBizdate(Date bizdate) {
        this.bizdate = bizdate;
    }

    /**
     * The currency of both source totals, used only for a total whose share-currency amount is not
     * set.
     */
    public void setSourcecurrency(DynamicObject sourcecurrency) {
        this.sourcecurrency = sourcecurrency;
    }

    /**
     * Tax-exclusive total in the source currency.
     */
    public void setTotalsourceamt(BigDecimal totalsourceamt) {
        this.totalsourceamt = totalsourceamt;
    }

    /**
     * Tax-inclusive total in the source currency, converted only when setTotalstandardtaxamt is
     * not given.
     */
    public void setTotalsourcetaxamt(BigDecimal totalsourcetaxamt) {
        this.totalsourcetaxamt = totalsourcetaxamt;
    }

    /** 已是分摊币别的待分摊金额，给出时不再折算原币金额 */
    public void setTotalstandardamt(BigDecimal totalstandardamt) {
        this.totalstandardamt = totalstandardamt;
    }

    public void setTotalstandardtaxamt(BigDecimal totalstandardtaxamt) {
        this.totalstandardtaxamt = totalstandardtaxamt;
    }
}
