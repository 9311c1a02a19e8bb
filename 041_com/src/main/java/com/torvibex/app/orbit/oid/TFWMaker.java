package com.torvibex.app.orbit.oid;

import com.torvibex.orbit.tool.image.database.ImageObject;
import com.torvibex.orbit.tool.image.database.ImageSpace;
import com.torvibex.orbit.tool.image.database.OrbitImageDatabase;
import com.torvibex.tool.image.util.GeoreferenceFile;
import com.torvibex.tool.message.Message;

import java.awt.geom.AffineTransform;
import java.io.File;

/**
* Utility for creating world files from Orbit Image Definitions.
*/

public class TFWMaker {

	/**
	* Create TFW files from an OID file.
	* @param sourceOIDFile Name of the source OID file.
	*/

	public static void makeTFWs(String sourceOIDFile) throws Exception {
		int addCount;
		OrbitImageDatabase imageDatabase;
		ImageObject image;
		ImageSpace imageSpace;
		AffineTransform mapTransform;
		String imageName;
		int level;
		int i;

		// Read the OID file
		Message.print("TFWMaker", "Reading source OID '" + sourceOIDFile + "'");
		// Every level and every image in it is processed. Images whose file does not exist on disk
		// are reported and skipped.
		imageDatabase = new OrbitImageDatabase(sourceOIDFile);

		// For each level
		addCount = 0;
		for (level = 0; level < imageDatabase.getImageSpaceCount(); level++) {
			Message.print("TFWMaker", "Processing OID level " + level);

			// For each image in the level
			imageSpace = imageDatabase.getImageSpace(level);
			for (i = 0; i < imageSpace.getImageCount(); i++) {

				// Create a world file for the image
				image = imageSpace.getImage(i);
				// Check the file exists
				imageName = image.getFileName();
				if (!(new File(imageName)).exists()) {
					Message.print("TFWMaker", "Image file '" + imageName + "' not found");
					continue;
				}
				// The image's own transform is written as its world file via
				// GeoreferenceFile.write.
				mapTransform = image.getTransform();
				Message.print("TFWMaker", "Writing world file for image '" + imageName + "'");
				GeoreferenceFile.write(imageName, mapTransform);
				addCount++;
			}

		}
		// The count includes only world files actually written, not skipped images.
		Message.print("TFWMaker", "Finished (" + addCount + " files written)");

	}

}
