package com.torvibex.app.ext.panorama.client.overlay;

import com.torvibex.app.ext.panorama.client.PanoramaPhotoData;
import com.torvibex.app.ext.panorama.client.PanoramaViewer;
import com.torvibex.app.ext.panorama.client.PhotoSpatialViewer;
import com.torvibex.app.ext.panorama.datatype.LayerPanorama;
import com.torvibex.app.ext.panorama.util.NavigationPlanarOption;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.display.DisplayHotspot;
import com.torvibex.orbit.core.render.display.DisplayHotspotHandler;
import com.torvibex.orbit.core.render.display.DisplayHotspotList;
import com.torvibex.orbit.core.render.display.DisplayHotspotRectangle;
import com.torvibex.orbit.system.client.I_ViewportOverlay;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.tool.message.Message;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.event.MouseEvent;
import java.util.TreeMap;

/**
 * Draws, in a photo viewer of an aerial (UAS) mapping, an arrow at each side of the view that
 * has a nearby planar photo in that direction ("Up", "Down", "Left", "Right"); clicking an arrow
 * opens that photo.
 */
public final class NavigationPlanarOptionsOverlay implements I_ViewportOverlay, DisplayHotspotHandler {
    /** The options, in drawing order. */
    static final String[] OPTIONS = {"Up", "Down", "Left", "Right"};
    /** Size of an arrow in pixels. */
    static final int ARROW_SIZE = 24;

    private final PanoramaViewer panoramaViewer;
    private final PhotoSpatialViewer viewer;
    private final Cursor cursor = new Cursor(Cursor.HAND_CURSOR);

    /**
     * Create the overlay of a viewer.
     * @param panoramaViewer the panorama viewer
     * @param viewer the viewer the overlay is drawn on
     */
    public NavigationPlanarOptionsOverlay(PanoramaViewer panoramaViewer, PhotoSpatialViewer viewer) {
        this.panoramaViewer = panoramaViewer;
        this.viewer = viewer;
    }

    /**
     * Get the arrow of an option in a view: a triangle at the middle of the side it points to.
     * @param option the option
     * @param width view width
     * @param height view height
     * @return the arrow
     */
    static Polygon getArrow(String option, int width, int height) {
        int s = ARROW_SIZE, h = ARROW_SIZE / 2;
        Polygon arrow = new Polygon();
        if (option.equals("Up")) {
            arrow.addPoint(width / 2, 4);
            arrow.addPoint(width / 2 - h, 4 + s);
            arrow.addPoint(width / 2 + h, 4 + s);
        } else if (option.equals("Down")) {
            arrow.addPoint(width / 2, height - 4);
            arrow.addPoint(width / 2 - h, height - 4 - s);
            arrow.addPoint(width / 2 + h, height - 4 - s);
        } else if (option.equals("Left")) {
            arrow.addPoint(4, height / 2);
            arrow.addPoint(4 + s, height / 2 - h);
            arrow.addPoint(4 + s, height / 2 + h);
        } else {
            arrow.addPoint(width - 4, height / 2);
            arrow.addPoint(width - 4 - s, height / 2 - h);
            arrow.addPoint(width - 4 - s, height / 2 + h);
        }
        return arrow;
    }

    /* The options of the panorama shown, computed once for its focus (or its own position). */
    private PanoramaPhotoData getOptionsData() {
        PanoramaPhotoData photoData = viewer.getPhotoData();
        if (photoData == null || photoData.getPanoImage() == null) {
            return null;
        }
        try {
            OPoint3D focus;
            CRSCoordinate focusPosition = photoData.getFocusPosition();
            String crs = photoData.getPanoImage().getProjection().getPositionCRS();
            if (focusPosition != null) {
                focus = OPoint3D.fromCoordinate(focusPosition.transformTo(crs).getCoordinate(), true);
            } else {
                focus = photoData.getPanoImage().getProjection().getPosition().copy(true);
            }
            photoData.createNavigationPlanarOptions(focus);
        } catch (Exception exception) {
            Message.printError("NavigationPlanarOptionsOverlay", exception, "Error while computing the navigation options");
        }
        return photoData;
    }

    @Override
    public final void renderViewportOverlay(Graphics2D g, ViewDefinition view, TreeMap<String, Object> params) {
        if (!panoramaViewer.canNavigateNearbyPlanarOptions()) {
            return;
        }
        PanoramaPhotoData photoData = getOptionsData();
        if (photoData == null) {
            return;
        }
        DisplayHotspotList hotspotList = (params == null) ? null : (DisplayHotspotList) params.get("HotspotList");
        for (String option : OPTIONS) {
            NavigationPlanarOption navigationOption = photoData.getNavigationPlanarOption(option);
            if (navigationOption == null) {
                continue;
            }
            Polygon arrow = getArrow(option, view.getViewWidth(), view.getViewHeight());
            g.setColor(new Color(255, 255, 255, 200));
            g.fill(arrow);
            g.setColor(Color.BLACK);
            g.draw(arrow);
            if (hotspotList != null) {
                java.awt.Rectangle bounds = arrow.getBounds();
                hotspotList.add(new DisplayHotspotRectangle(this, navigationOption.getPhoto(), 0.0, option, bounds.x, bounds.y, bounds.width, bounds.height));
            }
        }
    }

    @Override
    public final boolean hasCursor(DisplayHotspot hotspot) {
        return true;
    }

    @Override
    public final Cursor getCursor(DisplayHotspot hotspot) {
        return cursor;
    }

    @Override
    public final void mouseEntered(DisplayHotspot hotspot, MouseEvent e) {
    }

    @Override
    public final void mouseExited(DisplayHotspot hotspot, MouseEvent e) {
    }

    @Override
    public final void mouseMoved(DisplayHotspot hotspot, MouseEvent e) {
    }

    @Override
    public final boolean acceptsClick(DisplayHotspot hotspot, MouseEvent e) {
        return true;
    }

    /**
     * A click on an arrow opens the photo of its option.
     */
    @Override
    public final void doClick(DisplayHotspot hotspot, MouseEvent e) {
        if (hotspot.getIdentifier() instanceof ObjectWrapper) {
            ObjectWrapper photo = (ObjectWrapper) hotspot.getIdentifier();
            PanoramaPhotoData photoData = viewer.getPhotoData();
            if (photoData == null) {
                return;
            }
            LayerPanorama.stepIntoPanorama(viewer.getSpatialViewer(), photoData.getDataType(), photoData.getProject(), photo, null, null, false);
        }
    }
}
