package com.torvibex.orbitx.uif.datasetproperties.create;

import com.torvibex.detection.DetectorManager;
import com.torvibex.detection.FeatureDetector;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.system.CRS;
import com.torvibex.orbit.core.coordinate.system.CRSFactory;
import com.torvibex.orbit.core.render.ParameterDescription;
import com.torvibex.orbit.core.render.ParameterManager;
import com.torvibex.orbit.core.render.modifier.Modifier;
import com.torvibex.orbit.core.render.modifier.ModifierSet;
import com.torvibex.orbit.core.render.renderer.PointRenderer;
import com.torvibex.orbit.core.render.symbol.Symbol;
import com.torvibex.orbit.core.render.symbol.SymbolLibrary;
import com.torvibex.orbit.core.render.symbol.SymbolLibraryManager;
import com.torvibex.orbit.core.render.symbol.SymbolLibraryWrapper;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbitx.uif.annotation.Points;
import com.torvibex.orbitx.uif.crschooser.CRSChooser;
import com.torvibex.orbitx.uif.legendeditor.editors.EditorConfiguration;
import com.torvibex.orbitx.uif.legendeditor.editors.EditorContext;
import com.torvibex.orbitx.uif.legendeditor.editors.EditorUtil;
import com.torvibex.orbitx.uif.legendeditor.editors.I_ModifierSetEditor;
import com.torvibex.orbitx.uif.legendeditor.editors.I_ModifierSetEditorListener;
import com.torvibex.orbitx.uif.legendeditor.editors.parameter.ParameterEditorFactory;
import com.torvibex.orbitx.uif.symbolpicker.SimpleSymbolPicker;
import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.tool.Colors;
import com.torvibex.tool.Components;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.layout.TableLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.start.Start;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.OrbitNaming;
import com.torvibex.tool.wizard2.I_Wizard;
import com.torvibex.tool.wizard2.I_WizardStep;
import com.torvibex.tool.wizard2.WizardStyle;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * This is a wizard step for a new data set: file name, display name, preset, spatial type,
 * dimension, CRS and legend. The step is its own listener for all of its widgets and reports
 * completion to Listener instances and to the wizard.
 */
public class DataSetStep implements I_ModifierSetEditorListener, SimpleSymbolPicker.Listener, I_WizardStep, ActionListener, FocusListener, ItemListener, KeyListener {

    /**
     * The outline and fill colours start with the same value, and both are copied into the
     * instance colours when the components are built.
     */
    private static String defaultSymbolName = "cross";
    private static Color defaultOutlineColor = new Color(204,204,0,255);
    private static Color defaultFillColor = new Color(204,204,0,255);

    private I_Wizard wizard;

    private I_OrbitClient orbitClient;
    private UIFDesktop desktop;

    private boolean completed;

    /**
     * Step contents
     */
    private String userName = Settings.getLanguage("uif.createwizard.datasetname.username", "Resource");
    private String title = Settings.getLanguage("uif.createwizard.datasetname.title", "Resource properties");
    private String description = Settings.getLanguage("uif.createwizard.datasetname.description",
            "Specify the resource properties");
    private JPanel stepPanel;

    private JLabel nameLabel;
    private JTextField nameField;

    private JLabel displayNameLabel;
    private JTextField displayNameField;

    private JLabel presetLabel;
    private JComboBox presetComboBox;

    private JLabel spatialTypeLabel;
    private ButtonGroup spatialTypeGroup;
    private JRadioButton pointsRadio;
    private JRadioButton areasRadio;
    private JRadioButton linesRadio;

    private JLabel coordinatesLabel;
    private ButtonGroup coordinateGroup;
    private JRadioButton radio2D;  // dimension: 2D, 3D
    private JRadioButton radio3D;  // dimension: 2D, 3D

    private JLabel crsLabel;
    private JButton crsButton;
    private JTextField crsField;

    private JLabel legendLabel;
    private JTextField symbolNameField;                   // Choose the symbol name
    private JButton symbolButton;                         // Open the choose symbol window
    private JComboBox<String> libraryComboBox;            // Change the library
    private JComboBox<String> symbolLibraryComboBox;      // Library chooser for the symbols preset
    private SimpleSymbolPicker symbolPicker;              // Symbol library explorer
    private DefaultComboBoxModel<String> libraryModel;
    private String nameLibrary;                           // Name of the library in which the symbol is contained
    private I_ModifierSetEditor outlineEditor;            // Editors for choose outline and fill color
    private I_ModifierSetEditor fillEditor;
    private EditorContext editorContext;
    private EditorConfiguration editorConfiguration;      // Map to set enable coat editor
    private ModifierSet modifierSet;                      // Modifier set
    private Color outlineColor;                           // Choose outline color
    private Color fillColor;                              // Choose fill color
    private JDialog symbolDialog;                         // Window in which the manager allows you to select symbol to choose
    private JButton symbolDialogOkButton;                 // button (ok) to close the window

