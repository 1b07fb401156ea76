package com.torrotix.ubuild.codestation.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for BuildLifeCriteria complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="BuildLifeCriteria">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;attribute name="build-life-id" type="{http://www.w3.org/2001/XMLSchema}long" />
 *       &lt;attribute name="label" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="stamp" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="status" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BuildLifeCriteria")
public class BuildLifeCriteria {

    /**
     * Long rather than long, so an absent build-life-id stays null instead of becoming 0. The XML
     * name is hyphenated and is independent of the field name.
     */
    @XmlAttribute(name = "build-life-id")
    protected Long buildLifeId;
    /**
     * All four attributes are optional, and any null field is omitted on marshal. Nothing in this
     * class requires any of them to be set, or ties them to one another.
     */
    @XmlAttribute
    protected String label;
    @XmlAttribute
    protected String stamp;
    @XmlAttribute
    protected String status;

    /**
     * Gets the value of the buildLifeId property.
     * 
     * @return
     *     possible object is
     *     {@link Long }
     *     
     */
    public Long getBuildLifeId() {
        // Returns null when the attribute is absent. Unboxing the result into a long would then
        // throw a NullPointerException.
        return buildLifeId;
    }

    /**
     * Sets the value of the buildLifeId property.
     * 
     * @param value
     *     allowed object is
     *     {@link Long }
     *     
     */
    public void setBuildLifeId(Long value) {
        this.buildLifeId = value;
    }

    /**
     * Gets the value of the label property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getLabel() {
        return label;
    }

    /**
     * Sets the value of the label property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setLabel(String value) {
        this.label = value;
    }

    /**
     * Gets the value of the stamp property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getStamp() {
        return stamp;
    }

    /**
     * Sets the value of the stamp property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setStamp(String value) {
        this.stamp = value;
    }

    /**
     * Gets the value of the status property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getStatus() {
        return status;
    }

    /**
     * Sets the value of the status property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setStatus(String value) {
        this.status = value;
    }

}
