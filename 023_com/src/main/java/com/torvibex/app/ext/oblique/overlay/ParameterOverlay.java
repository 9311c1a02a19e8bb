/*
 * Draws two things on an oblique photo viewer each time it renders: a rotated view-direction icon
 * near the top right corner, and, when enabled, the current photo name in a half-transparent black
 * box at the bottom left. renderViewportOverlay rebuilds the icon through
 * getImageButtonViewDirection on every call and hands it to ImageButton.draw. The rotation angle
 * comes from the photo's absolute pan and the view interface settings. RenderParameters holds the
 * visibility flag, colour, font and composite used for the name text.
 */
package com.torvibex.app.ext.oblique.overlay;

import com.torvibex.app.ext.oblique.client.manager.ObliqueViewInterface;
import com.torvibex.app.ext.oblique.client.manager.ObliqueViewer;
import com.torvibex.orbit.core.object.DataSetObject;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.client.I_ViewportOverlay;
import com.torvibex.orbitx.photo.project.PhotoProject;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.TreeMap;

/**
 * Class that draws on the viewer some parameters of the current oblique photo
 */
public final class ParameterOverlay implements I_ViewportOverlay {

    private ObliqueViewInterface viewInterface;
    private ObliqueViewer viewer;
    private RenderParameters renderParameters;

    /**
     * Create the parameter overlay for the given view
     * @param viewInterface The view interface.
     * @param viewer The view where the overlay is defined.
     * @param renderParameters The parameters to use to render the overlay.
     */
    public ParameterOverlay(ObliqueViewInterface viewInterface, ObliqueViewer viewer, ParameterOverlay.RenderParameters renderParameters) {
        this.viewInterface = viewInterface;
        this.viewer = viewer;
        this.renderParameters = renderParameters;

    }

    /**
     * Places the icon 25 px from the right edge and 3 px from the top, so the position follows the
     * viewer width at each render. The angle is worked out in two stages from the current data set
     * object and the settings.
     */
    public final ImageButton getImageButtonViewDirection() {

        ViewerComponent vc = viewer.getSpatialViewer().getViewComponent();

        // Position of the button, at the top right of the viewer
        final int x = vc.getComponent().getWidth() - 25;
        final int y = 3;


		double angle = 0;
		
	    // With no current data set object, the angle stays 0 unless north-up with image direction
	    // later shifts it.
	    DataSetObject dso = viewer.getCurrentDataSetObject();
	    if (dso != null)
	    {
	       double pan;
	    	
	    	if (viewInterface.byImageDirection()) {
	    		pan = PhotoProject.getAbsolutePan(dso);
	    		// The view direction code shifts the pan by a quarter turn per step and the result
	    		// is negated; for pan 120 and direction "E", angle = -(120 - 90) = -30. Any
	    		// direction other than N, E, S or W leaves the pan unshifted.
	    		angle = -(viewer.getViewDirection().equals("N") ? pan : 
            	           viewer.getViewDirection().equals("E") ?  pan  - 90: 
            		       viewer.getViewDirection().equals("S") ? pan  -180 : 
            			   viewer.getViewDirection().equals("W") ? pan  -270 : pan);
	    	}else {
	    		pan = PhotoProject.getAbsolutePan(dso);
	    		angle = -pan;
	    	}
	      
	    }

		if (viewInterface.isKeepNorthUpwards()) {
			if (viewInterface.byImageDirection()){
				double pan2 = angle;

				// Adds back a quarter turn per direction step; continuing the example, -30 with
				// "E" gives 60. Without image direction, north-up forces the angle to 0.
				angle = viewer.getViewDirection().equals("N") ? pan2+0 : 
						viewer.getViewDirection().equals("E") ?  pan2+90 : 
							viewer.getViewDirection().equals("S") ? pan2+180 : 
								viewer.getViewDirection().equals("W") ? pan2+270 : pan2;
			}
			else 
				angle = 0;
		}
	    
        // this image shows the view direction
	    
	    BufferedImage viewImage;
	    // With image direction the icon comes from the viewer itself; otherwise the view interface
	    // always builds it for direction "N".
	    if (viewInterface.byImageDirection()){
	         viewImage = viewer.getIconViewDirection(viewer.getCurrentPhotoImage(), 
	    	        vc.getDisplayViewProjection(), x, y);
	    }else {
	     viewImage = viewInterface.getIconViewDirection("N", viewer.getCurrentPhotoImage(), 
       	        vc.getDisplayViewProjection(), x, y);
	    }
     
        return new ImageButton(viewImage, x, y,angle);
    }

