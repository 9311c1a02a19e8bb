package com.torvibex.orbitx.uif.util;

import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.I_Viewport;
import com.torvibex.orbitx.uif.annotation.function.AnnotationFunctionGroup;
import com.torvibex.orbitx.uif.catalog.manager.CatalogManager;
import com.torvibex.orbitx.uif.cloud_upload.manager.CloudUploadManager;
import com.torvibex.orbitx.uif.crschooser.CRSItemsManager;
import com.torvibex.orbitx.uif.dataseteditor.DataSetEditor;
import com.torvibex.orbitx.uif.datasetlist.DataSetItem;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.datasetlist.container.DataSetListContainer;
import com.torvibex.orbitx.uif.legendeditor.LegendEditor;
import com.torvibex.orbitx.uif.library.LibraryManager;
import com.torvibex.orbitx.uif.mapping.AssetInventoryManager;
import com.torvibex.orbitx.uif.mapping.MappingManager;
import com.torvibex.orbitx.uif.mapping.ThemeInventoryManager;
import com.torvibex.orbitx.uif.objectinspector.ObjectInspector;
import com.torvibex.orbitx.uif.printmanager.PrintManager;
import com.torvibex.orbitx.uif.printmanager.layout.LayoutComponent;
import com.torvibex.orbitx.uif.resourcebrowser.ResourceBrowser;
import com.torvibex.orbitx.uif.selection.ObjectList;
import com.torvibex.orbitx.uif.selection.SelectionManager;
import com.torvibex.orbitx.uif.task.manager.TaskManager;
import com.torvibex.orbitx.uif.util.detection.FeatureDetectionManager;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;
import com.torvibex.orbitx.uif.viewer.clip.SliceViewManager;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureManager;
import com.torvibex.orbitx.uif.viewer.viewing.ViewingManager;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.orbitx.uif.viewport.KeyboardManager;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.orbitx.uif.viewport.detail.DetailComponent;
import com.torvibex.orbitx.uif.viewport.overview.OverviewComponent;
import com.torvibex.orbitx.uif.viewport.standard.StandardFunctionGroup;
import com.torvibex.orbitx.uif.viewport.widget.WidgetContainer;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.preference.PreferenceManager;
import com.torvibex.tool.setting.Settings;

/**
 * The <code>UIFDesktop</code> is a container for the UIF class instances
 * of the GUI, such as the main viewport and the other viewport components.
 *
 */
public final class UIFDesktop {

    /**
     * Both mode flags start false, so a fresh desktop reports the plain 2D viewport as active. The
     * flags are independent: setting one never clears the other, and the active getters give
     * viewGL priority over view3D.
     */
    private boolean view3D = false;
    private boolean viewGL = false;

    /**
     * Each of the three viewport modes keeps its own set of component, widget container and
     * function manager. The active getters always pick one whole set, so if a mode's set is only
     * partly filled, some getters return null while others return objects.
     */
    private I_ViewportComponent viewportComponent2D;
    private WidgetContainer viewportWidgetContainer2D;
    private ViewportFunctionManager viewportFunctionManager2D;

    private ViewerComponent viewerComponent3D;
    private WidgetContainer viewportWidgetContainer3D;
    private ViewportFunctionManager viewportFunctionManager3D;

    private ViewerComponent viewerComponentGL;
    private WidgetContainer viewportWidgetContainerGL;
    private ViewportFunctionManager viewportFunctionManagerGL;

    /**
     * Every reference below starts as null and stays null until its setter is called; no getter in
     * this class creates an instance on demand.
     */
    private OverviewComponent overviewComponent;
    private DetailComponent detailComponent;
    private DataSetListContainer dataSetListContainer;
    private DataSetList dataSetList;
    private SelectionManager selectionManager;
    private ObjectList queryObjectList;
    private ObjectInspector objectInspector;
    private DataSetEditor dataSetEditor;
    private LegendEditor legendEditor;
    private ResourceBrowser resourceBrowser;
    private LibraryManager libraryManager;
    private PrintManager printManager;
    private LayoutComponent printLayoutComponent;
    private PreferenceManager preferenceManager;

    private CRSItemsManager crsItemsManager;

