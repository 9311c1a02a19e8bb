package com.torvibex.app.ext.oblique.publics;

/**
 * This interface must be implemented by an oblique extension
 * 
 */
public interface IObliqueExtension {

	/**
	 * Gives callers the viewer that belongs to this extension.
	 */
	IObliqueViewer getObliqueViewer();
}
