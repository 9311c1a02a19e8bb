/*
 * Builds and runs the wizard step that collects a new asset resource's preset, spatial type,
 * coordinate reference system and symbol or color, and that checks the chosen name when the step
 * is shown. The constructor creates every control, a separate window for picking a symbol, and two
 * color editors that share one modifier set. The preset combo drives refreshSpatialTypes, which
 * sets which radio buttons are selected and enabled. The radio buttons drive
 * refreshSymbolControls, which swaps the symbol, library or color control shown in the form.
 * activatedStep runs the name checks in a fixed order and sends the wizard back a step on the
 * first failure. The getters read the controls' current state for the wizard.
 */
package com.torvibex.app.ext.asset_inventory.steps;

import com.torvibex.app.ext.asset_inventory.AssetInventoryClient;
import com.torvibex.app.ext.asset_inventory.manager.AssetInventoryChecks;
import com.torvibex.app.ext.asset_inventory.manager.AssetResourceManager;
import com.torvibex.app.ext.asset_inventory.wizards.CreateAssetResourceWizard;
import com.torvibex.app.ext.catalog.control.AssetControls;
import com.torvibex.detection.DetectorManager;
import com.torvibex.detection.FeatureDetector;
import com.torvibex.orbit.core.coordinate.system.CRS;
import com.torvibex.orbit.core.coordinate.system.CRSFactory;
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
import com.torvibex.orbitx.uif.annotation.Points;
import com.torvibex.orbitx.uif.crschooser.CRSChooser;
import com.torvibex.orbitx.uif.datasetproperties.create.PresetConfiguration;
import com.torvibex.orbitx.uif.legendeditor.editors.EditorConfiguration;
import com.torvibex.orbitx.uif.legendeditor.editors.EditorContext;
import com.torvibex.orbitx.uif.legendeditor.editors.EditorUtil;
import com.torvibex.orbitx.uif.legendeditor.editors.I_ModifierSetEditor;
import com.torvibex.orbitx.uif.legendeditor.editors.I_ModifierSetEditorListener;
import com.torvibex.orbitx.uif.legendeditor.editors.parameter.ParameterEditorFactory;
import com.torvibex.orbitx.uif.symbolpicker.SimpleSymbolPicker;
import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.tool.Colors;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.connection.ConnectionManager;
import com.torvibex.tool.connection.DatabaseConnection;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.layout.TableLayout;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.start.Start;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.OrbitNaming;
import com.torvibex.tool.wizard2.AbstractWizardStep;
import com.torvibex.tool.wizard2.I_WizardStep;
import com.torvibex.tool.wizard2.WizardStyle;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.util.HashMap;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * Wizard step that listens to its own buttons and combos, to the shared color editor context and
 * to the symbol picker. All of its handlers work on the same fields.
 */
public final class DataSetStep extends AbstractWizardStep implements I_ModifierSetEditorListener, SimpleSymbolPicker.Listener, I_WizardStep,ActionListener,ItemListener {
    
    /**
     * Owning wizard. It supplies the client (view CRS, viewport, container, desktop), the resource
     * name, the create option, the save location and the database name, and it receives
     * previousStep and refreshAttributes calls from this step.
     */
    private CreateAssetResourceWizard wizard;
    private JComboBox presetComboBox;
    private JRadioButton pointButton;
    private JRadioButton lineButton;
    private JRadioButton areaButton;
    private JTextField crsField;    
    private JButton crsButton;
    private JTextField symbolField;
    private JFrame symbolFrame;    
    private JButton symbolButton;
    private JButton okButton;    
    /**
     * Library list inside the symbol window. Its SELECTED events load that library into
     * symbolPicker, and getSymbolLibrary reads the picker rather than this combo.
     */
    private JComboBox libraryComboBox;
    /**
     * Second list of the same library names. It appears in the form only for a Symbols preset with
     * Point selected, is read by getSymbolLibrary2, and has no listener.
     */
    private JComboBox<String> symbolLibraryComboBox;
    private SimpleSymbolPicker symbolPicker;
    private DefaultComboBoxModel libraryModel;
    private I_ModifierSetEditor outlineEditor;
    private I_ModifierSetEditor fillEditor;
    private EditorContext editorContext;
    private EditorConfiguration editorConfiguration;
    /**
     * Shared by both color editors and by modifierChanged, which reads an edited color back out of
     * it by parameter name.
     */
    private ModifierSet modifierSet;
    /**
     * Current outline and fill colors. They start at the static defaults and are replaced only in
     * modifierChanged. getOutlineColor and getFillColor format them.
     */
    private Color outlineColor;
    private Color fillColor;    
    
    private JLabel presetLabel;
    private JLabel typeLabel;
    private JLabel crsLabel;
    private JLabel symbolLabel;
    /**
     * Two-column form. It stays empty until rebuildForm fills it, which first happens through the
     * refreshSpatialTypes call at the end of the constructor.
     */
    private JPanel formPanel;
    private JPanel presetPanel;
    private JPanel typePanel;
    private JPanel crsPanel;
    private JPanel symbolPanel;

