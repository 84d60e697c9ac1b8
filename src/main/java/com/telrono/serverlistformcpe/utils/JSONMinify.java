/*
 * Scans the input once from left to right, deciding at each position between a string, a line
 * comment, a block comment and a single other character. Each branch advances the index past what
 * it consumed. A string or comment that never closes runs to the end of the input.
 */
package com.telrono.serverlistformcpe.utils;

/**
 * Removes whitespace, line comments and block comments outside JSON strings; strings are kept as
 * they are, escapes included.
 */
public class JSONMinify {

    public static String minify(String json) {
        StringBuilder result = new StringBuilder(json.length());
        int i = 0;
        while (i < json.length()) {
            char c = json.charAt(i);
            if (c == '"') {
                int end = i + 1;
                while (end < json.length() && json.charAt(end) != '"') {
                    // A backslash steps over the character after it, so an escaped quote never
                    // ends the string.
                    end += json.charAt(end) == '\\' ? 2 : 1;
                }
                // Takes in the closing quote. The minimum keeps an unclosed string, or a backslash
                // at the very end, within bounds.
                end = Math.min(end + 1, json.length());
                result.append(json, i, end);
                i = end;
            } else if (json.startsWith("//", i)) {
                int end = json.indexOf('\n', i);
                // The newline is left in place and later dropped as whitespace.
                i = end < 0 ? json.length() : end;
            } else if (json.startsWith("/*", i)) {
                int end = json.indexOf("*/", i + 2);
                i = end < 0 ? json.length() : end + 2;
            } else {
                if (!Character.isWhitespace(c)) {
                    result.append(c);
                }
                i++;
            }
        }
        return result.toString();
    }
}
