// Stand-in for the Kingdee Cosmic platform: the kind of a data-set join.
package kd.bos.algo;

public enum JoinType {
    INNER, LEFT
}
