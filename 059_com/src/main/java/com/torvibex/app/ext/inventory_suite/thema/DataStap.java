/*
 * Runs one step of the theme-creation wizard: it collects a theme name, a preset configuration, a
 * spatial type (point, line or area), a coordinate reference system and default styling, and
 * exposes each through getters for the wizard. The constructor builds every Swing component, a
 * separate symbol-picker window and two color editors that share one modifier set, and then
 * applies the initially selected preset to lay out the form. After that, listener callbacks drive
 * all changes. A preset selection calls updateRadioButtons and then updateSymbolPanel, and a radio
 * action rebuilds only the symbol row. The picker window writes libraryName and symbolField, and
 * color-editor callbacks write outlineColor and fillColor. The CRS button opens a chooser seeded
 * from the field or from the view's CRS, and setCRS normalizes the code that comes back.
 */
package com.torvibex.app.ext.inventory_suite.thema;

import com.torvibex.app.ext.inventory_suite.InventorySuiteClient;
import com.torvibex.app.ext.inventory_suite.client.ThemeCreateWizard;
import com.torvibex.detection.DetectorManager;
import com.torvibex.detection.FeatureDetector;
import com.torvibex.orbit.core.coordinate.system.CRS;
import com.torvibex.orbit.core.coordinate.system.CRSFactory;
import com.torvibex.orbit.core.object.spatial.SpatialObjectUtil;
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
import com.torvibex.tool.Components;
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
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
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
 * This step contain name of theme, the data set, CRS and symbol if it's a point
 * data set.
 */

