package com.elnovio.apidiff.config;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Binds a "product" element: repeated "version" children, required name, zip and dumpRelativePath
 * attributes, and an optional displayName attribute.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "version"
})
@XmlRootElement(name = "product")
public class ConfigProduct {

    @XmlElement(required = true)
    protected List<ConfigVersion> version;
    @XmlAttribute(required = true)
    protected String name;
    // displayName is optional, so getDisplayName may return null. Callers needing a label must
    // supply their own default.
    @XmlAttribute
    protected String displayName;
    // zip and dumpRelativePath are stored exactly as written in the XML. Nothing here checks or
    // resolves them as paths.
    @XmlAttribute(required = true)
    protected String zip;
    @XmlAttribute(required = true)
    protected String dumpRelativePath;

    /**
     * Gets the value of the version property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the version property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getVersion().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ConfigVersion }
     *
     *
     */
    public List<ConfigVersion> getVersion() {
        // The list is created lazily, so a product without version children reads as an empty
        // list, never null.
        if (version == null) {
            version = new ArrayList<ConfigVersion>();
        }
        return this.version;
    }

    /**
     * Gets the value of the name property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the value of the name property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setName(String value) {
        this.name = value;
    }

    /**
     * Gets the value of the displayName property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * Sets the value of the displayName property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setDisplayName(String value) {
        this.displayName = value;
    }

    /**
     * Gets the value of the zip property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getZip() {
        return zip;
    }

    /**
     * Sets the value of the zip property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setZip(String value) {
        this.zip = value;
    }

    /**
     * Gets the value of the dumpRelativePath property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getDumpRelativePath() {
        return dumpRelativePath;
    }

    /**
     * Sets the value of the dumpRelativePath property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setDumpRelativePath(String value) {
        this.dumpRelativePath = value;
    }

}
