package com.torvibex.orbitx.visionmap;

import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.system.CRS;
import com.torvibex.orbit.core.coordinate.system.projection.LocalGeoGraphicPlane;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.orbit.tool.height.FixedHeightModel;
import com.torvibex.orbit.tool.height.HeightModel;
import com.torvibex.orbitx.photo.photo.BufferPixelPosition;
import com.torvibex.orbitx.photo.photo.GridCorrection;
import com.torvibex.orbitx.photo.photo.GridCorrectionFile;
import com.torvibex.orbitx.photo.photo.PhotoProjection;
import com.torvibex.orbitx.photo.photo.PlanarCamera;
import com.torvibex.orbitx.photo.project.PhotoProject;
import com.torvibex.tool.Files;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.argument.Arguments;
import com.torvibex.tool.generic.Pair;
import com.torvibex.tool.image.util.ImageUtil;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.start.Start;
import com.torvibex.toolx.license.LicenseManager;
import com.sun.jna.Pointer;

import java.awt.Dimension;
import java.io.File;
import java.util.TreeMap;

/**
 * Importer for VisionMap photos
 *
 */
public final class PhotoTypeVisionMap {
    /**
     * Searched in this order and the first existing file wins, so a model with both a .ecw and a
     * .tif image uses the .ecw.
     */
    private static final String[] imageExtensions = new String[]{".ecw", ".sid", ".tif", ".omi", ".jpg"};

    /**
     * Only static members; never instantiated.
     */
    private PhotoTypeVisionMap() {
    }

    /**
     * Given an image position, get the ground ray (rayCRS geocentric space)
     *
     * @param vmqpm        Library
     * @param handle       VisionMap image handle
     * @param xPos         Image X position (from top-left)
     * @param yPos         Image y position (from top-left)
     * @param rayTransform Transform to apply from geocentric to ray space
     * @return Ground ray
     */
    private static OLine3D imagePixelToRay(VMQuasiPanoramicModel vmqpm, Pointer handle, double xPos, double yPos, CRSTransform rayTransform) throws Exception {
        // Get the ray
        double[] pixelPos = new double[2];
        // Shifts by half a pixel before the native call, so a caller passing 0.5 * width sends
        // width/2 - 0.5.
        pixelPos[0] = xPos - 0.5;
        pixelPos[1] = yPos - 0.5;
        // The library fills six values: ray start (0..2) and a direction offset (3..5); the end
        // point is start plus offset.
        double[] rayPos = new double[6];
        int ret;
        // Every native call in this class locks the shared library instance, so concurrent photos
        // never enter it at once.
        synchronized (vmqpm) {
            ret = vmqpm.VMQuasiPanoramicImage2Ray(handle, pixelPos, rayPos);
        }

        // Only FALSE (0) counts as failure; any other return is treated as success.
        if (ret == VMQuasiPanoramicModel.FALSE) { // Failure
            throw new RuntimeException("PhotoTypeVisionMap : Failed to get ray for (" + pixelPos[0] + "," + pixelPos[1] + ")");
        } else { // Success
            Coord3dDouble startPoint = new Coord3dDouble(rayPos[0], rayPos[1], rayPos[2]);
            Coord3dDouble endPoint = new Coord3dDouble(rayPos[0] + rayPos[3], rayPos[1] + rayPos[4], rayPos[2] + rayPos[5]);

            // With null, both points stay in the library's geocentric output (read elsewhere as
            // "4978").
            if (rayTransform != null) {
                startPoint = rayTransform.transform(startPoint);
                endPoint = rayTransform.transform(endPoint);
            }
            return OLine3D.fromCoordinates(startPoint, endPoint);
        }
    }

