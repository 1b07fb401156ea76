/*
 * Each test writes a fresh data.json into the data directory the class-wide server was started
 * with, replacing each @REPO-<id>@ placeholder with a random repository id, and writes
 * app-dependencies.xml next to it. It also writes a small source tree. Tests then upload through
 * CodestationClient or the CLI and check downloaded files or the regular files in a repository's
 * latest change set. cli parses the arguments, runs them and expects exit code 0; assertCliError
 * expects InvalidCommandLineException with an exact message. Expected file sets follow from the
 * source tree: bin gets a.jar and sub/b.jar but not notes.txt, and docs gets guide.txt but not
 * draft.tmp.
 */
package com.torrotix.ubuild.codestation.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torrotix.commons.fileutils.filelister.FileListerBuilder.Directories;
import com.torrotix.commons.fileutils.filelister.FileListerBuilder.Permissions;
import com.torrotix.commons.fileutils.filelister.FileListerBuilder.Symlinks;
import com.torrotix.commons.fileutils.filelister.FileType;
import com.torrotix.ubuild.codestation.server.CodestationServerLauncher;
import com.torrotix.vfs.client.Client;
import com.torrotix.vfs.common.ClientPathEntry;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.io.FileUtils;
import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The codestation CLI and CodestationClient against the VFS web app with the CodeStation server
 * stand-in (both from CodestationServerLauncher, on a free loopback port). Every test gets fresh
 * VFS repositories for the build lives of the stand-in's data.
 */
public class CodestationClientTest {

    private static File dataDir;
    private static Server server;
    private static String url;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Map<String, String> repos = new HashMap<String, String>();
    private File src;

    @BeforeClass
    public static void startServer() throws Exception {
        dataDir = Files.createTempDirectory("codestation-data").toFile();
        // Port 0 lets the launcher pick a free port, which getPort reports afterwards.
        server = CodestationServerLauncher.start(new File(dataDir, "data.json"), 0);
        url = "http://127.0.0.1:" + CodestationServerLauncher.getPort(server);
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
        FileUtils.deleteDirectory(dataDir);
    }

    @Before
    public void writeDataAndSources() throws Exception {
        String data = resource("codestation-data.json");
        // Every build life gets a new random repository id per test, so uploads from one test are
        // never seen by the next.
        for (String buildLife : new String[] { "101", "102", "103", "201", "501" }) {
            repos.put(buildLife, UUID.randomUUID().toString());
            data = data.replace("@REPO-" + buildLife + "@", repos.get(buildLife));
        }
        // Overwrites the data file written for the previous test.
        write(new File(dataDir, "data.json"), data);
        write(new File(dataDir, "app-dependencies.xml"), resource("app-dependencies.xml"));

        // build/ holds the files expected in the bin set and docs/ the files for the docs set;
        // notes.txt and draft.tmp are the ones expected to be left out.
        src = tmp.newFolder("src");
        write(new File(src, "build/a.jar"), "a");
        write(new File(src, "build/sub/b.jar"), "b");
        write(new File(src, "build/notes.txt"), "notes");
        write(new File(src, "docs/guide.txt"), "guide");
        write(new File(src, "docs/draft.tmp"), "draft");
    }

    @Test
    public void downloadsAnArtifactSetOfTheLatestMatchingBuildLife() throws Exception {
        // Artifacts exist only in 101, so the download below must resolve libs/main with status
        // success to 101 to get any files.
        client().uploadAllArtifacts(buildLife("101"), src);
        File out = tmp.newFolder("out");

        cli("download", "--url", url, "--user", "admin", "--password", "secret",
                "-p", "libs", "-bp", "main", "--status", "success", "--set", "bin", "-d", out.getPath());

        // A single set is downloaded straight into out, keeping subdirectories but with no set
        // directory.
        assertEquals("a", read(new File(out, "a.jar")));
        assertEquals("b", read(new File(out, "sub/b.jar")));
        assertFalse(new File(out, "guide.txt").exists());
    }

    @Test
    public void uploadsOneArtifactSetPerItsDeliveryPattern() throws Exception {
        cli("upload", "--url", url, "--auth-token", "token-1", "-bl", "101", "--set", "bin", "-d", src.getPath());

        // Only the bin set is uploaded, under bin/; notes.txt is not included.
        assertEquals(Arrays.asList("bin/a.jar", "bin/sub/b.jar"), files(repos.get("101")));
    }

