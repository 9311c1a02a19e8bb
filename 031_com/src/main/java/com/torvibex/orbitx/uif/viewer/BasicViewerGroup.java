package com.torvibex.orbitx.uif.viewer;

import java.util.ArrayList;

/**
 * A plain viewer group: a list of viewers and a list of listeners.
 */
public final class BasicViewerGroup implements ViewerGroup {

	private final ArrayList<MapViewer> viewers = new ArrayList<MapViewer>();
	private final ArrayList<ViewerGroupListener> listeners = new ArrayList<ViewerGroupListener>();

	/** Add a viewer and tell the listeners; a viewer already in the group is ignored. */
	public void addViewer(MapViewer viewer) {
		synchronized (viewers) {
			if (viewers.contains(viewer)) return;
			viewers.add(viewer);
		}
		for (ViewerGroupListener listener : getGroupListeners()) listener.addedViewer(this, viewer);
		informViewerListeners();
	}

	/** Remove a viewer and tell the listeners; a viewer not in the group is ignored. */
	public void removeViewer(MapViewer viewer) {
		synchronized (viewers) {
			if (!viewers.remove(viewer)) return;
		}
		for (ViewerGroupListener listener : getGroupListeners()) listener.removedViewer(this, viewer);
		informViewerListeners();
	}

	@Override
	public MapViewer[] getViewers() {
		synchronized (viewers) {
			return viewers.toArray(new MapViewer[0]);
		}
	}

	@Override
	public void renderViewers(boolean clear) {
		for (MapViewer viewer : getViewers()) {
			// Closed viewers, or viewers not shown yet, have no component to render.
			if (viewer.getViewComponent() != null) viewer.getViewComponent().render(clear);
		}
	}

	@Override
	public void addGroupListener(ViewerGroupListener listener) {
		synchronized (listeners) {
			if (!listeners.contains(listener)) listeners.add(listener);
		}
	}

	@Override
	public void removeGroupListener(ViewerGroupListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	@Override
	public ViewerGroupListener[] getGroupListeners() {
		synchronized (listeners) {
			return listeners.toArray(new ViewerGroupListener[0]);
		}
	}

	@Override
	public MapViewer findReferenceViewer() {
		for (MapViewer viewer : getViewers()) {
			if (viewer.isReference()) return viewer;
		}
		return null;
	}

	@Override
	public MapViewer findViewerById(String id) {
		for (MapViewer viewer : getViewers()) {
			if ((id != null) && id.equals(viewer.getViewerId())) return viewer;
		}
		return null;
	}

	@Override
	public void informViewerListeners() {
		for (ViewerGroupListener listener : getGroupListeners()) listener.changedViewers(this);
	}
}
