package com.torvibex.orbitx.publisher.mapobject;

import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.system.Transform;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.CRSSpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbitx.publisher.publics.M3DMeasureManager;
import com.torvibex.orbitx.publisher.publics.SDKColor;
import com.torvibex.orbitx.publisher.publics.SDKCoordinate;
import com.torvibex.orbitx.publisher.publics.SDKUtil;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureManager;
import com.torvibex.orbitx.uif.viewer.measure2.PointMeasurement;
import com.torvibex.orbitx.uif.viewer.measure2.draw.DrawBoxUtil;
import com.torvibex.orbitx.uif.viewer.measure2.graphics.GraphicAttributes;
import com.torvibex.orbitx.uif.viewer.measure2.model.MeasureObject;
import com.torvibex.orbitx.uif.viewer.measure2.model.SpatialBoxObject;

import java.util.ArrayList;
import java.util.List;

import dalratra.mapping3d.sdk.viewer.Color;
import dalratra.mapping3d.sdk.viewer.MapObject;

/**
 * Class to generate map-objects from measurement functions
 */
public class MeasureGenerator {

    /**
     * Transform a SPATH from source to target CRS
     * @param sourceCRS
     * @param targetCRS
     * @param sourcePath
     * @return targetPath, or null if the transform is not possible
     */
    private static SPath transformPath(String sourceCRS, String targetCRS, SPath sourcePath) {
        //create result
        SPath targetPath = sourcePath.copy(true);
        //copy if orig==target
        if (sourceCRS.equals(targetCRS))
            return targetPath;
        //check if can transform
        if (Transform.canTransform(sourceCRS, targetCRS)) {
            //transform
            targetPath.transform(new CRSTransform(sourceCRS, targetCRS), false);
        } else {
            // The copy made at the start leaves the source path unchanged, even when the CRSs are
            // equal. With no transform available, null is returned instead of an untransformed
            // copy.
            targetPath = null;
        }
        return targetPath;
    }
    
    /**
     * Get the measure objects to add them to the map.
     * Returns an empty list when there is no manager or no measure object.
     * @param managerSdk The SDK-variant of the measure-manager.
     * @return The map objects.
     */
    public static ArrayList<MapObject> getMeasureMapObjects(M3DMeasureManager managerSdk, 
                                                            String targetCRS) {
        //create list
        ArrayList<MapObject> mapObjects = new ArrayList<>();
        //get manager
        if(managerSdk != null) {
            MeasureManager manager = managerSdk.getManager();
            addMeasureMapObjects(manager, mapObjects, targetCRS);
        }
        //return result
        return mapObjects;
    }
    
