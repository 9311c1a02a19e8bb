package com.torvibex.app.ext.oblique.client.action;

import com.torvibex.app.ext.oblique.client.manager.ObliqueViewer;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.render.ViewRasterPerspective;
import com.torvibex.orbit.core.render.buffer.ColorBuffer;
import com.torvibex.orbit.system.client.I_ViewportOverlay;
import com.torvibex.orbitx.photo.photo.PhotoImage;
import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.tool.image.BufferedImageFactory;
import com.torvibex.tool.message.Message;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.TreeMap;

//	DESCRIPTION ::-------------------------
/**
 * Creates snapshot images of the photo shown in an oblique viewer.
 */
public final class SnapshotAction
{
//	CONSTRUCTOR ::-------------------------
	/**
	 * Can't instantiate the class.
	 */
	private SnapshotAction()
	{ }

//	METHOD ::------------------------------
	private static BufferedImage renderPhotoImage( PhotoImage photoImage
		, ViewProjection viewProjection )
	{
		// Stays null only if creating the image fails. If photoImage.render throws after that, the
		// partly drawn image is still returned.
		BufferedImage image = null;

		try
		{
			int w = viewProjection.getWidth();
			int h = viewProjection.getHeight();

			// Pixel data shared by the image and the color buffer
			int[] data = new int[ w * h ];
			// The image and the ColorBuffer share one pixel array, so render writes straight into
			// the image. w * h is an int product and wraps past 2^31-1.
			image = BufferedImageFactory.createRGBInt( w, h, data, false );

			ColorBuffer colorBuffer = new ColorBuffer( data, w, h );

			photoImage.render( viewProjection, colorBuffer );
		}
		catch( Exception e )
		{
			Message.printError( "SnapshotAction", e, "Error while render photo image." );
		}

		return image;
	}

	/**
	 * Create an image having size according to the quality factor and
	 * that corresponds to the current viewpoint of the viewer.
	 */
	public static BufferedImage createImage( ObliqueViewer obliqueViewer, int qual )
	{
		// Check quality
		if( qual <= 0 )
			throw new IllegalArgumentException( "SnapshotAction : Invalid quality " + qual );

		// Retrieve the photo image
		PhotoImage photoImage = obliqueViewer.getCurrentPhotoImage();

		// No photo shown means no snapshot, and the caller gets null.
		if( photoImage == null )
			return null;

		Viewer spatialViewer = obliqueViewer.getSpatialViewer();

		ViewProjection previousViewProjection = spatialViewer.getViewComponent()
			.getDisplayViewProjection();

		// Assumes the display raster is perspective; any other raster throws ClassCastException.
		// Width and height are multiplied by qual, and the pixel size is recomputed from the new
		// width and the viewer FOV, so the view covers the same area. For example, 800x600 at qual
		// 2 gives 1600x1200.
		ViewRasterPerspective rasterWork =
			(ViewRasterPerspective) previousViewProjection.getRaster();

		// setup raster with specified quality,
		// keeping the same vertical field of view.
		rasterWork = ViewRasterPerspective.create(
				rasterWork.getFocal(),
				rasterWork.getWidth() * qual,
				rasterWork.getHeight() * qual,
				Viewer.getPixelSize( rasterWork.getWidth() * qual
					, spatialViewer.getViewFOV() )
			);

		// get view projection
		ViewProjection vpWork = new ViewProjection(
				previousViewProjection.getOrigin(),
				previousViewProjection.getCRS(),
				previousViewProjection.getPan(),
				previousViewProjection.getTilt(),
				previousViewProjection.getRoll(),
				rasterWork
			);

		// Render the image with specified quality
		BufferedImage image = renderPhotoImage( photoImage, vpWork );

		// Null when rendering the photo failed before an image existed.
		if( image == null )
			return null;

		// Get the graphic context to render the stuff
		Graphics2D g2d = (Graphics2D) image.getGraphics();

		// Setup map
		TreeMap<String, Object> map = new TreeMap<String, Object>();

		// Add the viewer component
		map.put( "VIEWER", spatialViewer.getViewComponent() );

		// We are in 'for print' mode
		map.put( "ForPrint", Boolean.TRUE );

		// Create view definition
		ViewDefinition vDef = ViewDefinition.createFromProjection( vpWork );

		// save transformation matrix
		int xWork = 0;
		int yWork = 0;
		g2d.translate( xWork, yWork );

		// This baseline transform is restored before each overlay, so transform changes made by
		// one overlay never reach the next.
		AffineTransform at = g2d.getTransform();

		// Render the overlays and the static view overlays
		renderStaticOverlays( g2d, at, map, vDef
			, spatialViewer.getViewComponent().getOverlays() );
		// Drawing order sets stacking: overlays first, then static view overlays, then the measure
		// overlay on top.
		renderStaticOverlays( g2d, at, map, vDef
			, spatialViewer.getViewComponent().getStaticViewOverlays() );

		// Render dynamic view overlays for measure results
		renderMeasureOverlays( g2d, at, map, vDef
			, spatialViewer.getViewComponent().getDynamicViewOverlays() );

		g2d.dispose();

		return image;
	}

