package com.torvibex.tool.progress;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Follows the progress of a long piece of work and carries the user's requests to cancel or
 * stop it.
 * <p>
 * The work reports a task at a time ({@link #newTask(String, double, double)}, then
 * {@link #position(double)}, then {@link #finishTask()}); a new task replaces the current one.
 * It checks {@link #shouldCancel()} (abandon the work) and {@link #shouldStop()} (end early,
 * keeping what is done). A view of the progress (a progress bar) registers a {@link Listener}
 * and reads the state. All methods may be called from any thread.
 */
public class ProgressMonitor {

    /**
     * Is told when the state of a monitor changes (on the thread that changed it).
     */
    public interface Listener {
        /**
         * The state of the monitor changed.
         *
         * @param monitor the monitor
         */
        void progressChanged(ProgressMonitor monitor);
    }

    private final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();

    // The current task.
    private volatile String taskName = null;
    private volatile double minimum = 0.0;
    private volatile double maximum = 100.0;
    private volatile double position = 0.0;
    private volatile boolean indeterminate = false;
    private volatile boolean finished = false;

    // The texts.
    private volatile String title = null;
    private volatile String message = null;
    private volatile String note = null;

    // The requests.
    private volatile boolean cancelRequested = false;
    private volatile boolean stopRequested = false;

    /**
     * Create a monitor without task.
     */
    public ProgressMonitor() {
        // No task yet.
    }

    // Listeners.

    /**
     * @param listener told of each change of the state
     */
    public void addListener(Listener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    /**
     * @param listener the listener to remove
     */
    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /** Tell the listeners. */
    private void changed() {
        for (Listener listener : listeners) {
            listener.progressChanged(this);
        }
    }

    // Tasks.

    /**
     * Start a task whose progress goes from a minimum to a maximum.
     *
     * @param name    the name of the task (may be null)
     * @param minimum the position at the start
     * @param maximum the position at the end
     */
    public void newTask(String name, double minimum, double maximum) {
        this.taskName = name;
        this.minimum = minimum;
        this.maximum = maximum;
        this.position = minimum;
        this.indeterminate = false;
        this.finished = false;
        changed();
    }

    /**
     * Start a task whose progress cannot be measured.
     *
     * @param name the name of the task
     */
    public void newIndeterminateTask(String name) {
        this.taskName = name;
        this.minimum = 0.0;
        this.maximum = 0.0;
        this.position = 0.0;
        this.indeterminate = true;
        this.finished = false;
        changed();
    }

    /**
     * Report the progress of the current task.
     *
     * @param position the position between the minimum and maximum of the task
     * @return true if cancellation was requested (the work should end)
     */
    public boolean position(double position) {
        this.position = position;
        changed();
        return cancelRequested;
    }

    /**
     * Report the progress of the current task with a message.
     *
     * @param position the position between the minimum and maximum of the task
     * @param message  the message
     * @return true if cancellation was requested (the work should end)
     */
    public boolean positionWithMessage(double position, String message) {
        this.message = message;
        return position(position);
    }

    /**
     * End the current task (its progress goes to the maximum).
     */
    public void finishTask() {
        this.position = maximum;
        this.indeterminate = false;
        this.finished = true;
        changed();
    }

    /**
     * End the current task with a message.
     *
     * @param message the message
     */
    public void finishTaskWithMessage(String message) {
        this.message = message;
        finishTask();
    }

    /**
     * End the whole piece of work.
     */
    public void finish() {
        finishTask();
    }

    /**
     * Make the current task (in)determinate.
     *
     * @param indeterminate true if its progress cannot be measured
     */
    public void setIndeterminate(boolean indeterminate) {
        this.indeterminate = indeterminate;
        changed();
    }

    // Texts.

    /**
     * @param title the title of the work
     */
    public void setTitle(String title) {
        this.title = title;
        changed();
    }

    /**
     * @param message the message on what is being done
     */
    public void setMessage(String message) {
        this.message = message;
        changed();
    }

    /**
     * @param note a note on the progress
     */
    public void setNote(String note) {
        this.note = note;
        changed();
    }

    // State.

    /**
     * @return the name of the current task (null if none)
     */
    public String getTaskName() {
        return taskName;
    }

    /**
     * @return the position at the start of the current task
     */
    public double getMinimum() {
        return minimum;
    }

    /**
     * @return the position at the end of the current task
     */
    public double getMaximum() {
        return maximum;
    }

    /**
     * @return the current position
     */
    public double getPosition() {
        return position;
    }

    /**
     * @return true if the progress of the current task cannot be measured
     */
    public boolean isIndeterminate() {
        return indeterminate;
    }

    /**
     * @return true once the current task has finished
     */
    public boolean isFinished() {
        return finished;
    }

    /**
     * @return the title (null if none)
     */
    public String getTitle() {
        return title;
    }

    /**
     * @return the message (null if none)
     */
    public String getMessage() {
        return message;
    }

    /**
     * @return the note (null if none)
     */
    public String getNote() {
        return note;
    }

    // Requests.

    /**
     * Ask the work to be abandoned.
     */
    public void requestCancel() {
        cancelRequested = true;
        changed();
    }

    /**
     * Withdraw a request to cancel (before new work starts).
     */
    public void resetCancel() {
        cancelRequested = false;
    }

    /**
     * @return true if the work should be abandoned
     */
    public boolean shouldCancel() {
        return cancelRequested;
    }

    /**
     * Ask the work to end early, keeping what is done.
     */
    public void requestStop() {
        stopRequested = true;
        changed();
    }

    /**
     * Withdraw a request to stop (before new work starts).
     */
    public void resetStop() {
        stopRequested = false;
    }

    /**
     * @return true if the work should end early
     */
    public boolean shouldStop() {
        return stopRequested;
    }
}
