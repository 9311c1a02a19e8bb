/*
 * Round-trips OVF files in two ways: through the resource driver, with OrbitClientFactory writing
 * a MemoryDataSet and opening the file, and directly through OVFFile's static methods, which take
 * a version number and write flags. Each test starts with OVFDriver added to ResourceDriverManager
 * by class name and removes it again afterwards. survey() builds new models on every call: two 3D
 * poles with a name and a height, and two cables, one with an arc and one with no geometry.
 * arcCount shows whether arcs survived a write. The checks cover header counts and bounds,
 * attribute and coordinate values, which versions and options drop the object without geometry or
 * flatten arcs, the backup of a replaced file, missing files, an unsupported version, and files
 * that are not OVF or are cut short.
 */
package com.torvibex.orbitx.driver.ovf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.dataset.DataSetPermissions;
import com.torvibex.orbit.core.dataset.MemoryDataSet;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.core.spath.Segment;
import com.torvibex.orbit.core.spath.SegmentIterator;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbit.system.dataset.driver.ResourceDriverManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * OVF files written and read through the OVF resource driver, as the engine opens and writes
 * datasets, and through {@link OVFFile} with its older versions and write options.
 */
class OVFFileTest {

    /**
     * JUnit gives each test its own directory, so files written by one test never reach another.
     */
    @TempDir
    Path dir;

    /**
     * The driver manager is shared by the whole run. Registering before each test and removing
     * after it keeps the OVF driver from leaking into other test classes.
     */
    @BeforeEach
    void register() {
        ResourceDriverManager.addDriver(OVFDriver.class.getName());
    }

    @AfterEach
    void unregister() {
        ResourceDriverManager.removeDriver(OVFDriver.class.getName());
    }

    /* Poles (3D points with a name and a height), and cables: one line with an arc, one without geometry. */
    private static Model[] survey() {
        AttributeSetDefinition set = new AttributeSetDefinition(1, "Attributes");
        set.add(new AttributeDefinition("Name", null, 8, null));
        set.add(new AttributeDefinition("Height", null, 7, null));
        // Model id 1; the tests fetch it with getModel(1L), and it is index 0 in the header and in
        // readFile's array.
        ModelDefinition poles = new ModelDefinition(1, "Poles", CoordinateModel.CM_3D, 1, ModelDefinition.POINT);
        poles.addAttributeSet(set);
        Model poleModel = Model.create(poles);
        // With i = 1 and 2, the poles are P1 at (100, 200, 5) with height 9.5 and P2 at (200, 200,
        // 5) with height 10.5. These are the values the reads check: min X 100, pole 2's height
        // 10.5, Z 5.
        for (int i = 1; i <= 2; i++) {
            poleModel.addObject(new SpatialInformationObject(i, SpatialPoint.create(CoordinateModel.CM_3D, CoordinateModel.CM_3D.createXYZ(100 * i, 200, 5)),
                    new AttributeSet[] {new AttributeSet(1, 1, new Object[] {"P" + i, Double.valueOf(8.5 + i)})}), true);
        }
        // Model id 2, at index 1 in readFile's array.
        Model cableModel = Model.create(new ModelDefinition(2, "Cables", CoordinateModel.CM_2D, 5, ModelDefinition.LINE));
        SPath path = new SPath(CoordinateModel.CM_2D);
        path.moveTo(CoordinateModel.CM_2D.createXY(100, 200));
        // From (100, 200) through (150, 250) to (200, 200): one arc segment, ending at max X 200.
        path.arcTo(CoordinateModel.CM_2D.createXY(150, 250), CoordinateModel.CM_2D.createXY(200, 200));
        cableModel.addObject(new SpatialInformationObject(7, new SpatialLine(path), new AttributeSet[0]), false);
        // Object 8 has a null spatial object. Whether it survives a write is what separates the
        // version 1 and version 3 checks.
        cableModel.addObject(new SpatialInformationObject(8, null, new AttributeSet[0]), false);
        return new Model[] {poleModel, cableModel};
    }

    /**
     * Calls getSpatialObject().getPath() directly, so the tests only pass it object 7, which has
     * geometry.
     */
    private static int arcCount(SpatialInformationObject object) {
        int arcs = 0;
        for (SegmentIterator it = object.getSpatialObject().getPath().getSegmentIterator(); it.hasNext();)
            if (it.next().getType() == Segment.TYPE_ARC)
                arcs++;
        return arcs;
    }

