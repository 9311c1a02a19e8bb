/*
 * Prepares profiles for all sections by running the detector module on a background thread, then
 * refreshes the control panel. run() raises the running flag, closes the data type's dataset
 * connections and calls process(). process() reads the plugin settings and builds the parameter
 * map in profile mode. It opens an orbit client and the point-cloud dataset, runs detectObjects
 * with the shared progress monitor, closes the client, updates the legend files and refreshes the
 * panel. run()'s finally clears the flag, reopens the connections and resets the cancel button.
 */
package com.torvibex.app.ext.cross_sections.process;

import com.torvibex.app.ext.cross_sections.control.ControlPanel;
import com.torvibex.app.ext.cross_sections.datatype.SectionsDataType;
import com.torvibex.app.ext.cross_sections.models.SettingsItem;
import com.torvibex.detection.FeatureDetector;
import com.torvibex.detection.model.PropertiesUtils;
import com.torvibex.detection.multiset.publics.DetectionUtils;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbitx.uif.util.progress.DefaultProgressMonitor;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

/**
 * Prepare All Profiles
 */
public final class PrepareAllProfilesViaDetector implements Runnable {

    private ControlPanel controlPanel;
    
    private SectionsDataType sectionsDataType;
    
    private DefaultProgressMonitor progressMonitor;
    
    /**
     * Written by the worker thread and read through processing() from other threads; volatile
     * makes each write visible without locking.
     */
    private volatile boolean running;
    
    /**
     * Main Constructor
     * @param controlPanel
     * @param sectionsDataType
     * @param progressMonitor 
     */
    public PrepareAllProfilesViaDetector(ControlPanel controlPanel,
            SectionsDataType sectionsDataType, DefaultProgressMonitor progressMonitor) {
        this.controlPanel = controlPanel;
        this.sectionsDataType = sectionsDataType;
        this.progressMonitor = progressMonitor;
    }
    
    /**
     * Perform the process via the Detector
     */
    public final void process() {
        // Declared outside the try so the catch can still close a client opened before the
        // failure; null means there is nothing to close.
        I_OrbitClient orbitClient = null;
        try {
            //plugin settings
            SettingsItem settingsItem = sectionsDataType.getSettingsItem();
            
            //parameters
            int numberSection = -1;
            boolean word = false;
            boolean profiles = true; //Prepare All Profiles
            boolean newVersion = false;
            // Profile mode is selected by true in the fourth position, with -1 in place of a
            // section number and the settings item passed last.
            TreeMap<String, Object> parameters = sectionsDataType.getGenericParameters(
                    false, word, numberSection, profiles, newVersion, settingsItem);
            PropertiesUtils.printParameters(parameters);

            //let's process the prepare profiles via the main process using the Detector module
            orbitClient = OrbitClientFactory.create();
            orbitClient.open();
            //datasets
            I_DataSet pointCloudSourceDataSet = orbitClient.openDataSet(sectionsDataType.getOpcFileName());
            ArrayList<I_DataSet> dataSets = new ArrayList<I_DataSet>();
            dataSets.add(pointCloudSourceDataSet);
            //results
            Map<String, Object> results = new TreeMap<String, Object>();
            //process
            FeatureDetector featureDetector = sectionsDataType.getDetector().getFeatureDetector();
            String featureType = featureDetector.getFeatureType();
            // Only finished is used, and only for logging; the results map is not read after the
            // call.
            boolean finished = featureDetector.detectObjects(featureType, "automated", 
                    dataSets, parameters, results, progressMonitor); 
            Message.print("PrepareAllProfilesViaDetector", "All profiles prepared? "+ finished);

            //close all stores
            orbitClient.closeDataSet(sectionsDataType.getOpcFileName());
            orbitClient.close();
            // Nulling the reference after a successful close keeps the catch block from closing
            // the client a second time if the legend or refresh step throws.
            orbitClient = null;
            
            //load and rename legend files simplified
            DetectionUtils.checkLegendFilesSimplified(
                    sectionsDataType.getExtensionDirectory(), featureType, 
                    sectionsDataType.getAnalyzeDirectory());
            
            //REFRESH AFTER DETECTOR
            controlPanel.refreshAfterDetector(sectionsDataType, progressMonitor);
        }
        catch(Exception e) {
            // Errors are logged, not rethrown, so run() sees process() return normally and goes
            // straight to its finally.
            Message.printError("PrepareAllProfilesViaDetector", e, 
                    "Error while processing");
            // closeDataSet and close each have their own try, so a failure closing the dataset
            // still lets close() run, and neither error replaces the original one already logged.
            if (orbitClient != null) {
                try {
                    orbitClient.closeDataSet(sectionsDataType.getOpcFileName());
                } catch (Exception ex) {
                    Message.printError("PrepareAllProfilesViaDetector", ex, "Error while closing data set");
                }
                try {
                    orbitClient.close();
                } catch (Exception ex) {
                    Message.printError("PrepareAllProfilesViaDetector", ex, "Error while closing client");
                }
            }
        }
    }

    public final boolean processing() {
        return running;
    }
    
    /**
     * Run the thread to prepare all profiles
     */
    @Override
    public final void run() {
        try {
            running = true;
            // The data type's connections are closed before process() opens the same file through
            // its own client, and finally reopens them.
            sectionsDataType.closeDataSets();//firstly close all data set connections in order to process
            controlPanel.enabledComponents();
            process();
        }
        catch(Exception e) {
            Message.printError("PrepareAllProfilesViaDetector", e, 
                    "Error while preparing all profiles");
        }
        finally{
            // Runs on failure too, so processing() returns false again and the panel is re-enabled
            // whatever happened.
            running = false;
            controlPanel.enabledComponents();
            sectionsDataType.openDataSets();//reopen data set connections
            controlPanel.resetButtonCancelPrepareAllProfiles();
        }
    }
    
    /**
     * Start the process with a thread
     */
    public final void startProcess() {
        // Each call starts a new thread running run(); processing() reports whether one is active.
        new Thread(this).start();
    }
    
}// end class
