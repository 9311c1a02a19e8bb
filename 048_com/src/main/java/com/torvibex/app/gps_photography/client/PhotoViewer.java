package com.torvibex.app.gps_photography.client;

import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.layer.DataSetLayer;
import com.torvibex.orbit.core.render.layer.LayerList;
import com.torvibex.orbit.core.render.modifier.Modifier;
import com.torvibex.orbit.core.render.modifier.ModifierSet;
import com.torvibex.orbit.core.render.style.ImageStyle;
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
 * This class serves as a photo viewer for the application. 
 * A single image can be shown at the same time.
 */
public final class PhotoViewer {
	/* The client for the photo viewer. */
	private I_OrbitClient client;
	/* The viewport for the photo viewer. */
	private I_Viewport viewport;
	/* The viewport component for the photo viewer. */
	private ViewportComponent viewportComponent;
	/* The function manage for out photo viewer. */
	private ViewportFunctionManager functionManager;
	/* The function group for our photo viewer. */
	private StandardFunctionGroup functionGroup;
	/* The panel for the whole photo viewer. */
	private JPanel panel;
	
	/* The name of the displayed image, of null if no image is shown */
	private String imagePath;
	/* The gamma correction value for the image. */
	private double gammaCorrection = 1;
	
	/**
	 * Creates a new photo viewer..
	 */
	public PhotoViewer(int width, int height) {
		try {
			/* Create the client for the photo viewer. */
			client = OrbitClientFactory.create();
			client.open();
			
			/* Set up the viewport for the photo viewer. */
			ViewDefinition viewDefinition = new ViewDefinition(width, height, 0, 3779.5275590551178);
			viewDefinition.setBackground(Color.lightGray);
			viewport = client.openViewport("View", viewDefinition);
			viewportComponent = new ViewportComponent(viewport, true, true);
			functionManager = new ViewportFunctionManager(null, viewportComponent);
			functionGroup = new StandardFunctionGroup(functionManager, new DataSetList(client, true));
			functionManager.setActiveFunction(functionGroup.getPanFunction());
			
			/* Create the panel. */
			panel = OrbitComponents.createPanel(new BorderLayout());
			panel.setOpaque(false);
			panel.add(viewportComponent.getComponent(), BorderLayout.CENTER);
		} catch(Exception e) {
			Message.printError(PhotoViewer.class.getSimpleName(), e, 
					"Error while making the flat image panel");
			close();
			throw new IllegalStateException("Error while making the flat image panel", e);
		}
	}
	
	/**
	 * Close the photo viewer.
	 */
	public final void close() {
		if(client == null) { 
			return;
		}
		
		try {
			/* Close all the data set. */
			while(client.getDataSetCount() > 0) {
				client.getDataSet(0).close();
			}
			
			/* Close the client. */
			client.close();
		} catch(Exception e) {
			Message.printError(PhotoViewer.class.getSimpleName(), e, 
					"Error while closing the flat viewer");
		}
		
		client = null;
		viewport = null;
		viewportComponent = null;
		functionManager = null;
		functionGroup = null;
		imagePath = null;
	}
	
	/**
	 * Get the GUI component of the photo viewer.
	 */
	public final JComponent getComponent() {
		return panel;
	}
	
	/**
	 * Sets the layer list to show the data set with the specified name.
	 */
	private void setImageLayer(String name) {
		try {
			ModifierSet modSet =  new ModifierSet();
			modSet.add(Modifier.create(ImageStyle._GAMMA_ADJUSTMENT.addPrefix("Image."), gammaCorrection));
			LayerList layerList = new LayerList();
			if (name != null) {
				layerList.add(new DataSetLayer(name, modSet));
			}
			viewport.setLayerList(layerList);
		} catch(Exception e) {
			Message.printError(PhotoViewer.class.getSimpleName(), e, 
					"Error while setting the layer list");
		}
	}
	
	/**
	 * Show the image at the specified path.
	 */
	public final void showImage(String path) {
		try {
			imagePath = path;
			
			/* Close all the data set. */
			while(client.getDataSetCount() > 0) {
				client.getDataSet(0).close();
			}

			/* Show the image. */
			if(imagePath != null) { 
				Message.print(PhotoViewer.class.getSimpleName(), "Showing image '" + imagePath + "'");
			} else {
				Message.print(PhotoViewer.class.getSimpleName(), "Hiding image");
			}
			
			/* Open the image. */
			if(imagePath != null) client.openDataSet(imagePath);
			setImageLayer(imagePath);
			
			ViewDefinition viewDefinition = viewport.getViewDefinition();
			viewDefinition.clearSystemArea();
			viewport.setViewDefinition(viewDefinition);
			
			viewportComponent.getComponent().repaint();
		} catch(Exception e) {
			Message.printError(PhotoViewer.class.getSimpleName(), e, 
					"Error while showing image");
		}
	}

	/**
	 * Zoom to the extent of the image.
	 */
	public final void zoomToExtent() {
		try {
			ViewDefinition viewDefinition = viewport.getViewDefinition();
			viewDefinition.clearSystemArea();
			viewport.setViewDefinition(viewDefinition);
			viewportComponent.getComponent().repaint();
		} catch(Exception e) {
			Message.printError(PhotoViewer.class.getSimpleName(), e, 
					"Error while zooming to extent");
		}
	}
	
	/**
	 * Get the current gamma correction value for the photo viewer.
	 */
	public final double getGammaCorrection() {
		return gammaCorrection;
	}
	
	/**
	 * Set the gamma correction for the image.
	 */
	public final void setGammaCorrection(double gamma) {
		gammaCorrection = gamma;
		setImageLayer(imagePath);
		viewportComponent.getComponent().repaint();
	}

	/**
	 * Must be called when the photo viewer is added.
	 */
	public final void addedToContainer() {
		viewportComponent.componentResized(null);
	}

	/**
	 * Gets a snapshot of the viewer.
	 */
	public final BufferedImage getSnapshot() {
		return viewportComponent.getImageBuffer();
	}
}
