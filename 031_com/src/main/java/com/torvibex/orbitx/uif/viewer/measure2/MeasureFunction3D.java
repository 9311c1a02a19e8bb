/*
 * Turns mouse, touch and popup-menu input in every viewer of a group into measurements held by a
 * MeasureManager, and lets a drag-box panel edit the manager's measurement box. activate swaps
 * each viewer's gestures for measuring gestures, and these call back into createMeasurement and
 * addMeasurement. createMeasurement tries point sources in a fixed order chosen by the measure
 * technique. The box editors read the box in the 3D reference viewer's CRS, change it, move it to
 * the internal CRS and push it back through setDisplayBox before repainting. addToPopup stores a
 * viewer and a measurement that the stop menu item's actionPerformed uses later, so the two must
 * run in that order.
 */
package com.torvibex.orbitx.uif.viewer.measure2;

import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.geom.Range;
import com.torvibex.orbit.core.object.spatial.SpatialBox;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.render.display.DisplayHotspotList;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.viewer.MapViewer;
import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.orbitx.uif.viewer.ViewerGroup;
import com.torvibex.orbitx.uif.viewer.cursor.CalculatorPlane3D;
import com.torvibex.orbitx.uif.viewer.cursor.CursorPositionCalculator;
import com.torvibex.orbitx.uif.viewer.cursor.ViewCursorPosition;
import com.torvibex.orbitx.uif.viewer.cursor.ViewCursorProperties;
import com.torvibex.orbitx.uif.viewer.functions.PanFunction3D;
import com.torvibex.orbitx.uif.viewer.handler.DragBoxContext;
import com.torvibex.orbitx.uif.viewer.handler.DragBoxHandle;
import com.torvibex.orbitx.uif.viewer.handler.DragBoxPanel;
import com.torvibex.orbitx.uif.viewer.measure2.graphics.GraphicAttributes;
import com.torvibex.orbitx.uif.viewer.measure2.model.MeasureObject;
import com.torvibex.orbitx.uif.viewport.AbstractFunction;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionGroup;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mouse.MouseGesture;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * The class serves as the viewport function, as the DragBoxContext for its own DragBoxPanel and as
 * the listener of its stop menu item. Nearly all measurement state lives in measureManager; the
 * only state held here is the popup pair.
 */
public final class MeasureFunction3D extends AbstractFunction implements DragBoxContext, ActionListener {

    /**
     * getName always returns this fixed identifier, while getDisplayName switches between two
     * labels.
     */
    public static final String NAME = "Measure 3D";
    private ViewerGroup viewerGroup;
    private ViewportFunctionGroup viewportGroup;
    /**
     * Shared with the gestures built in activate, which receive the same manager instance, so
     * state changed there is visible here.
     */
    private MeasureManager measureManager;
    /**
     * Built once in the constructor with this class as its context, so edits made in the panel
     * come back through the setter methods below.
     */
    private DragBoxPanel dragBoxPanel;
    //in order to be able to stop measuring from the popup menu we add a menu item
    private JMenuItem stopMenuItem;
    /**
     * Set by addToPopup only when the stop item was added for a viewer; while it is null,
     * actionPerformed ignores the stop item.
     */
    private MapViewer popupViewer;
    /**
     * Measurement built from the right-click position, or null when the manager asks to always
     * show the stop item; it is handed to stopMeasure.
     */
    private ViewerMeasurement popupMeasurement;


    /**
     * No viewer is touched here; gestures and overlays are installed only when activate runs.
     */
    public MeasureFunction3D(ViewerGroup viewerGroup, ViewportFunctionGroup viewportGroup, MeasureManager measureManager) {
        this.viewerGroup = viewerGroup;
        this.viewportGroup = viewportGroup;
        this.measureManager = measureManager;

        dragBoxPanel = new DragBoxPanel(this, true);
        //in order to be able to stop measuring from the popup menu
        stopMenuItem = OrbitComponents.createMenuItem(Settings.getLanguage("ext_panorama.stop.measure", "Stop measuring"));
        // The single listener is this instance; actionPerformed compares the event source against
        // this item.
        stopMenuItem.addActionListener(this);
    }

    //This allows us to change the name on the stop menu item
    public final void setTextStopMeasureItem(String newText) {
        // Passing null restores the localized default label, with the same key and fallback the
        // constructor uses.
        if (newText == null) {
            stopMenuItem.setText(Settings.getLanguage("ext_panorama.stop.measure", "Stop measuring"));
        } else {
            stopMenuItem.setText(newText);
        }
    }

