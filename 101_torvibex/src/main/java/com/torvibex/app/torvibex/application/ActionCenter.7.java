package com.torvibex.app.torvibex.application;
import com.torvibex.app.framework.workspace.PluginPanel;
import com.torvibex.app.torvibex.sidebar.ToolsOtherContext;
import com.torvibex.app.torvibex.util.EventManager;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.render.layer.LayerUseContext;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_DataSetListener;
import com.torvibex.orbit.system.client.I_Viewport;
import com.torvibex.orbit.system.client.ViewportListener;
import com.torvibex.orbitx.uif.dataseteditor.DataSetEditor;
import com.torvibex.orbitx.uif.dataseteditor.UndoManager;
import com.torvibex.orbitx.uif.datasetproperties.DataSetPropertiesView;
import com.torvibex.orbitx.uif.util.ButtonWindow;
import com.torvibex.orbitx.uif.util.ComponentWindow;
import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.orbitx.uif.viewer.clip.ISliceViewExport;
import com.torvibex.orbitx.uif.viewer.cursor.ViewCursorPosition;
import com.torvibex.orbitx.uif.viewer.viewing.ViewingPointCloudSelectionSettings;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.tool.Angles;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.cursor.CursorManager;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import java.awt.Point;
import java.awt.geom.Point2D;

/**
 * This class defines the actions to communicate the widgets of the tool with the controllers.
 */
