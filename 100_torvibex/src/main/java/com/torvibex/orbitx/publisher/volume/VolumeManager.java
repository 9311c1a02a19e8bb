package com.torvibex.orbitx.publisher.volume;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_ViewportOverlay;
import com.torvibex.orbit.tool.spatial.area.Areas;
import com.torvibex.orbitx.publisher.publics.M3DView;
import com.torvibex.orbitx.publisher.publics.M3DWorkspace;
import com.torvibex.orbitx.publisher.publics.model.ResourceOption;
import com.torvibex.orbitx.publisher.util.RenderModeUtil;
import com.torvibex.orbitx.uif.viewer.MapViewer;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureListener;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureManager;
import com.torvibex.orbitx.uif.viewer.measure2.ViewerMeasurement;
import com.torvibex.orbitx.uif.viewer.measure2.model.MeasureObject;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.Times;

import java.util.ArrayList;
import java.util.List;

/**
 * The volume manager collects and stores the user selections for
 * the measurement and returns the result back to the tool panel
 * for showing the result.
 */
public final class VolumeManager implements MeasureListener
{
    private M3DWorkspace workspace;
    private MeasureManager measureManager;
    private VolumeListener listener;
    private ArrayList<ResourceOption> pointCloudOptions;
    private ArrayList<ResourceOption> demOptions;
    /**
     * Zero means nothing chosen. It matches the placeholder entry that createPointCloudOptions
     * adds with value 0.
     */
    private int pointCloudOption;
    private String fenceCRS;
    private SPath fence;
    private String referenceOption;
    /**
     * A value of zero or below counts as unset in the getters. Unparsable input is stored as -1.0.
     */
    private double groundHeight;
    /**
     * Offset added on top of groundHeight. It is dropped whenever a new ground height is set.
     */
    private double adjustGroundHeight;
    private int demOption;
    private boolean showFence;
    private boolean showReferencePlane;
    private boolean calculating;
    private boolean resultsReady;
    private double cut;
    private double fill;
    private double delta;
    private double sum;
    /**
     * Counts from 0 towards 100 while calculating. It returns to 0 when results are set or reset.
     */
    private double percent;


    /**
     * Public constructor for a volume manager.
     * @param workspace The workspace that owns this manager.
     * @param measureManager The measure manager used by all views.
     */
    public VolumeManager(final M3DWorkspace workspace, final MeasureManager measureManager)
    {
        this.workspace = workspace;
        this.measureManager = measureManager;
        this.pointCloudOptions = new ArrayList<>();
        this.demOptions = new ArrayList<>();
        this.calculating = false;
        this.pointCloudOption = 0;
        this.fenceCRS = null;
        this.fence = null;
        this.referenceOption = "plane";
        this.groundHeight = 0.0;
        this.adjustGroundHeight = 0.0;
        this.demOption = 0;
        this.showFence = false;
        this.showReferencePlane = false;
        // resetResults notifies, but no listener exists yet, so nothing is sent here.
        resetResults();
        // Registered last, so measure callbacks only reach a fully initialised manager.
        this.measureManager.addMeasureListener(this);
    }


    /**
     * Only views in 3D render mode are repainted, because only those get a VolumeOverlay.
     */
    private void renderViews() {
        M3DView view;
        MapViewer mapViewer;
        ArrayList<M3DView> views = workspace.getViews();
        for (int i = 0;i<views.size();i++) {
            view = views.get(i);
            mapViewer = view.getMapViewer();
            if (RenderModeUtil.isIn3DRenderMode(mapViewer)) {
                mapViewer.getViewComponent().render(false);
            }
        }
    }


    /**
     * Attaches one VolumeOverlay per 3D view. Without the scan for an existing instance, repeated
     * drawFence or doActionSetPlane calls would stack duplicate overlays.
     */
    private void addVolumeOverlays() {
        M3DView view;
        MapViewer mapViewer;
        ArrayList<M3DView> views = workspace.getViews();
        for (int i = 0;i<views.size();i++) {
            view = views.get(i);
            mapViewer = view.getMapViewer();
            if (!RenderModeUtil.isIn3DRenderMode(mapViewer)) {
                continue;
            }
            final I_ViewportOverlay[] staticViewOverlays = mapViewer.getViewComponent().getStaticViewOverlays();
            boolean found = false;
            for (int j=0;j<staticViewOverlays.length;j++)
            {
                I_ViewportOverlay staticViewOverlay = staticViewOverlays[j];
                if (staticViewOverlay instanceof VolumeOverlay) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                mapViewer.getViewComponent().addStaticViewOverlay(new VolumeOverlay(this));
            }
        }
    }


