/*
 * Draws each cross-section's outline and fill on the 2D viewport, and for the selected section
 * also a perpendicular marker line and its profile points joined in sorted order. The constructor
 * registers the instance with the control panel's 2D viewport; the viewport then calls
 * renderViewportOverlay. That method reads sections, selection, colors and flags from the
 * ControlPanel and SectionsManager on every render and maps each coordinate through the work set's
 * system-to-render transform. drawSection is the shared helper for the four-corner section shapes.
 * Graphics state is saved first and restored in a finally block.
 */
package com.torvibex.app.ext.cross_sections.overlay;

import com.torvibex.app.ext.cross_sections.control.ControlPanel;
import com.torvibex.app.ext.cross_sections.datatype.SectionsDataType;
import com.torvibex.app.ext.cross_sections.manager.GraphicsParameters;
import com.torvibex.app.ext.cross_sections.manager.SectionsManager;
import com.torvibex.app.ext.cross_sections.models.Section;
import com.torvibex.app.ext.cross_sections.tab.models.ProfilePoint;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.geom.OLine2D;
import com.torvibex.orbit.core.geom.OPoint2D;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_ViewportOverlay;
import com.torvibex.tool.message.Message;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Overlay drawing the sections and profile points on the 2D viewport
 */
public final class SectionsMap2DOverlay implements I_ViewportOverlay {
	
	/**
	 * Source of all state read at render time (sidebar, data type, selection, colors, flags) and
	 * owner of the viewport this overlay attaches to.
	 */
	private ControlPanel controlPanel;
	
	private Image pointImage;
	
	/**
	 * Half the point image's width and height, so a point marker can be centred on its location
	 * rather than hung from its top-left corner.
	 */
	private int pointImageCenterX;
	
	private int pointImageCenterY;
	
	
	/**
	 * Constructor
	 */
	public SectionsMap2DOverlay(ControlPanel controlPanel){
		this.controlPanel = controlPanel;
		pointImage = GraphicsParameters.PROFILE_POINT_IMAGE;
		// Integer halves computed once here: a 16x16 image gives offsets 8 and 8, so a point at
		// pixel (100, 50) is drawn from (92, 42).
		pointImageCenterX =  pointImage.getWidth(null) / 2;
		pointImageCenterY =  pointImage.getHeight(null) / 2;
		
		// Add overlay
		this.controlPanel.getViewportComponent2D().addOverlay(this);
	}

	
	/**
	 * Draw a section
	 */
	private static void drawSection(
			ViewDefinition vdef,
	        Section section,
	        Graphics2D g,
	        Color color,
	        boolean showSelection,
	        boolean showProfile){
		// Builds a closed polygon through corners 1, 2, 3, 4 after mapping each into render space,
		// then outlines and fills it; any exception is logged here, so the caller's loop continues
		// with the remaining sections.
		try {	
			// Maps coordinates already in the view CRS to screen pixels.
			AffineTransform st = vdef.getWorkSet().getSystemToRenderTransform();
			// Get coordinates
			Coord2dDouble c1 = section.getViewCoord1(vdef.getCRS());
			Coord2dDouble c2 = section.getViewCoord2(vdef.getCRS());
			Coord2dDouble c3 = section.getViewCoord3(vdef.getCRS());
			Coord2dDouble c4 = section.getViewCoord4(vdef.getCRS());
			// Convert system coord to render coord
			Point2D.Double pt1Render = new Point2D.Double ( c1.getX(), c1.getY()); 
			Point2D.Double v1 = new Point2D.Double ();
	        st.transform( pt1Render, v1 ); 
	        Point2D.Double pt2Render = new Point2D.Double ( c2.getX(), c2.getY()); 
	        Point2D.Double v2 = new Point2D.Double ();
	        st.transform( pt2Render, v2 ); 
	        Point2D.Double pt3Render = new Point2D.Double ( c3.getX(), c3.getY()); 
	        Point2D.Double v3 = new Point2D.Double ();
	        st.transform( pt3Render, v3 ); 
	        Point2D.Double pt4Render = new Point2D.Double ( c4.getX(), c4.getY()); 
	        Point2D.Double v4 = new Point2D.Double ();
	        st.transform( pt4Render, v4 ); 
			//Create sPath
			SPath spath = new SPath(CoordinateModel.CM_2D);
			spath.moveTo(new Coord2dDouble(v1.getX(), v1.getY()));
			spath.lineTo(new Coord2dDouble(v2.getX(), v2.getY()));
			spath.lineTo(new Coord2dDouble(v3.getX(), v3.getY()));
			spath.lineTo(new Coord2dDouble(v4.getX(), v4.getY()));
			spath.close();
			//Draw section
			g.setColor(color);
			// A solid stroke marks a section with a selection file, a dotted one a section
			// without.
			if (showSelection){
				g.setStroke(GraphicsParameters.SECTION_STROKE);
			}
			else {
				g.setStroke(GraphicsParameters.SECTION_STROKE_DOTTED);
			}
			// Outline and fill each get their own composite, chosen by whether the section has a
			// profile file.
			if (showProfile){
				g.setComposite(GraphicsParameters.SECTION_COMPOSITE_OUTLINE);
			}
			else {
				g.setComposite(GraphicsParameters.SECTION_COMPOSITE_OUTLINE_NO_PROFILE);
			}
		    g.draw(spath);
		    if (showProfile){
		    	g.setComposite(GraphicsParameters.SECTION_COMPOSITE_FILL);
		    }
			else {
				g.setComposite(GraphicsParameters.SECTION_COMPOSITE_FILL_NO_PROFILE);
			}
		    // The fill comes after the outline, so it paints over the inner half of the stroke.
		    g.fill(spath);
		}
		catch (Exception e){
			Message.printError("SectionsMap2DOverlay", e, "Error while draw section");
		}
	}
	
