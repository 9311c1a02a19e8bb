/*
 * Builds the Swing panel for snapshot preferences and saves its settings as the user edits them.
 * Manual snapshot settings (size, JPEG quality, overlay mode and two checkboxes) live in a
 * Properties copy of the "mapping" preference package. Editable parameters of the "automated"
 * snapshot detector are shown as tables and written to that detector's properties file through
 * change(). The constructor must create the detector parameters before building their tables, fill
 * the overlay combo before reading stored values, and load the package before pushing values into
 * the components. The suppressItemEvents flag keeps the combo changes the code makes itself from
 * triggering a save.
 */
package com.torvibex.app.ext.mapping.client;

import com.torvibex.app.ext.mapping.MappingExtension;
import com.torvibex.detection.DetectionPropertyDefinition;
import com.torvibex.detection.DetectorManager;
import com.torvibex.detection.FeatureDetector;
import com.torvibex.detection.model.DetectorObject;
import com.torvibex.detection.model.IParameterListener;
import com.torvibex.detection.model.ParameterDetector;
import com.torvibex.detection.model.PreferenceDetector;
import com.torvibex.detection.model.PropertiesUtils;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.layout.TableLayout;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.preference.PreferenceManager;
import com.torvibex.tool.preference.PreferencePackage;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.component.ONumericTextField;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Properties;
import java.util.TreeMap;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * One instance serves as the listener for every control: buttons and checkboxes (actions), the
 * overlay combo (items), the numeric fields (keys) and the detector parameter components
 * (IParameterListener).
 */
public class AssetsPreferencesPanel implements IParameterListener, ActionListener, ItemListener, KeyListener{
    private MappingExtension mappingExtension;
    /**
     * In-memory copy of the "mapping" package; the getters read from it and saveProperties
     * rewrites all six keys in it before storing it back.
     */
    private Properties properties;
    private PreferenceManager preferenceManager;
    /**
     * Holds the current detector parameter values and their editing components; change() and
     * enableDependentComponents() read from it.
     */
    private PreferenceDetector preferenceDetector;
    /**
     * Stays null when no "automated" snapshot detector is found; change() and
     * enabledComponentsWithDependentParameterNames() then return at once.
     */
    private FeatureDetector featureDetector;
    /**
     * One entry per editable detector property, each registered with this panel through
     * setEditMode so edits come back through change().
     */
    private ArrayList<ParameterDetector> parameterDetectors;
    private JPanel mainPanel;
    private JButton resetButton;

    private ONumericTextField widthField;
    private ONumericTextField heightField;
    private ONumericTextField qualityField;
    private JComboBox overlayComboBox;
    private JLabel overlayLabel;
    private JCheckBox measureSnapshotCheckBox;
    private JCheckBox attributeTableCheckBox;
    /**
     * Set true around selections the code makes itself so itemStateChanged skips its save and
     * label update.
     */
    private boolean suppressItemEvents;

