package com.torvibex.orbitx.uif.viewer.measure2;

import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.render.display.DisplayHotspotList;
import com.torvibex.orbit.system.client.I_ViewportOverlay;
import com.torvibex.orbitx.uif.viewer.MapViewer;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;
import com.torvibex.orbitx.uif.viewer.cursor.ViewCursorProperties;
import com.torvibex.orbitx.uif.viewer.measure2.draw.DrawGraphicsUtil;
import com.torvibex.orbitx.uif.viewer.measure2.draw.DrawUtil;
import com.torvibex.orbitx.uif.viewer.measure2.graphics.GraphicAttributes;
import com.torvibex.orbitx.uif.viewer.measure2.model.MouseViewer;
import com.torvibex.orbitx.uif.viewer.measure2.model.SnapPoint;
import com.torvibex.tool.message.Message;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Viewport overlay that draws measurement graphics and tracks, for each viewer, the last mouse
 * pixel and which viewer currently holds the mouse.
 */
public final class MeasureOverlay implements I_ViewportOverlay {
	private MeasureManager measureManager;
	private boolean onlineProject;
	/**
	 * One MouseViewer per ViewerComponent, matched by reference and created lazily in
	 * getMouseViewer. After activateViewer, at most one of the manager's viewers is active.
	 */
	private ArrayList<MouseViewer> mouseViewers;
	/**
	 * Replaced on every render with the "HotspotList" param, so it is null when that param is
	 * absent.
	 */
	private DisplayHotspotList hotspotList;
	
	/**
	 * Constructor
	 * @param measureManager
	 */
	public MeasureOverlay(MeasureManager measureManager) {
		this.measureManager = measureManager;
		mouseViewers = new ArrayList();
		// measureManager must already be assigned, because the reset goes through it.
		resetGraphicAttributes();
		onlineProject = false;
	}
	
	/**
	 * Getter for graphics attributes
	 * @return
	 */
	private GraphicAttributes getGraphicAttributes() {
		return measureManager.getMeasureGraphicAttributes().getGraphicAttributes();
	}
	
	/**
	 * Reset to default graphics attributes
	 */
	public final void resetGraphicAttributes() {
		measureManager.getMeasureGraphicAttributes().resetGraphicAttributes();
	}
	
	/**
	 * Set extern image overlay
	 * @param image
	 */
	public final void setExternImageOverlay(Image image) {
		getGraphicAttributes().setExternImageOverlay(image);
	}
	
	/**
	 * Set extern overlay color
	 * @param color
	 */
	public final void setExternColor(Color color) {
		getGraphicAttributes().setExternColor(color);
	}
	
	/**
	 * Set extern overlay fill color
	 * @param color
	 */
	public final void setExternFillColor(Color color) {
		getGraphicAttributes().setExternFillColor(color);
	}
	
	/**
	 * Set extern overlay stroke
	 * @param stroke
	 */
	public final void setExternStroke(int stroke) {
		getGraphicAttributes().setExternStroke(stroke);
	}
	
	/**
	 * Set extern overlay outline stroke
	 * @param outlineStroke
	 */
	public final void setExternOutlineStroke(int outlineStroke) {
		getGraphicAttributes().setExternOutlineStroke(outlineStroke);
	}
	
	/**
	 * Set extern overlay composite
	 * @param composite
	 */
	public final void setExternComposite(int composite) {
		getGraphicAttributes().setExternComposite(composite);
	}
	
	/**
	 * Set extern overlay "fill" composite
	 * @param fillComposite
	 */
	public final void setExternFillComposite(int fillComposite) {
		getGraphicAttributes().setExternFillComposite(fillComposite);
	}
	
	/**
	 * Getter for overlay hotspot list
	 * @return
	 */
	public final DisplayHotspotList getOverlayHotspotList() {
		return hotspotList;
	}
	
	/**
	 * Draw the triangulation lines
	 * @param v
	 * @param measurementCRS
	 * @param pvp
	 * @param g
	 * @param ga
	 */
	protected final void drawTriangulationLines(MapViewer v, String measurementCRS, ViewProjection pvp, Graphics2D g, GraphicAttributes ga) {
		try {
			// For each measurement picked in another viewer, draws that pick ray in this view. Any
			// exception stops the remaining lines and is only logged.
			for (MapViewer otherV:measureManager.getViewers()) {
				if (otherV != v) {
					MapViewer mapViewer = otherV;

					for (ViewerMeasurement measurement:measureManager.getViewerMeasurements(mapViewer.getViewComponent())) {
						// Rebases the other viewer's projection into measurementCRS so its ray
						// shares the CRS of pvp.
						OPoint3D otherVPointCRS = CRSTransform.transformPoint(measurement.getProjection().getOrigin(), measurement.getProjection().getCRS(), measurementCRS);
						ViewProjection pvpCRS = measurement.getProjection().newOriginAndCRS(otherVPointCRS, measurementCRS);
						OLine3D line = DrawUtil.getLineRayFromPixel(pvpCRS, measurement.getPixel());
						line.getPointAtDistanceTo(measureManager.getDistanceTriangulationLines(), line.getPoint1());
						DrawGraphicsUtil.drawTriangulationLine(line, pvp, g, ga.getHelpColor(), 1.0F, 2.0F, true);
					}
				}
			}
		}
		catch (Exception e) {
			Message.printError("MeasureOverlay", e, "Error while drawing triangulation lines");
		}
	}

