/*
 * Tests the client's dataset lifecycle against an in-memory resource driver for "*.mem" names,
 * whose saved models go into the static STORE map, plus a dataset built in memory and added to the
 * local server. Before each test, STORE is emptied and the driver is registered by class name;
 * after each test it is unregistered, so the global driver registry and saved models do not carry
 * over. The first test opens a resource, changes, saves and closes it, and checks the listener
 * events and a reopen through another client. The second adds, lists and closes a memory dataset.
 */
package com.torvibex.orbit.engine.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.dataset.DataSetPermissions;
import com.torvibex.orbit.core.dataset.MemoryDataSet;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.ModelMerger;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_DataSetListener;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbit.system.dataset.driver.ResourceDriver;
import com.torvibex.orbit.system.dataset.driver.ResourceDriverInfo;
import com.torvibex.orbit.system.dataset.driver.ResourceDriverManager;
import com.torvibex.orbit.system.dataset.driver.ResourceFormat;
import com.torvibex.orbit.system.dataset.driver.ResourcePool;
import com.torvibex.tool.status.StatusList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The client of the engine: datasets of its local server opened through the resource driver of
 * their name, changed, saved and closed, with the listeners told.
 */
class DefaultClientTest {

    /** Models "written" by the driver below, by resource name. */
    static final HashMap<String, Model[]> STORE = new HashMap<String, Model[]>();

    /** Driver of "*.mem" resources, whose models live in STORE. */
    public static final class MemoryStoreDriver implements ResourceDriver {
        /**
         * Kept only so getContext returns what setContext was given; the driver never reads it
         * itself.
         */
        private DataSet context;
        /**
         * Resource name from openResource, used as the STORE key by both readResource and
         * writeResource, so openResource must run before either.
         */
        private String name;
        public DataSet getContext() { return context; }
        public void setContext(DataSet context) { this.context = context; }
        public ResourceDriverInfo getDriverInfo() {
            // One format matching "*.mem" with 1.0 for both read and write quality, so the manager
            // can pick this driver for a name like "survey.mem".
            return new ResourceDriverInfo(MemoryStoreDriver.class.getName(), "Memory store", "Test", "1", new ResourceFormat[] {
                new ResourceFormat("MEM", "Memory store", "1", "*.mem", 1.0f, 1.0f, true, false, null)});
        }
        public void openResource(ResourcePool pool, String name, Properties properties) { this.name = name; }
        public void closeResource() { }
        public void resetResource() { }
        public boolean hasDynamicReading() { return false; }
        public boolean canReadResource() { return true; }
        /**
         * A name with nothing saved yet reads as a dataset with no models, which is why a fresh
         * "survey.mem" opens empty.
         */
        public DataSet readResource(boolean background) {
            Model[] models = STORE.containsKey(name) ? STORE.get(name) : new Model[0];
            // The read dataset gets NO_EDITING permissions and no further argument beyond the
            // models.
            return new MemoryDataSet(new DataSetDescription(name), DataSetPermissions.NO_EDITING, models, null);
        }
        public boolean canWriteResource() { return true; }
        /**
         * A check-only call writes nothing; otherwise the models of the dataset replace whatever
         * STORE held under this name.
         */
        public void writeResource(DataSet dataSet, boolean checkOnly, StatusList statuses) throws Exception {
            if (!checkOnly) STORE.put(name, ModelMerger.createModels(dataSet));
        }
    }

    /** Records the events it is told, as "event:dataset". */
    static final class Recorder implements I_DataSetListener {
        /**
         * Events in the order they were told, so the whole sequence can be compared as one string.
         */
        final ArrayList<String> events = new ArrayList<String>();
        public void openedDataSet(I_DataSet dataSet) { events.add("opened:" + dataSet.getDataSetName()); }
        public void closingDataSet(I_DataSet dataSet) { events.add("closing:" + dataSet.getDataSetName()); }
        public void closedDataSet(String name) { events.add("closed:" + name); }
        public void changedDataSet(I_DataSet dataSet) { events.add("changed:" + dataSet.getDataSetName()); }
        public void copiedDataSet(I_DataSet source, I_DataSet copy) { events.add("copied:" + source.getDataSetName()); }
    }

    @BeforeEach
    void register() {
        // STORE is static and shared by both tests, so a save in one must not be read by the
        // other.
        STORE.clear();
        ResourceDriverManager.addDriver(MemoryStoreDriver.class.getName());
    }

    @AfterEach
    void unregister() {
        // Registration is global, so the driver is removed to keep it out of later tests.
        ResourceDriverManager.removeDriver(MemoryStoreDriver.class.getName());
    }

