package com.torvibex.orbitx.uif.datasetlist;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Path2D;

/**
 * A busy indicator drawn as a bar of moving diagonal stripes. The stripes advance with the
 * clock, so each repaint of the list (every animation tick) moves them on.
 */
public final class DataSetWaiterTextured implements I_DataSetWaiter {

    /** The widest the bar gets, in pixels */
    private static final int MAX_WIDTH = 80;
    /** The distance between two stripes, in pixels */
    private static final int STRIPE_PERIOD = 8;
    /** The time the stripes take to move one period, in milliseconds */
    private static final long CYCLE_MILLIS = 400;

    private static final Color BACKGROUND = new Color(200, 200, 200);
    private static final Color STRIPE = new Color(110, 140, 190);
    private static final Color BORDER = new Color(90, 90, 90);

    private int width;

    @Override
    public void render(Graphics2D g, int x, int y, int width, int height) {
        this.width = Math.max(0, Math.min(width, MAX_WIDTH));
        if (this.width == 0 || height <= 0) {
            return;
        }
        Shape oldClip = g.getClip();
        Color oldColor = g.getColor();
        g.clipRect(x, y, this.width, height);

        /* Background, then the stripes shifted by the phase of the clock. */
        g.setColor(BACKGROUND);
        g.fillRect(x, y, this.width, height);
        int phase = (int) ((System.currentTimeMillis() % CYCLE_MILLIS) * STRIPE_PERIOD / CYCLE_MILLIS);
        g.setColor(STRIPE);
        for (int sx = x - height + phase - STRIPE_PERIOD; sx < x + this.width; sx += STRIPE_PERIOD) {
            Path2D.Double stripe = new Path2D.Double();
            stripe.moveTo(sx, y + height);
            stripe.lineTo(sx + height, y);
            stripe.lineTo(sx + height + STRIPE_PERIOD / 2.0, y);
            stripe.lineTo(sx + STRIPE_PERIOD / 2.0, y + height);
            stripe.closePath();
            g.fill(stripe);
        }

        g.setClip(oldClip);
        g.setColor(BORDER);
        g.drawRect(x, y, this.width - 1, height - 1);
        g.setColor(oldColor);
    }

    @Override
    public int getWidth() {
        return width;
    }

}
