/*
 * Imports image positions for one camera from a file the user picks, and shows the camera's
 * "original" directory, where its images must be moved. The constructor reads camera attributes
 * from the camera directory, falling back to the directory name, and builds the panel. Both
 * buttons lead to actionPerformed, which tells them apart by event source. Choosing a file starts
 * a worker thread that runs ImportPhotoPositions2, refreshes the project and view, then posts
 * status updates back to the Swing event thread. The volatile importing flag is set and cleared
 * only on the event thread and read by both, so clicks on the file button are ignored while an
 * import runs.
 */
package com.torvibex.app.ext.panorama.project.local.wizard;

import com.torvibex.app.ext.mapping.model.CameraAttributes;
import com.torvibex.app.ext.mapping.util.MappingFileUtil;
import com.torvibex.app.ext.panorama.client.PanoramaViewer;
import com.torvibex.app.ext.panorama.datatype.MoMaDataType;
import com.torvibex.orbitx.uif.util.FileSelection;
import com.torvibex.orbitx.uif.util.project.ManageProjectUtils;
import com.torvibex.orbitx.uif.viewer.action.ZoomBoundsAction;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.status.Status;
import com.torvibex.tool.status.StatusList;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.OrbitNaming;
import com.torvibex.tool.wizard2.I_WizardStep2;
import com.torvibex.tool.wizard2.StandardWizard;
import com.torvibex.tool.wizard2.WizardStyle;

import java.awt.Desktop;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 *  Step for import a camera
 *
 *
 *
 */
