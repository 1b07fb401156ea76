/*
 * Drives the REST interface of the VFS web app over HTTP against one embedded server shared by all
 * tests. Calls go partly through the Client class and partly through raw HttpURLConnection
 * requests that check status codes and headers. commitOneFile builds the usual fixture: a new
 * repository whose first change set holds a single staged file. The tests cover creating and
 * reading repositories, staging, reaping of expired stages, hash checks on upload, and looking up
 * change sets by hash, name and label. They also cover single and batched downloads, and copying
 * change sets to another server or to a deploy server.
 */
package com.torrotix.vfs.server.rest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torrotix.commons.fileutils.filelister.FileListerBuilder;
import com.torrotix.deploy.standin.DeployStandInServer;
import com.torrotix.vfs.client.Client;
import com.torrotix.vfs.common.ClientChangeSet;
import com.torrotix.vfs.common.ClientPathEntry;
import com.torrotix.vfs.common.FileTransferCodec;
import com.torrotix.vfs.common.Hash;
import com.torrotix.vfs.server.EmbeddedVfsServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import org.codehaus.jettison.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The REST jobs of the VFS web app, driven over HTTP.
 */
public class VfsServerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set once before any test; the server keeps running for the rest of the JVM, so every test
     * shares it and its stores.
     */
    private static String url;
    private static Client client;

    @BeforeClass
    public static void startServer() throws Exception {
        // getUrl starts the server only on its first call; later calls return the same URL.
        url = EmbeddedVfsServer.getUrl();
        client = new Client(url);
    }

    /** One file "a.txt" with the given content, committed to a new repository. */
    private String[] commitOneFile(String content) throws Exception {
        File dir = tmp.newFolder();
        Files.write(new File(dir, "a.txt").toPath(), content.getBytes(StandardCharsets.UTF_8));
        // Lists the folder into path entries with SHA-256 content hashes; a.txt is the only file,
        // so entries[0] is that file.
        ClientPathEntry[] entries = ClientPathEntry.createPathEntriesFromFileSystem(dir, null, null,
                FileListerBuilder.Directories.INCLUDE_ALL, FileListerBuilder.Permissions.NONE,
                FileListerBuilder.Symlinks.AS_LINK, "SHA-256");
        String repoId = client.createRepository();
        String stageId = client.createStagingDirectory();
        // The upload is staged under the same path its entry carries, "a.txt".
        client.addFileToStagingDirectory(stageId, "a.txt", new File(dir, "a.txt"));
        String hash = client.commitStagingDirectory(stageId,
                ClientChangeSet.newChangeSet(repoId, "tester", "one file", entries));
        // Callers rely on this order: [0] repository id, [1] change set hash text, [2] content
        // hash text of a.txt.
        return new String[] {repoId, hash, entries[0].getContentHash().toString()};
    }

    private HttpURLConnection request(String method, String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url + path).openConnection();
        connection.setRequestMethod(method);
        // Redirects are not followed, so tests see the server's own status code and Location
        // header.
        connection.setInstanceFollowRedirects(false);
        return connection;
    }

    /** A request with a JSON body. */
    private HttpURLConnection request(String method, String path, String json) throws Exception {
        HttpURLConnection connection = request(method, path);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        // The body is written here; the caller reads the response code afterwards.
        try (OutputStream out = connection.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        return connection;
    }

    /** The text form of a hash as a URL path segment. */
    private static String segment(Hash hash) {
        // Percent-encodes the braces of the "ALGORITHM{hex}" form so the hash fits in a URL path,
        // e.g. SHA-256{...} becomes SHA-256%7B...%7D.
        return hash.toString().replace("{", "%7B").replace("}", "%7D");
    }

    private static String read(InputStream in) throws Exception {
        // Reads the whole stream as UTF-8 and closes it even if reading fails.
        try {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        finally {
            in.close();
        }
    }

    @Test
    public void createRepository() throws Exception {
        // A plain POST to /repo answers 201 with a Location under /repo/, while /repo/create
        // answers 200 with the new id as the body.
        HttpURLConnection created = request("POST", "/repo");
        assertEquals(201, created.getResponseCode());
        assertTrue(created.getHeaderField("Location").startsWith(url + "/repo/"));

        HttpURLConnection ok = request("POST", "/repo/create");
        assertEquals(200, ok.getResponseCode());
        String id = read(ok.getInputStream());
        assertEquals(id, client.getRepository(id).getRepositoryId());
    }

    @Test
    public void readRepository() throws Exception {
        String[] committed = commitOneFile("read");
        HttpURLConnection get = request("GET", "/repo/" + committed[0]);
        assertEquals(200, get.getResponseCode());
        // The repository document must mention the hash of its one change set.
        assertTrue(read(get.getInputStream()).contains(committed[1]));
        assertEquals(committed[1], client.getRepository(committed[0]).getLatestChangeSet());
    }

    @Test
    public void stageFiles() throws Exception {
        String stageId = client.createStagingDirectory();
        File file = tmp.newFile();
        Files.write(file.toPath(), "staged".getBytes(StandardCharsets.UTF_8));
        // The nested path "dir/s.txt" must stay whole both in the listing and in the content URL.
        client.addFileToStagingDirectory(stageId, "dir/s.txt", file);

        HttpURLConnection listing = request("GET", "/stage/" + stageId);
        JSONObject stage = new JSONObject(read(listing.getInputStream()));
        assertEquals("dir/s.txt", stage.getJSONArray("staged-files").getJSONObject(0).getString("path"));
        HttpURLConnection content = request("GET", "/stage/" + stageId + "/dir/s.txt");
        assertEquals("staged", read(content.getInputStream()));
        // The served file carries its content hash in a Content-Hash header, in the same text form
        // as Hash.toString.
        assertEquals(Hash.hashForFile(file, "SHA-256").toString(), content.getHeaderField("Content-Hash"));

        assertEquals(200, request("DELETE", "/stage/" + stageId).getResponseCode());
        // After the DELETE the stage is gone, so a GET gives 404.
        assertEquals(404, request("GET", "/stage/" + stageId).getResponseCode());
    }

    @Test
    public void expiredStagesAreReaped() throws Exception {
        String stageId = client.createStagingDirectory();
        // The reaper takes its check period and expiration from these system properties; both are
        // set very short so the new stage expires almost at once.
        System.setProperty(StagingResource.REAPER_CHECK_PERIOD_PROPERTY, "50");
        System.setProperty(StagingResource.REAPER_EXPIRATION_PROPERTY, "1");
        try {
            // Restarting the reaper makes it use the short settings.
            StagingResource.startReaper();
            long end = System.currentTimeMillis() + 5000;
            // Polls every 50 ms, for up to 5000 ms, until the stage answers 404.
            while (request("GET", "/stage/" + stageId).getResponseCode() != 404) {
                assertTrue("stage not reaped", System.currentTimeMillis() < end);
                Thread.sleep(50);
            }
        }
        finally {
            System.clearProperty(StagingResource.REAPER_CHECK_PERIOD_PROPERTY);
            System.clearProperty(StagingResource.REAPER_EXPIRATION_PROPERTY);
            // Restarting after the properties are cleared puts the reaper back on its defaults for
            // later tests on the shared server.
            StagingResource.startReaper();
        }
    }

    @Test
    public void stagedFileWithWrongHashIsRefused() throws Exception {
        String stageId = client.createStagingDirectory();
        File good = tmp.newFile();
        Files.write(good.toPath(), "content".getBytes(StandardCharsets.UTF_8));
        client.addFileToStagingDirectory(stageId, "good.txt", good);
        HttpURLConnection put = request("PUT", "/stage/" + stageId + "/bad.txt");
        put.setDoOutput(true);
        byte[] content = "content".getBytes(StandardCharsets.UTF_8);
        // Hand-built upload body: the length as an 8-byte long, the bytes, then the claimed hash
        // as modified UTF-8, here the hash of "other" rather than of the bytes sent.
        DataOutputStream out = new DataOutputStream(put.getOutputStream());
        out.writeLong(content.length);
        out.write(content);
        out.writeUTF(Hash.hashForStringContent("other", "SHA-256").toString());
        out.close();
        assertEquals(500, put.getResponseCode());
        assertEquals(404, request("GET", "/stage/" + stageId + "/bad.txt").getResponseCode());
        // the refused file had the content of good.txt, which stays staged
        assertEquals("content", read(request("GET", "/stage/" + stageId + "/good.txt").getInputStream()));
    }

    @Test
    public void failedCommitKeepsTheStage() throws Exception {
        String stageId = client.createStagingDirectory();
        // A body of "{" is not valid JSON, so the commit fails with 500, yet the stage still
        // answers 200 afterwards.
        assertEquals(500, request("PUT", "/stage/" + stageId, "{").getResponseCode());
        assertEquals(200, request("GET", "/stage/" + stageId).getResponseCode());
    }

    @Test
    public void commitAndReadChangeSets() throws Exception {
        String[] committed = commitOneFile("commit");
        String repoId = committed[0];
        ClientChangeSet byHash = client.getChangeSet(repoId, committed[1]);
        assertEquals(committed[1], byHash.getHash().toString());
        assertEquals("a.txt", byHash.getEntries()[0].getPath());
        // "latest", "head" and "trunk" all resolve to the one committed change set.
        for (String name : new String[] {"latest", "head", "trunk"}) {
            assertEquals(committed[1], client.getChangeSet(repoId, name).getHash().toString());
        }
        // A random repository id gives 404.
        assertEquals(404, request("GET", "/repo/" + UUID.randomUUID() + "/latest").getResponseCode());
    }

    @Test
    public void labelChangeSet() throws Exception {
        String[] committed = commitOneFile("label");
        // The change set can be given by the name "latest" or by its hash; both must resolve to
        // the committed one.
        client.labelChangeSet(committed[0], "latest", "rel", "tester", null);
        assertEquals(committed[1], client.getChangeSetByLabel(committed[0], "rel").getHash().toString());
        client.labelChangeSet(committed[0], committed[1], "release-1", "tester", "first");
        assertEquals(committed[1], client.getChangeSetByLabel(committed[0], "release-1").getHash().toString());
        // An unknown label gives 404.
        assertEquals(404, request("GET", "/repo/" + committed[0] + "/byLabel/none").getResponseCode());
    }

    @Test
    public void serveContents() throws Exception {
        String[] committed = commitOneFile("contents");
        File file = new File(tmp.getRoot(), "got.txt");
        client.downloadFile(committed[2], file);
        assertEquals("contents", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));

        HttpURLConnection files = request("POST", "/files");
        files.setDoOutput(true);
        files.setRequestProperty("Content-Type", "application/json");
        // Asks for the batched binary transfer format with gzip encoding; the body is a JSON array
        // of hash texts, one stored and one missing.
        files.setRequestProperty("Accept", "application/x-torrotix.vfs.v1");
        files.setRequestProperty("Accept-Encoding", "gzip");
        String missing = Hash.hashForStringContent("missing", "SHA-256").toString();
        try (OutputStream out = files.getOutputStream()) {
            out.write(("[\"" + committed[2] + "\",\"" + missing + "\"]").getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, files.getResponseCode());
        assertEquals("gzip", files.getHeaderField("Content-Encoding"));
        try (InputStream in = new GZIPInputStream(files.getInputStream())) {
            FileTransferCodec codec = new FileTransferCodec();
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            // Each decode call reads the next file of the batch in request order; the first is the
            // content of a.txt.
            codec.decode(content, in, null);
            assertEquals("contents", content.toString("UTF-8"));
            try {
                // The missing hash shows up inside the 200 response, so decoding it throws
                // FileNotFoundException.
                codec.decode(new ByteArrayOutputStream(), in, null);
                fail("missing file decoded");
            }
            catch (FileNotFoundException expected) {
            }
        }
    }

    @Test
    public void unknownHashIsNotFound() throws Exception {
        // The raw GET needs the encoded path segment, while the client below takes the plain text
        // form of the hash.
        assertEquals(404, request("GET", "/file/" + segment(Hash.hashForStringContent("unknown", "SHA-256"))).getResponseCode());
        try {
            client.downloadFile(Hash.hashForStringContent("unknown", "SHA-256").toString(), new File(tmp.getRoot(), "x"));
            fail("unknown hash downloaded");
        }
        catch (Exception expected) {
        }
    }

    @Test
    public void copyToServer() throws Exception {
        String[] committed = commitOneFile("copied");
        String targetRepo = client.createRepository();
        // Copies into a second repository on the same server and returns the hash of the new
        // change set there.
        String copied = client.copyChangeSet(committed[0], committed[1], url, targetRepo, null, null, null, null);
        ClientChangeSet target = client.getLatestChangeSet(targetRepo);
        assertEquals(copied, target.getHash().toString());
        // The copy refers to the same content hash as the source entry.
        assertEquals(committed[2], target.getEntries()[0].getContentHash().toString());

        String body = new JSONObject().put("url", url).put("repo", targetRepo).put("headers", new JSONObject()).toString();
        // The REST form names the source change set in the path ("latest") and takes the target
        // url, repo and headers as JSON; it answers 201.
        assertEquals(201, request("POST", "/repo/" + committed[0] + "/latest/copyToServer", body).getResponseCode());
    }

    @Test
    public void copyToTorroTixDeploy() throws Exception {
        String[] committed = commitOneFile("deployed");
        // Port 0 lets the deploy server pick its own port; the new folder is where it keeps
        // deployed versions.
        DeployStandInServer deploy = new DeployStandInServer(0, tmp.newFolder());
        deploy.start();
        try {
            String location = client.copyChangeSetToTorroTixDeploy(committed[0], committed[1], deploy.getUrl(),
                    "web", null, null, null, "1.0");
            // The returned location points at the artifacts of component "web", version "1.0".
            assertEquals(deploy.getUrl() + "/cli/version/downloadArtifacts?component=web&version=1.0", location);
            File deployed = new File(deploy.getVersionDirectory("web", "1.0"), "a.txt");
            assertArrayEquals("deployed".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(deployed.toPath()));
        }
        finally {
            // Stopped even when an assertion fails.
            deploy.stop();
        }
    }
}
