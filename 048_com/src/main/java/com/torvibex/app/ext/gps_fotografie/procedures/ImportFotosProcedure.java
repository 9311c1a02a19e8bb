/*
 * Static helpers that build and reset the photo import wizard. maakProcedure creates a
 * StandaardProcedure named by the client's import-wizard constant, with a localized title, and
 * gives it one ImportFotosStap step. That step receives the same procedure so it can signal finish
 * through its event manager. initialiseerProcedure is called on the result before the wizard
 * starts.
 */
package com.torvibex.app.ext.gps_fotografie.procedures;

import com.torvibex.app.edl.util.StandaardProcedure;
import com.torvibex.app.ext.gps_fotografie.GPSFotografieClient;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.wizard2.I_WizardStep;

public class ImportFotosProcedure {

	public static StandaardProcedure maakProcedure(GPSFotografieClient client) {
		String naam = GPSFotografieClient.WIZARD_IMPORT_PHOTOS;
		String beschrijving = Settings.getLanguage("gps_fototgrafie.import.photos.wizard.title",
				"Importeer fotos");

		StandaardProcedure procedure = new StandaardProcedure(client.getApplication(),
				naam, beschrijving, null);

		String importStapNaam = Settings.getLanguage("gps_fototgrafie.import.photos.wizard.step.name",
				"Importeer");
		String importStapBeschrijving = Settings.getLanguage("gps_fototgrafie.import.photos.wizard.step.tooltip",
				"Importeer fotos volgens TAG's");
		ImportFotosStap importFotosStap = new ImportFotosStap(client, procedure, importStapNaam, importStapBeschrijving);

		// The array holds exactly one step, so the wizard consists only of the import step.
		procedure.setStappen(new I_WizardStep[]{importFotosStap});

		return procedure;

	}

	public static void initialiseerProcedure(StandaardProcedure procedure) {
		// Clearing parameters is the only initialisation done here.
		procedure.clearParameters();
	}
}
