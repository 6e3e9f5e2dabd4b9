package com.wellebex.jresplus.security.common;

/**
 * 常量
 */
public class Constants {
    public static class Path {
        /**
         * 类路径根目录，密钥和向量文件存放于此
         */
        public static final String CLASS_PATH = Constants.class.getClassLoader().getResource("").getPath();
    }
}
