/*
 * Tests the descriptor file kept beside a resource, with the same name and the ".ord" extension.
 * Content type and CRS setters write operations into it and create it if needed, and the getters
 * read them back from either the resource path or the descriptor path. A second value for the same
 * setting replaces the earlier operation. A separate test runs a CRS operation built from a key
 * and checks the CRS it leaves on the description.
 */
package com.torvibex.orbit.system.dataset.descriptor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.system.dataset.descriptor.contenttype.ContentType;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.ResourceCRS;
import com.torvibex.tool.datakey.DataKey;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The resource descriptor beside a resource: settings stored in it are read back, updated in place
 * and found from the resource path or the descriptor path alike.
 */
class ResourceDescriptorTest {

    @TempDir
    Path folder;

    @Test
    void storesAndUpdatesTheCrsAndContentTypeOfAResource() throws Exception {
        // The descriptor is expected at the resource path with its extension swapped to ".ord".
        String resource = new File(folder.toFile(), "roads.shp").getPath();
        String descriptor = new File(folder.toFile(), "roads.ord").getPath();
        // Before any setting is stored, there is no descriptor and no CRS.
        assertNull(ResourceDescriptor.read(resource));
        assertNull(DataSetCRS.getResourceCRS(resource));

        // Setting a value creates the descriptor file if it does not exist yet.
        ContentType.setResourceDataType(resource, "TIN");
        DataSetCRS.setResourceCRS(resource, "31370");

        assertTrue(new File(descriptor).exists());
        assertEquals("TIN", ContentType.getDataType(resource));
        assertEquals("31370", DataSetCRS.getResourceCRS(resource));
        // The asynchronous read, given the descriptor path, gives the same CRS once waitFor
        // returns.
        assertEquals("31370", ResourceCRS.getResourceCRSAsync(descriptor).waitFor());

        // A second CRS replaces the first one instead of adding an operation
        DataSetCRS.setResourceCRS(resource, "4326");
        ContentType.setResourceDataType(resource, "DEM");
        // Each setter replaced its own earlier operation, so one CRS and one content type
        // operation remain.
        assertEquals(2, ResourceDescriptor.read(descriptor).getOperations().length);
        assertEquals("4326", ResourceCRS.getResourceCRS(resource));
        assertEquals("DEM", ContentType.getDataType(descriptor));
    }

    @Test
    void aVerticalCrsThatMakesNoCompoundLeavesTheDataSetCrs() throws Exception {
        // Dataset CRS key with a vertical CRS child; the two codes do not combine into a compound
        // CRS.
        DataKey key = new DataKey("DataSetCRS", "99999999");
        key.addChild(new DataKey("VerticalCRS", "5773"));
        DataSetCRS operation = new DataSetCRS();
        operation.initialize(key, null);
        DataSetDescription description = new DataSetDescription("roads");
        operation.run(description, new ModelDefinition[0]);
        // Without a compound CRS, the operation sets the horizontal code from the key on the
        // description.
        assertEquals("99999999", description.getCRS());
    }
}
