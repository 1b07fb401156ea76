/*
 * Builds the file-storage client for a URL, routing it through an HTTP proxy when the
 * http.proxyHost system property is non-empty and attaching a cache when one is passed.
 */
package com.torrotix.ubuild.codestation.client;

import com.torrotix.commons.util.StringUtil;
import com.torrotix.vfs.client.Client;
import com.torrotix.vfs.client.cache.Cache;

public class VfsClientFactory {

    protected Client createVfsClient(String url, Cache cache) {
        
        Client vfsClient;

        String proxyHost = System.getProperty("http.proxyHost");
        
        // Does the system have any proxy configuration?
        if (!StringUtil.isEmpty(proxyHost)) {
            // Port comes from http.proxyPort and is 80 when that property is unset or not an
            // integer.
            Integer proxyPort = Integer.getInteger("http.proxyPort", 80);
            vfsClient = new Client(url, proxyHost, proxyPort);
        }
        else {
            // no proxy configuration
            vfsClient = new Client(url);
        }
        
        // optionally configure a cache
        if (cache != null) {
            // A null cache leaves the client's own cache setting unchanged.
            vfsClient.setCache(cache);
        }
        
        return vfsClient;
    }
}