	/**
	 * Online project
	 * @return
	 */
	public final boolean isOnlineProject() {
		return onlineProject;
	}

	/**
	 * Set online project
	 * @param onlineProject
	 */
	public final void setOnlineProject(boolean onlineProject) {
		this.onlineProject = onlineProject;
	}

	/**
	 * Find the 3D position of the mouse, in the CRS of the view v
	 * 
	 * @param v
	 * @return
	 */
	public final OPoint3D getMousePosition(ViewerComponent v) {
		// Si pas d'accrochage sur le maillage, rien a faire
		if (v.getMapViewer().getActiveFunction() != measureManager.getMeasureFunction3D()) {
			// Outside the 3D measure function, only the viewer with id "sliceViewer" reports a
			// position, and it is taken from its own cursor.
			String name = v.getMapViewer().getViewerId();
			if (name != null && name.equals("sliceViewer")) {
				Point point = v.getMapViewer().getViewCursor().getMousePosition();
				if (point == null) return null;
				return v.getMapViewer().getViewCursor().calculateAPosition(point.x, point.y);
			}
			return null;
		}

		// Online projects never get a 3D mouse position from this point on.
		if (isOnlineProject()) {
			return null;
		}
		
		// Gamepad, rien a faire
		OPoint3D pointWorld = measureManager.getMeasureState().getMouseGamepad();
		// A gamepad position takes precedence over the mouse. Every mouse update and clearMouse
		// resets it to null.
		if (pointWorld != null) {
			return pointWorld;
		}

		// Coordonnees dans la vue
		String crs = v.getMapViewer().getViewCRS();
		if (crs == null) return null;

		// Trouver le MouseViewer actif.
		// S'il n'y pas de vue, rien a faire
		MouseViewer mouseViewer = null;
		// The active MouseViewer may belong to a different viewer than v. The position is picked
		// there and then converted into crs, which was read from the original v.
		for (int i = 0;i < mouseViewers.size();i++) {
			MouseViewer mv = mouseViewers.get(i);
			if (mv.isActive()) {
				mouseViewer = mv;
				break;
			}
		}
		// No active viewer, for example after clearMouse, means no position.
		if (mouseViewer == null) return null;
		v = mouseViewer.getViewer();

		
		// Chercher la position dans le model 3D
		MapViewer mapViewer = v.getMapViewer();
		Point mouse = mapViewer.getViewCursor().getMousePosition();
		if (mouse == null) {
			return null;
		}
		
		ViewerMeasurement mMeasurement = MeasureFunction3D.createMeasurement(measureManager, mapViewer, mouse.x, mouse.y, false, false);
		if (mMeasurement != null) {
			
			OPoint3D worldMouse = mMeasurement.getWorldPosition();
			if (worldMouse != null) {
				
				// Transformer dans le crs de la vue
				String model3DCRS = mapViewer.getViewCRS();
				CRSCoordinate crsCoord = new CRSCoordinate(model3DCRS, worldMouse.getCoordinate());
				
				// Extraire la coordonnee
				pointWorld = OPoint3D.fromCoordinate(crsCoord.transformTo(crs).getCoordinate(), true);
				return pointWorld;
			}
		}

		return null;
	}
	
	/**
	 * Get the mouse of the first active view
	 * 
	 * @param v
	 * @return
	 */
	private Point getActiveMouse(ViewerComponent v) {
		// Si pas d'accrochage sur le maillage, rien a faire
		if (v.getMapViewer().getActiveFunction() != measureManager.getMeasureFunction3D()) {
			return null;
		}

		// Si v n'est pas la vue active, rien a faire
		MouseViewer mv = getMouseViewer(v);
		if (mv != null && mv.isActive()) {
			return mv.getMouse();
		}
		return null;
	}
	
