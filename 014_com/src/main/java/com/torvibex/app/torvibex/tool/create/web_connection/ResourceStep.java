package com.torvibex.app.torvibex.tool.create.web_connection;

import com.torvibex.orbit.core.coordinate.system.CRS;
import com.torvibex.orbit.core.coordinate.system.CRSFactory;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbitx.uif.crschooser.CRSChooser;
import com.torvibex.orbitx.uif.datasetproperties.create.NameControls;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.tool.layout.TableLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.wizard2.I_Wizard;
import com.torvibex.tool.wizard2.I_WizardStep;
import com.torvibex.tool.wizard2.WizardStyle;
import com.torvibex.toolx.image.ext.otm.OTMFileReader;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * First step of the web connection wizard: the tile map format of the web resource, the name of
 * the tile map file, the name shown to the user and the CRS of the resource.
 */
public class ResourceStep implements I_WizardStep, ActionListener, KeyListener {

    /**
     * Listener of the completion of the step.
     */
    public interface Listener {
        /**
         * Called after every check of the step with its completion state.
         *
         * @param completed true when the step is complete
         */
        public void dispatchCompleted(boolean completed);
    }

    /** The format of a WMS served as tiles (not in the list of the tile map reader). */
    public static final String FORMAT_WMS = "wms";

    private final String userName = Settings.getLanguage("uif.webresource.wizard.resource.username", "Resource");
    private final String title = Settings.getLanguage("uif.webresource.wizard.resource.title", "Web Resource Properties");
    private final String description = Settings.getLanguage("uif.webresource.wizard.resource.description",
            "Specify the format and name of the web resource");
    private final I_Wizard wizard;
    private final I_OrbitClient orbitClient;
    private final UIFDesktop desktop;
    private final ArrayList<Listener> listeners = new ArrayList<Listener>();
    private boolean completed;
    private JPanel panel;
    private JComboBox<String> formatComboBox;
    private JTextField nameField;
    private JTextField displayNameField;
    private JTextField crsField;
    private JButton crsButton;
    private JLabel messageLabel;

    /**
     * Constructor.
     *
     * @param wizard the wizard the step belongs to
     * @param orbitClient the client the resource is opened in
     * @param desktop the desktop, for the CRS of the view
     */
    public ResourceStep(I_Wizard wizard, I_OrbitClient orbitClient, UIFDesktop desktop) {
        this.wizard = wizard;
        this.orbitClient = orbitClient;
        this.desktop = desktop;
    }

    /**
     * @return the formats offered: those of the tile map reader, then WMS
     */
    public static String[] getFormats() {
        String[] formats = OTMFileReader.getFormats();
        String[] all = new String[formats.length + 1];
        System.arraycopy(formats, 0, all, 0, formats.length);
        all[formats.length] = FORMAT_WMS;
        return all;
    }

    /**
     * @param listener the listener told about the completion of the step
     */
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    /**
     * @param listener the listener to remove
     */
    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Reset the fields: first format, no name, the CRS of the current view.
     */
    public void clearStep() {
        getComponent();
        formatComboBox.setSelectedIndex(0);
        nameField.setText("");
        displayNameField.setText("");
        String viewCRS = null;
        if (desktop != null && desktop.getViewportComponent() != null) {
            viewCRS = desktop.getViewportComponent().getViewDefinition().getCRS();
        }
        updateCRSField(viewCRS);
        updateState();
    }

    /**
     * @return the selected tile map format
     */
    public String getFormat() {
        getComponent();
        return (String) formatComboBox.getSelectedItem();
    }

    /**
     * Select a tile map format.
     *
     * @param format one of {@link #getFormats()}
     */
    public void setFormat(String format) {
        getComponent();
        formatComboBox.setSelectedItem(format);
        updateState();
    }

    /**
     * @return the name of the tile map file (without extension)
     */
    public String getName() {
        getComponent();
        return nameField.getText().trim();
    }

    /**
     * @param name the name of the tile map file (without extension)
     */
    public void setName(String name) {
        getComponent();
        nameField.setText(name);
        updateState();
    }

    /**
     * @return the name shown to the user (blank keeps the name of the file)
     */
    public String getDisplayName() {
        getComponent();
        return displayNameField.getText();
    }

    /**
     * @param displayName the name shown to the user
     */
    public void setDisplayName(String displayName) {
        getComponent();
        displayNameField.setText(displayName);
    }

    /**
     * @return the CRS code of the resource, null if none is given
     */
    public String getCRSDataSet() {
        getComponent();
        String text = crsField.getText();
        if (text == null || text.trim().length() == 0) {
            return null;
        }
        return text.trim();
    }

