/*
 * Carries either a username and password or an authorization token for the REST lookups. Each of
 * the two factories sets one kind and leaves the other null, and the lookup classes test each kind
 * separately.
 */
package com.torrotix.ubuild.codestation.client;

public class AuthenticationCredentials {

    private final String username;

    private final String password;

    private final String authToken;


    public static AuthenticationCredentials createUsernamePasswordCredentials(
            String username, String password) {
        return new AuthenticationCredentials(username, password, null);
    }

    public static AuthenticationCredentials createAuthTokenCredentials(
            String authToken) {
        return new AuthenticationCredentials(null, null, authToken);
    }

    /**
     * Private, so instances come only from the two factories.
     */
    private AuthenticationCredentials(String username, String password,
                                      String authToken) {
        this.username = username;
        this.password = password;
        this.authToken = authToken;
    }

    /* package */ String getUsername() {
        return username;
    }

    /* package */ String getPassword() {
        return password;
    }

    /* package */ String getAuthToken() {
        return authToken;
    }
}
