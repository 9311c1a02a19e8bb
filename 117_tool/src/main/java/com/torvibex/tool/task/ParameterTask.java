package com.torvibex.tool.task;

import com.torvibex.tool.message.Message;

/**
 * A task that has a shared {@link ParameterTaskRunner} do the work for its own parameters.
 */
public final class ParameterTask implements Task {

    private final ParameterTaskRunner runner;
    private final Object[] params;
    private volatile boolean running = false;
    private volatile boolean failed = false;

    /**
     * Create the task.
     *
     * @param runner the runner that does the work
     * @param params the parameters to give it
     */
    public ParameterTask(ParameterTaskRunner runner, Object[] params) {
        this.runner = runner;
        this.params = params;
    }

    @Override
    public void runTask() {
        running = true;
        try {
            runner.runTask(params);
        } catch (RuntimeException e) {
            failed = true;
            Message.printError("ParameterTask", e, "Error while running task");
        } finally {
            running = false;
        }
    }

    @Override
    public boolean isFailed() {
        return failed;
    }

    @Override
    public boolean isRunning() {
        return running;
    }
}
