/*
 * Draws image-segmentation results as a translucent overlay on a 2D viewport and turns mouse,
 * wheel, resize and key input into edits of the current segmentation object. Each segmentation
 * buffer is rebuilt into one small square path per set pixel, placed in render coordinates, and
 * those squares are filled on renders while drawing is enabled, except in brush mode. The squares
 * depend on the current view transform, so drags, wheel moves and resizes first clear them and
 * restart a 500 ms timer, and the rebuild runs only when that timer fires. Input handling exists
 * only while setDrawOnMapcanvas has enabled it, and that method adds or removes every listener
 * together.
 */
package com.torvibex.app.ext.image_pixel_creator.overlay;

import com.torvibex.app.ext.image_pixel_creator.ImagePixelCreatorExtension;
import com.torvibex.app.ext.image_pixel_creator.control.ControlPanel;
import com.torvibex.app.ext.image_pixel_creator.model.ImageSegmentationDesignWindow;
import com.torvibex.app.ext.image_pixel_creator.model.ImageSegmentationObject;
import com.torvibex.app.ext.image_pixel_creator.model.SegmentationBuffer;
import com.torvibex.app.ext.image_pixel_creator.model.SegmentationImageBox;
import com.torvibex.app.ext.image_pixel_creator.model.SegmentationObject;
import com.torvibex.app.ext.image_pixel_creator.model.SegmentationPixelObject;
import com.torvibex.detection.detector.model.SegmentationConfigObject;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateIterator;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_ViewportOverlay;
import com.torvibex.tool.image.BufferedImageFactory;
import com.torvibex.tool.image.buffer.IntBufferImage;
import com.torvibex.tool.image.util.ImageUtil;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.resource.Resources;

import java.awt.AWTEvent;
import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.TreeMap;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Viewport overlay class for image segmentation objects
 * 
 *
 */
public final class ImageSegmentationMap2DOverlay implements I_ViewportOverlay, AWTEventListener, ActionListener, ComponentListener, MouseListener, MouseMotionListener, MouseWheelListener
{
	/**
	 * Source of the viewport, design window, extension and application; handlers read the design
	 * window's current segmentation object through it at call time rather than caching it.
	 */
	private ControlPanel controlPanel;

	/**
	 * Checked first by rendering and by the input handlers; while false the overlay draws nothing
	 * and ignores events.
	 */
	private boolean drawOnMapcanvas;
	/**
	 * Last mouse position in component pixels; set by mouseMoved and cleared to null by
	 * mouseExited, which hides the brush outline.
	 */
	private Point mousePoint;
	/**
	 * Reset to false on every dispatched key event and set true only while a key-pressed event for
	 * Control is being handled.
	 */
	private boolean ctrlKeyActive;
	private BufferedImage removeIcon;
	/**
	 * Boxes hit-tested in component coordinates for hover and delete; on press the first one
	 * containing the point is used.
	 */
	private ArrayList<SegmentationImageBox> imageBoxes;
	/**
	 * One of the MODE_ constants; only MODE_BRUSH changes behaviour here, and any other value
	 * takes the pixel-square drawing path.
	 */
	private int mode;
	/**
	 * Single-shot debounce timer: handlers restart it, and actionPerformed stops it before
	 * rebuilding.
	 */
	private Timer timer;


	/**
	 * Mask array of width times height of the original image; empty until the first brush click
	 * allocates it.
	 */
	private int[] brushPixels;
	/**
	 * Non-null exactly while a brush stroke is in progress, which is how mouseClicked tells a
	 * start click from a finishing click.
	 */
	private BufferedImage brushImage;
	private Graphics2D brushGraphics;
	public final static int MODE_BRUSH     = 0;
	public final static int MODE_RECTANGLE = 1;
	public final static int MODE_LINE      = 2;
	public final static int MODE_CIRCLE    = 3;
	public final static int MODE_POLYGON   = 4;

