/*
 * Fetches standard unit prices per element and sub-element from material cost info.
 * getStandardCost runs one query per request row and gets that row's cost type from
 * CostTypeHelper, using the group key, invorg and date. Each result is tagged with the row's
 * uniqueID and unioned onto one data set. getCalDimensionSet splits a comma list of dimension
 * fields for callers.
 */
package kd.fi.cal.common.helper;

import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 标准成本：成本类型下的物料成本信息（cad_matcostinfo，表头物料与核算维度、生效/失效日期，分录各要素子要素的标准单价）
 */
public class StandardCostHelper {

    private static final String MAT_COST_INFO = "cad_matcostinfo";
    private static final String SELECT = "entryentity.element element,entryentity.subelement subelement,"
            + "entryentity.standardprice standardprice";

    /**
     * 逗号分隔的核算维度字段
     */
    public static Set<String> getCalDimensionSet(String calDimensionStr) {
        Set<String> fields = new LinkedHashSet<>(8);
        // Blanks are trimmed and dropped, and repeats are removed in first-seen order, so "
        // lot,,project,lot" gives lot and project; a null string throws.
        for (String field : calDimensionStr.split(",")) {
            if (!field.trim().isEmpty()) {
                fields.add(field.trim());
            }
        }
        return fields;
    }

    /**
     * 标准单价：params 的键为“核算组织id_成本账簿id”，每行有 uniqueID、invorg（库存组织）、date、material 与核算维度值（没有为 0）。
     * 按行取其组织在该日期的成本类型下生效的物料成本信息（维度值相同或成本信息上未设该维度），结果列 uniqueID、element、
     * subelement、standardprice
     */
    public DataSet getStandardCost(Map<String, List<Map<String, Object>>> params, boolean flag) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(MAT_COST_INFO);
        // The result is seeded with the same columns plus uniqueID, so each per-row data set can
        // be unioned onto it.
        DataSet result = QueryServiceHelper.queryDataSet(getClass().getName(), MAT_COST_INFO, SELECT,
                new QFilter("id", "=", 0L).toArray(), null).addField("''", "uniqueID");
        for (Map.Entry<String, List<Map<String, Object>>> group : params.entrySet()) {
            // Keys must have the form cal org id, underscore, account id: "100_200" gives cal org
            // 100 and cost account 200.
            String[] orgAccount = group.getKey().split("_");
            for (Map<String, Object> param : group.getValue()) {
                Date date = (Date) param.get("date");
                // The cost type is chosen per row, since org and date may differ within one group;
                // the account id is passed first, then the cal org.
                QFilter filter = new QFilter("costtype", "=", CostTypeHelper.getCostType(Long.parseLong(orgAccount[1]),
                        Long.parseLong(orgAccount[0]), (Long) param.get("invorg"), date));
                // Only cost info that is in effect on the row's date matches.
                filter.and("effectdate", "<=", date);
                filter.and("expdate", ">=", date);
                for (Map.Entry<String, Object> dim : param.entrySet()) {
                    // uniqueID, invorg and date are control keys; any other key becomes a filter
                    // only if cad_matcostinfo has a property of that name, so unknown keys are
                    // ignored.
                    if (!Arrays.asList("uniqueID", "invorg", "date").contains(dim.getKey())
                            && type.findProperty(dim.getKey()) != null) {
                        // The material must match exactly, while any other dimension also matches
                        // cost info where it is 0, so cost info that leaves a dimension unset
                        // applies to every value of it.
                        filter.and(dim.getKey(), "in", "material".equals(dim.getKey())
                                ? new Object[]{dim.getValue()} : new Object[]{dim.getValue(), 0L});
                    }
                }
                // uniqueID is added as a constant text column so each price row can be traced back
                // to its request row.
                result = result.union(QueryServiceHelper.queryDataSet(getClass().getName(), MAT_COST_INFO, SELECT,
                        filter.toArray(), null).addField("'" + param.get("uniqueID") + "'", "uniqueID"));
            }
        }
        return result;
    }
}
