package com.torvibex.app.ext.inventory_suite.thema;

import com.torvibex.app.ext.inventory_suite.InventorySuiteClient;
import com.torvibex.tool.wizard2.I_Wizard;

/**
 * The step of the MAMT import wizard: the MAMT data, opened as a data set and chosen in the data set
 * list, becomes a new theme with its objects, as in the import wizard.
 */
public final class ImportMamtStep extends ImportStep {

	/**
	 * @param client	the inventory suite client
	 * @param wizard	the MAMT import wizard
	 * @param name		the name of the step
	 * @param tooltip	the tooltip of the step
	 */
	public ImportMamtStep(InventorySuiteClient client, I_Wizard wizard, String name, String tooltip) {
		super(client, wizard, name, tooltip);
	}
}
