/*
 * Captures images of an asset from the open viewers, writes them as files under the asset's
 * data-id directory, and records each written file as an AssetSnapshot linked to the asset.
 * Panorama and point cloud captures go through the same per-photo-viewer loop in
 * addMeasureSnapshots and addSnapshots: each image is captured, given the next file name, checked
 * for its pixel bounds and written, and only then turned into a snapshot record. Map captures are
 * exported from the current viewport instead. Configuration such as overlay mode, image size and
 * quality comes from the MappingExtension when the application has one, with fixed fallbacks
 * otherwise. The delete methods remove image files whose names carry the chosen prefixes and then
 * drop the same names from the linked-snapshot records.
 */
package com.torvibex.app.ext.asset_inventory.manager;

import com.torvibex.app.ext.asset_inventory.AssetInventoryClient;
import com.torvibex.app.ext.asset_inventory.model.AssetObject;
import com.torvibex.app.ext.asset_inventory.model.TextureUtils;
import com.torvibex.app.ext.catalog.control.AssetControls;
import com.torvibex.app.ext.inventory_suite.InventorySuiteClient;
import com.torvibex.app.ext.mapping.MappingExtension;
import com.torvibex.app.ext.panorama.PanoramaExtensionUtils;
import com.torvibex.app.ext.panorama.client.PhotoSpatialViewer;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.publics.IPanoramaViewer;
import com.torvibex.app.ext.panorama.publics.IPhotoViewer;
import com.torvibex.app.framework.Application;
import com.torvibex.detection.detector.model.SnapshotResponse;
import com.torvibex.detection.util.snapshots.SnapshotsParameters;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint2D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbitx.photo.photo.BufferPixelPosition;
import com.torvibex.orbitx.photo.photo.PhotoImage;
import com.torvibex.orbitx.photo.photo.PhotoProjection;
import com.torvibex.orbitx.photo.project.PhotoProject;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.orbitx.uif.util.ExportView;
import com.torvibex.orbitx.uif.viewer.MapViewer;
import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureManager;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.tool.asset.AssetInventoryNames;
import com.torvibex.tool.asset.AssetSnapshot;
import com.torvibex.tool.asset.AssetUtils;
import com.torvibex.tool.image.ImageWriteManager;
import com.torvibex.tool.image.WriteStatus;
import com.torvibex.tool.message.Message;

import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

/**
 * Asset Snapshot Manager.
 */
public class AssetSnapshotManager {

    /**
     * Type tags stored in each AssetSnapshot. getCorrectType maps external type names onto the
     * first three, and addMapSnapshot uses the map tag.
     */
    private static String gpsPhotoType = "gps_photo";
    private static String panoramaType = "panorama";
    private static String pointCloudType = "pointcloud";
    private static String mapType = "map";

    /** Get type for snapshot */
    public static String getCorrectType(String type) {
        // A null type falls back to panorama. Any name not matched below also ends up as panorama,
        // so the result is never null.
        if (type == null) return panoramaType;
        // These comparisons ignore case, so "gps_photo" and "GPS_PHOTO" both match if they equal
        // the InventorySuiteClient constant apart from case.
        if (type.equalsIgnoreCase(InventorySuiteClient.GPS_PHOTO)) return gpsPhotoType;
        if (type.equalsIgnoreCase(InventorySuiteClient.CYCLO)) return panoramaType;
        if (type.equalsIgnoreCase(InventorySuiteClient.POINTCLOUD)) return pointCloudType;
        return panoramaType;
    }
    
    /** Check if a GPS photo type */
    public static boolean isGPSPhoto(String type) { return type.equals(gpsPhotoType); }
    
    /** Check if a Panorama or Pointcloud type */
    public static boolean isSnapshot(String type) {
        // The comparison here is case-sensitive and expects a tag as returned by getCorrectType.
        // The map tag returns false.
        return type.equals(panoramaType) || type.equals(pointCloudType);
    }
    
    //------------------------------------------------

    /** Get Mapping extension */
    private static MappingExtension getMappingExtension(Application app) {
        return app.findExtension(MappingExtension.class);
    }

    /** Get snapshot overlay option */
    private static int getSnapshotOverlayOption(Application app) {
        MappingExtension ext;
        // With no MappingExtension the option is 0, which the callers treat as a single capture
        // without overlays.
        if((ext=getMappingExtension(app))!=null) return ext.getSnapshotOverlay();
        return 0;
    }

