package com.torvibex.orbitx.uif.about;

import com.torvibex.tool.resource.Resources;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.JPanel;

/**
 * Shows the splash image of the application, scaled to fit the panel: the first of the given
 * image resources that can be loaded.
 */
public final class SplashImagesPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    /** The image shown (null if none of the resources could be loaded) */
    private Image image;

    /**
     * Create the panel.
     * @param imageNames - the names of the image resources to try, in order
     */
    public SplashImagesPanel(String[] imageNames) {
        setBackground(Color.white);
        for (String name : imageNames) {
            Image candidate = Resources.getImage(name);
            if (candidate != null && candidate.getWidth(null) > 0) {
                image = candidate;
                setPreferredSize(new Dimension(candidate.getWidth(null), candidate.getHeight(null)));
                break;
            }
        }
    }

    /** Paint the image centered, scaled down to fit the panel. */
    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (image == null) {
            return;
        }
        int imageWidth = image.getWidth(null);
        int imageHeight = image.getHeight(null);
        double scale = Math.min(1.0, Math.min((double) getWidth() / imageWidth, (double) getHeight() / imageHeight));
        int width = (int) Math.round(imageWidth * scale);
        int height = (int) Math.round(imageHeight * scale);
        g.drawImage(image, (getWidth() - width) / 2, (getHeight() - height) / 2, width, height, this);
    }
}