    public final ViewerGroup getViewerGroup() {
        return viewerGroup;
    }

    @Override
    public final ViewportFunctionGroup getGroup() {
        return viewportGroup;
    }

    @Override
    public final String getName() {
        return NAME;
    }

    @Override
    public final String getDisplayName() {
        // The same ground-height flag that renames the function also forces 3D mode in
        // createMeasurement.
        if (measureManager.getUseGroundHeightAsDefault()) {
            return "Annotate 3D";
        }

        return "Measure 3D";
    }

    public final DragBoxPanel getDragBoxPanel() {
        return dragBoxPanel;
    }

    //in order to be able to stop measuring from the popup menu
    @Override
    public final void addToPopup(JPopupMenu popupMenu) {
        // When the manager cannot stop a measurement, nothing is added to the menu and the method
        // returns before the popup fields are reset.
        if (!measureManager.canStopMeasurement()) {
            return;
        }

        // Cleared before the search, so a later stop click does nothing unless this popup matched
        // a viewer.
        popupViewer = null;
        popupMeasurement = null;

        MapViewer[] mapViewers = viewerGroup.getViewers();
        for (MapViewer viewer : mapViewers) {
            MapViewer mapViewer = viewer;
            if (mapViewer instanceof Viewer) {
                JPopupMenu viewerPopupMenu = ((Viewer) mapViewer).getPopupMenu();
                // Identity comparison picks out the viewer that owns this exact popup instance;
                // other viewers in the group are skipped.
                if (viewerPopupMenu == popupMenu) {
                    // The item is offered only while this function is the viewer's active
                    // function.
                    if (mapViewer.getActiveFunction() == this) {
                        // In always-show mode no measurement is built, and stopMeasure will later
                        // receive null.
                        if (measureManager.showAlwaysStopMeasurement()) {
                            //We add always the menu item "Stop measuring"
                            popupViewer = mapViewer;
                            popupMeasurement = null;
                            popupMenu.add(stopMenuItem, 0);
                        } else {
                            //We return if already results
                            if (measureManager.hasResults()) {
                                Message.print("MeasureFunction3D", "Add no popup because already results");
                                return;
                            }

                            popupViewer = mapViewer;
                            // This is the mouse event that opened the popup, so the measurement
                            // below uses the right-clicked screen position rather than the
                            // position at the time the item is chosen.
                            MouseEvent rightClickEvent = ((Viewer) popupViewer).getPopupMouseEvent();

                            popupMeasurement = MouseMeasureClick.createMeasurementFromEvent(measureManager, popupViewer, rightClickEvent, true, false);

                            // Index 0 places the item at the top of the menu.
                            popupMenu.add(stopMenuItem, 0);
                        }
                    }
                }
            }
        }
    }

    @Override
    public final void setEnabled(boolean enabled) {
    }

    @Override
    public final void activate() {

        // Every viewer in the group is set up the same way, so measuring works in whichever viewer
        // receives input.
        MapViewer[] mapViewers = viewerGroup.getViewers();
        for (MapViewer mapViewer : mapViewers) {
            MapViewer viewer = mapViewer;
            // Clearing first removes the gestures of the previously active function before the
            // measuring set is added.
            viewer.getViewComponent().getMouseController().clearGestures();

            // Gestures are registered in this order: box handle, measure drag, move, right click,
            // the pan function's basic gestures, then the click that creates points. Reordering
            // these lines changes the order in which they are registered with the controller.
            MouseGesture handle = new DragBoxHandle(viewer, this);
            viewer.getViewComponent().getMouseController().addGesture(handle);

            handle = new MouseMeasureDrag(viewer, measureManager, this);
            viewer.getViewComponent().getMouseController().addGesture(handle);

            handle = new MouseMeasureMove(viewer, measureManager, this);
            viewer.getViewComponent().getMouseController().addGesture(handle);

            handle = new MouseMeasureRightClick(viewer, measureManager, this);
            viewer.getViewComponent().getMouseController().addGesture(handle);

            // The pan function is looked up by class name; a viewer without one gets no pan
            // gestures while measuring.
            PanFunction3D panFunction = (PanFunction3D) viewer.getViewFunctionManager().findFunctionByClassName(PanFunction3D.class.getName());
            if (panFunction != null) {
                MouseGesture[] panGestures = panFunction.getBasicGestures(true);
                for (MouseGesture gesture : panGestures) {
                    viewer.getViewComponent().getMouseController().addGesture(gesture);
                }
            }

            // The click gesture is added after the pan gestures and, unlike the earlier measure
            // gestures, receives no reference to this function.
            handle = new MouseMeasureClick(viewer, measureManager);
            viewer.getViewComponent().getMouseController().addGesture(handle);

            // Touch input gets a tap gesture that creates measurements from the same manager.
            viewer.getViewComponent().getTouchController().addGesture(new HandMeasureTap(viewer, measureManager));

            // The manager's overlay is attached to each viewer so that measurements are drawn
            // while the function is active.
            viewer.getViewComponent().addDynamicViewOverlay(measureManager.getMeasureOverlay());
        }
    }