    /** Capture snapshot */
    private static BufferedImage captureSnapshot(Application app, IPhotoViewer photoViewer, boolean overlay) {
        MappingExtension ext;
        // With the extension, the capture uses the configured pixel width and height. Without it,
        // the viewer's fixed snapshot size is used.
        if((ext=getMappingExtension(app))!=null) {
            int dimW, dimH;
            dimW = ext.getSnapshotWidthInPixels();
            dimH = ext.getSnapshotHeightInPixels();
            Message.print("AssetSnapshotManager", 
                    "Get dimension snapshot (w="+dimW+", h="+dimH+", overlays="+overlay+")");
            // The boolean overlay flag selects whether the viewer's overlays are drawn into the
            // returned image.
            return photoViewer.getDimensionSnapshot(dimW,dimH,overlay,true);
        }
        // Fallback path used only when the application has no MappingExtension.
        Message.print("AssetSnapshotManager", "Get fixed snapshot (overlays="+overlay+")");
        return photoViewer.getFixedSnapshot(overlay,true);
    }

    /** Write snapshot image file with restriction i.e. quality */
    private static boolean writeSnapshotImage(Application app, AssetInventoryClient client, 
            File file, BufferedImage img) throws Exception {
        Properties properties = new Properties();
        int quality;
        MappingExtension ext;
        // Quality comes from the MappingExtension when present, otherwise from the client's asset
        // inventory properties. It is passed to the writer as a string property named "quality".
        if((ext=getMappingExtension(app))!=null) quality = ext.getSnapshotQuality();
        else quality = AssetInventoryProperties.getSnapshotQuality(client);
        Message.print("AssetSnapshotManager", "Write quality snapshot : "+quality);
        properties.setProperty("quality",""+quality);
        WriteStatus status;
        // The writer's null status counts as success here. Any non-null WriteStatus makes this
        // method return false, and the caller then skips creating a snapshot record for the file.
        if((status=ImageWriteManager.write(file.getPath(), img, properties, null))==null) {
            return true;
        }
        return false;
    }

    /** Create Asset Snapshot */
    public static AssetSnapshot createAssetSnapshot(String orbitResourceId, 
            SnapshotResponse response) {
        // Only the file name is stored, not its path. The image location is resolved later against
        // the asset's data-id directory.
        String filename = response.getSnapshotImageFile().getName();
        double pan = response.getOrientation();
        double tilt = response.getTilt();
        double fov = response.getFOV();
        File originalImageFile = response.getOriginalImageFile();
        String orbitPhotoId = response.getOrbitPhotoId();
        Rectangle2D.Double boundsPixels = response.getPixelBounds();
        String dateSnapshot = response.getCreatedDate();
        CRSCoordinate crsPhotoPos = response.getPhotoPosition();
        // The photo position is reprojected to EPSG:4326 (WGS 84 geographic). Its X, Y and Z are
        // then stored as latitude, longitude and altitude in that order.
        Coordinate photoPos = crsPhotoPos.transformTo("4326").getCoordinate();
        double latitude = photoPos.getX();
        double longitude = photoPos.getY();
        double altitude = photoPos.getZ();
        // The type is always panorama for snapshots built from a detector response, whatever kind
        // of photo produced it.
        String type = panoramaType;
        return new AssetSnapshot(filename, pan, tilt, fov, 
                originalImageFile, orbitResourceId, orbitPhotoId, boundsPixels, 
                dateSnapshot, latitude, longitude, altitude, type);
    }

    /** Create Asset Snapshot (tilt is 0) */
    public static AssetSnapshot createAssetSnapshot(String filename, double pan, 
            double fov, Coordinate photoPos, String type) {
        // Builds a record with only view angles, position and type. The original image file,
        // resource id, photo id and pixel bounds are left null, and the date is the current one.
        String date = AssetControls.getDateNow();
        double latitude = photoPos.getX();
        double longitude = photoPos.getY();
        double altitude = photoPos.getZ();
        // The position's X, Y and Z are stored as latitude, longitude and altitude without any CRS
        // transform, so the caller must pass coordinates already in the intended system.
        AssetSnapshot snapshot = new AssetSnapshot(filename, pan, 0.0, fov, null, null, null, 
                null, date, latitude, longitude, altitude, type);
        return snapshot;
    }

