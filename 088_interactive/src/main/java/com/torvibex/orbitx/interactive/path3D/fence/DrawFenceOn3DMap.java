/*
 * Runs fence drawing on the 3D map by borrowing the desktop's measure manager instead of handling
 * mouse input itself. start() registers this object as a measure listener and as a 3D
 * function-manager listener, starts a measurement with the construction style, and shows the
 * existing fence. stop() undoes all of that and, when a measure object was captured, converts it
 * to the reference CRS and stores it as the new fence. stop() is called when a finished
 * measurement arrives, when the measure manager reports stopping, or when another 3D function is
 * activated. The drawing flag makes start() and stop() return early when called twice.
 */
package com.torvibex.orbitx.interactive.path3D.fence;

import com.torvibex.orbit.core.object.spatial.SpatialArea;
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

public class DrawFenceOn3DMap implements MeasureListener, ViewportFunctionManager.FunctionListener {

    /**
     * Supplies the viewer, the measure function and manager, and the fence component and
     * controller.
     */
    private ControlManager controlManager;
    /**
     * 3D-Map viewer.
     */
    private Viewer map3DViewer;
    /**
     * 3D-Map measure function.
     */
    private MeasureFunction3D measureFunction;
    /**
     * 3D-Map measure manager.
     */
    private MeasureManager measureManager;
    /**
     * If we are drawing.
     */
    private boolean drawing;
    /**
     * Current measure object.
     */
    private MeasureObject measureObject;

    /**
     * Constructor.
     *
     */
    public DrawFenceOn3DMap(ControlManager controlManagerArg) {
        // The viewer is looked up once. If it is null, start() always returns with a warning and
        // stop() does nothing.
        this.controlManager = controlManagerArg;
        this.map3DViewer = this.controlManager.getMap3DViewer();
    }

    /**
     * Start "Draw on 3D-Map".
     */
    public void start() {
        Message.print(DrawFenceOn3DMap.class.getSimpleName(), "Activate Function");
        // A second start() while drawing is ignored, so listeners are never registered twice.
        if (this.drawing) {
            return;
        }
        if (this.map3DViewer == null) {
            Message.printWarning(DrawFenceOn3DMap.class.getSimpleName(), "3D-Map viewer not found");
            return;
        }
        // The measure function and manager are fetched only here. stop() dereferences them only
        // when drawing is true, which is set just after this point.
        this.measureFunction = this.controlManager.getMeasureFunction3D();
        this.measureManager = this.controlManager.getDesktop().getMeasureManager();
        Message.print(DrawFenceOn3DMap.class.getSimpleName(), "We can start 'Draw on 3D-Map'");
        this.drawing = true;
        this.measureManager.addMeasureListener(this);
        this.controlManager.getViewportFunctionManager3D().addListener(this);
        this.measureFunction.setTextStopMeasureItem(Settings.getLanguage("interactive.path3d.fence.draw_3d_map.item.stop", "Stop Fence"));
        // The captured object is later cast to SpatialArea in stop(), so the measurement started
        // here must yield an area.
        this.measureManager.start(11);
        this.measureManager.getMeasureOverlay().setExternColor(ControlManager.getConstructionColor());
        this.measureManager.getMeasureOverlay().setExternFillColor(ControlManager.getConstructionFillColor());
        this.measureManager.getMeasureOverlay().setExternStroke(ControlManager.getConstructionStroke());
        this.measureManager.getMeasureOverlay().setExternOutlineStroke(ControlManager.getConstructionOutlineStroke());
        this.measureManager.getMeasureOverlay().setExternComposite(ControlManager.getConstructionComposite());
        this.measureManager.getMeasureOverlay().setExternFillComposite(ControlManager.getConstructionFillComposite());
        this.measureManager.getMeasureOverlay().setExternImageOverlay(ControlManager.getConstructionImage());
        // Shows the current fence as measurements in the viewer while drawing.
        FenceController.showMeasurementsInViewer(this.measureManager, this.controlManager.getFenceController().getFenceDataSet());
        // Notifies the measure manager that it is outside of a tool bar context.
        this.measureManager.setOneMeasureFunctionActivated(true);
        this.measureManager.setOutsideMeasureContext(true);

    }

