/*
 * Prepares the profile of one chosen section by running the detector module on a background
 * thread, then reloads that section and redraws the viewers. run() raises the running flag and
 * calls process(). process() builds the parameter map for the section's number, opens an orbit
 * client and the point-cloud dataset, and runs detectObjects with the shared progress monitor.
 * Nested finally blocks always close the dataset and client. The section is then refreshed, its
 * profile object is read again and the panel viewers are rebuilt and repainted. run()'s finally
 * clears the flag and resets the cancel button.
 */
package com.torvibex.app.ext.cross_sections.process;

import com.torvibex.app.ext.cross_sections.control.ControlPanel;
import com.torvibex.app.ext.cross_sections.datatype.SectionsDataType;
import com.torvibex.app.ext.cross_sections.manager.SectionsManager;
import com.torvibex.app.ext.cross_sections.models.Section;
import com.torvibex.app.ext.cross_sections.models.SettingsItem;
import com.torvibex.detection.FeatureDetector;
import com.torvibex.detection.model.PropertiesUtils;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbitx.uif.util.progress.DefaultProgressMonitor;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

/**
 * Prepare just one profile
 */
public final class PrepareOneProfileViaDetector implements Runnable {

    private ControlPanel controlPanel;
    
    private SectionsDataType sectionsDataType;
    
    /**
     * The one section this run works on: its number selects it for the detector, and it is
     * refreshed and reread afterwards.
     */
    private Section section;
    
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
     * @param section
     * @param progressMonitor 
     */
    public PrepareOneProfileViaDetector(ControlPanel controlPanel, 
            SectionsDataType sectionsDataType, Section section, DefaultProgressMonitor progressMonitor) {
        this.controlPanel = controlPanel;
        this.sectionsDataType = sectionsDataType; 
        this.section = section;
        this.progressMonitor = progressMonitor;
    }
    
    /**
     * Perform the process via the Detector
     */
    public final void process() {
        try {
            int number = section.getNumber();
            Message.print("PrepareOneProfileViaDetector", "PROCESS section with number : "+number);
            
            //plugin settings
            SettingsItem settingsItem = sectionsDataType.getSettingsItem();
            
            //parameters
            int numberSection = number;
            boolean words = false;
            boolean profiles = true;//prepare one profile
            boolean newVersion = false;
            // The section's own number in the third position limits detection to that section, and
            // true in the fourth selects profile mode; the all-sections runs pass -1 there.
            TreeMap<String, Object> parameters = sectionsDataType.getGenericParameters(
                    false, words, numberSection, profiles, newVersion, settingsItem);
            PropertiesUtils.printParameters(parameters);

            //let's process the prepare profiles via the main process using the Detector module
            I_OrbitClient orbitClient = OrbitClientFactory.create();
            orbitClient.open();
            // The nested finally blocks close the dataset and then the client even when detection
            // throws; the exception then reaches the outer catch and the refresh steps below are
            // skipped.
            try {
                //datasets
                I_DataSet pointCloudSourceDataSet = orbitClient.openDataSet(sectionsDataType.getOpcFileName());
                try {
                    ArrayList<I_DataSet> dataSets = new ArrayList<I_DataSet>();
                    dataSets.add(pointCloudSourceDataSet);
                    //results
                    Map<String, Object> results = new TreeMap<String, Object>();
                    //process
                    FeatureDetector featureDetector = sectionsDataType.getDetector().getFeatureDetector();
                    String featureType = featureDetector.getFeatureType();
                    // finished is only logged; the results map is not read after the call.
                    boolean finished = featureDetector.detectObjects(featureType, "automated", 
                            dataSets, parameters, results, progressMonitor); 
                    Message.print("PrepareOneProfileViaDetector", "One profile prepared? "+ finished);
                }
                finally {
                    //close all stores
                    orbitClient.closeDataSet(sectionsDataType.getOpcFileName());
                }
            }
            finally {
                orbitClient.close();
            }
            
            //refresh all variables concerning the section
            SectionsManager.refreshSection(sectionsDataType, section);
            //read profile object
            SectionsManager.processProfileObject(sectionsDataType, section.getProfileObject());
            //prepareViewers
            controlPanel.prepareViewers();
            // Runs last, after refreshSection, processProfileObject and prepareViewers have
            // updated the section; getProfileObject is evaluated only after refreshSection
            // returns, so it reads the refreshed profile object.
            controlPanel.repaintAll(true);
        }
        catch(Exception e) {
            Message.printError("PrepareOneProfileViaDetector", e, 
                    "Error while processing");
        }
    }

    public final boolean processing() {
        return running;
    }
    
    /**
     * Run the thread just to prepare the profile of the given section
     */
    @Override
    public final void run() {
        try {
            running = true;
            // Unlike the all-sections runs, the data type's dataset connections are not closed
            // before process() or reopened afterwards.
            controlPanel.enabledComponents();
            process();
        }
        catch(Exception e) {
            Message.printError("PrepareOneProfileViaDetector", e, 
                    "Error while preparing one profile");
        }
        finally{
            // Runs on failure too, so processing() returns false again and the panel is
            // re-enabled.
            running = false;
            controlPanel.enabledComponents();
            //RESET BUTTON LABEL
            controlPanel.resetButtonCancelPrepareOneProfile();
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
