/*
 * Returns the fallback string when the given one is null.
 */
package com.dornemex.util;

public class StrUtil {
    public static String nullToDefault(String str, String defaultStr) {
        return str == null ? defaultStr : str;
    }
}
