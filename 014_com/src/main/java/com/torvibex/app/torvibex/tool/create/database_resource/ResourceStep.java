/*
 * Builds and runs one wizard step that collects the properties of a new database resource: the
 * database connection, file and display names, a preset configuration, the spatial type, a 2D or
 * 3D coordinate model, a CRS and either a point symbol or an outline or fill color. getComponent
 * builds the Swing panel once and then calls refresh. After that, each user event (keys in the
 * name field, radio and button actions, combo selections, symbol picks, color edits) goes through
 * refresh or validateStep. These recompute the completed flag, set the message label and notify
 * both the registered Listeners and the wizard's event manager. Callers then read the chosen
 * values through the public getters, for example to build a ModelDefinition, column lengths and
 * spatial column names. getComponent must run before clearStep, the getters or any event, since
 * they all use components it creates.
 */
package com.torvibex.app.torvibex.tool.create.database_resource;

import com.torvibex.detection.DetectorManager;
import com.torvibex.detection.FeatureDetector;
import com.torvibex.orbit.core.attributes.SystemAttributes;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.system.CRS;
import com.torvibex.orbit.core.coordinate.system.CRSFactory;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.render.ParameterDescription;
import com.torvibex.orbit.core.render.ParameterManager;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.modifier.Modifier;
import com.torvibex.orbit.core.render.modifier.ModifierSet;
import com.torvibex.orbit.core.render.renderer.PointRenderer;
import com.torvibex.orbit.core.render.symbol.Symbol;
import com.torvibex.orbit.core.render.symbol.SymbolLibrary;
import com.torvibex.orbit.core.render.symbol.SymbolLibraryManager;
import com.torvibex.orbit.core.render.symbol.SymbolLibraryWrapper;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.tool.sql.OrbitSQL;
import com.torvibex.orbitx.uif.annotation.Points;
import com.torvibex.orbitx.uif.crschooser.CRSChooser;
import com.torvibex.orbitx.uif.datasetproperties.create.NameControls;
import com.torvibex.orbitx.uif.datasetproperties.create.PresetConfiguration;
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
import com.torvibex.tool.connection.ConnectionManager;
import com.torvibex.tool.connection.DatabaseConnection;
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
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.sql.Connection;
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
 * In this step we related with the DataSet - Properties.
 *
  */
