// Stand-in for the maker's helper com.torrotix.commons.httpcomponentsutil.CloseableHttpClientBuilder
// (not served by any registry), written from its callers; the work is handed on to HttpComponents 4.
package com.torrotix.commons.httpcomponentsutil;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;

/**
 * Prepares an HttpComponents {@link HttpClientBuilder} with connection limits and timeouts.
 */
public class CloseableHttpClientBuilder {

    private int maxConns = 20;
    private int maxConnsPerRoute = 2;
    private int timeoutMillis = -1;

    public void setMaxConns(int maxConns) {
        this.maxConns = maxConns;
    }

    public void setMaxConnsPerRoute(int maxConnsPerRoute) {
        this.maxConnsPerRoute = maxConnsPerRoute;
    }

    /**
     * @param timeoutMillis the connect, read and connection-pool wait timeout (-1 for the default).
     */
    public void setTimeoutMillis(int timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    /**
     * @return a builder with the settings applied, to be completed and built by the caller.
     */
    public HttpClientBuilder buildClientBuilder() {
        RequestConfig config = RequestConfig.custom()
                .setConnectTimeout(timeoutMillis)
                .setSocketTimeout(timeoutMillis)
                .setConnectionRequestTimeout(timeoutMillis)
                .build();
        return HttpClients.custom()
                .setMaxConnTotal(maxConns)
                .setMaxConnPerRoute(maxConnsPerRoute)
                .setDefaultRequestConfig(config);
    }
}
