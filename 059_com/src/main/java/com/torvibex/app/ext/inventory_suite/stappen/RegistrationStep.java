/*
 * Lets the user pick an inventory theme and then turns each finished measurement in the viewers
 * into creating or updating an inventory item of that theme. A theme chosen in the combo box
 * reaches itemStateChanged, which calls selectTheme to derive spatialType and boxMode, and then
 * updateMeasureButtons to show the matching measure buttons. A numeric button command starts a
 * measurement, and the MeasureManager callbacks route the result through registerPoint,
 * registerLine or registerArea, which create an item when the client has no object id and update
 * it otherwise. Callbacks only arrive between startRegistration and stopRegistration, and all of
 * them are skipped while the measure attribute check box is ticked.
 */
package com.torvibex.app.ext.inventory_suite.stappen;

import com.torvibex.app.ext.inventory_suite.InventorySuiteClient;
import com.torvibex.app.ext.inventory_suite.client.I_InventoryItemWizard;
import com.torvibex.app.ext.inventory_suite.model.ThemeComboBox;
import com.torvibex.app.ext.panorama.PanoramaExtensionUtils;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureControlPanel;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureListener;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureManager;
import com.torvibex.orbitx.uif.viewer.measure2.ViewerMeasurement;
import com.torvibex.orbitx.uif.viewer.measure2.model.MeasureObject;
import com.torvibex.orbitx.uif.viewport.KeyboardManager;
import com.torvibex.tool.Components;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.wizard2.AbstractWizardStep;
import com.torvibex.tool.wizard2.WizardStyle;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.LinkedHashMap;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Acts as its own listener for four sources: MeasureManager callbacks, the tool actions, the check
 * box's action events and the theme combo box's item events.
 */
