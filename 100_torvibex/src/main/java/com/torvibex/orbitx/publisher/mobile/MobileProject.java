/*
 * Abstract base for an opened mobile mapping project, built from a Resource, a location string and
 * configuration Properties. Subclasses supply the data queries for cameras, photos, trajectories,
 * point clouds, DEM, ortho and mesh. The base class adds shared logic on top of those queries.
 * That logic covers content-type tests, envelope overlap checks done in the envelope's CRS, and a
 * closest-photo search that walks the configured search distances in order. It also covers
 * resource lookup by id, tag filtering, legend building and oblique direction classification from
 * pan angles. Per-project state held here includes display settings, a footprint color, registered
 * views and a readiness promise.
 */
package com.torvibex.orbitx.publisher.mobile;

import com.torvibex.mapping3d.model.resource.Resource;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.legend.Legend;
import com.torvibex.orbit.core.legend.LegendSetup;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.object.spatial.CRSSpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.render.ParameterManager;
import com.torvibex.orbit.core.render.modifier.Modifier;
import com.torvibex.orbit.core.render.modifier.ModifierSet;
import com.torvibex.orbit.core.render.renderer.PathRenderer;
import com.torvibex.orbit.core.render.renderer.PointRenderer;
import com.torvibex.orbit.core.rendergl.layer.ViewLayer;
import com.torvibex.orbit.core.rendergl.vector.VectorDataSet;
import com.torvibex.orbitx.photo.photo.PhotoProjection;
import com.torvibex.orbitx.pointcloud.rendergl.PointCloudDataModel;
import com.torvibex.orbitx.publisher.publics.M3DResourceUtil;
import com.torvibex.orbitx.publisher.publics.M3DResourceView;
import com.torvibex.orbitx.publisher.publics.PhotoIdentifier;
import com.torvibex.orbitx.publisher.publics.TimePeriod;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.orbitx.uif.viewer.MapViewer;
import com.torvibex.tool.Angles;
import com.torvibex.tool.Colors;
import com.torvibex.tool.Dates;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.Strings;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.promise.APromise;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public abstract class MobileProject {

    /**
     * Expansion expression that asks for the resource metadata entries named crs or one of the two
     * position counts. It also asks for names starting with wgsbounds_, and for the
     * collection_start and collection_stop keys that getTimePeriod reads.
     */
    public static final String RESOURCE_CHILD_METADATA_EXPAND =
            "resource_metadata(or(name=\"crs\","+
                "name=\"panorama_position_count\",name=\"planar_position_count\",name%=\"wgsbounds_%\","+
                "name=\"collection_start\",name=\"collection_stop\"))";

    /**
     * Used by both legend builders and by getResourceColor as its fallback; since it is a mutable
     * static, reassigning it changes the color for every project and legend built afterwards.
     */
    public static Color DefaultFootprintColor = Colors.fromRGB(0x26,0x47,0x91); //dark blue
    public static Color DefaultFieldOfViewColor = Colors.fromRGB(0x26,0x47,0x91); //dark blue

    protected Resource resource;
    protected String location;
    protected Properties configuration;

    /**
     * Null until setResourceColor stores a color; passing null again makes getResourceColor fall
     * back to DefaultFootprintColor.
     */
    private Color resourceColor;

    /**
     * Views added by addProjectLayer; removeProjectLayer drops only the first entry equal to the
     * argument.
     */
    private ArrayList<M3DResourceView> projectLayers;
    /**
     * Both settings start as "auto" and their setters store any string verbatim after logging it.
     */
    private String settingRotateImageToForceNorthUp;
    private String settingOpenNearbyImageAtImageEdge;

    /**
     * Set to 729.0 by the constructor; setMaxSearchDistance accepts any value, zero or negative
     * included.
     */
    private double maxSearchDistance;

    /**
     * Created without a value by the constructor and returned unchanged by isReady.
     */
    protected APromise<MobileProject> ready;

    /**
     * Stores the three arguments as given and sets the defaults; no data is loaded here.
     */
    public MobileProject(Resource resource, String location, Properties configuration) throws Exception {
        this.resource = resource;
        this.location = location;
        this.configuration = configuration;

        projectLayers = new ArrayList<>();
        settingRotateImageToForceNorthUp = "auto";
        settingOpenNearbyImageAtImageEdge = "auto";

        maxSearchDistance = 729.0;

        ready = new APromise<>();
    }

    public double getMaxSearchDistance() {
        return maxSearchDistance;
    }

    public void setMaxSearchDistance(double distance) {
        maxSearchDistance = distance;
        Message.print("MobileProject", "Max photo search distance set to "+distance);
    }

    public void addProjectLayer(M3DResourceView v) {
        projectLayers.add(v);
    }

    public void removeProjectLayer(M3DResourceView v) {
        projectLayers.remove(v);
    }

    public Resource getResource() {
        return resource;
    }

    public String getLocation(){
        return location;
    }

    public abstract Properties getProperties();

    public Properties getConfiguration(){
        return configuration;
    }

    public APromise<MobileProject> isReady() {
        return ready;
    }

    /**
     * Set rotate image to force north up setting (default "auto")
     */
    public void setSettingRotateImageToForceNorthUp(String value) {
        Message.print("MobileProject", "*Set setting 'Rotate Image to force north up' : "+value);
        settingRotateImageToForceNorthUp = value;
    }

    public String getSettingRotateImageToForceNorthUp() {
        return settingRotateImageToForceNorthUp;
    }

    /**
     * Set open nearby image at image edge setting (default "auto")
     */
    public void setSettingOpenNearbyImageAtImageEdge(String value) {
        Message.print("MobileProject", "*Set setting 'Open nearby Image at Image edge' : "+value);
        settingOpenNearbyImageAtImageEdge = value;
    }

    public String getSettingOpenNearbyImageAtImageEdge() {
        return settingOpenNearbyImageAtImageEdge;
    }

    public abstract String getContentType();

    public abstract void close();

    /**
     * Splits the content type at ';' and ',' and looks for a "uas" entry, so "mobile;uas"
     * qualifies; a null content type gives false.
     */
    public boolean isUASMapping() {
        if(getContentType()==null)
            return false;
        return Strings.listContains(Strings.split(getContentType(),";,"),"uas");
    }

    /**
     * Same token test as isUASMapping, looking for an "oblique" entry.
     */
    public boolean isObliqueMapping() {
        if(getContentType()==null)
            return false;
        return Strings.listContains(Strings.split(getContentType(),";,"),"oblique");
    }

    public boolean isAerialMapping() {
        // True when either token is present, e.g. a content type of just "oblique".
        return isObliqueMapping() || isUASMapping();
    }

    public abstract boolean hasPlanarCamera();

    public abstract boolean hasSphericalCamera();

    /**
     * Each flag counts only when the matching camera exists; with both flags false the result is
     * false whatever cameras exist.
     */
    public boolean hasPhotoFor(boolean spherical, boolean planar) {
        if(planar && hasPlanarCamera())
            return true;
        if(spherical && hasSphericalCamera())
            return true;
        return false;
    }

    public abstract CRSSpatialBounds getEnvelope();

    /**
     * The base version returns this at once without consulting the ready promise.
     */
    public MobileProject waitUntilReady() {
        return this;
    }

    /**
     * Reprojects pos into the envelope's CRS before a 2D containment test, so height plays no
     * part; a null pos, a missing envelope or invalid envelope bounds give false.
     */
    public boolean hasEnvelopePointOverlap(CRSCoordinate pos) {
        if(pos==null)
            return false;
        CRSSpatialBounds envelope = getEnvelope();
        if(envelope==null)
            return false;
        if(!envelope.getBounds().isValid())
            return false;
        Coordinate sourceCoord = pos.transformTo(envelope.getCRS()).getCoordinate();
        return envelope.getBounds().contains2D(sourceCoord);
    }

    /**
     * Validates the given bounds, then the envelope, then reprojects the given bounds into the
     * envelope CRS for a 2D overlap test; any failed check gives false.
     */
    public boolean hasEnvelopeAreaOverlap(CRSSpatialBounds bounds) {
        if(bounds==null)
            return false;
        if(!bounds.getBounds().isValid())
            return false;
        CRSSpatialBounds envelope = getEnvelope();
        if(envelope==null)
            return false;
        if(!envelope.getBounds().isValid())
            return false;
        SpatialBounds sourceBounds = bounds.transformTo(envelope.getCRS()).getBounds();
        return envelope.getBounds().hasOverlap2D(sourceBounds);
    }

    public abstract Double getCameraHeight();

    public abstract String[] getCameras();

    public abstract ArrayList<String> getPhotoPositionLocations(String groupId);

    public abstract ArrayList<VectorDataSet> getPhotoPositionDataSets(String type);

    public abstract boolean isPointCloudAvailable();

    public abstract ArrayList<PointCloudDataModel> getPointCloudDataModels();

    public abstract Resource findResourceForViewLayer(ViewLayer layer);

    public abstract boolean isOrthoAvailable();

    public abstract boolean isDEMAvailable();

    public abstract String getDEMLocation();

    public abstract boolean isMeshAvailable();

    public abstract ArrayList<String> getMeshLocations();

    public abstract String getOrthoLocation();

    public abstract boolean isSimplifiedTrajectoryAvailable();

    public abstract ArrayList<String> getResourceLocations();

    public abstract ArrayList<String> getSimplifiedTrajectoryLocations();

    public abstract ArrayList<VectorDataSet> getSimplifiedTrajectoryDataSets();

    public abstract ArrayList<SimplifiedTrajectoryObject> findSimplifiedTrajectoriesInArea(CRSSpatialBounds bounds, String date, boolean fastFilter) throws Exception;

    public abstract CRSSpatialObject[] getSimplifiedTrajectories(String trajLayerName, MapViewer viewer) throws Exception;

    /**
     * Parses tag into a PhotoIdentifier and resolves its resource id with findProject. Returns
     * that project's tags for groupID, with asGroups false, no fast formats and no forced
     * subgroups. Returns null when the tag carries no resource id or no project matches.
     */
    public ArrayList<String> getPhotoResourceTags(String tag, String groupID) {
        PhotoIdentifier pid = PhotoIdentifier.createFromString(tag);
        if(pid.getResourceId()==null)
            return null;
        else{
            MobileProject resource = findProject(pid.getResourceId());
            if(resource==null)
                return null;
            return resource.getTags(groupID, false, null,false);
        }

    }

    /**
     * Prefers the photo's group resource id and falls back to the run's resource id when there is
     * no group or its id is null, then returns the matched project's resource or null.
     */
    public Resource getGroupResourceFromPhotoObject(PhotoObject obj){
        if(obj==null){
            return null;
        } else {
            Long resourceId = null;
            if(obj.group!=null)
                resourceId = obj.group.resource.id;
            if(resourceId==null)
                resourceId = obj.run.resource.id;
            MobileProject proj = findProject(resourceId);
            if(proj!=null)
                return proj.getResource();
            return null;
        }
    }

    /**
     * Looks only at the run's resource id and ignores any group.
     */
    public Resource getRunResourceFromPhotoObject(PhotoObject obj) {
        if (obj == null) {
            return null;
        } else {
            MobileProject proj = findProject(obj.run.resource.id);
            if (proj != null)
                return proj.getResource();
            return null;
        }
    }
    public abstract ArrayList<String> getTags(String groupFilter, boolean asGroups, String[] fastFormats, boolean forceSubGroups);

    public abstract ArrayList<TimePeriod> getTimePeriods(boolean fastFilter);

    /**
     * Builds one LegendSetup per model, keyed by the model id. Each draws a visible filled circle
     * from DefaultPublisherSymbols, 10 unscaled points wide, in DefaultFootprintColor, within the
     * project's default photo scale limits. An empty models array gives a legend with no layers.
     */
    static Legend createPointLegend(MobileProject project, ModelDefinition[] models) {
        LegendSetup[] layers = new LegendSetup[models.length];
        for(int i = 0; i< models.length; i++) {
            PointRenderer renderer = new PointRenderer();
            ParameterManager pm = renderer.getParameterManager();
            ModifierSet ms = new ModifierSet();
            String prefix = "Symbol.";
            ms.add(Modifier.createIntModifier(pm, prefix+"Visibility", 1));
            ms.add(Modifier.createStringModifier(pm, prefix+"Library", "DefaultPublisherSymbols"));
            ms.add(Modifier.createStringModifier(pm, prefix+"Name", "circle_filled"));
            ms.add(Modifier.createColorModifier(pm, prefix+"FillColor", DefaultFootprintColor));
            ms.add(Modifier.createDoubleModifier(pm, prefix+"Size", "UNSCALED", "POINT", 10.0));
            LegendSetup layer = new LegendSetup(models[i].getId(), renderer, ms);
            layer.setScaleLimits(M3DResourceUtil.getDefaultPhotoScaleLimits(project));
            layers[i] = layer;

        }
        return new Legend("Legend", false, layers);
    }

    /**
     * Path counterpart of createPointLegend: each model gets a visible outline 4 unscaled points
     * wide in DefaultFootprintColor with absolute transparency 1.0, limited to the default
     * trajectory scale range.
     */
    static Legend createPathLegend(MobileProject project, ModelDefinition[] models) {
        LegendSetup[] layers = new LegendSetup[models.length];
        for(int i = 0; i< models.length; i++) {
            PathRenderer renderer = new PathRenderer();
            ParameterManager pm = renderer.getParameterManager();
            ModifierSet ms = new ModifierSet();
            String prefix = "Outline.";
            ms.add(Modifier.createIntModifier(pm, prefix+"Visibility", 1));
            ms.add(Modifier.createColorModifier(pm, prefix+"Color", DefaultFootprintColor));
            ms.add(Modifier.createDoubleModifier(pm, prefix+"Width", "UNSCALED", "POINT", 4.0));
            ms.add(Modifier.createDoubleModifier(pm, prefix+"Transparency", "ABSOLUTE", null,1.0));
            LegendSetup layer = new LegendSetup(models[i].getId(), renderer, ms);
            layer.setScaleLimits(M3DResourceUtil.getDefaultTrajectoryScaleLimits(project));
            layers[i] = layer;
        }
        return new Legend("Legend", false, layers);
    }

    /**
     * Camera kind comes from the name prefix: "planar_front" is planar, "panorama0" is spherical,
     * and null is neither.
     */
    public static boolean isPlanarCamera(String camera) {
        return camera!=null && camera.startsWith("planar");
    }

    public static boolean isSphericalCamera(String camera) {
        return camera!=null && camera.startsWith("panorama");
    }

    /**
     * A non-null cameras array decides alone and the show flags are ignored; only without it are
     * the spherical and planar prefixes checked against their flags.
     */
    public static boolean isSupportedCamera(boolean showSpherical, boolean showPlanar, String[] cameras, String camera) {
        if(cameras!=null)
            return Strings.listContains(cameras, camera);
        else {
            if(showSpherical) {
                if(isSphericalCamera(camera))
                    return true;
            }
            if(showPlanar) {
                if(isPlanarCamera(camera))
                    return true;
            }
        }
        return false;
    }

    public abstract CRSSpatialBounds getPhotoBounds();

    /**
     * Returns null when photo bounds are missing or invalid; otherwise reprojects them to EPSG
     * 4326, the WGS 84 geographic CRS.
     */
    public SpatialBounds getPhotoBoundsWGS84() {
        CRSSpatialBounds photoBounds = getPhotoBounds();
        if(photoBounds==null || photoBounds.getBounds().isInvalid())
            return null;
        return photoBounds.transformTo("4326").getBounds();
    }

    public abstract ArrayList<PhotoObject> findPhotosInArea(FindPhotoContext findPhotoContext, FindPhotosInAreaParameters params, String containerTag) throws Exception;

    public abstract ArrayList<PhotoObject> findPhotosInVideoTimestampRange(FindPhotosInVideoRangeParameters params, String date) throws Exception;

    public abstract ArrayList<PhotoObject> findPlanarPhotosByGroupId(CRSSpatialBounds bounds, String groupId) throws Exception;

    public abstract ArrayList<PhotoObject> findPlanarPhotosByPhotoDataSet(DataSet selectionDataSet) throws Exception;

    public abstract PhotoObject findSphericalPhotoByGroupId(CRSSpatialBounds bounds, String groupId) throws Exception;

    public abstract PhotoObject findFirstPhoto(FindClosestPhotoParameters params) throws Exception;

    public abstract ArrayList<PhotoObject> findAllPhotos(CRSCoordinate pos) throws Exception;

    public FindClosestPhotoResult findClosestPhoto(MapViewer view, CRSCoordinate pos, FindClosestPhotoParameters params, ArrayList<PhotoObject> loadedPhotos) throws Exception {
        FindClosestPhotoResult result = null;
        // One context serves every distance attempt and is closed in the finally block, also when
        // a search throws.
        FindPhotoContext findPhotoContext = new FindPhotoContext();
        try {
            Message.print("MobileProject", "findClosestPhoto("+pos.toString()+"): "+params.toString());
            // Distances are tried in array order and the first non-null result ends the loop, so
            // later distances are never searched once one yields a photo; null comes back when
            // none does.
            for (int i = 0; i < params.searchDistances2D.length; i++)
                if ((result = findClosestPhotoAtDistanceIndex(view, i, pos, params, findPhotoContext, loadedPhotos)) != null)
                    break;
            return result;
        } finally {
            findPhotoContext.close();
        }
    }

    public abstract FindClosestPhotoResult findClosestPhotoAtDistanceIndex(MapViewer view, int searchDistanceIndex, CRSCoordinate pos, FindClosestPhotoParameters params, FindPhotoContext findPhotoContext, ArrayList<PhotoObject> loadedPhotos) throws Exception;

    /**
     * The base version matches only itself: it returns this when resourceID equals its own
     * resource id, and null otherwise or when this project has no resource or id.
     */
    public MobileProject findProject(Long resourceID) {
        if(getResource()==null)
            return null;
        if(getResource().id==null)
            return null;
        boolean includeThisResource = Numbers.compareLong(resourceID.longValue(), getResource().id.longValue())==0;
        if(includeThisResource)
            return this;
        return null;
    }

    public abstract PhotoObject findPhotoById(String id) throws Exception;

    public abstract String getLocalMetricCRS();

    public abstract PhotoObject findPhotoByWrapper(ObjectWrapper photoObjectWrapperBottom) throws Exception;

    public abstract String getPhotoImageFileName(PhotoObject obj, boolean panorama) throws Exception;

    public abstract PhotoProjection getPhotoProjection(PhotoObject photo, boolean original) throws Exception;

    public Color getResourceColor() {
        if(resourceColor==null)
            return DefaultFootprintColor;
        return resourceColor;
    }

    public void setResourceColor(Color color) {
        resourceColor = color;
    }

    /**
     * Compare to other MobileProject, ordering by descending resource id
     */
    public int compareTo(MobileProject other) {
        // Example: with this id 3 and other id 7, 7 compared to 3 is positive, so this project
        // sorts after the one with id 7.
        return other.getResource().id.compareTo(getResource().id);
    }

    /**
     * Returns an empty list unless fastFormats is null or tagArray contains one of its entries
     * exactly. Survivors are the tags that start with groupFilter: filter "g1" keeps "g1/a" and
     * also "g10". A null groupFilter keeps every tag.
     */
    public static ArrayList<String> filterTags(ArrayList<String> tagArray, String groupFilter, String[] fastFormats) {
        ArrayList<String> filteredTagArray = new ArrayList<>();
        //Check for supported format
        boolean hasSupportedFormat = false;
        if(fastFormats!=null){
            for(String fmt : fastFormats){
                if(tagArray.contains(fmt)){
                    hasSupportedFormat = true;
                    break;
                }
            }
        } else {
            hasSupportedFormat = true;
        }
        if(!hasSupportedFormat)
            return filteredTagArray;
        for (String tag : tagArray) {
            //Check for supported group
            if (groupFilter != null) {
                if (tag.indexOf(groupFilter) != 0)
                    continue;
            }
            filteredTagArray.add(tag);
        }
        return filteredTagArray;
    }

    /**
     * Order N, E, S, W runs clockwise and uses the same letters getObliqueDirectionForPan returns.
     */
    public static List<String> getSortedDirections() {
        ArrayList results = new ArrayList();
        results.add("N");
        results.add("E");
        results.add("S");
        results.add("W");
        return results;
    }

    //Return oblique direction as:
    //  N = north    -45 < angle < 45
    //  E = east     45 < angle < 135
    //  S = south    -180 < angle < -135 or 135 < angle < 180
    //  W = west     -135 < angle < -45
    public static String getObliqueDirectionForPhoto(PhotoObject photoObj, PhotoProjection photoproj) {
        // Without a passed projection, the original one is loaded from the photo's run; a load
        // error is logged and yields null rather than propagating.
        if(photoObj==null)
            return null;
        if(photoproj==null) {
            try {
                photoproj = photoObj.run.getPhotoProjection(photoObj, true);
            } catch (Exception e) {
                Message.printError("MobileProject", e, "Error loading photo projection.");
                return null;
            }
        }
        // The heading is the projection pan taken relative to the run's reference pan, passed
        // through Angles.deg before classification.
        double topDownCorrectedAngle = Angles.deg(photoproj.getPan() - photoObj.run.getReferencePan());
        return getObliqueDirectionForPan(topDownCorrectedAngle);
    }

    /**
     * Each letter owns a window around its centre (0, 90, 180, -90) and the first match wins. A
     * heading of exactly 45 matches none, because the test is strict: it lies 45 from both 0 and
     * 90, so null is returned.
     */
    public static String getObliqueDirectionForPan(double direction) {
        if(isWithinAngleRange(direction, 0, 45)) {
            return "N";
        } else if(isWithinAngleRange(direction, 90, 45)) {
            return "E";
        } else if(isWithinAngleRange(direction, 180, 45)) {
            return "S";
        } else if(isWithinAngleRange(direction, -90, 45)) {
            return "W";
        } else { //between directions
            return null;
        }
    }

    /**
     * Wraps the difference into -180..180 by whole turns and then compares its magnitude with 45.
     * Example: angle 170 against -90 gives 260, which wraps to -100 with magnitude 100, so the
     * result is false.
     */
    private static boolean isWithinAngleRange(double angle, double expectedAngle, double range){
        double diff = angle - expectedAngle;
        while(diff < -180)
            diff += 360;
        while(diff > 180)
            diff -= 360;
        diff = Math.abs(diff);
        if(diff<45.0)
            return true;
        else
            return false;
    }

    public abstract CRSCoordinate getDemIntersection(String demLocation, OLine3D worldLine, boolean snap);

    public abstract CRSCoordinate getDemHeightValue(CRSCoordinate pos3D, boolean snap);

    public abstract Double getReferenceZ();

    public boolean hasResourceId(Long resourceID) {
        return Numbers.equalsLong(resource.id, resourceID);
    }


    /**
     * Reads collection_start and collection_stop from the resource metadata. Both must be
     * non-empty, else null. Each is parsed by Dates.parseDateTime with a null second argument
     * before building the period.
     */
    public static TimePeriod getTimePeriod(Resource resource) {
        String collectionStartStr = resource.resource_metadata.getProperty("collection_start");
        String collectionStopStr = resource.resource_metadata.getProperty("collection_stop");
        if(collectionStartStr!=null&&Strings.getLength(collectionStartStr)>0 &&
                collectionStopStr!=null&&Strings.getLength(collectionStopStr)>0){
            return TimePeriod.fromDates(Dates.parseDateTime(collectionStartStr,null), Dates.parseDateTime(collectionStopStr,null));
        }
        return null;
    }
}