    @Test
    public void uploadsAllArtifactSetsAndDownloadsThemBack() throws Exception {
        File out = tmp.newFolder("out");

        cli("uploadAll", "--url", url, "--auth-token", "token-1", "-bl", "101", "-d", src.getPath());
        // Without --set the download writes each set under a directory named after it.
        cli("download", "--url", url, "--auth-token", "token-1", "-bl", "101", "-d", out.getPath());

        assertEquals("a", read(new File(out, "bin/a.jar")));
        assertEquals("b", read(new File(out, "bin/sub/b.jar")));
        assertEquals("guide", read(new File(out, "docs/guide.txt")));
        // draft.tmp and notes.txt are absent because they were never uploaded.
        assertFalse(new File(out, "docs/draft.tmp").exists());
        assertFalse(new File(out, "bin/notes.txt").exists());
    }

    @Test
    public void downloadsEachDependencyIntoItsDirectory() throws Exception {
        // Only the bin set of 101 is uploaded here, and junit.jar goes to repository 501.
        client().uploadArtifactSet(buildLife("101"), "bin", src);
        uploadThirdParty();
        File byBuildLife = tmp.newFolder("by-build-life");
        File byProcess = tmp.newFolder("by-process");

        // The lookup by build life and the lookup by process and branch must produce the same
        // layout.
        cli("dependencies", "--url", url, "--auth-token", "token-1", "-bl", "201", "-d", byBuildLife.getPath());
        cli("dependencies", "--url", url, "--auth-token", "token-1", "-p", "app", "-bp", "main",
                "-d", byProcess.getPath());

        for (File out : new File[] { byBuildLife, byProcess }) {
            assertEquals("a", read(new File(out, "lib/a.jar")));
            assertEquals("junit", read(new File(out, "lib/thirdparty/junit.jar")));
        }
    }

    @Test
    public void rejectsIncompleteCommandLines() throws Exception {
        // Each call leaves out or breaks one required part: the action, its name, the URL, the
        // password, the build choice, or an option.
        assertCliError("Expected a CodeStation action as a argument: dependencies, download, upload",
                "--url", url, "--auth-token", "token-1");
        assertCliError("Unrecognized CodeStation action: fetch", "fetch", "--url", url, "--auth-token", "token-1");
        assertCliError("CodeStation URL not provided.", "download", "-bl", "101", "--auth-token", "token-1");
        assertCliError("No authentication credentials provided.", "download", "--url", url, "--user", "admin");
        assertCliError("Either a build config or a build life must be specified.",
                "dependencies", "--url", url, "--auth-token", "token-1");
        // Parser errors are rethrown with this prefix.
        assertCliError("Unable to parse command line: Unrecognized option: --bogus", "download", "--bogus");
    }

    @Test
    public void downloadsDependenciesOfALocalDependenciesFile() throws Exception {
        CodestationClient client = client();
        client.uploadAllArtifacts(buildLife("102"), src);
        File xml = new File(tmp.getRoot(), "dependencies.xml");
        write(xml, resource("local-dependencies.xml"));
        File forBuildLife = tmp.newFolder("for-build-life");
        File forProcess = tmp.newFolder("for-process");

        // downloadDependencies takes either a build life or a build process, with a local
        // dependencies file.
        client.downloadDependencies(buildLife("201"), xml, forBuildLife);
        client.downloadDependencies(client.getBuildProcessLookup().findBuildProcess("app", "main"), xml, forProcess);

        assertEquals("guide", read(new File(forBuildLife, "doc/guide.txt")));
        // The local file delivers guide.txt to two places for the same build life.
        assertEquals("guide", read(new File(forBuildLife, "copy/doc/guide.txt")));
        assertEquals("guide", read(new File(forProcess, "doc/guide.txt")));
    }

