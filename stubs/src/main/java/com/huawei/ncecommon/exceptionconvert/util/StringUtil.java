/*
 * Stand-in for the platform library com.huawei.ncecommon.exceptionconvert; it is not that library.
 * Only the members this project calls are here.
 */
package com.huawei.ncecommon.exceptionconvert.util;

/**
 * String helpers.
 */
public final class StringUtil {

    private StringUtil() {
    }

    /**
     * Whether the text is null or holds only whitespace.
     *
     * @param str the text
     * @return true when null or blank after trimming
     */
    public static boolean isTrimStrEmpty(String str) {
        return str == null || str.trim().isEmpty();
    }
}
