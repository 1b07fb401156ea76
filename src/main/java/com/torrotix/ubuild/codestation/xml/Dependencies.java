package com.torrotix.ubuild.codestation.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for Dependencies complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="Dependencies">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="dependency" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *       &lt;attribute name="conflictStrategy" type="DependencyConflictStrategy" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Dependencies", propOrder = {
    "dependency"
})
public class Dependencies {

    // The schema requires at least one dependency element. An empty list still marshals, with
    // none.
    @XmlElement(required = true)
    protected List<Dependency> dependency;
    // Optional. Null means no conflictStrategy attribute. Values are written as the enum constant
    // names.
    @XmlAttribute
    protected DependencyConflictStrategy conflictStrategy;

    /**
     * Gets the value of the dependency property.
     * 
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the dependency property.
     * 
     * <p>For example, to add a new item, do as follows:
     * <pre>
     *    getDependency().add(newItem);
     * </pre>
     * 
     * 
     * <p>Objects of the following type(s) are allowed in the list
     * {@link Dependency }
     * 
     * 
     */
    public List<Dependency> getDependency() {
        // Created on first access, so callers can add entries without a null check.
        if (dependency == null) {
            dependency = new ArrayList<Dependency>();
        }
        return this.dependency;
    }

    /**
     * Gets the value of the conflictStrategy property.
     * 
     * @return
     *     possible object is
     *     {@link DependencyConflictStrategy }
     *     
     */
    public DependencyConflictStrategy getConflictStrategy() {
        return conflictStrategy;
    }

    /**
     * Sets the value of the conflictStrategy property.
     * 
     * @param value
     *     allowed object is
     *     {@link DependencyConflictStrategy }
     *     
     */
    public void setConflictStrategy(DependencyConflictStrategy value) {
        this.conflictStrategy = value;
    }

}
