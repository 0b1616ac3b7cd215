package kd.fi.cal.formplugin.calculate.in;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 费用分摊算法：把一行应付单费用分摊到匹配上的成本记录分录
 */
public interface FeeShareAlgorithm {

    /**
     * 记下本次分摊的上下文
     */
    void prepareFeeShare(FeeSharePrepare feeSharePrepare, Map<String, Object> matchAndAsstAccountMap,
            FeeShareRelation feeShareRelation, List<DynamicObject> asstBills);

    /**
     * 执行一行应付单费用的分摊
     */
    void excuteFeeShare(FeeSharePrepare feeSharePrepare, Map<String, Object> matchAndAsstAccountMap,
            FeeShareRelation feeShareRelation, List<DynamicObject> asstBills);

    /**
     * 把分到的金额记到当前被分摊的成本记录分录
     *
     * @param asstshareCost 成本记录本位币的分摊金额
     * @param mainShareCost 应付单币别的分摊金额
     * @param pageShareCost 分摊币别的分摊金额
     */
    void shareCostRecord(BigDecimal asstshareCost, BigDecimal mainShareCost, BigDecimal pageShareCost,
            DynamicObject shareRecord);

    /**
     * 保存分摊结果
     */
    void updateSqlOp(FeeSharePrepare feeSharePrepare);
}
