/*
 * Reads two flags through CalDbParamServiceHelper.getBoolean, querying cal_dbparam on every call;
 * a missing parameter reads as false.
 */
package kd.fi.cal.common.helper;

import kd.fi.cal.common.constant.CalDbParamConstant;

/**
 * 凭证合并（成组）模型，取自数据库参数
 */
public class AcctGroupModelHelper {

    /**
     * 是否为业务凭证合并模型
     */
    public static boolean isBizGroupModel() {
        return CalDbParamServiceHelper.getBoolean(CalDbParamConstant.BIZ_GROUP_MODEL);
    }

    /**
     * 是否为新成组模型（按出入库核算单维护成组记录）
     */
    public static boolean isNewGroupModel() {
        return CalDbParamServiceHelper.getBoolean(CalDbParamConstant.NEW_GROUP_MODEL);
    }
}
