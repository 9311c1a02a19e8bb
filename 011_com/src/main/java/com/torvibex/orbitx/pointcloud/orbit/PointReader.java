package com.torvibex.orbitx.pointcloud.orbit;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.client.I_DataSet;

import java.util.ArrayList;

/**
 * Reads the point positions of a point cloud data set within a view.
 */
public final class PointReader {

    /** No instances. */
    private PointReader() {
    }

    /**
     * The positions of all points of the data set that the view (and its clip) selects, in the
     * data set CRS.
     */
    public static ArrayList<Coordinate> readViewPoints(I_DataSet dataSet, ViewDefinition view) throws Exception {
        ArrayList<Coordinate> points = new ArrayList<Coordinate>();
        for (ModelDefinition definition : dataSet.getModelDefinitions()) {
            Model model = dataSet.getModel(definition.getId(), view);
            if (model == null) continue;
            for (int i = 0; i < model.getObjectCount(); i++) {
                SpatialInformationObject object = model.getObject(i);
                SpatialObject spatial = object.getSpatialObject();
                if (!(spatial instanceof SpatialPoint)) continue;
                SpatialPoint point = (SpatialPoint) spatial;
                for (int c = 0; c < point.getCoordinateCount(); c++) {
                    points.add(point.getCoordinate(c).copy());
                }
            }
        }
        return points;
    }
}
