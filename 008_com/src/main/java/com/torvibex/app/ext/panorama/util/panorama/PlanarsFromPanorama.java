/*
 * Renders each panorama of a photo project into several perspective planar images at chosen pan
 * angles, writing each image to a file and one line per image into a space-separated list.
 * createPlanars reads the project, picks for each photo the processed .omi image (or the original
 * .jpg when that is missing or orientations are ignored), builds its projection, then renders and
 * records one view per pan. main turns command-line arguments with defaults into a createPlanars
 * call with no monitor and default output directory, list file and extension. The list writer and
 * the project are closed in nested finally blocks.
 */
package com.torvibex.app.ext.panorama.util.panorama;

import com.torvibex.app.ext.mapping.util.MappingUtil;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.orbit.core.object.DataSetObject;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.render.ViewRasterPerspective;
import com.torvibex.orbit.core.render.buffer.ColorBuffer;
import com.torvibex.orbitx.photo.photo.PhotoImage;
import com.torvibex.orbitx.photo.photo.PhotoImageFile;
import com.torvibex.orbitx.photo.photo.PhotoProjection;
import com.torvibex.orbitx.photo.project.PhotoProject;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.Strings;
import com.torvibex.tool.argument.Arguments;
import com.torvibex.tool.image.ImageWriteManager;
import com.torvibex.tool.image.cache.ImagePixelCache;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.start.Start;

import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.Properties;

public final class PlanarsFromPanorama{
	private PlanarsFromPanorama(){
	}

