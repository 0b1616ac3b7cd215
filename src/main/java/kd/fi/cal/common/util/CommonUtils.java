/*
 * Shared helpers for cost accounting: the database route, comma trimming and a short exception
 * message.
 */
package kd.fi.cal.common.util;

import kd.bos.db.DBRoute;

/**
 * 成本核算通用工具
 */
public class CommonUtils {

    /**
     * Built once when the class loads, so every caller gets the same route instance.
     */
    private static final DBRoute CAL_ROUTE = DBRoute.of("cal");

    /**
     * 成本核算的数据库路由
     */
    public static DBRoute getCalDBRouteKey() {
        return CAL_ROUTE;
    }

    /**
     * 去掉首尾的逗号（半角或全角），如多选下拉的值 ",a,b," 得到 "a,b"；null 得到空串
     */
    public static String trimComma(String str) {
        if (str == null) {
            return "";
        }
        int begin = 0;
        int end = str.length();
        // Strips leading half-width and full-width commas; the next loop strips trailing ones.
        // Commas inside the text are kept, so ",a,,b，" gives "a,,b", and a string made only of
        // commas gives "".
        while (begin < end && isComma(str.charAt(begin))) {
            begin++;
        }
        while (end > begin && isComma(str.charAt(end - 1))) {
            end--;
        }
        return str.substring(begin, end);
    }

    private static boolean isComma(char ch) {
        return ch == ',' || ch == '，';
    }

    /**
     * 异常的简短说明：有消息时取消息，否则取异常本身的描述
     */
    public static String getLogMessage(Exception e) {
        String message = e.getMessage();
        // An empty message falls back to toString, which also gives the exception class name.
        return message == null || message.isEmpty() ? e.toString() : message;
    }
}
