/*
 * Checks the mask manager's rules directly on files in a temporary directory, writing masks with
 * MaskCreatorTest.writeMask. The tests cover how a free name is found, which files a location
 * lists, how an imported mask is centred, and how the .olg and .ini files follow a mask through
 * duplicate, rename, export and delete. The OVF driver is added before each test and removed after
 * it, because masks are written and read through it.
 */
package com.torvibex.app.ext.maskcreator;

import com.torvibex.app.ext.maskcreator.manager.MaskManager;
import com.torvibex.app.ext.maskcreator.model.MaskLocation;
import com.torvibex.orbit.core.dataset.MemoryDataSet;
import com.torvibex.orbit.system.dataset.driver.ResourceDriverManager;
import com.torvibex.orbitx.driver.ovf.OVFDriver;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.geom.Rectangle2D;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The names a mask gets, the files that travel with a mask, and which files a location lists. */
class MaskRulesTest {

    @TempDir
    Path dir;

    @BeforeEach
    void driver() {
        ResourceDriverManager.addDriver(OVFDriver.class.getName());
    }

    @AfterEach
    void removeDriver() {
        ResourceDriverManager.removeDriver(OVFDriver.class.getName());
    }

    @Test
    void aFreeNameNumbersTheNameInUse() throws Exception {
        File masks = dir.toFile();
        for (String name : List.of("tree", "tree_0", "tree_1", "big_oak")) {
            MaskCreatorTest.writeMask(new File(masks, name + ".ovf"), 0, 0, 1, 1);
        }
        MaskLocation location = new MaskLocation("Trees", masks, "trees");
        assertEquals("pole", MaskManager.getNotExistingName(location, "pole"));
        // "tree", "tree_0" and "tree_1" are taken, so numbering goes on at "tree_2"; a free name
        // such as "pole" comes back as it is.
        assertEquals("tree_2", MaskManager.getNotExistingName(location, "tree"));
        // A numbered name is numbered from its base, giving "tree_2" rather than "tree_1_0".
        assertEquals("tree_2", MaskManager.getNotExistingName(location, "tree_1"));
        // "big_oak" does not end in a number, so its underscore is kept and "_0" is appended.
        assertEquals("big_oak_0", MaskManager.getNotExistingName(location, "big_oak"));
        // A blank name or a null location yields null instead of a name.
        assertNull(MaskManager.getNotExistingName(location, " "));
        assertNull(MaskManager.getNotExistingName(null, "tree"));
    }

    @Test
    void aLocationListsTwoDimensionalAreaMasksOnly() throws Exception {
        File masks = dir.toFile();
        MaskCreatorTest.writeMask(new File(masks, "roof.ovf"), 0, 0, 1, 1);
        Files.writeString(new File(masks, "notes.txt").toPath(), "not a mask");
        assertTrue(new File(masks, "sub.ovf").mkdir());
        // A text file and a directory named like a mask are both left out, so only roof is listed.
        assertEquals(List.of("roof"), MaskCreatorTest.names(new MaskLocation("Car", masks, "car")));
    }

    @Test
    void aMaskImportedWithItsCornerAtTheOriginIsCentred() throws Exception {
        File masks = dir.resolve("masks").toFile();
        assertTrue(masks.mkdir());
        File drawn = dir.resolve("drawn.ovf").toFile();
        MaskCreatorTest.writeMask(drawn, 0, 0, 200, 50);
        assertTrue(MaskManager.importMask(masks, drawn, "roof"));
        Rectangle2D bounds = MemoryDataSet.loadFile(new File(masks, "roof.ovf").getPath())
                .getModels()[0].getObject(0).getSpatialObject().getPath().getBounds2D();
        // The 200 by 50 rectangle's centre (100,25) moves to the origin, giving bounds from
        // (-100,-25) with the same size.
        assertEquals(new Rectangle2D.Double(-100, -25, 200, 50), bounds);
    }

    @Test
    void theLegendAndSettingsTravelWithTheMask() throws Exception {
        File masks = dir.resolve("masks").toFile();
        assertTrue(masks.mkdir());
        File roof = new File(masks, "roof.ovf");
        MaskCreatorTest.writeMask(roof, 0, 0, 1, 1);
        Files.writeString(new File(masks, "roof.olg").toPath(), "legend");
        Files.writeString(new File(masks, "roof.ini").toPath(), "Width=100");

        /* Duplicated, renamed, exported and deleted together. */
        assertTrue(MaskManager.duplicateMask(roof, "hood"));
        assertEquals("legend", Files.readString(new File(masks, "hood.olg").toPath()));
        assertTrue(MaskManager.changeMaskName(new File(masks, "hood.ovf"), "bonnet"));
        // The old legend is gone after the rename, so companions are moved with the mask, not
        // copied.
        assertFalse(new File(masks, "hood.olg").exists());
        assertEquals("Width=100", Files.readString(new File(masks, "bonnet.ini").toPath()));
        File exported = dir.resolve("out/bonnet_copy.ovf").toFile();
        assertTrue(exported.getParentFile().mkdir());
        assertTrue(MaskManager.exportMask(new File(masks, "bonnet.ovf"), exported.getPath()));
        // Export places the legend next to the target under the target's base name.
        assertTrue(new File(exported.getParentFile(), "bonnet_copy.olg").isFile());
        assertTrue(MaskManager.deleteMask(new File(masks, "bonnet.ovf")));
        assertFalse(new File(masks, "bonnet.ini").exists());

        /* Refused: a missing mask, a blank name. */
        assertFalse(MaskManager.deleteMask(new File(masks, "bonnet.ovf")));
        assertFalse(MaskManager.changeMaskName(roof, " "));
        assertFalse(MaskManager.duplicateMask(new File(masks, "gone.ovf"), "x"));
        // The original mask survives all three refused calls.
        assertTrue(roof.isFile());
    }
}
