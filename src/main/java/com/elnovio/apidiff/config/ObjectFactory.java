package com.elnovio.apidiff.config;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: com.elnovio.apidiff.config
     *
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link com.elnovio.apidiff.config.ConfigVersion }
     *
     */
    public ConfigVersion createConfigVersion() {
        return new ConfigVersion();
    }

    /**
     * Create an instance of {@link ConfigPlatform }
     *
     */
    public ConfigPlatform createConfigPlatform() {
        return new ConfigPlatform();
    }

    /**
     * Create an instance of {@link ConfigProduct }
     *
     */
    public ConfigProduct createConfigProduct() {
        return new ConfigProduct();
    }

    /**
     * Create an instance of {@link com.elnovio.apidiff.config.ConfigMap }
     *
     */
    public ConfigMap createConfigMap() {
        return new ConfigMap();
    }

}