    /**
     * Create a correction grid from this image and save it to disk
     *
     * @param vmModel     VisionMap library
     * @param vmHandle    VisionMap handle
     * @param vmWidth     Model width in pixels
     * @param vmHeight    Model height in pixels
     * @param handle      Tilted projection of the image
     * @param handleCRS   CRS of the tilted projection
     * @param groundR     Absolute ground height
     * @param gridSaveDir Image file to save the grid for (null to not save it)
     */
    private static void writeCorrectionGrid(VMQuasiPanoramicModel vmModel, Pointer vmHandle, int vmWidth, int vmHeight,
                                            PhotoProjection handle, CRS handleCRS,
                                            double groundR,
                                            String gridSaveDir) throws Exception {
        // Intersects each grid node's ray with the plane at groundR, then asks the library where
        // that ground point lands in its own image; the difference becomes the correction.
        Message.print("PhotoTypeVisionMap", "Creating correction grid");
        // Transform the projection to the CRS of this photo
        final PhotoProjection localHandle = handle.transformToCRS("" + handleCRS.getCode());
        // The library's ground-to-image call takes geocentric coordinates, the same space its
        // image-to-ray call returns.
        final CRSTransform rayToWGS = new CRSTransform(localHandle.getPositionCRS(), "4978");

        // Create a grid
        final int correctionStepPx = 16;
        // The grid extends 128 px past every image edge. With width 1000: (1000 + 256) / 16 = 78
        // steps; integer division drops the partial step.
        final int paddingPx = 128;
        final int correctionStartX = -paddingPx, correctionStartY = -paddingPx;
        final int correctionStepsX = (vmWidth + paddingPx * 2) / correctionStepPx;
        final int correctionStepsY = (vmHeight + paddingPx * 2) / correctionStepPx;
        final float[] correctionStepX = new float[correctionStepsX * correctionStepsY];
        final float[] correctionStepY = new float[correctionStepsX * correctionStepsY];

        // Warp each pixel into ray space to ground ray (local photo geocentric space)
        final OPoint3D rayDir = OPoint3D.create();
        final Coord3dDouble groundPoint = new Coord3dDouble(0, 0, 0);
        BufferPixelPosition.create();
        final double[] gridPos = new double[3];
        final double[] pixelPos = new double[2];
        for (int yi = 0; yi < correctionStepsY; ++yi)
            for (int xi = 0; xi < correctionStepsX; ++xi) {
                // Map the pixels of this grid corner into a ray (local photo geocentric space)
                double xPos = correctionStartX + (xi << 4) + 0.5;
                double yPos = correctionStartY + (yi << 4) + 0.5;
                localHandle.getDirectionWorld(0, xPos, yPos, rayDir);
                // The length only fixes a second point on the line; the ground point is found by
                // height, not by this length.
                rayDir._setLength(100.0);
                rayDir._add(localHandle.getPosition());
                OLine3D rayLine = new OLine3D(localHandle.getPosition(), rayDir, false);
                // Height groundR is in the local photo CRS, the CRS the projection was transformed
                // to.
                double gridZ = rayLine.getPointAtZ(groundR);
                rayLine.getPointTo(gridZ, rayDir);

                // Slot the result back
                groundPoint.setX(rayDir.getX());
                groundPoint.setY(rayDir.getY());
                groundPoint.setZ(rayDir.getZ());
                // Convert to WGS
                rayToWGS.transformTo(groundPoint, groundPoint);

                // Map ground -> image
                gridPos[0] = groundPoint.getX();
                gridPos[1] = groundPoint.getY();
                gridPos[2] = groundPoint.getZ();
                final int ret;
                synchronized (vmModel) {
                    ret = vmModel.VMQuasiPanoramicGround2Image(vmHandle, gridPos, pixelPos);
                }
                // A failed node is logged and its entries keep the array default 0, so the loop
                // continues and that node gets no offset.
                if (ret == VMQuasiPanoramicModel.FALSE) { // Failure
                    Message.printError("PhotoTypeVisionMap",
                            "Failed the ground to image method for (" + gridPos[0] + "," +
                                    gridPos[1] + "," + gridPos[2] + ")");
                } else {
                    // Row-major index: yi selects the row of correctionStepsX nodes.
                    correctionStepX[yi * correctionStepsX + xi] = (float) (pixelPos[0] - xPos);
                    correctionStepY[yi * correctionStepsX + xi] = (float) (pixelPos[1] - yPos);
                }
            }
        final GridCorrection gridCorrection = new GridCorrection(correctionStartX, correctionStartY,
                correctionStepPx, correctionStepPx, correctionStepsX, correctionStepsY, correctionStepX, correctionStepY);
        // Assign to the camera of the local projection
        localHandle.getCamera().setPixelGridCorrection(gridCorrection);

        // Despite the name, this is the image file path; the grid is written for that image.
        if (gridSaveDir != null) {
            GridCorrectionFile.writeToDisk(gridSaveDir, gridCorrection);
        }
    }