public final class DataStap extends AbstractWizardStep implements I_ModifierSetEditorListener,
        SimpleSymbolPicker.Listener, I_WizardStep, ActionListener, ItemListener {

    /** Inventory Suite. */
    private InventorySuiteClient client;

    /** Wizard. */
    private ThemeCreateWizard wizard;

    /** Name of theme. */
    private JTextField themeNameField;

    /** Combo Box choix preset. */
    private JComboBox presetComboBox;

    /** Symbol name field. */
    private JTextField symbolField;

    /** Frame of Symbol Picker. */
    private JFrame symbolWindow;

    /** Symbol Button. */
    private JButton symbolButton;

    /** OK Button of Picker Symbol. */
    private JButton symbolWindowOkButton;

    /** Radio button selection point geometry. */
    private JRadioButton pointButton;

    /** Radio button selection line geometry. */
    private JRadioButton lineButton;

    /** Radio button selection area geometry. */
    private JRadioButton areaButton;

    /** Combo Box of library in Picker Symbol. */
    private JComboBox pickerLibraryComboBox;

    /** Combo Box of library (preset). */
    private JComboBox libraryComboBox;

    /** Symbol picker. */
    private SimpleSymbolPicker symbolPicker;

    /** Library model. */
    private DefaultComboBoxModel libraryModel;

    /** Library name. */
    private String libraryName;

    /**
     * Select outline color
     */
    private I_ModifierSetEditor outlineColorEditor;

    /**
     * Select fill color
     */
    private I_ModifierSetEditor fillColorEditor;

    /**
     * Symbol context for editor.
     */
    private EditorContext editorContext;

    /**
     * Configuration for editor.
     */
    private EditorConfiguration editorConfiguration;

    /**
     * Modifierset for especial preset (point).
     */
    private ModifierSet modifierSet;

    /**
     * Default outline color (line).
     */
    private static Color defaultOutlineColor = new Color(204, 204, 0, 255);

    /**
     * Default fill color (area).
     */
    private static Color defaultFillColor = new Color(204, 204, 0, 255);

    /**
     * Outline color (line).
     */
    private Color outlineColor;

    /**
     * Fill color (area).
     */
    private Color fillColor;

    /** CRS Button chooser. */
    private JButton crsButton;

    /** CRS name field. */
    private JTextField crsField;

    /** Name JLabel. */
    private JLabel nameLabel;

    /** Preset JLabel. */
    private JLabel presetLabel;

    /** Type JLabel. */
    private JLabel typeLabel;

    /** CRS JLabel. */
    private JLabel crsLabel;

    /** Symbol JLabel. */
    private JLabel symbolLabel;

    /** JPanel with fields. */
    private JPanel contentPanel;

    /** Name panel. */
    private JPanel namePanel;

    /** Preset panel. */
    private JPanel presetPanel;

    /** SpatialType panel. */
    private JPanel spatialTypePanel;

    /** CRS panel. */
    private JPanel crsPanel;

    /** Symbol panel. */
    private JPanel symbolPanel;

    /** Default symbol name, if no name is giving */
    private static String defaultSymbolName = "32_cir_blue_circle";

    /**
     * Create a new step.
     * 
     * @param client
     *            Inventory Suite client.
     * @param wizard
     *            Wizard.
     */
    public DataStap(InventorySuiteClient client, ThemeCreateWizard wizard,
            String id, String name) {
        // The client is kept because later calls take the viewport, the container used for
        // centering and the desktop used by the CRS chooser from it. The wizard is kept so
        // activatedStep can toggle its last-step button.
        super(wizard, id, name);
        this.client = client;
        this.wizard = wizard;

        // Any exception thrown while building components is logged by printError, and execution
        // then continues after the catch with the preset model setup and the first radio-button
        // update.
        try {

            // Create panel for fields
            //
            JPanel text = WizardStyle.stepPanel();

            // Create texts
            //
            String text1 = Settings
                    .getLanguage(
                            "inventarisatie_suite.procedure.theme.new.step.data.text",
                            "Enter a name of a theme. In the next step we can add attributes to this theme.");

            WizardStyle.text(text, text1, 8);

            // Labels
            //
            // Nom du theme
            themeNameField = OrbitComponents.createTextField();
            // On agrandit le TextField
            Components.setPreferredWidth(themeNameField, 180);
            String toolTip = Settings
                    .getLanguage(
                            "inventarisatie_suite.procedure.theme.new.step.data.name.tooltip",
                            "File in the name of a theme");
            themeNameField.setToolTipText(toolTip);

            // Nom du panel
            namePanel = OrbitComponents.createPanel(new TableLayout(1, 1));
            namePanel.add(themeNameField);

            // Symbol field
            symbolField = OrbitLookAndFeel.getSymbolSelectionTextField();

            // Les differents label
            nameLabel = OrbitComponents
                    .createLabel(Settings
                            .getLanguage(
                                    "inventarisatie_suite.procedure.theme.new.step.data.name.label",
                                    "Name Theme : "));
            presetLabel = OrbitComponents.createLabel(Settings.getLanguage(
                    "inventarisatie_suite.procedure.theme.new.step.data.preset.config.label",
                    "Preset Config.") + " : ");
            typeLabel = OrbitComponents
                    .createLabel(Settings
                            .getLanguage(
                                    "inventarisatie_suite.procedure.theme.new.step.data.type.label",
                                    "Spatial Type : "));
            crsLabel = OrbitComponents
                    .createLabel(Settings
                            .getLanguage(
                                    "inventarisatie_suite.procedure.theme.new.step.data.crs.label",
                                    "CRS : "));
            symbolLabel = OrbitComponents
                    .createLabel(Settings
                            .getLanguage(
                                    "inventarisatie_suite.procedure.theme.new.step.data.symbol.label",
                                    "Symbol : "));

            // CRS
            crsButton = OrbitLookAndFeel.getCRSSelectionButton();
            // actionPerformed tells this button apart from the other registered buttons by
            // comparing the event source.
            crsButton.addActionListener(this);
            crsField = OrbitLookAndFeel.getCRSSelectionTextField();
            // Set la crs du viewport
            ViewDefinition vd = client.getClientManager().getViewport()
                    .getViewDefinition();
            String crs = vd.getCRS();
            // crsField must already exist at this point because setCRS writes into it. The initial
            // code is the viewport's CRS, and a null code leaves the field empty.
            setCRS(crs);
            crsPanel = OrbitLookAndFeel.getCRSSelectionPanel(crsField,
                    crsButton);

            // preset Panel
            presetPanel = OrbitComponents.createPanel(new TableLayout(1, 1));
            presetComboBox = OrbitComponents.createComboBox();
            // The listener is registered before the model is set at the end of the constructor.
            // From then on, each preset selection reaches itemStateChanged, which refreshes the
            // radio buttons and the symbol row.
            presetComboBox.addItemListener(this);
            presetPanel.add(presetComboBox);

            // Symbol
            PointRenderer pointRenderer = new PointRenderer();
            // This PointRenderer's parameter manager provides the descriptions that the outline
            // and fill color lookups below rely on.
            ParameterManager renderer = pointRenderer.getParameterManager();
            // Registering this step as a listener means any edit in either color editor calls
            // modifierChanged, which copies the new color into outlineColor or fillColor.
            editorContext = new EditorContext(
                    client.getClientManager().getViewportComponent());
            editorContext.addListener(this);

            editorConfiguration = new EditorConfiguration(pointRenderer,
                    "Symbol.", new HashMap<>(),
                    MessageDialog.getDefaultFrame());
            EditorUtil.setValueTypeEditing(editorConfiguration.getEnableMap(),
                    false);

            // One modifier set serves both color editors, and modifierChanged looks modifiers up
            // in it by name, so every color value travels through this object.
            modifierSet = Points.ATTRIBUTES.createModifierSet();

            // Outline Color
            ParameterDescription description = renderer.find(Points.OUTLINECOLOR
                    .getName());

            outlineColor = defaultOutlineColor;
            // The default is written into the modifier before the editor is created, so the editor
            // starts with the default color. This also makes the stored color and the one the
            // editor shows agree until the user changes it.
            Modifier modifier = modifierSet.find(description.getName(), null);
            modifier.setDefaultValue(description, outlineColor);

            outlineColorEditor = ParameterEditorFactory.createEditor(
                    description, editorContext, editorConfiguration, modifierSet);

            // Fill Color
            description = renderer.find(Points.FILLCOLOR.getName());

            // Both defaults are the same opaque color, so line and area themes start with
            // identical styling unless the user edits it.
            fillColor = defaultFillColor;
            modifier = modifierSet.find(description.getName(), null);
            modifier.setDefaultValue(description, fillColor);

            // The fill editor uses the same modifier set and context as the outline editor.
            // modifierChanged tells the two apart only by modifier name.
            fillColorEditor = ParameterEditorFactory.createEditor(renderer
                    .find(Points.FILLCOLOR.getName()), editorContext, editorConfiguration,
                    modifierSet);

            pointButton = OrbitComponents
                    .createRadioButton(Settings
                            .getLanguage(
                                    "inventarisatie_suite.procedure.theme.new.step.data.point.radiobutton",
                                    "Point"));
            // actionPerformed and selectRadioButton both match these action command strings, so
            // they must stay identical in all three places.
            pointButton.setActionCommand("POINT");
            pointButton.addActionListener(this);
            areaButton = OrbitComponents
                    .createRadioButton(Settings
                            .getLanguage(
                                    "inventarisatie_suite.procedure.theme.new.step.data.area.radiobutton",
                                    "Area"));
            areaButton.setActionCommand("AREA");
            areaButton.addActionListener(this);
            lineButton = OrbitComponents
                    .createRadioButton(Settings
                            .getLanguage(
                                    "inventarisatie_suite.procedure.theme.new.step.data.line.radiobutton",
                                    "Line"));
            lineButton.setActionCommand("LINE");
            lineButton.addActionListener(this);

            // Ajout des boutons
            ButtonGroup group = new ButtonGroup();
            group.add(pointButton);
            group.add(areaButton);
            group.add(lineButton);
            spatialTypePanel = OrbitComponents
                    .createPanel(new TableLayout(3, 1));
            spatialTypePanel.add(pointButton);
            spatialTypePanel.add(lineButton);
            spatialTypePanel.add(areaButton);
            // setSelected does not fire an ActionEvent, so updateSymbolPanel is not called here.
            // The symbol row is instead filled directly further down with the field and button
            // that suit a point type.
            pointButton.setSelected(true);

            // Symbol panel
            symbolPicker = new SimpleSymbolPicker();
            // Picking a symbol calls symbolSelected, which puts the name without its library path
            // into symbolField.
            symbolPicker.addListener(this);

            // Chooser symbol
            // Library
            SymbolLibraryWrapper[] libraries = SymbolLibraryManager
                    .getLibraries();

            // Combo box library
            pickerLibraryComboBox = OrbitComponents.createComboBox();
            // This model belongs only to the picker window's combo. A second model with the same
            // names is built further down for the preset library combo, so the two selections stay
            // independent.
            libraryModel = buildLibraryModel(libraries);
            pickerLibraryComboBox.setModel(libraryModel);
            // The listener is attached before the initial selection below, so a selection other
            // than the model's current one goes through itemStateChanged. That handler stores
            // libraryName, loads the picker library and clears the symbol field. When the model
            // already holds it, it is applied directly below.
            pickerLibraryComboBox.addItemListener(this);

            // On cherche AIMDefault
            int idx = libraryModel
                    .getIndexOf(InventorySuiteClient.AIM_LIBRARY);
            if (idx >= 0) {
                // The model already selects its first library. Clearing it first makes the
                // selection below fire its event at index zero too.
                pickerLibraryComboBox.setSelectedIndex(-1);
                pickerLibraryComboBox.setSelectedIndex(idx);
            } else {
                pickerLibraryComboBox.setSelectedItem("DefaultSymbols");
            }
            // Two cases leave libraryName null. One is when the model is empty. The other is when
            // neither the AIM library nor "DefaultSymbols" exists, because setSelectedItem with an
            // absent item leaves the selection unchanged and fires no event. In the second case
            // the first library stays selected and is applied here.
            if (libraryName == null && pickerLibraryComboBox.getSelectedItem() != null) {
                libraryName = pickerLibraryComboBox.getSelectedItem().toString();
                symbolPicker.setLibrary(libraryName);
            }

            // Window symbol picker
            symbolWindow = OrbitComponents
                    .createFrame(OrbitNaming.getTextChooseSymbol());
            symbolWindow.setResizable(false);
            // The window has a fixed preferred size and cannot be resized. pack below computes the
            // real size that actionPerformed uses for centering.
            symbolWindow.setPreferredSize(new Dimension(305, 300));

            // Icone
            Image icon = Resources.getImage(Start.getFrameIcon());
            // The frame icon is optional, and the window keeps the default icon when the resource
            // does not resolve.
            if (icon != null) {
                symbolWindow.setIconImage(icon);
            }

            // On ajoute le bouton ok
            symbolWindowOkButton = OrbitComponents
                    .createButton(Settings
                            .getLanguage(
                                    "inventarisatie_suite.procedure.theme.new.step.data.choose.symbol.window.button",
                                    "OK"));
            // actionPerformed only hides the window on this button. The chosen symbol is already
            // in symbolField, because symbolSelected writes it on each pick.
            symbolWindowOkButton.addActionListener(this);
            symbolWindowOkButton
                    .setToolTipText(Settings
                            .getLanguage(
                                    "inventarisatie_suite.procedure.theme.new.step.data.choose.symbol.window.tooltip",
                                    "OK and close the window"));

            // JPanel de la fenetre
            JPanel chooserPanel = OrbitComponents
                    .createPanel(new BorderLayout());
            Component c = symbolPicker.getComponent();
            // The picker's component is used as a JPanel. Any other type throws a
            // ClassCastException, which the catch below logs.
            JPanel symbolPickerPanel = (JPanel) c;

            // Ajout des composants
            chooserPanel.add(pickerLibraryComboBox, BorderLayout.NORTH);
            chooserPanel.add(symbolPickerPanel, BorderLayout.CENTER);
            chooserPanel.add(symbolWindowOkButton, BorderLayout.SOUTH);
            symbolWindow.getContentPane().add(chooserPanel);
            // pack runs after all children are added so that getSize returns the final window size
            // when actionPerformed centers it.
            symbolWindow.pack();

            symbolButton = OrbitLookAndFeel.getSymbolSelectionButton();
            symbolButton.addActionListener(this);

            symbolPanel = OrbitComponents.createPanel(new TableLayout(2, 1));
            symbolPanel.add(symbolField);
            symbolPanel.add(symbolButton);

            // The default name is written after the picker library is applied, because the
            // library-change handler clears symbolField. Setting it earlier would lose it.
            symbolField.setText(defaultSymbolName);

            // Preset
            SymbolLibraryWrapper[] wrapperlibs = SymbolLibraryManager
                    .getLibraries();
            // This combo has no item listener. getSymbolLibrary reads its selection only when the
            // Symbols preset is active, and updateSymbolPanel shows it in place of the symbol
            // field.
            libraryComboBox = OrbitComponents.createComboBox(new String[] {});

            DefaultComboBoxModel model = buildLibraryModel(wrapperlibs);
            libraryComboBox.setModel(model);
            int iDef = model.getIndexOf(InventorySuiteClient.AIM_LIBRARY);
            if (iDef >= 0) {
                libraryComboBox.setSelectedIndex(iDef);
            } else {
                libraryComboBox.setSelectedItem("DefaultSymbols");
            }

            //
            // Fields
            contentPanel = OrbitComponents.createPanel(new TableLayout(2));

            // contentPanel stays empty until layoutFields fills it, which first happens through
            // updateRadioButtons at the end of the constructor.
            WizardStyle.component(text, contentPanel, 10);

            JPanel base = super.generateBasicComponent();
            WizardStyle.component(base, text,
                    VerticalLayout.place(5, true, true));

            super.setComponent(base);
        } catch (Exception ex) {
            Message.printError(DataStap.class.getSimpleName(), ex,
                    "Error while creating components");
        }
        // The preset model is set after the try block, and the first layout is triggered
        // explicitly below.
        presetComboBox.setModel(PresetConfiguration.getComboBoxModel(false,
                true));
        // This lays out the form and sets the radio states for the preset that is initially
        // selected.
        updateRadioButtons();
    }

    /**
     * Disables the last step button
     */
    public void activatedStep() {
        // Each time this step becomes active, the wizard's last-step button is disabled.
        wizard.setEnabledLastStep(false);
    }

    /**
     * Returns the name of this theme.
     */
    public String getNameTheme() {
        return themeNameField.getText();

    }

    /**
     * Set the CRS in the panel
     * 
     * @param crs
     *            CRS code
     */
    public void setCRS(String crs) {
        // The field is cleared first, so a null code or one that CRSFactory cannot resolve leaves
        // the field empty instead of showing the previous value.
        crsField.setText(null);
        if (crs == null) {
            return;
        }
        // First, try to parse CRS.
        //
        CRS crsObject;
        crsObject = CRSFactory.findCRS(crs);
        if (crsObject != null) {
            // Set CRS
            //
            if (crsObject.isCompound()) {
                // A compound CRS is shown as its encoded string code rather than the code that was
                // passed in.
                crsField.setText(CRS.encodeCRSCode(crsObject.getStringCode()));
            } else if (CRSFactory.isDynamicCRS(crsObject.getCode())) {
                // A dynamic CRS is always replaced by the fixed code "3395", whatever code was
                // passed in.
                crsField.setText("3395");
            } else {
                // Otherwise the caller's text is kept exactly as passed, not the code of the
                // parsed CRS object.
                crsField.setText(crs);
            }
        }
    }

    /**
     * Returns the name of this data set.
     */
    public String getNameDataset() {
        String name = themeNameField.getText();

        // The name is lowercased with the default locale and each space becomes an underscore, so
        // "My Theme" becomes "my_theme". Tabs and other whitespace are left as they are.
        name = name.toLowerCase();
        name = name.replaceAll(" ", "_");

        return name;
    }

    /**
     * Returns the username of this data set.
     */
    public String getDatasetUsername() {
        // Unlike getNameDataset and getNameTable, the raw field text is returned with its case and
        // spaces unchanged.
        return themeNameField.getText();
    }

    /**
     * Set name of theme in graphical component.
     */
    public void setTextInThemeTextField(String theme, boolean editable) {
        themeNameField.setText(theme);
        // Passing false locks the name, so the user cannot change a name that the wizard fixed.
        themeNameField.setEditable(editable);
    }

    /**
     * Change enabled value of radio buttons.
     */
    public void enabledRadioButtons(boolean point, boolean line, boolean area) {
        // Only the enabled state changes here. The current selection is kept even when its button
        // becomes disabled.
        pointButton.setEnabled(point);
        lineButton.setEnabled(line);
        areaButton.setEnabled(area);
    }

    /**
     * Select radio button.
     */
    public void selectRadioButton(String type) {
        // A null type selects point. An unrecognized string leaves the selection as it is, but the
        // symbol row is still rebuilt.
        if (type == null) {
            pointButton.setSelected(true);
        } else if (type.equals("POINT")) {
            pointButton.setSelected(true);
        } else if (type.equals("LINE")) {
            lineButton.setSelected(true);
        } else if (type.equals("AREA")) {
            areaButton.setSelected(true);
        }

        // The symbol row must be rebuilt explicitly because setSelected fires no ActionEvent that
        // would reach actionPerformed.
        updateSymbolPanel();
    }

    /**
     * Returns the name of this table.
     */
    public String getNameTable() {
        String name = themeNameField.getText();

        // This uses the same conversion as getNameDataset, so the table name and the data set name
        // always match.
        name = name.toLowerCase();
        name = name.replaceAll(" ", "_");

        return name;
    }

    /**
     * Build library.
     * 
     * @return Model
     */
    private static DefaultComboBoxModel buildLibraryModel(
            SymbolLibraryWrapper[] libraries) {
        // Cree le model
        DefaultComboBoxModel model = new DefaultComboBoxModel();
        // Ajoute
        for (int i = 0; i < libraries.length; i++) {
            // Names are added in the manager's order, and duplicates are kept. getIndexOf on this
            // model returns the first match.
            model.addElement(libraries[i].getName());
        }

        return model;
    }

    /**
     * Returns the selected FeatureDetector.
     */
    public FeatureDetector getSelectedFeatureDetector() {
        // A null result means the preset is not detector-based, which sends updateRadioButtons and
        // getDataType to their other branches.
        return PresetConfiguration.getSelectedFeatureDetector(presetComboBox);
    }

    /**
     * Returns true if the 'Standard' data set was selected, false otherwise.
     */
    public boolean isStandardDataSetSelected() {
        return PresetConfiguration.isStandardDataSetSelected(presetComboBox);
    }

    /**
     * Returns true if preset symbol was selected, false otherwise.
     */
    public boolean isSymbolsDataSetSelected() {
        return PresetConfiguration.isSymbolsDataSetSelected(presetComboBox);
    }

    /**
     * Returns true if preset Box was selected, false otherwise.
     */
    public boolean isBoxesDataSetSelected() {
        return PresetConfiguration.isBoxesDataSetSelected(presetComboBox);
    }

    /** Layout components. */
    private void layoutFields(boolean add) {
        // Vide le panel
        contentPanel.removeAll();
        // The removeAll call before this lets the method run on every preset change without
        // duplicating children. Labels and their panels are then added in a fixed alternating
        // order.
        contentPanel.add(nameLabel);
        contentPanel.add(namePanel);
        contentPanel.add(presetLabel);
        contentPanel.add(presetPanel);
        contentPanel.add(typeLabel);
        contentPanel.add(spatialTypePanel);
        contentPanel.add(crsLabel);
        contentPanel.add(crsPanel);
        contentPanel.add(symbolLabel);
        contentPanel.add(symbolPanel);

        // Mise a jour du dialogue
        contentPanel.revalidate();
        // Swing needs revalidate and repaint after the children of a displayed container change;
        // otherwise the old layout stays on screen.
        contentPanel.repaint();
    }

    /**
     * Updates the radio buttons.
     */
    private void updateRadioButtons() {
        FeatureDetector fd = getSelectedFeatureDetector();

        if (fd != null) {
            layoutFields(true);
            // Get spatial type (1 = point, 5 = line, 6 = area)
            int st = DetectorManager.getSpatialType(fd.getFeatureType(), 0);

            // The default of 0 that is passed in matches none of the three types, so an unknown
            // feature type leaves the current selection unchanged.
            if (st == 1) {
                pointButton.setSelected(true);
            } else if (st == 5) {
                lineButton.setSelected(true);
            } else if (st == 6) {
                areaButton.setSelected(true);
            }
            // All three buttons are disabled first, and only the types the detector allows are
            // enabled again. A null array leaves all three disabled.
            pointButton.setEnabled(false);
            areaButton.setEnabled(false);
            lineButton.setEnabled(false);

            // Possible spatial types

            Integer[] types = DetectorManager.getPossibleSpatialTypes(fd
                    .getFeatureType());
            if (types != null) {
                for (int i = 0; i < types.length; i++) {
                    int t = types[i].intValue();
                    if (t == 1) {
                        pointButton.setEnabled(true);
                    } else if (t == 5) {
                        lineButton.setEnabled(true);
                    } else if (t == 6) {
                        areaButton.setEnabled(true);
                    }
                }
            }
        } else if (isSymbolsDataSetSelected()) {
            // The Symbols preset always means point data, so point is forced and the user cannot
            // change the type.
            layoutFields(true);
            pointButton.setSelected(true);
            pointButton.setEnabled(false);
            areaButton.setEnabled(false);
            lineButton.setEnabled(false);
        } else if (isBoxesDataSetSelected()) {
            // The Boxes preset starts on area but keeps all three types available.
            layoutFields(true);
            areaButton.setSelected(true);
            pointButton.setEnabled(true);
            areaButton.setEnabled(true);
            lineButton.setEnabled(true);
        } else {
            // Any other preset enables all three types and keeps the current selection.
            layoutFields(true);
            pointButton.setEnabled(true);
            areaButton.setEnabled(true);
            lineButton.setEnabled(true);
        }

    }

    /**
     * Returns spatial dimension of this data set.
     */
    public int getSpatialType() {
        if (pointButton.isSelected()) {
            return 1;
        } else if (lineButton.isSelected()) {
            return 5;
        } else if (areaButton.isSelected()) {
            return 6;
        }
        return -1;
    }

    public String getType() {
        String type = null;
        // When no button is selected, the point description is used, so this method never returns
        // null from the branches shown.
        if (pointButton.isSelected()) {
            type = SpatialObjectUtil.describeType(1);
        } else if (lineButton.isSelected()) {
            type = SpatialObjectUtil.describeType(5);
        } else if (areaButton.isSelected()) {
            type = SpatialObjectUtil.describeType(6);
        } else {
            type = SpatialObjectUtil.describeType(1);
        }

        return type;
    }

    /**
     * Updates the symbol panel.
     */
    private void updateSymbolPanel() {
        // Je supprime le contenu du panel
        symbolPanel.removeAll();

        // The row holds two components in every non-empty case. When no type button is selected,
        // it stays empty.
        if (pointButton.isSelected()) {
            // With the Symbols preset, a whole library is chosen instead of a single symbol, so
            // the library combo replaces the field and button.
            if (isSymbolsDataSetSelected()) {
                symbolLabel
                        .setText(Settings
                                .getLanguage(
                                        "inventarisatie_suite.procedure.theme.new.step.data.library.label",
                                        "Library : "));

                symbolPanel.add(libraryComboBox);
            } else {
                symbolLabel.setText(Settings.getLanguage(
                        "inventarisatie_suite.procedure.theme.new.step.data.symbol.label",
                        "Symbol : "));

                symbolPanel.add(symbolField);
                symbolPanel.add(symbolButton);

            }

        } else if (lineButton.isSelected()) {
            symbolLabel
                    .setText(Settings
                            .getLanguage(
                                    "inventarisatie_suite.procedure.theme.new.step.data.outline.color.label",
                                    "Outline Color : "));

            // The empty label pads the row to two components, matching the field-and-button layout
            // of the point case.
            symbolPanel.add(outlineColorEditor.getEditorComponent());
            symbolPanel.add(OrbitComponents.createLabel());
        } else if (areaButton.isSelected()) {
            symbolLabel
                    .setText(Settings
                            .getLanguage(
                                    "inventarisatie_suite.procedure.theme.new.step.data.fill.color.label",
                                    "Fill Color : "));
            // The fill color editor uses the same padding as the outline case.
            symbolPanel.add(fillColorEditor.getEditorComponent());
            symbolPanel.add(OrbitComponents.createLabel());
        }

        // Mise a jour du dialogue
        symbolPanel.revalidate();
        symbolPanel.repaint();

    }

    /**
     * Returns the name of the symbol to use (point).
     */
    public String getSymbolName() {
        // This can return an empty string, because changing the picker library clears the field
        // until a symbol is picked.
        return symbolField.getText();
    }

    /**
     * Returns false if a point type is selected and a symbol name is given,
     * or if no point type is selected; true otherwise.
     */
    public boolean hasSymbolName() {
        // Example: with point selected and an empty field, execution reaches the length check and
        // returns true. With line selected, it returns false immediately.
        if (!pointButton.isSelected()) {
            return false;
        }

        String symbol = symbolField.getText();

        if (symbol == null) {
            return true;
        }

        if (symbol.length() == 0) {
            return true;
        }

        return false;
    }

    /**
     * Returns the name of the library to use (point).
     */
    public String getNameLibrary() {
        // libraryName is assigned when the picker combo's library is applied: its initial
        // selection or a later SELECTED event from that combo.
        return libraryName;
    }

    /**
     * Returns the name of the crs of this data set.
     */
    public String getCRSDataSet() {
        // This is empty whenever setCRS could not resolve the last code it was given.
        return crsField.getText();
    }

    /**
     * Return type of data set (change if create theme or create table and
     * theme).
     */
    public String getDataType() {
        // FeatureDetector
        FeatureDetector fd = getSelectedFeatureDetector();

        // A detector's feature type takes precedence. Next comes the box constant for the Boxes
        // preset, and every other preset gives null.
        if (fd != null) {
            return fd.getFeatureType();
        }
        if (isBoxesDataSetSelected()) {
            return DetectorManager.FEATURETYPE_BOX;
        }

        return null;

    }

    /**
     * Return Outline Color.
     */
    public String getOutlineColor() {
        // This reflects the latest edit from modifierChanged, or the default color when no edit
        // has happened.
        return Colors.toString(outlineColor);
    }

    /**
     * Return Fill Color.
     */
    public String getFillColor() {
        return Colors.toString(fillColor);
    }

    /**
     * Returns the symbol library to use (point).
     */
    public SymbolLibrary getSymbolLibrary() throws Exception {
        if (!isSymbolsDataSetSelected()) {
            return null;
        }

        // Nom de la bibliotheque
        String libraryName = (String) libraryComboBox.getSelectedItem();

        // Les differentes bibliotheques
        SymbolLibraryWrapper[] libraries = SymbolLibraryManager.getLibraries();

        // The local libraryName declared above hides the field of the same name, so this search
        // uses the preset library combo and not the picker window's library.
        SymbolLibraryWrapper library;

        // Recherche de la bibliotheque
        for (int i = 0; i < libraries.length; i++) {

            library = libraries[i];

            if (libraryName.equals(library.getName())) {
                return library.getLibrary();
            }
        }

        // This is reached when no loaded library has the selected name.
        return null;
    }

    /**
     * Action performed.
     */
    public void actionPerformed(ActionEvent evt) {
        // Each of the three radio commands only rebuilds the symbol row. The source checks below
        // handle the buttons and do not rely on action commands.
        if (evt.getActionCommand().equals("AREA")) {
            updateSymbolPanel();
        }
        if (evt.getActionCommand().equals("LINE")) {
            updateSymbolPanel();
        }
        if (evt.getActionCommand().equals("POINT")) {
            updateSymbolPanel();
        }

        // A second click while the window is active does nothing. Otherwise the window is placed
        // over the client container each time it opens.
        if (evt.getSource() == symbolButton) {
            if (symbolWindow.isActive()) {
                return;
            }

            // Location du dialogue parent
            Container parent = client.getContainer();

            // Example: with a parent 800 wide at x = 100 and a window 305 wide, ex = (800 - 305) /
            // 2 + 100 = 347, with integer division. A parent narrower than the window aligns the
            // window to the parent's left edge instead.
            Point location = parent.getLocationOnScreen();

            Dimension parentDim = parent.getSize();
            Dimension dim = symbolWindow.getSize();

            int ex;
            if (parentDim.width > dim.width) {
                ex = ((parentDim.width - dim.width) / 2) + location.x;
            } else {
                ex = location.x;
            }
            int ey;
            if (parentDim.height > dim.height) {
                ey = ((parentDim.height - dim.height) / 2) + location.y;
            } else {
                ey = location.y;
            }
            symbolWindow.setLocation(ex, ey);
            symbolWindow.setVisible(true);

        }

        if (evt.getSource() == symbolWindowOkButton) {
            // Hiding the window keeps its state, so the same library and picker come back the next
            // time it opens.
            symbolWindow.setVisible(false);
        }

        if (evt.getSource() == crsButton) {
            String crsCode = crsField.getText();
            // With an empty field, the view's CRS seeds the chooser instead, and the chooser only
            // opens when that CRS exists.
            if ((crsCode == null) || (crsCode.trim().length() == 0)) {
                // On recupere la crs du view
                //
                ViewDefinition vd = client.getClientManager().getViewport()
                        .getViewDefinition();
                String viewCRS = vd.getCRS();
                // With neither a field value nor a view CRS, only a warning is shown and the field
                // is left unchanged.
                if ((viewCRS == null) || (viewCRS.length() == 0)) {
                    // On affiche un avertissement
                    //
                    String title = Settings
                            .getLanguage(
                                    "inventarisatie_suite.procedure.theme.dialog.window.warning.title",
                                    "Warning");
                    String msg = Settings
                            .getLanguage(
                                    "inventarisatie_suite.procedure.theme.dialog.window.warning.no.view.crs",
                                    "Select in the view a CRS");
                    Component p = getComponent();
                    MessageDialog.showWarningDialog(p, msg, title);
                } else {
                    crsCode = CRSChooser.editCRS(client.getDesktop(), client
                            .getClientManager().getViewportComponent()
                            .getComponent(), viewCRS);
                    // setCRS normalizes whatever the chooser returns, and a null result clears the
                    // field.
                    setCRS(crsCode);
                }
            } else {
                crsCode = CRSChooser.editCRS(client.getDesktop(), client
                        .getClientManager().getViewportComponent()
                        .getComponent(), crsCode);
                setCRS(crsCode);
            }
        }

    }

    /**
     * For symbol picker.
     */
    public void symbolSelected(SimpleSymbolPicker source, Symbol symbol) {

        // On affiche que le nom du symbol sans sa librairie
        String ns = symbol.getName();

        // Only the last path segment is kept, so "lib/sub/star" becomes "star". A name without "/"
        // splits into one element and is kept whole.
        String[] list = ns.split("/");
        if (list.length == 1) {
            ns = list[0];
        } else {
            ns = list[list.length - 1];
        }
        // The trimmed name is logged before it is written into the field.
        Message.print(DataStap.class.getSimpleName(), "Name Symbol : " + ns);

        symbolField.setText(ns);
    }

    /**
     * For couleur des delemitations et des remplissages.
     */
    public void modifierChanged(I_ModifierSetEditor editor, String modifierName) {
        // Names that are not in the shared modifier set are ignored, so edits from other editors
        // on the same context cannot change the colors.
        Modifier modifier = modifierSet.find(modifierName, null);
        if (modifier == null) {
            return;
        }

        ParameterManager r = Points.ATTRIBUTES.getRenderer()
                .getParameterManager();
        // The description comes from the Points.ATTRIBUTES renderer, not from the PointRenderer
        // built in the constructor, and a missing parameter ends the update.
        ParameterDescription desc = r.get(modifier.getParameterName());
        if (desc == null) {
            return;
        }

        // The default value is cast to Color, which holds for the two color parameters this set
        // was given defaults for.
        Color color = (Color) modifier.getDefaultPValue(desc);
        Message.print(DataStap.class.getSimpleName(), "Parameter '"
                + modifierName + "' has color '" + color + "'");

        // Any modifier other than the outline color is treated as the fill color.
        if (modifierName.equals(Points.OUTLINECOLOR.getName())) {
            outlineColor = color;
        } else {
            fillColor = color;
        }
    }

    /**
     * For comboBox changement library for Picker symbol and for changement
     * preset data set.
     */
    public void itemStateChanged(ItemEvent evt) {
        // JComboBox fires DESELECTED for the old item and then SELECTED for the new one. Returning
        // early here handles each change only once.
        if (evt.getStateChange() == ItemEvent.DESELECTED) {
            return;
        }

        // combobox picker symbol select library
        if (evt.getSource() == pickerLibraryComboBox) {
            // Nom de la bibliotheque
            Object name = evt.getItem();
            if (name == null) {
                return;
            }
            // toString is applied to the selected item, because the handler uses library names as
            // strings.
            name = name.toString();
            if (name == null) {
                return;
            }
            // This is the value getNameLibrary returns. It changes only when the picker combo
            // selects a library.
            libraryName = (String) name;
            Message.print(DataStap.class.getSimpleName(), "Name Library : "
                    + libraryName);

            // Mise a jour de la bibliotheque de symbol
            symbolPicker.setLibrary(libraryName);

            // Par defaut c'est le premier symbol qui est selectionne, mais
            // nous, on ne veut aucun symbol selectionne.
            symbolField.setText("");
        } else if (evt.getSource() == presetComboBox) {
            // On met a jour la symbol panel
            updateRadioButtons();
            // The radio selections made in updateRadioButtons fire no ActionEvent, so the symbol
            // row is rebuilt here to match the new type.
            updateSymbolPanel();
        }
    }

}
