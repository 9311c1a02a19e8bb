/*
 * Builds an XML context-scene document from a ContextScene model, writes it to a file, and
 * resolves fixed file locations under a scenario directory. createContextSceneFile calls
 * createContextSceneDocument. That method first registers spatial reference systems with ids
 * counted from 0: the photo collection's SRS first, then one per point cloud. For each SRS it
 * keeps a transform into a local plane CRS centred on the data. It then appends the photo,
 * point-cloud and mesh collections, converting coordinates with those transforms. Every local CRS
 * is dropped in a finally block once the document is built. Within the photo collection,
 * appendDevices and appendPoses must run before appendPhotos, because they store the device and
 * pose ids on each ScenePhoto that appendPhotos then writes.
 */
package com.torvibex.detection.insight.scene;

import com.torvibex.detection.insight.scene.model.ContextScene;
import com.torvibex.detection.insight.scene.model.SceneDevice;
import com.torvibex.detection.insight.scene.model.SceneMesh;
import com.torvibex.detection.insight.scene.model.ScenePhoto;
import com.torvibex.detection.insight.scene.model.ScenePointCloud;
import com.torvibex.detection.insight.service.InsightSRSUtils;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.system.CRS;
import com.torvibex.orbit.core.coordinate.system.projection.LocalGeoGraphicPlane;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.tool.XMLDocuments;
import com.torvibex.tool.message.Message;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Utility operations writing context-scene files
 *
 **/
public final class ContextSceneUtils {

    /**
     * Serves both as the root element name and as the base name of the "ContextScene.xml" files
     * returned by the getContextSceneFile methods.
     */
    private final static String CONTEXT_SCENE = "ContextScene";

    /** Version written on the context-scene root element */
    private static final String VERSION_2 = "2.0";

    /**
     * Returns null only when the element itself is null; otherwise it logs and returns whatever
     * the DOM reports for the "version" attribute.
     */
    public static String readVersion(Element context){
        if(context==null){
            return null;
        }
        final String version = context.getAttribute("version");
        Message.print(ContextSceneUtils.class.getSimpleName(), "Version = " + version);
        return version;
    }

    /**
     * Has no null check, so the element must be non-null; createContextSceneDocument always passes
     * the freshly created root.
     */
    public static void addVersion(final Element context, final String version){
        context.setAttribute("version",version);
    }

    /**
     * Registers one SRS per point cloud, numbering the ids from indexOfFirst, and returns the next
     * free index. For example, when the photo collection has already taken id 0, two clouds get
     * ids "1" and "2" and the method returns 3. Each id is also put into the map with the
     * transform from that cloud's CRS to its own local plane CRS.
     */
    private static int appendPointCloudSrs(final Element srsElement, final ArrayList<ScenePointCloud> scenePointClouds, int indexOfFirst, final HashMap<String, CRSTransform> pointCloudToPlaneTransformList){
        for (int i = 0; i < scenePointClouds.size(); i++) {
            final ScenePointCloud scenePointCloud = scenePointClouds.get(i);
            final CRSSpatialBounds crsSpatialBounds = scenePointCloud.getBoundingBoxCRS();
            final String crs = crsSpatialBounds.getCRS();
            final SpatialBounds bounds = crsSpatialBounds.getBounds();
            // The WGS84 transform is used only to turn the bounding-box centre into a longitude
            // (X) and latitude (Y), which anchor the local SRS.
            final CRSTransform boundsToWgs84CRSTransform = CRSTransform.create(CRS.getCRS(crs), CRS.getWGS84_2D());
            final Coord3dDouble center2D = boundsToWgs84CRSTransform.transform(bounds.getCenter2D());
            final double longitude = center2D.getX();
            final double latitude = center2D.getY();
            final String id = "" + indexOfFirst;
            final String srsDefinition = InsightSRSUtils.getSrsDefinition(longitude, latitude);
            InsightSRSUtils.appendSrsElement(srsElement,id,srsDefinition);
            // The local CRS is built from the same definition that was written into the XML. It is
            // released later by the finally block of createContextSceneDocument.
            final CRS localCRS = LocalGeoGraphicPlane.createDegLocalCRS(srsDefinition, CRS.getWGS84_2D(), longitude, latitude, true);
            final CRSTransform cloudToLocalCRSTransform = CRSTransform.create(CRS.getCRS(crs), localCRS);
            pointCloudToPlaneTransformList.put(id, cloudToLocalCRSTransform);
            indexOfFirst++;
        }
        return indexOfFirst;
    }

