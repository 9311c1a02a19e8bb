/*
 * Optional wizard step that imports offline photo positions from a user-chosen file into the open
 * Panorama project. The constructor reads camera attributes from the given mapping file to label
 * the step. A single button acts as both file chooser and cancel control: choosing a file builds
 * an import configuration, runs ImportPhotoPositions on a new thread and relabels the button
 * Cancel, while pressing it again during the run asks the progress monitor to cancel. When the
 * thread ends it refreshes the project envelope and view, reports the outcome in a dialog and
 * restores the button.
 */
package com.torvibex.app.ext.panorama.project.online.wizard;

import com.torvibex.app.ext.mapping.model.CameraAttributes;
import com.torvibex.app.ext.mapping.util.MappingFileUtil;
import com.torvibex.app.ext.panorama.client.PanoramaViewer;
import com.torvibex.app.ext.panorama.datatype.MoMaDataType;
import com.torvibex.app.ext.panorama.project.local.wizard.ImportPhotoPositions;
import com.torvibex.orbitx.uif.util.FileSelection;
import com.torvibex.orbitx.uif.util.progress.ToolProgressBar;
import com.torvibex.orbitx.uif.viewer.action.ZoomBoundsAction;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.OrbitNaming;
import com.torvibex.tool.wizard2.I_WizardStep2;
import com.torvibex.tool.wizard2.StandardWizard;
import com.torvibex.tool.wizard2.WizardStyle;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * Step for importing the offline photo position.
 *
 */
