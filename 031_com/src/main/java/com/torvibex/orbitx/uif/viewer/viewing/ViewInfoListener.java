package com.torvibex.orbitx.uif.viewer.viewing;

/**
 * Listener filling the information shown over a view; the first listener marking the
 * information updated ends the filling.
 */
public interface ViewInfoListener {

	/** Fill the information of a view. */
	public void refreshViewInfo(ViewInfo viewInfo);
}
