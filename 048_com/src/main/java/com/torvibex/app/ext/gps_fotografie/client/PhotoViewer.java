package com.torvibex.app.ext.gps_fotografie.client;

import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.layer.DataSetLayer;
import com.torvibex.orbit.core.render.layer.LayerList;
import com.torvibex.orbit.core.render.modifier.Modifier;
import com.torvibex.orbit.core.render.modifier.ModifierSet;
import com.torvibex.orbit.core.render.style.ImageStyle;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.I_Viewport;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.orbitx.uif.viewport.standard.StandardFunctionGroup;
import com.torvibex.orbitx.uif.viewport.standard.ViewportComponent;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * A 'PhotoViewer' is a view on an image which is to be used in a panel of a
 * {@link GPSFotografieClient}.
 *
 */
public final class PhotoViewer
{
	/**
	 * Orbit system client.
	 */
	private I_OrbitClient client;
	
	/**
	 * Orbit viewport.
	 */
	private I_Viewport viewport;
	
	/**
	 * Orbit viewport component.
	 */
	private ViewportComponent viewport_component;
	
	/**
	 * Orbit viewport functions manager.
	 */
	private ViewportFunctionManager function_manager;
	
	/**
	 * Orbit viewport functions.
	 */
	private StandardFunctionGroup function_group;
	
	/**
	 * Panel that contains the viewer.
	 */
	private JPanel panel;
	
	/**
	 * Information on the present image.
	 */
	private String image_name;
	
	/**
	 * Image gamma correction.
	 */
	private double gamma_correction = 1.0;
	
	/**
	 * Create a new 'PhotoViewer'.
	 */
	public PhotoViewer(int a_width, int a_height)
	{
		// A failure here is logged, the client is released and the error is rethrown.
		try
		{
		    			    
		    /* --- Make an orbit client, viewport and make sure it is open ------------- */
		    
		    client = OrbitClientFactory.create();			    
		    client.open();

		    
		    /* --- Define viewport ----------------------------------------------------- */
		    
		    ViewDefinition vdefinition = new ViewDefinition(a_width, a_height, 0, 3000);
		    
		    vdefinition.setBackground(Color.lightGray);
		    
		    viewport = client.openViewport("View", vdefinition);
		    
		    viewport_component = new ViewportComponent(viewport, true, true);

		    function_manager = new ViewportFunctionManager(null, viewport_component);
		    
		    function_group = new StandardFunctionGroup(
		            function_manager,
		            new DataSetList(client, true));
		    
		    function_manager.setActiveFunction(function_group.getPanFunction());

		    panel = OrbitComponents.createPanel(new BorderLayout());
		    
		    panel.setOpaque(false);
		    
		    panel.add(viewport_component.getComponent(), BorderLayout.CENTER);
		    
			
		}
		catch(Exception e)
		{
			Message.printError("PhotoViewer", e, "Error while making the flat image panel");
			close();
			throw new IllegalStateException("Error while making the flat image panel", e);
		}
	}
	
	/**
	 * Close objects.
	 */
	public final void close()
	{
		if (client == null)
			return;
		
		try
		{
			// Always closes index 0 until none remain, which relies on close() removing the
			// dataset from the client; otherwise the loop does not end.
			while (client.getDataSetCount() > 0)
			{
				I_DataSet ds = client.getDataSet(0);
				ds.close();
			}
			client.close();
		}

		catch(Exception e)
		{
			Message.printError("PhotoViewer", e, "Error while closing the flat viewer");
		}
		
		// Fields are cleared even when closing failed. The panel is kept, so getComponent still
		// returns it after close().
		client                   = null;
		viewport                 = null;
		viewport_component       = null;
		function_manager         = null;
		function_group           = null;
		image_name               = null;
	}
	
	/**
	 * Get the panel that contains the viewer.
	 */
	public final JComponent getComponent()
	{
		return panel;
	}
	
	/**
	 * Apply the image layer with the gamma correction.
	 */
	private void applyImageLayer(String file)
	{
		try
		{
		    // Gamma is applied as a modifier on the 'Image.'-prefixed style key. A null file
		    // leaves the layer list empty, which clears the view.
		    ModifierSet modsetimage = new ModifierSet();
            modsetimage.add(Modifier.create(ImageStyle._GAMMA_ADJUSTMENT.addPrefix("Image."), gamma_correction));
            
		    LayerList layers = new LayerList();
		    
		    if (file != null)
		        layers.add(new DataSetLayer(file, modsetimage));
		    
		    viewport.setLayerList(layers);		    
		}
		catch (Exception e)
		{
			Message.printError("PhotoViewer", e, "Error while setting the layer list");
		}
	}
	
	/**
	 * Show an image layer within the panel, or nothing if 'a_file' is null.
	 */
	public final void showImage(String a_file)
	{
		try
		{
			// Stored first, so a later setGammaCorrection rebuilds the layer for this file even if
			// opening it fails below.
			image_name = a_file;
			
			
			/* --- Clear datasets ------------------------------------------------------ */
			
			while (client.getDataSetCount() > 0)
			{
				// All previously opened datasets are closed, so only one image is shown at a time.
				I_DataSet ds = client.getDataSet(0);
				ds.close();
			}
			
			
			/* --- Debug --------------------------------------------------------------- */

			if (image_name != null)
			    Message.print("PhotoViewer", "Showing image '" + image_name + "'");
		    else
			    Message.print("PhotoViewer", "Hiding image");

			
			/* --- Open the image dataset ---------------------------------------------- */
			
			if (image_name != null)
				client.openDataSet(image_name);

			
			/* --- Apply gamma correction ---------------------------------------------- */
			
			applyImageLayer(image_name);
		    
		    // Clearing the system area and setting the definition back refits the view, the same
		    // steps as zoomToExtent.
		    ViewDefinition vdefinition = viewport.getViewDefinition();
		    vdefinition.clearSystemArea();
		    viewport.setViewDefinition(vdefinition);

			viewport_component.getComponent().repaint();
		}
		catch (Exception e)
		{
			Message.printError("PhotoViewer", e, "Error while showing image");
		}
	}
	
	/**
	 * Zoom to the entire area.
	 */
	public final void zoomToExtent()
	{
		try
		{
		    ViewDefinition vdefinition = viewport.getViewDefinition();
		    vdefinition.clearSystemArea();
		    viewport.setViewDefinition(vdefinition);
		    
			viewport_component.getComponent().repaint();
		}
		catch (Exception e)
		{
			Message.printError("PhotoViewer", e, "Error while zooming to extent");
		}
	}
	
	/**
	 * Get the gamma correction.
	 */
	public final double getGammaCorrection()
	{
		return gamma_correction;
	}
	
	/**
	 * Set the gamma correction.
	 */
	public final void setGammaCorrection(double correction)
	{
		// Takes effect at once by rebuilding the layer list for the current image; with no image
		// shown an empty list is set.
		gamma_correction = correction;
		applyImageLayer(image_name);
	    viewport_component.getComponent().repaint();
	}
	
	/**
	 * Force the system-area to be recalculated.
	 */
	public final void addedToContainer()
	{
		// Calls the resize handler directly with a null event so the system area is computed once
		// the component has its size in the container.
		viewport_component.componentResized(null);
	}
	
	/**
	 * Get the image as a simple java image.
	 */
	public final BufferedImage getSnapshot()
	{
		return viewport_component.getImageBuffer();
	}
}
