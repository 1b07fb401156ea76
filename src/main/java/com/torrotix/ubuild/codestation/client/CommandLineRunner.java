/*
 * Turns a parsed command line into one server action. run checks that exactly one positional
 * argument names the action, builds a client from the url and credential options, then matches
 * that name, ignoring case, to dependency download, artifact download, artifact set upload or
 * upload of all artifacts. The private parse helpers each read one or a few options. Build-life
 * selection tries four sources in a fixed order and stops at the first that gives a result. Bad
 * input is reported by throwing InvalidCommandLineException, and a completed action returns 0.
 */
package com.torrotix.ubuild.codestation.client;

import com.torrotix.commons.util.StringUtil;

import java.io.File;
import java.util.Arrays;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.httpclient.HttpClient;

public class CommandLineRunner {

    /**
     * Parsed options and positional arguments; only read, never changed, so the parse helpers can
     * be called in any order and more than once.
     */
    private final CommandLine commandLine;
    
    public CommandLineRunner(CommandLine commandLine) {
        this.commandLine = commandLine;
    }
    
    /**
     * The argument count is checked before any network object is built. The url and credentials
     * are parsed before the action name is matched, so an unknown action given with no url reports
     * the missing url, not the unknown action.
     */
    public int run() throws Exception, InvalidCommandLineException {
        String[] args = commandLine.getArgs();
        if (args == null || args.length == 0) {
            throw new InvalidCommandLineException("Expected a CodeStation action as a argument: dependencies, download, upload");
        }
        
        // Any second positional argument is rejected with all of them listed, e.g. the arguments
        // download and extra give "[download, extra]" in the message.
        if (args.length > 1) {
            throw new InvalidCommandLineException("Expected a single CodeStation action to perform as a " +
                    "argument. Perhaps a option was specified incorrectly. Found arguments: " + Arrays.toString(args));
        }
        
        String command = args[0];
        
        HttpClient httpClient = new HttpClient();
        String url = parseUrl();
        AuthenticationCredentials credentials = parseCredentials();
        
        
        CodestationClient client = new CodestationClient(url, credentials, httpClient);
        
        // Dependency source order: a build process with a dependencies file, then a build process
        // alone, then a build life with or without the file. A process is only looked up when both
        // project and build-process are given.
        if ("dependencies".equalsIgnoreCase(command)) {
            File destination = parseBaseDirectory();
            BuildProcess process = parseBuildProcess(client.getBuildProcessLookup());
            File dependenciesXml = parseDependenciesFile();
            if (process != null && dependenciesXml != null) {
                client.downloadDependencies(process, dependenciesXml, destination);
            } else if (process != null) {
                client.downloadDependencies(process, destination);
            } else {
                // Reached when project or build-process is missing or the process lookup returned
                // null; the build life can still be found from the same project and build-process
                // through lookupBuildLife.
                BuildLife buildLife = parseBuildLife(client.getBuildLifeLookup());
                if (buildLife == null) {
                    throw new InvalidCommandLineException("Either a build config or a build life must be specified.");
                }
                if (dependenciesXml != null) {
                    client.downloadDependencies(buildLife, dependenciesXml, destination);
                } else {
                    client.downloadDependencies(buildLife, destination);
                }
            }
        } else if ("download".equalsIgnoreCase(command)) {
            // No null check on this path: a build life that none of the four sources finds is
            // passed on as null, and a missing set option gives a null artifact set.
            BuildLife buildLife = parseBuildLife(client.getBuildLifeLookup());
            String artifactSet = parseArtifactSet();
            // downloadArtifacts takes an array of destinations; here it holds just the one base
            // directory.
            File[] destinations = { parseBaseDirectory() };
            
            System.out.println("Downloading " + artifactSet + " of " + buildLife);
            client.downloadArtifacts(buildLife, artifactSet, destinations);
        } else if ("upload".equalsIgnoreCase(command)) {
            BuildLife buildLife = parseBuildLife(client.getBuildLifeLookup());
            String artifactSet = parseArtifactSet();
            File baseDirectory = parseBaseDirectory();
            
            client.uploadArtifactSet(buildLife, artifactSet, baseDirectory);
        } else if ("uploadAll".equalsIgnoreCase(command)) {
            // Unlike upload, this action reads no set option, only the build life and base
            // directory.
            BuildLife buildLife = parseBuildLife(client.getBuildLifeLookup());
            File baseDirectory = parseBaseDirectory();
            
            client.uploadAllArtifacts(buildLife, baseDirectory);
        } else {
            throw new InvalidCommandLineException("Unrecognized CodeStation action: " + command);
        }
        
        return 0;
    }
    
    private String parseArtifactSet() {
        // Returns null when the set option is absent.
        return commandLine.getOptionValue("set");
    }
    
    private File parseBaseDirectory() {
        // Defaults to the current working directory when no dir option is given; the path is not
        // checked for existence here.
        return new File(commandLine.getOptionValue("dir", "."));
    }
    