    private TaskManager taskManager;

    private CatalogManager catalogManager;

    private MappingManager mappingManager;

    private ThemeInventoryManager themeInventoryManager;

    private AssetInventoryManager assetInventoryManager;

    private KeyboardManager keyboardManager;

    private SliceViewManager sliceViewManager;

    private CloudUploadManager cloudUploadManager;

    private MeasureManager measureManager;

    private ViewingManager viewingManager;

    private FeatureDetectionManager featureDetectionManager;

    /**
     * The stereo viewer is held apart from the three mode sets. getViewportComponent never returns
     * it, so code that works on the active viewport does not reach it.
     */
    private ViewerComponent stereoViewerComponent;

    /**
     * These two flags are independent of each other and of the viewport mode flags; nothing here
     * stops both being true at once.
     */
    private boolean explorer = false;
    private boolean importUpload = false;
    private ToolAction showPreferencesHover;
    private ToolAction showPreferencesAssets;

    /**
     * Returns <code>true</code> if the current viewport is 3D.
     *
     * @return Returns <code>true</code> if the current viewport is 3D.
     */
    public final boolean isView3D() {
        return view3D;
    }

    /**
     * This method is for internal use.
     *
     * @param view3D If <code>true</code> activates the 3D viewer. If
     * <code>false</code> activates the 2D viewport.
     */
    public final void setView3D(boolean view3D) {
        // Only this flag changes. If viewGL is still true, the active getters keep returning the
        // OpenGL objects. For example, setViewGL(true) then setView3D(true) still yields the
        // OpenGL viewer, and setView3D(false) does not return to 2D until viewGL is cleared too.
        this.view3D = view3D;
    }

    /**
     * Returns <code>true</code> if the current viewport is the OpenGL viewport.
     *
     * @return Returns <code>true</code> if the current viewport is the OpenGL viewport.
     */
    public final boolean isViewGL() {
        return viewGL;
    }

    /**
     * This method is for internal use.
     *
     * @param viewGL If <code>true</code> activates the OpenGL viewer.
     */
    public final void setViewGL(boolean viewGL) {
        // Clearing this flag falls back to whatever view3D holds, so after setViewGL(false) the
        // active mode is 3D if view3D was left true, otherwise 2D.
        this.viewGL = viewGL;
    }

    /**
     * Returns the currently active <code>I_ViewportComponent</code>.
     *
     * @return The <code>I_ViewportComponent</code> currently active.
     */
    public final I_ViewportComponent getViewportComponent() {
        // The OpenGL check comes first, so it wins when both flags are true. The same order is
        // repeated in getViewportWidgetContainer and getViewportFunctionManager. Changing it in
        // one place only would hand callers a component from one mode and a container or manager
        // from another.
        if (viewGL) {
            // The 3D and OpenGL fields are typed ViewerComponent, so returning them here requires
            // ViewerComponent to be an I_ViewportComponent.
            return viewerComponentGL;
        } else if (view3D) {
            return viewerComponent3D;
        } else {
            return viewportComponent2D;
        }
    }

    /**
     * Returns the <code>WidgetContainer</code> that is currently active.
     *
     * @return The <code>WidgetContainer</code> that is currently active.
     */
    public final WidgetContainer getViewportWidgetContainer() {
        // Keep this branch order identical to getViewportComponent so that the container and the
        // component always belong to the same mode.
        if (viewGL) {
            return viewportWidgetContainerGL;
        } else if (view3D) {
            return viewportWidgetContainer3D;
        } else {
            return viewportWidgetContainer2D;
        }
    }

    /**
     * Returns the currently active <code>ViewportFunctionManager</code>.
     *
     * @return The <code>ViewportFunctionManager</code> currently active.
     */
    public final ViewportFunctionManager getViewportFunctionManager() {
        // Keep this branch order identical to getViewportComponent. getStandardFunctionGroup and
        // getAnnotationFunctionGroup rely on it to search the manager of the same mode that
        // getViewportComponent reports.
        if (viewGL) {
            return viewportFunctionManagerGL;
        } else if (view3D) {
            return viewportFunctionManager3D;
        } else {
            return viewportFunctionManager2D;
        }
    }

