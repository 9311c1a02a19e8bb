/*
 * Serves panoramas from an Earthmine street panorama service at the ServiceURL read from the
 * project's file. findNearestPhoto asks the service for a panorama near a location and adds it as
 * an object to an in-memory photo model, which is shown through the "Panorama" data set. Later
 * calls for nearby photos, attributes, the projection and the image read the panorama id back from
 * such an object. Where they need its details, they get them through detailsCache, which this
 * class fills as its factory (createValue). findPhotos only searches objects already in the model,
 * and changedConfiguration empties that model.
 */
package com.torvibex.app.ext.panorama.project.online.earthmine;

import com.torvibex.app.ext.mapping.model.MappingUser;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.project.ProjectManager;
import com.torvibex.app.ext.panorama.project.online.OnlineProject;
import com.torvibex.app.ext.panorama.project.online.google.PanoramaDetails;
import com.torvibex.app.ext.panorama.project.online.google.PanoramaZoomImage;
import com.torvibex.app.ext.panorama.project.online.google.PhotoLocator;
import com.torvibex.app.ext.panorama.util.ImageUpdateListener;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.dataset.operation.change.DataSetChangeList;
import com.torvibex.orbit.system.dataset.operation.change.SetModels;
import com.torvibex.orbitx.photo.photo.PhotoImage;
import com.torvibex.orbitx.photo.photo.PhotoProjection;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.tool.Strings;
import com.torvibex.tool.cache.Cache;
import com.torvibex.tool.dialog.PropertyDefinition;
import com.torvibex.tool.dialog.PropertyPanel;
import com.torvibex.tool.http.URLDownloader;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mutable.MBoolean;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.status.StatusList;

import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Properties;

/**
 * An online project of an Earthmine street panorama service. The service is reached at the
 * project's "ServiceURL" setting; it answers the panorama details and tiles of a street panorama
 * service (see PanoramaDetails and PanoramaZoomImage). The panoramas found are added to the
 * project's photo positions as they are looked up.
 */
public final class EarthMineProject extends OnlineProject implements Cache.Factory<String, PanoramaDetails> {

    /** Identifier of this type of project. */
    public static final String TYPE = "earthmine";

    /** Description of this type of project. */
    public static final String TYPE_DESCRIPTION = Settings.getLanguage("ext_panorama.earthmine.type.description", "Earthmine");

    /** The service URL setting. */
    private static final PropertyDefinition serviceUrlProperty = new PropertyDefinition("ServiceURL",
        Settings.getLanguage("ext_panorama.earthmine.serviceurl.label", "Service URL"),
        "The URL of the 'Earthmine' service (up to the '?' character)", 1, 70);

    /**
     * Null when the project file has no ServiceURL; it is passed unchanged to every service
     * request.
     */
    private String serviceUrl;
    private URLDownloader downloader;
    /**
     * Keyed by the PanoramaLocation value of a photo object; a missing key is filled by
     * createValue.
     */
    private Cache<String, PanoramaDetails> detailsCache;
    /**
     * Last id given out by createSpatialObject.
     */
    private int objectCounter;

    /**
     * Open an Earthmine project.
     *
     * @param manager The project manager.
     * @param project The project.
     * @throws Exception If the project file cannot be read.
     */
    public EarthMineProject(ProjectManager manager, Project project) throws Exception {
        super(manager, project, "4326");
        // Resources.getProperties may return null, so an empty Properties is used instead and the
        // lookups below still work.
        this.configuration = Resources.getProperties(this.project.getProjectFile().getPath());
        if (this.configuration == null) {
            this.configuration = new Properties();
        }
        this.serviceUrl = Strings.getProperty(this.configuration, serviceUrlProperty.getName(), null);
        // Only a warning: the project still opens, and a later configuration change can set the
        // URL.
        if (this.serviceUrl == null) {
            Message.printWarning("EarthMineProject", "No 'ServiceURL' in '" + this.project.getProjectFile() + "'");
        }
        this.downloader = new URLDownloader();
        this.downloader.setLog(false);

        /* The photo model: the panorama id and its heading. */
        ArrayList<AttributeDefinition> attributes = new ArrayList<AttributeDefinition>();
        // These attribute names, and the set name "Attributes" below, are the ones that
        // createSpatialObject, findNearbyPhotos, getPhotoImage and getPhotoAttributeName look up,
        // so renaming one means changing them all.
        attributes.add(new AttributeDefinition("PanoramaLocation", "", 8, null));
        attributes.add(new AttributeDefinition("Deviation", "", 7, null));
        ArrayList<AttributeSetDefinition> sets = new ArrayList<AttributeSetDefinition>();
        sets.add(AttributeSetDefinition.create(AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID, "Attributes", "", attributes));
        this.photoModel = Model.create(ModelDefinition.create2(1L, "Model", CoordinateModel.CM_3D, 1, 0, sets));
        // Passing this as the factory means the cache calls back createValue for a missing id and
        // closeItem for a dropped one.
        this.detailsCache = new Cache<String, PanoramaDetails>(this, 100);
        this.photoDataSet = createPhotoDataSet2();
    }

