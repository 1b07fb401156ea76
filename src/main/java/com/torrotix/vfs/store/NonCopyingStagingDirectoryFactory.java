/*
 * Each call returns a new, empty NonCopyingStagingDirectory that stages files where they are.
 */
package com.torrotix.vfs.store;

import java.io.IOException;

public class NonCopyingStagingDirectoryFactory implements StagingDirectoryFactory {

    public StagingDirectory createStagingDirectory()
    throws IOException {
        return new NonCopyingStagingDirectory();
    }
}
