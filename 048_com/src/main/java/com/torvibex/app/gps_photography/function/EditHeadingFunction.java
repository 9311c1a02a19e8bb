/*
 * A viewport tool that lets the user turn a selected photo's heading by dragging on the map. Once
 * it is the manager's active function, mouseMoved hit-tests the pointer against the overlay shape
 * of each selected photo, keeps the first match and shows the rotate cursor. mouseDragged then
 * computes the bearing from that photo's location to the pointer and passes it to the control
 * center as a live preview. The heading is written to the photo file's attributes only on the next
 * mouseMoved after a drag, followed by a browser refresh. The fields photo, rotating and heading
 * carry this state between the two handlers, and deactivate clears them.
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
import com.torvibex.tool.Angles;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.cursor.CursorFactory;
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
 * This object allows to define the interactions to use when editing the heading of a photo.
 */
public final class EditHeadingFunction extends AbstractFunction implements ToolAction.Listener, MouseMotionListener {

    public static final String NAME = Settings.getLanguage("gps_photography.sidebar.label.geolocation.edit.heading.name", "Edit Heading");

    private GPSPhotography gpsPhotography;
    private ViewportFunctionGroup functionGroup;
    private I_ViewportComponent viewportComponent;

    private Cursor activeCursor;
    /**
     * Shown while the pointer is over a selected photo that can be rotated; see mouseMoved.
     */
    private Cursor rotateCursor;
    private ToolAction action;

    private Photo photo;
    private boolean rotating;
    private double heading;

    public EditHeadingFunction(GPSPhotography gpsPhotography, ViewportFunctionGroup functionGroup, I_ViewportComponent viewportComponent) throws Exception {
        if(functionGroup == null) throw new IllegalArgumentException("EditHeadingFunction : No function group");
        if(viewportComponent == null) throw new IllegalArgumentException("EditHeadingFunction : No viewport component");

        this.gpsPhotography = gpsPhotography;
        this.functionGroup = functionGroup;
        this.viewportComponent = viewportComponent;
        this.activeCursor = new Cursor(Cursor.DEFAULT_CURSOR);
        this.rotateCursor = CursorFactory.create("cursor_rotate.gif", new Cursor(Cursor.HAND_CURSOR), "Cursor Rotate");

        // Triggering this action calls actionPerformed, which makes this the active function.
        this.action = ToolActionFactory.create("", "gps_photography.sidebar.label.geolocation.edit.heading", "Edit Heading", "Edit the heading of a selected photo", "action_select.gif", this);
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
        // Without a system area the mouse listener is never registered, so neither hit-testing nor
        // rotating happens.
        if ( ! context.hasSystemArea()) return;

        // deactivate removes the listener added here.
        this.viewportComponent.getComponent().addMouseMotionListener(this);
        this.viewportComponent.getComponent().repaint();
    }

    @Override
    public final void deactivate() {
        // Clearing rotating here drops a previewed heading that has not been committed by a
        // following mouseMoved.
        this.activeCursor = new Cursor(Cursor.DEFAULT_CURSOR);
        this.photo = null;
        this.rotating = false;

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

    /**
     * Transform a point with its coordinates in the viewport system to its coordinates in the system.
     * @param viewportPoint point to transform.
     * @return point with its new coordinates.
     */
    public final Point2D.Double screenToSystem(Point viewportPoint){

        // The integer viewport point is widened to doubles and converted by the viewport
        // component.
        Point2D.Double point = new Point2D.Double(viewportPoint.getX(), viewportPoint.getY());
        return this.viewportComponent.componentToSystem(point);
    }

    @Override
    public final void mouseDragged(MouseEvent event) {
        // A drag has effect only after mouseMoved has found a selected photo under the pointer.
        if(this.photo == null) return;
        if ( ! this.functionGroup.getManager().isActiveFunction(this)) return;

        Point point = new Point(event.getX(), event.getY());
        Point2D.Double systemPoint = screenToSystem(point);

        Coord3dDouble systemCoordinate = new Coord3dDouble(systemPoint.getX(), systemPoint.getY(), 0);

        ViewDefinition view = this.viewportComponent.getViewDefinition();
        String crsLocal = view.getCRS();
        // The conversion to "4326" happens only when the transform exists; otherwise the bearing
        // is computed in the view's CRS units.
        if (Transform.canTransform(crsLocal, "4326")) {
            CRSTransform crsTransform = new CRSTransform(crsLocal, "4326");
            systemCoordinate = crsTransform.transform(systemCoordinate);
        }
        Coordinate location = this.photo.getLocation();

        // atan2 gives the angle counter-clockwise from east, and π/2 minus it gives the angle
        // clockwise from north. With the pointer due east, dx>0 and dy=0, so atan2=0 and the
        // heading is 90°. Due north gives 0°. Due west gives π/2−π, which is −90°, so results fall
        // in [−90, 270) and are not normalized.
        this.heading = Angles.radToDeg(Math.PI / 2 - Math.atan2(systemCoordinate.getY() - location.getY(), systemCoordinate.getX() - location.getX()));
        this.rotating = true;
        // During a drag only the control center's copy is updated; nothing is written to the file
        // yet.
        this.gpsPhotography.getControlCenter().setDirectionPhoto(this.photo.getImageLocation(), this.heading);
        this.viewportComponent.render();
    }

    @Override
    public final void mouseMoved(MouseEvent event) {

        // The first move after a drag commits the heading. Mouse-moved events arrive only with no
        // button held, so this happens after release and further movement.
        if(this.rotating && this.photo != null) {
            this.gpsPhotography.getAttributeManager().updateDirection(this.photo.getPhotoFile(), this.heading, this.photo.getTags());
            this.gpsPhotography.getControlCenter().refreshPhotoBrowser(true);
        }

        // State is reset before hit-testing, so only a photo under the pointer now can be rotated
        // next.
        this.activeCursor = new Cursor(Cursor.DEFAULT_CURSOR);
        this.photo = null;
        this.rotating = false;

        ArrayList<Photo> photos = this.gpsPhotography.getControlCenter().getPhotos();
        if(photos == null || photos.size() == 0) return;

        ViewDefinition viewContext = this.viewportComponent.getViewDefinition();
        // The point from MeasureUtil is mapped through the view's system-to-render transform and
        // then tested against each photo's SPath.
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
        // between overlapping photos.
        for(int num = 0; num < photos.size(); num ++){
            Photo photo = photos.get(num);
            if(photo == null) continue;

            boolean selected = this.gpsPhotography.getControlCenter().isSelectedPhoto(photo);
            if(! selected) continue;

            SPath path = this.gpsPhotography.getMapcanvasOverlay().getSPath(photo, viewContext);
            if (path == null) continue;

            boolean insideSPath = Areas.pointInside(coord2dDouble, path, true);
            if (!insideSPath) continue;

            this.activeCursor = this.rotateCursor;
            this.photo = photo;
            return;
        }
    }
}
