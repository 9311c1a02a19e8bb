package com.torvibex.tool.memory;

/**
 * An object that can report the memory it uses.
 */
public interface MemoryUser {

    /**
     * Adds the memory used by this object to a memory use node, typically as child nodes.
     * @param use The node to add to.
     */
    void addMemoryUse(MemoryUse use);
}
