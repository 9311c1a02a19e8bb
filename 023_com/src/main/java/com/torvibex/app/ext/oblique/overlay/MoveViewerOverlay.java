package com.torvibex.app.ext.oblique.overlay;

import com.torvibex.app.ext.oblique.client.manager.ObliqueViewInterface;
import com.torvibex.app.ext.oblique.client.manager.ObliqueViewer;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_ViewportOverlay;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.util.TreeMap;

/**
 * An oblique viewer overlay for a view displaying another oblique photo.
 */
public final class MoveViewerOverlay implements I_ViewportOverlay {

    private ObliqueViewInterface viewInterface;
	private ObliqueViewer viewer;
	
	/**
	 * Creates a viewport overlay for the move viewer.
	 * @param viewInterface The view interface.
	 * @param viewer The view where the overlay is defined.
	 */
	public MoveViewerOverlay(ObliqueViewInterface viewInterface, ObliqueViewer viewer) {
		this.viewInterface = viewInterface;
		this.viewer = viewer;
	}

    // I_ViewportOverlay interface

    @Override
    public final void renderViewportOverlay(Graphics2D g, ViewDefinition view, TreeMap<String, Object> params) {

		// (1) Return if the position under the mouse must not be shown
		if (!viewInterface.getSettingsControlPanel(viewer).showPositionOnOtherViews()) return;
		
		// (2) Return if not in oblique view
		ViewerComponent viewer = (ViewerComponent) params.get("VIEWER");
		// Here `viewer` is the ViewerComponent from params and shadows the field, which is reached
		// as this.viewer below. Without a "VIEWER" entry nothing is drawn.
		if (viewer == null) return;
		
		// (3) Return if the oblique viewer does not contain a photo
        if (!viewInterface.isCurrentPhotoImage(this.viewer)) return;

		// (4) Return if in the move viewer
		ObliqueViewer moveObliqueViewer = viewInterface.getObliqueProjectManager().getMoveObliqueViewer();
		// The move viewer itself gets no cross. The mark goes only on the other viewers.
		if (moveObliqueViewer != null && moveObliqueViewer == this.viewer) return;
		
		CRSCoordinate movePosition = viewInterface.getObliqueProjectManager().getMovePosition();
		if (movePosition == null) return;

        ViewProjection viewProjection = view.getProjection();

		CRSCoordinate geoPosition = movePosition;

		// Draw a mark at the screen location.
		// ---------------------------------------
		Composite oldComposite = g.getComposite();
		// Composite, hints and colour are saved so the finally block can put them back even if the
		// CRS transform or projection throws.
		RenderingHints oldRenderHints = g.getRenderingHints();
		Color oldColor = g.getColor();
		Stroke oldStroke = g.getStroke();

		g.setStroke(new BasicStroke(viewInterface.getOverlayStrokeWidth()));
		g.setComposite(viewInterface.getOverlayComposite());
		g.setColor(viewInterface.getOverlayColor());
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		
		// -------------------------------------------------------
		try {
			OPoint3D result = OPoint3D.create();
			// The move position can be in any CRS, so it is brought into the view's CRS before
			// projecting to pixels.
			final CRSCoordinate posci = geoPosition.transformTo(view.getCRS());
			
			// Drawing happens only when worldToPixel reports success in filling result.
			if (viewProjection.worldToPixel(OPoint3D.fromCoordinate(posci.getCoordinate(),false), result)) {
				
				double x = result.getX();
				double y = result.getY(); 
				
				// Now draw a cross at x, y.
				
				SPath path = new SPath(CoordinateModel.CM_2D);
				// Two strokes form a plus sign 8 pixels across, centred on (x, y). At (100, 50)
				// the horizontal arm runs from x=96 to x=104.
				path.moveTo(new Coord2dDouble(x - 4, y));
				path.lineTo(new Coord2dDouble(x + 4, y));
				path.moveTo(new Coord2dDouble(x, y - 4));
				path.lineTo(new Coord2dDouble(x, y + 4));
				
				g.draw(path);
				
			}
			
		} finally {
			
			g.setComposite(oldComposite);
			g.setRenderingHints(oldRenderHints);
			g.setColor(oldColor);
			g.setStroke(oldStroke);

		}

    }

}