    /**
     * Panels
     */
    private JPanel contentPanel;
    private JPanel nameFieldPanel;
    private JPanel displayNamePanel;
    private JPanel presetPanel;
    private JPanel spatialTypePanel;
    private JPanel coordinatePanel;
    private JPanel crsPanel;
    private JPanel legendPanel;

    /**
     * Listeners
     */
    private ArrayList<Listener> listeners;

    /**
     * No widgets are created here; getComponent builds them on its first call.
     */
    public DataSetStep(I_Wizard wizard, I_OrbitClient O_OrbitClient, UIFDesktop desktop) {
        this.wizard = wizard;
        this.orbitClient = O_OrbitClient;
        this.desktop = desktop;
    }

    /**
     * Sets the tooltip of all the buttons inside the container.
     * @param container The parent component of the buttons.
     * @param tooltip The tool tip text to set.
     */
    private static void setButtonToolTips(JComponent container, String tooltip) {
        // Only direct children are visited, so buttons nested in sub-panels keep their tool tips.
        for(int i = 0; i < container.getComponentCount(); i++) {
            Component component = container.getComponent(i);
            if (component instanceof JButton) {
                JButton button = (JButton) component;
                button.setToolTipText(tooltip);
            }
        }
    }

    /**
     * Set crsField with right text
     * @param crsCode     Code CRS
     */
    private void setCRSText(String crsCode){
        // The field is cleared first, so a null or unknown code leaves it empty rather than
        // showing the previous CRS.
        crsField.setText(null);
        if (crsCode == null) {
            return;
        }
        CRS crs = CRSFactory.findCRS(crsCode);
        if (crs == null) {
            return;
        }
        // A compound CRS is shown by its encoded string code, and a dynamic CRS by the fixed code
        // below. Any other CRS is shown by the code as passed in.
        if (crs.isCompound()) {
            // if the code represents a compound code
            crsField.setText(CRS.encodeCRSCode(crs.getStringCode()));
        } else if (CRSFactory.isDynamicCRS(crs.getCode())) {
            // if the CRS is dynamic
            crsField.setText("3395");
        } else {
            // otherwise, simply set the easy text
            crsField.setText(crsCode);
        }
    }

    /**
     * Create ComboBoxModel
     * @param libraryWrappers     Name of libraries
     */
    private static DefaultComboBoxModel<String> createLibraryModel(SymbolLibraryWrapper[] libraryWrappers) {
        // There is one entry per wrapper, in manager order. With duplicate names, getIndexOf finds
        // the first one.
        DefaultComboBoxModel<String> ret = new DefaultComboBoxModel<String>();
        for(int i = 0; i < libraryWrappers.length; i++) {
            ret.addElement(libraryWrappers[i].getName());
        }
        return ret;
    }


    /**
     * Returns the type of the selected data set.
     *
     * @return The feature detector (or null).
     */
    public FeatureDetector getSelectedFeatureDetector() {
        // The preset queries delegate to PresetConfiguration using the current preset selection.
        return PresetConfiguration.getSelectedFeatureDetector(presetComboBox);
    }

    /**
     * The standard preset has been selected.
     * @return   True if standard config
     */
    public boolean isStandardDataSetSelected() {
        return PresetConfiguration.isStandardDataSetSelected(presetComboBox);
    }

    /**
     * The symbols preset has been selected.
     * @return   True if symbols config
     */
    public boolean isSymbolsDataSetSelected() {
        return PresetConfiguration.isSymbolsDataSetSelected(presetComboBox);
    }

    /**
     * The GPX preset has been selected.
     * @return   True if GPX config
     */
    public boolean isGPXDataSetSelected() {
        return PresetConfiguration.isGPXDataSetSelected(presetComboBox);
    }

    /**
     * The boxes preset has been selected.
     * @return True if boxes config
     */
    public boolean isBoxesDataSetSelected() {
        return PresetConfiguration.isBoxesDataSetSelected(presetComboBox);
    }

    /**
     * Updates the layout chosen by the user.
     * @param standard True if the standard layout must be shown.
     */
    private void layoutComponents(boolean standard) {
        // Components are re-added as label and panel pairs in display order. The spatial rows are
        // added only for the standard layout.
        contentPanel.removeAll();
        contentPanel.add(nameLabel);
        contentPanel.add(nameFieldPanel);
        contentPanel.add(displayNameLabel);
        contentPanel.add(displayNamePanel);
        contentPanel.add(presetLabel);
        contentPanel.add(presetPanel);
        if (standard) {
            contentPanel.add(spatialTypeLabel);
            contentPanel.add(spatialTypePanel);
            contentPanel.add(coordinatesLabel);
            contentPanel.add(coordinatePanel);
            contentPanel.add(crsLabel);
            contentPanel.add(crsPanel);
            contentPanel.add(legendLabel);
            contentPanel.add(legendPanel);
        }
        contentPanel.revalidate();
        contentPanel.repaint();
    }


