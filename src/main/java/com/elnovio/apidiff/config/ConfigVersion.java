package com.elnovio.apidiff.config;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * There is no propOrder because a "version" element carries only attributes and has no child
 * elements to order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "version")
public class ConfigVersion {

    /**
     * relativeBuildPath and id are required in the schema. Without validation, an absent attribute
     * simply stays null.
     */
    @XmlAttribute(required = true)
    protected String relativeBuildPath;
    @XmlAttribute(required = true)
    protected String id;
    /**
     * platformVersion is optional, so getPlatformVersion may return null.
     */
    @XmlAttribute
    protected String platformVersion;

    /**
     * Gets the value of the relativeBuildPath property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getRelativeBuildPath() {
        return relativeBuildPath;
    }

    /**
     * Sets the value of the relativeBuildPath property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setRelativeBuildPath(String value) {
        this.relativeBuildPath = value;
    }

    /**
     * Gets the value of the id property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getId() {
        return id;
    }

    /**
     * Sets the value of the id property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setId(String value) {
        this.id = value;
    }

    /**
     * Gets the value of the platformVersion property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getPlatformVersion() {
        return platformVersion;
    }

    /**
     * Sets the value of the platformVersion property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setPlatformVersion(String value) {
        this.platformVersion = value;
    }

}
