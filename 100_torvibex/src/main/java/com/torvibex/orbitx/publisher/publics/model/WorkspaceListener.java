/*
 * Callback contract for workspace events: resources added or removed, views opened, closed or
 * changed, and focus or hover moving.
 */
package com.torvibex.orbitx.publisher.publics.model;

import com.torvibex.orbitx.publisher.publics.M3DResource;
import com.torvibex.orbitx.publisher.publics.M3DView;
import com.torvibex.orbitx.publisher.publics.M3DWorkspace;

public interface WorkspaceListener {

	public void handleResourceAdded(M3DResource resource);
	public void handleResourceRemoved(M3DResource resource);

	public void handleViewOpened(M3DWorkspace workspace, M3DView view);
	public void handleViewClosed(M3DWorkspace workspace, M3DView view);
	public void handleViewStateChanged(M3DWorkspace workspace, M3DView view);

	/**
	 * Focus and hover both deliver a ViewIntersectionResult, which records the method that located
	 * the position.
	 */
	public void handleFocusUpdated(M3DWorkspace workspace, ViewIntersectionResult viewPosition);
	public void handleHoverUpdated(M3DWorkspace workspace, ViewIntersectionResult viewPosition);
	
}
