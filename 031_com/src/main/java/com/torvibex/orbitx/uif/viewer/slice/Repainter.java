package com.torvibex.orbitx.uif.viewer.slice;

import com.torvibex.orbit.system.client.I_Viewport;
import com.torvibex.orbit.system.client.ViewportListener;
import com.torvibex.orbitx.uif.viewer.Viewer;

import java.awt.Component;

/**
 * Keeps a slice viewer in step with its parent viewer: every time the parent has rendered, the
 * slice viewer is repainted, so that the overlays it draws from the state of the parent (such as
 * the clip box of the parent) are up to date. Only a repaint is asked, not a render: the slice
 * viewer renders again by itself when its own view changed, and a render would make the parent
 * render again through the slice overlay. The repainter detaches itself once the component of the
 * slice viewer, after having been shown, is no longer displayable (its window was closed).
 */
public class Repainter implements ViewportListener {
	private final I_Viewport parentViewport;
	private final Viewer sliceViewer;
	/** True once the slice viewer has been seen on screen. */
	private boolean shown;

	/**
	 * Start repainting a slice viewer after each render of its parent.
	 *
	 * @param parentViewer the viewer the slice is taken from
	 * @param sliceViewer the viewer showing the slice
	 */
	public Repainter(Viewer parentViewer, Viewer sliceViewer) {
		this.parentViewport = parentViewer.getViewComponent().getViewport();
		this.sliceViewer = sliceViewer;
		parentViewport.addListener(this);
	}

	@Override
	public void viewportPreRender(I_Viewport viewport) {
		// Only a completed render of the parent changes what the slice viewer shows.
	}

	@Override
	public void viewportPostRender(I_Viewport viewport) {
		Component slice = sliceViewer.getViewComponent().getComponent();
		if (slice.isDisplayable()) {
			shown = true;
			slice.repaint();
		}
		else if (shown) {
			parentViewport.removeListener(this);
		}
	}
}
