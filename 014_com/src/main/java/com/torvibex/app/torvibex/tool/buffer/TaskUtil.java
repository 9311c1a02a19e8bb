package com.torvibex.app.torvibex.tool.buffer;

import com.torvibex.tool.message.Message;
import com.torvibex.tool.task.Task;
import com.torvibex.tool.task.TaskManager;

import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

/**
 * Runs tasks in the background and tells a listener, on the Swing thread, when they start and
 * when all have finished.
 */
public final class TaskUtil {

    /**
     * Told about a background run of tasks.
     */
    public interface Listener {

        /**
         * The tasks are about to run.
         * @param tasks the tasks
         */
        void tasksExecuting(List<Task> tasks);

        /**
         * All tasks have finished (each one tells whether it failed).
         * @param tasks the tasks
         */
        void tasksExecuted(List<Task> tasks);
    }

    private TaskUtil() {
    }

    /**
     * Run tasks in the background.
     * @param tasks the tasks
     * @param sequential true to run them one after another, false to run them in parallel
     * @param listener told when the tasks start and when they have all finished
     */
    public static void runAsync(final List<Task> tasks, boolean sequential, final Listener listener) {
        final List<Task> run = new ArrayList<Task>(tasks);
        listener.tasksExecuting(run);
        if (sequential) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    for (Task task : run) {
                        task.runTask();
                    }
                    finished(run, listener);
                }
            }, "TaskUtil");
            thread.setDaemon(true);
            thread.start();
            return;
        }
        try {
            TaskManager.runBackground("TaskUtil", run, done -> finished(done, listener));
        }
        catch (Exception e) {
            Message.printError("TaskUtil", e, "Cannot start the tasks");
            finished(run, listener);
        }
    }

    /** Tell the listener on the Swing thread. */
    private static void finished(final List<Task> tasks, final Listener listener) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                listener.tasksExecuted(tasks);
            }
        });
    }
}
