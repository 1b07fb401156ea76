/*
 * Stand-in for the CodeStation server (the build server that records projects, build processes,
 * build lives and their dependencies; it runs builds and commands agents, so it is not rebuilt here).
 * It answers the lookups that the codestation client makes, from a JSON data file that the user
 * writes (see sample-data.json beside this file), and is served beside the VFS web app so that one
 * base URL reaches both.
 */
package com.torrotix.ubuild.codestation.server;

import com.torrotix.ubuild.codestation.xml.BuildLifeCriteria;
import com.torrotix.ubuild.codestation.xml.CodestationProjectInfo;
import com.torrotix.ubuild.codestation.xml.Dependency;
import com.torrotix.ubuild.codestation.xml.Project;
import com.torrotix.ubuild.codestation.xml.ProjectInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.bind.JAXBContext;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

/**
 * Answers, at the paths the codestation client looks up:
 * <ul>
 * <li>GET build-lives/{id}, GET codestation/build-lives/{id}: a build life</li>
 * <li>GET projects/{p}/buildProcesses/{bp}/buildLives/latest?stamp&amp;status&amp;label and
 * GET codestation-projects/{cs}/build-lives/latest?stamp&amp;status: the newest matching build life</li>
 * <li>GET projects/{p}/buildProcesses/{bp}, GET build-lives/{id}/artifact-configs: artifact patterns</li>
 * <li>GET build-lives/{id}/dependencies-xml, GET projects/{p}/buildProcesses/{bp}/dependenciesXml,
 * POST build-lives/{id}/dependencies, POST projects/{p}/buildProcesses/{bp}/dependencies:
 * a dependencies XML whose criteria are resolved to build lives</li>
 * </ul>
 * Projects and build processes are named by id or name; build lives by id. Not found is 404
 * (204 for a latest build life that nothing matches, or a build process without dependencies).
 */
public class CodestationServerStandIn extends HttpServlet {

    private static final long serialVersionUID = 1L;

    private static final Logger log = Logger.getLogger(CodestationServerStandIn.class);

    /** The paths to map this servlet at, beside the VFS web app's Jersey servlet at /* */
    public static final String[] PATHS = {
        "/build-lives/*", "/projects/*", "/codestation/*", "/codestation-projects/*" };

    /** The property of a build life that names its VFS repository */
    public static final String REPO_PROPERTY = "codestation.repo.id";

    private final File dataFile;

