package com.torvibex.app.ext.catalog.overlay;

import com.torvibex.app.ext.catalog.asset.model.AssetResource;
import com.torvibex.app.ext.catalog.component.CatalogUtil;
import com.torvibex.app.ext.catalog.control.ControlCenter;
import com.torvibex.app.ext.catalog.generic.model.GenericResource;
import com.torvibex.app.ext.catalog.mapping.model.MappingResource;
import com.torvibex.app.ext.publisher.declaration.ProjectDeclaration;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.geom.OPoint2D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.segment.LineSegment;
import com.torvibex.tool.message.Message;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

/**
 * A set of basic overlay functions
 */
public final class MapcanvasOverlayUtil {
    /**
     * From the input resources creates and returns a list of
     * overlay objects
     */
    public static ArrayList<MapOverlayObject> createList(ControlCenter cc){
        // Numbers are handed out only to objects that get added, so the list always carries
        // sequence numbers 1..n with no gaps, in table order.
        ArrayList<MapOverlayObject> list = new ArrayList<MapOverlayObject>();
        int seqNumber = 1;
        // Any failure, including a null resource type, is only logged, and whatever was collected
        // up to that point is still returned. An unrecognised type yields an empty list.
        try{
            String type = cc.getSelectedResourceType();
            MapOverlayObject over = null;
            //Process the entries of the resource type
            if(type.equals("resource_generic")){
                ArrayList<GenericResource> resTable = cc.getGenericResourcesInTable();
                for(int i=0;i<resTable.size();i++){
                    GenericResource gr;
                    // Entries whose availability is null are skipped and do not use up a sequence
                    // number.
                    if((gr = resTable.get(i)).getAvailable() != null){
                        over = new MapOverlayObject(seqNumber,gr.getProjectDeclaration());
                        over.setGenericResource(gr);
                        seqNumber++;
                        //Add overlay object to list
                        list.add(over);
                    }
                }
            }
            else if(type.equals("resource_asset")){
                ArrayList<AssetResource> resTable = cc.getAssetResourcesInTable();
                for(int i=0;i<resTable.size();i++){
                    AssetResource ar;
                    if((ar = resTable.get(i)).getAvailable() != null){
                        over = new MapOverlayObject(seqNumber,ar.getProjectDeclaration());
                        over.setAssetResource(ar);
                        seqNumber++;
                        //Add overlay object to list
                        list.add(over);
                    }
                }
            }
            else if(type.equals("resource_mapping")){
                ArrayList<MappingResource> resTable = cc.getMappingResourcesInTable();
                for(int i=0;i<resTable.size();i++){
                    MappingResource mr;
                    if((mr = resTable.get(i)).getAvailable() != null){
                        over = new MapOverlayObject(seqNumber,mr.getProjectDeclaration());
                        over.setMappingResource(mr);
                        seqNumber++;
                        //Add overlay object to list
                        list.add(over);
                    }
                }
            }
        }
        catch(Exception e){
            Message.printError("MapcanvasOverlayUtil", e,"Error while create list overlay objects");
        }
        //Statistic
        Message.print("MapcanvasOverlayUtil", "Number of overlay objects : "+list.size());
        return list;
    }
    /**
     * Returns the overlay color
     * Coloring distinct depending on the input flag value
     * and if the object is or not a mapping resource
     */
    public static Color getColor(ControlCenter cc, MapOverlayObject over, boolean activeColor){
        Color color = null;
        // The active color overrides all resource-specific coloring.
        if(!activeColor){
            if(over.isMappingResource()){
                // The mapping coloring modes are checked in a fixed priority: individual first,
                // then orphan, then status. If none is enabled, the color stays null and falls
                // back to the default below.
                if(cc.useIndividualMappingResourcesColoring()){
                    color = over.getColor(CatalogUtil.DEFAULT_COLOR);
                }
                else if(cc.useOrphanMappingResourcesColoring()){
                    //Give always a GREEN color
                    color = Color.GREEN;
                }
                else if(cc.useStatusMappingResourcesColoring()){
                    Color stColor = over.getColorStatus();
                    //Get the background color in mapping resource table
                    if(stColor == null) color = cc.getTableBackgroundColor(CatalogUtil.DEFAULT_COLOR);
                    else color = stColor;
                }
            }
            else{
                color = over.getColor(CatalogUtil.DEFAULT_COLOR);
            }
        }
        else{
            color = cc.getDesktop().getSelectedObjectList().getActiveObjectColor();
        }
        //Check if the color is null
        if(color == null) color = CatalogUtil.DEFAULT_COLOR;
        //Return the color
        return color;
    }
    /**
     * Gets from the input mapping resources the corresponding overlay objects
     */
    public static ArrayList<MapOverlayObject> getOverlayObjectsWithMappingResources(ArrayList<MapOverlayObject> list, ArrayList<MappingResource> mrs){
        // Matching compares project declarations by reference, not equals(). The result follows
        // the order of the input resources, then the overlay list order. A resource passed twice
        // yields its overlay objects twice. A null resource list gives an empty result.
        ArrayList<MapOverlayObject> result = new ArrayList<MapOverlayObject>();
        if(mrs != null){
            for(int i=0;i<mrs.size();i++){
                MappingResource mr = mrs.get(i);
                ProjectDeclaration pd = mr.getProjectDeclaration();
                //Now check the list
                for(int j=0;j<list.size();j++){
                    MapOverlayObject current = list.get(j);
                    if(current.isMappingResource() && current.getProjectDeclaration() == pd){
                        //Add the current element to the list
                        result.add(current);
                    }
                }
            }
        }
        return result;
    }
    /**
     * Gets from the input generic objects the corresponding overlay objects
     */
    public static ArrayList<MapOverlayObject> getOverlayObjectsWithGenericResources(ArrayList<MapOverlayObject> list, ArrayList<GenericResource> grs){
        // Same matching rules as for mapping resources: reference equality on the project
        // declaration, ordered by the input list. A null input gives an empty result.
        ArrayList<MapOverlayObject> result = new ArrayList<MapOverlayObject>();
        if(grs != null){
            for(int i=0;i<grs.size();i++){
                GenericResource gr = grs.get(i);
                ProjectDeclaration pd = gr.getProjectDeclaration();
                //Now check the list
                for(int j=0;j<list.size();j++){
                    MapOverlayObject current = list.get(j);
                    if(current.isGenericResource() && current.getProjectDeclaration() == pd){
                        //Add the current element to the list
                        result.add(current);
                    }
                }
            }
        }
        return result;
    }
    /**
     * Gets from the input asset resources the corresponding overlay objects
     */
    public static ArrayList<MapOverlayObject> getOverlayObjectsWithAssetResources(ArrayList<MapOverlayObject> list, ArrayList<AssetResource> ars){
        // Same matching rules as for mapping resources: reference equality on the project
        // declaration, ordered by the input list. A null input gives an empty result.
        ArrayList<MapOverlayObject> result = new ArrayList<MapOverlayObject>();
        if(ars != null){
            for(int i=0;i<ars.size();i++){
                AssetResource ar = ars.get(i);
                ProjectDeclaration pd = ar.getProjectDeclaration();
                //Now check the list
                for(int j=0;j<list.size();j++){
                    MapOverlayObject current = list.get(j);
                    if(current.isAssetResource() && current.getProjectDeclaration() == pd){
                        //Add the current element to the list
                        result.add(current);
                    }
                }
            }
        }
        return result;
    }

