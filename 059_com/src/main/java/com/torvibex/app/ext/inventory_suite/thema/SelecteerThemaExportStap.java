package com.torvibex.app.ext.inventory_suite.thema;

import com.torvibex.app.ext.inventory_suite.InventorySuiteClient;
import com.torvibex.app.ext.inventory_suite.client.ExportWizard;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.uif.dataseteditor.util.DataSetSave;
import com.torvibex.tool.Files;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.wizard2.AbstractWizardStep;
import com.torvibex.tool.wizard2.WizardStyle;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;

/**
 * The step of the export wizard: choose a theme and save a copy of its data set to a file the user
 * chooses; with the snapshots, documents and point clouds when the wizard asks for them.
 */
public final class SelecteerThemaExportStap extends AbstractWizardStep implements ActionListener {

	private final InventorySuiteClient client;
	private final boolean exportFolder;
	private final DefaultComboBoxModel<String> themeModel = new DefaultComboBoxModel<String>();
	private final JComboBox<String> themeComboBox;
	private final JButton exportButton;

	/**
	 * Creates the step.
	 * @param client		the inventory suite
	 * @param wizard		the export wizard
	 * @param name			name of the step
	 * @param tooltip		description of the step
	 * @param exportFolder	true to export the snapshots, documents and point clouds of the theme too
	 */
	public SelecteerThemaExportStap(InventorySuiteClient client, ExportWizard wizard, String name, String tooltip,
			boolean exportFolder) {
		super(wizard, name, tooltip);
		this.client = client;
		this.exportFolder = exportFolder;
		setFinishOnCompletion(true);

		JPanel panel = WizardStyle.stepPanel();
		WizardStyle.text(panel, Settings.getLanguage("inventarisatie_suite.procedure.theme.export.step.select.text",
				"Select the theme to export and choose the file."), 8);
		themeComboBox = new JComboBox<String>(themeModel);
		themeComboBox.addActionListener(this);
		JPanel row = WizardStyle.getFlowPanel();
		row.add(OrbitComponents.createLabel(Settings.getLanguage("inventarisatie_suite.procedure.theme.export.step.select.label", "Theme : ")));
		row.add(themeComboBox);
		WizardStyle.component(panel, row, 10);
		exportButton = OrbitComponents.createButton(Settings.getLanguage("inventarisatie_suite.procedure.theme.export.step.button", "Export"));
		exportButton.addActionListener(this);
		exportButton.setEnabled(false);
		WizardStyle.button(panel, exportButton, 10);

		JPanel component = super.generateBasicComponent();
		WizardStyle.component(component, panel, VerticalLayout.place(5, true, true));
		super.setComponent(component);

		themeModel.addElement(InventorySuiteClient.CHOOSE_THEME);
		for (String description : client.getDescriptions())
			themeModel.addElement(description);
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
	 * Copies the data folder of a theme (snapshots, documents, point clouds) next to an exported
	 * file, in a folder with the file's name.
	 * @param theme			the theme
	 * @param exportedFile	the exported data set file
	 * @return the folder written, or null when the theme has no data folder
	 * @throws Exception when the folder cannot be copied
	 */
	public File exportDataFolder(String theme, File exportedFile) throws Exception {
		File source = new File(new File(client.getPathDocumentenInventarisaties()), client.getTheme(theme));
		if (!source.isDirectory())
			return null;
		String name = exportedFile.getName();
		int dot = name.lastIndexOf('.');
		File target = new File(exportedFile.getParentFile(), (dot > 0) ? name.substring(0, dot) : name + "_data");
		Files.copyDirectory(source, target, true, new byte[64 * 1024], true);
		return target;
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		if (event.getSource() == themeComboBox) {
			exportButton.setEnabled(getTheme() != null);
			return;
		}
		if (event.getSource() != exportButton)
			return;
		String theme = getTheme();
		if (theme == null)
			return;
		try {
			I_DataSet dataSet = client.getOrbitClient().findDataSet(client.getDataSetNameByTheme(theme));
			if (dataSet == null)
				throw new IllegalStateException("The data set of theme '" + theme + "' is not open");
			/* The user chooses the file; null when cancelled. */
			I_DataSet saved = DataSetSave.saveAs(dataSet, getComponent());
			if (saved == null)
				return;
			Message.print("SelecteerThemaExportStap", "Theme '" + theme + "' exported to " + saved.getDataSetLocation());
			if (exportFolder && saved.getDataSetLocation() != null) {
				File folder = exportDataFolder(theme, new File(saved.getDataSetLocation().getLocation()));
				Message.print("SelecteerThemaExportStap", "Data folder exported to " + folder);
			}
			setCompleted(true);
		} catch (Exception ex) {
			Message.printError("SelecteerThemaExportStap", ex, "Error while exporting theme " + theme);
			MessageDialog.showErrorDialog(getComponent(), ex.getMessage());
		}
	}
}
