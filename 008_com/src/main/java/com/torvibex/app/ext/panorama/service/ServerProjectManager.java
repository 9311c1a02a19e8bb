package com.torvibex.app.ext.panorama.service;

import com.torvibex.app.ext.panorama.publics.IPanoramaServer;
import com.torvibex.app.ext.publisher.declaration.ProjectDeclaration;
import com.torvibex.app.ext.publisher.publics.I_PublisherService;
import com.torvibex.services.login.publics.Login;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.memory.MemoryUse;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.pattern.Pattern;
import com.torvibex.tool.resource.Resources;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

/**
 * Manager of the panoramic projects published by a server: one declaration ("name.ini" with a
 * "ProjectFile" property) per project in the project directory. The list is cached for a while
 * and the projects are only opened when they are used.
 */
public final class ServerProjectManager {

    /**
     * Time to live of the cached project list (s).
     */
    public static final int PROJECTLIST_TTL = 10 * 60;

    /**
     * Time to live of an unused opened project (s).
     */
    public static final int PROJECT_TTL = 30 * 60;

    private IPanoramaServer serviceContext;
    private File projectDirectory;
    private File runDirectory;
    private final ArrayList<ServerProject> projects = new ArrayList<ServerProject>();
    private boolean projectListValid;
    private long lastRefreshTime;

    /**
     * Create a manager; nothing is read yet.
     *
     * @param serviceContext   The panorama server (access rights and publisher), or null for no checks.
     * @param projectDirectory The directory with the project declarations.
     * @param runDirectory     The directory with the run declarations of group projects.
     */
    public ServerProjectManager(IPanoramaServer serviceContext, File projectDirectory, File runDirectory) {
        this.serviceContext = serviceContext;
        this.projectDirectory = projectDirectory;
        this.runDirectory = runDirectory;
    }

    /**
     * @return The publisher service of the server, or null without a server.
     */
    public final I_PublisherService getPublisherService() {
        return (this.serviceContext == null) ? null : this.serviceContext.getPublisherService();
    }

    /**
     * Create the server project of one declaration of the project directory.
     *
     * @param name The project name (the declaration file without ".ini").
     * @return The project (not opened yet), or null if it is not declared.
     * @throws Exception If the declaration cannot be read.
     */
    public final ServerProject loadProject(String name) throws Exception {
        File file = new File(this.projectDirectory, name + ".ini");
        if (!file.exists()) {
            Message.printError("ServerProjectManager", "Project '" + name + "' not found");
            return null;
        }
        Properties properties = Resources.getProperties(file.getPath());
        String projectFile = (properties == null) ? "" : properties.getProperty("ProjectFile", "");
        if (projectFile.trim().length() == 0) {
            Message.printError("ServerProjectManager", "Project file of '" + name + "' is missing");
            return null;
        }
        ProjectDeclaration declaration = new ProjectDeclaration(name, properties);
        declaration.updateProjectFileExists();
        Message.print("ServerProjectManager", "Project '" + name + "' at '" + projectFile
            + "', exists? " + declaration.getProjectFileExists());
        return new ServerProject(declaration, this.projectDirectory, this.runDirectory);
    }

    /**
     * Mark the cached project list as outdated.
     */
    public final void invalidateProjectList() {
        this.projectListValid = false;
    }

    /* Re-read the declarations; call with the lock on projects. */
    private void refreshProjects() {
        String[] files = (this.projectDirectory == null) ? null : this.projectDirectory.list();
        if (files == null) {
            files = new String[0];
        }
        /* Add the new projects. */
        for (String fileName : files) {
            if (!fileName.endsWith(".ini")) {
                continue;
            }
            String projectName = fileName.substring(0, fileName.length() - 4);
            if (find(projectName) != null) {
                continue;
            }
            try {
                ServerProject project = loadProject(projectName);
                if (project != null) {
                    this.projects.add(project);
                }
            } catch (Exception ex) {
                Message.printError("ServerProjectManager", ex, "Project '" + projectName + "' failed to load.");
            }
        }
        /* Remove the projects whose declaration is gone. */
        for (int pos = this.projects.size() - 1; pos >= 0; --pos) {
            ServerProject project = this.projects.get(pos);
            boolean declared = false;
            for (String fileName : files) {
                declared |= fileName.equalsIgnoreCase(project.getProjectName() + ".ini");
            }
            if (!declared) {
                Message.print("ServerProjectManager", "Unloading project '" + project.getProjectName() + "'");
                this.projects.remove(pos);
                project.close();
            }
        }
        /* Unload the projects not used for a while. */
        long now = System.currentTimeMillis();
        for (ServerProject project : this.projects) {
            project.checkUnloadProject(now, PROJECT_TTL * 1000L);
        }
        this.projectListValid = true;
        this.lastRefreshTime = now;
    }

