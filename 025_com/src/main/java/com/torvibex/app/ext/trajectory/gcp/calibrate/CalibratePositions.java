/*
 * Runs a geo-calibration of control point positions on its own thread and feeds the result back to
 * a GroundControlPoints object. Callers construct it with the points, call setParameters, then
 * startCalibrate, which runs run() on a new thread. run raises the calibrating flag, calls
 * enabledComponents, passes the stored CRS names, tolerances, degree, iteration limit and monitor
 * to GeoCalibration.calibratePositions, and hands the returned list to
 * setComponentsAfterAutoDetection. Afterwards it clears the flag, calls enabledComponents again,
 * and reports either cancellation or completion on the monitor.
 */
package com.torvibex.app.ext.trajectory.gcp.calibrate;

import com.torvibex.app.ext.feature_detection.geo_calibration.GeoCalibration;
import com.torvibex.app.ext.trajectory.gcp.components.GroundControlPoints;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;

import java.util.List;

/**
 * Calibrate point positions in a separate thread.
 *
 */
public final class CalibratePositions implements Runnable {
    
    private GroundControlPoints groundControlPoints;
    
    private String sourceCrs;
    private String targetCrs; 

    private Double toleranceX;
    private Double toleranceY;
    private Double toleranceZ;

    private Integer polynomialDegree;
    private Integer maxIterations;
    
    private ProgressMonitor monitor;
    
    /**
     * Volatile because run writes it on the worker thread while isCalibrating may be read from any
     * other thread.
     */
    private volatile boolean calibrating;

    /**
     * Construct a calibration object with given ground control points.
     * @param groundControlPoints Ground control points.
     */
    public CalibratePositions(GroundControlPoints groundControlPoints) {
        this.groundControlPoints = groundControlPoints;
        this.calibrating = false;
    }
    
    /**
     * Set the parameters for the positions calibration.
     */
    public final void setParameters(
            String sourceCrs, String targetCrs, 
            Double toleranceX, Double toleranceY, Double toleranceZ,
            Integer polynomialDegree, Integer maxIterations,
            ProgressMonitor monitor) {
        // Must be called before startCalibrate: run uses these fields as they stand, and it calls
        // the monitor without a null check.
        this.sourceCrs = sourceCrs;
        this.targetCrs = targetCrs;
        this.toleranceX = toleranceX;
        this.toleranceY = toleranceY;
        this.toleranceZ = toleranceZ;
        this.polynomialDegree = polynomialDegree;
        this.maxIterations = maxIterations;
        
        this.monitor = monitor;
    }
    
    public final boolean isCalibrating() {
        return calibrating;
    }
    
    @Override
    public final void run() {
        Message.print("CalibratePositions", "- Run calibrate positions -");        
        calibrating = true;
        // The flag is already true here and is cleared in the finally block before the second
        // call, so the two enabledComponents calls always see opposite flag states.
        groundControlPoints.enabledComponents();
        
        try {
            monitor.setMessage("Calibrate positions...");
            List controlPointList = 
                    GeoCalibration.calibratePositions(sourceCrs, targetCrs, 
                    toleranceX, toleranceY, toleranceZ, 
                    polynomialDegree, maxIterations, monitor);
            groundControlPoints.setComponentsAfterAutoDetection(controlPointList);
        } catch (RuntimeException e) {
            // On failure the monitor's cancel state is reset and the exception ends the worker
            // thread, so the Canceled or finishTask reporting below is skipped.
            monitor.resetCancel();
            throw e;
        } finally {
            calibrating = false;
            groundControlPoints.enabledComponents();
        }
        
        // A cancel requested during calibration only changes the final message; the returned list
        // has already been applied.
        if (monitor.shouldCancel()) {
            monitor.setMessage("Canceled");
        } else {
            monitor.finishTask();
        }
        monitor.resetCancel();
        
        Message.print("CalibratePositions", "- Calibrate positions is done -");
    }

    /**
     * Start a thread to run a calibration.
     */
    public final void startCalibrate() {
        // Run a thread
        new Thread(this).start();       
    }
}
