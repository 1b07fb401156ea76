/*
 * Entry point: sets log4j to show only errors, parses the arguments, raises logging to INFO when v
 * is given, runs the requested action and exits with its result. Any failure prints one line to
 * standard error and exits with 1; with v the stack trace is printed first.
 */
package com.torrotix.ubuild.codestation.client;

import org.apache.commons.cli.CommandLine;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class Main {

    public static void main(String[] args) {
        BasicConfigurator.configure();
        Logger.getRootLogger().setLevel(Level.ERROR);

        int result = 0;
        try {
            CommandLineParser parser = new CommandLineParser();
            CommandLine commandLine = parser.parse(args);
            
            try {
                if (commandLine.hasOption("v")) {
                    Logger.getRootLogger().setLevel(Level.INFO);
                }
                
                CommandLineRunner runner = new CommandLineRunner(commandLine);
                result = runner.run();
            } catch (Exception e) {
                // Rethrown after the trace so the outer handlers still print the message and set
                // exit status 1.
                if (commandLine.hasOption("v")) {
                    e.printStackTrace();
                }
                throw e;
            }
        } catch (NullPointerException npe) {
            // A NullPointerException can carry a null message, so its class name is printed
            // instead.
            System.err.println(npe.getClass().getSimpleName());
            result = 1;
        } catch (Exception e) {
            System.err.println(e.getMessage());
            result = 1;
        }
        
        // The exit status is 0 for a completed action and 1 for any exception.
        System.exit(result);
    }
    
}
