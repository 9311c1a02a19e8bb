/*
 * Wizard step that edits a project's configuration properties in a PropertyPanel and applies them.
 * On activation the properties are read from the project type, which has to implement the nested
 * Context, and copied into the panel. Pressing Apply copies the panel back and saves through
 * Context; unless the photo-position memory layer is loaded and visible, it also closes the
 * project and reopens it from its file. The viewport is then repainted and a status line reports
 * the outcome, and the step never holds the wizard back, since it is always enabled, completed and
 * able to proceed.
 */
package com.torvibex.app.ext.panorama.project.online.wizard;

import com.torvibex.app.ext.panorama.client.PanoramaViewer;
import com.torvibex.app.ext.panorama.datatype.MoMaDataType;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.orbitx.uif.datasetlist.DataSetItem;
import com.torvibex.tool.dialog.PropertyPanel;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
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

/**
 * Step for configuring the project properties.
 *
 */
public final
   class ConfigurePropertiesStep implements I_WizardStep2, ActionListener {

    /** Support context for this step
     *
     */
    public static interface Context {
        /** Returns the configuration properties. */
        Properties getConfiguration();

        /** Saves the configuration data
         */
        void saveConfiguration ();
   }

    //------------------------------------------------------------------------------

    private StandardWizard wizard;
    /**
     * Source of the project context, the project data type and the data set list; every load, save
     * and reload in this step goes through it.
     */
    private PanoramaViewer viewer;
    /**
     * Editor that is filled from, and written back to, the same Properties object obtained from
     * Context; its panel is embedded in this step's component.
     */
    private PropertyPanel propertyPanel;
    private JButton applyButton;
        /**
         * Feedback line under the Apply button, set only by showStatus and cleared each time the
         * step is activated.
         */
        private JLabel statusLabel;
    private JPanel panel;

    /** Creates the step.
     */
    public ConfigurePropertiesStep
        (StandardWizard wizard, PanoramaViewer viewer, PropertyPanel propertyPanel, String extraInfo) {
        this.wizard = wizard;
        this.viewer = viewer;
        this.propertyPanel = propertyPanel;

        // The order of the following calls is the visual order: title, extra text, property
        // editor, Apply button, status label.
        panel = WizardStyle.getPanel();
        WizardStyle.stepTitle(panel, getDescription());
        WizardStyle.text(panel,extraInfo,5);
        // Made non-opaque so the wizard panel's background shows through the embedded editor.
        propertyPanel.getPanel().setOpaque(false);
        WizardStyle.component(panel, propertyPanel.getPanel(), 5);
        applyButton = OrbitComponents.createButton(Settings.getLanguage("ext_panorama.configure.properties.apply", "Apply"));
        applyButton.addActionListener  (this);
        WizardStyle.component(panel, applyButton, 6, 0.5f);
        statusLabel = OrbitComponents.createLabel("");
        WizardStyle.components(panel,new JComponent[]{statusLabel},0);
    }


    @Override
    public String getUserName () {
        return Settings.getLanguage("ext_panorama.configure.properties.name", "Configure");
    }

    @Override
    public String getDescription () {
        return Settings.getLanguage("ext_panorama.configure.properties.tooltip", "Set the configuration properties");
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
        // Status 2 falls into the clearing branch of showStatus, so a message from an earlier
        // Apply is gone when the user comes back to this step.
        showStatus(2);
    }

    @Override
    public boolean canProceed () {
        return true;
    }

    @Override
    public void processEvent (String event, Object obj) {
        // The panel is reloaded on every activation, so values left unapplied when leaving the
        // step are replaced by the stored configuration.
        if (event.equals("activatedStep")) {
            try {
                // Initialisation of the property panel
                Context context = (Context) viewer.getContext().getProject().getType();
                Properties properties = context.getConfiguration();
                propertyPanel.copyToPanel(properties);
                viewer.invalidateViewport();
                viewer.repaintViewport();
            } catch (Exception e) {
                Message.printError("ConfigurePropertiesStep", e, "Error while updating properties");
            }
        }
        else if (event.equals("deactivatedStep")) {
        }
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        if (actionEvent.getSource() == applyButton) {
            // 1. Saves the properties in the configuration
            Object type = viewer.getContext().getProject().getType();
            // Unlike the activation path, Apply checks the type first and reports status 1 instead
            // of throwing.
            if (!(type instanceof Context)) {
                Message.printWarning("ConfigurePropertiesStep", "Project type does not support configuration properties");
                showStatus(1);
                return;
            }
            Context context = (Context) type;
            Properties properties = context.getConfiguration();
            // Panel values go into the Properties object held by the context before
            // saveConfiguration persists it.
            propertyPanel.copyFromPanel(properties);
            context.saveConfiguration();
            // 2. Reload the local project
            PanoramaViewer panoramaViewer = viewer;
            // Read before the project is closed below, so the reopen uses the file that was open
            // when Apply was pressed.
            File oldProjectFile = viewer.getContext().getProject().getProjectFile();
            try {
                MoMaDataType MoMaDataType = panoramaViewer.getProjectDataType();
                if (MoMaDataType != null) {
                    Project project = MoMaDataType.getProject();
                    DataSetItem item = null;
                    if (project != null) {
                        // The memory layer is found by its full path inside the project directory;
                        // with no project, item stays null and the reload still happens.
                        String layerFile = new File(project.getProjectDirectory(), "panorama.photo.position.memory").getPath();
                        item = panoramaViewer.getDataSetList().find(layerFile);
                    }
                    // A reload happens when that layer is absent or hidden; when it is loaded and
                    // visible the project stays open and only the configuration is saved.
                    if (item == null || !item.isVisible()) {
                        if (MoMaDataType != null) {
                            Message.print("ConfigurePropertiesStep", "Closing project '" + MoMaDataType.getProject().getProjectFileName() + "'");
                            panoramaViewer.removeAllPhotoViewers();
                            MoMaDataType.closeGroup();
                        }
                        if (oldProjectFile != null) {
                            Message.print("ConfigurePropertiesStep", "Opening project '" + oldProjectFile.getPath() + "'");
                            // A missing file only logs a warning, and the project then stays
                            // closed.
                            if (!oldProjectFile.exists()) {
                                Message.printWarning("ConfigurePropertiesStep", "Project '" + oldProjectFile.getPath() + "' not existing!");
                            }
                            else {
                                panoramaViewer.getContext().openProjectDataType(oldProjectFile.getPath(), panoramaViewer.getOrbitClient(), null);
                            }
                        }
                    }
                }
            }
            catch (Exception e) {
                Message.printError("ConfigurePropertiesStep", e, "Error while open project");
            }
            // 3. Repaint the viewport
            viewer.invalidateViewport();
            viewer.repaintViewport();
            // 4. Notifies the status
            showStatus(0);
        }
    }

    /**
     * Shows the status of the form.
     * @param status 0: if saved, 1: if not saved, otherwise: cleared.
     */
    private void showStatus(int status) {
        // Callers use 0 after Apply, 1 when the project type lacks Context, and 2 on activation,
        // which lands in the clearing branch.
        if (status == 0) {
            statusLabel.setText(Settings.getLanguage("ext_panorama.step.success.label.login.saved", "Login parameters saved"));
        }
        else if (status == 1) {
            statusLabel.setText(Settings.getLanguage("ext_panorama.step.not.success.label.login.saved", "Login parameters not saved"));
        }
        else {
            statusLabel.setText("");
        }
    }
}
