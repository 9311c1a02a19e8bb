/*
 * Declares one callback that passes the viewer whose project changed.
 */
package com.torvibex.app.ext.oblique.publics;

public interface IObliqueProjectListener {

	void changedProject(IObliqueViewer obliqueViewer);

}
