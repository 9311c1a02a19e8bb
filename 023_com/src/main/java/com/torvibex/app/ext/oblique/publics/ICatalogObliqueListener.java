/*
 * Declares two callbacks, one for removed and one for changed projects, and each receives an array
 * of project declarations.
 */
package com.torvibex.app.ext.oblique.publics;

import com.torvibex.app.ext.publisher.declaration.ProjectDeclaration;

public interface ICatalogObliqueListener {

	void removeProjects(ProjectDeclaration[] projectDeclarations);

	void changeProjects(ProjectDeclaration[] projectDeclarations);

}
