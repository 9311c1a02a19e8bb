/*
 * Lets a user left-click in a viewport and reports each click to a Luisteraar callback, converted
 * to system coordinates and snapped when snap is on. The points drawn as blue crosses are only
 * those the caller adds through voegPuntToe, not the clicks themselves. start makes this the
 * active function and attaches mouse listeners once; close detaches them and removes the overlay
 * the constructor registered. While one or two points are held, mouse movement draws a rubber-band
 * line or rectangle in XOR mode, and every overlay render forgets those shapes. Clicks, mouse
 * moves and overlay rendering all do nothing unless this is the manager's active function.
 */
package com.torvibex.app.ext.orbit.publics;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.geom.OLine2D;
import com.torvibex.orbit.core.geom.OPoint2D;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.client.I_ViewportOverlay;
import com.torvibex.orbitx.uif.dataseteditor.handles.ShowsHandleBoxes;
import com.torvibex.orbitx.uif.viewport.AbstractFunction;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.orbitx.uif.viewport.ViewportFunction;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionGroup;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.setting.Settings;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.TreeMap;

import javax.swing.JPopupMenu;
import javax.swing.JToolBar;

/**
 * Viewport function that lets the user place points by clicking in the viewport.
 */
public final class PlaatsPuntFunctie extends AbstractFunction
        implements I_ViewportOverlay, ShowsHandleBoxes, ViewportFunction, MouseListener, MouseMotionListener {

    /**
     * Receives each accepted left click with the point already in system coordinates and snapped
     * if snap is enabled.
     */
    public interface Luisteraar {
        public void puntGeplaatst(PlaatsPuntFunctie functie, Point2D.Double systemPoint);

    }

    public static final String NAME = "PlaatsPunt";

    private ViewportFunctionGroup group;
    private I_ViewportComponent component;
    private Luisteraar listener;
    private String displayName;
    private String iconName;
    private Cursor activeCursor;
    /**
     * Guards against attaching the mouse listeners twice; start sets it and close clears it.
     */
    private boolean started;

    /**
     * Points in system coordinates, changed only through the voegPuntToe and wisPunt methods.
     * Their count, one or two, chooses which rubber-band shape mouseMoved draws.
     */
    private ArrayList<Point2D.Double> points;

    /**
     * Indicates whether to enable the snap function in this viewport
     */
    private boolean snap;


    /**
     * Enables the rubber-band line and rectangle in mouseMoved, while drawPoints enables the
     * crosses in renderViewportOverlay.
     */
    private boolean drawRectangle;
    private boolean drawPoints;

    //the line overlay represents the line drawn
    private Line2D.Double lineOverlay;
    /**
     * Last shape drawn in XOR mode, in component pixels, kept so the next mouse move can draw it
     * again to erase it; null means there is nothing to erase.
     */
    private GeneralPath rectangleOverlay;

    public PlaatsPuntFunctie(
            ViewportFunctionGroup group,
            I_ViewportComponent component,
            Luisteraar listener,
            String displayName,
            String iconName) {
        this.group = group;
        this.component = component;
        this.listener = listener;
        this.displayName = displayName;
        this.iconName = iconName;
        this.activeCursor = new Cursor(Cursor.CROSSHAIR_CURSOR);
        this.points = new ArrayList<Point2D.Double>();

        //Register this component as an overlay
        component.addOverlay(this);
        // All three options start enabled; callers turn them off through the setters.
        this.drawPoints = true;
        this.drawRectangle = true;
        this.snap = true;

    }

    public PlaatsPuntFunctie(
            ViewportFunctionGroup group,
            I_ViewportComponent component,
            Luisteraar listener) {
        this(group, component, listener,
                Settings.getLanguage("framework.function.place.point", "Plaats Punt"),
                "action_select.gif");
    }



    public final void setTekenPunten(boolean b) {
        this.drawPoints = b;
    }

    public final void setTekenRechthoek(boolean b) {
        this.drawRectangle = b;
    }

    public final boolean getSnap() {
        return this.snap;
    }

    public final void setSnap(boolean b) {
        this.snap = b;
    }


    /**
     * Makes this the active function on every call, but attaches the mouse listeners only on the
     * first call after construction or close, so repeated starts do not deliver each event twice.
     */
    public final void start() {
        group.getManager().setActiveFunction(this);
        if (!started) {
            started = true;
            component.getComponent().addMouseListener(this);
            component.getComponent().addMouseMotionListener(this);

        }
    }

    public final ViewportFunctionGroup getGroup() {
        return this.group;
    }

    public final String getName() {
        return NAME;
    }

    public final String getDisplayName() {
        return displayName;
    }

    public final Image getDisplayIcon() {
        return Resources.getImage(iconName);

    }

    public final void addToToolBar(JToolBar toolbar) {

    }

    public final void addToPopup(JPopupMenu popup) {
        // nop
    }

    public final void setEnabled(boolean b) {
    }

    public final Cursor getActiveCursor() {
        return activeCursor;
    }

    /**
     * Set a new cursor for this function.
     *
     * @param cursor Cursor to set in the current viewport when this function is active.
     */
    public final void setActiveCursor(Cursor cursor) {
        this.activeCursor =  cursor;
    }

    public final void deactivate() {
    }

    /**
     * Detaches the listeners only if start attached them, then always removes the overlay added in
     * the constructor, so the points are no longer rendered.
     */
    public final void close() {
        deactivate();
        if (started) {
            started = false;
            component.getComponent().removeMouseListener(this);
            component.getComponent().removeMouseMotionListener(this);
        }
        component.removeOverlay(this);
    }
     
    public final int getAantalPunten() {
        return points.size();
    }

    /**
     * Uses ArrayList indexing, so an index outside 0 to count minus one throws
     * IndexOutOfBoundsException.
     */
    public final Point2D.Double getPunt(int index) {
        return points.get(index);
    }

    /**
     * Inserts before the given index and shifts later points up; an index equal to the count
     * appends.
     */
    public final void voegPuntToe(int index, Point2D.Double punt) {
        points.add(index, punt);
    }

    public final void voegPuntToe(Point2D.Double punt) {
        points.add(punt);
    }

    /**
     * Later points shift down, so the next mouse move uses the new count to choose its shape.
     */
    public final void wisPunt(int index) {
        points.remove(index);
    }

    public final void wisPunten() {
        points.clear();
    }

    @Override
    public final void mousePressed(MouseEvent e) {

    }

    @Override
    public final void mouseReleased(MouseEvent e) {

    }

    @Override
    public final void mouseClicked(MouseEvent e) {
        // The listeners stay attached after another function becomes active, so this check is what
        // keeps clicks from placing points then.
        if (!group.getManager().isActiveFunction(this)) {
            return;
        }


        if (e.getButton() != MouseEvent.BUTTON1) {//if not the left button
            return;
        }

        Point2D.Double point = new Point2D.Double((double) e.getX(), (double) e.getY());
        // Converts from component pixels to system coordinates, the space used by the listener and
        // the points list.
        Point2D.Double systemPoint = component.componentToSystem(point);


        if (snap) {
            //System coordinate
            Coord2dDouble crd = new Coord2dDouble(systemPoint.getX(), systemPoint.getY());

            //Find snap
            Coordinate snapCoordinate =
                    getGroup().getManager().getSnapManager().findSnap(crd, null);

            // The snapped coordinate overwrites the clicked point in place.
            systemPoint.x = snapCoordinate.getX();
            systemPoint.y = snapCoordinate.getY();

        }

        // The point is only reported; storing it with voegPuntToe is left to the listener.
        listener.puntGeplaatst(this, systemPoint);

    }

    @Override
    public final void mouseEntered(MouseEvent e) {

    }

    @Override
    public final void mouseExited(MouseEvent e) {

    }

    /**
     * Takes the perpendicular to p1-p2 through its midpoint and moves along it by half of p3's
     * projection onto it; rectangle uses the result as the centre of the shape.
     */
    public static Point2D.Double rectangleMiddle(Point2D.Double p1, Point2D.Double p2, Point2D.Double p3) {

        OLine2D line = OLine2D.fromXY(p1.x, p1.y, p2.x, p2.y);
        OPoint2D w = line.getPoint(0.5);
        OLine2D lPerpendicular = line.getPerpendicular(w);
        double dPerpendicular = lPerpendicular.getProjection(new OPoint2D(p3.x, p3.y, false)) * 0.5;
        OPoint2D point = (lPerpendicular.getPoint(dPerpendicular));

        Point2D.Double result = new Point2D.Double(point.getX(), point.getY());
        return result;
    }

    /**
     * Reflects from and to through middle to get the two far corners, then joins from, to,
     * reflected from and reflected to. Example: from (0,0), to (4,0), middle (2,1) gives dPoint1
     * (4,2) and dPoint2 (0,2), so the path is (0,0), (4,0), (4,2), (0,2), a 4 by 2 rectangle.
     * Coordinates are narrowed to float for the path.
     */
    public static GeneralPath rectangle(Point2D.Double from, Point2D.Double to, Point2D.Double middle) {

        double xMiddle = middle.x - from.x;
        double yMiddle = middle.y - from.y;

        Point2D.Double dPoint1 = new Point2D.Double(from.x + (2 * xMiddle), from.y + (2 * yMiddle));

        double xMiddle2 = middle.x - to.x;
        double yMiddle2 = middle.y - to.y;

        Point2D.Double dPoint2 = new Point2D.Double(to.x + (2 * xMiddle2), to.y + (2 * yMiddle2));

        GeneralPath result = new GeneralPath();
        result.moveTo((float) from.x, (float) from.y);
        result.lineTo((float) to.x, (float) to.y);
        result.lineTo((float) dPoint1.x, (float) dPoint1.y);
        result.lineTo((float) dPoint2.x, (float) dPoint2.y);
        result.closePath();

        return result;
    }


    @Override
    public final void mouseMoved(MouseEvent e) {
        if (!group.getManager().isActiveFunction(this)) {
            return;
        }

        // With one point a line runs from it to the mouse; with two, a rectangle built on them has
        // its far side following the mouse; any other count draws nothing.
        if (drawRectangle) {
            if (points.size() == 1) {
                // Draws directly on the component graphics instead of waiting for a repaint;
                // Component.getGraphics returns null when the component is not displayable, and
                // that case is skipped.
                Graphics2D g = (Graphics2D) component.getComponent().getGraphics();
                if (g != null) {

                    // In XOR mode, drawing the same shape twice restores the pixels underneath, so
                    // the old shape is drawn once more to erase it before the new one is drawn.
                    g.setXORMode(Color.WHITE);
                    g.setColor(Color.green);

                    //remove the previously drawn line overlay
                    if (lineOverlay != null) {
                        g.draw(lineOverlay);
                    }

                    //Point where the mouse is located
                    final Point2D.Double mLocation = new Point2D.Double((double) e.getX(), (double) e.getY());
                    final Point2D.Double cpoint1 = points.get(0);
                    // The stored point is in system coordinates and must be converted to component
                    // pixels to match the mouse location.
                    final Point2D.Double cComponentPoint1 = component.systemToComponent(cpoint1);
                    //update lineoverlay
                    lineOverlay = new Line2D.Double(cComponentPoint1, mLocation);

                    g.draw(lineOverlay);

                    //setXORMode takes care for erasing of drawn geometric objects
                    g.dispose();
                }
            } else if (points.size() == 2) {
                Graphics2D g = (Graphics2D) component.getComponent().getGraphics();
                if (g != null) {
                    g.setXORMode(Color.WHITE);
                    g.setColor(Color.green);

                    //remove the previously drawn rectangle overlay
                    if (rectangleOverlay != null) {
                        g.draw(rectangleOverlay);
                    }

                    //Point where the mouse is located
                    final Point2D.Double mLocation = new Point2D.Double((double) e.getX(), (double) e.getY());

                    final Point2D.Double cpoint1 = points.get(0);
                    final Point2D.Double cComponentPoint1 = component.systemToComponent(cpoint1);

                    final Point2D.Double cpoint2 = points.get(1);
                    final Point2D.Double cComponentPoint2 = component.systemToComponent(cpoint2);


                    //update rectangle overlay
                    final Point2D.Double midPoint = rectangleMiddle(cComponentPoint1, cComponentPoint2, mLocation);
                    // All three corner inputs are in component pixels, so the saved shape can be
                    // erased on the next move without further conversion.
                    rectangleOverlay = rectangle(cComponentPoint1, cComponentPoint2, midPoint);

                    g.draw(rectangleOverlay);

                    //setXORMode takes care of erasing of drawn geometric objects
                    g.dispose();
                }
            }
        }
    }

    @Override
    public final void mouseDragged(MouseEvent e) {
        //NOP
    }

    /**
     * Clears the saved XOR shapes so the next mouse move has nothing to erase; this happens before
     * the drawPoints check, so it applies even when points are not drawn.
     */
    public final void renderViewportOverlay(Graphics2D g, ViewDefinition vd, TreeMap layers) {
        if (!group.getManager().isActiveFunction(this)) {
            return;
        }


        this.lineOverlay = null;
        this.rectangleOverlay = null;

        if (!drawPoints) {
            return;
        }

        if (vd.hasSystemArea() == false) {
            return;
        }



        g.setStroke(new BasicStroke(1.0F));
        g.setColor(Color.blue);

        //Draw the points
        for (int i = 0; i < points.size(); i++) {
            //System coorindate
            Point2D.Double p = points.get(i);

            //Render coordinate
            Point2D.Double pRender = new Point2D.Double();
            // Maps each system point through this view's system-to-render transform, so the
            // crosses are placed in render coordinates.
            vd.getWorkSet().getSystemToRenderTransform().transform(p, pRender);

            // The cast truncates toward zero, so 10.9 becomes 10 and a cross can sit up to one
            // pixel off.
            int x = (int) pRender.x;
            int y = (int) pRender.y;



            //Draw a small cross in point
            g.drawLine(x - 3, y, x + 3, y);
            // Together with the line above, this draws a plus sign from x-3 to x+3 and y-3 to y+3,
            // seven pixels across, centred on the point.
            g.drawLine(x, y - 3, x, y + 3);




        }


    }


}