    /**
     * Returns the 2D <code>I_ViewportComponent</code> available.
     *
     * @return The <code>I_ViewportComponent</code> available for the plain 2D viewport.
     */
    public final I_ViewportComponent getViewportComponent2D() {
        return viewportComponent2D;
    }

    /**
     * This method is for internal use.
     *
     * @param viewportComponent2D The new <code>I_ViewportComponent</code> for
     * the plain 2D viewport.
     */
    public final void setViewportComponent2D(I_ViewportComponent viewportComponent2D) {
        // Setters only replace the reference and notify nothing here. Code that already fetched
        // the old instance keeps using it until it asks again.
        this.viewportComponent2D = viewportComponent2D;
    }

    /**
     * Returns the <code>WidgetContainer</code> associated with the 2D viewport.
     *
     * @return The <code>WidgetContainer</code> associated with the 2D
     * viewport.
     */
    public final WidgetContainer getViewportWidgetContainer2D() {
        return viewportWidgetContainer2D;
    }

    /**
     * This method is for internal use.
     *
     * @param viewportWidgetContainer2D The new <code>WidgetContainer</code> for
     * the 2D viewport.
     */
    public final void setViewportWidgetContainer2D(WidgetContainer viewportWidgetContainer2D) {
        this.viewportWidgetContainer2D = viewportWidgetContainer2D;
    }

    /**
     * Returns the <code>ViewportFunctionManager</code> associated with the
     * plain 2D viewport.
     *
     * @return The <code>ViewportFunctionManager</code> associated with the
     * plain 2D viewport.
     */
    public final ViewportFunctionManager getViewportFunctionManager2D() {
        return viewportFunctionManager2D;
    }

    /**
     * This method is for internal use.
     *
     * @param viewportFunctionManager2D The new <code>ViewportFunctionManager</code> for
     * the plain 2D viewport.
     */
    public final void setViewportFunctionManager2D(ViewportFunctionManager viewportFunctionManager2D) {
        this.viewportFunctionManager2D = viewportFunctionManager2D;
    }

    /**
     * Returns the <code>ViewerComponent</code> associated with the 3D viewport.
     *
     * @return The <code>ViewerComponent</code> associated with the 3D viewport.
     */
    public final ViewerComponent getViewerComponent3D() {
        return viewerComponent3D;
    }

    /**
     * This method is for internal use.
     *
     * @param viewerComponent3D The new <code>ViewerComponent</code> for the 3D
     * viewport.
     */
    public final void setViewerComponent3D(ViewerComponent viewerComponent3D) {
        this.viewerComponent3D = viewerComponent3D;
    }

    /**
     * Returns the <code>WidgetContainer</code> associated with the 3D viewport.
     *
     * @return The <code>WidgetContainer</code> associated with the 3D viewport.
     */
    public final WidgetContainer getViewportWidgetContainer3D() {
        return viewportWidgetContainer3D;
    }

    /**
     * This method is for internal use.
     *
     * @param viewportWidgetContainer3D The new <code>WidgetContainer</code> for
     * the 3D viewport.
     */
    public final void setViewportWidgetContainer3D(WidgetContainer viewportWidgetContainer3D) {
        this.viewportWidgetContainer3D = viewportWidgetContainer3D;
    }

    /**
     * Returns the <code>ViewportFunctionManager</code> associated with the 3D viewport.
     *
     * @return The <code>ViewportFunctionManager</code> associated with the 3D viewport.
     */
    public final ViewportFunctionManager getViewportFunctionManager3D() {
        return viewportFunctionManager3D;
    }

    /**
     * This method is for internal use.
     *
     * @param viewportFunctionManager3D The new <code>ViewportFunctionManager</code> for
     * the 3D viewport.
     */
    public final void setViewportFunctionManager3D(ViewportFunctionManager viewportFunctionManager3D) {
        this.viewportFunctionManager3D = viewportFunctionManager3D;
    }

    /**
     * Returns the <code>ViewerComponent</code> associated with the OpenGl viewport.
     *
     * @return The <code>ViewerComponent</code> associated with the OpenGl viewport.
     */
    public final ViewerComponent getViewerComponentGL() {
        return viewerComponentGL;
    }

