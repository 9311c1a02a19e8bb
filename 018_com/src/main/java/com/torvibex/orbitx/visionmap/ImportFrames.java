/*
 * Reads per-photo XML frame files from a directory and writes a tab-separated photolist.txt with
 * position, estimated orientation and field of view for each photo. main turns command-line
 * options into strings for the string overload of doImportDirectory, which parses the offset and
 * clip-zone settings and calls the File overload. For each photo, a local geographic plane CRS is
 * created around the photo's longitude/latitude and the camera position is moved into it.
 * findBestZPoint then scans candidate ground heights, using computeOrientation to aim the camera
 * at the footprint corners and computeFootprintError to score how well the resulting view lands on
 * those corners. Each local CRS lives for one photo only and is dropped in a finally block.
 */
package com.torvibex.orbitx.visionmap;

import com.torvibex.orbit.core.coordinate.system.CRS;
import com.torvibex.orbit.core.coordinate.system.projection.LocalGeoGraphicPlane;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint2D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.geom.ReferenceFrame;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.core.spath.SPathFile;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.tool.Files;
import com.torvibex.tool.XMLDocuments;
import com.torvibex.tool.argument.Arguments;
import com.torvibex.tool.io.TrackedFileWriter;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mutable.MDouble;
import com.torvibex.tool.start.Start;
import com.torvibex.toolx.license.LicenseManager;

import java.io.BufferedWriter;
import java.io.File;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class implements the import of frame information for VisionMap photos.
 */
public final class ImportFrames
{
//==========================================================================
//= INTERNALS
//==========================================================================

	/**
	 Compute the orientation (pan, tilt, roll) looking from the center toward
	 the footprint placed at the given altitude. The footprint corners are given
	 in longitude/latitude, the center is in the CRS specified by the 'crsCode'.
	 */
	private static OPoint3D computeOrientation(String crsCode,
		OPoint3D center, OPoint2D U1, OPoint2D U2, OPoint2D U3, OPoint2D U4,
		double altitude)
	{
		// Each footprint corner is read as x/y in CRS code 4326 at the candidate altitude and
		// moved into crsCode, the same system as center, so all direction vectors below are
		// computed in one space.
		OPoint3D V1 = CRSTransform.transformPoint(new OPoint3D(U1.getX(), U1.getY(), altitude, false), "4326", crsCode);
		OPoint3D V2 = CRSTransform.transformPoint(new OPoint3D(U2.getX(), U2.getY(), altitude, false), "4326", crsCode);
		OPoint3D V3 = CRSTransform.transformPoint(new OPoint3D(U3.getX(), U3.getY(), altitude, false), "4326", crsCode);
		OPoint3D V4 = CRSTransform.transformPoint(new OPoint3D(U4.getX(), U4.getY(), altitude, false), "4326", crsCode);

		// Cutting each line at unit distance makes every corner count equally in the averages
		// below, however far it lies from the center.
		OPoint3D W1 = new OLine3D(center, V1, false).getPointAtDistance(1.0);
		OPoint3D W2 = new OLine3D(center, V2, false).getPointAtDistance(1.0);
		OPoint3D W3 = new OLine3D(center, V3, false).getPointAtDistance(1.0);
		OPoint3D W4 = new OLine3D(center, V4, false).getPointAtDistance(1.0);

		// i. The points above lie at distance 1 from the center, toward each corner.

		// ii. Forward points toward the average of all corners, up points from there
		// toward the average of the first two corners.

		OPoint3D centerForward = OPoint3D.getArrayAverage(new OPoint3D[]{W1, W2, W3, W4});
		// Subtracting center turns the averaged unit point into a forward vector relative to the
		// camera.
		OPoint3D dirF = centerForward.subtract(center);

		OPoint3D centerUp = OPoint3D.getArrayAverage(new OPoint3D[]{W1, W2});
		// The up vector runs from the forward mean toward the mean of corners 1 and 2, so the edge
		// between those two corners is treated as the top of the view.
		OPoint3D dirZ = centerUp.subtract(centerForward);

		// The three angles come back as pan, tilt and roll and are packed into the x, y and z of
		// an OPoint3D, which callers read back in that order.
		double[] angles = ViewProjection.fromForwardAndUpVectors(dirF, dirZ);
		double pan = angles[0];
		double tilt = angles[1];
		double roll = angles[2];
		return new OPoint3D(pan, tilt, roll, false);
	}