	/**
       * Draw overlay
       *
       * @param v
       * @param g
       * @param pvp
       * @param viewport
       */
	private void drawOverlay(ViewerComponent v, Graphics2D g, ViewProjection pvp, Dimension viewport) {
        // Store initial graphics settings
        RenderingHints renderingHints = g.getRenderingHints();

        // Antialiasing applies to this drawing only. The finally block restores the caller's hints
        // even when drawing throws.
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        try {
        	GraphicAttributes ga = getGraphicAttributes();
        	String measurementCRS = pvp.getCRS();
        	MapViewer mapViewer = v.getMapViewer();
        	
            // Draw triangulation lines of the other viewers
            if (!measureManager.isMeasureIn1Viewer() && !measureManager.hasResults()) {
            	drawTriangulationLines(mapViewer, measurementCRS, pvp, g, ga);
            }
            OPoint3D mouse3D = null;
            // With a mesh intersection technique, the 3D mouse is tracked only until results
            // exist. Other techniques always track it.
            if (!ViewCursorProperties.isMeshIntersection(measureManager.getMeasureTechnique())) {
                mouse3D = getMousePosition(v);
            }
            
            else { 
                if (!measureManager.hasResults()) { mouse3D = getMousePosition(v); }
            }
            
            Point mouse = getActiveMouse(v);
            // The clip covers the whole viewport in pixel coordinates, starting at the origin.
            Rectangle localRectangle = new Rectangle( 0, 0, viewport.width, viewport.height);
            measureManager.drawMeasurement(g, v, pvp, measurementCRS, mouse3D, mouse, localRectangle, ga);
        } catch (Exception e) {
            Message.printError("MeasureOverlay", e, "Error rendering overlay.");
        } finally {
	        g.setRenderingHints(renderingHints);
        }
    }

	/**
	 * Render viewport overlay
	 */
    @Override
    public final void renderViewportOverlay(Graphics2D g, ViewDefinition vdef, TreeMap<String, Object> params) {
		// Without a "VIEWER" entry nothing is drawn. When present, its value must be a
		// ViewerComponent.
		if (params.get("VIEWER") == null) return;
        ViewerComponent v = (ViewerComponent) params.get("VIEWER");
        v.getMapViewer().getViewerId();
        
        // Draw linear reference
        measureManager.drawLinearReference(g, vdef);

        // Draw snap point
		SnapPoint sp = measureManager.snapTo(v, getActiveMouse(v), null, false);
		// The linear reference and the snap circle are drawn before the canRenderOverlay check, so
		// they show even when the measurement overlay is suppressed.
		if (sp != null) {
			DrawGraphicsUtil.drawSnapCircle(g, sp.getPixel());
		}
		
        // Draw measure overlay
        if (!measureManager.canRenderOverlay(v)) return;

        Boolean forPrint = Boolean.FALSE;
        // A present "ForPrint" entry must be a Boolean. Print renders are skipped when the
        // measurement must not appear on this viewer's snapshots.
        if (params.get("ForPrint") != null) forPrint = (Boolean) params.get("ForPrint");
        if (forPrint == Boolean.TRUE) {
            if (!measureManager.isVisibleOnSnapshotWithViewerName(params, v.getViewer())) return;
        }

        Boolean isStatic = Boolean.FALSE;
        if (params.get("STATIC") != null) isStatic = (Boolean) params.get("STATIC");

        // Defaults to the display projection size. A "DIMENSION" entry overrides it.
        Dimension viewport = new Dimension(v.getDisplayViewProjection().getWidth(), v.getDisplayViewProjection().getHeight());
        if (params.get("DIMENSION") != null) {
        	viewport = (Dimension) params.get("DIMENSION");
        }

        hotspotList = (DisplayHotspotList) params.get("HotspotList");
        // Only non-static renders draw the measurement overlay. hotspotList is updated in either
        // case.
        if (isStatic == Boolean.FALSE) {
        	drawOverlay(v, g, vdef.getProjection(), viewport);
        }
    }
	
    /**
     * Remove the mouse viewer associated with v
     * @param v
     */
    public final void removeMouseViewer(ViewerComponent v) {
		// Only the first match is removed. getMouseViewer never adds a second entry for the same
		// viewer.
		for (int i = 0;i < mouseViewers.size();i++) {
			MouseViewer mv = mouseViewers.get(i);
			if (mv.getViewer() == v) {
				mouseViewers.remove(i);
				break;
			}
		}
    }
    
