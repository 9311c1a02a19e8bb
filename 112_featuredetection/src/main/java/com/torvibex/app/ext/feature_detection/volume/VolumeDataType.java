package com.torvibex.app.ext.feature_detection.volume;

import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.system.client.I_DataSet;

/**
 * The kinds of dataset the volume detector takes as source or reference, told by the spatial type
 * of the dataset: a point cloud, a DEM (or other raster of heights), a TIN or areas.
 */
public final class VolumeDataType {

	/** Spatial types of {@link DataSetDescription#getSpatialType(com.torvibex.orbit.core.dataset.DataSet)}. */
	private static final int AREA = 30, POINT_CLOUD = 70, TIN_3D = 80, TIN = 90, DEM = 100, RASTER = 110;

	private VolumeDataType() {
	}

	private static int type(I_DataSet dataSet) {
		return dataSet == null ? -1 : DataSetDescription.getSpatialType(dataSet);
	}

	/**
	 * @param dataSet a dataset, may be null
	 * @return true for a point cloud
	 */
	public static boolean isPointCloudDataSet(I_DataSet dataSet) {
		return type(dataSet) == POINT_CLOUD;
	}

	/**
	 * @param dataSet a dataset, may be null
	 * @return true for a DEM or a raster of heights
	 */
	public static boolean isDEMDataSet(I_DataSet dataSet) {
		int type = type(dataSet);
		return type == DEM || type == RASTER;
	}

	/**
	 * @param dataSet a dataset, may be null
	 * @return true for a TIN
	 */
	public static boolean isTINDataSet(I_DataSet dataSet) {
		int type = type(dataSet);
		return type == TIN || type == TIN_3D;
	}

	/**
	 * @param dataSet a dataset, may be null
	 * @return true for a dataset of areas
	 */
	public static boolean isAreaDataSet(I_DataSet dataSet) {
		return type(dataSet) == AREA;
	}
}