    public AssetsPreferencesPanel(MappingExtension mappingExtension) {
        this.mappingExtension = mappingExtension;
        this.properties = new Properties();

        this.preferenceManager = this.mappingExtension.getPreferenceManager();
        this.preferenceDetector = new PreferenceDetector(preferenceManager);

        // Must run before the table panels are built, because getTablePanel reads
        // parameterDetectors.
        loadAutomatedDetector();

        resetButton = OrbitComponents.createButton(Settings.getLanguage("mapping.preferences.button.reset_all", "Reset All Parameters"));
        resetButton.addActionListener(this);
        JPanel resetPanel = OrbitComponents.createPanel(new BorderLayout());
        resetPanel.add(resetButton, BorderLayout.WEST);

        // The 800 here is only a placeholder until refreshComponentValues applies the stored
        // width.
        widthField = OrbitComponents.createNumericTextField(800.0, 3, 3);
        widthField.setToolTipText(Settings.getLanguage("mapping.preferences.tooltip.width", "Edit with of the snapshot"));
        widthField.addKeyListener(this);

        heightField = OrbitComponents.createNumericTextField(800.0, 3, 3);
        heightField.setToolTipText(Settings.getLanguage("mapping.preferences.tooltip.height", "Edit height of the snapshot"));
        heightField.addKeyListener(this);

        qualityField = OrbitComponents.createNumericTextField(90.0, 3, 3);
        qualityField.addKeyListener(this);

        overlayComboBox = OrbitComponents.createComboBox();
        overlayComboBox.addItemListener(this);
        overlayLabel = OrbitComponents.createLabel("");

        measureSnapshotCheckBox = OrbitComponents.createCheckBox(Settings.getLanguage("mapping.preferences.checkbox.generate_measure_snapshot", "Generate Measure Snapshot"));
        measureSnapshotCheckBox.addActionListener(this);

        JPanel resolutionPanel = OrbitComponents.createPanel(new HorizontalLayout());
        resolutionPanel.add(widthField, HorizontalLayout.place(0));
        resolutionPanel.add(OrbitComponents.createLabel("x"), HorizontalLayout.place(2));
        resolutionPanel.add(heightField, HorizontalLayout.place(2));
        resolutionPanel.add(OrbitComponents.createLabel(Settings.getLanguage("mapping.preferences.label.pixels", "pixels")), HorizontalLayout.place(2));

        JPanel qualityPanel = OrbitComponents.createPanel(new HorizontalLayout());
        qualityPanel.add(qualityField, HorizontalLayout.place(0));
        qualityPanel.add(OrbitComponents.createLabel(Settings.getLanguage("mapping.preferences.label.quality", "jpg quality")), HorizontalLayout.place(2));

        JPanel simpleSnapshotPanel = OrbitComponents.createPanel(new TableLayout(2, 2));
        simpleSnapshotPanel.add(OrbitComponents.createLabel(Settings.getLanguage("mapping.preferences.label.resolution", "Resolution") + " : "));
        simpleSnapshotPanel.add(resolutionPanel);
        simpleSnapshotPanel.add(OrbitComponents.createLabel(Settings.getLanguage("mapping.preferences.label.compression", "Compression") + " : "));
        simpleSnapshotPanel.add(qualityPanel);
        simpleSnapshotPanel.add(OrbitComponents.createLabel(Settings.getLanguage("mapping.preferences.label.overlay", "Overlays") + " : "));
        simpleSnapshotPanel.add(overlayComboBox);
        simpleSnapshotPanel.add(OrbitComponents.createLabel(""));
        simpleSnapshotPanel.add(overlayLabel);
        JPanel manualPanel = OrbitComponents.createPanel(new VerticalLayout());
        manualPanel.setBorder(OrbitComponents.createTitledBorder(Settings.getLanguage("mapping.preferences.label.manual_snapshots", "Manual snapshots")));
        manualPanel.add(simpleSnapshotPanel, VerticalLayout.place(0, true));
        manualPanel.add(measureSnapshotCheckBox, VerticalLayout.place(2, true));

        // Each call builds the table for one parameter group; empty groups are left out below, so
        // the first group actually added gets no top gap and later ones get a gap of 5.
        JPanel algorithmTablePanel = ParameterDetector.getTablePanel(preferenceDetector, "algorithm", parameterDetectors);
        JPanel filteringTablePanel = ParameterDetector.getTablePanel(preferenceDetector, "filtering", parameterDetectors);
        JPanel outputTablePanel = ParameterDetector.getTablePanel(preferenceDetector, "output", parameterDetectors);
        JPanel panelsTablePanel = OrbitComponents.createPanel(new VerticalLayout(5, 0.0F));
        if (algorithmTablePanel.getComponentCount() > 0) {
            panelsTablePanel.add(algorithmTablePanel, VerticalLayout.place(0, true));
        }
        if (filteringTablePanel.getComponentCount() > 0) {
            panelsTablePanel.add(filteringTablePanel, VerticalLayout.place(5, true));
        }
        if (outputTablePanel.getComponentCount() > 0) {
            panelsTablePanel.add(outputTablePanel, VerticalLayout.place(5, true));
        }

        JPanel automatedPanel = OrbitComponents.createPanel(new VerticalLayout());
        automatedPanel.setBorder(OrbitComponents.createTitledBorder(Settings.getLanguage("mapping.preferences.label.create_snapshots", "Create snapshots (Generate Data)")));

        automatedPanel.add(panelsTablePanel, VerticalLayout.place(0, true));

        attributeTableCheckBox = OrbitComponents.createCheckBox(Settings.getLanguage("mapping.preferences.checkbox.attribute_table", "Display attribute table as overlay"));
        attributeTableCheckBox.addActionListener(this);
        JPanel attributeTablePanel = OrbitComponents.createPanel(new VerticalLayout());
        attributeTablePanel.add(attributeTableCheckBox);
        JPanel overlaysPanel = OrbitComponents.createPanel(new VerticalLayout());
        overlaysPanel.setBorder(OrbitComponents.createTitledBorder(Settings.getLanguage("mapping.preferences.label.overlays", "Overlays")));
        overlaysPanel.add(attributeTablePanel, VerticalLayout.place(0, true));

        JPanel columnA = OrbitComponents.createPanel(new VerticalLayout(0, 0.0F));
        columnA.add(automatedPanel, VerticalLayout.place(0, true, true));
        columnA.setBorder(new EmptyBorder(0, 0, 0, 5));

        JPanel columnB = OrbitComponents.createPanel(new VerticalLayout(0, 0.0F));
        columnB.add(manualPanel, VerticalLayout.place(0, true, false));
        columnB.add(overlaysPanel, VerticalLayout.place(0, true, true));

        // A one-row, two-column grid gives the automated column and the manual/overlay column
        // equal widths.
        JPanel panel = OrbitComponents.createPanel(new GridLayout(1, 2));
        panel.add(columnA);
        panel.add(columnB);

        mainPanel = OrbitComponents.createPanel(new VerticalLayout(0, 0.0F));
        mainPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
        mainPanel.add(resetPanel, VerticalLayout.place(0, true));
        mainPanel.add(panel, VerticalLayout.place(0, true));

        // Guards the model swap so no item event reaches saveProperties before the stored
        // properties are loaded, which would overwrite them with the current UI values.
        suppressItemEvents = true;
        DefaultComboBoxModel model = new DefaultComboBoxModel();
        // The ids 0, 1 and 2 are the values stored under SnapshotOverlay; id 2 is the only one
        // that switches the label to the two-snapshot text.
        model.addElement(new ItemHolder(0, Settings.getLanguage("mapping.preferences.label.exclude", "Exclude")));
        model.addElement(new ItemHolder(1, Settings.getLanguage("mapping.preferences.label.include", "Include")));
        model.addElement(new ItemHolder(2, Settings.getLanguage("mapping.preferences.label.both", "Exclude & Include")));
        overlayComboBox.setModel(model);
        suppressItemEvents = false;

        // Fills the detector tables from the request parameters before the manual values are
        // loaded.
        refreshParameters();

        // If loading fails, the error is logged and properties stays empty, so every getter
        // returns its default (800, 800, 90, 0, true, false).
        try {
            PreferencePackage pp = preferenceManager.getPackage("mapping");
            pp.getProperties(properties);
        } catch (Exception e) {
            Message.printError("AssetsPreferencesPanel", e, "Error while loading preferences");
        }

        // Runs only after properties is filled, so the fields and combo show stored values and not
        // defaults.
        refreshComponentValues();
        // setSelected does not fire an ActionEvent, so these calls do not trigger a save.
        measureSnapshotCheckBox.setSelected(getGenerateMeasureSnapshot());
        attributeTableCheckBox.setSelected(getOverlayAttributeTable());
    }
    public JComponent getComponent() {
        return mainPanel;
    }

