package com.torvibex.app.ext.oblique.project.local.wizard;

import com.torvibex.app.ext.mapping.metadata.MetaDataConfiguration;
import com.torvibex.app.ext.mapping.metadata.MetaDataConfigurationList;
import com.torvibex.app.ext.mapping.util.MappingUtil;
import com.torvibex.app.ext.oblique.project.Project;
import com.torvibex.orbit.core.coordinate.system.util.MetaDataTypes;
import com.torvibex.tool.Components;
import com.torvibex.tool.layout.TableLayout;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.wizard2.I_WizardStep2;
import com.torvibex.tool.wizard2.WizardStyle;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/**
 * Wizard step metadata
 */
public final class MetaDataStep implements I_WizardStep2, KeyListener {

    // Wizard panel
    private JPanel panel;

    /**
     * Supplies the project file name used for every load and save of the metadata list.
     */
    private Project project;
    /**
     * Fields in the order they were laid out; each carries its metadata entry name as its
     * component name, which is the key for later lookups.
     */
    private ArrayList<JTextField> fields;

    /**
     * Create a wizard step
     */
    public MetaDataStep (final Project project) {

        // Must be set before createPanel runs, because the panel is built from this project's
        // file.
        this.project = project;

        fields = new ArrayList<JTextField>();

        panel = WizardStyle.getPanel ();

        WizardStyle.stepTitle(panel, getDescription());

        // The field table is wrapped in a scroll pane, which is given the remaining space of the
        // step panel.
        JScrollPane scrollPane = OrbitComponents.createScrollPane(createPanel());
        panel.add (scrollPane, VerticalLayout.place(0, true, true));
    }

    /**
     * Create spacer
     * @return Label
     */
    private static JLabel createSpacer () {

        JLabel spacer = OrbitComponents.createLabel("  ");
        // The blank label only serves as vertical space between groups.
        Components.setPreferredHeight(spacer, 8);

        return spacer;
    }

    /**
     * Create a metadata text field
     * @param name Name
     * @param config Configuration
     * @return Text field
     */
    private static JTextField createField (final String name,
                                           final MetaDataConfiguration config) {

        JTextField textField = OrbitComponents.createTextField (15);
        // The name is the lookup key used later by activatedStep, saveMetaData and keyPressed.
        textField.setName(name);
        textField.setToolTipText(MetaDataTypes.getTooltip(name));
        // Starts with the value stored in the configuration at build time.
        textField.setText(config.getValue());

        return textField;
    }

    /**
     * Create the panel
     * @return Panel
     */
    private JPanel createPanel () {

        // Labels and fields are added in pairs, so each entry takes one label cell followed by one
        // field cell.
        JPanel panel = OrbitComponents.createPanel (new TableLayout (2, 3));

        try {
            // With no configuration list, or when loading fails, the table stays empty and no
            // fields are registered.
            MetaDataConfigurationList list = MappingUtil.loadMetaDataConfigurationList (
                    project.getProjectFileName());

            if (list != null) {

                MetaDataConfiguration [] config =
                        list.getMetaDataConfigurations();

                for (int i = 0; i < config.length; i++) {

                    MetaDataConfiguration c = config[i];

                    String name = c.getName();

                    if (!MetaDataTypes.isCollectionItem (name) &&
                            !MetaDataTypes.isCopyrightItem (name)) {

                        JTextField textField = createField (name, c);
                        textField.addKeyListener(this);

                        String userName = MetaDataTypes.getUserName (name);
                        panel.add (OrbitComponents.createLabel(userName + " : "));
                        panel.add (textField);

                        fields.add (textField);
                    }
                }

                // Two spacers are added so the next label still starts a new label and field pair.
                panel.add (createSpacer());
                panel.add (createSpacer());

                for (int i = 0; i < config.length; i++) {

                    MetaDataConfiguration c = config[i];

                    String name = c.getName();

                    if (MetaDataTypes.isCollectionItem (name)) {

                        JTextField textField = createField (name, c);
                        textField.addKeyListener(this);

                        String userName = MetaDataTypes.getUserName (name);
                        panel.add (OrbitComponents.createLabel(userName + " : "));
                        panel.add (textField);

                        fields.add (textField);
                    }
                }

                panel.add (createSpacer());
                panel.add (createSpacer());

                for (int i = 0; i < config.length; i++) {

                    MetaDataConfiguration c = config[i];

                    String name = c.getName();

                    if (!MetaDataTypes.isCollectionItem (name) &&
                            MetaDataTypes.isCopyrightItem (name)) {

                        JTextField textField = createField (name, c);
                        textField.addKeyListener(this);

                        String userName = MetaDataTypes.getUserName (name);
                        panel.add (OrbitComponents.createLabel(userName + " : "));
                        panel.add (textField);

                        fields.add (textField);
                    }
                }
            }

        } catch (Exception ex) {

            // A failure part way through leaves the fields built so far in the panel and in the
            // list.
            Message.printError ("MetaDataStep", ex,
                    "Error while get metadata panel");
        }

        return panel;
    }


