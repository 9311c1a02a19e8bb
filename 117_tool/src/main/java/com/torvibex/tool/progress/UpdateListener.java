package com.torvibex.tool.progress;

/**
 * Is told when data of a source has been updated (loaded, changed).
 */
public interface UpdateListener {

    /**
     * Data has been updated.
     *
     * @param source the object whose data was updated
     * @param data   the updated data (may be null for all of it)
     */
    void gotUpdate(Object source, Object data);
}
