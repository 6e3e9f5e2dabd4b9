package com.wellebex.jresplus.security.gm.sm2;

import java.math.BigInteger;

import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.math.ec.ECCurve;

/**
 * 椭圆曲线密钥工具
 */
public class BCECUtil {
    /**
     * 由16进制公钥坐标X、Y构造公钥
     */
    public static ECPublicKeyParameters createEcPublicKey(String xHex, String yHex, ECCurve curve, ECDomainParameters domainParams) {
        // Both coordinates are parsed as base-16 digits, so "0A" is 10. A 0x prefix throws
        // NumberFormatException.
        return new ECPublicKeyParameters(curve.createPoint(new BigInteger(xHex, 16), new BigInteger(yHex, 16)), domainParams);
    }
}