    /**
     * Writes a Device element for each device that has a camera name, using the device's list
     * index as its id. Devices without a name are logged and skipped but still use up their index,
     * so devices [A, unnamed, B] get ids "0" and "2". The method then links photos to devices by
     * matching camera names. If two devices share a name, the later one overwrites the id on the
     * photo.
     */
    private static void appendDevices(final Element devicesParent, final ArrayList<SceneDevice> devices, final ArrayList<ScenePhoto> scenePhotos){
        Element devicesElement = null;
        for(int i=0;i<devices.size();i++){
            final SceneDevice device = devices.get(i);
            final String cameraName = device.getCameraName();
            if(cameraName==null){
                Message.printError(ContextSceneUtils.class.getSimpleName(), "Camera name of the device can't be null!");
                continue;
            }
            // The Devices element is created lazily, so none is written when the list is empty or
            // no device has a camera name.
            if(devicesElement==null){
                devicesElement = XMLDocuments.appendElement(devicesParent, "Devices", null);
            }
            final String deviceId = ""+i;
            final Element deviceElement = XMLDocuments.appendElement(devicesElement, "Device", null);
            deviceElement.setAttribute("id", deviceId);
            final String type = device.getType();
            if(type!=null) {
                XMLDocuments.appendElement(deviceElement, "type", type);
            }
            // Each optional block is written only when the device reports the values as present;
            // the order of the child elements is fixed by the order of these checks.
            if(device.hasDimensions()){
                final Element dimensionsElement = XMLDocuments.appendElement(deviceElement, "Dimensions", null);
                XMLDocuments.appendElement(dimensionsElement, "width", device.getDimensionsWidth());
                XMLDocuments.appendElement(dimensionsElement, "height", device.getDimensionsHeight());
            }
            final String band = device.getBand();
            if(band!=null) {
                XMLDocuments.appendElement(deviceElement, "Band", band);
            }
            if(device.hasPrincipalPoint()){
                final Element principalPointElement = XMLDocuments.appendElement(deviceElement, "PrincipalPoint", null);
                XMLDocuments.appendElement(principalPointElement, "x", device.getPrincipalPointX());
                XMLDocuments.appendElement(principalPointElement, "y", device.getPrincipalPointY());
            }
            final String focalLength = device.getFocalLength();
            if(focalLength!=null) {
                XMLDocuments.appendElement(deviceElement, "FocalLength", focalLength);
            }
            if(device.hasRadialDistortion()){
                final Element radialDistortionElement = XMLDocuments.appendElement(deviceElement, "RadialDistortion", null);
                XMLDocuments.appendElement(radialDistortionElement, "k1", device.getRadialDistortionK1());
                XMLDocuments.appendElement(radialDistortionElement, "k2", device.getRadialDistortionK2());
                XMLDocuments.appendElement(radialDistortionElement, "k3", device.getRadialDistortionK3());
            }
            if(device.hasTangentialDistortion()){
                final Element tangentialDistortionElement = XMLDocuments.appendElement(deviceElement, "TangentialDistortion", null);
                XMLDocuments.appendElement(tangentialDistortionElement, "p1", device.getTangentialDistortionP1());
                XMLDocuments.appendElement(tangentialDistortionElement, "p2", device.getTangentialDistortionP2());
            }
            final String aspectRatio = device.getAspectRatio();
            if(aspectRatio!=null) {
                XMLDocuments.appendElement(deviceElement, "AspectRatio", aspectRatio);
            }
            final String skew = device.getSkew();
            if(skew!=null) {
                XMLDocuments.appendElement(deviceElement, "Skew", skew);
            }

            // This scans every photo once per named device, so a photo without a camera name is
            // logged again for each named device.
            for(int a=0;a<scenePhotos.size();a++){
                final ScenePhoto scenePhoto = scenePhotos.get(a);
                final String photoCameraName = scenePhoto.getCameraName();
                if(photoCameraName==null){
                    Message.printError(ContextSceneUtils.class.getSimpleName(), "Camera name of the photo can't be null!");
                    continue;
                }
                if(cameraName.equals(photoCameraName)){
                    scenePhoto.setDeviceId(deviceId);
                }
            }
        }
    }

