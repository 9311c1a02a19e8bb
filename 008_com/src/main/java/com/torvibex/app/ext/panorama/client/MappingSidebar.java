package com.torvibex.app.ext.panorama.client;

import com.torvibex.app.ext.backdrop.photolocator.NoMapInterface;
import com.torvibex.app.ext.panorama.ExtensionManager;
import com.torvibex.app.ext.panorama.client.util.AlternativeThumbnailProvider;
import com.torvibex.app.ext.panorama.client.util.ForwardIntersectionCouple;
import com.torvibex.app.ext.panorama.datatype.MoMaDataType;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.project.ProjectType;
import com.torvibex.app.ext.panorama.project.local.LocalProject;
import com.torvibex.app.ext.panorama.publics.IPanoramaViewer;
import com.torvibex.app.ext.panorama.publics.IPhotoViewer;
import com.torvibex.app.ext.photolocator.PhotoLocator;
import com.torvibex.app.ext.photolocator.photo.Photo;
import com.torvibex.app.ext.photolocator.photo.PhotoBrowser;
import com.torvibex.app.ext.photolocator.photolist.PhotoList;
import com.torvibex.app.framework.workspace.PluginPanel;
import com.torvibex.app.framework.workspace.SideBarArea;
import com.torvibex.app.framework.workspace.SideBarAreaListener;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.CRSSpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.BorderLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * The sidebar for the mapping mode. In this class you have the list of the assign/alternative images or the list of the alternative couples for a point of view.
 */
public final class MappingSidebar implements PhotoList.Listener<Photo>, SideBarAreaListener, ItemListener {

    /**
     * The reference to the extension manager.
     */
    private ExtensionManager extensionManager;

    /**
     * The panel that contain the sidebar.
     */
    private JPanel sidebarPanel;

    /**
     * The label for the list of image viewers.
     */
    private JLabel imagesLabel;

    /**
     * The label for the list of pairs.
     */
    private JLabel pairsLabel;

    /**
     * The combo box to select a viewer or a pair.
     */
    private JComboBox viewerComboBox;

    /**
     * The panel with the combo box on top.
     */
    private JPanel toolbarPanel;

    /**
     * The panel for the PhotoLocator.
     */
    private JPanel photoPanel;

    /**
     * Set to 'true' during a refresh of the sidebar and to avoid that other events will be processed.
     */
    private boolean updating;

    /**
     * Create a new sidebar for the given extension manager.
     *
     * @throws Exception
     */
    public MappingSidebar(ExtensionManager manager) throws Exception {
        this.extensionManager = manager;

        // Listen for sidebar event
        SideBarArea sidebar = extensionManager.getApplication().getWorkspace().getSidebarArea();
        // Every panel open and close in the sidebar area is reported here, and each report
        // rebuilds the combo box through changedVisiblePanel.
        sidebar.addListener(this);

        imagesLabel = OrbitComponents.createLabel(Settings.getLanguage("ext_panorama.sidebar.label.alternative_images", "Alternative images") + " : ");
        pairsLabel = OrbitComponents.createLabel(Settings.getLanguage("ext_panorama.sidebar.label.alternative_pairs", "Alternative pairs") + " : ");
        viewerComboBox = OrbitComponents.createComboBox();
        // Item events are ignored while updating is set, so selection changes made during a
        // refresh do not rebuild the photo panel.
        viewerComboBox.addItemListener(this);
        toolbarPanel = OrbitComponents.createPanel(new HorizontalLayout());
        toolbarPanel.setBorder(new EmptyBorder(0, 0, 5, 0));
        photoPanel = OrbitComponents.createPanel(new BorderLayout());

        sidebarPanel = OrbitComponents.createPanel(new BorderLayout());
        sidebarPanel.add(toolbarPanel, BorderLayout.NORTH);
        sidebarPanel.add(photoPanel, BorderLayout.CENTER);

        // The refresh of the combo box to fill it with the current viewer
        refreshSidebar();
    }

