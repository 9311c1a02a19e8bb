/*
 * Converts Orbit spatial geometry into the viewer SDK's coordinate containers. A path becomes a
 * CoordinatePath of parts, a part becomes a CoordinatePart of points, and a single CRS coordinate
 * is handed directly to SDKUtil. The sot flag is passed through unchanged to the SDKUtil
 * conversion calls.
 */
package com.torvibex.orbitx.publisher.mapobject;

import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.object.spatial.SpatialPath;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbitx.publisher.publics.SDKCoordinate;
import com.torvibex.orbitx.publisher.publics.SDKUtil;

import dalratra.mapping3d.sdk.viewer.CoordinatePart;
import dalratra.mapping3d.sdk.viewer.CoordinatePath;

/**
 * Orbit -> SDK transforms.
 */
public class SpatialObjectUtil {

    /**
     * Create a SDK '3D' coordinate path object
     */
    public static CoordinatePath getSDKPath(String crs, SpatialPath p, boolean sot) {
        SPath path = p.getPath();
        CoordinatePath cp = new CoordinatePath();
        cp.crs = crs;
        for (SPart part : path.listParts()) {
            // SDKUtil builds each part with a null first argument, so only the path itself gets
            // the crs value.
            CoordinatePart cpp = SDKUtil.createSDKCoordinatePart(null, part, sot);
            cp.parts.add(cpp);
        }
        return cp;
    }

    /**
     * Create a SDK '3D' coordinate part object
     */
    public static CoordinatePart getSDKPart(String crs, SPart part, boolean sot) {
        CoordinatePart result = new CoordinatePart();
        result.crs = crs;
        for (Coordinate coordinate : part.listCoordinates()) {
            SDKCoordinate scoord = SDKUtil.createSDKCoordinateFromStringAndCoordinate(null, coordinate, sot);
            // Points are stored unwrapped, as the SDK's own coordinate type rather than the
            // SDKCoordinate wrapper.
            result.points.add(SDKCoordinate.unwrap(scoord));
        }
        return result;
    }

    /**
     * Create a SDK 'coordinate' object from Orbit 'CRSCoordinate' object
     */
    public static SDKCoordinate getSDKCoordinate(CRSCoordinate coordinate) {
        return SDKUtil.createSDKCoordinateFromCRSCoordinate(coordinate);
    }
}
