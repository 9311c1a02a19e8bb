package com.torvibex.app.ext.panorama.datatype;

import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.surface.FixedDistance;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.render.buffer.ViewBuffer;
import com.torvibex.orbit.core.render.display.DisplayHotspotCircle;
import com.torvibex.orbit.core.render.display.DisplayHotspotHandler;
import com.torvibex.orbit.core.render.display.DisplayHotspotList;
import com.torvibex.orbit.core.render.graphics.ViewGraphics;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.tool.message.Message;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.geom.Ellipse2D;

/**
 * Draws markers at the positions of the planar photos near a panorama, each a clickable hotspot
 * whose identifier is the photo, handled by a layer (the panorama layer opens a clicked photo).
 */
public final class PhotoMarkerPlanar {
    /** Radius of a marker in pixels. */
    static final int MARKER_RADIUS = 8;
    /** Fill of a planar photo marker. */
    static final Color PLANAR_COLOR = new Color(0, 120, 255, 200);
    /** Fill of a virtual planar photo marker. */
    static final Color VIRTUAL_COLOR = new Color(160, 0, 220, 200);
    /** Fill of the marker of the active photo. */
    static final Color ACTIVE_COLOR = new Color(255, 160, 0, 230);

    private PhotoMarkerPlanar() {
    }

    /**
     * Draw the markers of photos in a view buffer and add their hotspots.
     * @param layer the panorama layer, handler of the hotspots and source of the project
     * @param viewBuffer the view buffer
     * @param hotspotList receives a hotspot a drawn marker
     * @param photos the photos (null draws nothing)
     * @param noVirtualPanorama true for the planar photos of a real panorama, false for the
     *                          photos of a virtual panorama (other marker color)
     * @param activePhoto the photo highlighted (may be null)
     */
    public static void renderMarkers(LayerPanorama layer, ViewBuffer viewBuffer, DisplayHotspotList hotspotList,
                                     ObjectWrapper[] photos, boolean noVirtualPanorama, ObjectWrapper activePhoto) {
        if (photos == null || photos.length == 0) {
            return;
        }
        Project project = layer.getMoMaDataType().getProject();
        if (project == null) {
            return;
        }
        ViewGraphics graphics = new ViewGraphics(viewBuffer);
        try {
            drawMarkers(layer, project, viewBuffer.getProjection(), graphics, hotspotList, photos,
                    noVirtualPanorama ? PLANAR_COLOR : VIRTUAL_COLOR, activePhoto);
        } finally {
            graphics.close();
        }
    }

    /**
     * Draw a marker a photo seen in a projection: a filled circle at the projected photo position,
     * in front of what is farther away. Photos at the view origin or outside the view are skipped.
     * @param handler handler of the hotspots
     * @param project project of the photos
     * @param projection projection of the view
     * @param graphics graphics of the view
     * @param hotspotList receives the hotspots (may be null)
     * @param photos the photos
     * @param color fill of the markers
     * @param activePhoto photo drawn in the active color (may be null)
     * @return the number of markers drawn
     */
    static int drawMarkers(DisplayHotspotHandler handler, Project project, ViewProjection projection, ViewGraphics graphics,
                           DisplayHotspotList hotspotList, ObjectWrapper[] photos, Color color, ObjectWrapper activePhoto) {
        int count = 0;
        OPoint3D pixel = OPoint3D.create();
        for (ObjectWrapper photo : photos) {
            try {
                OPoint3D position = project.getPhotoPosition3(photo, projection.getCRS());
                if (position == null) {
                    continue;
                }
                double distance = position.getDistance(projection.getOrigin());
                if (distance < 0.5 || !projection.worldToPixel(position, pixel)) {
                    continue;
                }
                boolean active = activePhoto != null && activePhoto.getObject().getObjectId() == photo.getObject().getObjectId();
                int x = (int) pixel.getX(), y = (int) pixel.getY();
                ViewGraphics markerGraphics = graphics.requestObjectGraphics(null, new FixedDistance(distance * distance));
                Ellipse2D.Double circle = new Ellipse2D.Double(x - MARKER_RADIUS, y - MARKER_RADIUS, 2 * MARKER_RADIUS, 2 * MARKER_RADIUS);
                markerGraphics.setColor(active ? ACTIVE_COLOR : color);
                markerGraphics.fillShape(circle);
                markerGraphics.setColor(Color.WHITE);
                markerGraphics.setStroke(new BasicStroke(2.0f));
                markerGraphics.drawShape(circle);
                graphics.releaseObjectGraphics(markerGraphics);
                if (hotspotList != null) {
                    hotspotList.add(new DisplayHotspotCircle(handler, photo, distance, null, x, y, MARKER_RADIUS + 1));
                }
                count++;
            } catch (Exception exception) {
                Message.printError("PhotoMarkerPlanar", exception, "Error while drawing the marker of photo " + photo);
            }
        }
        return count;
    }
}
