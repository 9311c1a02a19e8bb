package com.torvibex.app.ext.feature_detection.detection;

import com.torvibex.orbit.core.coordinate.system.projection.LocalGeoGraphicPlane;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.orbitx.pointcloud.format.opc.file3.OPCReader;
import com.torvibex.orbitx.pointcloud.model.PointCloudReaderMR;
import com.torvibex.orbitx.pointcloud.model.PointCloudSelectionParameters;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;

/**
 * Base for detectors: holds an optional progress monitor, the open point cloud and two CRS
 * strings. Every monitor helper does nothing when no monitor is set.
 */
public class StandardDetector {

	public static String MODULE                 = "ObjectDetector";        // For messages

	private ProgressMonitor monitor;
	private double              progress  = 0.;

	// Data set data members
	public PointCloudReaderMR pointCloud;
	public String             POINTCLOUD_CRS;
	public String             DETECTOR_CRS;

	/// Progress monitor methods
	public void setProgressMonitor(ProgressMonitor monitor)          {
		this.monitor = monitor;
	}

	public ProgressMonitor getProgressMonitor() { return monitor; }

	/// Check to see if the detection has been canceled
	public boolean monitorCancel() {
		if (monitor != null && monitor.shouldCancel())	{
			Message.print(MODULE, "Detection cancelled by user request.");
			return true;
		}
		return false;
	}
	/// Check to see if the detection has been stopped
	public boolean monitorStop() {
		if (monitor != null && monitor.shouldStop())	{
			Message.print(MODULE, "Detection stopped by user request.");
			return true;
		}
		return false;
	}
	/// Check to see if the detection has been stopped or canceled
	public boolean monitorStopOrCancel() {
		// Stop is checked first, so when both stop and cancel are requested only the stop message
		// is printed.
		if (monitorStop() || monitorCancel()) return true;
		return false;
	}
	/// Set up new monitor bar with specified name
	public void startNewTaskMonitor(String task_name)	{
		// The message is printed even when there is no monitor.
		Message.print("StandardDetector", "Start new task monitor: " + task_name);
		if (monitor == null) return;
		monitor.newTask(task_name, 0.0, 1.0);
		// The bar runs from 0 to 1 and the running progress restarts at zero, so updateMonitorBy
		// counts from the start of this task.
		progress = 0.;
	}
	/// Set up new monitor bar for indeterminate progress
	public void startNewIndeterminateTaskMonitor(String task_name)	{
		if (monitor == null) return;
		monitor.newIndeterminateTask(task_name);
		progress = 0.;
	}
	/// Update the progress by a specified amount
	public void updateMonitorBy(double value)	{
		if (monitor == null) return;
		// Increments accumulate. For example, four calls with 0.25 after startNewTaskMonitor move
		// the bar to 1.0.
		progress += value;
		monitor.position(progress);
	}
	/// Update the progress to a specified value
	public void updateMonitorTo(double value) {
		if (monitor == null) return;
		progress = value;
		monitor.position(progress);
	}
	/// Update the progress to a specified value with a message
	public void updateMonitorTo(double value, String message) {
		if (monitor == null) return;
		progress = value;
		// A null message falls back to a plain position update.
		if (message == null) monitor.position(progress);
		else monitor.positionWithMessage(progress, message);
	}
	/// Finish the task and clear the message
	public void finishTaskMonitor() {
		if (monitor == null) return;
		// Unlike finishTaskMonitorFinal, this passes an empty message to clear the text.
		monitor.finishTaskWithMessage("");
	}
	/// Finish the task
	public void finishTaskMonitorFinal() {
		if (monitor == null) return;
		monitor.finishTask();
	}



	// ========= STATIC MONITOR BAR ===========

	/// Check to see if the detection has been canceled
	public static boolean monitorCancel(String module, ProgressMonitor monitor) {
		if (monitor != null && monitor.shouldCancel())	{
			Message.print(module, "Detection cancelled by user request.");
			return true;
		}
		return false;
	}
	/// Check to see if the detection has been stopped
	public static boolean monitorStop(String module, ProgressMonitor monitor) {
		if (monitor != null && monitor.shouldStop())	{
			Message.print(module, "Detection stopped by user request.");
			return true;
		}
		return false;
	}
	/// Check to see if the detection has been stopped or canceled
	public static boolean monitorStopOrCancel(String module, ProgressMonitor monitor) {
		if (monitorStop(module, monitor) || monitorCancel(module, monitor)) return true;
		return false;
	}
	/// Set up new monitor bar with specified name
	public static void monitorNewTask(ProgressMonitor monitor, String task_name) {
		// Uses the default range of 0 to 1.
		monitorNewTask(monitor, task_name, 0., 1.0);
	}
	/// Set up new monitor bar with specified name
	public static void monitorNewTask(ProgressMonitor monitor, String task_name, double min, double max) {
		if (monitor == null) return;
		monitor.newTask(task_name, min, max);
	}
	/// Update the progress to a specified value
	public static void monitorUpdate(ProgressMonitor monitor, double value) {
		if (monitor == null) return;
		monitor.position(value);
	}
	/// Finish the task
	public static void monitorFinishTask(ProgressMonitor monitor) {
		if (monitor == null) return;
		monitor.finishTask();
	}

	// ===============  POINTCLOUD & CRS HANDLING =================

	// Get the point cloud and LCRS associated with a dataset
	public void setPointCloudAndLocalCRS(String dataset_path) throws Exception {
		pointCloud     = OPCReader.openFile(dataset_path, false);
		POINTCLOUD_CRS = DataSetCRS.getResourceCRS(dataset_path);
		// The order matters: the local CRS needs both the point cloud CRS and the 3D centre of the
		// point bounds. Each call replaces all three fields.
		DETECTOR_CRS   = LocalGeoGraphicPlane.getLocalCRS(POINTCLOUD_CRS, pointCloud.getPointBounds().getCenter3D());
	}
	// Close the point cloud, ignoring errors
	public void closePointCloud() {
		try {pointCloud.close();} catch (Exception e) {}
	}

	// Clip pointcloud to the selection
	public void clipToSelection(String pointcloud_selection) {
		// A null or empty selection leaves the point cloud unclipped. If the selection cannot be
		// parsed or clipped, the stack trace is printed and the previous point cloud is kept.
		if (pointcloud_selection != null && !pointcloud_selection.isEmpty()) {
			Message.print(MODULE, "Clipping point cloud to selection: " + pointcloud_selection);
			try {
				PointCloudSelectionParameters params =  new PointCloudSelectionParameters(pointcloud_selection);
				pointCloud   = pointCloud.clipToSelection(params);
			} catch (Exception oe) {oe.printStackTrace();}
		}
	}
}
