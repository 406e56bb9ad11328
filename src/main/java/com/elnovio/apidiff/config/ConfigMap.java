package com.elnovio.apidiff.config;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB binds the fields directly, so the lazy getter is not involved when unmarshalling. The root
 * "map" element holds repeated "platform" children.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "platform"
})
@XmlRootElement(name = "map")
public class ConfigMap {

    @XmlElement(required = true)
    protected List<ConfigPlatform> platform;

    /**
     * Gets the value of the platform property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the platform property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getPlatform().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ConfigPlatform }
     *
     *
     */
    public List<ConfigPlatform> getPlatform() {
        // The list is created on first access, so callers never get null, even when no platform
        // element was read.
        if (platform == null) {
            platform = new ArrayList<ConfigPlatform>();
        }
        return this.platform;
    }

}
