package com.torvibex.orbitx.uif.viewer.measure2.draw;

import com.torvibex.orbit.core.coordinate.system.util.DisplayCRSUtil;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBox;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.render.display.DisplayHotspotList;
import com.torvibex.orbitx.uif.util.unit.UnitManager;
import com.torvibex.orbitx.uif.viewer.MapViewer;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;
import com.torvibex.orbitx.uif.viewer.measure2.Measure2DActions;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureControl;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureControlType;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureManager;
import com.torvibex.orbitx.uif.viewer.measure2.PointMeasurement;
import com.torvibex.orbitx.uif.viewer.measure2.ViewerMeasurement;
import com.torvibex.orbitx.uif.viewer.measure2.attribute.MeasureAttributeFunction;
import com.torvibex.orbitx.uif.viewer.measure2.graphics.GraphicAttributes;
import com.torvibex.orbitx.uif.viewer.measure2.info.InfoProperty;
import com.torvibex.orbitx.uif.viewer.measure2.model.MeasureObject;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.setting.Settings;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Horizontal circle defined with 3 points
 */
public class MeasureCircle3PointsHorizontal extends MeasureControl
{
    //The manager that controls all
    private MeasureManager manager;

    //The current crs that is the base of the measure
    private String crs;

    //The center of the circle
    private OPoint3D center;

    //The radius line
    private SpatialLine radiusLine;

    //The measure object with all points
    private MeasureObject measureObject;

    //All labels
    private HashMap<String,String> labels;

    //True if the result has been saved
    private boolean saved;

    //The index of the handle that is changed (100 is the center handle)
    private int handleIndex;
    
    /**
     * Creates a new measure control
     * @param manager - the manager
     */
    public MeasureCircle3PointsHorizontal(MeasureManager manager)
    {
        this.manager = manager;
        
        // The label map is created once and only cleared afterwards, so it is never null.
        labels = new HashMap<String, String>();
    }
    
    /**
     * Gets the type of the measure control
     * @return the type
     */
    @Override
    public int getType()
    {
        return MeasureControlType.CIRCLE;
    }
    
    /**
     * Gets the measure type
     * @return the measure type
     */
    @Override
    public int getMeasureType()
    {
        return 6;
    }
    
    /**
     * Gets the mode to create the measurement
     * @return the mode
     */
    @Override
    public int getMode()
    {
        return 35;
    }
    
    /**
     * Gets the description of the measure control
     * @return the description
     */
    @Override
    public String getDescription()
    {
        return getTitle();
    }
    
    /**
     * Gets the title of the measure control
     * @return the title
     */
    public static String getTitle()
    {
        // The fallback text is used when the language key is not found.
        return Settings.getLanguage(
            "ext_panorama.measure.control.panel.title.circle.3points.horizontal",
            "Horizontal circular area with 3 points");
    }
    
    /**
     * Test if a double click or a click always acts as 
     * a next measure point
     * @return True if a click or double click always acts as a next measure point
     */
    @Override
    public boolean acceptsMeasureClick()
    {
        return true;
    }
    
    /**
     * Resets the result and the complete measurement
     */
    @Override
    public void clearResults(int options)
    {
        // The options argument is ignored, and every result field is cleared. handleIndex is left
        // as it is, because canReplaceMeasureHandle resets it before use.
        crs = null;
        center = null;
        radiusLine = null;
        measureObject = null;
        labels.clear();
        saved = false;
    }
    