    /**
     * This method is for internal use.
     *
     * @param viewerComponentGL The new <code>ViewerComponent</code> for the OpenGl viewport.
     */
    public final void setViewerComponentGL(ViewerComponent viewerComponentGL) {
        // Storing the OpenGL viewer does not activate it; only setViewGL(true) makes the active
        // getters return it.
        this.viewerComponentGL = viewerComponentGL;
    }

    /**
     * Returns the <code>WidgetContainer</code> associated with the OpenGl viewport.
     *
     * @return The <code>WidgetContainer</code> associated with the OpenGl viewport.
     */
    public final WidgetContainer getViewportWidgetContainerGL() {
        return viewportWidgetContainerGL;
    }

    /**
     * This method is for internal use.
     *
     * @param viewportWidgetContainerGL The new <code>WidgetContainer</code> for
     * the OpenGl viewport.
     */
    public final void setViewportWidgetContainerGL(WidgetContainer viewportWidgetContainerGL) {
        this.viewportWidgetContainerGL = viewportWidgetContainerGL;
    }

    /**
     * Returns the <code>ViewportFunctionManager</code> associated with the OpenGl viewport.
     *
     * @return The <code>ViewportFunctionManager</code> associated with the OpenGl viewport.
     */
    public final ViewportFunctionManager getViewportFunctionManagerGL() {
        return viewportFunctionManagerGL;
    }

    /**
     * This method is for internal use.
     *
     * @param viewportFunctionManagerGL The new <code>ViewportFunctionManager</code> for
     * the OpenGl viewport.
     */
    public final void setViewportFunctionManagerGL(ViewportFunctionManager viewportFunctionManagerGL) {
        this.viewportFunctionManagerGL = viewportFunctionManagerGL;
    }

    /**
     * Returns the <code>OverviewComponent</code>, if any.
     *
     * @return The current <code>OverviewComponent</code>, or <code>null</code>
     * if none is set.
     */
    public final OverviewComponent getOverviewComponent() {
        return overviewComponent;
    }

    /**
     * This method is for internal use.
     *
     * @param overviewComponent The new <code>OverviewComponent</code>.
     */
    public final void setOverviewComponent(OverviewComponent overviewComponent) {
        // The overview and detail components are not switched with the mode flags; the same
        // instances are returned whatever mode is active.
        this.overviewComponent = overviewComponent;
    }

    /**
     * Returns the <code>DetailComponent</code>, if any.
     *
     * @return The current <code>DetailComponent</code>, or <code>null</code>
     * if none is set.
     */
    public final DetailComponent getDetailComponent() {
        return detailComponent;
    }

    /**
     * This method is for internal use.
     *
     * @param detailComponent The new <code>DetailComponent</code>.
     */
    public final void setDetailComponent(DetailComponent detailComponent) {
        this.detailComponent = detailComponent;
    }

    /**
     * Returns the <code>DataSetList</code> that shows the loaded datasets.
     *
     * @return The <code>DataSetList</code>.
     */
    public final DataSetList getDataSetList() {
        return dataSetList;
    }

    /**
     * Returns the table of the loaded datasets (the <code>DataSetList</code>).
     *
     * @return The <code>DataSetList</code>.
     */
    public final DataSetList getDataSetTable() {
        return getDataSetList();
    }

    /**
     * Opens a result file of a tool as dataset and shows it in the <code>DataSetList</code>.
     * A failure is logged and shown in a dialog with the given title.
     *
     * @param extension The extension of the file (for the log).
     * @param fileName The file.
     * @param title The title of the error dialog (the tool's name).
     */
    public final void addResult(String extension, String fileName, String title) {
        try {
            getOrbitClient().openDataSet(fileName);
            DataSetItem item = getDataSetList().find(fileName);
            if (item != null) {
                item.setVisible(true);
                getDataSetList().refreshDisplay();
            }
            Message.print("UIFDesktop", "Added result '" + fileName + "' (" + extension + ")");
        } catch (Exception e) {
            Message.printError("UIFDesktop", e, "Error while adding result '" + fileName + "'");
            MessageDialog.showErrorDialog(getDataSetList().getComponent(),
                    Settings.getLanguage("uif.desktop.result.error", "The result could not be opened:") + "\n" + fileName,
                    title);
        }
    }

