package com.wellebex.jresplus.security.util;

import com.wellebex.jresplus.security.gm.GMCryptoUtil;

import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AES/CBC/PKCS5Padding 加解密，密文为 Base64 字符串
 */
public class AESUtils {
    private static Logger logger = LoggerFactory.getLogger(AESUtils.class);

    public static String encrypt(String clearText, byte[] key, byte[] iv) {
        try {
            // key must be 16, 24 or 32 bytes and iv 16. Any failure is logged and returns null
            // instead of throwing.
            byte[] cipherData = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(clearText.getBytes(GMCryptoUtil.gmCharset));
            return Base64.getEncoder().encodeToString(cipherData);
        } catch (Exception e) {
            logger.error("AES encryption failure", e);
            return null;
        }
    }

    public static String decrypt(String encryText, byte[] key, byte[] iv) {
        try {
            byte[] clearData = cipher(Cipher.DECRYPT_MODE, key, iv).doFinal(Base64.getDecoder().decode(encryText));
            return new String(clearData, GMCryptoUtil.gmCharset);
        } catch (Exception e) {
            logger.error("AES decryption failure", e);
            return null;
        }
    }

    private static Cipher cipher(int mode, byte[] key, byte[] iv) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // Since the iv is passed in rather than drawn, the same key, iv and text always give the
        // same ciphertext.
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher;
    }
}
