package com.torvibex.app.ext.inventory_suite.thema;

import com.torvibex.app.ext.inventory_suite.InventorySuiteClient;
import com.torvibex.app.ext.inventory_suite.client.AddWizard;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.wizard2.AbstractWizardStep;
import com.torvibex.tool.wizard2.WizardStyle;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The step of the add wizard: adds the objects of an opened data set (the resource chosen in the
 * data set list) to an existing theme of the same spatial type.
 */
public final class SelecteerThemaAddStap extends AbstractWizardStep implements ActionListener {

	private final InventorySuiteClient client;
	private final DefaultComboBoxModel<String> themeModel = new DefaultComboBoxModel<String>();
	private final JComboBox<String> themeComboBox;
	private final JLabel resourceLabel;
	private final JButton addButton;
	private String resourceName;

	/**
	 * Creates the step.
	 * @param client	the inventory suite
	 * @param wizard	the add wizard
	 * @param name		name of the step
	 * @param tooltip	description of the step
	 */
	public SelecteerThemaAddStap(InventorySuiteClient client, AddWizard wizard, String name, String tooltip) {
		super(wizard, name, tooltip);
		this.client = client;
		setFinishOnCompletion(true);

		JPanel panel = WizardStyle.stepPanel();
		WizardStyle.text(panel, Settings.getLanguage("inventarisatie_suite.procedure.theme.add.step.select.text",
				"Select the theme to which the objects of the data set are added."), 8);
		resourceLabel = OrbitComponents.createLabel("-");
		WizardStyle.component(panel, resourceLabel, 10);
		themeComboBox = new JComboBox<String>(themeModel);
		themeComboBox.addActionListener(this);
		JPanel row = WizardStyle.getFlowPanel();
		row.add(OrbitComponents.createLabel(Settings.getLanguage("inventarisatie_suite.procedure.theme.add.step.select.label", "Theme : ")));
		row.add(themeComboBox);
		WizardStyle.component(panel, row, 10);
		addButton = OrbitComponents.createButton(Settings.getLanguage("inventarisatie_suite.procedure.theme.add.step.button", "Add objects"));
		addButton.addActionListener(this);
		addButton.setEnabled(false);
		WizardStyle.button(panel, addButton, 10);

		JPanel component = super.generateBasicComponent();
		WizardStyle.component(component, panel, VerticalLayout.place(5, true, true));
		super.setComponent(component);

		themeModel.addElement(InventorySuiteClient.CHOOSE_THEME);
		for (String description : client.getDescriptions())
			themeModel.addElement(description);
	}

	/**
	 * Sets the data set whose objects are added.
	 * @param fullFileName the name of the opened data set
	 */
	public void setNewResourceFile(String fullFileName) {
		this.resourceName = fullFileName;
		resourceLabel.setText(Settings.getLanguage("inventarisatie_suite.procedure.theme.add.step.resource", "Data set : ") + fullFileName);
		updateButton();
	}

	/** @return the data set whose objects are added, or null */
	public String getResourceFile() {
		return resourceName;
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

	private void updateButton() {
		addButton.setEnabled(resourceName != null && getTheme() != null && !isCompleted());
	}

	/**
	 * Adds the objects of the data set to the chosen theme.
	 * @return the number of objects added
	 * @throws Exception when the data sets are missing, differ in spatial type, or an object cannot be added
	 */
	public int addObjects() throws Exception {
		String theme = getTheme();
		I_DataSet source = (resourceName == null) ? null : client.getOrbitClient().findDataSet(resourceName);
		if (theme == null || source == null)
			throw new IllegalStateException("No theme or no data set '" + resourceName + "'");
		String dataSetName = client.getDataSetNameByTheme(theme);
		I_DataSet target = client.getOrbitClient().findDataSet(dataSetName);
		if (target == null)
			throw new IllegalStateException("Data set '" + dataSetName + "' of theme '" + theme + "' is not open");
		/* Only objects of the theme's spatial type can be added. */
		String sourceType = ResourceImport.sourceType(source);
		String themeType = ResourceImport.sourceType(target);
		if (!sourceType.equals(themeType))
			throw new IllegalArgumentException("Data set has " + sourceType + " objects, theme '" + theme + "' " + themeType);
		return ResourceImport.copyObjects(client, source, target);
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		if (event.getSource() == themeComboBox) {
			updateButton();
			return;
		}
		if (event.getSource() != addButton)
			return;
		try {
			int count = addObjects();
			Message.print("SelecteerThemaAddStap", "Objects added to theme '" + getTheme() + "' : " + count);
			MessageDialog.showInfoDialog(getComponent(), MessageFormat.format(Settings.getLanguage(
					"inventarisatie_suite.procedure.theme.add.step.done", "{0} object(s) added."), count));
			setCompleted(true);
			updateButton();
		} catch (Exception ex) {
			Message.printError("SelecteerThemaAddStap", ex, "Error while adding objects to theme");
			MessageDialog.showErrorDialog(getComponent(), ex.getMessage());
		}
	}
}
