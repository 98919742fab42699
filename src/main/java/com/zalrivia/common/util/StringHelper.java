/*
 * True only for a non-null string with at least one character.
 */
package com.zalrivia.common.util;

public class StringHelper {
    public static boolean exists(String input) {
        return input != null && !input.isEmpty();
    }
}
