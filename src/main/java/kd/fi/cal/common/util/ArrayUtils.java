/*
 * Provides a generic helper that joins several arrays into one.
 */
package kd.fi.cal.common.util;

import java.util.Arrays;

/**
 * 数组工具
 */
public class ArrayUtils {

    /**
     * 依次拼接多个数组，结果数组的类型与第一个数组相同
     */
    @SafeVarargs
    public static <T> T[] concatAll(T[] first, T[]... rest) {
        int length = first.length;
        for (T[] array : rest) {
            length += array.length;
        }
        // copyOf sizes the result and copies first into it, so the result takes first's runtime
        // element type. An element from a later array that does not fit that type makes arraycopy
        // throw ArrayStoreException.
        T[] result = Arrays.copyOf(first, length);
        int offset = first.length;
        for (T[] array : rest) {
            System.arraycopy(array, 0, result, offset, array.length);
            offset += array.length;
        }
        return result;
    }
}
