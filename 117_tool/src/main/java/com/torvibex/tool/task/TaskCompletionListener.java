package com.torvibex.tool.task;

import java.util.List;

/**
 * Is told when the tasks of a background run have all finished.
 */
public interface TaskCompletionListener {

    /**
     * All tasks of a run have finished (check each one for failure).
     *
     * @param tasks the tasks of the run
     */
    void tasksCompleted(List<Task> tasks);
}