public final class ImportCameraStep
        implements I_WizardStep2,
        ActionListener {

    /**
     * wizard
     */
    private StandardWizard wizard;


    /**
     * Gives the worker thread the project data type and the desktop to zoom, and the context that
     * receives the new project name.
     */
    PanoramaViewer viewer;

    /**
     * camera directory
     */
    private File cameraDirectory;

    /**
     * camera name
     */
    private String cameraName;

    /**
     * camera description
     */
    private String cameraDescription;

    /**
     * camera CRS
     */
    private String cameraCRS;


    /**
     * Starts an import; during an import its text reads "Cancel", but clicks on it are ignored
     * until the import finishes.
     */
    JButton chooseFileButton;


    /**
     * Built by ManageProjectUtils with this step passed in; actionPerformed opens the "original"
     * directory when the event comes from it.
     */
    private JButton openLocationButton;

    /**
     * Status label.
     */
    JLabel statusLabel;

    /**
     * step panel
     */
    private JPanel stepPanel;

    /**
     * path area
     */
    private JTextArea pathArea;

    /**
     * true while an import is running
     */
    volatile boolean importing;



    /**
     * get a new step
     * @param wizard
     * @param viewer
     * @param cameraDirectory
     */
    public ImportCameraStep(StandardWizard wizard, PanoramaViewer viewer, File cameraDirectory) {
        this.wizard = wizard;
        this.viewer = viewer;
        this.cameraDirectory = cameraDirectory;
        this.cameraName = "";
        this.cameraDescription = "";
        // Without attributes, name and description both become the directory name and no CRS is
        // known, so directory "cam01" gives the title "cam01 : cam01".
        CameraAttributes ca = MappingFileUtil.getCameraAttributes(cameraDirectory);
        if(ca == null){
            this.cameraName = cameraDirectory.getName();
            this.cameraDescription = cameraDirectory.getName();
            this.cameraCRS = null;
        }
        else{
            this.cameraName = ca.getCameraName();
            this.cameraDescription = ca.getCameraDescription();
            this.cameraCRS = ca.getCameraCRS();
        }



        // step panel
        stepPanel = WizardStyle.getPanel();

        // title
        WizardStyle.stepTitle(stepPanel, getDescription() );
        WizardStyle.text(stepPanel,  Settings.getLanguage("ext_panorama.generic.importcamera.text1" , "Import positions and move images for camera") + " : " , 5);
        // The cameraName and cameraDescription chosen above form this heading.
        JLabel titre = OrbitComponents.createLabel(this.cameraName + " : " + this.cameraDescription);
        titre.setBorder(new EmptyBorder(0,10,0,00));
        WizardStyle.label(stepPanel,  titre , 1);
        // substep 1

        WizardStyle.text(stepPanel,  Settings.getLanguage("ext_panorama.generic.importcamera.substep1.title" , "1. Import Positions") , 5);
        // The CRS is shown only when known; a CRS of "EPSG:4326" gives the suffix " (crs
        // EPSG:4326) : ", otherwise just " : ".
        WizardStyle.text(stepPanel,  Settings.getLanguage("ext_panorama.generic.importcamera.substep1.description" , "Select the file that contains the image positions") + (cameraCRS == null ? " : " : (" (crs "+cameraCRS+") : "))   , 0);

        chooseFileButton = OrbitComponents.createButton(OrbitNaming.getTextChooseFile());
        chooseFileButton.addActionListener(this);
        statusLabel = OrbitComponents.createLabel("");
        JPanel buttonPanel = OrbitComponents.createPanel(new HorizontalLayout());
        buttonPanel.add(chooseFileButton, HorizontalLayout.place(0));
        buttonPanel.add(statusLabel, HorizontalLayout.place(5));
        WizardStyle.components(stepPanel, new JComponent[]{buttonPanel}         , 5);

        // substep 2
        WizardStyle.text(stepPanel,  Settings.getLanguage("ext_panorama.generic.importcamera.substep2.title" , "2. Move Images") , 2);
        WizardStyle.text(stepPanel,  Settings.getLanguage("ext_panorama.generic.importcamera.substep2.description" , "Move all images in the camera project directory") + " : "   , 0);

        // Left empty here and filled by showOriginalDirectory below.
        pathArea = WizardStyle.text(stepPanel,  "" , 1);
        pathArea.setFont(new Font(Font.SANS_SERIF,  Font.ITALIC , 12));
        pathArea.setBorder(new EmptyBorder(0, 10, 0, 00));

        showOriginalDirectory(pathArea , cameraDirectory);

        openLocationButton = ManageProjectUtils.getOpenFileLocationButton(this);

        JPanel buttonPanel1 = OrbitComponents.createPanel(new HorizontalLayout());
        buttonPanel1.add(openLocationButton, HorizontalLayout.place(0));
        WizardStyle.components(stepPanel, new JComponent[]{buttonPanel1}         , 5);



    }



    public String getUserName() {
        return cameraName;
    }

    /**
     * With the default text and cameraName "cam01", this gives "Import cam01"; the constructor
     * also uses it as the step title.
     */
    public String getDescription() {
        return Settings.getLanguage("ext_panorama.generic.importcamera.description" , "Import") + " " + cameraName;
    }

    public JComponent getComponent() {
        return stepPanel;
    }

    public JComponent getHelpComponent() {
        return null;
    }

    public boolean isEnabled() {
        return true;
    }

    /**
     * isCompleted and canProceed always return true, so the wizard can move on whether or not an
     * import was run.
     */
    public boolean isCompleted() {
        return true;
    }

    /**
     * Returning to the step clears a finished "Done" or "Error" status, but leaves "Importing"
     * visible while the worker is still running.
     */
    public void activatedStep() {
        //update status
        if (!importing) {
            statusLabel.setText("");
        }

    }

    public boolean canProceed() {
        return true;
    }

    public void processEvent(String name, Object object) {

    }

    /**
     * show original directory in the path area
     * @param tf
     * @param cameraDirectory
     */
    private static void showOriginalDirectory(JTextArea tf, File cameraDirectory){

        try {
            // If the canonical path fails, the exception is logged and the text area keeps
            // whatever text it had.
            File originalDirectory = new File(cameraDirectory, "original");
            if (originalDirectory.exists()) {
                tf.setText(originalDirectory.getCanonicalPath());
            } else {
                tf.setText(Settings.getLanguage("ext_panorama.generic.importcamera.no.directory" , "No camera project directory found!"));
            }

        } catch (Exception e) {
            Message.printError("ImportCameraStep", e, "Error while getting canonical path '" + cameraDirectory.getPath() + "'");

        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        //Select file in dialog.
        if (e.getSource() == chooseFileButton) {
            if (!importing) {
                // A null path means the dialog was cancelled, and nothing else happens.
                String filePath = FileSelection.selectReadFile(null, stepPanel  , null, null, null);
                if (filePath != null) {
                    // A missing file is reported and the method returns before importing is set,
                    // so another attempt is possible at once.
                    if (!(new File(filePath).exists())) {
                        MessageDialog.showErrorDialog(stepPanel, "File '" + filePath + "' not found", "Import");
                        return;
                    }
                    // Set on the event thread before the worker starts, so a second click can't
                    // start a parallel import.
                    importing = true;
                    // Final copies let the anonymous runnables below reach these values.
                    final String fp = filePath;
                    final MoMaDataType pdt = viewer.getContext().getProjectDataType();
                    final JPanel panel = stepPanel;
                    final PanoramaViewer v = viewer;
                    Message.print("ImportCameraStep" , "Selected file '" + filePath + "' (" + (new File(filePath).length()) + " bytes)");
                    // The directory name, not the cameraName read from the attributes, is the name
                    // passed to the import properties.
                    final String name = cameraDirectory.getName();
                    Message.print("ImportCameraStep" , "Camera name '" + name + "'");

                    chooseFileButton.setText(Settings.getLanguage("ext_panorama.generic.importcamera.cancel" , "Cancel"));
                    statusLabel.setText("Importing");
                    // Import and project refresh run off the event thread; every label, button and
                    // dialog change from here on is posted through invokeLater.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Properties properties = new Properties();
                                final StatusList sl = new StatusList();

                                //Set the import properties
                                ImportPhotoPositions2.setProperties(properties, name, fp);
                                //Import
                                ImportPhotoPositions2.doImport(pdt, properties, sl, null);
                                //Update the project
                                pdt.getProject().checkEnvelope(true);
                                pdt.getProject().checkDisplayEnvelope();
                                pdt.resetResources(true);
                                String projectName = pdt.getProject().getDeclaration().getName();
                                v.getContext().setProjectName(projectName);
                                ZoomBoundsAction.zoomToBounds(v.getDesktop(), pdt.getDataBounds());

                                // The label is cleared first, then every status is checked: each
                                // "empty or invalid" code opens an error dialog and an OK code
                                // sets "Done", so with neither code the label stays blank.
                                SwingUtilities.invokeLater(new Runnable() {
                                    @Override
                                    public void run() {
                                        statusLabel.setText("");
                                        for(Status s: sl.list()) {
                                            if (s.getCode() == ImportPhotoPositions2.IMPORT_PHOTO_POSITIONS_EMPTY_OR_INVALID){
                                                Message.printError("ImportCameraStep" , "Nothing was imported.");
                                                String message = Settings.getLanguage("ext_panorama.generic.importcamera.step.dialog.message.nodata" , "Error while importing photo positions. \nThe structure of the file doesn't match with the Mapping Resource type.");
                                                String title = Settings.getLanguage("ext_panorama.generic.importcamera.step.dialog.title" , "Import");
                                                MessageDialog.showErrorDialog(panel,message, title);
                                            } else if(s.getCode() == ImportPhotoPositions2.IMPORT_PHOTO_POSITIONS_OK){
                                                statusLabel.setText("Done");
                                            }
                                        }
                                    }
                                });
                            } catch (final Exception ex) {
                                // An exception from the import or the refresh is logged here, then
                                // the dialog shows its message after the localized error text.
                                Message.printError("ImportCameraStep", ex, "Error while importing camera");
                                SwingUtilities.invokeLater(new Runnable() {
                                    @Override
                                    public void run() {
                                        statusLabel.setText("Error");
                                        String message = Settings.getLanguage("ext_panorama.generic.importcamera.step.dialog.message.error" , "Error while importing the camera") + " : " + ex.getMessage();
                                        String title = Settings.getLanguage("ext_panorama.generic.importcamera.step.dialog.title" , "Import");
                                        MessageDialog.showErrorDialog(panel,message, title);
                                    }
                                });
                            }
                            // Reached after both the normal and the exception path, and queued
                            // after their status runnable, so the status updates first; then the
                            // button text is restored and importing cleared, which allows the next
                            // import.
                            SwingUtilities.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    chooseFileButton.setText(OrbitNaming.getTextChooseFile());
                                    importing = false;
                                }
                            });
                        }
                    }).start();
                }
            }
        }
        //Open file location.
        else if (e.getSource() == openLocationButton) {
            try {
                // Opens the same "original" subdirectory shown in the path area; if it is missing
                // or can't be opened, the exception is only logged.
                if (cameraDirectory != null) {
                    //Open the original directory.
                    File file = new File(cameraDirectory, "original");
                    Desktop desktop = Desktop.getDesktop();
                    desktop.open(file);
                }
            } catch (Exception ex) {
                Message.printError("ImportCameraStep", ex, "Error while open file location!");
            }
        }
    }
}
