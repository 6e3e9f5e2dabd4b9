package com.wellebex.jresplus.security.gm.sm3;

import org.bouncycastle.crypto.digests.SM3Digest;

/**
 * SM3摘要
 */
public class SM3Utils {
    public static byte[] hash(byte[] data) {
        SM3Digest digest = new SM3Digest();
        digest.update(data, 0, data.length);
        // SM3's digest size is 32, so the hash is always 32 bytes.
        byte[] hash = new byte[digest.getDigestSize()];
        digest.doFinal(hash, 0);
        return hash;
    }
}
