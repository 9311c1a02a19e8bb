package com.torvibex.app.ext.photolocator;

import com.torvibex.app.ext.photolocator.dataset.DataSetMapInterface;
import com.torvibex.app.ext.photolocator.dataset.DefaultPhotoMapping;
import com.torvibex.app.ext.photolocator.dataset.I_MapInterface;
import com.torvibex.app.ext.photolocator.dataset.I_PhotoMapping;
import com.torvibex.app.ext.photolocator.function.ExportToKMZ;
import com.torvibex.app.ext.photolocator.function.PhotoFunctionGroup;
import com.torvibex.app.ext.photolocator.memo.TextMemo;
import com.torvibex.app.ext.photolocator.photo.Photo;
import com.torvibex.app.ext.photolocator.photo.PhotoBrowser;
import com.torvibex.app.ext.photolocator.photo.PhotoOrientation;
import com.torvibex.app.ext.photolocator.photolist.PhotoList;
import com.torvibex.app.ext.photolocator.thumb.DefaultThumbnailProvider;
import com.torvibex.app.ext.photolocator.thumb.I_ThumbnailProvider;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.dataset.DataSetPermissions;
import com.torvibex.orbit.core.dataset.MemoryDataSet;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.tool.Strings;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.BorderLayout;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Locates photos on the map: a browser of photo files next to a map (a dataset) on which each
 * located photo is a point object. Photos are placed from their GPS location or by clicking on the
 * map, moved and turned there, and exported to KMZ. With the link to the map on, selecting a photo
 * selects its object and the other way round.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class PhotoLocator implements I_PhotoLocatorSettings, PhotoList.Listener<Photo>, I_MapInterface.SelectionListener {

    private static final String MODULE = "PhotoLocator";

    /** The name of the model created for photos. */
    public static final String PHOTO_MODEL_NAME = "Photos";

    /** The name of the attribute set created for photos. */
    public static final String PHOTO_ATTRIBUTE_SET_NAME = "Photo";

    private final UIFDesktop desktop;
    private I_ThumbnailProvider thumbnailProvider;
    private I_MapInterface map;
    private PhotoBrowser browser;
    private PhotoFunctionGroup functionGroup;
    private JPanel panel;

    private String projectName;
    private String customLocation;
    private String templateDir;
    private TextMemo memo;
    private List<File> importFiles;
    private boolean linkWithMap = true;
    private boolean linking;

    /**
     * A photo locator storing photos with the default mapping (name, image, project, orientation
     * and memo attributes) in a dataset shown on the desktop.
     *
     * @param desktop The desktop of the map.
     */
    public PhotoLocator(UIFDesktop desktop) {
        this(desktop, (I_PhotoMapping) null);
    }

    /**
     * A photo locator storing photos with a given mapping in a dataset shown on the desktop.
     *
     * @param desktop The desktop of the map.
     * @param mapping How photos are stored (null for the default mapping).
     */
    public PhotoLocator(UIFDesktop desktop, I_PhotoMapping mapping) {
        this.desktop = desktop;
        I_ThumbnailProvider provider = new DefaultThumbnailProvider();
        I_PhotoMapping photoMapping = (mapping != null) ? mapping : new DefaultPhotoMapping(provider);
        init(provider, new DataSetMapInterface(desktop, photoMapping, this), 20, 110, 82, 4);
    }

    /**
     * A photo locator on a given map and thumbnail provider.
     *
     * @param desktop           The desktop.
     * @param thumbnailProvider Gives the thumbnails.
     * @param map               The map of the photos.
     * @param scrollStep        The scroll step of the photo list in pixels.
     * @param thumbWidth        The width of a thumbnail in pixels.
     * @param thumbHeight       The height of a thumbnail in pixels.
     * @param gap               The space between thumbnails in pixels.
     */
    public PhotoLocator(UIFDesktop desktop, I_ThumbnailProvider thumbnailProvider, I_MapInterface map, int scrollStep,
            int thumbWidth, int thumbHeight, int gap) {
        this.desktop = desktop;
        init(thumbnailProvider, map, scrollStep, thumbWidth, thumbHeight, gap);
    }

    /* Builds the browser, the functions and the links between list and map. */
    private void init(I_ThumbnailProvider provider, I_MapInterface photoMap, int scrollStep, int thumbWidth, int thumbHeight, int gap) {
        this.thumbnailProvider = provider;
        this.map = photoMap;
        this.browser = new PhotoBrowser(provider, scrollStep, thumbWidth, thumbHeight, gap);
        this.browser.getPhotoList().addListener(this);
        this.map.addSelectionListener(this);
        this.functionGroup = new PhotoFunctionGroup(this);
        this.panel = OrbitComponents.createPanel(new BorderLayout());
        this.panel.add(this.browser.getComponent(), BorderLayout.CENTER);
    }

    /**
     * @return The component of the photo locator (the browser).
     */
    public JComponent getComponent() {
        return this.panel;
    }

    /**
     * @return The desktop of the map, or null.
     */
    public UIFDesktop getDesktop() {
        return this.desktop;
    }

    /**
     * @return The function manager of the active map view, or null without map.
     */
    public ViewportFunctionManager getViewportFunctionManager() {
        return (this.desktop == null) ? null : this.desktop.getViewportFunctionManager();
    }

    /**
     * @return The photo browser.
     */
    public PhotoBrowser getBrowser() {
        return this.browser;
    }

    /**
     * @return The map of the photos.
     */
    public I_MapInterface getMap() {
        return this.map;
    }

    /**
     * @return The photo functions.
     */
    public PhotoFunctionGroup getPhotoFunctionGroup() {
        return this.functionGroup;
    }

    /**
     * @return The thumbnail provider.
     */
    public I_ThumbnailProvider getThumbnailProvider() {
        return this.thumbnailProvider;
    }

    @Override
    public String getProjectName() {
        return this.projectName;
    }

    /**
     * @param projectName The project the photos are stored under (null for the default).
     */
    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    @Override
    public String getCustomLocation() {
        return this.customLocation;
    }

    /**
     * @param customLocation The folder or URL the photos are published at (null or empty to store
     * the paths of the files).
     */
    public void setCustomLocation(String customLocation) {
        this.customLocation = (customLocation == null || customLocation.trim().length() == 0) ? null : customLocation;
    }

    @Override
    public String getTemplateDir() {
        return this.templateDir;
    }

    /**
     * @param templateDir The folder of the templates.
     */
    public void setTemplateDir(String templateDir) {
        this.templateDir = templateDir;
    }

    /**
     * @return The memo of the photos, or null.
     */
    public TextMemo getMemo() {
        return this.memo;
    }

    /**
     * @param memo The memo whose fields the photos carry (null for none).
     */
    public void setMemo(TextMemo memo) {
        this.memo = memo;
        this.map.setMemo(memo);
    }

    /**
     * @return True when selections of the list and the map follow each other.
     */
    public boolean isLinkWithMap() {
        return this.linkWithMap;
    }

    /**
     * @param linkWithMap True to have selections of the list and the map follow each other.
     */
    public void setLinkWithMap(boolean linkWithMap) {
        this.linkWithMap = linkWithMap;
    }

    /**
     * Sets the dataset that holds the photo objects; the listed photos are read back from it.
     *
     * @param dataSet The dataset.
     * @return True when the dataset can hold photos.
     */
    public boolean setDataSet(Object dataSet) throws Exception {
        boolean accepted = this.map.setDataSet(dataSet);
        if (accepted && this.map.isReady()) {
            this.map.restorePhotos(this.browser.getPhotoList().listPhotos());
        }
        this.functionGroup.updateEnabled();
        return accepted;
    }

    /**
     * Creates a dataset file for photos (a point model with the attributes of the mapping), opens
     * it on the client of the map and uses it.
     *
     * @param fileName The dataset file (OVF).
     * @param crs      The coordinate system of the photo locations, or null.
     * @return The dataset.
     */
    public I_DataSet createDataSet(String fileName, String crs) throws Exception {
        if (!(this.map instanceof DataSetMapInterface)) {
            throw new IllegalStateException("PhotoLocator : This map does not store photos in a dataset");
        }
        I_PhotoMapping mapping = ((DataSetMapInterface) this.map).getMapping();
        mapping.setDataSet(fileName);
        AttributeSetDefinition set = AttributeSetDefinition.create2(1, PHOTO_ATTRIBUTE_SET_NAME, null, mapping.getAttributes());
        ModelDefinition model = ModelDefinition.create(1, PHOTO_MODEL_NAME, CoordinateModel.CM_2D, 1, ModelDefinition.POINT,
                new AttributeSetDefinition[] {set});
        DataSetDescription description = new DataSetDescription(fileName);
        description.setCRS(crs);
        OrbitClientFactory.writeDataSet(fileName, new MemoryDataSet(description, DataSetPermissions.FULL_EDITING,
                new Model[] {Model.create(model)}, null));

        I_OrbitClient client = (this.desktop == null) ? null : this.desktop.getOrbitClient();
        I_DataSet dataSet = (client != null) ? client.openDataSet(fileName) : OrbitClientFactory.openDataSet(fileName);
        if (!setDataSet(dataSet)) {
            throw new IllegalStateException("PhotoLocator : The dataset created cannot hold photos: " + fileName);
        }
        return dataSet;
    }

    /**
     * Lists the photos of a folder.
     *
     * @param directory The folder.
     */
    public void setImportDirectory(String directory) {
        File dir = new File(directory);
        if (!dir.isDirectory()) {
            throw new IllegalArgumentException("PhotoLocator : Not a folder: " + directory);
        }
        List<Photo> photos = this.browser.setDirectory(dir);
        List<File> files = new ArrayList<File>();
        for (Photo photo : photos) {
            files.add(photo.getFile());
        }
        this.importFiles = files;
        restoreFromMap(photos);
    }

    /**
     * Lists the photos of files (null lists none).
     *
     * @param files The photo files.
     */
    public void setImportFiles(File[] files) {
        List<Photo> photos = this.browser.setFiles(files);
        this.importFiles = (files == null) ? null : new ArrayList<File>(Arrays.asList(files));
        restoreFromMap(photos);
    }

    /**
     * Lists the photos of files that the map names by their place under the custom location: each
     * photo keeps that place as its image location, by which its object is found.
     *
     * @param files The photo files (under the custom location).
     */
    public void setImportFilesWithAttributeImage(File[] files) {
        List<Photo> photos = this.browser.setFiles(files);
        this.importFiles = (files == null) ? null : new ArrayList<File>(Arrays.asList(files));
        for (Photo photo : photos) {
            photo.setImageLocation(imageLocation(photo.getFile()));
        }
        restoreFromMap(photos);
    }

    /* The place of a file under the custom location, with '/' separators. */
    private String imageLocation(File file) {
        String path = Strings.replaceChar(file.getPath(), '\\', "/");
        if (this.customLocation != null) {
            String prefix = Strings.replaceChar(this.customLocation, '\\', "/");
            if (path.startsWith(prefix)) {
                path = path.substring(prefix.length());
            }
        }
        return path;
    }

    /**
     * @return The files listed by the last import, or null when none were set.
     */
    public List<File> getImportFiles() {
        return (this.importFiles == null) ? null : new ArrayList<File>(this.importFiles);
    }

    /* Reads the state of listed photos back from the map. */
    private void restoreFromMap(List<Photo> photos) {
        if (this.map.isReady()) {
            this.map.restorePhotos(photos);
        }
        this.functionGroup.updateEnabled();
    }

    /**
     * Reads the metadata of the listed photos and places on the map those that have a GPS location
     * and no object yet.
     *
     * @return The number of photos placed.
     */
    public int locateImportedPhotos() throws Exception {
        this.browser.loadAllThumbnails();
        if (!this.map.isReady()) {
            return 0;
        }
        int placed = 0;
        for (Photo photo : this.browser.getPhotoList().listPhotos()) {
            if (photo.hasLocation() && !this.map.hasPhoto(photo) && this.map.addPhoto(photo) != null) {
                this.browser.getPhotoList().photoChanged(photo);
                placed++;
            }
        }
        this.functionGroup.updateEnabled();
        return placed;
    }

    /**
     * Places a photo at a point of the map.
     *
     * @param photo The photo.
     * @param point The point, in map coordinates.
     * @return The object of the photo.
     */
    public Object placePhoto(Photo photo, Coordinate point) throws Exception {
        checkEditable();
        photo.setLocation(point);
        return store(photo);
    }

    /**
     * Moves a photo on the map to a point.
     *
     * @param photo The photo, on the map.
     * @param point The point, in map coordinates.
     * @return The object of the photo.
     */
    public Object movePhoto(Photo photo, Coordinate point) throws Exception {
        checkEditable();
        if (!this.map.hasPhoto(photo)) {
            throw new IllegalStateException("PhotoLocator : Photo " + photo.getName() + " is not on the map");
        }
        photo.setLocation(point);
        return store(photo);
    }

    /**
     * Turns a photo on the map to look towards a point.
     *
     * @param photo   The photo, located.
     * @param towards The point looked at, in map coordinates.
     * @return The object of the photo.
     */
    public Object rotatePhoto(Photo photo, Coordinate towards) throws Exception {
        checkEditable();
        if (!photo.hasLocation()) {
            throw new IllegalStateException("PhotoLocator : Photo " + photo.getName() + " has no location");
        }
        photo.setDirection(PhotoOrientation.orbitAngle(photo.getLongitude(), photo.getLatitude(), towards.getX(), towards.getY()));
        return store(photo);
    }

    /* Writes a photo to the map: its object is updated, or added when it has none. */
    private Object store(Photo photo) throws Exception {
        Object object;
        if (this.map instanceof DataSetMapInterface) {
            object = ((DataSetMapInterface) this.map).updatePhoto(photo);
        } else {
            if (this.map.hasPhoto(photo)) {
                this.map.removePhoto(photo);
            }
            object = this.map.addPhoto(photo);
        }
        this.browser.getPhotoList().photoChanged(photo);
        this.functionGroup.updateEnabled();
        return object;
    }

    /* Edits need a map that may be changed. */
    private void checkEditable() {
        if (!this.map.isEditable()) {
            throw new IllegalStateException("PhotoLocator : The photo dataset cannot be edited");
        }
    }

    /**
     * Selects the object of a photo on the map.
     *
     * @param photo The photo.
     */
    public void selectOnMap(Photo photo) {
        Object[] objects = this.map.findPhoto(photo);
        this.linking = true;
        try {
            this.map.select((objects == null || objects.length == 0) ? null : objects[0]);
        } finally {
            this.linking = false;
        }
    }

    /**
     * Selects the object of a photo and shows it in the middle of the map.
     *
     * @param photo The photo.
     */
    public void focusOnMap(Photo photo) {
        Object[] objects = this.map.findPhoto(photo);
        if (objects != null && objects.length > 0) {
            selectOnMap(photo);
            this.map.focus(objects[0]);
        }
    }

    /**
     * Exports the located photos of the list to a KMZ file.
     *
     * @param fileName The KMZ file.
     * @return The number of photos exported.
     */
    public int exportToKMZ(String fileName) throws Exception {
        this.browser.loadAllThumbnails();
        List<Photo> located = new ArrayList<Photo>();
        for (Photo photo : this.browser.getPhotoList().listPhotos()) {
            if (photo.hasLocation() && photo.getImageInfo() != null) {
                located.add(photo);
            }
        }
        String project = (this.projectName == null) ? DefaultPhotoMapping.PROJECT_NAME_DEFAULT : this.projectName;
        ExportToKMZ.export(fileName, this.thumbnailProvider, this.memo, located, project, this.customLocation);
        Message.print(MODULE, "Exported " + located.size() + " photos to " + fileName);
        return located.size();
    }

    @Override
    public void photoSelected(Object object) {
        /* A selection made here is not sent back, nor followed without the link. */
        if (this.linking || !this.linkWithMap) {
            return;
        }
        PhotoList<Photo> list = this.browser.getPhotoList();
        this.linking = true;
        try {
            Photo photo = (object == null) ? null : this.map.findPhoto(object, list.listPhotos());
            if (photo != null) {
                list.select(photo);
            } else if (object == null) {
                list.deselect();
            }
        } catch (Exception e) {
            Message.printError(MODULE, e, "Error while finding the photo of the object selected");
        } finally {
            this.linking = false;
        }
    }

    @Override
    public void photoSelectionChanged(PhotoList<Photo> list) {
        if (this.linking || !this.linkWithMap || !this.map.isReady()) {
            return;
        }
        Photo photo = list.getSelectedPhoto();
        if (photo == null) {
            this.linking = true;
            try {
                this.map.select(null);
            } finally {
                this.linking = false;
            }
        } else {
            selectOnMap(photo);
        }
    }

    @Override
    public void photoAdded(PhotoList<Photo> list, Photo photo) {
    }

    @Override
    public void photoRemoved(PhotoList<Photo> list, Photo photo) {
    }

    @Override
    public void photoChanged(PhotoList<Photo> list, Photo photo) {
    }

    @Override
    public void photosCleared(PhotoList<Photo> list) {
    }

    @Override
    public void photoSelectionDoubleclicked(PhotoList<Photo> list) {
    }

    @Override
    public void photoSelectionRightclicked(PhotoList<Photo> list) {
    }

    @Override
    public void photoHovered(PhotoList<Photo> list) {
    }
}