    /**
     * Create default options for the point cloud.
     */
    public void createPointCloudOptions() {
        // Cleared first so that calling again rebuilds the list instead of appending to it.
        pointCloudOptions.clear();
        final List<ResourceOption> options_clipping = workspace.getResourceOptions("point_cloud");
        // The placeholder is added first with value 0, so the first entry and option 0 both mean
        // nothing chosen.
        pointCloudOptions.add(new ResourceOption(0, "Choose option", null));
        for (int i=0;i<options_clipping.size();i++) {
            pointCloudOptions.add(options_clipping.get(i));
        }
    }


    /**
     * Return an array of all pointcloud options.
     * @return An array of all pointcloud options.
     */
    public ResourceOption[] getPointCloudOptions() {
        // A fresh array is returned each call, so callers can't change the stored list through it.
        return pointCloudOptions.toArray(new ResourceOption[0]);
    }


    /**
     * Return the selected option for pointcloud to use or 0 if none
     * has been selected.
     * @return The selected option or 0 if none has been selected.
     */
    public int getPointCloudOption() {
        return pointCloudOption;
    }


    /**
     * Set the option for the pointcloud to use.
     * @param option The option to use.
     */
    public void setPointCloudOption(final int option) {
        pointCloudOption = option;
        notifyListener();
    }


    /**
     * Return true if a pointcloud option has been selected.
     * @return True if a pointcloud option has been selected.
     */
    public boolean hasPointCloudOption() {
        return (pointCloudOption!=0);
    }


    /**
     * Start to draw the fence for volume calculation.
     */
    public void drawFence() {
        // Measure mode 11 draws the fence object...
        measureManager.start(11);
        // Makes sure each 3D view can draw the fence once measuredObject stores it.
        addVolumeOverlays();
    }


    /**
     * Return the path for the fence for volume calculation.
     * @return The path for the fence.
     */
    public SPath getFence() {
        return fence;
    }


    /**
     * Return the CRS for the fence for volume calculation or null
     * if no fence has been defined.
     * @return The CRS for the fence or null.
     */
    public String getFenceCRS() {
        return fenceCRS;
    }


    /**
     * Set the fence and CRS.
     * @param crs The CRS of the fence.
     * @param fence The fence to set.
     */
    public void setFence(final String crs, final SPath fence) {
        // Nothing is checked here. A null fence clears it, so hasFence becomes false and the label
        // becomes empty.
        this.fenceCRS = crs;
        this.fence = fence;
        // Views are repainted so the overlay picks up the new fence, then the listener is told.
        renderViews();
        notifyListener();
    }


    /**
     * Return true if a fence has been defined.
     * @return True if a fence has been defined.
     */
    public boolean hasFence() {
        return (fence!=null);
    }


    /**
     * Return a label representing the fence area or "" if no fence has
     * been defined.
     * @return A label representing the fence or "".
     */
    public String getFenceLabel() {
        if (fence==null) {
            return "";
        }
        // The area is formatted with two decimals and followed by " m2".
        final double area = Areas.calculatePathSurfaceArea(fence);
        final String label = Numbers.doubleToString(area, 2);
        return label+" m2";
    }


    /**
     * Get the reference option set by the user.
     * @return The reference option set by the user.
     */
    public String getReferenceOption() {
        return referenceOption;
    }


    /**
     * Set the reference option.
     * @param option The reference option to set.
     */
    public void setReferenceOption(final String option) {
        referenceOption = option;
        notifyListener();
    }


    /**
     * Start to draw the reference position.
     */
    public void doActionSetPlane() {
        // Start to measure a position (mode 1)...
        measureManager.start(1);
        addVolumeOverlays();
    }


    /**
     * Returns the value for the height to accommodate the plane.
     * @return The value set by the user.
     */
    public String getGroundHeight() {
        // Zero or negative, including the -1.0 stored for unparsable text, means unset, and the
        // adjustment is ignored too.
        if (groundHeight<=0.0) {
            return "";
        }
        // The adjustment is added here, e.g. height 12.5 with adjust -0.5 returns "12.0".
        final double value = groundHeight+adjustGroundHeight;
        return value+"";
    }

    /**
     * Returns the label for the height to accommodate the plane.
     * @return The label for the height value set by the user.
     */
    public String getGroundHeightLabel() {
        if (groundHeight<=0.0) {
            return "";
        }
        final double value = groundHeight+adjustGroundHeight;
        return Numbers.doubleToString(value, 2);
    }

    /**
     * Set the value of the height to accommodate the plane.
     * @param height The height to set.
     */
    public void setGroundHeight(final String height) {
        // Unparsable text becomes -1.0, which the getters treat as unset. The old adjustment is
        // cleared because it was relative to the previous height.
        groundHeight = Numbers.getDouble(height, -1.0);
        adjustGroundHeight = 0.0;
        notifyListener();
    }


