package com.torvibex.app.ext.inventory_suite.thema;

import com.torvibex.app.ext.inventory_suite.InventorySuiteClient;
import com.torvibex.app.ext.inventory_suite.client.ThemeEditWizard;
import com.torvibex.orbit.core.render.ParameterDescription;
import com.torvibex.orbit.core.render.ParameterManager;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.modifier.Modifier;
import com.torvibex.orbit.core.render.modifier.ModifierSet;
import com.torvibex.orbit.core.render.renderer.PathRenderer;
import com.torvibex.orbit.core.render.symbol.Symbol;
import com.torvibex.orbit.core.render.symbol.SymbolLibraryManager;
import com.torvibex.orbit.core.render.symbol.SymbolLibraryWrapper;
import com.torvibex.orbitx.uif.annotation.Points;
import com.torvibex.orbitx.uif.crschooser.CRSChooser;
import com.torvibex.orbitx.uif.legendeditor.editors.EditorConfiguration;
import com.torvibex.orbitx.uif.legendeditor.editors.EditorContext;
import com.torvibex.orbitx.uif.legendeditor.editors.I_ModifierSetEditor;
import com.torvibex.orbitx.uif.legendeditor.editors.I_ModifierSetEditorListener;
import com.torvibex.orbitx.uif.legendeditor.editors.parameter.ParameterEditorFactory;
import com.torvibex.orbitx.uif.symbolpicker.SimpleSymbolPicker;
import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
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
 * Wizardstap die de gegevens van het geselecteerde thema toont.
 */