    @Test
    public void dependenciesWithAFileUseThatFile() throws Exception {
        client().uploadAllArtifacts(buildLife("102"), src);
        File xml = new File(tmp.getRoot(), "dependencies.xml");
        write(xml, resource("local-dependencies.xml"));
        File byBuildLife = tmp.newFolder("by-build-life");
        File byProcess = tmp.newFolder("by-process");

        cli("dependencies", "--url", url, "--auth-token", "token-1", "-bl", "201", "-f", xml.getPath(),
                "-d", byBuildLife.getPath());
        cli("dependencies", "--url", url, "--auth-token", "token-1", "-p", "app", "-bp", "main",
                "-f", xml.getPath(), "-d", byProcess.getPath());

        for (File out : new File[] { byBuildLife, byProcess }) {
            assertEquals("guide", read(new File(out, "doc/guide.txt")));
            // With -f the local file is used in place of the server's dependencies, so nothing is
            // written to lib.
            assertFalse(new File(out, "lib").exists());
        }
    }

    @Test
    public void copiesAllArtifactsToAnotherServer() throws Exception {
        client().uploadAllArtifacts(buildLife("101"), src);
        String target = UUID.randomUUID().toString();

        // Copies to the same server into a new repository id, with label "copied" and an empty
        // map.
        client().copyAllArtifacts(buildLife("101"), url, target, "admin", "secret",
                new HashMap<String, String>(), "copied");

        // All three uploaded set files arrive, and notes.txt and draft.tmp are still left out.
        assertEquals(Arrays.asList("bin/a.jar", "bin/sub/b.jar", "docs/guide.txt"), files(target));
        assertNotNull(new Client(url).getChangeSetByLabel(target, "copied"));
    }

    @Test
    public void listsThePublishedArtifactSets() throws Exception {
        CodestationClient client = client();
        client.uploadArtifactSet(buildLife("101"), "docs", src);
        // The list of published sets grows as sets are uploaded and is expected in the order bin,
        // docs.
        assertEquals(Arrays.asList("docs"), client.getPublishedArtifactSets("101"));

        client.uploadArtifactSet(buildLife("101"), "bin", src);
        assertEquals(Arrays.asList("bin", "docs"), client.getPublishedArtifactSets("101"));
    }

    @Test
    public void choosesTheNewestBuildLifeMatchingStampStatusAndLabel() throws Exception {
        BuildLifeLookup lookup = client().getBuildLifeLookup();

        // Unfiltered, the newest build life of libs/main is 103.
        assertEquals("103", lookup.findLatestBuildLife("libs", "main", null, null, null).getId());
        assertEquals("101", lookup.findLatestBuildLife("1", "11", null, "success", null).getId());
        assertEquals("102", lookup.findLatestBuildLife("1", "11", null, null, "nightly").getId());
        assertEquals("102", lookup.findLatestBuildLife("1", "11", "1.0.*", null, null).getId());
        assertEquals("101", lookup.findLatestBuildLife("1", "11", "1.?.1", null, null).getId());
        // When the filters together match no build life, the result is null rather than an
        // exception.
        assertNull(lookup.findLatestBuildLife("1", "11", "1.0.*", "success", "nightly"));
        BuildLife codestation = lookup.findLatestCodestationBuildLife("thirdparty", "junit-*", null);
        assertTrue(codestation.isCodestation());
        // A codestation build life carries the repository id written for 501.
        assertEquals(repos.get("501"), codestation.getRepositoryId());
    }

    @Test
    public void buildLifeIdsComeBeforeTheLatestBuildLife() throws Exception {
        client().uploadAllArtifacts(buildLife("101"), src);
        uploadThirdParty();
        File out = tmp.newFolder("out");
        File jars = tmp.newFolder("jars");

        // the latest build life of libs/main is 103, which has no artifacts
        cli("download", "--url", url, "--auth-token", "token-1", "-bl", "101", "-p", "libs", "-bp", "main",
                "--set", "docs", "-d", out.getPath());
        // -csbl picks build life 501 directly.
        cli("download", "--url", url, "--auth-token", "token-1", "-csbl", "501", "--set", "jars",
                "-d", jars.getPath());

        // The file comes from 101's docs set, so an explicit -bl wins over the libs/main lookup.
        assertEquals("guide", read(new File(out, "guide.txt")));
        assertEquals("junit", read(new File(jars, "junit.jar")));
    }