    /**
     * Writes a Pose for each photo that reports a pose, using the photo's list index as the pose
     * id, so photos without a pose leave gaps in the numbering. The Poses element appears only if
     * at least one photo has a pose. Centres are converted into the local CRS when a transform is
     * given and otherwise written in their own coordinates.
     */
    private static void appendPoses(final Element photoCollectionParent, final ArrayList<ScenePhoto> scenePhotos, final CRSTransform photoCollectionSrsToLocalCrsTransform){
        Element posesElement = null;
        for(int i=0;i<scenePhotos.size();i++){
            final ScenePhoto scenePhoto = scenePhotos.get(i);
            if(!scenePhoto.hasPose()){
                continue;
            }
            if(posesElement==null){
                posesElement = XMLDocuments.appendElement(photoCollectionParent, "Poses", null);
            }
            final String poseId = ""+i;
            final Element poseElement = XMLDocuments.appendElement(posesElement, "Pose", null);
            poseElement.setAttribute("id", poseId);
            final CRSCoordinate center = scenePhoto.getCenter();
            if(center!=null){
                final Element centerElement = XMLDocuments.appendElement(poseElement, "Center", null);
                OPoint3D isoPoint;
                // Only the transform's target CRS is used here; CRSCoordinate.transformTo does the
                // actual conversion.
                if(photoCollectionSrsToLocalCrsTransform!=null) {
                    final Coordinate localCRSCoordinate = center.transformTo(photoCollectionSrsToLocalCrsTransform.getTargetCRS()).getCoordinate();
                    isoPoint = OPoint3D.fromCoordinate(localCRSCoordinate, true);
                }
                else{
                    isoPoint = OPoint3D.fromCoordinate(center.getCoordinate(), true);
                }
                XMLDocuments.appendElement(centerElement, "x", ""+isoPoint.getX());
                XMLDocuments.appendElement(centerElement, "y", ""+isoPoint.getY());
                XMLDocuments.appendElement(centerElement, "z", ""+isoPoint.getZ());
            }
            final OPoint3D rotation = scenePhoto.getRotation();
            if(rotation!=null){
                final Element rotationElement = XMLDocuments.appendElement(poseElement, "Rotation", null);
                // The rotation's X, Y and Z are written as omega, phi and kappa, without
                // conversion.
                XMLDocuments.appendElement(rotationElement, "omega", ""+rotation.getX());
                XMLDocuments.appendElement(rotationElement, "phi", ""+rotation.getY());
                XMLDocuments.appendElement(rotationElement, "kappa", ""+rotation.getZ());
            }
            // The pose id is stored even when both centre and rotation are null, which leaves an
            // empty Pose element; appendPhotos later reads this id.
            scenePhoto.setPoseId(poseId);
        }
    }

    /**
     * Always appends a Photos element, even when the list is empty. Each photo gets its list index
     * as id, and DeviceId and PoseId are written only if appendDevices or appendPoses set them.
     * The map passed in is filled with entries mapping photo id to image path.
     */
    private static void appendPhotos(final Element photoCollectionParent, final ArrayList<ScenePhoto> scenePhotos, HashMap<String,String> actualScenePathToPhotosPath){
        final Element photosElement = XMLDocuments.appendElement(photoCollectionParent, "Photos", null);
        for(int i=0;i<scenePhotos.size();i++){
            final ScenePhoto scenePhoto = scenePhotos.get(i);
            final String id = ""+i;
            final Element photoElement = XMLDocuments.appendElement(photosElement, "Photo", null);
            photoElement.setAttribute("id", id);
            final String imagePath = scenePhoto.getImagePath();
            XMLDocuments.appendElement(photoElement, "ImagePath", imagePath);
            final String deviceId = scenePhoto.getDeviceId();
            if(deviceId!=null) {
                XMLDocuments.appendElement(photoElement, "DeviceId", deviceId);
            }
            final String poseId = scenePhoto.getPoseId();
            if(poseId!=null) {
                XMLDocuments.appendElement(photoElement, "PoseId", poseId);
            }

            actualScenePathToPhotosPath.put(id, imagePath);
        }
    }

