/*
 * Stand-in for TorroTix Deploy, the deploy server that change sets are copied to
 * by POST /repo/{id}/{hash}/copyToTorroTixDeploy. It accepts only
 * POST {url}/cli-internal/version/addVersionFilesFull (multipart: component, version,
 * entryMetadata JSON parts, entryContent-{hash} files) and keeps the files of each
 * version under {directory}/{component}/{version}/{entry path}.
 * For tests and tries only.
 */
package com.torrotix.deploy.standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import javax.servlet.MultipartConfigElement;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

public class DeployStandInServer {

    private final File directory;
    private final Server server;

    /**
     * @param port The port to listen on (0 for a free one), on loopback
     * @param directory The directory the versions are kept in
     */
    public DeployStandInServer(int port, File directory) {
        this.directory = directory;
        this.server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler();
        ServletHolder holder = new ServletHolder(new AddVersionFilesServlet());
        holder.getRegistration().setMultipartConfig(
                new MultipartConfigElement(new File(directory, ".upload").getAbsolutePath()));
        context.addServlet(holder, "/cli-internal/version/addVersionFilesFull");
        server.setHandler(context);
    }

    public void start() throws Exception {
        new File(directory, ".upload").mkdirs();
        server.start();
    }

    public void stop() throws Exception {
        server.stop();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    /**
     * @return The directory holding the files of a version
     */
    public File getVersionDirectory(String component, String version) {
        return new File(new File(directory, component), version);
    }

    private class AddVersionFilesServlet extends HttpServlet {
        private static final long serialVersionUID = 1L;

        @Override
        protected void doPost(HttpServletRequest request, HttpServletResponse response)
                throws ServletException, IOException {
            String component = text(request.getPart("component"));
            String version = text(request.getPart("version"));
            if (component == null || version == null) {
                response.sendError(400, "component and version are required");
                return;
            }
            Path base = getVersionDirectory(component, version).toPath().toAbsolutePath().normalize();
            Files.createDirectories(base);
            int count = 0;
            try {
                for (Part part : request.getParts()) {
                    if (!"entryMetadata".equals(part.getName())) {
                        continue;
                    }
                    JSONObject entry = new JSONObject(text(part));
                    Path target = base.resolve(entry.getString("path")).normalize();
                    if (!target.startsWith(base)) {
                        response.sendError(400, "Entry path outside the version: " + entry.getString("path"));
                        return;
                    }
                    if ("DIRECTORY".equals(entry.getString("type"))) {
                        Files.createDirectories(target);
                    }
                    else if ("REGULAR".equals(entry.getString("type"))) {
                        String hash = entry.getString("contentHash");
                        String value = hash.substring(hash.indexOf('{') + 1, hash.lastIndexOf('}'));
                        Part content = request.getPart("entryContent-" + value);
                        if (content == null) {
                            response.sendError(400, "No content for " + entry.getString("path"));
                            return;
                        }
                        Files.createDirectories(target.getParent());
                        try (InputStream in = content.getInputStream()) {
                            Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                        }
                        count++;
                    }
                }
            }
            catch (JSONException e) {
                response.sendError(400, "Invalid entryMetadata: " + e.getMessage());
                return;
            }
            System.out.println("Deploy stand-in: " + count + " files added to " + component + " " + version);
            response.setStatus(200);
        }

        private String text(Part part) throws IOException {
            if (part == null) {
                return null;
            }
            try (InputStream in = part.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
    }

    /**
     * Start the stand-in: arguments [port [directory]], default 8081 and target/deploy-standin.
     */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
        File directory = new File(args.length > 1 ? args[1] : "target/deploy-standin");
        DeployStandInServer server = new DeployStandInServer(port, directory);
        server.start();
        System.out.println("TorroTix Deploy stand-in at " + server.getUrl() + ", files kept in "
                + directory.getAbsolutePath());
        server.server.join();
    }
}
