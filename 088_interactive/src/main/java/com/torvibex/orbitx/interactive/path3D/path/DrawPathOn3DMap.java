/*
 * Runs path drawing in the 3D map by borrowing the shared measurement tool. start styles that tool
 * for path construction, loads the current path into it and listens for its events; stop undoes
 * all of this and stores the last measured object as the new path. The drawing flag guards both
 * methods, so a repeated start or stop changes nothing. measuredObject with an inactive
 * measurement, and activation of any 3D function other than the measure function, both call stop.
 */
package com.torvibex.orbitx.interactive.path3D.path;

import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbitx.interactive.path3D.ControlManager;
import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureFunction3D;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureListener;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureManager;
import com.torvibex.orbitx.uif.viewer.measure2.ViewerMeasurement;
import com.torvibex.orbitx.uif.viewer.measure2.model.MeasureObject;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;

/**
 * Draw the path on the 3D-Map.
 */
public class DrawPathOn3DMap implements MeasureListener, ViewportFunctionManager.FunctionListener {

    private ControlManager controlManager;

    private Viewer map3DViewer;
    private MeasureFunction3D measureFunction;
    private MeasureManager measureManager;
    /**
     * True between start and stop; both methods check it before doing any work.
     */
    private boolean drawing;
    /**
     * Last object reported by measuredObject and read by stop to build the path; it stays null if
     * nothing was reported.
     */
    private MeasureObject measureObject;

    /**
     * Init the path construction.
     */
    public DrawPathOn3DMap(ControlManager controlManager) {
        this.controlManager = controlManager;
        // The viewer is read once; if it is null, start and stop both return without doing
        // anything.
        this.map3DViewer = this.controlManager.getMap3DViewer();
    }

    /**
     * Start the path drawing on 3D map.
     */
    public void start() {
        Message.print("DrawPathOn3DMap", "Activate Function");
        // The log line prints before this guard, so a repeated start logs a message but changes
        // nothing.
        if (this.drawing) return;
        if (this.map3DViewer == null) {
            Message.printWarning("DrawPathOn3DMap", "3D-Map viewer not found");
            return;
        }

        // Get items
        this.measureFunction = this.controlManager.getMeasureFunction3D();
        this.measureManager = this.controlManager.getDesktop().getMeasureManager();

        // Set drawing
        Message.print("DrawPathOn3DMap", "We can start 'Draw on 3D-Map'");

        // Init parameters
        this.drawing = true;
        this.measureManager.addMeasureListener(this);
        this.controlManager.getViewportFunctionManager3D().addListener(this);

        // Edit the path visualization
        this.measureFunction.setTextStopMeasureItem(Settings.getLanguage("interactive.path3d.path.draw_3d_map.item.stop", "Stop Path"));

        // Set the path visualization for the 3DMap
        this.measureManager.start(10);
        // The overlay style is set after the manager starts and undone by resetGraphicAttributes
        // in stop, so other measurements keep their normal look.
        this.measureManager.getMeasureOverlay().setExternColor(ControlManager.getConstructionColor());
        this.measureManager.getMeasureOverlay().setExternFillColor(ControlManager.getConstructionFillColor());
        this.measureManager.getMeasureOverlay().setExternStroke(ControlManager.getConstructionStroke());
        this.measureManager.getMeasureOverlay().setExternOutlineStroke(ControlManager.getConstructionOutlineStroke());
        this.measureManager.getMeasureOverlay().setExternComposite(ControlManager.getConstructionComposite());
        this.measureManager.getMeasureOverlay().setExternFillComposite(ControlManager.getConstructionFillComposite());
        this.measureManager.getMeasureOverlay().setExternImageOverlay(ControlManager.getConstructionImage());

        // Set the path on 3DMap
        PathController.showMeasurementsInViewer(this.measureManager, this.controlManager.getPathController().getPathDataSet());

        this.measureManager.setOneMeasureFunctionActivated(true);
        this.measureManager.setOutsideMeasureContext(true);

    }

    /**
     * Stop the path drawing.
     */
    public void stop() {
        Message.print("DrawPathOn3DMap", "Deactivate Function");
        if (!this.drawing) return;
        if (this.map3DViewer == null) return;
        // Cleared before the teardown, so any call that re-enters stop during it returns at the
        // guard.
        this.drawing = false;

        // The listeners are removed before measureManager.stop, so that stop is not reported back
        // to this object's callbacks.
        this.measureManager.removeMeasureListener(this);
        this.controlManager.getViewportFunctionManager3D().removeListener(this);

        this.measureFunction.setTextStopMeasureItem(null);

        this.measureManager.stop();
        this.measureManager.getMeasureOverlay().resetGraphicAttributes();
        this.measureManager.setOneMeasureFunctionActivated(false);
        this.measureManager.setOutsideMeasureContext(false);

        // If measureObject, update
        if (this.measureObject != null) {
            String referenceCRS = this.controlManager.getPathComponent().getReferenceCRS();
            // The measured object is converted to the path's reference CRS; the cast requires the
            // measurement to be a line.
            SpatialLine spatialObject = (SpatialLine) this.measureObject.transformTo(referenceCRS).getObject();
            this.controlManager.getPathController().setPathWithSpatialObject(false, spatialObject, referenceCRS);
            this.controlManager.getPathComponent().informPathListener(true);
        }

        // Dropped after saving so a later start cannot reuse an old measurement.
        this.measureObject = null;
        // This reset differs from the 2D drawer's only in that the second flag is true instead of
        // the first.
        this.controlManager.getPathComponent().clearAllToggleButtons(false, true, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false);
        this.controlManager.getPathComponent().setToggleButtonDrawOn3DMap();

    }

    /**
     * Return true if is drawing path on the 3DMap.
     *
     * @return boolean.
     */
    public boolean isDrawing() {
        return this.drawing;
    }

    // MeasureListener implementation
    public void measuredObject(MeasureManager measure) {
        // Stored on every report, even mid-measurement, so stop always has the latest shape;
        // drawing ends once the manager reports the measurement as inactive.
        this.measureObject = measure.getMeasureObject();
        if ((this.measureObject != null && !measure.getMeasureActive())) {
            this.stop();
        }
    }

    public void measuredPoint(MeasureManager measure, ViewerMeasurement viewerMeasurement) {

    }

    public void measuredPositions(MeasureManager measure) {

    }

    public void startedMeasure(MeasureManager measure) {

    }

    public void stoppedMeasure(MeasureManager measure) {
        // Delegates to the path component instead of calling stop directly; the drawing guard in
        // stop makes a repeated stop harmless.
        this.controlManager.getPathComponent().stopDrawOn3DMap();
    }

    public void deactivatingMeasureFunction(MeasureManager measure) {

    }

    public void replaceMeasure(MeasureManager measure) {

    }

    public boolean canSendSelectionFileToPointCloudSelectionSidebar(MeasureManager measure) {
        return true;
    }

    // The function listener
    public void activatedFunction(ViewportFunctionManager manager) throws Exception {
        // Activating the measure function itself belongs to drawing and is ignored; activating any
        // other 3D function ends an ongoing drawing.
        if (manager.isActiveFunction(this.controlManager.getViewportFunctionManager3D().findFunction(MeasureFunction3D.class)))
            return;
        if (!this.isDrawing()) return;
        this.stop();
    }

    public void deactivatingFunction(ViewportFunctionManager manager) throws Exception {

    }

    public void triggeringFunction(ViewportFunctionManager manager) throws Exception {

    }
}
