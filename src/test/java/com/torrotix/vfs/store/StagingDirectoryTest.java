/*
 * Checks staging directories: a copying stage refuses a file whose content does not match the hash
 * it is staged under and keeps the file already staged with that hash, while a non-copying stage
 * hands back the original file.
 */
package com.torrotix.vfs.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.torrotix.commons.util.IO;
import com.torrotix.vfs.common.Hash;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StagingDirectoryTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private File write(String content) throws Exception {
        File file = temp.newFile();
        IO.writeTextFile(file, content, IO.utf8());
        return file;
    }

    @Test
    public void fileNotMatchingItsHashLeavesTheStagedFileOfThatHash() throws Exception {
        File good = write("content");
        Hash hash = Hash.hashForFile(good, "SHA-256");
        StagingDirectory stage = new CopyingStagingDirectoryFactory().createStagingDirectory();
        try {
            stage.stageFile("a.txt", hash, good);
            try {
                // Same hash as a.txt but different content, so staging must throw
                // IllegalArgumentException.
                stage.stageFile("b.txt", hash, write("other"));
                fail("a file not matching its hash is staged");
            }
            catch (IllegalArgumentException expected) {
            }
            // a.txt still hashes to the original, so the refused file did not overwrite the
            // content already staged under that hash.
            assertEquals(hash, Hash.hashForFile(stage.getStagedFile("a.txt"), "SHA-256"));
        }
        finally {
            // Deleted even if an assertion fails.
            stage.delete();
        }
    }

    @Test
    public void nonCopyingStageKeepsFilesWhereTheyAre() throws Exception {
        File file = write("content");
        StagingDirectory stage = new NonCopyingStagingDirectoryFactory().createStagingDirectory();
        stage.stageFile("a.txt", Hash.hashForFile(file, "SHA-256"), file);
        // The staged file is the original File itself, not a copy.
        assertEquals(file, stage.getStagedFile("a.txt"));
    }
}
