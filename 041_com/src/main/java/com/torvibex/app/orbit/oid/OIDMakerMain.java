/*
 * Command-line entry for building an OID index from a source file or directory. It reads
 * sourcedir, targetfile and the optional root before start-up, initialises start-up and asserts an
 * in-house licence, then calls OIDMaker.make. The boolean from make is not checked, so a false
 * return still ends with status 0.
 */
package com.torvibex.app.orbit.oid;

import com.torvibex.tool.argument.Arguments;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.start.Start;
import com.torvibex.toolx.license.LicenseManager;

/**
* Main entry point for the OIDMaker utility.
*/

public class OIDMakerMain {

	/**
	* Main method.
	* @param args Command line arguments.
	*/

	public static void main(String[] args) {
		Arguments arguments;
		String source;
		String target;
		String root;

		try {

			// Get the arguments
			arguments = new Arguments(args);
			source = arguments.getValue("sourcedir");
			// printUsage ends the process with status 2, so a null source or target never reaches
			// OIDMaker.
			if (source == null) {
				printUsage();
			}
			target = arguments.getValue("targetfile");
			if (target == null) {
				printUsage();
			}
			// A null root is allowed; OIDMaker then uses its default file-parent root for the
			// entries.
			root = arguments.getValue("root");

			// Start and check security
			Start.init(arguments);
			// Runs after argument validation, so a usage error never triggers start-up or the
			// licence check.
			LicenseManager.assertInhouse();

			// Go for the OID maker
			OIDMaker.make(source, target, root);

			// Finished
			Start.exit(0);

		}
		catch (Exception e) {
			Message.printError("OIDMaker", e, "Error while making OID");
			Start.exit(1);
		}

	}

	/**
	* Print some help.
	*/

	private static void printUsage() {
		System.out.println("Application syntax : (use -argument:value)");
		System.out.println("");
		System.out.println(" systempath : the system path of the application");
		System.out.println(" sourcedir  : the source directory where the images are located");
		System.out.println(" targetfile : the (full) name the target OID file");
		System.out.println(" root       : the (optional) name the root entry for the OID");
		System.out.println("");
		System.out.println("Example : oidmaker -sourcedir:C:\\images\\photos -targetfile:C:\\images\\photos\\images.oid");
		System.exit(2);
	}

}