    /**
     * Process a single VisionMap model and add its photo to the project
     *
     * @param fileName   File name
     * @param vmqpm      VisionMap library
     * @param project    Photo project
     * @param groundHTrj Local ground heights by image name
     * @throws Exception Errors while processing the model
     */
    private static void processPhoto(String fileName, VMQuasiPanoramicModel vmqpm, PhotoProject project, TreeMap<String, Double> groundHTrj,
                                     HeightModel groundModel, double localHeightOffset, boolean generateCorrectionGrids,
                                     boolean doNotOverrideCorrections) throws Exception {
        final String trimName = Files.trimPathAndExtension(fileName);
        // Get image
        final String baseName = fileName;
        // The .dat model and its image share a base name and differ only by extension.
        String imageGridFileName = null;
        for (String ext : imageExtensions) {
            // Try extension
            final String imageGridFile = Files.replaceExtension(baseName, ext);
            if (new File(imageGridFile).exists()) {
                imageGridFileName = imageGridFile;
                break;
            }
        }
        if (imageGridFileName == null) {
            Message.printError("PhotoTypeVisionMap", "Failed to find image file for model '" + fileName + "'");
            // The model handle is not opened yet, so nothing needs freeing here.
            return; // No image ==> Game over
        }

        // Read the model into memory
        Message.print("PhotoTypeVisionMap", "Opening visionmap image model '" + fileName + "'");
        final Pointer vmHandle;
        synchronized (vmqpm) {
            // The library is given the model name without its extension.
            vmHandle = vmqpm.ReadVMQuasiPanoramicModel(Files.trimExtension(fileName));
        }
        if (vmHandle == null) {
            Message.printError("PhotoTypeVisionMap", "Failed to read image model '" + fileName + "'");
            return;
        }

        // Get size
        final int vmWidth, vmHeight;
        int[] buf1 = new int[1];
        int[] buf2 = new int[1];
        int ok;
        synchronized (vmqpm) {
            ok = vmqpm.VMQuasiPanoramicModelBounds(vmHandle, buf1, buf2);
        }
        // The handle is valid here, so it is freed before returning; with a null handle it is not.
        if (ok == VMQuasiPanoramicModel.FALSE) {
            synchronized (vmqpm) {
                vmqpm.FreeVMQuasiPanoramicModel(vmHandle);
            }
            Message.printError("PhotoTypeVisionMap", "Failed to get size of image model '" + fileName + "'");
            return;
        }
        vmWidth = buf1[0];
        vmHeight = buf2[0];
        Message.print("PhotoTypeVisionMap", "Image '" + trimName + "' size is " + vmWidth + "x" + vmHeight);
        try {
        final Dimension imageSize = ImageUtil.getImageSize(imageGridFileName);
        // On a size mismatch the photo is not added to the project, but the handle is still freed
        // below.
        if (imageSize.width != vmWidth || imageSize.height != vmHeight) {
            Message.printError("PhotoTypeVisionMap", "Image size mismatch: " + vmWidth + "x" + vmHeight + " (dat) versus " + imageSize.width + "x" + imageSize.height + " (image)");
        } else {
            // Compute phi, theta, omega, fov
            OPoint3D rayDir;
            OLine3D ray;
            // Get the position first
            ray = imagePixelToRay(vmqpm, vmHandle, 0.5 * vmWidth, 0.5 * vmHeight, null);
            // The centre ray start is the camera position; degrees become radians for the local
            // CRS, which is anchored at that longitude and latitude.
            OPoint3D lonLatAlt = CRSTransform.transformPoint(ray.getPoint0(), "4978", "4326");
            // Create a local CRS for the model
            CRS localCRS = LocalGeoGraphicPlane.createLocalCRS("VisionMapLocal:" + trimName,
                    CRS.getCRS("4326"),
                    lonLatAlt.getX() * (Math.PI / 180.0), lonLatAlt.getY() * (Math.PI / 180.0), true);
            try {
            // Convert ECEF to local
            CRSTransform ecefToLocal = new CRSTransform("4978", localCRS.getCode() + "");
            Message.print("PhotoTypeVisionMap", "WGS84 position is");
            Message.print("PhotoTypeVisionMap", "Lon: " + lonLatAlt.getX());
            Message.print("PhotoTypeVisionMap", "Lat: " + lonLatAlt.getY());
            Message.print("PhotoTypeVisionMap", "Ellipsoid height: " + lonLatAlt.getZ());

            // Center
            ray = imagePixelToRay(vmqpm, vmHandle, 0.5 * vmWidth, 0.5 * vmHeight, ecefToLocal);
            rayDir = ray.getDirection();
            rayDir = rayDir.setLength(1.0);
            OPoint3D centerDir = rayDir;

            // Try to compute pan/tilt/roll
            OLine3D topCenterRay = imagePixelToRay(vmqpm, vmHandle, 0.5 * vmWidth, 0, ecefToLocal);
            // Offsets the top-centre direction onto the centre ray; subtracting its projection
            // onto that ray leaves the part perpendicular to it, used as the up vector.
            rayDir = topCenterRay.getDirection().add(ray.getPoint0());
            double[] panTiltRoll = ViewProjection.fromForwardAndUpVectors(centerDir,
                    rayDir.subtract(ray.getProjectionPoint(rayDir)).setLength(1.0));
            double phi = panTiltRoll[0], theta = panTiltRoll[1], omega = panTiltRoll[2];
            Message.print("PhotoTypeVisionMap", "Pan : " + phi);
            Message.print("PhotoTypeVisionMap", "Tilt: " + theta);
            Message.print("PhotoTypeVisionMap", "Roll: " + omega);

            // Try to compute the FOV
            // First guess at the FOV (top to bottom and left to right)
            OLine3D topRay, bottomRay, leftRay, rightRay;
            topRay = imagePixelToRay(vmqpm, vmHandle, 0.5 * vmWidth, 0, null);
            bottomRay = imagePixelToRay(vmqpm, vmHandle, 0.5 * vmWidth, vmHeight, null);
            double startFov = OPoint3D.getAngle(topRay.getDirection(), bottomRay.getDirection());
            // Determine the correct FOV for the X direction from the relationship between X/Y fovs and dims
            double xFov = startFov / vmHeight * vmWidth;
            // Left to right fov
            leftRay = imagePixelToRay(vmqpm, vmHandle, 0, 0.5 * vmHeight, null);
            rightRay = imagePixelToRay(vmqpm, vmHandle, vmWidth, 0.5 * vmHeight, null);
            double yFov = OPoint3D.getAngle(leftRay.getDirection(), rightRay.getDirection());
            // Both estimates are averaged; the logged e is their disagreement in degrees.
            double fov = (xFov + yFov) / 2.0;
            Message.print("PhotoTypeVisionMap", "FOV1 : " + Numbers.doubleToString(xFov * (180.0 / Math.PI), 6));
            Message.print("PhotoTypeVisionMap", "FOV2 : " + Numbers.doubleToString(yFov * (180.0 / Math.PI), 6));
            Message.print("PhotoTypeVisionMap", "FOV : " + Numbers.doubleToString(fov * (180.0 / Math.PI), 6) + " (e:" +
                    Numbers.doubleToString(Math.abs(xFov - yFov) * (180.0 / Math.PI), 6) + ")");

            // Generate a planar camera
            final double cx;
            final double pixelPitch = 1.0;
            final double focalLengthMm = 1.0;
            cx = (0.5 * vmWidth) * pixelPitch;
            // With a 1 mm focal length, fl is the size of one pixel on a sensor whose half-width
            // subtends fov/2. Width 1000 and fov 90 degrees: tan(45) / 500 = 0.002.
            final double fl = (pixelPitch * Math.tan(0.5 * fov)) / cx * focalLengthMm;
            final PlanarCamera camera = new PlanarCamera(trimName, vmWidth, vmHeight, 0.5, 0.5,
                    focalLengthMm,
                    fl);

            // Create the projection of the photo and its local CRS
            final Pair<PhotoProjection, CRS> handleAndCRS = new Pair<PhotoProjection, CRS>(new PhotoProjection(camera, "4326", lonLatAlt, phi, theta, omega),
                    localCRS);
            final PhotoProjection handle = handleAndCRS.getElement0();
            final CRS handleCRS = handleAndCRS.getElement1();

            // Get the height of the ground at the image center
            double absGroundR;
            CRSTransform toRayTransform = new CRSTransform("4978", handleCRS.getCode() + "");
            double photoX = 0.5 * handle.getCamera().getWidth();
            double photoY = 0.5 * handle.getCamera().getHeight();
            final OLine3D photoRay = imagePixelToRay(vmqpm, vmHandle, photoX, photoY, toRayTransform);
            // This shifted copy is in local heights and is used by the intersection below.
            final OLine3D modelRay = new OLine3D(photoRay.getPoint0().move(0, 0, -localHeightOffset),
                    photoRay.getPoint1().move(0, 0, -localHeightOffset), false);
            final OPoint3D groundPoint = groundModel.getRayIntersection(handleCRS.getCode() + "", modelRay);
            // The intersection height is local; adding localHeightOffset gives the height relative
            // to the WGS84 ellipsoid.
            absGroundR = localHeightOffset + groundPoint.getZ();
            Message.print("PhotoTypeVisionMap", "Local ground height: " + (absGroundR - localHeightOffset));
            Message.print("PhotoTypeVisionMap", "WGS ground height: " + absGroundR);
            // The map is shared by all photos and holds local heights, not absolute ones.
            synchronized (groundHTrj) {
                groundHTrj.put(trimName, absGroundR - localHeightOffset);
            }

            // Compute pixel->ground grid if needed
            if (generateCorrectionGrids) {
                // An existing grid is kept only when overriding is disabled; otherwise it is
                // regenerated.
                if (doNotOverrideCorrections && GridCorrectionFile.existsOnDisk(imageGridFileName)) {
                    Message.printError("PhotoTypeVisionMap", "Skipping existing correction grid");
                } else
                    writeCorrectionGrid(vmqpm, vmHandle, vmWidth, vmHeight, handle, handleCRS, absGroundR, imageGridFileName);
            }

            final OPoint3D position = handle.getPosition();
            // The projection stored in the project is lowered by localHeightOffset, while handle
            // keeps the original height.
            final OPoint3D localPosition = new OPoint3D(position.getX(),
                    position.getY(),
                    position.getZ() - localHeightOffset,
                    false);
            final PhotoProjection localHandle = new PhotoProjection(handle.getCamera(), "4326",
                    localPosition,
                    handle.getPan(), handle.getTilt(), handle.getRoll());
            Message.print("PhotoTypeVisionMap", "Local height: " + localPosition.getZ());
            synchronized (project) {
                project.addPhoto(trimName, "", trimName, "", localHandle);
            }
            // Dropped only after the grid and the project entry have used handleCRS; each photo
            // registers its own local CRS by name.
            } finally {
            LocalGeoGraphicPlane.dropLocalCRS(localCRS, true);
            }
        }
        } finally {
        synchronized (vmqpm) {
            vmqpm.FreeVMQuasiPanoramicModel(vmHandle);
        }
        }
    }

