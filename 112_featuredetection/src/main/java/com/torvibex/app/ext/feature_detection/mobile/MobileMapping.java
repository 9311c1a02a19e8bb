package com.torvibex.app.ext.feature_detection.mobile;

import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.service.ServerProject;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.system.projection.LocalGeoGraphicPlane;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.filter.ext.AreaFilter;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.ObjectHolder;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.photo.photo.BufferPixelPosition;
import com.torvibex.orbitx.photo.photo.PhotoProjection;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.tool.message.Message;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The mobile mapping projects (runs) the detectors work on: opening a project from its file, the
 * photos of a photo data set near a position and the pixel of a photo that shows a position.
 */
public final class MobileMapping {

    /** Tag of the messages. */
    public static final String MODULE = "MobileMapping";

    private MobileMapping() {
    }

    /**
     * Opens a mapping project (a run file "orbit_mm_run.omr" or a project file) without a desktop.
     * @param projectPath the project file
     * @return the open project
     * @throws Exception when the file is missing or the project cannot be opened
     */
    public static Project openProject(String projectPath) throws Exception {
        if (projectPath == null || !new java.io.File(projectPath).exists()) {
            throw new java.io.FileNotFoundException("Mapping project not found: '" + projectPath + "'");
        }
        Message.print(MODULE, "Opening mapping project '" + projectPath + "'");
        return ServerProject.loadProject(projectPath).getProject();
    }

    /**
     * The photos of a photo data set whose position lies within a radius of a position, nearest
     * first.
     * @param dataSet the photo data set (its objects are the photo positions)
     * @param crs the CRS of the position
     * @param position the position
     * @param radius the radius (m)
     * @return the photos, nearest first; empty when there are none
     * @throws Exception when the data set cannot be read
     */
    public static ObjectWrapper[] findPhotos(I_DataSet dataSet, String crs, OPoint3D position, double radius) throws Exception {
        if (dataSet == null) return new ObjectWrapper[0];
        String dataSetCRS = dataSet.getDataSetDescription().getCRS();
        /* The search is done in metres around the position. */
        Coord3dDouble local = CRSTransform.transformCoordinate(position.getCoordinate(), crs, dataSetCRS);
        String metricCRS = LocalGeoGraphicPlane.createMetricCRS(dataSetCRS, local);
        Coord3dDouble centre = CRSTransform.transformCoordinate(local, dataSetCRS, metricCRS);
        SpatialBounds bounds = SpatialBounds.fromCoordinate(centre, radius, radius, radius).transformToCRS(metricCRS, dataSetCRS);
        ObjectHolder[] holders = dataSet.filterObjects(new AreaFilter(bounds));
        if (holders == null || holders.length == 0) return new ObjectWrapper[0];
        List<ObjectWrapper> photos = new ArrayList<>();
        List<Double> distances = new ArrayList<>();
        for (ObjectWrapper wrapper : ObjectWrapper.create(dataSet.getOrbitClient(), holders)) {
            Coord3dDouble photo = Coord3dDouble.fromCoordinate(wrapper.getObject().getSpatialObject().listCoordinates()[0]);
            Coord3dDouble metric = CRSTransform.transformCoordinate(photo, dataSetCRS, metricCRS);
            double distance = Math.sqrt(Math.pow(metric.getX() - centre.getX(), 2) + Math.pow(metric.getY() - centre.getY(), 2)
                    + Math.pow(metric.getZ() - centre.getZ(), 2));
            if (distance > radius) continue;
            photos.add(wrapper);
            distances.add(distance);
        }
        Integer[] order = new Integer[photos.size()];
        for (int i = 0; i < order.length; i++) order[i] = i;
        java.util.Arrays.sort(order, Comparator.comparingDouble(distances::get));
        ObjectWrapper[] result = new ObjectWrapper[order.length];
        for (int i = 0; i < order.length; i++) result[i] = photos.get(order[i]);
        return result;
    }

    /**
     * The pixel of a photo at which a position is seen; it may lie beyond the edges of the image.
     * @param projection the projection of the photo
     * @param crs the CRS of the position
     * @param point the position
     * @return the pixel (column, row), or null when the position has no pixel (behind the camera)
     */
    public static Point2D.Double getPixelPosition(PhotoProjection projection, String crs, OPoint3D point) {
        OPoint3D world = CRSTransform.transformPoint(point, crs, projection.getPositionCRS());
        BufferPixelPosition pixel = BufferPixelPosition.create();
        if (!projection.getPixelPositionWorld(world, pixel, false)) return null;
        return new Point2D.Double(pixel.fx, pixel.fy);
    }
}
