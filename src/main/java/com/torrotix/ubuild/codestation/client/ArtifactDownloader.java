/*
 * Downloads the files of a repository's latest change set into one or more local directories
 * through the injected VFS client, and returns every downloaded file across all destinations.
 */
package com.torrotix.ubuild.codestation.client;

import com.torrotix.commons.util.StringUtil;
import com.torrotix.vfs.client.Client;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

class ArtifactDownloader extends VfsClientFactory {

    private final Client client;


    ArtifactDownloader(Client client) {
        this.client = client;
    }

    List<File> downloadArtifacts(String repoId,
                                 String artifactSet,
                                 String[] includes,
                                 String[] excludes,
                                 File... destinations)
    throws ArtifactDownloadException {
        List<File> artifacts = new ArrayList<File>();
        // Each destination gets its own full download. The first failure stops the loop and
        // throws, naming that destination, and the files collected so far are not returned. An
        // empty destinations list yields an empty list.
        for (File destination : destinations) {
            try {
                String pathPrefix = null;
                // An empty or "." set downloads with no prefix; any other set name is passed as
                // the prefix the client strips from paths.
                if (isDownloadOfSpecificArtifacts(artifactSet)) {
                    pathPrefix = artifactSet;
                }

                artifacts.addAll(
                        client.downloadLatestChangeSetFilesRemovingPrefix(
                                repoId, destination, includes, excludes, pathPrefix
                        )
                );
            }
            catch (Exception e) {
                throw new ArtifactDownloadException("Unable to download artifacts of " + repoId + " to "  + destination, e);
            }
        }
        return artifacts;
    }

    private boolean isDownloadOfSpecificArtifacts(String artifactSet) {
        return !StringUtil.isEmpty(artifactSet) && !".".equals(artifactSet);
    }

}
