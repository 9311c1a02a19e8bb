package com.torvibex.tool.task;

/**
 * The task that tells an {@link MTTaskThread} to stop: the thread ends when it takes this task
 * from its queue, without running it.
 */
final class EndTask implements Task {

    @Override
    public void runTask() {
        // Never run: the thread that takes it stops instead.
    }

    @Override
    public boolean isFailed() {
        return false;
    }

    @Override
    public boolean isRunning() {
        return false;
    }
}
