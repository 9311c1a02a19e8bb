/*
 * Builds an orthophoto mosaic from a project's panorama photos. createOrtho walks every object of
 * the "Panorama" dataset that has a photo id. For each one it renders a square tile by sending
 * each tile pixel through an affine pixel-to-map transform, putting it on a horizontal plane at
 * the camera altitude minus the camera height, and sampling the photo there (fillPhotoPixels). The
 * tiles are written as georeferenced PNGs, joined with GroupedImage into "ortho.omi", and then the
 * tiles made during this run are deleted, while tiles that already existed are reused and kept.
 * main turns command-line arguments into the same Properties keys and calls createOrtho without a
 * progress monitor.
 */
package com.torvibex.app.ext.panorama.util.ortho;

import com.torvibex.app.ext.mapping.util.MappingFileUtil;
import com.torvibex.app.ext.panorama.datatype.MoMaDataType;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.ModelIterator;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.DataSetObject;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.core.spath.SPathFile;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.orbit.tool.image.GroupedImage;
import com.torvibex.orbitx.photo.photo.BufferPixelPosition;
import com.torvibex.orbitx.photo.photo.PhotoImage;
import com.torvibex.orbitx.photo.photo.PhotoImageFile;
import com.torvibex.orbitx.photo.project.PhotoProject;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.tool.Files;
import com.torvibex.tool.argument.Arguments;
import com.torvibex.tool.image.BufferedImageFactory;
import com.torvibex.tool.image.ImageWriteManager;
import com.torvibex.tool.image.images.FileImage;
import com.torvibex.tool.image.util.GeoreferenceFile;
import com.torvibex.tool.image.util.Watermark;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.start.Start;
import com.torvibex.toolx.license.LicenseManager;

import java.awt.Point;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

/**
 * Ortho rectification of the panorama photos of a project. Each photo is 
 * projected on a plane at a constant vertical distance (the camera height)
 * below the camera, then a mosaic of the ortho photos is created.
 */
public final class OrthoFromPanoramaAndCameraHeight {
    
    //The ortho properties.
    public static final String ORTHO_CRS = "OrthoCRS";
    /**
     * Property keys read by createOrtho; main also uses them as argument names, so script
     * arguments and properties share one spelling.
     */
    public static final String ORTHO_PIXELSIZE = "OrthoPixelSize";
    public static final String PHOTO_RADIUS = "PhotoRadius";
    public static final String CAMERA_HEIGHT = "CameraHeight";

    /**
     * Private constructor to hide the default one.
     */
    private OrthoFromPanoramaAndCameraHeight() {
        
    }

