/*
 * Draws the telecom overlay over a viewport. It puts a white pin at the transmitter position. For
 * each highlight volume it draws a line and a pin, red when the volume reports an obstruction and
 * green otherwise. When enabled, it also adds distance and id labels. Everything drawn is read
 * from the TelcoManager at each render call, and the only other state is the pin images, which are
 * held in static fields shared by all instances. Each drawing helper restores the Graphics2D
 * settings it changes, and the render method restores the rendering hints at the end.
 */
package com.torvibex.app.ext.telco.manager;

import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.system.client.I_ViewportOverlay;
import com.torvibex.orbitx.pointcloud.rendergl.HighlightVolume;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureManager;
import com.torvibex.orbitx.uif.viewer.measure2.draw.DrawGraphicsUtil;
import com.torvibex.orbitx.uif.viewer.measure2.draw.DrawUtil;
import com.torvibex.orbitx.uif.viewer.measure2.graphics.GraphicAttributes;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.resource.Resources;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Surimpression liée aux télécommunications (lignes de visée, points d'émission/réception).
 */
public final class TelcoOverlay
    implements I_ViewportOverlay {
    
    /**
     * Source of the transmitter position, the highlight volumes, the display-information flag and
     * the measure manager, all queried again on every render.
     */
    private TelcoManager manager;
    
    // PIN
    private static Image pinWhite = null;
    private static Image pinGreen = null;       
    private static Image pinRed = null;
        
    /**
     * Constructeur.
     */
    public TelcoOverlay(TelcoManager manager) {
        this.manager = manager;
        // Images are loaded only while the static field is still null, so later instances reuse
        // the images loaded by the first one.
        if (pinWhite==null) pinWhite = Resources.getImage("pin_white.png");
        if (pinGreen==null) pinGreen = Resources.getImage("pin_green.png");
        if (pinRed==null) pinRed = Resources.getImage("pin_red.png");
    }
    
    // -------------------------------------------------------------------------
    
    /**
     * Dessine un pin.
     * @param g2
     * @param position de la pointe du pin.
     * @param pin image du pin.
     */
    private static void drawPin(Graphics2D g2, OPoint3D position, Image pin) {
        Composite compOld = g2.getComposite();
        // Forces a fully opaque composite so the pin is drawn whatever transparency the caller
        // left set; the previous composite is put back after drawing.
        Composite comp = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f);
        g2.setComposite(comp);        

        int cx = (int) position.getX();
        int cy = (int) position.getY();        
        int w = pin.getWidth(null);
        int h = pin.getHeight(null);
        // Offsets the image so the given point is the bottom centre of the pin: a 20x32 image at
        // (100,200) is drawn from (90,168).
        cx -= w/2;
        cy -= h;
        g2.drawImage(pin, cx, cy, w, h, null);
        g2.setComposite(compOld);
    }
    
    /**
     * Dessine une ligne semi-transparente entre deux points écran.
     * @param g2
     * @param color couleur de la ligne.
     * @param from point de départ.
     * @param to point d'arrivée.
     */
    private static void drawLine(Graphics2D g2, Color color, OPoint3D from, OPoint3D to) {
        Composite compOld = g2.getComposite();
        Color colorOld = g2.getColor();
        Stroke strokeOld = g2.getStroke();
        // Lines are drawn at 0.8 opacity with a 2-pixel stroke; composite, colour and stroke are
        // all saved beforehand and restored afterwards.
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.8f));
        g2.setColor(color);
        g2.setStroke(new BasicStroke(2f));
        // Screen coordinates are truncated to int, so fractional pixel positions are dropped.
        g2.drawLine((int) from.getX(), (int) from.getY(), (int) to.getX(), (int) to.getY());
        g2.setComposite(compOld);
        g2.setColor(colorOld);
        g2.setStroke(strokeOld);
    }
    
    /**
     * Dessine les informations liées aux surimpressions.
     * @param manager le manager de télécommunication.
     * @param g2
     * @param projection
     */
    private static void drawHighlightVolumeInfo(TelcoManager manager, Graphics2D g2, ViewProjection projection) {
        ArrayList<HighlightVolume> shapes = manager.getAllHighlightVolumes();
        int n = shapes.size();
        // With no volumes there is nothing to label, so the method returns before allocating
        // anything.
        if (n==0) return;
        // on affiche la distance
        OPoint3D ptAux = OPoint3D.create();
        for (int i=0; i<n; i++) {
            HighlightVolume hv = shapes.get(i);
            
            CRSCoordinate pt1 = hv.getPoint0();
            CRSCoordinate pt2 = hv.getPoint1();
            
            // Both end points are brought into the projection CRS, which is the frame the label
            // placement uses.
            Coordinate c1 = pt1.transformTo(projection.getCRS()).getCoordinate();
            Coordinate c2 = pt2.transformTo(projection.getCRS()).getCoordinate();

            SpatialLine line = DrawUtil.createSpatialLineFromCoordinatePair(c1, c2);
            // A copy of the line in the measure manager's internal CRS is used only to compute the
            // distance, while the label is still placed from the projection-CRS line.
            SpatialLine line3d = line.transformCRS(projection.getCRS(), MeasureManager.INTERN_CRS);
            
            double distance = DrawUtil.getDistanceXYZ(MeasureManager.INTERN_CRS, line3d);
            
            Font f = GraphicAttributes.getMeasureFont();
            // The distance text is formatted with two decimals and drawn in black on a white box
            // at 0.8 opacity, with yellow at 0.2.
            DrawGraphicsUtil.drawLineLabel(manager.getMeasureManager(),
                                       line, projection, g2,
                                       Numbers.doubleToString(distance, 2),
                                       Color.BLACK, f,
                                       Color.WHITE, 0.8f,
                                       Color.YELLOW, 0.2f,
                                       0f);
            // The id is written 15 pixels below the projected end point, and only when that point
            // projects onto the screen.
            boolean flag = projection.worldToPixel(OPoint3D.fromCoordinate(c2, true), ptAux);
            if (flag) {
                DrawGraphicsUtil.drawText(g2, (int) ptAux.getX(), ((int)ptAux.getY())+15, " "+hv.getId()+" ", Color.BLACK);
            }
        }
    }
    
    // -------------------------------------------------------------------------
    // Module de rendu.
    
    @Override
    public void renderViewportOverlay(Graphics2D g2, ViewDefinition v, TreeMap<String, Object> info) {
        // Antialiasing is turned on for the whole overlay; the previous hints are kept so they can
        // be restored at the end.
        RenderingHints oldHint = g2.getRenderingHints();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        
        // Récupération du projection.
        ViewProjection projection = v.getProjection();
        
        // On affiche le pin du point sélectionné (si existe).
        if (manager.hasTransmitterPosition()) {
            CRSCoordinate coord = manager.getTransmitterPosition();
            // Even when a transmitter position is reported, a null coordinate is still skipped, so
            // no pin is drawn in that case.
            if (coord!=null) {
                Coordinate coordCurrent = coord.transformTo(projection.getCRS()).getCoordinate();
                boolean flag;
                OPoint3D pt = OPoint3D.create();
                flag = projection.worldToPixel(OPoint3D.fromCoordinate(coordCurrent, true), pt);
                if (flag) {
                    drawPin(g2, pt, pinWhite);
                }
            }
        }
        
        // On affiche les surimpressions.
        if (manager.getSizeHighlightVolumes()>0) {
            ArrayList<HighlightVolume> shapes = manager.getAllHighlightVolumes();
            int n = shapes.size();
            for (int i=0; i<n; i++) {
                HighlightVolume hv = shapes.get(i);
                boolean obstructed = hv.hasObstruction();

                CRSCoordinate pt1 = hv.getPoint0();
                CRSCoordinate pt2 = hv.getPoint1();

                Coordinate c1 = pt1.transformTo(projection.getCRS()).getCoordinate();
                Coordinate c2 = pt2.transformTo(projection.getCRS()).getCoordinate();

                OPoint3D p1 = OPoint3D.fromCoordinate(c1, true);
                OPoint3D p2 = OPoint3D.fromCoordinate(c2, true);

                boolean flag;
                OPoint3D pt2screen = OPoint3D.create();
                // The end point is projected first; if it does not map to a pixel, neither the
                // line nor the pin is drawn for that volume.
                flag = projection.worldToPixel(p2, pt2screen);
                if (flag) {
                    OPoint3D pt1screen = OPoint3D.create();
                    flag = projection.worldToPixel(p1, pt1screen);
                    // The line needs both ends on screen, but the pin at the end point is drawn
                    // whenever that end alone projects.
                    if (flag) {
                        drawLine(g2, obstructed ? Color.RED : Color.GREEN, pt1screen, pt2screen);
                    }
                    drawPin(g2, pt2screen, obstructed ? pinRed : pinGreen);
                }
            }
        }
        
        // Affichage des informations.
        if (manager.isDisplayInformation()) {
            // Labels are drawn after all lines and pins, so they appear on top of them.
            drawHighlightVolumeInfo(manager, g2, projection);
        }
        // Restores the hints saved at the start, so the antialiasing setting does not leak to
        // later painting on the same Graphics2D.
        g2.setRenderingHints(oldHint);
    }
    
}
