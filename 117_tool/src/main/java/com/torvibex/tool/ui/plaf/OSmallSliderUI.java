package com.torvibex.tool.ui.plaf;

import com.torvibex.tool.ui.OrbitColor;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;

import javax.swing.JComponent;
import javax.swing.JSlider;
import javax.swing.plaf.basic.BasicSliderUI;

/**
 * A slider with a thin track and a small round thumb. The part of the track below the thumb is
 * drawn darker. The same delegate paints HUD sliders, in light colors for dark windows.
 */
public class OSmallSliderUI extends BasicSliderUI {

    /** Thumb diameter in pixels. */
    private static final int THUMB_SIZE = 11;
    /** Track thickness in pixels. */
    private static final float TRACK_THICKNESS = 3f;
    /** HUD track color. */
    private static final Color HUD_TRACK_COLOR = new Color(255, 255, 255, 70);
    /** HUD thumb outline color. */
    private static final Color HUD_THUMB_BORDER_COLOR = new Color(0, 0, 0, 160);

    /** Extra room in pixels across the track. */
    private final int offsetHeight;
    /** True for the HUD colors. */
    private boolean hud;

    /**
     * Creates the delegate.
     *
     * @param offsetHeight Extra room in pixels added across the track (above and below a
     *                     horizontal slider).
     */
    public OSmallSliderUI(int offsetHeight) {
        super(null);
        this.offsetHeight = offsetHeight;
    }

    /**
     * Creates a slider for HUD windows.
     *
     * @return The slider, 0 to 100.
     */
    public static JSlider createHudSlider() {
        JSlider slider = new JSlider();
        OSmallSliderUI ui = new OSmallSliderUI(0);
        ui.setHudColors(true);
        slider.setUI(ui);
        slider.setOpaque(false);
        slider.setForeground(OPaintingUtils.FONT_COLOR);
        return slider;
    }

    /**
     * Switches between the HUD colors and the normal ones.
     *
     * @param hud True for the HUD colors.
     */
    protected void setHudColors(boolean hud) {
        this.hud = hud;
    }

    @Override
    protected Dimension getThumbSize() {
        return new Dimension(THUMB_SIZE, THUMB_SIZE);
    }

    @Override
    public Dimension getPreferredSize(JComponent c) {
        Dimension size = super.getPreferredSize(c);
        if (slider.getOrientation() == JSlider.HORIZONTAL) {
            size.height += offsetHeight;
        } else {
            size.width += offsetHeight;
        }
        return size;
    }

    @Override
    public void paint(Graphics g, JComponent c) {
        Graphics2D g2 = (Graphics2D) g;
        RenderingHints hints = g2.getRenderingHints();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        super.paint(g, c);
        g2.setRenderingHints(hints);
    }

    @Override
    public void paintTrack(Graphics g) {
        int thumbCenter = slider.getOrientation() == JSlider.HORIZONTAL
                ? thumbRect.x + thumbRect.width / 2 : thumbRect.y + thumbRect.height / 2;
        if (slider.getOrientation() == JSlider.HORIZONTAL) {
            // Filled from the minimum (left, or right when inverted) to the thumb.
            int start = slider.getInverted() ? trackRect.x + trackRect.width : trackRect.x;
            paintTrackRange(g, start, thumbCenter);
        } else {
            int start = slider.getInverted() ? trackRect.y : trackRect.y + trackRect.height;
            paintTrackRange(g, start, thumbCenter);
        }
    }

    /**
     * Paints the track, darker between two positions along it.
     *
     * @param g    The graphics.
     * @param from First position, in pixels along the slider.
     * @param to   Second position.
     */
    protected void paintTrackRange(Graphics g, int from, int to) {
        Graphics2D g2 = (Graphics2D) g.create();
        OPaintingUtils.updateGraphicsToPaintDisabledControlIfNecessary(g2, slider);
        g2.setStroke(new BasicStroke(TRACK_THICKNESS, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        boolean horizontal = slider.getOrientation() == JSlider.HORIZONTAL;
        float cx = trackRect.x + trackRect.width / 2f;
        float cy = trackRect.y + trackRect.height / 2f;
        g2.setColor(hud ? HUD_TRACK_COLOR : OrbitColor.GRAY_4);
        if (horizontal) {
            g2.draw(new Line2D.Float(trackRect.x, cy, trackRect.x + trackRect.width, cy));
        } else {
            g2.draw(new Line2D.Float(cx, trackRect.y, cx, trackRect.y + trackRect.height));
        }
        if (slider.isEnabled() && from != to) {
            g2.setColor(hud ? OPaintingUtils.FONT_COLOR : OrbitColor.GRAY_2);
            if (horizontal) {
                g2.draw(new Line2D.Float(from, cy, to, cy));
            } else {
                g2.draw(new Line2D.Float(cx, from, cx, to));
            }
        }
        g2.dispose();
    }

    @Override
    public void paintThumb(Graphics g) {
        paintThumbAt(g, thumbRect);
    }

    /**
     * Paints a thumb in the given rectangle.
     */
    protected void paintThumbAt(Graphics g, Rectangle rect) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        OPaintingUtils.updateGraphicsToPaintDisabledControlIfNecessary(g2, slider);
        int size = Math.min(rect.width, rect.height) - 1;
        Ellipse2D thumb = new Ellipse2D.Float(rect.x + (rect.width - 1 - size) / 2f,
                rect.y + (rect.height - 1 - size) / 2f, size, size);
        if (hud) {
            OPaintingUtils.fillGradient(g2, thumb, Color.WHITE, OPaintingUtils.FONT_COLOR.darker());
            g2.setColor(HUD_THUMB_BORDER_COLOR);
        } else {
            OPaintingUtils.fillGradient(g2, thumb, OrbitColor.WHITE, OrbitColor.GRAY_5);
            g2.setColor(OrbitColor.GRAY_2);
        }
        g2.draw(thumb);
        g2.dispose();
    }

    @Override
    public void paintFocus(Graphics g) {
        // The thumb alone shows the slider; no focus rectangle is drawn.
    }
}
