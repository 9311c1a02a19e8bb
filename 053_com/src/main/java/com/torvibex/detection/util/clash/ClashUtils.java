/*
 * Reads a data set from disk and turns the spatial lines in its model 1 into ClashLine segments,
 * optionally reprojected into a requested coordinate system. When the model's default attribute
 * set has roll attributes, each object gives one segment from its path start to its path end,
 * carrying two roll values. Otherwise each pair of consecutive coordinates becomes a roll-less
 * segment. The Orbit client and data set are opened here and closed before returning, also when
 * reading fails.
 */
package com.torvibex.detection.util.clash;

import com.torvibex.detection.util.attributes.AttributeUtils;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;

public class ClashUtils {

    /**
     * Get all the lines of the path of the SpatialLine contained in a DataSet
     */
    public static ArrayList<ClashLine> getClashLines(String dataSetPath, String crs) {
        // Declared outside the try so the catch block can close whatever was opened before a
        // failure.
        I_OrbitClient client = null;
        I_DataSet dataSet = null;
        try {
            // check
            if(dataSetPath == null || !FileSystem.exists(dataSetPath)) {
                // A null or missing path gives null, while an existing data set with no usable
                // model gives an empty list, so callers can tell the two apart.
                return null;
            }

            // create list of lines
            ArrayList<ClashLine> lines = new ArrayList<ClashLine>();

            // open context
            client = OrbitClientFactory.create();
            // The client is opened before openDataSet is called on it.
            client.open();

            // open DataSet and Model
            if((dataSet = client.openDataSet(dataSetPath)) != null) {
                Model model;
                // Only the model at index 1 is read; a missing or empty model goes straight to
                // closing the data set and leaves the list empty.
                if((model = dataSet.getModel(1)) != null && model.getObjectCount() > 0) {
                    //
                    // get the coordinate system of the model
                    //
                    String modelCSR = dataSet.getDataSetDescription().getCRS();

                    //
                    // get the model definition and it's mandatory AttributeSet
                    //
                    ModelDefinition modelDefinition;
                    AttributeSetDefinition attsetDefinition;
                    modelDefinition = model.getDefinition();
                    // Whether the default attribute set has roll attributes selects between the
                    // two branches below, and it is also the set the roll values are read from.
                    attsetDefinition = modelDefinition.findAttributeSetId(AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID);

                    //
                    // read roll values
                    //
                    if(AttributeUtils.hasRollAttributes(attsetDefinition)) {
                        int objectCount;
                        objectCount = model.getObjectCount();

                        for(int i=0; i<objectCount; i++) {
                            SpatialInformationObject object;
                            SpatialLine spatial;
                            object = model.getObject(i);
                            // Every object is cast to SpatialLine; any other geometry throws, and
                            // the catch turns that into a null result.
                            spatial = (SpatialLine) object.getSpatialObject();

                            // get the path of the line
                            SPath sPath;
                            sPath = spatial.getPath();

                            // get the first and last coordinate of the line
                            OPoint3D point1, point2;
                            // Only the start of the first path part and the end of the last part
                            // are used, so intermediate vertices are dropped and each object
                            // becomes one straight segment.
                            point1 = OPoint3D.fromCoordinate(sPath.getFirstPart().getStartCoordinate(), true);
                            if(crs != null) {
                                // Points are reprojected from the model CRS to the requested one
                                // only when crs is given; otherwise they stay in model
                                // coordinates.
                                point1 = CRSTransform.transformPoint(point1, modelCSR, crs);
                            }
                            point2 = OPoint3D.fromCoordinate(sPath.getLastPart().getEndCoordinate(), true);
                            if(crs != null) {
                                point2 = CRSTransform.transformPoint(point2, modelCSR, crs);
                            }
                            // create the line
                            OLine3D line;
                            line = OLine3D.fromPoints(point1, point2);
                            // get roll values
                            Double[] rollValues = AttributeUtils.getRollValues(modelDefinition, attsetDefinition, object);
                            // add new clashLine
                            double roll1 = rollValues[0];
                            // Index 0 of the roll values becomes roll1 and index 1 becomes roll2.
                            double roll2 = rollValues[1];
                            // The stored CRS label names the system the points are actually in:
                            // the requested one after transformation, or else the model's.
                            if(crs != null) {
                                lines.add(new ClashLine(line, crs, roll1, roll2));
                            } else {
                                lines.add(new ClashLine(line, modelCSR, roll1, roll2));
                            }
                        }
                    } else {
                        //
                        // do not read roll values
                        //
                        for(int i=0; i<model.getObjectCount(); i++) {
                            SpatialInformationObject object;
                            SpatialLine spatial;
                            object = model.getObject(i);
                            spatial = (SpatialLine) object.getSpatialObject();

                            // get the coordinates of the line
                            Coordinate[] coordinates;
                            coordinates = spatial.listCoordinates();

                            // A line with n coordinates yields n-1 segments; for example 4
                            // coordinates give segments 0-1, 1-2 and 2-3, and a single coordinate
                            // gives none.
                            for(int j=0; j<coordinates.length-1; j++) {
                                if(crs == null) {
                                    OLine3D line;
                                    line = OLine3D.fromCoordinates(coordinates[j], coordinates[j+1]);
                                    lines.add(new ClashLine(line, modelCSR));
                                } else {
                                    OLine3D lLine;
                                    // Both endpoints are transformed separately before the segment
                                    // is built, so the whole segment is in the requested CRS.
                                    lLine = OLine3D.fromCoordinates(CRSTransform.transformCoordinate(coordinates[j], modelCSR, crs),
                                            CRSTransform.transformCoordinate(coordinates[j+1], modelCSR, crs));
                                    lines.add(new ClashLine(lLine, crs));
                                }
                            }
                        }
                    }
                }
                client.closeDataSet(dataSetPath);
                // Cleared after closing so the catch block does not close the data set a second
                // time if client.close then fails.
                dataSet = null;
            }

            //
            // close context
            //
            client.close();
            client = null;
            return lines;
        } catch (Exception e) {
            // The error is logged, then the data set and client are closed if still open; a
            // failure during that cleanup is logged as well, and the method falls through to
            // return null.
            Message.printError("ClashUtils", e, "Error while get clash lines");
            if(client != null) {
                try {
                    if(dataSet != null) {
                        client.closeDataSet(dataSetPath);
                    }
                    client.close();
                } catch (Exception ex) {
                    Message.printError("ClashUtils", ex, "Error while get clash lines");
                }
            }
        }
        // Reached only after an exception, so null here means the read failed rather than that the
        // data set was missing.
        return null;
    }

}
