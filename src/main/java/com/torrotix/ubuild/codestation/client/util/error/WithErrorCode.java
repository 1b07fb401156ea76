/*
 * Implementers expose their single error code as one plain string.
 */
package com.torrotix.ubuild.codestation.client.util.error;

public interface WithErrorCode {

    public String getErrorCode();
}
