package com.torvibex.tool.library;

import com.sun.jna.Memory;

/**
 * Helpers for the native memory of JNA.
 */
public final class JNAUtil {

    // All members are static.
    private JNAUtil() {
    }

    /**
     * Free native memory now, rather than when the garbage collector gets to it.
     *
     * @param memory the memory (may be null)
     */
    public static void free(Memory memory) {
        if (memory != null) {
            memory.close();
        }
    }

    /**
     * Free blocks of native memory now.
     *
     * @param memories the memory blocks (the array and its elements may be null)
     */
    public static void free(Memory[] memories) {
        if (memories == null) {
            return;
        }
        for (Memory memory : memories) {
            free(memory);
        }
    }
}
