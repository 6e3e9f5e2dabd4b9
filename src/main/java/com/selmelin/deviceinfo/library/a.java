package com.selmelin.deviceinfo.library;

// 类名与方法名由 nativelib 的 JNI 符号绑定
class a {
    // 返回 rsa 版本
    public native String a(boolean integrity);

    // 加密设备信息
    public native String b(String data);

    static {
        // Loaded once when the class initialises. If the library is missing, the first use of the
        // class throws UnsatisfiedLinkError.
        System.loadLibrary("nativelib");
    }
}