	/**
	 Compute the error between the position of the footprints of the
	 VisionMap photo and its estimated position given its altitude.
	 */
	private static double computeFootprintError(String crsCode,
		OPoint3D center, OPoint3D rotation, double FOVX, double FOVY,
		OPoint2D U1, OPoint2D U2, OPoint2D U3, OPoint2D U4,
		double altitude)
	{
		// Half-angle tangents give the ray offsets at unit forward distance, and Math.tan takes
		// radians, so FOVX of pi/2 gives DX = 1.
		double DX = Math.tan(0.5*FOVX);
		double DY = Math.tan(0.5*FOVY);

		// i. Observation rays in view coordinates
		OPoint3D W1 = new OPoint3D(-DX, 1.0, DY, true);
		// Together with W1 the rays go -x/+z, +x/+z, +x/-z, -x/-z with y forward, so corners 1 and
		// 2 share the +z edge that computeOrientation used as up, and each Wn is later compared
		// with Un.
		OPoint3D W2 = new OPoint3D(DX, 1.0, DY, true);
		OPoint3D W3 = new OPoint3D(DX, 1.0, -DY, true);
		OPoint3D W4 = new OPoint3D(-DX, 1.0, -DY, true);

		// ii. Rotate to observation rays in world coordinates
		ReferenceFrame frame = new ReferenceFrame(center, rotation.getX(), rotation.getY(), rotation.getZ());
		// Each ray is transformed in place, with the same point passed as both source and target.
		frame.frameToWorld(W1, W1);
		frame.frameToWorld(W2, W2);
		frame.frameToWorld(W3, W3);
		frame.frameToWorld(W4, W4);

		// iii. Intersect the rays with the altitude
		OLine3D R1 = new OLine3D(center, W1, false);
		OLine3D R2 = new OLine3D(center, W2, false);
		OLine3D R3 = new OLine3D(center, W3, false);
		OLine3D R4 = new OLine3D(center, W4, false);

		// getPointAtZ gives the line parameter where the ray reaches z = altitude, and getPoint
		// turns that parameter into the estimated ground corner.
		OPoint3D Z1 = R1.getPoint(R1.getPointAtZ(altitude));
		OPoint3D Z2 = R2.getPoint(R2.getPointAtZ(altitude));
		OPoint3D Z3 = R3.getPoint(R3.getPointAtZ(altitude));
		OPoint3D Z4 = R4.getPoint(R4.getPointAtZ(altitude));

		// iv Reproject reference points
		OPoint3D V1 = CRSTransform.transformPoint(new OPoint3D(U1.getX(), U1.getY(), altitude, false), "4326", crsCode);
		OPoint3D V2 = CRSTransform.transformPoint(new OPoint3D(U2.getX(), U2.getY(), altitude, false), "4326", crsCode);
		OPoint3D V3 = CRSTransform.transformPoint(new OPoint3D(U3.getX(), U3.getY(), altitude, false), "4326", crsCode);
		OPoint3D V4 = CRSTransform.transformPoint(new OPoint3D(U4.getX(), U4.getY(), altitude, false), "4326", crsCode);

		// v. Average distance between reference and estimated corners
		double error = (V1.getDistance(Z1) + V2.getDistance(Z2) + V3.getDistance(Z3) + V4.getDistance(Z4))/4.0;
		// The error is in the units of crsCode; corner distances of 2, 4, 4 and 6 give an error of
		// 4.
		return error;
	}

	/**
	 Find a 'best' Z for which the observed corners are as close as possible
	 to their reprojection onto the corners of the photograph.

	 <p/>
	 Return the orientation for that Z; the Z itself and its error are stored
	 in the given holders.
	 */
	private static OPoint3D findBestZPoint(String crsCode,
		OPoint3D position, double FOVX, double FOVY,
		OPoint2D U1, OPoint2D U2, OPoint2D U3, OPoint2D U4,
		MDouble bestError, MDouble bestErrorFootprint)
	{
		// A zminerror of 0 stands for nothing found yet, so the first candidate of the coarse pass
		// is always taken.
		double zmin = 0;
		double zminerror = 0;
		// Coarse pass over 600 whole-number heights from -200 to 399, each scored by building the
		// orientation for that height and measuring its footprint error.
		for(int z=-200; z<400; z++) {
			OPoint3D U = computeOrientation(crsCode, position, U1, U2, U3, U4, z);
			double error = computeFootprintError(
				crsCode, position, U, FOVX, FOVY, U1, U2, U3, U4, z);
			if ((zminerror == 0) || (error < zminerror)) {
				zmin = z;
				zminerror = error;
			}
		}
		// Fine pass over 201 heights in steps of 0.01 within one unit of the best coarse height,
		// so 57 gives 56.00 to 58.00; the coarse result stays unless a finer height is strictly
		// better.
		double zcenter = zmin;
		for(int t=-100; t<=100; t++) {
			double z = zcenter + 0.01*t;
			OPoint3D U = computeOrientation(crsCode, position, U1, U2, U3, U4, z);
			double error = computeFootprintError(
				crsCode, position, U, FOVX, FOVY, U1, U2, U3, U4, z);
			if ((zminerror == 0) || (error < zminerror)) {
				zmin = z;
				zminerror = error;
			}
		}
		Message.print("PhotoTypeVisionMap", "Best z is "+zmin+" (error "+zminerror+")");
		// The chosen height goes into bestError and its footprint error into bestErrorFootprint,
		// and the orientation is computed once more for the returned height.
		bestError.set(zmin);
		bestErrorFootprint.set(zminerror);
		return computeOrientation(crsCode, position, U1, U2, U3, U4, zmin);
	}

