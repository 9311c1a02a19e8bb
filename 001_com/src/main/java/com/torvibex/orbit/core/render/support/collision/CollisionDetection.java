package com.torvibex.orbit.core.render.support.collision;

import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.graphics.ViewGraphics;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * Keeps labels from overlapping: each label is first drawn in a check-in image; it collides when
 * it covers a pixel of a label checked in before, and is kept (checked in) otherwise.
 */
public final class CollisionDetection {

    /** The color to draw in the check-in graphics. */
    public static final Color COLOR = Color.BLACK;

    private final ViewDefinition view;
    private final BufferedImage occupied;
    private final BufferedImage checkin;
    private ViewGraphics checkinGraphics;

    /**
     * @param view The view of the labels.
     */
    public CollisionDetection(ViewDefinition view) {
        this.view = view;
        this.occupied = new BufferedImage(view.getViewWidth(), view.getViewHeight(), BufferedImage.TYPE_INT_ARGB);
        this.checkin = new BufferedImage(view.getViewWidth(), view.getViewHeight(), BufferedImage.TYPE_INT_ARGB);
    }

    /** @return The view of the labels. */
    public ViewDefinition getView() {
        return view;
    }

    /**
     * @return Cleared graphics to draw the next label in (in render coordinates), to be checked
     * with hasCollision.
     */
    public ViewGraphics getCheckinGraphics() {
        if (checkinGraphics != null) {
            checkinGraphics.dispose();
        }
        Graphics2D g = checkin.createGraphics();
        g.setComposite(AlphaComposite.Clear);
        g.fillRect(0, 0, checkin.getWidth(), checkin.getHeight());
        g.dispose();
        checkinGraphics = new ViewGraphics(checkin);
        checkinGraphics.setColor(COLOR);
        return checkinGraphics;
    }

    /**
     * Checks the label drawn in the check-in graphics: if it covers no pixel of an earlier label it
     * is checked in.
     * @param graphics The check-in graphics.
     * @return True if the label collides (and was not checked in).
     */
    public boolean hasCollision(ViewGraphics graphics) {
        int w = checkin.getWidth(), h = checkin.getHeight();
        int[] label = checkin.getRGB(0, 0, w, h, null, 0, w);
        int[] taken = occupied.getRGB(0, 0, w, h, null, 0, w);
        for (int i = 0; i < label.length; i++) {
            if ((label[i] >>> 24) != 0 && (taken[i] >>> 24) != 0) {
                return true;
            }
        }
        for (int i = 0; i < label.length; i++) {
            if ((label[i] >>> 24) != 0) {
                taken[i] = label[i];
            }
        }
        occupied.setRGB(0, 0, w, h, taken, 0, w);
        return false;
    }
}
