package com.torvibex.orbitx.uif.viewer.functions;

import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.render.display.DisplayHotspot;
import com.torvibex.orbit.core.render.display.DisplayHotspotCircle;
import com.torvibex.orbit.core.render.display.DisplayHotspotHandler;
import com.torvibex.orbit.core.render.display.DisplayHotspotList;
import com.torvibex.orbit.system.client.I_ViewportOverlay;
import com.torvibex.orbitx.uif.viewer.MapViewer;
import com.torvibex.orbitx.uif.viewport.ViewportFunction;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.Times;
import com.torvibex.tool.animation.AnimationFrame;
import com.torvibex.tool.animation.AnimationFrameUpdater;
import com.torvibex.tool.awt.GraphicsWebCanvas2D;
import com.torvibex.tool.awt.WebCanvas2DUtil;
import com.torvibex.tool.mouse.MouseDrag;
import com.torvibex.tool.resource.Resources;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.MouseEvent;
import java.util.TreeMap;

/**
 * A drag gesture that zooms the map viewer. Plain zoom derives one factor from the drag distance
 * and applies it to the view stored at press time. Continuous zoom grows the factor every
 * animation frame while the button is held. The anchor is drawn as an icon and registered as a
 * clickable hotspot.
 */
public final class GestureZoom extends MouseDrag implements DisplayHotspotHandler, I_ViewportOverlay, AnimationFrameUpdater {


    public static final String NAME = "Zoom";
    /**
     * Associated viewer
     */
    private MapViewer viewer;

    /**
     * Viewport function
     */
    private ViewportFunction viewportFunction;

    /**
     * Remember the X coordinate of the mouse press
     */
    private int pressX;
    /**
     * Remember the Y coordinate of the mouse press
     */
    private int pressY;

    /**
     * Remember the time of the mouse press.
     */
    private double pressTime;

    /**
     * Remember the view projection from the time the mouse is pressed. Needed to control the view navigation.
     */
    private ViewProjection pressProjection;
    /**
     * Remember the view definition from the time the mouse is pressed. Needed to control the view navigation.
     */
    private ViewDefinition pressDefinition;
    /**
     * Remember the state of the controlDown modifier key.
     */
    private boolean controlDown;

    /**
     * Current zoom factor.
     */
    private double zoomFactor;

    /**
     * Current zoom rate.
     */
    private double zoomRate;

    /**
     * Position of current anchor position.
     */
    private OPoint3D anchorPoint;
    /**
     * Icon to display at the anchor location.
     */
    private Image overlayImage;
    /**
     * Remember if the action was a continuous zoom operation.
     */
    private boolean continuous;

    /**
     * Create a gesture.
     *
     * @param viewer           Viewer
     * @param viewportFunction Viewport function
     */
    public GestureZoom(MapViewer viewer, ViewportFunction viewportFunction) {
        super();
        this.viewer = viewer;
        this.viewportFunction = viewportFunction;
        this.overlayImage = Resources.getImage("3D-rotate.png");
        // Registering here means every instance receives overlay paints and animation ticks from
        // construction on, even while no drag is running.
        this.viewer.getViewComponent().addDynamicViewOverlay(this);
        AnimationFrame.getInstance().addListener(this);
    }

    @Override
    public final String getName() {
        return NAME;
    }

    public final boolean isActive() {
        return true;
    }

    public final boolean acceptsPress(MouseEvent event) {
        // Check for an active position
        if (!viewer.hasViewPosition()) {
            return false;
        }
        // Freeview 2D is not handled by this gesture
        if (viewer.isFreeMoving2D()) {
            return false;
        }
        // Check for a navigation strategy, only perspective work for now
        if (viewer.isParallelProjection()) {
            return false;
        }

        // Accept the zoom and the continuous zoom action buttons
        boolean action = GestureNavigation.isActionButton(viewer, event, "ActionZoom")
                || GestureNavigation.isActionButton(viewer, event, "ActionZoomContinuous");
        // Remember if this is the continuous type
        continuous = GestureNavigation.isActionButton(viewer, event, "ActionZoomContinuous");

        // Free roaming on sphere or ground
        if (viewer.isFreeMoving()) {
            return action;
        }

        // Fixed viewport is limited in navigation
        if (viewer.hasFixedPosition()) {
            return action;
        }

        // Fixed projection behaves as free moving
        if (viewer.hasFixedProjection()) {
            return action;
        }

        // Halt
        return false;
    }

