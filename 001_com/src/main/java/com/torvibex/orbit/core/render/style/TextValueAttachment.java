package com.torvibex.orbit.core.render.style;

import java.awt.image.BufferedImage;
import java.util.Properties;

/**
 * An image attached to a text value, with properties.
 */
public final class TextValueAttachment {

    private final BufferedImage image;
    private final Properties properties;

    private TextValueAttachment(BufferedImage image, Properties properties) {
        this.image = image;
        this.properties = properties;
    }

    /**
     * @param image The image.
     * @param properties Properties of the attachment (may be empty).
     * @return An image attachment.
     */
    public static TextValueAttachment createImage(BufferedImage image, Properties properties) {
        if (image == null) {
            throw new IllegalArgumentException("TextValueAttachment : No image");
        }
        return new TextValueAttachment(image, properties == null ? new Properties() : properties);
    }

    /** @return The image. */
    public BufferedImage getImage() {
        return image;
    }

    /** @return The properties. */
    public Properties getProperties() {
        return properties;
    }
}
