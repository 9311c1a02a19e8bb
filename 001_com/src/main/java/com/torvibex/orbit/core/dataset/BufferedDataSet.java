package com.torvibex.orbit.core.dataset;

import com.torvibex.orbit.core.model.Model;

/**
 * A dataset that can keep its models in memory (the model buffer) until they are saved to its
 * resource, and that records when it was last used, so that unused buffers can be freed.
 */
public interface BufferedDataSet extends DataSet {
    /** @return true when the models may be kept in memory */
    boolean isModelBufferEnabled();

    /** @return true when the models are in memory */
    boolean isModelBufferLoaded();

    /** @return the models in memory, loaded when needed; null when buffering is off */
    Model[] getModelBuffer() throws Exception;

    /**
     * Replaces the models in memory.
     * @param models the models
     * @param update true to save them to the resource at once
     */
    void setModelBuffer(Model[] models, boolean update) throws Exception;

    /** Saves the models in memory to the resource. */
    void saveBuffers() throws Exception;

    /** Frees the models and other data kept in memory. */
    void clearBuffers();

    /** @return the memory used by the buffers, in bytes */
    long getBufferMemorySize();

    /** @return the time of last use, in milliseconds */
    long getAccessTime();

    /** @param accessTime the time of last use, in milliseconds */
    void setAccessTime(long accessTime);

    /** Sets the time of last use to now. */
    void updateAccessTime();
}
