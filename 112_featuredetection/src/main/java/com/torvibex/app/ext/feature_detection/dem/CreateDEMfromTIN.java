/*
 * Rasterises one or more triangulated surfaces, where each part of an SPath is a triangle, into a
 * height grid. The combined bounding box of the TINs is moved into the target CRS and divided by
 * the pixel size to get the raster size. Each pixel's corner is then taken back to the TIN CRS and
 * given the height of the plane through the first triangle that contains it. Optional gap filling
 * follows, then the image, world file and CRS are written. getTIN loads the surfaces from a
 * dataset file.
 */
package com.torvibex.app.ext.feature_detection.dem;

import com.torvibex.detection.DetectionPropertyDefinition;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.dataset.MemoryDataSet;
import com.torvibex.orbit.core.geom.OPlane3D;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.orbit.tool.tin.TIN;
import com.torvibex.tool.image.images.RasterImage;
import com.torvibex.tool.image.util.GeoreferenceFile;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;

import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

/**
 * Class implementing the method to create a DEM from a TIN.
 * 
 */
public class CreateDEMfromTIN {
	/**
	 * Any exception, including a null tins, is caught at the end and reported only as a message. A
	 * cancel or stop from pm returns before anything is written.
	 */
	protected static void create(SPath[] tins, String tinCRS,
			DEMCreator demCreator, ProgressMonitor pm) {

		double _pixelSize = demCreator.params._pixelSize;
		double _invalidValueTarget = demCreator.params._invalidValueTarget;
		boolean _fillGaps = demCreator.params._fillGaps;
		String _targetFilename = demCreator.params._targetFilename;
		String _targetCRS = demCreator.params._targetCRS;

		try {

			double pixelSize = _pixelSize;
			double invalidValueTarget = _invalidValueTarget;
			boolean fillGaps = _fillGaps;
			String targetFilename = _targetFilename;
			String targetCRS = _targetCRS;

			Message.print(DEMCreator.MODULE, "Number of TINs received: " + tins.length);
			for (int i = 0; i < tins.length; i++) {
				SPath t = tins[i];
				Message.print(DEMCreator.MODULE,
						"TIN " + (i + 1) + " has " + t.getPartCount()
								+ " triangles.");
			}
			Message.print(DEMCreator.MODULE, "CRS of triangles: " + tinCRS);

			// Create image
			RasterImage newImage;

			// A null target CRS is handled the same as a failed check, so the raster is built in
			// the TIN CRS.
			if (targetCRS == null || !Utils.checkIfCRSIsMetric(targetCRS)) {
				Message.print(DEMCreator.MODULE,
						"Target CRS is not geometric. Changing target CRS to source CRS: "
								+ tinCRS + ".");
				targetCRS = tinCRS;
			}
			SpatialBounds sb = new SpatialBounds();

			// java.awt.Rectangle holds int fields, so these bounds are whole units.
			for (int i = 0; i < tins.length; i++) {
				Rectangle bounds = tins[i].getBounds();
				sb.addXY(bounds.getMinX(), bounds.getMinY());
				sb.addXY(bounds.getMaxX(), bounds.getMaxY());
			}

			SpatialBounds xyBounds = sb.transformToCRS(tinCRS, targetCRS);

			Message.print(
					DEMCreator.MODULE,
					"Raster world spatial bounds size X: " + xyBounds.getSizeX()
							+ ", size Y: " + xyBounds.getSizeY());

			// The sizes are rounded up, so the grid may overhang the bounds on the right and
			// bottom. For example, a width of 100.5 with pixel size 2 gives ceil(50.25) = 51
			// columns.
			int pixelMaxY = (int) Math.ceil(xyBounds.getSizeY() / pixelSize);
			int pixelMaxX = (int) Math.ceil(xyBounds.getSizeX() / pixelSize);

			Message.print(DEMCreator.MODULE,
					"Raster width: " + pixelMaxX + ", height: " + pixelMaxY);
			double[] samples = new double[pixelMaxX * pixelMaxY];

			// Raster transform
			AffineTransform at = new AffineTransform(pixelSize, 0, 0,
					-pixelSize, xyBounds.getMinX(), xyBounds.getMaxY());

			if (pm != null) {
				pm.newTask("Creating raster from TIN", 0, 1);
			}
			double perc = 1.0;

			Message.print(DEMCreator.MODULE, "Filling in raster samples...");
			// The transform from the raster CRS to the TIN CRS is null when none is needed, which
			// fillRasterSamples checks before every point.
			fillRasterSamples(samples, pixelMaxX, invalidValueTarget, at, tins,
					CRSTransform.isNeeded(targetCRS, tinCRS), pm, perc);
			// After a cancellation, the partly filled samples are discarded and no file is
			// produced.
			if (pm != null && (pm.shouldCancel() || pm.shouldStop())) {
				return;
			}

			if (fillGaps) {
				if (pm != null) {
					pm.newIndeterminateTask("Filling raster gaps");
				}
				Message.print(DEMCreator.MODULE, "Filling in raster gaps...");
				TIN.fillGaps(5, samples, pixelMaxX, pixelMaxY,
						invalidValueTarget, pm);
			}

			Message.print(DEMCreator.MODULE, "Creating raster file: " + targetFilename);
			newImage = RasterImage.createImage(samples, pixelMaxX, pixelMaxY,
					invalidValueTarget, at);
			// Write errors are only printed, and the progress task is still finished afterwards.
			try {
				RasterImage.writeImage(newImage, targetFilename);
				// The image format keeps no georeference, so it goes to a world file beside the image.
				GeoreferenceFile.write(targetFilename, newImage.getGeoTransform());
				DataSetCRS.setResourceCRS(targetFilename, targetCRS);
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (pm != null) {
				pm.finishTask();
			}

		} catch (Exception e) {
			Message.print(DEMCreator.MODULE, "Error creating DEM from TIN.");
		}
	}

	/**
	 * First builds three arrays indexed like tins: each TIN's bounding box, one plane per
	 * triangle, and each triangle as its own SPath for point tests. The triangle and plane arrays
	 * of one TIN share the part order of listParts.
	 */
	private static void fillRasterSamples(double[] samples, int pixelMaxX,
			double invalidValueTarget, AffineTransform at, SPath[] tins,
			CRSTransform toTINCRS, ProgressMonitor pm, double perc) {

		Rectangle[] tinsBBs = new Rectangle[tins.length];
		SPath[][] newTINs = new SPath[tins.length][];
		OPlane3D[][] tinsPlanes = new OPlane3D[tins.length][];
		for (int i = 0; i < tins.length; i++) {
			if (pm != null) {
				if (pm.shouldCancel() || pm.shouldStop()) {
					return;
				}
			}
			tinsBBs[i] = tins[i].getBounds();
			tinsPlanes[i] = planesFromParts(tins[i].listParts());
			SPart[] cp = tins[i].listParts();

			SPath[] tPart = new SPath[cp.length];
			for (int j = 0; j < tPart.length; j++) {
				tPart[j] = SPath.fromPart(cp[j]);
			}
			newTINs[i] = tPart;
		}

		// test each sample with each TIN
		double percSample = (1.0) / (1.0 * samples.length);
		// Cancellation and progress are checked only on every tenth sample.
		for (int i = 0; i < samples.length; i++) {
			// if there is a monitor, stop if it should stop or cancel
			if (i % 10 == 0) {
				if (pm != null) {
					if (pm.shouldCancel() || pm.shouldStop()) {
						return;
					}
					pm.position(((i * 1.0) * percSample));
				}
			}
			Point2D.Double imgP = new Point2D.Double();
			// Row-major index: with pixelMaxX 4, i = 9 maps to column 1, row 2. The pixel's
			// integer corner, not its centre, is transformed, and then taken to the TIN CRS.
			imgP.x = (i % pixelMaxX);
			imgP.y = ((i / pixelMaxX));
			Point2D.Double wP = new Point2D.Double();
			at.transform(imgP, wP);
			if (toTINCRS != null) {
				Coord3dDouble c = toTINCRS.transform(new Coord2dDouble(wP.x, wP.y));
				wP.setLocation(c.getX(), c.getY());
			}

			// The first TIN with a triangle that holds the point sets the sample; a TIN whose box
			// holds it but none of its triangles leaves it to the others.
			samples[i] = invalidValueTarget;
			for (int j = 0; j < tins.length; j++) {
				if (tinsBBs[j].contains(wP.x, wP.y)) {
					samples[i] = interpolateHeight(newTINs[j], tinsPlanes[j],
							new Coord2dDouble(wP.x, wP.y), invalidValueTarget);
					if (Double.compare(samples[i], invalidValueTarget) != 0) {
						break;
					}
				}
			}
		}

	}

	/**
	 * Each plane passes through the first three coordinates of its part. A part whose plane cannot
	 * be built gets null, and points inside that triangle then receive the invalid value.
	 */
	private static OPlane3D[] planesFromParts(SPart[] parts) {
		OPlane3D[] planes = new OPlane3D[parts.length];
		for (int i = 0; i < parts.length; i++) {
			try {
				planes[i] = OPlane3D.fromCoordinates(parts[i].getCoordinate(0),
						parts[i].getCoordinate(1), parts[i].getCoordinate(2));
			} catch (Exception e) {
				planes[i] = null;
			}
		}
		return planes;
	}

	/**
	 * Triangles are tried in order, and the first one containing the point decides the result,
	 * even when its plane is null.
	 */
	private static double interpolateHeight(SPath[] tin, OPlane3D[] plane,
			Coord2dDouble coord, double invalidValue) {
		for (int n = 0; n < tin.length; n++) {
			SPath tr = tin[n];
			if (tr.contains(coord.getX(), coord.getY())) {
				if (plane[n] == null) {
					return invalidValue;
				}
				return plane[n].getZ(coord.getX(), coord.getY());
			}
		}
		return invalidValue;
	}

	/**
	 * Returns null when loading fails or the dataset has no models. Otherwise it returns every
	 * non-null path of every object across all models, which may be an empty array.
	 */
	protected static SPath[] getTIN(String filename) {
		List<SPath> result = new ArrayList<SPath>();
		MemoryDataSet ds = null;
		try {
			ds = MemoryDataSet.loadFile(filename);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (ds == null) {
			return null;
		}

		Model[] ms = ds.getModels();
		if (ms == null || ms.length == 0) {
			return null;
		}

		for (Model m : ms) {
			// The double cast goes through a raw List so that the object list can be read as
			// SpatialInformationObject.
			List<SpatialInformationObject> objs = (List<SpatialInformationObject>) (List) m.listObjects();

			for (SpatialInformationObject o : objs) {
				SPath temp = o.getSpatialObject().getPath();
				if (temp != null) {
					result.add(temp);
				}
			}
		}

		return result.toArray(new SPath[result.size()]);
	}

	/**
	 * Returns three entries, for pixel size, target invalid value and gap filling, each taking its
	 * current value from demCreator.params.
	 */
	protected static DetectionPropertyDefinition[] getParameters(
			DEMCreator demCreator) {
		List<DetectionPropertyDefinition> list = new ArrayList<DetectionPropertyDefinition>();
		list.add(new DetectionPropertyDefinition("automated", "algorithm",
				Params.PIXEL_SIZE, "7",
				demCreator.params._pixelSize, "m", true));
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
