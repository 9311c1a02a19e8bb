/*
 * Draws delivery outlines over the 2D map view. The constructor registers this overlay with the
 * control center's 2D viewport, which calls renderViewportOverlay when it renders. Without an open
 * delivery nothing is drawn. The segment line is drawn when a segment is selected and there is no
 * path component file. The fence boundary area is drawn when the catalog list is selected and the
 * fence boundary is in use. Both shapes pass each coordinate through transformPoint into render
 * coordinates and are stroked in half-transparent red, with the previous graphics state restored
 * afterwards.
 */
package com.torvibex.app.ext.delivery2.overlay;

import com.torvibex.app.ext.delivery2.control.ControlCenter;
import com.torvibex.app.ext.delivery2.datatype.DeliveryDataType;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateIterator;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_ViewportOverlay;
import com.torvibex.tool.message.Message;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.TreeMap;

/**
 *
 * This class is rendering the Overlay on the Map 2D.
 */

public final class DeliveryOverlayMap2D implements I_ViewportOverlay {

    private ControlCenter controlCenter;

    public DeliveryOverlayMap2D(ControlCenter controlCenter) {
        this.controlCenter = controlCenter;

        this.controlCenter.getViewportComponent2D().addOverlay(this);
    }
    
    
    /**
     * Joins the area's coordinates in iteration order into one 2D path, with a move to the first
     * point and lines to the rest, and strokes it 6 pixels wide. An area with no coordinates
     * yields an empty path.
     */
    private static void drawFenceArea(Graphics2D g, ViewDefinition vd, SpatialArea area, String crs) {
       
    	// The graphics state is saved here and restored in finally, even after an error, so later
    	// drawing on this Graphics2D keeps its own color, stroke, hints and transparency.
    	Composite ancienComposite=g.getComposite();
    	RenderingHints ancienRenderingHints=g.getRenderingHints();
    	Color ancienColor=g.getColor();
    	Stroke ancienStroke=g.getStroke();
        try{
            
            SPath fp = area.getPath();
            SPath fp2D = new SPath(CoordinateModel.CM_2D);
        	
        	CoordinateIterator coordinateIterator = fp.getCoordinateIterator();
            
            boolean start = false;
            while (coordinateIterator.hasNext()) {
                Coordinate coord = coordinateIterator.next();
                Point2D.Double pix = transformPoint(vd, coord.getX(), coord.getY(), crs);
                if( !start ){
                    start = true;
                    fp2D.moveTo(new Coord2dDouble(pix.getX(), pix.getY()));
                } else {
                    fp2D.lineTo(new Coord2dDouble(pix.getX(), pix.getY()));
                }
            }
            
          
            g.setColor(Color.RED);
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setStroke(new BasicStroke(6.0f));
            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
            g.draw(fp2D);

        } catch(Exception e) {
            Message.printError(DeliveryOverlayMap2D.class.getSimpleName(),
                    e, "Error whil rendering fence boundry");
        } finally {
            g.setComposite(ancienComposite);
            g.setRenderingHints(ancienRenderingHints);
            g.setColor(ancienColor);
            g.setStroke(ancienStroke);
        }

    }
       
    
    /**
     * Converts one point from the given CRS to render coordinates. When the CRS matches the view's
     * CRS, x and y are used directly; otherwise a new CRSTransform is built for this call and the
     * point is transformed with z set to 0. The result is then mapped by the work set's
     * system-to-render affine transform. systemCRS must not be null, since equals is called on it.
     */
    private static Point2D.Double transformPoint(
    		ViewDefinition vd, double x, double y, String systemCRS) {
    	Point2D.Double point;
    	if( !systemCRS.equals(vd.getCRS())){
    		CRSTransform crsViewTransform = new CRSTransform(systemCRS, vd.getCRS());
    		Coord3dDouble c = crsViewTransform.transform(new Coord3dDouble(x, y, 0));
    		point = new Point2D.Double(c.getX(), c.getY());
    	} else {
    		point = new Point2D.Double(x, y);
    	}
    	
    	AffineTransform systemToRender = vd.getWorkSet().getSystemToRenderTransform();
    	Point2D.Double pt = new Point2D.Double();
    	systemToRender.transform(point, pt);
    	
    	return pt;
    }

    

    public final void renderViewportOverlay(Graphics2D g, ViewDefinition vd, TreeMap overlayObjects) {
        try {
            DeliveryDataType dd = controlCenter.getDeliveryDataType();
            if( dd == null ){
                return;
            }
            
            // The segment line is skipped whenever a path component file exists, even if a segment
            // is selected.
            if (controlCenter.isSegmentSelected()) {
                if( !controlCenter.hasPathComponentFile() ){
                    
                    SpatialLine segmentPath = dd.getSegmentSpatialLine();
                    if( segmentPath != null ){
                        String crs = dd.getSegmentSpatialLineCRS();

                        //Dessiner la ligne
                        Composite ancienComposite=g.getComposite();
                        RenderingHints ancienRenderingHints=g.getRenderingHints();
                        Color ancienColor=g.getColor();
                        Stroke ancienStroke=g.getStroke();
                        try {
                            SPath lineString = segmentPath.getPath();
                            SPath lineString2D = new SPath(CoordinateModel.CM_2D);
                            // Only each part's start and end coordinates are used, so each part is
                            // drawn as one straight segment between them. For example, a part
                            // running A, B, C appears as the single segment A to C.
                            for(int i=0; i<lineString.getPartCount(); i++){
                                SPart segmentString = lineString.getPart(i);
                                Coordinate pt1 = segmentString.getStartCoordinate();
                                Coordinate pt2 = segmentString.getEndCoordinate();                           

                                Point2D.Double startPt = transformPoint(vd, pt1.getX(), pt1.getY(), crs);
                                Point2D.Double endPt = transformPoint(vd, pt2.getX(), pt2.getY(), crs);

                                SPath segment = new SPath(CoordinateModel.CM_2D);
                                segment.moveTo(new Coord2dDouble(startPt.getX(), startPt.getY()));
                                segment.lineTo(new Coord2dDouble(endPt.getX(), endPt.getY()));
                                    
                                lineString2D.addParts(segment);

                            }
                            g.setColor(Color.RED);
                            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                            // The stroke is 12 pixels, twice the width of the fence outline, with
                            // the same red color and 0.5 alpha.
                            g.setStroke(new BasicStroke(12.0f));
                            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
                            g.draw(lineString2D);
                        }
                        catch(Exception e){
                            Message.printError(DeliveryOverlayMap2D.class.getSimpleName(),
                                e, "Error whil rendering segment path");
                        } finally {
                            g.setComposite(ancienComposite);
                            g.setRenderingHints(ancienRenderingHints);
                            g.setColor(ancienColor);
                            g.setStroke(ancienStroke);
                        }
                    }
                }
            }
            
            // This check is independent of the segment branch, so the segment line and the fence
            // area can both be drawn in one pass.
            if( controlCenter.isCatalogListSelected() ){
                if( controlCenter.useFenceBoundry() ){
                    SpatialArea fenceBoundryArea = dd.getFenceBoundryArea();
                    if( fenceBoundryArea != null ){
                        String crs = dd.getFenceBoundryCRS();
                        
                        drawFenceArea(g, vd, fenceBoundryArea, crs);
                    }
                }
            }
            
        } catch(Exception e) {
            Message.printError(DeliveryOverlayMap2D.class.getSimpleName(),
                    e, "Error whil render delivery overlay on Map 2D");
        }
    }

}
