package com.torvibex.app.orbit.oid;

import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.graphics.ViewGraphics;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.I_Viewport;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbit.tool.image.database.ImageSpace;
import com.torvibex.orbit.tool.image.database.OrbitImageDatabase;
import com.torvibex.tool.image.BufferedImageFactory;
import com.torvibex.tool.message.Message;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
* Interface with a multi-resolution OID file.
*/

public final class MultiResolutionPixelGrabber {

	/**
	* The orbit client.
	*/

	private I_OrbitClient client;

	/**
	* The dataset.
	*/

	private I_DataSet dataSet;

	/**
	* The image spaces.
	*/

	private ImageSpace[] imageSpaces;

	/**
	* Create a multi-resolution pixel grabber.
	* @param fileName the OID file name.
	*/

	public MultiResolutionPixelGrabber(String fileName) throws Exception {
		OrbitImageDatabase database;
		int i;

		// Initialize
		this.client = OrbitClientFactory.create();
		this.client.open();
		try {
		// The dataset is opened through the client, and the same file is read again below to reach
		// its image spaces directly.
		this.dataSet = this.client.openDataSet(fileName);

		// Reopen database through normal code
		database = new OrbitImageDatabase(fileName);
		// Level i is image space i, and level 0 is the original resolution that every other level
		// is measured against.
		this.imageSpaces = new ImageSpace[database.getImageSpaceCount()];
		for (i = 0; i < this.imageSpaces.length; i++) {
			this.imageSpaces[i] = database.getImageSpace(i);
		}
		Message.print("MultiResolutionPixelGrabber", "File '" + fileName + "' has " + this.imageSpaces.length + " levels");
		// getLevelSize and grab both measure from image 0 of space 0, so level 0 must hold exactly
		// one image. A file with no image spaces fails here with ArrayIndexOutOfBoundsException.
		if (this.imageSpaces[0].getImageCount() != 1) {
			throw new RuntimeException("MultiResolutionPixelGrabber : There should be 1 original image, not " + this.imageSpaces[0].getImageCount());
		}
		}
		catch (Exception e) {
			close();
			throw e;
		}

	}

	/**
	* Close and cleanup.
	*/

	public final void close() {

		// Cleanup
		if (this.client != null) {
			// A failing close is only logged, so the fields below are always cleared.
			try {
				this.client.close();
			}
			catch (Exception e) {
				Message.printError("MultiResolutionPixelGrabber", e, "Error while closing orbit client");
			}
		}
		// With client null, a second close does nothing. Any other method called after close fails
		// on the nulled fields.
		this.client = null;
		this.dataSet = null;
		this.imageSpaces = null;

	}

	/**
	* Get the number of levels.
	* @return The number of levels.
	*/

	public final int getLevelCount() {
		return this.imageSpaces.length;
	}

	/**
	* Get the size of the thumbnail for the image of the level.
	* @param level the level; level must go between 0 and 'levelCount' not included
	* @return An array of 2 values in format [Width, Height].
	*/

	public final int[] getLevelSize(int level) {
		double factor;
		int width;
		int height;

		// The factor is the level's pixel size over the original's, e.g. 4.0 / 1.0 = 4. A 10001 x
		// 6000 original then gives floor(2500.25) = 2500 by 1500. A level outside 0..levelCount-1
		// throws ArrayIndexOutOfBoundsException.
		factor = this.imageSpaces[level].getPixelSize() / this.imageSpaces[0].getPixelSize();
		width = (int)Math.floor(this.imageSpaces[0].getImage(0).getWidth() / factor);
		height = (int)Math.floor(this.imageSpaces[0].getImage(0).getHeight() / factor);

		return new int[] {width, height};
	}

	/**
	* Grab a thumbnail image for the OID file.
	* @param level The level from which to grab the image.
	* @param x X position for top left of thumbnail, relative to top-left of top-level thumbnail.
	* @param y Y position for top left of thumbnail, relative to top-left of top-level thumbnail.
	* @param width Width for thumbnail, relative to top-level thumbnail.
	* @param height Height for thumbnail, relative to top-level thumbnail.
	* @param pixels Will be filled with the result (0xAARRGGBB).
	*/

	public final void grab(int level, int x, int y, int width, int height, int[] pixels) throws Exception {
		BufferedImage image;
		Graphics2D graphics;
		double pixelSize;
		double factor;
		ViewDefinition view;
		I_Viewport viewport;

		// Create image and prepare
		image = BufferedImageFactory.createRGBInt(width, height, pixels, true);
		graphics = image.createGraphics();

		// Grab image
		pixelSize = this.imageSpaces[level].getPixelSize();
		factor = pixelSize / this.imageSpaces[0].getPixelSize();
		// The view scale is the inverse of the level's pixel size, e.g. pixel size 4 gives 0.25.
		view = new ViewDefinition(width, height, 0, 1.0 / (pixelSize * 1.0));
		viewport = this.client.openViewport("mrview", view);

		this.imageSpaces[0].getImage(0).getTransform(0, 0);
		// This centres the view on the requested rectangle, scaled from top-level to level-0
		// units. For example x=100, y=200, width=50, height=40, factor 2 gives (250, 360).
		view.setPointSystemArea((x + 0.5 * width) * factor, (y - 0.5 * height) * factor, 1.0, 0.0);
		viewport.render(new ViewGraphics(graphics), view, null);

		// Cleanup
		this.client.closeViewport(viewport.getViewName());
		graphics.dispose();

	}

}
