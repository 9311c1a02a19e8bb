/*
 * Provides a map tool that moves the selected photo to a clicked spot. Its action hands the tool
 * to the viewport function manager. activate then listens for mouse clicks on the viewport
 * component, but only when the view has a system area, and deactivate stops listening. A left
 * click made while this tool is the active function goes through these steps: it is converted from
 * component pixels to system coordinates, carried into SRID 4326 when a transform exists, written
 * into the photo's location, saved through the attribute manager, and shown by refreshing the
 * photo browser. The constructor rejects a missing group or viewport component.
 */
package com.torvibex.app.gps_photography.function;

import com.torvibex.app.gps_photography.GPSPhotography;
import com.torvibex.app.gps_photography.model.Photo;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.system.Transform;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbitx.uif.viewport.AbstractFunction;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionGroup;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.cursor.CursorFactory;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;

import java.awt.Cursor;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Point2D;

/**
 * Function to place a position on the map.
 */
public final class PlacePositionFunction extends AbstractFunction implements ToolAction.Listener, MouseListener {

    /**
     * Resolved once, when the class loads, from the language settings with Place Position as the
     * default; it serves as both name and display name.
     */
    public static final String NAME = Settings.getLanguage("gps_photography.sidebar.label.geolocation.place.position.name", "Place Position");

    private GPSPhotography gpsPhotography;
    private ViewportFunctionGroup functionGroup;
    private I_ViewportComponent viewportComponent;

    private Cursor activeCursor;
    private ToolAction action;

    /**
     * The constructor of the function.
     */
    public PlacePositionFunction(GPSPhotography gpsPhotography, ViewportFunctionGroup functionGroup, I_ViewportComponent viewportComponent) throws Exception {

        if (functionGroup == null) {
            throw new IllegalArgumentException("PlacePositionFunction : No function group");
        }
        if (viewportComponent == null) {
            throw new IllegalArgumentException("PlacePositionFunction : No viewport component");
        }

        this.gpsPhotography = gpsPhotography;
        this.functionGroup = functionGroup;
        this.viewportComponent = viewportComponent;

        // The active cursor
        this.activeCursor = CursorFactory.create("cursor_place.gif", new Cursor(Cursor.CROSSHAIR_CURSOR), "Cursor Place");

        // the action from the set
        this.action = ToolActionFactory.create("", "gps_photography.sidebar.label.geolocation.place.position", "Place Position", "Mark a location on the map", "action_select.gif", this);
    }

    // ------------------------------------------------ //
    // --------------------- base --------------------- //
    // ------------------------------------------------ //

    @Override
    public final ViewportFunctionGroup getGroup() {
        return functionGroup;
    }

    @Override
    public final String getName() {
        return NAME;
    }

    @Override
    public final String getDisplayName() {
        return getName();
    }

    @Override
    public final Image getDisplayIcon() {
        return getDisplayIcon(action);
    }

    public final void setEnabled(boolean enabled) {
        action.setEnabled(enabled);
    }

    @Override
    public final Cursor getActiveCursor() {
        return activeCursor;
    }

    @Override
    public final void setActiveCursor(Cursor cursor) {
        // Replaces the cursor made in the constructor; getActiveCursor returns whatever was last
        // set.
        this.activeCursor = cursor;
    }

    @Override
    public final void activate() {
        ViewDefinition viewDefinition = viewportComponent.getViewport().getViewDefinition();
        // Returns before adding the listener, so with no system area, clicks on the map move no
        // photo and the viewport is not repainted.
        if (!viewDefinition.hasSystemArea()) {
            return;
        }
        viewportComponent.getComponent().addMouseListener(this);
        viewportComponent.getComponent().repaint();
    }

    @Override
    public final void deactivate() {
        // In AWT, removing a listener that was never added has no effect, so this also works after
        // activate returned early.
        viewportComponent.getComponent().removeMouseListener(this);
        viewportComponent.getComponent().repaint();
    }

    @Override
    public final void actionPerformed(ToolAction context) {
        if (context == action) {
            // The manager is given this tool. Clicks are handled only once activate has registered
            // the listener and the manager reports this function as active.
            functionGroup.getManager().setActiveFunction(this);
        }
    }

    @Override
    public final ToolAction getAction() {
        return action;
    }

    // ----------------------------------------------- //
    // ------------------- location------------------ //
    // ---------------------------------------------- //

    public final Point2D.Double screenToSystem(Point sceenLocation) {
        // The AWT point's int pixel coordinates are widened to doubles for componentToSystem.
        Point2D.Double screenDouble = new Point2D.Double(sceenLocation.getX(), sceenLocation.getY());
        return viewportComponent.componentToSystem(screenDouble);
    }

    // ---------------------------------------------- //
    // ------------------- events ------------------- //
    // ---------------------------------------------- //

    @Override
    public final void mouseEntered(MouseEvent event) {
    }

    /**
     * Only clicks are used; press, release, enter and exit events are ignored. AWT sends
     * mouseClicked after a press and release at the same spot.
     */
    @Override
    public final void mouseExited(MouseEvent event) {
    }

    @Override
    public final void mouseReleased(MouseEvent event) {
    }

    @Override
    public final void mousePressed(MouseEvent event) {
    }

    @Override
    public final void mouseClicked(MouseEvent event) {

        // get the selected photo
        Photo photo = gpsPhotography.getControlCenter().getSelectedPhoto();
        // This is checked before the active-function test, so the message is logged even when this
        // tool is not active.
        if (photo == null) {
            Message.print("PlacePositionFunction", "No selected photo in the browser");
            return;
        }

        // ensure that can manage it.
        if (!functionGroup.getManager().isActiveFunction(this)) {
            return;
        }

        // ensure it is the left button
        if (event.getButton() != MouseEvent.BUTTON1) {
            return;
        }

        // get the location
        Point2D.Double screenLocation = screenToSystem(new Point(event.getX(), event.getY()));

        // transform into 4326
        Coordinate coordinate = new Coord2dDouble(screenLocation.getX(), screenLocation.getY());
        ViewDefinition viewDefinition = viewportComponent.getViewDefinition();
        String srid = viewDefinition.getCRS();
        // If the view's CRS has no transform to 4326, the coordinate stays in the view's units and
        // is stored as it is.
        if (Transform.canTransform(srid, "4326")) {
            CRSTransform transform = new CRSTransform(srid, "4326");
            coordinate = transform.transform(coordinate);
        }

        Message.print("PlacePositionFunction", "New coordinate is '" + coordinate.toString() + "'");

        // The photo's existing location object is changed in place, with x taking longitude and y
        // latitude from the converted point, so the photo holds the new position before it is
        // saved.
        Coordinate location = photo.getLocation();
        location.setX(coordinate.getX());
        location.setY(coordinate.getY());
        // The photo file, the changed location and the photo's tags are passed on to the attribute
        // manager.
        gpsPhotography.getAttributeManager().updateLocation(photo.getPhotoFile(), location, photo.getTags());

        // refresh the photo browser
        gpsPhotography.getControlCenter().refreshPhotoBrowser();
    }
}
