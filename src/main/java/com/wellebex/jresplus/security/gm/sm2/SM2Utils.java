package com.wellebex.jresplus.security.gm.sm2;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.math.ec.ECCurve;

/**
 * SM2（sm2p256v1曲线）密钥生成与加解密，密文为 C1C2C3
 */
public class SM2Utils {
    /**
     * Looked up by name in Bouncy Castle's GM curve table, once when the class loads.
     */
    private static final X9ECParameters X9 = GMNamedCurves.getByName("sm2p256v1");

    public static final ECCurve CURVE = X9.getCurve();
    public static final ECDomainParameters DOMAIN_PARAMS = new ECDomainParameters(CURVE, X9.getG(), X9.getN(), X9.getH());

    public static AsymmetricCipherKeyPair generateKeyPair() {
        ECKeyPairGenerator generator = new ECKeyPairGenerator();
        generator.init(new ECKeyGenerationParameters(DOMAIN_PARAMS, new SecureRandom()));
        return generator.generateKeyPair();
    }

    public static byte[] encrypt(ECPublicKeyParameters pubKey, byte[] data) throws InvalidCipherTextException {
        SM2Engine engine = new SM2Engine();
        // Encryption draws a random ephemeral key for C1, so the same data gives a different
        // ciphertext each time.
        engine.init(true, new ParametersWithRandom(pubKey, new SecureRandom()));
        // C1 is an uncompressed point starting with 04 and C3 is an SM3 hash. For 32 bytes of
        // data: 65 + 32 + 32 = 129 bytes.
        return engine.processBlock(data, 0, data.length);
    }

    /**
     * 私钥解密，cipherData 不带 C1 首字节 04（GMCryptoUtil 已去掉），此处补回
     */
    public static byte[] decrypt(String privateKeyHex, byte[] cipherData) throws InvalidCipherTextException {
        ECPrivateKeyParameters priKey = new ECPrivateKeyParameters(new BigInteger(privateKeyHex, 16), DOMAIN_PARAMS);
        byte[] data = new byte[cipherData.length + 1];
        // Without the 04, SM2Engine can't decode C1 and decryption throws. For example, 128 input
        // bytes become 129.
        data[0] = 0x04;
        System.arraycopy(cipherData, 0, data, 1, cipherData.length);
        SM2Engine engine = new SM2Engine();
        engine.init(false, priKey);
        return engine.processBlock(data, 0, data.length);
    }
}
