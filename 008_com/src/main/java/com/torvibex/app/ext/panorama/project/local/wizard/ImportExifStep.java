/*
 * Builds a wizard step that shows one camera's name, description and CRS, the path of its
 * "original" image folder with a button to open it, and an Import button with a progress bar.
 * Pressing Import starts a background thread that scans the images for Exif positions into a
 * location CSV file, feeds that file to ImportPhotoPositions2.doImport, then refreshes the
 * project's envelope, resources and name and zooms the view to the new data bounds. The running
 * flag and the progress bar's monitor are shared by the event thread and the import thread. While
 * running is set, a second press of the button requests cancellation instead of starting another
 * import. hasExifImport is a static check of the project's template property and uses no instance
 * state.
 */
package com.torvibex.app.ext.panorama.project.local.wizard;

import com.torvibex.app.ext.mapping.model.CameraAttributes;
import com.torvibex.app.ext.mapping.util.MappingFileUtil;
import com.torvibex.app.ext.mapping.util.MappingUtil;
import com.torvibex.app.ext.panorama.client.PanoramaViewer;
import com.torvibex.app.ext.panorama.datatype.MoMaDataType;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.util.orientation.FromExifInfo;
import com.torvibex.orbitx.uif.util.progress.ToolProgressBar;
import com.torvibex.orbitx.uif.util.project.ManageProjectUtils;
import com.torvibex.orbitx.uif.viewer.action.ZoomBoundsAction;
import com.torvibex.tool.Strings;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.VerticalLayout;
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
import javax.swing.border.EmptyBorder;

/**
 * The camera expert can import the location of all camera positions from the 
 * exif headers of the original image files.
 */