    @Override
    public final void deactivate() {
        // Adds no cleanup of its own to what the base class does.
        super.deactivate();
    }

    /**
     * Only the first viewer is checked, so the result assumes all viewers in the group share the
     * active function; an empty group counts as inactive.
     */
    public final boolean isActive() {
        if (viewerGroup.getViewers().length == 0) {
            return false;
        }

        if (viewerGroup.getViewers()[0].getActiveFunction() == this) {
            return true;
        }

        return false;
    }

    @Override
    public final Cursor getActiveCursor() {
        // The cursor comes from the measure state, so it follows that state rather than being
        // fixed for the function.
        return measureManager.getMeasureState().getActiveCursor();
    }

    //For the menu Item "Stop measuring"
    @Override
    public final void actionPerformed(ActionEvent actionEvent) {
        if (actionEvent.getSource() == stopMenuItem) {
            // A null viewer means the latest popup did not add the item for a viewer, so there is
            // nothing to stop.
            if (popupViewer == null) {
                return;
            }

            // popupMeasurement may be null in always-show mode, which is the same call that
            // stopMeasure() makes.
            measureManager.stopMeasure(popupMeasurement);
        }
    }

    /**
     * The provider is stored as a viewer property under the key "MeasureProvider"; a missing
     * property gives null, and a stored value must be a MeasureProvider for the cast to succeed.
     */
    public static MeasureProvider getMeasureProvider(MapViewer viewer) {
        Object provider = viewer.getProperty("MeasureProvider");

        if (provider == null) {
            return null;
        }

        return (MeasureProvider) provider;
    }

    /**
     * Writes under the same key that getMeasureProvider reads, so the two must stay in step.
     */
    public static void setMeasureProvider(MapViewer viewer, MeasureProvider provider) {
        String key = "MeasureProvider";
        viewer.setProperty(key, provider);
    }

    /**
     * Builds a three-line warning from localized strings, each with an English fallback; the
     * middle line appends the label of the technique in use. The dialog is shown over the viewer's
     * component.
     */
    private static void showCreationWarning(MapViewer viewer, int technique) {
        String key = "core_uif.measure.function.measurement.title";
        String value = "Measure";
        String title = Settings.getLanguage(key, value);

        String key1 = "core_uif.measure.function.measurement.message1";
        String value1 = "Unable to create a viewer measurement.";
        String message1 = Settings.getLanguage(key1, value1);

        String label = ViewCursorProperties.getMeasureLabel(technique);
        String key2 = "core_uif.measure.function.measurement.message2";
        String value2 = "Used measure technique is";
        String message2 = Settings.getLanguage(key2, value2) + " " + label;

        String key3 = "core_uif.measure.function.measurement.message3";
        String value3 = "Review the Measure Preferences.";
        String message3 = Settings.getLanguage(key3, value3);

        String message = message1 + "\n" + message2 + "\n" + message3;

        MessageDialog.showWarningDialog(viewer.getViewComponent().getComponent(), message, title);
    }

