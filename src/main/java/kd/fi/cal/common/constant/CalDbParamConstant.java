package kd.fi.cal.common.constant;

/**
 * 成本核算数据库参数的参数名（参数值保存在 cal_dbparam）
 */
public class CalDbParamConstant {

    /** 调试模式：开启后列表显示“更新存货类别”等调试按钮 */
    public static final String CAL_DEBUG_MODEL = "cal_debug_model";
}
