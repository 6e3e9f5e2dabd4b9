package com.wellebex.jresplus.security.gm.sm2;

/**
 * SM2密钥对：公钥坐标X、Y和私钥D，均为16进制字符串
 */
public class SM2KeyPair {
    private final String x;
    private final String y;
    private final String d;

    /**
     * Stored as given: the strings are neither parsed nor checked here.
     */
    public SM2KeyPair(String x, String y, String d) {
        this.x = x;
        this.y = y;
        this.d = d;
    }

    public String getX() {
        return x;
    }

    public String getY() {
        return y;
    }

    public String getD() {
        return d;
    }
}
