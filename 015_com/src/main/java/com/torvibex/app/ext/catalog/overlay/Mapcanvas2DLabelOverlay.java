/*
 * Draws name labels in the 2D viewport for every catalog overlay object whose area contains the
 * last mouse position. The constructor registers the instance both as an overlay and as a
 * mouse-motion listener on the 2D viewport, so mouseMoved stores the pointer point and each later
 * render reads it. Rendering exits early unless the view has a system area and a CRS, the map is
 * not hidden by the viewport properties, name labels are on, the mouse has moved and there are
 * overlay objects. Each hit gets a white box and a text label coloured by its selection state,
 * stacked upwards from the pointer.
 */
package com.torvibex.app.ext.catalog.overlay;

import com.torvibex.app.ext.catalog.control.ControlCenter;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.client.I_ViewportOverlay;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.orbitx.uif.viewport.standard.ViewportPropertiesUtil;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.TreeMap;

public final class Mapcanvas2DLabelOverlay
        implements I_ViewportOverlay, MouseMotionListener{

    /**
     * Supplies the overlay objects, the label toggle, the selection state and the viewport this
     * overlay attaches to.
     */
    private ControlCenter  controlCenter;
    /**
     * Pixel point of the last mouse move. It is null until the first move, and while it is null
     * nothing is drawn.
     */
    private Point mousePosition;

    public Mapcanvas2DLabelOverlay(ControlCenter controlCenter) {
        this.controlCenter = controlCenter;
        I_ViewportComponent viewport = this.controlCenter.getDesktop().getViewportComponent2D();
        viewport.addOverlay(this);
        viewport.getComponent().addMouseMotionListener(this);
    }

    /**
     * Nothing is drawn until the mouse has moved over the viewport at least once, nor while the
     * catalog does not show name labels (see ControlCenter.showingNameLabels).
     */
    public final void renderViewportOverlay(Graphics2D g,
            ViewDefinition  viewDefinition, TreeMap<String, Object> properties) {
        if(!viewDefinition.hasSystemArea()){
            return;
        }
        if(viewDefinition.getCRS() == null){
            return;
        }
        if(ViewportPropertiesUtil.hiddenOnMap2D(properties)){
            return;
        }
        boolean showName = this.controlCenter.showingNameLabels();
        if(!showName){
            return;
        }
        if(mousePosition == null){
            return;
        }
        ArrayList<MapOverlayObject> overlayObjects = this.controlCenter.getOverlayObjects();
        if((overlayObjects == null) || (overlayObjects.size() == 0)){
            return;
        }
        // The mouse pixel point serves both for the hit test and as the label anchor.
        Point2D.Double anchor = new Point2D.Double(mousePosition.getX(), mousePosition.getY());
        ArrayList<MapOverlayObject> insideGeometries = new ArrayList();
        // Hits are collected first so that the index j below counts only matching objects, and j
        // decides each label's stacking offset.
        for(int i = 0; i < overlayObjects.size(); i = i + 1){
            MapOverlayObject overlayObject = overlayObjects.get(i);
            boolean insideArea = overlayObject.insideArea(anchor);
            if(insideArea){
                insideGeometries.add(overlayObject);
            }
        }
        for(int j = 0; j < insideGeometries.size(); j = j + 1){

            // The anchor goes from render pixels to system coordinates, is wrapped in the view CRS
            // and converted to that CRS, then is mapped back to render pixels by the
            // system-to-render transform. The label is placed at the anchor's position after this
            // round trip.
            AffineTransform affineTransform = viewDefinition.getWorkSet().getRenderToSystemTransform();
            Point2D.Double s = new Point2D.Double();
            affineTransform.transform(anchor, s);
            Coord2dDouble coord2dDouble = new Coord2dDouble(s.x, s.y);
            CRSCoordinate crsCoordinate = new CRSCoordinate(viewDefinition.getCRS(), coord2dDouble);
            MapOverlayObject overlayObject = insideGeometries.get(j);
            boolean isSelect = this.controlCenter.isSelectedOverlayObject(overlayObject);
            CRSCoordinate c1 = crsCoordinate.transformTo(viewDefinition.getCRS());
            Coordinate coord = c1.getCoordinate();
            String labelID = overlayObject.getName();
            // A context with no transform, no antialiasing and no fractional metrics measures the
            // text in plain font units. The int casts below truncate, so a width of 41.7 becomes
            // 41.
            FontRenderContext frc = new FontRenderContext(null, false, false);
            Font font = g.getFont();
            Rectangle2D bounds = font.getStringBounds(labelID, frc);
            int labelWidth = (int)bounds.getWidth();
            int labelHeight = (int)bounds.getHeight();

            Point2D.Double s2 = new Point2D.Double(coord.getX(), coord.getY());
            AffineTransform t = viewDefinition.getWorkSet().getSystemToRenderTransform();
            t.transform(s2, s2);
            int x = (int)s2.getX();
            int y = (int)s2.getY();
            // stack the labels of overlapping objects upwards
            y = y - j * labelHeight;
            g.setColor(Color.WHITE);
            // The background is filled fully opaque; the text drawn over it uses 80% opacity.
            Composite cc1 = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f);
            g.setComposite(cc1);
            // The box top sits 12 pixels above the baseline and is 10 pixels wider than the text,
            // which gives 5 pixels of padding either side of the string drawn at x + 5. For
            // example, j = 2 with a label height of 15 puts the baseline 30 pixels above the
            // anchor.
            g.fillRect(x, y - 12, labelWidth + 10, labelHeight);
            Color color = MapcanvasOverlayUtil.getColor(this.controlCenter, overlayObject, isSelect);
            g.setColor(color);
            cc1 = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.8f);
            g.setComposite(cc1);
            g.drawString(labelID, x + 5, y);
        }

    }

    /**
     * Drags do not update the position, so while a button is held the labels stay at the last
     * hovered point.
     */
    @Override
    public final void mouseDragged(MouseEvent e) {

    }

    /**
     * Only stores the point; no repaint is requested here, so the labels follow on the next
     * render.
     */
    @Override
    public final void mouseMoved(MouseEvent e) {
        this.mousePosition = e.getPoint();
    }
}
