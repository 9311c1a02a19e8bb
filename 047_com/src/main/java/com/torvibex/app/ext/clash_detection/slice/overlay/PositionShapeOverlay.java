/*
 * Draws a dimensioned outline of the selected position shape on the slice viewer and lets the user
 * edit those dimensions in place. On each non-static render it converts the trajectory manager's
 * first metric point into the view CRS and projects it to a pixel origin. It then projects every
 * vertex of the selected shape through a reference frame built from the first track line, and
 * draws four arrows from the origin out to the shape's bound edges, each labelled with its
 * distance in metres. Each label gets a rectangle hotspot: a double click on it sets one of four
 * editing flags, and the next render shows a floating text field in place of that label. Pressing
 * Enter turns the difference between the old and new text into an offset and saves a new position
 * shape through the data type.
 */
package com.torvibex.app.ext.clash_detection.slice.overlay;

import com.torvibex.app.ext.clash_detection.control.ControlPanel;
import com.torvibex.app.ext.clash_detection.control.ExecutePanel;
import com.torvibex.app.ext.clash_detection.datatype.ClashDetectionDataType;
import com.torvibex.app.ext.clash_detection.manager.TrajectManager;
import com.torvibex.app.ext.clash_detection.model.HudWindow;
import com.torvibex.app.ext.clash_detection.slice.SliceViewer;
import com.torvibex.detection.util.shape.ShapeDataSet;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.CoordinateIterator;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.geom.ReferenceFrame;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.render.display.DisplayHotspot;
import com.torvibex.orbit.core.render.display.DisplayHotspotHandler;
import com.torvibex.orbit.core.render.display.DisplayHotspotList;
import com.torvibex.orbit.core.render.display.DisplayHotspotRectangle;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_ViewportOverlay;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;
import com.torvibex.tool.Components;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.cursor.CursorManager;
import com.torvibex.tool.cursor.DefaultCursorSetter;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.TreeMap;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/**
 * Draw the position shape overlay
 *
 */
