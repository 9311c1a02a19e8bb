/*
 * Draws name labels in the GL viewer for every catalog overlay object whose area contains the last
 * mouse position. The constructor attaches the instance as an overlay and as a mouse-motion
 * listener on the GL viewer, so mouseMoved keeps mousePoint current for each later render. The
 * pointer pixel is turned into a world point through the view projection and projected back to
 * pixels to place the label. Labels sit in white boxes, are coloured by selection state and are
 * stacked upwards by their index among the hits. Rendering stops early without a system area, with
 * labels switched off, before any mouse move, or when there are no overlay objects.
 */
package com.torvibex.app.ext.catalog.overlay;

import com.torvibex.app.ext.catalog.control.ControlCenter;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.system.client.I_ViewportOverlay;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.font.FontRenderContext;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.TreeMap;

public final class MapcanvasGLLabelOverlay  implements I_ViewportOverlay, MouseMotionListener{

    /**
     * Supplies the overlay objects, the label toggle, the selection state and the GL viewer this
     * overlay attaches to.
     */
    private ControlCenter controlCenter;
    
    /**
     * Position of the mouse pointer in pixel
     */
    private Point mousePoint;
    
    public MapcanvasGLLabelOverlay(ControlCenter controlCenter){
        this.controlCenter = controlCenter;
        
        // Both registrations target the same viewer, so the mouse points stored here are in that
        // viewer's pixel space.
        ViewerComponent vm = controlCenter.getDesktop().getViewerComponentGL();
        vm.addOverlay(this);
        vm.getComponent().addMouseMotionListener(this);
    }

    @Override
    public void renderViewportOverlay(Graphics2D g, ViewDefinition viewDefinition, TreeMap<String, Object> tm) {        
        if(!viewDefinition.hasSystemArea()){
            return;
        }
        
        if(!controlCenter.showingNameLabels()){
            return;
        }
        
        if(mousePoint == null){
            return;
        }
        
        ArrayList<MapOverlayObject> alm = controlCenter.getOverlayObjects();
        
        if((alm == null) || (alm.size() == 0)){
            return;
        }
        
        ViewProjection vp = viewDefinition.getProjection();
        
        // The pointer pixel, passed to each object's area test.
        Point2D.Double point = new Point2D.Double(mousePoint.getX(), mousePoint.getY());
        
        ArrayList<MapOverlayObject> alForNameLabels = new ArrayList<MapOverlayObject>();
        
        // Hits are gathered first; the loop index over this smaller list later sets the vertical
        // offset.
        for(int i=0; i<alm.size(); i++){
            MapOverlayObject moo = alm.get(i);
            
            if(moo.insideArea(point)){
                alForNameLabels.add(moo);
            }
        }
        
        for(int i=0; i<alForNameLabels.size(); i++){
            OLine3D pixelPointLine3D = OLine3D.create();

            // pixelToWorld fills a line for the pixel, and its first point is taken as the world
            // position under the pointer.
            vp.pixelToWorld(mousePoint.getX(), mousePoint.getY(), pixelPointLine3D);

            Coord3dDouble c3dDouble = pixelPointLine3D.getPoint1().getCoordinate();
            
            CRSCoordinate crsCoord = new CRSCoordinate(vp.getCRS(), c3dDouble);

            MapOverlayObject moo = alForNameLabels.get(i);
            
            boolean isMooSelected = controlCenter.isSelectedOverlayObject(moo);
            
            // Converts the coordinate to the projection's own CRS before it is projected back to
            // the screen.
            CRSCoordinate newCrsCoord = crsCoord.transformTo(vp.getCRS());
            Coordinate coord = newCrsCoord.getCoordinate();

            String name = moo.getName();
                        
            // With no transform, no antialiasing and no fractional metrics, the text is measured
            // in plain font units; the casts below drop the fraction.
            FontRenderContext frc = new FontRenderContext(null, false, false);
            
            Font font = g.getFont();
            
            Rectangle2D rectName = font.getStringBounds(name, frc);

            int widthName = (int) rectName.getWidth();
            
            int heightName = (int) rectName.getHeight();

            OPoint3D worldCoordinate = new OPoint3D(coord.getX(), coord.getY(), coord.getZ(), false);
            
            OPoint3D pixelOut = OPoint3D.create();
            
            OPoint3D pixelCoordinate;
            
            // worldToPixel reports whether the point could be mapped; when it returns false,
            // pixelCoordinate is null and this object gets no label. The index i still advances,
            // so the remaining labels keep their stack positions.
            if((pixelCoordinate = vp.worldToPixel(worldCoordinate, pixelOut) ? pixelOut : null) != null){
                int xName = (int) pixelCoordinate.getX();
                int yName = (int) pixelCoordinate.getY();

                // For example, heightName 16 with i = 2 gives rel 32, so the box top is at yName -
                // 44 and the baseline at yName - 32.
                int rel = (heightName * i);
                
                g.setColor(Color.WHITE);
                
                g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,1.0f));
                
                // The box starts 12 pixels above the baseline and is 10 pixels wider than the
                // text, leaving 5 pixels on each side of the string drawn at xName + 5.
                g.fillRect(xName, yName - rel - 12, widthName + 10, heightName);

                g.setColor(MapcanvasOverlayUtil.getColor(controlCenter, moo, isMooSelected));
                
                // The text is drawn at 80% opacity over the fully opaque white box.
                g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,0.80f));
                
                g.drawString(name, xName + 5, yName - rel);               
            }
        }
    }
    
    /**
     * Dragging leaves mousePoint unchanged, so labels stay at the last hovered position during a
     * drag.
     */
    @Override
    public void mouseDragged(MouseEvent e) {}
    
    @Override
    public void mouseMoved(MouseEvent e) {
        // Only records the point; the labels move on the viewer's next render.
        mousePoint = e.getPoint();
    }
}