    /* The photo object of a panorama. */
    private SpatialInformationObject createSpatialObject(PanoramaDetails details) {
        CoordinateModel model = this.photoModel.getDefinition().getCoordinateModel();
        SpatialPoint point = SpatialPoint.create(model, model.createXY(details.f(), details.e()));
        AttributeSetDefinition set = this.photoModel.getDefinition().findAttributeSet("Attributes");
        AttributeSet values = AttributeSet.createDefault(set, 0L);
        values.setObject(set, set.indexOf("PanoramaLocation"), details.a());
        values.setObject(set, set.indexOf("Deviation"), details.g());
        // Pre-increment, so the first object gets id 1 and each call gives a new id, even for a
        // panorama already in the model.
        return new SpatialInformationObject(++this.objectCounter, point, new AttributeSet[] { values });
    }

    /* Add photo objects to the photo positions shown. */
    private void showPhotos(ObjectWrapper[] photos) {
        // Failures are only logged, so findNearestPhoto and findNearbyPhotos still return their
        // photos.
        try {
            I_DataSet dataSet = getDataSet("Panorama");
            if (dataSet == null) {
                // Without the data set, nothing is added to the model either.
                return;
            }
            for (ObjectWrapper photo : photos) {
                this.photoModel.addObject(photo.getObject(), true);
            }
            // Each call sets the whole model on the data set, not just the objects added now.
            dataSet.applyChanges(DataSetChangeList.fromChange(new SetModels(new Model[] { this.photoModel })), false, new StatusList());
        } catch (Exception e) {
            Message.printError("EarthMineProject", e, "Error while populating the photo dataset");
        }
    }

    @Override
    protected String getConfigurationText() {
        return Settings.getLanguage("ext_panorama.earthmine.configuration.text", "Configure the Earthmine service.");
    }

    @Override
    protected PropertyDefinition[] getConfigurationProperties() {
        return new PropertyDefinition[] { serviceUrlProperty };
    }

    @Override
    protected void changedConfiguration() throws Exception {
        this.serviceUrl = Strings.getProperty(this.configuration, serviceUrlProperty.getName(), null);
        // The objects in the model came from the previous settings, so they are dropped;
        // findPhotos then finds nothing until new lookups add objects.
        this.photoModel.clearObjects();
    }

    @Override
    protected PropertyPanel getPropertyPanel() {
        return null;
    }

