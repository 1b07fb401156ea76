package com.torrotix.ubuild.codestation.client;

/**
 * Thrown when artifacts or dependencies can not be downloaded from CodeStation.
 */
public class ArtifactDownloadException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Always wraps an underlying cause; there is no message-only constructor.
     */
    public ArtifactDownloadException(String message, Throwable cause) {
        super(message, cause);
    }
}
