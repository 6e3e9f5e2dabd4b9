package com.wellebex.jresplus.security.common;

import java.io.File;
import java.net.URI;

/**
 * 常量
 */
public class Constants {
    public static class Path {
        /**
         * 类路径根目录，密钥和向量文件存放于此
         */
        public static final String CLASS_PATH = new File(URI.create(Constants.class.getClassLoader().getResource("").toString())).getPath() + File.separator;
    }
}