    /**
     * Builds a snapshot record for an image just written from a photo viewer, taking pan, tilt and
     * FOV from the viewer's current state. The viewer's photo id decides the kind: with no photo
     * id, the view is treated as a point cloud, and its position is the spatial viewer's view
     * position in the view CRS. Otherwise the position is the center of the 3D bounds of the map
     * object shown, in its dataset's CRS. Either position is reprojected to EPSG:4326, and the
     * type tag follows the same test.
     */
    private static AssetSnapshot createPhotoSnapshot(IPhotoViewer photoViewer, File locationFile, 
            String orbitResourceId, String orbitPhotoId, Rectangle2D.Double boundsPixels) 
            throws Exception {
        String filename = locationFile.getName();
        double pan = photoViewer.getPan();
        double tilt = photoViewer.getTilt();
        double fov = photoViewer.getFOV();
        String date = AssetControls.getDateNow();
        String photoId = photoViewer.getPhotoId();
        boolean isPointcloud = (photoId==null);
        CRSCoordinate crsPhotoPos;
        // The point cloud branch builds the coordinate from the spatial viewer's current camera
        // position rather than from any map object.
        if(isPointcloud) {
            String crs = photoViewer.getSpatialViewer().getViewCRS();
            OPoint3D point3D = photoViewer.getSpatialViewer().getViewPosition();
            crsPhotoPos = new CRSCoordinate(crs, point3D.getCoordinate());
        } else {
            // For a photo, the position comes from the center of the displayed object's 3D bounds,
            // read in the CRS declared by that object's dataset.
            ObjectWrapper objWrapper = photoViewer.getMapObject();
            String crs = objWrapper.getDataSet().getDataSetDescription().getCRS();
            crsPhotoPos = new CRSCoordinate(crs, objWrapper.getObject().getSpatialObjectBounds().getCenter3D());
        }
        Coordinate photoPos = crsPhotoPos.transformTo("4326").getCoordinate();
        double latitude = photoPos.getX();
        double longitude = photoPos.getY();
        double altitude = photoPos.getZ();
        // The type tag follows the same photo-id test as the position, so kind and position always
        // agree.
        String type = isPointcloud ? pointCloudType : panoramaType;
        AssetSnapshot snapshot = new AssetSnapshot(filename, pan, tilt, fov, null, 
                orbitResourceId, orbitPhotoId, boundsPixels, 
                date, latitude, longitude, altitude, type);
        return snapshot;
    }
    
    /** Get photo orbit id */
    private static String getPhotoOrbitId(IPhotoViewer photoViewer) {
        String photoName = photoViewer.getCameraName();
        // Returns null when either the camera name or the photo id is missing. Point cloud viewers
        // have no photo id, so their snapshots carry a null orbit photo id.
        if (photoName == null) return null;
        String photoID = photoViewer.getPhotoId();
        if (photoID == null) return null;
        // The orbit photo id is derived by PhotoProject from both the camera name and the photo
        // id.
        String orbitPhotoId = PhotoProject.getOrbitPhotoId(photoName, photoID);
        return orbitPhotoId;
    }
    
    /** Compute snapshot dimension */
    private static Rectangle2D.Double computeSnapshotDimension(IPhotoViewer photoViewer, 
            BufferedImage capturedImage) throws Exception {
        // Returns null, rather than failing, when there is no viewer, no image, no panorama image,
        // or the view center cannot be projected. Snapshots are then stored with null pixel
        // bounds.
        if(photoViewer == null || capturedImage == null) return null;        
        Viewer spatialViewer = photoViewer.getSpatialViewer();
        PhotoSpatialViewer photoSpatialViewer = new PhotoSpatialViewer(spatialViewer);
        PhotoImage panoImage = photoSpatialViewer.getPanoImage();
        // A viewer with no panorama image, such as a point cloud view, has no image space to
        // measure bounds in.
        if(panoImage == null) return null;
        PhotoProjection projection = panoImage.getProjection();
        OLine3D line3D = OLine3D.create();
        ViewProjection displayViewProjection = spatialViewer.getDisplayViewProjection();
        // Casts a ray through the center pixel of the display. For an 800x600 view this is pixel
        // (400, 300), using integer division if the width and height are ints.
        displayViewProjection.pixelToWorld(displayViewProjection.getWidth()/2, 
                displayViewProjection.getHeight()/2, line3D);
        BufferPixelPosition bufferPixelPosition = BufferPixelPosition.create();
        // The ray's first point is projected into the panorama image to find which image pixel
        // sits at the view center.
        boolean result = projection.getPixelPositionWorld(line3D.getPoint1(), 
                bufferPixelPosition, true);
        // If that projection fails, there is no image-space center to build bounds around.
        if(!result) return null;
        double fov = spatialViewer.getViewFOV();
        OPoint2D centerImage = new OPoint2D(bufferPixelPosition.fx, bufferPixelPosition.fy, false);
        // The bounds are derived from the image-space center, the current view FOV and the
        // captured size. Height is passed before width in this call.
        Rectangle2D.Double snapshotDimension = SnapshotsParameters.getSnapshotDimension(
                panoImage, centerImage, fov, capturedImage.getHeight(), capturedImage.getWidth());
        return snapshotDimension;
    }

    //---------------------------------------------------

