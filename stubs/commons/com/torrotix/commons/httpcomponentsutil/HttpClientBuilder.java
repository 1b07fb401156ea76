// Stand-in for the maker's helper com.torrotix.commons.httpcomponentsutil.HttpClientBuilder (not
// served by any registry), written from its callers; the work is handed on to HttpComponents 4.
package com.torrotix.commons.httpcomponentsutil;

import org.apache.http.HttpHost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.TrustAllStrategy;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.impl.conn.SchemeRegistryFactory;
import org.apache.http.ssl.SSLContexts;

import java.security.GeneralSecurityException;

/**
 * Builds a {@link DefaultHttpClient}, optionally through a proxy and trusting every server
 * certificate.
 */
@SuppressWarnings("deprecation")
public class HttpClientBuilder {

    private String proxyHost;
    private int proxyPort = -1;
    private boolean trustAllCerts;

    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    public void setProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
    }

    /**
     * @param trustAllCerts whether https connections accept any server certificate and host name.
     */
    public void setTrustAllCerts(boolean trustAllCerts) {
        this.trustAllCerts = trustAllCerts;
    }

    /**
     * @return a new client with a pooled connection manager.
     */
    public DefaultHttpClient buildClient() {
        SchemeRegistry registry = SchemeRegistryFactory.createDefault();
        if (trustAllCerts) {
            try {
                SSLSocketFactory socketFactory = new SSLSocketFactory(
                        SSLContexts.custom().loadTrustMaterial(null, TrustAllStrategy.INSTANCE).build(),
                        SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
                registry.register(new Scheme("https", 443, socketFactory));
            }
            catch (GeneralSecurityException e) {
                throw new IllegalStateException("Unable to set up SSL trusting all certificates", e);
            }
        }
        DefaultHttpClient client = new DefaultHttpClient(new PoolingClientConnectionManager(registry));
        if (proxyHost != null) {
            client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, new HttpHost(proxyHost, proxyPort));
        }
        return client;
    }
}
