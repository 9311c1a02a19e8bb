package com.torvibex.orbitx.uif.util;

import com.torvibex.orbit.system.client.I_DataSet;

/**
 * Helpers on data sets.
 */
public final class DataSetUtil {

	private DataSetUtil() {
	}

	/**
	 * Tell if two data sets are the same data set: the same object, or the same name in the same
	 * client (two handles on one data set).
	 *
	 * @param dataSet1 a data set (may be null)
	 * @param dataSet2 a data set (may be null)
	 * @return true if both are the same data set, or both are null
	 */
	public static boolean same(I_DataSet dataSet1, I_DataSet dataSet2) {
		if (dataSet1 == dataSet2) {
			return true;
		}
		if (dataSet1 == null || dataSet2 == null) {
			return false;
		}
		String name1 = dataSet1.getDataSetName();
		return name1 != null && name1.equals(dataSet2.getDataSetName())
				&& dataSet1.getOrbitClient() == dataSet2.getOrbitClient();
	}
}
