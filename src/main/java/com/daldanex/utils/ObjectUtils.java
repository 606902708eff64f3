package com.daldanex.utils;

public class ObjectUtils {

    /**
     * The value's text as a long, or defaultValue when it is null or not a whole number.
     */
    public static long convertTolong(Object value, long defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        try {
            return Long.parseLong(value.toString().trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