public final class ActionCenter implements ToolsOtherContext, EventManager.Listener,
        LayerUseContext, I_DataSetListener, ViewportListener, DataSetEditor.Holder, UndoManager.Listener,
        DataSetPropertiesView.Listener, ButtonWindow.ButtonListener, ISliceViewExport, ToolAction.Listener {

    /**
     * Every public method uses this module, so it must be set before any of them is called.
     */
    private MainModule mainModule;

    private ToolAction firstToolAction;
    private ToolAction secondToolAction;
    private ToolAction thirdToolAction;
    private ToolAction fourthToolAction;
    private ToolAction fifthToolAction;
    private ToolAction sixthToolAction;
    private ToolAction seventhToolAction;

    /**
     * The tool set as item of the tools sidebar to convert a vector file.
     */
    private ToolAction convertToolAction;
    /**
     * The tool set as item of the tools sidebar to optimize a vector, image, point cloud or mesh file.
     */
    private ToolAction optimizeTool;
    /**
     * The tool set as item of the tools sidebar to georeference a point cloud.
     */
    private ToolAction georeferencePointCloudTool;
    /**
     * The tool set as item of the tools sidebar to import a context scene file.
     */
    private ToolAction contextSceneImportTool;
    /**
     * The tool set as item of the tools sidebar to show the strip attributes.
     */
    private ToolAction showStripAttributes;

    /**
     * Panel to show the properties of a dataSet
     */
    private DataSetPropertiesView dataSetPropertiesView;

    /**
     * Window used to show the {@link DataSetPropertiesView}
     */
    private ComponentWindow componentWindow2;

    /**
     * Open a Plugin into the extensions sidebar, select by inter name.
     */
    public final void openExtensionsSidebarWithInternName(String pluginInterName, boolean setLastVisibility) {
        PluginPanel extensionItem = mainModule.getWorkspace().getSidebarArea().findPluginPanelByInternName(pluginInterName);
        // An intern name that matches no panel leaves the sidebar unchanged.
        if (extensionItem == null) {
            return;
        }
        // With setLastVisibility, the panel is shown and the extensions sidebar is made visible.
        // Without it, the panel is only activated and the sidebar visibility is left as it is.
        if (setLastVisibility) {
            mainModule.getWorkspace().getSidebarArea().showPanel(extensionItem);
            boolean currentVisibiltyMode = mainModule.getWorkspace().getVisibility("torvibex_extension");
            if (!currentVisibiltyMode) {
                mainModule.getWorkspace().setVisibility("torvibex_extension", true);
            }
        } else {
            mainModule.getWorkspace().getSidebarArea().activatedPanel(extensionItem);
        }
    }

    /**
     * Returns true when a Plugin with the given inter name is available in the sidebar.
     */
    public final boolean isPluginPanelAvailableByCheckInternName(String pluginInterName) {
        // Uses the same lookup as openExtensionsSidebarWithInternName, so true here means that
        // method finds the panel.
        return mainModule.getWorkspace().getSidebarArea().findPluginPanelByInternName(pluginInterName) != null;
    }

    /**
     * Close the sidebar menu.
     */
    public final void closeSidebar() {
        mainModule.getWorkspace().setVisibility("torvibex_tool", false);
    }

    /**
     * Returns true when the parameter is equal to the intern name of the visible Plugin, otherwise false is returned.
     */
    public final boolean isSidebarPanelVisible(String pluginInternName) {
        PluginPanel visiblePanel = mainModule.getWorkspace().getSidebarArea().getVisiblePanel();
        // Returns false when no panel is visible. A null name also gives false, because equals is
        // called on the panel's name.
        return visiblePanel != null && visiblePanel.getInternName().equals(pluginInternName);
    }

    /**
     * Opens the tools sidebar.
     */
    public final void openToolsSidebar() {
        // Visibility is set only when the sidebar is hidden, so a visible sidebar is left
        // untouched.
        boolean currentVisibiltyMode = mainModule.getWorkspace().getVisibility("torvibex_tools");
        if (!currentVisibiltyMode) {
            mainModule.getWorkspace().setVisibility("torvibex_tools", true);
        }
    }

    /**
     * Opens the extensions sidebar
     */
    public final void openExtensionsSidebar() {
        boolean currentVisibiltyMode = mainModule.getWorkspace().getVisibility("torvibex_extension");
        if (!currentVisibiltyMode) {
            mainModule.getWorkspace().setVisibility("torvibex_extension", true);
        }
    }

    /**
     * Shows the map GL viewer and moves it to the position under the mouse in the current 3D or 2D view.
     */
    private void syncMapGLToCursor() {
        if (getDesktop().isView3D()) {
            // The GL map is made visible before any check. It stays visible even when a later
            // check returns without moving the viewer.
            mainModule.getWorkspace().setVisibility("torvibex_mapGL", true);

            // The viewer to show
            Viewer viewer2 = getViewerMapGL();
            if (viewer2 == null) {
                return;
            }
            // Only a free-moving GL viewer is repositioned; otherwise the method returns without
            // moving it.
            if (!viewer2.isFreeMoving()) {
                return;
            }

            // The current CRS of map GL
            String newCRS = viewer2.getViewCRS();
            if (newCRS == null) {
                return;
            }

            // The current target point
            Viewer viewer = getViewerMap3D();
            if (viewer == null) {
                return;
            }
            String oldTargetCRS = viewer.getViewCRS();
            if (oldTargetCRS == null) {
                return;
            }
            OPoint3D oldTargetPoint = viewer.getViewPosition();
            if (oldTargetPoint == null) {
                return;
            }

            // Get the coordinate of the mouse position
            Point mousePoint = getDesktop().getViewingManager().getMousePoint(viewer.getViewComponent().getComponent());
            if (mousePoint == null) {
                return;
            }

            // Calculate the position of that point
            ViewCursorPosition viewPos = viewer.getViewCursor().calculatePosition(mousePoint.x, mousePoint.y);
            if (viewPos == null) {
                return;
            }
            OPoint3D mousePos = viewPos.getPosition();

            // Get the start and end point of the new viewer and transform it to the new CRS
            CRSCoordinate startPoint2 = new CRSCoordinate(oldTargetCRS, oldTargetPoint.getCoordinate());
            // Both points are transformed into the GL CRS before the line is built. The direction,
            // pan and tilt are therefore in the same CRS that setViewPositionAndAngles receives.
            startPoint2 = startPoint2.transformTo(newCRS);
            OPoint3D startPoint = OPoint3D.fromCoordinate(startPoint2.getCoordinate(), true);
            CRSCoordinate endPoint2 = new CRSCoordinate(oldTargetCRS, mousePos.getCoordinate());
            endPoint2 = endPoint2.transformTo(newCRS);
            OPoint3D endPoint = OPoint3D.fromCoordinate(endPoint2.getCoordinate(), true);

            // Calculate the new start point and pan/tilt direction
            OLine3D line = OLine3D.fromPoints(startPoint, endPoint);
            OPoint3D lineDirection = line.getDirection();
            double newOrientation = ViewProjection.getPanAngle(lineDirection);
            double newTilt = ViewProjection.getTiltAngle(lineDirection);

            // Zoom to the defined point
            viewer2.setViewPositionAndAngles(newCRS, startPoint, newOrientation, newTilt, viewer2.getViewRoll(), viewer2.getViewFOV(), true);

        } else { // View 2D
            mainModule.getWorkspace().setVisibility("torvibex_mapGL", true);

            // The viewer to show
            Viewer viewer21 = getViewerMapGL();
            if (viewer21 == null) {
                return;
            }
            // As in the 3D branch, a GL viewer that is not free-moving is left where it is.
            if (!viewer21.isFreeMoving()) {
                return;
            }

            // The current CRS of map GL
            String newCRS = viewer21.getViewCRS();
            if (newCRS == null) {
                return;
            }

            // Calculate the target position in the world coordinate system
            OPoint3D oldPoint = viewer21.getViewPosition();
            if (oldPoint == null) {
                return;
            }

            // Get the 2D map and use that as target
            I_ViewportComponent viewport2 = mainModule.getViewModule().getViewportComponent2D();
            if (viewport2 == null) {
                return;
            }
            // Get the mouse point and calculate the screen to world position
            Point mousePoint = getDesktop().getViewingManager().getMousePoint(viewport2.getComponent());
            if (mousePoint == null) {
                return;
            }
            // The mouse pixel is mapped component to viewport, then render to system coordinates.
            // The transforms must be applied in this order for mousePos to be in the view
            // definition's CRS.
            Point2D mousePoint2 = new Point2D.Double(mousePoint.getX(), mousePoint.getY());
            Point2D viewportPoint = viewport2.getComponentToViewportTransform().transform(mousePoint2, null);
            I_Viewport iViewport = viewport2.getViewport();
            ViewDefinition viewDefinition = iViewport.getViewDefinition();
            Point2D mousePos = viewDefinition.getWorkSet().getRenderToSystemTransform().transform(viewportPoint, null);

            // Get the new point
            String newPointCRS = viewDefinition.getCRS();
            if (newPointCRS == null) {
                return;
            }
            // The 2D mouse position has only X and Y, so the height is taken from the GL viewer's
            // current position. This keeps the camera at its existing height while it moves to the
            // point under the mouse.
            CRSCoordinate oldCRSCoord = new CRSCoordinate(newPointCRS, new Coord3dDouble(mousePos.getX(), mousePos.getY(), oldPoint.getZ()));
            CRSCoordinate newCRSCoord = oldCRSCoord.transformTo(newCRS);
            Coordinate csC = newCRSCoord.getCoordinate();
            OPoint3D absolutePositionInAnotherCRS = new OPoint3D(csC.getX(), csC.getY(), csC.getZ(), true);

            viewer21.setViewPosition(newCRS, absolutePositionInAnotherCRS);
            // Tilt is always set to -90 degrees here, whatever the GL viewer had before. Only the
            // position and the pan follow the 2D map.
            viewer21.setViewTilt(-90.0);
            // The viewer rotation must match the 2D map rotation
            viewer21.setViewPan(Angles.radToDeg(viewDefinition.getOrientation()));
        }
    }

    /**
     * Returns the current mouse position as a {@link CRSCoordinate} or null if no position is marked.
     */
    private CRSCoordinate getMouseCoordinate() {
        // In 3D mode the mouse is read from the GL viewer when the GL view is active, and from the
        // Map 3D viewer otherwise.
        if (getDesktop().isView3D()) {
            if (getDesktop().isViewGL()) {
                // The current target point
                Viewer viewer2 = getViewerMapGL();
                if (viewer2 == null) {
                    return null;
                }
                String targetCRS = viewer2.getViewCRS();
                if (targetCRS == null) {
                    return null;
                }

                // Get the coordinate of the mouse position
                Point mousePoint = getDesktop().getViewingManager().getMousePoint(viewer2.getViewComponent().getComponent());
                if (mousePoint == null) {
                    return null;
                }

                // Calculate the position of that point
                ViewCursorPosition viewPos = viewer2.getViewCursor().calculatePosition(mousePoint.x, mousePoint.y);
                if (viewPos == null) {
                    return null;
                }
                OPoint3D mousePos = viewPos.getPosition();
                // The coordinate is returned in the viewer's own CRS and is not transformed.
                return new CRSCoordinate(targetCRS, mousePos.getCoordinate());

            } else {
                // The current target point
                Viewer viewer = getViewerMap3D();
                if (viewer == null) {
                    return null;
                }
                String targetCRS = viewer.getViewCRS();
                if (targetCRS == null) {
                    return null;
                }

                // Get the coordinate of the mouse position
                Point mousePoint = getDesktop().getViewingManager().getMousePoint(viewer.getViewComponent().getComponent());
                if (mousePoint == null) {
                    return null;
                }

                // Calculate the position of that point
                ViewCursorPosition viewPos = viewer.getViewCursor().calculatePosition(mousePoint.x, mousePoint.y);
                if (viewPos == null) {
                    return null;
                }
                OPoint3D mousePos = viewPos.getPosition();
                return new CRSCoordinate(targetCRS, mousePos.getCoordinate());
            }
        } else { // ViewMode == 2D
            // Get the 2D map and use that as target
            I_ViewportComponent viewport2 = mainModule.getViewModule().getViewportComponent2D();
            if (viewport2 == null) {
                return null;
            }

            // Get the mouse point and calculate the screen to world position
            Point mousePoint = getDesktop().getViewingManager().getMousePoint(viewport2.getComponent());
            if (mousePoint == null) {
                return null;
            }

            I_Viewport iViewport = viewport2.getViewport();
            ViewDefinition viewDefinition = iViewport.getViewDefinition();
            String viewForMapCRS = viewDefinition.getCRS();
            if (viewForMapCRS == null) {
                return null;
            }

            Point2D mousePoint2 = new Point2D.Double(mousePoint.getX(), mousePoint.getY());
            Point2D viewportPoint = viewport2.getComponentToViewportTransform().transform(mousePoint2, null);
            Point2D mousePos = viewDefinition.getWorkSet().getRenderToSystemTransform().transform(viewportPoint, null);

            // In 2D mode the result carries only X and Y, with no height, in the 2D view
            // definition's CRS.
            return new CRSCoordinate(viewForMapCRS, new Coord2dDouble(mousePos.getX(), mousePos.getY()));
        }
    }

    /**
     * Sets and saves the window UI layout mode; selecting the current mode again resets it to 0.
     */
    public final void setWindowUiLayout(int newLayoutMode) {
        int oldLayoutMode = getPreferences().getWindowUiLayoutMode();

        // Choosing the mode that is already active switches it back to 0. For example, old 2 and
        // new 2 gives 0, old 0 and new 2 gives 2, and old 2 and new 3 gives 3.
        int mode = 0;
        if (oldLayoutMode != newLayoutMode) {
            mode = newLayoutMode;
        }
        getPreferences().setWindowUiLayoutMode(mode);
        // Saved right after setting, so the chosen layout is kept in the stored preferences.
        getPreferences().savePreferences();
    }

    /**
     * Shows the tools sidebar and sets the optimize vector tool panel as tool.
     */
    public final void showAndSetOptimizeVectorSidebar(String pathToVector) {
        // While the print layout is visible, nothing is changed, not even the sidebar visibility.
        if (mainModule.getWorkspace().isPrintLayoutVisible()) {
            return;
        }
        boolean currentVisibilityMap = mainModule.getWorkspace().getVisibility("torvibex_tools");
        if (!currentVisibilityMap) {
            mainModule.getWorkspace().setVisibility("torvibex_tools", true);
        }
        String d = mainModule.getWorkspace().getViewportMode();
        // The sidebar is opened in any viewport mode, but the tool item and source file are set
        // only in the 2D, 3D and GL map modes.
        if (d.equals("viewportMap2d")
                || d.equals("viewportMap3d") ||
                d.equals("viewportMapGL")) {
            getToolsOther().setItem(optimizeTool);
            getToolsOther().setOptimizeVectorSourceFile(pathToVector);
            navigateToTools();
        }
    }

    /**
     * Shows the tools sidebar and sets the convert vector tool panel as tool.
     */
    public final void showAndSetConvertVectorSidebar(String pathToVector) {
        if (mainModule.getWorkspace().isPrintLayoutVisible()) {
            return;
        }
        boolean currentVisibilityMap = mainModule.getWorkspace().getVisibility("torvibex_tools");
        if (!currentVisibilityMap) {
            mainModule.getWorkspace().setVisibility("torvibex_tools", true);
        }
        String d = mainModule.getWorkspace().getViewportMode();
        if (d.equals("viewportMap2d")
                || d.equals("viewportMap3d") ||
                d.equals("viewportMapGL")) {
            getToolsOther().setItem(convertToolAction);
            getToolsOther().setConvertVectorSourceFile(pathToVector);
            navigateToTools();
        }
    }


    /**
     * Shows the tools sidebar and sets the optimize image tool panel as tool.
     */
    public final void showAndSetOptimizeImageSidebar(String pathToImage) {
        if (mainModule.getWorkspace().isPrintLayoutVisible()) {
            return;
        }
        boolean currentVisibilityMap = mainModule.getWorkspace().getVisibility("torvibex_tools");
        if (!currentVisibilityMap) {
            mainModule.getWorkspace().setVisibility("torvibex_tools", true);
        }
        String d = mainModule.getWorkspace().getViewportMode();
        if (d.equals("viewportMap2d")
                || d.equals("viewportMap3d") ||
                d.equals("viewportMapGL")) {
            getToolsOther().setItem(optimizeTool);
            getToolsOther().setOptimizeImageSourceFile(pathToImage);
            navigateToTools();
        }
    }


    /**
     * Shows the tools sidebar and sets the optimize point cloud tool panel as tool.
     */
    public final void showAndSetOptimizePointCloudSidebar(String pathToPointCloud) {
        if (mainModule.getWorkspace().isPrintLayoutVisible()) {
            return;
        }
        boolean currentVisibilityMap = mainModule.getWorkspace().getVisibility("torvibex_tools");
        if (!currentVisibilityMap) {
            mainModule.getWorkspace().setVisibility("torvibex_tools", true);
        }
        String d = mainModule.getWorkspace().getViewportMode();
        if (d.equals("viewportMap2d")
                || d.equals("viewportMap3d") ||
                d.equals("viewportMapGL")) {
            getToolsOther().setItem(optimizeTool);
            getToolsOther().setOptimizePointCloudSourceFile(pathToPointCloud);
            navigateToTools();
        }
    }

    /**
     * Shows the tools sidebar and sets the optimize mesh tool panel as tool.
     */
    public final void showAndSetOptimizeMeshSidebar(String pathDae) {
        if (mainModule.getWorkspace().isPrintLayoutVisible()) {
            return;
        }
        boolean currentVisibilityMap = mainModule.getWorkspace().getVisibility("torvibex_tools");
        if (!currentVisibilityMap) {
            mainModule.getWorkspace().setVisibility("torvibex_tools", true);
        }
        String d = mainModule.getWorkspace().getViewportMode();
        if (d.equals("viewportMap2d")
                || d.equals("viewportMap3d") ||
                d.equals("viewportMapGL")) {
            getToolsOther().setItem(optimizeTool);
            getToolsOther().setOptimizeMeshSourceFile(pathDae);
            navigateToTools();
        }
    }

    /**
     * Shows the tools sidebar and sets the georeferenced point cloud tool panel as tool,
     * if needed map 3d viewer is set as active viewer.
     */
    public final void navigateToGeoreferencePointCloudSidebar() {
        if (mainModule.getWorkspace().isPrintLayoutVisible()) {
            return;
        }
        boolean currentVisibilityMap = mainModule.getWorkspace().getVisibility("torvibex_tools");
        if (!currentVisibilityMap) {
            mainModule.getWorkspace().setVisibility("torvibex_tools", true);
        }
        String d = mainModule.getWorkspace().getViewportMode();
        // Change the viewer to Map 3D
        if (!d.equals("viewportMap3d")) {
            // A programmatic click on the Map 3D button is used to switch the viewer, so the
            // normal button handling runs.
            mainModule.getActionCenter().getMapToolBar().getButtonModeMap3D().doClick();
        }
        // The mode is read again because the click is not guaranteed to have switched to Map 3D.
        // The tool is set only when Map 3D is active now.
        d = mainModule.getWorkspace().getViewportMode();
        if (d.equals("viewportMap3d")) {
            getToolsOther().setItem(georeferencePointCloudTool);
            getToolsOther().navigateToGeoreferencePointCloudTab();
            navigateToTools();
        }
    }

    /**
     * Shows the tools sidebar and sets the strip attributes tool panel as tool.
     */
    public final void showAndSetStripAttributesSidebar(String pathToStrip) {
        if (mainModule.getWorkspace().isPrintLayoutVisible()) {
            return;
        }
        boolean currentVisibilityMap = mainModule.getWorkspace().getVisibility("torvibex_tools");
        if (!currentVisibilityMap) {
            mainModule.getWorkspace().setVisibility("torvibex_tools", true);
        }
        String d = mainModule.getWorkspace().getViewportMode();
        // Unlike the optimize and convert tools, this tool is set only in the 2D and 3D map modes,
        // not in GL.
        if (d.equals("viewportMap2d")
                || d.equals("viewportMap3d")) {
            getToolsOther().setItem(showStripAttributes);
            getToolsOther().setStripAttributes(pathToStrip);
            navigateToTools();
        }
    }

    /**
     * Sets the context scene as import file on the
     * context scene import panel and shows it.
     */
    public final void setContextSceneFileAsImport(String path) {
        if (mainModule.getWorkspace().isPrintLayoutVisible()) {
            return;
        }
        boolean currentVisibilityMap = mainModule.getWorkspace().getVisibility("torvibex_tools");
        if (!currentVisibilityMap) {
            mainModule.getWorkspace().setVisibility("torvibex_tools", true);
        }
        String d = mainModule.getWorkspace().getViewportMode();
        // As with strip attributes, the import file is set only in the 2D and 3D map modes.
        if (d.equals("viewportMap2d")
                || d.equals("viewportMap3d")) {
            getToolsOther().setItem(contextSceneImportTool);
            getToolsOther().setContextSceneFileAsImport(path);
            navigateToTools();
        }
    }


    /**
     * Delegates directly, with no print layout or viewport mode check.
     */
    public final boolean setNewSelectionInPointCloudSelectionSidebar(String originFilePath, String originFileInterName) {
        return getTools3D().setNewSelectionInPointCloudSelectionSidebar(originFilePath, originFileInterName);
    }

    public final boolean changeSelectionInPointCloudSelectionSidebar(I_DataSet pcRoot, String pcInterName, ViewingPointCloudSelectionSettings settings) {
        // While the print layout is visible, nothing is changed, the selection is not even
        // cleared, and false is returned.
        if (mainModule.getWorkspace().isPrintLayoutVisible()) {
            return false;
        }
        // A null root clears the selection sidebar. The name and settings passed in are ignored
        // and the sidebar is not opened.
        if (pcRoot == null) {
            Message.printWarning("ActionCenter", "Clear point cloud selection sidebar");
            return getTools3D().changeSelectionInPointCloudSelectionSidebar(null, null, null);
        }

        // The sidebars are opened only when settings ask for it. Null settings still reach the
        // selection update below.
        if (settings != null &&  settings.showPointCloudSelectionSidebar()) {
            String d = mainModule.getWorkspace().getViewportMode();
            // Outside Map 3D, the 3D map is made visible rather than switching the viewport mode
            // through the toolbar button.
            if (!d.equals("viewportMap3d")) {
                mainModule.getWorkspace().setVisibility("torvibex_map3D", true);
            }
            boolean currentVisibilityMap = mainModule.getWorkspace().getVisibility("torvibex_tools");
            if (!currentVisibilityMap) {
                mainModule.getWorkspace().setVisibility("torvibex_tools", true);
            }
            navigateToTools();
        }
        Message.printWarning("ActionCenter", "Set point cloud selection sidebar");
        return getTools3D().changeSelectionInPointCloudSelectionSidebar(pcRoot, pcInterName, settings);
    }


    /*************************************************************
     *************** dataSet PROPERTIES METHODS *******************
     *************************************************************/

    /**
     * Shows the dataSet properties view of the selected dataSet.
     */
    public final void showDataSetPropertiesWindow() {
        // Show busy cursor
        CursorManager.setBusyCursor();
        // The selection is refreshed before it is read, so the check below sees the current
        // dataSet.
        updateDataSetSelection();

        // The busy cursor is cleared before the error dialog, so it does not stay active while the
        // dialog is open.
        if (getSelectedDataSet() == null) {
            CursorManager.clearBusyCursor();
            String msgString = "There is no proper selected dataSet";
            Message.printError("ActionCenter", msgString);
            String titleError = Settings.getLanguage("actioncenter.dataset.noproperselection.title", "Error");
            String messageError = Settings.getLanguage("actioncenter.dataset.noproperselection", "No valid selected dataSet found.");
            MessageDialog.showErrorDialog(null, messageError, titleError);
        } else {
            // The properties view is filled before its window is shown, and the busy cursor is
            // cleared only after that.
            dataSetPropertiesView.goToDataSetProperties();
            componentWindow2.getWindow().setVisible(true);
            CursorManager.clearBusyCursor();
        }
    }
}
