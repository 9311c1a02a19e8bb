package com.torvibex.app.ext.mapping.util.pointcloud;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.model.ModelIterator;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.tool.message.Message;

/**
 * The height of the ground under a position, taken from a point cloud: the lowest point of the
 * cloud within a horizontal radius of the position.
 */
public final class GroundHeight {

    /**
     * Class cannot be instantiated.
     */
    private GroundHeight() {
    }

    /**
     * Calculate the ground height under a position.
     * @param dataSet the point cloud data set
     * @param crs the CRS of the position and of the height returned
     * @param x the x of the position
     * @param y the y of the position
     * @param radius the horizontal radius around the position in which points count
     * @return the height of the lowest point within the radius, null when there is none or the
     *         cloud can't be read
     */
    public static Double calculateGroundHeight(I_DataSet dataSet, String crs, double x, double y, double radius) {
        try {
            /* Read the points of the square around the position. */
            ViewDefinition view = ViewDefinition.createForBounds(SpatialBounds.fromXY(x - radius, y - radius, x + radius, y + radius), crs);
            CRSTransform transform = CRSTransform.createIfNeeded(dataSet.getDataSetDescription().getCRS(), crs);
            Double lowest = null;
            for (ModelDefinition modelDefinition : dataSet.getModelDefinitions()) {
                ModelIterator iterator = dataSet.getModel(modelDefinition.getId(), view, true, false, null);
                if (iterator == null) {
                    continue;
                }
                try {
                    Model block;
                    while ((block = iterator.nextBlock()) != null) {
                        for (int i = 0; i < block.getObjectCount(); i++) {
                            SpatialInformationObject object = block.getObject(i);
                            for (Coordinate coordinate : object.getSpatialObject().listCoordinates()) {
                                Coordinate c = (transform != null) ? transform.transform(coordinate) : coordinate;
                                /* Keep the lowest point within the radius. */
                                double dx = c.getX() - x;
                                double dy = c.getY() - y;
                                if ((dx * dx + dy * dy <= radius * radius) && ((lowest == null) || (c.getZ() < lowest))) {
                                    lowest = c.getZ();
                                }
                            }
                        }
                    }
                }
                finally {
                    iterator.close();
                }
            }
            return lowest;
        }
        catch (Exception e) {
            Message.printError("GroundHeight", e, "Error while calculating the ground height at (" + x + "," + y + ")");
            return null;
        }
    }
}
