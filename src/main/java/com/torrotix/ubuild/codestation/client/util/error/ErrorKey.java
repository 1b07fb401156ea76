/*
 * Holds seven fixed string keys naming error details, each value being the constant's name in
 * mixed case; the class cannot be instantiated.
 */
package com.torrotix.ubuild.codestation.client.util.error;

public final class ErrorKey {

    private ErrorKey() { }

    public static final String ERROR_CODE = "ErrorCode";
    public static final String EXCEPTION_NAME = "ExceptionName";
    public static final String STACK_TRACE = "StackTrace";
    public static final String URL = "Url";
    public static final String PATH = "Path";
    public static final String SERVER_EXCEPTION = "ServerException";
    public static final String SERVER_HOST = "ServerHost";
}
