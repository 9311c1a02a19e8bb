package com.torvibex.tool.task;

import com.torvibex.tool.message.Message;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Runs tasks one after the other, in the order added, on a background thread of its own
 * (started on the first task).
 */
public final class TaskQueue {

    private final String name;
    private final BlockingQueue<Task> queue = new LinkedBlockingQueue<Task>();
    private Thread thread = null;

    /**
     * Create a queue.
     *
     * @param name the name of the queue (of its thread)
     */
    public TaskQueue(String name) {
        this.name = name;
    }

    /**
     * Add a task; it runs after the tasks added before it.
     *
     * @param task the task
     */
    public synchronized void add(Task task) {
        queue.add(task);
        if (thread == null) {
            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    work();
                }
            }, "TaskQueue:" + name);
            thread.setDaemon(true);
            thread.start();
        }
    }

    /** Run the tasks as they come. */
    private void work() {
        try {
            while (true) {
                Task task = queue.take();
                try {
                    task.runTask();
                } catch (Throwable t) {
                    Message.printError("TaskQueue", t, "Error in task '" + task.getName() + "' of queue '" + name + "'");
                }
            }
        } catch (InterruptedException e) {
            Message.printWarning("TaskQueue", "Queue '" + name + "' interrupted");
        }
    }
}
