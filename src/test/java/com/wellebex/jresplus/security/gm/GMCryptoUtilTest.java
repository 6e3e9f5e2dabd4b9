package com.wellebex.jresplus.security.gm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.wellebex.jresplus.security.gm.sm2.SM2KeyPair;

import java.nio.charset.Charset;

import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;

public class GMCryptoUtilTest {
    private static final String SM4_KEY = "1234567890abcdef";

    @Test
    public void sm2RoundTripsInHexAndByteForms() {
        SM2KeyPair pair = GMCryptoUtil.generatorSM2Key();

        String cipherHex = GMCryptoUtil.SM2Encrypt(pair.getX(), pair.getY(), "国密 SM2");
        assertEquals(Hex.toHexString("国密 SM2".getBytes(Charset.forName(GMCryptoUtil.gmCharset))), GMCryptoUtil.SM2Decrypt(pair.getD(), cipherHex));

        byte[] plain = {1, 2, 3};
        byte[] cipherData = GMCryptoUtil.SM2Encrypt(Hex.decode(pair.getX()), Hex.decode(pair.getY()), plain);
        assertArrayEquals(plain, GMCryptoUtil.SM2Decrypt(Hex.decode(pair.getD()), cipherData));
    }

    @Test
    public void sm3HoldsTheStandardVectors() {
        assertEquals("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0", GMCryptoUtil.SM3("abc"));
        byte[] abcd = "abcdabcdabcdabcdabcdabcdabcdabcdabcdabcdabcdabcdabcdabcdabcdabcd".getBytes();
        assertEquals("debe9ff92275b8a138604889c18e5a4d6fdb70e5387e5765293dcba39c0c5732", Hex.toHexString(GMCryptoUtil.SM3(abcd)));
    }

    @Test
    public void sm4EcbRoundTripsAndHoldsTheStandardVector() {
        assertEquals("国密 SM4", GMCryptoUtil.SM4Decrypt(GMCryptoUtil.SM4Encrypt("国密 SM4", SM4_KEY), SM4_KEY));
        assertEquals("国密 SM4", GMCryptoUtil.SM4DecryptHex(GMCryptoUtil.SM4EncryptHex("国密 SM4", SM4_KEY), SM4_KEY));

        byte[] keyAndPlain = Hex.decode("0123456789abcdeffedcba9876543210");
        byte[] cipherData = GMCryptoUtil.SM4Encrypt(keyAndPlain, keyAndPlain);
        assertEquals("681edf34d206965e86b3e94f536e4246", Hex.toHexString(cipherData, 0, 16));
        assertArrayEquals(keyAndPlain, GMCryptoUtil.SM4Decrypt(cipherData, keyAndPlain));
    }

    @Test
    public void blankInputGivesNull() {
        SM2KeyPair pair = GMCryptoUtil.generatorSM2Key();
        assertNull(GMCryptoUtil.SM2Encrypt(pair.getX(), pair.getY(), " "));
        assertNull(GMCryptoUtil.SM2Decrypt(Hex.decode(pair.getD()), new byte[0]));
        assertNull(GMCryptoUtil.SM3(""));
        assertNull(GMCryptoUtil.SM4Encrypt(" ", SM4_KEY));
        assertNull(GMCryptoUtil.SM4Encrypt(new byte[0], Hex.decode("0123456789abcdeffedcba9876543210")));
    }
}
