package com.torvibex.app.orbit.oid;

import com.torvibex.tool.argument.Arguments;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.start.Start;
import com.torvibex.toolx.license.LicenseManager;

/**
* Main entry point for the TFWMaker utility.
*/

public final class TFWMakerMain {

	/**
	* Main method.
	* @param args The command line arguments.
	*/

	public static void main(String[] args) {
		Arguments arguments;

		// Get the arguments
		if (!(arguments = new Arguments(args)).has("oid")) {
			System.out.println("Application syntax : <APPLICATION-NAME> -oid:<OID-FILE-NAME>");
			System.out.println("where :");
			System.out.println(" <OID-FILE-NAME> : the name of an OID file");
			System.out.println("Example1 : tfwmaker -oid:C:\\photos\\photos.oid");
			System.out.println("Example2 : tfwmaker \"-oid:C:\\My Photos\\photos.oid\"");
			System.exit(2);
		}

		// Read the arguments
		try {
			String oid;

			Start.init(arguments);
			LicenseManager.assertInhouse();
			oid = arguments.getValue("oid");
			TFWMaker.makeTFWs(oid);

			// Finished
			Start.exit(0);
		}
		catch (Exception e) {
			// Any failure, including the licence check or reading the OID, ends with exit status
			// 1.
			Message.printError("TFWMakerMain", e, "Error while making TFWs");
			Start.exit(1);
		}

	}

}
