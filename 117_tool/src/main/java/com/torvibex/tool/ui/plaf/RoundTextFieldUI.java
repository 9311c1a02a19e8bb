package com.torvibex.tool.ui.plaf;

import com.torvibex.tool.ui.OrbitColor;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.RoundRectangle2D;

import javax.swing.UIManager;
import javax.swing.border.AbstractBorder;
import javax.swing.border.Border;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.basic.BasicTextFieldUI;
import javax.swing.text.JTextComponent;

/**
 * A rounded text field. With the client property "useSearchIcon" set to "true" it shows a
 * magnifier on the left; with "useCrossIcon" set to "true" it shows a cross on the right that
 * clears the search through the listener given to includeClearOption.
 */
public class RoundTextFieldUI extends BasicTextFieldUI {

    /** Size in pixels of the icons. */
    protected static final int ICON_SIZE = 12;
    /** Space in pixels between the rounded edge and the icons or the text. */
    private static final int PADDING = 6;
    /** Space in pixels between an icon and the text. */
    private static final int ICON_GAP = 4;

    /** Listener clearing the search, or null. */
    private ClearSearchListener clearListener;
    /** Text shown while the field is empty, or null. */
    private String placeholder;

    /** Handles clicks on the cross and the cursor over it. */
    private final MouseAdapter mouseHandler = new MouseAdapter() {
        @Override
        public void mouseClicked(MouseEvent e) {
            JTextComponent c = getComponent();
            if (clearListener != null && c.isEnabled() && isInClearZone(e.getX())) {
                clearListener.clearSearch(c);
            }
        }

        @Override
        public void mouseMoved(MouseEvent e) {
            if (clearListener != null) {
                getComponent().setCursor(isInClearZone(e.getX())
                        ? Cursor.getDefaultCursor() : Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
            }
        }
    };

    /** Repaints the placeholder when the focus changes. */
    private final FocusAdapter focusHandler = new FocusAdapter() {
        @Override
        public void focusGained(FocusEvent e) {
            getComponent().repaint();
        }

        @Override
        public void focusLost(FocusEvent e) {
            getComponent().repaint();
        }
    };

    /**
     * Makes the cross clear the search through the listener.
     *
     * @param listener The listener, called with the field when the cross is clicked.
     */
    public void includeClearOption(ClearSearchListener listener) {
        this.clearListener = listener;
    }

    /**
     * Shows a text in the field while it is empty and not focused.
     *
     * @param placeholder The text, null for none.
     */
    public void includeSearchPlaceholder(String placeholder) {
        this.placeholder = placeholder;
        JTextComponent c = getComponent();
        if (c != null) {
            c.repaint();
        }
    }

    /**
     * @return The area where the text is drawn; left of it is the search icon, right of it the
     * cross.
     */
    public Rectangle getTextRect() {
        Rectangle r = getVisibleEditorRect();
        return r != null ? r : new Rectangle();
    }

    /**
     * @return The color of text typed in the field.
     */
    public Color getForegroundColor() {
        Color color = UIManager.getColor("TextField.foreground");
        return color != null ? color : Color.BLACK;
    }

    @Override
    protected void installDefaults() {
        super.installDefaults();
        JTextComponent c = getComponent();
        c.setOpaque(false);
        Border border = c.getBorder();
        if (border == null || border instanceof UIResource) {
            c.setBorder(new ZoneBorder());
        }
    }

    @Override
    protected void installListeners() {
        super.installListeners();
        getComponent().addMouseListener(mouseHandler);
        getComponent().addMouseMotionListener(mouseHandler);
        getComponent().addFocusListener(focusHandler);
    }

    @Override
    protected void uninstallListeners() {
        getComponent().removeMouseListener(mouseHandler);
        getComponent().removeMouseMotionListener(mouseHandler);
        getComponent().removeFocusListener(focusHandler);
        super.uninstallListeners();
    }

    @Override
    protected void paintSafely(Graphics g) {
        JTextComponent c = getComponent();
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        float arc = Math.min(c.getHeight(), 2 * OrbitComponents.DefaultRounding);
        RoundRectangle2D shape = new RoundRectangle2D.Float(0, 0, c.getWidth() - 1, c.getHeight() - 1,
                arc, arc);
        g2.setColor(c.isEnabled() && c.isEditable() ? c.getBackground() : OrbitColor.GRAY_6);
        g2.fill(shape);
        g2.setColor(c.hasFocus() ? OrbitColor.GRAY_2 : OrbitColor.GRAY_4);
        g2.draw(shape);

        int iconY = (c.getHeight() - ICON_SIZE) / 2;
        if (hasSearchIcon(c)) {
            paintSearchIcon(g2, PADDING, iconY);
        }
        if (hasClearIcon(c) && c.getDocument().getLength() > 0) {
            new CrossIcon(ICON_SIZE).paintIcon(c, g2, c.getWidth() - PADDING - ICON_SIZE, iconY);
        }
        g2.dispose();

        super.paintSafely(g);
        if (isPlaceholderShown(c)) {
            OPaintingUtils.paintPlaceholder(g, c, placeholder);
        }
    }

    /**
     * @return True when the search icon is shown.
     */
    protected boolean hasSearchIcon(JTextComponent c) {
        return "true".equals(c.getClientProperty("useSearchIcon"));
    }

    /**
     * @return True when the cross is shown.
     */
    protected boolean hasClearIcon(JTextComponent c) {
        return "true".equals(c.getClientProperty("useCrossIcon"));
    }

    /**
     * @return True when the placeholder is painted; by default while the field is empty and not
     * focused.
     */
    protected boolean isPlaceholderShown(JTextComponent c) {
        return !c.hasFocus() && c.getDocument().getLength() == 0;
    }

    /**
     * @return The width in pixels taken by the search icon.
     */
    protected int getSearchIconWidth() {
        return ICON_SIZE;
    }

    /**
     * Paints the search icon, a magnifier.
     *
     * @param g2 The graphics.
     * @param x  Left of the icon.
     * @param y  Top of the icon.
     */
    protected void paintSearchIcon(Graphics2D g2, int x, int y) {
        g2.setColor(OrbitColor.GRAY_2);
        g2.setStroke(new BasicStroke(1.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        float lens = ICON_SIZE * 0.6f;
        g2.draw(new Ellipse2D.Float(x + 0.5f, y + 0.5f, lens, lens));
        float handle = x + lens * 0.85f;
        g2.draw(new Line2D.Float(handle, y + lens * 0.85f, x + ICON_SIZE - 1, y + ICON_SIZE - 1));
    }

    /**
     * @return True when x is over the cross.
     */
    private boolean isInClearZone(int x) {
        JTextComponent c = getComponent();
        return hasClearIcon(c) && x >= c.getWidth() - PADDING - ICON_SIZE - ICON_GAP;
    }

    /**
     * Padding border leaving room for the icons shown.
     */
    private class ZoneBorder extends AbstractBorder implements UIResource {

        @Override
        public Insets getBorderInsets(Component component, Insets insets) {
            JTextComponent c = (JTextComponent) component;
            insets.top = 3;
            insets.bottom = 3;
            insets.left = PADDING + (hasSearchIcon(c) ? getSearchIconWidth() + ICON_GAP : 0);
            insets.right = PADDING + (hasClearIcon(c) ? ICON_SIZE + ICON_GAP : 0);
            return insets;
        }
    }
}
