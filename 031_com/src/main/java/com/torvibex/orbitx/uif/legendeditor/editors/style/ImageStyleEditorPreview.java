package com.torvibex.orbitx.uif.legendeditor.editors.style;

import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.dataset.DataSetUnit;
import com.torvibex.orbit.core.legend.Legend;
import com.torvibex.orbit.core.legend.LegendSetup;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialImage;
import com.torvibex.orbit.core.render.ParameterManager;
import com.torvibex.orbit.core.render.RenderManager;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.graphics.ViewGraphics;
import com.torvibex.orbit.core.render.layer.DataSetLayer;
import com.torvibex.orbit.core.render.layer.LayerList;
import com.torvibex.orbit.core.render.modifier.ModifierSet;
import com.torvibex.orbit.core.render.renderer.ImageRenderer;
import com.torvibex.orbitx.uif.legendeditor.editors.EditorUtil;
import com.torvibex.orbitx.uif.legendeditor.editors.I_ModifierSetEditor;
import com.torvibex.orbitx.uif.legendeditor.editors.I_ModifierSetEditorListener;
import com.torvibex.orbitx.uif.legendeditor.editors.I_ModifierSetEditorPreview;
import com.torvibex.orbitx.uif.legendeditor.editors.WindowableEditor;
import com.torvibex.orbitx.uif.util.ButtonWindow;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.AffineTransform;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.LineBorder;

/**
 * Image style editor preview.
 */

