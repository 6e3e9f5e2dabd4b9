package com.wellebex.jresplus.security.util;

import com.wellebex.jresplus.security.common.Constants;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 读取 CreateSecurityUtils 保存的密钥和向量，type "2" 表示读取
 */
public class SecurityUtils {
    private static Logger logger = LoggerFactory.getLogger(SecurityUtils.class);

    public static byte[] getSecretKey(String type) {
        return read(type, CreateSecurityUtils.KEY_FILE);
    }

    public static byte[] getSecretIv(String type) {
        return read(type, CreateSecurityUtils.IV_FILE);
    }

    /**
     * Any type other than "2" returns null without reading. A missing file is logged and also
     * returns null, so callers can't tell the two cases apart.
     */
    private static byte[] read(String type, String name) {
        if (!"2".equals(type)) {
            return null;
        }
        try {
            return Files.readAllBytes(new File(Constants.Path.CLASS_PATH, name).toPath());
        } catch (IOException e) {
            logger.error("Unable to read " + name, e);
            return null;
        }
    }
}
