package com.torvibex.orbitx.uif.viewer.viewing;

/**
 * Listener of changes of the reference ground height of the {@link ViewingManager}.
 */
public interface ViewGroundHeightListener {

	/** Called after the reference ground height changed. */
	public void groundHeightChanged();
}
