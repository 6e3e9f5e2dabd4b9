package com.wellebex.jresplus.security;

import com.wellebex.jresplus.security.common.CreateEncryption;
import com.wellebex.jresplus.security.common.Decryption;
import com.wellebex.jresplus.security.common.EncryptPropertyPlaceholderConfigurer;
import com.wellebex.jresplus.security.gm.GMCryptoUtil;
import com.wellebex.jresplus.security.gm.sm2.SM2KeyPair;

import java.util.Properties;

import org.junit.Test;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.support.RootBeanDefinition;

/**
 * The library's example: mvn -q test -Dtest=SecurityExample -Dsurefire.failIfNoSpecifiedTests=false
 */
public class SecurityExample {
    @Test
    public void run() {
        String encrypted = CreateEncryption.encrypt("db-password", "my generate key");
        System.out.println("encrypt: " + encrypted);
        System.out.println("decrypt: " + Decryption.decrypt(encrypted.substring(4)));

        Properties properties = new Properties();
        properties.setProperty("db.password", encrypted);
        DefaultListableBeanFactory factory = new DefaultListableBeanFactory();
        RootBeanDefinition bean = new RootBeanDefinition(String.class);
        bean.getConstructorArgumentValues().addGenericArgumentValue("${db.password}", String.class.getName());
        factory.registerBeanDefinition("password", bean);
        EncryptPropertyPlaceholderConfigurer configurer = new EncryptPropertyPlaceholderConfigurer();
        configurer.setProperties(properties);
        configurer.postProcessBeanFactory(factory);
        System.out.println("Spring bean ${db.password}: " + factory.getBean("password"));

        SM2KeyPair pair = GMCryptoUtil.generatorSM2Key();
        String sm2 = GMCryptoUtil.SM2Encrypt(pair.getX(), pair.getY(), "hello");
        System.out.println("SM2 cipher: " + sm2);
        System.out.println("SM2 plain (hex): " + GMCryptoUtil.SM2Decrypt(pair.getD(), sm2));
        System.out.println("SM3 abc: " + GMCryptoUtil.SM3("abc"));
        String sm4 = GMCryptoUtil.SM4EncryptHex("hello", "1234567890abcdef");
        System.out.println("SM4 cipher: " + sm4);
        System.out.println("SM4 plain: " + GMCryptoUtil.SM4DecryptHex(sm4, "1234567890abcdef"));
    }
}
