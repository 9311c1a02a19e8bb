package com.torvibex.app.ext.photolocator;

import com.torvibex.app.ext.photolocator.memo.TextMemo;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbitx.uif.util.FileSelection;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.tool.Components;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * The properties of a photo locator: the project name, the dataset that holds the photos (one of
 * the open datasets, or a new one), the memo of the photos and, when shown, the custom location
 * the photos are published at.
 */
public class PropertiesPanel {

    private static final String MODULE = "PropertiesPanel";

    private final PhotoLocator photoLocator;
    private final UIFDesktop desktop;
    private final JPanel panel;
    private final JTextField projectField;
    private final JTextField locationField;
    private final JComboBox<String> dataSetBox;
    private final JTextField memoField;

    /**
     * @param photoLocator The photo locator set.
     * @param desktop      The desktop whose open datasets are offered.
     * @param title        The title of the panel.
     * @param showLocation True to show the custom location.
     */
    public PropertiesPanel(PhotoLocator photoLocator, UIFDesktop desktop, String title, boolean showLocation) {
        this.photoLocator = photoLocator;
        this.desktop = desktop;
        this.panel = OrbitComponents.createPanel(new GridBagLayout());
        Components.setTitledBorder(this.panel, Settings.getLanguage("photolocator.properties.title", title));

        /* Project name. */
        this.projectField = OrbitComponents.createTextField(photoLocator.getProjectName() == null ? "" : photoLocator.getProjectName(), 20);
        this.projectField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                projectChanged();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                projectChanged();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                projectChanged();
            }
        });
        addRow(0, Settings.getLanguage("photolocator.properties.project", "Project"), this.projectField, null);

        /* The dataset of the photos. */
        this.dataSetBox = OrbitComponents.createComboBox(new DefaultComboBoxModel<String>());
        this.dataSetBox.addActionListener(e -> dataSetChosen());
        JButton newButton = OrbitComponents.createButton(Settings.getLanguage("photolocator.properties.dataset.new", "New..."));
        newButton.addActionListener(e -> createDataSet());
        addRow(1, Settings.getLanguage("photolocator.properties.dataset", "Dataset"), this.dataSetBox, newButton);

        /* The memo of the photos. */
        this.memoField = OrbitComponents.createTextFieldNotEditable(20);
        JButton memoButton = OrbitComponents.createButton("...");
        memoButton.addActionListener(e -> chooseMemo());
        addRow(2, Settings.getLanguage("photolocator.properties.memo", "Memo"), this.memoField, memoButton);

        /* The custom location. */
        this.locationField = OrbitComponents.createTextField(photoLocator.getCustomLocation() == null ? "" : photoLocator.getCustomLocation(), 20);
        this.locationField.addActionListener(e -> this.photoLocator.setCustomLocation(this.locationField.getText()));
        if (showLocation) {
            addRow(3, Settings.getLanguage("photolocator.properties.location", "Location"), this.locationField, null);
        }
        refreshDataSets();
    }

    /* One labelled row of the form. */
    private void addRow(int row, String label, JComponent field, JComponent button) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridy = row;
        c.insets = new Insets(2, 4, 2, 4);
        c.anchor = GridBagConstraints.WEST;
        this.panel.add(OrbitComponents.createLabel(label), c);
        c.gridx = 1;
        c.weightx = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        this.panel.add(field, c);
        if (button != null) {
            c.gridx = 2;
            c.weightx = 0.0;
            c.fill = GridBagConstraints.NONE;
            this.panel.add(button, c);
        }
    }

    /**
     * @return The component of the panel.
     */
    public JComponent getComponent() {
        return this.panel;
    }

    /**
     * Lists the datasets open on the map that can hold photos.
     */
    @SuppressWarnings("unchecked")
    public void refreshDataSets() {
        DefaultComboBoxModel<String> model = (DefaultComboBoxModel<String>) this.dataSetBox.getModel();
        model.removeAllElements();
        model.addElement("");
        I_OrbitClient client = (this.desktop == null) ? null : this.desktop.getOrbitClient();
        if (client == null) {
            return;
        }
        for (I_DataSet dataSet : client.listDataSets()) {
            if (this.photoLocator.getMap().isValid(dataSet)) {
                model.addElement(dataSet.getDataSetName());
            }
        }
    }

    /* The project name follows the field. */
    private void projectChanged() {
        String text = this.projectField.getText().trim();
        this.photoLocator.setProjectName(text.length() == 0 ? null : text);
    }

    /* The dataset chosen in the list is used for the photos. */
    private void dataSetChosen() {
        Object name = this.dataSetBox.getSelectedItem();
        I_OrbitClient client = (this.desktop == null) ? null : this.desktop.getOrbitClient();
        if (name == null || name.toString().length() == 0 || client == null) {
            return;
        }
        try {
            this.photoLocator.setDataSet(client.findDataSet(name.toString()));
        } catch (Exception e) {
            Message.printError(MODULE, e, "Error while using dataset " + name);
        }
    }

    /* A new dataset file for the photos. */
    private void createDataSet() {
        String file = FileSelection.selectWriteFile(null, this.panel, null, new String[] {"ovf"}, "Orbit vector file");
        if (file == null) {
            return;
        }
        try {
            this.photoLocator.createDataSet(file, null);
            refreshDataSets();
            this.dataSetBox.setSelectedItem(this.photoLocator.getMap().isReady() ? new File(file).getPath() : "");
        } catch (Exception e) {
            Message.printError(MODULE, e, "Error while creating dataset " + file);
            MessageDialog.showErrorDialog(this.panel, e.getMessage(), "Photo Locator");
        }
    }

    /* A memo file naming the fields of the photos. */
    private void chooseMemo() {
        String file = FileSelection.selectReadFile(null, this.panel, null, new String[] {"txt"}, "Memo");
        if (file == null) {
            return;
        }
        try {
            this.photoLocator.setMemo(TextMemo.load(new File(file)));
            this.memoField.setText(file);
        } catch (Exception e) {
            Message.printError(MODULE, e, "Error while reading memo " + file);
            MessageDialog.showErrorDialog(this.panel, e.getMessage(), "Photo Locator");
        }
    }
}
