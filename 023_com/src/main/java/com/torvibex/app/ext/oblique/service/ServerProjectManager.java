package com.torvibex.app.ext.oblique.service;

import com.torvibex.app.ext.publisher.declaration.ProjectDeclaration;
import com.torvibex.app.ext.publisher.publics.I_PublisherService;
import com.torvibex.services.login.publics.Login;
import com.torvibex.tool.memory.MemoryUse;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.pattern.Pattern;
import com.torvibex.tool.resource.Resources;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/***
 * Manager for oblique projects. Doesn't load projects unless requested.
 * 
 */
public final class ServerProjectManager {

	/***
	 * Software service context.
	 */
	private I_ObliqueServiceContext serviceContext;

	/***
	 * Directory in which project INI files are located.
	 */
	private File projectDirectory;

	/***
	 * List of projects. Each refers to an ini file in projectDirectory.
	 */
	private ArrayList<ServerProject> projects;

	/***
	 * TTL for cached project list.
	 */
	public static final int PROJECTLIST_TTL = 10 * 60;

	/***
	 * TTL for loaded projects.
	 */
	public static final int PROJECT_TTL = 30 * 60;

	/***
	 * If true, the project list is still valid. Set to false to force a
	 * refresh.
	 */
	private boolean projectListValid;

	/***
	 * Time at which the project list was refreshed.
	 */
	private long lastRefreshTime;

	/***
	 * Instantiate.
	 */
	public ServerProjectManager(I_ObliqueServiceContext serviceContext,
			File projectDirectory) {
		// The list starts empty with projectListValid false, so the first listProjects call reads
		// the directory.
		this.serviceContext = serviceContext;
		this.projectDirectory = projectDirectory;
		this.projects = new ArrayList<ServerProject>();
	}

	public final I_PublisherService getPublisherContext() {
		return serviceContext.getPublisherServiceContext();
	}

	public final I_ObliqueServiceContext getServiceContext() {
		return serviceContext;
	}

	/***
	 * Check if a project is loaded.
	 */
	private static boolean isProjectLoaded(ArrayList<ServerProject> projects,
			String name) {
		for (ServerProject project : projects) {
			if (project.getName().equalsIgnoreCase(name)) {
				return true;
			}
		}
		return false;
	}

	/***
	 * Check if a list of string contains a value.
	 */
	private static boolean containsIgnoreCase(String[] list, String value) {
		for (String item : list) {
			if (item.equalsIgnoreCase(value))
				return true;
		}
		return false;
	}

	/***
	 * Loads a single project.
	 */
	public final ServerProject loadProject(String name) throws Exception {
		// The project name is the ini file's base name.
		File file = new File(projectDirectory, name + ".ini");
		if (!file.exists()) {
			Message.printError("ServerProjectManager", "Project '" + name
					+ "' not found");
			return null;
		}
		Properties properties = Resources.getProperties(file.getPath());
		String projectFile = properties.getProperty("ProjectFile", "");
		// ProjectFile must be non-blank and end with orbit_oblique.oop (case-sensitive); otherwise
		// the project is skipped.
		if (projectFile.trim().length() == 0
				|| !projectFile.endsWith("orbit_oblique.oop")) {
			Message.printError("ServerProjectManager", "Project file '"
					+ projectFile + "' incorrect");
			return null;
		}

		ProjectDeclaration projectDeclaration = new ProjectDeclaration(name,
				properties);
		projectDeclaration.updateProjectFileExists();
		Message.print("ServerProjectManager", "Project '" + name + "' at '"
				+ projectFile + "', exists? "
				+ projectDeclaration.getProjectFileExists());

		// Nothing is opened yet; ServerProject loads on first use.
		return new ServerProject(projectDeclaration);
	}

	/***
	 * Marks the current project list as needing rebuilding.
	 */
	public final void invalidateProjectList() {
		projectListValid = false;
	}

	/***
	 * Re-read the list of stored projects. To call only with a lock set on
	 * projects!
	 */
	@SuppressWarnings("unused")
	private void refreshProjects() throws Exception {
		// List files in project directory.
		String[] files = this.projectDirectory.list();
		// list() returns null when the directory is missing or unreadable. Treated as empty, every
		// known project is then dropped below.
		if (files == null)
			files = new String[0];
		Message.print("ServerProjectManager",
				"Refreshing project list (" + projects.size()
						+ " project files)");
		for (String fileName : files) {
			if (fileName.endsWith(".ini")) {
				// Strips ".ini" (4 characters): "Paris.ini" gives "Paris".
				String projectName = fileName.substring(0,
						fileName.length() - 4);
				Message.print("ServerProjectManager",
						"Found project file '" + projectName + "' loaded? "
								+ isProjectLoaded(projects, projectName));
			}
		}

		// Load newly added projects
		for (String fileName : files) {
			if (fileName.endsWith(".ini")) {
				String projectName = fileName.substring(0,
						fileName.length() - 4);
				// New project?
				if (!isProjectLoaded(projects, projectName)) {
					try {
						Message.print("ServerProjectManager",
								"Loading project '" + projectName + "'");
						ServerProject project = loadProject(projectName);
						if (project != null) {
							projects.add(project);
						}
					} catch (Exception ex) {
						Message.printError("ServerProjectManager", ex,
								"Project '" + projectName + "' failed to load.");
					}
				}
			}
		}

		// Remove projects whose ini file has been deleted from the list
		ArrayList<ServerProject> toRemove = new ArrayList<ServerProject>();
		for (ServerProject project : projects) {
			// Any listed project whose ini file is gone, compared ignoring case, is removed.
			if (!containsIgnoreCase(files, project.getName() + ".ini")) {
				Message.print("ServerProjectManager",
						"Unloading project '" + project.getName() + "'");
				toRemove.add(project);
			}
		}
		for (ServerProject project : toRemove) {
			projects.remove(project);
		}

		// Unload projects that have timed out.
		long now = System.currentTimeMillis();
		for (ServerProject project : projects) {
			// PROJECT_TTL is in seconds: 30 * 60 * 1000 = 1 800 000 ms. Timed-out projects stay
			// listed and reload on next access.
			project.checkUnloadProject(now, PROJECT_TTL * 1000);
		}

		// Result
		projectListValid = true;
		lastRefreshTime = System.currentTimeMillis();
		return;
	}

