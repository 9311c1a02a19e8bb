package com.torvibex.orbitx.interactive.path3D.path;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.CRSSpatialObject;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.system.client.I_ViewportOverlay;
import com.torvibex.orbitx.interactive.path3D.ControlManager;
import com.torvibex.orbitx.interactive.path3D.draw.OverlayDrawObject;
import com.torvibex.orbitx.interactive.path3D.draw.OverlayDrawUtils;
import com.torvibex.orbitx.uif.viewport.AbstractFunction;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionGroup;
import com.torvibex.tool.message.Message;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.TreeMap;

import javax.swing.SwingUtilities;

/**
 * Base of the functions that build a path by picking trajectory pieces on the 2D map or a 3D
 * viewer: the pieces are drawn, a left click on a piece selects or deselects it, and when the
 * function is deactivated the selected pieces become the path.
 */
abstract class PickPathFunction extends AbstractFunction implements I_ViewportOverlay, MouseListener {

    /** Distance in pixels within which a click hits a piece. */
    static final double PICK_DISTANCE = 5.0;

    /** Color of the selected pieces. */
    private static final Color SELECTED_COLOR = new Color(255, 0, 0);

    protected final ControlManager controlManager;
    private final boolean on3DMap;
    private final String name;
    private final ArrayList<Integer> selected;
    private boolean activated;

    /**
     * @param controlManager main controller
     * @param on3DMap true to work on the 3D viewer, false on the 2D map
     * @param name name of the function
     */
    PickPathFunction(ControlManager controlManager, boolean on3DMap, String name) {
        this.controlManager = controlManager;
        this.on3DMap = on3DMap;
        this.name = name;
        this.selected = new ArrayList<Integer>();
    }

    /** Get the pieces that can be picked, with their CRS. */
    protected abstract ArrayList<CRSSpatialObject> getPieces();

    /**
     * Make the path of the selected pieces.
     * @param indices indices of the selected pieces, in selection order (not empty)
     */
    protected abstract void setPath(ArrayList<Integer> indices);

    /** Clear the toggle button of this function in the path component. */
    protected abstract void clearToggleButton();

    /** Get the indices of the selected pieces, in selection order. */
    protected final ArrayList<Integer> getSelectedIndices() {
        return selected;
    }

    private I_ViewportComponent getViewport() {
        return on3DMap ? controlManager.getViewerComponent3D() : controlManager.getViewportComponent2D();
    }

    @Override
    public final ViewportFunctionGroup getGroup() {
        return on3DMap ? controlManager.getBasicFunctionGroup() : controlManager.getStandardFunctionGroup();
    }

    @Override
    public final String getName() {
        return name;
    }

    @Override
    public final Image getDisplayIcon() {
        return ControlManager.getConstructionCursorImageName();
    }

    @Override
    public final void setEnabled(boolean enabled) {
    }

    @Override
    public final Cursor getActiveCursor() {
        Cursor cursor = super.getActiveCursor();
        return cursor != null ? cursor : Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
    }

    /** Return true while the function is active. */
    public final boolean isActivated() {
        return activated;
    }

    @Override
    public final void activate() {
        Message.print(getClass().getSimpleName(), "Activate Function");
        activated = true;
        selected.clear();
        I_ViewportComponent viewport = getViewport();
        viewport.addOverlay(this);
        viewport.getComponent().addMouseListener(this);
        controlManager.getPathComponent().selectTrajectory(true);
        viewport.getComponent().repaint();
    }

    @Override
    public final void deactivate() {
        if (!activated) {
            return;
        }
        Message.print(getClass().getSimpleName(), "Deactivate Function");
        activated = false;
        I_ViewportComponent viewport = getViewport();
        viewport.removeOverlay(this);
        viewport.getComponent().removeMouseListener(this);
        controlManager.getPathComponent().selectTrajectory(false);
        if (!selected.isEmpty()) {
            setPath(new ArrayList<Integer>(selected));
            controlManager.getPathComponent().informPathListener(true);
        }
        selected.clear();
        clearToggleButton();
        viewport.getComponent().repaint();
    }