    /**
     * The parameter named scenePhotos holds the point clouds. Each cloud's bounding box is
     * re-expressed in the local CRS when a transform is given, otherwise written in its own CRS.
     * The map receives entries mapping cloud id to path.
     */
    private static void appendPointClouds(final Element pointCloudCollectionParent, final ArrayList<ScenePointCloud> scenePhotos, final CRSTransform pointCloudToLocalCrsTransform, HashMap<String,String> actualScenePathToAttachmentPathList){
        final Element pointCloudsElement = XMLDocuments.appendElement(pointCloudCollectionParent, "PointClouds", null);
        for(int i=0;i<scenePhotos.size();i++){
            final ScenePointCloud scenePointCloud = scenePhotos.get(i);
            final String id = ""+i;
            final Element pointCloudElement = XMLDocuments.appendElement(pointCloudsElement, "PointCloud", null);
            pointCloudElement.setAttribute("id", id);
            final String name = scenePointCloud.getName();
            XMLDocuments.appendElement(pointCloudElement, "Name", name);
            final Element boundingBoxElement = XMLDocuments.appendElement(pointCloudElement, "BoundingBox", null);
            SpatialBounds bounds;
            if(pointCloudToLocalCrsTransform!=null){
                final CRSSpatialBounds crsSpatialBounds = scenePointCloud.getBoundingBoxCRS();
                // All clouds are converted into the single target CRS of the one transform chosen
                // by the caller, not into each cloud's own local CRS.
                bounds = crsSpatialBounds.transformTo(pointCloudToLocalCrsTransform.getTargetCRS()).getBounds();
            }
            else{
                bounds = scenePointCloud.getBoundingBoxCRS().getBounds();
            }
            XMLDocuments.appendElement(boundingBoxElement, "xmin", ""+bounds.getMinX());
            XMLDocuments.appendElement(boundingBoxElement, "ymin", ""+bounds.getMinY());
            XMLDocuments.appendElement(boundingBoxElement, "zmin", ""+bounds.getMinZ());
            XMLDocuments.appendElement(boundingBoxElement, "xmax", ""+bounds.getMaxX());
            XMLDocuments.appendElement(boundingBoxElement, "ymax", ""+bounds.getMaxY());
            XMLDocuments.appendElement(boundingBoxElement, "zmax", ""+bounds.getMaxZ());
            final String path = scenePointCloud.getPath();
            XMLDocuments.appendElement(pointCloudElement, "Path", path);
            XMLDocuments.appendElement(pointCloudElement, "PatchesPath", "");

            actualScenePathToAttachmentPathList.put(id, path);
        }
    }

    /**
     * Meshes carry no SRS or bounds here, only an index id and a path, which is also recorded in
     * the map under that id.
     */
    private static void appendMeshes(final Element meshCollectionParent, final ArrayList<SceneMesh> meshes, HashMap<String,String> actualScenePathToAttachmentPathList){
        final Element meshesElement = XMLDocuments.appendElement(meshCollectionParent, "Meshes", null);
        for(int i=0;i<meshes.size();i++){
            final SceneMesh mesh = meshes.get(i);
            final String id = ""+i;
            final Element meshElement = XMLDocuments.appendElement(meshesElement, "Mesh", null);
            meshElement.setAttribute("id", id);
            final String path = mesh.getPath();
            XMLDocuments.appendElement(meshElement, "Path", path);

            actualScenePathToAttachmentPathList.put(id, path);
        }
    }

    /**
     * Callers check that the map is non-empty first; an empty map would throw on objects[0]. The
     * key returned follows HashMap iteration order rather than insertion order. The photo map only
     * ever holds one entry, so the choice matters only for the point-cloud map.
     */
    private static String getFirstKey(final HashMap<String,CRSTransform> pointCloudToPlaneTransformList){
        final Object[] objects = pointCloudToPlaneTransformList.keySet().toArray();
        return (String) objects[0];
    }

