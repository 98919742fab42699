/*
 * True only for a non-null string with at least one character.
 */
package com.zalrivia.util;

public class StringHelper {

    public static boolean exists(String str) {
        return str != null && !str.isEmpty();
    }

}
