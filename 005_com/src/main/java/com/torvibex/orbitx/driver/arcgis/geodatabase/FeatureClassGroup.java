/*
 * Opens one geodatabase workspace described by a configuration file, and holds one
 * FeatureClassWrapper per MODEL entry. The constructor reads the file, opens an SDE or Shapefile
 * workspace chosen by the TYPE key, logs the feature classes it finds and builds the wrappers.
 * toModels and updateFromModels then read or rewrite every wrapped feature class, and close
 * releases the wrappers before the workspace. ArcObjects calls take ArcObjectsUtil.lock. The
 * group's own lock keeps one read or write pass over the wrappers from interleaving with another
 * pass on the same group.
 */
package com.torvibex.orbitx.driver.arcgis.geodatabase;

import com.esri.arcgis.datasourcesGDB.SdeWorkspaceFactory;
import com.esri.arcgis.datasourcesfile.ShapefileWorkspaceFactory;
import com.esri.arcgis.geodatabase.IDatasetName;
import com.esri.arcgis.geodatabase.IEnumDatasetName;
import com.esri.arcgis.geodatabase.Workspace;
import com.esri.arcgis.system.PropertySet;
import com.torvibex.orbit.core.dataset.DataSetUnit;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.datakey.DataKeyStore;
import com.torvibex.tool.message.Message;

class FeatureClassGroup {
    /**
     * The lock for synchronization
     */
    private Object lock = new Object();
    /**
     * The configuration of this ArcObjects datasource
     */
    private DataKey configuration = new DataKey("configuration", "");
    /**
     * The data source workspace
     */
    private Workspace workspace;
    /**
     * The feature class wrappers
     */
    private FeatureClassWrapper[] wrappers;

    /**
     * If opening the workspace itself throws, nothing is held yet and the exception passes
     * straight out. Failures after that point release what was opened before rethrowing.
     */
    FeatureClassGroup(String configurationPath) throws Exception {
        // open the configuration file
        configuration.addChildren(DataKeyStore.getReadInstance(configurationPath).readFromFile(configurationPath, configurationPath));
        // open the configuration workspace
        String type = configuration.getChild("TYPE").getValue();
        // TYPE is compared ignoring case, so 'sde' and 'SHAPEFILE' are both accepted.
        if (type.equalsIgnoreCase("SDE")) {
            workspace = openSdeWorkspace();
        } else if (type.equalsIgnoreCase("Shapefile")) {
            workspace = openShapefileWorkspace();
        } else {
            throw new RuntimeException("FeatureClassGroup : Illegal geodatabase type '" + type + "', use 'SDE' or 'Shapefile'");
        }
        try {
            // list feature classes in the geodatabase
            listFeatureClasses();
            // create the feature class wrappers
            DataKey[] modelKeys = configuration.getChildren("MODEL");
            // The array is sized before the loop fills it, so a failure part way through leaves
            // null slots, which releaseOpened skips.
            wrappers = new FeatureClassWrapper[modelKeys.length];
            for (int i = 0; i < modelKeys.length; i++) {
                wrappers[i] = new FeatureClassWrapper(this, modelKeys[i]);
            }
        } catch (Exception e) {
            releaseOpened();
            throw e;
        }

    }

    /**
     * Releases whatever wrappers and workspace were opened before construction failed.
     */
    private void releaseOpened() {
        if (wrappers != null) {
            for (int i = 0; i < wrappers.length; i++) {
                if (wrappers[i] != null) {
                    wrappers[i].close();
                }
            }
        }
        ArcObjectsUtil.release(workspace, "Workspace:WorkspaceFactory.open");
        workspace = null;
    }

    /**
     * Expects a fully constructed group. The wrappers are closed before the workspace their
     * feature classes were opened from is released.
     */
    final void close() {
        for (int i = 0; i < wrappers.length; i++) {
            wrappers[i].close();
        }
        ArcObjectsUtil.release(workspace, "Workspace:WorkspaceFactory.open");
        workspace = null;
    }

    private Workspace openSdeWorkspace() throws Exception {
        synchronized (ArcObjectsUtil.lock) {
            // get the database properties
            DataKey connection = configuration.getChild("CONNECTION");
            SdeWorkspaceFactory wf = new SdeWorkspaceFactory();
            PropertySet properties = new PropertySet();
            // Each connection property is read from the child key of the same name under
            // CONNECTION.
            properties.setProperty("SERVER", connection.getChild("SERVER").getValue());
            properties.setProperty("INSTANCE", connection.getChild("INSTANCE").getValue());
            properties.setProperty("DATABASE", connection.getChild("DATABASE").getValue());
            properties.setProperty("USER", connection.getChild("USER").getValue());
            properties.setProperty("PASSWORD", connection.getChild("PASSWORD").getValue());
            properties.setProperty("VERSION", connection.getChild("VERSION").getValue());
            // open the database
            Message.print("FeatureClassGroup", "Opening SDE workspace");
            return new Workspace(wf.open(properties, 0));
        }
    }

    private Workspace openShapefileWorkspace() throws Exception {
        synchronized (ArcObjectsUtil.lock) {
            DataKey filedir = configuration.getChild("FILEDIR");
            Message.print("FeatureClassGroup", "Opening Shapefile workspace '" + filedir.getValue() + "'");
            ShapefileWorkspaceFactory wf = new ShapefileWorkspaceFactory();
            // The FILEDIR value names the directory that is opened as the workspace.
            return new Workspace(wf.openFromFile(filedir.getValue(), 0));
        }
    }

    final Workspace getWorkspace() {
        return workspace;
    }

    /**
     * Only logs each name, category and type. Each name is released once logged, and the
     * enumeration is released after the loop.
     */
    private void listFeatureClasses() throws Exception {
        synchronized (ArcObjectsUtil.lock) {
            Message.print("FeatureClassGroup", "Listing all feature classes:");
            // dataset type 5: feature classes
            IEnumDatasetName dn = workspace.getDatasetNames(5);
            IDatasetName d;
            while ((d = dn.next()) != null) {
                Message.print("FeatureClassGroup", "Feature class '" + d.getName() +
                        "', category '" + d.getCategory() + "', type " + d.getType());
                ArcObjectsUtil.release(d, "IDatasetName:Workspace.getDatasetNames.next");
            }
            ArcObjectsUtil.release(dn, "IEnumDatasetName:Workspace.getDatasetNames");
        }
    }

    /**
     * Builds one Model per wrapper, in wrapper order, by reading every feature of each feature
     * class.
     */
    final Model[] toModels() throws Exception {
        synchronized(lock) {
            Model[] models = new Model[wrappers.length];
            for (int i = 0; i < wrappers.length; i++) {
                models[i] = wrappers[i].readModel(null);
            }
             return models;
        }
    }

    final void updateFromModels(Model[] models) throws Exception {
        synchronized(lock) {
            for (int i = 0; i < wrappers.length; i++) {
                FeatureClassWrapper fcw = wrappers[i];
                // find the model with the corresponding model id
                Model m = DataSetUnit.findModel(models, fcw.getModelId());
                // Each wrapper looks up the model carrying its own id. Wrappers with no matching
                // model are left unchanged, and models that match no wrapper are never used.
                if (m != null) {
                    fcw.writeModel(m, true);
                }
             }
         }
    }
}
