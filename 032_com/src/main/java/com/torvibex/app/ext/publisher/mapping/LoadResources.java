/*
 * Builds a mapping session's resource list from a dataset group and from publisher projects. Each
 * dataset whose file exists and passes the web-compatibility check becomes an AResourceDataSet.
 * Then the projects of the "Panorama" and "Oblique" publisher plugins become AResourceProject
 * entries. Every resource takes its identifier from the session's counter, so identifiers follow
 * the order in which resources are added. The session list is sorted by "name" at the end.
 */
package com.torvibex.app.ext.publisher.mapping;

import com.torvibex.app.ext.publisher.PublisherPlugin;
import com.torvibex.app.ext.publisher.declaration.ProjectDeclaration;
import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.dataset.DataSetGroup;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.network.I_ServiceProvider;

/**
 * Keeps only the session reference; every resource created here is numbered by that session and
 * appended to it.
 */
final class LoadResources {

	private MappingSession session;

	LoadResources(MappingSession session) {
		this.session = session;
	}

	/**
	 * Uses the first container provider that is a PublisherPlugin with a matching publish type.
	 * For each project the user may access, it adds one resource per usable run file (Panorama) or
	 * for the project file itself (other types).
	 */
	private void publishProjects(String publishType) throws Exception {
		PublisherPlugin plugin = null;
		// The type match ignores case, and the loop stops at the first match, so a later plugin
		// with the same type is never used.
		for (I_ServiceProvider provider : this.session.getService().getContainer().list()) {
			if (provider instanceof PublisherPlugin) {
				PublisherPlugin pub = (PublisherPlugin) provider;
				if (pub.getPublishType().equalsIgnoreCase(publishType)) {
					plugin = pub;
					break;
				}
			}
		}
		if (plugin == null) {
			Message.print("LoadResources", "Failed to find publisher plugin '"
					+ publishType + "'");
			return;
		}
		// Both lists are fetched once per call; the "runs" list is consulted only when resolving
		// Panorama run names.
		ProjectDeclaration[] projects = plugin.listProjects(
				this.session.getLogin(), "projects", false);
		ProjectDeclaration[] runs = plugin.listProjects(
				this.session.getLogin(), "runs", false);
		for (ProjectDeclaration project : projects) {
			// The access check comes before any file check, so a project the user cannot access is
			// skipped without touching its file.
			if (!plugin.hasUserAccess(project, this.session.getLogin())) {
				Message.printWarning("LoadResources",
						"User has no permission for project '"
								+ project.getName() + "'");
				continue;
			}
			String fileName = project.getProjectFile();
			if (!FileSystem.exists(fileName)) {
				Message.printWarning("LoadResources",
						"Unable to find project file '" + fileName
								+ "' of project '" + project.getName() + "'");
				continue;
			}
			// Without Panorama handling, the project is its own single subproject.
			ProjectDeclaration[] subprojects = new ProjectDeclaration[] { project };
			if (plugin.getPublishType().equalsIgnoreCase("Panorama")) {
				String[] items = LoadPublication.readRunList(fileName);
				// If the run list comes back as [""], it is normalised to an empty array, so the
				// warning below fires and no subproject is added.
				if (items.length == 1 && items[0].length() == 0) {
					items = new String[0];
				}
				if (items.length == 0) {
					Message.printWarning(
							"LoadResources",
							"Unable to find runs of project '"
									+ project.getName() + "'");
				}
				// Any run name not found among the listed runs leaves a null slot, which the loop
				// below skips.
				subprojects = new ProjectDeclaration[items.length];
				for (int pos = 0; pos < items.length; pos++) {
					subprojects[pos] = ProjectDeclaration.find(runs, items[pos]);
					if (subprojects[pos] == null) {
						Message.printWarning(
								"LoadResources",
								"Unable to find run '" + items[pos]
										+ "' of project '"
										+ project.getName() + "'");
					}
				}
			}
			for (ProjectDeclaration subproject : subprojects) {
				if (subproject == null) {
					continue;
				}
				String subfileName = subproject.getProjectFile();
				if (!FileSystem.exists(subfileName)) {
					Message.printWarning(
							"LoadResources",
							"Unable to find run file '" + subfileName
									+ "' of project '" + project.getName()
									+ "'");
					continue;
				}
				// A non-null ErrorCode rejects the file, and its code and detail go into the
				// warning.
				ErrorCode error = WebCompatible
						.checkMappingProject(subfileName);
				if (error != null) {
					Message.printWarning("LoadResources",
							"Mapping Resource file '" + subfileName
									+ "' of project '" + project.getName()
									+ "' is not web compatible (" + error.code
									+ ":" + error.detail + ")");
					continue;
				}
				// The identifier is drawn only after all checks pass, so rejected files use up no
				// numbers.
				Long freeId = this.session
						.getFreeResourceIdentifier(subfileName);
				AResourceProject ProjectResource = new AResourceProject(
						freeId.longValue(), this.session, plugin, null, subproject);
				this.session.addResource(ProjectResource);
			}
		}
	}

	/**
	 * Processes datasets first, then Panorama projects, then Oblique projects, so datasets get the
	 * lowest identifiers (for example 1 and 2 for two datasets, then 3 onward). The only return
	 * value is null, and exceptions from the plugins propagate.
	 */
	final String loadDataSets(DataSetGroup setGroup) throws Exception {
		Message.print("LoadResources", "Opening resources");
		for (DataSet dataSet : setGroup.listDataSets()) {
			String fileName = dataSet.getResourceName();
			if (!FileSystem.exists(fileName)) {
				Message.printWarning("LoadResources",
						"Unable to find dataset file '" + fileName
								+ "' of dataset '" + dataSet.getDataSetName()
								+ "'");
				continue;
			}
			ErrorCode error = WebCompatible.checkDataSet(fileName);
			if (error != null) {
				Message.printWarning("LoadResources", "Dataset file '"
						+ fileName + "' of dataset '" + dataSet.getDataSetName()
						+ "' is not web compatible (" + error.code + ":"
						+ error.detail + ")");
				continue;
			}
			Message.print("LoadResources", "Adding dataset '"
					+ dataSet.getDataSetName() + "'");
			Long freeId = this.session.getFreeResourceIdentifier(fileName);
			AResourceDataSet dsResource = new AResourceDataSet(freeId,
					this.session, setGroup, dataSet, false);
			this.session.addResource(dsResource);
		}
		publishProjects("Panorama");
		publishProjects("Oblique");
		// Sorting reorders the list only; identifiers assigned above are kept.
		this.session.sortResources("name");
		return null;
	}

}
