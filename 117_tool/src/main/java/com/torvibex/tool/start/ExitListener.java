package com.torvibex.tool.start;

import com.torvibex.tool.exit.ExitManager;
import com.torvibex.tool.extension.ExtensionManager;
import com.torvibex.tool.message.Message;

/**
 * The shutdown work of {@link Start}: when the application exits, the extensions are
 * unregistered and the up-time is logged. Creating it registers it with the
 * {@link ExitManager}.
 */
final class ExitListener implements ExitManager.Listener {

    /**
     * Create the listener and register it.
     */
    ExitListener() {
        ExitManager.getExitManager().addListener(this);
    }

    @Override
    public void shutdownEvent() throws Exception {
        Message.print("Start", "Application shutting down after " + (Start.getUpTime() / 1000L) + " seconds");
        ExtensionManager.unregisterAll();
    }
}