    /**
     * This method is for internal use.
     *
     * @param dataSetList The new <code>DataSetList</code>.
     */
    public final void setDataSetList(DataSetList dataSetList) {
        // The list and its container are held as separate references; setting one does not update
        // the other.
        this.dataSetList = dataSetList;
    }

    /**
     * This method is for internal use. To get the objects use the
     * <code>DataSetList</code>.
     *
     * @return The <code>DataSetListContainer</code>.
     *
     */
    public final DataSetListContainer getDataSetListContainer() {
        return dataSetListContainer;
    }

    /**
     * This method is for internal use (!).
     *
     * @param dataSetListContainer The current <code>DataSetListContainer</code>.
     */
    public final void setDataSetListContainer(DataSetListContainer dataSetListContainer) {
        this.dataSetListContainer = dataSetListContainer;
    }

    /**
     * Returns the <code>SelectionManager</code>.
     *
     * @return The <code>SelectionManager</code>.
     */
    public final SelectionManager getSelectionManager() {
        return selectionManager;
    }

    /**
     * This method is for internal use.
     *
     * @param selectionManager The <code>SelectionManager</code>.
     */
    public final void setSelectionManager(SelectionManager selectionManager) {
        this.selectionManager = selectionManager;
    }

    /**
     * Returns the selected objects held in an object list.
     *
     * @return The selected objects <code>ObjectList</code>.
     */
    public final ObjectList getSelectedObjectList() {
        // This does not check for null: calling it before setSelectionManager throws a
        // NullPointerException instead of returning null. The list returned is whatever the
        // manager hands back; nothing here copies it.
        return getSelectionManager().getSelectedObjects();
    }

    /**
     * Returns the query object list.
     *
     * @return Returns the query object list.
     */
    public final ObjectList getQueryObjectList() {
        // Unlike the selected list, this is a stored reference. It may be null, and it does not
        // follow a later change of the SelectionManager.
        return queryObjectList;
    }

    /**
     * Sets the query object list.
     *
     * @param queryObjectList The query <code>ObjectList</code>.
     */
    public final void setQueryObjectList(ObjectList queryObjectList) {
        this.queryObjectList = queryObjectList;
    }

    /**
     * Returns the <code>ObjectInspector</code>.
     *
     * @return The <code>ObjectInspector</code>.
     */
    public final ObjectInspector getObjectInspector() {
        return objectInspector;
    }

    /**
     * This method is for internal use.
     *
     * @param objectInspector The current <code>ObjectInspector</code>.
     */
    public final void setObjectInspector(ObjectInspector objectInspector) {
        this.objectInspector = objectInspector;
    }

    /**
     * Returns the <code>DataSetEditor</code> instance.
     *
     * @return The <code>DataSetEditor</code> instance.
     */
    public final DataSetEditor getDataSetEditor() {
        return dataSetEditor;
    }

    /**
     * This method is for internal use.
     *
     * @param dataSetEditor The <code>DataSetEditor</code> instance.
     */
    public final void setDataSetEditor(DataSetEditor dataSetEditor) {
        this.dataSetEditor = dataSetEditor;
    }

    /**
     * Returns the <code>LegendEditor</code> instance.
     *
     * @return The <code>LegendEditor</code> instance.
     *
     */
    public final LegendEditor getLegendEditor() {
        return legendEditor;
    }

    /**
     * This method is for internal use (!).
     *
     * @param legendEditor The <code>LegendEditor</code> instance.
     */
    public final void setLegendEditor(LegendEditor legendEditor) {
        this.legendEditor = legendEditor;
    }

    /**
     * Returns the <code>ResourceBrowser</code> instance.
     *
     * @return The <code>ResourceBrowser</code> instance.
     */
    public final ResourceBrowser getResourceBrowser() {
        return resourceBrowser;
    }

    /**
     * This method is for internal use (!).
     *
     * @param libraryManager The <code>LibraryManager</code> instance.
     */
    public final void setLibraryManager(LibraryManager libraryManager) {
        this.libraryManager = libraryManager;
    }

