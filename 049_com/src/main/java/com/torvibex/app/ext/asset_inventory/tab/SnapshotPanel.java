package com.torvibex.app.ext.asset_inventory.tab;

import com.torvibex.app.ext.asset_inventory.AssetInventoryClient;
import com.torvibex.app.ext.asset_inventory.manager.AssetSnapshotManager;
import com.torvibex.app.ext.asset_inventory.model.AssetObject;
import com.torvibex.app.ext.asset_inventory.photo.FocusPhotoFunction;
import com.torvibex.app.ext.asset_inventory.photo.RemovePhotoFunction;
import com.torvibex.app.ext.asset_inventory.photo.ShowPhotoFunction;
import com.torvibex.app.gps_photography.client.PhotoBrowser;
import com.torvibex.app.gps_photography.function.I_PhotoFunction;
import com.torvibex.app.gps_photography.model.Photo;
import com.torvibex.app.gps_photography.photolist.PhotoList;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.document.Document;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.BorderLayout;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

/*!
 * This class creates an interactive panel. This panel is displayed when
 * the tab "snapshots" is clicked in the asset inventory
 *
 */

public class SnapshotPanel implements PhotoList.Listener<Photo>,
                                      ToolAction.Listener {

    private AssetInventoryClient client;

    private JPanel rootPanel;

    // Actions
    private ToolAction addMappingSnapshotsAction;
    private ToolAction addMapSnapshotAction;
    private ToolAction deleteAction;

    private PhotoBrowser photoBrowser;

    private ShowPhotoFunction showFunction;
    private RemovePhotoFunction removeFunction;
    private FocusPhotoFunction focusFunction;
    private JPopupMenu popupMenu;

    /*!
     * Constructor SnapshotPanel
     * @param client asset inventory client
     */
    public SnapshotPanel(AssetInventoryClient client) {
        // The selected asset object is always read from the client and never cached here.
        this.client = client;

        // Tool actions
        addMappingSnapshotsAction = ToolActionFactory.create("",
                "asset_inventory.tab.snapshots.action.add_mapping",
                "Add Mapping Snapshots",
                "Add snapshots from all opened Mapping tabs",
                this);
        // Each action is registered so its shortcut reaches actionPerformed.
        client.addActionToKeyboardManager(addMappingSnapshotsAction);

        addMapSnapshotAction = ToolActionFactory.create("",
                "asset_inventory.tab.snapshots.action.add_map",
                "Add Map Snapshot",
                "Add snapshot from the current active Map",
                this);
        client.addActionToKeyboardManager(addMapSnapshotAction);

        deleteAction = ToolActionFactory.create("",
                "asset_inventory.tab.snapshots.action.delete",
                "Delete",
                "Delete selected snapshot",
                this);
        client.addActionToKeyboardManager(deleteAction);

        // Photo browser
        photoBrowser = new PhotoBrowser(client.getDesktop(), true);
        photoBrowser.getPhotoList().addListener(this);

        // Panels
        JPanel delimiter = OrbitComponents.createPanel(new HorizontalLayout());
        delimiter.add(addMappingSnapshotsAction.createButton(true, false, true),
                HorizontalLayout.place(0));
        delimiter.add(addMapSnapshotAction.createButton(true, false, true),
                HorizontalLayout.place(5));
        delimiter.add(deleteAction.createButton(true, false, true),
                HorizontalLayout.place(5));

        JPanel topPanel = InspectorTab.createTopPanel(delimiter);

        rootPanel = OrbitComponents.createPanel(new BorderLayout(5, 0));
        rootPanel.add(topPanel, BorderLayout.NORTH);
        rootPanel.add(photoBrowser.getComponent(), BorderLayout.CENTER);

        // Functions
        initFunctions();
    }

    /*!
     * Init all functions (show, focus ...)
     */
    private void initFunctions() {
        // Functions
        popupMenu = OrbitComponents.createPopupMenu();

        // Set popup menu. Set Tooltip Options
        photoBrowser.getPhotoList().setPopup(popupMenu);
        photoBrowser.getPhotoList().setTooltip(
                AssetInventoryClient.TABLE_PHOTO_OPTIONS);

        // List functions
        showFunction = new ShowPhotoFunction(this);
        focusFunction = new FocusPhotoFunction(this);
        removeFunction = new RemovePhotoFunction(this);
        // The order of this list is the order of the entries in the popup menu: show, focus,
        // remove.
        List<I_PhotoFunction> functions = new ArrayList<I_PhotoFunction>();
        functions.add(showFunction);
        functions.add(focusFunction);
        functions.add(removeFunction);

        // Update menu
        for (I_PhotoFunction function : functions) {
            function.addToPopup(popupMenu);
        }
    }

    // Getter
    public JComponent getComponent() {
        return rootPanel;
    }

    public PhotoBrowser getPhotoBrowser() {
        return photoBrowser;
    }

    /**
     * A new button is built on each call, so each caller gets its own component sharing the
     * action's enabled state.
     */
    public JButton getButtonAddMappingSnapshots() {
        return addMappingSnapshotsAction.createButton(true, false, true);
    }

    public JButton getButtonAddMapSnapshot() {
        return addMapSnapshotAction.createButton(true, false, true);
    }

    /**
     * To set the enabled status of the components of SnapshotPanel.
     * Changes the enabled status of the buttons according to whether or
     * not an asset object has been selected, whether a panorama viewer
     * with an opened photo viewer exists and how many photos are selected.
     */
    public void enabledComponents() {
        // Asset object
        AssetObject assetObject = client.getSelectedAssetObject();

        // Button enabled / disabled
        if (assetObject == null) {
            addMappingSnapshotsAction.setEnabled(false);
            addMapSnapshotAction.setEnabled(false);
            deleteAction.setEnabled(false);
        } else {
            // Mapping snapshots need a panorama viewer with an opened photo viewer. A map snapshot
            // only needs a selected asset object.
            addMappingSnapshotsAction.setEnabled(
                    client.getAssetMappingManager()
                    .hasPanoramaViewerWithOpenedPhotoViewer());
            addMapSnapshotAction.setEnabled(true);
            deleteAction.setEnabled(
                    photoBrowser.hasMultipleSelectedPhotos());
        }

        // Option enabled / disabled
        showFunction.updateEnabled();
        // The functions are refreshed even with no asset object. They work out their state from
        // this panel.
        focusFunction.updateEnabled();
        removeFunction.updateEnabled();
    }

    /*!
     * Update panel
     */
    public void updatePanel() {
        // Update PhotoBrowser

        // clear thumbnails cache
        photoBrowser.getThumbnailCache().clearAll();

        // The cache is cleared first, so snapshots overwritten on disk get new thumbnails. It is
        // also cleared when no object is selected.
        AssetObject assetObject = client.getSelectedAssetObject();
        if (assetObject == null) {
            photoBrowser.setDirectory(null);
            return;
        }

        // Update Panel
        photoBrowser.setFiles(assetObject.getImageSnapshotFiles());
        // Called the same way as in PointCloudPanel, but it does nothing for snapshots.
        updateDisplay();
    }

    // update display (nothing to do for snapshots)
    protected void updateDisplay() {
    }

    /**
     * Nothing happens here. The PointCloudPanel version selects the first item and changes the
     * viewer panel.
     */
    protected void setPanelAfterAddingObject() {
    }

    /*!
     * Clear thumbnail cache
     * @param file photo file
     */
    public void clearThumbnailCache(File file) {
        // Clear thumbnail cache
        photoBrowser.getPhotoList().getThumbnailCache().clear(file);
        photoBrowser.repaint();
    }

    /*!
     * Do action 'Delete'
     * If it is possible
     */
    public void doDeleteAction() {
        // The keyboard and popup paths obey the button's enabled state.
        if (deleteAction.isEnabled()) {
            deleteAction.doAction();
        }
    }

    /*!
     * Delete snapshot
     */
    public void deleteSnapshots() {
        // get asset object
        AssetObject assetObject = client.getSelectedAssetObject();
        if (assetObject == null) {
            return;
        }

        // Find the index of the last selected item in the List
        PhotoList<Photo> list = photoBrowser.getPhotoList();
        // Taken before deleting, because the refresh below rebuilds the list.
        int lastIndex = list.getLastSelectedIndex();

        List<Photo> photos = photoBrowser.getSelectedPhotos();
        for (int i = 0; i < photos.size(); i++) {
            // get properties
            Photo photo = photos.get(i);
            // take the name as path
            String picPath = photo.getName();

            // delete linked snapshot
            AssetSnapshotManager.deleteLinkedSnapshot(client, assetObject,
                    picPath);
        }

        // Update inspector tab
        client.refreshInspectorTabWithParameter();

        /**
         * Select subsequent image at same index
         */
        list = photoBrowser.getPhotoList();
        // Fetched again after the refresh. Example: with 3 photos and index 2 selected, deleting
        // it leaves 2, so the last photo, index 1, is selected.
        photos = list.listPhotos();
        if (photos.size() > 0) {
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
     * Focus on the snapshot
     */
    public void focusSnapshot() {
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
        CRSCoordinate position =
                assetObject.getSnapshotPosition(photo.getName());
        // A snapshot without a stored position is not focused.
        if (position == null) {
            return;
        }

        // focus
        client.focusAllViews(position, null);
    }

    /*!
     * Open the selected snapshots as documents
     */
    public void openSnapshots() {
        // get asset object
        AssetObject assetObject = client.getSelectedAssetObject();
        if (assetObject == null) {
            return;
        }

        // get photo file
        File file;

        // Every selected snapshot is opened, not only the first.
        List<Photo> photos = photoBrowser.getSelectedPhotos();
        for (int i = 0; i < photos.size(); i++) {
            // get properties
            Photo photo = photos.get(i);
            // take the name as path
            String picPath = photo.getName();

            file = assetObject.getImageSnapshotFile(picPath);

            if (file == null) {
                continue;
            }

            // Failure to resolve the canonical path is logged per file, and the loop moves on to
            // the next photo.
            try {
                Document.openDocument(file.getCanonicalPath());
            } catch (IOException ex) {
                Message.printError("SnapshotPanel", ex,
                        "Error while opening a file.");
            }
        }
    }

    /*!
     * Callback action
     * @param action the action
     */
    public void actionPerformed(ToolAction action) {
        // Identity comparison works because these are the instances created in the constructor.
        if (addMappingSnapshotsAction == action) {
            // Add mapping snapshots
            client.getAssetMappingManager().addSnapshotsAllOpenedMappingTabs();
        } else if (addMapSnapshotAction == action) {
            // Add a map snapshot
            client.getAssetMapManager().addSnapshotVisibleMap();
        } else if (deleteAction == action) {
            deleteSnapshots();
        }
    }

    /**
     * PhotoList listener
     */
    @Override
    public void photoSelectionDoubleclicked(PhotoList<Photo> src) {
        focusSnapshot();
    }

    @Override
    public void photoSelectionChanged(PhotoList<Photo> src) {
        // Every selection change re-evaluates the buttons and popup functions.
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

    /**
     * The popup functions keep the state set at the last selection change.
     */
    @Override
    public void photoSelectionRightclicked(PhotoList<Photo> src) {
        // Nothing
    }
}
