/*
 * Converts character sequences to strings and joins strings with a separator placed only between
 * parts. An empty array or list gives "" and a single part comes back alone.
 */
package com.telrono.serverlistformcpe.utils;

import java.util.List;

public class StringUtil {

    public static String[] convertToStringArray(CharSequence[] text) {
        String[] result = new String[text.length];
        for (int i = 0; i < text.length; i++) {
            // Each element must be non-null, since toString is called on it.
            result[i] = text[i].toString();
        }
        return result;
    }

    public static String implode(String glue, String[] parts) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                result.append(glue);
            }
            result.append(parts[i]);
        }
        return result.toString();
    }

    /**
     * Joins with ", ".
     */
    public static String implode(List<String> parts) {
        return implode(", ", parts.toArray(new String[parts.size()]));
    }
}
