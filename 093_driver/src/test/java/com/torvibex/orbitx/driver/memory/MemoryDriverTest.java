/*
 * Checks that the in-memory dataset named "Contour.memory" keeps models only while it is open. The
 * test opens it with full editing through a client and finds it empty. It applies a SetModels
 * change carrying one point model, then sees that model both through the client's lookup by name
 * and through a model iterator. After closing the dataset by name, it opens it again and finds no
 * model definitions. The steps must run in this order: initialize extensions, create and open the
 * client, then open datasets, and close the client last.
 */
package com.torvibex.orbitx.driver.memory;

import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.dataset.DataSetPermissions;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbit.system.dataset.operation.change.DataSetChangeList;
import com.torvibex.orbit.system.dataset.operation.change.SetModels;
import com.torvibex.tool.extension.ExtensionManager;
import com.torvibex.tool.status.StatusList;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * An in-memory dataset opens empty, holds the models set into it while it is open, and starts empty
 * again once it was closed.
 */
class MemoryDriverTest {

    @Test
    void holdsTheModelsSetIntoItWhileOpen() throws Exception {
        // Runs before the client is created, since the client below opens the dataset only by its
        // ".memory" name.
        ExtensionManager.initialize();
        I_OrbitClient client = OrbitClientFactory.create();
        client.open();
        try {
            // Full editing is asked for because applyChanges is called on this dataset further
            // down.
            I_DataSet dataSet = client.openDataSetWithPermissions("Contour.memory", DataSetPermissions.FULL_EDITING);
            assertEquals(0, dataSet.getModelDefinitions().length);

            // Model id 4 is the id checked after the change and used to fetch the model back.
            Model points = Model.create(new ModelDefinition(4, "Points", CoordinateModel.CM_2D, 1, ModelDefinition.POINT));
            // One object, id 1, at (3, 4); the block read at the end must hold exactly this one.
            points.addObject(new SpatialInformationObject(1, SpatialPoint.create(CoordinateModel.CM_2D, CoordinateModel.CM_2D.createXY(3, 4)),
                    new AttributeSet[0]), true);
            // The whole model travels in a single SetModels change wrapped in a change list.
            dataSet.applyChanges(DataSetChangeList.fromChange(new SetModels(new Model[] {points})), false, new StatusList());
            // Looking the dataset up again by name through the client shows the change on the open
            // dataset.
            assertEquals(4, client.findDataSet("Contour.memory").getModelDefinitions()[0].getId());
            assertEquals(1, dataSet.getModel(4, null, true, true, null).nextBlock().getObjectCount());

            // Closing by name ends the dataset's content; the reopen below must start with zero
            // model definitions.
            client.closeDataSet("Contour.memory");
            assertEquals(0, client.openDataSet("Contour.memory").getModelDefinitions().length);
        } finally {
            // In finally so the client is closed even when an assertion fails.
            client.close();
        }
    }
}
