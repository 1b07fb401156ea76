/*
 * Starts the stand-in for the CodeStation server (see CodestationServerStandIn) together with the
 * project's own VFS web app (src/main/webapp) in one embedded Jetty, so that one base URL serves
 * both the CodeStation lookups and the VFS REST API.
 */
package com.torrotix.ubuild.codestation.server;

import java.io.File;
import java.net.InetSocketAddress;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.webapp.WebAppContext;

public class CodestationServerLauncher {

    /**
     * @param args the data file (default stubs/codestation-server/sample-data.json) and the port
     *             on 127.0.0.1 (default 8080, 0 for a free one).
     */
    public static void main(String[] args) throws Exception {
        File data = new File(args.length > 0 ? args[0] : "stubs/codestation-server/sample-data.json");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
        Server server = start(data, port);
        System.out.println("CodeStation server stand-in (data " + data + ") and VFS web app at http://127.0.0.1:"
                + getPort(server) + "/");
        server.join();
    }

    /**
     * Starts the VFS web app from src/main/webapp with the stand-in mapped beside it.
     * @param data the stand-in's data file.
     * @param port the port on 127.0.0.1, 0 for a free one.
     * @return the started server.
     */
    public static Server start(File data, int port) throws Exception {
        Server server = new Server(new InetSocketAddress("127.0.0.1", port));
        WebAppContext webApp = new WebAppContext("src/main/webapp", "/");
        webApp.setParentLoaderPriority(true);
        ServletHolder standIn = new ServletHolder("codestation", new CodestationServerStandIn(data));
        for (String path : CodestationServerStandIn.PATHS) {
            webApp.addServlet(standIn, path);
        }
        server.setHandler(webApp);
        server.start();
        return server;
    }

    public static int getPort(Server server) {
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }
}