    /**
     * Picks the first point source that fits the viewer and the technique. A plane calculator or
     * pixel type returns at once. Otherwise, in 2D mode the first branch that matches the
     * technique returns its measurement, or returns null and logs a warning. In 3D mode the
     * 2D-only branches are skipped, and closest point, mesh, DEM, reference planes and ground
     * surface are tried in turn, with each failure falling through to the next. For example, if
     * closest point and mesh both yield nothing, the DEM provider is asked next.
     */
    public static ViewerMeasurement createMeasurement(MeasureManager mm, MapViewer viewer, int x, int y, boolean creationFromTap, boolean logInfos) {
        String log_key = "*MEASURE";

        // The projection is captured once and stored in whichever measurement is built.
        ViewProjection viewProjection = viewer.getViewComponent().getDisplayViewProjection();
        // The screen click point, with z set to 0.
        OPoint3D screen = new OPoint3D(x, y, 0., false);
        CursorPositionCalculator calculator = viewer.getViewCursor().getPositionCalculator();
        // A plane calculator overrides every technique: the position is computed straight from the
        // cursor at x, y, and the remaining checks are skipped.
        if (calculator instanceof CalculatorPlane3D) {
            Message.print("MeasureFunction3D", log_key + " : We have Calculator Plane 3D!");
            OPoint3D position = viewer.getViewCursor().calculateAPosition(x, y);
            ViewerMeasurement measurement = new ViewerMeasurement(viewer, viewProjection, screen, position);

            return measurement;
        }

        //Check 'Pixel Type' Measurement
        if (mm.isPixelType()) {
            Message.print("MeasureFunction3D", log_key + " : We have PIXEL TYPE measurement!");
            ViewerMeasurement measurement = ViewerMeasurement.createWithCursorPosition(viewer, viewProjection, screen, null);

            return measurement;
        }

        //Measure Techniques
        int measureTechnique = mm.getMeasureTechnique();
        String measureTechniqueLabel = ViewCursorProperties.getMeasureLabel(measureTechnique);
        Message.print("MeasureFunction3D", log_key + " : Measure Technique = " + measureTechnique + " (" + measureTechniqueLabel + ")");

        //Check 3D Measurement
        boolean is3DMeasurement = ViewCursorProperties.is3DMeasurement(measureTechnique);
        Message.print("MeasureFunction3D", log_key + " : 3D Measurement? " + is3DMeasurement);

        //Use Ground height!
        boolean useGroundHeightAsDefault = mm.getUseGroundHeightAsDefault();
        Message.print("MeasureFunction3D", log_key + " : Use default 3D Measurement : " + useGroundHeightAsDefault);
        // Forcing 3D here disables the forward intersection, ridges and corners, flat surface and
        // floating mark branches, whatever technique is selected.
        if (useGroundHeightAsDefault) {
            is3DMeasurement = true; //FORCED
        }

        //Check Measure Provider
        ViewerMeasurement possibleMeasurement;
        MeasureProvider provider = MeasureFunction3D.getMeasureProvider(viewer);
        // A provider that reports it cannot create measurements for this viewer is set to null, so
        // every later branch skips its provider call.
        if (provider == null) {
            Message.print("MeasureFunction3D", log_key + " : No measure provider");
        } else {
            if (provider.canCreateMeasurement(viewer)) {
                Message.print("MeasureFunction3D", log_key + " : Measure provider can be used");
            } else {
                provider = null;
            }
        }

        //Check Forward Intersection
        if (!is3DMeasurement && ViewCursorProperties.isForwardIntersection(measureTechnique)) {
            Message.print("MeasureFunction3D", log_key + " : Try to get Forward Intersection");
            possibleMeasurement = ViewerMeasurement.createWithCursorPosition(viewer, viewProjection, screen, null);

            Message.print("MeasureFunction3D", log_key + " : We have a forward intersection");
            return possibleMeasurement;
        }

        //Check Closest Point
        if (is3DMeasurement || ViewCursorProperties.isClosestPoint(measureTechnique)) {
            Message.print("MeasureFunction3D", log_key + " : Try to get Closest Point");
            if (provider != null) {
                possibleMeasurement = provider.createPointCloudMeasurement(viewer, x, y);
                if (possibleMeasurement != null) {
                    Message.print("MeasureFunction3D", log_key + " : We have a closest point (provider)");
                    return possibleMeasurement;
                }
            }

            ViewCursorPosition position = viewer.getViewCursor().calculateClosestPoint(x, y, is3DMeasurement);
            if (position != null) {
                Message.print("MeasureFunction3D", log_key + " : We have a closest point");
                possibleMeasurement = ViewerMeasurement.createWithCursorPosition(viewer, viewProjection, screen, position);
                return possibleMeasurement;
            } else if (!is3DMeasurement) {
                Message.printWarning("MeasureFunction3D", log_key + " : Unable to create a measurement, because no closest point.");

                if (logInfos) {
                    showCreationWarning(viewer, measureTechnique);
                }

                return null;
            }
        }

        //Check Ridges Corners Intersection
        if (!is3DMeasurement && ViewCursorProperties.isRidgesAndCornersIntersection(measureTechnique)) {
            Message.print("MeasureFunction3D", log_key + " : Try to get Ridges and Corners Intersection");
            ViewCursorPosition position = viewer.getViewCursor().calculateRidgesCornersIntersection(x, y);
            if (position != null) {
                Message.print("MeasureFunction3D", log_key + " : We have a ridges and corners intersection");
                possibleMeasurement = ViewerMeasurement.createWithCursorPosition(viewer, viewProjection, screen, position);
                return possibleMeasurement;
            } else if (!is3DMeasurement) {
                Message.printWarning("MeasureFunction3D", log_key + " : Unable to create a measurement, because no ridges and corners intersection.");

                if (logInfos) {
                    showCreationWarning(viewer, measureTechnique);
                }

                return null;
            }
        }

        //Check Flat Surface Intersection
        if (!is3DMeasurement && ViewCursorProperties.isFlatSurfaceIntersection(measureTechnique)) {
            Message.print("MeasureFunction3D", log_key + " : Try to get Flat Surface Intersection");
            ViewCursorPosition position = viewer.getViewCursor().calculateFlatSurfaceIntersection(x, y);
            if (position != null) {
                Message.print("MeasureFunction3D", log_key + " : We have a flat surface intersection");
                possibleMeasurement = ViewerMeasurement.createWithCursorPosition(viewer, viewProjection, screen, position);
                return possibleMeasurement;
            } else if (!is3DMeasurement) {
                Message.printWarning("MeasureFunction3D", log_key + " : Unable to create a measurement, because no flat surface intersection.");

                if (logInfos) {
                    showCreationWarning(viewer, measureTechnique);
                }

                return null;
            }
        }

        //Check Mesh Intersection
        if (is3DMeasurement || ViewCursorProperties.isMeshIntersection(measureTechnique)) {
            Message.print("MeasureFunction3D", log_key + " : Try to get Mesh Intersection");
            ViewCursorPosition position = viewer.getViewCursor().calculateMeshPosition(x, y);
            if (position != null) {
                Message.print("MeasureFunction3D", log_key + " : We have a mesh position");
                possibleMeasurement = ViewerMeasurement.createWithCursorPosition(viewer, viewProjection, screen, position);
                return possibleMeasurement;
            } else if (!is3DMeasurement) {
                Message.printWarning("MeasureFunction3D", log_key + " : Unable to create a measurement, because no mesh position.");

                if (logInfos) {
                    showCreationWarning(viewer, measureTechnique);
                }

                return null;
            }
        }

        //Check DEM Intersection
        if (is3DMeasurement || ViewCursorProperties.isDEMIntersection(measureTechnique)) {
            Message.print("MeasureFunction3D", log_key + " : Try to get DEM Intersection");

            if (provider != null) {
                possibleMeasurement = provider.createDEMMeasurement(viewer, x, y);
                if (possibleMeasurement != null) {
                    Message.print("MeasureFunction3D", log_key + " : We have a dem intersection (provider)");
                    return possibleMeasurement;
                }
            }

            if (!is3DMeasurement) {
                Message.printWarning("MeasureFunction3D", log_key + " : Unable to create a measurement, because no dem intersection.");

                if (logInfos) {
                    showCreationWarning(viewer, measureTechnique);
                }

                return null;
            }
        }

        //Check Reference Planes Intersection
        if (is3DMeasurement || ViewCursorProperties.isReferencePlanesIntersection(measureTechnique)) {
            Message.print("MeasureFunction3D", log_key + " : Try to get Reference Planes Intersection");

            //Provider
            if (provider != null) {
                possibleMeasurement = provider.createReferencePlanesMeasurement(viewer, x, y, log_key, creationFromTap);
                if (possibleMeasurement != null) {
                    Message.print("MeasureFunction3D", log_key + " : We have a reference planes intersection (provider)");
                    return possibleMeasurement;
                }
            }

            DataSetList dataSetList = mm.getDataSetList();
            possibleMeasurement = UseExtraMeasureOptions.useReferencePlanesIntersection(dataSetList, viewer, x, y, log_key, creationFromTap);
            if (possibleMeasurement != null) {
                Message.print("MeasureFunction3D", log_key + " : We have a reference planes intersection");
                return possibleMeasurement;
            } else if (!is3DMeasurement) {
                Message.printWarning("MeasureFunction3D", log_key + " : Unable to create a measurement, because no reference planes intersection.");

                if (logInfos) {
                    showCreationWarning(viewer, measureTechnique);
                }

                return null;
            }
        }

        //Check Ground Surface Intersection
        if (is3DMeasurement || ViewCursorProperties.isGroundSurfaceIntersection(measureTechnique)) {
            Message.print("MeasureFunction3D", log_key + " : Try to get Ground Surface Intersection");

            possibleMeasurement = UseExtraMeasureOptions.useGroundSurfaceIntersection(viewer, x, y, log_key, creationFromTap);
            if (possibleMeasurement != null) {
                Message.print("MeasureFunction3D", log_key + " : We have a ground surface intersection");
                return possibleMeasurement;
            } else if (!is3DMeasurement) {
                Message.printWarning("MeasureFunction3D", log_key + " : Unable to create a measurement, because no ground surface intersection.");

                if (logInfos) {
                    showCreationWarning(viewer, measureTechnique);
                }

                return null;
            }
        }

        //Check Floating Mark
        if (!is3DMeasurement && ViewCursorProperties.isFloatingMark(measureTechnique)) {
            Message.print("MeasureFunction3D", log_key + " : Try to get Floating Mark");
            ViewCursorPosition position = viewer.getViewCursor().getCurrentPosition();
            if (position != null) {
                Message.print("MeasureFunction3D", log_key + " : We have a floating mark");
                possibleMeasurement = ViewerMeasurement.createWithCursorPosition(viewer, viewProjection, screen, position);
                return possibleMeasurement;
            } else if (!is3DMeasurement) {
                Message.printWarning("MeasureFunction3D", log_key + " : Unable to create a measurement, because no floating mark.");

                if (logInfos) {
                    showCreationWarning(viewer, measureTechnique);
                }

                return null;
            }
        }

        //No result
        Message.printWarning("MeasureFunction3D", log_key + " : Unable to create a measurement.");

        // logInfos gates only the dialog; the log warnings above are always printed.
        if (logInfos) {
            showCreationWarning(viewer, measureTechnique);
        }

        return null;
    }