    /** Add measure snapshots */
    public static void addMeasureSnapshots(AssetInventoryClient client, File assetDirectory, 
            long objectID, boolean perform, boolean generateTexture)  {
        try {            
            Message.print("AssetSnapshotManager", "Add measure snapshots for asset object id '"+objectID+"' (reload="+perform+")");
            // With reload requested, existing measure and texture images for the object are
            // deleted first, while object and plain snapshot images are kept. This happens before
            // the measure-generation setting is checked below, so a reload with generation turned
            // off still clears them.
            if(perform) {
                File dataIDDirectory = AssetUtils.getDataIdDirectoryAndCreateDirs(
                        assetDirectory, objectID);
                if(dataIDDirectory!=null) {
                    // The argument order is object, measure, texture, snapshot.
                    deleteLinkedSnapshots(client, assetDirectory, dataIDDirectory, objectID, 
                            false, true, true, false);
                } else Message.printWarning("AssetSnapshotManager", 
                        "No correct data-id directory found for asset object id : "+objectID);
            }
            Application app = client.getApplication();
            MappingExtension ext;
            boolean doItMeasure;
            // Measure snapshots default to on when the application has no MappingExtension.
            if ((ext=getMappingExtension(app))!=null) doItMeasure = ext.getGenerateMeasureSnapshot();
            else doItMeasure = true;
            if(!doItMeasure) {
                Message.print("AssetSnapshotManager", "Generate measure snapshots is deselected");
                return;
            }
            MeasureManager measureManager = client.getMeasureManager();
            // The panorama viewer is found through the viewer last used by the measure manager.
            // Without one, nothing can be captured and the method returns.
            MapViewer mapViewer = measureManager.getLastViewer();
            if(mapViewer==null) {
                Message.printWarning("AssetSnapshotManager", "No last viewer!");
                return;
            }
            // Each early return below logs the cause and writes no files and no records.
            IPanoramaViewer panoramaViewer = PanoramaExtensionUtils.getOpenedPanoramaViewerWithUsedViewer(
                    app, mapViewer);
            if(panoramaViewer==null) {
                Message.printWarning("AssetSnapshotManager", "No panorama viewer!");
                return;
            }
            Project resource = panoramaViewer.getProject();
            if(resource==null) {
                Message.printWarning("AssetSnapshotManager", "No project!");
                return;
            }
            Message.print("AssetSnapshotManager", "Mapping Resource name ="+resource.getName());                     
            String resourFilename = resource.getProjectFileName();
            // Unlike addSnapshots, the resource id is looked up from the asset directory and
            // project file name, not from an AssetObject.
            String orbitResourceId = AssetUtils.getOrbitResourceId(assetDirectory, resourFilename);
            if(orbitResourceId==null) {
                Message.printError("AssetSnapshotManager", "No orbit resource id found!");
                return;
            }
            // The data-id directory is fetched again here because the reload branch above only
            // runs when perform is true.
            File dataIDDirectory = AssetUtils.getDataIdDirectoryAndCreateDirs(assetDirectory, objectID);
            if(dataIDDirectory==null) {
                Message.printWarning("AssetSnapshotManager", 
                        "No correct data-id directory found for asset object id : "+objectID);
                return;
            }
            Message.print("AssetSnapshotManager", "Orbit resource id : "+orbitResourceId);
            // Option 1 means a capture with overlays, and option 2 means two captures per viewer,
            // one with overlays and one without. Any other value gives a single capture without
            // overlays.
            int option = getSnapshotOverlayOption(app);
            Message.print("AssetSnapshotManager", "Snapshot overlay option = "+option);
            boolean hasOverlays = false;
            if(option==1) {
                hasOverlays = true;
            }
            boolean useWithAndWithout = false;
            if(option==2) {
                useWithAndWithout = true;
            }
            // Measure and texture images use separate name prefixes built from the object id. This
            // lets deleteLinkedSnapshots remove them selectively.
            String prefixNameMeasure = AssetInventoryNames.getMeasurePrefixName(""+objectID);
            String prefixTexture = AssetInventoryNames.getTexturePrefixName(""+objectID);
            IPhotoViewer photoViewer;
            File locationFile;
            ArrayList<AssetSnapshot> allSnapshots = new ArrayList<>(); 
            BufferedImage capturedImage;
            int n = panoramaViewer.getPhotoViewerCount();
            for(int i=0;i<n;i++) {
                photoViewer = panoramaViewer.getPhotoViewer(i);
                if(photoViewer==null) continue;
                // The orbit photo id depends only on the viewer, so it is computed once and shared
                // by every image captured from that viewer.
                String orbitPhotoId = getPhotoOrbitId(photoViewer);
                // Single-capture mode, with overlays on or off as set by the option.
                if(!useWithAndWithout) {
                    capturedImage = captureSnapshot(app, photoViewer, hasOverlays);
                    if(capturedImage==null) {
                        Message.printError("AssetSnapshotManager", "No snapshot!");
                        // A failed capture skips this viewer entirely, including its texture
                        // image.
                        continue;
                    }
                    // The file name is reserved before the write, so a failed write leaves no
                    // record but may still leave the name consumed.
                    locationFile = AssetUtils.getNextImageFile(dataIDDirectory, prefixNameMeasure);
                    Message.print("AssetSnapshotManager", "Location image (measure) : "+locationFile.getPath());
                    // Bounds are computed against this image's own size. A capture with a
                    // different size gets different bounds.
                    Rectangle2D.Double boundsPixels = computeSnapshotDimension(photoViewer, capturedImage);
                    boolean status = writeSnapshotImage(app, client, locationFile, capturedImage);
                    // A snapshot record is added only after a successful write, so every record
                    // points to a file on disk.
                    if(status) allSnapshots.add(createPhotoSnapshot(photoViewer, locationFile, 
                            orbitResourceId,
                            orbitPhotoId,
                            boundsPixels));
                } else {                    
                    // Both-captures mode. A failure here skips the capture without overlays and
                    // the texture for this viewer.
                    capturedImage = captureSnapshot(app, photoViewer, true);
                    if(capturedImage==null) {
                        Message.printError("AssetSnapshotManager", "No snapshot!");
                        continue;
                    }
                    locationFile = AssetUtils.getNextImageFile(dataIDDirectory, prefixNameMeasure);
                    Message.print("AssetSnapshotManager", "Location image (measure with overlay) : "+locationFile.getPath());
                    Rectangle2D.Double boundsPixels = computeSnapshotDimension(photoViewer, capturedImage);
                    boolean status = writeSnapshotImage(app, client, locationFile, capturedImage);
                    if(status) allSnapshots.add(createPhotoSnapshot(photoViewer, locationFile, 
                            orbitResourceId,
                            orbitPhotoId, 
                            boundsPixels));
                    // A failure of this second capture also skips the texture image below, but
                    // keeps the record already added for the capture with overlays.
                    capturedImage = captureSnapshot(app, photoViewer, false);
                    if(capturedImage==null) {
                        Message.printError("AssetSnapshotManager", "No snapshot!");
                        continue;
                    }
                    locationFile = AssetUtils.getNextImageFile(dataIDDirectory, prefixNameMeasure);
                    Message.print("AssetSnapshotManager", "Location image (measure without overlay) : "+locationFile.getPath());
                    boundsPixels = computeSnapshotDimension(photoViewer, capturedImage);
                    status = writeSnapshotImage(app, client, locationFile, capturedImage);
                    if(status) allSnapshots.add(createPhotoSnapshot(photoViewer, locationFile, 
                            orbitResourceId, 
                            orbitPhotoId, 
                            boundsPixels));
                }
                
                //Texture image
                if(generateTexture) {
                    // The texture image comes from TextureUtils, built from the measure manager,
                    // project and viewer, not from a viewer snapshot. It gets its own prefix but
                    // the same bounds computation.
                    capturedImage = TextureUtils.getTexture(measureManager, resource, photoViewer);
                    if(capturedImage!=null) {
                        locationFile = AssetUtils.getNextImageFile(dataIDDirectory, prefixTexture);
                        Message.print("AssetSnapshotManager", "Location image (texture) : "+locationFile.getPath());
                        Rectangle2D.Double boundsPixels = computeSnapshotDimension(photoViewer, capturedImage);
                        boolean status = writeSnapshotImage(app, client, locationFile, capturedImage);
                        if(status) allSnapshots.add(createPhotoSnapshot(photoViewer, locationFile, 
                            orbitResourceId, 
                            orbitPhotoId, 
                            boundsPixels));
                    } else {
                        Message.print("AssetSnapshotManager", "No texture snapshot created!");
                    }
                }
            }
            
            // Records are written to the object's linked-snapshots file once, after all viewers.
            // If any step above throws, none of this run's records are saved, although image files
            // already written stay on disk.
            addLinkedSnapshots(assetDirectory, objectID, allSnapshots);                        
        } catch (Exception ex){
            // Exceptions are logged rather than rethrown, so callers get no sign of failure.
            Message.printError("AssetSnapshotManager", ex, "Error while adding measure snapshots.");
        }
    }