public final class RegistrationStep extends AbstractWizardStep
		implements MeasureListener, ToolAction.Listener, ActionListener, ItemListener {

	/**
	 * Holds the theme data, measure manager and current object id that every registration path
	 * reads and writes.
	 */
	private InventorySuiteClient client; 
	private I_InventoryItemWizard wizard;
	
	private JComboBox themeComboBox;
	private DefaultComboBoxModel themeComboModel;
	private JLabel typeLabel;
	/**
	 * Keeps the bare label prefix so selectTheme can rebuild the label text from it on each theme
	 * change.
	 */
	private String typeLabelText;
	/**
	 * Set by startMeasure and cleared by stopMeasure, so stopMeasure only talks to the measure
	 * manager when a measurement is running.
	 */
	private boolean measuring;

	private ToolAction clearObjectAction;
	private ToolAction verifyAction;
	private ToolAction measureAttributeAction;
	private JCheckBox measureAttributeCheckBox;
	private JPanel measureButtonPanel;
	private JPanel pointButtonPanel;
	private JPanel lineButtonPanel;
	private JPanel areaButtonPanel;
	private JPanel boxButtonPanel;
	/**
	 * Null until the constructor's first selectTheme call, and InventorySuiteClient.CHOOSE_THEME
	 * while no real theme is chosen.
	 */
	private String selectedTheme;
	
	/**
	 * Non-null only after a successful registration; it drives the enabled state of the clear,
	 * next object and measure attribute controls.
	 */
	private InventoryObject inventoryObject;
	/**
	 * Spatial type of the selected theme's dataset, using the same codes as the measure buttons,
	 * and 0 for the placeholder theme.
	 */
	private int spatialType;
	/**
	 * True when the client reports box datasets for the theme; it overrides spatialType when
	 * choosing buttons, the type label and the measuredObject path.
	 */
	private boolean boxMode;
	/**
	 * Last numeric measure command, which the clear action and resetNextObject replay; it stays at
	 * 0 until a measure button is used.
	 */
	private int lastMeasureType;

	/**
	 * New instance of the registration step for the inventory.
	 * @param client InventorySuiteClient
	 * @param wizard WizardModel
	 * @param title Title of the wizard step
	 * @param description Description of the wizard step
	 */
	public RegistrationStep(InventorySuiteClient client, I_InventoryItemWizard wizard, String title, String description) {
		super(wizard, title, description);
		this.client = client;
		this.wizard = wizard;

		// Each action gets this step as its listener, so actionPerformed(ToolAction) tells them
		// apart by object identity.
		clearObjectAction = ToolActionFactory.create("", "inventarisatie_suite.fast.inventory.step.registration.clear.object.button", "Clear Object", "", this);
		verifyAction = ToolActionFactory.create("", "inventarisatie_suite.fast.inventory.step.registration.verify.button", "Verify Items", "", this);
		measureAttributeAction = ToolActionFactory.create("", "inventory_suite.action.measure_attribute", "Measure Attribute", "", this);

		JPanel panel_basic = WizardStyle.stepPanel();

		themeComboModel = new DefaultComboBoxModel();
		// Only the combo box component is taken from ThemeComboBox; its model is replaced by an
		// empty one that fillThemesComboModel fills later.
		themeComboBox = new ThemeComboBox(client).getComboBox();
		themeComboBox.setModel(themeComboModel);
		themeComboBox.addItemListener(this);
		WizardStyle.components(panel_basic, new JComponent[]{themeComboBox}, 5);

		// Settings.getLanguage is given the translation key and the English fallback text.
		typeLabelText = Settings.getLanguage("inventarisatie_suite.fast.inventory.step.registration.type.spatial.label", "Type spatial dataset : ");
		typeLabel = OrbitComponents.createLabel("");
		measureAttributeCheckBox = OrbitComponents.createCheckBox(Settings.getLanguage("inventory_suite.action.measure_attribute.name", "Measure Attribute"));
		measureAttributeCheckBox.addActionListener(this);
		JPanel panel_spatialtype = OrbitComponents.createPanel(new HorizontalLayout());
		panel_spatialtype.add(typeLabel, HorizontalLayout.place(0));
		WizardStyle.components(panel_basic, new JComponent[]{panel_spatialtype}, 2);

		KeyboardManager keyboardManager = client.getKeyboardManager();
		// The four button panels are built once here and swapped in and out of measureButtonPanel,
		// instead of being rebuilt on each theme change.
		MeasureManager measureManager = client.getMeasureManager();
		// measure types: 1 = point, 5 = line, 6 = area, 7 = box
		pointButtonPanel = measureManager.getPanelWithMeasureButtons(1, this,
				keyboardManager, null);
		// Measure type 5 gives the line buttons, type 6 the area buttons and type 7 the box
		// buttons; each button's action command comes back to actionPerformed(ActionEvent).
		lineButtonPanel = measureManager.getPanelWithMeasureButtons(5, this,
				keyboardManager, null);
		areaButtonPanel = measureManager.getPanelWithMeasureButtons(6, this,
				keyboardManager, null);
		boxButtonPanel = measureManager.getPanelWithMeasureButtons(7, this,
				keyboardManager, null);
		// Empty container whose content updateMeasureButtons replaces.
		measureButtonPanel = OrbitComponents.createPanel(new HorizontalLayout());
		WizardStyle.components(panel_basic, new JComponent[]{measureButtonPanel},10);

		measuring = false;

		// The next object action belongs to the wizard, but this step switches its enabled state
		// in updateEnabledStates.
		JButton nextObjectButton = this.wizard.getNextObjectAction().createButton();
        JButton clearObjectButton = clearObjectAction.createButton();
        JButton verifyButton = verifyAction.createButton();

		JPanel panelButtons = OrbitComponents.createPanel(new HorizontalLayout());
		panelButtons.add(nextObjectButton, HorizontalLayout.place(0));
		panelButtons.add(clearObjectButton, HorizontalLayout.place(5));
		panelButtons.add(verifyButton, HorizontalLayout.place(5));
		WizardStyle.components(panel_basic, new JComponent[]{panelButtons}, 5);
		WizardStyle.components(panel_basic, new JComponent[]{measureAttributeCheckBox}, 5);

		JPanel preferencesPanel = MeasureControlPanel.getPanelMeasurePreferences(client.getDesktop());
		WizardStyle.components(panel_basic, new JComponent[]{preferencesPanel}, 5);

		JPanel panel_g = generateBasicComponent();
		WizardStyle.component(panel_g, panel_basic);
		setComponent(panel_g);
		
		// Because selectedTheme is still null, this passes selectTheme's early-return check and
		// sets the placeholder theme and label.
		selectTheme(InventorySuiteClient.CHOOSE_THEME);
		updateEnabledStates();
	}

	/**
	 * All the themes are loaded into a combo box model.
	 */
	public final void fillThemesComboModel() {
		// The placeholder is added first so it sits at index 0, which reset(true) and
		// setComboBoxWithThemes depend on; the client's descriptions follow in their order.
		themeComboModel.removeAllElements();
		themeComboModel.addElement(InventorySuiteClient.CHOOSE_THEME);
		for (String desc : client.getDescriptions()) {
			themeComboModel.addElement(desc);
		}
	}

	/**
	 * Update the measure buttons according to the type 
	 * of spatial object to be measured and 
	 * the session that is currently active.
	 */
	private void updateMeasureButtons() {
		// Branch order matters: the placeholder theme comes first, then box mode wins over
		// spatialType, and a spatial type other than 1, 5 or 6 leaves the panel empty.
		measureButtonPanel.removeAll();
		if (selectedTheme != null && selectedTheme.equals(InventorySuiteClient.CHOOSE_THEME)) {
			// An empty 25-pixel-high panel keeps the row's height while no theme is chosen.
			JPanel panel = OrbitComponents.createPanel(new HorizontalLayout());
			Components.setPreferredHeight(panel, 25);
			measureButtonPanel.add(panel, HorizontalLayout.place(0));
		} else if (boxMode) {
			measureButtonPanel.add(boxButtonPanel, HorizontalLayout.place(0));
		} else if (spatialType == 1) {
			measureButtonPanel.add(pointButtonPanel, HorizontalLayout.place(0));
		} else if (spatialType == 5) {
			measureButtonPanel.add(lineButtonPanel, HorizontalLayout.place(0));
		} else if (spatialType == 6) {
			measureButtonPanel.add(areaButtonPanel, HorizontalLayout.place(0));
		}
		// Swing needs revalidate and repaint after removeAll and add on a container that is
		// already shown, or the old buttons stay visible.
		measureButtonPanel.revalidate();
		measureButtonPanel.repaint();
	}

	/**
	 * Select the description of the given theme in the combo box, if present.
	 * @param theme Current theme
	 */
	public final void setComboBoxWithThemes(final String theme) {
		// The theme is mapped to its description because the combo model holds descriptions, not
		// themes.
		String description = client.getDescriptionByTheme(theme);
		int index = themeComboModel.getIndexOf(description);
		// DefaultComboBoxModel.getIndexOf returns -1 for a missing description, so index > 0 skips
		// both a missing entry and the placeholder at 0; a hit changes the selection and goes
		// through itemStateChanged.
		if(index > 0)
		{themeComboBox.setSelectedIndex(index);}
	}
	
	/**
	 * Set the inventory theme by the combo model.
	 * @param theme Theme of the inventory sessions
	 */
	public final void setInventoryTheme(String theme) {
		// A null theme is ignored, because setComboBoxWithThemes would otherwise look up a
		// description for null.
		if (theme == null) {
			return;
		}
		Message.print(getClass().getSimpleName(), "Registration items from theme '"+theme+"'");
		setComboBoxWithThemes(theme);
	}
	
	/**
	 * Change the measure button when a new session is selected.
	 * @param theme Theme selected
	 */
	private void selectTheme(final String theme) {
		// Choosing the current theme again returns at once, so the selected object and the running
		// measurement are kept; theme must not be null here.
		if (theme.equals(selectedTheme)) {
			return;
		}		
		// The combo box is left as it is, since resetting it here would fire another item event
		// while a theme is being chosen.
		reset(false);
		if (theme.equals(InventorySuiteClient.CHOOSE_THEME)) {
			selectedTheme = InventorySuiteClient.CHOOSE_THEME;
			typeLabel.setText(typeLabelText);
			updateEnabledStates();
			// Spatial type 0 matches no button panel, and boxMode is cleared so
			// updateMeasureButtons shows only the placeholder spacer.
			spatialType = 0;
			boxMode = false;
		} else {
			selectedTheme = theme;
			String dataSetName = client.getDataSetNameByTheme(theme);
			// The spatial type is read for the theme's dataset name, and box mode is checked on
			// the same dataset.
			spatialType = client.getSpatialObjectTypeByDataSetName(dataSetName);
			boxMode = client.checkBoxes(dataSetName);
			String type_text = null;
			// Box mode is checked first, so a box dataset is labelled Box whatever its spatial
			// type; for example, spatialType 5 without boxes gives the text prefix plus Line.
			if (boxMode) {
				type_text = "Box";
			} else if (spatialType == 1) {
				type_text = "Point";
			} else if (spatialType == 5) {
				type_text = "Line";
			} else if (spatialType == 6) {
				type_text = "Area";
			}
			String label = typeLabelText+" "+type_text;
			typeLabel.setText(label);
			updateEnabledStates();
			
			// The client is told the new object theme and is given the dataset list for it.
			client.setObjectTheme(selectedTheme);
			client.setDataSetList(selectedTheme, client.getListDescriptions());
		}
		// Any running measurement is stopped after the switch, since it was started for the
		// previous theme's geometry type.
		stopMeasure();
	}

	/**
	 * Return the selected session.
	 * @return The selected theme
	 */
	public final String getSelectedTheme() {
		return selectedTheme;
	}

	/**
	 * Enable the clear, next object and measure attribute controls if and only if an object is selected
	 * and the verification button if and only if a session is selected. 
	 */
	private void updateEnabledStates() {
		// The clear, next object and measure attribute controls follow whether an object has been
		// registered.
		if (inventoryObject == null) {
			clearObjectAction.setEnabled(false);
			wizard.getNextObjectAction().setEnabled(false);
			measureAttributeAction.setEnabled(false);
			measureAttributeCheckBox.setEnabled(false);
		} else {
			clearObjectAction.setEnabled(true);
			wizard.getNextObjectAction().setEnabled(true);
			measureAttributeAction.setEnabled(true);
			measureAttributeCheckBox.setEnabled(true);
		}

		// Verification needs a real theme, so it is disabled for both null and the placeholder.
		if (selectedTheme == null || selectedTheme.equals(InventorySuiteClient.CHOOSE_THEME)) {
			verifyAction.setEnabled(false);
		} else {
			verifyAction.setEnabled(true);
		}
	}

	@Override
	public final void itemStateChanged(ItemEvent event) {
		// JComboBox sends DESELECTED for the old item and SELECTED for the new one, so returning
		// early here handles each change only once.
		if (event.getStateChange() == ItemEvent.DESELECTED) {
			return;
		}
		if (event.getSource() == themeComboBox) {
			// Clearing the object id makes the next measurement create a new item instead of
			// updating the previous theme's item.
			client.setObjectId(null,true);
			String description = event.getItem().toString();
			// The placeholder is passed on as it is, and any other description is first mapped
			// back to its theme.
			if(description.equals(InventorySuiteClient.CHOOSE_THEME))
			{selectTheme(InventorySuiteClient.CHOOSE_THEME);}
			else
			{selectTheme(client.getThemeByDescription(description));}
			// Runs after selectTheme so the buttons match the spatialType and boxMode it just set.
			updateMeasureButtons();
			inventoryObject = null;
			updateEnabledStates();
		}
	}

	/**
	 * Start the measure of a spatial object.
	 * @param measureKey Int that indicate the type of spatial object wanted to measure
	 */
	private void startMeasure(final int measureKey) {
		// Sets measuring before starting, so a later stopMeasure stops this measurement on the
		// manager.
		Message.print(getClass().getSimpleName(), "Start measure ("+measureKey+")");
		measuring = true;
        client.getMeasureManager().start(measureKey);
        client.getMeasureManager().setMeasureFunctionActivated(true);
		// The button panel and the control states are refreshed after the manager has started.
		updateMeasureButtons();
		updateEnabledStates();
	}

	/**
	 * Stop the current measure that the user is doing.
	 */
	private void stopMeasure() {
		// If no measurement is running this does nothing, so selectTheme can call it each time.
		if (measuring) {
			Message.print(getClass().getSimpleName(), "Stop measure");
			measuring = false;
			updateMeasureButtons();
	        client.getMeasureManager().stop();
	        client.getMeasureManager().setMeasureFunctionActivated(false);
		}
	}

	/**
	 * Shows the sidebar if the checkbutton is active.
	 */
	private void showSidebarIfChecked() {
		if (measureAttributeCheckBox.isSelected()) {
			client.showMeasureSidebar();
		}
	}

	@Override
	public final void actionPerformed(ActionEvent event) {
		// The check box only shows the sidebar when it becomes ticked; unticking it does nothing
		// here.
		if (event.getSource() == measureAttributeCheckBox) {
			showSidebarIfChecked();
		} else {
			try {

				// Only measure button commands are numeric; with the -1 default, any other command
				// is skipped, while for example "6" sets lastMeasureType to 6 and starts an area
				// measurement.
				String action = event.getActionCommand();
				int iAction = Numbers.getInteger(action, -1);
				if (iAction >= 0) {
					lastMeasureType = Integer.parseInt(action);
					startMeasure(lastMeasureType);
					// Brings the mapping tab to the front so the user can measure there.
					PanoramaExtensionUtils.mappingTabToFront(client.getApplication());
					}

			} catch (Exception e) {
				// Errors are logged and not passed on, so a failing measure start leaves the step
				// usable.
				Message.printError(getClass().getSimpleName(), e, "Error while registration action");
			}
		}
	}

	/**
	 * Disable feature editing, listen to measurements and
	 * register the step actions at the keyboard manager.
	 */
	public final void startRegistration() {
		Message.print(getClass().getSimpleName(), "- Start Registration");
		// Feature editing is turned off and this step is added as measure listener so measurements
		// register items; stopRegistration reverses each of these steps.
		client.getMeasureManager().setPossibilityToEditingFeatures(false);
		client.getMeasureManager().addMeasureListener(this);
        // The three actions are added to the keyboard manager only while registration runs.
        client.addActionToKeyboardManager(clearObjectAction);
        client.addActionToKeyboardManager(verifyAction);
        client.addActionToKeyboardManager(measureAttributeAction);
	}

	/**
	 * Stop the registration process.
	 */
	public final void stopRegistration() {
		Message.print(getClass().getSimpleName(), "- Stop Registration");
		// Mirrors startRegistration step by step, so calling it without a matching start removes
		// listeners and actions that were never added.
		client.getMeasureManager().setPossibilityToEditingFeatures(true);
		client.getMeasureManager().removeMeasureListener(this);
        client.removeActionFromKeyboardManager(clearObjectAction);
        client.removeActionFromKeyboardManager(verifyAction);
        client.removeActionFromKeyboardManager(measureAttributeAction);
	}

	/**
	 * Register a line
	 * @param layerCRS CRS of the layer
	 * @param sp Spatial path on the line
	 * @return boolean to indicate success or insuccess
	 */
	private boolean registerLine(String layerCRS, SPath sp, LinkedHashMap<String, String> function_columns) {
		// With no object id a new line item is created with the measured attributes; otherwise the
		// detail panel's function columns are updated first and then the line geometry of the
		// existing item.
		try {
			Message.print(getClass().getSimpleName(), "Line - Object_id : "+client.getObjId());
			if(client.getObjId() == null)
			{return client.createItemLine(layerCRS, sp, function_columns);}
			else
			{
				client.getInventarisatiePanel().getDetailPanel().getUpdatePanel().updateFunctionColumns(function_columns);
				return client.updateItemLine(layerCRS, sp);
			}
		} catch (Exception e) {
			Message.printError(getClass().getSimpleName(), e, "Error applying line registration.");
			return false;
		}		
	}

	/**
	 * Register a point
	 * @param layerCRS CRS of the layer
	 * @param coordinates Tab of coordinates representing the point
	 * @return boolean to indicate success or insuccess
	 */
	private boolean registerPoint(String layerCRS, Coordinate[] coordinates, LinkedHashMap<String, String> function_columns) {
		// Works like registerLine for points: create with attributes when there is no object id,
		// or update the function columns and then the point coordinates.
		try {
			Message.print(getClass().getSimpleName(), "Point - Object_id : "+client.getObjId());
			if(client.getObjId() == null)
			{return client.createItemPoint(layerCRS, coordinates, function_columns);}
			else
			{
				client.getInventarisatiePanel().getDetailPanel().getUpdatePanel().updateFunctionColumns(function_columns);
				return client.updateItemPoint(layerCRS, coordinates);
			}
		} catch (Exception e) {
			Message.printError(getClass().getSimpleName(), e, "Error applying point registration.");
			return false;
		}	
	}

	/**
	 * Register a area
	 * @param layerCRS CRS of the layer
	 * @param sp Spatial path on the area
	 * @return boolean to indicate success or insuccess
	 */
	private boolean registerArea(String layerCRS, SPath sp, LinkedHashMap<String, String> function_columns) {
		// Works like registerLine for areas, using the area's path as geometry.
		try {
			Message.print(getClass().getSimpleName(), "Area - Object_id : "+client.getObjId());
			if(client.getObjId() == null)
			{return client.createItemArea(layerCRS, sp, function_columns);}
			else
			{
				client.getInventarisatiePanel().getDetailPanel().getUpdatePanel().updateFunctionColumns(function_columns);
				return client.updateItemArea(layerCRS, sp);}
		} catch (Exception e) {
			Message.printError(getClass().getSimpleName(), e, "Error applying area registration.");
			return false;
		}		
	}

	/**
	 * Register a line or area.
	 * @return Boolean that indicates success or not
	 */
	private boolean registerMeasuredLineOrArea() {
		// Reads the measure object stored on the wizard and returns false when it or its spatial
		// object is missing.
		MeasureObject measuredObject = wizard.getMeasureObject();
		if (measuredObject == null) {return false;}
		SpatialObject spatialObject = measuredObject.getSpatialObject();
		if (spatialObject == null) {return false;}
		String layerCRS = measuredObject.getCRS();
		boolean registered = false;
		if (spatialObject != null) {
			int type = spatialObject.getType();
			Message.printDebug(getClass().getSimpleName(), "Using measured object.");
			try {
				// Only type 5 lines and type 6 areas are registered; any other type leaves
				// registered false.
				if (type == 5) {
					SpatialLine line = ((SpatialLine) spatialObject);
					SPath path = line.getPath();
					registered = registerLine(layerCRS, path, measuredObject.getAttributes());
					
				} else if (type == 6) {
					SpatialArea area = ((SpatialArea) spatialObject);
					SPath path = area.getPath();
					registered = registerArea(layerCRS, path, measuredObject.getAttributes());
					
				}
				// The stored measure object is cleared after any line or area attempt, whether it
				// succeeded or not, so the same measurement is not used a second time.
				wizard.clearMeasuredObject();
			} catch (Exception e) {
				Message.printError(getClass().getSimpleName(), e, "Error using measured object.");
			}
		}
		return registered;
	}

	/**
	 * Register a point.
	 * @return Boolean that indicates success or not
	 */
	private boolean registerMeasuredPoint() {
		// Same lookup as registerMeasuredLineOrArea, but it registers only type 1 points and adds
		// panorama snapshots on success.
		MeasureObject measuredObject = wizard.getMeasureObject();
		if (measuredObject == null) {return false;}
		SpatialObject spatialObject = measuredObject.getSpatialObject();
		if (spatialObject == null) {return false;}
		String layerCRS = measuredObject.getCRS();
		boolean registered = false;
		if (spatialObject != null) {
			int type = spatialObject.getType();
			Message.printDebug(getClass().getSimpleName(), "Using measured object.");
			try {
				// updating is read before registerPoint so it shows whether an item existed before
				// this call.
				boolean updating = false;
				if(client.getObjId() != null)
					{updating = true;}
				if (type == 1) {
					SpatialPoint point = (SpatialPoint) spatialObject;
					// Only the point's first coordinate is registered.
					registered = registerPoint(layerCRS, new Coordinate[] {point.getCoordinate(0)}, measuredObject.getAttributes());								
				} 
				if (registered) {
					// The snapshot call gets whether the panorama tab is visible and the updating
					// flag, and the wizard's pending snapshots are cleared afterwards.
					client.addPanoramaSnapshots(client.getPanoramaIntegration().checkPanoramaTabVisibility(), updating,true,false);
					wizard.clearAddPanoramaSnapshots();
				}
			} catch (Exception e) {
				Message.printError(getClass().getSimpleName(), e, "Error using measured object.");
			}
		}
		return registered;
	}

	/**
	 * Reset the selected object, the measured object, the measure attribute check box
	 * and optionally the combo box for the theme.
	 * @param resetCombo Boolean to indicate if the combo box need to be reset or not.
	 */
	public final void reset(final boolean resetCombo) {
		// Clears the registered object, the measure object stored on the wizard and the attribute
		// check box, so registration callbacks run again.
		inventoryObject = null;
		client.getFastInventoryWizard().setMeasureObject(null);
		measureAttributeCheckBox.setSelected(false);
		if (resetCombo) {
			// Index 0 is the placeholder, so this goes through itemStateChanged and selectTheme,
			// unless the placeholder is already selected.
			themeComboBox.setSelectedIndex(0);
		}
	}

	/**
	 * Uncheck the measure attribute check box and restart the last measurement for the next object.
	 */
	public final void resetNextObject() {
		measureAttributeCheckBox.setSelected(false);
		// Restarts the last measure type so the next object can be measured at once; before any
		// measure button is used this passes 0.
		startMeasure(lastMeasureType);
	}

	/**
	 * Registers a point measured as position in the panorama viewer.
	 * @param measureManager MeasureManager
	 */
	@Override
	public final void measuredPositions(MeasureManager measureManager) {
		// While the check box is ticked the measurement is meant for attributes, so nothing is
		// registered.
		if (measureAttributeCheckBox.isSelected()) {
			return;
		}
		MeasureObject measuredObject = measureManager.getMeasurePosition();
		// Panorama positions are registered only when the client's spatial object type is 1
		// (point).
		if (measuredObject != null && client.getSpatialObjectType() == 1) {
			Message.print(getClass().getSimpleName(), "Measure positions from pano-viewer");
			// A copy is stored on the wizard, and registerMeasuredPoint then reads it back from
			// there.
			client.getFastInventoryWizard().setMeasureObject(measuredObject.copyMeasureObject());
			Message.print(getClass().getSimpleName(), "Registration Points");
			boolean objectRegistered = registerMeasuredPoint();
			Message.print(getClass().getSimpleName(), "Is object registered ? "+objectRegistered);
			if (objectRegistered) {
				// The object is rebuilt from the client's dataset name and object id after
				// registration, so it refers to the item that was just created or updated.
				inventoryObject = new InventoryObject(client.getDataSetName(), client.getObjId());
                updateEnabledStates();
			}
			// Focus moves to the first detail row even when registration failed.
			client.getDetailPanel().getUpdatePanel().setFocusFirsRow();
		}
	}

	/**
	 * Registers the measured point, line or area object.
	 * @param measureManager MeasureManager
	 */
	@Override
	public final void measuredObject(MeasureManager measureManager) {
		if (measureAttributeCheckBox.isSelected()) {
			return;
		}
		// In box mode the box measurement is turned into an object of the theme's spatial type,
		// using the box's CRS.
		if(boxMode){
			MeasureObject mo = measureManager.getMeasureObject();
			if (mo == null) {
				return;
			}			
			String crs = mo.getCRS();		
			MeasureObject mo2 = measureManager.getSpatialObject2(spatialType, crs);
			if (mo2 == null) {
				return;
			}
			SpatialObject spatialObject = mo2.getSpatialObject();
			
			Message.print(getClass().getSimpleName(), "Measure object from 3D-viewer");

			boolean objectRegistered = false;
			// Each branch stores the measure object on the wizard, registers by geometry type, and
			// on success adds panorama snapshots and records the inventory object.
			if (spatialObject.getType() == 1) {
				client.getFastInventoryWizard().setMeasureObject(new MeasureObject(crs, spatialObject));
				SpatialPoint point = (SpatialPoint) spatialObject;
				Coordinate[] coords = point.listCoordinates();
				boolean updating = false;
				if(client.getObjId() != null)
					{updating = true;}
				objectRegistered = registerPoint(crs, coords, mo2.getAttributes());
				if (objectRegistered) {
					client.addPanoramaSnapshots(client.getPanoramaIntegration().checkPanoramaTabVisibility(), updating,true,false);
					wizard.clearAddPanoramaSnapshots();
					inventoryObject = new InventoryObject(client.getDataSetName(), client.getObjId());
					updateEnabledStates();
				}
			} else if (spatialObject.getType() == 5) {
				client.getFastInventoryWizard().setMeasureObject(new MeasureObject(crs, spatialObject));
				SpatialLine line = (SpatialLine) spatialObject;
				boolean updating = false;
				if(client.getObjId() != null)
					{updating = true;}
				objectRegistered = registerLine(crs, line.getPath(), mo2.getAttributes());
				if (objectRegistered) {
					client.addPanoramaSnapshots(client.getPanoramaIntegration().checkPanoramaTabVisibility(), updating,true,false);
					wizard.clearAddPanoramaSnapshots();
					inventoryObject = new InventoryObject(client.getDataSetName(), client.getObjId());
					updateEnabledStates();
				}
			} else if (spatialObject.getType() == 6) {
				client.getFastInventoryWizard().setMeasureObject(new MeasureObject(crs, spatialObject));
				SpatialArea area = (SpatialArea) spatialObject;
				boolean updating = false;
				if(client.getObjId() != null)
					{updating = true;}
				objectRegistered = registerArea(crs, area.getPath(), mo2.getAttributes());
				if (objectRegistered) {
					client.addPanoramaSnapshots(client.getPanoramaIntegration().checkPanoramaTabVisibility(), updating,true,false);
					wizard.clearAddPanoramaSnapshots();
					inventoryObject = new InventoryObject(client.getDataSetName(), client.getObjId());
					updateEnabledStates();
				}
			}
		
		}
		else{
			// Outside box mode the measured geometry's own type chooses the branch, not the
			// theme's spatialType.
			MeasureObject measuredObject = measureManager.getMeasureObject();
			if (measuredObject == null) {
				return;
			}
			String crs = measuredObject.getCRS();
			SpatialObject spatialObject = measuredObject.getSpatialObject();
			
			Message.print(getClass().getSimpleName(), "Measure object from 3D-viewer");

			boolean objectRegistered = false;
			if (spatialObject.getType() == 5) {
				client.getFastInventoryWizard().setMeasureObject(new MeasureObject(crs, spatialObject));
				SpatialLine line = (SpatialLine) spatialObject;
				boolean updating = false;
				if(client.getObjId() != null)
					{updating = true;}
				objectRegistered = registerLine(crs, line.getPath(), measuredObject.getAttributes());
				if (objectRegistered) {
					client.addPanoramaSnapshots(client.getPanoramaIntegration().checkPanoramaTabVisibility(), updating,true,false);
					wizard.clearAddPanoramaSnapshots();
					inventoryObject = new InventoryObject(client.getDataSetName(), client.getObjId());
					updateEnabledStates();
				}
			} else if (spatialObject.getType() == 6) {
				client.getFastInventoryWizard().setMeasureObject(new MeasureObject(crs, spatialObject));
				SpatialArea area = (SpatialArea) spatialObject;
				boolean updating = false;
				if(client.getObjId() != null)
					{updating = true;}
				objectRegistered = registerArea(crs, area.getPath(), measuredObject.getAttributes());
				if (objectRegistered) {
					client.addPanoramaSnapshots(client.getPanoramaIntegration().checkPanoramaTabVisibility(), updating,true,false);
					wizard.clearAddPanoramaSnapshots();
					inventoryObject = new InventoryObject(client.getDataSetName(), client.getObjId());
					updateEnabledStates();
				}
			} else if (spatialObject.getType() == 1) {
				// The point is rebuilt as a 3D point from its first coordinate before it is stored
				// on the wizard, and only that coordinate is registered.
				SpatialPoint point = (SpatialPoint) spatialObject;
				Coordinate coord = point.getCoordinate(0);
				point = SpatialPoint.create(CoordinateModel.CM_3D, coord);
				client.getFastInventoryWizard().setMeasureObject(new MeasureObject(crs, point));
				boolean updating = false;
				if(client.getObjId() != null)
					{updating = true;}
				objectRegistered = registerPoint(crs, new Coordinate[] {coord}, measuredObject.getAttributes());
				if (objectRegistered) {
					client.addPanoramaSnapshots(client.getPanoramaIntegration().checkPanoramaTabVisibility(), updating,true,false);
					wizard.clearAddPanoramaSnapshots();
					inventoryObject = new InventoryObject(client.getDataSetName(), client.getObjId());
					updateEnabledStates();
				}
			}
		}
		// Runs after either branch unless an early return happened, even when nothing was
		// registered.
		client.getDetailPanel().getUpdatePanel().setFocusFirsRow();
	}
	
	/**
	 * Registers a new line or area when its measurement has stopped.
	 * @param measureManager MeasureManager
	 */
	@Override
	public final void stoppedMeasure(MeasureManager measureManager) {
		if (measureAttributeCheckBox.isSelected()) {
			return;
		}
		// Returns when an object id is set, so this path only creates new items and never updates
		// one.
		if (client.getObjId() != null) {return;}
		Message.print(getClass().getSimpleName(), "Stopped measure from 3D-viewer");
		// Only line (5) and area (6) themes are handled here; points are registered in
		// measuredObject and measuredPositions.
		if (spatialType == 5 || spatialType == 6) {
			Message.print(getClass().getSimpleName(), "Registration Lines/Areas");
			boolean objectRegistered = registerMeasuredLineOrArea();
			Message.print(getClass().getSimpleName(), "Is object registered ? "+objectRegistered);
			if (objectRegistered) {
				inventoryObject = new InventoryObject(client.getDataSetName(), client.getObjId());
                updateEnabledStates();
			}
			client.getDetailPanel().getUpdatePanel().setFocusFirsRow();
		}
	}
	
	/**
	 * This and the next three callbacks do nothing in this step but must be present for
	 * MeasureListener.
	 */
	@Override
	public final void startedMeasure(MeasureManager measureManager) {}

	@Override
	public final void measuredPoint(MeasureManager measureManager, ViewerMeasurement get) {}

	@Override
	public final void deactivatingMeasureFunction(MeasureManager measureManager) {}

	@Override
	public final void replaceMeasure(MeasureManager measureManager) {}

	@Override
	public final boolean canSendSelectionFileToPointCloudSelectionSidebar(MeasureManager measureManager) {
		return true;
	}

	/**
	 * Return the inventory object selected.
	 * @return The inventory object that the user selected
	 */
	public final InventoryObject getInventoryObject() {
		return inventoryObject;
	}

	@Override
	public final void actionPerformed(ToolAction action) {
		if (clearObjectAction == action) {
			Message.print(getClass().getSimpleName(), "Clear Object");

            try {
                // The clear action does nothing without a registered object; otherwise it removes
                // the item, resets the step, clears the object id, restarts the last measure type
                // and repaints the map.
                if (inventoryObject != null) {
                	boolean removed = client.removeInventoryObject(inventoryObject);
                    Message.print(getClass().getSimpleName(), "Object removed : " + removed);
                    reset(false);
                    updateEnabledStates();
                    client.setObjectId(null,true);
                    startMeasure(lastMeasureType);
                    client.repaintMap();
                }

            } catch (Exception e) {
                Message.printError(getClass().getSimpleName(), e, "Error while Clear Object");
            }
		} else if (verifyAction == action) {
			Message.print(getClass().getSimpleName(), "Verify Object");
			// The verify wizard is activated first and then given the current theme, so it opens
			// on the same theme.
			client.activateWizard(InventorySuiteClient.WIZARD_VERIFY_INVENTORY_ITEMS);
			client.getVerifyInventoryWizard().setInventoryTheme(selectedTheme);
		} else if (measureAttributeAction == action) {
			Message.print(getClass().getSimpleName(), "Measure Attributes");
			// JCheckBox.setSelected fires no ActionEvent, so the sidebar is shown here directly
			// instead of through actionPerformed(ActionEvent).
			measureAttributeCheckBox.setSelected(!measureAttributeCheckBox.isSelected());
            showSidebarIfChecked();
		}
	}
}