    /**
     * Get the anchor point
     *
     * @return Anchor point
     */
    public final OPoint3D getAnchorPosition() {
        // Read the anchor position from the viewer. This will affect the current zoom center
        OPoint3D anchor = null;
        // Read the anchor position property from the viewer
        CRSCoordinate anchoree;
        // A viewer "AnchorPosition" property takes precedence over the anchor stored at press. It
        // is moved into the view CRS first. The result is null when there is no property and no
        // stored anchor.
        if ((anchoree = (CRSCoordinate) viewer.getProperty("AnchorPosition")) != null) {
            anchoree = anchoree.transformTo(viewer.getViewCRS());
            anchor = OPoint3D.fromCoordinate(anchoree.getCoordinate(), false);
        }
        // Use internal anchor
        if (anchor == null) {
            anchor = anchorPoint;
        }
        return anchor;
    }

    public final void mousePressed(MouseEvent mouseEvent) {
        pressX = mouseEvent.getX();
        pressY = mouseEvent.getY();
        pressTime = Times.currentTime();
        // Every zoom during this drag is computed from these press-time snapshots, so successive
        // drag events replace each other's effect instead of stacking.
        pressProjection = viewer.getViewComponent().getDisplayViewProjection();
        pressDefinition = viewer.getViewComponent().getDisplayViewDefinition();
        controlDown = mouseEvent.isControlDown();
        // Continuous zoom starts from an unchanged view and accumulates from here.
        zoomFactor = 1.0;
        if (viewer.isFreeMoving()) {
            // The internal anchor is only set in free moving mode. Otherwise it stays null after
            // the previous release.
            anchorPoint = viewer.getViewCursor().calculateAPosition(pressX, pressY);
        }
        // Enable fast rendering for the viewcomponent until the mouse is released
        viewer.getViewComponent().setFastRender(true);
    }

    public final void mouseReleased(MouseEvent mouseEvent) {
        anchorPoint = null;
        // Clearing the press projection also stops update, which returns early while it is null.
        pressProjection = null;
        pressDefinition = null;
        // Disable fast rendering for the viewcomponent again
        viewer.getViewComponent().setFastRender(false);
        // Post an event
        viewer.fireViewPositionUpdateEvent();
        viewer.getViewComponent().render(true);
    }

    public final void mouseDragged(MouseEvent mouseEvent) {
        if (continuous) {
            // Calculate the rate to change the zoom. The rate is fixed and allows to zoom continuously.
            // The zoom factor increases for each rendered frame.
            zoomRate = -Numbers.clampDouble((pressY - mouseEvent.getY()) / viewer.getViewComponent().getViewSurface().getHeight(), -1.0, 1.0);
            if (viewer.isInverseZoom()) {
                zoomRate = -zoomRate;
            }
        } else {
            // The zoom level is static as long as the mouse is not dragged (pressed) further.
            // Calculate the new zoom factor
            double zoomAmount = -Numbers.clampDouble((mouseEvent.getY() - pressY) / viewer.getViewComponent().getViewSurface().getHeight(), -1.0, 1.0);

            // This local shadows the field, so static zoom never touches the continuous factor.
            // The drag amount is clamped to [-1, 1], which keeps the factor within [0.5, 2].
            // Example: amount 0.5 gives 1.5, inverted to 0.667; amount -0.5 gives 1.5.
            double zoomFactor = 1.0 + Math.abs(zoomAmount);
            if (zoomAmount > 0.0) {
                zoomFactor = 1.0 / zoomFactor;
            }

            if (viewer.isInverseZoom()) {
                zoomFactor = 1.0 / zoomFactor;
            }

            OPoint3D anchor = getAnchorPosition();

            // Zoom!
            GestureZoomWheel.zoomAtFactor(viewer, pressProjection, pressDefinition, controlDown, zoomFactor, false, pressX, pressY, anchor, null, null);
        }
    }

