package com.torvibex.tool.task;

import com.torvibex.tool.message.Message;

import java.util.concurrent.BlockingQueue;

/**
 * A worker of an {@link MTEngine}: runs the tasks it takes from the shared queue until it takes
 * an {@link EndTask}.
 */
final class MTTaskThread implements Runnable {

    private final String name;
    private final BlockingQueue<MTTaskWrapper> queue;

    /**
     * Create the worker.
     *
     * @param name  the name, for the log
     * @param queue the queue shared by the workers of the engine
     */
    MTTaskThread(String name, BlockingQueue<MTTaskWrapper> queue) {
        this.name = name;
        this.queue = queue;
    }

    @Override
    public void run() {
        try {
            while (true) {
                MTTaskWrapper wrapper = queue.take();
                if (wrapper.isEnd()) {
                    break;
                }
                wrapper.run();
            }
        } catch (InterruptedException e) {
            Message.printWarning("MTTaskThread", "Task thread '" + name + "' interrupted");
            Thread.currentThread().interrupt();
        }
    }
}