    /*****************************************/
    /** Implements I_WizardStep2 **/
    /***************************************/

    @Override
    public String getUserName() {

        return Settings.getLanguage("oblique.metadata.name",
                "Metadata");
    }

    @Override
    public String getDescription() {

        return Settings.getLanguage("oblique.metadata.description",
                "Fill metadata");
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


        try {

            // The values are reloaded from the file so that edits saved elsewhere since
            // construction appear in the fields.
            MetaDataConfigurationList list = MappingUtil.loadMetaDataConfigurationList (
                    project.getProjectFileName());

            if (list != null) {

                for (int i = 0; i < fields.size(); i++) {
                    JTextField textField = fields.get(i);
                    MetaDataConfiguration c = list.findMetaDataConfiguration (
                            textField.getName());

                    // A field whose entry is no longer in the list is cleared rather than left
                    // with its old value.
                    if (c != null) {
                        textField.setText (c.getValue());
                    } else {
                        textField.setText("");
                    }
                }
            }

        } catch (Exception ex) {

            Message.printError("MetaDataStep", ex, "Error while filling metadata");
        }
    }

    @Override
    public boolean canProceed() {

        // The step never blocks moving on; metadata is saved when the step is left.
        boolean can = true;

        return can;
    }

    @Override
    public void processEvent (String eventName, Object eventParameter) {

        // Leaving the step, cancelling and stopping all save, so edits are kept on every exit
        // path.
        if (eventName.equals("deactivatedStep")) {
            saveMetaData();
        }

        if (eventName.equals("cancelledWizard")) {
            saveMetaData();
        }

        if (eventName.equals("stoppedWizard")) {
            saveMetaData();
        }
    }

    /**
     * Save the metadata
     */
    private void saveMetaData () {

        try {

            // The list is reloaded from the file, each field's text is copied into the entry of
            // the same name, and the whole list is written back.
            MetaDataConfigurationList list = MappingUtil.loadMetaDataConfigurationList (
                    project.getProjectFileName());

            if (list != null) {

                for (int i = 0; i < fields.size(); i++) {
                    JTextField textField = fields.get(i);
                    MetaDataConfiguration c = list.findMetaDataConfiguration (
                            textField.getName());

                    // Fields without a matching entry are skipped instead of adding a new entry.
                    if (c != null) {
                        c.setValue (textField.getText());
                    }
                }

                // The list is written back even when no field value changed.
                MappingUtil.saveMetaDataConfiguration (
                        project.getProjectFileName(), list);
            }

        } catch (Exception ex) {

            Message.printError("MetaDataStep", ex, "Error while saving metadata");
        }
    }


    /**************************/
    /** Implements KeyListener **/
    /*************************/

    @Override
    public void keyTyped(KeyEvent event) {
    }

    @Override
    public void keyPressed(KeyEvent event) {

        int key = event.getKeyCode();

        // Only Enter triggers an immediate save; other keys leave the value to be saved when the
        // step is left.
        if (key == KeyEvent.VK_ENTER) {
            Object source = event.getSource();
            // Every registered field has this step as a key listener, so the source is normally
            // one of them.
            if (source instanceof JTextField) {
                JTextField textField = (JTextField) source;
                String name = textField.getName();
                String value = textField.getText();

                try {

                    MetaDataConfigurationList list = MappingUtil.loadMetaDataConfigurationList (
                            project.getProjectFileName());

                    if (list != null) {

                        MetaDataConfiguration [] config =
                                list.getMetaDataConfigurations();

                        // The list is searched by name and only the first matching entry is
                        // updated and written; with no match nothing is saved.
                        for (int i = 0; i < config.length; i++) {

                            MetaDataConfiguration c = config[i];

                            if (c.getName().equals(name)) {
                                c.setValue (value);
                                MappingUtil.saveMetaDataConfiguration (
                                        project.getProjectFileName(), list);
                                break;
                            }
                        }
                    }

                } catch (Exception ex) {

                    Message.printError ("MetaDataStep", ex,
                            "Error while setting metadata");
                }
            }
        }
    }

    @Override
    public void keyReleased(KeyEvent event) {
    }
}
