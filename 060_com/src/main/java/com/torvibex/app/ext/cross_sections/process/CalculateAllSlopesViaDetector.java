/*
 * Runs the detector module over the whole point-cloud dataset on a background thread, then
 * refreshes the control panel. run() raises the running flag, closes the data type's own dataset
 * connections and calls process(). process() saves the project, builds the parameter map, opens an
 * orbit client and the point-cloud dataset, and calls detectObjects with the shared progress
 * monitor. It then closes the dataset and client, updates the legend files and asks the panel to
 * refresh. run()'s finally clears the flag, reopens the connections and resets the cancel button,
 * whether or not the work succeeded.
 */
package com.torvibex.app.ext.cross_sections.process;

import com.torvibex.app.ext.cross_sections.control.ControlPanel;
import com.torvibex.app.ext.cross_sections.datatype.SectionsDataType;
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
 * Calculate All Slopes
 */
public final class CalculateAllSlopesViaDetector implements Runnable {

    private ControlPanel controlPanel;
    
    private SectionsDataType sectionsDataType;
    
    /**
     * The same monitor is handed to the detector and later to refreshAfterDetector.
     */
    private DefaultProgressMonitor progressMonitor;
    
    /**
     * Written by the worker thread and read through processing() from other threads; volatile
     * makes each write visible to those readers without locking.
     */
    private volatile boolean running;
    
    /**
     * Main Constructor
     * @param controlPanel
     * @param sectionsDataType
     * @param progressMonitor 
     */
    public CalculateAllSlopesViaDetector(ControlPanel controlPanel, 
            SectionsDataType sectionsDataType, DefaultProgressMonitor progressMonitor) {
        this.controlPanel = controlPanel;
        this.sectionsDataType = sectionsDataType; 
        this.progressMonitor = progressMonitor;
    }
    
    /**
     * Perform the process via the Detector
     */
    public final void process() {
        try {
            // Runs before the parameter map is built and before any orbit client is opened, so the
            // save is done even if detection later fails.
            sectionsDataType.saveProjectFile(true);//firstly save project

            //parameters
            int numberSection = -1;
            boolean word = false;
            boolean newVersion = true;
            // The -1 goes in the section-number position, where the single-profile process passes
            // a real section number; newVersion is true here, unlike the preparation processes.
            TreeMap<String, Object> parameters = sectionsDataType.getGenericParameters(
                    false, word, numberSection, false, newVersion, null);
            PropertiesUtils.printParameters(parameters);

            //let's calculate all slopes via the main process using the Detector module
            I_OrbitClient orbitClient = OrbitClientFactory.create();
            orbitClient.open();
            // Declared outside the inner try so it is still in scope for the legend-file step
            // after the client has been closed.
            String featureType;
            try {
            //datasets
            I_DataSet pointCloudSourceDataSet = orbitClient.openDataSet(sectionsDataType.getOpcFileName());
            ArrayList<I_DataSet> dataSets = new ArrayList<I_DataSet>();
            dataSets.add(pointCloudSourceDataSet);
            //results
            Map<String, Object> results = new TreeMap<String, Object>();
            //process
            FeatureDetector featureDetector = sectionsDataType.getDetector().getFeatureDetector();
            featureType = featureDetector.getFeatureType();
            // The detector is asked for its own feature type, which is passed straight back;
            // results is filled by the call but never read afterwards, and finished is only
            // logged.
            boolean finished = featureDetector.detectObjects(featureType, "automated", 
                    dataSets, parameters, results, progressMonitor); 
            Message.print("CalculateAllSlopesViaDetector", "All slopes calculated? " + finished);
            }
            catch(Exception e) {
                // On failure the dataset and client are closed here and the exception is rethrown
                // to the outer catch, which only logs it, so the legend and refresh steps are
                // skipped.
                orbitClient.closeDataSet(sectionsDataType.getOpcFileName());
                orbitClient.close();
                throw e;
            }

            //close all stores
            orbitClient.closeDataSet(sectionsDataType.getOpcFileName());
            orbitClient.close();
            
            //load and rename legend files simplified
            DetectionUtils.checkLegendFilesSimplified(
                    sectionsDataType.getExtensionDirectory(), featureType, 
                    sectionsDataType.getAnalyzeDirectory());
            
            //REFRESH AFTER DETECTOR
            controlPanel.refreshAfterDetector(sectionsDataType, progressMonitor);
        }
        catch(Exception e) {
            Message.printError("CalculateAllSlopesViaDetector", e, 
                    "Error while processing");
        }
    }

    public final boolean processing() {
        return running;
    }
    
    /**
     * Run the thread to calculate all slopes
     */
    @Override
    public final void run() {
        try {
            // Set before enabledComponents(), so processing() already returns true when the panel
            // is updated.
            running = true;
            // Closes the data type's own connections before process() opens the same file through
            // a separate orbit client; finally reopens them.
            sectionsDataType.closeDataSets();//firstly close all data set connections in order to process
            controlPanel.enabledComponents();
            process();
        }
        catch(Exception e) {
            Message.printError("CalculateAllSlopesViaDetector", e, 
                    "Error while calculating all slopes");
        }
        finally{
            // These steps run on failure too, so the flag is cleared, the panel re-enabled and the
            // connections reopened even when process() or closeDataSets() throws.
            running = false;
            controlPanel.enabledComponents();
            sectionsDataType.openDataSets();//reopen data set connections
            controlPanel.resetButtonCancelCalculateAllSlopes();
        }
    }
    
    /**
     * Start the process with a thread
     */
    public final void startProcess() {
        // Each call creates and starts a new thread running run(); callers can poll processing()
        // to see whether it is still active.
        new Thread(this).start();
    }
    
}// end class
