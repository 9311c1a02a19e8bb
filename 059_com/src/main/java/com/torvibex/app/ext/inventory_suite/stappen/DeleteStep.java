package com.torvibex.app.ext.inventory_suite.stappen;

import com.torvibex.app.ext.inventory_suite.InventorySuiteClient;
import com.torvibex.app.ext.inventory_suite.client.I_InventoryItemWizard;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.wizard2.AbstractWizardStep;
import com.torvibex.tool.wizard2.I_WizardStep2;
import com.torvibex.tool.wizard2.WizardStyle;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Wizard step to delete the inventory object selected in the map: it shows the object and,
 * after the user confirms, removes it with its photos, documents and point clouds.
 */
@SuppressWarnings("serial")
public final class DeleteStep extends AbstractWizardStep implements I_WizardStep2, ActionListener {

	/** The client. */
	private final InventorySuiteClient client;

	/** The label with the selected object. */
	private final JLabel objectLabel;

	/** The delete button. */
	private final JButton deleteButton;

	/**
	 * Creates the step.
	 *
	 * @param client the inventory suite client
	 * @param wizard the wizard
	 * @param title title of the step
	 * @param description description of the step
	 */
	public DeleteStep(InventorySuiteClient client, I_InventoryItemWizard wizard, String title, String description) {
		super(wizard, title, description);
		this.client = client;

		JPanel panel = WizardStyle.stepPanel();
		WizardStyle.text(panel, Settings.getLanguage("inventarisatie_suite.step.delete.text",
				"Selecteer een object in de kaart en druk op de toets om het te verwijderen."), 5);
		objectLabel = OrbitComponents.createLabel("");
		WizardStyle.component(panel, objectLabel, 5);
		deleteButton = OrbitComponents.createButton(Settings.getLanguage("inventarisatie_suite.step.delete.button", "Verwijder"));
		deleteButton.addActionListener(this);
		WizardStyle.button(panel, deleteButton, 5);

		JPanel basicComponent = super.generateBasicComponent();
		WizardStyle.component(basicComponent, panel, VerticalLayout.place(5, true, true));
		super.setComponent(basicComponent);
	}

	/**
	 * Shows the object that is selected now.
	 */
	@Override
	public void activatedStep() {
		refreshObject();
	}

	/* The label names theme and id of the selected object; delete needs one. */
	private void refreshObject() {
		String objId = client.getObjId();
		String theme = client.getObjectTheme();
		if (objId == null || client.getDataSetName() == null) {
			objectLabel.setText(Settings.getLanguage("inventarisatie_suite.step.delete.no_object", "Geen object geselecteerd"));
			deleteButton.setEnabled(false);
		} else {
			objectLabel.setText((theme == null ? "" : theme + " : ") + objId);
			deleteButton.setEnabled(true);
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() != deleteButton) {
			return;
		}
		refreshObject();
		String objId = client.getObjId();
		String dataSetName = client.getDataSetName();
		if (objId == null || dataSetName == null) {
			return;
		}
		/* Ask before removing. */
		String title = Settings.getLanguage("inventarisatie_suite.step.delete.confirm.title", "Verwijder inventaris");
		String message = Settings.getLanguage("inventarisatie_suite.step.delete.confirm.message", "Het geselecteerde object verwijderen?");
		if (MessageDialog.showQuestionDialog(null, message + " (" + objId + ")", title, 1) != 1) {
			return;
		}
		try {
			boolean removed = client.removeInventoryObject(dataSetName, objId);
			Message.print("DeleteStep", "Remove inventory-object " + objId + " : " + removed);
			if (removed) {
				client.repaintMap();
				setCompleted(true);
			} else {
				MessageDialog.showWarningDialog(null, Settings.getLanguage("inventarisatie_suite.step.delete.failed",
						"Het object kon niet verwijderd worden."), title);
			}
		} catch (Exception ex) {
			Message.printError("DeleteStep", ex, "Error while removing the inventory-object.");
			MessageDialog.showErrorDialog(null, ex.getMessage(), title);
		}
		refreshObject();
	}

	/**
	 * Follows the selection while the step is shown.
	 */
	@Override
	public void processEvent(String id, Object object) {
		if ("activatedStep".equals(id)) {
			refreshObject();
		}
	}

	/**
	 * The step can always be left; deleting is optional.
	 */
	@Override
	public boolean canProceed() {
		return true;
	}
}
