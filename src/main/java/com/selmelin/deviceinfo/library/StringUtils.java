/*
 * Null-tolerant string helpers that DeviceInfo uses to cut fields to fixed widths and join them;
 * left and right return null or empty input unchanged, while join and defaultIfEmpty replace it
 * with a default.
 */
package com.selmelin.deviceinfo.library;

import android.text.TextUtils;

class StringUtils {
    public static String join(CharSequence spacing, String[] items) {
        int count = items.length;
        if (count == 0) return "";
        StringBuilder buf = new StringBuilder();
        buf.append(defaultIfEmpty(items[0], ""));
        for (int i = 1; i < count; i++) {
            buf.append(spacing);
            buf.append(defaultIfEmpty(items[i], ""));
        }
        return buf.toString();
    }

    public static String left(String str, int len) {
        if (TextUtils.isEmpty(str)) return str;
        return str.length() > len ? str.substring(0, len) : str;
    }

    public static String defaultIfEmpty(String str, String defaultStr) {
        return TextUtils.isEmpty(str) ? defaultStr : str;
    }

    public static String right(String str, int len) {
        if (TextUtils.isEmpty(str)) return str;
        // Keeps the tail of the string, e.g. right("12345", 3) gives "345".
        int limit = str.length();
        return limit > len ? str.substring(limit - len, limit) : str;
    }
}
