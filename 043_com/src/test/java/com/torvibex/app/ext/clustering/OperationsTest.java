/*
 * Checks that a raster operation builds square cells over an area dataset and keeps only the cells
 * that touch a triangle. It also checks that clustering operations naming a model or attribute set
 * that does not exist throw without changing the cell count. The test registers the OVF driver and
 * opens a client. It then writes and opens the area dataset, creates an empty cells file and
 * applies each operation through the change helper. The client is closed and the driver removed in
 * a finally block, so a failed assertion still undoes both.
 */
package com.torvibex.app.ext.clustering;

import com.torvibex.app.ext.clustering.wizard.CreateRasterOperation;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.dataset.DataSetPermissions;
import com.torvibex.orbit.core.dataset.MemoryDataSet;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbit.system.dataset.driver.ResourceDriverManager;
import com.torvibex.orbit.system.dataset.operation.change.DataSetChange;
import com.torvibex.orbit.system.dataset.operation.change.DataSetChangeList;
import com.torvibex.orbitx.driver.ovf.OVFDriver;
import com.torvibex.orbitx.driver.ovf.OVFFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The overlay over one object keeps only the cells touching it; a clustering with unknown names is refused. */
class OperationsTest {

    /**
     * JUnit injects a fresh temporary directory for each test and deletes it afterwards; both OVF
     * files are written there.
     */
    @TempDir
    Path dir;

    @Test
    void overlayOfAnObjectAndRefusedClusterings() throws Exception {
        // Registered so the client can write and open the .ovf files; it is removed again in the
        // finally block, so the registration does not outlive this test.
        ResourceDriverManager.addDriver(OVFDriver.class.getName());
        I_OrbitClient client = OrbitClientFactory.create();
        client.open();
        try {
            /* A triangle (0,0) (20,0) (0,20): cells of 8 from -2; the far corner cell misses it. */
            String area = dir.resolve("area.ovf").toString();
            // The triangle model goes into an in-memory dataset that permits no editing, and that
            // dataset is saved as area.ovf.
            OrbitClientFactory.writeDataSet(area, new MemoryDataSet(new DataSetDescription(area),
                    DataSetPermissions.NO_EDITING, new Model[] {triangle()}, null));
            client.openDataSet(area);
            String cellsFile = dir.resolve("cells.ovf").toString();
            // An OVF file with no models, which the raster change then fills.
            OVFFile.writeFile(cellsFile, 1, false, false, false, new Model[0]);
            I_DataSet cells = client.openDataSet(cellsFile);
            change(cells, new CreateRasterOperation(1, 1, 8, 8, area));
            List<String> names = new ArrayList<>();
            // The cells land in the first model of the cells dataset; each cell is named by the
            // first two raw values of its first attribute set, joined as "a,b".
            Model model = cells.getModels()[0];
            for (int i = 0; i < model.getObjectCount(); i++) {
                AttributeSet set = model.getObject(i).getAttributeSetAt(0);
                names.add(set.getRawObject(0) + "," + set.getRawObject(1));
            }
            // containsAll rather than equality: only the cells along the legs must be present, and
            // the total number of cells is not fixed here.
            assertTrue(names.containsAll(List.of("1,1", "3,1", "1,3")));
            // With cells of 8 starting at -2, the far corner cell spans 14 to 22 on both axes. Its
            // nearest point (14,14) has x+y=28, beyond the hypotenuse x+y=20, so it cannot touch
            // the triangle.
            assertFalse(names.contains("3,3"));

            /* Clustering into an unknown model, or from an unknown attribute set, is refused. */
            assertThrows(Exception.class, () -> change(cells, new GroupAttributeSetsOperation(9, area, 1, "Attributes")));
            assertThrows(Exception.class, () -> change(cells, new GroupAttributeSetsOperation(1, area, 1, "Survey")));
            // Neither refused change may have added or dropped cells, so the object count still
            // matches the names collected before.
            assertEquals(names.size(), cells.getModels()[0].getObjectCount());
        } finally {
            client.close();
            ResourceDriverManager.removeDriver(OVFDriver.class.getName());
        }
    }

    /**
     * Builds model 1, "Areas", holding one 2D area object with id 1 and no attribute sets.
     */
    private static Model triangle() {
        Model model = Model.create(new ModelDefinition(1, "Areas", CoordinateModel.CM_2D, 6, ModelDefinition.AREA));
        SPath path = new SPath(CoordinateModel.CM_2D);
        path.moveTo(new Coord2dDouble(0, 0));
        path.lineTo(new Coord2dDouble(20, 0));
        path.lineTo(new Coord2dDouble(0, 20));
        // Closing the path joins (0,20) back to (0,0), which makes the third side.
        path.close();
        model.addObject(new SpatialInformationObject(1, new SpatialArea(path), new AttributeSet[0]), true);
        return model;
    }

    /**
     * Wraps a single change in a change list and applies it; exceptions propagate, which the
     * assertThrows checks rely on.
     */
    private static void change(I_DataSet dataSet, DataSetChange change) throws Exception {
        dataSet.change(DataSetChangeList.fromArray(new DataSetChange[] {change}), false);
    }
}