    /**
     * Text put in symbolField at construction. Selecting a library or a symbol later replaces it.
     */
    private static String defaultSymbolName = "32_cir_blue_circle";
    /**
     * Both defaults hold the same RGBA value. They are static, so every instance of the step
     * starts from them.
     */
    private static Color defaultOutlineColor = new Color(204, 204, 0, 255);
    private static Color defaultFillColor = new Color(204, 204, 0, 255);

    /**
     * Creates a new step.
     *
     * @param name Step's name.
     * @param desc Step's description.
     */
    public DataSetStep(CreateAssetResourceWizard wizard, String name, String desc) {

        // The superclass must be set up first, because generateBasicComponent and setComponent are
        // called on it later in this constructor.
        super(wizard, name, desc);
        
        this.wizard = wizard;
        
        try {
            //Main panel 
            JPanel basePanel = WizardStyle.stepPanel();

            // symbolField is created early so that the library selection below, which writes a
            // symbol name into it through itemStateChanged, finds it in place.
            symbolField = OrbitLookAndFeel.getSymbolSelectionTextField();

            //Initialize components
            presetLabel = OrbitComponents.createLabel(Settings.getLanguage("asset_inventory.procedure.asset.new.step.data.preset.config.label",
                                                                          "Preset Config.")+" : ");
            
            typeLabel = OrbitComponents.createLabel(Settings.getLanguage("asset_inventory.procedure.asset.new.step.data.type.label",
                                                                         "Spatial Type")+" : ");
            
            crsLabel = OrbitComponents.createLabel(Settings.getLanguage("asset_inventory.procedure.asset.new.step.data.crs.label",
                                                                        "CRS")+" : ");            
            
            symbolLabel = OrbitComponents.createLabel(Settings.getLanguage("asset_inventory.procedure.asset.new.step.data.symbol.label",
                                                                           "Symbol")+" : ");
            
            crsButton = OrbitLookAndFeel.getCRSSelectionButton();
            crsButton.addActionListener(this);
            // crsField has to exist before setCRS writes to it. The step starts with the view's
            // CRS, cleared if CRSFactory cannot find it.
            crsField = OrbitLookAndFeel.getCRSSelectionTextField(); 
            setCRS(wizard.getClient().getViewDefinition().getCRS());
            crsPanel = OrbitLookAndFeel.getCRSSelectionPanel(crsField, crsButton);
            
            //Preset
            presetPanel = OrbitComponents.createPanel(new TableLayout(1, 1));
            presetComboBox = OrbitComponents.createComboBox();
            // When the preset changes, itemStateChanged calls refreshSpatialTypes, then
            // refreshSymbolControls, then wizard.refreshAttributes. The symbol controls are
            // refreshed only after the spatial type has been settled, because they depend on it.
            presetComboBox.addItemListener(this);
            presetPanel.add(presetComboBox);
            
            /****************************SYMBOL PANEL************************************************/
            
            PointRenderer pointRenderer = new PointRenderer();
            ParameterManager parameterManager = pointRenderer.getParameterManager();

            //Color editors
            editorContext = new EditorContext(wizard.getClient().getViewportComponent());
            // Edits made in either color editor come back to this step through modifierChanged.
            editorContext.addListener(this);

            editorConfiguration = new EditorConfiguration(pointRenderer, "Symbol.", new HashMap<>(), MessageDialog.getDefaultFrame());
            EditorUtil.setValueTypeEditing(editorConfiguration.getEnableMap(), false);
            
            // Both editors below are built on this one set, so an edit in either one is stored in
            // it under the parameter's name.
            modifierSet = Points.ATTRIBUTES.createModifierSet();

            ParameterDescription parameter = parameterManager.find(Points.OUTLINECOLOR.getName());
            outlineColor = defaultOutlineColor;
            // Seeds the modifier with the default outline color so the editor opens showing it.
            // The fill color is seeded the same way below.
            modifierSet.find(parameter.getName(), null).setDefaultValue(parameter, outlineColor);                       
            outlineEditor = ParameterEditorFactory.createEditor(parameter, editorContext, editorConfiguration, modifierSet);

            parameter = parameterManager.find(Points.FILLCOLOR.getName());
            fillColor = defaultFillColor;
            modifierSet.find(parameter.getName(), null).setDefaultValue(parameter, fillColor);
            // The fill descriptor is looked up a second time here and is the same one held in
            // parameter.
            fillEditor = ParameterEditorFactory.createEditor(parameterManager.find(Points.FILLCOLOR.getName()), editorContext, editorConfiguration, modifierSet);

            //Spatial types         
            pointButton = OrbitComponents.createRadioButton(Settings.getLanguage("asset_inventory.procedure.asset.new.step.data.point.radiobutton",
                                                                 "Point"));
            pointButton.addActionListener(this);

            areaButton = OrbitComponents.createRadioButton(Settings.getLanguage("asset_inventory.procedure.asset.new.step.data.area.radiobutton",
                                                                "Area"));
            areaButton.addActionListener(this);

            lineButton = OrbitComponents.createRadioButton(Settings.getLanguage("asset_inventory.procedure.asset.new.step.data.line.radiobutton",
                                                                "Line"));
            lineButton.addActionListener(this);

            // The group allows only one of the three types to be selected. getSpatialObjectType
            // maps Point to 1, Line to 5 and Area to 6.
            ButtonGroup spatialTypesButtonGroup = new ButtonGroup();
            spatialTypesButtonGroup.add(pointButton);
            spatialTypesButtonGroup.add(areaButton);
            spatialTypesButtonGroup.add(lineButton);

            typePanel = OrbitComponents.createPanel(new TableLayout(3, 1));
            typePanel.add(pointButton);
            typePanel.add(lineButton);
            typePanel.add(areaButton);            
            
            // Point is the initial type, which matches the symbolField and symbolButton placed in
            // symbolPanel later in the constructor.
            pointButton.setSelected(true);
                   
            /**
             * Symbol frame 
             */
            symbolPicker = new SimpleSymbolPicker();
            // The picker reports each chosen symbol to symbolSelected, which writes the name
            // without its path into symbolField.
            symbolPicker.addListener(this);
            SymbolLibraryWrapper[] libraries = SymbolLibraryManager.getLibraries();
            libraryComboBox = OrbitComponents.createComboBox();
            // createLibraryModel lists the names in the order SymbolLibraryManager returns them,
            // and the model selects the first one added.
            libraryModel = createLibraryModel(libraries);
            libraryComboBox.setModel(libraryModel);
            // The listener is registered before the selection below, so the resulting SELECTED
            // event runs itemStateChanged. That call loads the library into symbolPicker and
            // writes the name of its first symbol into symbolField. The DESELECTED event from
            // setSelectedIndex(-1) is ignored there.
            libraryComboBox.addItemListener(this);
            // The frame's combo prefers AssetInventoryClient.AIM_LIBRARY and otherwise selects
            // DefaultSymbols, or without it keeps the model's first library.
            int index = libraryModel.getIndexOf(AssetInventoryClient.AIM_LIBRARY);
            if (index >= 0) {
                // The model already selects its first library. Clearing it first makes the
                // selection below fire its event at index zero too.
                libraryComboBox.setSelectedIndex(-1);
                libraryComboBox.setSelectedIndex(index);
            } else {
                // DefaultSymbols, or without it the model's first library, may be the item the
                // model already selects. Clearing it first makes the selection fire its event.
                Object library = libraryModel.getIndexOf("DefaultSymbols") >= 0 ? "DefaultSymbols" : libraryComboBox.getSelectedItem();
                libraryComboBox.setSelectedIndex(-1);
                libraryComboBox.setSelectedItem(library);
            }

            //Create frame
            symbolFrame = OrbitComponents.createFrame(OrbitNaming.getTextChooseSymbol());
            symbolFrame.setResizable(false);
            symbolFrame.setPreferredSize(new Dimension(305, 300));
            Image image = Resources.getImage(Start.getFrameIcon());

            if (image != null) {
                symbolFrame.setIconImage(image);
            }

            okButton = OrbitComponents.createButton(Settings.getLanguage("asset_inventory.procedure.asset.new.step.data.choose.symbol.window.button",
                                                                         "OK"));
            okButton.addActionListener(this); 
            okButton.setToolTipText(Settings.getLanguage("asset_inventory.procedure.asset.new.step.data.choose.symbol.window.tooltip",
                                                         "OK and close the window"));

            JPanel mainPanel = OrbitComponents.createPanel(new BorderLayout());
            JPanel symbolPickerPanel = (JPanel) symbolPicker.getComponent();

            mainPanel.add(libraryComboBox, BorderLayout.NORTH);
            mainPanel.add(symbolPickerPanel, BorderLayout.CENTER);
            mainPanel.add(okButton, BorderLayout.SOUTH);

            symbolFrame.getContentPane().add(mainPanel);
            // Packing sizes the window before the symbol button first positions it, because that
            // code reads symbolFrame.getSize.
            symbolFrame.pack();

            symbolButton = OrbitLookAndFeel.getSymbolSelectionButton();
            symbolButton.addActionListener(this);            
            symbolPanel = OrbitComponents.createPanel(new TableLayout(2, 1));
            symbolPanel.add(symbolField);
            symbolPanel.add(symbolButton); 
            // This runs after the library selection above, so the field shows the default name
            // instead of the first symbol of the chosen library.
            symbolField.setText(defaultSymbolName);

            /**
             * *********************************************************************************************
             */
            SymbolLibraryWrapper[] libraries2 = SymbolLibraryManager.getLibraries();
            // No listener is added, so this combo needs no clearing step before it is selected.
            symbolLibraryComboBox = OrbitComponents.createComboBox(new String[]{});
            DefaultComboBoxModel libraryModel2 = createLibraryModel(libraries2);
            symbolLibraryComboBox.setModel(libraryModel2);
            int index2 = libraryModel2.getIndexOf(AssetInventoryClient.AIM_LIBRARY);
            if (index2 >= 0) {
                symbolLibraryComboBox.setSelectedIndex(index2);
            } else {
                // A non-editable JComboBox ignores an item it does not contain. Without
                // DefaultSymbols, the model's first library therefore stays selected.
                symbolLibraryComboBox.setSelectedItem("DefaultSymbols");
            }
            
            ////////////////////////////////////////////////////////////////////////////////
            //////////////////////////Construir panel///////////////////////////////////////
            ////////////////////////////////////////////////////////////////////////////////
            
            formPanel = OrbitComponents.createPanel(new TableLayout(2));
            // The form sits inside basePanel with a gap of 10, and basePanel sits inside the
            // superclass's root panel.
            WizardStyle.component(basePanel,
                                  formPanel,
                                  10);
            
            JPanel rootPanel = super.generateBasicComponent();

            WizardStyle.component(rootPanel,
                                  basePanel,
                                  VerticalLayout.place(5, true, true));
            
            // The assembled root panel becomes the component this step shows in the wizard.
            super.setComponent(rootPanel);
            
        } catch (Exception ex) {
            // A failure here is only logged. Construction then goes on to set the preset model and
            // refresh the spatial types, which use fields that may not have been set if the
            // failure came early.
            Message.printError("DataSetStep", ex,"Error while creating components");
        }  
        
        //Initialize combobox
        presetComboBox.setModel(PresetConfiguration.getComboBoxModel(false,true));
        
        //Refresh spatial type
        refreshSpatialTypes();
        
    }

    
    /**
     * @see I_WizardStep#activatedStep() 
     */
    @Override
    public void activatedStep() {
        
        // Each check below sends the wizard back with previousStep, shows its warning and returns,
        // so only the first failed check is reported. The order is: numeric name (database only),
        // protected name, spatial attribute name, bad characters, existing directory, existing
        // table (database only).
        try {

            //Get the database table/shapefile directory to check
            String name = wizard.getName();

            //File name cannot be a number
            if (wizard.getCreateOption() == AssetResourceManager.CREATE_DATABASE_RESOURCE) {
                // Numbers.getInteger is given -1 as its fallback, and any result of zero or above
                // is rejected as a numeric name. For example, "42" is rejected and "pipes" passes.
                int integer = Numbers.getInteger(name, -1);
                
                if (integer >= 0) {                
                    
                    // Going back happens before the dialog is shown, so the user sees the warning
                    // on the previous step.
                    wizard.previousStep();

                    String text = Settings.getLanguage("asset_inventory.procedure.asset.dialog.window.warning.asset.number",
                            "The name cannot be a number.");                
                    MessageDialog.showWarningDialog(getComponent(), text, AssetInventoryClient.WARNING_TITLE);
                    
                    return;                
                }                
            }
            
            //Check for used names
            if (!AssetInventoryChecks.isNotUsedName(wizard.getClient(),name)) {
                
                wizard.previousStep();
                
                String text = Settings.getLanguage("asset_inventory.procedure.asset.dialog.window.warning.asset.not.used", 
                      "This name is a protected system name and cannot be used.");
                	
                MessageDialog.showWarningDialog(getComponent(), text, AssetInventoryClient.WARNING_TITLE);
                
                return; 
            }           
         
            //Attribute name cannot be a spatial attribute
            if (AssetInventoryChecks.isSpatialAttribute(name)) {
                
                wizard.previousStep();
                
                String text = Settings.getLanguage("asset_inventory.procedure.asset.dialog.window.warning.asset.spatial", 
                      "This entered name is a spatial attribute. Enter another name.");
                	
                MessageDialog.showWarningDialog(getComponent(), text, AssetInventoryClient.WARNING_TITLE);
                
                return;                 
            }


            //Check Name Asset resource for wrong characters
            String wrongChar = AssetInventoryChecks.wrongCharacters(name);
            
            // wrongCharacters returns the offending characters, or null when there are none. They
            // are appended to the warning in parentheses.
            if (wrongChar != null) {

                wizard.previousStep();
                
                String text = Settings.getLanguage("asset_inventory.procedure.asset.dialog.window.warning.asset.wrong.characters",
                        "Name Asset resource contains wrong characters!");
                text+=" ( "+wrongChar+" ) ";

                MessageDialog.showWarningDialog(getComponent(), text, AssetInventoryClient.WARNING_TITLE);
                
                return;                
            }
            
            // The directory and table checks both use the name converted by
            // AssetControls.getAssetName, not the raw name that was entered.
            String assetName = AssetControls.getAssetName(name);
            
            //Check Asset resource directory inside the current directory
            File directory = new File(wizard.getLocationToSave());
            // The candidate directory is the asset name under the wizard's save location. An
            // existing file or folder there blocks creation.
            File assetDirectory = new File(directory,assetName);

            if (assetDirectory.exists()) {

                wizard.previousStep();

                String text = Settings.getLanguage("asset_inventory.procedure.asset.dialog.window.warning.asset.dir_exists",
                        "The Asset resource already exists on disk! Choose a different name for the Asset resource.");

                MessageDialog.showWarningDialog(getComponent(), text, AssetInventoryClient.WARNING_TITLE);
                
                return;
            }
            
            //Check if a table already exists
            if (wizard.getCreateOption() == AssetResourceManager.CREATE_DATABASE_RESOURCE) {
                               
                String databaseName = wizard.getDatabaseName();
                // openShared is given the wizard's database name, and tableExists is then asked
                // about the converted asset name on that connection.
                DatabaseConnection connection = ConnectionManager.openShared(databaseName);

                if (ConnectionManager.tableExists(connection, assetName)) {
                    
                    wizard.previousStep();                                                   
                    
                    String text = Settings.getLanguage("asset_inventory.procedure.asset.dialog.window.warning.asset.table_exists",
                                                       "The table already exists! Choose a different name for the Asset resource.");
                    
                    MessageDialog.showWarningDialog(getComponent(), text,AssetInventoryClient.WARNING_TITLE);                    
                    
                    return;
                    
                }
                
            }           
            
        } catch (Exception ex) {
            // An exception in any check is only logged. The step then stays open as if every check
            // had passed.
            Message.printError("DataSetStep", ex,"Error while checking the asset.");
        }
    
    }    
    
    
    /**
     * Get spatial object type
     * @return int Spatial type 
     */
    public int getSpatialObjectType() {

        // Checked in Point, Line, Area order. -1 is returned only when no button in the group is
        // selected.
        if (pointButton.isSelected()) {
            return 1;
        } else if (lineButton.isSelected()) {
            return 5;
        } else if (areaButton.isSelected()) {
            return 6;
        } else {
            return -1;
        }
        
    } 

    
    /**
     * Set spatial object type
     */
    public void setSpatialObjectType(int type) {
        
        // Values other than 1, 5 or 6 leave the current selection unchanged, and the symbol panel
        // is refreshed either way.
        if (type==1) {
            pointButton.setSelected(true);
        } else if (type==5) {
            lineButton.setSelected(true);
        } else if (type==6) {
            areaButton.setSelected(true);
        }        
        
        // Calling setSelected in code does not fire actionPerformed, so the symbol panel has to be
        // refreshed here directly.
        refreshSymbolControls();
    }
        
    
    /**
     * Returns CRS
     * @return CRS
     */
    public String getCRS() {
        // Returns exactly the text setCRS wrote, or the empty string when setCRS rejected its
        // input.
        return crsField.getText();
    }    
    
    
    /**
     * Returns the data type
     */
    public String getDataType() {
        
        // A detector preset gives its own feature type. A Boxes preset gives the box feature type,
        // and any other preset gives null.
        FeatureDetector detector = getSelectedFeatureDetector();
        if (detector!=null) {
            return detector.getFeatureType();
        } else {
            if (isBoxesDataSetSelected() ) { //containers
                return DetectorManager.FEATURETYPE_BOX;
            } else {
                //No column detection required
                return null;
            }
        }
        
    }
    
    
    /**
     * Returns the symbol name
     * @return String Symbol name
     */
    public String getSymbolName() {
        // Returns the field text, which is the last path segment of the picked symbol or the
        // default name.
        return symbolField.getText();
    }        

    
    /**
     * Returns the symbol library
     * @return String Symbol Library
     */
    public String getSymbolLibrary() {
        // Reads the library currently loaded in symbolPicker, which was set from the symbol
        // window's library combo.
        return symbolPicker.getLibrary();
    }    
    
    
    /**
     * Returns the outline color
     * @return String Outline color as an rgba color with components from 0 to 255
     */
    public String getOutlineColor() {
        // Both color getters format the current field value with Colors.toString. Before any edit
        // they give the static default color.
        return Colors.toString(outlineColor);
    }
    
    
    /**
     * Returns the fill color
     * @return String Fill color as an rgba color with components from 0 to 255
     */
    public String getFillColor() {
        return Colors.toString(fillColor);
    }    

    
    /**
     * Returns the symbol library
     * @return The symbol library
     * @throws Exception 
     */
    public SymbolLibrary getSymbolLibrary2() throws Exception {
        
        // Returns null whenever the preset is not a Symbols preset, so callers get a library only
        // in that case.
        if (isSymbolsDataSetSelected()) {
            
            String libName = (String) symbolLibraryComboBox.getSelectedItem();
            
            // Looks the selected name up in a fresh library list. If no wrapper has that name, the
            // method falls through to null.
            SymbolLibraryWrapper[] list = SymbolLibraryManager.getLibraries();
            
            for (int i=0; i<list.length; i++) {
                
                SymbolLibraryWrapper wrapper = list[i];
                
                // Matches on exact name. The first wrapper with that name wins.
                if (libName.equals(wrapper.getName())) {
                    return wrapper.getLibrary();
                }
            }
            
        } 
        
        return null;
        
    }

