/*
 * Collects the cal dimension fields that cal_noupdatecalfield lists for a material, from rows for
 * the given storage org and rows for org 0, and joins them into one comma-separated string.
 */
package kd.fi.cal.common.helper;

import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 物料不更新的核算维度（cal_noupdatecalfield：物料在库存组织下，或未设库存组织时在全部组织下，取标准成本时不区分的核算维度字段）
 */
public class MaterialNoUpdateFieldHelper {

    /**
     * 物料在库存组织下不区分的核算维度字段，逗号分隔；没有时为空串
     */
    public static String getNoupdateCalfieldBymateStoraId(long materialId, Long storageOrgId) {
        QFilter filter = new QFilter("material", "=", materialId);
        // 0 is included so that rows set for no specific storage org also apply alongside the
        // org's own rows.
        filter.and("storageorgunit", "in", new Object[]{storageOrgId, 0L});
        StringJoiner fields = new StringJoiner(",");
        // Each row's calfields value is appended as is: rows holding "lot" and "project,auxpty"
        // give "lot,project,auxpty", and repeated fields are not removed.
        for (DynamicObject row : QueryServiceHelper.query("cal_noupdatecalfield", "calfields", filter.toArray())) {
            fields.add(row.getString("calfields"));
        }
        return fields.toString();
    }
}
