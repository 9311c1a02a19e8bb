/*
 * Orders data set objects by data set name, then model id, then object id; each later key decides
 * only when all earlier keys are equal.
 */
package com.torvibex.orbit.core.object;

import com.torvibex.tool.Strings;

import java.util.Comparator;

/**
 * Comparator class used to compare two DataSetObjects.
 * 
 */
public final class DataSetObjectComparator implements Comparator<DataSetObject> {
	
	/*
	 * (non-Javadoc)
	 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
	 */
	public final int compare(final DataSetObject dataOb1, final DataSetObject dataOb2) {
		int i = Strings.compareTo(dataOb1.getDataSetName(), dataOb2.getDataSetName());
		if (i != 0) {
			return i;
		}

		// Ids are compared with branches because subtracting two longs can overflow and give the
		// wrong sign, as with Long.MIN_VALUE minus 1.
		long l1 = dataOb1.getModelId();
		long l2 = dataOb2.getModelId();
		if (l1 < l2) {
			return -1;
		} else if (l1 > l2) {
			return 1;
		}
		
		l1 = dataOb1.getObjectId();
		l2 = dataOb2.getObjectId();
		if (l1 < l2) {
			return -1;
		} else if (l1 > l2) {
			return 1;
		}

		return 0;
	}

}
