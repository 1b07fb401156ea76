package com.torrotix.ubuild.codestation.client;

/**
 * Makes the URLs the client talks to from the URL the user gives.
 */
public class UrlMaker {

    /**
     * Makes the base URL of the CodeStation server's REST services: the given URL without
     * surrounding white space and trailing slashes, so that paths can be appended to it.
     * @param url the CodeStation url, including protocol and port.
     * @return the base url.
     */
    public String makeCodestationBaseUrl(String url) {
        String baseUrl = url.trim();
        while (baseUrl.endsWith("/")) {
            baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        }
        return baseUrl;
    }
}