	/**
	 * Writes the photolist.txt header, then handles every .xml file of photoDirectory except
	 * *.model.xml, adding one row per photo that is neither clipped nor failing. offsetZ only
	 * shifts the written Z. When zonePath is null, zoneCRSCode and zonePathAltitude are not used
	 * and no photo is clipped.
	 */
	public static void doImportDirectory(File photoDirectory, double offsetZ,
		String zoneCRSCode, SPath zonePath, double zonePathAltitude)
		throws Exception {
		// A missing directory only logs an error and returns before photolist.txt is opened.
		if (!photoDirectory.exists()) {
			Message.printError("PhotoTypeVisionMap", "Failed to find photo directory '"+photoDirectory+"'");
			return;
		}
		File file = new File(photoDirectory, "photolist.txt");
		// The output goes into the photo directory itself; the header below fixes the 11
		// tab-separated columns that each data row must match.
		BufferedWriter writer = new BufferedWriter(new TrackedFileWriter(file));
		writer.write("PhotoId"); writer.write("\t");
		writer.write("X"); writer.write("\t"); writer.write("Y"); writer.write("\t"); writer.write("Z");
		writer.write("\t");
		writer.write("Pan"); writer.write("\t"); writer.write("Tilt"); writer.write("\t"); writer.write("Roll");
		writer.write("\t");
		writer.write("FOVX"); writer.write("\t"); writer.write("FOVY");
		writer.write("\t");
		writer.write("FootprintHeight");
		writer.write("\t");
		writer.write("OrientationError");
		writer.newLine();

		// photoFiles counts every matching xml file, including ones skipped for a missing element,
		// which count neither as imported nor as errors.
		int photoFiles = 0;
		int photoFilesImported = 0;
		int photoFilesInError = 0;
		int photoFilesClipped = 0;

		for(String fn : photoDirectory.list()) {
			// Model files also end in .xml, so they have to be excluded explicitly.
			if (!fn.endsWith(".xml") || fn.endsWith(".model.xml")) {
				continue;
			}
			String photoId = Files.trimExtension(fn);
			photoFiles++;
			Message.print("PhotoTypeVisionMap", "Import of photo '"+photoId+"' ("+photoFiles+","+photoFilesImported+")");

			// Declared outside the try so the finally block can drop the local CRS however the
			// photo ends.
			CRS crs = null;
			try {
				Document document = XMLDocuments.readDocument(new File(photoDirectory, fn).getPath());
				if (document == null) {
					Message.printError("PhotoTypeVisionMap", "No frame document");
					continue;
				}

				Element element = document.getDocumentElement();
				if (element == null) {
					Message.printError("PhotoTypeVisionMap", "No frame element");
					continue;
				}

				Element elementSixDOF = (Element)XMLDocuments.getChild(element, "SixDOF");
				if (elementSixDOF == null) {
					Message.printError("PhotoTypeVisionMap", "No 'SixDOF' element");
					continue;
				}

				// A value that does not parse as a number throws, and the catch below counts the
				// photo as an error instead of stopping the directory.
				double X = Double.parseDouble(XMLDocuments.getChildValue(elementSixDOF, "X", null));
				double Y = Double.parseDouble(XMLDocuments.getChildValue(elementSixDOF, "Y", null));
				double Z = Double.parseDouble(XMLDocuments.getChildValue(elementSixDOF, "Z", null));
				double Omega = Double.parseDouble(XMLDocuments.getChildValue(elementSixDOF, "Omega", null));
				double Phi = Double.parseDouble(XMLDocuments.getChildValue(elementSixDOF, "Phi", null));
				double Kappa = Double.parseDouble(XMLDocuments.getChildValue(elementSixDOF, "Kappa", null));

				double FOVX = Double.parseDouble(XMLDocuments.getChildValue(elementSixDOF, "FOVX", null));
				double FOVY = Double.parseDouble(XMLDocuments.getChildValue(elementSixDOF, "FOVY", null));

				Message.print("PhotoTypeVisionMap", "Position: ("+X+","+Y+","+Z+")");

				Element elementFootprint = (Element)XMLDocuments.getChild(element, "Footprint");
				if (elementFootprint == null) {
					Message.printError("PhotoTypeVisionMap", "No 'Footprint' element");
					continue;
				}

				double X1 = Double.parseDouble(XMLDocuments.getChildValue(elementFootprint, "X1", null));
				double Y1 = Double.parseDouble(XMLDocuments.getChildValue(elementFootprint, "Y1", null));
				double X2 = Double.parseDouble(XMLDocuments.getChildValue(elementFootprint, "X2", null));
				double Y2 = Double.parseDouble(XMLDocuments.getChildValue(elementFootprint, "Y2", null));
				double X3 = Double.parseDouble(XMLDocuments.getChildValue(elementFootprint, "X3", null));
				double Y3 = Double.parseDouble(XMLDocuments.getChildValue(elementFootprint, "Y3", null));
				double X4 = Double.parseDouble(XMLDocuments.getChildValue(elementFootprint, "X4", null));
				double Y4 = Double.parseDouble(XMLDocuments.getChildValue(elementFootprint, "Y4", null));

				// Degrees to radians
				crs = LocalGeoGraphicPlane.createLocalCRS("local:" + photoId, CRS.getCRS("4326"), X * 0.017453292519943295, Y * 0.017453292519943295, true);
				// The code of the new per-photo CRS, named from photoId, is used as the CRS string
				// in every later transform for this photo.
				String localCrsCode = "" + crs.getCode();

				OPoint2D U1 = new OPoint2D(X1, Y1, false);
				OPoint2D U2 = new OPoint2D(X2, Y2, false);
				OPoint2D U3 = new OPoint2D(X3, Y3, false);
				OPoint2D U4 = new OPoint2D(X4, Y4, false);

				// The camera position, given as longitude/latitude and Z in 4326, is moved into
				// the local CRS, where the height search and the clip test take place.
				OPoint3D position = CRSTransform.transformPoint(new OPoint3D(X, Y, Z, false), "4326", localCrsCode);

				// Filled by findBestZPoint: bestZ gets the chosen height and bestZMinError its
				// footprint error, and both end up in the last two columns.
				MDouble bestZ = new MDouble(0);
				MDouble bestZMinError = new MDouble(0);
				OPoint3D finalOrientation = findBestZPoint(localCrsCode, position, FOVX, FOVY, U1, U2, U3, U4, bestZ, bestZMinError);
				double finalOmega = finalOrientation.getX();
				double finalPhi = finalOrientation.getY();
				double finalKappa = finalOrientation.getZ();

				boolean clip = false;
				if (zonePath != null) {
					// The frame's forward axis (0, 1, 0) becomes a world ray from the camera,
					// which is cut at zonePathAltitude; the hit point is moved into the zone CRS,
					// and the photo is clipped when that point lies outside zonePath.
					ReferenceFrame frame = new ReferenceFrame(position, finalOmega, finalPhi, finalKappa);
					OPoint3D pointAtInf = new OPoint3D(0, 1, 0, true);
					frame.frameToWorld(pointAtInf, pointAtInf);
					OLine3D line = new OLine3D(position, pointAtInf, false);
					OPoint3D lwgs84 = line.getPoint(line.getPointAtZ(zonePathAltitude));
					OPoint3D lzone = CRSTransform.transformPoint(lwgs84, localCrsCode, zoneCRSCode);

					boolean isin = zonePath.contains(lzone.getX(), lzone.getY());
					clip = (!isin);
				}

				if (clip) {
					photoFilesClipped++;
				} else {
					// Z is written with the offset applied.
					writer.write(photoId);
					writer.write("\t");
					// X and Y are written as read from the frame file, not in the local CRS.
					writer.write(""+X);
					writer.write("\t");
					writer.write(""+Y);
					writer.write("\t");
					writer.write(""+(Z+offsetZ));
					writer.write("\t");
					// The angles come from findBestZPoint in pan, tilt and roll order, filling the
					// Pan, Tilt and Roll columns.
					writer.write(""+finalOmega);
					writer.write("\t");
					writer.write(""+finalPhi);
					writer.write("\t");
					writer.write(""+finalKappa);
					writer.write("\t");
					writer.write(""+FOVX);
					writer.write("\t");
					writer.write(""+FOVY);
					writer.write("\t");
					writer.write(""+bestZ.get());
					writer.write("\t");
					writer.write(""+bestZMinError.get());
					writer.newLine();
					// Flushing after each row puts it into the file as soon as its photo is done.
					writer.flush();
					photoFilesImported++;
				}
			} catch(Exception e) {
				// A failure inside one photo is logged and counted, and the loop goes on with the
				// next file.
				Message.printError("PhotoTypeVisionMap", e, "Error while importing photo '"+photoId+"'");
				photoFilesInError++;
			} finally {
				// This also runs after continue and exceptions; crs is non-null only once creation
				// has succeeded, so only a CRS that was made gets dropped.
				if (crs != null) {
					LocalGeoGraphicPlane.dropLocalCRS(crs, true);
				}
			}
		}

		// The writer is closed only after the loop, and the summary reports the imported, error
		// and clipped counts.
		writer.close();
		Message.print("PhotoTypeVisionMap", "Imported "+photoFilesImported+" photos ("+photoFilesInError+" errors) to file '"+file+"'");
		Message.print("PhotoTypeVisionMap", "Clipped "+photoFilesClipped+" photos");
	}

