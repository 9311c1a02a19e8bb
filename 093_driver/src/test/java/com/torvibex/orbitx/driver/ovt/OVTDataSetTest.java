/*
 * Writes OVT files, either with OVTDataSet.setContent or with DataSetWriter.writeFile, and reads
 * them back. Reading is done whole, block by block, through an attribute index, and as a
 * ResourceDataSet through the registered driver. points() builds the data: ten named points in one
 * model, id 3. The number of objects per block comes from the shared setting "ovt.block.objects".
 * One test lowers it to 3 before writing, and every test ends by setting it back. Files that are
 * not OVT are checked to fail version and license checks and to be refused on open.
 */
package com.torvibex.orbitx.driver.ovt;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.dataset.DataSetPermissions;
import com.torvibex.orbit.core.dataset.MemoryDataSet;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.ModelIterator;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeRestriction;
import com.torvibex.orbit.core.object.attribute.AttributeRestrictionItem;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.tool.setting.Settings;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * OVT files written by a dataset and read back whole, block by block and through their
 * attribute index.
 */
class OVTDataSetTest {

    /**
     * JUnit gives each test its own directory, so tests that reuse the name "signs.ovt" do not
     * clash.
     */
    @TempDir
    Path dir;

    /**
     * Settings are shared. Setting the value back to 1000 after every test keeps the block size of
     * 3 from reaching the tests that follow.
     */
    @AfterEach
    void resetBlockSize() {
        Settings.set("ovt.block.objects", "1000");
    }

    /* Ten named points along a diagonal, ids 1 to 10. */
    private static MemoryDataSet points() {
        AttributeSetDefinition set = new AttributeSetDefinition(1, "Attributes");
        set.add(new AttributeDefinition("Name", null, 8, null));
        // Model id 3 is the one read back; id 9 serves as a model that is not in the file.
        ModelDefinition definition = new ModelDefinition(3, "Signs", CoordinateModel.CM_2D, 1, ModelDefinition.POINT);
        definition.addAttributeSet(set);
        Model model = Model.create(definition);
        // Point i lies at (10i, 10i), so max X is 100. Even ids are "stop" and odd ids are
        // "yield", so object 4 is "stop" and the yield ids are 1, 3, 5, 7 and 9.
        for (int i = 1; i <= 10; i++) {
            model.addObject(new SpatialInformationObject(i, SpatialPoint.create(CoordinateModel.CM_2D, CoordinateModel.CM_2D.createXY(10 * i, 10 * i)),
                    new AttributeSet[] {new AttributeSet(1, 1, new Object[] {(i % 2 == 0) ? "stop" : "yield"})}), true);
        }
        return new MemoryDataSet(new DataSetDescription("signs"), DataSetPermissions.NO_EDITING, new Model[] {model}, null);
    }

    /**
     * Sorting makes the comparison independent of the order in which blocks or the index return
     * objects.
     */
    private static long[] ids(SpatialInformationObject[] objects) {
        long[] ids = new long[objects.length];
        for (int i = 0; i < ids.length; i++)
            ids[i] = objects[i].getObjectId();
        java.util.Arrays.sort(ids);
        return ids;
    }

    @Test
    void writesTheContentOfADatasetAndReadsItBack() throws Exception {
        String file = dir.resolve("signs.ovt").toString();
        new OVTDataSet(file).setContent(points(), false, null);
        // A file this class wrote passes the version check and has license type 0.
        assertTrue(OVTDataSet.correctVersion(file));
        assertEquals(0, OVTDataSet.getLicenseType(file));

        // Opened with false, unlike the streaming open in the block test.
        OVTDataSet dataSet = OVTDataSet.openRemoteFile(file, false);
        assertEquals(10, dataSet.getObjectCount());
        assertEquals(100.0, dataSet.getModelBounds(3).getMaxX());
        // The first block already holds all ten objects.
        Model model = dataSet.getModelContent(3).nextBlock();
        assertEquals(10, model.getObjectCount());
        assertEquals("stop", model.findObject(4).getAttribute(model.getDefinition(), "Attributes", "Name"));
        // A model that is not in the file gives -1 here, while getObjects gives an empty array for
        // it.
        assertEquals(-1, dataSet.getModelObjectCount(9));
        dataSet.close();
        // After close, reads throw IllegalStateException.
        assertThrows(IllegalStateException.class, () -> dataSet.getObjectCount());
    }

