/*
 * Builds a wizard page that imports images and photo positions for one camera from one or more E57
 * files chosen together. Construction follows ImportE57Step: the camera attributes decide the
 * caption and CRS, and the panel holds the caption, a choose-files button and a progress bar whose
 * monitor message acts as the status. A click checks the CRS, collects the files, takes the
 * project data type from the viewer and the camera name from the directory, and starts
 * ImportE57Step2Worker on a new thread. The worker shares the button, viewer, progress bar and
 * importing flag with this step and resets them when it ends.
 */
package com.torvibex.app.ext.panorama.project.local.wizard;

import com.torvibex.app.ext.mapping.model.CameraAttributes;
import com.torvibex.app.ext.mapping.util.MappingFileUtil;
import com.torvibex.app.ext.panorama.client.PanoramaViewer;
import com.torvibex.app.ext.panorama.datatype.MoMaDataType;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.orbitx.uif.util.FileSelection;
import com.torvibex.orbitx.uif.util.progress.ToolProgressBar;
import com.torvibex.tool.Strings;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.layout.HorizontalLayout;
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

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public final class ImportE57Step2 implements I_WizardStep2, ActionListener {

    /**
     * Shared with ImportE57Step2Worker as the title of all its dialogs; resolved once when the
     * class loads.
     */
    static final String dialogTitle = Settings.getLanguage("ext_panorama.generic.import_e57.step.dialog.title", "Import");

    private StandardWizard wizard;
    /**
     * Package-private so the worker can reach the viewer's context and desktop after the import.
     */
    PanoramaViewer viewer;
    private File file;
    private String userName;
    private String description;
    /**
     * Null when no camera attributes were found; a click then shows an error instead of opening
     * the file dialog.
     */
    private String cameraCrs;

    JButton chooseButton;
    private JPanel panel;
    ToolProgressBar progressBar;
    /**
     * Set by the click that starts a worker and cleared in the worker's finally block; while true,
     * a click cancels.
     */
    boolean importing;

    public ImportE57Step2(StandardWizard wizard, PanoramaViewer viewer, File file) {
        this.wizard = wizard;
        this.viewer = viewer;
        this.file = file;
        userName = "";
        description = "";

        // Without camera attributes, the directory name is used for both the name and the
        // description, and the CRS stays null.
        CameraAttributes cameraAttributes = MappingFileUtil.getCameraAttributes(file);
        if (cameraAttributes == null) {
            this.userName = file.getName();
            this.description = file.getName();
            this.cameraCrs = null;
        } else {
            this.userName = cameraAttributes.getCameraName();
            this.description = cameraAttributes.getCameraDescription();
            this.cameraCrs = cameraAttributes.getCameraCRS();
        }

        panel = WizardStyle.getPanel();
        WizardStyle.stepTitle(panel, getDescription());
        WizardStyle.text(panel, Settings.getLanguage("ext_panorama.generic.import_e57.text", "Import images and positions for camera") + " : ", 10);
        // Caption such as "cam1 : front (crs X)", or "cam1 : cam1 (no CRS)" without attributes.
        String name = userName + " : " + description;

        if (cameraCrs == null) {
            name += " (no CRS)";
        } else {
            name += " (crs " + cameraCrs + ")";
        }

        JLabel label = OrbitComponents.createLabel(name);
        // A 10-pixel left inset sets the camera line off from the text above it.
        label.setBorder(new EmptyBorder(0, 10, 0, 0));
        WizardStyle.label(panel, label, 0);

        WizardStyle.text(panel, Settings.getLanguage("ext_panorama.generic.import_e57.files.text1", "Select E57 files containing images and photo positions") + " : ", 10);

        chooseButton = OrbitComponents.createButton(OrbitNaming.getTextChooseFiles());
        chooseButton.addActionListener(this);
        JPanel chooseComponents = OrbitComponents.createPanel(new HorizontalLayout());
        chooseComponents.add(chooseButton, HorizontalLayout.place(0));
        WizardStyle.components(panel, new JComponent[]{chooseComponents}, 5);

        progressBar = new ToolProgressBar();
        panel.add(progressBar.getComponent(), VerticalLayout.place(2, true));
    }

    /**
     * @param project            the project to check for the flag
     * @param cameraDirectory    the name of the camera directory containing the flag
     */
    public static boolean hasE57Import(Project project, String cameraDirectory) {
        // Reports whether cameraDirectory appears, by exact case-sensitive match, in the project's
        // comma-separated E57 import property; a missing or blank property gives false.
        String e57Directories = Project.getTemplateE57Import(project.getProjectProperties());
        if (e57Directories == null || e57Directories.trim().length() == 0) {
            // The template E57 import property may be missing
            return false;
        }
        String[] directories = Strings.split(e57Directories, ",");
        if (directories == null || directories.length == 0) {
            return false;
        }
        for (int i = 0; i < directories.length; i++) {
            if (directories[i].equals(cameraDirectory)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final String getUserName() {
        return userName;
    }

    @Override
    public final String getDescription() {
        // Used as the step title by the constructor, so userName must already be set when it runs.
        return Settings.getLanguage("ext_panorama.generic.import_e57.description", "Import E57 for") + " " + userName;
    }

    @Override
    public final JComponent getComponent() {
        return panel;
    }

    @Override
    public final JComponent getHelpComponent() {
        return null;
    }

    @Override
    public final boolean isEnabled() {
        return true;
    }

    @Override
    public final boolean isCompleted() {
        return true;
    }

    @Override
    public final void activatedStep() {
        // The progress monitor's message serves as status here; it is cleared only when no import
        // is running, so a running import's message stays visible.
        if (!importing) {
            progressBar.getMonitor().setMessage("");
        }
    }

    @Override
    public final boolean canProceed() {
        return true;
    }

    @Override
    public final void processEvent(String id, Object param) {
    }

    @Override
    public final void actionPerformed(ActionEvent event) {
        if (event.getSource() == chooseButton) {
            // During an import the button acts as cancel: it only sets the monitor's cancel
            // request, and the worker restores the label.
            if (importing) {
                chooseButton.setText(OrbitNaming.getCancellingText());
                progressBar.getMonitor().requestCancel();
                return;
            }
            if (cameraCrs == null) {
                String message = Settings.getLanguage("ext_panorama.generic.import_e57.step.dialog.message.error0", "No camera CRS found!");
                MessageDialog.showErrorDialog(panel, message, dialogTitle);
                return;
            }
            String[] extensions = new String[]{"e57"};
            String[] titles = new String[]{"ASTM E57 format"};
            // A cancelled dialog or an empty selection ends the click without a message.
            String[] filePaths = FileSelection.selectReadFiles(null, panel, null, extensions, titles);
            if (filePaths == null || filePaths.length == 0) {
                return;
            }
            Message.print("ImportE57Step2", "Selected E57 files : '" + filePaths.length + "'");
            MoMaDataType dataType = viewer.getContext().getProjectDataType();
            // The camera name comes from the directory name, not from the attributes, e.g.
            // directory cam1 gives "cam1" even when userName differs.
            String cameraName = file.getName();
            Message.print("ImportE57Step2", "Camera name '" + cameraName + "'");
            File targetImageDirectory = new File(file, "original");
            Message.print("ImportE57Step2", "Original image target directory is '" + targetImageDirectory + "'");

            chooseButton.setText(Settings.getLanguage("ext_panorama.generic.import_e57.cancel", "Cancel"));
            // Clears the message left by a previous run before the new import starts.
            progressBar.getMonitor().setMessage("");
            // Set before the thread starts, so a click right after already counts as cancel.
            this.importing = true;
            new Thread(new ImportE57Step2Worker(this, filePaths, cameraCrs, targetImageDirectory, panel, cameraName, dataType)).start();

        }
    }
}
