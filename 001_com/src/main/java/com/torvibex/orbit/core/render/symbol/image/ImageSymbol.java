package com.torvibex.orbit.core.render.symbol.image;

import com.torvibex.orbit.core.render.graphics.ViewGraphics;
import com.torvibex.orbit.core.render.symbol.Symbol;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Properties;

/**
 * A symbol showing an image, fitted in the symbol with its aspect ratio. Its properties give the
 * image size ("image_width" and "image_height").
 */
public final class ImageSymbol extends Symbol {

    private final BufferedImage image;
    private String imageURL;

    /**
     * @param name The name.
     * @param image The image.
     * @param configuration The properties of the symbol (may be null).
     * @param imageURL The address the image was read from (may be null).
     */
    public ImageSymbol(String name, BufferedImage image, Properties configuration, String imageURL) {
        super(name, "IMAGE", configuration);
        this.image = image;
        this.imageURL = imageURL;
        getProperties().setProperty("image_width", Integer.toString(image.getWidth()));
        getProperties().setProperty("image_height", Integer.toString(image.getHeight()));
    }

    /** @return The image. */
    public BufferedImage getImage() {
        return image;
    }

    /** @return The properties of the symbol. */
    public Properties getConfiguration() {
        return getProperties();
    }

    /** @return The address the image was read from (may be null). */
    public String getImageURL() {
        return imageURL;
    }

    /** @param imageURL The address the image was read from. */
    public void setImageURL(String imageURL) {
        this.imageURL = imageURL;
    }

    @Override
    public void render(ViewGraphics graphics, Color outlineColor, Color fillColor, HashMap<String, Object> hints) {
        double w = image.getWidth(), h = image.getHeight();
        double s = 1.0 / Math.max(w, h);
        // Image rows go down while symbol units go up
        AffineTransform t = AffineTransform.getTranslateInstance(-0.5 * w * s, 0.5 * h * s);
        t.scale(s, -s);
        graphics.drawImage(null, t, 0.0, image);
    }
}