public final class ImportExifStep implements I_WizardStep2,
        ActionListener {

    /**
     * Title for every dialog the import thread shows, resolved once when the class loads, with
     * "Import" as the fallback text.
     */
    static final String dialogTitle = Settings.getLanguage("ext_panorama.generic.import_exif.step.dialog.title", "Import");

    private StandardWizard wizard;

    /**
     * The visualization and navigation component.
     */
    PanoramaViewer viewer;

    /**
     * Camera directory whose "original" subfolder is shown, opened and used as the import target;
     * its name is also passed to the import as the camera name.
     */
    private File cameraDirectory;

    /**
     * Display name from the camera attributes, or the directory name when no attributes exist;
     * used in the step description and the camera label.
     */
    private String userName;

    private String cameraDescription;

    /**
     * Null when no camera attributes were found; the label then shows "(no CRS)" instead of the
     * CRS.
     */
    private String cameraCrs;

    /**
     * The import button.
     */
    JButton importButton;

    private JButton openLocationButton;

    private JPanel panel;

    private JTextArea directoryArea;

    /**
     * The progress bar.
     */
    ToolProgressBar progressBar;

    /**
     * Whether an import is running.
     */
    boolean running;

    /**
     * Create the Exif import step for the wizard.
     * 
     * @param wizard The wizard.
     * @param viewer The projection viewer.
     * @param cameraDirectory The camera directory.
     */
    public ImportExifStep(StandardWizard wizard, PanoramaViewer viewer,
            File cameraDirectory) {
        this.wizard = wizard;
        this.viewer = viewer;
        this.cameraDirectory = cameraDirectory;
        this.userName = "";
        this.cameraDescription = "";
        // When no camera attributes are found, the directory name serves as both name and
        // description. For example, a directory "cam01" without attributes gives the label "cam01
        // : cam01 (no CRS)".
        CameraAttributes ca;
        if ((ca = MappingFileUtil.getCameraAttributes(this.cameraDirectory)) 
                == null) {
            userName = this.cameraDirectory.getName();
            cameraDescription = this.cameraDirectory.getName();
            this.cameraCrs = null;
        } else {
            userName = ca.getCameraName();
            cameraDescription = ca.getCameraDescription();
            this.cameraCrs = ca.getCameraCRS();
        }
        panel = WizardStyle.getPanel();
        WizardStyle.stepTitle(panel, getDescription());

        WizardStyle.text(panel,
                Settings.getLanguage(
                "ext_panorama.generic.import_exif.text1",
                "Move images and import positions for camera") + " : ", 5);
        // Label text has the form "name : description" plus a CRS suffix. For example, name
        // "cam01", description "Front" and CRS "X" give "cam01 : Front (crs X)".
        String cl = userName + " : " + cameraDescription;
        String crsLab;
        if (cameraCrs == null) {
            crsLab = cl + " (no CRS)";
        } else {
            crsLab = cl + " (crs " + cameraCrs + ")";
        }
        JLabel l = OrbitComponents.createLabel(crsLab);
        l.setBorder(new EmptyBorder(0, 10, 0, 0));
        WizardStyle.label(panel, l, 0);

        WizardStyle.text(panel,
                Settings.getLanguage("ext_panorama.generic.import_exif.substep1.title", "1. Move all images in the camera Mapping Resource directory"),
                10);

        // The text area starts empty; showDirectoryPath fills it with the canonical path of the
        // "original" subfolder, or with a not-found message when that folder is absent.
        directoryArea = WizardStyle.text(panel, "", 1);
        directoryArea.setFont(new Font("SansSerif", Font.ITALIC, 12));
        directoryArea.setBorder(new EmptyBorder(0, 10, 0, 0));
        showDirectoryPath(directoryArea, cameraDirectory);
        // actionPerformed recognises this button by event source and opens the "original"
        // subfolder in the system file browser.
        openLocationButton = ManageProjectUtils.getOpenFileLocationButton(this);
        JPanel openPanel = OrbitComponents.createPanel(
                new HorizontalLayout());
        openPanel.add(openLocationButton, HorizontalLayout.place(0));
        WizardStyle.components(panel, new JComponent[] { openPanel }, 2);

        WizardStyle.text(panel,
                Settings.getLanguage("ext_panorama.generic.import_exif.substep2.title",
                "2. Import the camera positions using Exif headers"), 5);
        importButton = OrbitComponents.createButton(Settings.getLanguage(
                "ext_panorama.generic.import_exif.import",
                "Import"));
        // Clicks reach actionPerformed, which either starts an import or, while one is running,
        // requests its cancellation.
        importButton.addActionListener(this);
        JPanel buttonPanel = OrbitComponents.createPanel(
                new HorizontalLayout());
        buttonPanel.add(importButton, 
                HorizontalLayout.place(0));
        WizardStyle.components(panel, new JComponent[] { buttonPanel }, 5);

        // The monitor of this bar is shared with the import thread: it carries the status message,
        // the cancel request and the end-of-task signal.
        this.progressBar = new ToolProgressBar();
        panel.add(this.progressBar.getComponent(),
                VerticalLayout.place(2, true));
    }

    /**
     * Wether the project has a Exif import.
     * 
     * @param project The project.
     * @param cameraUserName The camera user name.
     * @return True if the Exif import is defined, false otherwise.
     */
    public static boolean hasExifImport(Project project, String cameraUserName) {
        // Returns false when the template property is null or blank. Otherwise the value is split
        // on commas, and each entry is compared with the camera user name using equals, so the
        // match is exact and case-sensitive.
        String s = Project.getTemplateExifImport(
                project.getProjectProperties());
        if (s == null || s.trim().length() == 0) {
            return false;
        }
        String[] ss = Strings.split(s, ",");
        // Guards against the split yielding null or no entries, which counts as no Exif import
        // defined.
        if (ss == null || ss.length == 0) {
            return false;
        }
        for (int i = 0; i < ss.length; i++) {
            if (ss[i].equals(cameraUserName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Get the camera user name.
     * @return The user name of the camera.
     */
    public final String getUserName() {
        return userName;
    }

    /**
     * It returns a description of the step.
     *
     * @return a String containing the description of the step.
     */
    public final String getDescription() {
        // The camera user name is appended to the localized text; for user name "cam01" the
        // fallback gives "Import Exif for cam01".
        return Settings.getLanguage(
                "ext_panorama.generic.import_exif.description",
                "Import Exif for") + " " + userName;
    }

    /**
     * This method returns the step component.
     * It can be a JPanel, a JTextField, a Common JComponent or whatever.
     *
     * @return the step component.
     */
    public final JComponent getComponent() {
        return panel;
    }

    /**
     * This method returns an JComponent to be placed in the Help panel of the
     * selected step.
     *
     * @return the help component to be placed at the bottom of the wizard.
     */
    public final JComponent getHelpComponent() {
        return null;
    }

    
    /**
     * Wether this step is enabled.
     *
     * @return true if step is enabled, false if not.
     */
    public final boolean isEnabled() {
        return true;
    }

    /**
     * Check if the process remains incomplete.
     * 
     * @return true if the step is completed, false if not yet
     */
    public final boolean isCompleted() {
        // Returns true unconditionally, and so does canProceed, so the wizard can leave this step
        // even while an import thread is still running.
        return true;
    }

    /**
     * This method is called every time the step is going to be
     * converted to the active step of the wizard.
     */
    public final void activatedStep() {
         // Clears a stale message from an earlier run only when no import is active, so the
         // progress text of a running import survives when the user comes back to this step.
         if (!this.running) {
            this.progressBar.getMonitor().setMessage("");
         }
    }

    /**
     * Test if the wizard can proceed in the wizard.
     *
     * @return true if is possible to change to another step.
     */
    public final boolean canProceed() {
        return true;
    }

    /**
     * This method is called from external components and it is used 
     * to send event to the wizard steps.
     *
     * @param command a String containing the command to process.
     * @param info a Object containing the information to process.
     *
     */
    
    public final void processEvent(String command, Object info) {
       
    }

    

    /**
     * Show the directory path for the data.
     * 
     * @param tf The text field.
     * @param f The project file.
     */
    private static void showDirectoryPath(JTextArea tf, File f) {
        // getCanonicalPath can throw; in that case the error is only logged, and the text area
        // keeps its previous text, which is empty when called from the constructor.
        try {
            File sf = new File(f, "original");
            if (sf.exists()) {
                tf.setText(sf.getCanonicalPath());
            } else {
                tf.setText(Settings.getLanguage(
                        "ext_panorama.generic.import_exif.no.directory",
                        "No camera project directory found!"));
            }
        } catch (Exception ioe) {
            Message.printError("ImportExifStep",
                    ioe,
                    "Error while getting canonical path '" 
                    + f.getPath() 
                    + "'");
        }
    }

    /**
     * Action performed method.
     * @param e The event.
     */
    @Override
    public final void actionPerformed(ActionEvent e) {
        // Dispatches by event source. Only the import button and the open-location button are
        // handled; other sources are ignored.
        if (e.getSource() == importButton) {
            // A press during a running import relabels the button with the cancelling text and
            // asks the monitor to cancel. The thread checks this request only after the directory
            // scan returns, and the finally block restores the label afterwards.
            if (this.running) {
                this.importButton.setText(OrbitNaming.getCancellingText());
                this.progressBar.getMonitor().requestCancel();
                return;
            }
            
            // Everything the thread needs is copied into final locals here, on the event thread,
            // before the Runnable is created. The Runnable then keeps its own fields with these
            // values.
            final MoMaDataType momaDataType = viewer.getContext()
                    .getProjectDataType();
            File targetOriginalDir = new File(cameraDirectory, "original");
            Message.print("ImportExifStep", 
                    "Original image target directory is '" 
                    + targetOriginalDir.getPath() 
                    + "'");
            // The directory returned here becomes the scan's sourcePath, while the "original"
            // directory itself becomes its targetPath.
            File targetDir = MappingUtil.checkLinkDirectory(
                    targetOriginalDir, true);
            Message.print("ImportExifStep", 
                    "Target directory is '" 
                    + targetDir.getPath() 
                    + "'");
            final String p1 = targetDir.getPath();
            final String p2 = targetOriginalDir.getPath();
            Project project = viewer.getProject();
            final String extension = project.getPhotoFileExtension();
            final String name = cameraDirectory.getName();
            Message.print("ImportExifStep", "Camera name '" + name + "'");
            final JPanel dialogPanel = panel;
            importButton.setText(Settings.getLanguage("ext_panorama.generic.import_exif.cancel", "Cancel"));
            progressBar.getMonitor().setMessage("");
            
            // The flag is set on the event thread before the thread starts, so a quick second
            // click is already treated as a cancel. The thread sets the flag again when it begins.
            this.running = true;
            new Thread(new Runnable() {
                private String sourcePath = p1;
                private String targetPath = p2;
                private String photoFileExtension = extension;
                private JPanel panel = dialogPanel;
                private String cameraName = name;
                private MoMaDataType projectDataType = momaDataType;
                private ImportExifStep step = ImportExifStep.this;

                public void run() {
                    try {
                        step.running = true;
                        // Returns the path of the location CSV file, as the following log line
                        // shows; a null result or a missing file leads to the error branch below.
                        String exifr = FromExifInfo.scanImageDirectory(
                                sourcePath, targetPath,
                                photoFileExtension, progressBar.getMonitor());
                        // Cancellation is checked once, right after the scan. A cancel request
                        // made later, during doImport, is not checked by this code.
                        if (progressBar.getMonitor().shouldCancel()) {
                            Message.print("ImportExifStep", "Canceled the Exif headers import");
                            String exc = Settings.getLanguage(
                                    "ext_panorama.generic.import_exif.step.dialog.message1",
                                    "Canceled the Exif headers import");
                                MessageDialog.showInfoDialog(panel, exc,
                                        dialogTitle);
                                progressBar.getMonitor().finishTask();
                                progressBar.getMonitor().setMessage("Canceled");
                        } else {
                            Message.print("ImportExifStep", 
                                    "Location csv file : " + exifr);
                            // No import is attempted without an existing CSV file: the user gets
                            // an error dialog, and the message is cleared.
                            if (exifr == null || !((new File(exifr)).exists())) {
                                Message.printError("ImportExifStep", "No Exif headers imported.");
                                String exc = Settings.getLanguage(
                                        "ext_panorama.generic.import_exif.step.dialog.message.exif",
                                        "Error while importing photo positions. \nNo Exif headers imported.");
                                MessageDialog.showErrorDialog(panel, exc, dialogTitle);
                                progressBar.getMonitor().finishTask();
                                progressBar.getMonitor().setMessage("");
                            } else {
                                Message.print("ImportExifStep", "Source file with Exif headers '" + exifr + "'");
                                StatusList status = new StatusList();
                                Properties property = new Properties();
                                // The import parameters are the camera name, taken from the
                                // directory name, and the CSV path. doImport reports its outcome
                                // in the status list read below.
                                ImportPhotoPositions2.setProperties(property, cameraName, exifr);
                                ImportPhotoPositions2.doImport(
                                        projectDataType, property, status, 
                                        progressBar.getMonitor());
                                //Check and display new bounds.
                                projectDataType.getProject().checkEnvelope(true);
                                // After the import, the project envelope and display envelope are
                                // recomputed and resources are reset before the name and bounds
                                // are read, so the view reflects the new positions.
                                projectDataType.getProject().checkDisplayEnvelope();
                                projectDataType.resetResources(true);

                                // The project name is re-read from the declaration and pushed to
                                // the viewer context.
                                String newn = projectDataType
                                        .getProject().getDeclaration().getName();
                                step.viewer.getContext().setProjectName(newn);

                                ZoomBoundsAction.zoomToBounds(step.viewer.getDesktop(),
                                        projectDataType.getDataBounds());
                                progressBar.getMonitor().finishTask();
                                progressBar.getMonitor().setMessage("");

                                // Each status is checked in order, and a later match overwrites an
                                // earlier message; for example, an OK status after an invalid one
                                // leaves "Done" shown. When no status matches either code, the
                                // message stays empty.
                                Status[] sts = status.list();
                                for (int i = 0; i < sts.length; i++) {
                                    Status st = sts[i];
                                    if (st.getCode() == ImportPhotoPositions2.IMPORT_PHOTO_POSITIONS_EMPTY_OR_INVALID) {
                                        progressBar.getMonitor().setMessage("Error");
                                        Message.printError("ImportExifStep",
                                            "Nothing was imported.");
                                        String exc = Settings.getLanguage(
                                                "ext_panorama.generic.import_exif.step.dialog.message.nodata",
                                                "Error while importing photo positions. \nThe structure of the file doesn't match with the Mapping Resource type.");
                                        MessageDialog.showErrorDialog(panel, exc,
                                                dialogTitle);
                                    } else if (st.getCode() == ImportPhotoPositions2.IMPORT_PHOTO_POSITIONS_OK) {
                                        progressBar.getMonitor().setMessage("Done");
                                    }
                                }
                            }
                        }
                    } catch (Exception ex) {
                        // Any exception from the scan or the import ends here: the user sees the
                        // localized error text with the exception message appended, and the
                        // progress message is set to "Error".
                        Message.printError("ImportExifStep", ex, "Import Exif headers not successful");
                        String em = Settings.getLanguage(
                                    "ext_panorama.generic.import_exif.step.dialog.message.error",
                                    "Import Exif headers not successful") 
                                    + " : " 
                                    + ex.getMessage();
                        MessageDialog.showErrorDialog(panel, em, dialogTitle);
                        progressBar.getMonitor().finishTask();
                        progressBar.getMonitor().setMessage("Error");
                    } finally {
                        // Runs on every outcome: restores the Import label, clears running so the
                        // next click starts a new import, and resets the cancel request so it does
                        // not carry over into the next run.
                        importButton.setText(Settings.getLanguage("ext_panorama.generic.import_exif.import", "Import"));
                        step.running = false;
                        progressBar.getMonitor().resetCancel();
                    }
                }
            }).start();
        } else if (e.getSource() == openLocationButton) {
            // Opens the "original" subfolder with Desktop.open. A failure, such as a missing
            // folder or no desktop support, is only logged, and the user sees nothing.
            try {
                File exifDirectory = cameraDirectory;
                if (exifDirectory != null) {
                    File directory = new File(exifDirectory, "original");
                    Desktop desktop = Desktop.getDesktop();
                    desktop.open(directory);
                }
            } catch (Exception ex) {
                Message.printError("ImportExifStep", ex, 
                        "Error while open file location!");
            }
        }

    }
}
