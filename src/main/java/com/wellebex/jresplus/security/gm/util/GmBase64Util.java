package com.wellebex.jresplus.security.gm.util;

import java.util.Base64;

/**
 * Base64编解码
 */
public class GmBase64Util {
    public static String encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    public static byte[] decode(String data) {
        // The basic decoder throws IllegalArgumentException on line breaks or URL-safe characters.
        return Base64.getDecoder().decode(data);
    }
}