    /** Add snapshots for the asset */
    public static boolean addSnapshots(AssetInventoryClient client, IPanoramaViewer panoramaViewer, 
            AssetObject assetObject) {
        try {            
            // The same capture loop as addMeasureSnapshots, but it starts from a given panorama
            // viewer, works through an AssetObject, uses the plain snapshot prefix and makes no
            // texture images. It returns true only if at least one record was attached.
            Project resource = panoramaViewer.getProject();
            if(resource==null) {
                Message.printWarning("AssetSnapshotManager", "No project!");
                return false;
            }
            Message.print("AssetSnapshotManager", "Mapping Resource name ="+resource.getName());                     
            String resourFilename = resource.getProjectFileName();
            // The AssetObject resolves the resource id from the project file name.
            String orbitResourceId = assetObject.getOrbitResourceId(resourFilename);
            if(orbitResourceId==null) {
                Message.printError("AssetSnapshotManager", "No orbit resource id found!");
                return false;
            }
            Message.print("AssetSnapshotManager", "Orbit resource id : "+orbitResourceId);
            Message.print("AssetSnapshotManager", "Add snapshots for asset object '"+assetObject.getLabel()+"'");
            File dataIDDirectory = assetObject.getDataIdDirectoryAndCreateDirs();
            if(dataIDDirectory==null) {
                Message.printWarning("AssetSnapshotManager", "No correct data-id directory found");
                return false;
            }            
            Message.print("AssetSnapshotManager", "Directory to save snapshots : "+dataIDDirectory.getPath());
            Application app = client.getApplication();
            // Overlay option values have the same meaning as in addMeasureSnapshots.
            int option = getSnapshotOverlayOption(app);
            Message.print("AssetSnapshotManager", "Snapshot overlay option = "+option);
            boolean hasOverlays = false;
            if(option==1) {
                hasOverlays = true;
            }
            boolean useWithAndWithout = false;
            if(option==2) {
                useWithAndWithout = true;
            }
            String snapshotPrefixName = AssetInventoryNames.getSnapshotPrefixName(""+assetObject.getObjectId());
            IPhotoViewer photoViewer;
            File locationFile;
            ArrayList<AssetSnapshot> allSnapshots = new ArrayList<>();            
            BufferedImage capturedImage;
            int n = panoramaViewer.getPhotoViewerCount();
            // Each photo viewer is handled on its own. A null viewer or a failed capture only
            // skips that viewer.
            for(int i=0;i<n;i++) {
                photoViewer = panoramaViewer.getPhotoViewer(i);
                if(photoViewer==null) continue;
                String orbitPhotoId = getPhotoOrbitId(photoViewer);
                if(!useWithAndWithout) {
                    capturedImage = captureSnapshot(app, photoViewer, hasOverlays);
                    if(capturedImage==null) {
                        Message.printError("AssetSnapshotManager", "No snapshot!");
                        continue;
                    }                
                    locationFile = AssetUtils.getNextImageFile(dataIDDirectory, snapshotPrefixName);
                    Message.print("AssetSnapshotManager", "Location image (measure) : "+locationFile.getPath());
                    Rectangle2D.Double boundsPixels = computeSnapshotDimension(photoViewer, capturedImage);
                    boolean status = writeSnapshotImage(app, client, locationFile, capturedImage);
                    if(status) allSnapshots.add(createPhotoSnapshot(photoViewer, locationFile, 
                            orbitResourceId, 
                            orbitPhotoId, 
                            boundsPixels));
                } else {
                    // Both-captures mode writes two images per viewer under the same prefix.
                    // Failing the first capture skips the second as well.
                    capturedImage = captureSnapshot(app, photoViewer, true);
                    if(capturedImage==null) {
                        Message.printError("AssetSnapshotManager", "No snapshot (include overlay)!");
                        continue;
                    }                
                    locationFile = AssetUtils.getNextImageFile(dataIDDirectory, snapshotPrefixName);
                    Message.print("AssetSnapshotManager", "Location image (snapshot with overlay) : "+locationFile.getPath());
                    Rectangle2D.Double boundsPixels = computeSnapshotDimension(photoViewer, capturedImage);
                    boolean status = writeSnapshotImage(app, client, locationFile, capturedImage);
                    if(status) allSnapshots.add(createPhotoSnapshot(photoViewer, locationFile, 
                            orbitResourceId, 
                            orbitPhotoId, 
                            boundsPixels));
                    // If this capture fails, the record already added for the capture with
                    // overlays stays in the list.
                    capturedImage = captureSnapshot(app, photoViewer, false);
                    if(capturedImage==null) {
                        Message.printError("AssetSnapshotManager", "No snapshot (exclude overlay)!");
                        continue;
                    }                
                    locationFile = AssetUtils.getNextImageFile(dataIDDirectory, snapshotPrefixName);
                    Message.print("AssetSnapshotManager", "Location image (snapshot without overlay) : "+locationFile.getPath());
                    boundsPixels = computeSnapshotDimension(photoViewer, capturedImage);
                    status = writeSnapshotImage(app, client, locationFile, capturedImage);
                    if(status) allSnapshots.add(createPhotoSnapshot(photoViewer, locationFile, 
                            orbitResourceId, 
                            orbitPhotoId, 
                            boundsPixels));
                }                
            }            
            // Returns false when no image was written, even if no error occurred.
            return attachSnapshots(assetObject, allSnapshots);
        } catch (Exception ex){
            Message.printError("AssetSnapshotManager", ex, "Error while adding snapshots.");
            return false;
        }
    }

