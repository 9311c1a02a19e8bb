package com.torvibex.tool.task;

/**
 * A piece of work that a {@link TaskEngine}, the {@link TaskManager} or a {@link TaskQueue}
 * runs on one of its threads.
 */
public interface Task {

    /**
     * Do the work. A task reports its failure through {@link #isFailed()}.
     */
    void runTask();

    /**
     * @return true if the work failed
     */
    boolean isFailed();

    /**
     * @return true while the work is being done
     */
    boolean isRunning();

    /**
     * Get the name of the task, for the log.
     *
     * @return the name (by default the class name)
     */
    default String getName() {
        return getClass().getSimpleName();
    }

    /**
     * Ask the running task to stop early. A task that cannot stop early ignores the request.
     */
    default void requestStop() {
        // Tasks that can stop early override this.
    }

    /**
     * Told when the task is dropped before it ran (its queue or run was cancelled). A task that
     * holds no resources before it runs ignores it.
     */
    default void cancelled() {
        // Tasks that must release something override this.
    }
}
