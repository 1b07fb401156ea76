/*
 * Runs Client against the embedded VFS server whose URL EmbeddedVfsServer supplies, checking
 * repositories, change sets and labels, downloads by latest, hash and label, and several other
 * paths. These are include and exclude patterns with prefix removal, the local cache, refusal of
 * entry paths outside the target, upload retries, TLS refusal, and copying to another repository
 * and to a deploy server. setUp writes the same five source files before each test. The upload
 * helper creates a repository, stages each regular file and commits one change set, returning the
 * IDs the tests then read back.
 */
package com.torrotix.vfs.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torrotix.commons.fileutils.filelister.FileListerBuilder;
import com.torrotix.commons.fileutils.filelister.FileType;
import com.torrotix.commons.util.unix.UnixPermissions;
import com.torrotix.deploy.standin.DeployStandInServer;
import com.torrotix.vfs.client.cache.Cache;
import com.torrotix.vfs.client.cache.CacheStagingFile;
import com.torrotix.vfs.common.ClientChangeSet;
import com.torrotix.vfs.common.ClientChangeSetDelta;
import com.torrotix.vfs.common.ClientPathEntry;
import com.torrotix.vfs.common.Hash;
import com.torrotix.vfs.server.EmbeddedVfsServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

import javax.net.ssl.SSLException;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The VFS client against the VFS web app.
 */
public class ClientTest {

    /**
     * A new folder per test holds the source tree, download targets, cache and key store.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String url;
    private Client client;
    private File source;

    @Before
    public void setUp() throws Exception {
        url = EmbeddedVfsServer.getUrl();
        // A new Client per test, so settings such as retries, cache and compression don't carry
        // over.
        client = new Client(url);
        source = tmp.newFolder("source");
        write("top.txt", "top");
        write("lib/a.jar", "jar a");
        write("lib/b.jar", "jar b");
        write("lib/notes.txt", "notes");
        // Written as raw bytes rather than text, so the byte-for-byte comparison also covers
        // content that is not plain text.
        Files.write(new File(source, "run.sh").toPath(), new byte[] {'#', '!', 0, (byte) 255});
    }

    private void write(String path, String content) throws IOException {
        File file = new File(source, path);
        // Creates lib/ for the nested paths.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    /** Upload the source folder (run.sh with mode 750); returns repository and change set IDs. */
    private String[] upload() throws Exception {
        String repoId = client.createRepository();
        // INCLUDE_ALL adds directory entries, and Permissions.NONE leaves permissions out, so only
        // run.sh gets them, from the loop below.
        ClientPathEntry[] entries = ClientPathEntry.createPathEntriesFromFileSystem(source, null, null,
                FileListerBuilder.Directories.INCLUDE_ALL, FileListerBuilder.Permissions.NONE,
                FileListerBuilder.Symlinks.AS_LINK, "SHA-256");
        for (int i = 0; i < entries.length; i++) {
            ClientPathEntry entry = entries[i];
            // run.sh's entry is rebuilt with the same hash, length and modification time plus
            // octal mode 750, owned by the current user.
            if (entry.getPath().equals("run.sh")) {
                entries[i] = ClientPathEntry.createFile(entry.getPath(), entry.getContentHash(), entry.getLength(),
                        entry.getLastModified(), Collections.singleton(UnixPermissions.createFromOctal("750",
                        System.getProperty("user.name"), System.getProperty("user.name"))));
            }
        }
        String stageId = client.createStagingDirectory();
        for (ClientPathEntry entry : entries) {
            // Only regular files carry content to stage; directory entries go into the change set
            // alone.
            if (FileType.REGULAR.equals(entry.getType())) {
                client.addFileToStagingDirectory(stageId, entry.getPath(), new File(source, entry.getPath()));
            }
        }
        // The commit sends every entry, directories included, and returns the change set ID as a
        // string.
        String changeSetId = client.commitStagingDirectory(stageId,
                ClientChangeSet.newChangeSet(repoId, "tester", "upload", entries));
        return new String[] {repoId, changeSetId};
    }

    private void assertSameFile(String path, File target) throws IOException {
        // The path serves as the assertion message, so a failure names the file.
        assertArrayEquals(path, Files.readAllBytes(new File(source, path).toPath()),
                Files.readAllBytes(new File(target, path).toPath()));
    }

