/*
 * Builds a wizard page that copies a chosen reference dataset into the open project's
 * reference-data folder and, unless removal is turned off, opens a window for removing reference
 * data. The constructor lays out the panel once. Button clicks arrive through actionPerformed, and
 * the wizard's activatedStep, stoppedWizard and cancelledWizard events arrive through
 * processEvent. A chosen file is copied on a background thread, and afterwards updateComponents is
 * run on the Swing event thread to set the remove button from whether the project holds reference
 * data. The project, its data type and the wizard-open flag all come from the viewer manager, so
 * an import does nothing until that manager has a project.
 */
package com.torvibex.app.ext.oblique.project.local.wizard;

import com.torvibex.app.ext.mapping.util.MappingFileUtil;
import com.torvibex.app.ext.oblique.client.display.RemoveReferenceDataDisplay;
import com.torvibex.app.ext.oblique.client.manager.ObliqueViewerManager;
import com.torvibex.app.ext.oblique.datatype.ObliqueDataType;
import com.torvibex.app.ext.oblique.project.Project;
import com.torvibex.orbit.system.dataset.driver.ResourceDriverManager;
import com.torvibex.orbitx.uif.util.ComponentWindow;
import com.torvibex.orbitx.uif.util.FileSelection;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.OrbitNaming;
import com.torvibex.tool.wizard2.I_WizardStep2;
import com.torvibex.tool.wizard2.WizardStyle;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Import reference datasets
 * File choose tool, add and remove buttons.
 */
public final class ImportReferenceDataStep implements I_WizardStep2, ActionListener {

    // Parent wizard panel
    private SetupWizard setupWizard;
    /**
     * Source of the current project, its data type and the extension whose wizard-open flag is
     * cleared when the wizard stops or is cancelled.
     */
    private ObliqueViewerManager viewerManager;

    // No remove button
    private boolean noRemove;

    /**
     * actionPerformed tells the two buttons apart by comparing the event source with these
     * references.
     */
    private JButton chooseButton;
    /**
     * Stays null when noRemove is true, so updateComponents returns early and the remove branch of
     * actionPerformed never matches.
     */
    private JButton removeButton;

    // Step panel
    private JPanel panel;

    // Reference data
    private RemoveReferenceDataDisplay removeDisplay;
    /**
     * Created on the first remove click and reused afterwards;
     * visibleRemoveReferenceDataDisplayWindow does nothing until then.
     */
    private ComponentWindow removeWindow;

    /**
     * Create a wizard step
     * @param setupWizard Parent wizard
     */
    public ImportReferenceDataStep (final SetupWizard setupWizard,
                                    final ObliqueViewerManager viewerManager,
                                    final boolean noRemove) {

        this.setupWizard = setupWizard;
        this.viewerManager = viewerManager;

        this.noRemove = noRemove;

        panel = WizardStyle.getPanel();

        WizardStyle.stepTitle (panel, getDescription());

        String text = Settings.getLanguage (
                "oblique.generic.import.reference.data.text1",
                "Select the file that contains the reference data");
        WizardStyle.text(panel, text + " : ", 10);

        chooseButton = OrbitComponents.createButton (OrbitNaming.getTextChooseFile());
        chooseButton.addActionListener (this);

        JPanel chooseButtonPanel = OrbitComponents.createPanel(new HorizontalLayout());
        chooseButtonPanel.add (chooseButton, HorizontalLayout.place(0));
        WizardStyle.components (panel, new JComponent [] { chooseButtonPanel } , 5);

        // The remove label and button are only built when removal is allowed, which leaves
        // removeButton null otherwise.
        if (!noRemove) {
            text = Settings.getLanguage (
                    "oblique.generic.import.reference.data.text2",
                    "Remove the reference data");
            WizardStyle.text(panel, text + " : ", 15);

            text = Settings.getLanguage (
                    "oblique.generic.import.reference.data.remove",
                    "Remove");
            removeButton = OrbitComponents.createButton(text);
            removeButton.addActionListener(this);

            JPanel removeButtonPanel = OrbitComponents.createPanel(new HorizontalLayout());
            removeButtonPanel.add(removeButton, HorizontalLayout.place(0));
            WizardStyle.components(panel, new JComponent[]{removeButtonPanel}, 5);
        }

        text = Settings.getLanguage (
                "oblique.generic.import.reference.data.text3",
                "Proceed to the next step when done.");
        WizardStyle.text(panel, text, 15);

        // The remove display is given this step and is shown later inside removeWindow.
        removeDisplay = new RemoveReferenceDataDisplay (this);
    }

    @Override
    public String getUserName() {

        return Settings.getLanguage (
                "oblique.generic.import.reference.data.name",
                "Import REF");
    }

    @Override
    public String getDescription() {

        return Settings.getLanguage("oblique.generic.import.reference.data.tooltip",
                "Import Reference data");
    }

    @Override
    public JComponent getComponent() {

        return panel;
    }

