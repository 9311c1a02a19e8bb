package com.torvibex.app.ext.inventory_suite.thema;

import com.torvibex.tool.wizard2.I_Wizard;
import com.torvibex.app.ext.inventory_suite.InventorySuiteClient;
import com.torvibex.app.ext.inventory_suite.client.ImportWizard;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.wizard2.AbstractWizardStep;
import com.torvibex.tool.wizard2.WizardStyle;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/**
 * First step of the import wizard: the opened data set (chosen in the data set list) becomes a new
 * theme. The user gives the name of the theme and checks the attributes taken from the data set.
 */
public class ImportStep extends AbstractWizardStep implements ActionListener {

	private final InventorySuiteClient client;
	private final JLabel resourceLabel;
	private final JTextField nameField;
	private final AttributenTabel tabel = new AttributenTabel();
	private final JButton removeButton;
	private String resourceName;
	private String spatialType;

	/**
	 * Creates the step.
	 * @param client	the inventory suite
	 * @param wizard	the import wizard
	 * @param name		name of the step
	 * @param tooltip	description of the step
	 */
	public ImportStep(InventorySuiteClient client, I_Wizard wizard, String name, String tooltip) {
		super(wizard, name, tooltip);
		this.client = client;

		JPanel panel = WizardStyle.stepPanel();
		WizardStyle.text(panel, Settings.getLanguage("inventarisatie_suite.procedure.step.import.to.theme.text",
				"Give the name of the new theme. The attributes of the data set become the attributes of the theme."), 8);
		resourceLabel = OrbitComponents.createLabel("-");
		WizardStyle.component(panel, resourceLabel, 10);
		nameField = OrbitComponents.createTextField(20);
		nameField.addActionListener(this);
		JPanel row = WizardStyle.getFlowPanel();
		row.add(OrbitComponents.createLabel(Settings.getLanguage("inventarisatie_suite.procedure.step.import.to.theme.name.label", "Name Theme : ")));
		row.add(nameField);
		WizardStyle.component(panel, row, 10);
		JScrollPane scroll = OrbitComponents.createScrollPane(tabel.getTable());
		scroll.setPreferredSize(new Dimension(300, 160));
		WizardStyle.component(panel, scroll, 10);
		removeButton = OrbitComponents.createButton(Settings.getLanguage("inventarisatie_suite.procedure.theme.attributes.remove", "Remove"));
		removeButton.addActionListener(this);
		WizardStyle.button(panel, removeButton, 5);

		JPanel component = super.generateBasicComponent();
		WizardStyle.component(component, panel, VerticalLayout.place(5, true, true));
		super.setComponent(component);
	}

	/**
	 * Sets the data set to import: its name proposes the theme name, its attributes fill the table.
	 * @param resourceFile the name of the opened data set
	 */
	public void setNewResourceFile(String resourceFile) {
		clear();
		this.resourceName = resourceFile;
		resourceLabel.setText(Settings.getLanguage("inventarisatie_suite.procedure.step.import.to.theme.resource", "Data set : ") + resourceFile);
		String proposed = new File(resourceFile).getName();
		int dot = proposed.lastIndexOf('.');
		nameField.setText((dot > 0) ? proposed.substring(0, dot) : proposed);
		try {
			I_DataSet source = getSource();
			if (source != null) {
				spatialType = ResourceImport.sourceType(source);
				for (ThemaAttribuut attribute : ResourceImport.sourceAttributes(source))
					tabel.add(attribute);
			}
		} catch (Exception ex) {
			Message.printError("ImportStep", ex, "Error while reading data set " + resourceFile);
		}
		setCompleted(getSource() != null);
	}

	/**
	 * Empties the step.
	 */
	public void clear() {
		resourceName = null;
		spatialType = null;
		resourceLabel.setText("-");
		nameField.setText("");
		tabel.clear();
		setCompleted(false);
	}

	/** @return the opened data set to import, or null */
	public I_DataSet getSource() {
		return (resourceName == null) ? null : client.getOrbitClient().findDataSet(resourceName);
	}

	/** @return the name of the new theme */
	public String getThemeName() {
		return nameField.getText().trim();
	}

	/** @return the spatial type of the data set: "POINT", "LINE" or "AREA", or null */
	public String getSpatialType() {
		return spatialType;
	}

	/**
	 * @return the attributes of the new theme (without the required ones), or null when one is not fine
	 */
	public ArrayList<ThemaAttribuut> getAttributes() {
		String fault = tabel.check(client);
		if (fault != null) {
			Message.printWarning("ImportStep", fault);
			return null;
		}
		return tabel.getAttributes();
	}

	/**
	 * @return why the step is not ready (no data set, no name, a used name, a fault in the
	 *         attributes), or null when it is
	 */
	public String check() {
		if (getSource() == null)
			return Settings.getLanguage("inventarisatie_suite.procedure.step.import.to.theme.no.dataset", "No data set to import.");
		String name = getThemeName();
		if (name.length() == 0)
			return Settings.getLanguage("inventarisatie_suite.procedure.theme.dialog.window.warning.no.theme", "There is no name for the theme!");
		if (client.getThemeByDescription(name) != null || client.getDataSetNameByTheme(name) != null)
			return Settings.getLanguage("inventarisatie_suite.procedure.step.import.to.theme.used", "A theme with this name exists : ") + name;
		if (!"POINT".equals(spatialType) && !"LINE".equals(spatialType) && !"AREA".equals(spatialType))
			return Settings.getLanguage("inventarisatie_suite.procedure.step.import.to.theme.type", "The data set has no points, lines or areas.");
		return tabel.check(client);
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		if (event.getSource() == removeButton)
			tabel.removeSelected();
		setCompleted(getSource() != null && getThemeName().length() > 0);
	}
}
