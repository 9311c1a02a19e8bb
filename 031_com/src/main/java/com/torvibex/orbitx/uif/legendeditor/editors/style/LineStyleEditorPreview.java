package com.torvibex.orbitx.uif.legendeditor.editors.style;

import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.dataset.DataSetUnit;
import com.torvibex.orbit.core.legend.Legend;
import com.torvibex.orbit.core.legend.LegendSetup;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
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
 * Line style editor preview.
 */

public final class LineStyleEditorPreview extends JPanel implements I_ModifierSetEditorListener,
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
	 * Create a LineStyleEditorPreview.
	 *
	 * @param modifierPrefix Prefix for modifiers
	 * @param editor Associated editor
	 */

	public LineStyleEditorPreview(String modifierPrefix, I_ModifierSetEditor editor) {

		// Get the parameters
		
		this.modifierPrefix = modifierPrefix;
		// The editor must not be null: the constructor calls getContext() on it right after this.
		this.editor = editor;
			
		// Create the test model
		
		previewModel = Model.create(new ModelDefinition(1L, 				// Model id
														"line",				// Name
														CoordinateModel.CM_2D,
														5,
														1));				// Dimension
		
		// Register into the editor
		
		this.editor.getContext().addListener(this);
		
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
		// keeps notifying this panel.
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
		// Stroke, clip and transform are read before any change so they can be put back after
		// rendering. Swing reuses this Graphics for the border and children.
		Stroke initialStroke = g2d.getStroke();
		Shape initialShape = g2d.getClip();
		AffineTransform initialTransform = g2d.getTransform();

		// There is no finally block. An early return inside this try skips the restore, so nothing
		// may change g2d before the size check.
		try {
			
			// Compute the size of the drawing area
				
			Insets is = getInsets();
			// The border insets are subtracted on both sides, e.g. 48 - 1 - 1 = 46.
			int width = getWidth() - is.left - is.right;
			int height = getHeight() - is.top - is.bottom;
				
			// A collapsed panel draws nothing; g has not been translated yet, so skipping the
			// restore is harmless.
			if((width <= 0) ||
			   (height <= 0)) return;
				
			// Draw

			g.translate(is.left, is.top);
				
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
			
			// Extract the outline modifiers
			
			ModifierSet ms = EditorUtil.extractModifiers(editor.getModifierSet(),
														 modifierPrefix,
														 "Outline.",
														 pm);

			// Add various additional modifiers
			
			ms.add(Modifier.createDoubleModifier(pm, "Outline.Width", "UNSCALED", "MM", 0.2));
			// A fixed 0.2 mm width and 6 mm pattern length, both UNSCALED, are added after the
			// user's outline modifiers have been extracted.
			ms.add(Modifier.createDoubleModifier(pm, "Outline.PatternLength", "UNSCALED", "MM", 6.0));
			// This mirrors the fill preview forcing Outline.Visibility to 0: here the fill is
			// hidden so only the outline style shows.
			ms.add(Modifier.createIntModifier(pm, "Fill.Visibility", 0));

			// Add a single path : a cross made of two lines
			
			int hw = width / 2;
			// Integer division: 46 gives 23, while an odd size such as 47 also gives 23 and puts
			// the cross half a pixel off centre.
			int hh = height / 2;
			
			SPath spath = new SPath(previewModel.getDefinition().getCoordinateModel());
				
			spath.moveTo(new Coord2dDouble(0.0, hh));
			spath.lineTo(new Coord2dDouble(width, hh));
			
			// The second moveTo starts a new subpath, so the horizontal and vertical strokes are
			// two separate lines rather than one joined polyline.
			spath.moveTo(new Coord2dDouble(hw, 0.0));
			spath.lineTo(new Coord2dDouble(hw, height));
						
			// The path is never closed, because a SpatialLine only needs its outline drawn.
			SpatialLine pso = new SpatialLine(spath);
				
			SpatialInformationObject io = new SpatialInformationObject(1L, pso, null);
			
			// A new cross sized to the current width and height is added on every paint. Clearing
			// first keeps exactly one object in the model.
			previewModel.clearObjects();
			previewModel.addObject(io, true);
			
			// The view box covers the same 0..width by 0..height span used to build the cross,
			// with no margin.
			vd.setBoxSystemArea(0.0, 0.0, width, height, 0.0);
				
			// Create a setup
				
			LegendSetup ls = new LegendSetup(previewModel.getId(), pr, ms);
		
			// Create owned legend
								
			Legend ownedLegend = Legend.create();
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
			
			Message.printError("LineStyleEditorPreview", e, "Error while rendering preview");
			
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
			
			String title = Settings.getLanguage("uif.legendeditor.linestyle.preview.window.title", 
												"Line Style");
			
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
