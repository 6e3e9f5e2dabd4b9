/*
 * Encrypts a plain-text value with AES, using a key that CreateSecurityUtils derives with the
 * caller's generateKey and an IV from the same helper. The result carries the "HSP:" prefix that
 * EncryptPropertyPlaceholderConfigurer looks for. If either the key or the IV is missing, the
 * method logs an error and returns null.
 */
package com.wellebex.jresplus.security.common;

import com.wellebex.jresplus.security.util.AESUtils;
import com.wellebex.jresplus.security.util.CreateSecurityUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 该类提供了加密的方法，加密结果带有 "HSP:" 前缀
 */
public class CreateEncryption {
    private static Logger logger = LoggerFactory.getLogger(CreateEncryption.class);

    public static String encrypt(String clearText,String generateKey){
        // 密钥
        byte[] secretKey = CreateSecurityUtils.getSecretKey("1",generateKey);
        if(null == secretKey || secretKey.length < 1){
            logger.error("Unable to obtain the key, end");
            return null;
        }
        // 向量
        byte[] secretIv = CreateSecurityUtils.getSecretIv("1");
        if(null == secretIv || secretIv.length < 1){
            logger.error("Unable to obtain the key, end");
            return null;
        }
        // Goes to standard output rather than to the logger.
        System.out.println("获取密钥和向量文件位置" + Constants.Path.CLASS_PATH);
        return "HSP:" + AESUtils.encrypt(clearText, secretKey, secretIv);
    }
}
