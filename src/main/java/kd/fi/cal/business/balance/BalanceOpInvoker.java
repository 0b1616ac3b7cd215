/*
 * Passes the given cost record ids and the configured bill status to
 * BalanceCalculator.updateNewBalance, creating a new calculator for each call.
 */
package kd.fi.cal.business.balance;

import java.util.Set;

/**
 * 按成本记录更新新余额表（cal_bal）：成本记录的成本改变后，重算其维度组的结存
 */
public class BalanceOpInvoker {

    /** 参与更新的成本记录的单据状态 */
    private String billStatus = "C";

    /**
     * Replaces the default status "C" for every later invoke call on this instance.
     */
    public void setBillStatus(String billStatus) {
        this.billStatus = billStatus;
    }

    /**
     * @param costRecordIds 成本记录（表头）id，只有单据状态为 billStatus（默认已审核）的计入余额
     * @param src           余额更新的来源
     */
    public void invokeCostRecordUpdateBalOp(Set<Long> costRecordIds, BalanceSourceEnum src) {
        new BalanceCalculator().updateNewBalance(costRecordIds, billStatus);
    }
}
