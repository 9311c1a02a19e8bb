/*
 * A viewport tool that lets the user drag a selected photo to a new map position. mouseMoved finds
 * the first selected photo whose overlay shape contains the pointer, shows the move cursor and
 * records the offset between the grabbed point and the photo's location. mouseDragged subtracts
 * that offset from the current pointer coordinate so the photo keeps its place relative to the
 * cursor, and previews the result through the control center. The next mouseMoved after a drag
 * writes the location into the Photo and its file attributes and refreshes the browser. activate
 * and deactivate add and remove the mouse listener, and deactivate also clears the drag state.
 */
package com.torvibex.app.gps_photography.function;

import com.torvibex.app.gps_photography.GPSPhotography;
import com.torvibex.app.gps_photography.model.Photo;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.system.Transform;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.geom.OPoint2D;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.tool.spatial.area.Areas;
import com.torvibex.orbitx.uif.measure.MeasureUtil;
import com.torvibex.orbitx.uif.viewport.AbstractFunction;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionGroup;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.setting.Settings;

import java.awt.Cursor;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.ArrayList;

/**
 * This object allows to define the interactions to use when editing the position of a photo.
 */
public final class EditPositionFunction extends AbstractFunction implements ToolAction.Listener, MouseMotionListener {

    public static final String NAME = Settings.getLanguage("gps_photography.sidebar.label.geolocation.edit.position.name", "Edit Position");

    private GPSPhotography gpsPhotography;
    private ViewportFunctionGroup functionGroup;
    private I_ViewportComponent viewportComponent;

    private Cursor activeCursor;
    private ToolAction action;

    private Photo photo;
    /**
     * The distance from the photo's location to the grabbed point. It stays 0 when mouseMoved
     * cannot transform the view CRS to "4326".
     */
    private double offsetX;
    private double offsetY;
    private boolean dragging;

    /**
     * The last previewed position, held until the next mouseMoved commits it.
     */
    private double newX;
    private double newY;

    public EditPositionFunction(GPSPhotography gpsPhotography, ViewportFunctionGroup functionGroup, I_ViewportComponent viewportComponent) throws Exception {
        if(functionGroup == null) throw new IllegalArgumentException("EditPositionFunction : No function group");
        if(viewportComponent == null) throw new IllegalArgumentException("EditPositionFunction : No viewport component");

        this.gpsPhotography = gpsPhotography;
        this.functionGroup = functionGroup;
        this.viewportComponent = viewportComponent;
        this.activeCursor = new Cursor(Cursor.DEFAULT_CURSOR);

        // Triggering this action calls actionPerformed, which makes this the active function.
        this.action = ToolActionFactory.create("", "gps_photography.sidebar.label.geolocation.edit.position", "Edit Position", "Edit a location on the map", "action_select.gif", this);
    }

    @Override
    public final ViewportFunctionGroup getGroup() {
        return this.functionGroup;
    }

    @Override
    public final String getName() {
        return NAME;
    }

    @Override
    public final String getDisplayName() {
        return this.getName();
    }

    @Override
    public final Image getDisplayIcon() {
        return this.getDisplayIcon(this.action);
    }

    @Override
    public final void setEnabled(boolean value) {
        this.action.setEnabled(value);
    }

    @Override
    public final Cursor getActiveCursor() {
        return this.activeCursor;
    }

    @Override
    public final void setActiveCursor(Cursor cursor) {
        this.activeCursor = cursor;
    }

    @Override
    public final void activate() {
        ViewDefinition context = this.viewportComponent.getViewport().getViewDefinition();
        // Without a system area the mouse listener is never registered, so photos cannot be picked
        // or dragged.
        if ( ! context.hasSystemArea()) return;

        this.viewportComponent.getComponent().addMouseMotionListener(this);
        this.viewportComponent.getComponent().repaint();
    }

    @Override
    public final void deactivate() {
        this.activeCursor = new Cursor(Cursor.DEFAULT_CURSOR);
        this.photo = null;
        this.offsetX = 0;
        this.offsetY = 0;
        // Clearing dragging here drops a previewed move that has not yet been committed.
        this.dragging = false;

        this.viewportComponent.getComponent().removeMouseMotionListener(this);
        this.viewportComponent.getComponent().repaint();
    }

    @Override
    public final void actionPerformed(ToolAction action) {
        if (action == this.action){
            this.functionGroup.getManager().setActiveFunction(this);
        }
    }

    @Override
    public final ToolAction getAction() {
        return this.action;
    }

