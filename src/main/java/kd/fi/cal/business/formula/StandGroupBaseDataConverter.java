/*
 * Queries the detail rows of a grouping standard that belong to the given groups or to any group
 * nested under them, and returns them as a DataSet. The group entity is found through the metadata
 * of the detail entity's group field. Nested groups are matched by their long number: the parent's
 * long number, followed by the material-group delimiter, is used as a prefix.
 */
package kd.fi.cal.business.formula;

import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.fallprice.FallPriceHelper;

/**
 * 分类标准下分组的基础资料：按分组明细（如 bd_materialgroupdetail：standard、group、基础资料字段）取分组及其下级分组中的基础资料
 */
public class StandGroupBaseDataConverter {

    private final String groupDetailEntity;
    private final String baseDataField;

    public StandGroupBaseDataConverter(String groupDetailEntity, String baseDataField) {
        this.groupDetailEntity = groupDetailEntity;
        this.baseDataField = baseDataField;
    }

    /**
     * 分类标准下这些分组及其下级分组（按长编码）的明细行
     */
    public DataSet getBaseDataDs(Long standardId, Set<Long> groupIds, String selectFields) {
        // The group entity comes from the detail entity's "group" base-data property, so the
        // detail entity must declare that field as base data.
        String groupEntity = ((BasedataProp) EntityMetadataCache.getDataEntityType(groupDetailEntity).findProperty("group"))
                .getBaseEntityId();
        QFilter groupFilter = new QFilter("group", "in", groupIds);
        for (DynamicObject group : QueryServiceHelper.query(groupEntity, "longnumber",
                new QFilter("id", "in", groupIds).toArray())) {
            // Each given group adds an OR clause for rows whose group long number starts with its
            // own long number plus the delimiter, so only descendants match and sibling numbers
            // that merely share leading characters do not.
            groupFilter.or("group.longnumber", "like", group.getString("longnumber") + FallPriceHelper.getMatGroupDLM() + "%");
        }
        QFilter filter = new QFilter("standard", "=", standardId);
        // Rows whose base-data field is empty (id 0) are dropped; this filter and the group filter
        // are combined with AND.
        filter.and(baseDataField, ">", 0L);
        return QueryServiceHelper.queryDataSet(getClass().getName(), groupDetailEntity, selectFields,
                new QFilter[]{filter, groupFilter}, null);
    }
}
