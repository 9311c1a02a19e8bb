package com.torvibex.app.ext.inventory_suite.thema;

import com.torvibex.app.ext.inventory_suite.InventorySuiteClient;
import com.torvibex.app.ext.inventory_suite.client.ThemeEditWizard;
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
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Last step of the theme edit wizard: updates the chosen theme with the attributes of the
 * attribute step (added, changed and removed ones) and keeps the legend of its data set.
 */
public final class EditeerStap extends AbstractWizardStep implements ActionListener {

	private final InventorySuiteClient client;
	private final SelecteerThemaEditeerStap selectStap;
	private final EditeerThemaStap themaStap;
	private final JLabel summaryLabel;
	private final JButton updateButton;

	/**
	 * Creates the step.
	 * @param client		the inventory suite
	 * @param wizard		the theme edit wizard
	 * @param name			name of the step
	 * @param tooltip		description of the step
	 * @param selectStap	the step in which the theme is chosen
	 * @param dataStap		the step with the theme information
	 * @param themaStap		the step with the attributes
	 */
	public EditeerStap(InventorySuiteClient client, ThemeEditWizard wizard, String name, String tooltip,
			SelecteerThemaEditeerStap selectStap, EditeerDataStap dataStap, EditeerThemaStap themaStap) {
		super(wizard, name, tooltip);
		this.client = client;
		this.selectStap = selectStap;
		this.themaStap = themaStap;
		setFinishOnCompletion(true);

		JPanel panel = WizardStyle.stepPanel();
		WizardStyle.text(panel, Settings.getLanguage("inventarisatie_suite.procedure.theme.edit.step.update.text",
				"Update the theme in the inventory suite."), 8);
		summaryLabel = OrbitComponents.createLabel("");
		WizardStyle.component(panel, summaryLabel, 10);
		updateButton = OrbitComponents.createButton(Settings.getLanguage("inventarisatie_suite.procedure.theme.edit.step.update.button", "Update theme"));
		updateButton.addActionListener(this);
		WizardStyle.button(panel, updateButton, 10);

		JPanel component = super.generateBasicComponent();
		WizardStyle.component(component, panel, VerticalLayout.place(5, true, true));
		super.setComponent(component);
	}

	@Override
	public void activatedStep() {
		summaryLabel.setText(String.valueOf(selectStap.getDescription()));
		updateButton.setEnabled(!isCompleted());
	}

	/**
	 * Updates the theme.
	 * @return true when the theme was updated
	 */
	public boolean updateTheme() {
		String theme = selectStap.getTheme();
		ArrayList<ThemaAttribuut> attributes = themaStap.getAttributes();
		if (theme == null || attributes == null)
			return false;
		try {
			String dataSetName = client.getDataSetNameByTheme(theme);
			String tableName = client.getTableNameByDataSetName(dataSetName);
			/* The theme keeps the legend of its data set. */
			I_DataSet dataSet = client.getOrbitClient().findDataSet(dataSetName);
			String legend = (dataSet == null) ? null : dataSet.getLegendFileName();
			boolean updated = client.updateTheme(theme, dataSetName, tableName, attributes, legend);
			Message.print("EditeerStap", "Update theme '" + theme + "' : " + updated);
			if (!updated)
				return false;
			/* The open data set shows the new titles. */
			client.updateData(dataSetName, attributes);
			client.setThemes();
			client.getInventarisatiePanel().getZoekPanel().setDefaultTheme();
			return true;
		} catch (Exception ex) {
			Message.printError("EditeerStap", ex, "Error while updating theme " + theme);
			return false;
		}
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		if (event.getSource() != updateButton)
			return;
		if (updateTheme()) {
			updateButton.setEnabled(false);
			setCompleted(true);
		} else {
			MessageDialog.showErrorDialog(getComponent(), Settings.getLanguage(
					"inventarisatie_suite.procedure.theme.edit.step.update.error", "The theme could not be updated."));
		}
	}
}
