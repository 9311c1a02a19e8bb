package com.torvibex.tool.ui.plaf;

import com.explodingpixels.macwidgets.plaf.HudPaintingUtils;
import com.torvibex.tool.ui.OrbitColor;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.basic.BasicGraphicsUtils;
import javax.swing.text.JTextComponent;

/**
 * Painting helpers shared by the UI delegates. The HUD parts use the HUD painting of the Mac
 * widgets library.
 */
public final class OPaintingUtils {

    /** Text color on HUD controls. */
    public static final Color FONT_COLOR = HudPaintingUtils.FONT_COLOR;

    /** Color of the mark of a HUD control while it is pressed. */
    public static final Color PRESSED_MARK_COLOR = HudPaintingUtils.PRESSED_MARK_COLOR;

    /** Opacity of disabled controls. */
    private static final float DISABLED_ALPHA = 0.5f;

    /**
     * Shapes of HUD control backgrounds.
     */
    public static enum Roundedness {
        /** Round background of a radio button. */
        RADIO(HudPaintingUtils.Roundedness.RADIO);

        /** The matching shape of the HUD painting. */
        private final HudPaintingUtils.Roundedness hudRoundedness;

        private Roundedness(HudPaintingUtils.Roundedness hudRoundedness) {
            this.hudRoundedness = hudRoundedness;
        }
    }

    private OPaintingUtils() {
    }

    /**
     * Paints the background of a HUD control, following the button's pressed state.
     *
     * @param g2          The graphics, translated to the control's origin.
     * @param button      The button.
     * @param width       Width of the background.
     * @param height      Height of the background.
     * @param roundedness Shape of the background.
     */
    public static void paintHudControlBackground(Graphics2D g2, AbstractButton button, int width,
                                                 int height, Roundedness roundedness) {
        HudPaintingUtils.paintHudControlBackground(g2, button, width, height,
                roundedness.hudRoundedness);
    }

    /**
     * Makes later painting half transparent when the component is disabled.
     *
     * @param g2        The graphics to change.
     * @param component The component being painted.
     */
    public static void updateGraphicsToPaintDisabledControlIfNecessary(Graphics2D g2,
                                                                      JComponent component) {
        if (!component.isEnabled()) {
            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, DISABLED_ALPHA));
        }
    }

    /**
     * Paints a placeholder text in the editor area of an empty text component.
     *
     * @param g           The graphics.
     * @param component   The text component.
     * @param placeholder The text, nothing is painted when null or empty.
     */
    public static void paintPlaceholder(Graphics g, JTextComponent component, String placeholder) {
        if (placeholder == null || placeholder.length() == 0
                || component.getDocument().getLength() > 0) {
            return;
        }
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                    RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g2.setFont(component.getFont());
            g2.setColor(OrbitColor.GRAY_3);
            FontMetrics fm = g2.getFontMetrics();
            java.awt.Insets insets = component.getInsets();
            int innerHeight = component.getHeight() - insets.top - insets.bottom;
            int y = insets.top + (innerHeight - fm.getHeight()) / 2 + fm.getAscent();
            g2.drawString(placeholder, insets.left, y);
        } finally {
            g2.dispose();
        }
    }

    /**
     * Creates the outline of a button. A segment position ("first", "middle", "last", as in the
     * "JButton.segmentPosition" client property) squares the corners on the joined sides.
     *
     * @param width           Width.
     * @param height          Height.
     * @param arc             Corner diameter, 0 for square corners.
     * @param segmentPosition The segment position, or null for a button standing alone.
     * @return The shape.
     */
    static Shape createButtonShape(int width, int height, float arc, Object segmentPosition) {
        float w = width - 1;
        float h = height - 1;
        if (arc <= 0) {
            return new Rectangle2D.Float(0, 0, w, h);
        }
        Area area = new Area(new RoundRectangle2D.Float(0, 0, w, h, arc, arc));
        if ("first".equals(segmentPosition)) {
            area.add(new Area(new Rectangle2D.Float(w / 2, 0, w / 2, h)));
        } else if ("last".equals(segmentPosition)) {
            area.add(new Area(new Rectangle2D.Float(0, 0, w / 2, h)));
        } else if ("middle".equals(segmentPosition)) {
            return new Rectangle2D.Float(0, 0, w, h);
        }
        return area;
    }

    /**
     * Fills a shape with a vertical gradient.
     *
     * @param g2     The graphics.
     * @param shape  The shape.
     * @param top    Color at the top.
     * @param bottom Color at the bottom.
     */
    static void fillGradient(Graphics2D g2, Shape shape, Color top, Color bottom) {
        Rectangle bounds = shape.getBounds();
        g2.setPaint(new GradientPaint(0, bounds.y, top, 0, bounds.y + bounds.height, bottom));
        g2.fill(shape);
    }

    /**
     * @return True when the button is drawn pressed: armed and pressed, or selected.
     */
    static boolean isDown(AbstractButton button) {
        return (button.getModel().isArmed() && button.getModel().isPressed())
                || button.getModel().isSelected();
    }

    /**
     * Paints the text of a button in the style's text gray, unless the button has a color of its
     * own, and in a lighter gray when disabled.
     *
     * @param g        The graphics.
     * @param button   The button.
     * @param textRect Where the text goes.
     * @param text     The text.
     * @param shift    Offset applied on both axes.
     */
    static void paintButtonText(Graphics g, AbstractButton button, Rectangle textRect, String text,
                                int shift) {
        Color color;
        if (!button.isEnabled()) {
            color = OrbitColor.GRAY_3;
        } else if (button.getForeground() == null || button.getForeground() instanceof UIResource) {
            color = OrbitColor.GRAY_1;
        } else {
            color = button.getForeground();
        }
        FontMetrics fm = g.getFontMetrics(button.getFont());
        Graphics2D g2 = (Graphics2D) g;
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(color);
        BasicGraphicsUtils.drawStringUnderlineCharAt(g, text, button.getDisplayedMnemonicIndex(),
                textRect.x + shift, textRect.y + fm.getAscent() + shift);
    }
}
