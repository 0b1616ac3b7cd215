/*
 * Builds the balance dimension field names as a new mutable set from
 * CalBalanceModelHelper.getDimFieldList(false).
 */
package kd.fi.cal.business.balance;

import java.util.HashSet;
import java.util.Set;

import kd.fi.cal.common.helper.CalBalanceModelHelper;

/**
 * 存货余额（cal_balance）的维度字段解析
 */
public class BalanceDimFieldParser {

    /**
     * 余额的维度字段：成本账簿与库存维度，返回新的集合，调用方可再添加
     */
    public Set<String> getDimFields() {
        return new HashSet<>(CalBalanceModelHelper.getDimFieldList(false));
    }
}