    /**
     * Project the photo pixels to fill the ortho.
     */
    private static void fillPhotoPixels(final AffineTransform orthoToMap,
            final int width, final int height, final double offsetz, 
            final int[] pixels, final String orthoCRS, 
            final PhotoImage photo) throws Exception {
        // Each tile pixel (x, y) goes from tile pixel to map coordinates in the ortho CRS, then to
        // the photo's position CRS, then to a photo pixel whose color is stored. The caller must
        // pass a pixels array of at least width * height entries.
        final Object[] pixelAccess;
        final Object[] pixelCursor;
        final CRSTransform transform;
        final Point2D.Double mapPos2d;
        final Coord3dDouble mapPos3d;
        final OPoint3D worldPos;
        final BufferPixelPosition photoPixelPos;
        int cpixel, ortho;
        
        // The pixel access is opened before the try so that the finally block can always close it,
        // even when projection or sampling throws halfway through the tile.
        pixelAccess = photo.getPixelAccess(null);
        try {
        pixelCursor = photo.getPixelCursor();
        
        // One transform from the ortho CRS to the photo's position CRS serves every pixel of this
        // tile.
        transform = new CRSTransform(orthoCRS, 
                photo.getProjection().getPositionCRS());

        // These holders are created once and overwritten for every pixel, so the double loop
        // allocates nothing per pixel.
        mapPos2d = new Point2D.Double();
        mapPos3d = new Coord3dDouble(0, 0, 0);
        worldPos = OPoint3D.create();
        photoPixelPos = BufferPixelPosition.create();
        // Output index in row-major order, index = y * width + x; with width 4 the pixel (x=1,
        // y=2) lands at index 9.
        ortho = 0;
        
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                
                //The 2D pixel.
                mapPos2d.x = x;
                mapPos2d.y = y;
                
                //The 3D position.
                orthoToMap.transform(mapPos2d, mapPos2d);
                // After the in-place transform, mapPos2d holds map coordinates. The z value is the
                // same for every pixel, so all samples lie on one horizontal plane at height
                // offsetz.
                mapPos3d.setX(mapPos2d.x);
                mapPos3d.setY(mapPos2d.y);
                mapPos3d.setZ(offsetz);
                
                //The CRS change.
                transform.transformTo(mapPos3d, mapPos3d);
                
                //The 3D coordinate (with an altitude).
                worldPos.setX(mapPos3d.getX());
                worldPos.setY(mapPos3d.getY());
                worldPos.setZ(mapPos3d.getZ());
                // Finds where the plane point appears in the photo, and the color at that photo
                // pixel becomes the ortho pixel.
                photo.getProjection().getPixelPositionWorld(worldPos, 
                        photoPixelPos, true);
                cpixel = photo.getPixelColor(pixelAccess, pixelCursor, 
                        photoPixelPos);
                
                //Set the pixel.
                pixels[ortho++] = cpixel;
            }
        }
        
        } finally {
        // Runs on success and on failure, so the access opened above is released once per call.
        photo.closePixelAccess(pixelAccess);
        }
    }

    /**
     * Create the ortho of a project.
     * @param project The project.
     * @param properties The ortho properties.
     * @param pmonitor The progress monitor.
     * @throws Exception An exception can occur during the process.
     */
    public static void createOrtho(final Project project, 
            final Properties properties,
            final ProgressMonitor pmonitor) throws Exception {
        // Parses the properties and finds the photo dataset, its bounds and the vehicle shape,
        // renders one tile per photo, builds the mosaic, and finally deletes the temporary tiles.
        final String orthoCRS;
        final double cellSize;
        final double offsetz;
        final I_DataSet photoDataSet;
        final String crs;
        final SpatialBounds bounds;
        final AffineTransform orthoToMap;
        Model block;
        SpatialInformationObject photoObject;
        PhotoImage photo;
        double tempz;
        SPath vehicle;
        final String photoDataSetId;
        final File vehicleFile;
        final File vehicleAxisFile;
        ArrayList list;
        SPart part;
        Point2D.Double vehicleCenter;
        Point2D.Double vehicleNorth;
        double pan;
        AffineTransform transform;
        File orthoDir;
        long n;
        int processed = 0;
        ArrayList<String> photoList;
        ArrayList<AffineTransform> transformList;
        ArrayList<String> tempFiles;
        int s2;
        int[] pixels;
        DataSetObject photoDataSetObject;
        Point photoPos;
        BufferedImage orthoPhotoImage;
        String georefFile;
        FileImage[] file;
        AffineTransform[] fileTransform;
        GroupedImage grouped;
        File orthoImage;
        Properties props;
        
        //Init some stuffs.
        orthoCRS = properties.getProperty(ORTHO_CRS);
        // Double.parseDouble fails if ORTHO_PIXELSIZE or CAMERA_HEIGHT is missing or not numeric,
        // and the exception leaves createOrtho.
        cellSize = Double.parseDouble(properties.getProperty(ORTHO_PIXELSIZE));
        offsetz = Double.parseDouble(properties.getProperty(CAMERA_HEIGHT));
        Message.print("OrthoFromPanoramaAndCameraHeight", "Ortho CRS is '" 
                + orthoCRS + "'");
        Message.print("OrthoFromPanoramaAndCameraHeight", "Ortho pixelsize is " 
                + cellSize);
        Message.print("OrthoFromPanoramaAndCameraHeight", 
                "Photo camera height is " + offsetz);
        
        //The photo size.
        tempz = Double.parseDouble(properties.getProperty(PHOTO_RADIUS));
        // Here tempz is the tile side in map units (twice the photo radius); later in the loop the
        // same variable is reused for the plane altitude of each photo.
        tempz = 2 * tempz;
        
        //No vehicle shape unless one is found in the ortho directory.
        vehicle = null;
        
        //Get the photo dataset.
        photoDataSetId = "Panorama";
        // The dataset id is fixed. A project without it only gets an error message, and nothing is
        // created.
        photoDataSet = project.getDataSet(photoDataSetId);
        if (photoDataSet == null) {
            Message.printError("OrthoFromPanoramaAndCameraHeight", 
                    "Project '" + project.getProjectFileName() 
                    + "' does not have a panorama photo dataset");
            return;
        }
        
        //Get the photo bounds.
        crs = photoDataSet.getDataSetDescription().getCRS();
        // Bounds are changed from the dataset CRS into the ortho CRS so that they match the grid
        // of the ortho pixels.
        bounds = photoDataSet.getBounds().transformToCRS(crs, orthoCRS);
        
        //Get the ortho transform.
        orthoToMap = new AffineTransform(cellSize, 0, 0, -cellSize, 
                (int) bounds.getMinX(), 
                (int) bounds.getMaxY());
        Message.print("OrthoFromPanoramaAndCameraHeight", "Ortho transform is " 
                + orthoToMap);
        // The size is only logged; the tiles use s2, and the mosaic size comes from GroupedImage.
        Message.print("OrthoFromPanoramaAndCameraHeight", "Ortho size is (" + 
                        (int) (bounds.getSizeX() / cellSize) + "x" + (int) 
                        (bounds.getSizeY() / cellSize) + ")");
        
        //The ortho directory.
        orthoDir = new File(project.getProjectDirectory(), 
                "panorama1_ortho");
        // Tiles, the optional vehicle files and the final mosaic all live in this directory.
        if (!orthoDir.exists()) {
            orthoDir.mkdirs();
        }
        Message.print("OrthoFromPanoramaAndCameraHeight", "The ortho directory is '" 
                + orthoDir + "'");
        
        //Load the vehicle shape and move it to its axis (if any).
        vehicleFile = new File(orthoDir, "vehicle.ovf");
        // The vehicle shape is optional. When vehicle.ovf exists, vehicleAxis.ovf is read with no
        // existence check, and if a load yields no path, list.get(0) throws and ends createOrtho.
        if (vehicleFile.exists()) {
            list = new ArrayList();
            SPathFile.load(list, true, vehicleFile.getPath());
            vehicle = (SPath) list.get(0);
            vehicleAxisFile = new File(orthoDir, "vehicleAxis.ovf");
            list.clear();
            SPathFile.load(list, false, vehicleAxisFile.getPath());
            // The first two coordinates of the axis path are the vehicle center and a point toward
            // the front; pan = atan2(dx, dy) is the angle from the y axis, so a point straight
            // east of the center gives pan = pi/2.
            part = ((SPath) list.get(0)).getPart(0);
            vehicleCenter = new Point2D.Double(part.getCoordinate(0).getX(), 
                    part.getCoordinate(0).getY());
            vehicleNorth = new Point2D.Double(part.getCoordinate(1).getX(), 
                    part.getCoordinate(1).getY());
            pan = Math.atan2(vehicleNorth.x - vehicleCenter.x, 
                    vehicleNorth.y - vehicleCenter.y);
            Message.printDebug("OrthoFromPanoramaAndCameraHeight", "Vehicle:");
            Message.printDebug("OrthoFromPanoramaAndCameraHeight", " center: " 
                    + vehicleCenter);
            Message.printDebug("OrthoFromPanoramaAndCameraHeight", " north: " 
                    + vehicleNorth);
            Message.printDebug("OrthoFromPanoramaAndCameraHeight", " pan: " 
                    + pan / 3.14 * 180.0);
            // The concatenation order means a shape point is first shifted so that the axis center
            // is the origin and then rotated by pan.
            transform = new AffineTransform();
            transform.concatenate(AffineTransform.getRotateInstance(pan));
            transform.concatenate(AffineTransform.getTranslateInstance(
                    -vehicleCenter.x, -vehicleCenter.y));
            vehicle.transformAffine(transform);
            Message.printDebug("OrthoFromPanoramaAndCameraHeight", " shape: " 
                    + vehicle);
        }
        
        //The photo pixels.
        s2 = (int) (tempz / cellSize);
        // s2 = tile side / cell size, cut to an integer; a radius of 10 and a cell of 0.5 give
        // 40x40 tiles. One buffer serves every photo, since each tile writes all s2*s2 entries.
        pixels = new int[s2 * s2];
        
        //The information to compute the mosaic afterwards.
        photoList = new ArrayList<String>();
        transformList = new ArrayList<AffineTransform>();
        tempFiles = new ArrayList<String>();
        
        //Get all the photos of the dataset.
        n = photoDataSet.getObjectCount();
        // n counts objects across all model definitions, and the position passed below counts
        // objects across all blocks.
        if (pmonitor != null) {
            pmonitor.newTask(
                    Settings.getLanguage("ext_panorama.panorama.ortho.processing", 
                    "Processing"), 0, n);
        }
        for (ModelDefinition mdef : photoDataSet.getModelDefinitions()) {
            final ModelIterator it;
            
            //Iterate.
            it = photoDataSet.getModel(mdef.getId(), null, 
                    true, true, null);
            while ((block = it.nextBlock()) != null) {
                for (int i = 0; i < block.getObjectCount(); i++) {
                    if (pmonitor != null && pmonitor.shouldCancel()) {
                        Message.printWarning("OrthoFromPanoramaAndCameraHeight", 
                                "Processing ortho cancelled by user");
                        break;
                    }
                    if (pmonitor != null) {
                        // The position is the count of objects done before this one, and the
                        // message is 1-based; for the third object the position is 2 and the text
                        // shows "3 / n".
                        pmonitor.position(processed);
                        pmonitor.setMessage(Settings.getLanguage(
                                "ext_panorama.panorama.ortho.processing", "Processing") 
                                + " " + (processed+1) + " / " + n);
                    }
                    // Counted before the id check, so objects that are skipped or fail still move
                    // the progress forward.
                    processed++;
                    
                    photoObject = block.getObject(i);
                    
                    //Process the photo if it has an id.
                    final ObjectWrapper wrapper = new ObjectWrapper(photoDataSet, 
                            mdef, photoObject);
                    final String photoId;
                    
                    // Objects with no photo id are skipped with no message.
                    if ((photoId = project.getPhotoId(wrapper)) != null) {
                        final String photoName;
                        
                        //Read the photo.
                        photoName = Files.trimExtension(photoId);
                        photo = null;
                        try {
                            final File orthoPhoto;
                            final String photoCRS;
                            final OPoint3D photoPos3;
                            final AffineTransform orthoTransform;
                            
                            // The plane altitude is the camera altitude minus the camera height; a
                            // camera at z 102.5 with height 2.5 samples the plane at z 100.
                            photoCRS = project.getType().getPhotoLocalCRS(wrapper);
                            photoPos3 = project.getPhotoPosition3(wrapper, 
                                    photoCRS);
                            tempz = photoPos3.getZ() - offsetz;
                            photoPos = OrthoFromPanoramaAndPointCloud.toPhotoPixel(
                                    orthoToMap, photoPos3, photoCRS, orthoCRS, s2, s2);
                            // The tile transform is orthoToMap shifted by photoPos in ortho
                            // pixels; with photoPos (120, 80), cell 0.5 and origin (1000, 5000),
                            // tile pixel (0, 0) maps to (1060, 4960).
                            orthoTransform = new AffineTransform(orthoToMap);
                            orthoTransform.concatenate(AffineTransform.getTranslateInstance(photoPos.x, photoPos.y));
                        
                            //If there is already an ortho photo, skip the process.
                            orthoPhoto = new File(orthoDir, "photo_" + photoName + ".png");
                            // An existing tile goes into the mosaic without reading the photo. It
                            // is not added to tempFiles, so it survives the cleanup and is reused
                            // on the next run.
                            if (orthoPhoto.exists()) {
                                transformList.add(orthoTransform);
                                photoList.add(orthoPhoto.getPath());
                                continue;
                            }
                            
                            //Get the associated image.
                            photo = project.getType().getPhotoImage(null, 
                                    wrapper, photoCRS, null, null, null);
                            // A photo with no image is logged and left out of the mosaic, and the
                            // loop goes on.
                            if (photo == null) {
                                Message.printError("OrthoFromPanoramaAndCameraHeight", 
                                        "No image found!! (" + photoName + ")");
                                continue;
                            }
                            
                            //Create the buffered image.
                            if (photo instanceof PhotoImageFile) {
                                // A file-backed photo is replaced by the result of toBuffered
                                // before the per-pixel sampling.
                                photo = ((PhotoImageFile) photo).toBuffered();
                            }
                            
                            //Fill in the pixels.
                            fillPhotoPixels(orthoTransform, s2, s2, tempz, pixels, 
                                    orthoCRS, photo);
                            
                            //Draw the vehicle shape.
                            orthoPhotoImage = BufferedImageFactory.createRGBInt(s2, s2, 
                                    pixels, false);
                            // The vehicle shape is drawn with each photo's own absolute pan, so it
                            // follows the heading at that photo.
                            if (vehicle != null) {
                                photoDataSetObject = new DataSetObject(
                                        wrapper.getDataSet(),
                                        wrapper.getModelDefinition(),
                                        wrapper.getObject());
                                pan = PhotoProject.getAbsolutePan(
                                        photoDataSetObject);
                                OrthoFromPanoramaAndPointCloud.drawVehicleShape(
                                        orthoPhotoImage, cellSize, vehicle, pan);
                            }
                            
                            //Save the bmp.
                            ImageWriteManager.write(orthoPhoto.getPath(), orthoPhotoImage);
                            georefFile = GeoreferenceFile.write(orthoPhoto.getPath(), 
                                    orthoTransform);
                            DataSetCRS.setResourceCRS(orthoPhoto.getPath(),
                                    orthoCRS);
                            Message.print("OrthoFromPanoramaAndCameraHeight", "Saved ortho photo '" + orthoPhoto.getPath()
                                    + "'");
                            // Closed here on success, and in the catch block on failure.
                            photo.close();
                            
                            //Update the information of the mosaic and files.
                            transformList.add(orthoTransform);
                            photoList.add(orthoPhoto.getPath());
                            // The PNG, its georeference file and a same-named ".ord" file are
                            // marked for deletion; each one is removed only if it exists.
                            tempFiles.add(orthoPhoto.getPath());
                            tempFiles.add(georefFile);
                            tempFiles.add(Files.replaceExtension(orthoPhoto.getPath(), "ord"));
                        } catch (Exception ex) {
                            // An error in one photo is logged and that photo is left out; the
                            // remaining photos are still processed.
                            Message.printError("OrthoFromPanoramaAndCameraHeight", 
                                    ex, "Error while processing photo '" 
                                    + photoName + "'");
                            if (photo != null) {
                                photo.close();
                            }
                        }
                    }
                }
            }
            it.close();
        }
        
        //Create, move and georef the mosaic.
        if (pmonitor != null) {
            // A task with range 0 to 0 shows the mosaic step with no position.
            pmonitor.newTask(
                    Settings.getLanguage("ext_panorama.panorama.ortho.creating", 
                    "Creating ortho"), 0, 0);
        }
        Message.print("OrthoFromPanoramaAndCameraHeight", "Creating ortho mosaic from " 
                + photoList.size() + " photos");
        props = new Properties();
        // Every tile has the ortho cell size, so the mosaic is built at that fixed pixel size.
        props.setProperty("FixedPixelSize", "" + cellSize);
        props.setProperty("TransparentColor", "255");
        // The arrays are filled from the parallel lists in the same order, so each FileImage gets
        // its own tile transform.
        file = new FileImage[photoList.size()];
        for (int i = 0; i < file.length; i++) {
            file[i] = new FileImage(photoList.get(i));
        }
        fileTransform = new AffineTransform[file.length];
        for (int i = 0; i < fileTransform.length; i++) {
            fileTransform[i] = transformList.get(i);
        }
        grouped = new GroupedImage(file, fileTransform, 0, props);
        orthoImage = new File(orthoDir, "ortho.omi");
        // The mosaic is written, georeferenced with its own geo transform, and closed before
        // cleanup, because its sources are the tile files deleted below.
        ImageWriteManager.write(orthoImage.getPath(), grouped);
        georefFile = GeoreferenceFile.write(orthoImage.getPath(), 
                grouped.getGeoTransform());
        grouped.close(true);
        DataSetCRS.setResourceCRS(orthoImage.getPath(),
                orthoCRS);
        Message.print("OrthoFromPanoramaAndCameraHeight", "Created the ortho mosaic");

        //Delete the temp files.
        Message.print("OrthoFromPanoramaAndCameraHeight", "Delete " 
                + tempFiles.size() + " temporary files");
        // Only tiles created in this run are in tempFiles, and missing files are skipped.
        for (int i = 0; i < tempFiles.size(); i++) {
            final File temp2;
            
            temp2 = new File(tempFiles.get(i));
            if (temp2.exists()) {
                MappingFileUtil.deleteFile(temp2);
            }
        }
    }
    
    /**
     * Main method for script purpose.
     * @param args The arguments.
     */
    public static void main(final String[] args) {
        // Exit codes: 0 after a normal run, 2 when the project file is missing, and 1 when any
        // exception is caught.
        try {
            final Arguments arguments;
            final String projectFileName;
            final File test;
            final MoMaDataType mtype;
            final String action;
            final Properties properties;
            
            //Init the start.
            arguments = new Arguments(args);
            Start.init(arguments);

            //Log the arguments and check the license.
            Message.print("OrthoFromPanoramaAndCameraHeight", 
                    "Creating panorama ortho (camera height) with arguments " 
                    + arguments);
            // The license is checked before the project is opened or any file is touched.
            LicenseManager.assertInhouse();

            //Open the project.
            projectFileName = arguments.getValue("project");
            test = new File(projectFileName);
            if (!test.exists()) {
                Message.printError("OrthoFromPanoramaAndCameraHeight", 
                        "Project '" + projectFileName + "' not found");
                Start.exit(2);
            }
            Message.print("OrthoFromPanoramaAndCameraHeight", "Opening project '" 
                    + projectFileName + "'");
            // Only the project from the returned data type is used below.
            mtype = MoMaDataType.openProject(projectFileName, null, 
                    null, null, null, null, null);
            
            //Add the watermark. 
            Watermark.setTool(true);
            
            //Create the ortho.
            action = arguments.getValue("action", "createOrtho");
            if (action.equals("createOrtho")) {
                properties = new Properties();
                // Each property is copied from the argument of the same name; a missing one makes
                // createOrtho fail while parsing, which ends with exit code 1.
                properties.setProperty(ORTHO_CRS, arguments.getValue(ORTHO_CRS));
                properties.setProperty(ORTHO_PIXELSIZE, arguments.getValue(
                        ORTHO_PIXELSIZE));
                properties.setProperty(PHOTO_RADIUS, arguments.getValue(
                        PHOTO_RADIUS));
                properties.setProperty(CAMERA_HEIGHT, arguments.getValue(
                        CAMERA_HEIGHT));
                Message.print("OrthoFromPanoramaAndCameraHeight", "Ortho properties are " 
                        + properties);
                // A null monitor turns off progress reporting and cancel checks in createOrtho.
                createOrtho(mtype.getProject(), properties, null);
            }
            
            //Done.
            Message.print("OrthoFromPanoramaAndCameraHeight", "Done");
            
            //Exit with no error.
            Start.exit(0);
        } catch (Exception ex) {
            Message.printError("OrthoFromPanoramaAndCameraHeight", ex, 
                    "Error while creating ortho");
            Start.exit(1);
        }
    }
}
