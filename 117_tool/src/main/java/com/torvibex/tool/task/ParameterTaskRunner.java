package com.torvibex.tool.task;

/**
 * Does the work of {@link ParameterTask}s: one runner serves many tasks that differ only in
 * their parameters.
 */
public interface ParameterTaskRunner {

    /**
     * Do the work for one set of parameters.
     *
     * @param params the parameters of the task
     */
    void runTask(Object... params);
}