	/**
	 * Converts string options into the File overload's arguments: an empty offsetZString gives an
	 * offset of 0, and an empty clipZoneFile turns clipping off, leaving the zone, its CRS code
	 * and clipZoneZString unused.
	 */
	public static void doImportDirectory(File dir, String offsetZString, String clipZoneFile,
		String clipZoneZString) throws Exception {
		double OffsetZ = 0;
		if (offsetZString.length() > 0) {
			OffsetZ = Double.parseDouble(offsetZString);
		}
		SPath clipZone = null;
		double clipZoneZ = 0;
		String clipZoneCode = null;
		if (clipZoneFile.length() > 0) {
			// The zone's CRS code is looked up from the file so that clip points can be moved into
			// the zone's own coordinates.
			clipZoneCode = DataSetCRS.getResourceCRS(clipZoneFile);
			Message.print("PhotoTypeVisionMap", "Reading clip zone '" + clipZoneFile + "' (crs "+clipZoneCode+")");
			ArrayList paths = new ArrayList<>();
			SPathFile.load(paths, true, clipZoneFile);
			// Only the first path in the file is used as the zone; a file with no paths leaves
			// clipZone null, so clipping is off even though a file was given.
			if (paths.size() > 0) {
				clipZone = (SPath)paths.get(0);
			}
			// Parsed only when a clip zone file is given; an empty or non-numeric value then
			// throws and ends the run through main's catch.
			clipZoneZ = Double.parseDouble(clipZoneZString);
		}
		doImportDirectory(dir, OffsetZ, clipZoneCode, clipZone, clipZoneZ);
	}