    /**
     * Get the pixel positions of the parts of a piece in a view (null for a point that cannot be
     * shown).
     */
    private ArrayList<Point2D.Double[]> toPixels(CRSSpatialObject piece, ViewDefinition view) {
        ArrayList<Point2D.Double[]> result = new ArrayList<Point2D.Double[]>();
        ViewProjection projection = on3DMap ? view.getProjection() : null;
        for (SPart part : piece.getObject().getPath().listParts()) {
            Coordinate[] coordinates = part.listCoordinates();
            Point2D.Double[] pixels = new Point2D.Double[coordinates.length];
            for (int i = 0; i < coordinates.length; i++) {
                if (projection == null) {
                    Coordinate c = ControlManager.getRenderCoordinate(view, coordinates[i], piece.getCRS());
                    pixels[i] = new Point2D.Double(c.getX(), c.getY());
                } else {
                    Coordinate c = ControlManager.transformCoordinateToTargetCRS(coordinates[i],
                            piece.getCRS(), projection.getCRS());
                    OPoint3D pixel = OPoint3D.create();
                    if (projection.worldToPixel(OPoint3D.fromCoordinate(c, false), pixel)) {
                        pixels[i] = new Point2D.Double(pixel.getX(), pixel.getY());
                    }
                }
            }
            result.add(pixels);
        }
        return result;
    }

    /**
     * Find the piece nearest to a pixel position, within {@link #PICK_DISTANCE}.
     * @return index of the piece, or -1 when none is near
     */
    final int findPiece(ViewDefinition view, double x, double y) {
        ArrayList<CRSSpatialObject> pieces = getPieces();
        if (pieces == null) {
            return -1;
        }
        int found = -1;
        double best = PICK_DISTANCE;
        for (int i = 0; i < pieces.size(); i++) {
            for (Point2D.Double[] pixels : toPixels(pieces.get(i), view)) {
                for (int j = 0; j < pixels.length - 1; j++) {
                    if (pixels[j] == null || pixels[j + 1] == null) {
                        continue;
                    }
                    double distance = Line2D.ptSegDist(pixels[j].x, pixels[j].y, pixels[j + 1].x, pixels[j + 1].y, x, y);
                    if (distance <= best) {
                        best = distance;
                        found = i;
                    }
                }
            }
        }
        return found;
    }

    /**
     * Select the piece at a pixel position, or deselect it when it was selected.
     * @return true when a piece was hit
     */
    final boolean togglePiece(ViewDefinition view, double x, double y) {
        int index = findPiece(view, x, y);
        if (index < 0) {
            return false;
        }
        if (!selected.remove(Integer.valueOf(index))) {
            selected.add(index);
        }
        return true;
    }

    @Override
    public final void renderViewportOverlay(Graphics2D g, ViewDefinition view, TreeMap<String, Object> properties) {
        if (!activated) {
            return;
        }
        ArrayList<CRSSpatialObject> pieces = getPieces();
        if (pieces == null) {
            return;
        }
        ArrayList<OverlayDrawObject> all = new ArrayList<OverlayDrawObject>();
        ArrayList<OverlayDrawObject> picked = new ArrayList<OverlayDrawObject>();
        for (int i = 0; i < pieces.size(); i++) {
            OverlayDrawObject object = new OverlayDrawObject(pieces.get(i));
            (selected.contains(i) ? picked : all).add(object);
        }
        if (on3DMap) {
            OverlayDrawUtils.draw3D(g, view, all, ControlManager.getColor(), ControlManager.getStroke(), 0.6f);
            OverlayDrawUtils.draw3D(g, view, picked, SELECTED_COLOR, ControlManager.getStroke() + 1.0f, 1.0f);
        } else {
            OverlayDrawUtils.draw2D(g, view, all, ControlManager.getColor(), ControlManager.getStroke(), 0.6f);
            OverlayDrawUtils.draw2D(g, view, picked, SELECTED_COLOR, ControlManager.getStroke() + 1.0f, 1.0f);
        }
    }

    @Override
    public final void mouseClicked(MouseEvent event) {
        if (!activated || !SwingUtilities.isLeftMouseButton(event)) {
            return;
        }
        I_ViewportComponent viewport = getViewport();
        ViewDefinition view = on3DMap ? controlManager.getViewDefinition3D() : viewport.getViewDefinition();
        if (togglePiece(view, event.getX(), event.getY())) {
            viewport.getComponent().repaint();
        }
    }

    @Override
    public final void mousePressed(MouseEvent event) {
    }

    @Override
    public final void mouseReleased(MouseEvent event) {
    }

    @Override
    public final void mouseEntered(MouseEvent event) {
    }

    @Override
    public final void mouseExited(MouseEvent event) {
    }
}
