/*
 * Builds hotspots for the objects of the visible in-memory datasets. For each model that has a
 * legend setup, every object is fetched through the transform cache in its dataset's CRS. The
 * centre of its bounds may be moved onto a horizontal plane and is filtered by distance from the
 * view origin, and the object is then projected with the view's projection. An area yields one
 * part hotspot per path part, and a point yields one circle per projected coordinate. Objects of
 * any other spatial type produce no hotspot.
 */
package com.torvibex.orbit.core.rendergl.vector;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateUtils;
import com.torvibex.orbit.core.coordinate.ZModel;
import com.torvibex.orbit.core.coordinate.ZModelHorizontal;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.dataset.MemoryDataSet;
import com.torvibex.orbit.core.legend.LegendSetup;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.object.DataSetObject;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.render.ObjectProjection;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.display.DisplayHotspot;
import com.torvibex.orbit.core.render.display.DisplayHotspotCircle;
import com.torvibex.orbit.core.render.display.DisplayHotspotHandler;
import com.torvibex.orbit.core.render.display.DisplayHotspotPart;
import com.torvibex.orbit.core.rendergl.ViewRenderManager;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;
import java.util.List;

public class VectorHotspots {

    private static String logTag = "VectorHotspots";

    /**
     * A hotspotMaxDistance of zero or less turns off the distance filter. radius is used only for
     * the circles of point hotspots.
     */
    public static List<DisplayHotspot> getHotspots(DataSetTransformCache cache, DisplayHotspotHandler displayHotspotHandler, ArrayList<MemoryDataSet> visibleDataSets,
                                                   ViewRenderManager viewRenderManager, ViewDefinition viewDefinition, int zModelType, double extrudeMax, double hotspotMaxDistance, int radius) throws Exception {

        Message.print(logTag, "Adding hotspots (crs " + viewDefinition.getCRS() + ")");
        int hotspots = 0;

        List<DisplayHotspot> result = new ArrayList<DisplayHotspot>();
        ZModel gridZModel = null;

        // Type 2 places centres and projection on the default Z, and type 3 on the default Z plus
        // extrudeMax, so a default Z of 10 with extrudeMax 25 gives 35. Any other value leaves
        // gridZModel null, and each centre keeps its own Z.
        if (zModelType == 2) {
            gridZModel = new ZModelHorizontal(viewDefinition.getDefaultZ());
        } else if (zModelType == 3) {
            gridZModel = new ZModelHorizontal(viewDefinition.getDefaultZ() + extrudeMax);
        }

        for (MemoryDataSet dataSet : visibleDataSets) {

            String crs = dataSet.getDataSetDescription().getCRS();

            Message.print(logTag, "Checking dataset '" + dataSet.getDataSetName() + "' (crs " + crs + ")");

            for (Model model : dataSet.getModels()) {

                Message.print(logTag, "Checking model " + model.getDefinition().getId());

                LegendSetup legendSetup = dataSet.getLegend().getForModel(model.getId());

                // A model with no legend setup adds no hotspots.
                if (legendSetup == null) {
                    Message.print(logTag, "Model legend not found");

                } else {

                    Message.print(logTag, "Checking " + model.getObjectCount() + " objects");

                    for (SpatialInformationObject spatialInformationObject : model.listObjects()) {

                        SpatialObject spatialObject = cache.get(spatialInformationObject, crs);

                        if (spatialObject == null) {
                            // Objects for which the cache returns null are skipped.
                            continue;
                        }

                        SpatialBounds bounds = spatialObject.getBounds();
                        Coord3dDouble center = bounds.getCenter3D();

                        if (gridZModel != null) {
                            center.setZ(gridZModel.getCoordinateZ(center));
                        }

                        // Only centres strictly farther than the limit are skipped, so an object
                        // exactly at the limit is kept.
                        if (hotspotMaxDistance > 0.0) {
                            if (CoordinateUtils.distance3D(center, viewDefinition.getOrigin3D()) > hotspotMaxDistance) {
                                continue;
                            }
                        }

                        // The distance is measured from the centre, after any plane adjustment,
                        // and every hotspot of this object carries the same value.
                        double distance = CoordinateUtils.distance3D(center, viewDefinition.getOrigin3D());

                        if (spatialObject instanceof SpatialArea) {
                            SpatialObject projectedObject = ObjectProjection.projectSpatialObject(spatialObject, gridZModel, viewDefinition.getProjection());
                            if (projectedObject == null) {
                                continue;
                            }
                            // Each part of the projected area gets its own hotspot, with a
                            // separate DataSetObject wrapper around the same source object.
                            for (int part = 0; part < projectedObject.getPartCount(); part++) {
                                DataSetObject dataSetObject = new DataSetObject(dataSet, model.getDefinition(), spatialInformationObject);
                                result.add(new DisplayHotspotPart(displayHotspotHandler, dataSetObject, distance, "Area", projectedObject.getPath().getPart(part)));
                                hotspots++;
                            }
                        }

                        if (spatialObject instanceof SpatialPoint) {
                            SpatialObject projectedObject = ObjectProjection.projectSpatialObject(spatialObject, gridZModel, viewDefinition.getProjection());
                            if (projectedObject == null) {
                                continue;
                            }
                            for (Coordinate coordinate : projectedObject.listCoordinates()) {
                                DataSetObject dataSetObject = new DataSetObject(dataSet, model.getDefinition(), spatialInformationObject);
                                // Screen coordinates are cast to int, which truncates toward zero,
                                // so 120.9 becomes 120.
                                result.add(new DisplayHotspotCircle(displayHotspotHandler, dataSetObject, distance, "Point", (int) coordinate.getX(), (int) coordinate.getY(), radius));
                                hotspots++;
                            }
                        }
                    }
                }
            }
        }

        Message.print(logTag, "Generated " + hotspots + " hotspots");

        return result;
    }
}
