package com.torvibex.orbitx.uif.viewer.measure2;

import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPlane3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.ModelIterator;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.uif.datasetlist.DataSetItem;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.util.ResourceUtils;
import com.torvibex.orbitx.uif.viewer.MapViewer;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;
import com.torvibex.orbitx.uif.viewer.measure2.draw.DrawUtil;
import com.torvibex.orbitx.uif.viewer.measure2.model.SnapPoint;
import com.torvibex.tool.message.Message;

import java.awt.Point;

/**
 * Extra ways to find the position of a measured point in a viewer: snapping to the vertices of the
 * vector data in view, the intersection of the pixel ray with the ground height of the viewer, and
 * with reference planes (the 3D areas of the vector data in view).
 */
public final class UseExtraMeasureOptions {

    private UseExtraMeasureOptions() {
    }

    /* A vector data set of the list, with its CRS, or null. */
    private static boolean isVectorDataSet(I_DataSet dataSet) {
        try {
            return dataSet != null && !dataSet.isClosed() && dataSet.getDataSetDescription() != null
                    && dataSet.getDataSetDescription().getCRS() != null && !ResourceUtils.isPointCloudDataSet(dataSet);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Snap a pixel to the nearest vertex of the vector data seen in a viewer.
     *
     * @param dataSetList The data sets
     * @param component   The viewer
     * @param screen      The pixel
     * @param maxPixels   The largest distance of the vertex to the pixel, in pixels
     * @param visibleOnly true to snap only to the visible data sets
     * @param is3D        true to take the Z of the vertex, false to keep only its plan position
     * @return the snapped position, null when no vertex is near
     */
    public static SnapPoint trySnapToVectorOverlays(DataSetList dataSetList, ViewerComponent component, Point screen, int maxPixels,
                                                    boolean visibleOnly, boolean is3D) {
        if (dataSetList == null || component == null || screen == null) {
            return null;
        }
        ViewProjection projection = component.getDisplayViewProjection();
        ViewDefinition view = component.getDisplayViewDefinition();
        if (projection == null) {
            return null;
        }
        String viewCRS = projection.getCRS();
        double bestDistance = maxPixels;
        SnapPoint best = null;
        OPoint3D pixel = OPoint3D.create();
        for (DataSetItem item : dataSetList.list()) {
            if (visibleOnly && !item.isVisible()) {
                continue;
            }
            I_DataSet dataSet = item.getDataSet();
            if (!isVectorDataSet(dataSet)) {
                continue;
            }
            try {
                String crs = dataSet.getDataSetDescription().getCRS();
                CRSTransform toView = crs.equals(viewCRS) ? null : new CRSTransform(crs, viewCRS);
                for (ModelDefinition md : dataSet.getModelDefinitions()) {
                    boolean hasZ = md.getCoordinateModel() != null && md.getCoordinateModel().hasComponentZ();
                    ModelIterator iterator = dataSet.getModel(md.getId(), view, true, false, null);
                    if (iterator == null) {
                        continue;
                    }
                    try {
                        Model model;
                        while ((model = iterator.nextBlock()) != null) {
                            for (int i = 0; i < model.getObjectCount(); i++) {
                                SpatialObject so = model.getObject(i).getSpatialObject();
                                if (so == null) {
                                    continue;
                                }
                                for (Coordinate c : so.listCoordinates()) {
                                    Coord3dDouble w = toView == null ? Coord3dDouble.fromCoordinate(c) : toView.transform(c);
                                    OPoint3D world = new OPoint3D(w.getX(), w.getY(), w.getZ(), false);
                                    if (!projection.worldToPixel(world, pixel)) {
                                        continue;
                                    }
                                    double d = Math.hypot(pixel.getX() - screen.getX(), pixel.getY() - screen.getY());
                                    if (d <= bestDistance) {
                                        bestDistance = d;
                                        best = new SnapPoint(new CRSCoordinate(crs, Coord3dDouble.fromCoordinate(c)), viewCRS,
                                                world, pixel.copy(false), is3D && hasZ);
                                    }
                                }
                            }
                        }
                    } finally {
                        iterator.close();
                    }
                }
            } catch (Exception e) {
                Message.printError("UseExtraMeasureOptions", e, "Error while snapping to '" + dataSet.getDataSetName() + "'");
            }
        }
        return best;
    }

    /**
     * Measure where the pixel ray meets the ground height of the viewer.
     *
     * @param viewer          The viewer
     * @param x               The pixel column
     * @param y               The pixel row
     * @param logKey          Prefix of the log messages
     * @param creationFromTap true when the pixel comes from a touch tap
     * @return the measurement, null without ground height or when the ray goes up
     */
    public static ViewerMeasurement useGroundSurfaceIntersection(MapViewer viewer, int x, int y, String logKey, boolean creationFromTap) {
        Double ground = viewer.getGroundHeight();
        ViewProjection projection = viewer.getViewComponent().getDisplayViewProjection();
        if (ground == null || projection == null) {
            Message.print("UseExtraMeasureOptions", logKey + " : No ground height" + (creationFromTap ? " (tap)" : ""));
            return null;
        }
        OPoint3D pixel = new OPoint3D(x, y, 0, false);
        OLine3D ray = DrawUtil.getLineRayFromPixel(projection, pixel);
        OPlane3D ground3D = OPlane3D.createHorizontal(new OPoint3D(0, 0, ground.doubleValue(), false));
        double t = ground3D.getLineIntersectionParameter(ray);
        if (Double.isNaN(t) || t <= 0) {
            return null;
        }
        ViewerMeasurement measurement = new ViewerMeasurement(viewer, projection, pixel, ray.getPoint(t));
        measurement.setPlane(ground3D);
        return measurement;
    }

    /**
     * Measure where the pixel ray meets the nearest reference plane: a 3D area of the visible
     * vector data in view.
     *
     * @param dataSetList     The data sets
     * @param viewer          The viewer
     * @param x               The pixel column
     * @param y               The pixel row
     * @param logKey          Prefix of the log messages
     * @param creationFromTap true when the pixel comes from a touch tap
     * @return the measurement, null when the ray meets no plane
     */
    public static ViewerMeasurement useReferencePlanesIntersection(DataSetList dataSetList, MapViewer viewer, int x, int y,
                                                                   String logKey, boolean creationFromTap) {
        ViewProjection projection = viewer.getViewComponent().getDisplayViewProjection();
        if (dataSetList == null || projection == null) {
            return null;
        }
        String viewCRS = projection.getCRS();
        OPoint3D pixel = new OPoint3D(x, y, 0, false);
        OLine3D ray = DrawUtil.getLineRayFromPixel(projection, pixel);
        double bestT = Double.MAX_VALUE;
        OPlane3D bestPlane = null;
        for (DataSetItem item : dataSetList.list()) {
            I_DataSet dataSet = item.getDataSet();
            if (!item.isVisible() || !isVectorDataSet(dataSet)) {
                continue;
            }
            try {
                String crs = dataSet.getDataSetDescription().getCRS();
                CRSTransform toView = crs.equals(viewCRS) ? null : new CRSTransform(crs, viewCRS);
                for (ModelDefinition md : dataSet.getModelDefinitions()) {
                    if (md.getCoordinateModel() == null || !md.getCoordinateModel().hasComponentZ()) {
                        continue;
                    }
                    ModelIterator iterator = dataSet.getModel(md.getId(), viewer.getViewComponent().getDisplayViewDefinition(), true, false, null);
                    if (iterator == null) {
                        continue;
                    }
                    try {
                        Model model;
                        while ((model = iterator.nextBlock()) != null) {
                            for (int i = 0; i < model.getObjectCount(); i++) {
                                SpatialInformationObject object = model.getObject(i);
                                if (!(object.getSpatialObject() instanceof SpatialArea)) {
                                    continue;
                                }
                                for (SPart part : object.getSpatialObject().getPath().listParts()) {
                                    OPoint3D[] ring = toView(part, toView);
                                    OPlane3D plane = planeOf(ring);
                                    if (plane == null) {
                                        continue;
                                    }
                                    double t = plane.getLineIntersectionParameter(ray);
                                    if (!Double.isNaN(t) && t > 0 && t < bestT && inside(plane, ring, ray.getPoint(t))) {
                                        bestT = t;
                                        bestPlane = plane;
                                    }
                                }
                            }
                        }
                    } finally {
                        iterator.close();
                    }
                }
            } catch (Exception e) {
                Message.printError("UseExtraMeasureOptions", e, logKey + " : Error with reference planes of '" + dataSet.getDataSetName() + "'");
            }
        }
        if (bestPlane == null) {
            Message.print("UseExtraMeasureOptions", logKey + " : No reference plane" + (creationFromTap ? " (tap)" : ""));
            return null;
        }
        ViewerMeasurement measurement = new ViewerMeasurement(viewer, projection, pixel, ray.getPoint(bestT));
        measurement.setPlane(bestPlane);
        return measurement;
    }

    /* The corners of a ring, in the view CRS. */
    private static OPoint3D[] toView(SPart part, CRSTransform toView) {
        Coordinate[] coordinates = part.listCoordinates();
        OPoint3D[] ring = new OPoint3D[coordinates.length];
        for (int i = 0; i < coordinates.length; i++) {
            Coord3dDouble c = toView == null ? Coord3dDouble.fromCoordinate(coordinates[i]) : toView.transform(coordinates[i]);
            ring[i] = new OPoint3D(c.getX(), c.getY(), c.getZ(), false);
        }
        return ring;
    }

    /* The plane of a ring: its first corner and the two next corners not in line with it. */
    private static OPlane3D planeOf(OPoint3D[] ring) {
        for (int i = 1; i + 1 < ring.length; i++) {
            for (int j = i + 1; j < ring.length; j++) {
                OPlane3D plane = OPlane3D.check(ring[0], ring[i], ring[j]);
                if (plane != null) {
                    return plane;
                }
            }
        }
        return null;
    }

    /* Tells if a point of the plane lies inside the ring, in the local coordinates of the plane. */
    private static boolean inside(OPlane3D plane, OPoint3D[] ring, OPoint3D point) {
        OPoint3D p = plane.globalToLocal(point);
        boolean in = false;
        for (int i = 0, j = ring.length - 1; i < ring.length; j = i++) {
            OPoint3D a = plane.globalToLocal(ring[i]);
            OPoint3D b = plane.globalToLocal(ring[j]);
            if ((a.getY() > p.getY()) != (b.getY() > p.getY())
                    && p.getX() < (b.getX() - a.getX()) * (p.getY() - a.getY()) / (b.getY() - a.getY()) + a.getX()) {
                in = !in;
            }
        }
        return in;
    }
}
