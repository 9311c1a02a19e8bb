/*
 * Gives radio buttons a custom look: an 11-pixel round control with a centred dot when selected,
 * antialiased painting, and text drawn in the button's foreground with its mnemonic underlined.
 */
package com.torvibex.tool.ui.plaf;

import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicGraphicsUtils;
import javax.swing.plaf.basic.BasicRadioButtonUI;

public class ORadioButtonUI extends BasicRadioButtonUI {

	private static ORadioButtonUI instance = null;

	/**
	 * Created lazily and returned to every radio button, so all of them share one UI object.
	 */
	public static ComponentUI createUI(JComponent c) {
		if (instance == null) {
			instance = new ORadioButtonUI();
		}
		return instance;
	}

	@Override
	protected void installDefaults(AbstractButton b) {
		super.installDefaults(b);
		b.setIconTextGap(5);
		this.icon = new DotIcon();
	}

	private static class DotIcon implements Icon {
		private final int size = 11;
		private final float dotSize = 3.75f;

		@Override
		public void paintIcon(Component c, Graphics g, int x, int y) {
			AbstractButton b = (AbstractButton) c;
			Graphics2D g2d = (Graphics2D) g.create();
			g2d.translate(x, y);
			OPaintingUtils.paintHudControlBackground(g2d, b, size, size,
					OPaintingUtils.Roundedness.RADIO);
			ButtonModel model = b.getModel();
			if (model.isSelected()) {
				// A pressed, selected button draws its dot in the pressed colour; an unselected
				// button shows only the background.
				g2d.setColor(model.isPressed() ? OPaintingUtils.PRESSED_MARK_COLOR
						: OPaintingUtils.FONT_COLOR);
				// Centres the dot at (11 - 3.75) / 2 = 3.625 on both axes, so it spans 3.625 to
				// 7.375.
				float offset = (getIconWidth() - dotSize) / 2f;
				g2d.fill(new Ellipse2D.Float(offset, offset, dotSize, dotSize));
			}
			g2d.dispose();
		}

		@Override
		public int getIconWidth() {
			return size;
		}

		@Override
		public int getIconHeight() {
			return size;
		}

	}

	@Override
	public void paint(Graphics g, JComponent c) {
		Graphics2D g2d = (Graphics2D) g;
		// The original hints are saved and restored after painting, because this draws on the
		// caller's graphics directly rather than on a copy.
		RenderingHints hints = g2d.getRenderingHints();
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
		OPaintingUtils.updateGraphicsToPaintDisabledControlIfNecessary(
				(Graphics2D) g, c);
		super.paint(g, c);
		g2d.setRenderingHints(hints);
	}

	@Override
	protected void paintText(Graphics g, AbstractButton b, Rectangle textRect,
			String text) {
		// The baseline is the top of the text rectangle plus the font ascent, and both coordinates
		// are moved by the text shift offset.
		FontMetrics fm = g.getFontMetrics(b.getFont());
		int mnemIndex = b.getDisplayedMnemonicIndex();
		g.setColor(b.getForeground());
		BasicGraphicsUtils.drawStringUnderlineCharAt(g, text, mnemIndex,
				textRect.x + getTextShiftOffset(), textRect.y + fm.getAscent()
						+ getTextShiftOffset());
	}
}