public final class PositionShapeOverlay 
	implements DisplayHotspotHandler, I_ViewportOverlay, KeyListener
{
	
	/**
	 * Source of the selection state, the selected shape, the trajectory manager and the data type
	 * that every render and edit reads.
	 */
	private SliceViewer slice;
	/**
	 * Left null until the first non-static render stores the viewer from the render attributes;
	 * dialog placement and the re-renders in doClick and keyPressed depend on that having
	 * happened.
	 */
	private ViewerComponent viewer;
	/**
	 * Taken from the "HotspotList" render attribute on each render; the label hotspots are added
	 * to it, and insideHotspot searches it.
	 */
	private DisplayHotspotList hotspots;
	
	/** Text fields editing management */
    private boolean firstEditing;
    private JPanel firstPanel;
    private JDialog firstDialog;
    private JTextField firstField;
    /**
     * Label text captured when the first field opens; keyPressed compares the field against it to
     * decide whether anything changed. The second, third and fourth groups below work the same way
     * for their own arrows.
     */
    private String firstValue;
    private boolean secondEditing;
    private JPanel secondPanel;
    private JDialog secondDialog;
    private JTextField secondField;
    private String secondValue;
    private boolean thirdEditing;
    private JPanel thirdPanel;
    private JDialog thirdDialog;
    private JTextField thirdField;
    private String thirdValue;
    private boolean fourthEditing;
    private JPanel fourthPanel;
    private JDialog fourthDialog;
    private JTextField fourthField;
    private String fourthValue;
    
    
	/**
	 * Create the position shape overlay
	 * @param slice the slice viewer
	 */
	public PositionShapeOverlay(SliceViewer slice) {
		// Registering with the viewer component is what makes renderViewportOverlay get called, so
		// this overlay draws only after construction.
		this.slice = slice;
		this.slice.getViewerComponent().addOverlay(this);
	}
	
	/**
	 * Create the dialog used for textfields
	 * @param parent parent frame
	 * @return new dialog
	 */
    private static JDialog createHudDialog(Frame parent) {
    	// Wraps a HUD window and hands back its Swing dialog, so each of the four editors floats
    	// above the viewer.
    	HudWindow hw = new HudWindow(parent);
    	// Adds a default cursor setter for the dialog to the shared cursor manager.
    	CursorManager.addCursorSetter(new DefaultCursorSetter(hw.getJDialog()));
        return hw.getJDialog();
    }
    
    /** Remove the textfields */
    public final void removeTextfields() {
    	// Clearing the flags is not enough on its own: the next render is what hides any open
    	// dialog, in drawValueLabel, so a render is requested here.
    	firstEditing = false;
		secondEditing = false;
		thirdEditing = false;
		fourthEditing = false;
		// Before the first render there is no viewer, and therefore no dialog to hide either.
		if (viewer != null) {
			viewer.render();
		}
    }
    
    /** Return true is a textfield is visible */
    public final boolean isTextfieldVisible() {
    	// Reflects the editing flags, which the next render turns into a shown dialog, rather than
    	// asking the dialogs whether they are on screen.
    	if ((firstEditing) || (secondEditing) || (thirdEditing) || (fourthEditing)) {
        	return true;
        }
    	return false;
    }
    
    /**
     * Return true if mouse clicked inside an hotspot
     * @param x axes position
     * @param y ordinates position
     * @return true or false
     */
    public final boolean insideHotspot(int x, int y) {
    	boolean b;
    	DisplayHotspot dh;
    	
    	// Null before the first render, or if the render attributes had no hotspot list.
    	if (hotspots == null) {
    		return false;
    	}
    	if (hotspots.size() == 0) {
    		return false;
    	}
    	
    	// Any hotspot in the list counts, so a hit returns true as soon as one rectangle contains
    	// the point.
    	for (int i=0; i<hotspots.size(); i++) {
    		dh = hotspots.get(i);
    		if ((b = dh.isInside(x,y)) == true) {
    			return true;
    		}
    	}
    	return false;
    }
    
	/**
	 * Create the textfield dialog if needed and place it
	 * @param x axes position
	 * @param y ordinates position
	 * @return dialog
	 */
	private JDialog showFirstDialog(int x, int y) {
        // The dialog, panel and field are built once, on first use, and then reused and only moved
        // on later calls.
        if (firstDialog == null) {
            firstDialog = createHudDialog(Components.getParentFrame(viewer.getComponent()));
            firstPanel = OrbitComponents.createPanel(new HorizontalLayout(0, 0.0f));
            firstPanel.setOpaque(false);
            // The key listener registered here routes Enter presses back to keyPressed.
            firstField = OrbitComponents.createTextField(OrbitComponents.TextFieldStyle.Hud, "0.0", 3);
            firstField.addKeyListener(this);
            firstPanel.add(
            		firstField,
            		HorizontalLayout.place(0));
            firstPanel.add(
            		OrbitComponents.createLabel(OrbitComponents.LabelStyle.Hud, "m"), 
            		HorizontalLayout.place(1));
            firstPanel.setBorder(new EmptyBorder(2, 2, 2, 2));
            firstDialog.getContentPane().add(firstPanel);
            firstDialog.pack();
        }

        // Converts the label's component-relative position into screen coordinates, because the
        // dialog is a separate window; the viewer component has to be showing on screen for this
        // call to succeed.
        Point p = viewer.getComponent().getLocationOnScreen();
        int px = p.x + x;
        // Raises the dialog by its panel height minus 2, so its bottom edge sits 2 pixels below
        // the label baseline. Example: viewer at screen (200,100), label at (50,80), panel height
        // 24 gives the location (250,158).
        int py = p.y + y - (firstPanel.getHeight() - 2);
        firstDialog.setLocation(px, py);        
        return firstDialog;
    } 
	
	/**
	 * Create the textfield dialog if needed and place it
	 * @param x axes position
	 * @param y ordinates position
	 * @return dialog
	 */
	private JDialog showSecondDialog(int x, int y) {
        // Same lazy creation as the first dialog, for the second arrow's editor.
        if (secondDialog == null) {
            secondDialog = createHudDialog(Components.getParentFrame(viewer.getComponent()));
            secondPanel = OrbitComponents.createPanel(new HorizontalLayout(0, 0.0f));
            secondPanel.setOpaque(false);
            secondField = OrbitComponents.createTextField(OrbitComponents.TextFieldStyle.Hud, "0.0", 3);
            secondField.addKeyListener(this);
            secondPanel.add(
            		secondField,
            		HorizontalLayout.place(0));
            secondPanel.add(
            		OrbitComponents.createLabel(OrbitComponents.LabelStyle.Hud, "m"), 
            		HorizontalLayout.place(1));
            secondPanel.setBorder(new EmptyBorder(2, 2, 2, 2));
            secondDialog.getContentPane().add(secondPanel);
            secondDialog.pack();
        }

        // Same placement rule as the first dialog: screen origin plus the label point, raised by
        // the panel height minus 2.
        Point p = viewer.getComponent().getLocationOnScreen();
        int px = p.x + x;
        int py = p.y + y - (secondPanel.getHeight() - 2);
        secondDialog.setLocation(px, py);        
        return secondDialog;
    } 
    
	/**
	 * Create the textfield dialog if needed and place it
	 * @param x axes position
	 * @param y ordinates position
	 * @return dialog
	 */
	private JDialog showThirdDialog(int x, int y) {
        // Same lazy creation as the first dialog, for the third arrow's editor.
        if (thirdDialog == null) {
            thirdDialog = createHudDialog(Components.getParentFrame(viewer.getComponent()));
            thirdPanel = OrbitComponents.createPanel(new HorizontalLayout(0, 0.0f));
            thirdPanel.setOpaque(false);
            thirdField = OrbitComponents.createTextField(OrbitComponents.TextFieldStyle.Hud, "0.0", 3);
            thirdField.addKeyListener(this);
            thirdPanel.add(
            		thirdField,
            		HorizontalLayout.place(0));
            thirdPanel.add(
            		OrbitComponents.createLabel(OrbitComponents.LabelStyle.Hud, "m"), 
            		HorizontalLayout.place(1));
            thirdPanel.setBorder(new EmptyBorder(2, 2, 2, 2));
            thirdDialog.getContentPane().add(thirdPanel);
            thirdDialog.pack();
        }

        // Same placement rule as the first dialog: screen origin plus the label point, raised by
        // the panel height minus 2.
        Point p = viewer.getComponent().getLocationOnScreen();
        int px = p.x + x;
        int py = p.y + y - (thirdPanel.getHeight() - 2);
        thirdDialog.setLocation(px, py);        
        return thirdDialog;
    } 

	/**
	 * Create the textfield dialog if needed and place it
	 * @param x axes position
	 * @param y ordinates position
	 * @return dialog
	 */
	private JDialog showFourthDialog(int x, int y) {
        // Same lazy creation as the first dialog, for the fourth arrow's editor.
        if (fourthDialog == null) {
            fourthDialog = createHudDialog(Components.getParentFrame(viewer.getComponent()));
            fourthPanel = OrbitComponents.createPanel(new HorizontalLayout(0, 0.0f));
            fourthPanel.setOpaque(false);
            fourthField = OrbitComponents.createTextField(OrbitComponents.TextFieldStyle.Hud, "0.0", 3);
            fourthField.addKeyListener(this);
            fourthPanel.add(
            		fourthField,
            		HorizontalLayout.place(0));
            fourthPanel.add(
            		OrbitComponents.createLabel(OrbitComponents.LabelStyle.Hud, "m"), 
            		HorizontalLayout.place(1));
            fourthPanel.setBorder(new EmptyBorder(2, 2, 2, 2));
            fourthDialog.getContentPane().add(fourthPanel);
            fourthDialog.pack();
        }

        // Same placement rule as the first dialog: screen origin plus the label point, raised by
        // the panel height minus 2.
        Point p = viewer.getComponent().getLocationOnScreen();
        int px = p.x + x;
        int py = p.y + y - (fourthPanel.getHeight() - 2);
        fourthDialog.setLocation(px, py);        
        return fourthDialog;
    } 
    
	/**
	 * Draw a closed path on graphics
	 * @param graphics the graphics to paint on.
	 * @param positions pixel positions of the path
	 */
	private static void drawClosedPolygon(Graphics2D graphics, ArrayList<OPoint3D> positions) {
		// Joins consecutive points, then closes the outline. With 3 points it draws 0-1 and 1-2,
		// and on the last index it draws 0-2 and stops. An empty list draws nothing, and a single
		// point draws a zero-length line.
		OPoint3D pos1;
		OPoint3D pos2;
		for (int i=0; i<positions.size(); i++) {
			if (i == (positions.size() - 1)) {
				pos1 = positions.get(0);
				pos2 = positions.get(positions.size() - 1);
				graphics.drawLine((int)pos1.getX(), (int)pos1.getY(), 
						(int)pos2.getX(), (int)pos2.getY());
				break;
			} else {
				pos1 = positions.get(i);
				pos2 = positions.get(i+1);
				graphics.drawLine((int)pos1.getX(), (int)pos1.getY(), 
						(int)pos2.getX(), (int)pos2.getY());
			}
		}
	} 
	
	/**
	 * Draw an arrow hotspot 
	 * @param overlay hotspot handler
	 * @param graphics 2D graphics
	 * @param point label point
	 * @param arrowPosition south, north, east, west position
	 * @param list hotspot list
	 */
	private static void drawArrowHotspot(PositionShapeOverlay overlay, Graphics2D graphics, Point2D.Double point, int arrowPosition, DisplayHotspotList list) {
        /** Draw */
		graphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.3f));
		// Offsets the rectangle so it covers text drawn at the label point. Example: a label at
		// (100,50) gives a 40x15 box from (98,38) to (138,53).
		int x = (int)(point.getX() - 2.0);
		int y = (int)(point.getY() - 12.0);
		// Filled in the current arrow colour at 30% opacity as a translucent backing; the next
		// drawDimensionArrow call sets the composite back to opaque.
		graphics.fillRect(x, y, 40, 15);
		
		// The arrow number in this identifier is how doClick later tells which of the four labels
		// was double-clicked.
		String shape = "hotspot_shape_" + arrowPosition;
		DisplayHotspot hotspot = new DisplayHotspotRectangle(
        		overlay,
        		shape,
        		0.0,
                null,
                x, y, 40, 15);
        list.add(hotspot);
	}
	
	 /**
     * Draw a label value
     * @param graphics the graphics to paint on.
     * @param point the point to draw.
     * @param text text to draw
     * @param arrowPosition south, north, east, west position
     * @param list hotspot list.
     */
    private void drawValueLabel(Graphics2D graphics, Point2D.Double point, String text, int arrowPosition, DisplayHotspotList list) {
    	// Truncates the label point to whole pixels; the same values place both the drawn text and
    	// the editor dialog.
    	int x = (int)point.getX();
    	int y = (int)point.getY();
    	
    	/** Edit */
    	JDialog dialog;
    	
    	// The four branches below are the same apart from which field group they use. Each one
    	// either shows that arrow's editor in place of the label or draws the label and its
    	// hotspot, never both.
    	if (arrowPosition == 1) {
	    	// While editing, the current measured text is stored and copied into the field, and
	    	// the method returns early, so no hotspot is added for this label during that render.
	    	if (firstEditing) {
	    		dialog = showFirstDialog(x, y);
	    		firstValue = text;
				firstField.setText(firstValue);
				dialog.setVisible(true);
				return;
			}
			// Not editing: this call creates and moves the dialog if needed, and a dialog left
			// open from an earlier edit is hidden here.
			if (showFirstDialog(x, y).isVisible()) {
				showFirstDialog(x, y).setVisible(false);
			}
			// The unit suffix is added only to the drawn label; the editor shows the bare number
			// next to its own "m" label.
			graphics.drawString(text + "m", x, y);
			drawArrowHotspot(this, graphics, point, arrowPosition, list);
			
    	} else if (arrowPosition == 2) {
	    	// Second arrow: the same edit-or-draw rule, using the second dialog, field and stored
	    	// value.
	    	if (secondEditing) {
	    		dialog = showSecondDialog(x, y);
	    		secondValue = text;
				secondField.setText(secondValue);
				dialog.setVisible(true);
				return;
			}
			if (showSecondDialog(x, y).isVisible()) {
				showSecondDialog(x, y).setVisible(false);
			}
			graphics.drawString(text + "m", x, y);
			drawArrowHotspot(this, graphics, point, arrowPosition, list);
			
    	} else if (arrowPosition == 3) {
	    	// Third arrow: the same edit-or-draw rule, using the third dialog, field and stored
	    	// value.
	    	if (thirdEditing) {
	    		dialog = showThirdDialog(x, y);
	    		thirdValue = text;
				thirdField.setText(thirdValue);
				dialog.setVisible(true);
				return;
			}
			if (showThirdDialog(x, y).isVisible()) {
				showThirdDialog(x, y).setVisible(false);
			}
			graphics.drawString(text + "m", x, y);
			drawArrowHotspot(this, graphics, point, arrowPosition, list);
			
    	} else if (arrowPosition == 4) {
	    	// Fourth arrow: the same edit-or-draw rule, using the fourth dialog, field and stored
	    	// value.
	    	if (fourthEditing) {
	    		dialog = showFourthDialog(x, y);
	    		fourthValue = text;
				fourthField.setText(fourthValue);
				dialog.setVisible(true);
				return;
			}
			if (showFourthDialog(x, y).isVisible()) {
				showFourthDialog(x, y).setVisible(false);
			}
			graphics.drawString(text + "m", x, y);
			drawArrowHotspot(this, graphics, point, arrowPosition, list);
    	}
    }
    
	/**
	 * Draw an arrow with its label on the graphics
	 * @param graphics the graphics to paint on.
	 * @param minX X coordinate of the line start
	 * @param minY Y coordinate of the line start
	 * @param maxX X coordinate of the line end
	 * @param maxY Y coordinate of the line end
	 * @param text arrow text
	 * @param arrowPosition south, north, east, west position
	 * @param list hotspot list
	 * @param drawLightArrow is true draw light arrows
	 */
	private void drawDimensionArrow(Graphics2D graphics, int minX, int minY, int maxX, int maxY, String text, int arrowPosition, DisplayHotspotList list, boolean drawLightArrow) {
		// Resets to full opacity, which the previous label's translucent hotspot fill may have
		// lowered. White is used on a dark background and black otherwise.
		graphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));
		if (drawLightArrow) {
			graphics.setColor(Color.WHITE);
		} else {
			graphics.setColor(Color.BLACK);
		}
		graphics.drawLine(minX, minY, maxX, maxY);
		
		// The arrow number selects the arrowhead shapes and the label offset. Case 1 is the
		// horizontal arrow to the left bound, with its label 37 pixels left of the start.
		if (arrowPosition == 1) {
			/** Arrow head */
			SPath path1 = new SPath(CoordinateModel.CM_2D);
	    	// Each head is a two-segment chevron with its tip on the line end and its wings 4
	    	// pixels away, which sets the direction the tip faces.
	    	path1.moveTo(new Coord2dDouble(minX+4, minY-4));
	    	path1.lineTo(new Coord2dDouble(minX, minY));
	    	path1.lineTo(new Coord2dDouble(minX+4, minY+4));
			graphics.draw(path1);
			
			/** Arrow head */
			SPath path2 = new SPath(CoordinateModel.CM_2D);
	    	// The head at the line end has its wings 4 pixels to the left, so its tip faces the
	    	// opposite way from the head at the start.
	    	path2.moveTo(new Coord2dDouble(maxX-4, maxY+4));
	    	path2.lineTo(new Coord2dDouble(maxX, maxY));
	    	path2.lineTo(new Coord2dDouble(maxX-4, maxY-4));
			graphics.draw(path2);
			
			/** Label */
			drawValueLabel(graphics, new Point2D.Double(minX - 37, maxY - 2), text, arrowPosition, list);			
		
		} else if (arrowPosition == 2) {
			/** Arrow head */
			SPath path1 = new SPath(CoordinateModel.CM_2D);
	    	// Case 2 is the vertical arrow to the lower Y bound. The start head's wings lie 4
	    	// pixels above its tip, and the end head's wings lie 4 pixels below.
	    	path1.moveTo(new Coord2dDouble(minX+4, minY-4));
	    	path1.lineTo(new Coord2dDouble(minX, minY));
	    	path1.lineTo(new Coord2dDouble(minX-4, minY-4));
			graphics.draw(path1);
			
			/** Arrow head */
			SPath path2 = new SPath(CoordinateModel.CM_2D);
	    	// The label for this case goes 2 pixels to the right of the line and 12 pixels below
	    	// its start.
	    	path2.moveTo(new Coord2dDouble(maxX+4, maxY+4));
	    	path2.lineTo(new Coord2dDouble(maxX, maxY));
	    	path2.lineTo(new Coord2dDouble(maxX-4, maxY+4));
			graphics.draw(path2);
			
			/** Label */
			drawValueLabel(graphics, new Point2D.Double(maxX + 2, minY + 12), text, arrowPosition, list);
		
		} else if (arrowPosition == 3) {
			/** Arrow head */
			SPath path1 = new SPath(CoordinateModel.CM_2D); 
	    	// Case 3 is the horizontal arrow from the right bound. The tip at the origin end has
	    	// its wings to the right, and the tip at the start has its wings to the left.
	    	path1.moveTo(new Coord2dDouble(maxX+4, maxY-4));
	    	path1.lineTo(new Coord2dDouble(maxX, maxY));
	    	path1.lineTo(new Coord2dDouble(maxX+4, maxY+4));
			graphics.draw(path1);
			
			/** Arrow head */
			SPath path2 = new SPath(CoordinateModel.CM_2D);
	    	// The label for this case goes 4 pixels right of the start point.
	    	path2.moveTo(new Coord2dDouble(minX-4, minY+4));
	    	path2.lineTo(new Coord2dDouble(minX, minY));
	    	path2.lineTo(new Coord2dDouble(minX-4, minY-4));
			graphics.draw(path2);
			
			/** Label */
			drawValueLabel(graphics, new Point2D.Double(minX + 4, maxY - 2), text, arrowPosition, list);
		
		} else if (arrowPosition == 4) {
			/** Arrow head */
			SPath path1 = new SPath(CoordinateModel.CM_2D);
	    	// Case 4 is the vertical arrow from the upper Y bound. The origin-end head's wings lie
	    	// above its tip, and the start head's wings lie below.
	    	path1.moveTo(new Coord2dDouble(maxX+4, maxY-4));
	    	path1.lineTo(new Coord2dDouble(maxX, maxY));
	    	path1.lineTo(new Coord2dDouble(maxX-4, maxY-4));
			graphics.draw(path1);
			
			/** Arrow head */
			SPath path2 = new SPath(CoordinateModel.CM_2D);
	    	// The label for this case goes 2 pixels right of the line and 4 pixels above its
	    	// start.
	    	path2.moveTo(new Coord2dDouble(minX+4, minY+4));
	    	path2.lineTo(new Coord2dDouble(minX, minY));
	    	path2.lineTo(new Coord2dDouble(minX-4, minY+4));
			graphics.draw(path2);
			
			/** Label */
			drawValueLabel(graphics, new Point2D.Double(maxX + 2, minY - 4), text, arrowPosition, list);
		}
	}
	
	
	/**
	 * Draw the loaded shape over the projection
	 * @param graphics the graphics to paint on.
	 * @param path path to draw
	 * @param refFrame reference frame
	 * @param projection projection
	 */
	private static void drawPath(Graphics2D graphics, SPath path, ReferenceFrame refFrame, ViewProjection projection) {
		// Vertices are shape coordinates in the reference frame; each one is mapped to world space
		// and then to pixels.
		CoordinateIterator it = path.getCoordinateIterator();
		OPoint3D worldPosition;
		OPoint3D pixel;
		ArrayList<OPoint3D> pts = new ArrayList<OPoint3D>();
		while (it.hasNext()) {
			worldPosition = SliceViewer.getWorldPosition(refFrame, it.next());
			pixel = OPoint3D.create();
			// Vertices that fail to project are left out, so the drawn outline connects only the
			// points that projected.
			if (projection.worldToPixel(worldPosition.copy(true), pixel )) {
				pts.add(pixel);
			}
		}
		// Drawn opaque in the hit colour, closing the outline back to its first projected point.
		graphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));
		graphics.setColor(ExecutePanel.COLOR_HIT);
    	drawClosedPolygon(graphics, pts);
	}

	
	
	/**
	 * Draws only when a position shape is selected, the render attributes name a viewer and the
	 * render is not static. Any missing manager, shape, origin, CRS or track line ends the drawing
	 * silently, and the finally block still restores the saved graphics state.
	 */
	@Override
	public final void renderViewportOverlay(Graphics2D graphics, ViewDefinition definition, TreeMap<String, Object> attributes) {
		// Checked before any attribute or graphics work, so nothing is stored while the shape is
		// not selected.
		if (!slice.positionShapeSelected()) {
			return;
		}
		
		// The render attributes carry the viewer; without one there is nowhere to place the
		// editing dialogs, so nothing is drawn.
		ViewerComponent viewer = (ViewerComponent)attributes.get("VIEWER");
		if (viewer == null) {
			return;
    	}
		// A missing STATIC attribute counts as a normal, non-static render.
		Boolean isStatic = (Boolean)attributes.get("STATIC");
        if (isStatic == null) {
        	isStatic = false;
        }
        Component comp = viewer.getComponent();
        Dimension dimension = (Dimension)attributes.get("DIMENSION");
        if (dimension == null) {
            dimension = new Dimension(comp.getWidth(), comp.getHeight());
        }
        // The whole overlay is drawn only on non-static renders.
        if (!isStatic) {            
        	ViewProjection projection = definition.getProjection();
        	// Stored so the dialog helpers, doClick and keyPressed can reach the component and
        	// request re-renders.
        	this.viewer = viewer;
        	
            // Saved before any change so that every exit path, early returns included, hands the
            // graphics back unchanged.
            Composite originalComposite = graphics.getComposite();
            RenderingHints originalHints = graphics.getRenderingHints();
            Stroke originalStroke = graphics.getStroke();
            Color originalColor = graphics.getColor();

            try {
	            graphics.setStroke(new BasicStroke(1.0f));

				/** Set anti aliasing */
	            graphics.setRenderingHint(
						RenderingHints.KEY_ANTIALIASING,
						RenderingHints.VALUE_ANTIALIAS_ON);
				
	            /** Get trajectory manager */ 
				TrajectManager trajectManager = slice.getTrajectManager();
	    		if (trajectManager == null) {
	    			return;
	    		}
				
	    		/** Get selected shape */
				SPath selectedShape = slice.getSelectedShape();
	    		if (selectedShape == null) {
	    			return;
	    		}
				
				/** Get first point */
				OPoint3D firstPoint = trajectManager.getFirstMetricPoint();
	    		if (firstPoint == null) {
	    			return;
	    		}
				
				/** Metric CRS */
				String metricCRS = trajectManager.getMetricCRS();
	    		if (metricCRS == null) {
	    			return;
	    		}
				
				/** World CRS */
				String worldCRS = projection.getCRS(); 
				
	            /** Get first point */
	            OPoint3D firstPoint2 = new OPoint3D(firstPoint.getX(), firstPoint.getY(), firstPoint.getZ(), true);
	            // The first point is stored in the metric CRS; it is rebuilt here in the view's
	            // CRS so that worldToPixel can project it.
	            firstPoint2.set(
						OPoint3D.fromCoordinate(
								new CRSCoordinate(metricCRS, firstPoint2.getCoordinate())
								.transformTo(worldCRS)
								.getCoordinate(), 
								false));
	            
	        	/** Pixel position */
				hotspots = (DisplayHotspotList)attributes.get("HotspotList");
	        	OPoint3D pixel = OPoint3D.create();
	        	// The projected origin anchors the dimension arrows and the point image; if it
	        	// does not project, nothing is drawn.
	        	if (projection.worldToPixel(firstPoint2.copy(true), pixel )) {
	        		
					/** DarkBackground */
					boolean b;
					boolean darkBackground;
	    	    	// The background decides the arrow colour: a dark one selects light arrows.
	    	    	if ((b = SliceViewer.darkBackground(viewer.getViewer().getViewBackground())) == true) {
	    	    		darkBackground = true;
	    	    	} else {
	    	    		darkBackground = false;
	    	    	}
					
					/** First line of all tracks */
					OLine3D firstTrackLine = SliceViewer.getFirstTrackLine(trajectManager, metricCRS, worldCRS);
	    			if (firstTrackLine == null) {
	    				return;
	    			}
					
					/** Reference frame */
					ReferenceFrame refFrame =  SliceViewer.getReferenceFrame(firstTrackLine, firstPoint2);
					
					/** Draw selected shape */
					drawPath(graphics, selectedShape, refFrame, projection);
					
					/** Draw dimension */
					try {
						// Bounds are in the shape's own coordinates, with the origin at 0,0. The
						// label texts are absolute values with two decimals, so a minimum X of
						// -1.5 is shown as "1.50m".
						Rectangle2D bounds = selectedShape.getBounds2D();
						if (bounds != null) {
							String sMinX = Numbers.doubleToString(Math.abs(bounds.getMinX()), 2);
							String sMinY = Numbers.doubleToString(Math.abs(bounds.getMinY()), 2);
							String sMaxX = Numbers.doubleToString(Math.abs(bounds.getMaxX()), 2);
							String sMaxY = Numbers.doubleToString(Math.abs(bounds.getMaxY()), 2);
							// Only the min and max corners are projected; each arrow takes one
							// coordinate from a corner and the other from the origin pixel.
							OPoint3D worldPosition = SliceViewer.getWorldPosition(refFrame, new Coord3dDouble(bounds.getMinX(), bounds.getMinY(), 0));
							OPoint3D pixelMin = OPoint3D.create();
			        		if (projection.worldToPixel(worldPosition.copy(true), pixelMin)) {
								OPoint3D worldPosition2 = SliceViewer.getWorldPosition(refFrame, new Coord3dDouble(bounds.getMaxX(), bounds.getMaxY(), 0));
								OPoint3D pixelMax = OPoint3D.create();
				        		if (projection.worldToPixel(worldPosition2.copy(true), pixelMax)) {
									
									/** Pixel values */
				        			int originX = (int)pixel.getX();
				        			int originY = (int)pixel.getY();
									// Each arrow runs from a bound edge to the origin along one
									// axis: 4 to the max Y edge, 3 to the max X edge, 2 to the min
									// Y edge and 1 to the min X edge. The arrow number also
									// decides which editor a label opens.
									int maxX = (int)pixelMax.getX();
									int maxY = (int)pixelMax.getY();
									int minX = (int)pixelMin.getX();
									int minY = (int)pixelMin.getY();
									
									/** Dimension arrows */
									drawDimensionArrow(graphics, originX, maxY, originX, originY, sMaxY, 4, hotspots, darkBackground);
									drawDimensionArrow(graphics, maxX, originY, originX, originY, sMaxX, 3, hotspots, darkBackground);
									drawDimensionArrow(graphics, originX, minY, originX, originY, sMinY, 2, hotspots, darkBackground);
									drawDimensionArrow(graphics, minX, originY, originX, originY, sMinX, 1, hotspots, darkBackground);
								}
							}
						}
					} catch (Exception e) {
						Message.printError("PositionShapeOverlay", e, "Error while draw arrows");
					}
					
					/** Draw customized point */
					Image image = ControlPanel.getImagePoint();
					// Centres the marker image on the origin. Example: a 16x16 image at origin
					// (120,80) is drawn from (112,72).
					int dx = -(image.getWidth(null)) / 2;
	    			int dy = -image.getHeight(null) / 2;
					graphics.drawImage(image, (int)pixel.getX() + dx, (int)pixel.getY() + dy, null);
	        	}
        	} catch(Exception e) {	
    			// Any failure in the drawing is reported rather than passed up to the viewer's
    			// render.
    			Message.printError("PositionShapeOverlay", e, "Error while render view overlay");
            } finally {
                // Restores the graphics state saved before drawing, whatever path left the try
                // block.
                graphics.setComposite(originalComposite);
                graphics.setRenderingHints(originalHints);
                graphics.setStroke(originalStroke);
                graphics.setColor(originalColor);
            }
    	} 
    }
	
	/**
	 * No custom cursor is provided for the label hotspots.
	 */
	@Override
    public final boolean hasCursor(DisplayHotspot hotspot) {
        return false;
    }

	@Override
    public final Cursor getCursor(DisplayHotspot hotspot) {
        return null;
    }

	/**
	 * Hover events on the label hotspots are ignored.
	 */
	@Override
    public final void mouseEntered(DisplayHotspot hotspot, MouseEvent e) {
	}

	@Override
    public final void mouseExited(DisplayHotspot hotspot, MouseEvent e) {
	}

	@Override
    public final void mouseMoved(DisplayHotspot hotspot, MouseEvent e) {
    }

	/**
	 * Only double clicks are accepted, so single clicks on a label do not open an editor.
	 */
	@Override
    public final boolean acceptsClick(DisplayHotspot hotspot, MouseEvent e) {
        if (e.getClickCount() == 2) {
        	return true;
        } else {
        	return false;
        }
    }
	
	/**
	 * All four flags are cleared first, so at most one editor is active. Clicking any other
	 * hotspot closes an open editor on the next render.
	 */
	@Override
    public final void doClick(DisplayHotspot hotspot, MouseEvent e) {
		
		firstEditing = false;
    	secondEditing = false;
    	thirdEditing = false;
    	fourthEditing = false;
		
		Object identifier;
		// Identifiers that are null, not strings or not labels from this overlay end the method
		// with every editor closed and no re-render.
		if ((identifier = hotspot.getIdentifier()) == null) {
			return;
		}
		if (!(identifier instanceof String)) {
        	return;
        }
        String key = identifier.toString();
        if (!key.startsWith("hotspot_shape")) {
        	return;
        }
        
        // The number after the prefix is the arrow number given to drawArrowHotspot, and it
        // selects which editor to open.
        if (key.startsWith("hotspot_shape_1")) {
        	firstEditing = true;
        } else if (key.startsWith("hotspot_shape_2")) {
        	secondEditing = true;
        } else if (key.startsWith("hotspot_shape_3")) {
        	thirdEditing = true;
        } else if (key.startsWith("hotspot_shape_4")) {
        	fourthEditing = true;
        }
        // Re-rendering is what actually opens the chosen editor, through drawValueLabel.
        viewer.render();
    }
	
	/**
	 * Replace current shape with another
	 * @param value shape new position
	 */
	private void replaceShape(OPoint3D value) {
		// Failures, including a missing selected shape data set, are reported and leave the saved
		// shape unchanged.
		try {
	        ClashDetectionDataType dataType = slice.getClashDetectionDataType();
			if (dataType == null) {
				return;
			}
			// The new name is derived from the selected shape's current position on its path.
			ShapeDataSet shapeSDS = dataType.getSelectedShapeDataSet();
			// The position's X is combined with the offset's Y, and its Y plus the offset's Z
			// follows an underscore. The offset's X is not used.
			String shapeFile = shapeSDS.getPositionOnPath().getX() + value.getY() + "_" + 
				(shapeSDS.getPositionOnPath().getY() + value.getZ());
			// The new position shape is saved under that name through the data type.
			dataType.savePositionShape(shapeFile);
			
		} catch(Exception e) {
			Message.printError("PositionShapeOverlay", e, "Error while replace shape");
		}
	}

	/**
	 * Return difference between two values
	 * @param before original value as text
	 * @param after new value as text
	 * @return difference between old and new value
	 */
	private static double difference(String before, String after) {
		// Text that Numbers.getDouble reads as 0.0 on either side gives 0.0, so entering zero
		// moves nothing. Otherwise the result is old minus new: "1.50" to "2.00" gives -0.5.
		double before2;
		if ((before2 = Numbers.getDouble(before, 0.0)) == 0.0) {
			return 0.0;
		}
		double after2;
		if ((after2 = Numbers.getDouble(after, 0.0)) == 0.0) {
			return 0.0;
		}
		
		// Old minus new, so making a label larger gives a negative offset.
		double value = before2 - after2;
		return value;
	}
	
	/**
	 * Handles only Enter on one of the four fields. Each field closes its editor, saves a shifted
	 * shape if the text changed, and re-renders, which hides the dialog and redraws the labels.
	 */
	@Override
	public final void keyPressed(KeyEvent event) {
		double value;
    	
		// The first field belongs to the min X arrow; its difference becomes a Y offset. Changing
		// "1.50" to "2.00" saves with an offset of (0, -0.5, 0).
		if ((firstField == event.getSource()) && (event.getKeyCode() == KeyEvent.VK_ENTER)) {
			firstEditing = false;
	    	// Unchanged text skips the save but still closes the editor.
	    	if (!firstValue.equals(firstField.getText())) {
    			value = difference(firstValue, firstField.getText());
    			replaceShape(new OPoint3D(0.0, value, 0.0, false));
        	}    	
			viewer.render();
		}
		if ((secondField == event.getSource()) && (event.getKeyCode() == KeyEvent.VK_ENTER)) {
    		secondEditing = false;
	    	if (!secondValue.equals(secondField.getText())) {
    			value = difference(secondValue, secondField.getText());
    			// The second field belongs to the min Y arrow; its difference is negated and
    			// becomes a Z offset.
    			replaceShape(new OPoint3D(0.0, 0.0, -value, false));
        	}    	
			viewer.render();
		}
		if ((thirdField == event.getSource()) && (event.getKeyCode() == KeyEvent.VK_ENTER)) {
    		thirdEditing = false;
	    	if (!thirdValue.equals(thirdField.getText())) {
    			value = difference(thirdValue, thirdField.getText());
    			// The third field belongs to the max X arrow; its difference is negated and
    			// becomes a Y offset.
    			replaceShape(new OPoint3D(0.0, -value, 0.0, false));
        	}    	
			viewer.render();
		}
		if ((fourthField == event.getSource()) && (event.getKeyCode() == KeyEvent.VK_ENTER)) {
    		fourthEditing = false;
			if (!fourthValue.equals(fourthField.getText())) {
    			value = difference(fourthValue, fourthField.getText());
    			// The fourth field belongs to the max Y arrow; its difference is negated and
    			// becomes a Z offset.
    			replaceShape(new OPoint3D(0.0, 0.0, -value, false));
        	}    	
			viewer.render();
		}
	}
	
	/**
	 * Only Enter in keyPressed matters; releases and typed characters are ignored.
	 */
	@Override
	public final void keyReleased(KeyEvent event) {
	}
	
	@Override
	public final void keyTyped(KeyEvent event) {
	}
}
