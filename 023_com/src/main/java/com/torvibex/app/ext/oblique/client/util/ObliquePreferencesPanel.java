package com.torvibex.app.ext.oblique.client.util;

import com.torvibex.app.ext.oblique.ObliqueExtension;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.preference.PreferenceManager;
import com.torvibex.tool.preference.PreferencePackage;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Properties;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.EmptyBorder;

/**
 * In this panel we select and control how the Oblique application will display
 * the oblique views
 *
 */
public class ObliquePreferencesPanel implements ActionListener {
	/**
	 * The extension also supplies the view interface that is told to redisplay after every change,
	 * so it must not be null.
	 */
	private ObliqueExtension	extension;
	private PreferenceManager	preferenceManager;
	/**
	 * Holds the values loaded from the "ext.oblique" package and is reused by every save, so keys
	 * other than the six below are written back unchanged.
	 */
	private Properties			properties;

	private JPanel							 componentPanel;
	private JRadioButton					inTabsRadio;
	private JRadioButton					mapCanvasRadio;
	private JRadioButton					verticalRadio;
	private JRadioButton					horizontalRadio;
	private JRadioButton					tiledRadio;
	private JCheckBox							 keepNorthCheckBox;

	public ObliquePreferencesPanel(ObliqueExtension extension) {
		// The extension
		this.extension = extension;
		// We get the preference manager
		this.preferenceManager = this.extension.getPreferenceManager();

		// We base the interface on the saved properties
		properties = new Properties();

		/////////////////////////////////////////////////
		// Tab panel

		// The in tabs radio button
		inTabsRadio = OrbitComponents.createRadioButton(Settings.getLanguage("oblique.radiobutton.in.tabs", "In Tabs"));
		// Listeners are attached before the saved state is applied, but setSelected does not fire
		// an ActionEvent, so loading the state never triggers a save or redisplay.
		inTabsRadio.addActionListener(this);

		// The on mapcanvas radio button
		mapCanvasRadio = OrbitComponents.createRadioButton(Settings.getLanguage("oblique.radiobutton.on.mapcanvas", "On Mapcanvas"));
		mapCanvasRadio.addActionListener(this);

		// The button group allowing only one selection
		ButtonGroup tabGroup = new ButtonGroup();
		// Within a group, selecting one button deselects the other, and setSelected(false) on the
		// group's current choice has no effect. If both tab keys are stored as true, inTabs wins
		// because it is applied last. If both are false, neither button is selected.
		tabGroup.add(inTabsRadio);
		tabGroup.add(mapCanvasRadio);

		/////////////////////////////////////////////////
		// Mode panel

		// The vertical mode oblique viewing
		verticalRadio = OrbitComponents.createRadioButton(Settings.getLanguage("oblique.radiobutton.vertical", "Vertical"));
		verticalRadio.addActionListener(this);

		// The horizontal mode oblique viewing
		horizontalRadio = OrbitComponents.createRadioButton(Settings.getLanguage("oblique.radiobutton.horizontal", "Horizontal"));
		horizontalRadio.addActionListener(this);

		// The tiled view oblique viewing
		tiledRadio = OrbitComponents.createRadioButton(Settings.getLanguage("oblique.radiobutton.tiled", "Tiled"));
		tiledRadio.addActionListener(this);

		// The button group allowing only one selection
		ButtonGroup modeGroup = new ButtonGroup();
		// The same group rules apply here: when several mode keys are true, the last one applied
		// wins (tiled over vertical over horizontal).
		modeGroup.add(verticalRadio);
		modeGroup.add(horizontalRadio);
		modeGroup.add(tiledRadio);

		/////////////////////////////////////////////////
		// Keep north check box

		// The keep north upwards check box
		keepNorthCheckBox = OrbitComponents.createCheckBox(Settings.getLanguage("oblique.checkbox.keep_north_upwards",
				"Keep North Upwards"));
		keepNorthCheckBox.addActionListener(this);

		/////////////////////////////////////////////////
		// Layout

		// The panel containing the tab radio buttons
		JPanel tabPanel = OrbitComponents.createPanel(new VerticalLayout());
		tabPanel.add(mapCanvasRadio, VerticalLayout.place(0)); // no margin
		tabPanel.add(inTabsRadio, VerticalLayout.place(2)); // 2 pixel vertical margin

		// The panel containing the mode radio buttons
		JPanel modePanel = OrbitComponents.createPanel(new VerticalLayout());
		modePanel.add(horizontalRadio, VerticalLayout.place(0)); // no margin
		modePanel.add(verticalRadio, VerticalLayout.place(0)); // no margin
		modePanel.add(tiledRadio, VerticalLayout.place(0)); // no margin

		// We add a small border to the panel for the indent
		modePanel.setBorder(new EmptyBorder(0, 15, 0, 0));

		// The panel containing all the settings under a panel
		JPanel settingsPanel = OrbitComponents.createPanel(new VerticalLayout());

		// We set the title to the main panel
		settingsPanel.setBorder(OrbitComponents.createTitledBorder(Settings.getLanguage("oblique.panel.preference.title", "Settings")));
		settingsPanel.add(tabPanel, VerticalLayout.place(0, true)); // 0 pixel vertical margin
		settingsPanel.add(modePanel, VerticalLayout.place(0, true)); // 0 pixel vertical margin
		settingsPanel.add(keepNorthCheckBox, VerticalLayout.place(10, true)); // 10 pixel vertical margin

		// The component panel
		componentPanel = OrbitComponents.createPanel(new VerticalLayout());
		componentPanel.add(settingsPanel, VerticalLayout.place(0, true)); // no margin

		///////////////////////////////////////////////////////////////
		// State

		// We load the preferences
		try {
			// We fetch the preference package
			PreferencePackage preferencePackage = preferenceManager.getPackage("ext.oblique");

			// We read the properties
			preferencePackage.getProperties(properties);
		} catch (Exception ex) {
			// A load failure is only logged, and the panel is still built from whatever properties
			// were read before it.
			Message.printError("ObliquePreferencesPanel", ex, "Error while loading preferences");
		}

		// We update the map canvas radio button state
		mapCanvasRadio.setSelected(Numbers.getBoolean("" + properties.get("views_aside_map"), false));

		// We update the tab radio button state
		inTabsRadio.setSelected(Numbers.getBoolean("" + properties.get("views_in_tab"), true));

		// We update the horizontal radio button state
		horizontalRadio.setSelected(Numbers.getBoolean("" + properties.get("horizontal_viewing"), true));

		// We update the vertical radio button state
		verticalRadio.setSelected(Numbers.getBoolean("" + properties.get("vertical_viewing"), false));

		// We update the tiled radio button state
		tiledRadio.setSelected(Numbers.getBoolean("" + properties.get("tiled_viewing"), false));

		// We update the north always up check box
		keepNorthCheckBox.setSelected(Numbers.getBoolean("" + properties.get("keep_north_upwards"), false));

		// This must run after the saved state is applied, because the mode buttons are enabled
		// only when "In Tabs" is selected. When neither tab button is selected, they stay
		// disabled.
		updateEnabledState();
	}