    @Test
    public void aCodestationProjectFindsItsLatestBuildLife() throws Exception {
        uploadThirdParty();
        File jars = tmp.newFolder("jars");

        // Finds the newest codestation build life of project thirdparty whose stamp matches
        // junit-*.
        cli("download", "--url", url, "--auth-token", "token-1", "-cs", "thirdparty", "--stamp", "junit-*",
                "--set", "jars", "-d", jars.getPath());

        assertEquals("junit", read(new File(jars, "junit.jar")));
    }

    @Test
    public void uploadsOnlyTheNamedSetWithItsIncludesAndExcludes() throws Exception {
        try {
            // A set with no delivery configuration fails with ArtifactSetNotFoundException and an
            // exact message.
            client().uploadArtifactSet(buildLife("101"), "lib", src);
            fail();
        }
        catch (ArtifactSetNotFoundException e) {
            assertEquals("No artifact delivery configuration for artifact set 'lib' was found.", e.getMessage());
        }

        cli("upload", "--url", url, "--auth-token", "token-1", "-bl", "101", "--set", "docs", "-d", src.getPath());

        // Only the named set's included files reach the repository.
        assertEquals(Arrays.asList("docs/guide.txt"), files(repos.get("101")));
    }

    @Test
    public void aProxyHostWithoutAPortUsesPort80() throws Exception {
        // The system properties are cloned and restored in finally, so the proxy settings do not
        // reach other tests.
        Properties saved = (Properties) System.getProperties().clone();
        System.setProperty("http.proxyHost", "proxy.invalid");
        // Only a proxy host is set, with no port.
        System.clearProperty("http.proxyPort");
        try {
            HttpClient httpClient = new HttpClient();
            new CodestationClient(url + "/", AuthenticationCredentials.createAuthTokenCredentials("token-1"),
                    httpClient);
            // A proxy host without a port makes the client use port 80.
            assertEquals(80, httpClient.getHostConfiguration().getProxyPort());
            // A VFS client can still be created with the proxy settings in place and null as the
            // second argument.
            assertNotNull(new VfsClientFactory().createVfsClient(url, null));
        }
        finally {
            System.setProperties(saved);
        }
    }

    private void cli(String... args) throws Exception {
        // run must return 0.
        assertEquals(0, new CommandLineRunner(new CommandLineParser().parse(args)).run());
    }

    private void assertCliError(String message, String... args) throws Exception {
        try {
            cli(args);
            // fail throws AssertionError, which the catch below does not take, so a command line
            // that is accepted still fails the test.
            fail("no error for " + Arrays.toString(args));
        }
        catch (InvalidCommandLineException e) {
            assertEquals(message, e.getMessage());
        }
    }

    private CodestationClient client() {
        // Same server URL, with a trailing slash, and a token; a new HttpClient each time.
        return new CodestationClient(url + "/", AuthenticationCredentials.createAuthTokenCredentials("token-1"),
                new HttpClient());
    }

    private BuildLife buildLife(String id) throws Exception {
        return client().getBuildLifeLookup().findBuildLife(id);
    }

    private void uploadThirdParty() throws Exception {
        File thirdParty = tmp.newFolder("thirdparty");
        write(new File(thirdParty, "junit.jar"), "junit");
        // Uploads everything in the folder as set jars of repository 501 with SHA-256 hashes, so
        // junit.jar is available to later downloads.
        new ArtifactUploader(new Client(url)).uploadArtifacts(repos.get("501"), "jars", thirdParty,
                new String[] { "**/*" }, null, Directories.INCLUDE_ALL, Permissions.NONE, Symlinks.AS_LINK,
                "SHA-256", null);
    }

    /** The paths of the regular files in the latest change set of a repository, sorted. */
    private List<String> files(String repoId) throws Exception {
        List<String> paths = new ArrayList<String>();
        // Only regular files are kept; other entry types are skipped.
        for (ClientPathEntry entry : new Client(url).getLatestChangeSet(repoId).getEntries()) {
            if (FileType.REGULAR.equals(entry.getType())) {
                paths.add(entry.getPath());
            }
        }
        Collections.sort(paths);
        return paths;
    }

    private String resource(String name) throws Exception {
        // The name is resolved relative to this test class's package.
        try (InputStream in = getClass().getResourceAsStream(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void write(File file, String text) throws Exception {
        // Parent directories are created first, so nested paths such as build/sub/b.jar can be
        // written.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