    /**
     * Builds model 1 with point objects 1..count, where object i lies at (i, 2i); for example,
     * object 1 sits at (1, 2).
     */
    private static Model pointModel(int count) {
        Model model = Model.create(new ModelDefinition(1, "Points", CoordinateModel.CM_2D, 1, 0));
        for (int i = 1; i <= count; i++) {
            model.addObject(new SpatialInformationObject(i, SpatialPoint.create(CoordinateModel.CM_2D,
                    CoordinateModel.CM_2D.createXY(i, 2 * i)), new AttributeSet[0]), true);
        }
        return model;
    }

    @Test
    void opensChangesSavesAndClosesAResource() throws Exception {
        // A new client starts closed and must be opened before datasets can be opened on it.
        I_OrbitClient client = OrbitClientFactory.create();
        assertTrue(client.isClosed());
        client.open();
        Recorder recorder = new Recorder();
        client.addDataSetListener(recorder);

        I_DataSet dataSet = client.openDataSet("survey.mem");
        // Opening the same name again returns the already open dataset instead of a second one, so
        // the count stays 1.
        assertSame(dataSet, client.openDataSet("survey.mem"));
        assertSame(dataSet, client.findDataSet("survey.mem"));
        assertEquals(1, client.getDataSetCount());
        assertTrue(dataSet.isLocal());
        // Nothing is stored under "survey.mem" yet, so the driver read gives no models.
        assertEquals(0, dataSet.getModels().length);

        // Changes that cannot be undone wait for save and mark the dataset as changed
        dataSet.setModels(new Model[] {pointModel(3)}, false);
        // The change is held in the dataset until save; the driver has not written it yet.
        assertTrue(dataSet.hasChanged());
        assertFalse(STORE.containsKey("survey.mem"));
        assertEquals(3, dataSet.getModel(1L).getObjectCount());
        // Save hands the dataset to writeResource, which fills STORE and clears the changed flag.
        dataSet.save();
        assertFalse(dataSet.hasChanged());
        assertEquals(3, STORE.get("survey.mem")[0].getObjectCount());

        // Object 1 was placed at (1, 2), so the lowest y of its bounds is 2.0.
        assertEquals(2.0, dataSet.readObject(1, 1).getSpatialObject().getBounds().getMinY());
        // An unknown model id gives null rather than an exception.
        assertNull(dataSet.getModel(9L));

        // Closing drops the dataset from the client; later calls on it throw
        // IllegalStateException.
        dataSet.close();
        assertTrue(dataSet.isClosed());
        assertNull(client.findDataSet("survey.mem"));
        // Only one changed event is recorded across setModels and save; closing sends closing
        // before closed.
        assertEquals("[opened:survey.mem, changed:survey.mem, closing:survey.mem, closed:survey.mem]", recorder.events.toString());
        assertThrows(IllegalStateException.class, () -> dataSet.getModels());

        // Another client reads what was saved
        I_DataSet reopened = OrbitClientFactory.openDataSet("survey.mem");
        assertEquals(3, reopened.getModel(1L).getObjectCount());
        client.close();
        assertTrue(client.isClosed());
    }

    @Test
    void addsDatasetsBuiltInMemoryToTheLocalServer() throws Exception {
        I_OrbitClient client = OrbitClientFactory.create();
        client.open();
        // Holds two points and carries NO_EDITING permissions, which makes the later setModels
        // call fail.
        MemoryDataSet memory = new MemoryDataSet(new DataSetDescription("scratch"), DataSetPermissions.NO_EDITING,
                new Model[] {pointModel(2)}, null);

        // Returns the client-side dataset for the memory dataset, while the server keeps the very
        // same MemoryDataSet instance.
        I_DataSet added = client.addDataSet(client.getLocalDataSetServer(), memory);
        assertSame(added, client.listDataSets()[0]);
        assertSame(memory, client.getLocalDataSetServer().findDataSet("scratch"));
        assertEquals(2, added.getObjectCount());
        // Adding the same dataset a second time throws.
        assertThrows(RuntimeException.class, () -> client.addDataSet(client.getLocalDataSetServer(), memory));
        // A dataset without content permission refuses changes before anything runs
        assertThrows(RuntimeException.class, () -> added.setModels(new Model[0]));

        // Closing by name also removes the dataset from the local server.
        client.closeDataSet("scratch");
        assertNull(client.getLocalDataSetServer().findDataSet("scratch"));
        client.close();
    }
}
