package com.torvibex.orbitx.uif.viewer;

/**
 * The host a {@link MapViewer} is embedded in, which places and sizes its view.
 */
public interface MapViewerContext {

	/** Return the viewer of the context. */
	public MapViewer getMapViewer();

	/** Place and size the view, in host units. */
	public void setPositionAndSize(double x, double y, double width, double height);

	/** Size the view, in host units. */
	public void setSize(double width, double height);
}
