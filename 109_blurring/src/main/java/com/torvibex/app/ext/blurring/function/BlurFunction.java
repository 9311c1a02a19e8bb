package com.torvibex.app.ext.blurring.function;

import com.torvibex.app.ext.blurring.control.ControlCenter;
import com.torvibex.app.ext.blurring.manager.BlurringManager;
import com.torvibex.app.ext.blurring.objects.BlurRegion;
import com.torvibex.app.ext.blurring.objects.BlurViewer;
import com.torvibex.app.ext.panorama.client.image.ImageViewer;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.display.DisplayHotspot;
import com.torvibex.orbit.core.render.display.DisplayHotspotHandler;
import com.torvibex.orbit.core.render.display.DisplayHotspotList;
import com.torvibex.orbit.core.render.display.DisplayHotspotRectangle;
import com.torvibex.orbit.system.client.I_ViewportOverlay;
import com.torvibex.orbitx.photo.photo.PhotoImage;
import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.tool.message.Message;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.TreeMap;

/**
 * The blur function of one blur viewer: the image function on its image viewer and the move
 * gesture on its spatial viewer, both drawing and editing the blur and erase regions of the photo,
 * and the overlay that draws the regions with their delete icons on the image viewer.
 */
public final class BlurFunction implements I_ViewportOverlay, DisplayHotspotHandler {

    private static final String GESTURE_CURSOR = "Blur";

    private final BlurringManager blurringManager;
    private final BlurViewer blurViewer;
    private final ImageFunction imageFunction;
    private final GestureMove gestureMove;
    private final DisplayHotspotList hotspots = new DisplayHotspotList();
    private Cursor defaultCursor = new Cursor(Cursor.CROSSHAIR_CURSOR);
    private boolean active;

    /**
     * Create the function of a blur viewer.
     *
     * @param blurringManager the blurring manager
     * @param blurViewer      the blur viewer
     */
    public BlurFunction(BlurringManager blurringManager, BlurViewer blurViewer) {
        this.blurringManager = blurringManager;
        this.blurViewer = blurViewer;
        this.imageFunction = blurViewer.getImageViewer() == null ? null : new ImageFunction(this, blurViewer);
        this.gestureMove = blurViewer.getViewer() == null ? null : new GestureMove(this, blurViewer.getViewer());
    }

    /** @return the blurring manager */
    public BlurringManager getBlurringManager() {
        return blurringManager;
    }

    /** @return the control center */
    public ControlCenter getControlCenter() {
        return blurringManager.getControlCenter();
    }

    /** @return the blur viewer */
    public BlurViewer getBlurViewer() {
        return blurViewer;
    }

    /** @return true while active */
    public boolean isActive() {
        return active;
    }

    /** Activate: the image function becomes the active function, the gesture goes first. */
    public void activate() {
        if (active) {
            return;
        }
        active = true;
        ImageViewer imageViewer = blurViewer.getImageViewer();
        if (imageViewer != null && imageFunction != null) {
            ((com.torvibex.orbitx.uif.viewport.standard.ViewportComponent) imageViewer.getViewComponent()).addOverlay(this);
            imageViewer.getViewportFunctionManager().setActiveFunction(imageFunction);
        }
        Viewer viewer = blurViewer.getViewer();
        if (viewer != null && gestureMove != null && viewer.getViewComponent() != null) {
            viewer.getViewComponent().getMouseController().addGestureAt(0, gestureMove);
        }
    }

    /** Deactivate: the default functions come back. */
    public void deactivate() {
        if (!active) {
            return;
        }
        active = false;
        ImageViewer imageViewer = blurViewer.getImageViewer();
        if (imageViewer != null && imageFunction != null) {
            ((com.torvibex.orbitx.uif.viewport.standard.ViewportComponent) imageViewer.getViewComponent()).removeOverlay(this);
            ViewportFunctionManager manager = imageViewer.getViewportFunctionManager();
            if (manager.getActiveFunction() == imageFunction) {
                manager.setActiveFunction(manager.getDefaultFunction());
            }
        }
        Viewer viewer = blurViewer.getViewer();
        if (viewer != null && gestureMove != null && viewer.getViewComponent() != null) {
            viewer.getViewComponent().getMouseController().removeGesture(gestureMove);
            viewer.getViewComponent().getMouseController().clearGestureCursor();
        }
        hotspots.clear();
    }

    /** @return the cursor of the spatial viewer */
    public Cursor getDefaultCursor() {
        return defaultCursor;
    }

