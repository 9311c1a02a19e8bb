package com.torvibex.app.ext.imagecalculator.contour;

import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.tool.image.images.FileImage;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.task.Task;

import java.util.List;

/**
 * Task for extracting image contours.
 */
public class ContoursExtractionTask implements Task {

    /**
     * fileImage.
     */
    private FileImage fileImage;

    /**
     * bandIndex.
     */
    private int bandIndex;

    /**
     * monitor.
     */
    private ProgressMonitor monitor;

    /**
     * values.
     */
    private Double[] values;

    /**
     * expressions.
     */
    private String[] expressions;

    /**
     * interpolation.
     */
    private int interpolation;

    /**
     * coordinateModel.
     */
    private CoordinateModel coordinateModel;

    /**
     * path List.
     */
    private List<SPath> contours;

    /**
     * Task is Running or not.
     */
    private boolean running = false;

    /**
     * Flag for if task has failed.
     */
    private boolean failed = false;

    /**
     * Interface CompletionListener.
     */
    private CompletionListener listener;

    /**
     * New ContourExtraction.
     *
     * @param fileImage       FileImage.
     * @param bandIndex       Integer.
     * @param coordinateModel CoordinateModel.
     * @param expressions     String[].
     * @param values          Double[].
     * @param interpolation   Integer.
     * @param monitor         ProgressMonitor.
     */
    public ContoursExtractionTask(FileImage fileImage, int bandIndex, CoordinateModel coordinateModel,
                                  String[] expressions, Double[] values, int interpolation, ProgressMonitor monitor) {
        // The arrays are kept as passed. expressions[i] and values[i] belong to the same contour
        // level.
        this.fileImage = fileImage;
        this.coordinateModel = coordinateModel;
        this.expressions = expressions;
        this.bandIndex = bandIndex;
        this.values = values;
        this.interpolation = interpolation;
        this.monitor = monitor;
    }

    /**
     * setListener.
     *
     * @param listener CompletionListener.
     */
    public void setListener(CompletionListener listener) {
        this.listener = listener;
    }

    /**
     * Called when the task is cancelled; nothing to do.
     */
    @Override
    public void cancelled() {

    }

    /**
     * Get task name.
     *
     * @return String.
     */
    @Override
    public String getName() {
        // The name shows the number of levels; three expressions give "ContourExtraction[3x]".
        return "ContourExtraction[" + expressions.length + "x]";
    }

    /**
     * Verify if its failed.
     *
     * @return boolean.
     */
    @Override
    public boolean isFailed() {
        return failed;
    }

    /**
     * Verify if its running.
     *
     * @return boolean.
     */
    @Override
    public boolean isRunning() {
        return running;
    }

    /**
     * Get List of SPath.
     *
     * @return List of SPath.
     */
    public List<SPath> getContours() {
        return contours;
    }

    /**
     * Get fileImage.
     *
     * @return fileImage.
     */
    public FileImage getFileImage() {
        return fileImage;
    }

    public void runTask() {
        // isRunning reports true only while runTask executes.
        running = true;
        try {
            contours = ContourExtraction.getContours(fileImage, bandIndex, coordinateModel, monitor,
                    expressions, values, interpolation);
        } catch (Exception exception) {
            // On failure the contours are not assigned, and failed is set for callers to check.
            Message.printError("ContoursExtractionTask", exception, "Error while extacting contours.");
            failed = true;
        } finally {
            // The monitor is finished and the listener notified on success and failure alike.
            // Listeners must check isFailed or a null contour list.
            if (monitor != null) {
                monitor.finishTask();
            }
            running = false;
            if (listener != null) {
                listener.taskCompleted(this);
            }
        }
    }

    /**
     * getExpression.
     *
     * @return String[].
     */
    public String[] getExpression() {
        return expressions;
    }

    /**
     * getValues.
     *
     * @return Double[].
     */
    public Double[] getValues() {
        return values;
    }

    /**
     * Per-task callback, invoked from runTask's finally block on the thread that ran the task.
     */
    public static interface CompletionListener {
        void taskCompleted(ContoursExtractionTask task);
    }
}