    @Override
    public void close() {
        if (this.photoDataSet != null) {
            try {
                this.photoDataSet.close();
            } catch (Exception e) {
                Message.printError("EarthMineProject", e, "Error while closing photo dataset");
            }
        }
        // Set to null even when closing failed, so a second close does nothing.
        this.photoDataSet = null;
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public String getTypeDescription() {
        return TYPE_DESCRIPTION;
    }

    @Override
    public boolean canEditProjectProperties() {
        return true;
    }

    /**
     * The service has no photo ids of the project's own, so a photo cannot be found by id.
     */
    @Override
    public ObjectWrapper findPhoto(String dataSetName, MappingUser user, long id, long creationTime) throws Exception {
        throw new RuntimeException("EarthMineProject : Photos are found by location only");
    }

    /**
     * The photos of an area: the ones already shown inside it (the service is asked by point).
     */
    @Override
    public ObjectWrapper[] findPhotos(String dataSetName, MappingUser user, String camera, SpatialBounds bounds, boolean centerOnly) throws Exception {
        ArrayList<ObjectWrapper> photos = new ArrayList<ObjectWrapper>();
        I_DataSet dataSet = getDataSet("Panorama");
        ModelDefinition definition = this.photoModel.getDefinition();
        for (int i = 0; i < this.photoModel.getObjectCount(); i++) {
            SpatialInformationObject object = this.photoModel.getObject(i);
            // A null bounds keeps every object; otherwise only the point's first coordinate is
            // tested, in 2D.
            if (bounds == null || bounds.contains2D(((SpatialPoint) object.getSpatialObject()).getCoordinate(0))) {
                photos.add(new ObjectWrapper(dataSet, definition, object));
            }
        }
        return photos.toArray(new ObjectWrapper[0]);
    }

    @Override
    public ObjectWrapper findNearestPhoto(String dataSetName, MappingUser user, Point2D.Double location) throws Exception {
        // The details found here are not put in detailsCache; later calls fetch them again by id
        // through the cache.
        PanoramaDetails details = PanoramaDetails.a(this.downloader, this.serviceUrl, location.getX(), location.getY());
        if (details == null) {
            Message.print("EarthMineProject", "No panorama near (" + location.getX() + "," + location.getY() + ")");
            return null;
        }
        ObjectWrapper photo = new ObjectWrapper(getDataSet("Panorama"), this.photoModel.getDefinition(), createSpatialObject(details));
        showPhotos(new ObjectWrapper[] { photo });
        return photo;
    }

    @Override
    public ObjectWrapper[] findNearbyPhotos(MappingUser user, ObjectWrapper photo) throws Exception {
        // The PanoramaLocation value stored by createSpatialObject is the cache key.
        String id = (String) photo.getObject().getAttribute(photo.getModelDefinition(), "Attributes", "PanoramaLocation");
        PanoramaDetails details = this.detailsCache.get(id);
        if (details == null) {
            // Details that come back null give an empty result rather than an error.
            return new ObjectWrapper[0];
        }
        PanoramaDetails[] nearby = PhotoLocator.a(this.detailsCache, details, 1);
        ObjectWrapper[] photos = new ObjectWrapper[nearby.length];
        I_DataSet dataSet = getDataSet("Panorama");
        for (int i = 0; i < nearby.length; i++) {
            photos[i] = new ObjectWrapper(dataSet, this.photoModel.getDefinition(), createSpatialObject(nearby[i]));
        }
        // The nearby panoramas are added to the shown photo positions in the same way as the
        // nearest one.
        showPhotos(photos);
        return photos;
    }

    @Override
    public String[] getPhotoAttributeName(ObjectWrapper photo, String attributeName) throws Exception {
        // Case-insensitive mapping of the generic names to this model's set and attribute; for
        // example "photoid" gives {"Attributes", "PanoramaLocation"}, and any other name gives
        // null.
        if ("PhotoId".equalsIgnoreCase(attributeName)) {
            return new String[] { "Attributes", "PanoramaLocation" };
        }
        if ("NorthPan".equalsIgnoreCase(attributeName)) {
            return new String[] { "Attributes", "Deviation" };
        }
        return null;
    }

    @Override
    public Object getPhotoAttribute(ObjectWrapper photo, String attributeName, MBoolean found) throws Exception {
        String[] name = getPhotoAttributeName(photo, attributeName);
        // found lets a caller tell an unknown name apart from a known attribute whose value is
        // null.
        found.set(name != null);
        return (name == null) ? null : photo.getObject().getAttribute(photo.getModelDefinition(), name[0], name[1]);
    }

    @Override
    public PhotoProjection getPhotoProjection(MappingUser user, ObjectWrapper photo, String crs, boolean original, boolean cached) throws Exception {
        return this.project.createPanoramaImageProjection(photo, 0, 2000, 1000, crs);
    }

    @Override
    public PhotoProjection getPhotoProjection(MappingUser user, ObjectWrapper photo, String crs, boolean original, boolean virtual, boolean synchronize) throws Exception {
        // virtual is passed on as cached, and synchronize is not passed on.
        return getPhotoProjection(user, photo, crs, original, virtual);
    }

    @Override
    public PhotoImage getPhotoImage(MappingUser user, ObjectWrapper photo, String crs, Properties options,
                                   ImageUpdateListener listener, BufferedImage mask) throws Exception {
        String id = (String) photo.getObject().getAttribute(photo.getModelDefinition(), "Attributes", "PanoramaLocation");
        PanoramaDetails details = this.detailsCache.get(id);
        if (details == null) {
            // Unlike in findNearbyPhotos, missing details here throw, since there is no image to
            // return.
            throw new RuntimeException("EarthMineProject : Unable to load photo '" + id + "'");
        }
        /* The preview now, the other levels in the background. */
        final PanoramaZoomImage image = new PanoramaZoomImage(details, details.d());
        image.a(this.downloader, this.serviceUrl, 1, null);
        // The download thread is started only when d() is above 1 and a listener was given.
        if (details.d() > 1 && listener != null) {
            final ImageUpdateListener updated = listener;
            // The listener is copied to a final variable for the anonymous class, and each update
            // from the Downloader calls updatedImage.
            new Thread(image.new Downloader(this.downloader, this.serviceUrl, details.d(), new PanoramaZoomImage.Listener() {
                @Override
                public void updatedImageData(PanoramaZoomImage changed) {
                    updated.updatedImage();
                }
            })).start();
        }
        // The image is built and returned right away, without waiting for the download thread.
        return this.project.createSphericPanoramaImage(photo, image.a(), crs);
    }

    /**
     * The panoramas are only available as the service's tiles, not as one panorama file.
     */
    @Override
    public PhotoImage getPhotoPanoramaImage(ObjectWrapper photo) throws Exception {
        // Every argument after photo is null, so no crs, options, listener or mask are given and
        // no download thread is started.
        return getPhotoImage(null, photo, null, null, null, null);
    }

    @Override
    public PanoramaDetails createValue(String key) throws Exception {
        // Called by detailsCache with the PanoramaLocation id as the key; the request uses the
        // service URL set at the time of the call.
        return PanoramaDetails.a(this.downloader, this.serviceUrl, key);
    }

    @Override
    public void closeItem(String key, PanoramaDetails value) {
        // Only logs the dropped key.
        Message.printDebug("EarthMineProject", "Dropped the details of panorama '" + key + "'");
    }
}