	/**
	 * Create planars from panoramas
	 *
	 * @param panoramaFileName   Panorama project file name
	 * @param imageListFileName  Image list to be written
	 * @param outputDirectory    Output directory
	 * @param extension          Extension
	 * @param planarCount        Number of planars per panoramas
	 * @param tilt               Tilt angle (0 = horizontal)
	 * @param fov                FOV angle
	 * @param planarWidth        Planar width
	 * @param planarHeight       Planar height
	 * @param customPanList      Custom pan angles (separated by commas)
	 * @param relativePan        Relative pan angles?
	 * @param ignoreOrientations Ignore orientation files?
	 * @param monitor            Progress monitor
	 * @return Has something been processed?
	 * @throws Exception Exception
	 */
	public static boolean createPlanars(String panoramaFileName,
			String imageListFileName,
			String outputDirectory,
			String extension,
			int planarCount,
			double tilt,
			double fov,
			int planarWidth,
			int planarHeight,
			String customPanList,
			boolean relativePan,
			boolean ignoreOrientations,
			ProgressMonitor monitor) throws Exception{
		Message.print("PlanarsFromPanorama", "Creating planars from panoramas");
		Message.print("PlanarsFromPanorama", "Relative pan? " + relativePan);
		Message.print("PlanarsFromPanorama", "Custom pan-list? '" + customPanList + "'");

		//check output directory
		String parentDir = FileSystem.getParentFile(panoramaFileName);
		// When null, planars go into a "planars" folder beside the project file.
		if(outputDirectory == null){
			outputDirectory = parentDir + "/planars";
		}

		if(!FileSystem.exists(outputDirectory)){
			new File(outputDirectory).mkdirs();
		}

		//check image list file
		if(imageListFileName == null){
			imageListFileName = outputDirectory + "/images.csv";
		}

		// The writer is opened before the try, so the outer finally closes it even when reading
		// the project fails.
		BufferedWriter out = new BufferedWriter(new FileWriter(imageListFileName));
		PhotoProject photoProject = null;
		try{
		// These header columns match the record written per planar; index is the planar's position
		// j in the pan list.
		out.write("x y z pan tilt roll filename index");
		out.newLine();

		//jpeg quality
		Properties props = new Properties();
		props.setProperty("JPEGQuality", "" + 90);

		//custom pan-list
		double[] customPans = null;
		// A non-empty list replaces planarCount: "0, 90, 180" gives planarCount 3 and pans 0, 90,
		// 180. An empty string, which main passes by default, counts as no list. A non-numeric
		// entry throws NumberFormatException and aborts the whole run.
		if(customPanList != null && customPanList.length() > 0){
			String[] tk = Strings.split(customPanList, ",");
			planarCount = tk.length;
			customPans = new double[planarCount];
			for(int i = 0; i < planarCount; i++){
				customPans[i] = Double.parseDouble(tk[i].trim());
			}

			Message.print("PlanarsFromPanorama", "Found " + planarCount + " custom pan angles:");
			for(int i = 0; i < planarCount; i++){
				Message.print("PlanarsFromPanorama", "pan: " + customPans[i]);
			}
		}

		/* open project */
		boolean planarsCreated = false;
		photoProject = PhotoProject.readFromFile(panoramaFileName);
		int photoCount = photoProject.getPhotoCount();
		if(monitor != null){
			monitor.newTask("Processing panoramas", 0, photoCount);
		}

		for(int i = 0; i < photoCount; i++){
			// Cancellation is checked before each panorama; files and records already written
			// stay, and the return value reflects them.
			if(monitor != null && monitor.shouldCancel()){
				Message.printWarning("PlanarsFromPanorama", "Processing cancelled by user");
				break;
			}

			//progress
			if(monitor != null){
				monitor.positionWithMessage(i + 1, "Processed panoramas " + (i + 1) + "/" + photoCount);
			}

			//get photo
			DataSetObject photo = photoProject.getPhoto(i);
			String photoName = PhotoProject.getFileNames(photo)[0];

			//get original/processed image file
			boolean processed = true;
			// The processed .omi image is preferred; ignoreOrientations forces the original .jpg,
			// and a photo with neither is skipped with a warning.
			String imageFileName = MappingUtil.checkLinkDirectory(parentDir + "/" + "processed", false) + "/" + photoName + ".omi";
			if(!FileSystem.exists(imageFileName) || ignoreOrientations){
				processed = false;
				imageFileName = MappingUtil.checkLinkDirectory(parentDir + "/" + "original", false) + "/" + photoName + ".jpg";

				if(!FileSystem.exists(imageFileName)){
					Message.printWarning("PlanarsFromPanorama", "Photo image file " + imageFileName + " not exists!");
					continue;
				}
			}

			//photo-projection
			String[] imageFileNames = new String[]{imageFileName};
			PhotoProjection projection = PhotoProject.createPhotoProjection(photo, imageFileNames, null);
			// Processed images need their projection converted by Project before rendering.
			if(processed){
				projection = Project.createProcessedPanoramaProjection(projection);
			}

			//ignore orientations?
			if(ignoreOrientations){
				// Rebuilds the projection with the same camera, CRS and position but all three
				// angles set to zero.
				projection = new PhotoProjection(projection.getCamera(),
						projection.getPositionCRS(),
						projection.getPosition(),
						0, 0, 0);
			}

			//image model
			PhotoImageFile photoImageFile = new PhotoImageFile(imageFileNames, projection);
			// The inner try makes sure the image file is closed and the pixel cache cleared after
			// each panorama, even when rendering or writing fails.
			try{

			//create planars
			double pan0 = 0;
			if(relativePan){
				pan0 = PhotoProject.getVehiclePan(photo);
			}

			// Pans are spaced evenly from pan0: planarCount 6 gives pan0 + 0, 60, 120, 180, 240,
			// 300. A count of 0 yields an empty array, so nothing is rendered for that photo.
			double[] pans = new double[planarCount];
			for(int j = 0; j < pans.length; j++){
				pans[j] = pan0 + j * (360.0 / planarCount);
			}

			//custom pan-list?
			if(customPans != null){
				for(int j = 0; j < pans.length; j++){
					// Custom angles are also offset by the vehicle pan when relativePan is set.
					pans[j] = pan0 + customPans[j];
				}
			}

			// FOV and tilt strings are built once per panorama because they do not depend on the
			// pan.
			String strFov = Numbers.doubleToString(fov, 0);
			String strTilt = Numbers.doubleToString(tilt, 0);
			for(int j = 0; j < pans.length; j++){
				double pan = pans[j];
				// Focal length 1 with the principal point at the image centre; the pixel size is
				// derived from the FOV across planarWidth.
				ViewRasterPerspective camera = new ViewRasterPerspective(1, planarWidth, planarHeight,
						0.5 * planarWidth, 0.5 * planarHeight,
						ViewRasterPerspective.getPixelSizeForFOV(planarWidth, fov, 1));

				ViewProjection viewProjection = new ViewProjection(projection.getPosition(), projection.getPositionCRS(),
						pan, tilt, 0, camera);

				//create planar
				PhotoImage image = photoImageFile;

				//create new color buffer
				int[] buffer = new int[viewProjection.getWidth() * viewProjection.getHeight()];
				// One int per pixel, sized from the view's width and height.
				ColorBuffer colorBuffer = new ColorBuffer(buffer, viewProjection.getWidth(), viewProjection.getHeight());

				//render
				image.render(viewProjection, colorBuffer);

				//write buffered image
				BufferedImage im = colorBuffer.getImageRGB();
				// The default ".jpg" is assigned to the parameter, so it holds for every later
				// planar; a caller's extension must include its dot.
				if(extension == null){
					extension = ".jpg";
				}

				// The name combines photo name, FOV, pan and tilt, so planars of one photo differ
				// only through their formatted pan.
				String suffix = "_" + strFov + "_" + Numbers.doubleToString(pan, 0) + "_" + strTilt;
				String outputFileName = photoName + suffix + extension;
				ImageWriteManager.write(outputDirectory + "/" + outputFileName, im, props, null);

				//add record
				out.write(viewProjection.getOrigin().getX() + " " +
						+viewProjection.getOrigin().getY() + " "
						+ viewProjection.getOrigin().getZ() + " " +
						viewProjection.getPan() + " " +
						viewProjection.getTilt() + " " +
						viewProjection.getRoll() + " " +
						outputFileName + " " +
						j);
				out.newLine();

				//success
				planarsCreated = true;
			}

			}finally{
			photoImageFile.close();

			// Clearing the shared pixel cache releases the previous panorama's pixels before the
			// next one is loaded.
			ImagePixelCache.getInstance().clear();
			}
		}

		// True once at least one planar has been written, even if the run was later cancelled.
		return planarsCreated;
		}finally{
		/* close file */
		try{
			out.close();
		}finally{
			// photoProject stays null when readFromFile threw, so only an opened project is
			// closed.
			if(photoProject != null){
				photoProject.close();
			}
		}
		}
	}

