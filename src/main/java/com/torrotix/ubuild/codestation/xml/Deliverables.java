package com.torrotix.ubuild.codestation.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for Deliverables complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="Deliverables">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="delivery" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Deliverables", propOrder = {
    "delivery"
})
public class Deliverables {

    // Without @XmlElement, the element name defaults to the field name, "delivery", qualified in
    // the package namespace. The schema sets minOccurs to 0 here, so an empty list is valid.
    protected List<ArtifactDelivery> delivery;

    /**
     * Gets the value of the delivery property.
     * 
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the delivery property.
     * 
     * <p>For example, to add a new item, do as follows:
     * <pre>
     *    getDelivery().add(newItem);
     * </pre>
     * 
     * 
     * <p>Objects of the following type(s) are allowed in the list
     * {@link ArtifactDelivery }
     * 
     * 
     */
    public List<ArtifactDelivery> getDelivery() {
        // Created on first access, so this getter never returns null.
        if (delivery == null) {
            delivery = new ArrayList<ArtifactDelivery>();
        }
        return this.delivery;
    }

}
