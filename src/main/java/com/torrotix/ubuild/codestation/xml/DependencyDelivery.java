package com.torrotix.ubuild.codestation.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for DependencyDelivery complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="DependencyDelivery">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="directory" type="{http://www.w3.org/2001/XMLSchema}string" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *       &lt;attribute name="artifact-set" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="transitive" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DependencyDelivery", propOrder = {
    "directory"
})
public class DependencyDelivery {

    // A repeated element. The schema requires at least one directory, but an empty list still
    // marshals.
    @XmlElement(required = true)
    protected List<String> directory;
    @XmlAttribute(name = "artifact-set", required = true)
    protected String artifactSet;
    // Boolean rather than boolean, so an absent transitive attribute stays null, which is distinct
    // from false.
    @XmlAttribute
    protected Boolean transitive;

    /**
     * Gets the value of the directory property.
     * 
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the directory property.
     * 
     * <p>For example, to add a new item, do as follows:
     * <pre>
     *    getDirectory().add(newItem);
     * </pre>
     * 
     * 
     * <p>Objects of the following type(s) are allowed in the list
     * {@link String }
     * 
     * 
     */
    public List<String> getDirectory() {
        // Created on first access, so this getter never returns null.
        if (directory == null) {
            directory = new ArrayList<String>();
        }
        return this.directory;
    }

    /**
     * Gets the value of the artifactSet property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getArtifactSet() {
        return artifactSet;
    }

    /**
     * Sets the value of the artifactSet property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setArtifactSet(String value) {
        this.artifactSet = value;
    }

    /**
     * Gets the value of the transitive property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isTransitive() {
        // May return null when the attribute is absent. Unboxing into boolean would then throw a
        // NullPointerException.
        return transitive;
    }

    /**
     * Sets the value of the transitive property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setTransitive(Boolean value) {
        this.transitive = value;
    }

}
