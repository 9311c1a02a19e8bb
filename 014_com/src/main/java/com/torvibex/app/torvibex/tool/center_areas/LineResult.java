/*
 * Holds one line result: a path tagged with the CRS it is expressed in, plus an ordered list of
 * keys recorded against it. The path can be read as segments or end points, reprojected into
 * another CRS, or replaced, and copy() gives a duplicate that shares no key list with the
 * original.
 */
package com.torvibex.app.torvibex.tool.center_areas;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.core.spath.segment.LineSegment;
import com.torvibex.orbit.core.spath.segment.LineSegmentIterator;

import java.util.ArrayList;

/**
 * Object containing information about a result line: its CRS, its path and the keys already used.
 */
public class LineResult {

    /**
     * CRS name the path is expressed in; getTransformedSPath uses it as the source CRS.
     */
    private String crs;
    private SPath path;
    /**
     * Keys are appended without a duplicate check, so the same key can appear more than once;
     * containsAlreadyUsedKey only tests membership.
     */
    private ArrayList<String> alreadyUsedKeys;

    public LineResult(String crs,SPath path){
        this.crs = crs;
        this.path = path;
        alreadyUsedKeys = new ArrayList<>();
    }

    public String getCRS(){
        return crs;
    }

    public CoordinateModel getCoordinateModel(){
        return path.getCoordinateModel();
    }

    public SPath getSPath(){
        return path;
    }

    public void setSPath(SPath path){
        this.path = path;
    }

    public LineSegment[] getLineSegments(){
        return LineSegmentIterator.getPathSegments(path);
    }

    public Coordinate getStartCoordinate(){
        // Takes the start of the first part and the end of the last part, so it relies on the path
        // having at least one part.
        return path.getFirstPart().getStartCoordinate();
    }

    public Coordinate getEndCoordinate(){
        return path.getLastPart().getEndCoordinate();
    }

    /**
     * Wraps the path in a SpatialLine, converts it from the stored CRS to newCRS and returns a
     * copy of the converted path; this result's own path and CRS stay unchanged.
     */
    public SPath getTransformedSPath(String newCRS){
        SpatialLine line = new SpatialLine(path);
        SpatialObject transformed = line.transformCRS(crs, newCRS);
        return transformed.getPath().copy(true);
    }


    public void addAlreadyUsedKey(String newKey){
        alreadyUsedKeys.add(newKey);
    }

    /**
     * Returns the live list held by this object, so changes made by the caller show up here.
     */
    public ArrayList<String> getAlreadyUsedKeys(){
        return alreadyUsedKeys;
    }

    public boolean containsAlreadyUsedKey(String key){
        return alreadyUsedKeys.contains(key);
    }

    /**
     * The key strings are added one by one to a fresh list, so later additions to either result do
     * not affect the other.
     */
    public LineResult copy(){
        LineResult copy = new LineResult(crs, path.copy(true));
        for(int i=0; i<alreadyUsedKeys.size() ; i++){
            copy.addAlreadyUsedKey(alreadyUsedKeys.get(i));
        }
        return copy;
    }
}
