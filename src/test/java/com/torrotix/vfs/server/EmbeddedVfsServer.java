package com.torrotix.vfs.server;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The VFS web app of src/main/webapp, started once per test JVM in embedded Jetty
 * on a free loopback port, with its store folders (repostore, filestore, refstore
 * in the working directory) cleaned first.
 */
public final class EmbeddedVfsServer {

    /**
     * One server per test JVM, shared by all test classes and never stopped.
     */
    private static Server server;
    private static String url;

    private EmbeddedVfsServer() {
    }

    /**
     * @return The base URL of the running server (started on first call)
     */
    public static synchronized String getUrl() throws Exception {
        // The method is synchronized and checks for null, so concurrent callers start Jetty only
        // once.
        if (server == null) {
            // The stores are relative to the working directory and cleaned only on the first call.
            // Later test classes see earlier data.
            for (String store : new String[] {"repostore", "filestore", "refstore"}) {
                FileUtils.deleteDirectory(new File(store));
            }
            Server jetty = new Server();
            ServerConnector connector = new ServerConnector(jetty);
            connector.setHost("127.0.0.1");
            // Port 0 lets the OS pick a free port. The real one is known only after start.
            connector.setPort(0);
            jetty.addConnector(connector);
            WebAppContext webApp = new WebAppContext("src/main/webapp", "/");
            // A failing web app makes start() throw instead of leaving Jetty serving errors.
            webApp.setThrowUnavailableOnStartupException(true);
            jetty.setHandler(webApp);
            jetty.start();
            // Set only after a successful start, so a failed start is retried, and the stores
            // cleaned again, on the next call.
            server = jetty;
            url = "http://127.0.0.1:" + connector.getLocalPort();
        }
        return url;
    }
}
