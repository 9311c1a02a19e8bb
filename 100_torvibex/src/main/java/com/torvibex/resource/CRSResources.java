package com.torvibex.resource;

import com.torvibex.mapping3d.session.Session;
import com.torvibex.orbit.core.coordinate.system.CRSFactory2;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.resource.Resources;

public class CRSResources {
    private static String logTag = CRSResources.class.getSimpleName();

    /**
     * Doesn't require the session...
     */
    public static void addEmbeddedResources() {
        // Publisher symbols...
        Resources.addEmbeddedResource(new DefaultPublisherSymbols());
        // Basic symbols...
        Resources.addEmbeddedResource(new DefaultSymbols());
    }

    /**
     * Initializes the CRS transform module and returns its error or null.
     */
    public static String addExternalResources(final Session session) {
        // Returns the initialiser's error text when it reports one. A thrown exception is
        // logged, and its description is returned as the error.
        try {
            // Initialize the CRS transform module...
            final String error = CRSFactory2.initialize();
            if (error != null) {
                // Can't initialize CRS transform...
                return error;
            }
        } catch (Exception exception) {
            Message.printError(logTag, exception, "Error adding external resources.");
            return exception.toString();
        }
        return null;
    }
}