    /** @param cursor the cursor of the spatial viewer */
    public void setDefaultCursor(Cursor cursor) {
        this.defaultCursor = cursor;
        Viewer viewer = blurViewer.getViewer();
        if (viewer != null && viewer.getViewComponent() != null) {
            viewer.getViewComponent().getMouseController().setGestureCursor(GESTURE_CURSOR, cursor);
        }
    }

    /** @return the selected region of the viewer, or null */
    public BlurRegion getSelectedBlurRegion() {
        return blurringManager.getSelectedBlurRegion(blurViewer.getViewer());
    }

    /** @param region the region to select, or null */
    public void setSelectedBlurRegion(BlurRegion region) {
        blurringManager.setSelectedBlurRegion(blurViewer, region);
    }

    /** @return the delete icons drawn last, as hotspots of the image viewer */
    public DisplayHotspotList getDisplayHotspotList() {
        return hotspots;
    }

    /**
     * Get the photo in system units of the image viewer: from 0 to its width and height.
     *
     * @return the bounds, or null without photo
     */
    public SpatialBounds getSpatialBounds() {
        if (blurViewer.getPanoramaPhotoData() == null) {
            return null;
        }
        PhotoImage image = blurViewer.getPanoramaPhotoData().getPanoImage();
        if (image == null) {
            return null;
        }
        return SpatialBounds.fromXY(0.0, 0.0, image.getWidth(), image.getHeight());
    }

    /** Draw the regions of the photo and their delete icons; the icons become hotspots. */
    @Override
    public void renderViewportOverlay(Graphics2D graphics, ViewDefinition viewDefinition, TreeMap<String, Object> providers) {
        hotspots.clear();
        SpatialBounds bounds = getSpatialBounds();
        if (bounds == null) {
            return;
        }
        int localSizeY = (int) bounds.getSizeY();
        ArrayList<BlurRegion> regions = new ArrayList<BlurRegion>(blurViewer.getBlurRegions());
        BlurRegion newRegion = blurringManager.getNewBlurRegion(blurViewer.getViewer());
        if (newRegion != null) {
            regions.add(newRegion);
        }
        BlurRegion selected = getSelectedBlurRegion();
        for (BlurRegion region : regions) {
            Rectangle r = region.getImageRectangle(viewDefinition, localSizeY);
            if (r == null) {
                continue;
            }
            Color color = BlurViewer.ERASE.equals(region.getType()) ? ControlCenter.ERASE_COLOR : ControlCenter.BLUR_COLOR;
            graphics.setColor(color);
            graphics.setStroke(new BasicStroke(BlurringManager.sameBlurRegions(region, selected) ? 3f : 1.5f));
            graphics.draw(r);
            if (region == newRegion) {
                continue;
            }
            try {
                BufferedImage icon = ControlCenter.getDeleteImage(region.getType());
                Rectangle d = region.getDeleteImageRectangle(viewDefinition, icon, localSizeY);
                graphics.drawImage(icon, d.x, d.y, null);
                hotspots.add(new DisplayHotspotRectangle(this, region, 0.0, "delete", d.x, d.y, d.width, d.height));
            } catch (Exception e) {
                Message.printError("BlurFunction", e, "Error while draw the delete icon");
            }
        }
    }

    @Override
    public boolean hasCursor(DisplayHotspot hotspot) {
        return true;
    }

    @Override
    public Cursor getCursor(DisplayHotspot hotspot) {
        return new Cursor(Cursor.HAND_CURSOR);
    }

    @Override
    public void mouseEntered(DisplayHotspot hotspot, MouseEvent mouseEvent) {
        // The cursor is the hotspot's.
    }

    @Override
    public void mouseExited(DisplayHotspot hotspot, MouseEvent mouseEvent) {
        // The cursor is the hotspot's.
    }

    @Override
    public void mouseMoved(DisplayHotspot hotspot, MouseEvent mouseEvent) {
        // The cursor is the hotspot's.
    }

    /** Only a left click deletes. */
    @Override
    public boolean acceptsClick(DisplayHotspot hotspot, MouseEvent mouseEvent) {
        return mouseEvent.getButton() == MouseEvent.BUTTON1 && hotspot.getIdentifier() instanceof BlurRegion;
    }

    /** A click on a delete icon deletes its region. */
    @Override
    public void doClick(DisplayHotspot hotspot, MouseEvent mouseEvent) {
        getControlCenter().deleteBlurRegion((BlurRegion) hotspot.getIdentifier());
    }
}
