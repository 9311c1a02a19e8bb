/*
 * Exports models to a GPX 1.0 XML file. The public write method looks up the models named
 * Waypoints, Routes and Tracks and hands each of their objects to a writer that appends wpt, rte
 * or trk elements under the gpx root. Each writer reprojects every coordinate to SRS 4326 through
 * transformCoordinate and adds named child elements through writeAttributes. Options come from an
 * ini file beside the target. The document is first written to a .part file, which then replaces
 * the target.
 */
package com.torvibex.orbitx.driver.gpx;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.system.Transform;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.tool.Files;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.XMLDocuments;
import com.torvibex.tool.resource.Resources;

import java.io.File;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

final class Write{
    
    /**
     * Writes each non-empty attribute of the object's first attribute set as a child element named
     * after that attribute. The set definition used is the one named Attributes, or else the
     * model's first one. With no definition, or when the object has no set, nothing is written. A
     * non-zero index adds a suffix to the name value so that split routes stay distinct: index 1
     * turns Trail into Trail.2.
     */
    private static void writeAttributes(
        Model sourceModel,
        SpatialInformationObject sourceObject,
        Element targetElement, int index) throws Exception{

        //Get the required attribute set
        ModelDefinition modelDefinition = sourceModel.getDefinition();
        AttributeSetDefinition attsDef = modelDefinition.findAttributeSet("Attributes");
        if(attsDef==null && modelDefinition.getAttributeSetCount()>0) attsDef = modelDefinition.getAttributeSet(0);
        if(attsDef==null) return;

        //Get the first attribute set
        AttributeSet[] atsArray = sourceObject.getAttributeSets(null,modelDefinition,attsDef);
        if(atsArray.length==0) return;
        AttributeSet ats = atsArray[0];
        
        //Put the simple attributes
        for(int attsIndex=0;attsIndex<attsDef.size();attsIndex++){
            String name = ats.getStringAt(sourceObject,attsDef,attsDef.get(attsIndex),attsIndex,"");
            if(name.length()>0){
                if(index>0 && attsDef.get(attsIndex).getName().equalsIgnoreCase("name")) name = name + "." + (index + 1);
                XMLDocuments.appendElement(targetElement,attsDef.get(attsIndex).getName(),""+name);
            }
        }
        
    }
    
    /**
     * Reprojects one coordinate from the given system into SRS 4326, filling a fresh zeroed 3D
     * coordinate. The callers write its X as lon and its Y as lat.
     */
    private static Coord3dDouble transformCoordinate(
        String sourceSRS,
        Coordinate sourceCoordinate) throws Exception{
        
        Coord3dDouble targetCoordinate;
        
        //Reproject the coordinate
        targetCoordinate = new Coord3dDouble(0.0,0.0,0.0);
        Transform.transform(sourceSRS,sourceCoordinate,"4326",targetCoordinate);
        
        return targetCoordinate;
        
    }
    
    /**
     * Appends one wpt for a point object, using only its first coordinate; the cast requires the
     * Waypoints model to hold point geometries.
     */
    private static void writeWaypoint(
        String sourceSRS,
        Model sourceModel,
        SpatialInformationObject sourceObject,
        Element targetElement) throws Exception{

        //Add the waypoint element
        Element eWpt = XMLDocuments.appendElement(targetElement,"wpt",null);
        
        Coordinate sourceCoordinate = null;
        Coord3dDouble targetCoordinate = null;
        
        //Transpose the coordinate
        sourceCoordinate = ((SpatialPoint)sourceObject.getSpatialObject()).getCoordinate(0);
        targetCoordinate = transformCoordinate(sourceSRS,sourceCoordinate);
        eWpt.setAttribute("lon",""+targetCoordinate.getX());
        eWpt.setAttribute("lat",""+targetCoordinate.getY());
        // An elevation of exactly zero is treated as absent, so no ele element is written for it;
        // routes and tracks follow the same rule.
        if(targetCoordinate.getZ() != 0.0) XMLDocuments.appendElement(eWpt,"ele",""+targetCoordinate.getZ());
        
        //Put the simple attributes
        writeAttributes(sourceModel,sourceObject,eWpt,0);

    }
    