    /**
     * Process VisionMap photos
     *
     * @param photoDir         Directory to look for dat files in
     * @param groundModel      Model of the ground
     * @param localHeightOffset Local height of the WGS84 surface
     * @param photoProjectName File to write photo project to
     * @param writeGrids       True if correction grids are to be written alongside each model image
     * @param doNotOverrideXML True if existing correction grids will not be overwritten
     * @param progressMonitor  Tracks progress
     */
    public static void processPhotos(File photoDir, HeightModel groundModel, double localHeightOffset,
                                     String photoProjectName,
                                     boolean writeGrids, boolean doNotOverrideXML, ProgressMonitor progressMonitor) throws Exception {
        Message.print("PhotoTypeVisionMap", "Processing VisionMap photos");
        Message.print("PhotoTypeVisionMap", "Photo directory is '" + photoDir + "'");
        Message.print("PhotoTypeVisionMap", "GroundModel is " + groundModel);
        // Photos are handled one at a time on this thread; locks inside processPhoto still guard
        // the shared objects.
        Message.print("PhotoTypeVisionMap", "LocalHeightOffset is " + localHeightOffset + " (height of geoid above wgs ellipsoid)");
        Message.print("PhotoTypeVisionMap", "PhotoProjectFileName is '" + photoProjectName + "'");
        Message.print("PhotoTypeVisionMap", "WriteCorrections? " + writeGrids);

        // Load the native VisionMap library
        Message.print("PhotoTypeVisionMap", "Loading VisionMap native library");
        final VMQuasiPanoramicModel vmqpm = VisionMapLibrary.getLibrary();

        // Create output project
        final PhotoProject photoProject = new PhotoProject("dummy");
        photoProject.setCRS("4326");

        // Temporary store for names and local ground heights
        final TreeMap<String, Double> localGroundHeights = new TreeMap<String, Double>();

        Message.print("PhotoTypeVisionMap", "Scanning for images");
        final String[] photoFileNames = Files.listFiles(photoDir, "*.dat", true);
        final int count = photoFileNames.length;
        Message.print("PhotoTypeVisionMap", "Found " + count + " images");
        if (progressMonitor != null) progressMonitor.newTask("Processing images", 0.0, count);
        long iCount = 0;
        for (final String photoFileName : photoFileNames) {
            // Cancelling returns before the project file is written, so photos processed in this
            // run are not saved.
            if (progressMonitor != null && progressMonitor.shouldCancel()) {
                return;
            }
            // Returns early for a photo that cannot be read but keeps going with the next one; an
            // exception ends the whole run.
            processPhoto(photoFileName, vmqpm, photoProject, localGroundHeights, groundModel, localHeightOffset, writeGrids, doNotOverrideXML);

            if (progressMonitor != null) {
                // The counter only advances when a monitor is given.
                iCount++;
                progressMonitor.positionWithMessage(iCount, "Processed images " + iCount + "/" + count);
            }
        }
        Message.print("PhotoTypeVisionMap", "Local photo heights:");
        for (String name : localGroundHeights.keySet()) {
            Message.print("PhotoTypeVisionMap", name + ": " + Numbers.doubleToString(localGroundHeights.get(name), 3));
        }

        // Write the photo project
        Message.print("PhotoTypeVisionMap", "Writing photo project '" + photoProjectName + "'");
        photoProject.writeToFile(photoProjectName);
        // Records the project CRS for the file after it is written.
        DataSetCRS.setResourceCRS(photoProjectName, photoProject.getCRS());
    }