	@Override	
	public void renderViewportOverlay(Graphics2D g, ViewDefinition vdef,TreeMap<String, Object> layerRenderCache) {
		// Without a system area there is nothing to map coordinates into.
		if (!vdef.hasSystemArea()) {
            return;
        }
		//Check if controlPanel is open
		if (! controlPanel.sidebarOpen()){
			return;
		}
		//Get dataType
		final SectionsDataType dataType = controlPanel.getDataType();
		if (dataType == null){
			return;
		}
		//Check if can overlay
		if (! controlPanel.canOverlay()){
			// The controlPanel flag can suppress the whole overlay even while the sidebar is open.
			return;
		}
		
		// Save originals parameters
		Stroke originalStroke = g.getStroke();
		// Original settings are captured before any change so the finally block can hand the
		// Graphics2D back unchanged, even if drawing throws.
		RenderingHints originalHints = g.getRenderingHints();
		Color originaColor = g.getColor();
		Composite originalComposite = g.getComposite();
		try {
			//Activate antialiasing
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			SectionsManager sm = controlPanel.getSectionsManager();
			//Get selected section
			Section selectedSection = controlPanel.getSelectedSection();
			//Get sections
			ArrayList<Section> sections = sm.getSections();
			//Get metric CRS
			final String crsStr = dataType.getMetricCRS();
				
			// With no selection, only plain section boxes are drawn, and only when bounding boxes
			// are enabled; the marker line and profile points need a selected section.
			if (selectedSection == null){
				if (controlPanel.showProfileBoundingBox()){
					//Draw section
					for (int i=0; i<sections.size(); i++){
						//Get section
						Section section = sections.get(i);
						//Draw section
						Color color = GraphicsParameters.SECTION_COLOR;
						drawSection(vdef, section, g, color, section.hasSelectionFile(), section.hasProfileFile());
					}
				}
			}
			else {
				if (controlPanel.showProfileBoundingBox()){
					//Check if must overlay next and previous
					int selectedNumber = selectedSection.getNumber();
					// Neighbours are matched by section number, not list position: selecting 5
					// highlights 6 and 4, and a gap in numbering means no neighbour is coloured.
					int nextSectionNumber = selectedNumber + 1;
					int previousSectionNumber = selectedNumber - 1;
					
					//Draw section
					for (int i=0; i<sections.size(); i++){
						//Get section
						Section section = sections.get(i);
						//Check section to add
						int sectionNumber = section.getNumber();
						// Default color; the else-if order below makes the selected color win over
						// next, and next over previous.
						Color color = GraphicsParameters.SECTION_COLOR;
						//Get color
						if (sectionNumber == selectedNumber){
							color = controlPanel.getActiveObjectColor();
						}
						else if (controlPanel.isOverlayNext() && sectionNumber == nextSectionNumber){
							color = controlPanel.getOverlayNextColor();
						}
						else if (controlPanel.isOverlayPrevious() && sectionNumber == previousSectionNumber){
							color = controlPanel.getOverlayPreviousColor();
						}	
						//Draw section
						drawSection(vdef, section, g, color, section.hasSelectionFile(), section.hasProfileFile());
						
					}
				}
				
				//Draw perpendicular line at the viewer's x length
				final double xLengthFromViewer = sm.getXLengthFromViewer();
				// A distance of zero or less skips the marker line.
				if (xLengthFromViewer > 0){
					//Configure graphics
					g.setStroke(GraphicsParameters.PERPENDICULAR_LINE_STROKE);
					g.setColor(GraphicsParameters.PERPENDICULAR_LINE_COLOR);
					g.setComposite(GraphicsParameters.PERPENDICULAR_LINE_COMPOSITE);
					
					final AffineTransform st = vdef.getWorkSet().getSystemToRenderTransform();
					//Get profile geometry
					final Coord2dDouble c1 = selectedSection.getViewCoord1();
					final Coord2dDouble c2 = selectedSection.getViewCoord2();
					// The base line runs from corner 2 toward corner 1, and the marker's foot is
					// taken on it at xLengthFromViewer.
					final OLine2D base = new OLine2D (new OPoint2D(c2.getX(), c2.getY(), false), new OPoint2D(c1.getX(), c1.getY(), false), false);
					final OPoint2D baseCenter = base.getPointAtDistance(xLengthFromViewer);
					final OLine2D perpendicularLine = new OLine2D(new OPoint2D(c2.getX(), c2.getY(), false), baseCenter, false);
					// A perpendicular through the foot point gives the marker's direction; its far
					// end lies at the negated thickness along that direction, so the marker is as
					// long as the section is thick.
					final OLine2D perp = perpendicularLine.getPerpendicular(baseCenter);
					final OPoint2D perpCenter = perp.getPoint1();
					final OPoint2D perpExtremity = new OLine2D(baseCenter, perpCenter, false).getPointAtDistance(-selectedSection.getThickness());
					final Coord2dDouble viewCoordPt1 = new Coord2dDouble(baseCenter.getX(), baseCenter.getY());
					// Both marker ends go from metric CRS to view CRS here, then through the
					// render transform below.
					final Coord2dDouble ViewCoordPt1ViewCoord = ControlPanel.transformCoordinate(viewCoordPt1, selectedSection.getMetricCRS(), vdef.getCRS());
					final Coord2dDouble viewCoordPt2 = new Coord2dDouble(perpExtremity.getX(), perpExtremity.getY());
					final Coord2dDouble ViewCoordPt2ViewCoord = ControlPanel.transformCoordinate(viewCoordPt2, selectedSection.getMetricCRS(), vdef.getCRS());
					//Conversion
					final Point2D.Double worldCoordPt1 = new Point2D.Double(ViewCoordPt1ViewCoord.getX(), ViewCoordPt1ViewCoord.getY());
					final Point2D.Double renderPt1Double = new Point2D.Double();
					st.transform( worldCoordPt1, renderPt1Double); 
					// Truncation to int puts the marker ends on whole pixels, as with the profile
					// lines and points.
					final int renderPt1XInt = (int)renderPt1Double.getX();
					final int renderPt1YInt = (int)renderPt1Double.getY();
					final Point2D.Double worldCoordPt2 = new Point2D.Double(ViewCoordPt2ViewCoord.getX(), ViewCoordPt2ViewCoord.getY());
					final Point2D.Double renderPt2Double = new Point2D.Double();
					st.transform( worldCoordPt2, renderPt2Double); 
					final int renderPt2XInt = (int)renderPt2Double.getX();
					final int renderPt2YInt = (int)renderPt2Double.getY();
					//Draw line
					final SPath spath2 = new SPath(CoordinateModel.CM_2D);
					spath2.moveTo(new Coord2dDouble(renderPt1XInt, renderPt1YInt));
					spath2.lineTo(new Coord2dDouble(renderPt2XInt, renderPt2YInt));
					g.draw(spath2);
				}
			
				//Draw lines between profile points
				ArrayList<ProfilePoint> pp = controlPanel.getSortProfilePoints();
				// At least two points are needed for a segment; consecutive entries in sorted
				// order are joined.
				if (pp.size() >= 2){
					
					for (int i=0; i<pp.size(); i++){
						// The last index is skipped so i+1 stays in range: three points give
						// segments 0-1 and 1-2.
						if (!(pp.size()-1 == i)) {
							//Get ProfilePoint 
							ProfilePoint p1 = pp.get(i);
							ProfilePoint p2 = pp.get(i+1);
						
							//Configure graphics
							g.setComposite(GraphicsParameters.PROFILE_LINES_COMPOSITE);
							g.setColor(GraphicsParameters.PROFILE_LINES_COLOR);
							g.setStroke(GraphicsParameters.PROFILE_LINES_STROKE);
							
							//Conversion system coordinates to render coordinates for point 1 
							AffineTransform st = vdef.getWorkSet().getSystemToRenderTransform();
							Coord3dDouble cp1 = p1.getCoord();
							Coord2dDouble c1 = new Coord2dDouble(cp1.getX(), cp1.getY());
							//Convert c1 in viewCoord
							Coord2dDouble viewCoord1 = ControlPanel.transformCoordinate(c1, crsStr , vdef.getCRS());
							Point2D.Double wc1 = new Point2D.Double(  viewCoord1.getX(), viewCoord1.getY()); 
							Point2D.Double rc1 = new Point2D.Double ();
					        st.transform( wc1, rc1 ); 
							int x1 = (int)rc1.getX();
							int y1 = (int)rc1.getY();
							
							//Conversion system coordinates to render coordinates for point 2
							Coord3dDouble cp2 = p2.getCoord();
							Coord2dDouble c2 = new Coord2dDouble(cp2.getX(), cp2.getY());
							//Convert c2 in viewCoord
							Coord2dDouble viewCoord2 = ControlPanel.transformCoordinate(c2, crsStr , vdef.getCRS());
							Point2D.Double wc2 = new Point2D.Double( viewCoord2.getX(), viewCoord2.getY()); 
							Point2D.Double rc2 = new Point2D.Double ();
					        st.transform( wc2, rc2 ); 
							int x2 = (int)rc2.getX();
							int y2 = (int)rc2.getY();
							
							//Draw line
							g.drawLine(x1, y1, x2, y2);
						}	
					}	
				}
				// Draw point
				for (int i=0; i<pp.size(); i++){
					// Points are drawn after the lines, so the images sit on top; this runs for
					// any count, including a single point.
					ProfilePoint p = pp.get(i);					
					//Draw point
			        //Configure graphics
					g.setComposite(GraphicsParameters.PROFILE_POINT_COMPOSITE);
					//Conversion system coordinates to render coordinates
					AffineTransform st = vdef.getWorkSet().getSystemToRenderTransform();
					Coord3dDouble cp = p.getCoord();
					Coord2dDouble c = new Coord2dDouble(cp.getX(), cp.getY());
					//Convert c in viewCoord
					Coord2dDouble viewCoord = ControlPanel.transformCoordinate(c, crsStr , vdef.getCRS());
					Point2D.Double wc = new Point2D.Double(  viewCoord.getX(), viewCoord.getY()); 
					Point2D.Double rc = new Point2D.Double ();
			        st.transform( wc, rc ); 
					int x = (int)rc.getX();
					// Pixel position truncated to int, then shifted by the cached half-size so the
					// image is centred on it.
					int y = (int)rc.getY();			
					//Draw image
					g.drawImage(pointImage,x - pointImageCenterX,y - pointImageCenterY,null);
				}
			}
		}
		finally {
			//Reset parameters
			g.setStroke(originalStroke);
			// Restoring hints, stroke, color and composite undoes the antialiasing and every
			// per-shape setting made above.
			g.setRenderingHints(originalHints);
			g.setColor(originaColor);
			g.setComposite(originalComposite);
		}
	}
}