    /**
     * Writes only the first part of the object's path, split into rte elements of at most
     * MAX_POINTS_PER_ROUTE points each (default 1000000). Every sub-route repeats the object's
     * attributes.
     */
    private static void writeRoute(
        String sourceSRS,
        Model sourceModel,
        SpatialInformationObject sourceObject,
        Element targetElement,
        Properties options) throws Exception{
        
        int partIndex = 0;
        SPath sourcePath = null;
        SPart sourcePart = null;
        Coordinate[] coords = null;

        Element eRte = null;
        Element eRtept = null;
        Coordinate sourceCoordinate = null;
        Coord3dDouble targetCoordinate = null;
        int maxCoords = 0;
        int routesCount = 0;
        int routesIndex = 0;
        int basePoint = 0;
        int maxPoint = 0;
        
        //Get the maximum number of coordinates in one route
        maxCoords = Numbers.getInteger(options.getProperty("MAX_POINTS_PER_ROUTE"),1000000);
        
        //Get the first part of the route sequence
        sourcePath = sourceObject.getSpatialObject().getPath();
        sourcePart = sourcePath.getPart(partIndex);
        coords = sourcePart.listCoordinates();
        
        //Get the number of sub routes
        routesCount = ((coords.length - 2) / (maxCoords - 1)) + 1;
        
        // Consecutive sub-routes share their boundary point, so each sub-route after the first
        // starts maxCoords - 1 points later. With 10 points and a maximum of 4, routesCount = 8/3
        // + 1 = 3, covering points 0-3, 3-6 and 6-9. A single point gives -1/3 = 0 in integer
        // division, hence one route.
        for(routesIndex=0;routesIndex<routesCount;routesIndex++){
            
            //Add the route element
            eRte = XMLDocuments.appendElement(targetElement,"rte",null);
            
            //Put the simple attributes
            writeAttributes(sourceModel,sourceObject,eRte,routesIndex);

            //Get base and maximum indexes
            basePoint = routesIndex * (maxCoords - 1);
            // The min clamps the last sub-route to the end of the array, so it may hold fewer than
            // maxCoords points.
            maxPoint = Math.min(basePoint + maxCoords,coords.length);

            //Write the route elements
            for(int pointIndex=basePoint;pointIndex<maxPoint;pointIndex++){
                
                //Transpose the coordinate
                eRtept = XMLDocuments.appendElement(eRte,"rtept",null);
                sourceCoordinate = coords[pointIndex];
                targetCoordinate = transformCoordinate(sourceSRS,sourceCoordinate);
                eRtept.setAttribute("lon",""+targetCoordinate.getX());
                eRtept.setAttribute("lat",""+targetCoordinate.getY());
                if(targetCoordinate.getZ() != 0.0) XMLDocuments.appendElement(eRtept,"ele",""+targetCoordinate.getZ());
            
            }
            
        }

    }
    
    /**
     * Writes one trk per object, with one trkseg per path part holding every coordinate of that
     * part in order; unlike routes, tracks are never split.
     */
    private static void writeTrack(
        String sourceSRS,
        Model sourceModel,
        SpatialInformationObject sourceObject,
        Element targetElement) throws Exception{
        
        Element eTrk = null,eTrkseg = null;
        Coordinate sourceCoordinate = null;
        Coord3dDouble targetCoordinate = null;
        SPath sourcePath = null;
        SPart sourcePart = null;
        Coordinate[] coords = null;
        
        //Add the track element
        eTrk = XMLDocuments.appendElement(targetElement,"trk",null);
        
        //Put the simple attributes
        writeAttributes(sourceModel,sourceObject,eTrk,0);

        //Get the object source path
        sourcePath = sourceObject.getSpatialObject().getPath();
        
        for(int partIndex=0;partIndex<sourcePath.getPartCount();partIndex++){
            
            //Create a new sub-element
            eTrkseg = XMLDocuments.appendElement(eTrk,"trkseg",null);
            
            //Get the part
            sourcePart = sourcePath.getPart(partIndex);
            coords = sourcePart.listCoordinates();
        
            //Write the track elements
            for(int pointIndex=0;pointIndex<coords.length;pointIndex++){
                
                //Transpose the coordinate
                Element eTrkpt = XMLDocuments.appendElement(eTrkseg,"trkpt",null);
                sourceCoordinate = coords[pointIndex];
                targetCoordinate = transformCoordinate(sourceSRS,sourceCoordinate);
                eTrkpt.setAttribute("lon",""+targetCoordinate.getX());
                eTrkpt.setAttribute("lat",""+targetCoordinate.getY());
                if(targetCoordinate.getZ() != 0.0) XMLDocuments.appendElement(eTrkpt,"ele",""+targetCoordinate.getZ());
            
            }
            
        }

    }
    