    /**
     * Get the component of the sidebar. This is the panel with the combo box and the PhotoLocator component in the center.
     *
     * @return The component of the sidebar.
     */
    public JComponent getComponent() {
        return sidebarPanel;
    }

    /**
     * Get the current panorama viewer.
     *
     * @return The panorama viewer.
     */
    public IPanoramaViewer getPanoramaViewer() {
        return extensionManager.getPanoramaViewer();
    }

    /**
     * Get the project that is assign to this viewer.
     *
     * @param viewer The viewer.
     * @return The project.
     */
    public static Project getProject(IPanoramaViewer viewer) {
        // A viewer with no project data type yields null, and every caller here returns early on
        // null.
        MoMaDataType data = viewer.getProjectDataType();
        if (data == null) return null;
        return data.getProject();
    }

    /**
     * Get the photo viewer that is assign to this photo list. Return null if there is no photo viewer assign to the photo list.
     *
     * @param photoList The photo list.
     * @return The photo viewer.
     */
    public IPhotoViewer getPhotoViewer(PhotoList<Photo> photoList) {
        // Matched by identity. The couples entry carries a null photo viewer, so a couples list
        // yields null here, as does a list held by no current entry.
        DefaultComboBoxModel model = (DefaultComboBoxModel) viewerComboBox.getModel();
        for (int i = 0; i < model.getSize(); i++) {
            ItemHolder item = (ItemHolder) model.getElementAt(i);
            PhotoListViewer photoListViewer = (PhotoListViewer) item.getObject();
            if (photoListViewer.photoList == photoList) return photoListViewer.photoViewer;
        }
        return null;
    }

    /**
     * Get the current selected photo list viewer from the combo box.
     *
     * @return The PhotoListViewer object.
     */
    private PhotoListViewer getSelectedPhotoListViewer() {
        Object selection = viewerComboBox.getSelectedItem();
        // An empty model has no selected item, so this is null whenever the sidebar is hidden or
        // nothing has alternatives.
        if (selection == null) return null;

        // Every item is an ItemHolder wrapping a PhotoListViewer, since refreshSidebar adds
        // nothing else to the model.
        ItemHolder item = (ItemHolder) selection;
        PhotoListViewer photoListViewer = (PhotoListViewer) item.getObject();
        return photoListViewer;
    }

    /**
     * Show the selected viewer. In fact always show the PhotoLocator component. But refresh it with the current selected photo viewer before.
     */
    private void showSelectedViewer() {
        // The panel holds at most one PhotoLocator component and swaps it whole. The revalidate
        // and repaint below are needed after changing the children of a visible container.
        photoPanel.removeAll();

        // Get the selected viewer from combo box
        PhotoListViewer photoListViewer = getSelectedPhotoListViewer();
        if (photoListViewer != null) {
            // For the couples entry the viewer passed to selectPhoto is null, which that method
            // ignores in couple mode.
            photoPanel.add(photoListViewer.getPhotoComponent(), BorderLayout.CENTER);

            // Define the selected viewer
            selectPhoto(photoListViewer.getPhotoViewer());
        }

        photoPanel.revalidate();
        photoPanel.repaint();
    }