	/**
	 * Draws every overlay with STATIC true. A failing overlay is logged and skipped, and the rest
	 * still draw.
	 */
	private static void renderStaticOverlays( Graphics2D g2d, AffineTransform at
		, TreeMap<String, Object> map, ViewDefinition vDef
		, I_ViewportOverlay[] vpOverlays )
	{
		I_ViewportOverlay overlay = null;

		for( int n=0 ; n < vpOverlays.length ; ++n )
		{
			overlay = vpOverlays[ n ];

			// Restore the saved transformation
			g2d.setTransform( at );

			// Draw the element
			try
			{
				// Set on each pass because the same map later goes to the measure pass with STATIC
				// false.
				map.put( "STATIC", Boolean.TRUE );
				overlay.renderViewportOverlay( g2d, vDef, map );
			}
			catch( Exception e )
			{
				Message.printError( "SnapshotAction"
					, e, "Error while rendering overlay" );
			}
		}
	}

	/**
	 * Draws only the first dynamic overlay whose class is named MeasureOverlay, with STATIC false.
	 */
	private static void renderMeasureOverlays( Graphics2D g2d, AffineTransform at
		, TreeMap<String, Object> map, ViewDefinition vDef
		, I_ViewportOverlay[] vpOverlays )
	{
		String simpleName = "";

		for( I_ViewportOverlay overlay : vpOverlays )
		{
			simpleName = overlay.getClass().getSimpleName();

			try
			{
				// Matches on the simple class name only: any class called MeasureOverlay
				// qualifies, whatever its package, while subclasses with other names do not.
				if( simpleName.equals( "MeasureOverlay" ) )
				{
					// Restore the saved transformation
					g2d.setTransform( at );

					// Draw the element
					map.put( "STATIC", Boolean.FALSE );
					// If this throws, the loop moves on and tries the next MeasureOverlay.
					overlay.renderViewportOverlay( g2d, vDef, map );

					// Only the first measure overlay is rendered
					return;
				}
			}
			catch( Exception e )
			{
				Message.printError( "SnapshotAction"
					, e, "Error while rendering measure overlay" );
			}
		}
	}

