package com.torvibex.orbitx.uif.util;

import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

/**
 * Zooms the picture of a viewport component around its centre while the mouse is dragged up (in)
 * or down (out); the release gives the zoom factor.
 */
public class MouseSmartZoom extends MouseDragTool {

	/** Pixels of drag that double (or halve) the scale at speed 1. */
	private static final double PIXELS_PER_DOUBLING = 100.0;

	/** Speed of the zoom (1 for the default). */
	private double speed = 1.0;

	/**
	 * @param viewportComponent the viewport component
	 */
	public MouseSmartZoom(I_ViewportComponent viewportComponent) {
		super(viewportComponent);
	}

	/**
	 * @return the speed of the zoom
	 */
	public double getSpeed() {
		return speed;
	}

	/**
	 * @param speed the speed of the zoom (1 for the default, higher zooms faster)
	 */
	public void setSpeed(double speed) {
		this.speed = speed;
	}

	/**
	 * Start zooming at the point pressed.
	 *
	 * @param e the mouse event
	 */
	public void mousePressed(MouseEvent e) {
		startDrag(e);
	}

	/**
	 * Zoom the picture with the mouse.
	 *
	 * @param e the mouse event
	 */
	public void mouseDragged(MouseEvent e) {
		followDrag(e);
	}

	/**
	 * End the zoom.
	 *
	 * @param e the mouse event
	 * @param center set to the centre of the zoom, in component pixels
	 * @return the zoom factor (above 1 zooms in, 1 without press or movement)
	 */
	public double mouseReleased(MouseEvent e, Point center) {
		if (!dragging) {
			return 1.0;
		}
		endDrag(e);
		Component component = viewportComponent.getComponent();
		center.setLocation(component.getWidth() / 2, component.getHeight() / 2);
		return getFactor();
	}

	/** The factor of the current drag: dragging up zooms in. */
	private double getFactor() {
		return Math.pow(2.0, (start.y - current.y) * speed / PIXELS_PER_DOUBLING);
	}

	@Override
	protected void paintFrame(Graphics2D g, BufferedImage snapshot) {
		double factor = getFactor();
		double cx = snapshot.getWidth() / 2.0;
		double cy = snapshot.getHeight() / 2.0;
		AffineTransform transform = AffineTransform.getTranslateInstance(cx, cy);
		transform.scale(factor, factor);
		transform.translate(-cx, -cy);
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(snapshot, transform, null);
	}
}
