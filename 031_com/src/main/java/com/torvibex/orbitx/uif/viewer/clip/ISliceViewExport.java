package com.torvibex.orbitx.uif.viewer.clip;

import com.torvibex.orbit.core.render.ViewClipBox;

/**
 * What exports the content of the slice views (for example to a point cloud file).
 */
public interface ISliceViewExport {

	/** Export what a slice view shows. */
	public void exportSliceView(SliceView sliceView);

	/** Export what the parent view shows within a clip box. */
	public void exportParentView(ViewClipBox viewClipBox);
}
