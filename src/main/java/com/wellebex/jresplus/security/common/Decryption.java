/*
 * Reverses the AES step for values stored in configuration. The caller passes the cipher text with
 * its "HSP:" prefix already removed, and the key and IV come from SecurityUtils rather than from
 * the helper used for encryption. Blank input is returned as is, and a missing key or IV yields
 * null after an error log.
 */
package com.wellebex.jresplus.security.common;

import com.wellebex.jresplus.security.util.AESUtils;
import com.wellebex.jresplus.security.util.SecurityUtils;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 该类提供了解密的方法
 */
public class Decryption {
    private static Logger logger = LoggerFactory.getLogger(Decryption.class);

    public static String decrypt(String encryText){
        if(StringUtils.isBlank(encryText)){
            return encryText;
        }

        byte[] secretKey = SecurityUtils.getSecretKey("2");
        if(null == secretKey || secretKey.length < 1){
            logger.error("Unable to obtain the key, decryption failure");
            return null;
        }
        // 向量
        byte[] secretIv = SecurityUtils.getSecretIv("2");
        if(null == secretIv || secretIv.length < 1){
            logger.error("Unable to obtain the key, decryption failure");
            return null;
        }

        return AESUtils.decrypt(encryText, secretKey, secretIv);
    }

}
