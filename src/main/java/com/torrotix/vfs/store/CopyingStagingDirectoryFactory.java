/*
 * Creates, on each call, a fresh directory under the JVM temporary directory, named with a random
 * UUID. It wraps that directory in a CopyingStagingDirectory, so each transaction stages its
 * content in its own place.
 */
package com.torrotix.vfs.store;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

public class CopyingStagingDirectoryFactory implements StagingDirectoryFactory {
    
    /**
     * Default constructor
     */
    public CopyingStagingDirectoryFactory() {
        super();
    }
    
    /**
     * {@inheritDoc}
     */
    public StagingDirectory createStagingDirectory() throws IOException {
        UUID uuid = UUID.randomUUID();
        String name = "uc-vfs-stage" + uuid.toString();
        File dir = new File(System.getProperty("java.io.tmpdir"));
        File workDir = new File(dir, name);
        workDir.mkdirs();
        return new CopyingStagingDirectory(workDir);
    }
}
