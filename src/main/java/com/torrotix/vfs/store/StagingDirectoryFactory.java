package com.torrotix.vfs.store;

import java.io.IOException;

/**
 * Creates the staging directories of file store transactions.
 */
public interface StagingDirectoryFactory {

    /**
     * Create a new empty staging directory
     * @return The new staging directory
     * @throws IOException if the directory can't be created
     */
    StagingDirectory createStagingDirectory() throws IOException;
}
