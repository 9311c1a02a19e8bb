package com.torvibex.app.ext.panorama.util.consolidation;

import com.torvibex.orbitx.pointcloud.tool.trajectory.TAdjustments;
import com.torvibex.tool.progress.ProgressMonitor;

/**
 * Moves the objects of a data-set (trajectory points or photo locations) whose GPS time lies in an "Adjust" range of the adjustments by the offset of the range at that time; the other objects are kept as they are.
 */
public final class AdjustedDataSet {

	private AdjustedDataSet() {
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
	public static int adjust(final TAdjustments adjustments, final String inputPath, final String outputPath,
			final boolean locations, final ProgressMonitor monitor) throws Exception {
		return AdjustmentWriter.apply(adjustments, inputPath, outputPath, locations, AdjustmentWriter.Action.ADJUST, monitor);
	}
}