    /**
     * User selects a different preset.
     */
    private void updateFromPreset() {
        // A preset with a feature detector returns early, so the symbols and boxes rules below
        // never override it. GPX and all other presets fall through to those rules.
        FeatureDetector fd = getSelectedFeatureDetector();
        if (fd != null) {
            // A feature detector is selected: show the spatial part of the DataSetStep
            layoutComponents(true);
            // enable or disable appropriate spatial type and dimension fields
            int st = DetectorManager.getSpatialType(fd.getFeatureType(), 0);
            // Spatial type codes are 1 for points, 5 for lines and 6 for areas, the same codes as
            // getSpatialType. Any other value leaves the current selection unchanged.
            if(st == 1) {
                pointsRadio.setSelected(true);
            } else if(st == 5){
                linesRadio.setSelected(true);
            } else if(st == 6){
                areasRadio.setSelected(true);
            }
            // A detector fixes the dimension to 3D, and both dimension radios are disabled below.
            radio3D.setSelected(true);
            // the data model must not be changed if the data model is defined
            pointsRadio.setEnabled(false);
            areasRadio.setEnabled(false);
            linesRadio.setEnabled(false);
            // enables the spatial types appropriate for the current feature detector
            Integer[] same = DetectorManager.getPossibleSpatialTypes(fd.getFeatureType());
            if(same != null) {
                for (int i = 0; i < same.length; i++) {
                    int type = same[i];
                    if (type == 1) {
                        pointsRadio.setEnabled(true);
                    } else if (type == 5) {
                        linesRadio.setEnabled(true);
                    } else if (type == 6) {
                        areasRadio.setEnabled(true);
                    }
                }
            }
            // the dimension is fixed - disable the 2D/3D choice
            radio2D.setEnabled(false);
            radio3D.setEnabled(false);
            return;
        } else if(isGPXDataSetSelected()) {
            // GPX data set: hide the spatial part of the DataSetStep
            layoutComponents(false);
        } else {
            // in all other cases, show the spatial options for the DataSetStep
            layoutComponents(true);
        }

        // A GPX preset reaches the final else, so its spatial widgets are enabled even though
        // layoutComponents(false) hid them.
        if (isSymbolsDataSetSelected()) {
            // symbols are always points
            pointsRadio.setSelected(true);
            pointsRadio.setEnabled(false);
            areasRadio.setEnabled(false);
            linesRadio.setEnabled(false);
            radio2D.setEnabled(true);
            radio3D.setEnabled(true);
        } else if(isBoxesDataSetSelected()){
            // boxes file
            areasRadio.setSelected(true);
            radio3D.setSelected(true);
            pointsRadio.setEnabled(true);
            areasRadio.setEnabled(true);
            linesRadio.setEnabled(true);
            radio2D.setEnabled(false);
            radio3D.setEnabled(false);
        } else {
            // in all other cases, the dimension and interpretation options are freed
            pointsRadio.setEnabled(true);
            areasRadio.setEnabled(true);
            linesRadio.setEnabled(true);
            radio2D.setEnabled(true);
            radio3D.setEnabled(true);
        }
    }

    /**
     * Adds the Points or Lines or Areas legend's objects (ColorEditor) in legendPanel.
     */
    private void updateObjectEditors() {
        // Only one spatial radio can be selected, so exactly one legend variant is built. Each
        // colour editor is followed by an empty label, mirroring the two components added for
        // points.
        legendPanel.removeAll();
        if(pointsRadio.isSelected()) {
            if(isSymbolsDataSetSelected()){
                legendPanel.add(symbolLibraryComboBox);
            } else {
                legendPanel.add(symbolNameField);       // textfield for choose name symbol
                legendPanel.add(symbolButton);          // button for open the symbol chooser window
            }
        }
        if (linesRadio.isSelected()) {
            legendPanel.add(outlineEditor.getEditorComponent());
            legendPanel.add(OrbitComponents.createLabel());
        }
        if (areasRadio.isSelected()) {
            legendPanel.add(fillEditor.getEditorComponent());
            legendPanel.add(OrbitComponents.createLabel());
        }
        legendPanel.revalidate();
    }


