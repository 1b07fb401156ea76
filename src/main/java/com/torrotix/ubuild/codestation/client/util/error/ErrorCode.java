/*
 * Defines the error codes as colon-joined strings, where each code spells out its own name
 * followed by every parent category up to a root. There are two roots, "GeneralFailure" having no
 * children, plus "ServerError" and "ClientError", with command-line codes one level deeper under
 * ClientError. Callers can test membership in a category by looking for the parent's name among
 * the segments.
 */
package com.torrotix.ubuild.codestation.client.util.error;

public final class ErrorCode {
    /**
     * Appends the parent's full chain, so the result grows one segment per level; for example
     * "Parse" with parent "InvalidCommandLine:ClientError" gives
     * "Parse:InvalidCommandLine:ClientError".
     */
    private static String inherit(String childCode, String parentCode) {
        return childCode + ":" + parentCode;
    }

    /**
     * Private so the class serves only as a holder of constants.
     */
    private ErrorCode() { }

    public static final String GENERAL_FAILURE = "GeneralFailure";
    public static final String SERVER_ERROR = "ServerError";
    public static final String INVALID_CREDENTIALS =
         inherit("InvalidCredentials", SERVER_ERROR);
    public static final String PROJECT_INFO_NOT_FOUND =
         inherit("ProjectInfoNotFound", SERVER_ERROR);
    public static final String BUILD_LIFE_NOT_FOUND =
         inherit("BuildLifeNotFound", SERVER_ERROR);
    public static final String INVALID_PARAMETERS =
         inherit("InvalidParameters", SERVER_ERROR);
    public static final String SERVER_FAILED =
         inherit("InternalServerError", SERVER_ERROR);
    public static final String ARTIFACTS_NOT_FOUND =
         inherit("ArtifactsNotFound", SERVER_ERROR);
    public static final String REJECTED_PROTOCOL =
         inherit("RejectedProtocolVersion", SERVER_ERROR);

    public static final String CLIENT_ERROR = "ClientError";
    public static final String INVALID_URL =
         inherit("InvalidUrl", CLIENT_ERROR);
    public static final String BAD_CREDENTIAL_CRYPTO =
         inherit("InvalidCredentialCrypto", CLIENT_ERROR);
    public static final String FILE_VERIFY_FAILED =
         inherit("FileVerificationFailed", CLIENT_ERROR);
    public static final String PROJECT_INFO_NOT_CACHED =
         inherit("ProjectInfoNotCached", CLIENT_ERROR);
    public static final String FORBIDDEN_BY_PROXY =
         inherit("ForbiddenByProxy", CLIENT_ERROR);
    public static final String SERVER_NOT_FOUND =
         inherit("ServerNotFound", CLIENT_ERROR);
    public static final String NO_CREDENTIALS =
         inherit("NoCredentials", CLIENT_ERROR);
    public static final String DEPENDENCY_CONFIG_NOT_FOUND =
         inherit("DependencyConfigNotFound", CLIENT_ERROR);

    /**
     * A parent must be declared above its children, because Java rejects a forward reference to a
     * static field by simple name in an initializer.
     */
    public static final String INVALID_COMMAND_LINE =
         inherit("InvalidCommandLine", CLIENT_ERROR);
    /**
     * Resolves to "NoSuchCommand:InvalidCommandLine:ClientError", three segments deep.
     */
    public static final String NO_SUCH_COMMAND =
         inherit("NoSuchCommand", INVALID_COMMAND_LINE);
    public static final String INVALID_XML_COMMAND =
         inherit("InvalidXmlCommand", INVALID_COMMAND_LINE);
    public static final String TOO_MANY_COMMANDS =
         inherit("TooManyCommands", INVALID_COMMAND_LINE);
    public static final String INVALID_OPTIONS =
         inherit("InvalidOptions", INVALID_COMMAND_LINE);
}
