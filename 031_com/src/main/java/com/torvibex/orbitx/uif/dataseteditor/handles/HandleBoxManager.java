package com.torvibex.orbitx.uif.dataseteditor.handles;

import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.client.I_ViewportOverlay;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.orbitx.uif.viewport.ViewportFunction;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionGroup;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Shows handle boxes around the handled object of a function group (for instance the selected
 * objects) while the group's handle mode function, or a function that uses or shows handle
 * boxes, is active. A press beside the boxes is passed to the default function of the viewport,
 * so that objects can still be selected while editing.
 */
public final class HandleBoxManager 
{

	/**
	 * A function that handles presses that fall beside the handle boxes (the selection).
	 */
	public interface DefaultFunction extends ViewportFunction 
	{
		/** Return true if the default viewport popup menu may be shown while this function is active. */
		public boolean allowsDefaultPopup();

		/** Handle a mouse press that fell beside the handle boxes. */
		public void doDefaultAction(HandleBoxManager manager, MouseEvent e);
	}

	/**
	 * An object whose extent gets handle boxes.
	 */
	public interface HandledObject 
	{
		/** Get the extent in system coordinates, or null when there is nothing to handle. */
		public Rectangle2D getHandleBounds();
	}

	/** The size of a handle box in pixels */
	private static final int BOX_SIZE = 7;

	private ViewportFunctionGroup group;
	private HandledObject handledObject;
	private ViewportFunction mode;
	/** The boxes of the last rendering, in render coordinates */
	private ArrayList<Rectangle2D> boxes = new ArrayList<Rectangle2D>();
	/** The extent of the last rendering, in render coordinates (null for none) */
	private Rectangle2D renderedBounds;

	/**
	 * Create the manager of a function group and attach it to the group's viewport.
	 */
	public HandleBoxManager(ViewportFunctionGroup group)
	{
		if (group == null)
			throw new IllegalArgumentException("HandleBoxManager : The function group is null");
		this.group = group;

		I_ViewportComponent viewportComponent = getViewportComponent();
		if (viewportComponent != null)
		{
			viewportComponent.addOverlay(new I_ViewportOverlay()
			{
				@Override
				public void renderViewportOverlay(Graphics2D graphics, ViewDefinition viewDefinition, TreeMap<String, Object> providers)
				{ render(graphics, viewDefinition); }
			});
			viewportComponent.getComponent().addMouseListener(new MouseAdapter()
			{
				@Override
				public void mousePressed(MouseEvent e)
				{ pressed(e); }
			});
		}
	}

	private I_ViewportComponent getViewportComponent()
	{
		ViewportFunctionManager manager = group.getManager();
		return (manager == null) ? null : manager.getViewportComponent();
	}

	/** Set the object that gets the handle boxes (null for none). */
	public final void setHandledObject(HandledObject handledObject)
	{
		this.handledObject = handledObject;
		resetHandleBoxes();
	}

	/** Set the function whose activity shows the handle boxes (the edit mode). */
	public final void setMode(ViewportFunction mode)
	{
		this.mode = mode;
		resetHandleBoxes();
	}

	/**
	 * Drop the current boxes and draw them again from the handled object, for instance after it
	 * changed.
	 */
	public final void resetHandleBoxes()
	{
		synchronized (this)
		{
			boxes = new ArrayList<Rectangle2D>();
			renderedBounds = null;
		}
		I_ViewportComponent viewportComponent = getViewportComponent();
		if (viewportComponent != null)
			viewportComponent.getComponent().repaint();
	}

	/** Return true if the boxes are shown: the active function is the mode or works with boxes. */
	private boolean isShowing()
	{
		ViewportFunctionManager manager = group.getManager();
		if (manager == null || handledObject == null)
			return false;
		ViewportFunction active = manager.getActiveFunction();
		if (active == null)
			return false;
		return active == mode || active instanceof UsesHandleBoxes || active instanceof ShowsHandleBoxes;
	}

	/**
	 * Get the index of the handle box at a point of the viewport component (0-7 clockwise from
	 * the top left corner), or -1 when the point is on none.
	 */
	private int findHandleBox(int x, int y)
	{
		I_ViewportComponent viewportComponent = getViewportComponent();
		if (viewportComponent == null)
			return -1;
		Point2D p = viewportComponent.getComponentToViewportTransform().transform(new Point2D.Double(x, y), null);
		synchronized (this)
		{
			for (int i = 0; i < boxes.size(); i++)
			{
				if (boxes.get(i).contains(p))
					return i;
			}
		}
		return -1;
	}

	/** Draw the boxes of the handled object. */
	private void render(Graphics2D g, ViewDefinition viewDefinition)
	{
		if (!isShowing() || !viewDefinition.hasSystemArea())
			return;
		Rectangle2D bounds = handledObject.getHandleBounds();
		if (bounds == null)
			return;

		/* Corners of the extent in render coordinates. */
		AffineTransform toRender = viewDefinition.getWorkSet().getSystemToRenderTransform();
		Rectangle2D r = toRender.createTransformedShape(bounds).getBounds2D();
		double[] xs = { r.getMinX(), r.getCenterX(), r.getMaxX() };
		double[] ys = { r.getMinY(), r.getCenterY(), r.getMaxY() };
		int[][] order = { {0, 0}, {1, 0}, {2, 0}, {2, 1}, {2, 2}, {1, 2}, {0, 2}, {0, 1} };

		ArrayList<Rectangle2D> newBoxes = new ArrayList<Rectangle2D>();
		double half = BOX_SIZE / 2.0;
		for (int[] corner : order)
			newBoxes.add(new Rectangle2D.Double(xs[corner[0]] - half, ys[corner[1]] - half, BOX_SIZE, BOX_SIZE));
		synchronized (this)
		{
			boxes = newBoxes;
			renderedBounds = r;
		}

		/* Dashed extent, then white boxes with a black outline. */
		g.setColor(Color.darkGray);
		g.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[] { 4f, 4f }, 0f));
		g.draw(r);
		g.setStroke(new BasicStroke(1f));
		for (Rectangle2D box : newBoxes)
		{
			g.setColor(Color.white);
			g.fill(box);
			g.setColor(Color.black);
			g.draw(box);
		}
	}

	/**
	 * A press beside the boxes and the extent goes to the default function while boxes are
	 * shown by a function that is not itself the default one.
	 */
	private void pressed(MouseEvent e)
	{
		if (!isShowing())
			return;
		ViewportFunctionManager manager = group.getManager();
		if (manager.getActiveFunction() instanceof DefaultFunction)
			return;
		if (findHandleBox(e.getX(), e.getY()) >= 0)
			return;
		Rectangle2D extent;
		synchronized (this)
		{ extent = renderedBounds; }
		if (extent != null)
		{
			Point2D p = getViewportComponent().getComponentToViewportTransform().transform(new Point2D.Double(e.getX(), e.getY()), null);
			if (extent.contains(p))
				return;
		}
		DefaultFunction defaultFunction = findDefaultFunction(manager);
		if (defaultFunction != null)
			defaultFunction.doDefaultAction(this, e);
	}

	/** The default function of the manager, else the first default function of its groups. */
	private static DefaultFunction findDefaultFunction(ViewportFunctionManager manager)
	{
		if (manager.getDefaultFunction() instanceof DefaultFunction)
			return (DefaultFunction)manager.getDefaultFunction();
		for (ViewportFunctionGroup g : manager.list())
		{
			for (ViewportFunction function : g.getFunctions())
			{
				if (function instanceof DefaultFunction)
					return (DefaultFunction)function;
			}
		}
		return null;
	}

}