    /**
     * The list is created before the lookup, so a missing detector or a thrown exception leaves it
     * empty or partly filled, but never null. Properties that are not editable are logged and get
     * no component.
     */
    private void loadAutomatedDetector() {
        // Build parameterDetectors from the editable properties of the automated snapshot detector
        try {
            parameterDetectors = new ArrayList<ParameterDetector>();
            featureDetector = DetectorManager.findDetector(DetectorManager.FEATURETYPE_SNAPSHOT, "automated");
            if (featureDetector != null) {
                DetectionPropertyDefinition[] detectionPropertyList = featureDetector.getDetectionPropertyList();
                if ((detectionPropertyList != null) && (detectionPropertyList.length > 0)) {
                    DetectionPropertyDefinition definition;
                    ParameterDetector parameterDetector;
                    for (int i = 0; i < detectionPropertyList.length; i++) {
                        definition = detectionPropertyList[i];
                        if (!definition.isEditable()) {
                            Message.print("AssetsPreferencesPanel", "Not editable property : " + definition.getName());
                        } else {
                            parameterDetector = new ParameterDetector(definition);
                            Message.print("AssetsPreferencesPanel", "- Add parameter (from detector) : " + parameterDetector.getName());
                            parameterDetector.setEditMode(this);
                            parameterDetectors.add(parameterDetector);
                        }
                    }
                    Message.print("AssetsPreferencesPanel", "Number of parameters (from detector) : " + parameterDetectors.size());
                }
            }
        } catch (Exception e) {
            Message.printError("AssetsPreferencesPanel", e, "Error while getting automated snapshot parameters");
        }
    }

