package com.torvibex.tool.application;

/**
 * A {@link ToolApplicationListener} that ignores every event; subclasses override the events
 * they handle.
 */
public abstract class AbstractApplicationListener implements ToolApplicationListener {

    @Override
    public void applicationFrameShowing(ToolApplication application) {
        // Ignored unless overridden.
    }

    @Override
    public void applicationFrameShowed(ToolApplication application) {
        // Ignored unless overridden.
    }

    @Override
    public void applicationExtensionCreated(ToolApplication application, ToolAppExtension extension) {
        // Ignored unless overridden.
    }

    @Override
    public void applicationExtensionOpening(ToolApplication application, ToolAppExtension extension) {
        // Ignored unless overridden.
    }

    @Override
    public void applicationExtensionOpened(ToolApplication application, ToolAppExtension extension) {
        // Ignored unless overridden.
    }

    @Override
    public void applicationExtensionsOpened(ToolApplication application) {
        // Ignored unless overridden.
    }

    @Override
    public void applicationExtensionClosing(ToolApplication application, ToolAppExtension extension) {
        // Ignored unless overridden.
    }

    @Override
    public void applicationExtensionClosed(ToolApplication application, ToolAppExtension extension) {
        // Ignored unless overridden.
    }
}
