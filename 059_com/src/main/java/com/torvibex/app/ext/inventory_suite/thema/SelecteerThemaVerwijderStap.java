package com.torvibex.app.ext.inventory_suite.thema;

import com.torvibex.app.ext.inventory_suite.InventorySuiteClient;
import com.torvibex.app.ext.inventory_suite.client.ThemeDeleteWizard;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.wizard2.AbstractWizardStep;
import com.torvibex.tool.wizard2.WizardStyle;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;

/**
 * The step of the theme delete wizard: choose a theme and remove it with all its data, its data
 * set and its data folder.
 */
public final class SelecteerThemaVerwijderStap extends AbstractWizardStep implements ActionListener {

	private final InventorySuiteClient client;
	private final DefaultComboBoxModel<String> themeModel = new DefaultComboBoxModel<String>();
	private final JComboBox<String> themeComboBox;
	private final JButton removeButton;

	/**
	 * Creates the step.
	 * @param client	the inventory suite
	 * @param wizard	the theme delete wizard
	 * @param name		name of the step
	 * @param tooltip	description of the step
	 */
	public SelecteerThemaVerwijderStap(InventorySuiteClient client, ThemeDeleteWizard wizard, String name, String tooltip) {
		super(wizard, name, tooltip);
		this.client = client;
		setFinishOnCompletion(true);

		JPanel panel = WizardStyle.stepPanel();
		WizardStyle.text(panel, Settings.getLanguage("inventarisatie_suite.procedure.theme.remove.step.select.text",
				"Select the theme to remove. The theme and all its inventory-objects are removed."), 8);
		themeComboBox = new JComboBox<String>(themeModel);
		themeComboBox.addActionListener(this);
		JPanel row = WizardStyle.getFlowPanel();
		row.add(OrbitComponents.createLabel(Settings.getLanguage("inventarisatie_suite.procedure.theme.remove.step.select.label", "Theme : ")));
		row.add(themeComboBox);
		WizardStyle.component(panel, row, 10);
		removeButton = OrbitComponents.createButton(Settings.getLanguage("inventarisatie_suite.procedure.theme.remove.step.button", "Remove"));
		removeButton.addActionListener(this);
		removeButton.setEnabled(false);
		WizardStyle.button(panel, removeButton, 10);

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

	@Override
	public void actionPerformed(ActionEvent event) {
		if (event.getSource() == themeComboBox) {
			removeButton.setEnabled(getTheme() != null);
			return;
		}
		if (event.getSource() != removeButton)
			return;
		String theme = getTheme();
		if (theme == null)
			return;
		/* Ask before removing. */
		String title = Settings.getLanguage("inventarisatie_suite.procedure.theme.remove.dialog.title", "Remove theme");
		String question = Settings.getLanguage("inventarisatie_suite.procedure.theme.remove.dialog.question",
				"Remove the theme and all its inventory-objects?");
		if (MessageDialog.showQuestionDialog(getComponent(), question, title, 1) != 1)
			return;
		if (removeTheme(theme)) {
			fillThemes();
			removeButton.setEnabled(false);
			setCompleted(true);
		} else {
			MessageDialog.showErrorDialog(getComponent(), Settings.getLanguage(
					"inventarisatie_suite.procedure.theme.remove.dialog.error", "The theme could not be removed."), title);
		}
	}

	/**
	 * Removes a theme: its data, the theme, its data set and its data folder.
	 * @param theme the theme
	 * @return true when the theme was removed
	 */
	private boolean removeTheme(String theme) {
		try {
			/* The data set is looked up while the theme still exists. */
			String dataSet = client.getDataSetNameByTheme(theme);
			client.removeAllDataTheme(theme, dataSet);
			boolean removed = client.removeTheme(theme);
			Message.print("SelecteerThemaVerwijderStap", "Remove theme (" + theme + ") : " + removed);
			if (removed) {
				client.getInventarisatiePanel().getZoekPanel().setDefaultTheme();
				client.removeDataSet(dataSet);
				client.setThemes();
				client.removeDataFolder(theme);
			}
			return removed;
		} catch (Exception ex) {
			Message.printError("SelecteerThemaVerwijderStap", ex, "Error while removing theme " + theme);
			return false;
		}
	}
}