    /**
     * Loads the snapshot request parameters into the detector components. It then applies the
     * enable rules once; the driving-direction name is only a trigger, and all three flags are
     * checked.
     */
    private void refreshParameters() {
        // Load the snapshot request parameters into the detector components
        TreeMap requestParameters = PropertiesUtils.getRequestParameters(DetectorManager.FEATURETYPE_SNAPSHOT);
        preferenceDetector.setParametersAndComponents(requestParameters);
        enableDependentComponents("snapshot_detector.use_driving_direction");
    }
    /**
     * Pushes the stored manual values into the components. The combo is matched by holder id, not
     * by index. A stored overlay with no matching id, such as 5, leaves the selection and the
     * label unchanged.
     */
    private void refreshComponentValues() {
        widthField.setValue(getSnapshotWidthInPixels());
        heightField.setValue(getSnapshotHeightInPixels());
        qualityField.setValue(getSnapshotQuality());
        int overlays = getSnapshotOverlay();
        DefaultComboBoxModel model = (DefaultComboBoxModel) overlayComboBox.getModel();
        ItemHolder holder;
        for(int i = 0; i < model.getSize(); i++) {
            holder = (ItemHolder) model.getElementAt(i);
            if(((Integer)holder.getObject()).intValue() == overlays) {
                suppressItemEvents = true;
                // Selecting with suppression on avoids a save here. The label is updated by hand
                // because the suppressed handler skips it.
                overlayComboBox.setSelectedIndex(i);
                updateOverlayLabel();
                suppressItemEvents = false;
                break;
            }
        }
    }
    /**
     * Relies on a selected item being present; DefaultComboBoxModel selects its first element when
     * that element is added, so after construction this returns 0, 1 or 2.
     */
    private int getSelectedOverlay() {
        ItemHolder holder = (ItemHolder) overlayComboBox.getSelectedItem();
        return ((Integer)holder.getObject()).intValue();
    }
    /**
     * Writes all six keys at once, so a change to any single control stores the full current state
     * of the manual settings. Booleans are stored as "true" or "false". flush() then writes the
     * package through the preference manager, and any failure is only logged.
     */
    private void saveProperties() {
        try {
            PreferencePackage pp = preferenceManager.getPackage("mapping");
            properties.setProperty("SnapshotWidth", "" + widthField.getInteger());
            properties.setProperty("SnapshotHeight", "" + heightField.getInteger());
            properties.setProperty("SnapshotQuality", "" + qualityField.getInteger());
            properties.setProperty("SnapshotOverlay", "" + getSelectedOverlay());
            properties.setProperty("GenerateMeasureSnapshot", "" + measureSnapshotCheckBox.isSelected());
            properties.setProperty("OverlayAttributeTable", "" + attributeTableCheckBox.isSelected());
            pp.setProperties(properties);
            preferenceManager.flush();
        } catch (Exception e) {
            Message.printError("AssetsPreferencesPanel", e, "Error while save properties");
        }
    }
    /**
     * Overlay id 2 (both) gets the two-snapshot text; ids 0 and 1 get the one-snapshot text.
     */
    private void updateOverlayLabel() {
        if(getSelectedOverlay() == 2) {
            overlayLabel.setText(Settings.getLanguage("mapping.preferences.label.overlay.2snapshots", "2 snapshots per Mapping View"));
        }
        else {
            overlayLabel.setText(Settings.getLanguage("mapping.preferences.label.overlay.1snapshot", "1 snapshot per Mapping View"));
        }
    }
    /**
     * The default string "800" applies only when the key is absent; the second argument is the
     * fallback passed to Numbers.getInteger.
     */
    public int getSnapshotWidthInPixels() {
        return Numbers.getInteger(properties.getProperty("SnapshotWidth", "800"), 800);
    }
    public int getSnapshotHeightInPixels() {
        return Numbers.getInteger(properties.getProperty("SnapshotHeight", "800"), 800);
    }
    public int getSnapshotQuality() {
        return Numbers.getInteger(properties.getProperty("SnapshotQuality", "90"), 90);
    }
    /**
     * Returns the holder id stored from the combo: 0, 1 or 2 in normal use, with 0 when nothing is
     * stored.
     */
    public int getSnapshotOverlay() {
        return Numbers.getInteger(properties.getProperty("SnapshotOverlay", "0"), 0);
    }
    /**
     * Defaults to true, unlike getOverlayAttributeTable, which defaults to false.
     */
    public boolean getGenerateMeasureSnapshot() {
        return Numbers.getBoolean(properties.getProperty("GenerateMeasureSnapshot", "true"), true);
    }
    public boolean getOverlayAttributeTable() {
        return Numbers.getBoolean(properties.getProperty("OverlayAttributeTable", "false"), false);
    }