    /** Add Map snapshot for the asset */
    public static boolean addMapSnapshot(AssetInventoryClient client, AssetObject assetObject) {
        try {
            Message.print("AssetSnapshotManager", 
                    "Add Map snapshot for asset object '"+assetObject.getLabel()+"'");
            File dataIDDirectory = assetObject.getDataIdDirectoryAndCreateDirs();
            if(dataIDDirectory==null) {
                Message.printWarning("AssetSnapshotManager", 
                        "No correct data-id directory found");
                return false;
            }            
            Message.print("AssetSnapshotManager", "Directory to save snapshots : "+dataIDDirectory.getPath());
            String snapshotPrefixName = AssetInventoryNames.getSnapshotPrefixName(""+assetObject.getObjectId());
            // The export writes whatever the desktop's current viewport shows to the reserved file
            // path.
            I_ViewportComponent viewManager = client.getDesktop().getViewportComponent();
            File locationFile = AssetUtils.getNextImageFile(dataIDDirectory, snapshotPrefixName);
            Message.print("AssetSnapshotManager", "Location image (map) : "+locationFile.getPath());
            String file = ExportView.export(locationFile.getPath(),false,viewManager,null,null,false);
            // A null result from the export is treated as failure. In that case no record is
            // created and false is returned.
            if(file==null) {
                Message.printError("AssetSnapshotManager", "No view exported!");
                return false;
            }
            ArrayList<AssetSnapshot> allSnapshots = new ArrayList<>();
            String filename = locationFile.getName();
            // Pan, tilt, FOV and position stay 0 unless a viewer component below shares the
            // exported viewport.
            double pan = 0; 
            double tilt = 0;
            double fov = 0;
            String date = AssetControls.getDateNow();
            double latitude = 0, longitude = 0, altitude = 0;
            String type = mapType;
            ViewerComponent viewerComponent;
            viewerComponent = client.getDesktop().getViewerComponent3D();
            // Camera values are taken only from a viewer component whose viewport is the one that
            // was exported, compared by reference.
            if(viewerComponent!=null) {
                // The view position is reprojected from the viewer CRS to EPSG:4326, storing X, Y
                // and Z as latitude, longitude and altitude.
                if(viewerComponent.getViewport()==viewManager.getViewport()) {
                    MapViewer mapViewer = viewerComponent.getMapViewer();
                    pan = mapViewer.getViewPan();
                    tilt = mapViewer.getViewTilt();
                    fov = mapViewer.getViewFOV();
                    String crs = mapViewer.getViewCRS();
                    CRSCoordinate crsCoordinate = new CRSCoordinate(crs,mapViewer.getViewPosition().getCoordinate());
                    Coordinate coordinate = crsCoordinate.transformTo("4326").getCoordinate();
                    latitude = coordinate.getX();
                    longitude = coordinate.getY();
                    altitude = coordinate.getZ();
                }
            }
            // The GL viewer component is checked second, so if both components used the exported
            // viewport, its values would replace those from the 3D component.
            viewerComponent = client.getDesktop().getViewerComponentGL();
            if(viewerComponent!=null) {
                if(viewerComponent.getViewport()==viewManager.getViewport()) {
                    MapViewer mapViewer = viewerComponent.getMapViewer();
                    pan = mapViewer.getViewPan();
                    tilt = mapViewer.getViewTilt();
                    fov = mapViewer.getViewFOV();
                    String crs = mapViewer.getViewCRS();
                    CRSCoordinate crsCoordinate = new CRSCoordinate(crs,mapViewer.getViewPosition().getCoordinate());
                    Coordinate coordinate = crsCoordinate.transformTo("4326").getCoordinate();
                    latitude = coordinate.getX();
                    longitude = coordinate.getY();
                    altitude = coordinate.getZ();
                }
            }
            // Map snapshots carry no original image, resource id, photo id or pixel bounds.
            AssetSnapshot snapshot = new AssetSnapshot(filename, pan, tilt, fov, null, null, 
                    null, null, 
                    date, latitude, longitude, altitude, type);
            allSnapshots.add(snapshot);
            return attachSnapshots(assetObject, allSnapshots);
        } catch (Exception ex){
            Message.printError("AssetSnapshotManager", ex, "Error while adding Map snapshot.");
            return false;
        }        
    }

