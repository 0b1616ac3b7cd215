/*
 * Builds a filter on status C that multi-select basic-data lookups can reuse.
 */
package kd.fi.cal.common.helper;

import kd.bos.orm.query.QFilter;

/**
 * 基础资料多选（过滤 F7）
 */
public class MulSelectBasisHelper {

    /**
     * 只取已审核的基础资料
     */
    public static QFilter auditFilter() {
        return new QFilter("status", "=", "C");
    }
}