    /**
     * @param code the CRS code of the resource (null for none)
     */
    public void setCRSDataSet(String code) {
        getComponent();
        updateCRSField(code);
    }

    /* Show a CRS code; an unknown code clears the field. */
    private void updateCRSField(String code) {
        crsField.setText(null);
        if (code == null) {
            return;
        }
        CRS crs = CRSFactory.findCRS(code);
        if (crs != null) {
            if (crs.isCompound()) {
                crsField.setText(CRS.encodeCRSCode(crs.getStringCode()));
            } else if (CRSFactory.isDynamicCRS(crs.getCode())) {
                // A friendly default for a dynamic view CRS.
                crsField.setText("3395");
            } else {
                crsField.setText(code);
            }
        }
    }

    /* An empty name, or the name of a tile map file already open in the client. */
    private boolean isNameTaken(String name) {
        if (name.length() == 0) {
            return true;
        }
        return orbitClient != null && orbitClient.findDataSet(name + "." + WebConnectionWizard.WEB_EXTENSION) != null;
    }

    /* Check the fields, tell the listeners and the wizard. */
    private void updateState() {
        completed = true;
        messageLabel.setText("");
        try {
            String name = getName();
            if (getFormat() == null) {
                completed = false;
            } else if (isNameTaken(name)) {
                // An empty name or the name of an open resource; no message for either.
                completed = false;
            } else if (!NameControls.isNotUsedName(name)) {
                completed = false;
                messageLabel.setText("The file name cannot be used!");
            } else {
                String c = NameControls.wrongCharacters(name, false);
                if (c != null) {
                    completed = false;
                    messageLabel.setText("There is an unsupported character '" + c + "'!");
                }
            }
        } catch (Exception e) {
            Message.printError("ResourceStep", e, "Update current state.");
            completed = false;
        } finally {
            for (Listener listener : new ArrayList<Listener>(listeners)) {
                listener.dispatchCompleted(completed);
            }
            wizard.getEventManager().fireStepStatesChange();
        }
    }

    @Override
    public String getUserName() {
        return userName;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public JComponent getComponent() {
        // Built once, on the first call.
        if (panel == null) {
            panel = WizardStyle.getPanel();
            WizardStyle.setOuterBorder(panel);
            WizardStyle.stepTitle(panel, title);
            WizardStyle.text(panel, description, 8);

            formatComboBox = OrbitComponents.createComboBox(new DefaultComboBoxModel<String>(getFormats()));
            formatComboBox.addActionListener(this);
            nameField = OrbitComponents.createTextField(20);
            nameField.addKeyListener(this);
            displayNameField = OrbitComponents.createTextField(20);
            crsField = OrbitComponents.createTextField(10);
            crsField.setEditable(false);
            crsButton = OrbitComponents.createButton("...");
            crsButton.addActionListener(this);
            messageLabel = OrbitComponents.createLabel("");

            JPanel crsPanel = OrbitComponents.createPanel(new TableLayout(2, 1));
            crsPanel.add(crsField);
            crsPanel.add(crsButton);

            JPanel fields = OrbitComponents.createPanel(new TableLayout(2, 4));
            fields.add(OrbitComponents.createLabel(Settings.getLanguage("uif.webresource.wizard.resource.label.format", "Format") + " : "));
            fields.add(formatComboBox);
            fields.add(OrbitComponents.createLabel(Settings.getLanguage("uif.webresource.wizard.resource.label.name", "Name") + " : "));
            fields.add(nameField);
            fields.add(OrbitComponents.createLabel(Settings.getLanguage("uif.webresource.wizard.resource.label.displayname", "Display Name") + " : "));
            fields.add(displayNameField);
            fields.add(OrbitComponents.createLabel(Settings.getLanguage("uif.webresource.wizard.resource.label.crs", "CRS") + " : "));
            fields.add(crsPanel);
            WizardStyle.component(panel, fields);
            WizardStyle.component(panel, messageLabel);
        }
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
        return completed;
    }

    @Override
    public void activatedStep() {
        updateState();
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        if (event.getSource() == crsButton) {
            // The chooser starts from the CRS given, else from the CRS of the view.
            String current = getCRSDataSet();
            if (current == null) {
                current = desktop.getViewportComponent().getViewDefinition().getCRS();
            }
            updateCRSField(CRSChooser.editCRS(desktop, panel, current));
        }
        updateState();
    }

    @Override
    public void keyReleased(KeyEvent event) {
        updateState();
    }

    @Override
    public void keyTyped(KeyEvent event) {
    }

    @Override
    public void keyPressed(KeyEvent event) {
    }
}
