/*
 * Presents a preferences page where the user picks one detector from a combobox and edits its
 * algorithm and output parameters, while each detector's parameter file on disk is kept in step
 * with those edits. The constructor builds the Swing layout, collects the usable detectors, fills
 * the combobox, and then creates or completes every detector's parameter file. The current
 * combobox choice is held in selectedDetector, which the button handlers, the parameter-change
 * callbacks and the warning updates all read; with no choice they do nothing. Writes to a
 * parameter file are followed by DetectorParameterUpdater change events for the affected parameter
 * names.
 */
package com.torvibex.app.torvibex.preferencepanel;

import com.torvibex.detection.DetectorManager;
import com.torvibex.detection.FeatureDetector;
import com.torvibex.detection.listeners.DetectorParameterUpdater;
import com.torvibex.detection.model.DetectorObject;
import com.torvibex.detection.model.DetectorObjectComparator;
import com.torvibex.detection.model.IParameterListener;
import com.torvibex.detection.model.PreferenceDetector;
import com.torvibex.detection.model.PropertiesUtils;
import com.torvibex.detection.util.parameters.ParametersUtils;
import com.torvibex.orbitx.uif.util.FileSelection;
import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.tool.Components;
import com.torvibex.tool.Files;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.document.Document;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.start.Start;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.OrbitNaming;
import com.torvibex.tool.ui.component.OToolBar;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;

/**
 * Class to show the detector parameters in the preferences panel
 */
