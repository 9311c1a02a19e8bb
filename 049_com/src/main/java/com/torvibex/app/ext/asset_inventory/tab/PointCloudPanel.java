package com.torvibex.app.ext.asset_inventory.tab;

import com.torvibex.app.ext.asset_inventory.AssetInventoryClient;
import com.torvibex.app.ext.asset_inventory.manager.AssetObjectManager;
import com.torvibex.app.ext.asset_inventory.manager.AssetPointCloudManager;
import com.torvibex.app.ext.asset_inventory.model.AssetObject;
import com.torvibex.app.ext.asset_inventory.point_cloud.FocusPointCloudFunction;
import com.torvibex.app.ext.asset_inventory.point_cloud.OpenPointCloudFunction;
import com.torvibex.app.ext.asset_inventory.point_cloud.RemovePointCloudFunction;
import com.torvibex.app.ext.asset_inventory.point_cloud.ShowSelectionFunction;
import com.torvibex.app.gps_photography.client.PhotoBrowser;
import com.torvibex.app.gps_photography.function.I_PhotoFunction;
import com.torvibex.app.gps_photography.model.Photo;
import com.torvibex.app.gps_photography.photolist.PhotoList;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.uif.datasetlist.DataSetItem;
import com.torvibex.orbitx.uif.viewer.viewing.ViewingPointCloudSelectionSettings;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.asset.AssetUtils;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.BorderLayout;
import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

/*!
 * This class creates an interactive panel. This panel is displayed when
 * the tab "point clouds" is clicked in the asset inventory and point clouds
 * are managed.
 *
 */