    /**
     * Returns the built Document, or null after logging if anything inside the try throws. The two
     * transform maps are declared outside the try so that the finally block can reach every local
     * CRS created so far, including after a failure partway through.
     */
    private static Document createContextSceneDocument(final ContextScene contextScene){
        final HashMap<String, CRSTransform> pointCloudToPlaneTransformList = new HashMap<>();
        final HashMap<String, CRSTransform> photoCollectionToPlaneTransformList = new HashMap<>();
        try {
            //Maps used to get all the photo / point cloud / mesh paths.
            final HashMap<String, String> photoPathToActualScenePathList = new HashMap<>();
            final HashMap<String, String> pointCloudPathToActualScenePathList = new HashMap<>();
            final HashMap<String, String> meshPathToActualScenePathList = new HashMap<>();


            final Document doc = XMLDocuments.newDocument();
            final Element context = XMLDocuments.appendElement(doc, CONTEXT_SCENE, null);
            addVersion(context, VERSION_2);
            // The SpatialReferenceSystems element is created only when the photo collection has a
            // CRS or there are point clouds; otherwise no SRS entries or SrsId references are
            // written.
            Element srsList = null;
            int indexOfFirst = 0;
            final CRSSpatialBounds photoCollectionCRS;
            // The assignment inside the condition runs only when a photo collection exists. When
            // it does, the photo collection's SRS always takes id "0", because indexOfFirst starts
            // at 0.
            if(contextScene.hasPhotoCollection() && (photoCollectionCRS = contextScene.getPhotoCollectionCRS())!=null){
                srsList = InsightSRSUtils.appendSpatialReferenceSystemsElement(context);
                final String photoCrsStr = photoCollectionCRS.getCRS();
                final SpatialBounds bounds = photoCollectionCRS.getBounds();
                final CRSTransform boundsToWgs84CRSTransform = CRSTransform.create(CRS.getCRS(photoCrsStr), CRS.getWGS84_2D());
                final Coord3dDouble center2D = boundsToWgs84CRSTransform.transform(bounds.getCenter2D());
                final double longitude = center2D.getX();
                final double latitude = center2D.getY();
                final String id = ""+indexOfFirst;
                final String srsDefinition = InsightSRSUtils.getSrsDefinition(longitude, latitude);
                InsightSRSUtils.appendSrsElement(srsList, id, srsDefinition);
                final CRS localCRS = LocalGeoGraphicPlane.createDegLocalCRS(srsDefinition, CRS.getWGS84_2D(), longitude, latitude, true);
                final CRSTransform photoCollectionSrsToLocalCrsTransform = CRSTransform.create(CRS.getCRS(photoCrsStr), localCRS);
                photoCollectionToPlaneTransformList.put(id, photoCollectionSrsToLocalCrsTransform);
                indexOfFirst++;
            }
            if(contextScene.hasPointCloudCollection()){
                if(srsList==null){
                    srsList = InsightSRSUtils.appendSpatialReferenceSystemsElement(context);
                }
                // Point-cloud SRS ids continue after the photo one. With a photo CRS and two
                // clouds, the ids are 0, 1 and 2.
                indexOfFirst = appendPointCloudSrs(srsList, contextScene.getPointCloudCollection(), indexOfFirst, pointCloudToPlaneTransformList);
            }
            // Order matters: appendDevices and appendPoses store device and pose ids on the
            // photos, and appendPhotos then writes them.
            if(contextScene.hasPhotoCollection()){
                final Element photoCollectionParent = XMLDocuments.appendElement(context, "PhotoCollection", null);
                final String positioningLevel = contextScene.getPositioningLevel();
                if(positioningLevel!=null) {
                    XMLDocuments.appendElement(photoCollectionParent, "PositioningLevel", positioningLevel);
                }
                CRSTransform photoCollectionSrsToLocalCrsTransform = null;
                // The map is empty when the photo collection has no CRS. In that case no SrsId is
                // written and the pose centres keep their own coordinates.
                if(photoCollectionToPlaneTransformList.size()>0){
                    final String id = getFirstKey(photoCollectionToPlaneTransformList);
                    InsightSRSUtils.appendSrsIdElement(photoCollectionParent, id);
                    photoCollectionSrsToLocalCrsTransform = photoCollectionToPlaneTransformList.get(id);
                }
                appendDevices(photoCollectionParent,contextScene.getDevices(),contextScene.getPhotoCollection());
                appendPoses(photoCollectionParent,contextScene.getPhotoCollection(),photoCollectionSrsToLocalCrsTransform);
                appendPhotos(photoCollectionParent,contextScene.getPhotoCollection(),photoPathToActualScenePathList);
            }
            if(contextScene.hasPointCloudCollection()){
                final Element pointCloudCollection = XMLDocuments.appendElement(context, "PointCloudCollection", null);
                CRSTransform pointCloudToLocalCrsTransform = null;
                // Only one of the registered point-cloud SRS ids is referenced by the collection,
                // and its transform is applied to the bounds of every cloud.
                if(pointCloudToPlaneTransformList.size()>0){
                    final String id = getFirstKey(pointCloudToPlaneTransformList);
                    InsightSRSUtils.appendSrsIdElement(pointCloudCollection, id);
                    pointCloudToLocalCrsTransform = pointCloudToPlaneTransformList.get(id);
                }
                appendPointClouds(pointCloudCollection,contextScene.getPointCloudCollection(),pointCloudToLocalCrsTransform,pointCloudPathToActualScenePathList);
            }
            if(contextScene.hasMeshCollection()){
                final Element meshCollection = XMLDocuments.appendElement(context, "MeshCollection", null);
                appendMeshes(meshCollection,contextScene.getMeshCollection(),meshPathToActualScenePathList);
            }

            return doc;
        }
        catch (Exception e){
            Message.printError(ContextSceneUtils.class.getSimpleName(),e,"Error while get context-scene document.");
            return null;
        }
        finally {
            for(String id : photoCollectionToPlaneTransformList.keySet()){
                final CRSTransform crsTransform = photoCollectionToPlaneTransformList.get(id);
                final CRS localCRS = crsTransform.getTarget();
                LocalGeoGraphicPlane.dropLocalCRS(localCRS, true);
            }
            for(String id : pointCloudToPlaneTransformList.keySet()){
                final CRSTransform crsTransform = pointCloudToPlaneTransformList.get(id);
                final CRS localCRS = crsTransform.getTarget();
                LocalGeoGraphicPlane.dropLocalCRS(localCRS, true);
            }
        }
    }