    /**
     * The manager is marked active even when measurement is null, so a failed creation still
     * leaves measuring switched on.
     */
    public final void addMeasurement(ViewerMeasurement measurement) {
        measureManager.setMeasureActive(true);
        if (measurement == null) {
            Message.printWarning("MeasureFunction3D", "Unable to create a viewer measurement");
        } else {
            // Replace mode is switched off before the point is handed to the manager.
            measureManager.getMeasureState().setMeasureReplaceMode(false);
            measureManager.measuredPoint(measurement);
        }
    }

    public final void stopMeasure() {
        // Passing null stops measuring without a measurement, as in the popup's always-show mode.
        measureManager.stopMeasure(null);
    }

    @Override
    public final SpatialBox getDisplayBox(String destCRS, String cursorID) {
        return measureManager.getDisplayBox(destCRS);
    }

    @Override
    public final void setDisplayBox(SpatialBox spatialBox, String cursorID, boolean fromResizeFunction) {
        measureManager.setDisplayBox(spatialBox);

        if (fromResizeFunction) {
            String crs = spatialBox.getCRS();
            SpatialPoint position = spatialBox.getSpatialPoint();
            MeasureObject measureObject = new MeasureObject(crs, position);
            measureManager.setMeasureObject(measureObject);
            measureManager.setTransform(spatialBox);
            measureManager.createPointCloudSelection();
        }
    }

