package com.torrotix.vfs.store;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

public class NonCopyingStagingDirectoryFactory implements StagingDirectoryFactory {

    public StagingDirectory createStagingDirectory()
    throws IOException {
        UUID uuid = UUID.randomUUID();
        String name = "uc-vfs-stage" + uuid.toString();
        File tempDir = new File(System.getProperty("java.io.tmpdir"));
        File dir = new File(tempDir, name);
        dir.mkdirs();
        return new CopyingStagingDirectory(dir);
    }
}
