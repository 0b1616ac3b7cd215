/*
 * Computes each bill's share of the total at construction time, for both the tax-exclusive and the
 * tax-inclusive total, in the share currency. Shares are stored by the string form of each bill's
 * primary key. Totals come straight from AmtShareParams or are converted from the source currency
 * by the exchange. The getters then return the stored shares, converted to a given currency where
 * asked.
 */
package kd.fi.cal.business.sharemodel;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 金额分摊：把分摊币别的待分摊金额（不含税、含税）按各被分摊单据分摊标准字段的值占比分到单据上，
 * 尾差放在最后一张单据；分摊标准合计为 0 时平均分摊
 */
public class AmtShareModel {

    private final AmtShareParams params;
    private final BigDecimal totalStandardAmt;
    private final BigDecimal totalStandardTaxAmt;
    private final Map<String, BigDecimal> sharedAmt = new HashMap<>(16);
    private final Map<String, BigDecimal> sharedTaxAmt = new HashMap<>(16);

    public AmtShareModel(AmtShareParams params) {
        this.params = params;
        // A share-currency total that is given takes precedence over converting the source amount.
        totalStandardAmt = params.totalstandardamt != null ? params.totalstandardamt
                : params.exchange.exchangeToStandardAmt(params.totalsourceamt, params.sourcecurrency, params.bizdate);
        totalStandardTaxAmt = params.totalstandardtaxamt != null ? params.totalstandardtaxamt
                : params.exchange.exchangeToStandardAmt(params.totalsourcetaxamt, params.sourcecurrency, params.bizdate);
        // Both maps are filled here, so the getters only read them; later changes to the bills or
        // their weights do not change the stored shares.
        share(totalStandardAmt, sharedAmt);
        share(totalStandardTaxAmt, sharedTaxAmt);
    }

    private void share(BigDecimal total, Map<String, BigDecimal> result) {
        // With no bills nothing is stored and every share getter yields zero.
        int size = params.sharebills.size();
        BigDecimal totalWeight = BigDecimal.ZERO;
        for (DynamicObject bill : params.sharebills) {
            totalWeight = totalWeight.add(weight(bill));
        }
        BigDecimal rest = total;
        for (int i = 0; i < size; i++) {
            DynamicObject bill = params.sharebills.get(i);
            BigDecimal amt;
            // The last bill takes whatever is left, so the shares always add up exactly to the
            // total; for example, 100.00 over weights 1, 1, 1 gives 33.33, 33.33 and 33.34.
            if (i == size - 1) {
                amt = rest;
            } else if (totalWeight.signum() == 0) {
                // With all weights zero, each bill except the last gets total divided by size, at
                // the total's scale, HALF_UP.
                amt = total.divide(BigDecimal.valueOf(size), total.scale(), RoundingMode.HALF_UP);
            } else {
                // Example: total 90.00 with weights 2 and 1 gives the first bill 90.00 × 2 / 3 =
                // 60.00, and the last bill takes the remaining 30.00.
                amt = total.multiply(weight(bill)).divide(totalWeight, total.scale(), RoundingMode.HALF_UP);
            }
            rest = rest.subtract(amt);
            // merge adds the shares together when the same bill appears twice in the list.
            result.merge(String.valueOf(bill.getPkValue()), amt, BigDecimal::add);
        }
    }

    private BigDecimal weight(DynamicObject bill) {
        BigDecimal weight = bill.getBigDecimal(params.dividestandard);
        // A null weight counts as zero, both in the total and for the bill itself.
        return weight == null ? BigDecimal.ZERO : weight;
    }

    public boolean isInterCostAmt() {
        // Null counts as false.
        return Boolean.TRUE.equals(params.isInterCostAmt);
    }

    public BigDecimal getTotalStandardAmt() {
        return totalStandardAmt;
    }

    public BigDecimal getTotalStandardTaxAmt() {
        return totalStandardTaxAmt;
    }

    /** 单据分到的不含税金额（分摊币别） */
    public BigDecimal getSharedStandardAmt(Object billId) {
        // A bill that took no part in the share gets zero; ids are compared as strings, so Long 5
        // and "5" find the same share.
        return sharedAmt.getOrDefault(String.valueOf(billId), BigDecimal.ZERO);
    }

    /** 单据分到的含税金额（分摊币别） */
    public BigDecimal getSharedStandardTaxAmt(Object billId) {
        return sharedTaxAmt.getOrDefault(String.valueOf(billId), BigDecimal.ZERO);
    }

    /** 单据分到的不含税金额，折算为给定币别 */
    public BigDecimal getSharedBillAmt(Object billId, DynamicObject currency) {
        return params.exchange.exchangeToSourceAmt(getSharedStandardAmt(billId), currency, params.bizdate);
    }

    /** 单据分到的含税金额，折算为给定币别 */
    public BigDecimal getSharedBillTaxAmt(Object billId, DynamicObject currency) {
        return params.exchange.exchangeToSourceAmt(getSharedStandardTaxAmt(billId), currency, params.bizdate);
    }
}
