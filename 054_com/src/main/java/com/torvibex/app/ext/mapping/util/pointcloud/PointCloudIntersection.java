package com.torvibex.app.ext.mapping.util.pointcloud;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.render.RenderManager;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.render.ViewRaster;
import com.torvibex.orbit.core.render.ViewRasterPerspective;
import com.torvibex.orbit.core.render.display.DisplayBufferMono;
import com.torvibex.orbitx.pointcloud.datatype.PointCloudLayer;
import com.torvibex.orbitx.pointcloud.datatype.PointCloudViewRenderer;
import com.torvibex.orbitx.uif.viewer.cursor.ViewCursor;
import com.torvibex.orbitx.uif.viewer.cursor.ViewCursorPosition;
import com.torvibex.orbitx.uif.viewer.cursor.ViewCursorProperties;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.setting.Settings;

/**
 * The class PointCloudIntersection provides static methods to calculate the
 * 3D intersection between a ray described as a line object and a set of point
 * cloud data sets. The 3D point cloud data sets are rendered to a perspective
 * view and a 3D coordinate value is determined at the view centre, together
 * with the intersection error distance.
 */
public final class PointCloudIntersection {
    
    /**
     * Class cannot be instantiated.
     */
    private PointCloudIntersection() {
    }

    /**
     * Renders the data sets into a 128 x 128 perspective view placed at the line's first point and
     * looking along its direction, then picks a 3D point at the centre pixel. Returns null when no
     * cursor position is found there, so callers must handle null.
     */
    public static PointCloudMeasurement getIntersection(DataSet[] inputDataSets, String crs, OLine3D line) throws Exception {
        
        // Calculate the ViewProjection of the perspective view.
        double panAngle = ViewProjection.getPanAngle(line.getDirection());
        // Roll is passed as 0 below, so only the line's direction sets the view orientation.
        double tiltAngle = ViewProjection.getTiltAngle(line.getDirection());
        // The narrow view (10 passed to getPixelSizeForFOV) keeps the centre pixel close to the
        // ray itself.
        ViewRaster viewRaster = ViewRasterPerspective.create(1d, 128, 128, ViewRasterPerspective.getPixelSizeForFOV(128, 10d, 1d));
        ViewProjection viewProjection = new ViewProjection(line.getPoint0(), crs, panAngle, tiltAngle, 0d, viewRaster);
                
        // Initialise the view resources.
        ViewDefinition viewDefinition = ViewDefinition.createFromProjection(viewProjection);
        DisplayBufferMono buffer = new DisplayBufferMono(viewDefinition);
        RenderManager renderManager = RenderManager.createForView(viewDefinition);

        // Define the render parameters.
        PointCloudLayer.RenderParameters parameters = new PointCloudLayer.RenderParameters();
        parameters.setDistance(50d);
        parameters.setDirectRender(true);

        // Render the data set point clouds.
        for (DataSet dataSet : inputDataSets){
            // Every data set draws into the same buffer, so the depth buffer holds all of them
            // together. An empty array renders nothing.
            PointCloudViewRenderer.render(renderManager, viewDefinition, buffer, dataSet, parameters, true);
        }

        // Technique: 0 closest point, 1 flat surface (default), 2 ridges and corners.
        int intersectionTechnique = 1;
        // An absent or unrecognised setting leaves the flat surface technique (1) in place.
        String snapToIntersectionTechnique = Settings.get("publisher.pointcloud.intersection.technique", "");
        if (snapToIntersectionTechnique.equals("closest_point")){
            intersectionTechnique = 0;
        }
        else if (snapToIntersectionTechnique.equals("flat_surface")){
            intersectionTechnique = 1;
        }
        else if (snapToIntersectionTechnique.equals("ridges_and_corners")){
            intersectionTechnique = 2;
        }

        // Determine view cursor point.
        ViewCursorProperties viewCursorProperties = new ViewCursorProperties();
        viewCursorProperties.setSnap(ViewCursorProperties.isClosestPoint(intersectionTechnique));
        viewCursorProperties.setSnapToRidgeOrCorner(ViewCursorProperties.isRidgesAndCornersIntersection(intersectionTechnique));
        // Each default (5, 25, 5 and 0.01) applies when its setting is missing.
        viewCursorProperties.setMinimumSize(Numbers.getInteger(Settings.get("publisher.pointcloud.intersection.minimum.size", null), 5));
        viewCursorProperties.setMaximumSize(Numbers.getInteger(Settings.get("publisher.pointcloud.intersection.maximum.size", null), 25));
        viewCursorProperties.setMinimumPointCount(Numbers.getInteger(Settings.get("publisher.pointcloud.intersection.minimum.point.count", null), 5));
        viewCursorProperties.setMinimumCursorDistance(Numbers.getDouble(Settings.get("publisher.pointcloud.intersection.minimum.distance", null), 0.01d));
        // Centre pixel of the 128 x 128 raster: 128 / 2 = 64 in each direction.
        ViewCursorPosition cursorPosition = ViewCursor.calculateCursorPosition(viewProjection, buffer.getViewBuffer().getDepthBuffer(), viewRaster.getWidth() / 2, viewRaster.getHeight() / 2, viewCursorProperties, false, 0d);
        if (cursorPosition == null){
            return null;
        }
        else {
            return new PointCloudMeasurement(crs, cursorPosition.getPosition().getCoordinate(), cursorPosition.getErrorDistance());
        }
    }
    
    /**
     * Builds the ray from a camera position and pan/tilt angles and delegates to the line based
     * overload.
     */
    public static PointCloudMeasurement getIntersection(DataSet[] inputDataSets, String crs, Coordinate positionCoordinate, double panAngle, double tiltAngle) throws Exception {
        
        // Calculate the camera vector from the pan and tilt angles.
        OPoint3D tVector = new OPoint3D(0d, 0d, 1d, true);
        // Tilt is applied before pan. Rotations do not commute, so swapping these two calls gives
        // a different direction.
        ViewProjection.rotateTilt(tVector, tiltAngle);
        ViewProjection.rotatePan(tVector, panAngle);
        
        // Calculate the line origin and direction from the position coordinate and camera vector.
        OPoint3D point0 = OPoint3D.fromCoordinate(positionCoordinate, false);
        // The rotated vector's Z goes into the world Y and its Y into the world Z. The vector
        // starts at unit length and is only rotated, so point1 lies one unit from point0; only the
        // direction is used.
        OPoint3D point1 = new OPoint3D(point0.getX() + tVector.getX(), point0.getY() + tVector.getZ(), point0.getZ() + tVector.getY(), false);
        
        return getIntersection(inputDataSets, crs, new OLine3D(point0, point1, false));
    }

}