    /**
     * The measure checkbox only saves. The attribute table checkbox also re-renders the views,
     * because that overlay changes what they draw. The reset button restores the detector file and
     * all manual settings.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        if(e.getSource() == measureSnapshotCheckBox) {
            saveProperties();
        }
        else if(e.getSource() == attributeTableCheckBox) {
            saveProperties();
            mappingExtension.getViewingManager().renderViews();
        }
        else if(e.getSource() == resetButton) {
            // Restore the default parameters of the automated detector
            DetectorObject detectorObject = new DetectorObject(featureDetector, preferenceDetector);
            // Builds the detector's own default parameter list first, because
            // getParametersFromDetector reads from it.
            detectorObject.createParameterListFromDetector("automated");
            File file = PropertiesUtils.getDetectorFile(detectorObject);
            TreeMap parameters = detectorObject.getParametersFromDetector();
            PropertiesUtils.printParameters(parameters);
            // Overwrites the whole detector file with the defaults rather than changing single
            // keys.
            PropertiesUtils.createAndWritePropertiesFile(file.getAbsolutePath(), parameters);

            refreshParameters();
            // Hardcoded defaults that match the getter fallbacks: 800 x 800 pixels, quality 90,
            // overlay 0, measure snapshot on, attribute table off.
            widthField.setValue(800.0);
            heightField.setValue(800.0);
            qualityField.setValue(90.0);
            DefaultComboBoxModel model = (DefaultComboBoxModel) overlayComboBox.getModel();
            ItemHolder holder;
            for(int i = 0; i < model.getSize(); i++) {
                holder = (ItemHolder) model.getElementAt(i);
                if(((Integer)holder.getObject()).intValue() == 0) {
                    // Suppressed so the combo change does not save on its own; the single save
                    // happens after every control is reset.
                    suppressItemEvents = true;
                    overlayComboBox.setSelectedIndex(i);
                    suppressItemEvents = false;
                    break;
                }
            }
            measureSnapshotCheckBox.setSelected(true);
            attributeTableCheckBox.setSelected(false);
            saveProperties();
            // Needed because the suppressed item event skipped the label update.
            updateOverlayLabel();
            // Re-renders because the attribute table overlay may have just been switched off.
            mappingExtension.getViewingManager().renderViews();
        }
    }

    @Override
    public void keyPressed(KeyEvent e) {}
    /**
     * Each key released in a numeric field saves the whole set, so every keystroke is stored.
     * keyReleased is used rather than keyTyped, which is left empty, so the field's text already
     * includes the edit.
     */
    @Override
    public void keyReleased(KeyEvent e) {
        if(e.getSource() == widthField) {
            saveProperties();
        }
        else if(e.getSource() == heightField) {
            saveProperties();
        }
        else if(e.getSource() == qualityField) {
            saveProperties();
        }
    }
    @Override
    public void keyTyped(KeyEvent e) {}