    /**
     * Update completion.
     */
    private void updateCompletion() {

        // checks the data set - does not exist
        String name = nameField.getText();
        // The step is complete only when the name is non-empty and no data set named name + ".ovf"
        // already exists. For example, "roads" is checked as "roads.ovf". The name is not trimmed,
        // so a blank name of spaces passes.
        String n = null;
        if (name.equals("") || (orbitClient.findDataSet(name+".ovf") != null)) {
            n = null;
        } else {
            n = name;
        }
        boolean c = (n != null);

        // if the points are selected - we must verify that symbolNameField do not is empty
        String symbolName = null;
        // A symbol name is required only for points in the standard preset. The symbols preset
        // uses the library combo box instead.
        if (pointsRadio.isSelected() && isStandardDataSetSelected()) {
            symbolName = symbolNameField.getText();
            // if there isn't the symbolName, do not continue
            if (symbolName == null || symbolName.length() == 0) {
                c = false;
            }
        }

        // update the completed status and dispatch to listeners
        completed = c;
        // The listeners list is created only by addListener, so at least one listener must be
        // registered before any event reaches this method.
        for(int i = 0; i < listeners.size();i++){
            listeners.get(i).dispatchCompleted(completed);
        }

        wizard.getEventManager().fireStepStatesChange();
    }



    /**
     * @return The name of the data set.
     */
    public String getName() {
        return nameField.getText();
    }


    /**
     * @return The display name of the data set.
     */
    public String getDisplayName() {
        return displayNameField.getText();
    }


    /**
     * @return The CRS for the data set.
     */
    public String getCRSDataSet() {
        return crsField.getText();
    }


    /**
     * Return data type.
     * @return data type
     */
    public String getDataType() {

        // A detector preset gives its own feature type, and the boxes preset gives the box type.
        // The standard, symbols and GPX presets give null.
        FeatureDetector fd = getSelectedFeatureDetector();

        if (fd != null) {
            return fd.getFeatureType();
        } else if(isBoxesDataSetSelected()) {
            return DetectorManager.FEATURETYPE_BOX;
        }

        return null;
    }

    /**
     * Returns symbol name.
     */
    public String getSymbolName() {
        return symbolNameField.getText();
    }

    /**
     * Returns name of the library in which the symbol is contained.
     */
    public String getNameLibrary() {
        return nameLibrary;
    }

    /**
     * Returns outline color.
     */
    public String getOutlineColor() {
        // The colour is the built-in default until modifierChanged reports a change from an
        // editor.
        return Colors.toString(outlineColor);
    }

    /**
     * Returns fill color.
     */
    public String getFillColor() {
        return Colors.toString(fillColor);
    }

    /**
     * Returns the SymbolLibrary selected in the library combo box.
     * @return SymbolLibrary The SymbolLibrary
     */
    public SymbolLibrary getSymbolLibrary() throws Exception{
        // A library is matched by name against the current manager list, and the first match wins.
        // If no name matches, the method returns null. A selected item is required, because equals
        // is called on it.
        String ret = (String) symbolLibraryComboBox.getSelectedItem();
        SymbolLibraryWrapper[] s = SymbolLibraryManager.getLibraries();
        for(int i = 0; i < s.length; i++){
            SymbolLibraryWrapper wrapper = s[i];
            if(ret.equals(wrapper.getName())){
                return wrapper.getLibrary();
            }
        }
        return null;
    }


    /**
     * Converts an object interpretation (0 points, 1 lines, 2 areas) to the spatial type.
     * @param spatialType Object interpretation
     * @return Spatial type.
     */
    public int getObjectType(int spatialType) {
        // This maps interpretation 0/1/2 to spatial type 1/5/6, and anything else to -1. As a
        // result, getObjectType(getObjectInterpretation()) equals getSpatialType(), for example
        // points gives 0 and then 1.
        if(spatialType == 0) {
            return 1;
        } else if(spatialType == 1){
            return 5;
        } else if(spatialType == 2){
            return 6;
        }
        return -1;
    }

    /**
     * Returns the resource object interpretation, that is points, lines, areas
     */
    public int getObjectInterpretation() {
        // The radios share one ButtonGroup, so at most one branch matches. The method returns -1
        // only when none is selected.
        if(pointsRadio.isSelected()) {
            return 0;
        } else if(linesRadio.isSelected()){
            return 1;
        } else if(areasRadio.isSelected()){
            return 2;
        }
        return -1;
    }


    /**
     * Returns the spatial type of the geometries.
     *
     * @return The spatial type.
     */
    public int getSpatialType() {
        if(pointsRadio.isSelected()) {
            return 1;
        } else if(linesRadio.isSelected()){
            return 5;
        } else if(areasRadio.isSelected()){
            return 6;
        }
        return -1;
    }


    /**
     * Returns the coordinate model for the project.
     *
     * @return The coordinate model.
     */
    public CoordinateModel getCoordinateModel() {
        // The result is null only when neither radio is selected; clearStep always selects 3D.
        if(radio2D.isSelected()) {
            return CoordinateModel.CM_2D;
        } else if(radio3D.isSelected()) {
            return CoordinateModel.CM_3D;
        }
        return null;
    }


