package com.torvibex.app.ext.feature_detection.volume;

import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.system.client.I_DataSet;

import java.awt.geom.AffineTransform;

/**
 * A height surface: the height at a position, interpolated from a DEM or a TIN.
 */
public abstract class Surface {

	/**
	 * The height of the surface at a position.
	 * @param coordinate the position with its CRS
	 * @param defaultHeight the height returned outside the surface
	 * @return the height, the invalid height of the surface where it has none, or the default
	 *         height outside it
	 */
	public abstract double getSurfaceHeight(CRSCoordinate coordinate, double defaultHeight) throws Exception;

	/**
	 * The surface of a dataset: a DEM or raster is read as it is, the triangles of any other
	 * dataset (a TIN, areas) are rastered on the given grid.
	 * @param dataSet the dataset
	 * @param geoTransform the transform of the grid from pixels to the dataset's CRS
	 * @param width the grid width in pixels
	 * @param height the grid height in pixels
	 * @param invalidHeight the height of the pixels no triangle covers
	 * @return the surface
	 */
	public static Surface create(I_DataSet dataSet, AffineTransform geoTransform, int width, int height,
			double invalidHeight) throws Exception {
		/* Step: a raster of heights. */
		if (VolumeDataType.isDEMDataSet(dataSet)) {
			return SurfaceRaster.createFromRaster(dataSet.getDataSetName());
		}
		/* Step: triangles. */
		return SurfaceRaster.createFromTIN(dataSet, geoTransform, width, height, invalidHeight);
	}
}