public class PointCloudPanel implements PhotoList.Listener<Photo>,
                                        ToolAction.Listener {

    /**
     * The selected asset object is read from the client on every call, so the panel always follows
     * the inspector's current selection.
     */
    private AssetInventoryClient client;

    private JPanel rootPanel;

    private ToolAction addSelectionAction;
    private ToolAction deleteAction;

    private PhotoBrowser photoBrowser;

    private RemovePointCloudFunction removeFunction;
    private FocusPointCloudFunction focusFunction;
    private OpenPointCloudFunction openFunction;
    private ShowSelectionFunction showSelectionFunction;
    private JPopupMenu popupMenu;

    /*!
     * Constructor for PointCloudPanel.
     * It creates an interactive panel. This panel is displayed when
     * the tab "point clouds" is clicked in the asset inventory and point clouds
     * are managed.
     *
     * @param client Asset inventory client
     */
    public PointCloudPanel(AssetInventoryClient client) {
        this.client = client;

        /**
         * Actions
         */
        addSelectionAction = ToolActionFactory.create("",
            "asset_inventory.tab.pointclouds.action.add_selection",
            "Add Point Cloud Selection",
            "Add the point cloud selection",
            this);
        // Registering with the keyboard manager lets the shortcut reach the same actionPerformed
        // callback as the button.
        client.addActionToKeyboardManager(addSelectionAction);

        deleteAction = ToolActionFactory.create("",
                "asset_inventory.tab.pointclouds.action.delete",
                "Delete",
                "Delete selected point cloud",
                this);
        client.addActionToKeyboardManager(deleteAction);

        /**
         * Photo browser
         */
        photoBrowser = new PhotoBrowser(client.getDesktop(), true);
        photoBrowser.getPhotoList().addListener(this);

        /**
         * Panels
         */
        JPanel delimiter = OrbitComponents.createPanel(new HorizontalLayout());
        delimiter.add(addSelectionAction.createButton(true, false, true),
                      HorizontalLayout.place(0));
        delimiter.add(deleteAction.createButton(true, false, true),
                HorizontalLayout.place(5));

        JPanel topPanel = InspectorTab.createTopPanel(delimiter);

        // A 5 pixel horizontal gap and no vertical gap between the top bar and the browser.
        rootPanel = OrbitComponents.createPanel(new BorderLayout(5, 0));
        rootPanel.add(topPanel, BorderLayout.NORTH);
        rootPanel.add(photoBrowser.getComponent(), BorderLayout.CENTER);

        /**
         * Functions
         */
        initFunctions();
    }

    /*!
     * Init all functions (focus, show ...).
     * Get the menu and add the list of functions
     *
     */
    private void initFunctions() {
        /**
         * Functions
         */
        popupMenu = OrbitComponents.createPopupMenu();

        /**
         * Photo list
         */
        photoBrowser.getPhotoList().setPopup(popupMenu);
        photoBrowser.getPhotoList().setTooltip(
                AssetInventoryClient.TABLE_PHOTO_OPTIONS);

        /**
         * list functions
         */
        focusFunction = new FocusPointCloudFunction(this);
        openFunction = new OpenPointCloudFunction(this);
        showSelectionFunction = new ShowSelectionFunction(this);
        removeFunction = new RemovePointCloudFunction(this);

        // The order of this list is the order of the entries in the popup menu: focus, open, show
        // selection, remove.
        List<I_PhotoFunction> functions = new ArrayList<I_PhotoFunction>();
        functions.add(focusFunction);
        functions.add(openFunction);
        functions.add(showSelectionFunction);
        functions.add(removeFunction);

        /**
         * Update menu
         */
        for (I_PhotoFunction function : functions) {
            function.addToPopup(popupMenu);
        }
    }

    /**
     * getter
     */
    public JComponent getComponent() {
        return rootPanel;
    }

    /*!
     * getter point cloud browser
     *
     * @return a point cloud browser
     */
    public PhotoBrowser getPhotoBrowser() {
        return photoBrowser;
    }

    /**
     * Each call builds a new button on the same action, so its enabled state follows the action.
     * The caller gets its own component, because a Swing component can sit in only one parent.
     */
    public JButton getButtonAddPointCloudSelection() {
        return addSelectionAction.createButton(true, false, true);
    }

    /*!
     * To set the enabled status of the components of PointCloudPanel.
     * Changes the enabled status of the buttons according to whether or
     * not an asset object has been selected, whether the map has a point
     * cloud selection and how many photos are selected.
     */
    public void enabledComponents() {
        AssetObject assetObject = client.getSelectedAssetObject();
        // With no asset object, both actions are disabled. Adding a selection also needs a point
        // cloud selection on the map.
        if (assetObject == null) {
            addSelectionAction.setEnabled(false);
            deleteAction.setEnabled(false);
        } else {
            addSelectionAction.setEnabled(
                    client.getAssetMapManager().hasPointCloudSelection());
            deleteAction.setEnabled(photoBrowser.hasMultipleSelectedPhotos());
        }

        /*!
         * Update enabled of the different functions
         */
        focusFunction.updateEnabled();
        // The popup functions are refreshed whether or not an asset object is selected. Each one
        // works out its own state from this panel.
        openFunction.updateEnabled();
        showSelectionFunction.updateEnabled();
        removeFunction.updateEnabled();
    }

    /*!
     * To update the panel of the point cloud tab
     */
    public void updatePanel() {
        // The cache is cleared before the file list is reloaded, so thumbnails of files changed on
        // disk are rebuilt. It is also cleared when no object is selected.
        photoBrowser.getThumbnailCache().clearAll();

        AssetObject assetObject = client.getSelectedAssetObject();
        if (assetObject == null) {
            // A null directory empties the browser.
            photoBrowser.setDirectory(null);
            return;
        }

        photoBrowser.setFiles(assetObject.getImagePointCloudFiles());
        // Colours are set on the photos held by the list, so this must run after setFiles has
        // filled it.
        updateDisplay();
    }

    /*!
     * To update the display. Sets the label colour of each point cloud
     * according to its state in the viewer
     */
    protected void updateDisplay() {
        AssetObject assetObject = client.getSelectedAssetObject();
        if (assetObject == null) {
            return;
        }

        /*!
         * For each picture in the panel. Get the colour associated with
         * the point cloud path
         */
        PhotoList<Photo> list = photoBrowser.getPhotoList();
        // The checks run in order, and the first match sets the colour. Red means no Orbit
        // resource path. Gray means this is not the primary point cloud in the viewer. Black means
        // it is primary but has no saved selection file. Null means the viewer shows a different
        // selection. Orange means the viewer shows this selection.
        for (Photo photo : list.listPhotos()) {
            String pointCloudPathOrbit =
                    assetObject.getPathOrbitResource(photo.getName());
            if (pointCloudPathOrbit == null) {
                photo.setLabelColor(Color.RED);
                continue;
            }

            // primary source (i.e. LAS file as opposed to selection)
            if (!client.getDesktop().getViewingManager()
                    .samePrimaryPointCloudFile(pointCloudPathOrbit)) {
                photo.setLabelColor(Color.GRAY);
                continue;
            }

            /**
             * Check primary source. If no selection -> black text.
             * If selection -> check if it is the same as the selection
             * in viewer
             */
            File viewFile = photo.getFile();
            // The selection file path is derived from the photo file. It may not exist on disk.
            File viewSelectionFile = AssetUtils.getPointCloudSelectionFile(
                    viewFile);
            if (!viewSelectionFile.exists()) {
                photo.setLabelColor(Color.BLACK);
                continue;
            }

            if (!client.getDesktop().getViewingManager()
                    .sameSavePointCloudSelectionFile(
                            viewSelectionFile.getPath())) {
                // Null sets no explicit colour, unlike the four named colours.
                photo.setLabelColor(null);
                continue;
            }
            // Reached only when the viewer's primary file and saved selection both match this
            // point cloud.
            photo.setLabelColor(Color.ORANGE);
        }

        /**
         * Update GUI
         */
        photoBrowser.repaint();
    }

    /*!
     * Configures the point cloud panel when a new asset object is added.
     * Selects the first point cloud and shows its selection file in the
     * point cloud selection panel of Orbit.
     */
    protected void setPanelAfterAddingObject() {
        // Any failure is logged and not rethrown, so adding an object never fails because of this
        // panel step.
        try {
            AssetObject assetObject = client.getSelectedAssetObject();
            if (assetObject == null) {
                return;
            }

            // get selected photo
            PhotoList<Photo> list = photoBrowser.getPhotoList();
            List<Photo> photos = list.listPhotos();
            // With an empty list nothing is selected and the viewer panel is left unchanged.
            if (photos.size() == 0) {
                return;
            }
            Photo firstPhoto = photos.get(0);
            // The first photo stays selected even if a later step returns early.
            photoBrowser.getPhotoList().select(firstPhoto);

            // get point cloud path
            String pcPath =
                    assetObject.getPathOrbitResource(firstPhoto.getName());
            if (pcPath == null) {
                Message.printWarning("PointCloudPanel",
                        "No path to orbit resource!");
                return;
            }

            // get point cloud item in DataSetList
            DataSetItem pc =
                    client.getDataSetList().findViaPath(pcPath);
            if (pc == null) {
                Message.printWarning("PointCloudPanel",
                        "No orbit resource found in datasetlist!");
                return;
            }

            /**
             * Changes the panel of Orbit
             */
            File viewFile = firstPhoto.getFile();
            File viewSelectionFile =
                    AssetUtils.getPointCloudSelectionFile(viewFile);

            I_DataSet dataSet = pc.getDataSet();
            String viewFilePath = viewSelectionFile.getPath();
            // This is the same request as in showSelection, except the settings flag is false here
            // and true there.
            ViewingPointCloudSelectionSettings viewSettings =
                    new ViewingPointCloudSelectionSettings(false);
            // The action name and the argument order (data set, selection path, settings) must
            // match what the application expects for this action.
            client.getApplication().doAction(
                    "changePointCloudSelectionPanel",
                    new Object[] {dataSet, viewFilePath, viewSettings});
        } catch (Exception ex) {
            Message.printError("PointCloudPanel", ex,
                    "Errow while set panel after adding object");
        }
    }

    /*!
     * Clear thumbnail cache
     *
     * @param file photo file
     */
    public void clearThumbnailCache(File file) {
        // Only this file's thumbnail is dropped. The repaint makes the list reload it.
        photoBrowser.getPhotoList().getThumbnailCache().clear(file);
        photoBrowser.repaint();
    }

    /*!
     * Do action 'Delete'
     * If it is possible
     */
    public void doDeleteAction() {
        // Keeps the keyboard and popup paths consistent with the button: nothing is deleted while
        // the action is disabled.
        if (deleteAction.isEnabled()) {
            deleteAction.doAction();
        }
    }

    /*!
     * Close point cloud files in Orbit
     * @param assetObj asset object
     */
    public void closePointCloudFiles(AssetObject assetObj) {
        AssetPointCloudManager.closePointCloudFiles(
                client.getOrbitClient(), assetObj);
    }

    /*!
     * Close a point cloud file in Orbit
     * @param assetObj asset object
     * @param path path to the file
     */
    public void closePointCloudFile(AssetObject assetObj, String path) {
        AssetPointCloudManager.closePointCloudFile(
                client.getOrbitClient(), assetObj, path);
    }

    /*!
     * Get the selected point cloud file
     *
     * @return point cloud file
     */
    public File getSelectedPointCloudFile() {
        // Exactly one photo must be selected. With none or several, this returns null.
        if (!photoBrowser.hasOneSelectedPhoto()) {
            return null;
        }

        Photo photo = photoBrowser.getSelectedPhoto();
        if (photo == null) {
            return null;
        }

        AssetObject assetObject = client.getSelectedAssetObject();
        if (assetObject == null) {
            return null;
        }

        // The photo name is the key into the asset object's point cloud entries.
        return assetObject.getPointCloudFile(photo.getName());
    }

    /**
     * Checks if the selection of the single selected point cloud can be
     * shown, i.e. whether its label colour is white
     *
     * @return true if the selection can be displayed
     */
    public boolean canSelectionBeShown () {
        if (!photoBrowser.hasOneSelectedPhoto()) {
            return false;
        }

        Photo photo = photoBrowser.getSelectedPhoto();
        if (photo == null) {
            return false;
        }

        Color photoColor = photo.getLabelColor();
        if (Color.WHITE.equals(photoColor)) {
            return true;
        }

        return false;
    }

    /*!
     * Check if point cloud file is opened in Orbit
     *
     * @param photoFile the photo file
     * @return true if point cloud is opened
     */
    public boolean isPointCloudOpenInOrbit(File photoFile) {
        return AssetPointCloudManager.isPointCloudOpenInOrbit(
                client.getOrbitClient(), photoFile);
    }

    /*!
     * Open point cloud in Orbit
     */
    public void openPointCloud() {
        // getSelectedPointCloudFile may be null here and is passed on unchanged.
        AssetPointCloudManager.openPointCloud(client.getOrbitClient(),
                client.getDataSetList(), getSelectedPointCloudFile());
    }

    /*!
     * Close point cloud in Orbit
     */
    public void closePointCloud() {
        AssetPointCloudManager.closePointCloud(client.getOrbitClient(),
                getSelectedPointCloudFile());
    }

    /*!
     * Show point cloud selection in Orbit
     */
    public void showSelection() {
        try {
            // selected photo
            Photo photo = photoBrowser.getSelectedPhoto();
            // This path does not need exactly one selected photo. It acts on whatever
            // getSelectedPhoto returns.
            if (photo == null) {
                return;
            }

            AssetObject assetObject = client.getSelectedAssetObject();
            if (assetObject == null) {
                return;
            }

            // get point cloud path
            String pcPath = assetObject.getPathOrbitResource(photo.getName());
            if (pcPath == null) {
                Message.printWarning("PointCloudPanel",
                        "No path to orbit resource!");
                return;
            }

            // get point cloud item in DataSetList
            DataSetItem pc = client.getDataSetList().findViaPath(pcPath);
            if (pc == null) {
                Message.printWarning("PointCloudPanel",
                        "No orbit resource found in datasetlist!");
                return;
            }

            /**
             * Changes the panel of Orbit
             */
            File viewFile = photo.getFile();
            File viewSelectionFile =
                    AssetUtils.getPointCloudSelectionFile(viewFile);

            I_DataSet dataSet = pc.getDataSet();
            String viewFilePath = viewSelectionFile.getPath();
            ViewingPointCloudSelectionSettings viewSettings =
                    new ViewingPointCloudSelectionSettings(true);
            client.getApplication().doAction(
                    "changePointCloudSelectionPanel",
                    new Object[] {dataSet, viewFilePath, viewSettings });
        } catch (Exception ex) {
            Message.printError("PointCloudPanel", ex,
                    "Errow while showing selection in Orbit");
        }
    }

    /*!
     * Focus on the point cloud
     */
    public void focusPointCloud() {
        // selected photo
        Photo photo = photoBrowser.getSelectedPhoto();
        if (photo == null) {
            return;
        }

        AssetObject assetObject = client.getSelectedAssetObject();
        if (assetObject == null) {
            return;
        }

        // get position
        CRSSpatialBounds position =
                assetObject.getPointCloudBounds(photo.getName());
        // Point clouds focus on bounds, so the coordinate argument is null. Snapshots pass a
        // coordinate and null bounds.
        if (position == null) {
            return;
        }

        // focus
        client.focusAllViews(null, position);
    }

    /*!
     * Delete pictures
     */
    public void deletePointClouds() {
        // get asset object
        AssetObject assetObject = client.getSelectedAssetObject();
        if (assetObject == null) {
            return;
        }

        // Find the index of the last selected item in the list
        PhotoList<Photo> list = photoBrowser.getPhotoList();
        // Taken before deleting, because the list is rebuilt by the refresh below.
        int lastIndex = list.getLastSelectedIndex();

        // Selection files are collected while the photos still exist, so the sidebar can be
        // checked against them after deletion.
        List<File> paths = new ArrayList<File>();
        List<Photo> photos = photoBrowser.getSelectedPhotos();
        for (int i = 0; i < photos.size(); i++) {
            // get properties
            Photo photo = photos.get(i);
            String picPath = photo.getName();

            // get point cloud selection file
            File pointCloudSelFile = assetObject.getPointCloudSelectionFile(picPath);
            // selection file exists?
            if (pointCloudSelFile != null) {
                paths.add(pointCloudSelFile);
            }

            // delete linked point cloud
            AssetPointCloudManager.deleteLinkedPointCloud(client,
                    assetObject, picPath);
        }

        // delete the selected point cloud if opened in sidebar
        AssetObjectManager.checkIfPointCloudSelectionMustBeClearedInSidebar(
                client, paths.toArray(new File[] {}));
        // The refresh reloads the browser. Reselection has to come after it so it works on the new
        // list.
        client.refreshInspectorTabWithParameter();

        /**
         * Select subsequent image at same index
         */
        list = photoBrowser.getPhotoList();
        photos = list.listPhotos();
        if (photos.size() > 0) {
            // Example: with 5 photos and index 1 selected, deleting one leaves 4, and index 1 now
            // selects the photo that moved up. With index 4 selected, deleting it leaves 4, so the
            // index is out of range and the last photo, index 3, is selected. An empty list
            // selects nothing.
            if ((lastIndex >= 0) && (lastIndex < photos.size())) {
                Photo selectPhoto = photos.get(lastIndex);
                photoBrowser.getPhotoList().select(selectPhoto);
            } else {
                Photo selectPhoto = photos.get(photos.size() - 1);
                photoBrowser.getPhotoList().select(selectPhoto);
                return;
            }
        }
    }

    /*!
     * Callback action
     *
     * @param action the action
     */
    public void actionPerformed(ToolAction action) {
        // Identity comparison works because this panel created both action instances and is their
        // only listener.
        if (addSelectionAction == action) {
            client.getAssetMapManager().addPointCloudSelection();
        } else if (deleteAction == action) {
            deletePointClouds();
        }
    }

    /**
     * PhotoList listener
     */
    @Override
    public void photoSelectionDoubleclicked(PhotoList<Photo> src) {
        focusPointCloud();
    }

    @Override
    public void photoSelectionChanged(PhotoList<Photo> src) {
        // Every selection change re-evaluates the buttons and all popup functions.
        enabledComponents();
    }

    @Override
    public void photosCleared(PhotoList<Photo> src) {
        // Nothing
    }

    @Override
    public void photoAdded(PhotoList<Photo> src, Photo photo) {
        // Nothing
    }

    @Override
    public void photoRemoved(PhotoList<Photo> src, Photo photo) {
        // Nothing
    }

    @Override
    public void photoChanged(PhotoList<Photo> src, Photo photo) {
        // Nothing
    }

    /*!
     * If the click is a right click, the function updates whether
     * the function can be used or not
     */
    @Override
    public void photoSelectionRightclicked(PhotoList<Photo> src) {
        // Only open and show selection are refreshed before the popup appears. Focus and remove
        // keep their state from the last selection change.
        openFunction.updateEnabled();
        showSelectionFunction.updateEnabled();
    }
}