    /**
     * Clear step.
     */
    public void clearStep() {
        nameField.setText("");
        displayNameField.setText("");
        // Calling setSelectedIndex(0) fires no item event when index 0 is already selected. It
        // also requires a non-empty preset model.
        presetComboBox.setSelectedIndex(0);
        // Calling setSelected does not fire an ActionEvent, so the legend editors are refreshed
        // explicitly below.
        pointsRadio.setSelected(true);
        radio3D.setSelected(true);
        setCRSText(desktop.getViewportComponent().getViewDefinition().getCRS());
        updateObjectEditors();
        String text = defaultSymbolName;
        try {
            // The step keeps only the last "/" segment of the symbol name. For example,
            // "Markers/Pins/red" becomes "red", and a name without "/" is kept whole. Both
            // branches take the last element.
            Symbol ss = symbolPicker.getFirstSymbol();
            if (ss == null) {
                symbolNameField.setText(text);
            } else {
                String s = ss.getName();
                String[] s2 = s.split("/");
                if (s2.length == 1) {
                    text = s2[0];
                } else {
                    text = s2[s2.length - 1];
                }
                Message.print("DataSetStep", "Name Symbol : " + text);
                symbolNameField.setText(text);
            }
        }catch (Exception e){
            Message.printError("DataSetStep", e, "Error while set textfield symbol name");
        }
        updateCompletion();
    }


    /**
     * I_WizardStep is able to dispatch completed status notification
     * so that listeners can conditionally enable/disable buttons according to the completed status.
     * @param listener Notified with the completed status changes.
     */
    public void addListener(Listener listener){
        // The list is created on the first registration.
        if(listeners == null){
            listeners = new ArrayList<Listener>();
        }
        listeners.add(listener);
    }