    // I_ViewportOverlay interface

    @Override
    public final void renderViewportOverlay(Graphics2D g, ViewDefinition view, TreeMap<String, Object> params) {
    	
    	// Skip if no image
    	if (viewer.getCurrentPhotoImage()==null)
    		return;
    	
        // The icon is drawn before the visibility and print checks, so it still appears when the
        // name text is hidden or excluded from a snapshot.
        ImageButton  imageButton = getImageButtonViewDirection();
 
        if (imageButton!=null)
        	imageButton.draw(g);
 
    	 if (!renderParameters.visible)
             return;
    	 
    	 // A missing "ForPrint" entry counts as a normal screen render; only a true value asks the
    	 // view interface whether the text belongs on the snapshot.
    	 Boolean forPrint = (Boolean)params.get("ForPrint");
    	 
    	 if (forPrint!=null && forPrint) {
    		 
    		 if (!viewInterface.isVisibleOnSnapshot(params))
    			 return;
    	 }

        // Only the background box uses the half-transparent composite; the original composite is
        // restored before the text is drawn, so the text stays opaque.
        Composite oldComposite = g.getComposite();

        String line = viewer.getCurrentNamePhoto();

        // The 16 px box sits flush with the bottom edge, and the text baseline is 12 px into it, 3
        // px from the left.
        final int y = viewer.getSpatialViewer().getViewComponent().getComponent().getHeight() - 16;

        FontRenderContext frc = new FontRenderContext(null, false, false);
        // Box width is the measured text width plus 8 px of padding; bounds of 70 give 78. A null
        // name draws neither box nor text.
        final int stringWidth = line != null ? (int) renderParameters.font.getStringBounds(line, frc).getWidth() + 8 : 0;
        final int stringHeight = 16;

        g.setComposite(renderParameters.composite);
        g.setColor(Color.BLACK);
        if (line != null)
            g.fillRect(0, y, stringWidth, stringHeight);
        g.setComposite(oldComposite);
        g.setColor(renderParameters.color);
        g.setFont(renderParameters.font);
        if (line != null) {
            g.drawString(line, 3, y + 12);
        }
    }

    /**
     * Parameters for the rendering of the viewport overlay.
     */
    public static final class RenderParameters {

        /**
         * Defaults: hidden, green Courier 12 text, and a 50 percent source-over composite for the
         * background box.
         */
        private boolean visible = false;
        private boolean showPositionOnOtherViews = true;
        private Color color = Color.GREEN;
        private Font font = new Font("Courier", Font.PLAIN, 12);
        private AlphaComposite composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f);

        public boolean isVisible() {
            return visible;
        }

        public void setVisible(boolean visible) {
            this.visible = visible;
        }

        public boolean showPositionOnOtherViews() {
            return showPositionOnOtherViews;
        }

        public void setShowPositionOnOtherViews(boolean showPositionOnOtherViews) {
            this.showPositionOnOtherViews = showPositionOnOtherViews;
        }

    }
    
    /**
     * The class of the "image" button drawn on the oblique view.
     */
    private class ImageButton 
    {
    	
    	private BufferedImage image;
    	private int x, y;
    	private double angle;
    	
    	protected ImageButton(BufferedImage image2, int x, int y, double angle) {
    		
    		this.image = image2;
    		this.x = x;
    		this.y = y;
    		this.angle = angle;
    		
		}

    	/**
    	 * The transform first moves the image to (x - 5, y), then rotates it about its own center,
    	 * found with integer division; a 21 px wide image turns about x = 10.
    	 */
    	protected void draw(Graphics2D g) {
    		
    		AffineTransform transform = g.getTransform();
    		
    		AffineTransform tr = new AffineTransform();
    		tr.translate(x-5, y);
    		tr.rotate(Math.toRadians(angle),image.getWidth()/2,image.getHeight()/2);
    		
    		g.drawImage(image, tr, null);

    		g.setTransform(transform);
    		
    	}
    	
    }

}