    /**
     * Returns the <code>LibraryManager</code> instance.
     *
     * @return The <code>LibraryManager</code> instance.
     */
    public final LibraryManager getLibraryManager() {
        return this.libraryManager;
    }

    /**
     * This method is for internal use (!).
     *
     * @param resourceBrowser The <code>ResourceBrowser</code> instance.
     */
    public final void setResourceBrowser(ResourceBrowser resourceBrowser) {
        this.resourceBrowser = resourceBrowser;
    }

    /**
     * Returns the <code>PrintManager</code>.
     *
     * @return The <code>PrintManager</code>.
     */
    public final PrintManager getPrintManager() {
        return printManager;
    }

    /**
     * This method is for internal use (!).
     *
     * @param printManager The <code>PrintManager</code> instance.
     */
    public final void setPrintManager(PrintManager printManager) {
        this.printManager = printManager;
    }

    /**
     * Returns the layout component of the print manager, if any.
     *
     * @return The layout component, or <code>null</code> if none is set.
     */
    public final LayoutComponent getPrintLayoutComponent() {
        return printLayoutComponent;
    }

    /**
     * This method is for internal use.
     *
     * @param printLayoutComponent The new layout component of the print manager.
     */
    public final void setPrintLayoutComponent(LayoutComponent printLayoutComponent) {
        this.printLayoutComponent = printLayoutComponent;
    }

    /**
     * Returns the <code>PreferenceManager</code>.
     *
     * @return The <code>PreferenceManager</code>.
     */
    public final PreferenceManager getPreferenceManager() {
        return preferenceManager;
    }

    /**
     * This method is for internal use (!).
     *
     * @param preferenceManager The <code>PreferenceManager</code>.
     */
    public final void setPreferenceManager(PreferenceManager preferenceManager) {
        this.preferenceManager = preferenceManager;
    }

    /**
     * Returns the viewport of the currently active viewport component.
     *
     * @return The viewport of the currently active viewport component, or
     * <code>null</code> if there is none.
     */
    public final I_Viewport getViewport() {
        // This is null when the active mode's component has not been set yet, for instance while
        // view3D is true but setViewerComponent3D has not been called.
        I_ViewportComponent vc = getViewportComponent();
        if (vc == null) {
            return null;
        }
        // The result comes from the active component, so changing the mode flags changes what this
        // returns without any viewport setter being called.
        return vc.getViewport();
    }

    /**
     * Returns the <code>I_OrbitClient</code> of the current active viewport.
     *
     * @return The <code>I_OrbitClient</code> of the current active viewport.
     */
    public final I_OrbitClient getOrbitClient() {
        I_Viewport vp = getViewport();
        // The null from getViewport is passed on, so callers get null rather than an exception
        // when there is no active component or viewport.
        if (vp == null) {
            return null;
        }
        return vp.getOrbitClient();
    }

    /**
     * Returns the <code>StandardFunctionGroup</code> of the current active viewport.
     *
     * @return The <code>StandardFunctionGroup</code> of the current active viewport.
     */
    public final StandardFunctionGroup getStandardFunctionGroup() {
        ViewportFunctionManager manager = getViewportFunctionManager();
        // This is null when the active mode has no function manager, for example a 3D mode whose
        // manager was never set.
        if (manager == null) {
            return null;
        }
        // The group is looked up under the simple class name, so renaming the class changes the
        // key used here. The cast passes a null result through unchanged. It throws
        // ClassCastException if the manager returns a group of another type under this name, such
        // as a different class with the same simple name.
        StandardFunctionGroup group
                = (StandardFunctionGroup) manager.findFunctionGroup(
                        StandardFunctionGroup.class.getSimpleName());
        return group;
    }

    /**
     * Returns the <code>AnnotationFunctionGroup</code> of the current active viewport.
     *
     * @return The <code>AnnotationFunctionGroup</code> of the current active viewport.
     */
    public final AnnotationFunctionGroup getAnnotationFunctionGroup() {
        ViewportFunctionManager manager = getViewportFunctionManager();
        if (manager == null) {
            return null;
        }
        // This uses the same lookup as getStandardFunctionGroup: the key is the simple class name,
        // a null result passes through the cast, and a group of another type under this name
        // throws ClassCastException.
        AnnotationFunctionGroup group
                = (AnnotationFunctionGroup) manager.findFunctionGroup(
                        AnnotationFunctionGroup.class.getSimpleName());
        return group;
    }