    /**
     * An existing listener can be removed.
     * @param listener The listener.
     */
    public void removeListener(Listener listener){
        if(listeners != null){
            listeners.remove(listener);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // ---- I_WizardStep methods.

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

        // Widgets are built once, on the first call, and later calls return the same panel. Most
        // other methods read these fields, so this must run before them.
        if(stepPanel == null){

            // Build the component

            WizardStyle.stepTitle(stepPanel = WizardStyle.getPanel(), title);
            WizardStyle.text(stepPanel, description, 8);

            nameLabel = OrbitComponents.createLabel(Settings.getLanguage("uif.createwizard.datasetname.label.name", "File name") + " : ");
            displayNameLabel = OrbitComponents.createLabel(Settings.getLanguage("uif.createwizard.datasetname.label.display_name", "Display name") + " : ");
            presetLabel = OrbitComponents.createLabel(Settings.getLanguage("uif.createwizard.datasetname.label.preset.config", "Preset Configuration") + " : ");
            spatialTypeLabel = OrbitComponents.createLabel(Settings.getLanguage("uif.createwizard.datasetname.label.spatial.type", "Spatial Type") + " : ");
            coordinatesLabel = OrbitComponents.createLabel(Settings.getLanguage("uif.createwizard.datasetname.label.coordinate", "Coordinates") + " : ");
            crsLabel = OrbitComponents.createLabel(Settings.getLanguage("uif.createwizard.datasetname.label.crs", "CRS") + " : ");
            legendLabel = OrbitComponents.createLabel(Settings.getLanguage("uif.createwizard.datasetname.label.legend", "Legend") + " : ");

            nameFieldPanel = OrbitComponents.createPanel(new TableLayout(1,1));
            nameField = OrbitComponents.createTextField(20);
            nameField.addKeyListener(this);
            nameField.addFocusListener(this);
            nameField.setToolTipText(Settings.getLanguage("uif.createwizard.datasetname.textfield.name.tooltip",
                    "Enter the name of the resource (required)."));
            nameFieldPanel.add(nameField);

            displayNamePanel = OrbitComponents.createPanel(new TableLayout(1,1));
            displayNameField = OrbitComponents.createTextField(20);
            displayNameField.setToolTipText(Settings.getLanguage("uif.createwizard.datasetname.textfield.display_name.tooltip",
                    "Enter a display name of the resource (optional)."));
            displayNamePanel.add(displayNameField);

            presetPanel = OrbitComponents.createPanel(new TableLayout(1,1));
            presetComboBox = OrbitComponents.createComboBox();
            presetComboBox.addItemListener(this);
            presetPanel.add(presetComboBox);

            coordinatePanel = OrbitComponents.createPanel(new TableLayout(2,1));
            radio2D = OrbitComponents.createRadioButton(Settings.getLanguage("uif.createwizard.datasetname.coordinate.2d.radio", "2D"));
            radio2D.addActionListener(this);
            radio3D = OrbitComponents.createRadioButton(Settings.getLanguage("uif.createwizard.datasetname.coordinate.3d.radio", "3D"));
            radio3D.addActionListener(this);
            coordinateGroup = new ButtonGroup();
            coordinateGroup.add(radio2D);
            coordinateGroup.add(radio3D);
            coordinatePanel.add(radio2D);
            coordinatePanel.add(radio3D);

            spatialTypePanel = OrbitComponents.createPanel(new TableLayout(3,1));
            pointsRadio = OrbitComponents.createRadioButton(Settings.getLanguage("uif.createwizard.datasetname.type.point.radio", "Points"));
            pointsRadio.addActionListener(this);
            linesRadio= OrbitComponents.createRadioButton(Settings.getLanguage("uif.createwizard.datasetname.type.line.radio", "Lines"));
            linesRadio.addActionListener(this);
            areasRadio= OrbitComponents.createRadioButton(Settings.getLanguage("uif.createwizard.datasetname.type.area.radio", "Areas"));
            areasRadio.addActionListener(this);
            spatialTypeGroup = new ButtonGroup();
            spatialTypeGroup.add(pointsRadio);
            spatialTypeGroup.add(linesRadio);
            spatialTypeGroup.add(areasRadio);
            spatialTypePanel.add(pointsRadio);
            spatialTypePanel.add(linesRadio);
            spatialTypePanel.add(areasRadio);

            crsButton = OrbitLookAndFeel.getCRSSelectionButton();
            crsButton.addActionListener(this);
            crsField = OrbitLookAndFeel.getCRSSelectionTextField();
            crsPanel = OrbitLookAndFeel.getCRSSelectionPanel(crsField, crsButton);

            legendPanel = OrbitComponents.createPanel(new TableLayout(2,1));

            // --- color editors ---
            ParameterManager pm;
            PointRenderer renderer;

            renderer = new PointRenderer();
            pm = renderer.getParameterManager();

            // Create the editor context.
            editorContext = new EditorContext(desktop.getViewportComponent());
            // The listener is the parent class.
            editorContext.addListener(this);
            editorConfiguration = new EditorConfiguration(renderer,"Symbol.",new HashMap(),MessageDialog.getDefaultFrame());
            // Set the value type edit to false because we will not manage it
            // the user.
            EditorUtil.setValueTypeEditing(editorConfiguration.getEnableMap(),false);
            // Create the modifier set.
            modifierSet = Points.ATTRIBUTES.createModifierSet();
            // Color chooser (Outline)
            ParameterDescription pdOutline;
            pdOutline = pm.find(Points.OUTLINECOLOR.getName());
            // The default colour is stored in the modifier before the editor is created, so the
            // editor opens showing it. modifierChanged replaces the colour later.
            outlineColor = defaultOutlineColor;
            Modifier modifierOutline;
            modifierOutline = modifierSet.find(pdOutline.getName(),null);
            modifierOutline.setDefaultValue(pdOutline,outlineColor);
            outlineEditor = ParameterEditorFactory.createEditor(pdOutline,editorContext,editorConfiguration,modifierSet);
            setButtonToolTips(outlineEditor.getEditorComponent(),
                    Settings.getLanguage("uif.createwizard.datasetname.editor.color.outline.tooltip", "Choose outline color."));
            // Color chooser (Fill)
            ParameterDescription pdFill;
            pdFill = pm.find(Points.FILLCOLOR.getName());
            fillColor = defaultFillColor;
            Modifier modifierFill;
            modifierFill = modifierSet.find(pdFill.getName(),null);
            modifierFill.setDefaultValue(pdFill,fillColor);
            fillEditor = ParameterEditorFactory.createEditor(pm.find(Points.FILLCOLOR.getName()),editorContext,editorConfiguration,modifierSet);
            setButtonToolTips(fillEditor.getEditorComponent(),
                    Settings.getLanguage("uif.createwizard.datasetname.editor.color.fill.tooltip", "Choose fill color."));

            // --- Component for the symbol manager ---
            // textfield containing the symbol name
            symbolNameField = OrbitLookAndFeel.getSymbolSelectionTextField();
            // the button to open the symbol manager
            symbolButton = OrbitLookAndFeel.getSymbolSelectionButton();
            symbolButton.addActionListener(this);
            // Symbol picker and ComboBox with all libraries name
            symbolPicker = new SimpleSymbolPicker();
            symbolPicker.addListener(this);
            SymbolLibraryWrapper[] s = SymbolLibraryManager.getLibraries();
            libraryComboBox = OrbitComponents.createComboBox(new String[0]);
            libraryModel = createLibraryModel(s);
            libraryComboBox.setModel(libraryModel);
            // The item listener is attached before the default library is selected below. If
            // DefaultSymbols is not the first entry, selecting it fires itemStateChanged, which
            // runs updateCompletion, so every widget that method reads must already exist at this
            // point.
            libraryComboBox.addItemListener(this);
            // DefaultSymbols is preferred. If it is missing, the model's own selection is used
            // instead: the first library added, or null when there are no libraries.
            int index = libraryModel.getIndexOf("DefaultSymbols");
            if(index < 0) {
                // nameLibrary is the selected item because DefaultSymbols library was not found
                nameLibrary = (String) libraryComboBox.getSelectedItem();
            } else {
                nameLibrary = "DefaultSymbols";
                libraryComboBox.setSelectedIndex(index);
            }
            // set default library
            symbolPicker.setLibrary(nameLibrary);
            // window in which the manager allows to select the symbol name
            String titleChoose = OrbitNaming.getTextChooseSymbol();
            // The dialog is modal, so setVisible(true) in actionPerformed blocks until the OK
            // button or symbolSelected hides it.
            symbolDialog = OrbitComponents.createDialog(MessageDialog.getDefaultFrame(),titleChoose,true);
            symbolDialog.setResizable(false);
            // The preferred size is set before pack, so pack uses it.
            symbolDialog.setPreferredSize(new Dimension(305,300));
            // Adds the icon image for this dialog
            Image icon = Resources.getImage(Start.getFrameIcon());
            if(icon!=null){
                symbolDialog.setIconImage(icon);
            }
            // creates button to close the symbol window
            symbolDialogOkButton = OrbitComponents.createButton(Settings.getLanguage("uif.createwizard.datasetname.choose.symbol.window.button", "OK"));
            symbolDialogOkButton.addActionListener(this);
            symbolDialogOkButton.setToolTipText(Settings.getLanguage("uif.createwizard.datasetname.choose.symbol.window.tooltip", "OK and close the window"));
            // Adds objects in the dialog window to create or edit the symbol
            JPanel panel = OrbitComponents.createPanel(new BorderLayout());
            JPanel component = (JPanel)symbolPicker.getComponent();
            panel.add(libraryComboBox, BorderLayout.NORTH); // Library chooser
            panel.add(component, BorderLayout.CENTER);      // Choose symbol name and import/export symbols
            panel.add(symbolDialogOkButton, BorderLayout.SOUTH);    // Button to close the window
            symbolDialog.getContentPane().add(panel);
            symbolDialog.pack();
            // set position of the window
            Components.centerOn(MessageDialog.getDefaultFrame(),symbolDialog );

            // --- LIBRARY ---
            SymbolLibraryWrapper[] libraryWrappers = SymbolLibraryManager.getLibraries();
            // This combo box is separate from libraryComboBox and has no listener. It is shown
            // only for the symbols preset and is read by getSymbolLibrary.
            symbolLibraryComboBox = OrbitComponents.createComboBox(new String[0]);
            DefaultComboBoxModel<String> libraryModel = createLibraryModel(libraryWrappers);
            symbolLibraryComboBox.setModel(libraryModel);
            int defaultIndex = libraryModel.getIndexOf("DefaultSymbols");
            // If DefaultSymbols is missing, the model keeps its first entry selected.
            if(defaultIndex >= 0){
                symbolLibraryComboBox.setSelectedIndex(defaultIndex);
            }

            // contentPanel must exist before updateFromPreset, because layoutComponents fills it.
            contentPanel = OrbitComponents.createPanel(new TableLayout(2,1));
            WizardStyle.component(stepPanel,contentPanel);

            // Fill the combo box containing the presets
            presetComboBox.setModel(PresetConfiguration.getComboBoxModel(true, true));
            updateFromPreset();
        }

        return stepPanel;
    }


    @Override
    public JComponent getHelpComponent(){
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
        // Finish stays disabled on this step whatever the completion state is.
        wizard.getEventManager().fireCanFinish(false);
    }


    /**
     * Empty methods
     * @param keyEvent KeyEvent
     */
    public void keyTyped(KeyEvent keyEvent) {}

    /**
     * Updates the completion status (KeyEvent)
     * @param keyEvent KeyEvent
     */
    public void keyReleased(KeyEvent keyEvent) {
        updateCompletion();
    }

    /**
     * Empty methods
     * @param keyEvent KeyEvent
     */
    public void keyPressed(KeyEvent keyEvent) {}

    /**
     * Updates the completion status (ActionEvent)
     * @param actionEvent Event
     */
    public void actionPerformed(ActionEvent actionEvent) {

        if(actionEvent.getSource() == areasRadio){
            updateObjectEditors();
        }
        if(actionEvent.getSource() == linesRadio){
            updateObjectEditors();
        }
        if(actionEvent.getSource() == pointsRadio){
            updateObjectEditors();
        }
        // This call returns only after the modal dialog is hidden. The updateCompletion at the end
        // then sees the chosen symbol.
        if(actionEvent.getSource() == symbolButton){
            // if i click on the symbol button then show the symbol manger (dialog) and allow to choose symbol
            symbolDialog.setVisible(true);
        }
        if(actionEvent.getSource() == symbolDialogOkButton){
            symbolDialog.setVisible(false);
        }
        // An empty field opens the chooser at the viewport's CRS. A null result from the chooser
        // clears the field through setCRSText.
        if (actionEvent.getSource() == crsButton) {
            String crsCode = crsField.getText();
            if (crsCode == null || crsCode.trim().length() == 0) {
                crsCode = desktop.getViewportComponent().getViewDefinition().getCRS();
                crsCode = CRSChooser.editCRS(desktop, desktop.getViewportComponent().getComponent(), crsCode);
            } else {
                crsCode = CRSChooser.editCRS(desktop, desktop.getViewportComponent().getComponent(), crsCode);
            }
            setCRSText(crsCode);
        }
        // This runs for every source, including the 2D and 3D radios, which have no branch of
        // their own.
        updateCompletion();
    }

    // ---------------------------------------------------------------------------------------------
    // ---- Listener methods

    /**
     * Implement Listener, Sets the Symbol name.
     * @param symbolPicker1  Chooser
     * @param symbol     Symbol
     */
    public void symbolSelected(SimpleSymbolPicker symbolPicker1, Symbol symbol) {
        // The symbol name is trimmed to its last "/" segment, as in clearStep.
        String text;
        String s = symbol.getName();
        String[] s2 = s.split("/");
        if(s2.length == 1){
            text = s2[0];
        } else {
            text = s2[s2.length-1];
        }
        Message.print("DataSetStep", "Name Symbol : " + text);
        symbolNameField.setText(text);
        // Selecting a symbol closes the dialog, so the OK button is not needed in that case.
        symbolDialog.setVisible(false);
        updateCompletion();
    }

    /**
     * Sets the library name. (ItemEvent)
     * @param event Event
     */
    public void itemStateChanged(ItemEvent event) {
        // A combo box change fires DESELECTED and then SELECTED. Only the SELECTED event is
        // handled, so each change runs its update once.
        if(event.getStateChange() == ItemEvent.DESELECTED){
            return;
        }
        // we select a SymbolLibraryWrapper
        if(event.getSource() == libraryComboBox){
            Object item = event.getItem();
            if(item == null ){
                return;
            }
            String value = item.toString();
            if(value == null){
                return;
            }
            nameLibrary = value;
            Message.print("DataSetStep", "Name Library : " + nameLibrary);
            symbolPicker.setLibrary(nameLibrary);
            // Changing the library clears the symbol name, so a standard points step stays
            // incomplete until a symbol is picked again.
            symbolNameField.setText("");
            updateCompletion();
        } else if(event.getSource() == presetComboBox) {
            // The preset is applied first, because updateObjectEditors and updateCompletion both
            // read the radios and the preset it sets.
            updateFromPreset();
            updateObjectEditors();
            updateCompletion();
        }
    }


    /**
     * Sets the color chosen in the modifier associated with the parameter
     * @param i_ModifierSetEditor I_ModifierSetEditor
     * @param modifierString String
     */
    public void modifierChanged(I_ModifierSetEditor i_ModifierSetEditor, String modifierString) {
        // Get the modified modifier.
        Modifier modifier = modifierSet.find(modifierString,null);
        // Verify there is a value.
        if (modifier == null){
            return;
        }
        // gets the parameterManager associated with the PointRenderer
        ParameterManager pm = Points.ATTRIBUTES.getRenderer().getParameterManager();
        // get the parameter associated with modifier
        ParameterDescription parameter = pm.get(modifier.getParameterName());
        if (parameter == null){
            return;
        }
        Color newValue = (Color)modifier.getDefaultPValue(parameter);
        Message.print("DataSetStep","Parameter '"+ modifierString + "' has color '"+newValue+"'");
        if (modifierString.equals(Points.OUTLINECOLOR.getName())){
            outlineColor = newValue;
        } else
            fillColor = newValue;
    }


    /**
     * Select all text in nameField
     * @param focusEvent Event
     */
    public void focusGained(FocusEvent focusEvent) {
        // Only nameField registers this listener, so focus always selects the file name.
        nameField.selectAll();
    }

    /**
     * Empty method
     * @param focusEvent Event
     */
    public void focusLost(FocusEvent focusEvent) {}



    /**
     * I_WizardStep is able to dispatch completed status notification
     * so that listeners can conditionally enable/disable buttons according to the completed status.
     */
    public interface Listener{
        void dispatchCompleted(boolean completed);
    }

}
