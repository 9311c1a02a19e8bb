package com.torvibex.orbitx.uif.viewer.clip;

import java.awt.Component;

/**
 * Listener of the slice views: clipping by height and changes of the slices.
 */
public interface ISliceView {

	/**
	 * Called when a slice view clips its parent view by height.
	 * @param sliceView The slice view
	 * @param newClipHeight The clip height, or null when the clip is removed
	 */
	public void updateClipByHeight(SliceView sliceView, Double newClipHeight);

	/** Called when the slices of the slice views changed, from a view component. */
	public void changedSliceViews(Component component);
}