    @Override
    public final DisplayHotspotList getDisplayHandles(String destCRS) {
        return measureManager.getDisplayHandles(destCRS);
    }

    @Override
    public final boolean getShowBoxSizes() {
        return measureManager.getShowBoxSizes();
    }

    @Override
    public final void setShowBoxSizes(boolean showBoxSizes) {
        measureManager.setShowBoxSizes(showBoxSizes);
    }

    @Override
    public final boolean getKeep3DRatio() {
        return measureManager.getKeep3DRatio();
    }

    @Override
    public final void setKeep3DRatio(boolean keep3DRatio) {
        measureManager.setKeep3DRatio(keep3DRatio);
    }

    @Override
    public final void renderViewers() {
        // Only viewers that have a view position are repainted; the others are skipped.
        MapViewer[] mapViewers = viewerGroup.getViewers();
        for (MapViewer mapViewer : mapViewers) {
            if (mapViewer.hasViewPosition()) {
                //Repaint
                mapViewer.getViewComponent().render(false);
            }
        }
    }

    @Override
    public final String getObjectLength() {
        return measureManager.getObjectLength();
    }

    @Override
    public final String getObjectWidth() {
        return measureManager.getObjectWidth();
    }

    @Override
    public final String getObjectHeight() {
        return measureManager.getObjectHeight();
    }

