// Stand-in for the Kingdee Cosmic platform: a hint naming the shards of a table that the statements inside it touch.
// The store is not sharded, so the hint only holds its conditions while it is open.
package kd.bos.xdb.hint;

import kd.bos.xdb.sharding.sql.FilterType;

public class ShardingHintContext implements AutoCloseable {
    private final String table;
    private final ShardingHintCondition[] conditions;

    /** A condition on the table's sharding column. */
    public static class ShardingHintCondition {
        private final String field;
        private final FilterType type;
        private final Object value;

        public ShardingHintCondition(String field, FilterType type, Object value) {
            this.field = field;
            this.type = type;
            this.value = value;
        }

        @Override
        public String toString() {
            return field + " " + type + " " + value;
        }
    }

    private ShardingHintContext(String table, ShardingHintCondition[] conditions) {
        this.table = table;
        this.conditions = conditions;
    }

    public static ShardingHintContext create(String table, ShardingHintCondition... conditions) {
        return new ShardingHintContext(table, conditions);
    }

    /** Puts the hint in force until it is closed (nothing to do for the one unsharded store). */
    public void set() {
    }

    @Override
    public void close() {
    }

    @Override
    public String toString() {
        return table + java.util.Arrays.toString(conditions);
    }
}
