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
 * Binds a "platform" element: repeated "product" children, name and branch attributes marked
 * required, and an optional previous attribute.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "product"
})
@XmlRootElement(name = "platform")
public class ConfigPlatform {

    // The required flag shapes the schema. Without schema validation, the unmarshaller does not
    // reject a missing element, and the list then reads as empty.
    @XmlElement(required = true)
    protected List<ConfigProduct> product;
    @XmlAttribute(required = true)
    protected String name;
    @XmlAttribute(required = true)
    protected String branch;
    // This has no required flag, so getPrevious may return null and callers must allow for it.
    @XmlAttribute
    protected String previous;

    /**
     * Gets the value of the product property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the product property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getProduct().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ConfigProduct }
     *
     *
     */
    public List<ConfigProduct> getProduct() {
        // The list is created lazily, so a platform with no product children reads as an empty
        // list rather than null.
        if (product == null) {
            product = new ArrayList<ConfigProduct>();
        }
        return this.product;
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
     * Gets the value of the branch property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getBranch() {
        return branch;
    }

    /**
     * Sets the value of the branch property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setBranch(String value) {
        this.branch = value;
    }

    /**
     * Gets the value of the previous property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getPrevious() {
        return previous;
    }

    /**
     * Sets the value of the previous property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setPrevious(String value) {
        this.previous = value;
    }

}
