package com.torvibex.app.ext.inventory_suite.thema;

import com.torvibex.app.ext.inventory_suite.InventorySuiteClient;
import com.torvibex.app.ext.inventory_suite.client.ThemeCreateWizard;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.wizard2.AbstractWizardStep;
import com.torvibex.tool.wizard2.WizardStyle;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Last step of the new theme wizard: adds the theme, with the information of the data step and
 * the saved attributes of the attribute step plus the required attributes, to the inventory suite.
 */
public final class AddStap extends AbstractWizardStep implements ActionListener {

	private final InventorySuiteClient client;
	private final ThemeCreateWizard wizard;
	private final DataStap dataStap;
	private final AttribuutStap attribuutStap;
	private final JLabel summaryLabel;
	private final JButton addButton;

	/**
	 * Creates the step.
	 * @param client		the inventory suite
	 * @param wizard		the new theme wizard
	 * @param name			name of the step
	 * @param tooltip		description of the step
	 * @param dataStap		the step with the theme information
	 * @param attribuutStap	the step with the attributes
	 */
	public AddStap(InventorySuiteClient client, ThemeCreateWizard wizard, String name, String tooltip,
			DataStap dataStap, AttribuutStap attribuutStap) {
		super(wizard, name, tooltip);
		this.client = client;
		this.wizard = wizard;
		this.dataStap = dataStap;
		this.attribuutStap = attribuutStap;
		setFinishOnCompletion(true);

		JPanel panel = WizardStyle.stepPanel();
		WizardStyle.text(panel, Settings.getLanguage("inventarisatie_suite.procedure.theme.new.step.add.text",
				"Add the theme to the inventory suite."), 8);
		summaryLabel = OrbitComponents.createLabel("");
		WizardStyle.component(panel, summaryLabel, 10);
		addButton = OrbitComponents.createButton(Settings.getLanguage("inventarisatie_suite.procedure.theme.new.step.add.button", "Add theme"));
		addButton.addActionListener(this);
		WizardStyle.button(panel, addButton, 10);

		JPanel component = super.generateBasicComponent();
		WizardStyle.component(component, panel, VerticalLayout.place(5, true, true));
		super.setComponent(component);
	}

	@Override
	public void activatedStep() {
		/* Summary of what will be added. */
		summaryLabel.setText(dataStap.getNameTheme() + " (" + dataStap.getType() + ", CRS " + dataStap.getCRSDataSet()
				+ ") : " + attribuutStap.getAttributes().size() + " "
				+ Settings.getLanguage("inventarisatie_suite.procedure.theme.new.step.add.attributes", "attribute(s)"));
		addButton.setEnabled(!isCompleted());
	}

	/**
	 * Adds the theme and its data set, and reloads the themes.
	 * @return true when the theme was added
	 */
	public boolean addTheme() {
		String theme = dataStap.getNameTheme();
		if (theme == null || theme.trim().length() == 0)
			return false;
		try {
			ArrayList<ThemaAttribuut> attributes = InventorySuiteClient.addRequiredAttributes(attribuutStap.getAttributes());
			String dataSetName = dataStap.getNameDataset();
			/* Same order of values as the other callers of addTheme in the suite. */
			boolean added = client.addTheme(theme, dataSetName, dataStap.getNameTable(), dataStap.getDatasetUsername(),
					dataStap.getType(), null, dataStap.getCRSDataSet(), theme, dataStap.getSymbolName(),
					dataStap.getNameLibrary(), dataStap.getOutlineColor(), dataStap.getFillColor(), attributes,
					null, null, null, dataStap.getSymbolLibrary());
			Message.print("AddStap", "Add theme '" + theme + "' : " + added);
			if (!added)
				return false;
			/* Remembered so that cancelling the wizard removes the theme again. */
			wizard.saveTheme(theme);
			client.addDataSet(dataSetName);
			client.setThemes();
			client.getInventarisatiePanel().getZoekPanel().setDefaultTheme();
			return true;
		} catch (Exception ex) {
			Message.printError("AddStap", ex, "Error while adding theme " + theme);
			return false;
		}
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		if (event.getSource() != addButton)
			return;
		if (addTheme()) {
			addButton.setEnabled(false);
			setCompleted(true);
		} else {
			MessageDialog.showErrorDialog(getComponent(), Settings.getLanguage(
					"inventarisatie_suite.procedure.theme.new.step.add.error", "The theme could not be added."));
		}
	}
}
