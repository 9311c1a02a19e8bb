package com.torvibex.tool.task;

import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Runs tasks on its threads.
 */
public interface TaskEngine {

    /**
     * Run tasks and wait until all have finished.
     *
     * @param tasks the tasks
     * @throws Exception when the wait is interrupted
     */
    void run(List<Task> tasks) throws Exception;

    /**
     * Run a task and wait until it has finished.
     *
     * @param task the task
     * @throws Exception when the wait is interrupted
     */
    void run(Task task) throws Exception;

    /**
     * Start tasks without waiting.
     *
     * @param tasks the tasks
     * @return a latch that reaches zero when all tasks have finished
     * @throws Exception when the tasks cannot be started
     */
    CountDownLatch runBackground(List<Task> tasks) throws Exception;

    /**
     * Start a task without waiting.
     *
     * @param task the task
     * @return a latch that reaches zero when the task has finished
     * @throws Exception when the task cannot be started
     */
    CountDownLatch runBackground(Task task) throws Exception;

    /**
     * @return true if tasks are waiting for a thread
     */
    boolean hasPendingTasks();

    /**
     * Stop the threads once the waiting tasks have run.
     */
    void close();
}