    /**
     * Refresh the sidebar (toolbar and sidebar panel). In fact the refresh fill in the combo box.
     */
    public void refreshSidebar() {

        // Clear the toolbar panel and add it's components (label + combo box)
        toolbarPanel.removeAll();
        IPanoramaViewer panoramaViewer = getPanoramaViewer();
        // In forward intersection mode only the pairs label is placed and the combo box stays off
        // the toolbar. Its selection can then only be the model's default, the first entry.
        if (panoramaViewer.openForForwardIntersection()) {
            toolbarPanel.add(pairsLabel, HorizontalLayout.place(0));
        } else {
            toolbarPanel.add(imagesLabel, HorizontalLayout.place(0));
            toolbarPanel.add(viewerComboBox, HorizontalLayout.place(0));
        }
        toolbarPanel.revalidate();
        toolbarPanel.repaint();

        try {
            // A fresh model each time. The previous PhotoLocator instances go out with the old
            // model.
            DefaultComboBoxModel model = new DefaultComboBoxModel();

            // Refresh the menu only if the sidebar is showing
            if (sidebarPanel.isShowing()) {
                Project project = getProject(panoramaViewer);
                if (project != null) {
                    ProjectType projectType = project.getType();
                    if (projectType instanceof LocalProject) {
                        IPanoramaViewer viewer = getPanoramaViewer();
                        // Two modes. A viewer with alternative couples gets one Couples entry
                        // listing the master photo of each couple. Otherwise each photo viewer
                        // with alternative photos gets its own View entry.
                        if (viewer.hasAlternativeCouples()) {

                            // Get the alternative couples
                            ForwardIntersectionCouple[] alternativeCouples = panoramaViewer.getAlternativeCouples();
                            if (alternativeCouples != null && alternativeCouples.length > 0) {

                                // Create the thumbnail provider
                                AlternativeThumbnailProvider thumbnailProvider = new AlternativeThumbnailProvider(this);

                                // Create the photo locator
                                PhotoLocator photoLocator = new PhotoLocator(extensionManager.getDesktop(), thumbnailProvider, new NoMapInterface(), 10, 234, 117, 3);
                                photoLocator.setLinkWithMap(false);
                                PhotoBrowser browser = photoLocator.getBrowser();
                                PhotoList<Photo> photoList = browser.getPhotoList();
                                // Selections and hovers in this list come back to
                                // photoSelectionChanged and photoHovered.
                                photoList.addListener(this);

                                // Add the photo list to the thumbnail provider
                                thumbnailProvider.setPhotoList(photoList);

                                // Create the files and the unique values
                                ArrayList<File> files = new ArrayList<File>();
                                // Kept in step with files: an entry is added to both or to
                                // neither, so index i of one matches index i of the other.
                                ArrayList<String> uniqueValues = new ArrayList<String>();
                                for (int i = 0; i < alternativeCouples.length; i++) {
                                    ForwardIntersectionCouple couple = alternativeCouples[i];

                                    // We have only to keep the master photo of the couple
                                    ObjectWrapper objectWrapper = couple.getPhoto1();
                                    String[] photoImageFileNames = projectType.getPhotoImageFileNames(objectWrapper);
                                    // Couples whose master photo maps to no file or to several
                                    // files are left out of the list entirely.
                                    if (photoImageFileNames == null || photoImageFileNames.length != 1) continue;

                                    files.add(new File(photoImageFileNames[0]));
                                    uniqueValues.add(couple.getUniqueKey());
                                }
                                browser.setFiles(files.toArray(new File[0]));

                                // Set the uniques values to the photo list
                                List<Photo> photos = photoList.listPhotos();
                                // This relies on listPhotos giving one photo per file, in the
                                // order passed to setFiles. With three files kept, photo 0 gets
                                // the key of the first kept couple, photo 1 the second, and so on.
                                for (int i = 0; i < photos.size(); i++) {
                                    Photo photo = photos.get(i);
                                    String uniqueValue = uniqueValues.get(i);
                                    photo.setUniqueValue(uniqueValue);
                                }

                                // Create the object and add it to the combo box
                                PhotoListViewer photoListViewer = new PhotoListViewer(photoList, null, photoLocator.getComponent());
                                // The entry is built with a null photo viewer, since couple mode
                                // works through unique values rather than through a viewer.
                                String label = Settings.getLanguage("ext_panorama.sidebar.label.couples", "Couples");
                                model.addElement(new ItemHolder(photoListViewer, label));
                            }
                        } else {

                            // Get the viewer list
                            int photoViewerCount = panoramaViewer.getPhotoViewerCount();
                            for (int i = 0; i < photoViewerCount; i++) {
                                IPhotoViewer photoViewer = panoramaViewer.getPhotoViewer(i);

                                // Get the alternative photos
                                ObjectWrapper[] alternativePhotos = photoViewer.getAlternativePhotos();
                                // Viewers with no alternative photos get no entry, so the combo
                                // box can list fewer views than getPhotoViewerCount.
                                if (alternativePhotos != null && alternativePhotos.length > 0) {

                                    // Create the thumbnail provider
                                    AlternativeThumbnailProvider thumbnailProvider = new AlternativeThumbnailProvider(this);

                                    // Create the photo locator
                                    PhotoLocator photoLocator = new PhotoLocator(extensionManager.getDesktop(), thumbnailProvider, new NoMapInterface(), 10, 234, 117, 3);
                                    photoLocator.setLinkWithMap(false);
                                    PhotoBrowser browser = photoLocator.getBrowser();
                                    PhotoList<Photo> photoList = browser.getPhotoList();
                                    photoList.addListener(this);

                                    // Add the photo list to the thumbnail provider
                                    thumbnailProvider.setPhotoList(photoList);

                                    // Create the files
                                    ArrayList<File> files = new ArrayList<File>();
                                    for (int j = 0; j < alternativePhotos.length; j++) {
                                        ObjectWrapper objectWrapper = alternativePhotos[j];
                                        String[] photoImageFileNames = projectType.getPhotoImageFileNames(objectWrapper);
                                        // Same one-file rule as for couples. No key list is kept
                                        // here; the photo is matched back by path in
                                        // getAlternativePhoto.
                                        if (photoImageFileNames == null || photoImageFileNames.length != 1) continue;
                                        files.add(new File(photoImageFileNames[0]));
                                    }
                                    browser.setFiles(files.toArray(new File[0]));

                                    // Get the view id
                                    String viewId = photoViewer.getSpatialViewer().getViewerId();

                                    // Create the object and add it to the combo box
                                    PhotoListViewer photoListViewer = new PhotoListViewer(photoList, photoViewer, photoLocator.getComponent());
                                    // Translated word followed by the spatial viewer id, e.g.
                                    // "View" and id "2" give "View 2".
                                    String label = Settings.getLanguage("ext_panorama.sidebar.label.view", "View") + " " + viewId;
                                    model.addElement(new ItemHolder(photoListViewer, label));
                                }
                            }
                        }
                    }
                }
            }

            // Disable combo box if there are no items to show
            if (model.getSize() == 0) {
                viewerComboBox.setEnabled(false);
            } else {
                viewerComboBox.setEnabled(true);
            }

            // Set before touching the selection, because setSelectedIndex below fires item events.
            // showSelectedViewer must run only once, at the end of the refresh.
            updating = true;

            // Keep the current selection
            PhotoListViewer selectedPhotoListViewer = getSelectedPhotoListViewer();
            // The selection is read from the old model before setModel replaces it. Only the photo
            // viewer is kept, since the PhotoListViewer objects are rebuilt on every refresh.
            IPhotoViewer selectedPhotoViewer = selectedPhotoListViewer == null ? null : selectedPhotoListViewer.getPhotoViewer();

            // Show in the combo box
            viewerComboBox.setModel(model);

            // Restore the selection of the previously selected photo viewer
            if (selectedPhotoViewer != null) {
                // Matched by photo viewer identity. The couples entry has a null viewer and is
                // never restored this way, so it keeps the model's default selection, the first
                // element added.
                for (int i = 0; i < model.getSize(); i++) {
                    ItemHolder item = (ItemHolder) model.getElementAt(i);
                    PhotoListViewer photoListViewer = (PhotoListViewer) item.getObject();
                    if (photoListViewer.photoViewer == selectedPhotoViewer) {
                        viewerComboBox.setSelectedIndex(i);
                        break;
                    }
                }
            }
            updating = false;
        } catch (Exception exception) {
            Message.printError("MappingSidebar", exception, "Error while fill in the combobox of the sidebar.");
            // Cleared here too, or every later item and photo event would be ignored.
            // showSelectedViewer still runs after a failure and shows whatever the model holds.
            updating = false;
        }

        // Show the components in the sidebar panel
        showSelectedViewer();
    }