    /**
     * Returns the <code>CRSItemsManager</code>.
     *
     * @return Returns the <code>CRSItemsManager</code>.
     */
    public final CRSItemsManager getCRSItemsManager() {
        return crsItemsManager;
    }

    /**
     * This method is for internal use (!).
     *
     * @param crsItemsManager The <code>CRSItemsManager</code>.
     */
    public final void setCRSItemsManager(CRSItemsManager crsItemsManager) {
        this.crsItemsManager = crsItemsManager;
    }

    /**
     * Returns the <code>TaskManager</code>.
     *
     * @return The <code>TaskManager</code>.
     */
    public final TaskManager getTaskManager() {
        return taskManager;
    }

    /**
     * This method is for internal use (!).
     *
     * @param manager the <code>TaskManager</code> instance to set.
     */

    public final void setTaskManager(TaskManager manager) {
        this.taskManager = manager;
    }

    /**
     * Returns the <code>CatalogManager</code>.
     *
     * @return The <code>CatalogManager</code>.
     */
    public final CatalogManager getCatalogManager() {
        return catalogManager;
    }

    /**
     * This method is for internal use (!).
     *
     * @param manager The <code>CatalogManager</code>.
     */
    public final void setCatalogManager(CatalogManager manager) {
        this.catalogManager = manager;
    }

    /**
     * Returns the <code>MappingManager</code>.
     *
     * @return The <code>MappingManager</code>.
     */
    public final MappingManager getMappingManager() {
        return mappingManager;
    }

    /**
     * This method is for internal use (!).
     *
     * @param manager The <code>MappingManager</code>.
     */
    public final void setMappingManager(MappingManager manager) {
        this.mappingManager = manager;
    }

    /**
     * Returns the <code>ThemeInventoryManager</code>.
     *
     * @return The <code>ThemeInventoryManager</code>.
     */
    public final ThemeInventoryManager getThemeInventoryManager() {
        return themeInventoryManager;
    }

    /**
     * This method is for internal use (!).
     *
     * @param manager The <code>ThemeInventoryManager</code>.
     */
    public final void setThemeInventoryManager(ThemeInventoryManager manager) {
        this.themeInventoryManager = manager;
    }

    /**
     * Returns the <code>AssetInventoryManager</code>.
     *
     * @return The <code>AssetInventoryManager</code>.
     */
    public final AssetInventoryManager getAssetInventoryManager() {
        return assetInventoryManager;
    }

    /**
     * This method is for internal use (!).
     *
     * @param manager The <code>AssetInventoryManager</code>.
     */
    public final void setAssetInventoryManager(AssetInventoryManager manager) {
        this.assetInventoryManager = manager;
    }

    /**
     * Gets the <code>KeyboardManager</code>.
     *
     * @return The <code>KeyboardManager</code>.
     */
    public final KeyboardManager getKeyboardManager() {
        return keyboardManager;
    }

    /**
     * This method is for internal use (!).
     *
     * @param manager The <code>KeyboardManager</code>.
     */
    public final void setKeyboardManager(KeyboardManager manager) {
        this.keyboardManager = manager;
    }

    /**
     * Gets the <code>SliceViewManager</code>.
     *
     * @return The <code>SliceViewManager</code>.
     */
    public final SliceViewManager getSliceViewManager() {
        return sliceViewManager;
    }

    /**
     * This method is for internal use (!).
     *
     * @param manager The <code>SliceViewManager</code>.
     */
    public final void setSliceViewManager(SliceViewManager manager) {
        this.sliceViewManager = manager;
    }

    /**
     * Gets the <code>CloudUploadManager</code>.
     *
     * @return The <code>CloudUploadManager</code>.
     */
    public final CloudUploadManager getCloudUploadManager() {
        return cloudUploadManager;
    }