    /**
     * Stop "Draw on 3D-Map".
     */
    public void stop() {
        Message.print(DrawFenceOn3DMap.class.getSimpleName(), "Deactivate Function");
        if (!this.drawing) {
            return;
        }
        if (this.map3DViewer == null) {
            return;
        }
        // Listeners are removed before measureManager.stop(), so its stop notifications do not
        // call back into this object. The flag is cleared first, so any nested stop() returns at
        // once.
        this.drawing = false;
        this.measureManager.removeMeasureListener(this);
        this.controlManager.getViewportFunctionManager3D().removeListener(this);
        this.measureFunction.setTextStopMeasureItem(null);
        this.measureManager.stop();
        this.measureManager.getMeasureOverlay().resetGraphicAttributes();
        this.measureManager.setOneMeasureFunctionActivated(false);
        this.measureManager.setOutsideMeasureContext(false);
        // With no captured measurement, the existing fence is kept and listeners are not told.
        if (this.measureObject != null) {
            String referenceCRS = this.controlManager.getFenceComponent().getReferenceCRS();
            MeasureObject measureObjectWithReferenceCRS = this.measureObject.transformTo(referenceCRS);
            // Throws ClassCastException if the measured object is not a SpatialArea.
            SpatialArea sa = (SpatialArea) measureObjectWithReferenceCRS.getObject();
            this.controlManager.getFenceController().setFenceWithSpatialObject(sa, referenceCRS);
            this.controlManager.getFenceComponent().informFenceListener(true);
        }
        // Cleared so the next session cannot commit a stale measurement.
        this.measureObject = null;
        this.controlManager.getFenceComponent().clearAllToggleButtons(
                false,
                true,
                false,
                false
        );
        this.controlManager.getFenceComponent().setToggleButtonDrawOn3DMap();
    }

    /**
     * Tells if we are in drawing mode.
     *
     * @return True if the drawing mode is on.
     */
    public boolean isDrawing() {
        return this.drawing;
    }

    /**
     * Takes the current measure object and stops drawing once the measure is no longer active.
     *
     * @param argMeasureManager Measure manager.
     */
    public void measuredObject(MeasureManager argMeasureManager) {
        // Overwritten on every callback, even with null. Drawing stops, and the fence is
        // committed, only when a measure object exists and the manager reports measuring as no
        // longer active.
        this.measureObject = argMeasureManager.getMeasureObject();
        if (this.measureObject != null) {
            if (!argMeasureManager.getMeasureActive()) {
                this.stop();
            }
        }
    }

    /**
     * @param argMeasureManager Measure manager.
     * @param argPoint Measured point.
     */
    public void measuredPoint(MeasureManager argMeasureManager, ViewerMeasurement argPoint) {
    }

    /**
     * @param argMeasureManager Measure manager.
     */
    public void measuredPositions(MeasureManager argMeasureManager) {
    }

    /**
     * Measuring is started.
     *
     * @param argMeasureManager Measure manager.
     */
    public void startedMeasure(MeasureManager argMeasureManager) {
    }

    /**
     * Ending measuring.
     *
     * @param argMeasureManager Measure manager.
     */
    public void stoppedMeasure(MeasureManager argMeasureManager) {
        // An external stop of the measurement commits whatever was last captured. It does nothing
        // if drawing has already ended.
        this.stop();
    }

    /**
     * @param argMeasureManager Measure manager.
     */
    public void deactivatingMeasureFunction(MeasureManager argMeasureManager) {
    }

    /**
     * @param argMeasureManager Measure manager.
     */
    public void replaceMeasure(MeasureManager argMeasureManager) {
    }

    /**
     * @param argMeasureManager Measure manager.
     * @return Always true.
     */
    public boolean canSendSelectionFileToPointCloudSelectionSidebar(MeasureManager argMeasureManager) {
        return true;
    }

    /**
     * A function was activated; stops drawing unless the 3D measure function is the active one.
     *
     * @param argFunctionManager Function manager.
     */
    public void activatedFunction(ViewportFunctionManager argFunctionManager) throws Exception {
        // Another 3D function becoming active ends the fence drawing. The 3D measure function
        // itself does not, because it is the one doing the drawing.
        if (argFunctionManager.isActiveFunction(this.controlManager.getViewportFunctionManager3D().findFunction(MeasureFunction3D.class))) {
            return;
        }
        if (!this.isDrawing()) {
            return;
        }
        this.stop();
    }

    /**
     * @param argFunctionManager Function manager.
     */
    public void deactivatingFunction(ViewportFunctionManager argFunctionManager) throws Exception {
    }

    /**
     * @param argFunctionManager Function manager.
     */
    public void triggeringFunction(ViewportFunctionManager argFunctionManager) throws Exception {
    }

}
