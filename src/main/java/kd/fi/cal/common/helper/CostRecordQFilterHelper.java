/*
 * Supplies entity codes of purchase and outsourcing inbound bills from a fixed static map. It also
 * supplies the bill-type ids selected in a named field of the shared cal_setting record, read
 * through CommonSettingHelper.
 */
package kd.fi.cal.common.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 成本记录查询条件：公共配置（cal_setting）中按用途配置的单据类型
 */
public class CostRecordQFilterHelper {

    /**
     * Filled once in the static block and only read after that; the outsourcing entity codes
     * appear under both keys.
     */
    private static final Map<String, String[]> BIZ_TYPES = new HashMap<>(4);

    static {
        // 采购类入库单据（与应付核销）
        BIZ_TYPES.put("purbiztype", new String[]{"im_purinbill", "im_mdc_ominbill", "im_ospurinbill"});
        // 委外入库单据
        BIZ_TYPES.put("ominbiztype", new String[]{"im_mdc_ominbill", "im_ospurinbill"});
    }

    /**
     * 某类业务单据（purbiztype 采购类、ominbiztype 委外类）的实体编码
     */
    public static String[] getBiztype(String key) {
        // clone hands out a copy, so callers cannot alter the shared array; an unknown key gives
        // an empty array.
        return BIZ_TYPES.getOrDefault(key, new String[0]).clone();
    }

    /**
     * 公共配置中某个单据类型字段（如费用类单据类型 expensebilltype）选中的单据类型 id
     */
    public static List<Long> getMatchBilltype(String settingField) {
        List<Long> billTypeIds = new ArrayList<>(16);
        DynamicObject setting = CommonSettingHelper.getSettingObj();
        if (setting != null) {
            // settingField must name a multi-select base-data collection on cal_setting; each
            // row's fbasedataid is one selected bill type id.
            for (DynamicObject row : setting.getDynamicObjectCollection(settingField)) {
                billTypeIds.add(row.getLong("fbasedataid"));
            }
        }
        return billTypeIds;
    }
}