    @Test
    void writesAndReadsADatasetThroughTheDriver() throws Exception {
        String file = dir.resolve("survey.ovf").toString();
        MemoryDataSet source = new MemoryDataSet(new DataSetDescription("survey"), DataSetPermissions.NO_EDITING, survey(), null);
        // The write is expected to return an empty collection.
        assertEquals(0, OrbitClientFactory.writeDataSet(file, source).size());

        // A driver write yields version 4. The header is cast to OVFHeader4 to read per-model
        // data: model index 0 holds 2 poles with min X 100.
        OVFHeader2 header = OVFFile.readHeader(file);
        assertEquals(4, header.getVersion());
        assertEquals(2, ((OVFHeader4) header).getModelObjectCount(0));
        assertEquals(100.0, ((OVFHeader4) header).getModelBounds(0).getMinX());

        I_DataSet dataSet = OrbitClientFactory.openDataSet(file);
        Model[] models = dataSet.getModels();
        assertEquals(2, models.length);
        Model poles = dataSet.getModel(1L);
        assertEquals("Poles", poles.getDefinition().getName());
        SpatialInformationObject pole = poles.findObject(2);
        assertEquals("P2", pole.getAttribute(poles.getDefinition(), "Attributes", "Name"));
        assertEquals(10.5, pole.getAttribute(poles.getDefinition(), "Attributes", "Height"));
        // Z = 5 shows the 3D coordinate is kept, not only X and Y.
        assertEquals(5.0, ((SpatialPoint) pole.getSpatialObject()).getCoordinate(0).getZ());
        // The driver keeps every object and the arcs of the paths.
        Model cables = dataSet.getModel(2L);
        // The count of 2 includes object 8, which has no geometry.
        assertEquals(2, cables.getObjectCount());
        assertEquals(1, arcCount(cables.findObject(7)));
        dataSet.close();
    }

    @Test
    void olderVersionsAndWriteOptions() throws Exception {
        String file = dir.resolve("construction.ovf").toString();

        // Version 1 without options: the object without spatial object is left out, arcs are kept.
        OVFFile.writeFile(file, 1, false, false, false, survey());
        assertEquals(1, OVFFile.getVersion(file));
        Model[] models = OVFFile.readFile(file);
        // Poles keep both objects, while cables drop object 8, leaving 1.
        assertEquals(2, models[0].getObjectCount());
        assertEquals(1, models[1].getObjectCount());
        assertEquals(1, arcCount(models[1].findObject(7)));
        // A file written here has license type 0, and that type counts as valid.
        assertEquals(0, OVFFile.getLicenseType(file));
        assertTrue(OVFFile.hasValidLicenseType(file));

        // Version 3 with straight lines, hiders and a backup of the former file.
        OVFFile.writeFile(file, 3, true, true, false, true, survey());
        // The version 1 file written just before is kept as ".bak", so the backup still reads as
        // version 1.
        assertTrue(new File(file + ".bak").exists());
        assertEquals(1, OVFFile.getVersion(file + ".bak"));
        models = OVFFile.readFile(file);
        assertEquals(3, OVFFile.getVersion(file));
        // Object 8 is kept again here, so cables have 2 objects.
        assertEquals(2, models[1].getObjectCount());
        SpatialInformationObject cable = models[1].findObject(7);
        // No arc is left, yet the line has more than the 3 points of start, middle and end, and it
        // still ends at X 200.
        assertEquals(0, arcCount(cable));
        assertTrue(cable.getSpatialObject().getPath().getCoordinateCount() > 3);
        assertEquals(200.0, cable.getSpatialObject().getBounds().getMaxX(), 1e-9);

        // A missing file gives null rather than an exception.
        assertNull(OVFFile.readFile(dir.resolve("missing.ovf").toString()));
        // Version 5 cannot be written.
        assertThrows(RuntimeException.class, () -> OVFFile.writeFile(file, 5, false, false, false, survey()));
    }

    @Test
    void refusesFilesThatAreNotWholeOVFFiles() throws Exception {
        Path text = dir.resolve("notes.ovf");
        Files.write(text, "not a vector file".getBytes("UTF-8"));
        // The lambda covers both opening and getModels, so the test passes whichever of the two
        // throws.
        Exception e = assertThrows(Exception.class, () -> OrbitClientFactory.openDataSet(text.toString()).getModels());
        assertTrue(e.getMessage().contains("is not an OVF file"), e.toString());

        // A file cut short ends inside its models.
        String file = dir.resolve("cut.ovf").toString();
        // Written as version 4. Dropping the last 20 bytes then makes readFile end inside the
        // models, and it must throw rather than return partial content.
        OVFFile.writeFile(file, 4, false, true, true, survey());
        byte[] content = Files.readAllBytes(new File(file).toPath());
        Files.write(new File(file).toPath(), java.util.Arrays.copyOf(content, content.length - 20));
        assertThrows(Exception.class, () -> OVFFile.readFile(file));
    }
}