    @Test
    public void repositoriesChangeSetsAndLabels() throws Exception {
        String[] uploaded = upload();
        // getRepository reports its latest change set ID as a string, compared directly.
        assertEquals(uploaded[1], client.getRepository(uploaded[0]).getLatestChangeSet());
        assertEquals(uploaded[1], client.getLatestChangeSet(uploaded[0]).getHash().toString());
        assertEquals(uploaded[1], client.getChangeSet(uploaded[0], uploaded[1]).getHash().toString());
        client.labelChangeSet(uploaded[0], uploaded[1], "v1", "tester", null);
        assertEquals(uploaded[1], client.getChangeSetByLabel(uploaded[0], "v1").getHash().toString());
    }

    @Test
    public void uploadAndDownloadByteForByte() throws Exception {
        String[] uploaded = upload();
        File target = tmp.newFolder("target");
        // Integrity checks, compression and permission setting are all turned on for this
        // download.
        client.setVerifyFileIntegrity(true);
        client.setUseCompression(true);
        client.setSetPermissions(true);
        client.downloadLatestChangeSetFiles(uploaded[0], target);
        for (String path : new String[] {"top.txt", "lib/a.jar", "lib/b.jar", "lib/notes.txt", "run.sh"}) {
            assertSameFile(path, target);
        }
        // Mode 750 reads as rwx for owner (7), r-x for group (5) and nothing for others (0).
        assertEquals("rwxr-x---",
                PosixFilePermissions.toString(Files.getPosixFilePermissions(new File(target, "run.sh").toPath())));

        File byHash = tmp.newFolder("byHash");
        // The same content is fetched by explicit hash and, below, by label.
        client.downloadChangeSetFiles(uploaded[0], uploaded[1], byHash);
        assertSameFile("lib/a.jar", byHash);
        client.labelChangeSet(uploaded[0], uploaded[1], "v1", "tester", null);
        File byLabel = tmp.newFolder("byLabel");
        client.downloadChangeSetFilesByLabel(uploaded[0], "v1", byLabel);
        assertSameFile("lib/b.jar", byLabel);
    }