public final
   class ImportOfflinePhotoPositionsStep implements I_WizardStep2, ActionListener {

        private StandardWizard wizard;
        PanoramaViewer viewer;
        /**
         * Source of the camera attributes; ConfigurePropertiesWizard passes the project's
         * 'panorama1' directory here.
         */
        private File mappingFile;
        JButton chooseButton;
        /**
         * Its monitor carries cancel requests from the button to the running import and has its
         * cancel state reset when the import thread ends.
         */
        ToolProgressBar progressBar;

        private JPanel panel;
        /**
         * Set on the event thread when an import starts and cleared by the worker thread in its
         * finally block; volatile so the button handler sees the worker's reset.
         */
        volatile boolean running;

    //------------------------------------------------------------------------------

    private String cameraName = "";
    private String cameraDescription = "";
    /**
     * Null when there are no attributes or they give no CRS; the file prompt then has no crs part.
     */
    private String cameraCrs;

    /** Constructor.
     */
    public ImportOfflinePhotoPositionsStep (StandardWizard wizard, PanoramaViewer viewer, File mappingFile) {
        super();
        this.wizard = wizard;
        this.viewer = viewer;
        this.mappingFile = mappingFile;
        // Gets camera attributes
        CameraAttributes cameraAttributes = MappingFileUtil.getCameraAttributes(mappingFile);
        // Without attributes, the mapping file's name is used as both camera name and description.
        if (cameraAttributes == null) {
            cameraName = mappingFile.getName();
            cameraDescription = mappingFile.getName();
            cameraCrs  = null;
        } else {
            cameraName = cameraAttributes.getCameraName();
            cameraDescription = cameraAttributes.getCameraDescription();
            cameraCrs  = cameraAttributes.getCameraCRS();
        }
        // Creates the panel
        panel = WizardStyle.getPanel();
        WizardStyle.stepTitle(panel, getDescription());

        // The attributes may give a null name or description, in which case the camera line is
        // left out of the panel.
        if (cameraName != null && cameraDescription != null) {
            String text = Settings.getLanguage("ext_panorama.offline.importphotopositions.text1", "Optional import of offline photo position for") + " : ";
            WizardStyle.text(panel, text, 10);
            JLabel label = OrbitComponents.createLabel(cameraName + " : " + cameraDescription);
            label.setBorder(new EmptyBorder(0, 5, 0, 0));
            WizardStyle.label(this.panel, label, 1);
        }
        String text = Settings.getLanguage("ext_panorama.offline.importphotopositions.text2", "Select the file containing the image positions");
        // Example: a CRS of EPSG:4326 makes the prompt end in ' (crs EPSG:4326) : ', while no CRS
        // leaves just ' : '.
        if (cameraCrs == null) {
            text +=  " : ";
        }
        else {
            text += " (crs " + cameraCrs + ") : ";
        }
        WizardStyle.text(panel, text, 10);

        chooseButton = OrbitComponents.createButton(OrbitNaming.getTextChooseFile());
        chooseButton.addActionListener  (this);
        WizardStyle.components(panel, new JComponent[] {chooseButton}, 5);

        progressBar = new ToolProgressBar();
        panel.add(progressBar.getComponent(), VerticalLayout.place(5, true));
    }

    @Override
    public String getUserName () {
        return Settings.getLanguage("ext_panorama.offline.importphotopositions.name", "Positions");
    }

    @Override
    public String getDescription () {
        return Settings.getLanguage("ext_panorama.offline.importphotopositions.tooltip", "Import photo positions");
    }

    @Override
    public JComponent getComponent () {
        return panel;
    }

    @Override
    public JComponent getHelpComponent () {
        return null;
    }

    @Override
    public boolean isEnabled () {
        return true;
    }

    @Override
    public boolean isCompleted () {
        return true;
    }

    @Override
    public void activatedStep () {
    }

    @Override
    public boolean canProceed () {
        return true;
    }

    @Override
    public void processEvent (String event, Object obj) {
        if (event.equals("activatedStep")) {
        }
        else if (event.equals("deactivatedStep")) {
        }
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        if (actionEvent.getSource() == chooseButton) {
            // A press during an import only requests cancellation; the worker picks it up, and the
            // button is restored in the worker's finally block.
            if (running) {
                progressBar.getMonitor().requestCancel();
            }
            else {
                String photoPositionsFileName = FileSelection.selectReadFile(null, panel, null, null, null);
                if (photoPositionsFileName != null) {
                    // 1. Checks if the file exists
                    if (!new File (photoPositionsFileName).exists()) {
                        MessageDialog.showErrorDialog(panel, "File '" + photoPositionsFileName + "' not found", "Import");
                    }
                    else {
                        Message.print("ImportOfflinePhotoPositionsStep", "Selected file '" + photoPositionsFileName + "' (" +new File (photoPositionsFileName).length() + " bytes)");
                        // 2. Gets the project file
                        MoMaDataType projectDataType = viewer.getContext().getProjectDataType();
                        // Example: project file d/site.prj gives directory d, intermediate file
                        // d/import/temp_photo_positions.csv and target d/site.prj.
                        File projectFile = projectDataType.getProject().getProjectFile();
                        final String projectDirectory = projectFile.getParent();
                        final String projectName = projectFile.getName();
                        // 3. Sets up the import configuration
                        final Properties importConfig = new Properties();
                        importConfig.setProperty("FileNameSource", photoPositionsFileName);
                        importConfig.setProperty("FileNameProcessed", projectDirectory + "/import/temp_photo_positions.csv");
                        importConfig.setProperty("FileNameTarget", projectDirectory + "/" + projectName);
                        // 4. Imports the photo position
                        final ImportPhotoPositions importPhotoPositions =
                            new ImportPhotoPositions(importConfig, progressBar.getMonitor(), null);
                        // Final local copy of the panel that the worker Runnable uses as the
                        // parent of its dialogs.
                        final JPanel panel = this.panel;
                        chooseButton.setText(Settings.getLanguage("ext_panorama.offline.importphotopositions.cancel", "Cancel"));
                        // Set before the thread starts, so a press that arrives at once is already
                        // treated as a cancel request.
                        running = true;
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // processFile runs first and its count is handed to
                                    // convertFile; a conversion result of 0 means nothing was
                                    // imported.
                                    int count = importPhotoPositions.processFile();
                                    long result = importPhotoPositions.convertFile(count);
                                    // Checks and updates the envelope
                                    projectDataType.getProject().checkEnvelope(true);
                                    projectDataType.getProject().checkDisplayEnvelope();
                                    projectDataType.resetResources();
                                    ZoomBoundsAction.zoomToBounds(viewer.getDesktop(), projectDataType.getDataBounds());
                                    // A zero result is checked before cancellation, so a run
                                    // cancelled before anything was converted is reported with the
                                    // file-structure message.
                                    if (result == 0) {
                                        Message.print("ImportOfflinePhotoPositionsStep", "No offline photo positions were imported.");
                                        String title = Settings.getLanguage("ext_panorama.offline.importphotopositions.step.dialog.title", "Import");
                                        String message = Settings.getLanguage("ext_panorama.offline.importphotopositions.step.dialog.message4", "Error while importing photo positions. \nThe structure of the file doesn't match with the Mapping Resource type.");
                                        MessageDialog.showInfoDialog(panel, message, title);
                                        progressBar.getMonitor().finishTask();
                                    }
                                    else if (progressBar.getMonitor().shouldCancel()) {
                                        Message.print("ImportOfflinePhotoPositionsStep", "Cancelled the offline photo positions import");
                                        String title = Settings.getLanguage("ext_panorama.offline.importphotopositions.step.dialog.title", "Import");
                                        String message = Settings.getLanguage("ext_panorama.offline.importphotopositions.step.dialog.message1", "Cancelled the photo positions import");
                                        MessageDialog.showInfoDialog(panel, message, title);
                                        progressBar.getMonitor().finishTask();
                                    }
                                    else {
                                        Message.print("ImportOfflinePhotoPositionsStep", "Import offline photo positions successful");
                                        String title = Settings.getLanguage("ext_panorama.offline.importphotopositions.step.dialog.title", "Import");
                                        String message = Settings.getLanguage("ext_panorama.offline.importphotopositions.step.dialog.message2", "Import the photo positions successful");
                                        MessageDialog.showInfoDialog(panel, message, title);
                                        progressBar.getMonitor().finishTask();
                                    }
                                } catch (Exception e) {
                                    // Any exception, including one from the envelope or zoom
                                    // steps, ends here with its message appended to the error
                                    // dialog.
                                    Message.printError("ImportOfflinePhotoPositionsStep", e, "Error while importing offline photo positions");
                                    String title = Settings.getLanguage("ext_panorama.offline.importphotopositions.step.dialog.title", "Import");
                                    String message = Settings.getLanguage("ext_panorama.offline.importphotopositions.step.dialog.message3", "Error while importing the photo positions:");
                                    MessageDialog.showErrorDialog(panel, message + " " + e.getMessage(), title);
                                    progressBar.getMonitor().finishTask();
                                }
                                finally {
                                    // Runs on every exit, so the button text, the running flag and
                                    // the monitor's cancel state are ready for another import.
                                    chooseButton.setText(OrbitNaming.getTextChooseFile());
                                    running = false;
                                    progressBar.getMonitor().resetCancel();
                                }
                            }
                        }).start();
                    }
                }
            }
        }
    }
}