    /**
     * Main method
     *
     * @param args Command-line arguments
     */
    public static void main(String[] args) {
        try {
            Arguments arguments = new Arguments(args);
            Start.init(arguments);
            Message.print("PhotoTypeVisionMap", "VisionMap import tool, version 22/10/2014");
            // Checked before any argument is parsed.
            LicenseManager.assertInhouse();

            // Missing values default to empty strings, which make the parse calls below throw; the
            // catch then exits with status 1.
            String photoDir = (arguments.getValue("PhotoDirectory", ""));
            String groundHeight = arguments.getValue("GroundHeight", "");
            String localHeightOffsetStr = arguments.getValue("LocalHeightOffset", "");
            Message.print("PhotoTypeVisionMap", "Photo dir is '" + photoDir + "'");
            Message.print("PhotoTypeVisionMap", "Local ground height is '" + groundHeight + "'");
            Message.print("PhotoTypeVisionMap", "Local height offset is '" + localHeightOffsetStr + "'");

            // Grids are always written and existing ones are never overwritten when run from here.
            boolean writeCorrections = true;
            boolean doNotOverrideCorrections = true;

            // Construct height model
            HeightModel groundModel = new FixedHeightModel(Double.parseDouble(groundHeight));
            double localHeightOffset = Double.parseDouble(localHeightOffsetStr);
            // The project file goes inside the photo directory.
            String photoProjectName = photoDir + "/_photo_positions.ovf";
            processPhotos(new File(photoDir), groundModel, localHeightOffset, photoProjectName, writeCorrections, doNotOverrideCorrections, null);
            Message.print("PhotoTypeVisionMap", "Done");
            Start.exit(0);
        } catch (Exception ex) {
            Message.printError("PhotoTypeVisionMap", ex, "Error while importing visionmap photos");
            Start.exit(1);
        }
    }
}