public class ResourceStep implements I_ModifierSetEditorListener,SimpleSymbolPicker.Listener,
                                                               I_WizardStep, ActionListener,
                                                               FocusListener, ItemListener, KeyListener {

    /**
     * Fallback text for the symbol name field, used by clearStep when the symbol picker reports no
     * first symbol.
     */
    private static String defaultSymbolName = "cross";
    /**
     * Starting outline color, copied into outlineColor and seeded into the shared modifier set
     * when the legend editors are built.
     */
    private static Color defaultOutlineColor = new Color(204, 204, 0, 255);
    /**
     * Starting fill color, handled the same way as the outline color but for the fill editor.
     */
    private static Color defaultFillColor = new Color(204, 204, 0, 255);

    /**
     * Callback for code that needs to follow this step's state; fireDispatchCompleted calls it at
     * the end of every validateStep with the newly computed completed flag.
     */
    public static interface Listener {

        public void dispatchCompleted(boolean completed);
    }

    /**
     * Returned by isEnabled; nothing in this class assigns it after initialization, so it stays
     * true.
     */
    private boolean enabled = true;

    /**
     * Recomputed from scratch by each validateStep run and read by isCompleted; it is false until
     * the first validation, which getComponent triggers through refresh.
     */
    private boolean completed = false;

    /**
     * Step name, title and description come from Settings language keys, with the English text as
     * the fallback when a key is absent.
     */
    private String userName = Settings.getLanguage("uif.databaseresource.wizard.resource.username", "Resource");

    private String title = Settings.getLanguage("uif.databaseresource.wizard.resource.title", "Resource Properties");

    private String description = Settings.getLanguage("uif.databaseresource.wizard.resource.description", "Specify the resource properties");

    private I_Wizard wizard;

    private I_OrbitClient orbitClient;

    private UIFDesktop desktop;

    private JPanel panel;

    private JLabel databaseLabel;

    private JComboBox<String> databaseComboBox;

    private JButton testButton;

    private JLabel connectionStatusLabel;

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

    private ButtonGroup coordinatesGroup;

    private JRadioButton radio2D;

    private JRadioButton radio3D;

    private JLabel crsLabel;

    private JButton crsSelectionButton;


    private JTextField crsField;


    private JLabel legendLabel;

    private JPanel legendPanel;

    private JTextField symbolNameField;

    private JButton symbolSelectionButton;

    private JComboBox<String> libraryComboBox;

    private JComboBox<String> symbolComboBox;

    private SimpleSymbolPicker symbolPicker;

    private DefaultComboBoxModel<String> libraryModel;

    /**
     * Library currently loaded into the symbol picker; getComponent sets it to "DefaultSymbols"
     * when that library exists, and selections in libraryComboBox update it.
     */
    private String libraryName;

    /**
     * Despite its name, this editor edits the outline color; updateLegendPanel shows it when the
     * lines radio is selected.
     */
    private I_ModifierSetEditor pointEditor;

    /**
     * Editor for the fill color, shown in the legend panel when the areas radio is selected.
     */
    private I_ModifierSetEditor fillEditor;

    private EditorContext editorContext;

    private EditorConfiguration editorConfiguration;

    /**
     * Shared by both color editors, so modifierChanged can read back whichever color was changed
     * from this single set.
     */
    private ModifierSet modifierSet;

    /**
     * Mirrors the outline editor's value through modifierChanged and is exported as text by
     * getOutlineColor.
     */
    private Color outlineColor;

    /**
     * Mirrors the fill editor's value; modifierChanged assigns any modifier other than the outline
     * color here.
     */
    private Color fillColor;

    private JDialog symbolDialog;

    private JButton symbolDialogOkButton;

    private JLabel messageLabel;

    /**
     * Two-column grid of label and field rows that showSpatialFields empties and refills whenever
     * the preset changes.
     */
    private JPanel stepPanel;

    private JPanel databasePanel;

    private JPanel namePanel;

    private JPanel displayNamePanel;

    private JPanel presetPanel;

    private JPanel spatialTypePanel;

    private JPanel coordinatesPanel;

    private JPanel crsPanel;

    /**
     * Created on the first addListener call; null means nobody is registered, and the remove and
     * fire paths return early in that case.
     */
    private ArrayList<Listener> listeners;

    /**
     * Only stores its collaborators; no Swing component exists until getComponent runs, so the
     * other methods depend on that call having happened.
     */
    public ResourceStep(I_Wizard wizard, I_OrbitClient orbitClient, UIFDesktop desktop) {
        this.wizard = wizard;
        this.orbitClient = orbitClient;
        this.desktop = desktop;
    }

    /**
     * Set the given tool tip on all buttons of the component.
     *
     * @param component
     * @param tip
     */
    private static void setButtonToolTips(JComponent component, String tip) {
        // Walks only the direct children of the component, so buttons nested inside child panels
        // do not get the tooltip.
        for(int i = 0;
            i < component.getComponentCount();
            i++) {
            Component c = component.getComponent(i);

            if(c instanceof JButton) {
                JButton button = (JButton)c;

                button.setToolTipText(tip);
            }
        }
    }

    /**
     * Clear the fields of this step.
     */
    public void clearStep() {
        // The database list is read again from ConnectionManager on each clear, so connections
        // added since the last call appear; the old connection test icon is removed because it no
        // longer applies.
        databaseComboBox.setModel(createDatabaseModel());
        connectionStatusLabel.setIcon(null);

        nameField.setText("");

        displayNameField.setText("");

        // Resets to the first preset and the points and 3D radios; refresh at the end can still
        // override these according to that preset.
        presetComboBox.setSelectedIndex(0);

        pointsRadio.setSelected(true);

        radio3D.setSelected(true);

        // The CRS field starts from the CRS of the desktop's current viewport view, shown in the
        // form that updateCrsText chooses.
        updateCrsText(desktop.getViewportComponent().
                                 getViewDefinition().getCRS());
        
         try {
            // The symbol name field shows only the last '/'-separated part of the first symbol's
            // name; for example "markers/basic/cross" splits into three parts and keeps "cross",
            // while a name without '/' is kept whole.
            Symbol symbol = symbolPicker.getFirstSymbol();

            if (symbol == null) {
                symbolNameField.setText(defaultSymbolName);
            } else {

                String symbolName = symbol.getName();
                
                
                 String [] splitter = symbolName.split("/");
                 String nameFormat;
                 if(splitter.length==1) {
                     nameFormat =splitter[0];
                 }
                 else {
                     int pos = splitter.length-1; //last value
                     nameFormat  = splitter[pos];
                 }
                  Message.print("ResourceStep",
                                  "Name Symbol : " + nameFormat);
               

                symbolNameField.setText(nameFormat);
            }
        } catch (Exception e) {
            // Any failure while reading the picker is logged, and the symbol field keeps the text
            // it had before.
            Message.printError("ResourceStep",
                                 e,
                                 "Error while set textfield symbol name");
        }

        // Applies the preset rules to the radios and legend and validates, which also notifies the
        // listeners and the wizard of the cleared state.
        refresh();
    }

    /**
     * Set the text for the crs selection field from the given <code>crsName</code>
     * @param crsName
     */
    
    private void updateCrsText(String crsName) {
        // The field is cleared first, so a null name or a name that CRSFactory cannot find leaves
        // it empty rather than keeping the previous code.
        crsField.setText(null);

        if(crsName == null) {
            return;
        }

        CRS crs = CRSFactory.findCRS(crsName);

        if(crs != null) {
            // A compound CRS shows its encoded string code, a dynamic CRS shows the fixed code
            // "3395", and any other CRS shows the name exactly as given.
            if(crs.isCompound()) {
                crsField.setText(CRS.encodeCRSCode(crs.getStringCode()));
            } else if(CRSFactory.isDynamicCRS(crs.getCode())) {
                crsField.setText("3395");
            } else {
                crsField.setText(crsName);
            }
        }
    }

    /**
     * Create a model from the list of available databases from the connection manager.
     * @return
     */
    private static DefaultComboBoxModel<String> createDatabaseModel() {
        // On an exception the error is logged and the model holds whatever names were added before
        // it, possibly none; an empty model makes getDatabaseName return null, which validateStep
        // reports as incomplete.
        DefaultComboBoxModel<String> retval;

        retval = new DefaultComboBoxModel<String>();

        try {
            String[] names = ConnectionManager.list();

            // DefaultComboBoxModel selects the first element added, so the first listed database
            // is preselected.
            for(int i = 0;
                i < names.length;
                i++) {
                retval.addElement(names[i]);
            }
        } catch(Exception e) {
            Message.printError("ResourceStep",
                                 e,
                                 "Error while get model with databases.");
        }

        return retval;
    }

    /**
     * Create a model form the list of libraries from the library manager.
     *
     * @return
     */
    private static DefaultComboBoxModel<String> createLibraryModel() {
        // Builds one entry per library name in the order the manager returns them; libraryComboBox
        // and symbolComboBox each get their own model from this method.
        DefaultComboBoxModel<String> retval;
        SymbolLibraryWrapper[] libraries;

        retval = new DefaultComboBoxModel<String>();

        libraries = SymbolLibraryManager.getLibraries();

        for(int i = 0;
            i < libraries.length;
            i++) {
            retval.addElement(libraries[i].getName());
        }

        return retval;
    }

    /**
     * Get the selected feature detector. Returns null if none is found.
     *
     * @return
     */
    public FeatureDetector getSelectedFeatureDetector() {
        // This and the following preset checks delegate to PresetConfiguration, which decides what
        // each entry of presetComboBox means.
        return PresetConfiguration.getSelectedFeatureDetector(presetComboBox);
    }

    /**
     * Return true is the default configuration is active in the dropdown.
     *
     * @return
     */
    public boolean isStandardDataSetSelected() {
        return PresetConfiguration.isStandardDataSetSelected(presetComboBox);
    }

    /**
     * Is symbol data set selected.
     *
     * @return
     */
    public boolean isSymbolsDataSetSelected() {
        return PresetConfiguration.isSymbolsDataSetSelected(presetComboBox);
    }

    /**
     * Return true is the gpx configuration is active in the dropdown.
     *
     * @return
     */
    public boolean isGPXDataSetSelected() {
        return PresetConfiguration.isGPXDataSetSelected(presetComboBox);
    }

    /**
     * Return true is the 'Geometric figures' configuration is active in the dropdown.
     *
     * @return
     */
    public boolean isBoxesDataSetSelected() {
        return PresetConfiguration.isBoxesDataSetSelected(presetComboBox);
    }

    /**
     * Update the legend panel depending on the selected preset configuration and
     * spatial radio.
     */
    private void updateLegendPanel() {
        // The legend panel is rebuilt from nothing on each call; because the radios share a
        // ButtonGroup, at most one of the three branches adds components.
        legendPanel.removeAll();

        if(pointsRadio.isSelected()) {
            // With the symbols preset the points legend is the symbolComboBox, which lists library
            // names; for other presets it is the symbol name field with its picker button.
            if(isSymbolsDataSetSelected()) {
                legendPanel.add(symbolComboBox);
            } else {
                legendPanel.add(symbolNameField);

                legendPanel.add(symbolSelectionButton);
            }
        }

        if(linesRadio.isSelected()) {
            // Each editor is paired with an empty label so that it fills one complete row of the
            // two-column legend layout.
            legendPanel.add(pointEditor.getEditorComponent());

            legendPanel.add(OrbitComponents.createLabel());
        }

        if(areasRadio.isSelected()) {
            legendPanel.add(fillEditor.getEditorComponent());

            legendPanel.add(OrbitComponents.createLabel());
        }

        legendPanel.revalidate();
    }

    /**
     * Choose the spatial fields to show or not.
     *
     * @param show
     */
    private void showSpatialFields(boolean show) {
        // Components are added again in fixed label-then-panel order because the two-column layout
        // pairs them into rows; hiding the spatial rows leaves the radio values untouched, and the
        // getters still read them.
        stepPanel.removeAll();

        stepPanel.add(databaseLabel);
        stepPanel.add(databasePanel);
        stepPanel.add(nameLabel);
        stepPanel.add(namePanel);
        stepPanel.add(displayNameLabel);
        stepPanel.add(displayNamePanel);
        stepPanel.add(presetLabel);
        stepPanel.add(presetPanel);

        if(show) {
            stepPanel.add(spatialTypeLabel);
            stepPanel.add(spatialTypePanel);
            stepPanel.add(coordinatesLabel);
            stepPanel.add(coordinatesPanel);
            stepPanel.add(crsLabel);
            stepPanel.add(crsPanel);
            stepPanel.add(legendLabel);
            stepPanel.add(legendPanel);
        }

        stepPanel.revalidate();
        stepPanel.repaint();
    }

    /**
     * Set the spatial options depending on what pre configuration is selected.
     */
    private void refresh() {
        // The order is required: updateSpatialOptions may change the radio selection, the legend
        // depends on the selected radio, and validation depends on both.
        presetComboBox.setEnabled(true);

        updateSpatialOptions();

        updateLegendPanel();

        validateStep();
    }

    /**
     * Refresh the panel based on the selected item in the dropdown that are deemed to
     * show spatial fields.
     */
    private void updateSpatialOptions() {
        // A preset that maps to a feature detector fixes the spatial type and locks the
        // coordinates to 3D; otherwise the rules follow the GPX, symbols and boxes presets.
        FeatureDetector selectedDetector = getSelectedFeatureDetector();

        Integer[] possibleSpatialTypes;

        if(selectedDetector != null) {
            showSpatialFields(true);

            // The detector's feature type maps to a spatial type, with 0 as the fallback; codes 1,
            // 5 and 6 select points, lines and areas, which are the same codes getSpatialType
            // returns, and any other value keeps the previous selection.
            int type = DetectorManager.getSpatialType(
                    selectedDetector.getFeatureType(),
                    0);

            if(type == 1) {
                pointsRadio.setSelected(true);
            } else if(type == 5) {
                linesRadio.setSelected(true);
            } else if(type == 6) {
                areasRadio.setSelected(true);
            }

            radio3D.setSelected(true);

            // All type radios are disabled first and then only the types that DetectorManager
            // lists as possible are enabled again; a null list leaves all three disabled.
            pointsRadio.setEnabled(false);
            areasRadio.setEnabled(false);
            linesRadio.setEnabled(false);

            possibleSpatialTypes = DetectorManager.getPossibleSpatialTypes(
                    selectedDetector.getFeatureType());

            if(possibleSpatialTypes != null) {
                for(int i = 0;
                    i < possibleSpatialTypes.length;
                    i++) {
                    if(possibleSpatialTypes[i].intValue() == 1) {
                        pointsRadio.setEnabled(true);
                    } else if(possibleSpatialTypes[i].intValue() == 5) {
                        linesRadio.setEnabled(true);
                    } else if(possibleSpatialTypes[i].intValue() == 6) {
                        areasRadio.setEnabled(true);
                    }
                }
            }

            radio2D.setEnabled(false);
            radio3D.setEnabled(false);
        } else {
            // GPX hides the spatial rows but still runs the radio rules below, which fall into the
            // final default branch.
            if(isGPXDataSetSelected()) {
                showSpatialFields(false);
            } else {
                showSpatialFields(true);
            }

            // The symbols preset forces points and leaves the current 2D or 3D choice editable;
            // the boxes preset selects areas with a fixed 3D model but allows any type; every
            // other preset resets to points and 3D with everything enabled.
            if(isSymbolsDataSetSelected()) {
                pointsRadio.setSelected(true);

                pointsRadio.setEnabled(false);
                areasRadio.setEnabled(false);
                linesRadio.setEnabled(false);

                radio2D.setEnabled(true);
                radio3D.setEnabled(true);
            } else if(isBoxesDataSetSelected()) {
                areasRadio.setSelected(true);
                radio3D.setSelected(true);

                pointsRadio.setEnabled(true);
                areasRadio.setEnabled(true);
                linesRadio.setEnabled(true);

                radio2D.setEnabled(false);
                radio3D.setEnabled(false);
            } else {
                pointsRadio.setSelected(true);
                radio3D.setSelected(true);

                pointsRadio.setEnabled(true);
                areasRadio.setEnabled(true);
                linesRadio.setEnabled(true);

                radio2D.setEnabled(true);
                radio3D.setEnabled(true);
            }
        }
    }

    /**
     * Check whether everything in the step is set correctly.
     */
    private void validateStep() {
        // completed starts true and each failed check clears it; the message label keeps the last
        // message set, so a later check's text replaces an earlier one.
        try {
            String name;
            String table;
            String databaseName;
            DatabaseConnection connection;

            completed = true;
            
            messageLabel.setText("");
            
            // Verify the database.
            name = null;

            databaseName = getDatabaseName();
            // With no database selected the name checks are skipped without a message, but the
            // spatial checks below still run.
            if(databaseName==null){
                completed = false;   
            }
            else{
                name = nameField.getText();
                // An empty name, or a name already used by a data set, is treated as missing and
                // produces no message.
                if (isNameTaken(name)) {
                    name = null;
                }
                if(name==null){
                    completed = false;  
                }
                else{
                    if(!NameControls.isNotUsedName(name)){
                        completed = false;  
                        messageLabel.setText("The file name cannot be used!");
                    }
                    // wrongCharacters returns the offending character or null; when it finds one,
                    // its message replaces any message set by the unusable-name check above.
                    String c = NameControls.wrongCharacters(name, false);
                    if(c!=null){
                        completed = false;  
                        messageLabel.setText("There is an unsupported character '"+c+"'!");
                    }
                    else{
                        // The table name is derived with getTableName, so "My Points" is checked
                        // as "my_points" against the selected database.
                        table = getTableName(name);
    
                        // The shared connection is not closed here; failing to open it raises an
                        // exception that the catch block turns into the no-connection message.
                        connection = ConnectionManager.openShared(databaseName);

                        if(ConnectionManager.tableExists(connection, table)) {
                            completed = false;                   
                            messageLabel.setText("Database resource connection already exists!");  
                        }
                    }
            
                }
                
            }

            // Only the first failing check in this chain sets its message, and that message
            // replaces any database or name message because it is set later.
            int spatialType = getSpatialTypeIndex();
            
            CoordinateModel cModel = getCoordinateModel();
            if(spatialType<0 ){
                completed = false;   
                messageLabel.setText("No spatial type!");  
            }
            else if(cModel==null){
                completed = false;   
                messageLabel.setText("No coordinate model!");  
            }
            else if(isSymbolNameMissing()) {
                completed = false;   
                messageLabel.setText("No symbol name!");  
            }
        } catch(Exception e) {
            // Any exception thrown during the checks, including from the connection lookup, marks
            // the step incomplete and shows the no-connection message.
            Message.printError("ResourceStep", e, "Update current state.");
             completed = false; 
             messageLabel.setText("No database connection!"); 
        } finally {
            // The finally block notifies listeners and the wizard on every path, whether
            // validation succeeded, failed or threw.
            fireDispatchCompleted(completed);

            wizard.getEventManager().fireStepStatesChange();
        }
    }

    /**
     * Get the name of the selected database. Returns null if no database is selected.
     *
     * @return
     */
    public String getDatabaseName() {
        // The cast relies on the combo model holding only the String names added by
        // createDatabaseModel.
        Object item = databaseComboBox.getSelectedItem();

        if(item == null) {
           return null;
        }

        return (String) item;
    }

    /**
     * Get the table name for the given name: spaces become underscores and
     * the result is lower case.
     *
     * @param name
     * @return
     */
    public static String getTableName(String name) {
        String retval;

        // Only spaces become underscores; other characters pass through unchanged apart from
        // lower-casing, so "Road Signs 2" becomes "road_signs_2".
        retval = name.replace(" ",
                              "_").toLowerCase();

          return retval;
    }

    /**
     * Get the entered name of the dataSet.
     *
     * @return
     */
    public String getName() {
        return nameField.getText();
    }

    /**
     * Get the entered display name of the dataSet.
     *
     * @return
     */
    public String getDisplayName() {
        return displayNameField.getText();
    }

    /**
     * Get the crs code.
     *
     * @return
     */
    public String getCRSDataSet() {
        // Returns the field text as updateCrsText left it: an encoded compound code, "3395", the
        // chosen name, or empty.
        return crsField.getText();
    }

    /**
     * Get the data type.
     *
     * @return
     */
    public String getDataType() {
        FeatureDetector selectedDetector;

        // A detector's feature type takes priority; the boxes preset maps to FEATURETYPE_BOX, and
        // every other preset gives null.
        selectedDetector = getSelectedFeatureDetector();

        if(selectedDetector != null) {
            return selectedDetector.getFeatureType();
        }

        if(isBoxesDataSetSelected()) {
            return DetectorManager.FEATURETYPE_BOX;
        }

        return null;
    }

    /**
     * Get the symbol name.
     *
     * @return
     */
    public String getSymbolName() {
        return symbolNameField.getText();
    }

    /**
     * Get a boolean value whether or not a symbol name is missing.
     * Only points of the standard data set need a symbol name.
     *
     * @return a boolean value
     */
    private boolean isSymbolNameMissing() {
        String text;

        if(!pointsRadio.isSelected()) {
            return false;
        }

        if(!isStandardDataSetSelected()) {
            return false;
        }

        // Text made only of spaces counts as present, because only null and zero length are
        // checked.
        text = symbolNameField.getText();

        if((text == null) || (text.length() == 0)) {
            return true;
        }

        return false;
    }

    /**
     * Get name library.
     *
     * @return
     */
    public String getNameLibrary() {
        return libraryName;
    }

    /**
     * Get the selected outline color.
     *
     * @return
     */
    public String getOutlineColor() {
        // Converts the color that modifierChanged last captured, or the starting color if no edit
        // has happened; the text format comes from Colors.toString.
        return Colors.toString(outlineColor);
    }

    /**
     * Get the selected fill color.
     *
     * @return
     */
    public String getFillColor() {
        return Colors.toString(fillColor);
    }

    /**
     * Get the selected symbol library. Returns null if no library matches.
     *
     * @return
     */
    public SymbolLibrary getSymbolLibrary() throws Exception {
        // Reads symbolComboBox, the library list shown for the symbols preset, not libraryComboBox
        // used in the symbol dialog; the first library whose name matches exactly is returned.
        String symbolLibrary = (String) symbolComboBox.getSelectedItem();

        SymbolLibraryWrapper[] libraries = SymbolLibraryManager.getLibraries();

        for(int i = 0; i < libraries.length; i++) {
            SymbolLibraryWrapper wrapper = libraries[i];

            if(symbolLibrary.equals(wrapper.getName())) {
                return wrapper.getLibrary();
            }
        }

        return null;
    }

    /**
     * Check if any of the required attributes have the given names.
     *
     * @param attributes
     * @return a string of the existing required attribute name
     */
    public static String existingRequiredAttributes(
            ArrayList<AttributeDefinition> attributes) {
        // Returns the first attribute name that clashes with the object id or a spatial column
        // name, so a caller can reject it; null means no clash, which includes an empty list.
        for(int i = 0;
            i < attributes.size();
            i++) {
            AttributeDefinition attribute = attributes.get(i);
            String name = attribute.getName();

            if(SystemAttributes.isNameOgObjId(name)) {
                return name;
            }

            if(OrbitSQL.isSpatialAttribute(name)) {
                return name;
            }
        }

        return null;
    }

    /**
     * Add the required attributes to the given attributes list.
     *
     * @param attributes
     * @return a list containing all the required attributes
     */
    public static ArrayList<AttributeDefinition> addRequiredAttributes(
            ArrayList<AttributeDefinition> attributes) {
        ArrayList<AttributeDefinition> retval;

        // A new list is built with the object id first and then the given attributes in order, for
        // example [a, b] becomes [id, a, b]; the input list itself is not changed.
        retval = new ArrayList<AttributeDefinition>();

        // Add the required attributes.
        retval.add(SystemAttributes.getOgObjId());

        for(int i = 0;
            i < attributes.size();
            i++) {
            retval.add(attributes.get(i));
        }

        return retval;
    }

    /**
     * Get the model definition for the given attributes.
     *
     * @param attributes
     * @return
     */
    public ModelDefinition getModelDefinition(
            ArrayList<AttributeDefinition> attributes) {
        String name = "Model";
        CoordinateModel coordinateModel;
        int spatialTypeIndex;
        int spatialType;
        AttributeSetDefinition attributeSet;

        // The switch maps the radio index to the same spatial codes that getSpatialType returns: 0
        // to 1, 1 to 5 and 2 to 6; with no radio selected both values passed on are -1.
        coordinateModel = getCoordinateModel();
        spatialTypeIndex = getSpatialTypeIndex();

        switch(spatialTypeIndex) {
        case 0:
            spatialType = 1;
            break;

        case 1:
            spatialType = 5;
            break;

        case 2:
            spatialType = 6;
            break;

        default:
            spatialType = -1;
            break;
        }

        // All attributes go into a single attribute set with the default id, in list order; the
        // model id 1 and the name "Model" are fixed.
        attributeSet = new AttributeSetDefinition(AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID,
                "Attributes");

        attributeSet.setShouldHaveAttributeSets(true);

        for(int i = 0;
            i < attributes.size();
            i++) {
            attributeSet.add(attributes.get(i));
        }

        return ModelDefinition.create(1L,
                                      name,
                                      coordinateModel,
                                      spatialType,
                                      spatialTypeIndex,
                                      new AttributeSetDefinition[] {
                                          attributeSet
                                      });
    }

    /**
     * Get the index of the selected spatial type. -1 for none.
     *
     * @return
     */
    private int getSpatialTypeIndex() {
        // The order of these checks, points then lines then areas, fixes the indices that
        // getModelDefinition's switch expects.
        if(pointsRadio.isSelected()) {
            return 0;
        }

        if(linesRadio.isSelected()) {
            return 1;
        }

        if(areasRadio.isSelected()) {
            return 2;
        }

        return -1;
    }

    /**
     * Get the spatial type. -1 for none.
     * @return the spatial type.
     */
    public int getSpatialType() {
        if(pointsRadio.isSelected()) {
            return 1;
        }

        if(linesRadio.isSelected()) {
            return 5;
        }

        if(areasRadio.isSelected()) {
            return 6;
        }

        return -1;
    }

    /**
     * Get the activated coordinate model. null for none.
     *
     * @return
     */
    private CoordinateModel getCoordinateModel() {
        // Returns null only when neither radio is selected; refresh and clearStep normally select
        // one, since the group starts with no selection.
        if(radio2D.isSelected()) {
            return CoordinateModel.CM_2D;
        }

        if(radio3D.isSelected()) {
            return CoordinateModel.CM_3D;
        }

        return null;
    }

    /**
     * Get the max length of the columns.
     *
     * @param attributes
     * @return
     */
    public int[] getAttributeColumnLengths(
            ArrayList<AttributeDefinition> attributes) {
        int[] retval;
        AttributeDefinition attribute;
        int type;

        // The result has one entry per attribute in list order; only attributes of type 8 get a
        // length, so types [8, other] give [255, 0].
        retval = new int[attributes.size()];

        for(int i = 0;
            i < attributes.size();
            i++) {
            attribute = attributes.get(i);

            retval[i] = 0;

            type = attribute.getType();

            // String attributes get a fixed column length.
            if(type == 8) {
                retval[i] = 255;
            }
        }

        return retval;
    }

    /**
     * Get the spatial plugin type.
     *
     * @return
     */
    public String getSpatialPluginType() {
        // Points use the "PointXYZ" plugin, while lines and areas share "SpatialCLOB"; null is
        // returned when no type radio is selected.
        if(pointsRadio.isSelected()) {
            return "PointXYZ";
        } else if(linesRadio.isSelected()) {
            return "SpatialCLOB";
        } else if(areasRadio.isSelected()) {
            return "SpatialCLOB";
        }

        return null;
    }

    /**
     * Get the correct spatial column names.
     *
     * @return
     */
    public String[] getSpatialColumnNames() {
        // The column names come from OrbitSQL for the selected geometry, matching the split made
        // by getSpatialPluginType.
        if(pointsRadio.isSelected()) {
            return OrbitSQL.getPointAttributes();
        } else if(linesRadio.isSelected()) {
            return OrbitSQL.getLineAttributes();
        } else if(areasRadio.isSelected()) {
            return OrbitSQL.getAreaAttributes();
        }

        return null;
    }

    /**
     * Returns true if the database connection can be established.
     *
     * @return
     */
    private boolean canConnect() {
        // Returns true only when a shared connection hands out a non-null JDBC connection; a
        // missing database name or any exception gives false, and the requested connection is not
        // released here.
        try {
            String databaseName = getDatabaseName();
            DatabaseConnection connection;
            Connection jdbcConnection;

            if(databaseName == null) {
                return false;
            }

            connection = ConnectionManager.openShared(databaseName);

            jdbcConnection = connection.requestConnection();

            if(jdbcConnection != null) {
                return true;
            }
        } catch(Exception e) {
            return false;
        }

        return false;
    }

    /**
     * Add a listener.
     *
     * @param listener
     */
    public void addListener(Listener listener) {
        // Duplicates are allowed; a listener added twice is notified twice by
        // fireDispatchCompleted.
        if(listeners == null) {
            listeners = new ArrayList<Listener>();
        }

        listeners.add(listener);
    }

    /**
     * Remove a listener.
     *
     * @param listener
     */
    public void removeListener(Listener listener) {
        if(listeners == null) {
            return;
        }

        // ArrayList.remove removes only the first matching entry, so a listener added twice stays
        // registered once.
        listeners.remove(listener);
    }

    /**
     * Notify the listeners of the given completed state.

     * @param completed
     */
    private void fireDispatchCompleted(boolean completed) {
        if(listeners == null) {
            return;
        }

        for(int i = 0;
            i < listeners.size();
            i++) {
            // Listeners are called in registration order with the same completed value that
            // validateStep just stored.
            listeners.get(i).dispatchCompleted(completed);
        }
    }

    /**
     * Returns true if the name has been taken.
     *
     * @param name
     * @return
     */
    private boolean isNameTaken(String name) {
        if(name.equals("")) {
            return true;
        }
        
        // The lookup uses the name plus "." and the wizard's extension, so a name "roads" is
        // checked as "roads." followed by that extension.
        if(this.orbitClient.findDataSet(name+"."+DatabaseResourceWizard.DATABASE_EXTENSION) != null){
           return true;
        }

        return false;
    }

    /**
     * Get the user name of the step.
     *
     * @return
     */
    @Override
    public String getUserName() {
        return userName;
    }

    /**
     * Get the description.
     *
     * @return
     */
    @Override
    public String getDescription() {
        return description;
    }

    /**
     * Get the swing component for the step.
     *
     * @return
     */
    @Override
    public JComponent getComponent() {
        // The panel is built on the first call only, and later calls return the same instance; the
        // database combo starts empty and is filled only by clearStep.
        if(panel == null) {
            panel = WizardStyle.getPanel();

            WizardStyle.stepTitle(panel,
                                    title);

            WizardStyle.text(panel,
                              this.description,
                                 8);

            databaseLabel = OrbitComponents.createLabel(Settings.getLanguage("uif.databaseresource.wizard.resource.label.database",
                    "Database")+" : ");

            nameLabel = OrbitComponents.createLabel(Settings.getLanguage("uif.databaseresource.wizard.resource.label.name",
                    "File name") + " : ");

            displayNameLabel = OrbitComponents.createLabel(Settings.getLanguage("uif.databaseresource.wizard.resource.label.display_name",
                    "Display name")+" : ");

            presetLabel = OrbitComponents.createLabel(Settings.getLanguage("uif.databaseresource.wizard.resource.label.preset.config",
                    "Preset Configuration")+" : ");

            spatialTypeLabel = OrbitComponents.createLabel(Settings.getLanguage("uif.databaseresource.wizard.resource.label.spatial.type",
                    "Spatial Type")+" : ");

            coordinatesLabel = OrbitComponents.createLabel(Settings.getLanguage("uif.databaseresource.wizard.resource.label.coordinate",
                    "Coordinates")+" : ");

            crsLabel = OrbitComponents.createLabel(Settings.getLanguage("uif.databaseresource.wizard.resource.label.crs",
                    "CRS")+" : ");

            legendLabel = OrbitComponents.createLabel(Settings.getLanguage("uif.databaseresource.wizard.resource.label.legend",
                    "Legend")+" : ");

            // The database row holds three cells: the combo, the Test button and the status icon
            // that actionPerformed sets.
            databasePanel = OrbitComponents.createPanel(new TableLayout(3, 1));
            databaseComboBox = OrbitComponents.createComboBox(new DefaultComboBoxModel<String>());
            databaseComboBox.addItemListener(this);
            databasePanel.add(databaseComboBox);

            testButton = OrbitComponents.createButton(Settings.getLanguage("uif.databaseresource.wizard.resource.button.test",
                    "Test"));
            testButton.addActionListener(this);
            databasePanel.add(testButton);

            connectionStatusLabel = OrbitComponents.createLabel();
            databasePanel.add(connectionStatusLabel);
            

            namePanel = OrbitComponents.createPanel(new TableLayout(2, 1));

            nameField = OrbitComponents.createTextField(18);
            // Key releases in the name field trigger validation, and gaining focus selects its
            // whole text.
            nameField.addKeyListener(this);
            nameField.addFocusListener(this);
            nameField.setToolTipText(Settings.getLanguage("uif.databaseresource.wizard.resource.textfield.name.tooltip",
                    "Enter the name of the database resource (required)."));
            namePanel.add(nameField);            

            displayNamePanel = OrbitComponents.createPanel(new TableLayout(1,
                                                                          1));

            displayNameField = OrbitComponents.createTextField(18);
            displayNameField.setToolTipText(Settings.getLanguage("uif.databaseresource.wizard.resource.textfield.display_name.tooltip",
                    "Enter a display name of the database resource (optional)."));
            displayNamePanel.add(displayNameField);
            

            presetPanel = OrbitComponents.createPanel(new TableLayout(1, 1));
            presetComboBox = OrbitComponents.createComboBox();
            presetComboBox.addItemListener(this);
            presetPanel.add(presetComboBox);
            

            coordinatesPanel = OrbitComponents.createPanel(new TableLayout(2,
                                                                          1));

            radio2D = OrbitComponents.createRadioButton(Settings.getLanguage("uif.databaseresource.wizard.resource.coordinate.2d.radio",
                    "2D"));
            radio2D.addActionListener(this);

            radio3D = OrbitComponents.createRadioButton(Settings.getLanguage("uif.databaseresource.wizard.resource.coordinate.3d.radio",
                    "3D"));
            radio3D.addActionListener(this);

            coordinatesGroup = new ButtonGroup();
            coordinatesGroup.add(radio2D);
            coordinatesGroup.add(radio3D);

            coordinatesPanel.add(radio2D);
            coordinatesPanel.add(radio3D);
            

            spatialTypePanel = OrbitComponents.createPanel(new TableLayout(3, 1));

            pointsRadio = OrbitComponents.createRadioButton(Settings.getLanguage("uif.databaseresource.wizard.resource.type.point.radio",
                    "Points"));
            pointsRadio.addActionListener(this);

            linesRadio = OrbitComponents.createRadioButton(Settings.getLanguage("uif.databaseresource.wizard.resource.type.line.radio",
                    "Lines"));
            linesRadio.addActionListener(this);
            
            areasRadio = OrbitComponents.createRadioButton(Settings.getLanguage("uif.databaseresource.wizard.resource.type.area.radio",
                    "Areas"));
            areasRadio.addActionListener(this);

            spatialTypeGroup = new ButtonGroup();
            spatialTypeGroup.add(pointsRadio);
            spatialTypeGroup.add(linesRadio);
            spatialTypeGroup.add(areasRadio);

            spatialTypePanel.add(pointsRadio);
            spatialTypePanel.add(linesRadio);
            spatialTypePanel.add(areasRadio);
            


            crsSelectionButton = OrbitLookAndFeel.getCRSSelectionButton();
            crsSelectionButton.addActionListener(this);


            crsField = OrbitLookAndFeel.getCRSSelectionTextField();


            crsPanel = OrbitLookAndFeel.getCRSSelectionPanel(crsField,
                                                               crsSelectionButton);

            messageLabel = OrbitComponents.createLabel("");
            messageLabel.setForeground(Color.ORANGE.darker());
            

            legendPanel = OrbitComponents.createPanel(new TableLayout(2, 1));

            {
                // One PointRenderer supplies the outline and fill color parameter descriptions;
                // both editors share the context, configuration and modifierSet, and this step
                // listens to the context through modifierChanged.
                PointRenderer renderer = new PointRenderer();
                ParameterManager manager = renderer.getParameterManager();
                ParameterDescription outlineColorDescription;
                ParameterDescription fillColorDescription;

                editorContext = new EditorContext(desktop.getViewportComponent());

                editorContext.addListener(this);

                editorConfiguration = new EditorConfiguration(renderer,
                                                              "Symbol.",
                                                              new HashMap<>(),
                                                              MessageDialog.getDefaultFrame());

                EditorUtil.setValueTypeEditing(editorConfiguration.getEnableMap(),
                                                 false);

                modifierSet = Points.ATTRIBUTES.createModifierSet();

                outlineColorDescription = manager.find(Points.OUTLINECOLOR.getName());

                outlineColor = defaultOutlineColor;

                // The modifier's default value is set to the starting color before the editor is
                // built on the same set, so the shown color and outlineColor agree.
                modifierSet.find(outlineColorDescription.getName(),
                                   null).setDefaultValue(outlineColorDescription,
                                                           outlineColor);

                pointEditor = ParameterEditorFactory.createEditor(
                        outlineColorDescription,
                        editorContext,
                        editorConfiguration,
                        modifierSet);

                setButtonToolTips(pointEditor.getEditorComponent(), Settings.getLanguage("uif.databaseresource.wizard.resource.editor.color.outline.tooltip",
                    "Choose outline color."));

                fillColorDescription = manager.find(Points.FILLCOLOR.getName());

                fillColor = defaultFillColor;

                // The fill color is seeded in the same way as the outline color, and its editor is
                // built on the same shared modifier set.
                modifierSet.find(fillColorDescription.getName(),
                                   null).setDefaultValue(fillColorDescription,
                                                           fillColor);

                fillEditor = ParameterEditorFactory.createEditor(
                        manager.find(Points.FILLCOLOR.getName()),
                        editorContext,
                        editorConfiguration,
                        modifierSet);

                setButtonToolTips(fillEditor.getEditorComponent(), Settings.getLanguage("uif.databaseresource.wizard.resource.editor.color.fill.tooltip",
                    "Choose fill color."));                
            }

            symbolNameField = OrbitLookAndFeel.getSymbolSelectionTextField();


            symbolSelectionButton = OrbitLookAndFeel.getSymbolSelectionButton();
            symbolSelectionButton.addActionListener(this);

            symbolPicker = new SimpleSymbolPicker();
            symbolPicker.addListener(this);

            libraryComboBox = OrbitComponents.createComboBox(new String[] {});

            libraryModel = createLibraryModel();
            libraryComboBox.setModel(libraryModel);
            libraryComboBox.addItemListener(this);

            {
                int index;

                // "DefaultSymbols" is preferred when it exists; otherwise the combo's current
                // selection is used, which is the first library or null when none exist.
                index = libraryModel.getIndexOf("DefaultSymbols");

                if(index < 0) {
                    libraryName = (String) libraryComboBox.getSelectedItem();
                } else {
                    libraryName = "DefaultSymbols";

                    libraryComboBox.setSelectedIndex(index);
                }
            }

            // The picker is loaded with the chosen library before the dialog that contains it is
            // built.
            symbolPicker.setLibrary(libraryName);

            String titreChoisirSymbole = OrbitNaming.getTextChooseSymbol();

            // The symbol dialog is modal: the library combo sits at the top, the picker in the
            // center and OK at the bottom; the symbol button shows it, and OK or a symbol pick
            // hides it.
            symbolDialog = OrbitComponents.createDialog(MessageDialog.getDefaultFrame(),
                                                          titreChoisirSymbole,
                                                          true);

            symbolDialog.setResizable(false);
            symbolDialog.setPreferredSize(new Dimension(305,
                                                          300));

            {
                Image image;

                image = Resources.getImage(Start.getFrameIcon());

                if(image != null) {
                    symbolDialog.setIconImage(image);
                }
            }

            symbolDialogOkButton = OrbitComponents.createButton(Settings.getLanguage("uif.databaseresource.wizard.resource.choose.symbol.window.button",
                    "OK"));
            symbolDialogOkButton.addActionListener(this);
            symbolDialogOkButton.setToolTipText(Settings.getLanguage("uif.databaseresource.wizard.resource.choose.symbol.window.tooltip",
                    "OK and close the window"));

            {
                JPanel spanel;
                JPanel spicpanel;

                spanel = OrbitComponents.createPanel(new BorderLayout());

                spicpanel = (JPanel)(symbolPicker.getComponent());

                spanel.add(libraryComboBox,
                         BorderLayout.NORTH);

                spanel.add(spicpanel,
                         BorderLayout.CENTER);

                spanel.add(symbolDialogOkButton,
                         BorderLayout.SOUTH);

                symbolDialog.getContentPane().add(spanel);
            }

            symbolDialog.pack();

            Components.centerOn(MessageDialog.getDefaultFrame(),
                                  symbolDialog);

            // This combo lists library names rather than symbols, preselecting "DefaultSymbols"
            // when present; updateLegendPanel shows it for the symbols preset and getSymbolLibrary
            // reads it.
            symbolComboBox = OrbitComponents.createComboBox(new String[] {});

            {
                DefaultComboBoxModel<String> model;
                int index;

                model = createLibraryModel();
                symbolComboBox.setModel(model);

                index = model.getIndexOf("DefaultSymbols");

                if(index >= 0) {
                    symbolComboBox.setSelectedIndex(index);
                }
            }


            // The step panel stays empty here; refresh, through showSpatialFields, fills it with
            // its label and panel rows.
            stepPanel = OrbitComponents.createPanel(new TableLayout(2,
                                                                   1));

            WizardStyle.component(panel, stepPanel);
            {
                JPanel messagePanel;

                messagePanel = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER,
                                                                        0,
                                                                        0));

                messagePanel.add(messageLabel);

                WizardStyle.component(panel,messagePanel,10);

            }


            // The preset model is installed after the item listener is registered, and the final
            // refresh lays out the fields for the selected preset and computes the first completed
            // state.
            presetComboBox.setModel(PresetConfiguration.getComboBoxModel(false, false));

            refresh();
        }

        return panel;
    }

    /**
     * Get the help component.
     * @return
     */
    @Override
    public JComponent getHelpComponent() {
        return null;
    }

    /**
     * Is the step enabled.
     * @return a boolean value.
     */
    @Override
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Is the step completed already.
     * @return a boolean value.
     */
    @Override
    public boolean isCompleted() {
        return completed;
    }

    /**
     * The step does no work when the wizard activates it; its state is kept current by the event
     * handlers instead.
     */
    @Override
    public void activatedStep() {
    }

    /**
     * Needs to be validated.
     * @param event
     */
    @Override
    public void keyReleased(KeyEvent event) {
        // Validation runs on key release, after the text field has taken the keystroke, so each
        // edit of the name is checked.
        validateStep();
    }

    @Override
    public void keyTyped(KeyEvent event) {
    }

    @Override
    public void keyPressed(KeyEvent event) {
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // The Test button only updates the status icon, green on success and red on failure, and
        // returns without validating; every other source falls through to validateStep.
        if(event.getSource() == testButton) {
            connectionStatusLabel.setIcon(null);

            if(canConnect()) {
                connectionStatusLabel.setIcon(Resources.getImageIcon("ogx_dot12_green.png"));
            } else {
                connectionStatusLabel.setIcon(Resources.getImageIcon("ogx_dot12_red.png"));
            }

            return;
        } else if(event.getSource() == areasRadio) {
            // Clicking a type radio rebuilds the legend for that type, and validation then runs
            // below.
            updateLegendPanel();
        } else if(event.getSource() == linesRadio) {
            updateLegendPanel();
        } else if(event.getSource() == pointsRadio) {
            updateLegendPanel();
        } else if(event.getSource() == symbolSelectionButton) {
            // Because the dialog is modal, setVisible blocks until the dialog is hidden, and
            // validation runs after it closes.
            symbolDialog.setVisible(true);
        } else if(event.getSource() == symbolDialogOkButton) {
            symbolDialog.setVisible(false);
        } else if(event.getSource() == crsSelectionButton) {
            String crsCode = crsField.getText();

            // An empty CRS field starts the chooser from the viewport view's CRS; otherwise it
            // starts from the current text, and updateCrsText clears the field if the chooser
            // returns null.
            if((crsCode == null) || (crsCode.trim().length() == 0)) {
                ViewDefinition viewDefinition = desktop.getViewportComponent().getViewDefinition();
                String vdCRS = viewDefinition.getCRS();

                crsCode = CRSChooser.editCRS(desktop,
                                                 desktop.getViewportComponent().
                                                 getComponent(),
                                                 vdCRS);

                updateCrsText(crsCode);

            } else {
                crsCode = CRSChooser.editCRS(desktop,
                                             desktop.getViewportComponent().getComponent(),
                                             crsCode);

                updateCrsText(crsCode);
            }
        }

        validateStep();
    }

    @Override
    public void symbolSelected(SimpleSymbolPicker picker,
                                 Symbol symbol) {
        // The symbol name is reduced to its last '/'-separated part, in the same way as clearStep,
        // before the dialog is closed and the step is validated.
        String symbolName = symbol.getName();
        
         String [] splitter = symbolName.split("/");
         String nameFormat;
         if(splitter.length==1) {
             nameFormat =splitter[0];
         }
         else {
             int pos = splitter.length-1; //last value
             nameFormat  = splitter[pos];
         }
        Message.print("ResourceStep",
                          "Name Symbol : " + nameFormat);

        symbolNameField.setText(nameFormat);

        symbolDialog.setVisible(false);

        validateStep();
    }

    @Override
    public void itemStateChanged(ItemEvent event) {
        // Combo boxes report both a deselection and a selection on each change; ignoring
        // DESELECTED means each change is handled once.
        if(event.getStateChange() == ItemEvent.DESELECTED) {
            return;
        }

        // A different database invalidates the last connection test, so its icon is cleared before
        // refresh validates again.
        if(event.getSource() == databaseComboBox) {
            connectionStatusLabel.setIcon(null);

            refresh();
        } else if(event.getSource() == libraryComboBox) {
            Object item;
            String name;

            item = event.getItem();

            if(item == null) {
                return;
            }

            name = item.toString();

            if(name == null) {
                return;
            }

            // Switching the library reloads the picker and clears the symbol name, so a symbol
            // from the previous library is not kept; the following validation can then report a
            // missing name for standard points.
            libraryName = name;

           Message.print("ResourceStep",
                          "Name Library : " + libraryName);

            symbolPicker.setLibrary(libraryName);

            symbolNameField.setText("");

            validateStep();
        } else if(event.getSource() == presetComboBox) {
            refresh();
        }
    }

    /**
     * A modifier has changed; keep its color as outline or fill color.
     *
     * @param editor
     * @param name
     */
    @Override
    public void modifierChanged(I_ModifierSetEditor editor,
                                  String name) {
        Modifier modifier;
        ParameterManager parameterManager;
        ParameterDescription description;
        Color color;

        // The changed modifier is looked up by name in the shared set, and its parameter
        // description comes from the Points renderer; a missing modifier or description is
        // ignored.
        modifier = modifierSet.find(name,
                                      null);

        if(modifier == null) {
            return;
        }

        parameterManager = Points.ATTRIBUTES.getRenderer().getParameterManager();
        description = parameterManager.get(modifier.getParameterName());

        if(description == null) {
            return;
        }

        // The modifier's current default value is taken as a Color; the outline color parameter
        // name updates outlineColor, and any other name updates fillColor.
        color = (Color)modifier.getDefaultPValue(description);

       Message.print("ResourceStep",
                          "Parameter '" + name + "' has color '" + color + "'");

        if(name.equals(Points.OUTLINECOLOR.getName())) {
            outlineColor = color;
        } else {
            fillColor = color;
        }
    }

    @Override
    public void focusGained(FocusEvent event) {
        // Selecting all the text on focus lets the user type a new name that replaces the old one.
        nameField.selectAll();
    }

    @Override
    public void focusLost(FocusEvent event) {
    }
}
