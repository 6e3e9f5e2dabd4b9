package com.wellebex.jresplus.security.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Properties;

import org.junit.Test;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.support.RootBeanDefinition;

public class EncryptionTest {
    @Test
    public void encryptLeavesKeyFilesAndDecryptGivesTheTextBack() {
        String encrypted = CreateEncryption.encrypt("口令 secret", "generate-key");

        assertTrue(encrypted.startsWith("HSP:"));
        assertTrue(new File(Constants.Path.CLASS_PATH, "secret.key").isFile() && new File(Constants.Path.CLASS_PATH, "secret.iv").isFile());
        assertEquals("口令 secret", Decryption.decrypt(encrypted.substring(4)));
    }

    @Test
    public void valueUnderAnotherGenerateKeyDoesNotDecrypt() {
        // two blocks: a new IV alone would garble only the first
        String encrypted = CreateEncryption.encrypt("0123456789abcdef-the second block", "key one").substring(4);
        CreateEncryption.encrypt("other", "key two");

        assertFalse(String.valueOf(Decryption.decrypt(encrypted)).endsWith("the second block"));
    }

    @Test
    public void placeholderConfigurerDecryptsHspPropertiesOnly() {
        Properties properties = new Properties();
        properties.setProperty("password", CreateEncryption.encrypt("db-password", "generate-key"));
        properties.setProperty("user", CreateEncryption.encrypt("db-user", "generate-key"));
        properties.setProperty("url", "jdbc:plain");
        DefaultListableBeanFactory factory = new DefaultListableBeanFactory();
        factory.registerBeanDefinition("password", stringBean("${password}"));
        factory.registerBeanDefinition("user", stringBean("${user}"));
        factory.registerBeanDefinition("url", stringBean("${url}"));
        EncryptPropertyPlaceholderConfigurer configurer = new EncryptPropertyPlaceholderConfigurer();
        configurer.setProperties(properties);

        configurer.postProcessBeanFactory(factory);

        assertEquals("db-password", factory.getBean("password"));
        assertEquals("db-user", factory.getBean("user"));
        assertEquals("jdbc:plain", factory.getBean("url"));
    }

    private static RootBeanDefinition stringBean(String value) {
        RootBeanDefinition definition = new RootBeanDefinition(String.class);
        definition.getConstructorArgumentValues().addGenericArgumentValue(value, String.class.getName());
        return definition;
    }
}