    /**
     * Select a photo in the current photo list based on the photo viewer.
     *
     * @param photoViewer The photo viewer.
     */
    public void selectPhoto(IPhotoViewer photoViewer) {
        try {

            // Select only if the sidebar is showing
            if (!sidebarPanel.isShowing()) return;

            // Get the current panorama viewer
            IPanoramaViewer panoramaViewer = getPanoramaViewer();
            // In couple mode the photoViewer argument is ignored; the active couple of the
            // panorama viewer decides which thumbnail is selected.
            if (panoramaViewer.hasAlternativeCouples()) {

                // Find the active couple. If empty then return
                ForwardIntersectionCouple activeCouple = panoramaViewer.getActiveCouple();
                if (activeCouple == null) return;

                // Select the master photo thumbnail of the couple
                PhotoListViewer photoListViewer = getSelectedPhotoListViewer();
                if (photoListViewer == null) return;

                // Define the current photo list
                PhotoList<Photo> photoList = photoListViewer.getPhotoList();
                if (photoList == null) return;

                // Start the updating
                updating = true;

                // Look for the couple that has this unique value & select the master photo
                List<Photo> photos = photoList.listPhotos();
                // The updating flag set above keeps photoList.select from reaching
                // photoSelectionChanged and sending the same couple back to
                // selectCoupleFromSidebar. Keys come from refreshSidebar, a null key never
                // matches, and only the first match is selected.
                for (int i = 0; i < photos.size(); i++) {
                    Photo photo = photos.get(i);
                    String uniqueValue = photo.getUniqueValue();
                    if (uniqueValue != null && uniqueValue.equals(activeCouple.getUniqueKey())) {
                        photoList.select(photo);
                        break;
                    }
                }

                // End the updating
                updating = false;
                return;
            } else {

                // Return is the photo viewer is empty
                if (photoViewer == null) return;

                // Find the photo list of this photo viewer
                PhotoList<Photo> photoList = null;
                // Only the list built for this very viewer instance is searched. A viewer with no
                // entry in the combo box leaves the selection untouched.
                DefaultComboBoxModel model = (DefaultComboBoxModel) viewerComboBox.getModel();
                for (int i = 0; i < model.getSize(); i++) {
                    ItemHolder item = (ItemHolder) model.getElementAt(i);
                    PhotoListViewer photoListViewer = (PhotoListViewer) item.getObject();
                    if (photoListViewer.photoViewer == photoViewer) {
                        photoList = photoListViewer.photoList;
                        break;
                    }
                }
                if (photoList == null) return;

                Project project = getProject(panoramaViewer);
                if (project == null) return;

                // Start the updating
                updating = true;

                // Compute the representation of the photo (file) from the photo viewer
                ObjectWrapper objectWrapper = photoViewer.getMapObject();
                if (objectWrapper != null) {
                    String[] photoImageFileNames = project.getType().getPhotoImageFileNames(objectWrapper);
                    if (photoImageFileNames != null && photoImageFileNames.length == 1) {
                        File file = new File(photoImageFileNames[0]);
                        // Lookup is by bare file name, not full path, while the reverse direction
                        // in getAlternativePhoto compares whole paths.
                        Photo photo = photoList.findPhoto(file.getName());
                        if (photo != null) photoList.select(photo);
                    }
                }

                // End the updating
                updating = false;
                return;
            }
        } catch (Exception exception) {
            Message.printError("MappingSidebar", exception, "Error while select photo in the list.");
            // Cleared after a failure so later selection events from the list are processed again.
            updating = false;
        }
    }

