package com.torvibex.app.torvibex.tool.clustering;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torvibex.app.torvibex.tool.TestMaps;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.ModelDefinition;

import org.junit.jupiter.api.Test;

/**
 * Clustering objects by density: a chain of close objects is one cluster, a lone object is
 * noise; the centres of the clusters are given as points.
 */
class ObjectClusteringTest {

    private static int cluster(Model model, int index) {
        return (Integer) model.getObject(index).getAttribute(model.getDefinition(), ObjectClustering.CLUSTER_SET_NAME,
                ObjectClustering.ATTRIBUTE_CLUSTER);
    }

    @Test
    void groupsCloseObjectsAndLeavesLoneOnesAsNoise() {
        Model trees = Model.create(new ModelDefinition(1, "Trees", CoordinateModel.CM_2D, 1, ModelDefinition.POINT));
        /* A row 4 apart (x 0 to 16), a pair 3 apart far away, one lone tree. */
        double[][] xy = {{0, 0}, {4, 0}, {8, 0}, {12, 0}, {16, 0}, {100, 100}, {103, 100}, {50, 50}};
        for (int i = 0; i < xy.length; i++) {
            trees.addObject(TestMaps.point(i + 1, xy[i][0], xy[i][1]), true);
        }

        Model[] result = ObjectClustering.cluster(new Model[] {trees}, 5, 2, null);
        Model clustered = result[0];
        assertEquals(1, cluster(clustered, 0));
        assertEquals(1, cluster(clustered, 4));
        assertEquals(2, cluster(clustered, 5));
        assertEquals(0, cluster(clustered, 7));
        assertEquals(5, clustered.getObject(0).getAttribute(clustered.getDefinition(), ObjectClustering.CLUSTER_SET_NAME,
                ObjectClustering.ATTRIBUTE_SIZE));

        Model centres = result[1];
        assertEquals(ObjectClustering.CLUSTERS_MODEL_NAME, centres.getDefinition().getName());
        assertEquals(2, centres.getObjectCount());
        assertEquals(8, centres.getObject(0).getSpatialObject().getCentroid().getX(), 1e-9);
        assertEquals(101.5, centres.getObject(1).getSpatialObject().getCentroid().getX(), 1e-9);

        /* Needing 3 objects around a core, the pair is noise too. */
        assertEquals(0, cluster(ObjectClustering.cluster(new Model[] {trees}, 5, 3, null)[0], 5));
    }
}