public final class EditeerDataStap extends AbstractWizardStep implements I_ModifierSetEditorListener,SimpleSymbolPicker.Listener,
I_WizardStep,ActionListener,ItemListener {

    private InventorySuiteClient oClient;
    private ThemeEditWizard oWizard;
    private SelecteerThemaEditeerStap oPreviousStep;

    private JTextField oNameField;
    private String type;
    private JTextField oSymboolNameField;
    private JFrame oSymbolFrame;
    private JButton oSymbolButton;
    private JButton oOKButton;
    private JLabel oSymbolLabel;
    private JRadioButton oPointRadioButton;
    private JRadioButton oLineRadioButton;
    private JRadioButton oAreaRadioButton;
    private JPanel symbolPanel;
    private JComboBox oLibraryCombo;
    private SimpleSymbolPicker oSymbolPicker;
    private DefaultComboBoxModel oLibraryModel;
    private String oLibraryName;

    private I_ModifierSetEditor oOutlineColorEditor;
    private I_ModifierSetEditor  oFillColorEditor;
    private EditorContext oContext;
    private EditorConfiguration oConfiguration;
    private ModifierSet oModifierSet;
    private ParameterManager oParameterManager;
    private Color outlineColor;
    private Color fillColor;

    private JButton oCRSButton;
    private JTextField oCRSField;

    /**
     * This class allows you to edit a theme.
     * 
     * @param Client InventorySuiteClient       : Current connection
     * @param Wizard ThemeEditWizard     : Current wizard
     * @param sWizardPanelName   String       : Current wizard panel name
     * @param sWizardPanelLabel  String       : Current wizard panel label
     * @param oPreviousStep      SelecteerThemaEditeerStap : select the theme step
     */
    public EditeerDataStap(InventorySuiteClient Client, ThemeEditWizard Wizard,
			String sWizardPanelName, String sWizardPanelLabel,
			SelecteerThemaEditeerStap oPreviousStep) {

    	super(Wizard, sWizardPanelName, sWizardPanelLabel);
		oClient = Client;
		oWizard = Wizard;
		this.oPreviousStep = oPreviousStep;
		try { //configure the object further

		    // Powerpanel : make the panel
		    JPanel oPowerPanel = WizardStyle.stepPanel();
		    // Add infotext to NorthPanel
		    String sFileTypeDataSet = Settings.getLanguage(
					"inventarisatie_suite.procedure.theme.edit.step.data.text",
					"Here you can look to information of the selected theme. In the next step we can add attributes to this theme.");
		    WizardStyle.text(oPowerPanel, sFileTypeDataSet, 8);

		    // MiddleCenterPanel : add the fields to the panel
		    oNameField = OrbitComponents.createTextField(20);
		    oNameField
			    .setToolTipText(Settings
					    .getLanguage(
							    "inventarisatie_suite.procedure.theme.edit.step.data.name.tooltip",
							    "File in the name of a theme")); //$NON-NLS-1$ //$NON-NLS-2$
		    // The name is display only; it comes from the theme chosen in the previous step.
		    oNameField.setEnabled(false);
		    oSymboolNameField = OrbitLookAndFeel.getSymbolSelectionTextField();
		    // Define the labels
		    JLabel oNameLabel = OrbitComponents
			    .createLabel(Settings
					    .getLanguage(
							    "inventarisatie_suite.procedure.theme.edit.step.data.name.label",
							    "Name Theme : ")); //$NON-NLS-1$
		    JLabel oDatasetTypeLabel = OrbitComponents
			    .createLabel(Settings
					    .getLanguage(
							    "inventarisatie_suite.procedure.theme.edit.step.data.type.label",
							    "Spatial Type : ")); //$NON-NLS-1$
		    JLabel oCRSLabel = OrbitComponents.createLabel(Settings
				    .getLanguage(
						    "inventarisatie_suite.procedure.theme.edit.step.data.crs.label",
						    "CRS : ")); //$NON-NLS-1$
		    oSymbolLabel = OrbitComponents
			    .createLabel(Settings
					    .getLanguage(
							    "inventarisatie_suite.procedure.theme.edit.step.data.symbol.label",
							    "Symbol : ")); //$NON-NLS-1$

		    // Button CRS
		    oCRSButton = OrbitLookAndFeel.getCRSSelectionButton();
		    oCRSButton.addActionListener(this);
		    oCRSButton.setEnabled(false);
		    oCRSField = OrbitLookAndFeel.getCRSSelectionTextField(); // CRS
		    // field
		    ViewDefinition oViewDefinition = oClient.getClientManager()
				    .getViewport().getViewDefinition();
		    // Starts with the view's CRS; activatedStep replaces it with the CRS of the selected
		    // theme.
		    oCRSField.setText(oViewDefinition.getCRS());

		    // Add the renderer
			PathRenderer oPathRenderer = new PathRenderer();

			// Add the parameterManager
			oParameterManager = oPathRenderer.getParameterManager();

			// Add de editorContext
			oContext = new EditorContext(oClient.getClientManager()
					.getViewportComponent());
			// Edits in the color editors are reported back through modifierChanged.
			oContext.addListener(this);

			// Add the editorConfiguration
			oConfiguration = new EditorConfiguration(oPathRenderer, "", new HashMap<String, Object>(),
					MessageDialog.getDefaultFrame());

			oModifierSet = new ModifierSet();

			//region Add Outline and FillColor Editor
			ParameterDescription oFillParameterDescription = oParameterManager
					.find("Fill.Color");

			// Both color editors share one context, configuration and modifier set. That is why
			// modifierChanged and activatedStep look modifiers up by parameter name in
			// oModifierSet.
			oFillColorEditor = ParameterEditorFactory.createEditor(
					oFillParameterDescription, oContext, oConfiguration,
					oModifierSet);

			ParameterDescription oOutlineParameterDescription = oParameterManager
					.find("Outline.Color");

			oOutlineColorEditor = ParameterEditorFactory.createEditor(
					oOutlineParameterDescription, oContext, oConfiguration,
					oModifierSet);
			//endregion

		    JPanel oCRSDatasetPanel2 = OrbitComponents
			    .createPanel(new TableLayout(2));
		    oCRSDatasetPanel2.setOpaque(false);

		    oCRSDatasetPanel2.add(oNameLabel);
		    oCRSDatasetPanel2.add(oNameField);

		    // Radiobuttons : make a panel for the layout
		    JPanel oCRSDatasetPanel = OrbitComponents
			    .createPanel(new TableLayout(3, 1));

		    // Add the spatial type radiobuttons
		    oPointRadioButton = OrbitComponents
			    .createRadioButton(Settings
					    .getLanguage(
							    "inventarisatie_suite.procedure.theme.edit.step.data.point.radiobutton",
							    "Point")); //$NON-NLS-1$ 
		    oPointRadioButton.setEnabled(false);
		    oAreaRadioButton = OrbitComponents.createRadioButton(Settings
			    .getLanguage(
					    "inventarisatie_suite.procedure.theme.edit.step.data.area.radiobutton",
					    "Area")); //$NON-NLS-1$ 
		    oAreaRadioButton.setEnabled(false);
		    oLineRadioButton = OrbitComponents.createRadioButton(Settings
			    .getLanguage(
					    "inventarisatie_suite.procedure.theme.edit.step.data.line.radiobutton",
					    "Line")); //$NON-NLS-1$ 
		    oLineRadioButton.setEnabled(false);
		    // Add the radiobuttons to a group
		    ButtonGroup oTypeButtonGroup = new ButtonGroup();
		    oTypeButtonGroup.add(oPointRadioButton);
		    oTypeButtonGroup.add(oAreaRadioButton);
		    oTypeButtonGroup.add(oLineRadioButton);
		    oCRSDatasetPanel.add(oPointRadioButton);
		    oCRSDatasetPanel.add(oLineRadioButton);
		    oCRSDatasetPanel.add(oAreaRadioButton);
		    // Point is preselected to match the initial type POINT. Both stay until activatedStep
		    // reads the theme's type.
		    oPointRadioButton.setSelected(true);
		    // add the panel to the right and the top layout position
		    oCRSDatasetPanel2.add(oDatasetTypeLabel);
		    oCRSDatasetPanel2.add(oCRSDatasetPanel);

		    // Add CRS panel
		    oCRSDatasetPanel2.add(oCRSLabel);
		    oCRSDatasetPanel2.add(OrbitLookAndFeel.getCRSSelectionPanel(
				    oCRSField, oCRSButton));
		    type = "POINT";

		    // Symbol : add the panel to the right and the top layout
		    // position
		    this.oSymbolPicker = new SimpleSymbolPicker();
		    this.oSymbolPicker.addListener(this);

		    SymbolLibraryWrapper[] aoLibraries = SymbolLibraryManager
			    .getLibraries();

		    oLibraryCombo = OrbitComponents.createComboBox();
		    oLibraryModel = createLibraryModel(aoLibraries);
		    oLibraryCombo.setModel(oLibraryModel);
		    // The listener is added before the initial selection below, so selecting a starting
		    // library other than the model's current one fires itemStateChanged. That sets
		    // oLibraryName, loads the picker and clears the symbol field. When the model already
		    // holds it, it is applied directly below.
		    oLibraryCombo.addItemListener(this);

		    int nIndex = oLibraryModel
			    .getIndexOf(InventorySuiteClient.AIM_LIBRARY);
		    if (nIndex >= 0) {
			// The model already selects its first library. Clearing it first makes the
			// selection below fire its event at index zero too.
			oLibraryCombo.setSelectedIndex(-1);
			oLibraryCombo.setSelectedIndex(nIndex);
		    } else
			oLibraryCombo.setSelectedItem("DefaultSymbols"); //$NON-NLS-1$
		    if (oLibraryName == null && oLibraryCombo.getSelectedItem() != null) {
			oLibraryName = oLibraryCombo.getSelectedItem().toString();
			oSymbolPicker.setLibrary(oLibraryName);
		    }

		    oSymbolFrame = OrbitComponents.createFrame(OrbitNaming
			    .getTextChooseSymbol());
		    oSymbolFrame.setResizable(false);
		    oSymbolFrame.setPreferredSize(new java.awt.Dimension(305, 300));

		    java.awt.Image oImage = Resources.getImage(Start
			    .getFrameIcon()); // Get icon
		    if (oImage != null)
			oSymbolFrame.setIconImage(oImage); // Set icon

		    oOKButton = OrbitComponents
			    .createButton(Settings
					    .getLanguage(
							    "inventarisatie_suite.procedure.theme.edit.step.data.choose.symbol.window.button",
							    "OK")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		    oOKButton.addActionListener(this);
		    oOKButton
			    .setToolTipText(Settings
					    .getLanguage(
							    "inventarisatie_suite.procedure.theme.edit.step.data.choose.symbol.window.tooltip",
							    "OK and close the window")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		    JPanel oFormPanel = OrbitComponents.createPanel(new BorderLayout());
		    oFormPanel.setOpaque(false);
		    JPanel oPickerPanel = (JPanel) oSymbolPicker.getComponent(); // Form
		    // panel
		    oFormPanel.add(oLibraryCombo, BorderLayout.NORTH); // Add
		    // libraries
		    // to the
		    // content
		    oFormPanel.add(oPickerPanel, BorderLayout.CENTER); // Add form to
		    // the content
		    oFormPanel.add(oOKButton, BorderLayout.SOUTH); // //$NON-NLS-1$
		    // Close
		    // the
		    // window
		    oSymbolFrame.getContentPane().add(oFormPanel);
		    // Packing here fixes the frame size that actionPerformed uses for centering.
		    oSymbolFrame.pack();
		    oSymbolButton = OrbitLookAndFeel.getSymbolSelectionButton(); // Symbol
		    // button
		    oSymbolButton.addActionListener(this);
		    oSymbolButton.setEnabled(false);

		    // Add the panelName and the JPanel to CRSDatasetPanel2
		    oCRSDatasetPanel2.add(oSymbolLabel);
		    symbolPanel = OrbitComponents
			    .createPanel(new TableLayout(2, 1));
		    symbolPanel.setOpaque(false);
		    symbolPanel.add(oSymboolNameField);
		    symbolPanel.add(oSymbolButton);
		    oCRSDatasetPanel2.add(symbolPanel);
		    oSymboolNameField.setText(""); //$NON-NLS-1$
		    // Add the SouthTab to the Powerpanel
		    WizardStyle.component(oPowerPanel, oCRSDatasetPanel2, 10);

		    // Get the basic layout that is common to all panel steps
		    JPanel oComponent = super.generateBasicComponent();

		    // Add the powerpanel to the basic layout
		    WizardStyle.component(oComponent, oPowerPanel,
				    VerticalLayout.place(5, true, true));

		    super.setComponent(oComponent);
		} catch (Exception ex) {
		    // Whatever fails, setComponent is not reached and the step has no content. Fields
		    // created after the failing call stay null.
		    Message.printError(this.getClass().getSimpleName(), ex,
				    "Error while creating components"); //$NON-NLS-1$
		}
    }

    /**
     * Called when this step becomes active: shows the name, type and CRS of
     * the theme selected in the previous step together with its symbol or
     * color. Without a theme name or with an unknown type a warning is shown
     * and the wizard goes back to the previous step.
     */
    @Override
    public final void activatedStep() {
    	String sTheme = oPreviousStep.getTheme();

		if (sTheme == null || sTheme.length() == 0) {
		    // Change the last and finish button for a warning message
		    oWizard.setEnabledLastStep(false);
		    // The wizard first moves back to the previous step and only then shows the warning.
		    oWizard.previousComponent();

		    // Add a warning message
		    String sTitle = Settings
			    .getLanguage(
					    "inventarisatie_suite.procedure.theme.dialog.window.warning.title",
					    "Warning"); //$NON-NLS-1$  //$NON-NLS-2$ 
		    String sMessage = Settings
			    .getLanguage(
					    "inventarisatie_suite.procedure.theme.dialog.window.warning.no.theme",
					    "There is no name for the theme!"); //$NON-NLS-1$ //$NON-NLS-2$
		    MessageDialog.showWarningDialog(getComponent(), sMessage, sTitle);

		} else {
		    // Set the theme name
		    this.oNameField.setText(sTheme);

		    // type is stored before it is checked, so after an invalid activation getType returns
		    // the rejected value or null.
		    type = oPreviousStep.getType();
		    // Only the exact upper-case strings POINT, LINE and AREA pass. Null or any other value
		    // goes to the warning branch at the end.
		    if (!(type == null || !(type.equals("POINT")
					    || type.equals("LINE") || type
					    .equals("AREA")))) {

		    	// Points get the symbol field, lines and areas a color editor
		    	symbolPanel.removeAll();
		    	if (type.equals("POINT")) {
					oPointRadioButton.setSelected(true);
					oSymbolLabel.setText(Settings
					.getLanguage(
							"inventarisatie_suite.procedure.theme.edit.step.data.symbol.label",
							"Symbol : ")); //$NON-NLS-1$
					symbolPanel.add(oSymboolNameField);
					symbolPanel.add(oSymbolButton);
				}

				if (type.equals("LINE")) {
					oLineRadioButton.setSelected(true);
					oSymbolLabel.setText(Settings
							.getLanguage(
									"inventarisatie_suite.procedure.theme.edit.step.data.outline.color.label",
									"Outline Color : ")); //$NON-NLS-1$
					symbolPanel.add(oOutlineColorEditor.getEditorComponent());
					// An empty label fills the second cell of the two-cell TableLayout, taking the
					// place that the symbol button has for points.
					symbolPanel.add(OrbitComponents.createLabel());
				}

					if (type.equals("AREA")) {
						oAreaRadioButton.setSelected(true);
						oSymbolLabel.setText(Settings
								.getLanguage(
										"inventarisatie_suite.procedure.theme.edit.step.data.fill.color.label",
										"Fill Color : ")); //$NON-NLS-1$
						symbolPanel.add(oFillColorEditor.getEditorComponent());
						symbolPanel.add(OrbitComponents.createLabel());
					}

		    	// The panel's children changed after it was shown, so the layout has to be
		    	// recomputed.
		    	symbolPanel.revalidate();


		    	// Activate the Symbol field info
		    	String sCRS = oPreviousStep.getCRS();
		    	oCRSField.setText(sCRS);
		    	if (type.equals("POINT")) {
		    		//point van thema selecteren
		    		Object oSymbolSetting = oPreviousStep.getDefaultParameterValue("Symbol.Name");
		    		Message.print("EditeerDataStap","- Symbol Name : " + oSymbolSetting); //$NON-NLS-1$
		    		if (oSymbolSetting == null) {

		    			oSymboolNameField.setText(""); //$NON-NLS-1$
		    		} else {
		    			oSymboolNameField.setText(oSymbolSetting + ""); //$NON-NLS-1$
		    		}
		    		oSymbolSetting = oPreviousStep.getDefaultParameterValue("Symbol.Library");
		    		Message.print("EditeerDataStap","- Symbol Library : " + oSymbolSetting); //$NON-NLS-1$
		    		if (oSymbolSetting == null) {
		    			// The library name follows the theme's setting here without changing the
		    			// combo selection. A later combo change overwrites it again.
		    			oLibraryName = ""; //$NON-NLS-1$
		    		} else {
		    			oLibraryName = oSymbolSetting + ""; //$NON-NLS-1$
		    		}
		    	} else
		    	if (type.equals("LINE")) {
		    		//line van thema selecteren
		    		String oSymbolSettingName = "Outline.Color";
					Object oSymbolSetting = oPreviousStep
							.getDefaultParameterValue(oSymbolSettingName);
					Message.print("EditeerDataStap", "- Outline Color : " + oSymbolSetting); //$NON-NLS-1$
					if (oSymbolSetting == null) {
						//do nothing
					} else {

						// save color selected
						outlineColor = (Color) oSymbolSetting;

						// Get the modifier that changes parameter named oSymbolSettingName for predicate null
						Modifier oModifier = oModifierSet.find(oSymbolSettingName, null);
						if (oModifier == null) {
							return;
						}

						// Get the description of the parameter that the modifier changes
						ParameterDescription oModifierParameterDescription = oParameterManager
								.get(oModifier.getParameterName());
						if (oModifierParameterDescription == null) {
							return;
						}

						// Add this new color to the Jcomponent
						oModifier.setDefaultValue(oModifierParameterDescription, outlineColor);
						// The set is handed to the editor again so that it shows the color just
						// written into the modifier.
						oOutlineColorEditor.setModifierSet(oModifierSet);
					}
				} else
		    	if (type.equals("AREA")) {
		    		//area van thema selecteren
		    		String oSymbolSettingName = "Fill.Color";
					Object oSymbolSetting = oPreviousStep.getDefaultParameterValue(oSymbolSettingName);
					Message.print("EditeerDataStap", "- Fill Color : " + oSymbolSetting); //$NON-NLS-1$
					if (oSymbolSetting == null) {
						//do nothing
					} else {
						//save color selected
						fillColor = (Color) oSymbolSetting;

						// Returning here also skips the setEnabledLastStep(true) at the end of
						// this method, as in the LINE branch.
						Modifier oModifier = oModifierSet.find(oSymbolSettingName, null);
						if (oModifier == null) {
							return;
						}

						// Get the description of the parameter that the modifier changes
						ParameterDescription oModifierParameterDescription = oParameterManager
								.get(oModifier.getParameterName());
						if (oModifierParameterDescription == null) {
							return;
						}

						// Add this new color to the Jcomponent
						oModifier.setDefaultValue(oModifierParameterDescription, fillColor);
						oFillColorEditor.setModifierSet(oModifierSet);
					}

				}

				// Reached only for a valid type when no early return was taken in the LINE or AREA
				// branches.
				oWizard.setEnabledLastStep(true);
		    } else {
	// Change the last and finish button for a warning message
	oWizard.setEnabledLastStep(false);
	oWizard.previousComponent();

	// Add a warning message
	String sTitle = Settings
		.getLanguage(
				"inventarisatie_suite.procedure.theme.dialog.window.warning.title",
				"Warning"); //$NON-NLS-1$  //$NON-NLS-2$ 
	String sMessage = Settings
		.getLanguage(
				"inventarisatie_suite.procedure.theme.dialog.window.warning.no.correct.type",
				"There is no correct dataset-type (correct dataset-type are point, line or area)!"); //$NON-NLS-1$ //$NON-NLS-2$
	MessageDialog.showWarningDialog(getComponent(), sMessage, sTitle);
		    }
		}
    }

    /**
     * Create a model with all the libraries.
     * 
     * @param aoLibraries
     *                SymbolLibraryWrapper[] array with libraries
     * @return DefaultComboBoxModel : comboboxModel with libraries
     */
    private static DefaultComboBoxModel createLibraryModel(
	    SymbolLibraryWrapper[] aoLibraries) {
		DefaultComboBoxModel oModel = new DefaultComboBoxModel();
		for (int i = 0; i < aoLibraries.length; i++) {
		    // The model holds library names, not the wrappers; the picker and the name lookup
		    // above both work with these strings.
		    oModel.addElement(aoLibraries[i].getName());
		}
		return oModel;
    }

    /**
     * Returns the type.
     * 
     * @return the type
     */
    public final String getType() {
    	// POINT until the first activation, then the value the previous step returned.
    	return type;
    }

    /**
     * Returns the symbol name
     * 
     * @return String with name
     */
    public final String getSymbolName() {
    	return oSymboolNameField.getText();
    }

    /**
     * @return true if point is selected and no symbol name is filled in else
     *         false
     */
    public final boolean hasSymbolName() {

		// Line and area themes always give false, whatever the field holds. The result is true
		// only for a point theme with an empty name.
		if (!oPointRadioButton.isSelected()) {
		    return false;
		}
		String sSymbolName = oSymboolNameField.getText();
		if (sSymbolName == null || sSymbolName.length() == 0) {
		    return true;
		} else {
		    return false;
		}
    }

    /**
     * Returns the name of the library.
     * 
     * @return String with name of the library
     */
    public final String getNameLibrary() {
    	// Holds the value from the most recent source, either the theme's Symbol.Library setting
    	// or the combo selection.
    	return oLibraryName;
    }

    /**
     * Geef CRS
     * 
     * @return String with the CRS
     */
    public final String getCRSDataSet() {
    	return oCRSField.getText();
    }

	public final Color getOutlineColor() {
		// Null until a theme color or a color edit has been received.
		return outlineColor;
	}

	public final Color getFillColor() {
		return fillColor;
	}

    /**
     * The method that executes the click events controls.
     * 
     * @param oEvent
     *                ActionEvent
     */
    @Override
    public final void actionPerformed(ActionEvent oEvent) {

		if (oEvent.getSource() == oSymbolButton) {
		    // When the frame is already the active window, the click does nothing.
		    if (oSymbolFrame.isActive()) {
		    } else {
		    	Container oContainer = oClient.getContainer();
		    	// getLocationOnScreen throws IllegalComponentStateException when the container is
		    	// not showing on screen.
		    	Point oPoint = oContainer.getLocationOnScreen();
		    	Dimension oInventarisatieSuiteClientSize = oContainer.getSize();
		    	Dimension oSymbolFrameSize = oSymbolFrame.getSize();
		    	int nX = oPoint.x;
		    	int nY = oPoint.y;
		    	// Centers the frame on the client container when the container is larger. Example:
		    	// a container at (100, 50) sized 1000 x 800 with a 305 x 300 frame gives nX = 100
		    	// + 347 = 447 and nY = 50 + 250 = 300. In a dimension where the frame is not
		    	// smaller, it aligns with the container's edge.
		    	if (oInventarisatieSuiteClientSize.width > oSymbolFrameSize.width)
		    		nX += (oInventarisatieSuiteClientSize.width - oSymbolFrameSize.width) / 2;
		    	if (oInventarisatieSuiteClientSize.height > oSymbolFrameSize.height)
		    		nY += (oInventarisatieSuiteClientSize.height - oSymbolFrameSize.height) / 2;

		    	oSymbolFrame.setLocation(nX, nY);
		    	oSymbolFrame.setVisible(true);
		    }
		}
		 // Only hides the frame; the chosen name was already written by symbolSelected.
		 if (oEvent.getSource() == oOKButton) {

				oSymbolFrame.setVisible(false);
			}

		if (oEvent.getSource() == oCRSButton) {
		    String szSelectedCRS = oCRSField.getText();
		    // With an empty field, the view's CRS is the starting value for the chooser. If the
		    // view has none either, a warning is shown and the chooser is not opened.
		    if (szSelectedCRS == null || szSelectedCRS.length() == 0) {
				ViewDefinition oViewDef = oClient.getClientManager()
					.getViewport().getViewDefinition();
				String szViewCRS = oViewDef.getCRS();
				if (szViewCRS == null || szViewCRS.length() == 0) {
				    // Add a warning message
				    String sTitle = Settings
					    .getLanguage(
							    "inventarisatie_suite.procedure.theme.dialog.window.warning.title",
							    "Warning"); //$NON-NLS-1$  //$NON-NLS-2$ 
				    String sMessage = Settings
					    .getLanguage(
							    "inventarisatie_suite.procedure.theme.dialog.window.warning.no.view.crs",
							    "Select in the view a CRS"); //$NON-NLS-1$ //$NON-NLS-2$
				    MessageDialog.showWarningDialog(getComponent(), sMessage,
						    sTitle);
				    return;
				}
				szSelectedCRS = CRSChooser.editCRS(oClient.getDesktop(),
					oClient.getClientManager().getViewportComponent()
						.getComponent(), szViewCRS);
				oCRSField.setText(szSelectedCRS);
		    } else {
				szSelectedCRS = CRSChooser.editCRS(oClient.getDesktop(),
					oClient.getClientManager().getViewportComponent()
						.getComponent(), szSelectedCRS);
				oCRSField.setText(szSelectedCRS);
		    }
		}
    }

    /**
     * The method called when a symbol has been selected.
     * 
     * @param oPicker
     *                SimpleSymbolPicker
     * @param oSymbol
     *                Symbol
     */
    @Override
    public final void symbolSelected(SimpleSymbolPicker oPicker, Symbol oSymbol) {

    	String sSymbolName = oSymbol.getName();
		// Keeps only the part after the last slash. Example: "Markers/Circle" gives "Circle", and
		// a name without a slash is kept whole. String.split drops trailing empty parts, so "a/b/"
		// gives "b".
		String[] asSymbolParts = sSymbolName.split("/"); //$NON-NLS-1$

		String sName = ""; //$NON-NLS-1$
		if (asSymbolParts.length == 1) {
	    	sName = asSymbolParts[0];
		} else {
		    sName = asSymbolParts[asSymbolParts.length - 1];
		}
		Message.print("EditeerDataStap",
			"Name Symbol : " + sName); //$NON-NLS-1$  
		oSymboolNameField.setText(sName);
    }

    /////////////// oModifierSetEditor ///////////////
	@Override
	public final void modifierChanged(I_ModifierSetEditor source,
			String parameterName) {

		// Get the modifier that changes parameter stored in parameterName for predicate null
		Modifier oModifier = oModifierSet.find(parameterName, null);
		if (oModifier == null) {
			return;
		}

		// Get the description of the parameter that the modifier changes
		ParameterDescription oModifierParameterDescription = oParameterManager
				.get(oModifier.getParameterName());
		if (oModifierParameterDescription == null) {
			return;
		}

		// Assumes the modifier's default value is a Color; anything else throws
		// ClassCastException.
		Color oModifierParameterDescriptionColor = (Color) oModifier
				.getDefaultPValue(oModifierParameterDescription);
		Message.print("EditeerDataStap", "Parameter '" + parameterName
				+ "' has color '" + oModifierParameterDescriptionColor + "'");

		// Every parameter other than Points.OUTLINECOLOR's name is stored as the fill color.
		if (parameterName.equals(Points.OUTLINECOLOR.getName())) {
			outlineColor = oModifierParameterDescriptionColor;
		} else {
			fillColor = oModifierParameterDescriptionColor;
		}

	}
	/////////////// oModifierSetEditor ///////////////

    /////////////// oItemListener ///////////////
    @Override
    public final void itemStateChanged(ItemEvent oEvent) {
    	// A selection change fires a DESELECTED event for the old item and a SELECTED event for
    	// the new one; only the latter is handled, so the library is applied once.
    	if (oEvent.getStateChange() == ItemEvent.DESELECTED) {
    		return;
    	}
		if (oEvent.getSource() == oLibraryCombo) {
			Object oSelectedItem = oEvent.getItem();
			if (oSelectedItem == null) {
				return;
			}
			String sSelectedItem = oSelectedItem.toString();
			// Guards against a toString that returns null; such an item leaves the library
			// unchanged.
			if (sSelectedItem == null) {
				return;
			}
			oLibraryName = sSelectedItem;
			Message.print("EditeerDataStap",
					"Name Library : " + oLibraryName); //$NON-NLS-1$  
			oSymbolPicker.setLibrary(oLibraryName);
			// A symbol name picked earlier belongs to the previous library, so it is cleared.
			oSymboolNameField.setText("");
		}
    }
    /////////////// oItemListener ///////////////
}
