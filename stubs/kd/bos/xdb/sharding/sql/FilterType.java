// Stand-in for the Kingdee Cosmic platform: the compare types of a sharding hint condition.
package kd.bos.xdb.sharding.sql;

public enum FilterType {
    eq, ge, le, in_range
}
