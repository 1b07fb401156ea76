/*
 * Holds one delivery rule for a build's artifacts: the artifact set name, a base directory, and
 * include and exclude patterns. The constructor fills in defaults for missing values and copies
 * the arrays. The getters return fresh copies, so no caller can change the stored patterns.
 */
package com.torrotix.ubuild.codestation.client;

import com.torrotix.commons.util.StringUtil;

public class ArtifactDeliverPattern {

    private final String artifactSet;

    private final String baseDirectory;

    private final String[] includes;

    private final String[] excludes;

    /* package */ ArtifactDeliverPattern(String artifactSet,
                                         String baseDirectory,
                                         String[] includes,
                                         String[] excludes) {
        this.artifactSet = artifactSet;
        this.baseDirectory = StringUtil.isEmpty(baseDirectory) ? "." : baseDirectory;
        // Only null gets the match-everything default; an empty array stays empty.
        this.includes = includes == null ? new String[] { "**/*" } : includes.clone();
        this.excludes = excludes == null ? new String[0] : excludes.clone();
    }

    public String getArtifactSet() {
        return artifactSet;
    }

    public String getBaseDirectory() {
        return baseDirectory;
    }

    public String[] getIncludes() {
        return includes.clone();
    }

    public String[] getExcludes() {
        return excludes.clone();
    }
}
