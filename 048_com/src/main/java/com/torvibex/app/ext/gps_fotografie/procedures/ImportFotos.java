/*
 * Runnable that opens the photo import wizard: it builds the procedure through
 * ImportFotosProcedure, clears its parameters, starts it and installs it as the client workspace's
 * wizard. Any exception from these steps is logged and reported to the user in an info dialog, and
 * no wizard is set.
 */
package com.torvibex.app.ext.gps_fotografie.procedures;

import com.torvibex.app.edl.util.StandaardProcedure;
import com.torvibex.app.ext.gps_fotografie.GPSFotografieClient;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;

public class ImportFotos implements Runnable{
	private GPSFotografieClient client;

	public ImportFotos(GPSFotografieClient client) {
		this.client = client;
	}

	public void run() {
		try {
			StandaardProcedure procedure;
			// The procedure is created and its parameters are cleared before start is called, and
			// it is only handed to the workspace after start returns without an exception.
			ImportFotosProcedure.initialiseerProcedure(procedure = ImportFotosProcedure.maakProcedure(client));

			procedure.start();
			client.getWorkspace()
					.setWizard(procedure);
		} catch (Exception e) {
			Message.printError("ImportFotos", e, "Error tijdens verwerking van procedure 'ImportFotos'.");
			MessageDialog.showInfoDialog(null, Settings.getLanguage("gps_fotografie.import.photos.error.text",
					"Error bij het importeren van foto's"),
					Settings.getLanguage("gps_fotografie.import.photos.error.title", "Importeer Fotos"));
		}

	}
}