    /**
     * Return the adjust number for the ground height. The number
     * may be negative or positive.
     * @return The adjusted ground height.
     */
    public double getAdjustGroundHeight() {
        return adjustGroundHeight;
    }


    /**
     * Set the adjust number for the ground height. The number may
     * be negative or positive.
     * @param height The adjust number to set.
     */
    public void setAdjustGroundHeight(final double height) {
        // Kept as a separate offset rather than folded into groundHeight, so setGroundHeight can
        // discard it.
        adjustGroundHeight = height;
        notifyListener();
    }


    /**
     * Starts the recalculation based on the new adjusted ground height.
     */
    public void goAdjustGroundHeight() {
        // Changes no state. It only signals listeners to react to the current adjustment.
        notifyListener();
    }


    /**
     * Create default options for the DEM.
     */
    public void createDEMOptions() {
        // Same pattern as createPointCloudOptions: a placeholder with value 0, followed by the
        // workspace options.
        demOptions.clear();
        final List<ResourceOption> options_clipping = workspace.getResourceOptions("dem");
        demOptions.add(new ResourceOption(0, "Choose option", null));
        for (int i=0;i<options_clipping.size();i++) {
            demOptions.add(options_clipping.get(i));
        }
    }


    /**
     * Return an array of all DEM options.
     * @return An array of all DEM options.
     */
    public ResourceOption[] getDEMOptions() {
        return demOptions.toArray(new ResourceOption[0]);
    }


    /**
     * Return the selected option for DEM to use or 0 if none
     * has been selected.
     * @return The selected option or 0 if none has been selected.
     */
    public int getDEMOption() {
        return demOption;
    }


    /**
     * Set the option for the DEM to use.
     * @param option The option to use.
     */
    public void setDEMOption(final int option) {
        demOption = option;
        notifyListener();
    }


    /**
     * Return true if a DEM option has been selected.
     * @return True if a DEM option has been selected.
     */
    public boolean hasDEMOption() {
        // Relies on 0 being reserved for the placeholder entry.
        return (demOption!=0);
    }


    /**
     * Start calculating the volumes. Currently creates test results.
     */
    public void startCalculatingVolumes() {
        // Runs on the calling thread: 100 waits of 0.1 each, raising percent by one per step. That
        // is about ten seconds, and percent reaches 100 before volumesCalculated sets it back to
        // 0.
        calculating = true;
        resetResults();
        for (int i=0;i<100;i++) {
            Times.requestDelay(0.1).waitFor();
            percent++;
            notifyListener();
        }
        volumesCalculated();
    }


    /**
     * Notify the manager that the volume calculation has been
     * performed and that there are results for the view to use.
     */
    public void volumesCalculated() {
        // calculating and resultsReady are updated before the notification, so listeners see the
        // finished state.
        calculating = false;
        resultsReady = true;
        cut = 100.0;
        fill = 200.0;
        delta = 300.0;
        sum = 400.0;
        percent = 0;
        notifyListener();
    }


    /**
     * Reset the result fields forcing the calculations to be
     * performed again.
     */
    public void resetResults() {
        // Also notifies the listener, so a reset is shown straight away.
        resultsReady = false;
        cut = 0.0;
        fill = 0.0;
        delta = 0.0;
        sum = 0.0;
        percent = 0;
        notifyListener();
    }


    /**
     * Return true if the volume calculation is in progress.
     * @return True if the volume calculation is in progress.
     */
    public boolean isCalculating() {
        return calculating;
    }


    /**
     * Returns the cut result as a double or 0.0 if results not ready
     * has been performed.
     * @return The cut result as a double or 0.
     */
    public double getCut() {
        return cut;
    }

    /**
     * Returns the cut label as set by the result calculations or ""
     * if results not ready has been performed.
     * @return The cut as "" or the result in double.
     */
    public String getCutLabel() {
        // Empty until results are ready, so a real zero result can still be shown as "0.0".
        if (resultsReady) {
            return cut + "";
        }
        return "";
    }


    /**
     * Returns the fill result as a double or 0.0 if results not ready
     * has been performed.
     * @return The fill result as a double or 0.
     */
    public double getFill() {
        return fill;
    }

    /**
     * Returns the fill as set by the result calculations or ""
     * if results not ready has been performed.
     * @return The fill as "" or the result in double.
     */
    public String getFillLabel() {
        if (resultsReady) {
            return fill + "";
        }
        return "";
    }

    /**
     * Returns the delta volume or 0.0 if results not ready
     * has been performed.
     * @return The delta volume or 0.
     */
    public double getDelta() {
        return delta;
    }

