/*
 * Reads cal_dbparam values by number with one query per call and derives string, boolean and
 * integer views.
 */
package kd.fi.cal.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 成本核算数据库参数：按参数名读取 cal_dbparam 中的参数值
 */
public class CalDbParamServiceHelper {

    private static final String ENTITY = "cal_dbparam";

    public static String getString(String key, String defaultValue) {
        DynamicObject param = QueryServiceHelper.queryOne(ENTITY, "value", new QFilter("number", "=", key).toArray());
        return param == null ? defaultValue : param.getString("value");
    }

    public static boolean getBoolean(String key) {
        String value = getString(key, null);
        // Only "true" in any case or "1" reads as true; a missing parameter gives false.
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }

    public static int getInteger(String key) {
        String value = getString(key, null);
        // A missing or blank value gives 0, spaces are trimmed, and non-numeric text throws
        // NumberFormatException.
        return value == null || value.trim().isEmpty() ? 0 : Integer.parseInt(value.trim());
    }
}
