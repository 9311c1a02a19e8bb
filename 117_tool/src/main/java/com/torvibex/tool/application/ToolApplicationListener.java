package com.torvibex.tool.application;

/**
 * Receives the life-cycle events of a {@link ToolApplication}: the showing of its frame and
 * the creation, opening and closing of its extensions.
 * {@link AbstractApplicationListener} ignores all events, for listeners that need only some.
 */
public interface ToolApplicationListener {

    /**
     * The frame of the application is about to be shown.
     *
     * @param application the application
     */
    void applicationFrameShowing(ToolApplication application);

    /**
     * The frame of the application has been shown.
     *
     * @param application the application
     */
    void applicationFrameShowed(ToolApplication application);

    /**
     * An extension has been created.
     *
     * @param application the application
     * @param extension   the extension
     */
    void applicationExtensionCreated(ToolApplication application, ToolAppExtension extension);

    /**
     * An extension is being opened.
     *
     * @param application the application
     * @param extension   the extension
     */
    void applicationExtensionOpening(ToolApplication application, ToolAppExtension extension);

    /**
     * An extension has been opened.
     *
     * @param application the application
     * @param extension   the extension
     */
    void applicationExtensionOpened(ToolApplication application, ToolAppExtension extension);

    /**
     * All extensions have been opened.
     *
     * @param application the application
     */
    void applicationExtensionsOpened(ToolApplication application);

    /**
     * An extension is being closed.
     *
     * @param application the application
     * @param extension   the extension
     */
    void applicationExtensionClosing(ToolApplication application, ToolAppExtension extension);

    /**
     * An extension has been closed.
     *
     * @param application the application
     * @param extension   the extension
     */
    void applicationExtensionClosed(ToolApplication application, ToolAppExtension extension);
}