    @Test
    void readsBlocksAndLooksObjectsUpThroughTheAttributeIndex() throws Exception {
        // With 3 objects per block, ten objects need at least ceil(10 / 3) = 4 blocks.
        Settings.set("ovt.block.objects", "3");
        String file = dir.resolve("blocks.ovt").toString();
        Properties info = new Properties();
        // The writer fills info with ObjectCount and BlockCount and builds an index on the Name
        // attribute of the "Attributes" set.
        DataSetWriter.writeFile(file, FileFormatReader.FLAG_COMPRESSED, points(), info, new String[] {"Attributes.Name"});
        assertEquals("10", info.getProperty("ObjectCount"));

        // Streaming, through 64 KB pages.
        OVTDataSet dataSet = OVTDataSet.openRemoteFile(file, true);
        ArrayList<String> blocks = dataSet.listModelBlocks(3, null, null);
        // The block keys listed must agree with the BlockCount the writer reported.
        assertEquals(info.getProperty("BlockCount"), String.valueOf(blocks.size()));
        assertTrue(blocks.size() >= 4);
        int count = 0;
        // Each block holds at most 3 objects, its stored count matches its content, and its stored
        // bounds contain its points. A total of 10 shows no object was lost or repeated.
        for (String block : blocks) {
            Model model = dataSet.getModelBlock(3, block);
            assertTrue(model.getObjectCount() <= 3);
            assertEquals(model.getObjectCount(), dataSet.getModelBlockObjectCount(3, block));
            for (SpatialInformationObject object : model.getObjects())
                assertTrue(dataSet.getModelBlockBounds(3, block).contains2D(((SpatialPoint) object.getSpatialObject()).getCoordinate(0)));
            count += model.getObjectCount();
        }
        assertEquals(10, count);
        dataSet.close();

        // The attribute index gives the blocks of the asked values; geometry can be left out.
        OVTDataSet local = OVTDataSet.openRemoteFile(file, false);
        // Only Name = "yield" is asked for in model 3, so the sorted ids are the odd ones.
        AttributeRestriction restriction = new AttributeRestriction(3);
        restriction.add(new AttributeRestrictionItem("Attributes", "Name", new Object[] {"yield"}));
        assertArrayEquals(new long[] {1, 3, 5, 7, 9}, ids(local.getObjects(3, restriction, null)));
        // The fourth argument is false here, and the objects come back without geometry but still
        // carry their one attribute set.
        ModelIterator names = local.getModel(3, null, true, false, null);
        Model block = names.nextBlock();
        assertFalse(block.getObject(0).hasSpatialObject());
        assertEquals(1, block.getObject(0).getAttributeSetCount());
        // The iterator is closed before the dataset it reads from.
        names.close();
        local.close();
    }

    @Test
    void givesNoObjectsOfAModelThatIsNotInTheFile() throws Exception {
        String file = dir.resolve("signs.ovt").toString();
        new OVTDataSet(file).setContent(points(), false, null);
        OVTDataSet dataSet = OVTDataSet.openRemoteFile(file, false);
        assertEquals(0, dataSet.getObjects(9, null, null, null).length);
        dataSet.close();
    }

    @Test
    void opensAsAResourceDataSetThroughTheRegisteredDriver() throws Exception {
        // Initializing first lets ResourceDataSet find a driver for the ".ovt" file.
        com.torvibex.tool.extension.ExtensionManager.initialize();
        String file = dir.resolve("signs.ovt").toString();
        // One ResourceDataSet writes the file, and a fresh one reads it back from disk.
        new com.torvibex.orbit.core.dataset.ResourceDataSet(file).setContent(points(), false, null);
        com.torvibex.orbit.core.dataset.ResourceDataSet dataSet = new com.torvibex.orbit.core.dataset.ResourceDataSet(file);
        assertEquals(10, dataSet.getObjectCount());
        assertEquals(10, dataSet.getModelObjectCount(3));
        // A file that does not exist reads as 0 objects instead of throwing.
        assertEquals(0, new com.torvibex.orbit.core.dataset.ResourceDataSet(dir.resolve("absent.ovt").toString()).getObjectCount());
    }

    @Test
    void refusesFilesThatAreNotOVT() throws Exception {
        Path text = dir.resolve("notes.ovt");
        Files.write(text, "plain text".getBytes("UTF-8"));
        // Plain text fails the version check and gets license type -1.
        assertFalse(OVTDataSet.correctVersion(text.toString()));
        assertEquals(-1, OVTDataSet.getLicenseType(text.toString()));
        Exception e = assertThrows(RuntimeException.class, () -> OVTDataSet.openRemoteFile(text.toString(), false));
        assertTrue(e.getMessage().contains("is not an OVT file"));
    }
}
