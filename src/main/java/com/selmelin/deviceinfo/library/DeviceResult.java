/*
 * Immutable holder for what getInfo returns: the result string, a status code (0 complete, 3
 * incomplete, 2 failed, as DeviceInfo sets them) and the version string from the native a call.
 */
package com.selmelin.deviceinfo.library;

public class DeviceResult {
    private String result;
    private int code;
    private String rsaVersion;

    public DeviceResult(String result, int code, String rsaVersion) {
        this.result = result;
        this.code = code;
        this.rsaVersion = rsaVersion;
    }

    public int getCode() {
        return code;
    }

    public String getResult() {
        return result;
    }

    /**
     * 获取 rsa 版本
     */
    public String getRsaVersion() {
        return rsaVersion;
    }
}
