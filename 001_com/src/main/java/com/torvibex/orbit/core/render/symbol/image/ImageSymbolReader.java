package com.torvibex.orbit.core.render.symbol.image;

import com.torvibex.orbit.system.dataset.driver.ResourcePool;
import com.torvibex.tool.itemio.ItemInput;
import com.torvibex.tool.itemio.ItemInputStream;
import com.torvibex.tool.message.Message;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Properties;

/**
 * Reads image symbols: image files (png, jpg, gif, bmp), and links (.url) whose first line is the
 * address of an online image.
 */
public final class ImageSymbolReader {

    private static final String[] IMAGE_EXTENSIONS = { ".png", ".jpg", ".jpeg", ".gif", ".bmp" };
    private static final String LINK_EXTENSION = ".url";
    /** Milliseconds to wait for an online image. */
    private static final int TIMEOUT = 5000;

    private ImageSymbolReader() {
    }

    /**
     * @param resourceName A resource name.
     * @return True for an image or a link to one.
     */
    public static boolean acceptsResource(String resourceName) {
        String name = resourceName.toLowerCase();
        if (name.endsWith(LINK_EXTENSION)) {
            return true;
        }
        for (String e : IMAGE_EXTENSIONS) {
            if (name.endsWith(e)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks, once per library, that the images can be reached: for a link, that its address
     * answers; other resources are always reachable.
     * @param resourcePool The resources of the library.
     * @param resourceName A resource of the library.
     * @return True if the images can be read.
     */
    public static boolean doOneTimeTest(ResourcePool resourcePool, String resourceName) {
        if (!resourceName.toLowerCase().endsWith(LINK_EXTENSION)) {
            return true;
        }
        try {
            URLConnection connection = new URL(readLink(resourcePool, resourceName)).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.connect();
            return true;
        } catch (Exception e) {
            Message.printWarning("ImageSymbolReader", "Cannot reach the image of " + resourceName + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * Reads an image symbol.
     * @param name The symbol name.
     * @param resourceName The resource.
     * @param resourcePool The resources of the library.
     * @param properties The properties of the symbol.
     * @return The symbol.
     * @throws Exception if it cannot be read.
     */
    public static ImageSymbol read(String name, String resourceName, ResourcePool resourcePool, Properties properties) throws Exception {
        if (resourceName.toLowerCase().endsWith(LINK_EXTENSION)) {
            return createOnlineSymbol(name, readLink(resourcePool, resourceName), properties);
        }
        ItemInput input = resourcePool.readResource(resourceName);
        BufferedImage image;
        try {
            image = ImageIO.read(new ItemInputStream(input));
        } finally {
            resourcePool.closeRead(input);
        }
        if (image == null) {
            throw new IllegalArgumentException("ImageSymbolReader : Resource " + resourceName + " is not a readable image");
        }
        return new ImageSymbol(name, image, properties, null);
    }

    /**
     * Reads an online image symbol.
     * @param name The symbol name.
     * @param url The address of the image.
     * @param properties The properties of the symbol.
     * @return The symbol.
     * @throws Exception if the image cannot be read.
     */
    public static ImageSymbol createOnlineSymbol(String name, String url, Properties properties) throws Exception {
        URLConnection connection = new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        BufferedImage image = ImageIO.read(connection.getInputStream());
        if (image == null) {
            throw new IllegalArgumentException("ImageSymbolReader : No readable image at " + url);
        }
        return new ImageSymbol(name, image, properties, url);
    }

    private static String readLink(ResourcePool resourcePool, String resourceName) throws Exception {
        ItemInput input = resourcePool.readResource(resourceName);
        try {
            String line = new BufferedReader(new InputStreamReader(new ItemInputStream(input), "UTF-8")).readLine();
            if (line == null || line.trim().length() == 0) {
                throw new IllegalArgumentException("ImageSymbolReader : Link " + resourceName + " holds no address");
            }
            return line.trim();
        } finally {
            resourcePool.closeRead(input);
        }
    }
}
