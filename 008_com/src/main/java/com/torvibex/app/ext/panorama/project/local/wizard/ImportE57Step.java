/*
 * Builds a wizard page that lets the user pick one E57 file and imports it into the camera
 * directory's "original" subfolder on a background thread. The constructor reads the camera
 * attributes of the given directory, uses the directory name when none are found, and lays out a
 * caption, a choose button with a status label, and a progress bar. actionPerformed checks the CRS
 * and the chosen path, turns the button into a cancel button, sets importing and hands the work to
 * ImportE57StepWorker. The worker shares the button, label, progress bar and importing flag with
 * this step and restores them when it ends; a click during an import requests cancellation instead
 * of starting another.
 */
package com.torvibex.app.ext.panorama.project.local.wizard;

import com.torvibex.app.ext.mapping.model.CameraAttributes;
import com.torvibex.app.ext.mapping.util.MappingFileUtil;
import com.torvibex.app.ext.panorama.client.PanoramaViewer;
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

public final class ImportE57Step implements I_WizardStep2, ActionListener {

    /**
     * The title of every dialog here and in ImportE57StepWorker, resolved once through Settings
     * when the class loads, with "Import" as the default text.
     */
    static final String dialogTitle = Settings.getLanguage("ext_panorama.generic.import_e57.step.dialog.title", "Import");

    private StandardWizard wizard;
    private PanoramaViewer viewer;
    private File file;
    private String userName;
    private String description;
    /**
     * Null when the directory has no camera attributes; the button handler refuses to import while
     * it is null.
     */
    private String cameraCrs;

    /**
     * Package-private so ImportE57StepWorker can reset its text; the same button serves as the
     * cancel button while an import runs.
     */
    JButton chooseButton;
    JLabel statusLabel;
    private JPanel panel;
    ToolProgressBar progressBar;
    /**
     * True from the click that starts a worker until that worker's finally block clears it; it
     * decides whether a click cancels and whether activatedStep may clear the status label.
     */
    boolean importing;

    public ImportE57Step(StandardWizard wizard, PanoramaViewer viewer, File file) {
        this.wizard = wizard;
        this.viewer = viewer;
        this.file = file;
        userName = "";
        description = "";

        // A null result means no camera attributes could be read, so the directory name is used
        // for both the name and the description and no CRS is known.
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
        // Caption such as "cam1 : front (crs X)", or "cam1 : cam1 (no CRS)" when the attributes
        // are missing.
        String name = userName + " : " + description;
        if (cameraCrs == null) {
            name += " (no CRS)";
        } else {
            name += " (crs " + cameraCrs + ")";
        }
        JLabel label = OrbitComponents.createLabel(name);
        WizardStyle.label(panel, label, 10);

        WizardStyle.text(panel, Settings.getLanguage("ext_panorama.generic.import_e57.text1", "Select E57 file containing images and photo positions"), 10);

        chooseButton = OrbitComponents.createButton(OrbitNaming.getTextChooseFile());
        chooseButton.addActionListener(this);
        statusLabel = OrbitComponents.createLabel("");
        JPanel chooseComponents = OrbitComponents.createPanel(new HorizontalLayout());
        chooseComponents.add(chooseButton, HorizontalLayout.place(0));
        chooseComponents.add(statusLabel, HorizontalLayout.place(5));
        WizardStyle.components(panel, new JComponent[]{chooseComponents}, 5);

        progressBar = new ToolProgressBar();
        panel.add(progressBar.getComponent(), VerticalLayout.place(5, true));
    }

    /**
     * @param project            the project to check for the flag
     * @param cameraDirectory    the name of the camera directory containing the flag
     */
    public static boolean hasE57Import(Project project, String cameraDirectory) {
        // Reads a comma-separated list of camera directory names from the project properties; a
        // missing or blank property means no directory is flagged.
        String e57Directories = Project.getTemplateE57Import(project.getProjectProperties());
        if (e57Directories == null || e57Directories.trim().length() == 0) {
            // The template E57 import property may be missing
            return false;
        }
        // A null or empty split result is treated the same as a missing property.
        String[] directories = Strings.split(e57Directories, ",");
        if (directories == null || directories.length == 0) {
            return false;
        }
        for (int i = 0; i < directories.length; i++) {
            // Exact, case-sensitive comparison, so "Cam1" does not match "cam1".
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
        // Also used as the step title in the constructor, which is why userName is set before the
        // panel is built.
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
        // The step reports itself complete whether or not an import has run.
        return true;
    }

    @Override
    public final void activatedStep() {
        // Keeps "Importing" visible when the user returns to the step during an import; otherwise
        // clears a leftover "Done" or "Error".
        if (!importing) {
            statusLabel.setText("");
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
        // A click while importing only asks the monitor to cancel; the worker restores the button
        // text once it stops.
        if (event.getSource() == chooseButton) {
            if (importing) {
                chooseButton.setText(OrbitNaming.getCancellingText());
                progressBar.getMonitor().requestCancel();
                return;
            }
            // Checked before the file dialog opens because the worker passes this CRS to the
            // export.
            if (cameraCrs == null) {
                String message = Settings.getLanguage("ext_panorama.generic.import_e57.step.dialog.message.error0", "No camera CRS found!");
                MessageDialog.showErrorDialog(panel, message, dialogTitle);
                return;
            }
            String[] extensions = new String[]{"e57"};
            String[] titles = new String[]{"ASTM E57 format"};
            String filePath = FileSelection.selectReadFile(null, panel, null, extensions, titles);
            // A cancelled dialog returns null. Paths not ending in ".e57", in any letter case, are
            // ignored without a message.
            if (filePath == null || !filePath.regionMatches(true, filePath.length() - 4, ".e57", 0, 4)) {
                return;
            }
            // Existence is checked here so a missing file gets a message instead of failing inside
            // the worker.
            if (!new File(filePath).exists()) {
                String message = Settings.getLanguage("ext_panorama.generic.import_e57.step.dialog.message.error1", "E57 file not found") + " : " + filePath;
                MessageDialog.showErrorDialog(panel, message, dialogTitle);
                return;
            }
            Message.print("ImportE57Step", "Selected E57 file '" + filePath + "' (" + new File(filePath).length() + " bytes)");
            // Images go under an "original" subfolder of the camera directory, e.g. cam1/original.
            File targetImageDirectory = new File(file, "original");
            Message.print("ImportE57Step", "Original image target directory is '" + targetImageDirectory + "'");

            chooseButton.setText(Settings.getLanguage("ext_panorama.generic.import_e57.cancel", "Cancel"));
            statusLabel.setText("Importing");
            // Set on the event thread before the worker starts, so a quick second click is already
            // treated as cancel.
            this.importing = true;
            new Thread(new ImportE57StepWorker(this, filePath, cameraCrs, targetImageDirectory, panel)).start();

        }
    }
}
