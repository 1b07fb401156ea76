package com.torrotix.commons.web.proxy;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;

/**
 * Makes {@link ProxyResponse}s from the responses of the proxied server.
 */
public class ProxyResponseFactory {

    /**
     * @param response a response of the proxied server; its entity stream is handed on, not read
     * @return the proxy response with the status, headers and entity stream of the given response
     * @throws IOException if the entity stream cannot be opened
     */
    public ProxyResponse fromCloseableHttpResponse(CloseableHttpResponse response) throws IOException {
        List<ProxyResponseHeader> headers = new ArrayList<ProxyResponseHeader>();
        // Order and repeats are kept. For example, two Set-Cookie headers become two entries.
        for (Header header : response.getAllHeaders()) {
            headers.add(new ProxyResponseHeader(header.getName(), header.getValue()));
        }

        HttpEntity entity = response.getEntity();
        // getContent opens the entity stream without reading it. The stream stays tied to the
        // response, so the response must stay open while the ProxyResponse is read.
        InputStream content = entity == null ? null : entity.getContent();

        return new ProxyResponse(response.getStatusLine().getStatusCode(),
                response.getStatusLine().getReasonPhrase(), headers, content);
    }

}
