package com.torvibex.orbitx.uif.legendeditor.editors.style;

import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.dataset.DataSetUnit;
import com.torvibex.orbit.core.legend.Legend;
import com.torvibex.orbit.core.legend.LegendSetup;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.render.ParameterManager;
import com.torvibex.orbit.core.render.RenderManager;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.graphics.ViewGraphics;
import com.torvibex.orbit.core.render.layer.DataSetLayer;
import com.torvibex.orbit.core.render.layer.LayerList;
import com.torvibex.orbit.core.render.modifier.Modifier;
import com.torvibex.orbit.core.render.modifier.ModifierSet;
import com.torvibex.orbit.core.render.renderer.PathRenderer;
import com.torvibex.orbit.core.spath.SPath;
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
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.AffineTransform;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.LineBorder;

/**
 * Fill (area) style editor preview.
 */

public final class FillStyleEditorPreview extends JPanel implements I_ModifierSetEditorListener,
																   I_ModifierSetEditorPreview,
																   MouseListener {

/*------------------------------------------------------------------------------*\
              					  Private Attributes
\*------------------------------------------------------------------------------*/

	// Prefix for modifiers

	private String modifierPrefix;

	// Associated editor
	
	private I_ModifierSetEditor editor;

	// Test model
	
	private Model previewModel;
	
/*------------------------------------------------------------------------------*\
						 		Public Methods
\*------------------------------------------------------------------------------*/

	/**
	 * Create a FillStyleEditorPreview.
	 *
	 * @param modifierPrefix Prefix for modifiers
	 * @param editor Associated editor
	 */

	public FillStyleEditorPreview(String modifierPrefix, I_ModifierSetEditor editor) {

		// Get the parameters
		
		this.modifierPrefix = modifierPrefix;
		// The editor must not be null: the constructor calls editor.getContext() right after this,
		// and close(), paintComponent and mouseClicked all use it.
		this.editor = editor;
		
		// Create the test model
		
		previewModel = Model.create(new ModelDefinition(1L, 				// Model id
														"area",				// Name
														CoordinateModel.CM_2D,
														6,
														2));				// Dimension
						
		// Register into the editor
		
		editor.getContext().addListener(this);
		
		// Prepare the object
		
		setBorder(new LineBorder(Color.black));
		// A 48 x 48 panel with the 1-pixel LineBorder leaves a 46 x 46 drawing area once
		// getInsets() is taken off.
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
		// This undoes both registrations made in the constructor. Without close(), the editor
		// context keeps this panel as a listener and goes on calling modifierChanged on it.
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
		// Stroke, clip and transform are read before anything is changed, so the code after the
		// catch can put them back. Swing goes on to use this Graphics for the border and children
		// after paintComponent.
		Stroke initialStroke = g2d.getStroke();
		Shape initialShape = g2d.getClip();
		AffineTransform initialTransform = g2d.getTransform();

		// There is no finally block. Any early return inside this try skips the restore below, so
		// nothing that changes g2d may come before such a return.
		try {
			
			// Compute the size of the drawing area
				
			Insets is = getInsets();
			// The border insets are subtracted on both sides, e.g. 48 - 1 - 1 = 46 for the default
			// size.
			int width = getWidth() - is.left - is.right;
			int height = getHeight() - is.top - is.bottom;
				
			// A collapsed or tiny panel draws nothing. Returning here is harmless only because g2d
			// has not been changed yet.
			if((width <= 0) ||
			   (height <= 0)) return;
				
			// Draw

			g.translate(is.left, is.top);
				
			// Only an opaque panel clears its own background; a non-opaque one lets the parent
			// show through.
			if(isOpaque()) {

				// Background
				
				g.setColor(getBackground());
				// The origin is (0, 0) because g was already translated by the insets.
				g.fillRect(0, 0, width, height);
				
			}

			// Compute resolution (pixels per meter)
			
			double ppmm = getToolkit().getScreenResolution() / 0.0254;
			
			// Create the view definition
			
			ViewDefinition vd = new ViewDefinition(width,					// Width
												   height,					// Height
												   0,						// Margin
												   ppmm);					// Resolution
			// initialTransform was read before the inset translate, so it does not include the
			// is.left / is.top offset.
			vd.setDeviceTransform(initialTransform);

			// Create the renderer

			PathRenderer pr = new PathRenderer();
		
			// Get its parameter manager
			
			ParameterManager pm = pr.getParameterManager();
			
			// Extract the fill modifiers
			
			ModifierSet ms = EditorUtil.extractModifiers(editor.getModifierSet(),
														 modifierPrefix,
														 "Fill.",
														 pm);

			// Add a modifier to force the outline visibility to NONE
			
			ms.add(Modifier.createIntModifier(pm, "Outline.Visibility", 0));

			// Add a single path : large rectangle
			
			SPath spath = new SPath(previewModel.getDefinition().getCoordinateModel());
				
			// The rectangle runs from x = 0 to width + 1 and from y = -1 to height. It reaches one
			// unit past the 0..width, 0..height view box at x = width + 1 and y = -1; for 46 x 46
			// it spans x 0..47 and y -1..46.
			spath.moveTo(new Coord2dDouble(0.0, -1.0));
			spath.lineTo(new Coord2dDouble(width + 1, -1.0));
			spath.lineTo(new Coord2dDouble(width + 1, height));
			spath.lineTo(new Coord2dDouble(0.0, height));
			
			// Closing the ring makes the path a closed area that SpatialArea can fill.
			spath.close();
			
			SpatialArea pso = new SpatialArea(spath);
			SpatialInformationObject io = new SpatialInformationObject(1L, pso, null);
			
			// A new rectangle sized to the current width and height is added on every paint.
			// Clearing first keeps the model at exactly one object, so rectangles from earlier
			// sizes do not pile up.
			previewModel.clearObjects();
			previewModel.addObject(io, true);
			
			// The view box covers the same 0..width by 0..height span used to build the path, with
			// no margin.
			vd.setBoxSystemArea(0.0, 0.0, width, height, 0.0);
				
			// Create a setup
				
			LegendSetup ls = new LegendSetup(previewModel.getId(), pr, ms);
		
			// Create owned legend
								
			Legend ownedLegend = Legend.create();
			// The legend holds a single setup binding this model's id to the PathRenderer and the
			// fill-only modifier set.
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
				
			ll.add(vl);
				
			// Create a render manager
				
			RenderManager rm = RenderManager.createForView(vd);

			// Render
				
			rm.render(dsu, ll, new ViewGraphics(g2d));
			
		}
		catch(Exception e) {
			
			// Send a message
			
			Message.printError("FillStyleEditorPreview", e, "Error while rendering preview");
			
		}	

		// Restore
		
		g2d.setTransform(initialTransform);
		// The renderer draws through g2d, so any stroke or clip it leaves behind is reset before
		// Swing paints the border.
		g2d.setStroke(initialStroke);
		g2d.setClip(initialShape);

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
			
			String title = Settings.getLanguage("uif.legendeditor.fillstyle.preview.window.title",
												"Fill Style");
			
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
