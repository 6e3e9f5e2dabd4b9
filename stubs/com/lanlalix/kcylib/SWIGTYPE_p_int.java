// Stand-in for the kcy library's SWIG type wrapper of a native int pointer (com.lanlalix.kcylib), written from infomanager's calls.
package com.lanlalix.kcylib;

public class SWIGTYPE_p_int {
    private final long swigCPtr;

    SWIGTYPE_p_int(long cPtr) {
        swigCPtr = cPtr;
    }

    static long getCPtr(SWIGTYPE_p_int obj) {
        return obj == null ? 0 : obj.swigCPtr;
    }
}
