package com.torvibex.app.util.folder;

import com.torvibex.tool.argument.Arguments;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.start.Start;
import com.torvibex.toolx.license.LicenseManager;

import java.io.File;

/**
 * Moves files to sub folders with the same name as the files.
 */


public final class MoveToFolder
{



	// Move files
	public static void moveToFolder(
		String dirpath,
		String extension)
		throws Exception
	{
		String[] paths;
		// File.list() returns null when dirpath is not a readable directory. An empty directory
		// gives an empty array, so the run goes on and reports zero files.
		if ((paths = (new File(dirpath)).list()) == null) {
			Message.printWarning(
				"ImageConvertor",
				"Unable to find directory '" + dirpath + "'");
			return;
		}

		Message.print(
			"ImageConvertor",
			"Found " + paths.length + " files in directory '" + dirpath + "'");

		Message.print(
			"ImageConvertor",
			"Moving all '" + extension + "' files to subfolders");

		// Lowercase extension
		extension = extension.toLowerCase();

		// Move paths one by one
		int count  = 0;
		int failed = 0;
		String path;
		File   file;
		String name;
		for (int i = 0; i < paths.length; i++) {
			// Try to move file
			try {
				// Check if path is a regular file
				path = paths[i];
				file = new File(dirpath, path);
				if (file.isDirectory()) continue;
				// The folder name is everything before the last dot, so "a.b.tif" goes into folder
				// "a.b". Names without a dot are skipped before the extension check.
				int idx = path.lastIndexOf('.');
				if (idx < 0) continue;
				name = path.substring(0, idx);

				// Check extension
				if (!path.toLowerCase().endsWith(extension)) continue;

				// Create folder if needed
				File folder = new File(dirpath, name);
				// An existing folder of that name is reused, so running again only moves files
				// still left in dirpath.
				if (!folder.exists()) folder.mkdir();

				// Move file to folder
				if (file.renameTo(new File(folder, path))) {
					Message.print(
						"ImageConvertor",
						"Moved file '" + path + "'");
					count++;
				}
				else {
					Message.printWarning(
						"ImageConvertor",
						"Failed to move file '" + path + "'");
					// Exceptions caught below are reported but not counted, so count plus failed
					// can be less than the number of matching files.
					failed++;
				}
			}
			catch (Exception e) {
				Message.printError(
					"ImageConvertor",
					e,
					"Error while moving file");
			}
		}

		Message.print(
			"ImageConvertor",
			"Moved " + count + " files to subfolders");
		Message.print(
			"ImageConvertor",
			"Failed to move " + failed + " files to subfolders");
	}


	// Program start point
	public static void main(String[] args)
	{
		try {
			// Start normal application
			Arguments argums = new Arguments(args);
			Start.init(argums);

			// Assert application is inhouse
			LicenseManager.assertInhouse();

			// Check arguments
			String dir       = argums.getValue("dir", "");
			String extension = argums.getValue("extension", "");
			// Exit code 1 means missing arguments and 2 means an exception.
			if (dir.length() == 0 || extension.length() == 0) {
				Message.print("ImageConvertor", "Arguments: -dir:name -extension:name");
				Message.print("ImageConvertor", "Example: \"-dir:C:/myfiles/images\" -extension:tif");
				Start.exit(1);
			}

			// Move to folder
			moveToFolder(dir, extension);

			// End application
			Start.exit(0);
		}
		catch (Exception e) {
			Message.printError(
				"ImageConvertor",
				e,
				"Error while moving to subfolders");
			Start.exit(2);
		}
	}
}
