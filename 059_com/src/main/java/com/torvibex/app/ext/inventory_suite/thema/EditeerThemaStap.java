package com.torvibex.app.ext.inventory_suite.thema;

import com.torvibex.app.ext.inventory_suite.InventorySuiteClient;
import com.torvibex.app.ext.inventory_suite.client.ThemeEditWizard;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.wizard2.AbstractWizardStep;
import com.torvibex.tool.wizard2.WizardStyle;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Third step of the theme edit wizard: the attributes of the chosen theme (without the required
 * ones). Titles can be changed, attributes added and removed; the update step gets them marked
 * "update", "add" or "remove".
 */
public final class EditeerThemaStap extends AbstractWizardStep implements ActionListener {

	private final InventorySuiteClient client;
	private final ThemeEditWizard wizard;
	private final SelecteerThemaEditeerStap selectStap;
	private final AttributenTabel tabel = new AttributenTabel();
	private final JButton addButton;
	private final JButton removeButton;
	private String loadedTheme;

	/**
	 * Creates the step.
	 * @param client		the inventory suite
	 * @param wizard		the theme edit wizard
	 * @param name			name of the step
	 * @param tooltip		description of the step
	 * @param selectStap	the step in which the theme is chosen
	 * @param dataStap		the step with the theme information
	 */
	public EditeerThemaStap(InventorySuiteClient client, ThemeEditWizard wizard, String name, String tooltip,
			SelecteerThemaEditeerStap selectStap, EditeerDataStap dataStap) {
		super(wizard, name, tooltip);
		this.client = client;
		this.wizard = wizard;
		this.selectStap = selectStap;

		JPanel panel = WizardStyle.stepPanel();
		WizardStyle.text(panel, Settings.getLanguage("inventarisatie_suite.procedure.theme.edit.step.attributes.text",
				"Change the titles of the attributes, or add and remove attributes."), 8);
		JScrollPane scroll = OrbitComponents.createScrollPane(tabel.getTable());
		scroll.setPreferredSize(new Dimension(300, 200));
		WizardStyle.component(panel, scroll, 10);
		addButton = OrbitComponents.createButton(Settings.getLanguage("inventarisatie_suite.procedure.theme.attributes.add", "Add"));
		removeButton = OrbitComponents.createButton(Settings.getLanguage("inventarisatie_suite.procedure.theme.attributes.remove", "Remove"));
		addButton.addActionListener(this);
		removeButton.addActionListener(this);
		WizardStyle.buttons(panel, new JButton[] {addButton, removeButton}, 5);

		JPanel component = super.generateBasicComponent();
		WizardStyle.component(component, panel, VerticalLayout.place(5, true, true));
		super.setComponent(component);
	}

	@Override
	public void activatedStep() {
		String theme = selectStap.getTheme();
		/* The attributes are read again only for another theme, so edits survive going back. */
		if (theme != null && !theme.equals(loadedTheme)) {
			tabel.clear();
			for (ThemaAttribuut attribute : readAttributes(client, selectStap.getDataSetName()))
				tabel.add(attribute);
			loadedTheme = theme;
		}
		wizard.setEnabledLastStep(theme != null);
	}

	/**
	 * Reads the attributes of a data set that are not required attributes, marked "update".
	 * @param client		the inventory suite
	 * @param dataSetName	the data set of the theme
	 * @return the attributes, empty when the data set is not open
	 */
	static ArrayList<ThemaAttribuut> readAttributes(InventorySuiteClient client, String dataSetName) {
		ArrayList<ThemaAttribuut> list = new ArrayList<ThemaAttribuut>();
		I_DataSet dataSet = (dataSetName == null) ? null : client.getOrbitClient().findDataSet(dataSetName);
		if (dataSet == null)
			return list;
		ModelDefinition model = InventorySuiteClient.getModelDefinition(dataSet);
		if (model == null)
			return list;
		AttributeSetDefinition set = model.getAttributeSet(0);
		for (int i = 0; i < set.size(); i++) {
			AttributeDefinition def = set.get(i);
			if (!InventorySuiteClient.isRequiredAttribute(def.getName()))
				continue;
			list.add(new ThemaAttribuut(def.getName(), def.getUserName(), InventorySuiteClient.getDataTypeAttribute(def.getType()), true,
					def.getExpression(), def.getAllowedValues(), def.getAllowedValuesProvider(), "update"));
		}
		Message.print("EditeerThemaStap", "Attributes of data set '" + dataSetName + "' : " + list.size());
		return list;
	}

	/**
	 * Checks the attributes and gives them for the update.
	 * @return the attributes, or null when one is not fine (the user is told why)
	 */
	public ArrayList<ThemaAttribuut> getAttributes() {
		String fault = tabel.check(client);
		if (fault != null) {
			Message.printWarning("EditeerThemaStap", fault);
			if (getComponent().isShowing())
				MessageDialog.showWarningDialog(getComponent(), fault,
						Settings.getLanguage("inventarisatie_suite.procedure.theme.dialog.window.warning.title", "Warning"));
			return null;
		}
		return tabel.getAttributes();
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		if (event.getSource() == addButton)
			tabel.addNew();
		else if (event.getSource() == removeButton)
			tabel.removeSelected();
	}
}
