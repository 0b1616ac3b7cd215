/*
 * Looks up the inventory-info row of one material in one storage org and returns only the fields
 * the caller asks for.
 */
package kd.fi.cal.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 物料的业务信息
 */
public class MaterialHelper {

    /**
     * 物料在库存组织下的物料库存信息（bd_materialinventoryinfo，取 selectFields），没有时为 null
     */
    public static DynamicObject getMaterialInvInf4Org(DynamicObject material, String selectFields, long storageOrgId) {
        // The material's primary key is matched against masterid and the storage org against
        // createorg, so the caller must pass a loaded material, not null.
        QFilter filter = new QFilter("masterid", "=", material.getPkValue());
        filter.and("createorg", "=", storageOrgId);
        return QueryServiceHelper.queryOne("bd_materialinventoryinfo", selectFields, filter.toArray());
    }
}
