/*
 * Declares three measurement callbacks, and each one passes the oblique viewer it concerns.
 */
package com.torvibex.app.ext.oblique.publics;

public interface IMeasureObliqueListener {

	void measuredPositions(IObliqueViewer obliqueViewer);

	void measuredObject(IObliqueViewer obliqueViewer);

	void stoppedMeasure(IObliqueViewer obliqueViewer);

}