    private File parseDependenciesFile() {
        String file = commandLine.getOptionValue("file");
        // A missing or empty file option maps to null, which run reads as "no dependencies file".
        return StringUtil.isEmpty(file) ? null : new File(file);
    }
    
    private BuildProcess parseBuildProcess(BuildProcessLookup lookup) throws Exception {
        BuildProcess config = null;
        String projectId = commandLine.getOptionValue("project");
        String processId = commandLine.getOptionValue("build-process");
        // Unlike lookupBuildLife, this tests only for null, so empty ids still reach the lookup;
        // if either option is absent, null is returned with no lookup.
        if (projectId != null && processId != null) {
            config = lookup.findBuildProcess(projectId, processId);
        }
        return config;
    }
    
    /**
     * Precedence is build-life id, then codestation-build-life id, then the latest build life for
     * project and build-process, then the latest for codestation-project; null if all four give
     * nothing. E.g. with both build-life and project set, the project is only used when the
     * build-life lookup returns null.
     */
    private BuildLife parseBuildLife(BuildLifeLookup buildLifeLookup) throws Exception {
        BuildLife buildLife = parseBuildLifeById(buildLifeLookup);
        if (buildLife == null) {
            buildLife = parseCodestationBuildLifeById(buildLifeLookup);
        }
        if (buildLife == null) {
            buildLife = lookupBuildLife(buildLifeLookup);
        }
        if (buildLife == null) {
            buildLife = lookupCodestationBuildLife(buildLifeLookup);
        }
        
        return buildLife;
    }

    private BuildLife parseBuildLifeById(BuildLifeLookup buildLifeLookup)
            throws Exception {
        BuildLife buildLife = null;
        String buildLifeId = commandLine.getOptionValue("build-life");
        if (!StringUtil.isEmpty(buildLifeId)) {
            buildLife = buildLifeLookup.findBuildLife(buildLifeId);
        }
        return buildLife;
    }
    
    private BuildLife parseCodestationBuildLifeById(BuildLifeLookup buildLifeLookup)
            throws Exception {
        BuildLife codestationBuildLife = null;
        String codestationBuildLifeId = commandLine.getOptionValue("codestation-build-life");
        if (!StringUtil.isEmpty(codestationBuildLifeId)) {
            codestationBuildLife = buildLifeLookup.findCodestationBuildLife(codestationBuildLifeId);
        }
        return codestationBuildLife;
    }
    
    private BuildLife lookupBuildLife(BuildLifeLookup buildLifeLookup) throws Exception {
        BuildLife buildLife = null;
        
        String projectId = commandLine.getOptionValue("project");
        String processId = commandLine.getOptionValue("build-process");
        if (!StringUtil.isEmpty(projectId) && !StringUtil.isEmpty(processId)) {
            // Stamp, status and label are optional filters and are passed through as given, null
            // when absent.
            String stampPattern = commandLine.getOptionValue("stamp");
            String status = commandLine.getOptionValue("status");
            String label = commandLine.getOptionValue("label");
            
            buildLife = buildLifeLookup.findLatestBuildLife(projectId, processId,
                    stampPattern, status, label);
        }
        
        return buildLife;
    }
    
    private BuildLife lookupCodestationBuildLife(BuildLifeLookup buildLifeLookup) throws Exception {
        BuildLife buildLife = null;
        
        String codestationProjectId = commandLine.getOptionValue("codestation-project");
        if (!StringUtil.isEmpty(codestationProjectId)) {
            // This lookup takes stamp and status but no label.
            buildLife = buildLifeLookup.findLatestCodestationBuildLife(codestationProjectId,
                    commandLine.getOptionValue("stamp"), commandLine.getOptionValue("status"));
        }
        
        return buildLife;
    }
    
    private String parseUrl() throws InvalidCommandLineException {
        // The url option is required for every action; empty counts as missing.
        String url = commandLine.getOptionValue("url");
        if (StringUtil.isEmpty(url)) {
            throw new InvalidCommandLineException("CodeStation URL not provided.");
        }
        return url;
    }
    
    private AuthenticationCredentials parseCredentials() throws InvalidCommandLineException {
        AuthenticationCredentials credentials;
        // A non-empty auth-token wins and user and password are then ignored; without a token,
        // both user and password must be non-empty or the run fails.
        String authToken = commandLine.getOptionValue("auth-token");
        if (!StringUtil.isEmpty(authToken)) {
            credentials = AuthenticationCredentials.createAuthTokenCredentials(authToken);
        } else {
            String username = commandLine.getOptionValue("user");
            String password = commandLine.getOptionValue("password");
            if (StringUtil.isEmpty(username) || StringUtil.isEmpty(password)) {
                throw new InvalidCommandLineException("No authentication credentials provided.");
            }
            credentials = AuthenticationCredentials.createUsernamePasswordCredentials(username, password);
        }
        return credentials;
    }
}
