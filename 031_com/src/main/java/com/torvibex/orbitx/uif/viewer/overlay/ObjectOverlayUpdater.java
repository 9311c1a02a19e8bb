package com.torvibex.orbitx.uif.viewer.overlay;

import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_DataSetListener;
import com.torvibex.orbitx.uif.application.UIFApplication;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.datasetlist.DataSetListItem;
import com.torvibex.orbitx.uif.selection.ObjectList;
import com.torvibex.orbitx.uif.selection.ObjectListListener;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.viewer.MapViewer;
import com.torvibex.orbitx.uif.viewer.ViewerGroup;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.message.Message;

import java.awt.Component;
import java.util.Iterator;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JPopupMenu;

/**
 * Keeps the panorama overlay's dataset list in step with the dataset list context menu, with
 * datasets closing or changing, and with selection changes. All changes go through
 * renderParameters, and each change is followed by a re-render.
 */
public final class ObjectOverlayUpdater implements I_DataSetListener, DataSetList.DataSetPopupListener,
        ObjectListListener, ToolAction.Listener {

    private ObjectOverlay.RenderParameters renderParameters;
    private ViewerGroup viewerGroup;
    private UIFDesktop desktop;
    private UIFApplication application;
    private ToolAction action;
    private JCheckBoxMenuItem visibilityMenuItem;
    private DataSetListItem dataSetItem;
    private boolean suppressVisibilityEvents;

    public ObjectOverlayUpdater(ObjectOverlay.RenderParameters renderParameters,
                                ViewerGroup viewerGroup, UIFDesktop desktop, UIFApplication application) {
        this.renderParameters = renderParameters;
        this.viewerGroup = viewerGroup;
        this.desktop = desktop;
        this.application = application;
        // Listening starts at construction, so dataset and selection events can arrive before any
        // popup has been shown.
        this.desktop.getViewport().getOrbitClient().addDataSetListener(this);
        this.desktop.getSelectedObjectList().addListener(this);
    }

    /**
     * Called when the DataSetList shows the context menu for a dataset.
     *
     * @param menu     JPopupMenu
     * @param listItem DataSetListItem
     */
    @Override
    public final void showingDataSetPopup(JPopupMenu menu, DataSetListItem listItem) {
        // Each call records listItem, so a later actionPerformed toggles the dataset whose menu
        // was shown last.
        Message.print("ObjectOverlayUpdater", "Showing dataset popup menu");

        // Create the visibility action if it does not exist yet.
        if (visibilityMenuItem == null && action == null) {
            // The action is created lazily on the first popup. If setTextCheckBoxMenuItem ran
            // earlier, its action and texts are kept instead.
            action = ToolAction.create("", "ext_panorama.dataset.overlay.show",
                    "Display on Panoramas", "Show this dataset on the panorama images", this);
        }

        // Add the visibility option to the menu if it is not already there.
        String label = action.getLabel();
        // The popup may be reused between calls, so the check box is found by its label. This
        // keeps a second separator and check box from being added each time.
        boolean found = false;
        int count = menu.getComponentCount();
        for (int i = 0; i < count; i++) {
            Component component = menu.getComponent(i);
            if (component instanceof JCheckBoxMenuItem) {
                JCheckBoxMenuItem menuItem = (JCheckBoxMenuItem) component;
                if (menuItem.getText().equals(label)) {
                    found = true;
                    break;
                }
            }
        }
        if (!found) {
            // Add a separator and the visibility option to the menu.
            menu.addSeparator();
            Message.print("ObjectOverlayUpdater", "Add visibility action");
            visibilityMenuItem = action.addAsCheckBox(menu, false);
        }

        // Get the dataset and its name.
        I_DataSet dataSet = listItem.getDataSet();
        String dataSetName = dataSet.getDataSetName();

        // Update the visibility check box.
        if (visibilityMenuItem != null) {
            // The check box shows the current overlay membership of this dataset. It is disabled
            // for datasets that ObjectOverlay cannot draw.
            boolean visible = isDataSetVisible(dataSetName);
            visibilityMenuItem.setState(visible);

            // Is this dataset supported by the panorama image overlay?
            boolean supported = ObjectOverlay.canOverlay(dataSet);
            visibilityMenuItem.setEnabled(supported);
        }

        // Remember the item being shown.
        this.dataSetItem = listItem;
    }

    /**
     * This only has an effect before the action exists, so it must be called before the first
     * popup is shown.
     */
    public final void setTextCheckBoxMenuItem(String label, String text) {
        // Create the visibility action with the given texts if it does not exist yet.
        if (action == null) {
            action = ToolAction.create("", "", label, text, this);
        }
    }

    public final void actionPerformed(ToolAction action) {
        // Only this updater's own action is handled. The flag makes setDataSetVisible calls made
        // during this update return without acting.
        if (action == this.action && visibilityMenuItem != null) {
            // Ignore visibility callbacks caused by this change.
            suppressVisibilityEvents = true;

            // Get the dataset.
            if (dataSetItem != null) {
                I_DataSet dataSet = dataSetItem.getDataSet();

                // Add or delete the dataset from the panorama viewer.
                boolean state = visibilityMenuItem.getState();
                // The check box state is taken as the new visibility. Hiding matches by name, so
                // the same I_DataSet instance is not required.
                if (state) {
                    renderParameters.addDataSet(dataSet);
                } else {
                    hideDataSet(dataSet.getDataSetName());
                }

                // Update the extension.
                desktop.getDataSetList().setDataSetExtensions(application, dataSet.getDataSetName());

                // Refresh the display.
                viewerGroup.renderViewers(true);

                // Back to normal.
                suppressVisibilityEvents = false;
            }
        }
    }

    /**
     * Called to indicate the dataset has been opened.
     *
     * @param dataSet I_DataSet
     */
    public final void openedDataSet(I_DataSet dataSet) {
    }

    /**
     * Called to indicate the dataset is being closed.
     *
     * @param dataSet I_DataSet
     */
    public final void closingDataSet(I_DataSet dataSet) {

        // Hide the dataset.
        String dataSetName = dataSet.getDataSetName();
        // The dataset is dropped from the overlay before it closes. Viewers re-render only if it
        // was shown.
        if (isDataSetVisible(dataSetName)) {
            hideDataSet(dataSetName);
            viewerGroup.renderViewers(true);
        }
    }

    /**
     * Called to indicate the dataset has been closed.
     *
     * @param dataSetName String
     */
    public final void closedDataSet(String dataSetName) {
    }

    /**
     * Called to indicate the dataset has been copied.
     *
     * @param dataSet I_DataSet
     */
    public final void copiedDataSet(I_DataSet dataSet, I_DataSet oldDataSet) {
    }

    /**
     * Called to indicate the dataset has received changes.
     *
     * @param dataSet I_DataSet
     */
    public final void changedDataSet(I_DataSet dataSet) {

        // Refresh the overlay only if the dataset is visible.
        String dataSetName = dataSet.getDataSetName();
        Message.print("ObjectOverlayUpdater", "Changed dataset '" + dataSetName + "'");
        // Changes to datasets not in the overlay are ignored. Each viewer's cache is reset for
        // this dataset so the new data is drawn.
        if (isDataSetVisible(dataSetName)) {
            // Reset the overlay cache to include the new data.
            MapViewer[] viewers = viewerGroup.getViewers();
            int count = viewers.length;
            for (int i = 0; i < count; i++) {
                MapViewer viewer = viewers[i];
                ObjectOverlay.getOverlayCache(viewer).resetDataSet(dataSet);
            }

            viewerGroup.renderViewers(true);
            Message.print("ObjectOverlayUpdater", "Refreshed panorama object overlay");
        }
    }

    /**
     * Called when the list of selected objects has changed.
     *
     * @param list ObjectList
     */
    @Override
    public final void changedObjects(ObjectList list) {
        // Every selection change re-renders, whichever datasets are shown.
        viewerGroup.renderViewers(true);
    }

    /**
     * Called when the active object has changed.
     *
     * @param list ObjectList
     */
    @Override
    public final void changedActiveObject(ObjectList list) {
    }

    /**
     * Matching is by dataset name, not by instance.
     */
    public final boolean isDataSetVisible(String dataSetName) {

        // Is the dataset in the panorama viewer overlay display list?
        Iterator<I_DataSet> iterator = renderParameters.getDataSets().iterator();
        while (iterator.hasNext()) {
            I_DataSet dataSet = iterator.next();
            String name = dataSet.getDataSetName();
            if (name.equals(dataSetName)) {
                // Yes
                return true;
            }
        }

        // No
        return false;
    }

    /**
     * Only the first dataset with this name is removed. No re-render happens here; callers do
     * that.
     */
    private void hideDataSet(String dataSetName) {

        // Hide the dataset in the panoramic viewer overlay.
        Iterator<I_DataSet> iterator = renderParameters.getDataSets().iterator();
        while (iterator.hasNext()) {
            I_DataSet dataSet = iterator.next();
            String name = dataSet.getDataSetName();
            if (name.equals(dataSetName)) {
                renderParameters.removeDataSet(dataSet);
                break;
            }
        }
    }

    public final void setDataSetVisible(String dataSetName, boolean visible) {
        // This is ignored while actionPerformed is applying the check box. A name with no open
        // dataset is ignored, with no re-render.
        if (suppressVisibilityEvents) {
            return;
        }
        Message.print("ObjectOverlayUpdater", "Visible? " + visible);

        // Add or remove from the list.
        if (visible) {
            // Get the dataset.
            I_DataSet dataSet = desktop.getViewport().getOrbitClient().findDataSet(dataSetName);
            if (dataSet == null) {
                return;
            }

            // Add it to the list.
            renderParameters.addDataSet(dataSet);
        } else {
            // Remove it from the list.
            hideDataSet(dataSetName);
        }

        // Refresh the viewers.
        viewerGroup.renderViewers(true);
    }

    /**
     * Returns null for an empty list. Otherwise the names are joined with ";", so datasets "a" and
     * "b" give "a;b". setDataSetsVisibleExtension reads this format.
     */
    public final String getDataSetsVisibleExtension() {
        String s = null;
        if (renderParameters.getDataSets().size() == 0) {
            return s;
        }

        for (int i = 0; i < renderParameters.getDataSets().size(); i++) {
            I_DataSet dataSet = renderParameters.getDataSets().get(i);
            String name = dataSet.getDataSetName();
            if (i == 0) {
                s = name;
            } else {
                s = s + ";" + name;
            }
        }
        return s;
    }

    /**
     * This is the inverse of getDataSetsVisibleExtension. s must not be null, and a blank string
     * does nothing. It stops at the first name with no open dataset: names before it stay added
     * and later ones are skipped. Nothing is re-rendered here.
     */
    public final void setDataSetsVisibleExtension(String s) {
        // Trim the string and check if it is empty.
        s = s.trim();
        if (s.length() == 0) {
            return;
        }

        // Split and add dataset names.
        String[] names = s.split(";");
        for (int i = 0; i < names.length; i++) {
            String name = names[i];

            // Find the dataset.
            I_DataSet dataSet = desktop.getViewport().getOrbitClient().findDataSet(name);
            if (dataSet == null) {
                // Not recognized.
                return;
            } else {
                // Add it to the display.
                renderParameters.addDataSet(dataSet);
            }
        }
    }
}