    @Override
    public JComponent getHelpComponent() {
        return null;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public boolean isCompleted() {
        return true;
    }

    @Override
    public void activatedStep () {
    }

    @Override
    public boolean canProceed() {
        return true;
    }

    @Override
    public void processEvent (String eventName, Object eventParameter) {

        // Each activation refreshes the remove button, because reference data may have been added
        // or removed since the step was last shown.
        if (eventName.equals("activatedStep")) {
            updateComponents();
        }

        // Stopping and cancelling both clear the extension's wizard-open flag so the same wizard
        // can be opened again.
        if (eventName.equals("stoppedWizard")) {
            viewerManager.getExtension().setWizardOpen (false);
        }

        if (eventName.equals("cancelledWizard")) {
            viewerManager.getExtension().setWizardOpen (false);
        }
    }

    /**
     * Update components visibility and editing
     */
    public void updateComponents () {

        // Without a remove button there is no state to refresh.
        if (removeButton == null) return;

        Project project = viewerManager.getProject();

        if (project != null) {
            String projectFileName = project.getProjectFileName();
            // The button is enabled only while the project's file reports reference data; with no
            // project the button keeps its previous state.
            boolean hasData = Project.hasReferenceData (projectFileName);
            removeButton.setEnabled (hasData);
        }
    }

    /**
     * Get the folder of the reference data
     * @return Folder of the reference data or null
     */
    public String getFolderReferenceData () {

        Project project = viewerManager.getProject();

        if (project != null) {
            String projectFileName = project.getProjectFileName();
            return Project.getFolderReferenceData (projectFileName);
        }

        return null;
    }

    /**
     * Get the oblique data type
     * @return Oblique data type
     */
    public ObliqueDataType getObliqueDataType () {

        // The data type is read from the manager on each call, so it follows whichever project is
        // currently loaded.
        return viewerManager.getProjectDataType();
    }

    /**
     * Visible the window displaying the remove reference data
     * @param visible True if visible
     */
    public void visibleRemoveReferenceDataDisplayWindow (final boolean visible) {

        // Before the first remove click there is no window to show or hide.
        if (removeWindow != null) {
            removeWindow.getWindow().setVisible (visible);
        }
    }


    /********************************/
    /** Implements ActionListener **/
    /******************************/

    @Override
    public void actionPerformed (ActionEvent event) {

        // Import path: choose a dataset, check it exists, find the project's reference folder,
        // then copy in the background; any missing piece stops the import silently apart from the
        // log lines.
        if (event.getSource() == chooseButton) {

            try {

                // A null or blank result means the user closed the chooser without choosing.
                String selectedReferenceData = FileSelection.selectReadDataset (
                        null, panel, null, ResourceDriverManager.getResourceDriverInfo());

                if (selectedReferenceData != null && selectedReferenceData.trim().length() != 0) {

                    final File file = new File (selectedReferenceData);

                    // A path that no longer exists on disk is ignored.
                    if (file.exists()) {

                        Message.print ("ImportReferenceDataStep",
                                "Selected reference data : " + file.getPath());

                        final ObliqueDataType obliqueDataType = getObliqueDataType();
                        String f = getFolderReferenceData();

                        Message.print ("ImportReferenceDataStep",
                                "Folder reference data : " + f);

                        // A null folder means no project is loaded, so there is nowhere to copy
                        // to.
                        if (f != null) {

                            final String sourcePath = file.getPath();
                            // The copy keeps the source file name, for example choosing
                            // /data/ref.tif with folder /proj/ref gives /proj/ref/ref.tif.
                            final String targetPath = f + "/" + file.getName();
                            // Locals are copied into final variables so the anonymous Runnable can
                            // read them.
                            final JPanel parent = panel;

                            // Copying runs off the Swing event thread so a large dataset does not
                            // freeze the wizard.
                            new Thread (new Runnable() {

                                public void run() {

                                    try {
                                        File source = new File (sourcePath);
                                        File dest = new File (targetPath);

                                        // An existing target is not overwritten; choosing the same
                                        // file twice skips the main copy.
                                        if (!dest.exists()) {

                                            MappingFileUtil.copyFile (source, dest);
                                        }

                                        // The world, ord and olg companion files are copied on
                                        // every import, even when the main file was already
                                        // present.
                                        MappingFileUtil.copyWorldFile(source, dest);
                                        MappingFileUtil.copyOrdFile(source, dest);
                                        MappingFileUtil.copyOlgFile(source, dest);

                                        // Resources are reset after all copies have finished,
                                        // before the button refresh is queued.
                                        obliqueDataType.resetResources();

                                        // updateComponents touches a Swing button, so it is handed
                                        // back to the event thread instead of running on the copy
                                        // thread.
                                        SwingUtilities.invokeLater (new Runnable() {
                                            public void run() {
                                                updateComponents();
                                            }
                                        });

                                    } catch (Exception ex) {

                                        // Copy failures are logged and reported in a dialog with
                                        // the exception message appended; the remove button is not
                                        // refreshed in this case.
                                        Message.printError("ImportReferenceDataStep",
                                                ex, "Error while importing reference data");

                                        String txt = Settings.getLanguage("oblique.generic.import.reference.data." +
                                                        "step.dialog.message.error",
                                                "Error while importing the reference data");
                                        txt += ": " + ex.getMessage();

                                        String title = Settings.getLanguage(
                                                "oblique.generic.import.reference.data." +
                                                        "step.dialog.title",
                                                "Import");

                                        MessageDialog.showErrorDialog(parent,
                                                txt, title);
                                    }
                                }
                            }).start();
                        }
                    }
                }

            } catch (Exception ex) {

                // Only failures before the thread starts reach this handler; errors inside the
                // copy are handled in the thread.
                Message.printError("ImportReferenceDataStep",
                        ex, "Error while importing reference data");
            }
        }

        if (event.getSource() == removeButton) {

            try {

                Message.print ("ImportReferenceDataStep", "Remove reference data");

                // The window is built lazily around the shared removeDisplay, parented to this
                // step's panel.
                if (removeWindow == null) {
                    removeWindow = new ComponentWindow (panel, null,
                            removeDisplay, false);
                }

                // The list is refilled on every click so it reflects the files currently in the
                // folder.
                removeDisplay.fillRemoveListModel ();
                removeWindow.getWindow().setVisible (true);
                // Refreshes the button right after the window opens; removals made in the window
                // are picked up again on the next activatedStep event.
                updateComponents();

            } catch (Exception ex) {

                Message.printError("ImportReferenceDataStep",
                        ex, "Error while removing reference data");
            }
        }
    }
}