    //Return the pixel point
    public static OPoint3D getPixelCoordinate(ViewProjection proj, OPoint3D oPoint) {
        boolean result = false;
        //Create current pixel point
        OPoint3D pixelPoint = OPoint3D.create();
        //Transform the world point into the pixel point
        result = proj.worldToPixel(oPoint,pixelPoint);
        // Callers treat null as "cannot be projected" and must check for it before using the
        // point.
        if(!result) return null;
        else return pixelPoint;
    }
    /**
     * Check for a pixel represented coordinate if
     * it lies in the draw zone
     */
    public static boolean isPointVisible(Coordinate point, ViewDefinition vdef){
        boolean visible = true;
        //Create a position from the input point
        OPoint3D oPoint = new OPoint3D(point.getX(),point.getY(),point.getZ(),false);
        //Get the pixel coordinates
        OPoint3D pixelPoint = getPixelCoordinate(vdef.getProjection(),oPoint);
        if(pixelPoint == null) return false;
        //Get pixel coordinate x, y
        int pixelX = (int) pixelPoint.getX();
        int pixelY = (int) pixelPoint.getY();
        //Check if the pixel is out of canvas
        if(pixelX < 0 || pixelY < 0 || pixelX >= vdef.getViewWidth() || pixelY >= vdef.getViewHeight()){
            visible = false;
        }
        return visible;
    }
    /**
     * Check for a 3D line segment if the segment is
     * visible (rather partially) in the drawing zone
     */
    public static boolean isSegmentVisible(LineSegment seg, ViewDefinition vdef){
        boolean visible = true;
        Coordinate coord0 = seg.getPoint0();
        Coordinate coord1 = seg.getPoint1();
        // A segment counts as visible when at least one end point lies on the canvas. The end
        // points alone decide this.
        if(!isPointVisible(coord0,vdef) && !isPointVisible(coord1,vdef)) visible = false;
        return visible;
    }
    /**
     * Creates and returns a 3D pixel line part from a 2.5D or 3D line segment,
     * or null if an end point cannot be projected
     */
    public static SPart createLine3D(LineSegment seg, ViewDefinition vdef, ArrayList<Coordinate> save){
        Coordinate point0 = seg.getPoint0();
        // Both world points are added to the save list before projection. They stay there even
        // when the method returns null.
        save.add(point0);
        Coordinate point1 = seg.getPoint1();
        save.add(point1);
        OPoint3D oPoint0 = new OPoint3D(point0.getX(),point0.getY(),point0.getZ(),false);
        OPoint3D pixelPoint0 = getPixelCoordinate(vdef.getProjection(),oPoint0);
        if(pixelPoint0 == null) return null;
        OPoint3D oPoint1 = new OPoint3D(point1.getX(),point1.getY(),point1.getZ(),false);
        OPoint3D pixelPoint1 = getPixelCoordinate(vdef.getProjection(),oPoint1);
        if(pixelPoint1 == null) return null;
        SPart part = new SPart(CoordinateModel.CM_3D);
        part.moveTo(pixelPoint0.getCoordinate());
        part.lineTo(pixelPoint1.getCoordinate());
        return part;
    }
    //Draw the corresponding label
    public static void drawNameLabel3D(Graphics2D g2,ViewDefinition vdef, MapOverlayObject over, SpatialPoint sp){
        double centerZ = sp.getBounds().getCenterZ();
        Coord2dDouble centroid = sp.getCentroid();
        // The composite is set before the projection check and is never restored. It therefore
        // stays at 80% opacity on the graphics context even when no label is drawn.
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.8F));
        OPoint3D oPoint = new OPoint3D(centroid.getX(),centroid.getY(),centerZ,false);
        OPoint3D pixelPoint = getPixelCoordinate(vdef.getProjection(),oPoint);
        if(pixelPoint == null) return;
        //Get pixel coordinates x and y of pixel point
        int pixelX = (int) pixelPoint.getX();
        int pixelY = (int) pixelPoint.getY();
        //Draw label in pixel point position -------------------------------
        String msg = over.getName();
        // Identity transform, no antialiasing and integer metrics. The measured width can differ
        // slightly from what the actual rendering hints produce.
        FontRenderContext frc = new FontRenderContext(null,false,false);
        //Calculate the position for x
        Rectangle2D r2d = g2.getFont().getStringBounds(msg, frc);
        // Centers the text on the projected point. For example, a 40 px wide label at x = 100
        // starts at x = 80. pixelY is used as the text baseline, so the label sits above the
        // point.
        pixelX = pixelX-(int)((r2d.getWidth())/2D);
        //Draw label into the graphic
        g2.drawString(msg, pixelX, pixelY);
    }
    /**
     * Add corner spatial bounds coordinates into the save list
     */
    public static void addCoordinateLabels3D(ViewDefinition vdef, ArrayList<Coordinate> save, SpatialBounds sb){
        Coord3dDouble min3D = sb.getMin3D();
        Coord3dDouble max3D = sb.getMax3D();
        double centerZ = sb.getCenterZ();
        // All four corners are placed at the center Z of the bounds, not at the min or max Z. The
        // saved values are world coordinates, not pixels.
        OPoint3D oMin = new OPoint3D(min3D.getX(),min3D.getY(),centerZ,false);
        OPoint3D oMax = new OPoint3D(max3D.getX(),max3D.getY(),centerZ,false);
        OPoint3D oMax0 = new OPoint3D(min3D.getX(),max3D.getY(),centerZ,false);
        OPoint3D oMax1 = new OPoint3D(max3D.getX(),min3D.getY(),centerZ,false);
        save.add(oMin.getCoordinate());
        save.add(oMax.getCoordinate());
        save.add(oMax0.getCoordinate());
        save.add(oMax1.getCoordinate());
    }
    //Check for a spatial bounds if its delta values are valid
    public static boolean validSpatialBounds3D(ViewDefinition vdef, SpatialBounds sb){
        Coord3dDouble min3D = sb.getMin3D();
        Coord3dDouble max3D = sb.getMax3D();
        double centerZ = sb.getCenterZ();
        OPoint3D oMin = new OPoint3D(min3D.getX(),min3D.getY(),centerZ,false);
        OPoint3D pMin = getPixelCoordinate(vdef.getProjection(),oMin);
        if(pMin ==  null) return false;
        OPoint3D oMax = new OPoint3D(max3D.getX(),max3D.getY(),centerZ,false);
        OPoint3D pMax = getPixelCoordinate(vdef.getProjection(),oMax);
        if(pMax ==  null) return false;
        int pMinX = (int) pMin.getX();
        int pMinY = (int) pMin.getY();
        int pMaxX = (int) pMax.getX();
        int pMaxY = (int) pMax.getY();
        // Deltas are taken after truncating to whole pixels. For example, min x 10.9 and max x
        // 11.2 become 10 and 11, which is valid. Min x 10.2 and max x 10.8 both become 10, which
        // is rejected.
        int deltaX = Math.abs( pMinX - pMaxX);
        int deltaY = Math.abs( pMinY - pMaxY );
        //Check valid
        if(!(deltaX <= 0) && !(deltaY <= 0))
            return true;
        else
            return false;
    }

    /**
     * Check for a pixel represented coordinate if
     * it lies in the draw zone
     */
    private static boolean isPoint2DVisible(Coordinate point, ViewDefinition vdef, Point2D.Double point2D){
        // point2D is a caller-supplied scratch buffer. It is overwritten on every call and
        // afterwards holds the last transformed point.
        boolean visible = true;
        //Create a position from the input point
        point2D.setLocation(point.getX(),point.getY());
        //Use the system to render to get pixel coordinates
        vdef.getWorkSet().getSystemToRenderTransform().transform(point2D,point2D);
        //Get pixel coordinate x, y
        int pixelX = (int) point2D.getX();
        int pixelY = (int) point2D.getY();
        //Check if the pixel is out of canvas
        if(pixelX < 0 || pixelY < 0 || pixelX >= vdef.getViewWidth() || pixelY >= vdef.getViewHeight()){
            visible = false;
        }
        return visible;
    }
    /**
     * Check for a 2D line segment if the segment is
     * visible (rather partially) in the drawing zone
     */
    public static boolean isSegmentVisible(LineSegment seg, ViewDefinition vdef, Point2D.Double point2D){
        boolean visible = true;
        Coordinate coord0 = seg.getPoint0();
        Coordinate coord1 = seg.getPoint1();
        // The same scratch point is reused for both end points. The second call overwrites the
        // first result.
        if(!isPoint2DVisible(coord0,vdef,point2D) && !isPoint2DVisible(coord1,vdef,point2D)) visible = false;
        return visible;
    }
    /**
     * Creates and returns a 2D pixel line part from a 2D line segment
     */
    public static SPart createLine2D(LineSegment seg, ViewDefinition vdef, ArrayList<Coordinate> save){
        Coordinate point0 = seg.getPoint0();
        // As in the 3D variant, both world points are saved. This path has no failure case, so a
        // part is always returned.
        save.add(point0);
        Coordinate point1 = seg.getPoint1();
        save.add(point1);
        // A new Point2D instance is created for each end point. The second transform therefore
        // cannot alter the first point's values.
        Point2D.Double point2D = new Point2D.Double(point0.getX(),point0.getY());
        vdef.getWorkSet().getSystemToRenderTransform().transform(point2D,point2D);
        OPoint2D oPoint0 = new OPoint2D(point2D.getX(),point2D.getY(),false);
        point2D = new Point2D.Double(point1.getX(),point1.getY());
        vdef.getWorkSet().getSystemToRenderTransform().transform(point2D,point2D);
        OPoint2D oPoint1 = new OPoint2D(point2D.getX(),point2D.getY(),false);
        SPart part = new SPart(CoordinateModel.CM_2D);
        part.moveTo(oPoint0.getCoordinate());
        part.lineTo(oPoint1.getCoordinate());
        return part;
    }
    //Draw the corresponding label
    public static void drawNameLabel2D(Graphics2D g2,ViewDefinition vdef, MapOverlayObject over, SpatialPoint sp){
        Coord2dDouble centroid = sp.getCentroid();
        // The 80% composite is left set on the graphics context after drawing.
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.8F));
        Point2D.Double point2D = new Point2D.Double(centroid.getX(),centroid.getY());
        vdef.getWorkSet().getSystemToRenderTransform().transform(point2D,point2D);
        int pixelX = (int) point2D.getX();
        int pixelY = (int) point2D.getY();
        //Draw label in pixel point position -------------------------------
        String msg = over.getName();
        FontRenderContext frc = new FontRenderContext(null,false,false);
        //Calculate the position for x
        Rectangle2D r2d = g2.getFont().getStringBounds(msg, frc);
        // The label is centered horizontally on the centroid, with pixelY as the baseline.
        pixelX = pixelX-(int)((r2d.getWidth())/2D);
        //Draw label into the graphic
        g2.drawString(msg, pixelX, pixelY);
    }
    /**
     * Add corner spatial bounds coordinates into the save list
     */
    public static void addCoordinateLabels2D(ViewDefinition vdef, ArrayList<Coordinate> save, SpatialBounds sb){
        // The min and max corners keep their own Z values. The two added corners use the center Z.
        save.add(sb.getMin3D());
        save.add(sb.getMax3D());
        //Add the two other corner points
        save.add(new Coord3dDouble(sb.getMinX(),sb.getMaxY(),sb.getCenterZ()));
        save.add(new Coord3dDouble(sb.getMaxX(),sb.getMinY(),sb.getCenterZ()));
    }
    //Check for a spatial bounds if its delta values are valid
    public static boolean validSpatialBounds2D(ViewDefinition vdef, SpatialBounds sb){
        //Transform bounds to pixel points
        Point2D.Double pMin = new Point2D.Double(sb.getMinX(),sb.getMinY());
        vdef.getWorkSet().getSystemToRenderTransform().transform(pMin,pMin);
        Point2D.Double pMax = new Point2D.Double(sb.getMaxX(),sb.getMaxY());
        vdef.getWorkSet().getSystemToRenderTransform().transform(pMax,pMax);
        //Calculate the deltas
        int deltaX = (int) Math.abs( pMin.getX() - pMax.getX());
        int deltaY = (int) Math.abs( pMin.getY() - pMax.getY() );
        //Check valid
        if(!(deltaX <= 0) && !(deltaY <= 0))
            return true;
        else
            return false;
    }
    /**
     * Check for an overlay object if its simplified trajectory
     * may be overlaid: not when the mapping is open and the
     * catalog type has trajectories
     */
    public static boolean canOverlaySimplifiedTrajectory(ControlCenter cc, MapOverlayObject over){
        // Defaults to allowing the simplified trajectory. It is refused only when the mapping is
        // open and the catalog type has trajectories.
        boolean simplified = true;
        try{
            String catalog = over.getCatalogType();
            String sdb = over.getProjectFile();
            boolean open = cc.getCatalogExtern().isMappingOpen(catalog, sdb);
            boolean trajectory = cc.getCatalogExtern().hasTrajectories(catalog);
            if(open && trajectory) simplified = false;
        }
        catch(Exception e){
            Message.printError("MapcanvasOverlayUtil", e,"Error while check simplified trajectory");
            // On any failure the simplified trajectory is still allowed.
            simplified = true;
        }
        return simplified;
    }
}
