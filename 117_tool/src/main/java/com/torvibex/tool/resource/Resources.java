package com.torvibex.tool.resource;

import com.torvibex.tool.extension.ExtensionManager;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.promise.APromise;
import com.torvibex.tool.resource.ext.FileResource;
import com.torvibex.tool.setting.Settings;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

/**
 * Access to the resources of the application: images, property (ini) files and text files.
 * <p>
 * A location is a file path, an address with a scheme ("http://", "jar:", ...) or the name of
 * an embedded resource. Images are looked up by file name in the directories of the setting
 * "system.imagepath" (separated by ';'), then in the modules' {@link ResourceLoader}s.
 */
public final class Resources {

    /** The setting that lists the image directories. */
    private static final String IMAGEPATH = "system.imagepath";

    /** Images by name. */
    private static final Map<String, BufferedImage> images = new ConcurrentHashMap<String, BufferedImage>();

    /** Names of images that were not found (reported once). */
    private static final Set<String> missingImages = ConcurrentHashMap.newKeySet();

    /** Embedded resources by name. */
    private static final Map<String, EmbeddedResource> embeddedResources = new ConcurrentHashMap<String, EmbeddedResource>();

    /** The module resource loaders, and the class loader they were found with. */
    private static List<ResourceLoader> loaders = null;
    private static ClassLoader loadersClassLoader = null;

