package com.torvibex.orbitx.uif.resourcebrowser.resource;

import com.torvibex.tool.message.Message;

import javax.swing.SwingUtilities;

/**
 * Refreshes resource lists in the background, for lists whose files may be slow to reach (for
 * instance recently used resources on network drives).
 */
public final class ResourceListRefresh {

    private ResourceListRefresh() {
    }

    /**
     * Reads the file properties of the resources of a list on a background thread; the listeners
     * of the list are told on the event thread.
     *
     * @param list the list
     */
    public static void refreshAsync(final ResourceList list) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                final Resource[] resources = list.toArray();
                for (int i = 0; i < resources.length; i++) {
                    try {
                        Resource.updateFilesystemProperties(resources[i]);
                    } catch (RuntimeException e) {
                        Message.printError("ResourceListRefresh", e, "Error while reading the properties of " + resources[i]);
                    }
                }
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        list.fireChanged();
                    }
                });
            }
        }, "ResourceListRefresh");
        thread.setDaemon(true);
        thread.start();
    }
}
