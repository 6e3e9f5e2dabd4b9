package com.wellebex.jresplus.security.gm.util;

/**
 * 基础工具
 */
public class GmBaseUtil {
    public static boolean isArrayEmpty(byte[] array) {
        // Null counts as empty, so callers need no separate null check.
        return array == null || array.length == 0;
    }
}