    /**
     * Returns the delta volume label as set by the result calculations or ""
     * if results not ready has been performed.
     * @return The delta volume label as "" or the result in double.
     */
    public String getDeltaLabel() {
        if (resultsReady) {
            return delta + "";
        }
        return "";
    }


    /**
     * Returns the sum volume result as a double or 0.0 if results not ready
     * has been performed.
     * @return The sum result as a double or 0.
     */
    public double getSum() {
        return sum;
    }

    /**
     * Returns the sum as set by the result calculations or ""
     * if results not ready has been performed.
     * @return The sum as "" or the result in double.
     */
    public String getSumLabel() {
        if (resultsReady) {
            return sum + "";
        }
        return "";
    }


    /**
     * Return the percent of the calculations completed.
     * @return The percent of the calculations completed.
     */
    public double getPercent() {
        return percent;
    }


    /**
     * Set if the fence should be shown and notify listeners.
     * @param state The state to set telling if the fence should be shown.
     */
    public void setShowFence(final boolean state) {
        // Repainted so the overlay shows or hides the fence at once.
        showFence = state;
        renderViews();
        notifyListener();
    }

    /**
     * Return true if the fence should be shown.
     * @return True if the fence should be shown.
     */
    public boolean getShowFence() {
        return showFence;
    }


    /**
     * Set if the reference plane should be shown and notify listeners.
     * @param state The state to set telling if the references plane should be shown.
     */
    public void setShowReferencePlane(final boolean state) {
        // Views are repainted to reflect the new flag.
        showReferencePlane = state;
        renderViews();
        notifyListener();
    }

    /**
     * Return true if the referencePlane should be shown.
     * @return True if the referencePlane should be shown.
     */
    public boolean getShowReferencePlane() {
        return showReferencePlane;
    }


    /**
     * Add a listener triggered when data changes.
     * @param listener The listener to add.
     */
    public void addVolumeListener(final VolumeListener listener)
    {
        // Only one listener is kept. Adding another replaces the previous one.
        this.listener = listener;
    }


    /**
     * Remove the listener
     */
    public void removeVolumeListener()
    {
        // Clears whichever listener is set, so no argument is needed.
        this.listener = null;
    }


    /**
     * Notify the listener that data has changed.
     */
    private void notifyListener()
    {
        if (listener!=null)
        {
            listener.changedVolume();
        }
    }


    @Override
    public void measuredObject(final MeasureManager manager) {
        // Without a listener, the measured fence is not stored at all.
        if (listener==null) {
            // No listener...
            return;
        }
        // Mode 11 is the fence drawing started by drawFence. Results from other modes are ignored
        // here.
        if (manager.getMode()!=11) {
            // The mode isn't correct...
            return;
        }
        MeasureObject measureObject = manager.getMeasureObject();
        // Any missing link from object to path leaves the current fence unchanged.
        if (measureObject==null) {
            // No object...
            return;
        }
        SpatialObject object = measureObject.getSpatialObject();
        if (object==null) {
            // No spatial object...
            return;
        }
        SPath path = object.getPath();
        if (path==null) {
            // No path...
            return;
        }
        fenceCRS = measureObject.getCRS();
        fence = path.copy(true);
        // Stopping ends fence drawing after the first accepted shape.
        measureManager.stop();
        renderViews();
        notifyListener();
    }


    /**
     * The remaining callbacks need no handling for volumes.
     */
    @Override
    public void startedMeasure(MeasureManager manager) {

    }

    @Override
    public void stoppedMeasure(MeasureManager manager) {

    }

    @Override
    public void measuredPoint(MeasureManager manager, ViewerMeasurement point) {

    }

    @Override
    public void measuredPositions(MeasureManager manager) {
        if (listener==null) {
            // No listener...
            return;
        }
        // Mode 1 is the position measurement started by doActionSetPlane.
        if (manager.getMode()!=1) {
            // The mode isn't correct...
            return;
        }
        MeasureObject measureObject = manager.getMeasurePosition();
        if (measureObject==null) {
            // No object...
            return;
        }
        Coordinate coordinate = measureObject.getCoordinate(true);
        // Rounded through a two-decimal string, so the stored height matches what the label shows.
        // If that text does not parse, -1.0 is stored and the height counts as unset.
        String zString = Numbers.doubleToString(coordinate.getZ(), 2);
        groundHeight = Numbers.getDouble(zString, -1.0);
        adjustGroundHeight = 0.0;
        // Stopping ends position picking after the first accepted point.
        measureManager.stop();
        renderViews();
        notifyListener();
    }

    @Override
    public void deactivatingMeasureFunction(MeasureManager manager) {

    }

    @Override
    public void replaceMeasure(MeasureManager manager) {

    }

    @Override
    public boolean canSendSelectionFileToPointCloudSelectionSidebar(MeasureManager manager) {
        return true;
    }
}
