package com.torvibex.orbitx.uif.viewer.viewing;

/**
 * Listener filling the metadata of a view (shown in the view metadata window); the first
 * listener marking the metadata updated ends the filling.
 */
public interface ViewMetadataListener {

	/** Fill the metadata of a view, with positions in a CRS. */
	public void refreshViewMetadata(ViewMetadata viewMetadata, String targetCRS);
}