    /** Attach snapshots */
    private static boolean attachSnapshots(AssetObject assetObject, 
            ArrayList<AssetSnapshot> allSnapshots) {
        // An empty list leaves the object untouched and returns false, which callers report as
        // nothing added.
        if(allSnapshots.size()>0) {
            assetObject.addLinkedSnapshots(allSnapshots);
            return true;
        }
        return false;
    }
    
    /** Add linked snapshots for an object */
    public static void addLinkedSnapshots(File assetDirectory, long objectID, 
            ArrayList<AssetSnapshot> allSnapshots)  {
        // An empty list writes nothing, so no linked-snapshots file is opened for an object with
        // no new images.
        if(allSnapshots.size()>0) {
            File dbLinkedSnapshots = AssetUtils.getLinkedSnapshotsFile(assetDirectory, objectID);
            AssetUtils.addLinkedSnapshots(dbLinkedSnapshots, allSnapshots);
        }
    }
    
    /** Delete linked snapshots */
    public static void deleteLinkedSnapshots(AssetInventoryClient client, File assetDirectory, 
            File dataIDDirectory, long objectID, boolean object, boolean measure, 
            boolean texture, boolean snapshot) {
        // Only image files in the data-id directory are checked. The boolean flags choose which
        // name prefixes, tested against the object id, are eligible for deletion.
        ArrayList<String> deleteSnapshots = new ArrayList<>();
        File[] files;
        boolean status;
        File file;
        String objectIDString=""+objectID;
        files = dataIDDirectory.listFiles();
        // The prefix tests run in the order object, measure, texture, snapshot, and a file is
        // handled by the first enabled test it matches. Each file is deleted at most once.
        for(int i=0,is=files.length;i<is;i++){
            file = files[i];
            if(AssetUtils.isImageFile(file)){
                // The inspector's thumbnail cache entry is cleared before deletion. A name is
                // recorded for removal from the database only when the file delete succeeds.
                if(object && AssetUtils.hasObjectPrefix(objectIDString, file)){
                    client.getInspectorTab().clearSnapshotThumbnailCache(file);
                    status = file.delete();
                    if(status) deleteSnapshots.add(file.getName());
                } else if(measure && AssetUtils.hasMeasurePrefix(objectIDString, file)){
                    client.getInspectorTab().clearSnapshotThumbnailCache(file);
                    status = file.delete();
                    if(status) deleteSnapshots.add(file.getName());
                } else if(texture && AssetUtils.hasTexturePrefix(objectIDString, file)){
                    client.getInspectorTab().clearSnapshotThumbnailCache(file);
                    status = file.delete();
                    if(status) deleteSnapshots.add(file.getName());
                } else if(snapshot && AssetUtils.hasSnapshotPrefix(objectIDString, file)){
                    client.getInspectorTab().clearSnapshotThumbnailCache(file);
                    status = file.delete();
                    if(status) deleteSnapshots.add(file.getName());
                }
            }
        }        
        Message.print("AssetSnapshotManager", "Delete linked snapshots : "+deleteSnapshots.size());
        // Only files actually deleted are removed from the linked-snapshots record, so a file that
        // could not be deleted keeps its record.
        if(deleteSnapshots.size()>0){     
            File dbLinkedSnapshots = AssetUtils.getLinkedSnapshotsFile(assetDirectory, objectID);
            AssetUtils.deleteLinkedSnapshots(dbLinkedSnapshots, deleteSnapshots);
        }
    }
    
