/*
 * Static helpers that attach the ground control points display to map viewers. They look up the
 * "ViewerGroup" component of the application and of each listed extension, ignoring any that is
 * not a ViewerGroup. For each real group they can add an overlay to every viewer, register the
 * GroundControlPoints object as a group listener, or re-render the group's viewers. Each overlay
 * helper visits the application's group first and then the extensions in listExtensions order.
 */
package com.torvibex.app.ext.trajectory.gcp.components;

import com.torvibex.app.framework.Application;
import com.torvibex.orbit.system.client.I_ViewportOverlay;
import com.torvibex.orbitx.uif.viewer.MapViewer;
import com.torvibex.orbitx.uif.viewer.ViewerGroup;
import com.torvibex.tool.application.ToolAppExtension;

/**
 * Management of the Ground Control Points overlay.
 * 
 */
final class GCPOverlay {

    /**
     * Never instantiated; every member is static.
     */
    private GCPOverlay() {
    }

    //--------------------------------------------------------------------------
    // Overlay
    //--------------------------------------------------------------------------

    /**
     * Add the ground control points overlay to a view.
     */
    public static void addOverlay(GroundControlPoints groundControlPoints,
            MapViewer mapViewer, boolean ignoreViewDepth) {

        // Search if the overlay already exists
        boolean gcpOverlayExist = false;
        // Any GroundControlPointsOverlay already present counts, even one built for a different
        // GroundControlPoints object, so repeated calls add at most one overlay per viewer.
        for (I_ViewportOverlay overlay
                : mapViewer.getViewComponent().getStaticViewOverlays()) {
            if (overlay instanceof GroundControlPointsOverlay) {
                gcpOverlayExist = true;
                break;
            }
        }
        
        if (!gcpOverlayExist) {
            
            // Create the rendering overlay
            GroundControlPointsOverlay gcpOverlay
                    = new GroundControlPointsOverlay(groundControlPoints,
                            ignoreViewDepth);

            // Add the overlay
            mapViewer.getViewComponent().addStaticViewOverlay(gcpOverlay);
            // Renders the view right away so the new overlay appears without waiting for another
            // repaint.
            mapViewer.getViewComponent().render(false);
            
        }
    }

    private static void addOverlayToViewerGroups(GroundControlPoints groundControlPoints, 
            Object viewerGroup) {
        
        // instanceof is false for null, so an application or extension without this component is
        // skipped.
        if (viewerGroup instanceof ViewerGroup) {
            // Iterate over all viewers
            ViewerGroup group = (ViewerGroup) viewerGroup;
            MapViewer[] mapViewers = group.getViewers();
            for (MapViewer mapViewer : mapViewers) {
                // Viewers reached through groups always get ignoreViewDepth false, so their
                // overlays filter points by the trajectory view depth.
                addOverlay(groundControlPoints, mapViewer, false);
            }
        }        
    }
    
    /**
     * Walks the same groups as addApplicationGroupListeners and renderApplication, in the same
     * order.
     */
    static void addOverlayToApplication(GroundControlPoints groundControlPoints, 
            Application app) {
        
        // Application viewer group
        addOverlayToViewerGroups(groundControlPoints, app.getComponent("ViewerGroup"));
        // Extension map views 
        for (ToolAppExtension toolApp : app.listExtensions()) {
            addOverlayToViewerGroups(groundControlPoints, toolApp.getComponent("ViewerGroup"));            
        }
    }

    private static void addGroupListeners(GroundControlPoints groundControlPoints, 
            Object viewerGroup) {
        
        if (viewerGroup instanceof ViewerGroup) {
            // The GroundControlPoints object itself is registered as the listener, so it receives
            // this group's events.
            ViewerGroup group = (ViewerGroup) viewerGroup;
            
            // Add overlay viewer group listener
            group.addGroupListener(groundControlPoints);
        }        
    }
    
    static void addApplicationGroupListeners(GroundControlPoints groundControlPoints, 
            Application app) {
        
        // Application viewer group
        addGroupListeners(groundControlPoints, app.getComponent("ViewerGroup"));
        // Extension map views 
        for (ToolAppExtension toolApp : app.listExtensions()) {
            addGroupListeners(groundControlPoints, toolApp.getComponent("ViewerGroup"));            
        }
    }
    
    private static void renderViewerGroup(Object viewerGroup) {
        
        if (viewerGroup instanceof ViewerGroup) {
            ViewerGroup group = (ViewerGroup) viewerGroup;
            
            // Re-renders every viewer in the group, not just the one that changed.
            group.renderViewers(true);
        }
    }        
        
    static void renderApplication(GroundControlPoints groundControlPoints, 
            Application app) {

        // Application viewer group
        renderViewerGroup(app.getComponent("ViewerGroup"));
        // Extension map views 
        for (ToolAppExtension toolApp : app.listExtensions()) {
            renderViewerGroup(toolApp.getComponent("ViewerGroup"));            
        }
    }
    
}
