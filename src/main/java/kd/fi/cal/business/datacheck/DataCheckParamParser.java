/*
 * Builds a DataCheckParam from a plan's calorg and costaccount collections, taking the primary key
 * of each row's fbasedataid in row order.
 */
package kd.fi.cal.business.datacheck;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 从稽核方案（cal_datacheck_plan）取稽核范围
 */
public class DataCheckParamParser {

    public static DataCheckParam parse(DynamicObject plan) {
        return new DataCheckParam(ids(plan, "calorg"), ids(plan, "costaccount"));
    }

    private static List<Object> ids(DynamicObject plan, String field) {
        List<Object> ids = new ArrayList<>(16);
        for (DynamicObject row : plan.getDynamicObjectCollection(field)) {
            ids.add(row.getDynamicObject("fbasedataid").getPkValue());
        }
        return ids;
    }
}
