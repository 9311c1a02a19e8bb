/*
 * Presents one RGBTileImage, supplied at construction, as a single-image, single-resolution tile
 * set with fixed 3-band 8-bit RGB models. The file-related methods do no work, so tile data comes
 * from the wrapped image and the tiles themselves.
 */
package com.torvibex.tool.image.tile;

import com.torvibex.tool.image.ImageColorModel;
import com.torvibex.tool.image.ImageSampleModel;
import com.torvibex.tool.image.StandardModels;
import com.torvibex.tool.image.util.ImageLoader;

import java.awt.geom.Rectangle2D;

/**
 * Implementation of {@link TiledImageSet} interface for RGB images
 */
public class RGBTileImageSet implements TiledImageSet {

	/**
	 * Only reported back by getFileName; openFile does not change it.
	 */
	private String fileName;
	private RGBTileImage tiledImage;

	public RGBTileImageSet(String fileName, RGBTileImage tiledImage) {
		super();
		this.fileName = fileName;
		this.tiledImage = tiledImage;
	}

	@Override
	public void openFile(String fileName) throws Exception {}

	/**
	 * No file is opened; the same instance is returned so callers can use it straight away.
	 */
	@Override
	public TiledImageSet openFileAsync(String fileName) throws Exception {
		return this;
	}

	@Override
	public void closeFile() throws Exception {}

	@Override
	public String getFileName() {
		return fileName;
	}

	/**
	 * Reports ready because the image is given to the constructor rather than loaded from a file.
	 */
	@Override
	public boolean isFileReady() {
		return true;
	}

	@Override
	public int getVersion() {
		return 0;
	}

	@Override
	public boolean isMultiResolution() {
		return false;
	}

	/**
	 * Sample count and data type are read from the sample model so they cannot disagree with it.
	 */
	@Override
	public int getSamplesPerPixel() {
		return getSampleModel().getSamplesPerPixel();
	}

	@Override
	public int getSampleDataType() {
		return getSampleModel().getSampleDataType();
	}

	@Override
	public ImageSampleModel getSampleModel() {
		return StandardModels.SM_3BAND_8BIT;
	}

	@Override
	public ImageColorModel getColorModel() {
		return StandardModels.CM_RGB;
	}

	/**
	 * No background, missing value, sample range, CRS or spatial bounds are defined, so these
	 * getters return null.
	 */
	@Override
	public Double getRasterBackground() {
		return null;
	}

	@Override
	public Double getRasterMissingValue() {
		return null;
	}

	@Override
	public double[] getMinMaxRasterSample() {
		return null;
	}

	@Override
	public boolean hasTransparentColor() {
		return false;
	}

	@Override
	public int getTransparentColor() {
		return 0;
	}

	@Override
	public int getTransparentColorMargin() {
		return 0;
	}

	@Override
	public boolean hasAlphaChannel() {
		return false;
	}

	@Override
	public String getCRS() {
		return null;
	}

	@Override
	public Rectangle2D getSpatialBounds() {
		return null;
	}

	@Override
	public int getTiledImageCount() {
		return 1;
	}

	/**
	 * imagePos is ignored, so every position yields the one image, matching a count of 1.
	 */
	@Override
	public TiledImage getTiledImage(int imagePos) {
		return tiledImage;
	}

	/**
	 * Both sizes are zero because no tile bytes are read from a file.
	 */
	@Override
	public int getTileHeaderDataSize(TileData tile, int tileIndex) {
		return 0;
	}

	@Override
	public int getTileDataSize(TileData tile, int tileIndex) {
		return 0;
	}

	@Override
	public String getTileContentType(TileData tile, int tileIndex) {
		return tiledImage.getImageContentType();
	}

	/**
	 * Returns the loaders the tile already holds without decoding; the position and alpha
	 * arguments are unused.
	 */
	@Override
	public ImageLoader[] decodeTileData(int imagePos, int level, int x, int y, int tileIndex, TileData tile, int compositeAlpha, int staticAlpha) {
		return tile.getTileLoaders();
	}
}