	/**
	 * Main
	 *
	 * @param args Arguments
	 */
	public static void main(String[] args){
		try{
			Arguments arg = new Arguments(args);
			Start.init(arg);

			Message.print("PlanarsFromPanorama", "Panorama to planars tool");

			//panorama file name
			String ipPanoramaFile = arg.getValue("panoramaFileName");
			// Without the project file there is nothing to process, so the tool reports it and
			// exits with code 1.
			if(ipPanoramaFile == null){
				Message.print("PlanarsFromPanorama", "Missing argument 'panoramaFileName'");
				Start.exit(1);
			}

			// Defaults: 6 planars, tilt 0, FOV 90, 1000 by 1000 pixels, no pan list, absolute
			// pans, orientations used. Unparseable numbers end in the catch below.
			int planarCount = Integer.parseInt(arg.getValue("planarCount", "6"));
			String list = arg.getValue("panList", "");
			String rel = arg.getValue("relativePan", "false");
			boolean relativePan = rel.equalsIgnoreCase("true");

			createPlanars(ipPanoramaFile,
					null,
					null, //output dir.
					null, //extension
					planarCount,
					Double.parseDouble(arg.getValue("tilt", "0.0")),
					Double.parseDouble(arg.getValue("fov", "90.0")),
					Integer.parseInt(arg.getValue("planarWidth", "1000")),
					Integer.parseInt(arg.getValue("planarHeight", "1000")),
					list,
					relativePan,
					arg.getValue("ignoreOrientations", "false").equalsIgnoreCase("true"),
					null); //monitor

			Message.print("PlanarsFromPanorama", "Done");
			Start.exit(0);
		}
		catch(Exception e){
			// Any failure, including one inside createPlanars, is logged and ends the process with
			// code 1.
			Message.printError("PlanarsFromPanorama", e, "Error");
			Start.exit(1);
		}
	}
}