    /**
     * Get the alternative photos objects for the current photo viewer and with the given file.
     * @param project The project.
     * @param photoViewer The current photo viewer.
     * @param file The image file.
     * @return The alternative photo objects for the file. Return null if none.
     */
    public static ObjectWrapper getAlternativePhoto(Project project, IPhotoViewer photoViewer, File file) {
        // A null viewer, such as the one behind the couples entry, has no alternatives.
        if (photoViewer == null) return null;
        try {

            // Get the alternative photos
            ObjectWrapper[] alternativePhotos = photoViewer.getAlternativePhotos();
            if (alternativePhotos == null || alternativePhotos.length <= 0) return null;

            // Find the photo that has this file
            for (int j = 0; j < alternativePhotos.length; j++) {
                ObjectWrapper objectWrapper = alternativePhotos[j];
                String[] photoImageFileNames = project.getType().getPhotoImageFileNames(objectWrapper);
                if (photoImageFileNames == null || photoImageFileNames.length != 1) continue;

                // Check the path of the resource
                String path = photoImageFileNames[0];
                File imageFile = new File(path);
                // Whole path text is compared with no canonical form, so the same image reached
                // through a different relative or absolute path does not match.
                if (imageFile.getPath().equals(file.getPath())) return objectWrapper;
            }
            return null;
        } catch (Exception exception) {
            // Failures are logged and read as no match, so callers only ever see null.
            Message.printError("MappingSidebar", exception, "Error while get alternative photo.");
            return null;
        }
    }

