package kd.fi.cal.common.constant;

/**
 * 成本核算数据库参数的参数名（参数值保存在 cal_dbparam）
 */
public class CalDbParamConstant {

    /** 调试模式：开启后列表显示“更新存货类别”等调试按钮 */
    public static final String CAL_DEBUG_MODEL = "cal_debug_model";

    /** 成本调整单等单据上的要素子分录显示方式："0" 时仅按要素核算的账簿显示 */
    public static final String BILL_SHOW_SUBELEMENTENTRY = "bill_show_subelemententry";

    /** 成本记录列表的排序方式："A" 按 id 倒序 */
    public static final String COSTRECORDLIST_ORDER_MODEL = "costrecordlist_order_model";

    /** 出库核算模式："B" 时刷新成组关系后按成本记录更新余额 */
    public static final String CALCULATEOUT_MODEL = "calculateout_model";

    /** 刷新成组关系后是否更新成本域余额 */
    public static final String UPDATE_DOMAIN_BAL = "update_domain_bal";

    /** 手工刷新成组关系时是否加独占锁 */
    public static final String HAND_GROUPBILL_SETTING = "hand_groupbill_setting";

    /** 手工重构业务凭证成组记录时的拆分天数（0 或以下不拆分） */
    public static final String HAND_BIZGROUPBILL_SPLITDAY = "hand_bizgroupbill_splitday";

    /** 是否按日更新老余额表 */
    public static final String DAILY_BAL = "daily_bal";

    /** 分录拆分后是否启用实时计算 */
    public static final String ENTRY_SPLIT_INTIME_CAL = "entry_split_intime_cal";

    /** 矩阵计算时是否写明细报告 */
    public static final String MATRIX_WRITE_DTLRPT = "matrix_write_dtlrpt";

    /** 自动修复核销时是否修复已反核销的记录 */
    public static final String REPAIRUNWRITEOFF = "repairunwriteoff";

    /** 存货类别缓存的超时秒数 */
    public static final String STOCKTYPE_CACHE_TIMEOUT = "stocktype_cache_timeout";

    /** 是否启用新余额表（cal_bal），否则为老余额表（cal_balance） */
    public static final String NEW_BALANCE = "new_balance";

    /** 凭证合并模式：开启为业务凭证合并（按业务单据重构成组记录） */
    public static final String BIZ_GROUP_MODEL = "biz_group_model";

    /** 新成组模型：成组记录按出入库核算单 id 维护，并更新业务组成本域 */
    public static final String NEW_GROUP_MODEL = "new_group_model";

    /** 标准成本差异单成组：开启后凭证由差异成组单（cal_costdiffgroupbill）生成 */
    public static final String IS_GROUP_DIFF = "is_group_diff";
}
