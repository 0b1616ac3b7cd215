/*
 * Builds text fragments for hand-written SQL.
 */
package kd.fi.cal.common.util;

import java.util.Set;
import java.util.StringJoiner;

/**
 * 拼接 SQL 的工具
 */
public class DBUtil {

    /**
     * 数值 id 集合拼成 in 子句的括号部分，如 "(1,2,3)"
     */
    public static String getInStringFromSet2(Set<Object> ids) {
        StringJoiner in = new StringJoiner(",", "(", ")");
        for (Object id : ids) {
            // Each id goes through Long.parseLong, so only numeric text reaches the SQL.
            // Non-numeric text throws NumberFormatException, "007" is written as 7, and an empty
            // set gives "()".
            in.add(String.valueOf(Long.parseLong(String.valueOf(id))));
        }
        return in.toString();
    }
}