    /**
     * Runs on every animation frame. The passed elapsed value is ignored; time is measured against
     * pressTime, which is reused as the last-frame timestamp.
     */
    public final void update(double elapsed) throws Exception {
        // Only continuous zoom acts in the animation loop
        if (!continuous) {
            return;
        }
        double delta;
        if (pressProjection == null) {
            // mouse not pressed
            return;
        }
        delta = Times.currentTime() - pressTime;
        if (delta <= 0.0) {
            // There was no time to cover the frame
            return;
        }
        // Resetting the timestamp makes the next delta cover only the time since this frame.
        // Otherwise the rate would be integrated over the whole drag again.
        pressTime = Times.currentTime();
        // The factor accumulates, but it is still applied to the press-time view. Example: rate
        // 0.5 over a delta of 0.2 raises 1.0 to 1.1, or to about 1.105 where the factor scales a
        // size and so must stay above zero. Free moving perspective turns it into a step count.
        if (viewer.isFreeMoving() && viewer.isPerspectiveProjection()) {
            zoomFactor += delta * zoomRate;
        } else {
            zoomFactor *= Math.exp(delta * zoomRate);
        }

        OPoint3D anchor = getAnchorPosition();

        GestureZoomWheel.zoomAtFactor(viewer, pressProjection, pressDefinition, controlDown, zoomFactor, false, pressX, pressY, anchor, null, null);
    }

    @Override
    public final void renderViewportOverlay(Graphics2D graphics, ViewDefinition viewDefinition, TreeMap<String, Object> map) {

        // Check for a valid anchor point
        OPoint3D anchor;
        // Both the icon and the hotspot need an anchor. A missing image also skips the hotspot
        // below.
        if ((anchor = getAnchorPosition()) == null) {
            // Nothing to display
            return;
        }

        Image image;
        // Check for a valid image, nothing to display
        if ((image = overlayImage) == null) {
            return;
        }

        ViewProjection viewProjection = viewDefinition.getProjection();
        OPoint3D pixel = OPoint3D.create();

        // Generate the projected point. Image to be displayed at this pixel
        boolean visible;
        // A copy is projected so the anchor itself is not passed to worldToPixel.
        if (!(visible = viewProjection.worldToPixel(anchor.copy(true), pixel))) {
            // Not in view
        } else {
            // Retrieve the position
            float x = (float) pixel.getX();
            float y = (float) pixel.getY();
            // Retrieve the size of the image
            float imageSizeX = image.getWidth(null);
            float imageSizeY = image.getHeight(null);
            // Move the image to center the anchor
            float px = -imageSizeX / 2.0f;
            float py = -imageSizeY / 2.0f;

            var canvas = new GraphicsWebCanvas2D(graphics);
            if (canvas.isAvailable()) {
                // A white blurred shadow with zero offset draws a halo around the icon. Smoothing
                // is off while it is drawn.
                canvas.setShadowBlur(4.0f);
                canvas.setShadowOffset(0, 0);
                canvas.setShadowColor(WebCanvas2DUtil.getColorRGB(Color.WHITE));
                canvas.setImageSmoothingEnabled(false);
                canvas.drawImage(image, x + px, y + py, imageSizeX, imageSizeY);
                // Shadow and smoothing are restored because the canvas draws into the shared
                // graphics, and later overlays would inherit the settings.
                canvas.setShadowBlur(0);
                canvas.setImageSmoothingEnabled(true);
            } else {
                graphics.drawImage(image, (int) (x + px), (int) (y + py), (int) imageSizeX, (int) imageSizeY, null);
            }
        }

        // Add the anchor position to the hotspots of the viewport
        DisplayHotspotList hotspots = (DisplayHotspotList) map.get("HotspotList");
        // Project the point into the view
        visible = viewDefinition.getProjection().worldCoordinateToPixel(anchor.getCoordinate(), pixel);
        if (visible) {
            // Generate a circle hotspot
            var hotspot = new DisplayHotspotCircle(this, "identifier", 0.0, "name", (int) pixel.getX(), (int) pixel.getY(), 16);
            hotspots.add(hotspot);
        }
    }

    @Override
    public final Cursor getCursor(DisplayHotspot hotspot) {
        return new Cursor(Cursor.HAND_CURSOR);
    }

    @Override
    public final boolean hasCursor(DisplayHotspot hotspot) {
        return true;
    }

    @Override
    public final void mouseEntered(DisplayHotspot displayHotspot, MouseEvent mouseEvent) {

    }

    @Override
    public final void mouseExited(DisplayHotspot displayHotspot, MouseEvent mouseEvent) {

    }

    @Override
    public final void mouseMoved(DisplayHotspot displayHotspot, MouseEvent mouseEvent) {

    }

    @Override
    public final boolean acceptsClick(DisplayHotspot displayHotspot, MouseEvent mouseEvent) {
        return true;
    }

    @Override
    public final void doClick(DisplayHotspot displayHotspot, MouseEvent mouseEvent) {
        // Remove the anchor position
        GestureFocusTo.clearViewerAnchorPoint(viewer);
    }
}
