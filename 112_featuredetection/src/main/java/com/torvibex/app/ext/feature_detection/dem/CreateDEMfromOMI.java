/*
 * Converts a loaded DEM raster into a new raster file. The samples come from the DEM, or else from
 * band 0 of its image. Cells holding the source invalid value are either filled through
 * TIN.fillGaps or rewritten to the target invalid value. The result keeps the source width and
 * height, and its pixel-to-world transform is rebuilt in the target CRS only when
 * Utils.checkIfCRSIsMetric accepts that CRS. The two parameter methods expose the same
 * demCreator.params fields that create reads.
 */
package com.torvibex.app.ext.feature_detection.dem;

import com.torvibex.detection.DetectionPropertyDefinition;
import com.torvibex.orbit.core.coordinate.CoordinateUtils;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.orbit.tool.tin.TIN;
import com.torvibex.tool.Files;
import com.torvibex.tool.image.images.RasterImage;
import com.torvibex.tool.image.util.GeoreferenceFile;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Class implementing the method to create a DEM from an OMI raster.
 * 
 */
public class CreateDEMfromOMI {
	/**
	 * Returns without output when the DEM cannot be loaded or no samples can be obtained. pm may
	 * be null, so every progress call is guarded.
	 */
	protected static void create(DEMCreator demCreator, ProgressMonitor pm)
			throws Exception {

		String sourceFilename = demCreator.params._sourceFilename;
		String targetFilename = demCreator.params._targetFilename;
		double invalidSource = demCreator.params._invalidValueSource;
		double invalidTarget = demCreator.params._invalidValueTarget;
		boolean fillGaps = demCreator.params._fillGaps;
		String targetCRS = demCreator.params._targetCRS;

		double[] samples;
		DEM demSource = DEM.getDEM3(DEMCreator.MODULE, sourceFilename);
		if (demSource == null) {
			return;
		}
		// Read failures are only printed, which leaves samples null so the check below ends the
		// run.
		if ((samples = demSource.getRasterSamples()) == null) {
			try {
				samples = RasterImage.readDoubleImage(demSource.image, 0);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (samples == null) {
			return;
		}

		if (fillGaps) {
			if (pm != null) {
				pm.newIndeterminateTask("Filling gaps in raster");
			}
			// Works in place on the samples array over the source width and height, with
			// invalidSource marking the cells to fill.
			TIN.fillGaps(5, samples, demSource.getRasterWidth(),
					demSource.getRasterHeight(), invalidSource, pm);
		} else {
			if (pm != null) {
				pm.newTask("Changing missing sample value", 0, 1);
			}
			// Progress runs from 0 towards 1: with 4 samples the positions are 0, 0.25, 0.5 and
			// 0.75.
			double perc = 1.0 / (1.0 * samples.length);
			for (int i = 0; i < samples.length; i++) {
				if (pm != null) {
					pm.position(i * perc);
				}
				// This is an exact double comparison, so a NaN invalidSource never matches any
				// sample.
				if (samples[i] == invalidSource) {
					samples[i] = invalidTarget;
				}
			}
		}

		if (pm != null) {
			pm.newIndeterminateTask("Writting raster");
		}

		RasterImage demTarget;
		AffineTransform pToW = demSource.getPixelsToWorldTransformation();

		// When the check fails, the source transform is kept unchanged and the target CRS falls
		// back to the source CRS.
		if (!Utils.checkIfCRSIsMetric(targetCRS)) {
			Message.print(DEMCreator.MODULE,
					"Target CRS is not geometric. Changing target CRS to source CRS: "
							+ demSource.getCRS() + ".");
			targetCRS = demSource.getCRS();
		} else {

			// Change geographic coordinates to units.
			AffineTransform at = pToW;
			// Pixel corners (0,0) and (0,1) lie one row apart. Their distance after transforming
			// both into the target CRS becomes the pixel size on both axes. For example, points
			// 2.5 units apart give scales 2.5 and -2.5. Only the georeference changes; the samples
			// are not resampled.
			Point2D.Double p = new Point2D.Double();
			at.transform(new Point2D.Double(0, 0), p);
			Point2D.Double p1 = new Point2D.Double();
			at.transform(new Point2D.Double(0, 1), p1);
			Coord2dDouble pFac = new Coord2dDouble(p.x, p.y);
			Coord2dDouble pFac_ = new Coord2dDouble(p1.x, p1.y);

			Coord3dDouble cp3 = CRSTransform.transformCoordinate(
					new Coord3dDouble(pFac.getX(), pFac.getY(), 0),
					demSource.getCRS(), targetCRS);
			Coord3dDouble cp3_ = CRSTransform.transformCoordinate(
					new Coord3dDouble(pFac_.getX(), pFac_.getY(), 0),
					demSource.getCRS(), targetCRS);
			double dy = CoordinateUtils.distance2D(cp3, cp3_);

			// The negative y scale makes rows run downward from the top-left origin cp3.
			pToW = new AffineTransform(dy, 0, 0, -dy, cp3.getX(), cp3.getY());
		}

		demTarget = RasterImage.createImage(samples,
				demSource.getRasterWidth(), demSource.getRasterHeight(),
				invalidTarget, pToW);

		// With a null target filename, the raster is built but nothing is written.
		if (targetFilename != null) {
			Message.print(DEMCreator.MODULE, "Writing raster.");
			RasterImage.writeImage(demTarget, targetFilename);
			// The image format keeps no georeference, so it goes to a world file beside the image.
			GeoreferenceFile.write(targetFilename, demTarget.getGeoTransform());
			DataSetCRS.setResourceCRS(targetFilename, targetCRS);
			Message.print(DEMCreator.MODULE, "Written raster to '" + targetFilename + "'");

			// Copies the source's file with the same base name and the extension "olg" to sit
			// beside the target. Any exception here is swallowed, so the raster already written
			// stands.
			try {
				File olgSrc = new File(Files.replaceExtension(sourceFilename,
						"olg"));
				File olgTgt = new File(Files.replaceExtension(targetFilename,
						"olg"));

				Message.print(DEMCreator.MODULE, "Copy '" + olgSrc.getAbsolutePath()
						+ "' to '" + olgTgt.getAbsolutePath() + "'");

				Files.copyFile(olgSrc, olgTgt, null);
			} catch (Exception e) {
			}

		}

		if (pm != null) {
			pm.finishTaskWithMessage("Done");
		}
	}

	// Parameter definition.
	protected static DetectionPropertyDefinition[] getSourceParameters(
			DEMCreator demCreator) {

		// A single entry is returned, using the current source invalid value as its value and "m"
		// as its unit.
		List<DetectionPropertyDefinition> list = new ArrayList<DetectionPropertyDefinition>();
		list.add(new DetectionPropertyDefinition("automated", "algorithm",
				Params.SOURCE_INVALID_VALUE, "7",
				demCreator.params._invalidValueSource, "m", true));

		return list
				.toArray(new DetectionPropertyDefinition[list.size()]);
	}

	/**
	 * Returns two entries, for the target invalid value and the gap-filling flag, each taken from
	 * the current params.
	 */
	protected static DetectionPropertyDefinition[] getTargetParameters(
			DEMCreator demCreator) {

		List<DetectionPropertyDefinition> list = new ArrayList<DetectionPropertyDefinition>();
		list.add(new DetectionPropertyDefinition("automated", "algorithm",
				Params.TARGET_INVALID_VALUE, "7",
				demCreator.params._invalidValueTarget, "m", true));
		list.add(new DetectionPropertyDefinition("automated", "algorithm",
				Params.FILL_GAPS, "1",
				demCreator.params._fillGaps, null, true));

		return list
				.toArray(new DetectionPropertyDefinition[list.size()]);
	}
}
