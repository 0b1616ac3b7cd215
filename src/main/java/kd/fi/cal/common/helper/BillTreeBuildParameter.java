/*
 * Carries the main entity type, fixed at construction, and an includePKField flag that stays false
 * until set, as input for building a bill field tree.
 */
package kd.fi.cal.common.helper;

import kd.bos.entity.MainEntityType;

/**
 * 单据字段树的构建参数
 */
public class BillTreeBuildParameter {

    private final MainEntityType entityType;
    private boolean includePKField;

    public BillTreeBuildParameter(MainEntityType entityType) {
        this.entityType = entityType;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    public boolean isIncludePKField() {
        return includePKField;
    }

    public void setIncludePKField(boolean includePKField) {
        this.includePKField = includePKField;
    }
}