    /**
     * Get the alternative couple based on it's unique value.
     * @param panoramaViewer The panorama viewer to search the alternative couple.
     * @param uniqueValue The unique value.
     * @return The alternative couple. Return null if none is found.
     */
    public static ForwardIntersectionCouple getAlternativeCouple(IPanoramaViewer panoramaViewer, String uniqueValue) {
        // A photo without a unique value maps to no couple.
        if (uniqueValue == null) return null;

        // Search the alternative couple
        ForwardIntersectionCouple[] alternativeCouples = panoramaViewer.getAlternativeCouples();
        if (alternativeCouples == null) return null;
        for (int j = 0; j < alternativeCouples.length; j++) {
            ForwardIntersectionCouple couple = alternativeCouples[j];

            // Check the unique value
            if (uniqueValue.equals(couple.getUniqueKey())) return couple;
        }
        return null;
    }

    /**
     * Find the alternative couple that is associate to the photo.
     * @param panoramaViewer The current panorama viewer.
     * @param photo The photo.
     * @return The alternative couple or null if none.
     */
    private static ForwardIntersectionCouple findAlternativeCouple(IPanoramaViewer panoramaViewer, Photo photo) {
        ForwardIntersectionCouple couple = getAlternativeCouple(panoramaViewer, photo.getUniqueValue());
        return couple;
    }

    /**
     * This method is invoked when a panel is opened from the panel sidebar.
     *
     * @param sideBarArea The panel sidebar.
     * @param panel       The visible panel. Can be 'null'.
     * @param opened      Set to 'true' when the panel is shown and 'false' otherwise.
     */
    @Override
    public void changedVisiblePanel(SideBarArea sideBarArea, PluginPanel panel, boolean opened) {

        // Refresh the sidebar
        refreshSidebar();
    }

    /**
     * A photo has been added to the listened PhotoList.
     * @param photoList The listened PhotoList.
     * @param photo The new photo.
     */
    @Override
    public void photoAdded(PhotoList<Photo> photoList, Photo photo) {

    }

    /**
     * A photo has been removed from the listened PhotoList.
     * @param photoList The listened PhotoList.
     * @param photo The removed photo.
     */
    @Override
    public void photoRemoved(PhotoList<Photo> photoList, Photo photo) {

    }

    /**
     * A photo has been changed in the listened PhotoList.
     * @param photoList The listened PhotoList.
     * @param photo The changed photo.
     */
    @Override
    public void photoChanged(PhotoList<Photo> photoList, Photo photo) {

    }

