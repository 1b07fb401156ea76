/*
 * Identifies one build life: either a regular one with project and process ids, or a CodeStation
 * one with its own id and project id, plus the repository holding its artifacts. Instances come
 * from the factories, from dependency XML through fromDependency, or from BuildLifeLookup.
 * lookupBuildProcess fetches the build process and its artifact delivery patterns from the server
 * once, then caches the result in the only mutable field.
 */
package com.torrotix.ubuild.codestation.client;

import com.torrotix.ubuild.codestation.xml.Dependency;

import org.apache.commons.httpclient.HttpClient;

public class BuildLife {

    private final String buildLifeId;

    private final String codestationBuildLifeId;

    private final String repoId;

    private final String projectId;

    private final String processId;

    private final String codestationProjectId;

    /**
     * Stays null until the first process lookup in lookupBuildProcess returns; after that it is
     * reused.
     */
    private BuildProcess buildProcess;

    static BuildLife newBuildLife(String buildLifeId,
                                  String repoId,
                                  String projectId,
                                  String processId) {
        return new BuildLife(buildLifeId, null, repoId, projectId, processId, null);
    }

    static BuildLife newCodestationBuildLife(String codestationBuildLifeId,
                                             String repoId,
                                             String codestationProjectId) {
        return new BuildLife(null, codestationBuildLifeId, repoId, null, null, codestationProjectId);
    }

    /**
     * Returns null unless the criteria name a build life id. A regular project wins over a
     * CodeStation project when both are set, and null is returned when neither is.
     */
    static BuildLife fromDependency(Dependency dependency) {
        BuildLife buildLife = null;

        if ((dependency.getCriteria() != null)
        && (dependency.getCriteria().getBuildLifeId() != null)) {
            if (dependency.getProject() != null) {
                buildLife = newBuildLife(
                        dependency.getCriteria().getBuildLifeId().toString(),
                        dependency.getProject().getRepositoryId(),
                        dependency.getProject().getProjectId().toString(),
                        dependency.getProject().getProcessId().toString());
            }
            else if (dependency.getCsProject() != null) {
                buildLife = newCodestationBuildLife(
                        dependency.getCriteria().getBuildLifeId().toString(),
                        dependency.getCsProject().getRepositoryId(),
                        dependency.getCsProject().getProjectId().toString());
            }
        }

        return buildLife;
    }

    private BuildLife(String buildLifeId,
                      String codestationBuildLifeId,
                      String repoId,
                      String projectId,
                      String processId,
                      String codestationProjectId) {
        this.buildLifeId = buildLifeId;
        this.codestationBuildLifeId = codestationBuildLifeId;
        this.repoId = repoId;
        this.projectId = projectId;
        this.processId = processId;
        this.codestationProjectId = codestationProjectId;
    }

    /**
     * Regular build lives leave the CodeStation id null, which is what tells the two kinds apart.
     */
    public boolean isCodestation() {
        return codestationBuildLifeId != null;
    }

    /**
     * Each factory sets only one of the two ids, so this returns the one that kind uses.
     */
    public String getId() {
        return buildLifeId != null
                ? buildLifeId
                : codestationBuildLifeId;
    }

    public String getRepositoryId() {
        return repoId;
    }

    public BuildProcess lookupBuildProcess(String url,
                                           AuthenticationCredentials credentials,
                                           HttpClient httpClient)
    throws Exception {
        // The URL, credentials and client are used only on the first call; later calls return the
        // cached process whatever arguments they pass.
        if (buildProcess == null) {
            BuildProcessLookup lookup = new BuildProcessLookup(url, credentials, httpClient);
            buildProcess = lookup.findBuildProcess(projectId, processId);

            ArtifactDeliverPatternLookup adpLookup =
                    new ArtifactDeliverPatternLookup(url, credentials, httpClient);
            // Passes this build life so the pattern lookup can build its URL from getId().
            ArtifactDeliverPattern[] artifactDeliverPatterns = adpLookup.findArtifactDeliverPatterns(this);

            buildProcess.setArtifactDeliverPatterns(artifactDeliverPatterns);
        }

        return buildProcess;
    }

    @Override
    public String toString() {
        // Falls back to Object's default text when neither id is set.
        String s = super.toString();
        if (buildLifeId != null) {
            s = "Build Life " + buildLifeId;
        }
        else if (codestationBuildLifeId != null) {
            s = "CodeStation Build Life " + codestationBuildLifeId;
        }
        return s;
    }
}
