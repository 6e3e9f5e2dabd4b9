package com.wellebex.jresplus.security.gm.sm4;

import com.wellebex.jresplus.security.gm.GMCryptoUtil;
import com.wellebex.jresplus.security.gm.util.GmBase64Util;

import java.nio.charset.Charset;
import java.util.Arrays;

import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.encoders.Hex;

/**
 * SM4 ECB 加解密（PKCS7填充），字符串密文为 Base64
 */
public class SM4Utils {
    private String secretKey;
    private boolean hexString;

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    /**
     * true：密钥为16进制字符串；false：密钥为字符串本身的16字节
     */
    public void setHexString(boolean hexString) {
        this.hexString = hexString;
    }

    /**
     * plainText must not be null. null comes back when encryption fails, for example on a wrong
     * key length.
     */
    public String encryptData_ECB(String plainText) {
        byte[] cipherData = encryptData_ECB(plainText.getBytes(charset()));
        return cipherData == null ? null : GmBase64Util.encode(cipherData);
    }

    public String decryptData_ECB(String cipherText) {
        // Invalid Base64 throws IllegalArgumentException here, outside the catch in process.
        byte[] plainData = decryptData_ECB(GmBase64Util.decode(cipherText));
        return plainData == null ? null : new String(plainData, charset());
    }

    public byte[] encryptData_ECB(byte[] plain) {
        return process(true, plain);
    }

    public byte[] decryptData_ECB(byte[] cipherData) {
        return process(false, cipherData);
    }

    private byte[] process(boolean forEncryption, byte[] input) {
        try {
            // SM4 needs a 16-byte key: 32 hex digits, or a string of 16 bytes in gmCharset. Other
            // lengths make init throw, and process then returns null.
            byte[] key = hexString ? Hex.decode(secretKey) : secretKey.getBytes(charset());
            PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new SM4Engine(), new PKCS7Padding());
            cipher.init(forEncryption, new KeyParameter(key));
            // For decryption getOutputSize is an upper bound, so the result is trimmed. Example:
            // 32 cipher bytes holding 20 plain bytes give 20.
            byte[] output = new byte[cipher.getOutputSize(input.length)];
            int length = cipher.processBytes(input, 0, input.length, output, 0);
            length += cipher.doFinal(output, length);
            return length == output.length ? output : Arrays.copyOf(output, length);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static Charset charset() {
        return Charset.forName(GMCryptoUtil.gmCharset);
    }
}