    /**
     * A photo has been selected in the listened PhotoList.
     * @param photoList The listened PhotoList.
     */
    @Override
    public void photoSelectionChanged(PhotoList<Photo> photoList) {
        try {

            // We don't process the event while we are updating the selection (inside selectPhoto method).
            if (updating) return;

            if (photoList == null) return;
            Photo photo = photoList.getSelectedPhoto();
            if (photo == null) {

                // There is no selected photo
                return;
            }

            IPanoramaViewer panoramaViewer = getPanoramaViewer();
            // Two modes, as in refreshSidebar. Couple thumbnails are resolved by unique value,
            // view thumbnails by file path and their owning list.
            if (panoramaViewer.hasAlternativeCouples()) {

                // Search for the active couple
                ForwardIntersectionCouple couple = findAlternativeCouple(panoramaViewer, photo);
                if (couple == null) return;

                // Activate this couple
                panoramaViewer.selectCoupleFromSidebar(couple);
                return;
            } else {

                // Return if the file is null
                File file = photo.getFile();
                if (file == null) return;

                Project project = getProject(panoramaViewer);
                if (project == null) return;

                // Compute the current viewer from the photo list
                IPhotoViewer photoViewer = getPhotoViewer(photoList);
                // Null for the couples list and for any list held by no current combo box entry.
                if (photoViewer == null) return;

                // Find the alternative photo
                ObjectWrapper objectWrapper = getAlternativePhoto(project, photoViewer, file);
                // No alternative of this viewer has the photo's path, so nothing is sent to the
                // viewer.
                if (objectWrapper == null) return;

                // Set the selected photo
                photoViewer.selectPhotoFromSidebar(objectWrapper);
            }
        } catch (Exception exception) {
            Message.printError("MappingSidebar", exception, "Error while photo selection changed.");
        }
    }

    /**
     * A photo has been double clicked in the listened PhotoList.
     * @param photoList The listened PhotoList.
     */
    @Override
    public void photoSelectionDoubleclicked(PhotoList<Photo> photoList) {

    }

    /**
     * A photo has been cleared from the listened PhotoList.
     * @param photoList The listened PhotoList.
     */
    @Override
    public void photosCleared(PhotoList<Photo> photoList) {

    }

    /**
     * A photo has been right clicked in the listened PhotoList.
     * @param photoList The listened PhotoList.
     */
    @Override
    public void photoSelectionRightclicked(PhotoList<Photo> photoList) {

    }

    /**
     * A photo has been hovered in the listened PhotoList.
     * @param photoList The listened PhotoList. Can be 'null'.
     */
    @Override
    public void photoHovered(PhotoList<Photo> photoList) {
        if (photoList == null) return;
        Photo photo = photoList.getHoveredPhoto();
        // Leaving every thumbnail clears both the hotspot wrapper and its render objects.
        if (photo == null) {

            // No GUI for this hover and cancel the wrapper
            extensionManager.getDesktop().getViewingManager().setDisplayHotspotWrapper(null);
            extensionManager.getDesktop().getViewingManager().updateDisplayHotspotObjects(null);
            return;
        }

        IPanoramaViewer panoramaViewer = getPanoramaViewer();
        if (panoramaViewer.hasAlternativeCouples()) {
            // Search for the active couple
            ForwardIntersectionCouple couple = findAlternativeCouple(panoramaViewer, photo);
            // An unmatched photo returns without touching the hotspot, so the previous one stays
            // shown.
            if (couple == null) return;

            // Define the GUI for the couple
            extensionManager.getDesktop().getViewingManager().setDisplayHotspotWrapper(couple.getPhoto1());
            extensionManager.getDesktop().getViewingManager().updateDisplayHotspotObjects(couple.getRenderObjects());
            return;
        } else {

            // Return is the file is null
            File file = photo.getFile();
            if (file == null) return;

            Project project = getProject(panoramaViewer);
            if (project == null) return;

            // Compute the current viewer from the photo list
            IPhotoViewer photoViewer = getPhotoViewer(photoList);
            // An unmatched viewer leaves the previous hotspot in place. An unmatched file does
            // not: the null wrapper and the null hover objects below clear it.
            if (photoViewer == null) {

                // No hover possible for this photo
                return;
            }

            // Find the alternative photo
            ObjectWrapper objectWrapper = getAlternativePhoto(project, photoViewer, file);

            // Set the wrapper
            extensionManager.getDesktop().getViewingManager().setDisplayHotspotWrapper(objectWrapper);

            // Compute the hover object
            CRSSpatialObject[] hoverObjects = computeHoverObjects(project, photoViewer, objectWrapper);

            // Set the hover objects
            extensionManager.getDesktop().getViewingManager().updateDisplayHotspotObjects(hoverObjects);
        }
    }

