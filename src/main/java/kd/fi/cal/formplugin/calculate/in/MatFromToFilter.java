/*
 * Builds one QFilter on a material property from a multi-select "from" value and a single "to"
 * value, either as a list of ids or as a range of material numbers.
 */
package kd.fi.cal.formplugin.calculate.in;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/**
 * 物料从/至的过滤：“物料从”多选多个时按所选物料，选一个时为编码范围的起点，“物料至”为编码范围的终点
 */
public class MatFromToFilter {

    /**
     * @param materialFrom 物料从（多选基础资料，行的 fbasedataid 为物料）
     * @param materialTo 物料至
     * @param matProp 过滤的物料属性（如 material、entryentity.material）
     * @return 物料过滤条件，都没录时为 null
     */
    public QFilter getMatFilter(DynamicObjectCollection materialFrom, DynamicObject materialTo, String matProp) {
        // Two or more selections give an in-filter on their ids and ignore materialTo entirely.
        if (materialFrom != null && materialFrom.size() > 1) {
            List<Object> ids = new ArrayList<>(materialFrom.size());
            for (DynamicObject row : materialFrom) {
                ids.add(row.getDynamicObject("fbasedataid").getPkValue());
            }
            return new QFilter(matProp, "in", ids);
        }
        QFilter filter = null;
        // One selection becomes the lower number bound; for example, from A01 to A09 gives number
        // >= A01 and number <= A09. An empty collection adds no lower bound.
        if (materialFrom != null && materialFrom.size() == 1) {
            filter = new QFilter(matProp + ".number", ">=",
                    materialFrom.get(0).getDynamicObject("fbasedataid").getString("number"));
        }
        if (materialTo != null) {
            QFilter to = new QFilter(matProp + ".number", "<=", materialTo.getString("number"));
            // With only a "to" value, the result is just the upper bound.
            filter = filter == null ? to : filter.and(to);
        }
        return filter;
    }
}
