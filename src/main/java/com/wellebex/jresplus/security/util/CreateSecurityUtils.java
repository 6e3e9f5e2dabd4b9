package com.wellebex.jresplus.security.util;

import com.wellebex.jresplus.security.common.Constants;
import com.wellebex.jresplus.security.gm.GMCryptoUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 生成密钥和向量并保存到 CLASS_PATH 下的文件，type "1" 表示生成
 */
public class CreateSecurityUtils {
    private static Logger logger = LoggerFactory.getLogger(CreateSecurityUtils.class);

    static final String KEY_FILE = "secret.key";
    static final String IV_FILE = "secret.iv";

    /**
     * 由 generateKey 的 SHA-256 摘要得到 AES 密钥
     */
    public static byte[] getSecretKey(String type, String generateKey) {
        // A blank generateKey gives no key and writes no file.
        if (!"1".equals(type) || StringUtils.isBlank(generateKey)) {
            return null;
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // SHA-256 always yields 32 bytes, an AES-256 key, and the same generateKey always
            // gives the same key. The file is rewritten on each call.
            return save(KEY_FILE, digest.digest(generateKey.getBytes(GMCryptoUtil.gmCharset)));
        } catch (NoSuchAlgorithmException | IOException e) {
            logger.error("Unable to create the key", e);
            return null;
        }
    }

    /**
     * 沿用已保存的 16 字节向量，没有时随机生成，先前加密的值因此仍可解密
     */
    public static byte[] getSecretIv(String type) {
        if (!"1".equals(type)) {
            return null;
        }
        File saved = new File(Constants.Path.CLASS_PATH, IV_FILE);
        try {
            // A missing file has length 0, so it counts as absent, as does a file of any length
            // but 16. Either is replaced by a new random iv.
            if (saved.length() == 16) {
                return Files.readAllBytes(saved.toPath());
            }
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            return save(IV_FILE, iv);
        } catch (IOException e) {
            logger.error("Unable to create the Iv", e);
            return null;
        }
    }

    private static byte[] save(String name, byte[] data) throws IOException {
        // Overwrites any existing file of that name.
        Files.write(new File(Constants.Path.CLASS_PATH, name).toPath(), data);
        return data;
    }
}
