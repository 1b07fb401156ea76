package com.torrotix.ubuild.codestation.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for Dependency complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="Dependency">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="project"/>
 *         &lt;element ref="cs-project"/>
 *         &lt;element ref="criteria"/>
 *         &lt;element ref="delivery" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Dependency", propOrder = {
    "project",
    "csProject",
    "criteria",
    "delivery"
})
public class Dependency {

    // The child element named project holds a ProjectInfo, not the root Project class; the field
    // type decides the binding. The elements are written in propOrder order, which must match the
    // schema sequence.
    protected ProjectInfo project;
    // The XML name is hyphenated, so renaming the field leaves the element name unchanged.
    @XmlElement(name = "cs-project")
    protected CodestationProjectInfo csProject;
    // May be null, and a null value is left out on marshal, even though the schema lists criteria
    // as a required element.
    protected BuildLifeCriteria criteria;
    // The schema requires at least one delivery element for each dependency. JAXB does not check
    // this on its own.
    @XmlElement(required = true)
    protected List<DependencyDelivery> delivery;

    /**
     * Gets the value of the project property.
     * 
     * @return
     *     possible object is
     *     {@link ProjectInfo }
     *     
     */
    public ProjectInfo getProject() {
        return project;
    }

    /**
     * Sets the value of the project property.
     * 
     * @param value
     *     allowed object is
     *     {@link ProjectInfo }
     *     
     */
    public void setProject(ProjectInfo value) {
        this.project = value;
    }

    /**
     * Gets the value of the csProject property.
     * 
     * @return
     *     possible object is
     *     {@link CodestationProjectInfo }
     *     
     */
    public CodestationProjectInfo getCsProject() {
        return csProject;
    }

    /**
     * Sets the value of the csProject property.
     * 
     * @param value
     *     allowed object is
     *     {@link CodestationProjectInfo }
     *     
     */
    public void setCsProject(CodestationProjectInfo value) {
        this.csProject = value;
    }

    /**
     * Gets the value of the criteria property.
     * 
     * @return
     *     possible object is
     *     {@link BuildLifeCriteria }
     *     
     */
    public BuildLifeCriteria getCriteria() {
        return criteria;
    }

    /**
     * Sets the value of the criteria property.
     * 
     * @param value
     *     allowed object is
     *     {@link BuildLifeCriteria }
     *     
     */
    public void setCriteria(BuildLifeCriteria value) {
        this.criteria = value;
    }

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
     * {@link DependencyDelivery }
     * 
     * 
     */
    public List<DependencyDelivery> getDelivery() {
        // Created on first access, so this getter never returns null.
        if (delivery == null) {
            delivery = new ArrayList<DependencyDelivery>();
        }
        return this.delivery;
    }

}
