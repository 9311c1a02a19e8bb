/*
 * Plugs the JDSA connection factory into the tool's connection API: register adds
 * NewConnectionManager as a factory by class name and maps the old package prefix onto the new
 * one, while unregister removes only the factory.
 */
package com.torvibex.toolx.jdsa.connector;

import com.torvibex.tool.Classes;
import com.torvibex.tool.connection.ConnectionManager;
import com.torvibex.tool.extension.Extension;

public final class NewConnectionExtension implements Extension {

    public String getDescription() {
        return "JDSA extension to the tool connection API";
    }

    public void register() throws Exception {
        ConnectionManager.addFactory(NewConnectionManager.class.getName());
        Classes.addOldPackageName("com.eurotronics.components.jdsa.",
                                  "com.torvibex.toolx.jdsa.");
    }

    public void unregister() throws Exception {
        ConnectionManager.removeFactory(NewConnectionManager.class.getName());
    }

}
