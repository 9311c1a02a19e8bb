/*
 * Declares the public face of an oblique viewer. It covers the desktop, the open project and its
 * data type, and the current measurement results. It also covers the catalog of project
 * declarations, with lookup, removal and opening by id, the project templates, and add/remove
 * pairs for measure, catalog and project listeners.
 */
package com.torvibex.app.ext.oblique.publics;

import com.torvibex.app.ext.oblique.datatype.ObliqueDataType;
import com.torvibex.app.ext.oblique.project.Project;
import com.torvibex.app.ext.oblique.project.ProjectManager;
import com.torvibex.app.ext.publisher.declaration.ProjectDeclaration;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.viewer.measure2.model.MeasureObject;

import java.io.File;

public interface IObliqueViewer {

	UIFDesktop getDesktop();

	ObliqueDataType getProjectDataType();

	ProjectManager getProjectManager();

	Project getProject();

	MeasureObject getMeasurePosition();

	MeasureObject getMeasureObject();

	void addMeasureListener(IMeasureObliqueListener measureListener);

	void removeMeasureListener(IMeasureObliqueListener measureListener);

	ProjectDeclaration[] getProjects();

	void addCatalogListener(ICatalogObliqueListener catalogListener);

	void removeCatalogListener(ICatalogObliqueListener catalogListener);

	String getMappingDescription();

	ProjectDeclaration findProject(String projectId);

	/**
	 * Unlike openProject, this lookup by id declares a checked Exception that callers must handle.
	 */
	Project getProject(String projectId) throws Exception;

	void removeProject(ProjectDeclaration projectDeclaration);

	void removeProjects(ProjectDeclaration[] projectDeclarations);

	void closeCurrentProject();

	Project openProject(String projectId);

	void editProject();

	void addProjectListener(IObliqueProjectListener projectListener);

	void removeProjectListener(IObliqueProjectListener projectListener);

	/**
	 * It returns a Boolean object, so an implementation may return null as well as true or false.
	 */
	Boolean isProject(String projectId);

	File getProjectTemplate(String projectId);

	File[] getProjectTemplates();

}
