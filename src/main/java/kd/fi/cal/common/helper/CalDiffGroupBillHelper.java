/*
 * Reads the IS_GROUP_DIFF database parameter as a boolean on each call; a missing parameter reads
 * as false.
 */
package kd.fi.cal.common.helper;

import kd.fi.cal.common.constant.CalDbParamConstant;

/**
 * 标准成本差异单成组：开启时差异单按成组生成差异成组单（cal_costdiffgroupbill），凭证由成组单生成
 */
public class CalDiffGroupBillHelper {

    /**
     * 是否启用差异单成组（数据库参数 IS_GROUP_DIFF）
     */
    public static boolean getIsgroupdiff() {
        return CalDbParamServiceHelper.getBoolean(CalDbParamConstant.IS_GROUP_DIFF);
    }
}
