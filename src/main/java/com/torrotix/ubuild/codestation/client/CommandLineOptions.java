/*
 * Defines every command line option the CLI client accepts, as an Apache Commons CLI Options
 * subclass whose constructor registers them all. The public name constants are the keys under
 * which parsed values are later looked up. CommandLineParser creates a fresh instance for each
 * call and hands it to a GnuParser together with the raw arguments, so only options added in
 * configure can be recognised.
 */
package com.torrotix.ubuild.codestation.client;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

/**
 * The command line options that the CLI accepts.
 */
public class CommandLineOptions extends Options {
    /**
     * Version
     */
    private static final long serialVersionUID = 1L;

    /**
     * Long option names, used with a double dash. Where a matching _SHORT constant exists, the
     * option also gets that single-dash alias; options built with null as the first Option
     * argument have only the long form.
     */
    public static final String URL = "url";
    public static final String USER = "user";
    public static final String PASSWORD = "password";
    public static final String AUTH_TOKEN = "auth-token";
    public static final String BASE_DIR = "dir";
    public static final String BASE_DIR_SHORT = "d";
    public static final String ARTIFACT_SET = "set";
    public static final String DEP_FILE = "file";
    public static final String DEP_FILE_SHORT = "f";
    public static final String DEP_FILE_OUT = "out";
    public static final String DEP_FILE_OUT_SHORT = "o";
    public static final String TRUST_ALL_CERTS = "no-check-certificate";
    /**
     * Several short names, such as ncc, bp, cs and csbl, are longer than one character. Commons
     * CLI accepts multi-character short names, so for example -ncc and --no-check-certificate
     * select the same option.
     */
    public static final String TRUST_ALL_CERTS_SHORT = "ncc";
    public static final String PROJECT = "project";
    public static final String PROJECT_SHORT = "p";
    public static final String BUILD_PROCESS = "build-process";
    public static final String BUILD_PROCESS_SHORT = "bp";
    public static final String CODESTATION_PROJECT = "codestation-project";
    public static final String CODESTATION_PROJECT_SHORT = "cs";
    public static final String BUILD_LIFE = "build-life";
    public static final String BUILD_LIFE_SHORT = "bl";
    public static final String CODESTATION_BUILD_LIFE = "codestation-build-life";
    public static final String CODESTATION_BUILD_LIFE_SHORT = "csbl";
    public static final String STAMP = "stamp";
    public static final String STATUS = "status";
    public static final String LABEL = "label";
    /**
     * Although VERBOSE is a single letter, it is passed as the long name, and the short name is
     * null.
     */
    public static final String VERBOSE = "v";

    /**
     * Constructor
     */
    public CommandLineOptions() {
        // configure runs inside the constructor, so each instance is fully populated before it is
        // handed to a parser.
        configure();
    }

    /**
     * Instantiates the available options.
     */
    private void configure() {
        /* The CodeStation url */
        Option url = new Option(null, URL, true,
                "The full URL of the CodeStation server including protocol and port.");
        // The third Option argument says whether the option takes a value. It is true for every
        // option here except trustAllCerts and verbose, which pass false and act as presence-only
        // flags.
        addOption(url);

        /* The CodeStation user */
        Option user = new Option(null, USER, true,
                "The username to login to the CodeStation server with.");
        addOption(user);

        /* The CodeStation password */
        Option password = new Option(null, PASSWORD, true,
                "The password to login to the CodeStation server with.");
        addOption(password);
        
        /* The CodeStation authentication token */
        Option authToken = new Option(null, AUTH_TOKEN, true,
                "The authentication token to login to the CodeStation server with.");
        addOption(authToken);

        /* The base directory for downloading/uploading artifacts. */
        Option dir = new Option(
                BASE_DIR_SHORT,
                BASE_DIR,
                true,
                "The relative or absolute path to download or upload artifact from. If not specified, the current working directory is used.");
        // dir is the one option among url through this one that has both a short alias and a
        // value. Callers may read it as either -d or --dir.
        addOption(dir);

        /* The artifact set to download or upload */
        Option artifact = new Option(null, ARTIFACT_SET, true,
                "The artifact set to download or upload.");
        addOption(artifact);

        /* The dependencies file */
        Option deps = new Option(DEP_FILE_SHORT, DEP_FILE, true,
                "The relative or absolute path to the dependencies file to use.");
        addOption(deps);
        
        // This option names a file to write to, while deps names a file to read. Each has its own
        // short alias, so -f and -o do not collide.
        Option depsOut = new Option(DEP_FILE_OUT_SHORT, DEP_FILE_OUT, true,
        "The relative or absolute path to write out a dependencies file to.");
        addOption(depsOut);

        /* If any server certificate should be accepted */
        Option trustAllCerts = new Option(TRUST_ALL_CERTS_SHORT, TRUST_ALL_CERTS, false,
                "Trust any CodeStation server certificate. Use if the CodeStation server is using a self-signed certificate.");
        addOption(trustAllCerts);

        /* The project name or id. */
        Option project = new Option(PROJECT_SHORT, PROJECT, true,
                "The project name or id.");
        addOption(project);
        
        /* The build process name or id. */
        Option process = new Option(BUILD_PROCESS_SHORT, BUILD_PROCESS, true,
                "The name or id of the build process.");
        addOption(process);
        
        /* The CodeStation Project name or id. */
        Option codeStationProject = new Option(CODESTATION_PROJECT_SHORT, CODESTATION_PROJECT, true,
                "The CodeStation project name or id.");
        addOption(codeStationProject);
        
        /* The build life id. */
        Option build = new Option(BUILD_LIFE_SHORT, BUILD_LIFE, true,
                "The build life id.");
        addOption(build);
        
        /* The CodeStation build life id. */
        Option codestationBuild = new Option(CODESTATION_BUILD_LIFE_SHORT, CODESTATION_BUILD_LIFE, true,
                "The CodeStation build life id.");
        addOption(codestationBuild);
        
        // stamp, status and label each take a value and have only long names. The help text for
        // stamp describes the * and ? wildcards to users, but this class does no matching itself.
        Option stamp = new Option(null, STAMP, true,
                "The stamp pattern to match a build life. It can include * to match any number of characters or ? to match any one character.");
        addOption(stamp);
        
        Option status = new Option(null, STATUS, true,
                "The status name to match a build life.");
        addOption(status);
        
        Option label = new Option(null, LABEL, true,
                "The label name to match a build life.");
        addOption(label);
        
        /* verbose */
        Option verbose = new Option(null, VERBOSE, false,
                "Verbose output.");
        addOption(verbose);
    }
}