	/**
	 * New
	 * 
	 * @param controlPanel
	 */
	public ImageSegmentationMap2DOverlay(ControlPanel controlPanel)
	{
		this.controlPanel = controlPanel;
		this.drawOnMapcanvas = false;

		this.removeIcon = ImageUtil.toBufferedImage(Resources.getImage("remove_pixel_object.png"));
		this.imageBoxes = new ArrayList<SegmentationImageBox>();

		this.mode = MODE_RECTANGLE;

		// Registering at construction means renderViewportOverlay is called even before drawing is
		// enabled; its drawOnMapcanvas check covers that case.
		this.controlPanel.getViewportComponent2D().addOverlay(this);
		// 500 ms delay with this object as listener, so the rebuild runs on the Swing event thread
		// inside actionPerformed.
		this.timer = new Timer(500, this);
		
		// Empty rather than null, so the field is never null before a brush stroke allocates the
		// real mask.
		this.brushPixels = new int[0];
	}



	/**
	 * Get mouse point
	 * 
	 * @return
	 */
	public final Point getMousePoint()
	{
		return mousePoint;
	}

	
	
	/**
	 * Check ctrl key
	 * 
	 * @return
	 */
	public final boolean isCtrlKeyActive()
	{
		return ctrlKeyActive;
	}
	
	
	public final void setMode(int mode)
	{
		this.mode = mode;
		// Switching mode drops any hover cursor left over from the previous mode.
		this.controlPanel.getImageSegmentationDesignWindow().setActiveCursor(Cursor.DEFAULT_CURSOR);
	}	
		

	private boolean isBrushMode()
	{
		if(mode==MODE_BRUSH)
		{
			return true;
		}
		return false;
	}
	
	
	
	/**
	 * Enable and disable drawing on the mapcanvas use for mouse-events
	 * 
	 * @param draw
	 */
	public final void setDrawOnMapcanvas(boolean draw)
	{
		this.drawOnMapcanvas = draw;
		// The add and remove calls mirror each other, so enabling and disabling in turn leaves no
		// listener behind; the key listener sits on the toolkit, so Control and arrow keys are
		// seen whichever component has focus.
		if(drawOnMapcanvas==true)
		{
			this.controlPanel.getViewportComponent2D().getComponent().addMouseMotionListener(this);
			this.controlPanel.getViewportComponent2D().getComponent().addMouseListener(this);
			this.controlPanel.getViewportComponent2D().getComponent().addMouseWheelListener(this);
			this.controlPanel.getViewportComponent2D().getComponent().addComponentListener(this);
			this.controlPanel.getApplication().getContainer().getToolkit().addAWTEventListener(this, AWTEvent.KEY_EVENT_MASK);
		}
		else
		{
			this.controlPanel.getViewportComponent2D().getComponent().removeMouseMotionListener(this);
			this.controlPanel.getViewportComponent2D().getComponent().removeMouseListener(this);
			this.controlPanel.getViewportComponent2D().getComponent().removeMouseWheelListener(this);
			this.controlPanel.getViewportComponent2D().getComponent().removeComponentListener(this);
			this.controlPanel.getApplication().getContainer().getToolkit().removeAWTEventListener(this);			
		}				
	}
	
	
	

	/**
	 * Maps one system coordinate to render coordinates with the view's current transform;
	 * createPixelBounds calls it once per set pixel and rendering uses it to place the origin
	 * cross.
	 */
	private static Point2D.Double systemToRenderPoint(ViewDefinition viewDefinition2D, double x, double y)
	{
		Point2D.Double pointInput  = new Point2D.Double(x, y);
		Point2D.Double pointOutput = new Point2D.Double();

		AffineTransform affineTransform = viewDefinition2D.getWorkSet().getSystemToRenderTransform();
		affineTransform.transform(pointInput, pointOutput);
		return pointOutput;
	}


