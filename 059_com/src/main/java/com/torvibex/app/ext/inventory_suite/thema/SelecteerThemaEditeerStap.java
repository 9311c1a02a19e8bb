package com.torvibex.app.ext.inventory_suite.thema;

import com.torvibex.app.ext.inventory_suite.InventorySuiteClient;
import com.torvibex.app.ext.inventory_suite.client.ThemeEditWizard;
import com.torvibex.orbit.core.object.spatial.SpatialObjectUtil;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.wizard2.AbstractWizardStep;
import com.torvibex.tool.wizard2.WizardStyle;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JPanel;

/**
 * First step of the theme edit wizard: choose the theme to edit. The next steps read the theme,
 * its spatial type, its CRS and its legend settings from this step.
 */
public final class SelecteerThemaEditeerStap extends AbstractWizardStep implements ActionListener {

	private final InventorySuiteClient client;
	private final DefaultComboBoxModel<String> themeModel = new DefaultComboBoxModel<String>();
	private final JComboBox<String> themeComboBox;

	/**
	 * Creates the step.
	 * @param client		the inventory suite
	 * @param wizard		the theme edit wizard
	 * @param name			name of the step
	 * @param tooltip		description of the step
	 */
	public SelecteerThemaEditeerStap(InventorySuiteClient client, ThemeEditWizard wizard, String name, String tooltip) {
		super(wizard, name, tooltip);
		this.client = client;

		JPanel panel = WizardStyle.stepPanel();
		WizardStyle.text(panel, Settings.getLanguage("inventarisatie_suite.procedure.theme.edit.step.select.text",
				"Select the theme you want to edit."), 8);
		themeComboBox = new JComboBox<String>(themeModel);
		themeComboBox.addActionListener(this);
		JPanel row = WizardStyle.getFlowPanel();
		row.add(OrbitComponents.createLabel(Settings.getLanguage("inventarisatie_suite.procedure.theme.edit.step.select.label", "Theme : ")));
		row.add(themeComboBox);
		WizardStyle.component(panel, row, 10);

		JPanel component = super.generateBasicComponent();
		WizardStyle.component(component, panel, VerticalLayout.place(5, true, true));
		super.setComponent(component);
		fillThemes();
	}

	/* The choose entry and the descriptions of the themes. */
	private void fillThemes() {
		themeModel.removeAllElements();
		themeModel.addElement(InventorySuiteClient.CHOOSE_THEME);
		for (String description : client.getDescriptions())
			themeModel.addElement(description);
		themeModel.setSelectedItem(InventorySuiteClient.CHOOSE_THEME);
		setCompleted(false);
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		/* The step is done once a theme is chosen. */
		setCompleted(getTheme() != null);
	}

	/**
	 * @return the theme chosen, or null while none is chosen
	 */
	public String getTheme() {
		Object selected = themeModel.getSelectedItem();
		if (selected == null || InventorySuiteClient.CHOOSE_THEME.equals(selected))
			return null;
		return client.getThemeByDescription(selected.toString());
	}

	/**
	 * @return the description of the theme chosen, or null
	 */
	public String getDescription() {
		return (getTheme() == null) ? null : themeModel.getSelectedItem().toString();
	}

	/**
	 * @return the name of the data set of the theme chosen, or null
	 */
	public String getDataSetName() {
		String theme = getTheme();
		return (theme == null) ? null : client.getDataSetNameByTheme(theme);
	}

	/**
	 * @return the spatial type of the theme: "POINT", "LINE" or "AREA", or null
	 */
	public String getType() {
		String dataSetName = getDataSetName();
		if (dataSetName == null)
			return null;
		String type = SpatialObjectUtil.describeType(client.getSpatialObjectTypeByDataSetName(dataSetName));
		Message.print("SelecteerThemaEditeerStap", "Spatial type of '" + dataSetName + "' : " + type);
		return type;
	}

	/**
	 * @return the CRS of the data set of the theme, or null
	 */
	public String getCRS() {
		String dataSetName = getDataSetName();
		return (dataSetName == null) ? null : client.getCRSDataSetByDataSetName(dataSetName);
	}

	/**
	 * Gives a default legend parameter of the theme, such as "Symbol.Name" or "Fill.Color".
	 * @param parameterName the parameter
	 * @return the value, or null
	 */
	public Object getDefaultParameterValue(String parameterName) {
		String dataSetName = getDataSetName();
		return (dataSetName == null) ? null : client.getDefaultParameterValue(dataSetName, parameterName);
	}
}
