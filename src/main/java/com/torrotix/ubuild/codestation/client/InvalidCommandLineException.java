package com.torrotix.ubuild.codestation.client;

/**
 * Thrown when the command line given to the CLI can not be parsed or does not name a valid action.
 */
public class InvalidCommandLineException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidCommandLineException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause so its stack trace is not lost.
     */
    public InvalidCommandLineException(String message, Throwable cause) {
        super(message, cause);
    }
}