    @Override
    public final Range dropToGround(String[] selectedFilePaths) {
        if (selectedFilePaths != null) {
            MapViewer mapViewer = measureManager.getGLViewer();
            if (mapViewer == null) {
                return null;
            }

            SpatialBox spatialBox = getDisplayBox(mapViewer.getViewCRS(), null);
            if (spatialBox == null) {
                return null;
            }

            ViewProjection viewProjection = mapViewer.getViewComponent().getDisplayViewProjection();
            if (viewProjection == null) {
                return null;
            }

            Range range = MeasureCenterZRange.getZRangeXYWithFiles(selectedFilePaths, viewProjection, spatialBox.getBoxCenterPoint(), 0.5);
            if (range == null) {
                return null;
            }

            OPoint3D origin = spatialBox.getOrigin().copy(true);
            double height = spatialBox.getSizeZ();
            // The new origin Z is the range minimum plus the box's sizeZ; for example, a minimum
            // of 100 and a sizeZ of 2 give 102.
            double newZ = range.getMin() + height;
            origin.setZ(newZ);
            spatialBox.setOrigin(origin);

            // The box was edited in the view CRS, so it is moved to the internal CRS before it is
            // stored.
            SpatialBox spatialBox2 = spatialBox.transformToCRS(MeasureManager.INTERN_CRS);
            setDisplayBox(spatialBox2, null, true);
            renderViewers();

            return range;
        }

        // The same lowering as above, with the range taken from the data sets in the view CRS
        // instead of from files.
        MapViewer viewer = measureManager.get3DRefViewer();
        if (viewer == null) {
            return null;
        }

        SpatialBox spatialBox = getDisplayBox(viewer.getViewCRS(), null);
        if (spatialBox == null) {
            return null;
        }

        ViewProjection viewProjection = viewer.getViewComponent().getDisplayViewProjection();
        if (viewProjection == null) {
            return null;
        }

        String viewCRS = viewProjection.getCRS();
        OPoint3D spatialPoint = spatialBox.getBoxCenterPoint();
        Range range = MeasureCenterZRange.getZRangeXY(measureManager.getDataSetList(), viewCRS, spatialPoint, 0.5);
        if (range == null) {
            return null;
        }

        OPoint3D origin = spatialBox.getOrigin().copy(true);
        double height = spatialBox.getSizeZ();
        double newZ = range.getMin() + height;
        origin.setZ(newZ);
        spatialBox.setOrigin(origin);
        SpatialBox spatialBox2 = spatialBox.transformToCRS(MeasureManager.INTERN_CRS);
        setDisplayBox(spatialBox2, null, true);
        renderViewers();

        return range;
    }

    @Override
    public final void resetSize() {
        // Only the 3D reference viewer is used below.
        MapViewer glViewer = measureManager.getGLViewer();
        MapViewer viewer3D = measureManager.get3DRefViewer();
        if (viewer3D == null) {
            return;
        }

        SpatialBox spatialBox = getDisplayBox(viewer3D.getViewCRS(), null);
        if (spatialBox == null) {
            return;
        }

        GraphicAttributes graphicAttributes = measureManager.getMeasureGraphicAttributes().getGraphicAttributes();
        if (graphicAttributes == null) {
            return;
        }

        // The model resource id selects the model whose size the manager's model manager reports
        // for this viewer.
        String HTML = graphicAttributes.getModelResourceId();
        OPoint3D size = measureManager.getMeasureModelManager().getSizeSpatialBox(viewer3D, HTML);
        if (size == null) {
            return;
        }

        // Sizes are applied as half extents: Z is doubled for getNewOrigin, which receives a full
        // height in setHeightSpatialBox, and is then stored unchanged as sizeZ. The origin is
        // computed before the sizes change.
        OPoint3D newOrigin = MeasureManager.getNewOrigin(spatialBox, size.getZ() * 2);
        spatialBox.setOrigin(newOrigin);
        spatialBox.setSizeX(size.getX());
        spatialBox.setSizeY(size.getY());
        spatialBox.setSizeZ(size.getZ());
        SpatialBox spatialBox2 = spatialBox.transformToCRS(MeasureManager.INTERN_CRS);

        setDisplayBox(spatialBox2, null, true);
        renderViewers();
    }
    
