/*
 * Describes a build process by project and process id, together with its artifact delivery
 * patterns, which BuildLife.lookupBuildProcess fills in after fetching.
 */
package com.torrotix.ubuild.codestation.client;

public class BuildProcess {

    private final String projectId;

    private final String processId;

    private ArtifactDeliverPattern[] artifactDeliverPatterns;

    /* package */ BuildProcess(String projectId,
                               String processId,
                               ArtifactDeliverPattern[] artifactDeliverPatterns) {
        this.projectId = projectId;
        this.processId = processId;
        // The array must be non-null because it is cloned; the copy keeps later changes to the
        // caller's array out of this object.
        this.artifactDeliverPatterns = artifactDeliverPatterns.clone();
    }

    public String getProjectId() {
        return projectId;
    }

    public String getProcessId() {
        return processId;
    }

    public ArtifactDeliverPattern[] getArtifactDeliverPatterns() {
        return artifactDeliverPatterns.clone();
    }

    /* package */ void setArtifactDeliverPatterns(ArtifactDeliverPattern[] artifactDeliverPatterns) {
        // Stores a copy, and the getter also returns a copy, so the stored array itself never
        // leaves this object.
        this.artifactDeliverPatterns = artifactDeliverPatterns.clone();
    }
}