	/**
	 * This panel contains the settings.
	 * 
	 * @return Settings panel
	 */
	public JComponent getComponent() {
		// This is the same panel instance on every call; it is built once in the constructor.
		return componentPanel;
	}

	/**
	 * According to the state of the tab setting we set the enabled state of the
	 * mode viewing radio buttons.
	 */
	private void updateEnabledState() {
		// If we display in tabs we enabled the other buttons
		if (inTabsRadio.isSelected()) {
			verticalRadio.setEnabled(true);
			horizontalRadio.setEnabled(true);
			tiledRadio.setEnabled(true);
		}
		// If we display on the mapcanvas we de-activate these options
		else {
			verticalRadio.setEnabled(false);
			horizontalRadio.setEnabled(false);
			tiledRadio.setEnabled(false);
		}
	}

	/**
	 * Stores the current selections in the preferences.
	 */
	private void savePreferences() {
		// All six keys are rewritten on every change, stored as "true"/"false" strings under the
		// same names the constructor reads.
		properties.setProperty("views_aside_map", mapCanvasRadio.isSelected() + "");
		properties.setProperty("views_in_tab", inTabsRadio.isSelected() + "");
		properties.setProperty("horizontal_viewing", horizontalRadio.isSelected() + "");
		properties.setProperty("vertical_viewing", verticalRadio.isSelected() + "");
		properties.setProperty("tiled_viewing", tiledRadio.isSelected() + "");
		properties.setProperty("keep_north_upwards", keepNorthCheckBox.isSelected() + "");

		// A save failure is only logged. The on-screen selection and the displayed views still
		// change even though nothing was persisted.
		try {
			PreferencePackage preferencePackage = preferenceManager.getPackage("ext.oblique");
			preferencePackage.setProperties(properties);

			// We flush the preferences
			preferenceManager.flush();
		} catch (final Exception ex) {
			Message.printError("ObliquePreferencesPanel", ex, "Error while saving preferences");
		}
	}

