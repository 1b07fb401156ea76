/*
 * Checked exception for an artifact set that could not be found, built from a message and
 * optionally a cause.
 */
package com.torrotix.ubuild.codestation.client;

public class ArtifactSetNotFoundException extends Exception {

    private static final long serialVersionUID = 1L;

    public ArtifactSetNotFoundException(String message) {
        super(message);
    }

    public ArtifactSetNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