	/***
	 * Lists available projects safely. If cached project list is outdated, it
	 * is re-enumerated. That step locks 'projects' so no other thread can
	 * concurrently refresh the list.
	 */
	public final ServerProject[] listProjects() throws Exception {
		synchronized (projects) {
			// Whole seconds since the last refresh; a refresh happens after more than 600. Since
			// lastRefreshTime starts at 0, the first call always refreshes.
			long timeFromLastRefresh = (System.currentTimeMillis() - lastRefreshTime)
					/ 1000;
			if (timeFromLastRefresh > PROJECTLIST_TTL) {
				invalidateProjectList();
			}

			if (!projectListValid) {
				refreshProjects();
			}

			// Build result
			List<ServerProject> result = new ArrayList<ServerProject>();
			for (ServerProject project : projects) {
				result.add(project);
			}
			// A copy is returned so callers can iterate without holding the lock.
			return result.toArray(new ServerProject[0]);
		}
	}

	/***
	 * Find an available project by name.
	 */
	public final ServerProject getProject(String name) throws Exception {
		for (ServerProject project : listProjects()) {
			if (project.getName().equalsIgnoreCase(name))
				return project;
		}
		return null;
	}

	/***
	 * Lists available projects the login has access to.
	 */
	public final ServerProject[] listProjects(Login login) throws Exception {
		synchronized (projects) {
			long timeFromLastRefresh = (System.currentTimeMillis() - lastRefreshTime)
					/ 1000;
			if (timeFromLastRefresh > PROJECTLIST_TTL) {
				invalidateProjectList();
			}

			if (!projectListValid) {
				refreshProjects();
			}

			// Build result
			List<ServerProject> result = new ArrayList<ServerProject>();
			for (ServerProject project : projects) {
				String projectName = project.getName();
				if (serviceContext.hasProjectAccess(projectName, login)) {
					result.add(project);
				}
			}
			return result.toArray(new ServerProject[0]);
		}
	}

	/***
	 * Find an available project by name that the login has access to.
	 */
	public final ServerProject getProject(Login login, String name)
			throws Exception {
		for (ServerProject project : listProjects(login)) {
			// Names match ignoring case, but access is checked with the spelling the caller
			// passed.
			if (project.getName().equalsIgnoreCase(name)
					&& serviceContext.hasProjectAccess(name, login))
				return project;
		}
		return null;
	}

	/***
	 * True if a project name is matched by any pattern.
	 */
	private static boolean matchesAnyPattern(String name, String[] patterns) {
		for (String pattern : patterns) {
			if (Pattern.matches(name, pattern))
				return true;
		}
		return false;
	}

	/***
	 * Returns true if a project can be found in the project list.
	 */
	public static boolean isProjectInList(ServerProject[] projects,
			String projectName) throws Exception {
		boolean found = false;

		for (ServerProject p : projects) {
			// Case-sensitive, unlike the other name lookups here.
			if (p.getName().equals(projectName)) {
				found = true;
				break;
			}
		}

		return found;
	}

	/***
	 * Reset projects that match a pattern.
	 */
	@SuppressWarnings("unused")
	public final void resetProjects(String[] projectNames) {
		ArrayList<ServerProject> toRemove = new ArrayList<ServerProject>();
		synchronized (projects) {
			// Walks backwards so remove(pos) does not skip the element that shifts down. A null
			// name array resets every project.
			for (int pos = projects.size() - 1; pos >= 0; --pos) {
				ServerProject p = projects.get(pos);
				boolean match = false;
				if (projectNames == null) {
					match = true;
				} else {
					match = matchesAnyPattern(p.getName(), projectNames);
				}
				if (match) {
					Message.print("ServerProjectManager",
							"Resetting project '" + p.getName() + "'");
					projects.remove(pos);
					toRemove.add(p);
				}
			}
			if (toRemove.size() > 0) {
				Message.print("ServerProjectManager", "Resetting "
						+ toRemove.size() + " projects (" + projects.size()
						+ " remaining)");
			}
		}
		if (toRemove.size() > 0) {
			for (ServerProject p : toRemove) {
				// Projects are closed after the lock is released, so listing is not held up. The
				// list is invalidated so the next listing reloads them from their ini files.
				p.close();
				projects.remove(p);
			}
			invalidateProjectList();
		}
	}

	public final void addMemoryUse(MemoryUse mu) {
		synchronized (projects) {
			for (ServerProject p : projects) {
				p.addMemoryUse(mu.add(p.getProjectFileName()));
			}
		}
	}

}