    /**
     * Adds nothing when the manager has no measure object, not even the position point. Otherwise
     * it adds at most a position point and one path object.
     */
    private static void addMeasureMapObjects(MeasureManager manager, 
                                             List<MapObject> mapObjects, 
                                             String targetCRS) {
        //get the shared graphic-attributes
        GraphicAttributes ga = manager.getMeasureGraphicAttributes().getGraphicAttributes();        
        //line-color
        Color lineColor = SDKColor.unwrap(SDKUtil.createSDKColorFromColorAndTransparency(ga.getLineColor(), ga.getLineTransparency()));
        float lineWidth = ga.getLineStroke();
        //outline color
        Color outlineColor = SDKColor.unwrap(SDKUtil.createSDKColorFromColorAndTransparency(ga.getOutlineAreaColor(), ga.getLineTransparency()));
        // The outline color above takes the line transparency; only the fill uses its own.
        float outlineWidth = ga.getOutlineAreaStroke();
        //area color
        Color fillColor = SDKColor.unwrap(SDKUtil.createSDKColorFromColorAndTransparency(ga.getFillAreaColor(), ga.getFillTransparency()));
            
            
        //get measurements
        PointMeasurement[] measurements = manager.getPointMeasurements();
        //get function measure-object
        MeasureObject functionMeasureObject = manager.getMeasureObject();
        //check measure-object
        if(functionMeasureObject == null) return;
        //get the function SpatialObject
        CRSSpatialObject functionCRSSpatialObject = functionMeasureObject.getCRSSpatialObject();
        // Source CRS for transformPath; the box replacement below uses it as well.
        String functionCRS = functionCRSSpatialObject.getCRS();
        SpatialObject functionSpatialObject = functionCRSSpatialObject.getObject();

        //determine the function measure-type
        int functionType = manager.getMeasureType();
        //check if (bounding)box-mode, and replace SpatialObject
        boolean isFunctionBox = manager.isMeasureFunctionBox();
        // Box mode replaces type and geometry only when a box object can be derived; otherwise the
        // original type and object are kept.
        if(isFunctionBox) {
            SpatialBoxObject spatialBoxObject = DrawBoxUtil.getSpatialBoxObject(functionCRS, functionSpatialObject);
            if(spatialBoxObject != null) {
                // Type 5 sends the box to the line branch of the function drawing below.
                functionType = 5;
                functionSpatialObject = spatialBoxObject.getSpatialObjectWithSpatialType2(
                                            5, functionCRS);
            }
        }

        //check if position
        if(functionType == 1) {
            //get position
            MeasureObject posMeasureObject = manager.getMeasurePosition();
            //check
            if(posMeasureObject != null) {
                //get the point
                CRSCoordinate posCoor = posMeasureObject.getCRSCoordinate();
                //create point
                MapObject pointMapObject = new MapObject();
                //transform
                CRSCoordinate pointCoor = posCoor.copy();
                // With no target CRS the point keeps the measurement's CRS. posCoor itself is
                // never changed, since only the copy is transformed.
                if(targetCRS != null) pointCoor = pointCoor.transformTo(targetCRS);
                pointMapObject.spatialPoint = SDKCoordinate.unwrap(SDKUtil.createSDKCoordinateFromCRSCoordinate(pointCoor));
                pointMapObject.color = lineColor;
                pointMapObject.fillColor = lineColor;
                pointMapObject.symbolName = "circle_filled";
                pointMapObject.symbolSize = 10.0;
                mapObjects.add(pointMapObject);
            }
        }

        //check if no function
        if(functionSpatialObject == null) {
            //check if want to draw-length/area
            if((measurements != null) && (measurements.length > 0)) {
                //get the points in layer crs
                OPoint3D measurePos = OPoint3D.create();
                // The same two instances are refilled for every measurement, so each position is
                // copied before it is stored.
                OPoint3D measureNormal = OPoint3D.create();
                ArrayList<OPoint3D> posList = new ArrayList<>();
                for(PointMeasurement measurement : measurements) {
                    //get in layer-crs; a measurement whose position cannot be resolved is skipped
                    // Without the copy every entry would be the same point, holding the last
                    // measurement's position.
                    if(measurement.getPosition(targetCRS, measurePos, measureNormal)) posList.add(measurePos.copy(false));
                }

                //add the path if points are found
                if(posList.size() > 0) {
                    //create path-object
                    MapObject lineMapObject = new MapObject();
                    //an area or a line?
                    if((functionType != 5) &&
                        (functionType != 7)) {
                        //area
                        lineMapObject.spatialArea = SDKUtil.createSDKPathFromPoints(posList, targetCRS);
                        // Types other than 5 and 7 become an area, and 5 and 7 take the line
                        // branch below. Both use the line color and width.
                        lineMapObject.color = lineColor;
                        lineMapObject.lineWidth = lineWidth;
                    } else {
                        //line
                        lineMapObject.spatialLine = SDKUtil.createSDKPathFromPoints(posList, targetCRS);
                        lineMapObject.color = lineColor;
                        lineMapObject.lineWidth = lineWidth;
                    }
                    //add object
                    mapObjects.add(lineMapObject);
                }
            }
        } else {
            //check if want to draw-function (sel-function)
            if((functionType == 5) ||
               (functionType == 6)) {
                //create path-object
                MapObject lineMapObject = new MapObject();
                //replace component of geom
                if(functionType == 5) {
                    //create line
                    SPath linePath = transformPath(functionCRS, targetCRS, functionSpatialObject.getPath());
                    // Only types 5 (line) and 6 (area) draw the function object; any other type
                    // adds nothing in this branch.
                    lineMapObject.spatialLine = SDKUtil.createSDKPathFromSPath(targetCRS, linePath, false);
                    lineMapObject.color = lineColor;
                    lineMapObject.lineWidth = lineWidth;
                } else if(functionType == 6) {
                    //create area
                    SPath areaPath = transformPath(functionCRS, targetCRS, functionSpatialObject.getPath());
                    lineMapObject.spatialArea = SDKUtil.createSDKPathFromSPath(targetCRS, areaPath, false);  
                    // This area gets the outline color, outline width and a fill color. The area
                    // built from measured points uses the line color and has no fill.
                    lineMapObject.color = outlineColor;
                    lineMapObject.fillColor = fillColor;
                    lineMapObject.lineWidth = outlineWidth;
                }
                //add object
                mapObjects.add(lineMapObject);
            }
        }
    }

}