    /**
     * Compute the hover objects.
     * @param project The project.
     * @param photoViewer The photo viewer.
     * @param photoObject The photo object.
     * @return The hover objects. Return null if none.
     */
    private CRSSpatialObject[] computeHoverObjects(Project project, IPhotoViewer photoViewer, ObjectWrapper photoObject) {
        // No matched alternative photo means no ray, and the null clears the hover objects.
        if (photoObject == null) return null;

        // Return null the focus coordinate is null
        CRSCoordinate focusCoordinate = photoViewer.getAlternativeFocusCoordinate();
        // Without a focus point the ray has no start.
        if (focusCoordinate == null) return null;

        // Compute the photo position in the same CRS than the focus coordinate
        OPoint3D photoPosition = project.getPhotoPosition3(photoObject, focusCoordinate.getCRS());

        // Create the line ray
        CRSSpatialObject[] renderObject = new CRSSpatialObject[1];
        // The photo position was computed in this same CRS, so both ends of the line share one CRS
        // name.
        String srsName = focusCoordinate.getCRS();
        Coordinate cameraCoordinate = focusCoordinate.getCoordinate();
        Coord3dDouble coord3dDouble = photoPosition.getCoordinate();
        // A single 3D segment from the focus coordinate to the photo position, returned as a
        // one-element array.
        SPath path = new SPath(CoordinateModel.CM_3D);
        path.moveTo(cameraCoordinate);
        path.lineTo(coord3dDouble);
        CRSSpatialObject spatialObject = new CRSSpatialObject(srsName, new SpatialLine(path));
        renderObject[0] = spatialObject;
        return  renderObject;
    }

    /**
     * An item has been changed on the combo box.
     * @param e The event.
     */
    @Override
    public void itemStateChanged(ItemEvent e) {
        // Changes made during a refresh are ignored; showSelectedViewer runs at the end of
        // refreshSidebar instead.
        if (updating) return;
        // One change fires DESELECTED for the old item and SELECTED for the new one. Only the
        // second redraws, so each change causes one redraw.
        if (e.getStateChange() == ItemEvent.DESELECTED) return;

        // Show the selected viewer
        showSelectedViewer();
    }

    /**
     * This class give all the information required for the viewer combo box and to keep the relations between the photo list and the viewer.
     */
    private final class PhotoListViewer {

        /**
         * The photo list.
         */
        PhotoList<Photo> photoList;

        /**
         * The photo viewer.
         */
        IPhotoViewer photoViewer;

        /**
         * The component that contains the photo locator.
         */
        private JComponent photoComponent;

        /**
         * Create a new entity object for the photo list.
         * @param photoList The photo list.
         * @param photoViewer The photo viewer.
         * @param photoComponent The component that contains the photo locator.
         */
        private PhotoListViewer(PhotoList<Photo> photoList, IPhotoViewer photoViewer, JComponent photoComponent) {
            // photoViewer is null for the couples entry, so code that reads it must allow for
            // that.
            this.photoList = photoList;
            this.photoViewer = photoViewer;
            this.photoComponent = photoComponent;
        }

        /**
         * Get the photo list.
         * @return The photo list.
         */
        public PhotoList<Photo> getPhotoList() {
            return photoList;
        }

        /**
         * Get the photo viewer.
         * @return The photo viewer.
         */
        public IPhotoViewer getPhotoViewer() {
            return photoViewer;
        }

        /**
         * Get the component that contains the photo locator.
         * @return The component that contains the photo locator.
         */
        public JComponent getPhotoComponent() {
            return photoComponent;
        }
    }
}
