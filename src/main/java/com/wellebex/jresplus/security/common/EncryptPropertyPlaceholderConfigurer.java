/*
 * Spring placeholder configurer that decrypts any property value beginning with "HSP:" before it
 * is injected and passes every other value through unchanged.
 */
package com.wellebex.jresplus.security.common;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;

public class EncryptPropertyPlaceholderConfigurer extends PropertyPlaceholderConfigurer {
    /**
     * 属性转换器
     */
    protected String convertProperty(String propertyName, String propertyValue) {
        if (isEncryptProp(propertyValue)) {
            // Because the value starts with the prefix, split leaves an empty first element, so
            // index 1 is the text handed to Decryption.
            return Decryption.decrypt(propertyValue.split("HSP:")[1]);
        }
        return propertyValue;
    }

    /**
     * 属性是否需要解密
     */
    private boolean isEncryptProp(String value) {
        if (StringUtils.isBlank(value)) {
            return false;
        }

        if (value.startsWith("HSP:")) {
            return true;
        }
        return false;
    }
}
