/*
 * Carries where a view was hit: the position found, the method that found it (one of the METHOD_
 * constants), and optionally the view and resource involved. WorkspaceListener passes instances
 * for focus and hover updates.
 */
package com.torvibex.orbitx.publisher.publics.model;

import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbitx.publisher.publics.M3DResource;
import com.torvibex.orbitx.publisher.publics.M3DView;

public class ViewIntersectionResult {

	public static final String METHOD_CURSOR = "cursor";
	public static final String METHOD_VIEW_POSITION = "viewPosition";
	public static final String METHOD_VIEWER_GROUND_HEIGHT = "groundHeight";
	public static final String METHOD_RESOURCE_REFERENCE_Z = "resourceRefereneZ";
	public static final String METHOD_RESOURCE_DEM = "resourceDEM";
	
	public String method;
	public CRSCoordinate position;
	public M3DView view;
	public M3DResource resource;
	
	/**
	 * Private so that instances come only from create, which fills all four fields at once.
	 */
	private ViewIntersectionResult() {}
	
	public static ViewIntersectionResult create(String method, CRSCoordinate position, M3DView view, M3DResource resource) {
		ViewIntersectionResult r = new ViewIntersectionResult();
		r.method = method;
		r.position = position;
		r.view = view;
		r.resource = resource;
		return r;
	}
	
	@Override
	public String toString() {
		// View and resource are appended only when set, so a cursor hit with neither prints just
		// the method and coordinate.
		String str = "ViewPosition[method=" + method + ",coo=" + position;
		if (view != null) {
			str += ",view=" + view.getViewerId();
		}
		if (resource != null) {
			str += ",resource=" + resource.getResourceFileName();
		}
		str += "]";
		return str;
	}
	
}