	/**
	 * System to Render-Transformation
	 * 
	 * @param viewDefinition2D
	 * @param sPath
	 * @return
	 */
	private static SPath transformPath(ViewDefinition viewDefinition2D, SPath sPath)
	{
		AffineTransform affineTransform = viewDefinition2D.getWorkSet().getSystemToRenderTransform();

		// Builds a closed polyline in render coordinates: the first transformed point starts the
		// path with moveTo and each later one adds a lineTo, so a three-point input gives a closed
		// triangle.
		CoordinateIterator coordinateIterator = sPath.getCoordinateIterator();
		SPath outputPath = new SPath(CoordinateModel.CM_2D);

		while (coordinateIterator.hasNext() == true)
		{
			Coordinate inputCoordinate = coordinateIterator.next();

			Point2D.Double wp = new Point2D.Double();
			affineTransform.transform(new Point2D.Double(inputCoordinate.getX(), inputCoordinate.getY()), wp);
			if (outputPath.isEmpty() == true)
			{
				outputPath.moveTo(new Coord2dDouble(wp.getX(), wp.getY()));
			}
			else
			{
				outputPath.lineTo(new Coord2dDouble(wp.getX(), wp.getY()));
			}
		}

		outputPath.close();
		return outputPath;
	}

	/**
	 * Draw all pixel objects
	 * 
	 * @param viewDefinition2D
	 * @param imageSegmentationDesignWindow
	 * @param graphics2D
	 * @param imageSegmentationObject
	 * @param color
	 * @param transparency [0 - 1]
	 */
	private static void drawPixelObjects(ViewDefinition viewDefinition2D, ImageSegmentationDesignWindow imageSegmentationDesignWindow, Graphics2D graphics2D, ImageSegmentationObject imageSegmentationObject, Color color, double transparency)
	{
		try
		{
			if(imageSegmentationObject==null)
			{
				return;
			}
			ArrayList<SegmentationObject> segmentationObjects = imageSegmentationObject.getPixelObjects();
			// Nothing is drawn and no graphics state is changed when there is no object or it
			// holds no pixel objects.
			if(segmentationObjects.size()==0)
			{
				return;
			}

			SegmentationConfigObject selectedConfigObject = imageSegmentationDesignWindow.getSelectedConfigObject();
			graphics2D.setStroke(new BasicStroke(1.0f));
			// Transparency is inverted into alpha: 0.3 gives alpha 0.7, 0 draws opaque and 1 draws
			// nothing visible; a value outside 0 to 1 makes getInstance throw, which the catch
			// below logs.
			graphics2D.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float)(1.0-transparency)));
			graphics2D.setColor(color);
			for(int inx=0;inx<segmentationObjects.size();inx++)
			{
				SegmentationObject segmentationObject = segmentationObjects.get(inx);

				// With no config selected every segmentation object is filled; otherwise only
				// objects whose config is the same as the selection according to same().
				if(selectedConfigObject!=null)
				{
					SegmentationConfigObject configObject = segmentationObject.getConfigObject();
					if(selectedConfigObject.same(configObject)==false)
					{
						continue;
					}
				}

				ArrayList<SegmentationPixelObject> pixelObjects = segmentationObject.getPixelObjects();
				for(int jnx=0;jnx<pixelObjects.size();jnx++)
				{
					SegmentationPixelObject pixelObject = pixelObjects.get(jnx);
					SPath wmsSPath = pixelObject.getPixelArea();
					// Pixel areas were already built in render coordinates by createPixelBounds,
					// so they are filled without further transformation.
					graphics2D.fill(wmsSPath);
				}
			}
		}
		catch(Exception ex)
		{
			// Errors are logged and not rethrown, so the viewport render goes on; objects after
			// the failing one are not drawn in this pass.
			Message.printError("ImageSegmentationMap2DOverlay", ex, "Error while drawing pixel objects");
		}
	}

	/**
	 * Overlay rendering
	 */
	@Override
	public final void renderViewportOverlay(Graphics2D graphics2D, ViewDefinition viewDefinition2D, TreeMap<String,Object> env)
	{
		// Without a system area there is no transform to place the origin cross or the pixel
		// squares.
		if(viewDefinition2D.hasSystemArea()==false)
		{
			return;
		}

		if(drawOnMapcanvas==false)
		{
			return;
		}

		// State is saved here and restored in finally so the composite, hints, colour and stroke
		// set below do not leak into other overlays or the base rendering.
		Composite oldComposite = graphics2D.getComposite();
		RenderingHints oldRenderingHints = graphics2D.getRenderingHints();
		Color oldColor = graphics2D.getColor();
		Stroke oldStroke = graphics2D.getStroke();
		try
		{
			graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

			ImageSegmentationDesignWindow imageSegmentationDesignWindow = this.controlPanel.getImageSegmentationDesignWindow();
			ImageSegmentationObject imageSegmentationObject = imageSegmentationDesignWindow.getImageSegmentationObject();
			ImagePixelCreatorExtension extension = this.controlPanel.getExtension();
			imageSegmentationDesignWindow.getOriginalImageSize();
			
			// Render units per system unit; used only to size the origin cross.
			double WMS_SCALE_1_0 = viewDefinition2D.getWorkSet().getSystemToRenderScale();
			Point2D.Double center = systemToRenderPoint(viewDefinition2D, 0, 0);

			Color pixelObjectColor = extension.getSegmentationColor();
			double pixelObjectTransparency = extension.getSegmentationTransparency();

			// 0, 0 >> Test-Cross
			if(true)
			{
				double centerX = center.getX();
				double centerY = center.getY();

				// Half-length of each cross arm: 100000 system units scaled, e.g. a scale of 0.01
				// gives arms of 1000 pixels on each side of the origin.
				double l = WMS_SCALE_1_0 * 100000;

				graphics2D.setStroke(new BasicStroke(1.0f));
				graphics2D.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.4f));
				graphics2D.setColor(Color.BLACK);

				SPath path = new SPath(CoordinateModel.CM_2D);
				path.moveTo(new Coord2dDouble(centerX - l, centerY));
				path.lineTo(new Coord2dDouble(centerX + l, centerY));
				path.moveTo(new Coord2dDouble(centerX, centerY - l));
				path.lineTo(new Coord2dDouble(centerX, centerY + l));		
				graphics2D.draw(path);			

				graphics2D.setStroke(new BasicStroke(1.0f));
				graphics2D.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.4f));
				graphics2D.setColor(Color.BLACK);

				String text = "(0,0)";
				// The label sits 2 pixels right of and 12 below the origin so it does not overlap
				// the cross lines.
				graphics2D.drawString(text, (int)(center.getX()+2), (int)(center.getY()+12));			
			}


			// Brush mode shows only the in-progress mask and the cursor outline; stored pixel
			// objects are not drawn while this mode is active.
			if(this.isBrushMode()==true)
			{				
				Composite oldAC = graphics2D.getComposite();	
				{
					graphics2D.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.35f));			
					// Drawn at the component origin without scaling, matching mouseMoved, which
					// paints into the mask at raw component coordinates.
					graphics2D.drawImage(this.brushImage, 0, 0, null);
				}
				graphics2D.setComposite(oldAC);
				
				if(this.mousePoint!=null)
				{
					graphics2D.setColor(Color.BLUE);
					graphics2D.setStroke(new BasicStroke(1.0f));
					graphics2D.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));
					
					// The outline uses the same 30 pixel diameter centred on the mouse as the disc
					// painted in mouseMoved, so it shows the area the next move will fill.
					graphics2D.draw(new Arc2D.Double(this.mousePoint.getX()-15, this.mousePoint.getY()-15, 30, 30, 0, 360, Arc2D.OPEN));				
				}
			}
			else
			{				
				drawPixelObjects(viewDefinition2D, imageSegmentationDesignWindow, graphics2D, imageSegmentationObject, pixelObjectColor, pixelObjectTransparency);
			}
		}
		catch(Exception ex)
		{
			Message.printError("ImageSegmentationMap2DOverlay", ex, "Error while render image-segmentation overlay");
		}
		finally
		{
			graphics2D.setComposite(oldComposite);
			graphics2D.setRenderingHints(oldRenderingHints);
			graphics2D.setColor(oldColor);
			graphics2D.setStroke(oldStroke);
		}
	}

	/**
	 * Mouse dragged
	 */
	@Override
	public final void mouseDragged(MouseEvent e)
	{
		if(drawOnMapcanvas==false)
		{
			return;
		}

		// Drag events, like wheel and resize events, invalidate the squares built for the previous
		// view: they are cleared at once and rebuilt only once 500 ms pass with no further such
		// event.
		this.restartPixelTimer();
	}

	/**
	 * Mouse move
	 */
	@Override
	public final void mouseMoved(MouseEvent mouseEvent)
	{
		if(drawOnMapcanvas==false)
		{
			return;
		}
		
		// Stored before the mode check so the brush outline follows the mouse even when no stroke
		// is active.
		this.mousePoint = mouseEvent.getPoint();
		if(this.isBrushMode()==true)
		{
			if(this.brushImage!=null && this.mousePoint!=null)
			{
				// Each move paints a filled 30 pixel disc into the mask at the mouse position;
				// mouseMoved fires only with no button held, so the stroke is painted by moving
				// between the start and stop clicks, and fast moves leave gaps between discs.
				this.brushGraphics.fill(new Arc2D.Double(this.mousePoint.getX()-15, this.mousePoint.getY()-15, 30, 30, 0, 360, Arc2D.OPEN));
				this.controlPanel.getViewportComponent2D().render();
			}				
			return;
		}
		
		ImageSegmentationDesignWindow imageSegmentationDesignWindow = this.controlPanel.getImageSegmentationDesignWindow();
		
		// Search some BoundingBox
		boolean deleteInfo=false;
		// The hover test runs only in remove mode; any box under the mouse sets the flag, so
		// overlapping boxes give the same result as one.
		boolean actionRemove = imageSegmentationDesignWindow.actionNewRemoveActive();
		if(actionRemove==true)
		{
			for(int inx=0;inx<this.imageBoxes.size();inx++)
			{
				SegmentationImageBox imageBox = this.imageBoxes.get(inx);
				SPath sPath = imageBox.getImageBox();
				if(sPath.contains(this.mousePoint.getX(), this.mousePoint.getY())==true)
				{
					deleteInfo=true;
				}
			}
		}

		// Edit info		
		boolean actionEdit = imageSegmentationDesignWindow.actionEditActive();
		if(deleteInfo==true)
		{
			imageSegmentationDesignWindow.setActiveCursor(Cursor.HAND_CURSOR);
		}
		else
		{
			// Any move not over a box resets the cursor, so the hand shows only while the mouse is
			// over one.
			imageSegmentationDesignWindow.setActiveCursor(-1);
		}

		Container container = this.controlPanel.getApplication().getContainer();
		container.requestFocus();

		// Rendered on every move so the hover state appears at once.
		this.controlPanel.getViewportComponent2D().render();
	}
	

	/**
	 * Mouse clicked
	 */
	@Override
	public final void mouseClicked(MouseEvent mouseEvent)
	{
		if(drawOnMapcanvas==false)
		{
			return;
		}
		if(this.isBrushMode()==true)
		{
			// The first click in brush mode starts a stroke and the next one ends it; the mask is
			// sized to the original image, e.g. 640 by 480 gives 307200 ints, all set to fully
			// transparent.
			if(this.brushImage==null)
			{
				ImageSegmentationDesignWindow imageSegmentationDesignWindow = this.controlPanel.getImageSegmentationDesignWindow();
				Dimension dimension = imageSegmentationDesignWindow.getOriginalImageSize();
				int w = dimension.width;
				int h = dimension.height; 
				
				int bufferSize = w * h;
				this.brushPixels = new int[bufferSize];
				for(int inx=0;inx<bufferSize;inx++)
				{
					this.brushPixels[inx] = 0x00000000;
				}
				
				this.brushImage = BufferedImageFactory.createARGBInt(w, h, this.brushPixels, false);
				this.brushGraphics = this.brushImage.createGraphics();
				this.brushGraphics.setColor(Color.BLUE);
			}
			else								
			{
				// Ending a stroke: graphics and image are released first so rendering stops
				// showing the mask, then brushPixels is handed to the segmentation object together
				// with the selected detector name, which is null when no config is selected.
				this.brushGraphics.dispose();
				this.brushGraphics = null;
				this.brushImage = null;			
				Message.print("ImageSegmentationMap2DOverlay", "Brush stop");							
				ImageSegmentationDesignWindow imageSegmentationDesignWindow = this.controlPanel.getImageSegmentationDesignWindow();
				ImageSegmentationObject imageSegmentationObject = imageSegmentationDesignWindow.getImageSegmentationObject();
				// Without a segmentation object the painted mask is discarded.
				if(imageSegmentationObject!=null)
				{
					SegmentationConfigObject configObject = imageSegmentationDesignWindow.getSelectedConfigObject();
					String detectorName = (configObject!=null) ? configObject.getDetectorName() : null;
					
					boolean newPixelObject = imageSegmentationObject.addSegmentationBox(this.controlPanel.getViewportComponent2D().getViewDefinition(), detectorName, this.brushPixels, imageSegmentationDesignWindow.getOriginalImageSize());
					// Bounds are rebuilt and the view rendered only when addSegmentationBox
					// reports a new pixel object; otherwise nothing changes on screen.
					if(newPixelObject==true)
					{
						ImageSegmentationMap2DOverlay.createPixelBounds(this.controlPanel);
						this.controlPanel.getViewportComponent2D().render();
					}										
				}				
			}			
		}
	}

	/**
	 * Mouse entered
	 */
	@Override
	public final void mouseEntered(MouseEvent e)
	{
	}

	/**
	 * Mouse exited
	 */
	@Override
	public final void mouseExited(MouseEvent mouseEvent)
	{
		if(drawOnMapcanvas==false)
		{
			return;
		}

		// Clearing the point hides the brush outline and stops brush painting until the mouse
		// moves inside the component again.
		this.mousePoint=null;
	}


	/**
	 * Mouse pressed
	 */
	@Override
	public final void mousePressed(MouseEvent mouseEvent)
	{
		if(drawOnMapcanvas==false)
		{
			return;
		}

		// Right-button presses are ignored, so only other buttons can delete a box.
		if(SwingUtilities.isRightMouseButton(mouseEvent)==true)
		{
			return;
		}

		Point point = mouseEvent.getPoint();
		if(point==null)
		{
			return;
		}

		ImageSegmentationDesignWindow imageSegmentationDesignWindow = this.controlPanel.getImageSegmentationDesignWindow();
		ImageSegmentationObject imageSegmentationObject = imageSegmentationDesignWindow.getImageSegmentationObject();
		if(imageSegmentationObject==null)
		{
			return;
		}

		// Search boundingbox
		boolean actionRemove = imageSegmentationDesignWindow.actionNewRemoveActive();
		// Stays -1 unless remove mode is active and a box contains the point; the lowest-index
		// containing box is chosen.
		int deleteInfoIndex=-1;
		if(actionRemove==true)
		{
			for(int inx=0;inx<this.imageBoxes.size();inx++)
			{
				SegmentationImageBox imageBox = this.imageBoxes.get(inx);
				SPath sPath = imageBox.getImageBox();
				if(sPath.contains(point.getX(), point.getY())==true)
				{
					deleteInfoIndex=inx;
					break;
				}
			}
		}

		// Delete box
		if(deleteInfoIndex!=-1)
		{
			SegmentationImageBox imageBox = this.imageBoxes.get(deleteInfoIndex);
			// When the object reports a change, the pixel squares are rebuilt from the updated
			// buffers and the view is rendered.
			boolean pixelObjectsChanged = imageSegmentationObject.deleteSegmentationBox(imageBox, imageSegmentationDesignWindow.getOriginalImageSize());
			if(pixelObjectsChanged==true)
			{
				ImageSegmentationMap2DOverlay.createPixelBounds(this.controlPanel);
				this.controlPanel.getViewportComponent2D().render();
			}
			return;
		}																										
	}
	


	/**
	 * Mouse released
	 */
	@Override
	public final void mouseReleased(MouseEvent mouseEvent)
	{
	}


	/**
	 * Mouse wheel moved
	 */
	@Override
	public final void mouseWheelMoved(MouseWheelEvent e)
	{
		if(drawOnMapcanvas==false)
		{
			return;
		}
		
		this.restartPixelTimer();
	}


	/**
	 * Check if some key is pressed (CTRL)
	 */
	@Override
	public final void eventDispatched(AWTEvent event)
	{
		// Reset on every event first, so a Control release or any other key clears the flag; it
		// stays true only until the next key event.
		this.ctrlKeyActive=false;
		if(event instanceof KeyEvent)
		{
			KeyEvent keyEvent = (KeyEvent)event;
			int id = keyEvent.getID();
			if(id==KeyEvent.KEY_PRESSED)
			{
				int code = keyEvent.getKeyCode();
				if(code==KeyEvent.VK_CONTROL)
				{
					this.ctrlKeyActive=true;
				}
				else if(code==KeyEvent.VK_LEFT)
				{
					ImageSegmentationDesignWindow imageSegmentationDesignWindow = this.controlPanel.getImageSegmentationDesignWindow();
					// Left and right arrows step the design window back or forward by one
					// annotation item on key press.
					imageSegmentationDesignWindow.goToPreviousImageAnnotationItem(1);
				}
				else if(code==KeyEvent.VK_RIGHT)
				{
					ImageSegmentationDesignWindow imageSegmentationDesignWindow = this.controlPanel.getImageSegmentationDesignWindow();
					imageSegmentationDesignWindow.goToNextImageAnnotationItem(1);
				}
			}
			// Any key event, including releases and typed events, triggers a render.
			this.controlPanel.getViewportComponent2D().render();
		}
	}


	/**
	 * Delete all pixel objects and restart timer (500ms)
	 */
	private void restartPixelTimer()
	{
		// Clearing first means renders during the wait draw no squares instead of squares in the
		// wrong place; restart resets the full 500 ms delay, so wheel events 100 ms apart push the
		// rebuild to 500 ms after the last one.
		ImageSegmentationDesignWindow imageSegmentationDesignWindow = this.controlPanel.getImageSegmentationDesignWindow();
		ImageSegmentationObject imageSegmentationObject = imageSegmentationDesignWindow.getImageSegmentationObject();
		if(imageSegmentationObject!=null)
		{
			imageSegmentationObject.clearPixels();
		}
		if(this.timer.isRunning()==true)
		{			
			this.timer.restart();						
		}
		else
		{
			this.timer.start();
		}
	}



	/**
	 * Create pixel bounds for an image-segmentation-object
	 * 
	 * @param controlPanel
	 */
	public static void createPixelBounds(ControlPanel controlPanel)
	{
		// Works only from the control panel's state, so the timer, the end of a brush stroke and
		// box deletion all share this one rebuild without needing an overlay instance.
		ImageSegmentationDesignWindow imageSegmentationDesignWindow = controlPanel.getImageSegmentationDesignWindow();
		ImageSegmentationObject imageSegmentationObject = imageSegmentationDesignWindow.getImageSegmentationObject();
		if(imageSegmentationObject==null)
		{
			return;
		}

		Message.print("ImageSegmentationMap2DOverlay", "Create pixel bounds");

		// Remove old pixel-objects from segmentationObject
		imageSegmentationObject.clearPixels();

		// Get all buffers
		ArrayList<SegmentationBuffer> buffers = imageSegmentationObject.getBuffers();
		// With no buffers the object is left empty after the clear above.
		if(buffers.size()==0)
		{
			return;
		}

		ViewDefinition viewDefinition2D = controlPanel.getViewDefinition2D();
		Dimension dimension = imageSegmentationDesignWindow.getOriginalImageSize();

		// Component size of one system unit, which equals one image pixel because pixel positions
		// are used directly as system coordinates below; e.g. 4 gives l = 2 and squares of 4 by 4
		// pixels.
		double d = controlPanel.getViewportFunctionManager2D().getTransformManager().toComponentSize(1);

		// Half the size of one image pixel in component units
		double l=d/2.0d;

		// Per Buffer
		for(int inx=0;inx<buffers.size();inx++)
		{
			SegmentationBuffer segmentationBuffer = buffers.get(inx);
			// Get pixel-values
			int[] pixelValues = segmentationBuffer.getPixelBuffer();

			// Create pixel-objects
			if(pixelValues!=null)
			{
				// Create pixel-objects
				ArrayList<SPath> pixelObjects = new ArrayList<SPath>();

				// The flat buffer is read as ARGB rows of the original image width; its length
				// must match width times height.
				IntBufferImage intBufferWhitePixels = new IntBufferImage(IntBufferImage.TYPE_ARGB, pixelValues, dimension.width, dimension.height);

				// Data X-Y transformation
				for(int line=0;line<intBufferWhitePixels.getHeight();line++)
				{
					for(int row=0;row<intBufferWhitePixels.getWidth();row++)
					{
						int value = intBufferWhitePixels.getPixelXY(row, line);

						// Only the all-zero value is skipped, so any other value, even one with
						// zero alpha, yields a square.
						if(value!=0x00000000)
						{
							// Inverse X-Y transformation
							Coord2dDouble wfsCoord = new Coord2dDouble(row, line);
							Coord2dDouble wmsCoord;
							// Convert from image to map-system coordinate
							double x = wfsCoord.getX();
							// Image rows run downward but system y runs upward, so y is flipped:
							// with a height of 480, row 10 maps to y 470 and row 0 to 480.
							double y = (dimension.height - wfsCoord.getY());

							// WMS to view coordinate
							Point2D.Double wp = systemToRenderPoint(viewDefinition2D, x, y);
							wmsCoord = new Coord2dDouble(wp.getX(), wp.getY());
							double x0 = wmsCoord.getX();
							double y0 = wmsCoord.getY();

							// Create cCoordinate
							SPath pixelObject = new SPath(CoordinateModel.CM_2D);
							// Square centred on the pixel's render point; there is one path per
							// set pixel, so a fully set 640 by 480 buffer makes 307200 paths.
							pixelObject.moveTo(new Coord2dDouble(x0-l, y0-l));
							pixelObject.lineTo(new Coord2dDouble(x0+l, y0-l));
							pixelObject.lineTo(new Coord2dDouble(x0+l, y0+l));
							pixelObject.lineTo(new Coord2dDouble(x0-l, y0+l));
							pixelObject.close();

							pixelObjects.add(pixelObject);
						}
					}
				}				

				// Set pixelobject to segmentationobject
				SegmentationConfigObject configObject = segmentationBuffer.getConfigObject();
				String fileName = segmentationBuffer.getFileName();
				// Each buffer's squares are stored with its config object and file name; a buffer
				// with a null pixel array adds nothing.
				imageSegmentationObject.addPixelBounds(configObject, fileName, pixelObjects);
			}
		}
	}

	// *********************************************************************************************
	// ActionListener
	// *********************************************************************************************

	/**
	 * A interner timer for repaint
	 */
	@Override
	public final void actionPerformed(ActionEvent e)
	{
		// Only the overlay's own timer triggers a rebuild; stopping it first makes each restart
		// produce a single rebuild instead of one every 500 ms.
		if(this.timer==e.getSource())
		{
			this.timer.stop();
			ImageSegmentationMap2DOverlay.createPixelBounds(this.controlPanel);
			this.controlPanel.getViewportComponent2D().render();
		}
	}


	// *********************************************************************************************
	// ComponentListener
	// *********************************************************************************************

	/**
	 * Component hidden
	 */
	@Override
	public final void componentHidden(ComponentEvent e)
	{
	}

	/**
	 * Component moved
	 */
	@Override
	public final void componentMoved(ComponentEvent e)
	{
	}

	/**
	 * Component resized
	 */
	@Override
	public final void componentResized(ComponentEvent e)
	{
		if(drawOnMapcanvas==false)
		{
			return;
		}

		// Resizing is handled like drag and wheel: the squares are cleared now and rebuilt after
		// the delay.
		this.restartPixelTimer();
	}

	/**
	 * Component shown
	 */
	@Override
	public final void componentShown(ComponentEvent e)
	{
	}



}
