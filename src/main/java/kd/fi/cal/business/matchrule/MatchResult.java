/*
 * Holds what MatchRuleAlgorithm.matchRules produces: the map from each master object to its
 * matched assistant objects, and the entity types of the two sides.
 */
package kd.fi.cal.business.matchrule;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * 匹配结果：每个主方对象（单据或分录行）匹配上的辅方对象；主方、辅方对象的实体类型
 */
public class MatchResult {

    private final Map<DynamicObject, List<DynamicObject>> resultmap;
    /**
     * The type of the first master object, or null when there were no master objects; assttype
     * works the same way for the assistant side.
     */
    private final DynamicObjectType mastertype;
    private final DynamicObjectType assttype;

    public MatchResult(Map<DynamicObject, List<DynamicObject>> resultmap, DynamicObjectType mastertype,
            DynamicObjectType assttype) {
        this.resultmap = resultmap;
        this.mastertype = mastertype;
        this.assttype = assttype;
    }

    /**
     * 主方对象 → 匹配上的辅方对象（可修改的列表，没有匹配时为空列表）
     */
    public Map<DynamicObject, List<DynamicObject>> getResultmap() {
        // Returns the map itself, not a copy, so changes made through it are seen by every holder
        // of this result.
        return resultmap;
    }

    public DynamicObjectType getMastertype() {
        return mastertype;
    }

    public DynamicObjectType getAssttype() {
        return assttype;
    }
}