    /** Delete linked snapshot */    
    public static boolean deleteLinkedSnapshot(AssetInventoryClient client, AssetObject assetObject, 
            String linkedSnapshot) {
        Message.print("AssetSnapshotManager", "Delete linked snapshot '"+linkedSnapshot+"' for asset object '"+assetObject.getLabel()+"'");
        // Despite its name, this call may create the data-id directory if it is missing.
        File dataIDDirectory = assetObject.getDataIdDirectoryAndCreateDirs();
        if(dataIDDirectory==null) {
            Message.printWarning("AssetSnapshotManager", "No correct data-id directory found for asset object");
            return false;
        }
        File[] files;
        File file;
        boolean status;
        ArrayList<String> deleteSnapshots = new ArrayList<>();
        files = dataIDDirectory.listFiles();
        for(int i=0,is=files.length;i<is;i++){
            file = files[i];
            if(AssetUtils.isImageFile(file)){
                // Matching is by exact file name and stops at the first match, so at most one file
                // is deleted.
                if(file.getName().equals(linkedSnapshot)){                    
                    client.getInspectorTab().clearSnapshotThumbnailCache(file);
                    status = file.delete();
                    if(status) deleteSnapshots.add(file.getName());
                    break;
                }
            }
        }
        Message.print("AssetSnapshotManager", "Delete linked snapshots : "+deleteSnapshots.size());
        // Returns true only when the file was deleted and its name removed from the object's
        // linked snapshots. A name with no matching image file returns false.
        if(deleteSnapshots.size()>0){     
            assetObject.deleteLinkedSnapshots(deleteSnapshots);
            return true;
        }
        return false;
    }

}
