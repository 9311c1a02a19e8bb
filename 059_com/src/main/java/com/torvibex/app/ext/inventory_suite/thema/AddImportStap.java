package com.torvibex.app.ext.inventory_suite.thema;

import com.torvibex.app.ext.inventory_suite.InventorySuiteClient;
import com.torvibex.app.ext.inventory_suite.client.ImportWizard;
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
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Last step of the import wizard: adds the new theme, with the attributes of the data set and the
 * required attributes, and copies the objects of the data set into it.
 */
public final class AddImportStap extends AbstractWizardStep implements ActionListener {

	/** Symbol used for the points of an imported theme. */
	private static final String ICON = "32_cir_blue_circle";
	/** Line and fill colour of the lines and areas of an imported theme. */
	private static final String COLOR = "255.204.204.0";

	private final InventorySuiteClient client;
	private final ImportStep importStep;
	private final JLabel summaryLabel;
	private final JButton addButton;
	private String newTheme;

	/**
	 * Creates the step.
	 * @param client		the inventory suite
	 * @param wizard		the import wizard
	 * @param name			name of the step
	 * @param tooltip		description of the step
	 * @param importStep	the step with the data set and the theme name
	 */
	public AddImportStap(InventorySuiteClient client, ImportWizard wizard, String name, String tooltip, ImportStep importStep) {
		super(wizard, name, tooltip);
		this.client = client;
		this.importStep = importStep;
		setFinishOnCompletion(true);

		JPanel panel = WizardStyle.stepPanel();
		WizardStyle.text(panel, Settings.getLanguage("inventarisatie_suite.procedure.theme.import.step.add.text",
				"Add the theme and import the objects of the data set."), 8);
		summaryLabel = OrbitComponents.createLabel("");
		WizardStyle.component(panel, summaryLabel, 10);
		addButton = OrbitComponents.createButton(Settings.getLanguage("inventarisatie_suite.procedure.theme.import.step.add.button", "Import"));
		addButton.addActionListener(this);
		WizardStyle.button(panel, addButton, 10);

		JPanel component = super.generateBasicComponent();
		WizardStyle.component(component, panel, VerticalLayout.place(5, true, true));
		super.setComponent(component);
		addRequiredStep(importStep);
	}

	@Override
	public void activatedStep() {
		summaryLabel.setText(importStep.getThemeName() + " (" + importStep.getSpatialType() + ")");
		addButton.setEnabled(newTheme == null);
	}

	/**
	 * @return the theme this step added, or null when none was added
	 */
	public String getNewTheme() {
		return newTheme;
	}

	/**
	 * Adds the theme and imports the objects.
	 * @return the number of objects imported
	 * @throws Exception when the step before is not ready, or the theme cannot be added or filled
	 */
	public int importTheme() throws Exception {
		String fault = importStep.check();
		if (fault != null)
			throw new IllegalArgumentException(fault);
		I_DataSet source = importStep.getSource();
		String theme = importStep.getThemeName();
		ArrayList<ThemaAttribuut> attributes = InventorySuiteClient.addRequiredAttributes(importStep.getAttributes());
		String dataSetName = theme.toLowerCase().replaceAll(" ", "_");
		String crs = (source.getDataSetDescription() == null) ? null : source.getDataSetDescription().getCRS();
		/* Same order of values as the other callers of addTheme in the suite. */
		boolean added = client.addTheme(theme, dataSetName, dataSetName, theme, importStep.getSpatialType(), null, crs,
				theme, ICON, InventorySuiteClient.AIM_LIBRARY, COLOR, COLOR, attributes, null, null, null, null);
		Message.print("AddImportStap", "Add theme '" + theme + "' : " + added);
		if (!added)
			throw new IllegalStateException("Theme '" + theme + "' could not be added");
		/* Remembered so that cancelling the wizard removes the theme again. */
		newTheme = theme;
		client.addDataSet(dataSetName);
		client.setThemes();
		client.getInventarisatiePanel().getZoekPanel().setDefaultTheme();
		I_DataSet target = client.getOrbitClient().findDataSet(dataSetName);
		if (target == null)
			throw new IllegalStateException("Data set '" + dataSetName + "' of theme '" + theme + "' is not open");
		return ResourceImport.copyObjects(client, source, target);
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		if (event.getSource() != addButton)
			return;
		try {
			int count = importTheme();
			MessageDialog.showInfoDialog(getComponent(), MessageFormat.format(Settings.getLanguage(
					"inventarisatie_suite.procedure.theme.import.step.add.done", "{0} object(s) imported."), count));
			addButton.setEnabled(false);
			setCompleted(true);
		} catch (Exception ex) {
			Message.printError("AddImportStap", ex, "Error while importing theme");
			MessageDialog.showErrorDialog(getComponent(), ex.getMessage());
		}
	}
}
