package com.torvibex.app.ext.inventory_suite.stappen;

import com.torvibex.app.ext.inventory_suite.InventorySuiteClient;
import com.torvibex.app.ext.inventory_suite.client.I_InventoryItemWizard;
import com.torvibex.app.ext.inventory_suite.panels.DetailPanel;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.wizard2.AbstractWizardStep;
import com.torvibex.tool.wizard2.I_WizardStep2;
import com.torvibex.tool.wizard2.WizardStyle;

import javax.swing.JPanel;

/**
 * Wizard step to fill in the attribute values of the inventory object: it brings the data tab
 * forward and shows the object's values in the update panel, where each change is stored.
 */
@SuppressWarnings("serial")
public final class EditPropertiesStep extends AbstractWizardStep implements I_WizardStep2 {

	/** The client. */
	private final InventorySuiteClient client;

	/**
	 * Creates the step.
	 *
	 * @param client the inventory suite client
	 * @param wizard the wizard
	 * @param title title of the step
	 * @param description description of the step
	 */
	public EditPropertiesStep(InventorySuiteClient client, I_InventoryItemWizard wizard, String title, String description) {
		super(wizard, title, description);
		this.client = client;

		JPanel panel = WizardStyle.stepPanel();
		WizardStyle.text(panel, Settings.getLanguage("inventarisatie_suite.step.data.text",
				"Vul de gegevens van het object in op het tabblad Data."), 5);
		JPanel basicComponent = super.generateBasicComponent();
		WizardStyle.component(basicComponent, panel, VerticalLayout.place(5, true, true));
		super.setComponent(basicComponent);
	}

	/**
	 * Shows the values of the current object in the data tab.
	 */
	@Override
	public void activatedStep() {
		showObject();
	}

	/**
	 * Shows the current object (theme and id of the client) in the update panel and brings the
	 * data tab forward; without an object nothing is shown.
	 */
	public void showObject() {
		String objId = client.getObjId();
		String theme = client.getObjectTheme();
		DetailPanel detailPanel = client.getDetailPanel();
		if (detailPanel == null) {
			return;
		}
		client.getInventarisatiePanel().setSelectedTab(detailPanel.getComponent());
		if (objId == null || theme == null) {
			Message.print("EditPropertiesStep", "No inventory-object to fill in.");
			return;
		}
		detailPanel.getUpdatePanel().toonInventaris(theme, objId, true);
		detailPanel.getUpdatePanel().setFocusFirsRow();
	}

	@Override
	public void processEvent(String id, Object object) {
		if ("activatedStep".equals(id)) {
			showObject();
		}
	}

	/**
	 * Values are stored as they are typed, so the step never blocks the wizard.
	 */
	@Override
	public boolean canProceed() {
		return true;
	}
}
