/*
 * True for null or a zero-length string; whitespace counts as content.
 */
package com.meltevia.layagame.modulebase.Utils;

public class MyStringUtils {
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }
}