    @Override    
    public final void setLengthSpatialBox(double length) {
        MapViewer viewer = measureManager.get3DRefViewer();
        if (viewer == null) {
            return;
        }
        SpatialBox spatialBox = getDisplayBox(viewer.getViewCRS(), null);
        if (spatialBox == null) {
            return;
        }
        double halfLength = length * 0.5;
        // With the ratio kept, Y and Z scale by the new half length over the old one. For example,
        // sizeX 4 changed to 5 gives a ratio of 1.25, so sizeY 2 becomes 2.5 and sizeZ 3 becomes
        // 3.75, with the origin computed from the full height of 7.5. A current sizeX of 0 makes
        // the ratio infinite, or NaN for a zero length.
        if (getKeep3DRatio()) {
            double ratio = halfLength / spatialBox.getSizeX();
            double currentHalfWidth = spatialBox.getSizeY();
            spatialBox.setSizeY(currentHalfWidth * ratio);

            double currentHalfHeight = spatialBox.getSizeZ();
            double newHalfHeight = currentHalfHeight * ratio;

            // The origin is computed from the full new height while sizeZ still holds the old
            // value; sizeZ is updated only afterwards.
            OPoint3D newOrigin = MeasureManager.getNewOrigin(spatialBox, newHalfHeight * 2);
            spatialBox.setOrigin(newOrigin);

            spatialBox.setSizeZ(newHalfHeight);
        }
        spatialBox.setSizeX(halfLength);
        SpatialBox spatialBox2 = spatialBox.transformToCRS(MeasureManager.INTERN_CRS);
        setDisplayBox(spatialBox2, null, true);
        renderViewers();
    }

    @Override    
    public final void setWidthSpatialBox(double width) {
        MapViewer viewer = measureManager.get3DRefViewer();
        if (viewer == null) {
            return;
        }
        SpatialBox spatialBox = getDisplayBox(viewer.getViewCRS(), null);
        if (spatialBox == null) {
            return;
        }
        double halfWidth = width * 0.5;
        if (getKeep3DRatio()) {
            double ratio = halfWidth / spatialBox.getSizeY();
            double currentHalfLength = spatialBox.getSizeX();
            spatialBox.setSizeX(currentHalfLength * ratio);

            double currentHalfHeight = spatialBox.getSizeZ();
            double newHalfHeight = currentHalfHeight * ratio;

            OPoint3D newOrigin = MeasureManager.getNewOrigin(spatialBox, newHalfHeight * 2);
            spatialBox.setOrigin(newOrigin);
            
            spatialBox.setSizeZ(newHalfHeight);
        }
        spatialBox.setSizeY(halfWidth);
        SpatialBox spatialBox2 = spatialBox.transformToCRS(MeasureManager.INTERN_CRS);
        setDisplayBox(spatialBox2, null, true);
        renderViewers();
    }

    @Override
    public final void setHeightSpatialBox(double height) {
        MapViewer viewer = measureManager.get3DRefViewer();
        if (viewer == null) {
            return;
        }

        SpatialBox spatialBox = getDisplayBox(viewer.getViewCRS(), null);
        if (spatialBox == null) {
            return;
        }

        // Unlike the other two setters, the origin is moved first, from the full height, whether
        // or not the ratio is kept.
        OPoint3D newOrigin = MeasureManager.getNewOrigin(spatialBox, height);
        spatialBox.setOrigin(newOrigin);
        double halfHeight = height * 0.5;

        // With the ratio kept, X and Y scale by the new half height over the old sizeZ; for
        // example, sizeZ 2 changed to a height of 6 (half 3) gives a ratio of 1.5.
        if (getKeep3DRatio()) {
            double ratio = halfHeight / spatialBox.getSizeZ();
            double currentHalfWidth = spatialBox.getSizeX();
            spatialBox.setSizeX(currentHalfWidth * ratio);

            double currentHalfLength = spatialBox.getSizeY();
            spatialBox.setSizeY(currentHalfLength * ratio);
        }
        
        spatialBox.setSizeZ(halfHeight);        
        SpatialBox spatialBox2 = spatialBox.transformToCRS(MeasureManager.INTERN_CRS);
        setDisplayBox(spatialBox2, null, true);
        renderViewers();
    }

}
