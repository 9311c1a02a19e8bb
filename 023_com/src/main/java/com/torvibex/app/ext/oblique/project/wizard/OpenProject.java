/*
 * Switches the oblique viewer between projects, and tells whether a project declaration names the
 * project already shown. setProject first closes the open project in the view interface and the
 * current project data type, then repaints the desktop if there is one, and only then opens the
 * declared project through the viewer context and installs it as the new view definition. Declared
 * paths pass through Settings.replaceMetaMappings before they are compared or opened.
 */
package com.torvibex.app.ext.oblique.project.wizard;

import com.torvibex.app.ext.mapping.license_restrictions.DataLicenseTypeRestrictions;
import com.torvibex.app.ext.oblique.ObliqueExtension;
import com.torvibex.app.ext.oblique.client.manager.ObliqueViewerManager;
import com.torvibex.app.ext.oblique.datatype.ObliqueDataType;
import com.torvibex.app.ext.oblique.project.Project;
import com.torvibex.app.ext.publisher.declaration.ProjectDeclaration;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;

import java.io.File;

public final class OpenProject {
	
	/**
	 * Compare the values of the current project and the project declaration to
	 * check if they are matching
	 * 
	 * @param viewerManager
	 *            The viewer manager
	 * @param projectDeclaration
	 *            The project Declaration
	 * @return true if the current project matches the given project declaration
	 */
	static boolean isCurrentProject(ObliqueViewerManager viewerManager,
			ProjectDeclaration projectDeclaration) {

		// A missing current project, declaration or project file each gives false rather than an
		// exception.
		Project project = viewerManager.getProject();
		if (project == null) {
			return false;
		}

		if (projectDeclaration == null) {
			return false;
		}

		File projectFile = project.getProjectFile();
		if (projectFile == null) {
			return false;
		}
		String projectList = projectFile.getPath();

		String mappedProjectFile = projectDeclaration.getProjectFile();
		mappedProjectFile = Settings.replaceMetaMappings(mappedProjectFile);
		
		// Paths compare without regard to case, so "C:\Data\A.prj" matches "c:\data\a.prj", but
		// any other difference, such as a forward slash against a backslash, gives false.
		if (mappedProjectFile.equalsIgnoreCase(projectList)) {
			return true;
		}

		return false;
	}

	public static Project setProject(ObliqueExtension obliqueExtension,
			ProjectDeclaration projectDeclaration, boolean verifyPermission)
			throws Exception {
		// Closing happens before any check, so when the permission check below fails and null is
		// returned, the previous project stays closed.
		obliqueExtension.getObliqueViewInterface().closeProject();
		ObliqueViewerManager viewerManager = obliqueExtension
				.getObliqueViewerManager();
		ObliqueDataType projectDataType = viewerManager.getProjectDataType();
		if (projectDataType != null) {
			Project project = projectDataType.getProject();
			if (project != null) {
				Message.print("OpenProject", "Closing project '"
						+ project.getProjectFileName() + "'");
				projectDataType.closeGroup();
			}
			// The viewport is invalidated and repainted only when a desktop exists.
			if (viewerManager.getDesktop() != null) {
				viewerManager.getDesktop().getViewport().invalidate();
				viewerManager.getDesktop().getViewportComponent().getComponent()
						.repaint();
			}
		}

		ObliqueDataType newProjectDataType = null;
		if (projectDeclaration != null) {
			String projectFile = projectDeclaration.getProjectFile();

			// The license check uses the parent directory of the path as declared, before meta
			// mappings are replaced; a refusal returns null without opening anything.
			if (verifyPermission) {
				if (!DataLicenseTypeRestrictions.checkMappingDirectory(new File(
						projectFile).getParentFile())) {
					return null;
				}
			}

			// The log and the existence check use the path with meta mappings replaced, as Project
			// opens it.
			projectFile = Settings.replaceMetaMappings(projectFile);
			Message.print("OpenProject", "Opening project '" + projectFile
					+ "'");
			File file = new File(projectFile);
			// A missing file only logs a warning, and opening still goes ahead.
			if (!file.exists())
				Message.printWarning("OpenProject", "Project '" + projectFile
						+ "' not existing!");

			// This step needs a desktop, because the desktop's orbit client is passed to the
			// context.
			newProjectDataType = viewerManager.getContext().openProjectDataType(
					projectDeclaration, viewerManager.getDesktop().getOrbitClient());

			viewerManager.setNewViewDefinition(newProjectDataType);
			viewerManager.getExtension().getObliqueViewInterface()
					.getFocusManager().focus();
		}
		// A null declaration leaves newProjectDataType null, so the method returns null after only
		// closing the old project.
		if (newProjectDataType == null) {
			return null;
		}
		return newProjectDataType.getProject();
	}
}