    /**
     * @param dataFile the JSON data file, read again on every request.
     */
    public CodestationServerStandIn(File dataFile) {
        this.dataFile = dataFile;
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String path = request.getServletPath() + (request.getPathInfo() == null ? "" : request.getPathInfo());
        List<String> p = new ArrayList<String>();
        for (String segment : path.split("/")) {
            if (segment.length() > 0) {
                p.add(segment);
            }
        }
        boolean get = "GET".equals(request.getMethod());
        boolean post = "POST".equals(request.getMethod());
        try {
            JSONObject data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
            if (!isAuthorized(data, request)) {
                response.setHeader("WWW-Authenticate", "Basic realm=\"codestation\"");
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                return;
            }

            int n = p.size();
            String top = p.get(0);
            if ("build-lives".equals(top) && n >= 2) {
                JSONObject life = find(data.optJSONArray("buildLives"), p.get(1));
                if (life == null) {
                    notFound(response, "No build life " + p.get(1));
                }
                else if (get && n == 2) {
                    json(response, buildLifeJson(life, true));
                }
                else if (get && n == 3 && "artifact-configs".equals(p.get(2))) {
                    JSONObject process = processOf(data, life);
                    json(response, new JSONObject().put("artifactPatterns", process.getJSONArray("artifactPatterns")));
                }
                else if (get && n == 3 && "dependencies-xml".equals(p.get(2))) {
                    String xml = life.has("dependenciesXml") ? life.getString("dependenciesXml")
                            : processOf(data, life).optString("dependenciesXml", null);
                    dependencies(response, data, xml == null ? null : new FileInputStream(resolveFile(xml)));
                }
                else if (post && n == 3 && "dependencies".equals(p.get(2))) {
                    dependencies(response, data, request.getInputStream());
                }
                else {
                    notFound(response, "No such resource " + path);
                }
            }
            else if ("codestation".equals(top) && get && n == 3 && "build-lives".equals(p.get(1))) {
                JSONObject life = find(data.optJSONArray("codestationBuildLives"), p.get(2));
                if (life == null) {
                    notFound(response, "No CodeStation build life " + p.get(2));
                }
                else {
                    json(response, buildLifeJson(life, false));
                }
            }
            else if ("codestation-projects".equals(top) && get && n == 4
                    && "build-lives".equals(p.get(2)) && "latest".equals(p.get(3))) {
                JSONObject csProject = find(data.optJSONArray("codestationProjects"), p.get(1));
                if (csProject == null) {
                    notFound(response, "No CodeStation project " + p.get(1));
                }
                else {
                    latest(response, findLatest(data.optJSONArray("codestationBuildLives"), csProject.getString("id"),
                            null, request.getParameter("stamp"), request.getParameter("status"), null), false);
                }
            }
            else if ("projects".equals(top) && n >= 4 && "buildProcesses".equals(p.get(2))) {
                JSONObject project = find(data.optJSONArray("projects"), p.get(1));
                JSONObject process = project == null ? null : find(project.optJSONArray("buildProcesses"), p.get(3));
                if (process == null) {
                    notFound(response, "No project and build process " + p.get(1) + " - " + p.get(3));
                }
                else if (get && n == 4) {
                    json(response, new JSONObject()
                            .put("id", process.getString("id"))
                            .put("name", process.optString("name"))
                            .put("projectId", project.getString("id"))
                            .put("artifactPatterns", process.getJSONArray("artifactPatterns")));
                }
                else if (get && n == 6 && "buildLives".equals(p.get(4)) && "latest".equals(p.get(5))) {
                    latest(response, findLatest(data.optJSONArray("buildLives"), project.getString("id"),
                            process.getString("id"), request.getParameter("stamp"), request.getParameter("status"),
                            request.getParameter("label")), true);
                }
                else if (get && n == 5 && "dependenciesXml".equals(p.get(4))) {
                    String xml = process.optString("dependenciesXml", null);
                    dependencies(response, data, xml == null ? null : new FileInputStream(resolveFile(xml)));
                }
                else if (post && n == 5 && "dependencies".equals(p.get(4))) {
                    dependencies(response, data, request.getInputStream());
                }
                else {
                    notFound(response, "No such resource " + path);
                }
            }
            else {
                notFound(response, "No such resource " + path);
            }
        }
        catch (Exception e) {
            log.error(e.toString(), e);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            response.setContentType("text/plain");
            response.getWriter().write(String.valueOf(e.getMessage()));
        }
    }

    /**
     * Without "authTokens" or "users" in the data every request passes; else it needs a listed
     * Authorization-Token header or basic credentials of a listed user.
     */
    private boolean isAuthorized(JSONObject data, HttpServletRequest request) throws Exception {
        JSONArray tokens = data.optJSONArray("authTokens");
        JSONObject users = data.optJSONObject("users");
        if (tokens == null && users == null) {
            return true;
        }
        String token = request.getHeader("Authorization-Token");
        for (int i = 0; token != null && tokens != null && i < tokens.length(); i++) {
            if (token.equals(tokens.getString(i))) {
                return true;
            }
        }
        String authorization = request.getHeader("Authorization");
        if (users != null && authorization != null && authorization.startsWith("Basic ")) {
            String[] userPassword = new String(Base64.getDecoder().decode(authorization.substring(6).trim()),
                    StandardCharsets.UTF_8).split(":", 2);
            return userPassword.length == 2 && userPassword[1].equals(users.optString(userPassword[0], null));
        }
        return false;
    }

