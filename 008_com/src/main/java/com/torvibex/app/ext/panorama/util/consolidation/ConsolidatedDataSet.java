package com.torvibex.app.ext.panorama.util.consolidation;

import com.torvibex.orbitx.pointcloud.tool.trajectory.TAdjustments;
import com.torvibex.tool.progress.ProgressMonitor;

/**
 * Consolidates a data-set (trajectory points or photo locations) with adjustments: the objects in "Remove" ranges go, those in "Adjust" ranges are moved by their offset, and the offsets are added to the TA-DX, TA-DY and TA-DZ attributes the objects carry.
 */
public final class ConsolidatedDataSet {

	private ConsolidatedDataSet() {
	}

	/**
	 * Apply the adjustments to a data-set file.
	 *
	 * @param adjustments adjustments
	 * @param inputPath   data-set read
	 * @param outputPath  data-set written
	 * @param locations   true for photo locations (photo time), false for trajectory points
	 * @param monitor     progress monitor, or null
	 * @return number of objects written
	 */
	public static int consolidate(final TAdjustments adjustments, final String inputPath, final String outputPath,
			final boolean locations, final ProgressMonitor monitor) throws Exception {
		return AdjustmentWriter.apply(adjustments, inputPath, outputPath, locations, AdjustmentWriter.Action.CONSOLIDATE, monitor);
	}
}
