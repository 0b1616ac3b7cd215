package kd.fi.cal.common.helper;

import java.util.List;
import java.util.Map;

import kd.fi.cal.common.model.CalculateInParams;

/**
 * 成本核算的二次开发扩展点：业务处理完成后回调；产品本身没有扩展实现，不做处理
 */
public class CalCustomEventCallHelper {

    /**
     * 入库汇总核算更新成本之后
     */
    public static void calRecSumEventCall(List<CalculateInParams> params, Map<String, List> detailMap, long costAccountId) {
    }

    /**
     * 异常成本处理更新成本之后
     */
    public static void calExceptionCostEventCall(Map<String, Object> taskParams) {
    }
}