	/**
	 * Command-line entry: initializes the runtime from the arguments, requires an in-house
	 * license, reads PhotoDirectory, ClipZoneFile, ClipZoneZ and OffsetZ with empty-string
	 * defaults, and exits with 0 on success or 1 on any caught exception.
	 */
	public static void main(String[] args) {
		try {
			Arguments options = new Arguments(args);
			Start.init(options);

			LicenseManager.assertInhouse();

			String dir = options.getValue("PhotoDirectory", "");
			String clipZoneFile = options.getValue("ClipZoneFile", "");
			String clipZoneZ = options.getValue("ClipZoneZ", "");
			String offsetZ = options.getValue("OffsetZ", "");

			Message.print("PhotoTypeVisionMap", "Photo dir is '" + dir +"'");
			Message.print("PhotoTypeVisionMap", "ClipZone file is '" + clipZoneFile +"'");
			Message.print("PhotoTypeVisionMap", "ClipZone Z is '" + clipZoneZ +"'");
			Message.print("PhotoTypeVisionMap", "OffsetZ is '" + offsetZ +"'");

			doImportDirectory(new File(dir), offsetZ, clipZoneFile,
				clipZoneZ);
			Message.print("PhotoTypeVisionMap", "Done");
			Start.exit(0);
		} catch(Exception e) {
			Message.printError("PhotoTypeVisionMap", e, "Error while importing visionmap photos");
			Start.exit(1);
		}
	}
}