    /**
     * Return the mouseViewer for v. Create it, if necessary
     * @param v
     * @return
     */
    private MouseViewer getMouseViewer(ViewerComponent v) {
		// Lookup is by reference identity, not equals.
		for (int i = 0;i < mouseViewers.size();i++) {
			MouseViewer mv = mouseViewers.get(i);
			if (mv.getViewer() == v) {
				return mv;
			}
		}
		
        MouseViewer mv = new MouseViewer(v);
        mouseViewers.add(mv);
        return mv;
    }

    /**
     * Look if all views are inactive.
     * @return
     */
    public final boolean allViewersInactive() {
		// Also true when no viewer has been registered yet.
		for (int i = 0;i < mouseViewers.size();i++) {
			MouseViewer mv = mouseViewers.get(i);
			if (mv.isActive()) {
				return false;
			}
		}
		return true;
    }

    /**
     * Look if v is active
     * @param v
     * @return
     */
    public final boolean isActiveViewer(ViewerComponent v) {
		for (int i = 0;i < mouseViewers.size();i++) {
			MouseViewer mv = mouseViewers.get(i);
			if (mv.getViewer() == v) {
				return mv.isActive();
			}
		}
		return false;
    }
    
    /**
     * Activate the viewer v.
     * Desactiver all the other viewers (context: 3dview is active
     *                                              then slice view is active)
     * @param v
     */
    private void activateViewer(ViewerComponent v) {
    	MapViewer[] mapViewers = measureManager.getViewers();
		
    	// Every viewer known to the manager gets a MouseViewer entry here as a side effect.
    	// Entries for viewers outside that list keep their current flag.
    	for (int i = 0;i < mapViewers.length;i++) {
			MouseViewer mv = getMouseViewer(mapViewers[i].getViewComponent());
			if (mv.getViewer() == v) {
				mv.setActive(true);
			}
			else {
				mv.setActive(false);
			}
		}
    }
    
    /**
     * Update mouse position, active viewers, previous pixel measurement
     * 
     * @param v
     * @param e
     */
    final void updateMousePosition(ViewerComponent v, MouseEvent e) {
    	
        // Update mouse gamepad
        measureManager.getMeasureState().setMouseGamepad(null);

  
        // Update mouse
        MouseViewer mv = getMouseViewer(v);
        // The pixel is stored before activation, so the newly active viewer already carries the
        // new position.
        mv.setMouse(new Point(e.getX(), e.getY()));
          
        // Active viewer
        activateViewer(v);
        
        // Update measure position
        MeasureManager ms = measureManager;
        MapViewer mapViewer = v.getMapViewer();
        int mode = ms.getMode();
        
        // In mode 36 with an active measure, a point is added once the cursor is more than 20
        // pixels from the last measured pixel. For example, from (100,100) with equal z, (112,116)
        // gives 20.0 and is ignored, while (113,116) gives about 20.6 and is added.
        if (mode == 36 &&
            ms.getMeasureActive()) {
        	
            ViewerMeasurement m = ms.getLastViewerMeasurement();
            if (m != null) {
            	// Captured before m is replaced by the new pick.
            	OPoint3D lastRayPoint = m.getPixel();
            	m = MouseMeasureClick.createMeasurement(ms, mapViewer, e, false, false);
            	if (m != null) {
                	double dist = lastRayPoint.getDistance(m.getPixel());
                	if (dist > 20.0) {
                		// Replace mode is switched off before the new point is recorded.
                		ms.getMeasureState().setMeasureReplaceMode(false);
                		ms.measuredPoint(m);
                    	ms.refreshDisplay();
                	}
                	
				}
            }
        }
    }
        
    /**
     * Update mouse position, active viewers
     * 
     * @param v
     * @param e
     */
    public final void viewerMouseDragged(ViewerComponent v, MouseEvent e) {
    	
        // Update mouse gamepad
        measureManager.getMeasureState().setMouseGamepad(null);
  
        // Update mouse
        MouseViewer mv = getMouseViewer(v);
        // Same bookkeeping as updateMousePosition, but no measurement point is ever added.
        mv.setMouse(new Point(e.getX(), e.getY()));
          
        // Active viewer
        activateViewer(v);
    }
    
    /**
     * The mouse is not in the view. Clear the active view
     * @param v
     */
    final void clearMouse(ViewerComponent v) {
	    // While this viewer's popup menu is showing, the mouse state is kept, so opening the menu
	    // does not deactivate the view.
	    if (v.getViewer().getPopupMenu() != null) {
	    	if (v.getViewer().getPopupMenu().isShowing()) {
	    		return;
	    	}
	    }
	    
        // Update mouse gamepad
        measureManager.getMeasureState().setMouseGamepad(null);
        
        // Set mouse
        MouseViewer mv = getMouseViewer(v);
		mv.setMouse(null);
		
        // Active viewer
        activateViewer(null);
    }
}