public final class ImageStyleEditorPreview extends JPanel implements I_ModifierSetEditorListener,
																	I_ModifierSetEditorPreview,
																	MouseListener {

/*------------------------------------------------------------------------------*\
              					  Private Attributes
\*------------------------------------------------------------------------------*/

	// Prefix for modifiers

	private String modifierPrefix;

	// Associated editor
	
	private I_ModifierSetEditor editor;

	// Rendered model

	private Model previewModel;
	
	// Test image
	
	private SpatialInformationObject imageObject;
	
/*------------------------------------------------------------------------------*\
						 		Public Methods
\*------------------------------------------------------------------------------*/

	/**
	 * Create a ImageStyleEditorPreview.
	 *
	 * @param modifierPrefix Prefix for modifiers
	 * @param editor Associated editor
	 */

	public ImageStyleEditorPreview(String modifierPrefix, I_ModifierSetEditor editor) {

		// Get the parameters
		
		this.modifierPrefix = modifierPrefix;
		// The editor must not be null: the constructor calls editor.getContext() after the model
		// is built.
		this.editor = editor;
			
		// Create the test model
		
		try {
			
			// Any failure while building the test model or image is only logged. previewModel or
			// imageObject may then stay null, and paintComponent will fail inside its own try and
			// just log each time.
			previewModel = Model.create(new ModelDefinition(1L, 			// Model id
															"image",		// Name
															CoordinateModel.CM_2D, 
															3,
															2));			// Dimension

			// Create the test image
			
			ImageStyleTestImage image = new ImageStyleTestImage(32, 96);
			
			// Create the transformation associated to the image (vertical flip)
			
			Color origin = Color.green;
			Color extent = Color.lightGray;
			
			// This flips the 96-pixel-high test image vertically: image row y maps to 96 - y, so
			// row 0 lands at y = 96 and row 96 at y = 0.
			AffineTransform i2d = new AffineTransform(1.0, 0.0, 0.0, -1.0, 0.0, 96.0);
			
			// Create the spatial representation
			
			SpatialImage pil = new SpatialImage(CoordinateModel.CM_2D, image, i2d);
			
			// Create the information object
			
			imageObject = new SpatialInformationObject(1L, pil, null);

			// Add it to the test model
			
			previewModel.addObject(imageObject, true);
							
		}
		catch(Exception e) {
			
			// Send a message
			
			Message.printError("ImageStyleEditorPreview", e, 
						  	   "Error while creating image test model");
			
		}
	
		// Register into the editor
		
		editor.getContext().addListener(this);
		
		// Prepare the object
		
		setBorder(new LineBorder(Color.black));
		// A 48 x 48 panel with the 1-pixel LineBorder leaves a 46 x 46 drawing area.
		setPreferredSize(new Dimension(48, 48));
		
		// Watch the mouse
		
		addMouseListener(this);

	}

	/**
	 * Close the preview.
	 */

	@Override
	public final void close() {
		
		// Stop catching events
		
		editor.getContext().removeListener(this);
		// This undoes both registrations made in the constructor; without it the editor context
		// keeps calling modifierChanged on this panel.
		removeMouseListener(this);
		
	}

/*------------------------------------------------------------------------------*\
					  Implementation of abstract methods from base classes
\*------------------------------------------------------------------------------*/

	/**
	 * Get the editor preview component.
	 *
	 * @return Editor preview component
	 */

	@Override
	public final JComponent getComponent() { return this; }

/*------------------------------------------------------------------------------*\
							 Overriding component methods
\*------------------------------------------------------------------------------*/

	/**
	 * Paint the component.
	 *
	 * @param g Graphics context
	 */

	@Override
	protected final void paintComponent(Graphics g) {

		// Initialize
		
		Graphics2D g2d = (Graphics2D)g;
		// Only the transform is saved and restored here, since this class never translates g.
		AffineTransform initialTransform = g2d.getTransform();

		// There is no finally block. An early return inside the try skips the restore below, which
		// is harmless only while nothing has changed g2d before it.
		try {
			
			// Compute the size of the drawing area
				
			Insets is = getInsets();
			// The border insets are subtracted on both sides, e.g. 48 - 1 - 1 = 46.
			int width = getWidth() - is.left - is.right;
			int height = getHeight() - is.top - is.bottom;
				
			// A collapsed panel draws nothing; the graphics state is still untouched at this
			// point.
			if((width <= 0) ||
			   (height <= 0)) return;
				
			// Draw
				
			if(isOpaque()) {

				// Background
				
				g.setColor(getBackground());
				// Unlike the fill and line previews, g is not translated here, so the background
				// is offset by the insets directly.
				g.fillRect(is.left, is.top, width, height);
				
			}

			// Compute resolution (pixels per meter)

			double ppmm = getToolkit().getScreenResolution() / 0.0254;
			
			// Create the view definition
			
			ViewDefinition vd = new ViewDefinition(width,					// Width
												   height,					// Height
												   0,						// Margin
												   ppmm);					// Resolution
			// With no translate applied, this is the transform Swing handed to paintComponent.
			vd.setDeviceTransform(initialTransform);

			// Create the renderer

			ImageRenderer pr = new ImageRenderer();
		
			// Get its parameter manager
			
			ParameterManager pm = pr.getParameterManager();
			
			// Extract the image modifiers
			
			ModifierSet ms = EditorUtil.extractModifiers(editor.getModifierSet(),
														 modifierPrefix,
														 "Image.",
														 pm);

			// Set the view area
			
			vd.setPointSystemArea(16.0, 48.0, 1.0 / ppmm, 0.0);
				
			// Create a setup
				
			LegendSetup ls = new LegendSetup(previewModel.getId(), pr, ms);
		
			// Create owned legend
								
			Legend ownedLegend = Legend.create();
			// The legend holds one setup binding this model's id to the ImageRenderer and the
			// image-only modifier set.
			ownedLegend.add(ls);
					
			// Create dataset unit
				
			DataSetUnit dsu = DataSetUnit.fromName("dataset",
												   new Model[]{previewModel},
												   ownedLegend);
				
			// Create layers
				
			LayerList ll = new LayerList();
			// This uses the same "dataset" name as the DataSetUnit above; keep the two names in
			// step.
			DataSetLayer vl = new DataSetLayer("dataset");
				
			// The test image is built once in the constructor, so unlike the other previews the
			// model is not cleared or refilled on each paint.
			ll.add(vl);
				
			// Create a render manager
				
			RenderManager rm = RenderManager.createForView(vd);

			// Render
				
			rm.render(dsu, ll, new ViewGraphics(g2d));
			
		}
		catch(Exception e) {
	
			// Send a message
			
			Message.printError("ImageStyleEditorPreview", e, "Error while rendering preview");

		}	

		// Restore
		
		g2d.setTransform(initialTransform);

	}

/*------------------------------------------------------------------------------*\
						  Implementation of I_ModifierSetEditorListener
\*------------------------------------------------------------------------------*/	
	
	/**
	 * Called when a modifier is changed.
	 *
	 * @param editor Editor responsible for the change
	 * @param name Name of the modified modifier
	 */
	
	@Override
	public final void modifierChanged(I_ModifierSetEditor editor, String name) {
	
		// Repaint (if necessary)

		if(name.startsWith(modifierPrefix)) repaint();
			
	}

/*------------------------------------------------------------------------------*\
   						  Implementation of MouseListener
\*------------------------------------------------------------------------------*/

	/**
	 * Mouse pressed.
	 *
	 * @param e Associated MouseEvent
	 */

	@Override
	public final void mousePressed(MouseEvent e) { }

	/**
	 * Mouse released.
	 *
	 * @param e Associated MouseEvent
	 */

	@Override
	public final void mouseReleased(MouseEvent e) { }
	
	/**
	 * Mouse entered.
	 *
	 * @param e Associated MouseEvent
	 */
	
	@Override
	public final void mouseEntered(MouseEvent e) { }
	
	/**
	 * Mouse exited.
	 *
	 * @param e Associated MouseEvent
	 */
	
	@Override
	public final void mouseExited(MouseEvent e) { }
	
	/**
	 * Mouse click.
	 *
	 * @param e Associated MouseEvent
	 */

	@Override
	public final void mouseClicked(MouseEvent e) {
		
		// Create the associated dialog
		
		if(isEnabled()) {

			// Create the title
			
			String title = Settings.getLanguage("uif.legendeditor.imagestyle.preview.window.title", 
												"Image Style");
			
			// Show editor window		

			ButtonWindow.show(this,										// Anchor
							  null,										// Parent
							  new WindowableEditor(editor, title),		// Editor
							  new int[]{0},								// Buttons to add
							  null);									// Buttons to remove

			// Make sure the legend is updated
			
			editor.updateModifierSet();

		}
		
	}

}