    /**
     * Returns the first model whose definition has the given name, or null when none matches, in
     * which case the caller skips that feature type.
     */
    private static Model findModel(
        Model[] sourceModelArray,
        String name){
        
        for(int modelIndex=0;modelIndex<sourceModelArray.length;modelIndex++){
            if(sourceModelArray[modelIndex].getDefinition().hasName(name)) return sourceModelArray[modelIndex];
        }
        return null;
        
    }

    /**
     * The SRS given as targetSRS is passed to the writers as the system the source coordinates are
     * in; all output coordinates are in 4326.
     */
    public static void write(
        String targetPath,
        String targetSRS,
        Model[] sourceModelArray) throws Exception{
        
        Model waypointModel = null;
        Model routeModel = null;
        Model trackModel = null;

        File targetFile = null;
        // Output goes to this temporary path first, so the existing target stays in place until
        // the whole document has been written.
        String targetGPXPath = targetPath + ".part";
        
        //Open the options file to get the gateway parameters
        Properties gatewayProperties = Resources.getProperties(Files.replaceExtension(targetPath,"ini"));
        // Without an ini file, the empty options make writeRoute fall back to its default route
        // size.
        if(gatewayProperties==null) gatewayProperties = new Properties();
        
        //Create the XML document
        Document targetDocument = XMLDocuments.newDocument();
        Element targetElement = XMLDocuments.appendElement(targetDocument,"gpx",null);
        targetElement.setAttribute("creator","GeoSuite 4.1 - https://www.geosuite.example");
        targetElement.setAttribute("version","1.0");
        targetElement.setAttribute("xmlns:xsi","https://www.w3.org/2001/XMLSchema-instance");
        targetElement.setAttribute("xmlns","https://www.topografix.com/GPX/1/0");
        targetElement.setAttribute("xsi:schemaLocation","https://www.topografix.com/GPX/1/0 https://www.topografix.com/GPX/1/0/gpx.xsd");
        
        //Get the waypoints model if one exists
        waypointModel = findModel(sourceModelArray,"Waypoints");
        // Waypoints come first, then routes, then tracks, because the GPX 1.0 schema requires wpt,
        // rte and trk elements in this order under gpx.
        if(waypointModel!=null){
            for(int objectIndex=0;objectIndex<waypointModel.getObjectCount();objectIndex++){
                writeWaypoint(targetSRS,waypointModel,waypointModel.getObject(objectIndex),targetElement);
            }
        }
        
        //Get the routes model if one exists
        routeModel = findModel(sourceModelArray,"Routes");
        if(routeModel!=null){
            for(int objectIndex=0;objectIndex<routeModel.getObjectCount();objectIndex++){
                writeRoute(targetSRS,routeModel,routeModel.getObject(objectIndex),targetElement,gatewayProperties);
            }
        }
        
        //Get the tracks model if one exists
        trackModel = findModel(sourceModelArray,"Tracks");
        if(trackModel!=null){
            for(int objectIndex=0;objectIndex<trackModel.getObjectCount();objectIndex++){
                writeTrack(targetSRS,trackModel,trackModel.getObject(objectIndex),targetElement);
            }
        }

        //Write the XML document
        XMLDocuments.writeDocument(targetDocument,targetGPXPath,true);
        
        //Delete the initial target file if it exists
        targetFile = new File(targetPath);
        // The old target is removed before the rename. The result of delete is not checked, so a
        // file that could not be removed shows up only as the rename failure below.
        if(targetFile.exists()) targetFile.delete();
        
        //Replace the target file
        if(!new File(targetGPXPath).renameTo(targetFile)) throw new RuntimeException("Write : Failed to rename file '" + targetGPXPath + "' to '" + targetPath + "'");
        
    }

    private Write(){
        //prevent instantiation
    }
    
}
