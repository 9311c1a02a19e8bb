/*
 * Prepares selections for all sections by running the detector module on a background thread, then
 * refreshes the control panel. run() raises the running flag, closes the data type's dataset
 * connections and calls process(). process() reads the plugin settings and builds the parameter
 * map in selection mode. It opens an orbit client and the point-cloud dataset, runs detectObjects
 * with the shared progress monitor, closes the client, updates the legend files and refreshes the
 * panel. run()'s finally clears the flag, reopens the connections and resets the selections cancel
 * button.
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
 * Prepare All Selections
 */
public final class PrepareAllSelectionsViaDetector implements Runnable {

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
    public PrepareAllSelectionsViaDetector(ControlPanel controlPanel,
            SectionsDataType sectionsDataType, DefaultProgressMonitor progressMonitor) {
        this.controlPanel = controlPanel;
        this.sectionsDataType = sectionsDataType;
        this.progressMonitor = progressMonitor;
    }
    
    /**
     * Perform the process via the Detector
     */
    public final void process() {
        // Declared outside the try so the catch can close a client opened before the failure; null
        // means nothing was opened or it is already closed.
        I_OrbitClient orbitClient = null;
        try {
            //plugin settings
            SettingsItem settingsItem = sectionsDataType.getSettingsItem();

            //parameters
            int numberSection = -1;
            boolean selections = true;//Prepare All Selections
            boolean newVersion = false; 
            // Selection mode comes from true in the second position, the slot the profile and
            // slope processes fill with false; the fourth position is false and -1 stands in for a
            // section number.
            TreeMap<String, Object> parameters = sectionsDataType.getGenericParameters(
                    false, selections, numberSection, false, newVersion, settingsItem);
            PropertiesUtils.printParameters(parameters);

            //let's process the prepare selections via the main process using the Detector module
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
            // finished is only logged and the results map is not read after the call.
            boolean finished = featureDetector.detectObjects(featureType, "automated", 
                    dataSets, parameters, results, progressMonitor); 
            Message.print("PrepareAllSelectionsViaDetector", "All selections prepared? "+ finished);

            //close all stores
            orbitClient.closeDataSet(sectionsDataType.getOpcFileName());
            orbitClient.close();
            // Clearing the reference after a successful close stops the catch block from closing
            // again if the legend or refresh step throws.
            orbitClient = null;
            
            //load and rename legend files simplified
            DetectionUtils.checkLegendFilesSimplified(
                    sectionsDataType.getExtensionDirectory(), featureType, 
                    sectionsDataType.getAnalyzeDirectory());
            
            //REFRESH AFTER DETECTOR
            controlPanel.refreshAfterDetector(sectionsDataType, progressMonitor);
        }
        catch(Exception e) {
            Message.printError("PrepareAllSelectionsViaDetector", e, 
                    "Error while processing");
            if (orbitClient != null) {
                try {
                    // The inner finally makes close() run even when closeDataSet throws, and the
                    // outer catch then logs whichever exception escaped.
                    try {
                        orbitClient.closeDataSet(sectionsDataType.getOpcFileName());
                    } finally {
                        orbitClient.close();
                    }
                } catch (Exception closeException) {
                    Message.printError("PrepareAllSelectionsViaDetector", closeException, 
                            "Error while closing");
                }
            }
        }
    }

    public final boolean processing() {
        return running;
    }
    
    /**
     * Run the thread to prepare all selections
     */
    @Override
    public final void run() {
        try {
            running = true;
            // Connections are closed before process() opens the same file through its own client;
            // finally reopens them.
            sectionsDataType.closeDataSets();//firstly close all data set connections in order to process
            controlPanel.enabledComponents();
            process();
        }
        catch(Exception e) {
            Message.printError("PrepareAllSelectionsViaDetector", e, 
                    "Error while preparing all selections");
        }
        finally{
            // Runs on failure too, so the flag is cleared, the panel re-enabled and the
            // connections reopened.
            running = false;
            controlPanel.enabledComponents();
            sectionsDataType.openDataSets();//reopen data set connections
            controlPanel.resetButtonCancelPrepareAllSelections();
        }
    }
    
    /**
     * Start the process with a thread
     */
    public final void startProcess() {
        // Each call starts a new thread running run(); processing() tells whether it is still
        // active.
        new Thread(this).start();
    }
    
}// end class