    /** Finds the entry whose id or name is the given key. */
    private JSONObject find(JSONArray entries, String key) throws Exception {
        for (int i = 0; entries != null && i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            if (key.equals(entry.getString("id")) || key.equals(entry.optString("name", null))) {
                return entry;
            }
        }
        return null;
    }

    private JSONObject processOf(JSONObject data, JSONObject life) throws Exception {
        JSONObject project = find(data.optJSONArray("projects"), life.getString("projectId"));
        JSONObject process = project == null ? null : find(project.optJSONArray("buildProcesses"), life.getString("buildConfigId"));
        if (process == null) {
            throw new IllegalStateException("Build life " + life.getString("id") + " names no known build process");
        }
        return process;
    }

    /**
     * The newest build life (highest id) of the project (and build process, if given) that matches
     * the stamp pattern (* and ?), has the status and carries the label; null filters match all.
     */
    private JSONObject findLatest(JSONArray lives, String projectId, String processId,
                                  String stamp, String status, String label) throws Exception {
        JSONObject latest = null;
        Pattern stampPattern = null;
        if (stamp != null) {
            StringBuilder regex = new StringBuilder();
            for (char c : stamp.toCharArray()) {
                regex.append(c == '*' ? ".*" : c == '?' ? "." : Pattern.quote(String.valueOf(c)));
            }
            stampPattern = Pattern.compile(regex.toString());
        }
        for (int i = 0; lives != null && i < lives.length(); i++) {
            JSONObject life = lives.getJSONObject(i);
            if (projectId.equals(life.getString("projectId"))
                    && (processId == null || processId.equals(life.getString("buildConfigId")))
                    && (stampPattern == null || stampPattern.matcher(life.optString("stamp", "")).matches())
                    && (status == null || contains(life.optJSONArray("statuses"), status))
                    && (label == null || contains(life.optJSONArray("labels"), label))
                    && (latest == null || Long.parseLong(life.getString("id")) > Long.parseLong(latest.getString("id")))) {
                latest = life;
            }
        }
        return latest;
    }

    private boolean contains(JSONArray values, String value) throws Exception {
        for (int i = 0; values != null && i < values.length(); i++) {
            if (value.equals(values.getString(i))) {
                return true;
            }
        }
        return false;
    }

    private JSONObject buildLifeJson(JSONObject life, boolean withBuildConfig) throws Exception {
        JSONObject json = new JSONObject()
                .put("id", life.getString("id"))
                .put("projectId", life.getString("projectId"))
                .put("stamp", life.optString("stamp"))
                .put("statuses", life.optJSONArray("statuses") == null ? new JSONArray() : life.getJSONArray("statuses"))
                .put("labels", life.optJSONArray("labels") == null ? new JSONArray() : life.getJSONArray("labels"));
        if (withBuildConfig) {
            json.put("buildConfigId", life.getString("buildConfigId"));
        }
        JSONArray properties = new JSONArray();
        JSONObject props = life.optJSONObject("properties");
        if (props != null) {
            for (java.util.Iterator<?> names = props.keys(); names.hasNext();) {
                String name = (String) names.next();
                properties.put(new JSONObject().put("name", name).put("value", props.getString(name)));
            }
        }
        return json.put("properties", properties);
    }

    private String repositoryOf(JSONObject life) {
        JSONObject props = life.optJSONObject("properties");
        return props == null ? null : props.optString(REPO_PROPERTY, null);
    }

    private File resolveFile(String name) {
        File file = new File(name);
        return file.isAbsolute() ? file : new File(dataFile.getAbsoluteFile().getParentFile(), name);
    }

    private void latest(HttpServletResponse response, JSONObject life, boolean withBuildConfig) throws Exception {
        if (life == null) {
            response.setStatus(HttpServletResponse.SC_NO_CONTENT);
        }
        else {
            json(response, buildLifeJson(life, withBuildConfig));
        }
    }

