/*
 * Command-line entry for building a multi-resolution OID: it rejects fewer than five tokens with
 * the usage text, then initialises start-up from the parsed arguments and asserts an in-house
 * licence. Only then does it read the named values, open an orbit client, hand everything to
 * MRMaker.make and close the client. Start.init must come before the licence check and before any
 * client is created.
 */
package com.torvibex.app.orbit.oid;

import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.tool.argument.Arguments;
import com.torvibex.tool.image.ImageWriteManager;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.start.Start;
import com.torvibex.toolx.license.LicenseManager;

/**
* Utility to create a multi-resolution OID file.
*/

public class MRMakerMain {

	/**
	* Main entry point.
	* @param args Command arguments.
	*/

	public static void main (String[] args) {

		// Fewer than 5 tokens prints the usage and exits with status 2 before any start-up or
		// licence check. Exit codes are 2 for usage, 1 for any error and 0 for success.
		if (args.length < 5) {
			System.out.println("Application syntax : -source:<SOURCE> -factor:<FACTOR> -tilesize:<TILESIZE> -target:<TARGET> -options:<OPTIONS>");
			System.out.println(" <OUTPUTNAME> <OUTPUTOPTIONS>");
			System.out.println("where :");
			System.out.println(" <SOURCE>   : the directory that contains the source images or");
			System.out.println("            : the name of an existing OID file");
			System.out.println(" <FACTOR>   : the sizing factor when going from one layer to the next (default 2)");
			System.out.println(" <TILESIZE> : the size of the tile images (default 2000)");
			System.out.println(" <TARGET>   : the name of the target OID file (without path or extensions)");
			System.out.println(" <OPTIONS>  : the output options for the images");
			System.out.println("Possible options are :");
			// The printed write properties are the keys accepted inside the semicolon-separated
			// options value shown in the examples.
			ImageWriteManager.printAllWritePropertyInfo();
			System.out.println();
			System.out.println("Example 1 : mrmaker -source:C:\\photos -factor:2 -tilesize:2000 -target:photos \"-options:type=BMP;pixelsize=24\"");
			System.out.println("Example 2 : mrmaker -source:C:\\photos -factor:2 -tilesize:1000 -target:photos \"-options:type=JPG;pixelsize=24\"");
			System.out.println("Example 3 : mrmaker -source:C:\\photos -factor:2 -tilesize:2500 -target:photos \"-options:type=OIF;pixelsize=1;compression=true;grayscale=true\"");
			System.out.println("Example 4 : mrmaker -source:C:\\photos -factor:2 -tilesize:2000 -target:photos \"-options:type=TIF;pixelsize=24\"");
			// Only the raw token count is checked here, so five tokens with wrong names still pass
			// and fail later inside the try block.
			System.exit(2);
		}

		try {
			Arguments arguments;
			String source;
			String target;
			int factor;
			int tileSize;
			String options;
			MRMaker mrMaker;
			I_OrbitClient client;

			// Prepare
			Start.init(arguments = new Arguments(args));
			// A failed licence assertion throws into the catch block, so nothing is read or
			// created and the exit status is 1.
			LicenseManager.assertInhouse();

			// Get the arguments
			source = arguments.getValue("source");
			// Missing factor or tilesize fall back to 2 and 2000; a non-numeric value makes
			// parseInt throw, which also ends in status 1.
			factor = Integer.parseInt(arguments.getValue("factor", "2"));
			tileSize = Integer.parseInt(arguments.getValue("tilesize", "2000"));
			target = arguments.getValue("target");
			options = arguments.getValue("options");

			// Create the image
			client = OrbitClientFactory.create();
			client.open();
			mrMaker = new MRMaker();
			mrMaker.make(client, source, factor, tileSize, target, options, false, null);
			// The client is closed only after make returns; an exception from open or make goes
			// straight to the catch block.
			client.close();

			// Finished
			Start.exit(0);
		}
		catch (Exception e) {
			Message.printError("MRMakerMain", e, "Error while making MR");
			Start.exit(1);
		}

	}

}