    /**
     * This method is for internal use (!).
     *
     * @param manager The <code>CloudUploadManager</code>.
     */
    public final void setCloudUploadManager(CloudUploadManager manager) {
        this.cloudUploadManager = manager;
    }

    /**
     * Gets the <code>MeasureManager</code>.
     *
     * @return The <code>MeasureManager</code>.
     */
    public final MeasureManager getMeasureManager() {
        return measureManager;
    }

    /**
     * This method is for internal use (!).
     *
     * @param manager The <code>MeasureManager</code>.
     */
    public final void setMeasureManager(MeasureManager manager) {
        this.measureManager = manager;
    }

    /**
     * Gets the <code>ViewingManager</code>.
     *
     * @return The <code>ViewingManager</code>.
     */
    public final ViewingManager getViewingManager() {
        return viewingManager;
    }

    /**
     * This method is for internal use (!).
     *
     * @param manager The <code>ViewingManager</code>.
     */
    public final void setViewingManager(ViewingManager manager) {
        this.viewingManager = manager;
    }

    /**
     * Gets the <code>FeatureDetectionManager</code>.
     *
     * @return The <code>FeatureDetectionManager</code>.
     */
    public final FeatureDetectionManager getFeatureDetectionManager() {
        return featureDetectionManager;
    }

    /**
     * This method is for internal use (!).
     *
     * @param manager The <code>FeatureDetectionManager</code>.
     */
    public final void setFeatureDetectionManager(FeatureDetectionManager manager) {
        this.featureDetectionManager = manager;
    }

    /**
     * Returns the stereo <code>ViewerComponent</code>.
     *
     * @return The stereo <code>ViewerComponent</code>.
     */
    public final ViewerComponent getStereoViewerComponent() {
        return stereoViewerComponent;
    }

    /**
     * This method is for internal use (!).
     *
     * @param stereoViewerComponent The new stereo <code>ViewerComponent</code>.
     */
    public final void setStereoViewerComponent(ViewerComponent stereoViewerComponent) {
        // Setting the stereo viewer does not change the active viewport; the mode flags alone
        // decide that.
        this.stereoViewerComponent = stereoViewerComponent;
    }

    /**
     * Checks if the viewer source is the explorer desktop.
     *
     * @return <code>true</code> if the viewer source is the explorer desktop.
     * Otherwise <code>false</code>.
     */
    public final boolean isExplorer() {
        // This is independent of isImportUpload; both may report true if both setters were called
        // with true.
        return explorer;
    }

    /**
     * Sets if the actual viewer source is the explorer desktop.
     *
     * @param explorer Set to <code>true</code> if the viewer
     * source is the explorer desktop.
     */
    public final void setExplorer(boolean explorer) {
        this.explorer = explorer;
    }

    /**
     * Checks if the viewer source is the import upload desktop.
     *
     * @return <code>true</code> if the viewer source is the import upload desktop.
     * Otherwise <code>false</code>.
     */
    public final boolean isImportUpload() {
        return importUpload;
    }

    /**
     * Sets if the actual viewer source is the import upload desktop.
     *
     * @param importUpload Set to <code>true</code> if the viewer source is
     * the import upload desktop.
     */
    public final void setImportUpload(boolean importUpload) {
        this.importUpload = importUpload;
    }

    /**
     * Gets the hover preferences tool action.
     *
     * @return The hover preferences tool action.
     */
    public final ToolAction getShowPreferencesHover() {
        return showPreferencesHover;
    }

    /**
     * Sets the hover preferences tool action.
     *
     * @param showPreferencesHover The hover preferences tool action.
     */
    public final void setShowPreferencesHover(ToolAction showPreferencesHover) {
        this.showPreferencesHover = showPreferencesHover;
    }

    /**
     * Gets the assets preferences tool action.
     *
     * @return The assets preferences tool action.
     */
    public final ToolAction getShowPreferencesAssets() {
        return showPreferencesAssets;
    }

    /**
     * Sets the assets preferences tool action.
     *
     * @param showPreferencesAssets The assets preferences tool action.
     */
    public final void setShowPreferencesAssets(ToolAction showPreferencesAssets) {
        this.showPreferencesAssets = showPreferencesAssets;
    }
}