    @Test
    public void serverWithAnUntrustedCertificateIsRefused() throws Exception {
        File keyStore = new File(tmp.getRoot(), "server.p12");
        // keytool writes a self-signed RSA key pair for CN=localhost to a PKCS12 file, valid one
        // day; the test requires exit code 0.
        assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", keyStore.getPath(), "-storepass", "secret", "-alias", "vfs", "-keyalg", "RSA",
                "-dname", "CN=localhost", "-validity", "1").inheritIO().start().waitFor());
        SslContextFactory.Server ssl = new SslContextFactory.Server();
        ssl.setKeyStorePath(keyStore.getPath());
        ssl.setKeyStorePassword("secret");
        Server server = new Server();
        // No port is set, so Jetty binds a free one, read back through getLocalPort after start.
        ServerConnector connector = new ServerConnector(server, ssl);
        server.addConnector(connector);
        server.start();
        try {
            // Any request needs the TLS handshake, and the test expects it to fail with
            // SSLException for a self-signed certificate.
            new Client("https://localhost:" + connector.getLocalPort()).createRepository();
            fail("a server with a self-signed certificate is trusted");
        }
        catch (SSLException expected) {
        }
        finally {
            // Stopped in finally so the port is freed even if the client unexpectedly succeeds.
            server.stop();
        }
    }

    @Test
    public void uploadToUnknownStageFailsAfterRetries() throws Exception {
        // One retry with no wait keeps the failing upload short.
        client.setUploadRetryLimit(1);
        client.setUploadRetryWait(0);
        try {
            // A random UUID names a stage that was never created.
            client.addFileToStagingDirectory(UUID.randomUUID().toString(), "top.txt",
                    new File(source, "top.txt"));
            fail("staged into an unknown stage");
        }
        catch (Exception expected) {
            // The error text must contain "not found", whatever exception type carries it.
            assertTrue(expected.getMessage(), expected.getMessage().contains("not found"));
        }
    }

    @Test
    public void includesExcludesAndPrefixRemoval() throws Exception {
        String[] uploaded = upload();
        File target = tmp.newFolder("target");
        String[] includes = {"**/*"};
        String[] excludes = {"*.txt"};
        // The last argument "lib" is stripped from the front of paths, so lib/a.jar lands as a.jar
        // directly in the target.
        client.downloadLatestChangeSetFilesRemovingPrefix(uploaded[0], target, includes, excludes, "lib");
        assertArrayEquals(Files.readAllBytes(new File(source, "lib/a.jar").toPath()),
                Files.readAllBytes(new File(target, "a.jar").toPath()));
        assertTrue(new File(target, "b.jar").isFile());
        assertFalse(new File(target, "notes.txt").exists());
        assertFalse(new File(target, "top.txt").exists());
        // Prefix removal leaves no lib folder in the target.
        assertFalse(new File(target, "lib").exists());

        // the caller's patterns are left as they were, for the next download
        File again = tmp.newFolder("again");
        client.downloadLatestChangeSetFilesRemovingPrefix(uploaded[0], again, includes, excludes, "lib");
        assertTrue(new File(again, "a.jar").isFile());
        assertFalse(new File(again, "notes.txt").exists());
    }

    @Test
    public void cacheServesKnownContent() throws Exception {
        String[] uploaded = upload();
        // The cache lives in its own folder; once set, the client's downloads go through it.
        Cache cache = new Cache(tmp.newFolder("cache"));
        client.setCache(cache);
        client.downloadLatestChangeSetFiles(uploaded[0], tmp.newFolder("first"));
        // The cache is keyed by the raw bytes of the SHA-256 content hash.
        byte[] hash = Hash.hashForFile(new File(source, "top.txt"), "SHA-256").getBytes();
        assertTrue(cache.isCached(hash));

        // replace the cached content: a second download must take it from the cache
        CacheStagingFile replacement = cache.stage(hash);
        replacement.getStream().write("cached".getBytes(StandardCharsets.UTF_8));
        replacement.commit();
        File second = tmp.newFolder("second");
        // Including only "top.txt" limits the target to that one file, as the list check shows.
        client.downloadLatestChangeSetFiles(uploaded[0], second, new String[] {"top.txt"}, null);
        assertEquals(Collections.singletonList("top.txt"), Arrays.asList(second.list()));
        // "cached" differs from the server's "top", so it can only have come from the cache.
        assertEquals("cached", new String(Files.readAllBytes(new File(second, "top.txt").toPath()),
                StandardCharsets.UTF_8));
    }

    @Test
    public void entryPathLeavingTargetIsRefused() throws Exception {
        // The path climbs one level above the target folder; the length 4 matches "evil".
        ClientPathEntry evil = ClientPathEntry.createFile("../evil.txt", Hash.hashForStringContent("evil", "SHA-256"), 4,
                null, null);
        File target = tmp.newFolder("target");
        try {
            // The delta is built locally with one entry; null includes and excludes apply no
            // filter.
            client.downloadChangeSetDelta(new ClientChangeSetDelta("repo", Collections.singletonList(evil)),
                    target, null, null);
            fail("entry outside the target folder accepted");
        }
        catch (IOException expected) {
            // Nothing may appear in the target's parent, the temporary root.
            assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
        }
    }

    @Test
    public void copyChangeSetToServerAndDeploy() throws Exception {
        String[] uploaded = upload();
        String targetRepo = client.createRepository();
        // Copies within the same server into a second repository; the last argument is the label
        // the next line reads back.
        String copied = client.copyChangeSet(uploaded[0], uploaded[1], url, targetRepo, null, null, null, "copy");
        assertEquals(copied, client.getChangeSetByLabel(targetRepo, "copy").getHash().toString());

        DeployStandInServer deploy = new DeployStandInServer(0, tmp.newFolder("deploy"));
        deploy.start();
        try {
            // Sends the copied change set to the deploy server as application "app", version "2".
            client.copyChangeSetToTorroTixDeploy(targetRepo, copied, deploy.getUrl(), "app", null, null, null, "2");
            assertSameFile("lib/a.jar", deploy.getVersionDirectory("app", "2"));
        }
        finally {
            // Stopped in finally so the server does not outlive the test.
            deploy.stop();
        }
    }
}
