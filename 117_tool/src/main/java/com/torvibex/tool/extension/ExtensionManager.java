package com.torvibex.tool.extension;

import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;

/**
 * Finds and registers the extensions of the application.
 * <p>
 * The extensions are the {@link Extension} providers on the class path and in the jar files of
 * the extension directory (the setting "system.extension.dir", meta mappings allowed, sub
 * directories included). Each one is registered once, in the order found.
 */
public final class ExtensionManager {

    /** The setting that names the extension directory. */
    private static final String EXTENSION_DIR = "system.extension.dir";

    /** The class loader that sees the extension jars. */
    private static volatile ClassLoader classLoader = null;

    /** The registered extensions. */
    private static final List<Extension> extensions = new ArrayList<Extension>();

    // All members are static.
    private ExtensionManager() {
    }

    /**
     * Get the class loader of the extensions: it sees the class path and the jar files of the
     * extension directory.
     *
     * @return the class loader (the application class loader before initialization)
     */
    public static ClassLoader getClassLoader() {
        ClassLoader loader = classLoader;
        return (loader == null) ? ExtensionManager.class.getClassLoader() : loader;
    }

    /**
     * Find and register the extensions; calling it again registers only new ones.
     */
    public static synchronized void initialize() {
        // Collect the jar files of the extension directory.
        List<URL> urls = new ArrayList<URL>();
        String directoryName = Settings.replaceMetaMappings(Settings.get(EXTENSION_DIR));
        if (directoryName != null && directoryName.trim().length() > 0) {
            File directory = new File(directoryName.trim());
            if (directory.isDirectory()) {
                collectJars(directory, urls);
                Message.print("ExtensionManager", "Found " + urls.size() + " jar files in extension directory '" + directory + "'");
            } else {
                Message.printWarning("ExtensionManager", "Extension directory '" + directory + "' does not exist");
            }
        }
        if (classLoader == null) {
            classLoader = urls.isEmpty() ? ExtensionManager.class.getClassLoader()
                    : new URLClassLoader(urls.toArray(new URL[0]), ExtensionManager.class.getClassLoader());
        }

        // Register each extension not registered yet.
        Iterator<Extension> iterator = ServiceLoader.load(Extension.class, classLoader).iterator();
        while (true) {
            Extension extension;
            try {
                if (!iterator.hasNext()) {
                    break;
                }
                extension = iterator.next();
            } catch (ServiceConfigurationError e) {
                Message.printError("ExtensionManager", e, "Unable to load an extension");
                continue;
            }
            if (isRegistered(extension)) {
                continue;
            }
            try {
                extension.register();
                extensions.add(extension);
                Message.print("ExtensionManager", "Registered extension '" + extension.getDescription() + "' ("
                        + extension.getClass().getName() + ")");
            } catch (Exception e) {
                Message.printError("ExtensionManager", e, "Unable to register extension " + extension.getClass().getName());
            }
        }
        Message.print("ExtensionManager", extensions.size() + " extensions registered");
    }

    /**
     * Unregister all registered extensions, the last registered first.
     */
    public static synchronized void unregisterAll() {
        for (int i = extensions.size() - 1; i >= 0; i--) {
            Extension extension = extensions.get(i);
            try {
                extension.unregister();
                Message.print("ExtensionManager", "Unregistered extension '" + extension.getDescription() + "'");
            } catch (Exception e) {
                Message.printError("ExtensionManager", e, "Unable to unregister extension " + extension.getClass().getName());
            }
        }
        extensions.clear();
    }

    /** Is an extension of this class registered already? */
    private static boolean isRegistered(Extension extension) {
        for (Extension registered : extensions) {
            if (registered.getClass() == extension.getClass()) {
                return true;
            }
        }
        return false;
    }

    /** Add the jar files below a directory, in name order. */
    private static void collectJars(File directory, List<URL> urls) {
        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory()) {
                collectJars(file, urls);
            } else if (file.getName().toLowerCase().endsWith(".jar")) {
                try {
                    urls.add(file.toURI().toURL());
                } catch (Exception e) {
                    Message.printError("ExtensionManager", e, "Unable to use extension jar '" + file + "'");
                }
            }
        }
    }
}
