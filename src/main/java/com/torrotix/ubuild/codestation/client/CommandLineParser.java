package com.torrotix.ubuild.codestation.client;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.ParseException;

/**
 * A simple parser to convert command line arguments into a CommandLine object.
 */
public class CommandLineParser {
    /**
     * Creates a CommandLine object from the arguments.
     * @param args the passed-in arguments.
     * @return The parsed arguments.
     * @throws InvalidCommandLineException Thrown if there was an issue parsing the command line.
     */
    public CommandLine parse(String[] args) throws InvalidCommandLineException {
        // A fresh set of options is built on every call.
        CommandLineOptions options = new CommandLineOptions();

        /* Parse the command line */
        try {
            GnuParser parser = new GnuParser();
            CommandLine commandLine = parser.parse(options, args);
            
            return commandLine;
        }
        catch (ParseException e) {
            // The cause is kept, and its message is folded in so the reason appears in the
            // top-level text.
            throw new InvalidCommandLineException("Unable to parse command line: " + e.getMessage(), e);
        }
    }
}
