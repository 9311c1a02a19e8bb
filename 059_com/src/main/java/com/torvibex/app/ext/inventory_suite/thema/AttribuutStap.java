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

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Second step of the new theme wizard: the attributes of the theme besides the required ones.
 * The attributes are kept ("memorized") with {@link #setMemoryAttributes()}; only memorized
 * attributes go into the theme and only then the add step is enabled.
 */
public final class AttribuutStap extends AbstractWizardStep implements ActionListener {

	private final InventorySuiteClient client;
	private final ThemeCreateWizard wizard;
	private final DataStap dataStap;
	private final AttributenTabel tabel = new AttributenTabel();
	private final JButton addButton;
	private final JButton removeButton;
	private final JButton saveButton;
	private ArrayList<ThemaAttribuut> memoryAttributes = new ArrayList<ThemaAttribuut>();

	/**
	 * Creates the step.
	 * @param client	the inventory suite
	 * @param wizard	the new theme wizard
	 * @param name		name of the step
	 * @param tooltip	description of the step
	 * @param dataStap	the step with the theme information
	 */
	public AttribuutStap(InventorySuiteClient client, ThemeCreateWizard wizard, String name, String tooltip, DataStap dataStap) {
		super(wizard, name, tooltip);
		this.client = client;
		this.wizard = wizard;
		this.dataStap = dataStap;

		JPanel panel = WizardStyle.stepPanel();
		WizardStyle.text(panel, Settings.getLanguage("inventarisatie_suite.procedure.theme.new.step.attributes.text",
				"Add the attributes of the theme and save them. The required attributes are added by the inventory suite."), 8);
		JScrollPane scroll = OrbitComponents.createScrollPane(tabel.getTable());
		scroll.setPreferredSize(new Dimension(300, 200));
		WizardStyle.component(panel, scroll, 10);
		addButton = OrbitComponents.createButton(Settings.getLanguage("inventarisatie_suite.procedure.theme.attributes.add", "Add"));
		removeButton = OrbitComponents.createButton(Settings.getLanguage("inventarisatie_suite.procedure.theme.attributes.remove", "Remove"));
		saveButton = OrbitComponents.createButton(Settings.getLanguage("inventarisatie_suite.procedure.theme.attributes.save", "Save"));
		addButton.addActionListener(this);
		removeButton.addActionListener(this);
		saveButton.addActionListener(this);
		WizardStyle.buttons(panel, new JButton[] {addButton, removeButton, saveButton}, 5);

		JPanel component = super.generateBasicComponent();
		WizardStyle.component(component, panel, VerticalLayout.place(5, true, true));
		super.setComponent(component);
	}

	@Override
	public void activatedStep() {
		/* The add step waits for saved attributes. */
		wizard.setEnabledLastStep(false);
	}

	/**
	 * Adds an attribute to the table (an attribute with the same name is replaced).
	 * @param attribute the attribute
	 */
	public void addAttribute(ThemaAttribuut attribute) {
		tabel.add(attribute);
	}

	/**
	 * Keeps the attributes of the table for the theme and enables the add step.
	 * @return true when the attributes were fine and are kept
	 */
	public boolean setMemoryAttributes() {
		String fault = tabel.check(client);
		if (fault != null) {
			Message.printWarning("AttribuutStap", fault);
			if (getComponent().isShowing())
				MessageDialog.showWarningDialog(getComponent(), fault,
						Settings.getLanguage("inventarisatie_suite.procedure.theme.dialog.window.warning.title", "Warning"));
			return false;
		}
		memoryAttributes = tabel.getAttributes();
		Message.print("AttribuutStap", "Attributes of theme '" + dataStap.getNameTheme() + "' : " + memoryAttributes.size());
		setCompleted(true);
		wizard.setEnabledLastStep(true);
		return true;
	}

	/**
	 * @return the kept attributes (without the required ones)
	 */
	public ArrayList<ThemaAttribuut> getAttributes() {
		return new ArrayList<ThemaAttribuut>(memoryAttributes);
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		if (event.getSource() == addButton) {
			tabel.addNew();
		} else if (event.getSource() == removeButton) {
			tabel.removeSelected();
		} else if (event.getSource() == saveButton) {
			setMemoryAttributes();
			return;
		}
		/* A change in the table must be saved again. */
		setCompleted(false);
		wizard.setEnabledLastStep(false);
	}
}