	/**
	 * @return true if we should display the oblique views in tabs
	 */
	public boolean isInTabs() {
		// This is false both when "On Mapcanvas" is selected and when no tab button is selected.
		return inTabsRadio.isSelected();
	}

	/**
	 * Get the view display mode. 0 : Horizontal 1 : Vertical, 2 : Tile
	 */
	public int getTabMode() {
		// Horizontal is checked first. Any other case, including no selection in the mode group,
		// maps to 2.
		if (horizontalRadio.isSelected())
			return 0;
		else if (verticalRadio.isSelected())
			return 1;
		else
			return 2;
	}

	/**
	 * @return true if we should keep north up the oblique images
	 */
	public boolean isKeepNorthUpwards() {
		return keepNorthCheckBox.isSelected();
	}

	/**
	 * We trap any events of the radio buttons and set the appropriate state
	 */
	@Override
	public void actionPerformed(ActionEvent actionEvent) {
		// Display in map canvas selected
		if (mapCanvasRadio == actionEvent.getSource()) {
			// We save the preferences
			savePreferences();

			// We update the enabled state of the mode radio buttons
			updateEnabledState();

			// We update how the oblique views are displayed
			extension.getObliqueViewInterface().changeDisplayObliques();
		}
		// Display in tabs mode selected
		else if (inTabsRadio == actionEvent.getSource()) {
			// We save the preferences
			savePreferences();

			// We update the enabled state of the mode radio buttons
			updateEnabledState();

			// We update how the oblique views are displayed
			extension.getObliqueViewInterface().changeDisplayObliques();
		}
		// The horizontal mode viewing radio button is selected
		else if (horizontalRadio == actionEvent.getSource()) {
			// We save the preferences
			savePreferences();

			// We update the enabled state of the mode radio buttons
			updateEnabledState();

			// We update how the oblique views are displayed
			extension.getObliqueViewInterface().changeDisplayObliques();
		}
		// The vertical mode viewing radio button is selected
		else if (verticalRadio == actionEvent.getSource()) {
			// We save the preferences
			savePreferences();

			// We update the enabled state of the mode radio buttons
			updateEnabledState();

			// We update how the oblique views are displayed
			extension.getObliqueViewInterface().changeDisplayObliques();
		}
		// The tile mode viewing radio button is selected
		else if (tiledRadio == actionEvent.getSource()) {
			// We save the preferences
			savePreferences();

			// We update the enabled state of the mode radio buttons
			updateEnabledState();

			// We update how the oblique views are displayed
			extension.getObliqueViewInterface().changeDisplayObliques();
		}
		// The keep north upwards check box is toggled
		else if (keepNorthCheckBox == actionEvent.getSource()) {
			// We save the preferences
			savePreferences();

			// We update the enabled state of the mode radio buttons
			updateEnabledState();

			// We focus our viewer so we get the changes
			extension.getObliqueViewInterface().getFocusManager().focus();
		}
	}
}
