/*
 * Registry that JAXB scans through @XmlRegistry to learn which classes of this package it can
 * build while reading XML. Each method returns a new, empty instance with no fields set. List
 * properties on the created objects stay null until their getters first create them.
 */
package com.torrotix.ubuild.codestation.xml;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

    public CodestationProjectInfo createCodestationProjectInfo() {
        return new CodestationProjectInfo();
    }

    public Dependency createDependency() {
        return new Dependency();
    }

    /**
     * Project is the only type here marked as a root element, named "project", which holds
     * deliverables and dependencies.
     */
    public Project createProject() {
        return new Project();
    }

    public BuildLifeCriteria createBuildLifeCriteria() {
        return new BuildLifeCriteria();
    }

    public Dependencies createDependencies() {
        return new Dependencies();
    }

    public ProjectInfo createProjectInfo() {
        return new ProjectInfo();
    }

    public DependencyDelivery createDependencyDelivery() {
        return new DependencyDelivery();
    }

    public ArtifactFilter createArtifactFilter() {
        return new ArtifactFilter();
    }

    public ArtifactDelivery createArtifactDelivery() {
        return new ArtifactDelivery();
    }

    public Deliverables createDeliverables() {
        return new Deliverables();
    }

}