	/**
	 * Create an image with fixed aspect and that corresponds to the current viewpoint of the viewer.
	 */
	public static BufferedImage createFixedAspectImage( ObliqueViewer obliqueViewer
		, float aspect, int qual )
	{
		// Check quality
		if( qual <= 0 )
			throw new IllegalArgumentException( "SnapshotAction : Invalid quality " + qual );

		// Retrieve the photo image
		PhotoImage photoImage = obliqueViewer.getCurrentPhotoImage();

		if( photoImage == null )
			return null;

		Viewer spatialViewer = obliqueViewer.getSpatialViewer();

		ViewProjection previousViewProjection = spatialViewer.getViewComponent()
			.getDisplayViewProjection();

		int viewWidth = qual * previousViewProjection.getWidth();
		// Height is truncated from width / aspect, so 1000 at aspect 1.5 gives 666. Aspect must be
		// positive: zero yields Integer.MAX_VALUE and a negative value yields a negative height.
		int viewHeight = (int) ( (float) viewWidth / aspect );

		ViewRasterPerspective rasterWork = 
			(ViewRasterPerspective) previousViewProjection.getRaster();

		// Setup raster with the requested width and aspect
		rasterWork = ViewRasterPerspective.create(
				rasterWork.getFocal(),
				viewWidth,
				viewHeight,
				Viewer.getPixelSize( viewWidth, spatialViewer.getViewFOV() )
			);

		// Get view projection
		ViewProjection viewProjection =
			new ViewProjection( previousViewProjection.getOrigin(),
				previousViewProjection.getCRS(),
				previousViewProjection.getPan(),
				previousViewProjection.getTilt(),
				previousViewProjection.getRoll(),
				rasterWork
			);

		// Render the image with specified quality
		BufferedImage image = renderPhotoImage( photoImage, viewProjection );

		if( image == null )
			return null;

		// Get the graphic context to render the stuff
		Graphics2D g2d = (Graphics2D) image.getGraphics();

		// Setup map
		TreeMap<String, Object> map = new TreeMap<String, Object>();

		// Add the viewer component
		map.put( "VIEWER", spatialViewer.getViewComponent() );

		// Overlays are rendered as non static
		map.put( "STATIC", Boolean.FALSE );

		// We are in 'for print' mode
		map.put( "ForPrint", Boolean.TRUE );

		// Create the view definition
		ViewDefinition vDef = ViewDefinition.createFromProjection( viewProjection );

		// Save transformation matrix
		int xWork = 0;
		int yWork = 0;
		g2d.translate( xWork, yWork );

		AffineTransform at = g2d.getTransform();

		// Render the photo image with all elements
		I_ViewportOverlay[] overlayArray = spatialViewer.getViewComponent().getOverlays();

		// Unlike createImage, only getOverlays() is drawn here; static view overlays and measure
		// overlays are left out.
		for( int n=0 ; n < overlayArray.length ; ++n )
		{
			I_ViewportOverlay overlay = overlayArray[ n ];

			// Restore the saved transformation
			g2d.setTransform( at );

			// Draw the element
			try
			{
				overlay.renderViewportOverlay( g2d, vDef, map );
			}
			catch( Exception e )
			{
				Message.printError( "SnapshotAction", e
					, "Error while rendering overlay" );
			}
		}

		g2d.dispose();

		return image;
	}

	/**
	 * Return an image correponding to the current viewed image with optional elements drawn on it.
	 * 
	 * @return BufferedImage
	 *              Return an image correponding to the current viewed image with optional elements drawn on it.
	 */
	public static BufferedImage getSnapshot( ObliqueViewer obliqueViewer )
	{
		// Quality 1 keeps the viewer's own display size.
		return createImage( obliqueViewer, 1 );
	}

	/**
	 *	Return an image correponding to the current viewed image with optional elements drawn on it.
	 * 
	 * @return BufferedImage
	 *              Return an image correponding to the current viewed image with optional elements drawn on it.
	 */
	public static BufferedImage getFixedAspectSnapshot( ObliqueViewer obliqueViewer
		, float aspect )
	{
		return createFixedAspectImage(obliqueViewer, aspect, 1);
	}

	/**
	 * Return the view pan of the viewer, reduced by the initial angle when rotation is set.
	 */
	public static double getSnapshotPan( Viewer obliqueViewComponent
		, boolean rotation, double initialAngle )
	{
		// Compute pan
		double pan = obliqueViewComponent.getViewPan();

		if( rotation )
		{
			// Not wrapped into any range: pan 10 with initial angle 30 gives -20.
			pan -= initialAngle;
		}

		return pan;
	}
}