    /**
     * Gets the information of the measurement
     * @param errorValue - the error value that is shown
     * @param errorFromOtherSource - False to show the error in the information
     * @return the information
     */
    @Override
    public ArrayList<InfoProperty> getInfoProperties(double errorValue,boolean errorFromOtherSource)
    {
        // Without a result, the same rows are listed in the same order with empty values. The
        // panel layout therefore does not change when a result appears.
        if(!hasResults())
        {
            ArrayList<InfoProperty> column = new ArrayList<InfoProperty>();
            
            column.add(InfoProperty.createEmpty(Settings.getLanguage(
                "ext_panorama.measure.control.panel.label.area.xyz", "Area XYZ")));
            column.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.lenxyz",
                    "Length XYZ")));

            column.add(InfoProperty.createEmpty(Settings.getLanguage(
                    "ext_panorama.measure.control.panel.label.radius", "Radius")));
            column.add(InfoProperty.createEmpty(Settings.getLanguage(
                    "ext_panorama.measure.control.panel.label.center_x", "Center X")));
            column.add(InfoProperty.createEmpty(Settings.getLanguage(
                    "ext_panorama.measure.control.panel.label.center_y", "Center Y")));
            column.add(InfoProperty.createEmpty(Settings.getLanguage(
                    "ext_panorama.measure.control.panel.label.center_z", "Center Z")));
            
            manager.addLinearReferenceInfoProperty(column, true);
            
            manager.addCenterZRangeInfoProperty(column, true);
            
            // When the error comes from another source, a default entry still fills the error
            // slot. This keeps the row count equal in both cases.
            if(!errorFromOtherSource)
            {
                column.add(InfoProperty.createEmpty(Settings.getLanguage(
                        "ext_panorama.measure.control.panel.label.error", "Error")));
            }
            else
            {
                column.add(InfoProperty.getDefaultInfoProperty());
            }
            // The list is padded to MeasureManager.MAX_LABELS_RESULT entries. If it already has
            // that many or more, nothing is added and nothing is removed.
            for(int i = column.size();i < MeasureManager.MAX_LABELS_RESULT;i++)
            {
                column.add(InfoProperty.getDefaultInfoProperty());
            }
            return column;
        }
        
        // X and Y are shown in the horizontal CRS with that CRS's decimals. Z is taken from the
        // vertical CRS and formatted with 3 decimals.
        String crsHorizontal = DrawUtil.getHorizontalCRS(manager);
        String crsVertical = DrawUtil.getVerticalCRS(manager);
        
        //Gets the center with the horizontal and vertical crs
        OPoint3D pointH = CRSTransform.transformPoint(center, this.crs, crsHorizontal);
        OPoint3D pointV = CRSTransform.transformPoint(center, this.crs, crsVertical);
        
        // The height is passed through the manager before display, so the shown Z can differ from
        // the raw vertical ordinate.
        double zValue = manager.getZValue(pointV.getZ());
        
        String areaXYZ = labels.get("areaXYZ");
        String lengthXYZ = labels.get("lengthXYZ");
        
        String radius = labels.get("radius");
        
        ArrayList<InfoProperty> column = new ArrayList<InfoProperty>();

        column.add(new InfoProperty("areaXYZ", Settings.getLanguage(
            "ext_panorama.measure.control.panel.label.area.xyz", "Area XYZ"),areaXYZ,
                UnitManager.getSuffixUnit2(manager.getDisplayUnit())));
        
        column.add(new InfoProperty("lengthXYZ",Settings.getLanguage(
                "ext_panorama.measure.control.panel.label.lenxyz", "Length XYZ"),
                lengthXYZ,UnitManager.getSuffixUnit(manager.getDisplayUnit())));

        column.add(new InfoProperty("radius", Settings.getLanguage(
            "ext_panorama.measure.control.panel.label.radius","Radius"),radius,
                UnitManager.getSuffixUnit(manager.getDisplayUnit())));
        column.add(new InfoProperty("x", Settings.getLanguage(
            "ext_panorama.measure.control.panel.label.center_x","Center X"),
                manager.formatOrdinate(pointH.getX(),UnitManager.getDecimalsWithCRS(crsHorizontal)),""));
        column.add(new InfoProperty("y", Settings.getLanguage(
            "ext_panorama.measure.control.panel.label.center_y","Center Y"),
                manager.formatOrdinate(pointH.getY(),UnitManager.getDecimalsWithCRS(crsHorizontal)),""));
        column.add(new InfoProperty("z", Settings.getLanguage(
            "ext_panorama.measure.control.panel.label.center_z","Center Z"),manager.formatOrdinate(zValue,3),""));
        
        manager.addLinearReferenceInfoProperty(column, false);

        manager.addCenterZRangeInfoProperty(column, false);

        if(!errorFromOtherSource)
        {
            column.add(new InfoProperty("errorXYZ", Settings.getLanguage(
                "ext_panorama.measure.control.panel.label.error","Error"),Numbers.doubleToString(errorValue,3),""));
        }
        else
        {
            column.add(InfoProperty.getDefaultInfoProperty());
        }
        for(int i = column.size();i < MeasureManager.MAX_LABELS_RESULT;i++)
        {
            column.add(InfoProperty.getDefaultInfoProperty());
        }
        return column;
    }

    /**
     * Sets the labels with the values
     */
    @Override
    public void setLabels()
    {
        // This needs measureObject, radiusLine and crs to be set, since measureObject is
        // dereferenced for the bounds. The keys written here must match those read in
        // getInfoProperties and drawMeasurement.
        labels.clear();

        // Only index 0 of the returned area and length arrays is used. The same indices are read
        // in getAttributeFormula, so both places have to change together.
        double[] areaXYZ = MeasureObjectUtil.calculateAreas(measureObject,MeasureManager.INTERN_CRS);
        String areaXYZStr = manager.getUnitValue2(areaXYZ[0],5,false);
        labels.put("areaXYZ",areaXYZStr);

        double[] lengthXYZ = MeasureObjectUtil.calculateLengths(measureObject,MeasureManager.INTERN_CRS);
        String lengthXYZStr = manager.getUnitValue1(lengthXYZ[0],3,false);
        labels.put("lengthXYZ", lengthXYZStr);

        double radius = DrawUtil.calculateDistance(crs, radiusLine);
        String radiusStr = manager.getUnitValue1(radius, 3,false);
        labels.put("radius",radiusStr);
        
        //Set the bounds
        manager.setBoundsCoordinate(measureObject.getCRSCoordinateFromBounds());
    }

    /**
     * Gets true if the measurement contains a result
     * @return True if the measurement has a result
     */
    @Override
    public boolean hasResults()
    {
        // A non-null crs is the single marker of a finished measurement. clearResults nulls it,
        // and the creation and edit paths set it together with center, measureObject and
        // radiusLine.
        if(crs != null)
        {
            return true;
        }
        return false;
    }
    
    /**
     * Draws the measurement on the complete scene
     * @param g - the graphics
     * @param viewer - the viewer
     * @param pixelPoints at 2D drawing points
     * @param pixelPoints3D the 3D drawing points
     * @param pv the view
     * @param viewCRS the view CRS
     * @param cursorPoint the point of the cursor
     * @param size the pixel size
     * @param attributes the attributes that have to used when drawing
     */
    @Override
    public void drawMeasurement(Graphics2D g,ViewerComponent viewer,PointMeasurement[] pixelPoints,
        ViewerMeasurement[] pixelPoints3D,ViewProjection pv,String viewCRS,OPoint3D cursorPoint,Point size,
                Rectangle rectangle, GraphicAttributes attributes,
        boolean isViewerActivePrimary,boolean isViewerSelected,boolean rotateOverMeasure)
    {
        if(hasResults())
        {
            //This for drawing
            SpatialObject object = measureObject.transformTo(viewCRS).getObject();

            //Draw the area of the circle
            DrawGraphicsUtil.drawSpatialArea(object, pv,
                g, attributes.getFillAreaColor(),attributes.getFillComposite(),
                attributes.getOutlineAreaColor(),attributes.getLineComposite(),attributes.getOutlineAreaStroke());
            
            //Draw the radius when requested
            if(attributes.showCircleRadius())
            {
                SpatialObject obj2 = radiusLine.transformCRS(crs, viewCRS);
                DrawGraphicsUtil.drawSpatialLine(obj2, pv,g,attributes.getOutlineAreaColor(),
                    attributes.getLineComposite(),attributes.getOutlineAreaStroke());
            }
            
            OPoint3D pointCenter = CRSTransform.transformPoint(center, crs, viewCRS);
            //Draw the center
            DrawGraphicsUtil.drawSpatialCoordinate(pointCenter.getCoordinate(), pv, g,
                attributes.getHandler(),attributes.getHandlerComposite());
            
            if(attributes.showLabels())
            {
                //Draw the area
                String info = DrawUtil.getLabel(manager, labels, "areaXYZ", 2);
                DrawGraphicsUtil.drawAreaLabel(manager,object, pv, g,5.0, info,
                    attributes.getTextColorLabels(),attributes.getFontLabels(),attributes.getFillColorLabels(),
                        attributes.getFillCompositeLabels(),attributes.getOutlineColorLabels(),
                        attributes.getOutlineCompositeLabels(),
                        attributes.getOutlineStrokeLabels());
            }
        }
        else //Draw the new measurement
        {
            // list is assigned inside the condition only when exactly 3 pixel points exist. The
            // result is built only when all 3 also resolve to world positions; if any fails, the
            // preview branches below run instead.
            ArrayList<OPoint3D> list = null;
            
            //All measures are present
            if(pixelPoints.length == 3
                && (list = DrawUtil.getWorldPositions(pixelPoints,viewCRS)).size() == 3)
            {
                //Create the result from the 3 points
                OPoint3D firstTriangle = list.get(0);
                OPoint3D center2DCircle = DrawUtil.getCircleCenterXY(firstTriangle,list.get(1),
                    list.get(2));
                // The radius is the horizontal (XY) distance from the first point to the center,
                // so height differences between the clicked points do not change it. For example,
                // a first point at (0,0) and a center at (3,4) give a radius of 5.
                double radius2DCircle = firstTriangle.getDistance2D(center2DCircle);
                // crs is the only flag hasResults reads. Once it is set, every later call takes
                // the finished-result path. So center, measureObject and radiusLine must all be
                // assigned in this same block before anything else reads them.
                crs = MeasureManager.INTERN_CRS;
                center = CRSTransform.transformPoint(center2DCircle,viewCRS, crs);
                
                // The circle is built in the view CRS at the center's height and only then
                // converted to the internal CRS. Center, area and radius line all end up in crs,
                // which later code assumes when it converts back per view.
                SpatialArea area = DrawUtil.createCircleAreaHorizontal(center2DCircle,
                    radius2DCircle, center2DCircle.getZ());
                measureObject = MeasureObjectUtil.getMeasureObjectAreaFromSpatialArea(area,
                    viewCRS, crs);

                radiusLine = DrawUtil.getRadiusLine(area).transformCRS(viewCRS, crs);
                
                manager.focusAllViews(measureObject.getCRSCoordinateForFocusViews(manager));

                // Labels must be filled before the refresh, because the redraw reads the "areaXYZ"
                // label from the map.
                setLabels();
                manager.refresh(true);
            }
            //The measurement is spread over 2 viewers
            else if(!manager.isMeasureIn1Viewer())
            {
                //Draw the handle images for each viewer
                DrawGraphicsUtil.drawHandleImagesWhenMeasuresIn2Viewers(pixelPoints3D,pv,g,
                    rectangle,attributes.getHandler(),attributes.getHandlerComposite());
            }
            else //All points are put in one viewer
            {
                list = DrawUtil.getWorldPositions(pixelPoints,viewCRS);
                
                //We have the first point of the segment
                if(list.size() == 1)
                {
                    //First point that is put without a draw shape
                    OPoint3D first = list.get(0);

                    if(cursorPoint != null)
                    {
                        //Draw a small line
                        OPoint3D two = cursorPoint.copy(true);
                        // The height is set on the copy, not on cursorPoint. The rubber-band line
                        // stays level with the first point and the caller's cursor is not changed.
                        two.setZ(first.getZ());
                        SpatialLine line = DrawUtil.createSpatialLineFromPointPair(first,two);
                        DrawGraphicsUtil.drawSpatialLine(line, pv, g,
                            attributes.getOutlineAreaColor(),
                            attributes.getLineComposite(),attributes.getOutlineAreaStroke());
                    }
                    DrawGraphicsUtil.drawSpatialPoint(first, pv, g,
                        attributes.getHandler(),attributes.getHandlerComposite());
                }
                else if(list.size() == 2) //2 points are there
                {
                    SpatialObject object;
                    SpatialArea area;
                    OPoint3D first = list.get(0);
                    OPoint3D second = list.get(1);

                    if(cursorPoint != null)
                    {
                        //Draw a circle
                        OPoint3D center2DCircle = DrawUtil.getCircleCenterXY(first,second, cursorPoint);

                        double radius2DCircle = first.getDistance2D(center2DCircle);
                        area = DrawUtil.createCircleAreaHorizontal(center2DCircle,
                            radius2DCircle,center2DCircle.getZ());

                        DrawGraphicsUtil.drawSpatialArea(area, pv,
                            g, attributes.getFillAreaColor(),attributes.getFillComposite(),
                            attributes.getOutlineAreaColor(),attributes.getLineComposite(),
                            attributes.getOutlineAreaStroke());

                        //Draw the radius when requested
                        if(attributes.showCircleRadius())
                        {
                            // This local radiusLine hides the field. It is only a preview in the
                            // view CRS, and the stored result is not touched while the third point
                            // is still being placed.
                            SpatialLine radiusLine = DrawUtil.getRadiusLine(area);
                            DrawGraphicsUtil.drawSpatialLine(radiusLine, pv,g,attributes.getOutlineAreaColor(),
                                attributes.getLineComposite(),attributes.getOutlineAreaStroke());
                        }
                        //Draw the center
                        DrawGraphicsUtil.drawSpatialPoint(center2DCircle, pv, g,
                            attributes.getHandler(),attributes.getHandlerComposite());
                    }
                    else //No cursor point
                    {
                        //Put both points at the same height
                        second.setZ(first.getZ());
                        object = DrawUtil.createSpatialLineFromPointPair(first,second);
                        DrawGraphicsUtil.drawSpatialLine((SpatialLine)object, pv, g,
                            attributes.getOutlineAreaColor(),
                            attributes.getLineComposite(),attributes.getOutlineAreaStroke());
                        DrawGraphicsUtil.drawSpatialPoints((SpatialLine)object, pv, g,
                            attributes.getHandler(),attributes.getHandlerComposite());
                    }
                }
            }
        }
    }

    /**
     * Gets the CRS of the result
     * @return the crs
     */
    @Override
    public String getCRS()
    {
        return crs;
    }

    /**
     * Test if the measurement can be stopped
     * @return True if the measurement can be stopped
     */
    @Override
    public boolean canStopMeasurement()
    {
        // The measurement cannot be ended early. It completes through the 3-point path in
        // drawMeasurement.
        return false;
    }
    
    /**
     * Test if the measure can be done on a 2D map
     * @return True if the measure can be done on a 2D map
     */
    @Override
    public boolean isMeasureOnMap2DPossible()
    {
        return false;
    }
        
    /**
     * Defines the actions that are used in the 2D map to create the measurement
     * @param mActions - the actions
     */
    @Override
    public void getMeasureMap2Actions(Measure2DActions mActions)
    {
    }
    
    /**
     * Draw the measurement on the 2D map
     * @param g2D - the graphics
     * @param screenPoints - the points on the screen
     * @param definition - the view definition
     * @param at - the affine transform that converts the coordinate in to the screen points
     * @param cursorPoint the point of the cursor
     * @param attributes the attributes that have to used when drawing
     */
    @Override
    public void drawOnMap2D(Graphics2D g2D, PointMeasurement[] screenPoints,ViewDefinition definition,
        AffineTransform at,OPoint3D cursorPoint,GraphicAttributes attributes)
    {
        if(hasResults())
        {
            //This for drawing
            SpatialObject object = measureObject.transformTo(definition.getCRS()).getObject();

            //Draw the area of the circle
            DrawGraphicsUtil.drawSpatialAreaOnMap2D(object, at,
                g2D, attributes.getFillAreaColor(),attributes.getFillComposite(),
                attributes.getOutlineAreaColor(),attributes.getLineComposite(),attributes.getOutlineAreaStroke());

            //Draw the radius when requested
            if(attributes.showCircleRadius())
            {
                SpatialObject obj2 = radiusLine.transformCRS(crs, definition.getCRS());
                DrawGraphicsUtil.drawSpatialLineOnMap2D(obj2, at,g2D,attributes.getOutlineAreaColor(),
                    attributes.getLineComposite(),attributes.getOutlineAreaStroke());
            }

            OPoint3D pointCenter = CRSTransform.transformPoint(center, crs, definition.getCRS());
            //Draw the center
            DrawGraphicsUtil.drawSpatialCoordinateOnMap2D(pointCenter.getCoordinate(),
                at, g2D,attributes.getHandler(),attributes.getHandlerComposite());
        }
        else //Draw the new measurement
        {
            ArrayList<OPoint3D> list = null;
            
            // This method never creates the result; only drawMeasurement turns 3 points into a
            // circle. With 3 or more points and no result, neither branch below draws anything.
            list = DrawUtil.getWorldPositions(screenPoints,definition.getCRS());
            
            //We have the first point of the segment
            if(list.size() == 1)
            {
                //First point that is put without a draw shape
                OPoint3D first = list.get(0);
                
                if(cursorPoint != null)
                {
                    OPoint3D two = cursorPoint.copy(true);
                    // The preview line is levelled to the first point's height and set on a copy
                    // of the cursor, as in the 3D view.
                    two.setZ(first.getZ());
                    SpatialLine line = DrawUtil.createSpatialLineFromPointPair(first,two);
                    DrawGraphicsUtil.drawSpatialLineOnMap2D(line, at, g2D,
                        attributes.getOutlineAreaColor(),
                        attributes.getLineComposite(),attributes.getOutlineAreaStroke());
                }
                DrawGraphicsUtil.drawSpatialPointOnMap2D(first,
                    at, g2D,attributes.getHandler(),attributes.getHandlerComposite());
            }
            else if(list.size() == 2) //2 points are there
            {
                OPoint3D first = list.get(0);
                OPoint3D second = list.get(1);
                if(cursorPoint != null)
                {
                    //Draw circle
                    OPoint3D center2DCircle = DrawUtil.getCircleCenterXY(first,second, cursorPoint);
                    double radius2DCircle = first.getDistance2D(center2DCircle);
                    SpatialArea area = DrawUtil.createCircleAreaHorizontal(center2DCircle,
                        radius2DCircle, center2DCircle.getZ());
                    
                    DrawGraphicsUtil.drawSpatialAreaOnMap2D(area,
                        at, g2D, attributes.getFillAreaColor(),attributes.getFillComposite(),
                        attributes.getOutlineAreaColor(),attributes.getLineComposite(),
                        attributes.getOutlineAreaStroke());
                    
                    //Draw the radius when requested
                    if(attributes.showCircleRadius())
                    {
                        SpatialLine radiusLine = DrawUtil.getRadiusLine(area);
                        DrawGraphicsUtil.drawSpatialLineOnMap2D(radiusLine, at,g2D,attributes.getOutlineAreaColor(),
                            attributes.getLineComposite(),attributes.getOutlineAreaStroke());
                    }
                    //Draw the center
                    DrawGraphicsUtil.drawSpatialPointOnMap2D(center2DCircle,
                        at, g2D, attributes.getHandler(),attributes.getHandlerComposite());
                }
                else //Draw a horizontal line
                {
                    // Without a cursor, the second point is levelled to the first so the line is
                    // horizontal.
                    second.setZ(first.getZ());
                    
                    SpatialLine line = DrawUtil.createSpatialLineFromPointPair(first,second);
                    DrawGraphicsUtil.drawSpatialLineOnMap2D(line,
                        at, g2D,attributes.getOutlineAreaColor(),
                        attributes.getLineComposite(),attributes.getOutlineAreaStroke());
                    DrawGraphicsUtil.drawSpatialObjectOnMap2D(line, at,
                        g2D,attributes.getHandler(),attributes.getHandlerComposite());
                }
            }
        }
    }

    /**
     * Gets the objects of the measurement that have to be handled
     * @return the handled measure objects
     */
    @Override
    public MeasureObject[] getMeasureObjects()
    {
        return null;
    }
    
    /**
     * Gets the spatial object of the measurement
     * @param crs - the crs of the spatial object
     * @return the spatial object of the measurement
     */
    @Override
    public MeasureObject getSpatialObject(String crs)
    {
        if(hasResults())
        {
            // The area is returned in the requested CRS. Without a result the answer is null.
            return MeasureObjectUtil.getMeasureObjectAreaFromMeasureObjectArea(measureObject, crs);
        }
        return null;
    }
    
    /**
     * Gets the second spatial object of the measurement (if exists)
     * @param index - the index, the number of the spatial object that we seek
     * @param crs - the crs of the spatial object
     * @return the spatial object of the measurement
     */
    @Override
    public MeasureObject getSpatialObject2(int index,String crs)
    {
        return null;
    }    
    
    /**
     * Gets the active spatial objects of the measurement (if exists)
     * @param index - the number of the spatial object that we seek
     * @param crs - the crs of the spatial object
     * @return the spatial objects of the measurement
     */
    @Override
    public ArrayList<MeasureObject> getSpatialObjects(int index,String crs)
    {
        if(hasResults())
        {
            // Without a result this returns null, not an empty list.
            return MeasureObjectUtil.getListMeasureObjectAreasFromMeasureObjectArea(measureObject, crs);
        }
        return null;
    }

    /**
     * Gets the detected features of the measurement
     * @return the detected features
     */
    @Override
    public ArrayList<MeasureObject> getDetectedFeatures()
    {
        return null;
    }
    
    /**
     * Test if the measurement is complete when it is done in 2 viewers
     * @param points - the measured points
     * @return true if enough points are measured
     */
    @Override
    public boolean checkWhenMeasureIn2Viewers(List<ViewerMeasurement> points)
    {
        //3 points enough
        if(points.size() >= 3)
        {
            // Three or more points complete the measurement; extra points do not block it.
            return true;
        }
        return false;
    }
    
    /**
     * Test if the measure handle can be changed
     * @param viewer - the viewer that is browsed with the mouse
     * @param pixel3DPoints - the 3D points
     * @param ev - the mouse event
     * @return True if the measure handle can be changed
     */
    @Override
    public boolean canReplaceMeasureHandle(ViewerComponent viewer,ViewerMeasurement[] pixel3DPoints,MouseEvent ev)
    {
        // The index is reset before any test, so a handle found on an earlier hover is not reused
        // when nothing is hit now.
        handleIndex = -1;
        
        if(!hasResults())
        {
            return false;
        }
        //We focus a point
        String viewCRS = viewer.getMapViewer().getViewCRS();

        //This for drawing
        OPoint3D pointCenter = CRSTransform.transformPoint(center, crs, viewCRS);
        
        // The center is tested before the circle outline. When the cursor is near both, the center
        // wins and the drag moves the circle rather than resizing it.
        handleIndex = DrawUtil.hasMeasureHandlePoint(pointCenter,viewer,ev,100);
        if(handleIndex != -1)
        {
            return true;
        }
        
        SpatialObject object = measureObject.transformTo(viewCRS).getObject();
        
        //A handle on the circle
        handleIndex = DrawUtil.hasMeasureHandleWhenCircle(object,viewer, ev);
        if(handleIndex != -1)
        {
            return true;
        }
        
        return false;
    }
    
    /**
     * Changes the measure handle with the mouse is moved
     * @param viewer - the viewer that is browsed with the mouse
     * @param pixel3DPoints - the 3D points
     * @param ev - the mouse event
     */
    @Override
    public void replaceMeasureHandle(ViewerComponent viewer,ViewerMeasurement[] pixel3DPoints,MouseEvent ev)
    {
        if(!hasResults())
        {
            return;
        }
        // With no valid world position under the cursor, the edit is skipped and the stored circle
        // stays as it was.
        OPoint3D cursorPoint = DrawUtil.getCurrentCursorPosition(viewer, ev.getX(), ev.getY());

        if(cursorPoint == null)
        {
            //The cursor point is not valid
            return;
        }

        String viewCRS = viewer.getMapViewer().getViewCRS();

        // The value set by canReplaceMeasureHandle decides the edit. 100 moves the whole circle to
        // the cursor and keeps the radius. Any other index keeps the center and sets the radius to
        // the cursor's horizontal distance from it.
        if(handleIndex == 100)
        {
            OPoint3D pointCenter = CRSTransform.transformPoint(center, crs, viewCRS);
            
            SpatialObject object = measureObject.transformTo(viewCRS).getObject();

            //Recreate the measurement with a new point
            cursorPoint = cursorPoint.copy(true);

            SpatialLine line = radiusLine.transformCRS(crs, viewCRS);

            //Keep the radius, move the center to the cursor
            OPoint3D startPoint = OPoint3D.fromCoordinate(line.getPath().getPart(0).getStartCoordinate(),
                true);
            OPoint3D endPoint = OPoint3D.fromCoordinate(line.getPath().getPart(0).getEndCoordinate(),
                true);

            double radius2DCircle = startPoint.getDistance2D(endPoint);
            SpatialArea area = DrawUtil.createCircleAreaHorizontal(cursorPoint,
                radius2DCircle, endPoint.getZ());

            SpatialLine newRadiusLine = DrawUtil.getRadiusLine(area);
            cursorPoint.setZ(endPoint.getZ());
            // The stored center is the cursor at the circle's height, converted to the internal CRS. measureObject and
            // radiusLine are converted the same way, so all three stay in crs.
            center = CRSTransform.transformPoint(cursorPoint, viewCRS, crs);
            measureObject = MeasureObjectUtil.getMeasureObjectAreaFromSpatialArea(area,
                viewCRS, crs);
            radiusLine = newRadiusLine.transformCRS(viewCRS, crs);
        }
        else
        {
            OPoint3D pointCenter = CRSTransform.transformPoint(center, crs, viewCRS);
            
            SpatialObject object = measureObject.transformTo(viewCRS).getObject();

            //Keep the center, but change the radius
            cursorPoint = cursorPoint.copy(true);

            // The radius is the horizontal distance from the kept center to the cursor. The
            // cursor's Z sets the circle's height, so dragging can also lift or lower the circle.
            double radius2DCircle = pointCenter.getDistance2D(cursorPoint);
            SpatialArea area = DrawUtil.createCircleAreaHorizontal(pointCenter,
                radius2DCircle, cursorPoint.getZ());
            // This local radiusLine hides the field of the same name. It holds the new line in the
            // view CRS, and the field is set from it through this.radiusLine below. Dropping the
            // "this." there would leave the stored radius unchanged.
            SpatialLine radiusLine = DrawUtil.getRadiusLine(area);
            center = CRSTransform.transformPoint(pointCenter, viewCRS, crs);
            measureObject = MeasureObjectUtil.getMeasureObjectAreaFromSpatialArea(area,
                viewCRS, crs);
            
            this.radiusLine = radiusLine.transformCRS(viewCRS, crs);
        }
        // Any edit marks the result as unsaved, and the labels are recomputed from the new circle.
        saved = false;

        setLabels();
    }
    
    /**
     * Test if the measure handle can be removed
     * @param viewer - the viewer that is browsed with the mouse
     * @param ev - the mouse event
     * @return True if the measure handle can be removed
     */
    @Override
    public boolean canRemoveMeasureHandle(ViewerComponent viewer,MouseEvent ev)
    {
        return false;
    }
    
    /**
     * Removes the measure handle 
     * @param viewer - the viewer that is browsed with the mouse
     * @param ev - the mouse event
     */
    @Override
    public void removeMeasureHandle(ViewerComponent viewer,MouseEvent ev)
    {
        
    }
    
    /**
     * Test if the measure can be stopped when the users double clicks the 
     * views
     * @param transactionPoints - all points that are part of the transaction
     * @return True if the measure can be stopped 
     */
    @Override
    public boolean canStopMeasurementAfterDoubleClick(List<PointMeasurement> transactionPoints)
    {
        // A double click does not end the measurement either.
        return false;
    }
    
    /**
     * Test if a point is above a line segment
     * @param viewer
     * @param pixel3DPoints
     * @param ev
     * @return True if the mouse click is above a line that can be splitted
     */
    @Override
    public boolean aboveLineSegment(ViewerComponent viewer,ViewerMeasurement[] pixel3DPoints,MouseEvent ev)
    {
        return false;
    }
    
    /**
     * Add a point when the user clicks above a line segment
     * @param win
     * @return True if a point has been added
     */
    @Override
    public boolean addPointWhenAboveLineSegment(MapViewer win,ViewerMeasurement[] pixel3DPoints,MouseEvent ev)
    {
        return false;
    }

    /**
     * Sets that the result has been saved
     */
    @Override
    public void setSaved()
    {
        saved = true;
    }

    /**
     * Sets that the results has to be saved again
     */
    @Override
    public void clearSaved()
    {
        saved = false;
    }

    /**
     * True if the measurement results have been saved
     * @return True if the measurement results have been saved
     */
    @Override
    public boolean isSaved()
    {
        return saved;
    }
    
    /**
     * Sets a new spatial object (and clears other objects)
     * @param newCRS - the new crs
     * @param newSO - the new object
     */
    @Override
    public void setNewSpatialObject(String newCRS,SpatialObject newSO)
    {
    }
    
    /*
     * Change the display of the measure when the measure options are changed
     */
    @Override
    public void changedMeasureOptions()
    {
    }
    
    /**
      * Gets the 3D display box of the drawn object
      * @param crs the crs of the 3D box
      * @return the 3D display box
      */
    @Override
    public SpatialBox getDisplayBox(String crs)
    {
        return null;
    }
    
    /**
     * Sets the 3D display box of the drawn object
     * @param box the 3D box
     */
    @Override
    public void setDisplayBox(SpatialBox box)
    {
    }
    
    /**
     * Creates a point cloud filter with the 3D bounds of the measured object
     */
    @Override
    public void createPointCloudSelection()
    {
    }
    
    /**
     * Gets handles that move an object over the ground
     * @param crs - the current used CRS
     * @return the list with the handles or null if no handles
     */
    @Override
    public DisplayHotspotList getDisplayHandles(String crs)
    {
        return null;
    }
    
    /**
     * Gets the points in pixels that are used to draw or move the measure object
     * @return the in handled pixel points
     */
    @Override
    public ArrayList<OPoint3D> getPixelPoints()
    {
        return null;
    }
    
    /**
     * Gets the formula value of the measure result
     * @param id - the id of the item that is calculated
     * @return the formula value (can be null)
     */
    @Override
    public Double getAttributeFormula(int id,String canvasCRS,MapViewer viewer)
    {
        Double newValue = null;

        if(!hasResults())
        {
            return null;
        }
        // Ids 31 and 72 both return the radius, computed the same way. Ids not listed here return
        // null, as does any id when there is no result.
        if (id == 31)
        {
            //Radius of the circle
            double length = DrawUtil.calculateDistance(crs,radiusLine);
            newValue = length;
        }
        else if (id == MeasureAttributeFunction.LENGTH_XYZ)
        {
            //Length of the circle
            double[] distanceXYZ = MeasureObjectUtil.calculateLengths(measureObject,MeasureManager.INTERN_CRS);
            // This is index 0 of the length array, the same value setLabels shows as "lengthXYZ".
            newValue = distanceXYZ[0];
        }
        else if (id == MeasureAttributeFunction.AREA_XYZ)
        {
            //Area of the circle
            double[] area = MeasureObjectUtil.calculateAreas(measureObject,MeasureManager.INTERN_CRS);
            // This is index 0 of the area array, the same value setLabels shows as "areaXYZ".
            newValue = area[0];
        }
        else if (id == MeasureAttributeFunction.LREF_LENGTH)
        {
            // The linear reference and center Z range values come from the manager, not from this
            // circle.
            newValue = manager.getLinearReferenceAttributeFormulaLength();
        }
        else if (id == MeasureAttributeFunction.RADIUS_CIRCLE)
        {
            //Radius of the circle
            newValue = new Double(DrawUtil.calculateDistance(crs,radiusLine));
        }
        else if (id == MeasureAttributeFunction.CENTER_POINT_X)
        {
            // The center is converted from crs to the canvas CRS for each of X, Y and Z.
            newValue = new Double(DisplayCRSUtil.getPointX(crs, center, canvasCRS));
        }
        else if (id == MeasureAttributeFunction.CENTER_POINT_Y)
        {
            newValue = new Double(DisplayCRSUtil.getPointY(crs, center, canvasCRS));
        }
        else if (id == MeasureAttributeFunction.CENTER_POINT_Z)
        {
            newValue = new Double(DisplayCRSUtil.getPointZ(crs, center, canvasCRS));
        }
        else if (id == MeasureAttributeFunction.LREF_DISTANCE_XYZ)
        {
            newValue = manager.getLinearReferenceAttributeFormulaDistanceXYZ();
        }
        else if (id == MeasureAttributeFunction.LREF_DISTANCE_XY)
        {
            newValue = manager.getLinearReferenceAttributeFormulaDistanceXY();
        }
        else if (id == MeasureAttributeFunction.LREF_DISTANCE_Z)
        {            
            newValue = manager.getLinearReferenceAttributeFormulaDistanceZ();
        }
        else if (id == MeasureAttributeFunction.LREF_TIMESTAMP)
        {
            newValue = manager.getLinearReferenceAttributeFormulaTimestamp();
        }
        else if (id == MeasureAttributeFunction.CENTER_Z_RANGE)
        {
            newValue = manager.getCenterZRangeAttributeFormula();
        }
        else if (id == MeasureAttributeFunction.CENTER_Z_MIN)
        {
            newValue = manager.getCenterZMinAttributeFormula();
        }
        else if (id == MeasureAttributeFunction.CENTER_Z_MAX)
        {
            newValue = manager.getCenterZMaxAttributeFormula();
        }
        //All other ids are not relevant for this measurement
        return newValue;
    }
    
    /**
     * Gets the formula value of the measure result (int value)
     * @param id - the id of the item that is calculated
     * @return the formula value (can be null)
     */
    @Override
    public Integer getAttributeFormulaInt(int id)
    {
        Integer newValue = null;
               
        // No integer values exist for this measurement, so null is returned with or without a
        // result.
        if(!hasResults())
        {
            return null;
        }
        
        //No int values are supported
        return newValue;
    }
    
    /********************************Static Object Members******************************/
    
    /**
     * Gets the attribute definitions of the formula values of the measure result
     * @return the relevant formulas or null if there are no formulas
     */
    public static ArrayList<Integer> getMeasureAttributeFunctions()
    {
        return null;
    }
}