    /**
     * Set crs
     * @param crs String
     */
    public void setCRS(String crs) {
        
        // The field is cleared first, so a null CRS or one that CRSFactory cannot find leaves it
        // empty.
        crsField.setText(null);
        
        if (crs==null) {
            return;
        }
        
        CRS type = null;
        
        // Only a CRS that CRSFactory can find is written. Which text is written depends on its
        // kind.
        if ((type=CRSFactory.findCRS(crs))!=null) {

                // A compound CRS is written as its encoded string code, not as the text that was
                // passed in.
                if (type.isCompound()) { //compound CRS
                    crsField.setText(CRS.encodeCRSCode(type.getStringCode()));
                } else if (CRSFactory.isDynamicCRS(type.getCode())){
                    //A dynamic CRS is replaced by EPSG:3395
                    crsField.setText("3395");                    
                } else {
                    // Any other known CRS is written back exactly as it was given.
                    crsField.setText(crs);
                }
                
        }        
        
    }
    
    
    /**
     * Creates the library model
     * @param libs Array of SymbolLibraries
     * @return DefaultComboBoxModel model
     */
    private static DefaultComboBoxModel createLibraryModel(SymbolLibraryWrapper[] libs) {
        
        // DefaultComboBoxModel selects the first element added to it, so a non-empty array yields
        // a model that already has its first name selected. An empty array yields an empty model
        // with nothing selected.
        DefaultComboBoxModel model = new DefaultComboBoxModel();        
        
        for (int lib = 0; lib < libs.length; lib++) {
            String libraryName = libs[lib].getName();
            model.addElement(libraryName);
        }
        
        return model;
        
    }
    
    
    /**
     * Returns the Feature Detector as selected in the drop-down-box; 
     * returns null if:
     * - the Standard preset selected
     * - the Symbols or Boxes or custom preset selected
     * Connect to: isStandardDataSetSelected(), isSymbolsDataSetSelected(), isBoxesDataSetSelected()
     * @return FeatureDetector of the selected preset, or null
     */
    public FeatureDetector getSelectedFeatureDetector() {
        // Delegates to PresetConfiguration, which reads the preset combo. The three checks below
        // read the same combo.
        return PresetConfiguration.getSelectedFeatureDetector(presetComboBox);
    }

    
    /**
     * Returns true if a Standard data set is selected
     * @return True if a Standard data set is selected 
     */
    public boolean isStandardDataSetSelected() {
        return PresetConfiguration.isStandardDataSetSelected(presetComboBox);
    }
    
    
    /**
     * Returns true if a one of the symbols data sets is selected
     * @return True if a Symbols data set in selected 
     */
    public boolean isSymbolsDataSetSelected() {
        return PresetConfiguration.isSymbolsDataSetSelected(presetComboBox);
    }
    
    
    /**
     * Returns true if a one of the boxes data sets is selected
     * @return True if a Boxes data set in selected 
     */
    public boolean isBoxesDataSetSelected() {
        return PresetConfiguration.isBoxesDataSetSelected(presetComboBox);
    }    

    
        /**
     * Rebuilds all the components
     */
    private void rebuildForm(boolean initializing) {

       //Refresh preset panel
            formPanel.removeAll();
            // The four label and control pairs are re-added in a fixed order, giving the rows
            // Preset, Spatial Type, CRS and Symbol in the two-column form. removeAll beforehand
            // keeps repeated calls from stacking duplicates.
            formPanel.add(presetLabel);
            formPanel.add(presetPanel);
            formPanel.add(typeLabel);
            formPanel.add(typePanel);
            formPanel.add(crsLabel);
            formPanel.add(crsPanel);
            formPanel.add(symbolLabel);
            formPanel.add(symbolPanel);
            
            // Revalidate and repaint make an already shown panel lay out and draw its new
            // children.
            formPanel.revalidate();
            formPanel.repaint();

    }

    
    /**
     * Refreshes the existing spatial types with respect to the currently selected preset
     */
    private void refreshSpatialTypes() {

        //Refresh the spatial types 
        FeatureDetector selectedFeatureDetector = getSelectedFeatureDetector();
        
        // A detector preset restricts the spatial types. Without one, the Symbols, Boxes and all
        // other presets are handled in turn below.
        if (selectedFeatureDetector!=null) {

            rebuildForm(true);
            
            // The detector's default spatial type is applied only when it is 1, 5 or 6. With any
            // other value, including the fallback 0, the current selection is kept.
            int defaultSpatialType = DetectorManager.getSpatialType(selectedFeatureDetector.getFeatureType(), 0);
            if (defaultSpatialType==1) {
                pointButton.setSelected(true);
            } else if (defaultSpatialType==5) {
                lineButton.setSelected(true);
            } else if (defaultSpatialType==6) {
                areaButton.setSelected(true);
            }

            //Disable all, enable the possible ones below
            pointButton.setEnabled(false);
            // Everything is disabled first and only the types the detector allows are enabled
            // again. A preselected button can stay selected even while disabled if it is not in
            // that list.
            areaButton.setEnabled(false);
            lineButton.setEnabled(false);

            // For example, a result of {1, 6} enables Point and Area and leaves Line disabled.
            Integer[] spatialTypes = DetectorManager.getPossibleSpatialTypes(selectedFeatureDetector.getFeatureType());
            
            // A null list leaves all three buttons disabled.
            if (spatialTypes!=null) {

                for (int i=0; i<spatialTypes.length; i++) {

                    if (spatialTypes[i].intValue()==1) {
                        pointButton.setEnabled(true);
                    } else if (spatialTypes[i].intValue()==5) {
                        lineButton.setEnabled(true);
                    } else if (spatialTypes[i].intValue()==6) {
                        areaButton.setEnabled(true);
                    }

                }

            }

        } else  {   

            //Symbols data set: only point, fixed
            if (isSymbolsDataSetSelected()) {

                rebuildForm(true);
                
                // Symbols presets always use Point, and the user cannot change it because all
                // three buttons are disabled.
                pointButton.setSelected(true);
                
                //Disable all
                pointButton.setEnabled(false);
                areaButton.setEnabled(false);
                lineButton.setEnabled(false);       
                
            } else if (isBoxesDataSetSelected()) {

                rebuildForm(true);
                
                // Boxes presets switch to Area but let the user pick any of the three types.
                areaButton.setSelected(true);
                
                //Enable all
                pointButton.setEnabled(true);
                areaButton.setEnabled(true);
                lineButton.setEnabled(true);                     
                
            } else {

                // Any other preset keeps the current selection and enables all three types.
                rebuildForm(true);
                
                //Enable all
                pointButton.setEnabled(true);
                areaButton.setEnabled(true);
                lineButton.setEnabled(true);      
                
            }

        }
                    
    }
    
    
    /**
     * Refreshes the symbol settings panel
     */
    private void refreshSymbolControls() {

        // The panel is emptied and refilled according to the selected spatial type and preset.
        // symbolLabel is retitled to match what the panel now holds.
        symbolPanel.removeAll();

        if (pointButton.isSelected()) {
             
            // For Point with a Symbols preset, a library is chosen instead of a single symbol.
            // getSymbolLibrary2 later reads that combo.
            if (isSymbolsDataSetSelected()) {

                symbolLabel.setText(Settings.getLanguage("asset_inventory.procedure.asset.new.step.data.library.label", "Library")+" : ");
                symbolPanel.add(symbolLibraryComboBox);
                
            } else {

                symbolLabel.setText(Settings.getLanguage("asset_inventory.procedure.asset.new.step.data.symbol.label", "Symbol")+" : ");
                symbolPanel.add(symbolField);
                symbolPanel.add(symbolButton);

            }
            
        } else if (lineButton.isSelected()) {
            
            // Line shows the outline color editor and Area shows the fill color editor. Both are
            // backed by the shared modifier set.
            symbolLabel.setText(Settings.getLanguage("asset_inventory.procedure.asset.new.step.data.outline.color.label", "Outline Color")+" : ");
            symbolPanel.add(outlineEditor.getEditorComponent());
            // An empty label takes the second slot beside the editor.
            symbolPanel.add(OrbitComponents.createLabel());
            
        } else if (areaButton.isSelected()) {
            
            symbolLabel.setText(Settings.getLanguage("asset_inventory.procedure.asset.new.step.data.fill.color.label", "Fill Color")+" : ");
            symbolPanel.add(fillEditor.getEditorComponent());
            symbolPanel.add(OrbitComponents.createLabel());
            
        }  
        
        // The panel is already on screen, so it has to be laid out and redrawn again.
        symbolPanel.revalidate();
        symbolPanel.repaint();
        
    }

    
    /**
     * Invoked when an action occurs.
     *
     * @param e Action triggered.
     */
    @Override
    public void actionPerformed(final ActionEvent e) {

        // The three radio branches do the same thing: refresh the symbol panel for the new type
        // and, with a detector preset, ask the wizard to refresh its attributes.
        if (e.getSource()==areaButton) {

            refreshSymbolControls();                        
            
            FeatureDetector detector = getSelectedFeatureDetector();
            
            // Without a detector preset the wizard's attributes are left as they are.
            if (detector!=null) {
                wizard.refreshAttributes();
            }         
            
        } else if (e.getSource()==lineButton) {

            refreshSymbolControls();                        
            
            FeatureDetector detector = getSelectedFeatureDetector();
            
            if (detector!=null) {
                wizard.refreshAttributes();
            }            
            
        } else if (e.getSource()==pointButton) {

            refreshSymbolControls();                        
            
            FeatureDetector detector = getSelectedFeatureDetector();
            
            if (detector!=null) {
                wizard.refreshAttributes();
            }     
                
        } 
        
        //Button symbol
        else  if (e.getSource() == symbolButton) {

            // Does nothing while the symbol window already has focus. Otherwise the window is
            // repositioned and shown.
            if (symbolFrame.isActive()) {
                return;
            }

            // Centers the symbol window over the client container. For example, an 800×600
            // container with a 305×300 window adds 247 to x and 150 to y.
            Container c = wizard.getClient().getContainer();
            Point cPoint = c.getLocationOnScreen();
            Dimension cDim = c.getSize();
            Dimension oDim = symbolFrame.getSize();
            int x = cPoint.x;

            // When the container is no wider or taller than the window, that coordinate stays at
            // the container's edge.
            if (cDim.width > oDim.width) {
                x += (cDim.width - oDim.width) / 2;
            }

            int y = cPoint.y;

            if (cDim.height > oDim.height) {
                y += (cDim.height - oDim.height) / 2;
            }            

            symbolFrame.setLocation(x, y);
            symbolFrame.setVisible(true);

        //Ok button
        } else if (e.getSource() == okButton) {

            // The chosen symbol has already reached symbolField through symbolSelected, so OK only
            // hides the window.
            symbolFrame.setVisible(false);

        } else if (e.getSource()==crsButton) {

            //Existing CRS
            String prev = crsField.getText();
            //Get the view CRS
            if (prev==null || prev.trim().length()==0) {

                // With an empty field, the chooser starts from the view's CRS, and a warning is
                // shown if the view has none.
                ViewDefinition viewDef = wizard.getClient().getViewDefinition();
                String crs = viewDef.getCRS();

                // The warning is shown and the method returns before the chooser opens.
                if (crs==null || crs.length()==0) {

                    String text = Settings.getLanguage("asset_inventory.procedure.asset.dialog.window.warning.no.view.crs",
                                                       "Select in the view a CRS");
                    MessageDialog.showWarningDialog(getComponent(), text, AssetInventoryClient.WARNING_TITLE);
                    return;
                }

                //Call CRS manager
                String epsg = CRSChooser.editCRS(wizard.getClient().getDesktop(), wizard.getClient().getViewportComponent().getComponent(), crs);
                // The chooser's result goes through setCRS. A null or unknown result therefore
                // leaves the field empty.
                setCRS(epsg);       

            } else {           

                //Call CRS manager
                String epsg = CRSChooser.editCRS(wizard.getClient().getDesktop(), wizard.getClient().getViewportComponent().getComponent(), prev);
                // With a non-empty field, the chooser starts from the field's current text.
                setCRS(epsg);  

            }
            
        }
                
    }

    
    //Symbol management
    /**
     * Sets the name symbol
     * @param symbol 
     */
    private void setSymbolName(Symbol symbol) {

        // The field is cleared first, so a null symbol leaves it empty.
        symbolField.setText("");
        
        if (symbol==null) {
            return;
        }
        
           //Get the name of the symbol without its path
           String name = symbol.getName();
           // Keeps only the last path segment. For example, "lib/points/flag" gives "flag", and a
           // name with no slash is kept whole.
           String[] names = name.split("/");
           String nameS = null;

           if (names.length==1) {
               nameS = names[0];
           } else {
               nameS = names[names.length-1];
           }
           // Logs the extracted name before writing it to the field.
           Message.print("DataSetStep", "Name Symbol : "+nameS);
           
           //Set at label
           symbolField.setText(nameS);      
           
    }

    
    /**
     * Invoked when a symbol has been selected.
     *
     * @param symbpick The event source.
     * @param symbol Selected symbol.
     */
    @Override
    public void symbolSelected(SimpleSymbolPicker symbpick, Symbol symbol) {
        // Called by symbolPicker each time a symbol is picked in the symbol window.
        setSymbolName(symbol);
    }    
    
    
    /**
     * Invoked when a parameter has been modified.
     *
     * @param editor Modifier set editor.
     * @param parameter Parameter name.
     */
    @Override
    public void modifierChanged(I_ModifierSetEditor editor, String parameter) {        

        //Try to get the modifier
        Modifier modifier = modifierSet.find(parameter, null);
        
        // Ignores parameters that have no modifier in the shared set.
        if (modifier == null) {
            return;
        }
        
        //By default, we will modify the value of the attributes layer
        ParameterManager manager = null;
        ParameterDescription descr = null;
        
        // The descriptor is taken from the Points.ATTRIBUTES renderer's parameter manager, not
        // from the PointRenderer used to build the editors. An unknown name ends the method.
        manager = Points.ATTRIBUTES.getRenderer().getParameterManager();
        
        if ((descr = manager.get(modifier.getParameterName())) == null) {
            return;
        }
        
        //Get the color
        Color color = (Color) modifier.getDefaultPValue(descr);
        // The edited color is read as the modifier's default value for that descriptor and cast to
        // Color.
        Message.print("DataSetStep","Parameter '"+parameter+"' has color '"+color+"'");
        //Try to find the parameter
        if (parameter.equals(Points.OUTLINECOLOR.getName())) {
            // A change to the outline color parameter updates the outline. Any other parameter
            // name is stored as the fill color.
            outlineColor = color;
        } else {
            fillColor = color;
        }        
        
    }

    
    /**
     * Invoked when an item has been selected or deselected. The code written for
     * this method performs the operations that need to occur when an item is
     * selected (or deselected).
     */
    @Override
    public void itemStateChanged(ItemEvent e) {

        //Ignore extra messages
        if (e.getStateChange() == ItemEvent.DESELECTED) {
            // Each selection change also fires a DESELECTED event for the old item. Ignoring it
            // means each change is handled only once.
            return;
        }

        //Library combo box
        if (e.getSource()==libraryComboBox) {

            try {
                // A null item, such as one left after clearing the selection, is skipped.
                Object item = e.getItem();

                if (item==null) {
                    return;
                }
                
                String libName = item.toString();                
                
                if (libName==null) {
                   return; 
                }
                
                Message.print("DataSetStep", "Name Library : "+libName);
                // Loading a library replaces the picker's contents.
                symbolPicker.setLibrary(libName);
                // Choosing a library puts its first symbol into symbolField, replacing the
                // previous choice. A library with no symbol leaves the field empty.
                Symbol symbol = symbolPicker.getFirstSymbol();
                setSymbolName(symbol);     
                
            } catch (Exception ex) {
                Message.printError("DataSetStep", ex, "Error while select symbol.");
            }            
            
        //Preset combo box
        } else if (e.getSource()==presetComboBox) {
            
            //Refresh spatial types
            refreshSpatialTypes();
            
            //Update panel with symbols
            refreshSymbolControls();
            
            //Refresh file controls depending on the existence of detector
            wizard.refreshAttributes();
            
        }
                
    }
    
}