    /**
     * Rewrites the size entries in the map passed in; the caller writes the map out. A
     * resolution_unit whose string form is "1" gives 2.0 x 2.0; any other value, including none,
     * gives 800 x 800. For example, a unit of "0" sets both to "800".
     */
    private static void resetSnapshotSize(TreeMap<String, Object> tmParmeters) {
        Message.print("AssetsPreferencesPanel", "Change automated snapshot width and height to default values");
        Object value = tmParmeters.get("detector.resolution_unit");
        if ((value != null) && (value.toString().equals("1"))) {
            tmParmeters.put("detector.snapshot_width", "2.0");
            tmParmeters.put("detector.snapshot_height", "2.0");
        }
        else {
            tmParmeters.put("detector.snapshot_width", "800");
            tmParmeters.put("detector.snapshot_height", "800");
        }
    }
    /**
     * Called each time that any parameter is changed
     */
    @Override
    public void change(String parameterName) {
        if (featureDetector == null) {
            return;
        }

        TreeMap<String, Object> tmParmeters = preferenceDetector.getParameters();
        DetectorObject detectorObject = new DetectorObject(featureDetector, preferenceDetector);
        File detectorFile = PropertiesUtils.getDetectorFile(detectorObject);
        // A missing file cannot take a single-key change, so the full parameter map is written.
        if(!detectorFile.exists()) {
            Message.print("AssetsPreferencesPanel", "Create parameters file : " + detectorFile.getAbsolutePath());
            if(parameterName.equals("detector.resolution_unit"))  {
                resetSnapshotSize(tmParmeters);
                PropertiesUtils.createAndWritePropertiesFile(detectorFile.getAbsolutePath(), tmParmeters);
                // Pushes the reset width and height back into the components; without this the
                // fields would show the old size.
                preferenceDetector.setParametersAndComponents(tmParmeters);
            }
            else {
                PropertiesUtils.createAndWritePropertiesFile(detectorFile.getAbsolutePath(), tmParmeters);
            }
        }
        else {
            Message.print("AssetsPreferencesPanel", "Change parameters file : " + detectorFile.getAbsolutePath());
            if(parameterName.equals("detector.resolution_unit"))  {
                resetSnapshotSize(tmParmeters);
                PropertiesUtils.createAndWritePropertiesFile(detectorFile.getAbsolutePath(), tmParmeters);
                preferenceDetector.setParametersAndComponents(tmParmeters);
            }
            else {
                // The file exists, so only the changed parameter is written.
                PropertiesUtils.changeParameter(detectorFile, tmParmeters, parameterName);
            }
        }
    }
    /**
     * Acts only for the three trigger names; any other name does nothing. All three flags are read
     * each time, so the result depends on the current state, not on which trigger fired.
     */
    private void enableDependentComponents(String parameterName) {
        if(parameterName.equals("snapshot_detector.use_driving_direction")
                || parameterName.equals("snapshot_detector.use_planar_photodataset")
                || parameterName.equals("snapshot_detector.use_panorama_photodataset")) {
            ArrayList<String> disabledList = new ArrayList<String>();
            TreeMap<String, Object> tmParmeters = preferenceDetector.getParameters();
            Object value;
            value = tmParmeters.get("snapshot_detector.use_driving_direction");
            // A null value becomes the string "null" through concatenation before it is parsed.
            if(Numbers.getBoolean("" + value, false) == false) {
                //Use Driving Direction disabled => disabled the dependent parameters
                disabledList.add("snapshot_detector.use_driving_direction");
            }
            value = tmParmeters.get("snapshot_detector.use_planar_photodataset");
            boolean usePlanarPhotodataset = Numbers.getBoolean("" + value, false);
            value = tmParmeters.get("snapshot_detector.use_panorama_photodataset");
            boolean usePanoramaPhotodataset = Numbers.getBoolean("" + value, false);
            // Example: planar false and panorama true keeps camera_name enabled; only when both
            // are false is it disabled.
            if(!usePlanarPhotodataset && !usePanoramaPhotodataset) {
                //Use Planar Photodataset disabled => disabled the dependent parameters
                //Use Panorama Photodataset disabled => disabled the dependent parameters
                disabledList.add("snapshot_detector.camera_name");
            }
            // With driving direction true and at least one dataset flag true, the list is empty
            // and every component is enabled again.
            if(disabledList.size() == 0) {
                preferenceDetector.enabledComponents(null, null);
            }
            else {
                preferenceDetector.enabledComponentsWithDisableOptions(disabledList, null);
            }
        }
    }
    @Override
    public void enabledComponentsWithDependentParameterNames(String parameterName) {
        // Without a detector there are no parameter components whose state could change.
        if(featureDetector == null) {
            return;
        }
        enableDependentComponents(parameterName);
    }
    /**
     * Nothing to do here: selection is not linked between dependent parameters.
     */
    @Override
    public void selectComponentsWithDependentParameterNames(String parameterName) {
    }

    /**
     * A new combo selection fires a DESELECTED event for the old item and a SELECTED event for the
     * new one. Ignoring DESELECTED makes the panel save and relabel once per change. Events raised
     * while suppression is on are dropped entirely.
     */
    @Override
    public void itemStateChanged(ItemEvent e) {
        if(suppressItemEvents) {
            return;
        }
        if(e.getStateChange() == ItemEvent.DESELECTED) {
            return;
        }
        if(overlayComboBox == e.getSource()) {
            saveProperties();
            updateOverlayLabel();
        }
    }
}
