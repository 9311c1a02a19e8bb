/*
 * Each activation rebuilds a two-column grid of label and text-field pairs from the metadata
 * configuration list loaded from the project file, and the fields list keeps those text fields,
 * each named after its item. Leaving the step, cancelling or stopping the wizard reloads the list
 * from the file, copies each field's text into the item of the same name and saves the list back.
 * Without a project or a list, the grid stays empty and nothing is saved. Load and save failures
 * are logged through Message.printError and are not thrown to the wizard.
 */
package com.torvibex.app.ext.panorama.project.local.wizard;

import com.torvibex.app.ext.mapping.metadata.MetaDataConfiguration;
import com.torvibex.app.ext.mapping.metadata.MetaDataConfigurationList;
import com.torvibex.app.ext.mapping.util.MappingUtil;
import com.torvibex.app.ext.panorama.client.PanoramaViewer;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.orbit.core.coordinate.system.util.MetaDataTypes;
import com.torvibex.tool.layout.TableLayout;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.wizard2.I_WizardStep2;
import com.torvibex.tool.wizard2.WizardStyle;

import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/**
 * Setup step that shows the metadata of the Mapping Resource (general items, then collection
 * items, then copyright items) in text fields, and saves them when the step is left or the
 * wizard ends.
 */
public final class MetaDataStep implements I_WizardStep2 {

    private PanoramaViewer viewer;
    private JPanel panel;
    private JPanel fieldPanel;
    /**
     * The text fields now shown, in grid order; saveMetaData reads only these, so nothing is
     * written before the first fillFields.
     */
    private ArrayList<JTextField> fields = new ArrayList<JTextField>();

    /**
     * Create the step.
     *
     * @param viewer The panorama viewer.
     */
    public MetaDataStep(PanoramaViewer viewer) {
        this.viewer = viewer;
        this.panel = WizardStyle.getPanel();
        WizardStyle.stepTitle(this.panel, getDescription());
        this.fieldPanel = OrbitComponents.createPanel(new TableLayout(2, 3));
        JScrollPane scrollPane = OrbitComponents.createScrollPane(this.fieldPanel);
        this.panel.add(scrollPane, VerticalLayout.place(0, true, true));
    }

    /* The project file of the viewer's project, or null without a project. */
    private String getProjectFileName() {
        Project project = this.viewer.getProject();
        return (project == null) ? null : project.getProjectFileName();
    }

    /* Rebuild the fields from the metadata of the project. */
    private void fillFields() {
        // Panel and list are cleared together so they stay in step; stale fields left in the list
        // would be saved again with their old text.
        this.fieldPanel.removeAll();
        this.fields.clear();
        try {
            String projectFile = getProjectFileName();
            // The list is loaded only when there is a project file; a null list returns early and
            // leaves the grid empty.
            MetaDataConfigurationList list = (projectFile == null) ? null : MappingUtil.loadMetaDataConfigurationList(projectFile);
            if (list == null) {
                return;
            }
            MetaDataConfiguration[] configurations = list.getMetaDataConfigurations();
            /* General items, then collection items, then copyright items. */
            for (int group = 0; group < 3; group++) {
                for (MetaDataConfiguration configuration : configurations) {
                    String name = configuration.getName();
                    boolean collection = MetaDataTypes.isCollectionItem(name);
                    boolean copyright = !collection && MetaDataTypes.isCopyrightItem(name);
                    int itemGroup = collection ? 1 : (copyright ? 2 : 0);
                    if (itemGroup != group) {
                        continue;
                    }
                    JTextField field = OrbitComponents.createTextField(15);
                    field.setName(name);
                    field.setToolTipText(MetaDataTypes.getTooltip(name));
                    field.setText(configuration.getValue());
                    this.fieldPanel.add(OrbitComponents.createLabel(MetaDataTypes.getUserName(name) + " : "));
                    this.fieldPanel.add(field);
                    this.fields.add(field);
                }
            }
        } catch (Exception e) {
            // Fields added before a failure stay shown and are still saved later.
            Message.printError("MetaDataStep", e, "Error while filling metadata");
        }
        // Relays out the grid after its children changed.
        this.fieldPanel.revalidate();
    }

    /* Save the field values into the metadata of the project. */
    private void saveMetaData() {
        try {
            String projectFile = getProjectFileName();
            // The list is reloaded instead of kept from fillFields, so the typed values go into
            // what is stored now.
            MetaDataConfigurationList list = (projectFile == null) ? null : MappingUtil.loadMetaDataConfigurationList(projectFile);
            if (list == null) {
                return;
            }
            for (JTextField field : this.fields) {
                MetaDataConfiguration configuration = list.findMetaDataConfiguration(field.getName());
                // A field whose item is no longer in the list is skipped, not added.
                if (configuration != null) {
                    configuration.setValue(field.getText());
                }
            }
            MappingUtil.saveMetaDataConfiguration(projectFile, list);
        } catch (Exception e) {
            Message.printError("MetaDataStep", e, "Error while saving metadata");
        }
    }

    @Override
    public String getUserName() {
        return Settings.getLanguage("ext_panorama.metadata.name", "Metadata");
    }

    @Override
    public String getDescription() {
        return Settings.getLanguage("ext_panorama.metadata.description", "Fill metadata");
    }

    @Override
    public JComponent getComponent() {
        return this.panel;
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
    public void activatedStep() {
        fillFields();
    }

    @Override
    public boolean canProceed() {
        return true;
    }

    @Override
    public void processEvent(String id, Object object) {
        // Any of these three events saves, so edits are kept however the step is left.
        if ("deactivatedStep".equals(id) || "cancelledWizard".equals(id) || "stoppedWizard".equals(id)) {
            saveMetaData();
        }
    }
}
