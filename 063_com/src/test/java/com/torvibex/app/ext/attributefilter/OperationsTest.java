/*
 * Checks the dataset changes that remove rows of an attribute set and that unjoin a set, on an OVF
 * copy of the PostProcessQueryTest parcels (parcel 1 owned by Ann and Bob, parcel 2 by Carl). The
 * OVF driver is registered for the test and removed in finally, after the client is closed. Each
 * change goes through change, which wraps it in a one-item change list and applies it to the
 * opened dataset.
 */
package com.torvibex.app.ext.attributefilter;

import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.dataset.DataSetPermissions;
import com.torvibex.orbit.core.dataset.MemoryDataSet;
import com.torvibex.orbit.core.filter.AttributeSetFilter;
import com.torvibex.orbit.core.filter.ext.AttributeRestriction;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbit.system.dataset.driver.ResourceDriverManager;
import com.torvibex.orbit.system.dataset.operation.change.DataSetChange;
import com.torvibex.orbit.system.dataset.operation.change.DataSetChangeList;
import com.torvibex.orbitx.driver.ovf.OVFDriver;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/** The changes the wizard applies: which rows stay, and what a change refuses. */
class OperationsTest {

    @TempDir
    Path dir;

    @Test
    void rowsKeptDroppedAndRefused() throws Exception {
        ResourceDriverManager.addDriver(OVFDriver.class.getName());
        I_OrbitClient client = OrbitClientFactory.create();
        client.open();
        try {
            String file = dir.resolve("parcels.ovf").toString();
            OrbitClientFactory.writeDataSet(file, new MemoryDataSet(new DataSetDescription(file),
                    DataSetPermissions.NO_EDITING, new Model[] {PostProcessQueryTest.parcels()}, null));
            I_DataSet parcels = client.openDataSet(file);

            /* A filter on another set changes nothing. */
            change(parcels, new RemoveAttributeSetsOperation(1, "Owners", restriction("Notes", "Bob")));
            assertEquals(2, parcels.getModels()[0].getObjectCount());

            /* Only Bob stays: parcel 2 has no owner left and is dropped. */
            change(parcels, new RemoveAttributeSetsOperation(1, "Owners", restriction("Owners", "Bob")));
            Model model = parcels.getModels()[0];
            assertEquals(1, model.getObjectCount());
            assertEquals(List.of("Bob"), PostProcessQueryTest.owners(model.getObject(0)));

            /* An unknown model or attribute set is refused; unjoining a set without join keeps it. */
            assertThrows(Exception.class, () -> change(parcels, new RemoveAttributeSetsOperation(9, "Owners", restriction("Owners", "Bob"))));
            assertThrows(Exception.class, () -> change(parcels, new UnjoinOperation(1, "Nothing")));
            // Owners exists but was never joined, so unjoining it leaves the set in the
            // definition.
            change(parcels, new UnjoinOperation(1, "Owners"));
            assertEquals("Owners", parcels.getModels()[0].getDefinition().findAttributeSet("Owners").getName());
        } finally {
            client.close();
            ResourceDriverManager.removeDriver(OVFDriver.class.getName());
        }
    }

    /**
     * Builds a filter that keeps the rows of the named set whose Name attribute is IN the single
     * given value.
     */
    private static AttributeSetFilter restriction(String set, String name) {
        return new AttributeRestriction(set, "Name", "IN", new Object[] {name});
    }

    private static void change(I_DataSet dataSet, DataSetChange change) throws Exception {
        dataSet.change(DataSetChangeList.fromArray(new DataSetChange[] {change}), false);
    }
}
