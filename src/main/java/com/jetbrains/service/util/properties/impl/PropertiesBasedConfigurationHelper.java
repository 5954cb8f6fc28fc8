/*
 * Builds and reads property names of the form serviceId.name through the single shared instance
 * that getHelper returns. getServicesPropertyValue collects one setting's value across every
 * service. getMandatoryServiceProperty reads that setting for one service and fails when it is
 * absent.
 */
package com.jetbrains.service.util.properties.impl;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;

/**
 * Names and reads service properties, which are written as {@code <serviceId>.<name>}.
 */
public class PropertiesBasedConfigurationHelper {
    private static final PropertiesBasedConfigurationHelper HELPER = new PropertiesBasedConfigurationHelper();

    public static PropertiesBasedConfigurationHelper getHelper() {
        return HELPER;
    }

    public String getPrefixedPropertyName(@NotNull String prefix, @NotNull String name) {
        return prefix + "." + name;
    }

    /**
     * @return the value of every property named {@code <serviceId>.<name>}, by service id
     */
    public Map<String, String> getServicesPropertyValue(@NotNull Properties properties, @NotNull String name) {
        // An empty prefix gives ".name", so a match ends at the dot and the service id is
        // everything before it; for example, a.license-key gives a.
        String suffix = getPrefixedPropertyName("", name);
        Map<String, String> serviceToValue = new HashMap<>();
        for (String propertyName : properties.stringPropertyNames()) {
            // A property named just "name", with no dot, does not match, and an id that itself
            // contains dots is kept whole.
            if (propertyName.endsWith(suffix)) {
                String serviceId = propertyName.substring(0, propertyName.length() - suffix.length());
                serviceToValue.put(serviceId, properties.getProperty(propertyName));
            }
        }
        return serviceToValue;
    }

    /**
     * @throws IllegalArgumentException naming the property when {@code <serviceId>.<name>} is missing
     */
    public String getMandatoryServiceProperty(@NotNull Properties properties,
                                              @NotNull String serviceId,
                                              @NotNull String name) {
        String propertyName = getPrefixedPropertyName(serviceId, name);
        String value = properties.getProperty(propertyName);
        if (value == null) {
            throw new IllegalArgumentException("Mandatory property " + propertyName + " is missing");
        }
        return value;
    }
}