    @Override
    public final void mouseDragged(MouseEvent event) {
        if(this.photo == null) return;
        // Drags are ignored unless mouseMoved has picked a photo and this is still the active
        // function.
        if ( ! this.functionGroup.getManager().isActiveFunction(this)) return;

        Point point = new Point(event.getX(), event.getY());
        Point2D.Double systemPoint = this.viewportComponent.componentToSystem(new Point2D.Double(point.getX(), point.getY()));

        Coord3dDouble systemCoordinate = new Coord3dDouble(systemPoint.getX(), systemPoint.getY(), 0);

        ViewDefinition view = this.viewportComponent.getViewDefinition();
        String crsLocal = view.getCRS();
        // Without the transform the pointer stays in view CRS units, and the offsets are then 0,
        // so the photo snaps to the pointer.
        if (Transform.canTransform(crsLocal, "4326")) {
            CRSTransform crsTransform = new CRSTransform(crsLocal, "4326");
            systemCoordinate = crsTransform.transform(systemCoordinate);
        }

        // Example: a photo at (10.000, 50.000) grabbed at (10.002, 50.001) has an offset of
        // (0.002, 0.001). Dragging the pointer to (10.012, 50.011) gives (10.010, 50.010), so the
        // photo moves exactly as far as the pointer, without jumping under it.
        this.newX = systemCoordinate.getX() - this.offsetX;
        this.newY = systemCoordinate.getY() - this.offsetY;
        this.dragging = true;
        // Only a preview through the control center; the file is written in mouseMoved.
        this.gpsPhotography.getControlCenter().setLocationPhoto(this.photo.getImageLocation(), this.newX, this.newY);
        this.viewportComponent.render();
    }

    @Override
    public final void mouseMoved(MouseEvent event) {

        // The commit alters the Photo's own Coordinate in place before passing it to
        // updateLocation. It runs on the first button-free move after a drag.
        if(this.dragging && this.photo != null){
            Coordinate location = this.photo.getLocation();
            location.setX(this.newX);
            location.setY(this.newY);
            this.gpsPhotography.getAttributeManager().updateLocation(this.photo.getPhotoFile(), location, this.photo.getTags());
            this.gpsPhotography.getControlCenter().refreshPhotoBrowser(true);
        }

        // State is reset before hit-testing, so only a photo under the pointer now can be dragged
        // next.
        this.activeCursor = new Cursor(Cursor.DEFAULT_CURSOR);
        this.photo = null;
        this.offsetX = 0;
        this.offsetY = 0;
        this.dragging = false;

        ArrayList<Photo> photos = this.gpsPhotography.getControlCenter().getPhotos();
        if(photos == null || photos.size() == 0) return;

        ViewDefinition viewContext = this.viewportComponent.getViewDefinition();
        // The pointer is mapped through this transform, and the result is tested against each
        // photo's SPath.
        AffineTransform aff = viewContext.getWorkSet().getSystemToRenderTransform();

        OPoint2D renderPoint = MeasureUtil.determinePoint(this.functionGroup, event, false);
        if (renderPoint == null) return;

        Point2D.Double path2d = new Point2D.Double();
        Point2D.Double coord2d2d = new Point2D.Double();
        path2d.x = renderPoint.getX();
        path2d.y = renderPoint.getY();

        aff.transform(path2d, coord2d2d);

        Coord2dDouble coord2dDouble = new Coord2dDouble(coord2d2d.getX(), coord2d2d.getY());

        // The first selected photo whose shape contains the point wins, so getPhotos order decides
        // between overlaps.
        for(int num = 0; num < photos.size(); num ++){
            Photo photo = photos.get(num);
            if(photo == null) continue;

            boolean selected = this.gpsPhotography.getControlCenter().isSelectedPhoto(photo);
            if(! selected) continue;

            SPath path = this.gpsPhotography.getMapcanvasOverlay().getSPath(photo, viewContext);
            if (path == null) continue;

            boolean insideSPath = Areas.pointInside(coord2dDouble, path, true);
            if (!insideSPath) continue;

            // The photo and cursor are set before the CRS check, so a photo stays draggable with
            // zero offsets even when no "4326" transform exists.
            this.activeCursor = new Cursor(Cursor.MOVE_CURSOR);
            this.photo = photo;

            String crsLocal = viewContext.getCRS();
            if (crsLocal == null || ! Transform.canTransform(crsLocal, "4326")) return;
            CRSTransform crsTransform = new CRSTransform(crsLocal, "4326");

            // The offset uses the untransformed MeasureUtil point, converted to "4326" to match
            // the pointer coordinate that mouseDragged computes.
            Coord2dDouble systemCoordinate = new Coord2dDouble(path2d.getX(), path2d.getY());
            Coordinate transformedCoordinate = crsTransform.transform(systemCoordinate);

            Coordinate location = this.photo.getLocation();
            // Offset equals grabbed point minus photo location, which mouseDragged subtracts
            // again.
            this.offsetX = transformedCoordinate.getX() - location.getX();
            this.offsetY = transformedCoordinate.getY() - location.getY();
            return;
        }
    }
}
