/*
 * Draws movable-point handles as 2D overlays on a map view, at the positions reported by a
 * MovePositionDragGesture. render2D first draws every stored view position fully opaque, then the
 * point currently being dragged at 0.6 opacity, so the dragged handle sits on top. Each handle is
 * the gray handle image tinted to the point's color and cached by color. A null color falls back
 * to the blue handle image. The layer adds no 3D geometry: prepareToRender only puts the view into
 * one reused RenderRequest.
 */
package com.torvibex.orbitx.publisher.publics;

import com.torvibex.orbit.core.datamodel.DataContentType;
import com.torvibex.orbit.core.datamodel.DataContentTypes;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.geom.Transform3D;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.rendergl.FrameDefinition;
import com.torvibex.orbit.core.rendergl.ViewRenderManager;
import com.torvibex.orbit.core.rendergl.graphics.GLGraphics;
import com.torvibex.orbit.core.rendergl.layer.RenderRequest;
import com.torvibex.orbit.core.rendergl.layer.ViewLayer;
import com.torvibex.tool.Images;
import com.torvibex.tool.Transforms;
import com.torvibex.tool.awt.GraphicsWebCanvas2D;
import com.torvibex.tool.awt.WebCanvas2DUtil;
import com.torvibex.tool.cache.ExpireCache;
import com.torvibex.tool.generic.Pair;
import com.torvibex.tool.image.util.ColorizeImage;
import com.torvibex.tool.resource.Resources;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.Iterator;

public class MovePositionLayer extends ViewLayer
{
	private MovePositionDragGesture dragGesture;
	private Image grayHandler;
	private Image blueHandler;
	private RenderRequest renderRequest;
	/**
	 * Tinted handle images keyed by Color.toString(), so two colors with the same string form
	 * share one image.
	 */
	private ExpireCache<String,Image> colorCache;

	public MovePositionLayer(MovePositionDragGesture dragGesture)
	{ 
		this.dragGesture = dragGesture;
		
		this.renderRequest = new RenderRequest();
		// The object block list stays empty, so the request carries no objects and only the view
		// set in prepareToRender.
		renderRequest.objectBlocks = new ArrayList<>();
		
		this.grayHandler = Resources.getImage("vertex_handler_gray.png");
		this.blueHandler = Resources.getImage("vertex_handler_blue.png");
		
		this.colorCache = new ExpireCache<String,Image>(300.0,false);
	}

	/**
	 * Centers the image on (x,y) using integer half sizes; a 16x16 image at (100,50) gets its
	 * top-left corner at (92,42). The previous composite is restored at the end, so the opacity
	 * does not leak into later drawing.
	 */
	private static void drawShadowedImage(Graphics2D g2d,double x,double y,Image image,float opacity)
	{
		Composite oldComposite = g2d.getComposite();
		g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, opacity));
	
		int w = image.getWidth(null);
		int h = image.getHeight(null);
		float dx = -w/2;
		float dy = -h/2;
		
    AffineTransform at = Transforms.create();
    at.translate(x+dx,y+dy);
  
    //Try to paint a simple shadow
    GraphicsWebCanvas2D canvas = new GraphicsWebCanvas2D(g2d);
    // The black blur-4 shadow is used only when the graphics supports web-canvas shadows;
    // otherwise the image is drawn plain.
    if(canvas.isAvailable())
    {
      canvas.setShadowBlur(4);
      canvas.setShadowOffset(0,0);
      canvas.setShadowColor(WebCanvas2DUtil.getColorRGB(Color.BLACK));
  		Images.drawTransformedImage(g2d, image, at, null);
  		// The blur is reset after drawing so that later painting on the same graphics is not
  		// shadowed.
  		canvas.setShadowBlur(0);
    }
    else
    {
  		Images.drawTransformedImage(g2d, image, at, null);
    }
  	
		g2d.setComposite(oldComposite);
	}
	
  /**
   * Tints the gray image the first time a color is seen and stores the result. A repaint is then
   * requested so the view redraws with the new image.
   */
  private Image loadColorizedImage(ViewRenderManager renderManager,Color color)
  {
  	if(color==null)return blueHandler;
  	
  	String key = color.toString();
  	if(!colorCache.containsKey(key))
  	{
      Image colorizedImage = Images.processImageData(grayHandler, "vertex_handler_gray.png", "image/png",new ColorizeImage(color),"colorize");
      colorCache.set(key, Images.loadImage(colorizedImage));
      renderManager.requestRepaint();
  	}

  	return colorCache.get(key);
  }

  /**
   * Only reads the cache and never tints, so it can return null if no entry exists for the color;
   * render2D checks for that.
   */
  private Image getColorizedImage(Color color)
  {
  	if(color==null)return blueHandler;
	
  	String key = color.toString();
  	return colorCache.get(key);
  }
  
  //**************************************************************************
	//
	//	ViewLayer
	//
	//**************************************************************************

	@Override
	public String getResourceName()
	{
		return "move-position-layer";
	}
	
  public DataContentType getDataContentType()
  {
		return DataContentTypes.VECTOR_AREA;
  }
  
	@Override
  public CRSSpatialBounds getDataBounds()
  {
  	return null;
  }
	
	public void doGarbageCollect(ViewRenderManager viewManager) 
	{
	}

	public RenderRequest prepareToRender(FrameDefinition frame,GLGraphics glGraphics,ViewRenderManager viewManager,ViewDefinition view,Transform3D viewPlatform)
	{
		this.renderRequest.view = view;
		// The same request object is returned on every frame; only its view changes.
		return renderRequest;
	}
	
	public void render3D(GLGraphics glGraphics,ViewRenderManager viewManager,RenderRequest renderRequest)
	{
	}

	public void render2D(Graphics2D g2d,ViewRenderManager renderManager,RenderRequest renderRequest)
	{
    if(!isVisible())return;
		
		// Each pair holds a position in view pixel coordinates and its handle color, which may be
		// null.
		for(Iterator<Pair<OPoint3D,Color>> idraggingViewPosition = dragGesture.getViewPositions().iterator();idraggingViewPosition.hasNext();)
		{
			Pair<OPoint3D,Color> draggingViewPair = idraggingViewPosition.next();
			OPoint3D draggingViewPosition = draggingViewPair.getElement0();
			Color draggingViewColor = draggingViewPair.getElement1();
			
			// The return value is ignored here; this call only makes sure the cache is filled
			// before the lookup on the next line.
			loadColorizedImage(renderManager,draggingViewColor);
			Image colorizedImage = getColorizedImage(draggingViewColor);
			if(colorizedImage!=null)
			{
				drawShadowedImage(g2d,draggingViewPosition.getX(),draggingViewPosition.getY(),colorizedImage,1);
			}
		}

		// Drawn after the loop so the handle being dragged appears above the stored handles.
		OPoint3D draggingViewPosition = dragGesture.getDraggingViewPosition();
		if(draggingViewPosition!=null)
		{
			Color draggingViewColor = dragGesture.getDraggingViewColor();
			loadColorizedImage(renderManager,draggingViewColor);
			Image colorizedImage = getColorizedImage(draggingViewColor);
			if(colorizedImage!=null)
			{
				drawShadowedImage(g2d,draggingViewPosition.getX(),draggingViewPosition.getY(),colorizedImage,0.6f);
			}
		}
	}
}
