package com.torvibex.tool.memory;

import com.torvibex.tool.message.Message;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Registry of memory users that produces a memory use report of the running JVM. Users are
 * held weakly, so registering does not keep them alive.
 */
public final class MemoryMonitor {

    /** Registered users. */
    private static final ArrayList<WeakReference<MemoryUser>> users = new ArrayList<WeakReference<MemoryUser>>();

    /**
     * Constructor.
     */
    private MemoryMonitor() {
    }

    /**
     * Registers a memory user.
     * @param user The user.
     */
    public static void addUser(MemoryUser user) {
        synchronized (users) {
            users.add(new WeakReference<MemoryUser>(user));
        }
    }

    /**
     * Returns a memory report: the JVM heap figures followed by the memory use tree of every
     * registered user.
     * @return The report text.
     */
    public static String listUse() {
        Runtime runtime = Runtime.getRuntime();
        MemoryUse root = new MemoryUse("Users");
        ArrayList<MemoryUser> list = new ArrayList<MemoryUser>();
        synchronized (users) {
            for (Iterator<WeakReference<MemoryUser>> it = users.iterator(); it.hasNext();) {
                MemoryUser user = it.next().get();
                if (user == null) {
                    it.remove();
                } else {
                    list.add(user);
                }
            }
        }
        for (MemoryUser user : list) {
            try {
                user.addMemoryUse(root.add(user.getClass().getSimpleName()));
            } catch (RuntimeException e) {
                Message.printError("MemoryMonitor", e, "Error while getting memory use of " + user.getClass().getName());
            }
        }
        return "Heap: used " + (runtime.totalMemory() - runtime.freeMemory()) + " bytes, total "
                + runtime.totalMemory() + " bytes, max " + runtime.maxMemory() + " bytes\n" + root.toString();
    }
}