    /** Threads for the asynchronous reads. */
    private static final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "Resources");
            thread.setDaemon(true);
            return thread;
        }
    });

    // All members are static.
    private Resources() {
    }

    // Resource loaders.

    /** Get the module resource loaders (found again when the extension class loader changes). */
    private static synchronized List<ResourceLoader> getLoaders() {
        ClassLoader classLoader = ExtensionManager.getClassLoader();
        if (loaders == null || loadersClassLoader != classLoader) {
            List<ResourceLoader> found = new ArrayList<ResourceLoader>();
            try {
                for (ResourceLoader loader : ServiceLoader.load(ResourceLoader.class, classLoader)) {
                    found.add(loader);
                }
            } catch (ServiceConfigurationError e) {
                Message.printError("Resources", e, "Unable to load the module resource loaders");
            }
            loaders = found;
            loadersClassLoader = classLoader;
            Message.print("Resources", "Found " + found.size() + " module resource loaders");
        }
        return loaders;
    }

    // Images.

    /**
     * Get an image.
     *
     * @param name the image file name (or path)
     * @return the image, or null if not found
     */
    public static Image getImage(String name) {
        return getBufferedImage(name);
    }

    /**
     * Get an image as icon.
     *
     * @param name the image file name (or path)
     * @return the icon, or null if the image is not found
     */
    public static ImageIcon getImageIcon(String name) {
        BufferedImage image = getBufferedImage(name);
        return (image == null) ? null : new ImageIcon(image);
    }

    /**
     * Get an image as buffered image. Images are read once and then shared.
     *
     * @param name the image file name (or path)
     * @return the image, or null if not found
     */
    public static BufferedImage getBufferedImage(String name) {
        if (name == null || name.length() == 0) {
            return null;
        }
        BufferedImage image = images.get(name);
        if (image != null) {
            return image;
        }
        image = readImage(name);
        if (image == null) {
            if (missingImages.add(name)) {
                Message.printWarning("Resources", "Image '" + name + "' not found");
            }
            return null;
        }
        images.put(name, image);
        return image;
    }

    /** Read an image from the image path, a file or the module loaders. */
    private static BufferedImage readImage(String name) {
        try {
            // The image directories.
            String imagePath = Settings.replaceMetaMappings(Settings.get(IMAGEPATH));
            if (imagePath != null) {
                for (String directory : imagePath.split(";")) {
                    if (directory.trim().length() == 0) {
                        continue;
                    }
                    File file = new File(directory.trim(), name);
                    if (file.isFile()) {
                        return ImageIO.read(file);
                    }
                }
            }
            // A path.
            File file = new File(name);
            if (file.isFile()) {
                return ImageIO.read(file);
            }
            // The modules.
            for (ResourceLoader loader : getLoaders()) {
                InputStream in = loader.getImageResource(name);
                if (in != null) {
                    try {
                        return ImageIO.read(in);
                    } finally {
                        in.close();
                    }
                }
            }
        } catch (Exception e) {
            Message.printError("Resources", e, "Unable to read image '" + name + "'");
        }
        return null;
    }

    // Resources.

    /**
     * Register an embedded resource; it is found under its name from now on.
     *
     * @param resource the resource
     */
    public static void addEmbeddedResource(EmbeddedResource resource) {
        embeddedResources.put(resource.getResourceName(), resource);
    }

    /**
     * Get the resource of a location: an embedded resource, an address or a file.
     *
     * @param location the location
     * @return the resource (that may not exist, see {@link Resource#canInput()})
     */
    public static Resource create(String location) {
        EmbeddedResource embedded = embeddedResources.get(location);
        if (embedded != null) {
            return embedded;
        }
        if (isAddress(location)) {
            return new AddressResource(location);
        }
        return new FileResource(location);
    }

    /** Does the location have a scheme (other than a drive letter)? */
    private static boolean isAddress(String location) {
        int index = location.indexOf(':');
        return index > 1 && (location.startsWith("jar:") || location.indexOf("://") == index);
    }

    /**
     * Open a text resource (UTF-8 for files and addresses).
     *
     * @param location the location
     * @return the reader; the caller closes it
     * @throws IOException when the resource cannot be read
     */
    public static BufferedReader openTextFile(String location) throws IOException {
        EmbeddedResource embedded = embeddedResources.get(location);
        if (embedded != null) {
            return embedded.openTextFile();
        }
        return new BufferedReader(new InputStreamReader(create(location).getInputStream(), StandardCharsets.UTF_8));
    }

    // Properties.

    /**
     * Read a properties (ini) file.
     *
     * @param location the location of the file
     * @return the properties, or null if the file does not exist or cannot be read
     */
    public static Properties getProperties(String location) {
        if (location == null) {
            return null;
        }
        Resource resource = create(location);
        if (!resource.canInput()) {
            return null;
        }
        try {
            InputStream in = resource.getInputStream();
            try {
                Properties properties = new Properties();
                properties.load(in);
                return properties;
            } finally {
                in.close();
            }
        } catch (Exception e) {
            Message.printError("Resources", e, "Unable to read properties '" + location + "'");
        }
        return null;
    }

    /**
     * Read a properties (ini) file on another thread.
     *
     * @param location the location of the file
     * @return a promise for the properties (null if the file does not exist or cannot be read)
     */
    public static APromise<Properties> getPropertiesAsync(final String location) {
        final APromise<Properties> promise = new APromise<Properties>();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                promise.resolve(getProperties(location));
            }
        });
        return promise;
    }

    /**
     * Write a properties (ini) file; missing directories are created. Errors are logged.
     *
     * @param fileName   the file
     * @param properties the properties
     * @param comment    the comment on top of the file
     */
    public static void setProperties(String fileName, Properties properties, String comment) {
        try {
            File file = new File(fileName);
            File parent = file.getAbsoluteFile().getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            OutputStream out = new FileOutputStream(file);
            try {
                properties.store(out, comment);
            } finally {
                out.close();
            }
        } catch (Exception e) {
            Message.printError("Resources", e, "Unable to write properties '" + fileName + "'");
        }
    }

    // Paths.

    /**
     * Get the directory of a file.
     *
     * @param fileName the file
     * @return the directory ("" when the name has none)
     */
    public static String getBase(String fileName) {
        int index = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
        return (index < 0) ? "" : fileName.substring(0, index);
    }

    /**
     * Combine a directory and a relative name; an absolute name is returned as it is.
     *
     * @param base the directory ("" for none)
     * @param name the name
     * @return the combined path
     */
    public static String combine(String base, String name) {
        if (base == null || base.length() == 0 || new File(name).isAbsolute() || isAddress(name)) {
            return name;
        }
        if (base.endsWith("/") || base.endsWith("\\")) {
            return base + name;
        }
        return base + "/" + name;
    }

    /**
     * A resource at an address (URL).
     */
    private static final class AddressResource extends Resource {

        private final String address;

        AddressResource(String address) {
            this.address = address;
        }

        @Override
        public String getLocation() {
            return address;
        }

        @Override
        public boolean canInput() {
            try {
                getInputStream().close();
                return true;
            } catch (IOException e) {
                return false;
            }
        }

        @Override
        public InputStream getInputStream() throws IOException {
            return new URL(address).openStream();
        }
    }
}