    /**
     * Answers a dependencies XML (a project element) with each dependency's criteria resolved to a
     * build life (criteria build-life-id) and its project filled in (ids, names, repository).
     */
    private void dependencies(HttpServletResponse response, JSONObject data, InputStream xml) throws Exception {
        if (xml == null) {
            response.setStatus(HttpServletResponse.SC_NO_CONTENT);
            return;
        }
        JAXBContext context = JAXBContext.newInstance(Project.class.getPackage().getName());
        Project project;
        try {
            project = (Project) context.createUnmarshaller().unmarshal(xml);
        }
        finally {
            xml.close();
        }
        if (project.getDependencies() != null) {
            for (Dependency dependency : project.getDependencies().getDependency()) {
                resolve(data, dependency);
            }
        }
        response.setContentType("text/xml");
        context.createMarshaller().marshal(project, response.getOutputStream());
    }

    private void resolve(JSONObject data, Dependency dependency) throws Exception {
        BuildLifeCriteria criteria = dependency.getCriteria();
        if (criteria == null) {
            criteria = new BuildLifeCriteria();
            dependency.setCriteria(criteria);
        }
        JSONObject life;
        String wanted;
        if (dependency.getProject() != null) {
            ProjectInfo info = dependency.getProject();
            String projectKey = info.getProjectId() != null ? info.getProjectId().toString() : info.getName();
            String processKey = info.getProcessId() != null ? info.getProcessId().toString() : info.getProcess();
            wanted = "project " + projectKey + " build process " + processKey;
            JSONObject project = projectKey == null ? null : find(data.optJSONArray("projects"), projectKey);
            JSONObject process = project == null || processKey == null ? null
                    : find(project.optJSONArray("buildProcesses"), processKey);
            if (process == null) {
                throw new IllegalArgumentException("Dependency on unknown " + wanted);
            }
            info.setName(project.optString("name", null));
            info.setProjectId(Long.valueOf(project.getString("id")));
            info.setProcess(process.optString("name", null));
            info.setProcessId(Long.valueOf(process.getString("id")));
            life = criteria.getBuildLifeId() != null
                    ? find(data.optJSONArray("buildLives"), criteria.getBuildLifeId().toString())
                    : findLatest(data.optJSONArray("buildLives"), project.getString("id"), process.getString("id"),
                            criteria.getStamp(), criteria.getStatus(), criteria.getLabel());
            if (life != null) {
                info.setRepositoryId(repositoryOf(life));
            }
        }
        else if (dependency.getCsProject() != null) {
            CodestationProjectInfo info = dependency.getCsProject();
            String projectKey = info.getProjectId() != null ? info.getProjectId().toString() : info.getName();
            wanted = "CodeStation project " + projectKey;
            JSONObject project = projectKey == null ? null : find(data.optJSONArray("codestationProjects"), projectKey);
            if (project == null) {
                throw new IllegalArgumentException("Dependency on unknown " + wanted);
            }
            info.setName(project.optString("name", null));
            info.setProjectId(Long.valueOf(project.getString("id")));
            life = criteria.getBuildLifeId() != null
                    ? find(data.optJSONArray("codestationBuildLives"), criteria.getBuildLifeId().toString())
                    : findLatest(data.optJSONArray("codestationBuildLives"), project.getString("id"), null,
                            criteria.getStamp(), criteria.getStatus(), criteria.getLabel());
            if (life != null) {
                info.setRepositoryId(repositoryOf(life));
            }
        }
        else {
            throw new IllegalArgumentException("A dependency names neither a project nor a cs-project");
        }
        if (life == null) {
            throw new IllegalArgumentException("No build life of " + wanted + " matches the dependency's criteria");
        }
        criteria.setBuildLifeId(Long.valueOf(life.getString("id")));
    }

    private void json(HttpServletResponse response, JSONObject json) throws IOException {
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        response.getWriter().write(json.toString());
    }

    private void notFound(HttpServletResponse response, String message) throws IOException {
        response.setStatus(HttpServletResponse.SC_NOT_FOUND);
        response.setContentType("text/plain");
        response.getWriter().write(message);
    }
}