    /* The project of a name (ignoring case) in the cached list; call with the lock on projects. */
    private ServerProject find(String name) {
        for (ServerProject project : this.projects) {
            if (project.getProjectName().equalsIgnoreCase(name)) {
                return project;
            }
        }
        return null;
    }

    /* Refresh the list when it is outdated; call with the lock on projects. */
    private void ensureList() {
        long secondsSinceRefresh = (System.currentTimeMillis() - this.lastRefreshTime) / 1000;
        if (secondsSinceRefresh > PROJECTLIST_TTL) {
            invalidateProjectList();
        }
        if (!this.projectListValid) {
            refreshProjects();
        }
    }

    /**
     * List the declared projects, refreshing the list when it is outdated.
     *
     * @return The projects.
     */
    public final ServerProject[] listProjects() {
        synchronized (this.projects) {
            ensureList();
            return this.projects.toArray(new ServerProject[0]);
        }
    }

    /**
     * List the projects that a login has access to.
     *
     * @param login The login.
     * @return The projects.
     */
    public final ServerProject[] listProjects(Login login) {
        synchronized (this.projects) {
            ensureList();
            ArrayList<ServerProject> result = new ArrayList<ServerProject>();
            for (ServerProject project : this.projects) {
                if (hasAccess(project.getProjectName(), login)) {
                    result.add(project);
                }
            }
            return result.toArray(new ServerProject[0]);
        }
    }

    /**
     * The projects in the cached list, without refreshing it.
     *
     * @return The projects.
     */
    public final ServerProject[] peekProjects() {
        synchronized (this.projects) {
            return this.projects.toArray(new ServerProject[0]);
        }
    }

    /**
     * Find a project by name (ignoring case).
     *
     * @param name The name.
     * @return The project, or null.
     */
    public final ServerProject getProject(String name) {
        synchronized (this.projects) {
            ensureList();
            return find(name);
        }
    }

    /**
     * Find a project by name (ignoring case) that a login has access to.
     *
     * @param login The login.
     * @param name  The name.
     * @return The project, or null if unknown or not accessible.
     */
    public final ServerProject getProject(Login login, String name) {
        ServerProject project = getProject(name);
        if (project == null || !hasAccess(name, login)) {
            return null;
        }
        return project;
    }

    /* Access check through the server; without a server every project is accessible. */
    private boolean hasAccess(String projectName, Login login) {
        return (this.serviceContext == null) || this.serviceContext.hasProjectAccess(projectName, login);
    }

    /**
     * Close and forget the projects whose name matches one of the patterns (all with null); the
     * next listing reads them again.
     *
     * @param projectNames The name patterns, or null for all projects.
     */
    public final void resetProjects(String[] projectNames) {
        ArrayList<ServerProject> toClose = new ArrayList<ServerProject>();
        synchronized (this.projects) {
            for (int pos = this.projects.size() - 1; pos >= 0; --pos) {
                ServerProject project = this.projects.get(pos);
                boolean match = (projectNames == null);
                for (int i = 0; !match && i < projectNames.length; i++) {
                    match = Pattern.matches(project.getProjectName(), projectNames[i]);
                }
                if (match) {
                    Message.print("ServerProjectManager", "Resetting project '" + project.getProjectName() + "'");
                    this.projects.remove(pos);
                    toClose.add(project);
                }
            }
            invalidateProjectList();
        }
        /* Closed outside the lock so that listing is not held up. */
        for (ServerProject project : toClose) {
            project.close();
        }
    }

    /**
     * Count the projects whose project file exists.
     *
     * @param projects The projects.
     * @return The count.
     */
    public static int countExisting(ServerProject[] projects) {
        int count = 0;
        for (ServerProject project : projects) {
            if (FileSystem.exists(project.getProjectFileName())) {
                count++;
            }
        }
        return count;
    }

    /**
     * Add the memory use of the opened projects.
     *
     * @param use The memory use to add to.
     */
    public final void addMemoryUse(MemoryUse use) {
        for (ServerProject project : peekProjects()) {
            project.addMemoryUse(use.add(project.getProjectName()));
        }
    }
}