public final class PreferencesOfDetectors implements IParameterListener ,
        ActionListener, ItemListener, MouseListener {
    
    /**
     * The desktop
     */
    private UIFDesktop desktop;
    
    /**
     * The actual preferences panel
     */
    private PreferencesPanel preferencesPanel;

    /**
     * All the found detectors
     */
    private DetectorObject[] detectors;

    /**
     * The selected detector
     */
    private DetectorObject selectedDetector;

    /**
     * All the previous separated in a combobox
     */
    private JComboBox detectorComboBox;

    /**
     * The button to reset the detector parameters
     */
    private JButton resetButton;

    /**
     * A button to save the detector parameters
     */
    private JButton saveButton;

    /**
     * The button to open detector parameters from a file
     */
    private JButton openButton;

    /**
     * A label to show the hint about the detector
     */
    private JLabel hintLabel;

    /**
     * A label with a more info link
     */
    private JLabel moreInfoLabel;

    /**
     * The parameters panel for the selected detector
     */
    private JPanel algorithmPanel;

    /**
     * The parameters panel for the selected detector
     */
    private JPanel outputPanel;

    /**
     * Set while the combobox is being filled, so item events are ignored
     */
    private boolean updatingComboBox;

    /**
     * Construct the panel
     * 
     * @param desktop
     */
    public PreferencesOfDetectors(UIFDesktop desktop) {

        // Set the frame
        this.desktop = desktop;

        // Create the preferences panel to the detector preferences
        preferencesPanel = new PreferencesPanel();

        // Define the detector combobox
        detectorComboBox = OrbitComponents.createComboBox();
        // The item listener loads the chosen detector's parameter tables. Events raised while
        // fillComboBox swaps the model are ignored through the updatingComboBox flag.
        detectorComboBox.addItemListener(this);
            
        // A button to reset the detector parameters
        resetButton = OrbitComponents.createButton(Settings.getLanguage(
                "torvibex.preferences.detectors.button.reset", "Reset"));
        // The three file buttons share actionPerformed, which tells them apart by comparing the
        // event source against these fields by reference.
        resetButton.addActionListener(this);
        
        // Save detector parameters to a file
        saveButton = OrbitComponents.createButton(Settings.getLanguage(
                "torvibex.preferences.detectors.button.save", "Save..."));
        saveButton.addActionListener(this);
        
        // Open detector parameters from a file
        openButton = OrbitComponents.createButton(Settings.getLanguage(
                "torvibex.preferences.detectors.button.open", "Open..."));
        openButton.addActionListener(this);
        
        // Construct a label with the hint
        hintLabel = OrbitComponents.createLabel(Settings.getLanguage(
                "torvibex.preferences.detectors.label",
                "Hover above a parameter to see the description of the property."));
        // Only the font style changes here; updateButtonStates disables this label whenever no
        // detector is selected.
        hintLabel.setFont(hintLabel.getFont().deriveFont(Font.ITALIC));

        // Construct a label with a more info link
        moreInfoLabel = OrbitComponents.createUnderlinedLabel(Settings
                .getLanguage(
                        "torvibex.preferences.detectors.label.more_info",
                        "More information"), true);
        // Clicks on this label reach mouseClicked, which opens the more-information document; the
        // other mouse callbacks are empty.
        moreInfoLabel.addMouseListener(this);

        // Construct a detector panel
        JPanel detectorPanel = OrbitComponents.createPanel(new HorizontalLayout());
        detectorPanel.add(detectorComboBox, HorizontalLayout.place(0));
        detectorPanel.add(resetButton, HorizontalLayout.place(20));
        detectorPanel.add(saveButton, HorizontalLayout.place(5));
        detectorPanel.add(openButton, HorizontalLayout.place(5));

        // Construct a toolbar for the information
        OToolBar toolbar = OrbitComponents.createToolBar();
        toolbar.addLeft(hintLabel);
        toolbar.addRight(moreInfoLabel);

        // Construct a panel on top containing the detector panel and the
        // toolbar
        JPanel topPanel = OrbitComponents.createPanel(new VerticalLayout());
        topPanel.add(detectorPanel, VerticalLayout.place(0));
        topPanel.add(toolbar, VerticalLayout.place(2, true));

        // Create parameter panels
        algorithmPanel = OrbitLookAndFeel.createSideBarTitledPanel(
                OrbitNaming.getTextAlgorithm(), true);
        algorithmPanel.setLayout(new VerticalLayout());
        outputPanel = OrbitLookAndFeel.createSideBarTitledPanel(
                OrbitNaming.getTextOutput(), true);
        outputPanel.setLayout(new VerticalLayout());
        
        // Create the holder for input parameters
        JPanel inputPanel = OrbitComponents.createPanel(new GridLayout(1, 1));
        // Five pixels of empty border on the right keep the algorithm column apart from the output
        // column.
        inputPanel.setBorder(new EmptyBorder(0, 0, 0, 5));
        inputPanel.add(algorithmPanel);

        // Create the holder for ouput parameters
        JPanel outPanel = OrbitComponents.createPanel(new GridLayout(1, 1));
        outPanel.add(outputPanel);

        // Put both panels side by side
        JPanel parameterPanel = OrbitComponents.createPanel(new GridLayout(1, 2));
        parameterPanel.add(inputPanel);
        parameterPanel.add(outPanel);
        
        // Create a scroll pane to scroll the parameter panel
        JScrollPane parameterScroll = OrbitComponents.createScrollPane(parameterPanel, 20, 30);
        // The preferred height of 400 bounds the parameter area, so long parameter lists scroll
        // inside the pane.
        Components.setPreferredHeight(parameterScroll, 400);

        JPanel centerPanel = OrbitComponents.createPanel(new BorderLayout());
        centerPanel.add(parameterScroll, BorderLayout.CENTER);

        // Construct a complete panel containing all parts
        JPanel completePanel = OrbitComponents.createPanel(new BorderLayout());
        completePanel.add(topPanel, BorderLayout.NORTH);
        completePanel.add(parameterScroll, BorderLayout.CENTER);

        // Set the complete panel
        preferencesPanel.add(completePanel);

        // Load detectors
        detectors = loadDetectors();
        // Here detectors always holds an array, possibly empty, because loadDetectors returns its
        // list even after an exception. Filling the combobox leaves the placeholder selected and
        // selectedDetector null, so the final updateButtonStates call starts with every button
        // disabled. initParameterFiles runs before the user can pick anything; the selection,
        // reset, save, open and change paths all skip their work when the detector file does not
        // exist.
        Message.print("PreferencesOfDetectors","Number of detectors to show : "+detectors.length);

        // Fill combobox
        fillComboBox(detectors);

        // Init the parameter files (create or complete them)
        initParameterFiles(detectors);
        
        // Enabled the important buttons
        updateButtonStates();
        
    }

    /**
     * Does this desktop have some detectors ?
     * 
     * @return
     */
    public final boolean hasDetectors() {
        // Relies on detectors being non-null, which the constructor guarantees by assigning the
        // result of loadDetectors.
        if (detectors.length == 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Get the component of this panel
     * 
     * @return
     */
    public final JComponent getComponent() {
        // Returns the wrapping preferences panel's component, which holds the complete layout
        // built in the constructor.
        return preferencesPanel.getComponent();
    }

    /**
     * Show the detector with the specific feature type
     * 
     * @param featureType
     */
    public final void showDetector(String featureType) {
        
        // A null feature type leaves the current selection unchanged.
        if (featureType == null)
            return;

        DefaultComboBoxModel model = (DefaultComboBoxModel) detectorComboBox
                .getModel();
        // Index 0 holds the placeholder whose object is null, so it never matches. A match changes
        // the selection, which fires itemStateChanged and loads that detector's parameters. When
        // no entry matches, the selection stays as it was.
        for (int i = 0; i < model.getSize(); i++) {
            Object elementAt = model.getElementAt(i);
            // The cast holds because fillComboBox is the only place in this class that builds the
            // model, and it adds only ItemHolder entries.
            ItemHolder holder = (ItemHolder) elementAt;
            Object object = holder.getObject();
            if (object != null
                    && featureType.equals(((DetectorObject) object)
                            .getFeatureType())) {
                detectorComboBox.setSelectedIndex(i);
                return;
            }
        }
    }

    /**
     * Load the detectors (sorted)
     * 
     * @return
     */
    private DetectorObject[] loadDetectors() {

        // Temporally added all detectors
        ArrayList<DetectorObject> addedDetectors = new ArrayList<DetectorObject>();

        // One try covers the whole loop, so an exception for one feature type stops the scan.
        // Detectors gathered up to that point are still sorted and returned.
        try {

            // Check semi-automated
            boolean semiAutomatedAvailable = DetectorManager.isSemiAutomatedAvailable();
            // The two availability flags are read once and gate the automated and semi-automated
            // lookups for every feature type below.
            Message.print("PreferencesOfDetectors","Has semi-automated? "+semiAutomatedAvailable);

            // Check full-automated
            boolean fullAutomatedAvailable = DetectorManager.isFullAutomatedAvailable();
            Message.print("PreferencesOfDetectors","Has full-automated? "+fullAutomatedAvailable);
        
            // Get all feature types
            String[] featureTypes = DetectorManager.FEATURETYPES;
            Message.print("PreferencesOfDetectors","Number of detectors to check : "+featureTypes.length);
      
            // Walk all feature types
            for (int index=0; index<featureTypes.length; index++) {
                
                // Current feature type
                String featureType = featureTypes[index];
                Message.print("PreferencesOfDetectors","Check feature-type : "+featureType);

                // Feature types that DetectorManager reports as not ready for this panel, given
                // desktop.isImportUpload(), are skipped without a log line.
                boolean notReadyToUse = DetectorManager.notReadyToUseInPreferencePanelDetectors(desktop.isImportUpload(), featureType);
                if (notReadyToUse) {
                    continue;
                }
                
                // Get a detector for this feature type
                DetectorObject detectorObject = null;
                
                // Special detector that should always be added
                boolean special = DetectorManager.alwaysBeAdded(featureType);
                // Three sources are tried in order. Types that must always be added use
                // findDetector regardless of the availability flags. The depth-image type needs
                // the startup beta switch and canManage. Every other type takes the automated
                // detector when full automation is available and otherwise falls back to the
                // semi-automated one.
                if (special) {
                    Message.print("PreferencesOfDetectors","We have a detector that must always be added : "+featureType);
                    
                    // Get the automated detector
                    FeatureDetector featureDetector = DetectorManager.findDetector(featureType);
                    if (featureDetector != null) {
                        Message.print("PreferencesOfDetectors","We have a feature detector : "+featureDetector.getName());
                        // Each DetectorObject gets its own PreferenceDetector built from the
                        // desktop's preference manager.
                        detectorObject = new DetectorObject(featureDetector, new PreferenceDetector(desktop.getPreferenceManager()));
                    }
                    else {
                        Message.printWarning("PreferencesOfDetectors", featureType+" --> can't added to the list because no feature detector");
                    }
                }
                
                // Depth image (only available in Manage)
                else if (featureType.equals(DetectorManager.FEATURETYPE_DEPTH_IMAGE)) {
                    
                    // Check for startup BETA feature
                    boolean betaFeature = Start.isStartupBeta(desktop.isImportUpload(), "Create Depth Images");
                    // When the beta check or canManage fails, detectorObject stays null and the
                    // depth-image type is left out without a warning.
                    if (betaFeature) {
                        boolean canManage = DetectorManager.canManage();
                        Message.print("PreferencesOfDetectors","We have a special (only available in Manage) detector "+featureType+" : "+canManage);
                        if (canManage) {
                            FeatureDetector detector = DetectorManager.isAutomatedDetection(featureType);
                            if (detector != null) {
                                Message.print("PreferencesOfDetectors","We have an automated detector : "+detector.getName());
                                detectorObject = new DetectorObject(detector, new PreferenceDetector(desktop.getPreferenceManager()));
                            }
                        }
                    }

                }
                
                // Find the detector
                else {
                    
                    // Get the automated detector
                    FeatureDetector automatedDetector = null;
                    // With full automation unavailable, automatedDetector stays null, which routes
                    // the type into the semi-automated branch below.
                    if (fullAutomatedAvailable) {
                        automatedDetector = DetectorManager.isAutomatedDetection(featureType);
                    }
                    
                    // Get the direct method
                    if (automatedDetector != null) {
                        Message.print("PreferencesOfDetectors","We have an automated detector : "+automatedDetector.getName());
                        detectorObject = new DetectorObject(automatedDetector, new PreferenceDetector(desktop.getPreferenceManager()));
                    }
                    
                    // Find the semi-detector
                    else {

                        // Get the semi-automated detector
                        FeatureDetector semiAutomatedDetector = null;
                        if (semiAutomatedAvailable) {
                            semiAutomatedDetector = DetectorManager.isSemiAutomatedDetection(featureType);
                        }
                        
                        if (semiAutomatedDetector != null) {
                            Message.print("PreferencesOfDetectors","We have a semi-automated detector : "+semiAutomatedDetector.getName());
                            detectorObject = new DetectorObject(semiAutomatedDetector, new PreferenceDetector(desktop.getPreferenceManager()));
                        }
                        else {
                            Message.printWarning("PreferencesOfDetectors", featureType+" --> can't added to the list because no automated or semi-automated detector");
                        }

                    }
                }
                
                // A null detectorObject here means none of the branches produced a detector, and
                // the type is skipped.
                if (detectorObject != null) {
                    
                    // Get the parameter of the detector
                    boolean found = detectorObject.createParameterListFromDetector();
                    // A detector is kept only if its parameter list could be built. On success it
                    // gets this panel as its parameter listener, so edits in its components call
                    // change and the dependent-parameter methods below. Its parameters are sorted
                    // before it is stored.
                    if (found == false) {
                        Message.printWarning("PreferencesOfDetectors", featureType+" --> can't added to the list of detectors");
                    }
                    else {
                        
                        // Tell the parameters to listen to this class when a parameter in the gui changes
                        detectorObject.setEditModes(this, null);

                        // Sort the parameters
                        detectorObject.sortList();
                        
                        // Add the detector
                        addedDetectors.add(detectorObject);  
                    }
                }
            }
        } catch (Exception e) {
            // Errors are only logged; the caller receives whatever detectors were collected before
            // the failure.
            Message.printError("PreferencesOfDetectors", e, "Error while get detectors.");
        }

        // Sort the added detectors
        Collections.sort(addedDetectors, new DetectorObjectComparator());

        // Create the compact list
        DetectorObject[] objects = addedDetectors.toArray(new DetectorObject[0]);

        // The returned array is ordered by DetectorObjectComparator and may be empty, but is never
        // null.
        return objects;

    }

    /**
     * Fill the detector combobox
     */
    private void fillComboBox(DetectorObject[] objects) {

        // Fill the detector combobox
        try {

            // Set the flag
            updatingComboBox = true;
            
            // A fresh model replaces the combobox contents in one setModel call. Because the first
            // entry is the placeholder, combobox index i maps to objects[i - 1].
            DefaultComboBoxModel model = new DefaultComboBoxModel();
            // Adding the first element to an empty DefaultComboBoxModel also selects it, so the
            // placeholder is shown first and selectedDetector stays null.
            model.addElement(new ItemHolder(null, Settings.getLanguage(
                    "torvibex.preferences.detectors.combobox.choose",
                    "- Choose detector -")));

            for (int i = 0; i < objects.length; i++) {
                DetectorObject object = objects[i];
                // Each entry shows the detector label but keeps the DetectorObject itself, which
                // itemStateChanged and showDetector read back.
                model.addElement(new ItemHolder(object, object.getLabel()));
            }

            // Any item event raised while updatingComboBox is true is dropped by itemStateChanged,
            // so selectedDetector is not touched during the swap.
            detectorComboBox.setModel(model);

            // Reset the flag
            updatingComboBox = false;

        } catch (Exception e) {
            Message.printError("PreferencesOfDetectors", e, "Fill detectors.");
        }
    }

    /**
     * Init the parameter files
     * 
     * @param objects
     */
    private static void initParameterFiles(DetectorObject[] objects) {

        // Save all detector objects
        for (int i = 0; i < objects.length; i++) {

            // Get the detector object
            DetectorObject object = objects[i];
            // The defaults taken from the detector decide which keys the file ends up with.
            TreeMap<String, Object> parameter = object
                    .getParametersFromDetector();
            File file = PropertiesUtils.getDetectorFile(object);
            // A missing file is written with the detector defaults exactly as they are.
            if (!file.exists()) {
                PropertiesUtils.createAndWritePropertiesFile(file.getPath(),parameter);
            }
            else {
                
                // Get the saved parameters
                TreeMap<String, Object> correct = new TreeMap<String, Object>();
                TreeMap<String, Object> existing = PropertiesUtils.getSavedParameters(file.getPath());

                // Look for missing parameters
                Set<String> keySet = parameter.keySet();
                // Merge rule: for each default key, the saved value wins when present, and the
                // default fills the gap otherwise. Saved keys that no longer appear among the
                // defaults are not copied, so they disappear on rewrite. Example: defaults {a=1,
                // b=2} and file {a=5, c=9} give {a=5, b=2}.
                for (String key : keySet) {
                    Object value = existing.get(key);
                    if (value != null) {
                        correct.put(key, existing.get(key));
                    }
                    else {
                        correct.put(key, parameter.get(key));
                    }
                }
                
                // Re-write the parameter file
                PropertiesUtils.createAndWritePropertiesFile(file.getPath(),correct);
            }
        }
    }

    /**
     * Update buttons
     */
    private void updateButtonStates() {
        // The three buttons and the hint label share one rule: enabled exactly when a detector is
        // selected.
        if (selectedDetector == null) {
            resetButton.setEnabled(false);
            saveButton.setEnabled(false);
            openButton.setEnabled(false);
            hintLabel.setEnabled(false);
        } else {
            resetButton.setEnabled(true);
            saveButton.setEnabled(true);
            openButton.setEnabled(true);
            hintLabel.setEnabled(true);
        }
    }

    /**
     * Open a detector file (*.xml) and set the parameters to the selected
     * detector
     */
    private void openDetectorFile() {
        
        try {

            // Without a selection there is no target file, so no dialog is shown.
            if (selectedDetector == null)
                return;

            // Select file
            String title = Settings.getLanguage(
                    "torvibex.preferences.detectors.select.open",
                    "Open detector file");
            String[] fileExtensions = new String[] { "xml" };
            String[] descriptions = new String[] { "Extensible Markup Language format" };
            String fileName = FileSelection.selectReadFile(title, preferencesPanel.getComponent(), null,
                    fileExtensions, descriptions);
            // When selectReadFile returns null, nothing is read or written.
            if (fileName == null) {
                return;
            }

            // Load parameters from open detector file
            Message.print("PreferencesOfDetectors","Open a parameters file '"+fileName+"'");
            TreeMap<String, Object> loadedParameters = PropertiesUtils
                    .getSavedParameters(fileName);
            PropertiesUtils.printParameters(loadedParameters);

            // Only continue if we have parameters
            int size = loadedParameters.size();
            // An empty result leaves the detector and its file untouched.
            if (size == 0)
                return;

            // Get the correct detector property file
            File file = PropertiesUtils.getDetectorFile(selectedDetector);
            // The detector's own file must already exist, because the loaded values are merged
            // into it rather than written from scratch.
            if (!file.exists())
                return;

            // Get the existing saved parameters
            TreeMap<String, Object> existing = PropertiesUtils
                    .getSavedParameters(file.getPath());

            // Walk through the existing parameters
            Set<String> keySet = existing.keySet();
            // Only names already present in the detector file are overwritten, and only when the
            // loaded file has a non-null value for them; extra names in the loaded file are
            // ignored. Example: existing {a=1, b=2} with loaded {b=7, z=3} becomes {a=1, b=7}.
            for (String name : keySet) {
                
                // Get value from loaded parameters
                Object value = loadedParameters.get(name);
                if (value != null) {
                    Message.print("PreferencesOfDetectors","Set new value : "+name+" = "+value);
                    existing.put(name, value);
                }
                
            }

            // Write together the old and the new parameters
            PropertiesUtils.createAndWritePropertiesFile(file.getAbsolutePath(),existing);

            // Update the parameter components
            selectedDetector.setParametersAndComponents(existing);

            // Notify the listeners
            String featureType = selectedDetector.getFeatureType();
            // Events fire for every name in the detector file, including names whose value did not
            // change.
            for (String name : keySet) {
                DetectorParameterUpdater.fireDetectorParameterChanged(featureType,name);
            }

        } catch (Exception e) {
            // Exceptions from the dialog, reading, writing or event firing are logged and not
            // rethrown.
            Message.printError("PreferencesOfDetectors", e, "Error while open detector file.");
        }
    }
    
    @Override
    public final void actionPerformed(ActionEvent event) {

        // A source matching none of the three buttons does nothing.
        if (resetButton == event.getSource()) {

            if (selectedDetector != null) {

                // Get the preference file
                File file = PropertiesUtils.getDetectorFile(selectedDetector);
                // Reset applies only when the detector file exists. It overwrites the whole file
                // with the detector defaults, pushes them into the components, and fires one
                // change event per default key. Unlike save and open, exceptions in this branch
                // are not caught here.
                if (file.exists()) {

                    // Get the default parameters
                    TreeMap<String, Object> parameters = selectedDetector
                            .getParametersFromDetector();

                    // Write the default parameters
                    PropertiesUtils.createAndWritePropertiesFile(file.getAbsolutePath(), parameters);

                    // Update the parameter components
                    selectedDetector.setParametersAndComponents(parameters);

                    // Notify the listeners
                    Set<String> keySet = parameters.keySet();
                    String featureType = selectedDetector.getFeatureType();
                    for (String name : keySet) {
                        DetectorParameterUpdater
                                .fireDetectorParameterChanged(featureType, name);
                    }

                }
            }
        }

        else if (saveButton == event.getSource()) {

            try {

                if (selectedDetector != null) {

                    // Get the preference file
                    File file = PropertiesUtils.getDetectorFile(selectedDetector);
                    // Save copies the detector's current parameter file, which change rewrites
                    // after each edit, to the chosen path. The target dialog appears only when
                    // that file exists.
                    if (file.exists()) {

                        // Select file
                        String title = Settings
                                .getLanguage(
                                        "torvibex.preferences.detectors.select.save",
                                        "Save detector file");
                        String[] fileExtensions = new String[] { "xml" };
                        String[] descriptions = new String[] { "Extensible Markup Language format" };
                        String fileName = FileSelection.selectWriteFile(title, preferencesPanel.getComponent(),
                                null, fileExtensions,
                                descriptions);
                        // No copy happens when selectWriteFile returns null.
                        if (fileName != null) {
                            Message.print("PreferencesOfDetectors","Save detector file '"+file.getAbsolutePath()+"' to '"+fileName+"'");
                            Files.copyFile(file, new File(fileName), null);
                        }

                    }
                }

            } catch (Exception e) {
                Message.printError("PreferencesOfDetectors", e, "Error while save detector file.");
            }

        } else if (openButton == event.getSource()) {

            // Open the detector file
            openDetectorFile();
            
        }
    }

    @Override
    public final void itemStateChanged(ItemEvent e) {

        // Check if we are updating the combobox
        if (updatingComboBox == true)
            return;

        // The selection is read back from the combobox itself, so the rebuild always reflects the
        // item currently shown.
        if (detectorComboBox == e.getSource()) {

            // Get selected item
            Object object = detectorComboBox.getSelectedItem();
            ItemHolder holder = (ItemHolder) object;
            object = holder.getObject();
            // The placeholder entry carries a null object, so choosing it clears selectedDetector,
            // leaves both parameter panels empty and disables the buttons.
            if (object != null) {
                selectedDetector = (DetectorObject) object;
            } else {
                selectedDetector = null;
            }

            // Remove all parameter components
            algorithmPanel.removeAll();
            outputPanel.removeAll();

            // Get the selected detector
            if (selectedDetector != null) {

                // Algorithm
                JPanel panel = selectedDetector.getTablePanel("algorithm");
                // The tables are requested by the keys "algorithm" and "output" and fill the left
                // and right titled panels.
                algorithmPanel.add(panel, VerticalLayout.place(0, true));
                
                // Output
                JPanel opanel = selectedDetector.getTablePanel("output");
                outputPanel.add(opanel, VerticalLayout.place(0, true));

                // Read this file
                File detectorFile = PropertiesUtils.getDetectorFile(selectedDetector);
                // When the file exists, its saved values replace the component values and the
                // warning labels are recomputed from them. Without a file, the components keep
                // whatever values they held.
                if (detectorFile.exists()) {
                    String fileName = detectorFile.getPath();
                    TreeMap<String, Object> parameters = PropertiesUtils.getSavedParameters(fileName);
                    selectedDetector.setParametersAndComponents(parameters);

                    // Update the warnings
                    updateWarningLabels(selectedDetector, parameters);
                }
            }
            // After removeAll and add, revalidate and repaint make Swing lay out and redraw the
            // replaced tables.
            algorithmPanel.revalidate();
            algorithmPanel.repaint();
            outputPanel.revalidate();
            outputPanel.repaint();

            // Enabled the important buttons
            updateButtonStates();

        }
    }
    
    /**
     * Update warning labels for specific detectors
     * 
     * @param detector
     * @param parameters
     */
    private static void updateWarningLabels(DetectorObject detector, TreeMap<String, Object> parameters) {

        // Constant warning text
        String noprintWarning = "At least one print needs to be checked";

        // Current detector feature-type
        String featureType = detector.getFeatureType();

        // Rails
        if (featureType.equals(DetectorManager.FEATURETYPE_RAIL)) {
            
            // Get the parameters
            boolean printCentralLine = false;
            // Each flag counts as false when its key is missing. A present value is converted with
            // Numbers.getBoolean, using false as the fallback.
            Object centralLineValue = parameters.get("raildetector.print_central_line");
            if (centralLineValue != null) {
                printCentralLine = Numbers.getBoolean(centralLineValue.toString(), false);
            }
            boolean printLeftRail = false;
            Object leftRailValue = parameters.get("raildetector.print_rail_left");
            if (leftRailValue != null) {
                printLeftRail = Numbers.getBoolean(leftRailValue.toString(), false);
            }
            boolean printRightRail = false;
            Object rightRailValue = parameters.get("raildetector.print_rail_right");
            if (rightRailValue != null) {
                printRightRail = Numbers.getBoolean(rightRailValue.toString(), false);
            }
            
            // Set the warning text
            HashMap<String, String> map = null;
            // The warning is attached to all three parameters only when none of them is set; if
            // any one is true, null is passed instead. Example: central "false", left missing and
            // right "true" make printRightRail true, so the map stays null.
            if (printCentralLine == false && printLeftRail == false
                    && printRightRail == false) {
                map = new HashMap<String, String>();
                map.put("raildetector.print_central_line", noprintWarning);
                map.put("raildetector.print_rail_left", noprintWarning);
                map.put("raildetector.print_rail_right", noprintWarning);
            }

            // Set the warning map
            detector.setWarningLabels(map);
        }
        
        // Road marks
        else if (featureType.equals(DetectorManager.FEATURETYPE_ROAD_MARK)) {
            
            // Get the parameters
            boolean printCentralLine = false;
            Object centralLineValue = parameters.get("roadmarkdetector.print_center_line");
            if (centralLineValue != null) {
                printCentralLine = Numbers.getBoolean(centralLineValue.toString(), false);
            }
            boolean printLeftLine = false;
            Object leftLineValue = parameters.get("roadmarkdetector.print_left_line");
            if (leftLineValue != null) {
                printLeftLine = Numbers.getBoolean(leftLineValue.toString(), false);
            }
            boolean printRightLine = false;
            Object rightLineValue = parameters.get("roadmarkdetector.print_right_line");
            if (rightLineValue != null) {
                printRightLine = Numbers.getBoolean(rightLineValue.toString(), false);
            }
            
            // Set the warning text
            HashMap<String, String> map = null;
            // Same rule as for rails, applied to the centre, left and right line keys of road
            // marks.
            if (printCentralLine == false && printLeftLine == false
                    && printRightLine == false) {
                map = new HashMap<String, String>();
                map.put("roadmarkdetector.print_center_line", noprintWarning);
                map.put("roadmarkdetector.print_left_line", noprintWarning);
                map.put("roadmarkdetector.print_right_line", noprintWarning);
            }

            // Set the warning map
            detector.setWarningLabels(map);
        }

        // Pole attachments
        else if (featureType.equals(DetectorManager.FEATURETYPE_POLE_ATTACHMENT)) {
            
            // Get the parameters
            boolean printCentralLine = false;
            Object centralLineValue = parameters.get("poleattachments.save_attachments_per_pole");
            if (centralLineValue != null) {
                printCentralLine = Numbers.getBoolean(centralLineValue.toString(), false);
            }
            boolean printLeftLine = false;
            Object leftLineValue = parameters.get("poleattachments.save_pole");
            if (leftLineValue != null) {
                printLeftLine = Numbers.getBoolean(leftLineValue.toString(), false);
            }
            boolean printRightLine = false;
            Object rightLineValue = parameters.get("poleattachments.save_pole_top");
            if (rightLineValue != null) {
                printRightLine = Numbers.getBoolean(rightLineValue.toString(), false);
            }
            boolean printAllLine = false;
            Object allLineValue = parameters.get("poleattachments.save_pole_bottom");
            if (allLineValue != null) {
                printAllLine = Numbers.getBoolean(allLineValue.toString(), false);
            }
            
            // Set the warning text
            HashMap<String, String> map = null;
            // Here all four save flags must be false before every one of the four parameters gets
            // the warning. Feature types other than these three never reach setWarningLabels.
            if (printCentralLine == false && printLeftLine == false
                    && printRightLine == false && printAllLine == false) {
                map = new HashMap<String, String>();
                map.put("poleattachments.save_attachments_per_pole", noprintWarning);
                map.put("poleattachments.save_pole", noprintWarning);
                map.put("poleattachments.save_pole_top", noprintWarning);
                map.put("poleattachments.save_pole_bottom", noprintWarning);
            }

            // Set the warning map
            detector.setWarningLabels(map);
        }
    }

    /**
     * Callback from the parameter components, registered through setEditModes in loadDetectors. It
     * reads all current component values, applies the depth-image coupling, writes the whole set
     * to the detector file, refreshes warnings, and fires one event for the changed name.
     */
    @Override
    public final void change(String parameterName) {

        // Test if we have a detector
        if (selectedDetector == null) {
            return;
        }
     
        // Get the correct detector property file
        File selectedFile = PropertiesUtils.getDetectorFile(selectedDetector);
        // Without the detector file, the edit is neither written nor announced.
        if (!selectedFile.exists())
            return;
        
        // Get the parameters from the component
        TreeMap<String, Object> parameters = selectedDetector.getParameters();

        // Get the detector (to check our value)
        DetectorObject detector = selectedDetector;
        
        // -----------------------------------------------
        // Interpolation maximum is always a bit smaller as the maximum distance

        if (parameterName != null) {
            // Depth-image rule: when distance_max changes, interpolated_value_max is reset to 0.8
            // times it. Example: distance_max 50 gives 40. The new text is put into parameters
            // before the file write below, so the file and the components receive the same value.
            String featureType = detector.getFeatureType();
            if (featureType.equals(DetectorManager.FEATURETYPE_DEPTH_IMAGE) 
                    && parameterName.equals("depth_image_creator.distance_max")) {
                // Modify interpolation maximum when this parameter is available
                double distanceMax = ParametersUtils.getDepthImageDistanceMax(parameters);
                double interpolationMax = ParametersUtils.getDepthImageInterpolatedValueMax(parameters);
                double newValue = distanceMax * 0.8;
                // Nothing is touched when the current interpolated maximum already equals the
                // derived value, e.g. 40 for a distance_max of 50.
                if(newValue != interpolationMax) {
                    // The derived number is stored as the text produced by Numbers.doubleToString
                    // with a second argument of 1, not as the double itself.
                    String newString = Numbers.doubleToString(newValue, 1);
                    Message.print("PreferencesOfDetectors","Change parameter 'depth_image_creator.interpolated_value_max' to value '"+newString+"'");
                    parameters.put("depth_image_creator.interpolated_value_max", newString);
                    // Only the interpolated key is pushed back to its component; the edited
                    // distance_max stays as entered.
                    detector.setOneParameterAndComponents("depth_image_creator.interpolated_value_max", parameters);
                }
            }
        }
        
        // Write to file
        PropertiesUtils.createAndWritePropertiesFile(selectedFile.getAbsolutePath(), parameters);
        
        // Update warnings
        updateWarningLabels(selectedDetector, parameters);
        
        // Tell the listeners to update 
        if (parameterName != null) {
            // A null parameterName still writes the file and refreshes warnings, but it skips the
            // depth-image rule and fires no event.
            DetectorParameterUpdater.fireDetectorParameterChanged(selectedDetector.getFeatureType(), parameterName);
        }

    }

    /**
     * Delegates dependent-parameter enabling to the selected detector, passing its parameter file;
     * without a selection nothing happens.
     */
    @Override
    public final void enabledComponentsWithDependentParameterNames(String name) {
        
        if (selectedDetector != null) {
            File selectedFile = PropertiesUtils.getDetectorFile(selectedDetector);
            selectedDetector.enabledComponentsWithDependentParameterNames(selectedFile,name,null,null);
        }
    }

    /**
     * Same delegation for selecting dependent components, without any file; without a selection
     * nothing happens.
     */
    @Override
    public final void selectComponentsWithDependentParameterNames(String name) {
        
        if (selectedDetector != null) {
            selectedDetector.selectComponentsWithDependentParameterNames(name);
        }       
    }
    
    @Override
    public final void mouseClicked(MouseEvent e) {
        
        // The document location comes from a language setting, with the second argument used as
        // its default.
        if (e.getSource() == moreInfoLabel) {
            String link = Settings.getLanguage("torvibex.preferences.detectors.value.more_info", "https://docs.example/kb/desktop_preferences");
            Message.print("PreferencesOfDetectors","Open document : "+link);
            Document.openDocument(link);
        }
    }
    
    /**
     * Required by MouseListener; only clicks on the more-information label are handled.
     */
    @Override
    public final void mouseEntered(MouseEvent e) {
    }

    @Override
    public final void mouseExited(MouseEvent e) {
    }

    @Override
    public final void mousePressed(MouseEvent e) {
    }

    @Override
    public final void mouseReleased(MouseEvent e) {
    }

}
