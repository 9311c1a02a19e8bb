package com.torvibex.app.ext.cross_sections.process;

import com.torvibex.app.ext.cross_sections.control.ControlPanel;
import com.torvibex.app.ext.cross_sections.datatype.SectionsDataType;
import com.torvibex.app.ext.cross_sections.manager.SectionsManager;
import com.torvibex.app.ext.cross_sections.models.ProfileObject;
import com.torvibex.app.ext.cross_sections.models.Section;
import com.torvibex.app.ext.cross_sections.models.SettingsItem;
import com.torvibex.detection.FeatureDetector;
import com.torvibex.detection.model.PropertiesUtils;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbitx.uif.util.progress.DefaultProgressMonitor;
import com.torvibex.tool.cursor.CursorManager;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

/**
 * Extract one selection from the point cloud.
 * Use the process through the Detector module
 */
public final class ProcessSectionViaDetector implements Runnable {

    //Main Components whose methods we need
    private ControlPanel controlPanel;

    private SectionsDataType sectionsDataType;
    
    private Section section;
    
    private volatile boolean running;

    /**
     * Main Constructor
     * @param controlPanel
     * @param sectionsDataType
     * @param section 
     */
    public ProcessSectionViaDetector(ControlPanel controlPanel, 
            SectionsDataType sectionsDataType, Section section) {
        this.controlPanel = controlPanel;
        this.sectionsDataType = sectionsDataType; 
        this.section = section;
    }

    /**
     * Perform process via the Dectector module
     * @param progressMonitorCreateSelectionFile
     */
    public final void process(DefaultProgressMonitor progressMonitorCreateSelectionFile) {
        try {
            //Perform process only if profile object exists and the selection points has not been computed yet
            ProfileObject profileObject = section.getProfileObject();
            // With no profile object, nothing is done and nothing is logged.
            if(profileObject !=null) {
                boolean profilePrepared = true;
                // The profile counts as prepared only when its selection file name is set. A null
                // name triggers the detector run below.
                if(profileObject.getSelectionOpsFileName() == null) {
                    profilePrepared = false;
                }

                //if the selection points are not prepared yet
                if(!profilePrepared) {
                    //set busy cursor
                    CursorManager.setBusyCursor();
                    try {

                    int number = section.getNumber();
                    Message.print("ProcessSectionViaDetector", "PROCESS section with number : "+number);

                    //RESET all parameters of the point-cloud when a new section wants to be prepared
                    controlPanel.clearPointcloudParameters();

                    //plugin settings
                    SettingsItem settingsItem = sectionsDataType.getSettingsItem();

                    //parameters
                    int numberSection = number;
                    // words and prepare are both true here. No other process passes true in both
                    // positions.
                    boolean words = true;
                    //set prepare = true, because we want to prepare the profile first
                    boolean prepare = true; 
                    boolean newVersion = false;
                    // The section number is passed as numberSection, with the settings item, and
                    // newVersion is false.
                    TreeMap<String, Object> parameters = sectionsDataType.getGenericParameters(
                            false, words, numberSection, prepare, newVersion, settingsItem);
                    PropertiesUtils.printParameters(parameters);

                    //let's create the selection points file (process the selection of the profile 
                    //via the main process using the Detector module)
                    I_OrbitClient orbitClient = OrbitClientFactory.create();
                    orbitClient.open();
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
                    // The progress monitor comes from the caller. run() passes the panel's
                    // create-selection-file monitor.
                    boolean finished = featureDetector.detectObjects(featureType, "automated", 
                            dataSets, parameters, results, progressMonitorCreateSelectionFile); 
                    Message.print("ProcessSectionViaDetector", "Section prepared? "+ finished);

                    //close all stores
                    } finally {
                        orbitClient.closeDataSet(sectionsDataType.getOpcFileName());
                    }
                    } finally {
                        orbitClient.close();
                    }

                    //refresh all variables concerning the section
                    SectionsManager.refreshSection(sectionsDataType, section);
                    //read profile object
                    SectionsManager.processProfileObject(sectionsDataType, section.getProfileObject());

                    } finally {
                        //reset cursor
                        CursorManager.clearBusyCursor();
                    }
                }
            }
        }
        catch(Exception e) {
            // Exceptions are logged and not rethrown, so run() goes on to finish the monitor and
            // set the section.
            Message.printError("ProcessSectionViaDetector", e, 
                    "Error while processing");
        }
    }
    
    /**
     * True between the start of run() and the reset after process returns.
     */
    public final boolean processing() {
        return running;
    }

    /**
     * Run the thread to process the point cloud section: prepare the profile
     * (create the selection file of the profile) and then set the section on the control panel.
     */
    @Override
    public final void run() {
        try {
            running = true;
            controlPanel.enabledComponents();
            //get the progress monitor from the control panel
            DefaultProgressMonitor progressMonitor = controlPanel.getProgressMonitorCreateSelectionFile();
            //PROCESS THE SECTION VIA THE DETECTOR
            process(progressMonitor);
            // There is no finally block. The flag, the monitor and the section are reset only when
            // process and the steps before it return normally. process catches its own exceptions.
            running = false;
            controlPanel.enabledComponents();
            //finish progress monitor
            progressMonitor.finishTask();
            // The monitor's cancel state is cleared so that the next run through it starts
            // uncancelled.
            progressMonitor.resetCancel();
            //set section
            controlPanel.setSectionAfterProcess();
        }
        catch(Exception e){
            // A failure here leaves running as it was when the exception occurred.
            Message.printError("ProcessSectionViaDetector", e, 
                    "Error while processing the section");
        }
    }

    /**
     * Start the process with a thread
     */
    public final void startProcess() {
        // Each call runs this instance on a new thread.
        new Thread(this).start();
    }

}// end class
