/*
 * Uploads files from a local directory into a VFS repository as a new change set. uploadArtifacts
 * normalises the target path and collects path entries, with their hashes, from the file system.
 * It can then check that something was found, stages each regular file, and commits the staging
 * directory with a change set built on the repository's latest one. The failIfNotFound flag, set
 * before the call, decides whether those checks run. Any failure is wrapped in an
 * ArtifactUploadException, and a failure after staging began deletes the staging directory first.
 */
package com.torrotix.ubuild.codestation.client;

import com.torrotix.commons.fileutils.filelister.FileListerBuilder;
import com.torrotix.commons.fileutils.filelister.FileType;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.vfs.client.Client;
import com.torrotix.vfs.common.ClientChangeSet;
import com.torrotix.vfs.common.ClientPathEntry;
import com.torrotix.vfs.common.ClientRepository;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

class ArtifactUploader extends VfsClientFactory {

    private static final Logger log = Logger.getLogger(ArtifactUploader.class);

    private final Client client;

    /**
     * False by default; while false, the checks for a missing source directory and for an empty
     * entry list are skipped.
     */
    private boolean failIfNotFound;


    ArtifactUploader(Client client) {
        this.failIfNotFound = false;
        this.client = client;
    }

    public void setFailIfNotFound(boolean failIfNotFound) {
        this.failIfNotFound = failIfNotFound;
    }

    void uploadArtifacts(String repoId,
                         String artifactSet,
                         File baseDirectory,
                         String[] includes,
                         String[] excludes,
                         FileListerBuilder.Directories directories,
                         FileListerBuilder.Permissions permissions,
                         FileListerBuilder.Symlinks symlinks,
                         String hashAlgorithm,
                         List<String> additionalDigestAlgorithms)
    throws ArtifactUploadException {
        try {
            // The prefix is normalised before listing, e.g. "dist\bin" becomes "dist/bin/". This
            // way the entries, the later prefix stripping and the empty check all use the same
            // form.
            if (isUploadToSpecificPath(artifactSet)) {
                artifactSet = formatArtifactPath(artifactSet);
            }

            List<String> hashAlgorithms = new ArrayList<String>();
            // The primary hash algorithm always comes first, followed by any additional ones; a
            // null additional list adds none.
            hashAlgorithms.add(hashAlgorithm);
            if (additionalDigestAlgorithms != null) {
                hashAlgorithms.addAll(additionalDigestAlgorithms);
            }

            ClientRepository repo = client.getRepository(repoId);
            String latestChangeSetId = repo.getLatestChangeSet();
            // A repository with no change set yet yields null here, and that later selects
            // creating the first change set instead of extending the latest one.
            ClientChangeSet latestChangeSet = (latestChangeSetId != null)
                    ? client.getLatestChangeSet(repoId)
                    : null;

            log.info("Uploading artifacts from " + baseDirectory.getAbsolutePath());
            if (includes != null) {
                log.info("Including [" + StringUtil.join(includes, ", ") + "]");
            }
            if (excludes != null) {
                log.info("Excluding [" + StringUtil.join(excludes, ", ") + "]");
            }

            ClientPathEntry[] entries =
                    ClientPathEntry.createPathEntriesFromFileSystemWithPrefix(
                            baseDirectory, includes, excludes, artifactSet,
                            directories, permissions, symlinks, hashAlgorithms.toArray(new String[0]));

            if (failIfNotFound) {
                if (!(baseDirectory.exists() && baseDirectory.isDirectory())) {
                    throw new Exception("The directory containing the artifacts does not exist.");
                }

                // A single entry whose name plus a slash equals the prefix is only the prefix
                // directory itself. For example, set "lib/" with one entry named "lib" means
                // nothing under it matched.
                if (entries.length == 1) {
                    String entry = entries[0].getName() + "/";
                    if (entry.equals(artifactSet)) {
                        throw new Exception("There were no artifacts to upload.");
                    }
                }
            }

            String stageId = client.createStagingDirectory();
            try {
                for (ClientPathEntry entry : entries) {
                    // Only regular files are sent to staging; directory and other entries still
                    // reach the change set through the entries array.
                    if (FileType.REGULAR.equals(entry.getType())) {
                        String filePath = entry.getPath();
                        if (isUploadToSpecificPath(artifactSet)) {
                            // Entry paths carry the set prefix, but the file on disk sits under
                            // baseDirectory without it. For example, with set "lib/" and path
                            // "lib/a/x.jar", the code reads baseDirectory/a/x.jar and stages it
                            // under lib/a/x.jar.
                            filePath = filePath.substring(artifactSet.length());
                        }
                        File entryFile = new File(baseDirectory, filePath);

                        log.info("Adding " + filePath + " for upload...");
                        client.addFileToStagingDirectory(stageId, entry.getPath(),
                                entryFile);
                    }
                }

                ClientChangeSet changeSet;
                if (latestChangeSet == null) {
                    changeSet = ClientChangeSet.newChangeSet(repoId,
                            "codestation", "", entries);
                    log.debug("Creating first change set for repository...");
                }
                else {
                    // Extends the change set fetched before staging, adding the whole entries
                    // array.
                    changeSet = latestChangeSet.addEntries("codestation", "",
                            false, entries);
                    log.debug("Adding a new change set for repository...");
                }

                log.debug("Committing change set...");
                String changeSetId = client.commitStagingDirectory(stageId,
                        changeSet);
                log.debug("Created change set: " + changeSetId);
            }
            catch (Exception e) {
                // Removes the partly filled staging directory, then rethrows so the outer catch
                // still wraps the failure.
                client.deleteStagingDirectory(stageId);
                throw e;
            }
        }
        catch (Exception e) {
            throw new ArtifactUploadException("Unable to upload artifacts to " + repoId + " from " + baseDirectory + ": " + e.getMessage(), e);
        }
    }

    private boolean isUploadToSpecificPath(String artifactSet) {
        return !StringUtil.isEmpty(artifactSet) && !".".equals(artifactSet);
    }

    /**
     * Turns backslashes into forward slashes and ensures exactly one trailing slash is added when
     * none is present.
     */
    private String formatArtifactPath(String artifactSet) {
        artifactSet = artifactSet.replace('\\', '/');
        if (!artifactSet.endsWith("/")) {
            artifactSet += "/";
        }
        return artifactSet;
    }
}
