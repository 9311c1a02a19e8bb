package com.torvibex.app.framework;

import com.torvibex.app.framework.workspace.Workspace;
import com.torvibex.tool.application.ToolApplicationListener;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.extension.ExtensionManager;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.network.I_Service;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Creates, opens and closes the extensions of an application.
 * <p>
 * The extension classes installed in the program are registered by class name (each part's
 * {@link com.torvibex.tool.extension.Extension} calls {@link #addExtension(String)} when
 * {@link ExtensionManager} finds it). A manager made for an application creates instances of
 * registered classes only, opens them in the order they were created and closes the opened ones
 * in the reverse order. Its listeners receive the extension events of the application.
 */
public final class AppExtensionManager {

    /** The registered extension class names, in the order registered. */
    private static final List<String> classNames = new ArrayList<String>();

    /** The application the extensions are created for. */
    private final Application application;

    /** The created extensions, in the order created. */
    private final List<AppExtension> extensions = new ArrayList<AppExtension>();

    /** The opened extensions, in the order opened. */
    private final List<AppExtension> opened = new ArrayList<AppExtension>();

    /** The listeners of the extension events. */
    private final List<ToolApplicationListener> listeners = new ArrayList<ToolApplicationListener>();

    /**
     * Register an extension class; registering it again has no effect.
     *
     * @param className the name of a class implementing {@link AppExtension}
     */
    public static void addExtension(String className) {
        synchronized (classNames) {
            if (className != null && !classNames.contains(className)) {
                classNames.add(className);
                Message.print("AppExtensionManager", "Registered extension class " + className);
            }
        }
    }

    /**
     * Unregister an extension class. Extensions already created from it stay until closed.
     *
     * @param className the class name given to {@link #addExtension(String)}
     */
    public static void removeExtension(String className) {
        synchronized (classNames) {
            if (classNames.remove(className)) {
                Message.print("AppExtensionManager", "Unregistered extension class " + className);
            }
        }
    }

    /**
     * Get the registered extension class names.
     *
     * @return the class names, in the order registered
     */
    public static String[] getExtensionClassNames() {
        synchronized (classNames) {
            return classNames.toArray(new String[0]);
        }
    }

    /**
     * Create the extension manager of an application.
     *
     * @param application the application the extensions are created for
     */
    public AppExtensionManager(Application application) {
        this.application = application;
    }

    /**
     * Add a listener of the extension events.
     *
     * @param listener the listener
     */
    public synchronized void addListener(ToolApplicationListener listener) {
        listeners.add(listener);
    }

    /**
     * Remove a listener of the extension events.
     *
     * @param listener the listener
     */
    public synchronized void removeListener(ToolApplicationListener listener) {
        listeners.remove(listener);
    }

    /**
     * Create an extension of a registered class: make an instance (through the class loader of
     * the extension jars) and call its {@link AppExtension#createExtension}.
     *
     * @param className          the registered class name
     * @param service            the service the extension uses (may be null)
     * @param name               the name of the extension
     * @param directory          the directory of the extension files
     * @param type               the extension type (see {@link ExtensionTypes}; null for the default)
     * @param userLevel          the level of the user (see {@link com.torvibex.tool.application.UserLevels})
     * @param properties         the properties of the extension (may be null)
     * @param languageProperties the language texts of the extension (may be null)
     * @return the created extension
     * @throws Exception when the class is not registered, is no extension, or its creation fails
     */
    public synchronized AppExtension createExtension(String className, I_Service service, String name, String directory,
                                                     String type, int userLevel, DataKey properties,
                                                     Properties languageProperties) throws Exception {
        /* Only registered classes are installed. */
        synchronized (classNames) {
            if (!classNames.contains(className)) {
                throw new IllegalArgumentException("Extension class '" + className + "' is not registered");
            }
        }
        Class<?> extensionClass = Class.forName(className, true, ExtensionManager.getClassLoader());
        if (!AppExtension.class.isAssignableFrom(extensionClass)) {
            throw new IllegalArgumentException("Class '" + className + "' is not an application extension");
        }
        AppExtension extension = (AppExtension) extensionClass.getDeclaredConstructor().newInstance();

        /* Create it; a failing extension is not kept. */
        extension.createExtension(application, service, name, directory,
                (type == null) ? ExtensionTypes.TYPE_DEFAULT : type, userLevel, properties,
                (languageProperties == null) ? new Properties() : languageProperties);
        extensions.add(extension);
        Message.print("AppExtensionManager", "Created extension '" + extension.getExtensionName() + "' (" + className + ")");
        for (ToolApplicationListener listener : copyListeners()) {
            listener.applicationExtensionCreated(application, extension);
        }
        return extension;
    }

    /**
     * Open the created extensions that are not open yet, in the order they were created. An
     * extension whose opening fails is logged, its panels are removed from the workspace and it
     * is dropped; the others still open.
     */
    public synchronized void openExtensions() {
        for (AppExtension extension : extensions.toArray(new AppExtension[0])) {
            if (opened.contains(extension)) {
                continue;
            }
            for (ToolApplicationListener listener : copyListeners()) {
                listener.applicationExtensionOpening(application, extension);
            }
            try {
                extension.openExtension();
            } catch (Exception e) {
                Message.printError("AppExtensionManager", e, "Unable to open extension '" + extension.getExtensionName() + "'");
                removeFromWorkspace(extension);
                extensions.remove(extension);
                continue;
            }
            opened.add(extension);
            Message.print("AppExtensionManager", "Opened extension '" + extension.getExtensionName() + "'");
            for (ToolApplicationListener listener : copyListeners()) {
                listener.applicationExtensionOpened(application, extension);
            }
        }
        for (ToolApplicationListener listener : copyListeners()) {
            listener.applicationExtensionsOpened(application);
        }
    }

    /**
     * Close the opened extensions, the last opened first, and remove their panels from the
     * workspace. Extensions created but never opened are dropped without closing. Afterwards the
     * manager holds no extension.
     */
    public synchronized void closeExtensions() {
        for (int i = opened.size() - 1; i >= 0; i--) {
            AppExtension extension = opened.get(i);
            for (ToolApplicationListener listener : copyListeners()) {
                listener.applicationExtensionClosing(application, extension);
            }
            try {
                extension.closeExtension();
                Message.print("AppExtensionManager", "Closed extension '" + extension.getExtensionName() + "'");
            } catch (Exception e) {
                Message.printError("AppExtensionManager", e, "Unable to close extension '" + extension.getExtensionName() + "'");
            }
            removeFromWorkspace(extension);
            for (ToolApplicationListener listener : copyListeners()) {
                listener.applicationExtensionClosed(application, extension);
            }
        }
        opened.clear();
        extensions.clear();
    }

    /**
     * List the extensions of the application.
     *
     * @return the extensions, in the order they were created
     */
    public synchronized AppExtension[] listExtensions() {
        return extensions.toArray(new AppExtension[0]);
    }

    /**
     * Find an extension by its name.
     *
     * @param name the extension name
     * @return the first extension with that name, or null if there is none
     */
    public synchronized AppExtension findExtension(String name) {
        for (AppExtension extension : extensions) {
            if (name != null && name.equals(extension.getExtensionName())) {
                return extension;
            }
        }
        return null;
    }

    /** Remove the panels and actions of an extension from the tab area, side bar and preferences. */
    private void removeFromWorkspace(AppExtension extension) {
        Workspace workspace = (application == null) ? null : application.getWorkspace();
        if (workspace == null) {
            return;
        }
        if (workspace.getTabArea() != null) {
            workspace.getTabArea().removeAll(extension);
        }
        if (workspace.getSidebarArea() != null) {
            workspace.getSidebarArea().removeAll(extension);
        }
        if (workspace.getPreferencePanel() != null) {
            workspace.getPreferencePanel().removeAll(extension);
        }
    }

    /** A copy of the listeners, so that a listener may add or remove listeners. */
    private ToolApplicationListener[] copyListeners() {
        return listeners.toArray(new ToolApplicationListener[0]);
    }
}
