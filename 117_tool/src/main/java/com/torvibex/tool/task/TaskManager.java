package com.torvibex.tool.task;

import com.torvibex.tool.message.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Runs tasks in parallel on the shared task engine of the application (an {@link MTEngine}
 * made on first use).
 */
public final class TaskManager {

    /** The shared engine. */
    private static MTEngine engine = null;

    // All members are static.
    private TaskManager() {
    }

    /** Get the shared engine. */
    private static synchronized MTEngine getEngine() {
        if (engine == null) {
            engine = new MTEngine("TaskManager");
        }
        return engine;
    }

    /**
     * @return the number of tasks worth running in parallel
     */
    public static int getParallelThreadCount() {
        return MTEngine.getParallelThreadCount();
    }

    /**
     * Run tasks in parallel and wait until all have finished.
     *
     * @param name  the name of the run, for the log
     * @param tasks the tasks
     * @throws Exception when a task failed, or the wait is interrupted
     */
    public static void run(String name, List<? extends Task> tasks) throws Exception {
        run(name, tasks, true);
    }

    /**
     * Run tasks in parallel and wait until all have finished.
     *
     * @param name        the name of the run, for the log
     * @param tasks       the tasks
     * @param failOnError whether to throw when a task failed (otherwise the caller checks)
     * @throws Exception when a task failed (with failOnError), or the wait is interrupted
     */
    public static void run(String name, List<? extends Task> tasks, boolean failOnError) throws Exception {
        long start = System.currentTimeMillis();
        getEngine().run(new ArrayList<Task>(tasks));
        int failed = countFailed(tasks);
        Message.print("TaskManager", "Ran " + tasks.size() + " tasks of '" + name + "' in "
                + (System.currentTimeMillis() - start) + " ms (" + failed + " failed)");
        if (failOnError && failed > 0) {
            throw new Exception("TaskManager : " + failed + " of " + tasks.size() + " tasks of '" + name + "' failed");
        }
    }

    /**
     * Start tasks in parallel and tell a listener when all have finished.
     *
     * @param name     the name of the run, for the log
     * @param tasks    the tasks
     * @param listener told (on a thread of its own) when all tasks have finished (may be null)
     * @throws Exception when the tasks cannot be started
     */
    public static void runBackground(final String name, final List<Task> tasks, final TaskCompletionListener listener)
            throws Exception {
        final CountDownLatch countDown = getEngine().runBackground(tasks);
        Thread waiter = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    countDown.await();
                } catch (InterruptedException e) {
                    Message.printWarning("TaskManager", "Stopped waiting for the tasks of '" + name + "'");
                    return;
                }
                Message.print("TaskManager", "Finished " + tasks.size() + " tasks of '" + name + "' ("
                        + countFailed(tasks) + " failed)");
                if (listener != null) {
                    listener.tasksCompleted(tasks);
                }
            }
        }, "TaskManager:" + name);
        waiter.setDaemon(true);
        waiter.start();
    }

    /** Count the failed tasks. */
    private static int countFailed(List<? extends Task> tasks) {
        int failed = 0;
        for (Task task : tasks) {
            if (task.isFailed()) {
                failed++;
            }
        }
        return failed;
    }
}
