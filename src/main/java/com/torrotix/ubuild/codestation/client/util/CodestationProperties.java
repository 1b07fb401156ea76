package com.torrotix.ubuild.codestation.client.util;

import com.torrotix.ubuild.codestation.client.AuthenticationCredentials;

import java.util.Properties;

/**
 * The basic settings to reach a CodeStation server: its url and the credentials to login with.
 */
public class CodestationProperties {

    public static final String SERVER = "codestation.server";
    public static final String USER = "codestation.user";
    public static final String PASSWORD = "codestation.password";
    public static final String AUTH_TOKEN = "codestation.authToken";

    /** The CodeStation url */
    private String server;

    /** The user to login with */
    private String user;

    /** The password of the user */
    private String password;

    /** The authentication token to login with */
    private String authToken;

    /**
     * Reads the settings from properties with the keys codestation.server, codestation.user,
     * codestation.password and codestation.authToken.
     * @param properties the properties to read.
     */
    public void configure(Properties properties) {
        // A missing key leaves its field null. Calling configure again replaces all four values,
        // including with null.
        server = properties.getProperty(SERVER);
        user = properties.getProperty(USER);
        password = properties.getProperty(PASSWORD);
        authToken = properties.getProperty(AUTH_TOKEN);
    }

    /**
     * Gets the credentials to login to the CodeStation server with: the authentication token if
     * one is set, else the user and password.
     * @return the credentials, or null if neither a token nor a user is set.
     */
    public AuthenticationCredentials getCredentials() {
        AuthenticationCredentials credentials = null;
        // A token wins over a user, in the same way as on the command line.
        if (authToken != null && authToken.length() > 0) {
            credentials = AuthenticationCredentials.createAuthTokenCredentials(authToken);
        }
        else if (user != null && user.length() > 0) {
            // Only the user is checked, so the password passed here may be null.
            credentials = AuthenticationCredentials.createUsernamePasswordCredentials(user, password);
        }
        return credentials;
    }
}