    /**
     * Returns false for a null scene, when the document could not be built, or when writing
     * throws; returns true only after writeDocument completes.
     */
    public static boolean createContextSceneFile(String fileName, ContextScene contextScene){
        if(contextScene==null){
            return false;
        }
        try {
            final Document doc = createContextSceneDocument(contextScene);
            if(doc==null){
                return false;
            }
            XMLDocuments.writeDocument(doc, fileName, true);
            return true;
        }
        catch (Exception e){
            Message.printError(ContextSceneUtils.class.getSimpleName(),e,"Error while creating context-scene file.");
            return false;
        }
    }

    /**
     * Returns null for a null directory. Otherwise it creates the "scene" subdirectory if missing,
     * ignoring the result of mkdir, which makes no parent directories. It then returns
     * scene/scene.xml without creating that file.
     */
    public static File getSceneFile(File scenarioDir){
        if(scenarioDir==null){
            return null;
        }
        final File dir = new File(scenarioDir,"scene");
        if(!dir.exists()){
            dir.mkdir();
        }
        return new File(dir, "scene.xml");
    }

    /**
     * Neither creates directories nor checks for null. For a scene named "site" it returns
     * scenarioDir/site/ContextScene.xml; with a null scenarioDir, Java's File constructor resolves
     * only the relative child path.
     */
    public static File getContextSceneFile(File scenarioDir, String sceneName){
        return new File(scenarioDir,sceneName+"/"+CONTEXT_SCENE+".xml");
    }

    /**
     * Returns the fixed relative location segmentedPointCloud/PointCloud.opc under the scenario
     * directory; nothing is created on disk.
     */
    public static File getSegmentedPointCloudFile(File scenarioDir){
        return new File(scenarioDir,"segmentedPointCloud/PointCloud.opc");
    }

    /**
     * Behaves like getSceneFile, including the null check and the creation of the "scene"
     * directory, but returns scene/ContextScene.xml.
     */
    public static File getContextSceneFile(File scenarioDir){
        if(scenarioDir==null){
            return null;
        }
        final File dir = new File(scenarioDir,"scene");
        if(!dir.exists()){
            dir.mkdir();
        }
        return new File(dir, CONTEXT_SCENE+".xml");
    }


}
