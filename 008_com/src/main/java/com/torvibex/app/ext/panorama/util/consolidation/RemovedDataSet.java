package com.torvibex.app.ext.panorama.util.consolidation;

import com.torvibex.orbitx.pointcloud.tool.trajectory.TAdjustments;
import com.torvibex.tool.progress.ProgressMonitor;

/**
 * Removes objects from a data-set (trajectory points or photo locations) by their GPS time: those in a "Remove" range of the adjustments go; when the adjustments hold "Adjust" ranges, only the objects in them stay (the part of a run that is exported), moved by their offset.
 */
public final class RemovedDataSet {

	private RemovedDataSet() {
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
	public static int remove(final TAdjustments adjustments, final String inputPath, final String outputPath,
			final boolean locations, final ProgressMonitor monitor) throws Exception {
		return AdjustmentWriter.apply(adjustments, inputPath, outputPath, locations, AdjustmentWriter.Action.REMOVE, monitor);
	}
}
