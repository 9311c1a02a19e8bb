/*
 * Orders pyramids by descending view distance, so the farthest sorts first and nearer follow.
 */
package com.torvibex.orbitx.publisher.mobile;

import java.util.Comparator;

public final class PlanarPyramidSorter implements Comparator<PlanarPyramid>
{
	@Override
	public int compare(PlanarPyramid pyr1,PlanarPyramid pyr2)
	{
		double order = -(pyr1.viewDistance - pyr2.viewDistance);
		if (order < 0) return -1;
		if (order > 0) return +1;
		return 0;
	}
}
