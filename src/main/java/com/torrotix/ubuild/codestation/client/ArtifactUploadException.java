package com.torrotix.ubuild.codestation.client;

/**
 * Thrown when artifacts can not be uploaded to (or copied from) CodeStation.
 */
public class ArtifactUploadException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Always wraps an underlying cause; there is no message-only constructor.
     */
    public ArtifactUploadException(String message, Throwable cause) {
        super(message, cause);
    }
}
