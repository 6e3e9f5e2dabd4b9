// Stand-in for the kcy library's SWIG Java binding (com.lanlalix.kcylib), written from infomanager's calls; the caller loads kcy and kcy_wrap.
package com.lanlalix.kcylib;

public class kcy {
    /** A new native int holding value. */
    public static SWIGTYPE_p_int copy_intp(int value) {
        return new SWIGTYPE_p_int(copyIntp(value));
    }

    public static int intp_value(SWIGTYPE_p_int obj) {
        return intpValue(SWIGTYPE_p_int.getCPtr(obj));
    }

    /**
     * Encrypts length bytes of source with key and writes them Base64-encoded to out. outLen holds
     * out's capacity on entry and the encoded length on return; 0 on success, negative on failure.
     */
    public static int KCY_EncryptEncode2Comb(String key, byte[] source, int length, byte[] out, SWIGTYPE_p_int outLen) {
        return encryptEncode2Comb(key, source, length, out, SWIGTYPE_p_int.getCPtr(outLen));
    }

    private static native long copyIntp(int value);

    private static native int intpValue(long intp);

    private static native int encryptEncode2Comb(String key, byte[] source, int length, byte[] out, long outLen);
}
