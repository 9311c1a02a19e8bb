package com.torvibex.tool.task;

import com.torvibex.tool.message.Message;

import java.util.concurrent.CountDownLatch;

/**
 * A task in the queue of an {@link MTEngine}, with the latch to count down when it has run.
 */
final class MTTaskWrapper {

    private final Task task;
    private final CountDownLatch countDown;

    /**
     * Wrap a task.
     *
     * @param task      the task
     * @param countDown the latch to count down when it has run (null for none)
     */
    MTTaskWrapper(Task task, CountDownLatch countDown) {
        this.task = task;
        this.countDown = countDown;
    }

    /**
     * @return true if this tells the thread to stop
     */
    boolean isEnd() {
        return task instanceof EndTask;
    }

    /**
     * Run the task and count down the latch, also when the task throws.
     */
    void run() {
        try {
            task.runTask();
        } catch (Throwable t) {
            Message.printError("MTTaskWrapper", t, "Error in task '" + task.getName() + "'");
        } finally {
            if (countDown != null) {
                countDown.countDown();
            }
        }
    }
}
