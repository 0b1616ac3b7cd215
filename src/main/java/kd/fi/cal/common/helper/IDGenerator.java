/*
 * Wraps DB.genLongId for one fixed table name, so callers can draw successive ids without
 * repeating the name.
 */
package kd.fi.cal.common.helper;

import kd.bos.db.DB;

/**
 * 按表生成主键
 */
public class IDGenerator {

    private final String tableName;

    public IDGenerator(String tableName) {
        this.tableName = tableName;
    }

    /**
     * 表的下一个主键
     */
    public long getId() {
        return DB.genLongId(tableName);
    }
}
