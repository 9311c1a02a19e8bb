package com.torvibex.app.ext.clash_detection2.slice.overlay;

import com.torvibex.app.ext.clash_detection2.control.ShapeManager;
import com.torvibex.app.ext.clash_detection2.datatype.ClashDetectionDataType;
import com.torvibex.app.ext.clash_detection2.model.HudWindow;
import com.torvibex.app.ext.clash_detection2.slice.SliceViewer;
import com.torvibex.orbit.core.coordinate.CoordinateIterator;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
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
import com.torvibex.orbitx.uif.viewport.standard.BackgroundColorFunction;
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
 * This class draws a representation of the shape currently
 * selected in the slice view.
 */
public final class PositionShapeOverlay
    implements DisplayHotspotHandler, I_ViewportOverlay, KeyListener {

  ////////////////////////////////////////////////////////////
  // class variables

  private SliceViewer sliceViewer;

  private ViewerComponent viewerComponent;

  private DisplayHotspotList hotspotList;

  // X INPUT
  private boolean xFieldActive;
  private JPanel xPanel;
  private JDialog xDialog;
  private JTextField xTextField;
  private String xValue;

  // Y INPUT
  private boolean yFieldActive;
  private JPanel yPanel;
  private JDialog yDialog;
  private JTextField yTextField;
  private String yValue;

  // Z INPUT
  private boolean zFieldActive;
  private JPanel zPanel;
  private JDialog zDialog;
  private JTextField zTextField;
  private String zValue;

  // W INPUT
  private boolean wFieldActive;
  private JPanel wPanel;
  private JDialog wDialog;
  private JTextField wTextField;
  private String wValue;

  ////////////////////////////////////////////////////////////
  // constructor

  public PositionShapeOverlay(SliceViewer sliceViewer) {
    // initialize members
    this.sliceViewer = sliceViewer;

    // and attach me! AS overlay!
    sliceViewer.getViewerComponent().addOverlay(this);
  }
  
  /**
   * Each dialog gets its own cursor setter so the cursor manager also handles the HUD windows.
   */
  private static JDialog createHudDialog(Frame frame) {
    HudWindow hud = new HudWindow(frame);
    CursorManager.addCursorSetter(new DefaultCursorSetter(
        hud.getJDialog()));
    return hud.getJDialog();
  }
  
  /**
   * Only the flags are cleared here. The dialogs themselves are hidden by drawDimensionLabel on
   * the render that follows.
   */
  public void removeTextfields() {
    // reset THE ACTIVE axis
    xFieldActive = false;
    yFieldActive = false;
    zFieldActive = false;
    wFieldActive = false;

    // refresh the view!
    if (viewerComponent != null) {
      viewerComponent.render();
    }
  }
  
  /**
   * This reports the active flags, not whether a dialog is actually on screen.
   */
  public boolean isTextfieldVisible() {
    if (!xFieldActive && !yFieldActive && !zFieldActive && !wFieldActive) {
      return false;
    }
    return true;
  }
  
  /**
   * Tests against the hotspot list from the most recent render. It stays false until a render has
   * supplied a list.
   */
  public boolean insideHotspot(int x, int y) {
    if (hotspotList == null) {
      return false;
    }
    if(hotspotList.size() == 0) return false;
    //Test if x, y are into a hotspot element
    for(int i = 0; i < hotspotList.size(); i++) {
      DisplayHotspot hs = hotspotList.get(i);
      if(hs.isInside(x, y)) return true;
    }
    return false;
    
  }

  /**
   * DISPLAY THE X SIZE INPUT
   */
  private JDialog showXInput(int x, int y) {
    // create it
    if (xDialog == null) {
      // create my dialog
      xDialog = createHudDialog(
          Components.getParentFrame(viewerComponent.getComponent()));
      // create the panel
      xPanel = OrbitComponents.createPanel(
          new HorizontalLayout(0, 0f));
      xPanel.setOpaque(false);
      // create the text field
      xTextField = OrbitComponents.createTextField(
          OrbitComponents.TextFieldStyle.Hud, "0.0", 3);
      xTextField.addKeyListener(this);
      // Every field reports to this overlay, and keyPressed tells them apart by event source.
      xPanel.add(xTextField, HorizontalLayout.place(0));
      // create the label
      xPanel.add(OrbitComponents.createLabel(
          OrbitComponents.LabelStyle.Hud, "m"), HorizontalLayout.place(1));
      // set a little border
      xPanel.setBorder(new EmptyBorder(2, 2, 2, 2));
      // add the panel to the dialog
      xDialog.getContentPane().add(xPanel);
      // repack the dialog
      xDialog.pack();
    }

    // find the dialog position, on the screen
    Point clientPixel = viewerComponent.getComponent()
        .getLocationOnScreen();
    // The dialog's top is raised by the panel height less 2 px, which puts its bottom about 2 px
    // below the label baseline. Example: component at screen y 100, label at y 50, panel 20 px
    // high gives a top of 100 + 50 - 18 = 132.
    int screenX = clientPixel.x + x;
    int screenY = clientPixel.y + y -
        (xPanel.getHeight() - 2);

    // move it
    xDialog.setLocation(screenX, screenY);

    // return it
    return xDialog;

  }

  /**
   * DISPLAY THE Y SIZE INPUT
   */
  private JDialog showYInput(int x, int y) {
    // create it
    if (yDialog == null) {
      // create my dialog
      yDialog = createHudDialog(
          Components.getParentFrame(viewerComponent.getComponent()));
      // create the panel
      yPanel = OrbitComponents.createPanel(
          new HorizontalLayout(0, 0f));
      yPanel.setOpaque(false);
      // create the text field
      yTextField = OrbitComponents.createTextField(
          OrbitComponents.TextFieldStyle.Hud, "0.0", 3);
      yTextField.addKeyListener(this);
      yPanel.add(yTextField, HorizontalLayout.place(0));
      // create the label
      yPanel.add(OrbitComponents.createLabel(
          OrbitComponents.LabelStyle.Hud, "m"), HorizontalLayout.place(1));
      // set a little border
      yPanel.setBorder(new EmptyBorder(2, 2, 2, 2));
      // add the panel to the dialog
      yDialog.getContentPane().add(yPanel);
      // repack the dialog
      yDialog.pack();
    }

    // find the dialog position, on the screen
    Point clientPixel = viewerComponent.getComponent()
        .getLocationOnScreen();
    int screenX = clientPixel.x + x;
    int screenY = clientPixel.y + y -
        (yPanel.getHeight() - 2);

    // move it
    yDialog.setLocation(screenX, screenY);

    // return it
    return yDialog;

  }

  /**
   * DISPLAY THE Z SIZE INPUT
   */
  private JDialog showZInput(int x, int y) {
    // create it
    if (zDialog == null) {
      // create my dialog
      zDialog = createHudDialog(
          Components.getParentFrame(viewerComponent.getComponent()));
      // create the panel
      zPanel = OrbitComponents.createPanel(
          new HorizontalLayout(0, 0f));
      zPanel.setOpaque(false);
      // create the text field
      zTextField = OrbitComponents.createTextField(
          OrbitComponents.TextFieldStyle.Hud, "0.0", 3);
      zTextField.addKeyListener(this);
      zPanel.add(zTextField, HorizontalLayout.place(0));
      // create the label
      zPanel.add(OrbitComponents.createLabel(
          OrbitComponents.LabelStyle.Hud, "m"), HorizontalLayout.place(1));
      // set a little border
      zPanel.setBorder(new EmptyBorder(2, 2, 2, 2));
      // add the panel to the dialog
      zDialog.getContentPane().add(zPanel);
      // repack the dialog
      zDialog.pack();
    }

    // find the dialog position, on the screen
    Point clientPixel = viewerComponent.getComponent()
        .getLocationOnScreen();
    int screenX = clientPixel.x + x;
    int screenY = clientPixel.y + y -
        (zPanel.getHeight() - 2);

    // move it
    zDialog.setLocation(screenX, screenY);

    // return it
    return zDialog;

  }

  /**
   * DISPLAY THE W POSITION INPUT
   */
  private JDialog showWInput(int x, int y) {
    // create it
    if (wDialog == null) {
      // create my dialog
      wDialog = createHudDialog(
          Components.getParentFrame(viewerComponent.getComponent()));
      // create the panel
      wPanel = OrbitComponents.createPanel(
          new HorizontalLayout(0, 0f));
      wPanel.setOpaque(false);
      // create the text field
      wTextField = OrbitComponents.createTextField(
          OrbitComponents.TextFieldStyle.Hud, "0.0", 3);
      wTextField.addKeyListener(this);
      wPanel.add(wTextField, HorizontalLayout.place(0));
      // create the label
      wPanel.add(OrbitComponents.createLabel(
          OrbitComponents.LabelStyle.Hud, "m"), HorizontalLayout.place(1));
      // set a little border
      wPanel.setBorder(new EmptyBorder(2, 2, 2, 2));
      // add the panel to the dialog
      wDialog.getContentPane().add(wPanel);
      // repack the dialog
      wDialog.pack();
    }

    // find the dialog position, on the screen
    Point clientPixel = viewerComponent.getComponent()
        .getLocationOnScreen();
    int screenX = clientPixel.x + x;
    int screenY = clientPixel.y + y -
        (wPanel.getHeight() - 2);

    // move it
    wDialog.setLocation(screenX, screenY);

    // return it
    return wDialog;

  }

  /**
   * DRAW A POLYGON
   */
  private static void drawPolygon(Graphics2D g, ArrayList<OPoint3D> points) {

    // Each point is joined to the next, and the last iteration closes the ring from the first
    // point to the last. An empty list draws nothing, and a single point draws a zero-length line.
    for (int i = 0; i < points.size(); i++) {

      if (i == points.size() - 1) {
        OPoint3D pointA = points.get(0);
        OPoint3D pointB = points.get(points.size() - 1);
        g.drawLine((int) pointA.getX(), (int) pointA.getY(), (int) pointB.getX(),
            (int) pointB.getY());
        break;
      }
      else {
        OPoint3D pointA = points.get(i);
        OPoint3D pointB = points.get(i + 1);
        g.drawLine((int) pointA.getX(), (int) pointA.getY(), (int) pointB.getX(),
            (int) pointB.getY());
      }

    }

  }

  private static void addShapeHotspot(PositionShapeOverlay psO, Graphics2D g,
      Point2D.Double pixel, int axis, 
      DisplayHotspotList list) {
    //Create a transparent background constrast with the alpha composite
    g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.3f));
    int x = (int) (pixel.getX() - 2);
    int y = (int) (pixel.getY() - 12);
    // The 40x15 box starts 2 px left of the label and 12 px above its baseline, so it covers the
    // text and about 3 px below it. The hotspot below uses the same rectangle, so changing one
    // means changing the other.
    g.fillRect(x, y , 40, 15);
    //Create the DisplayHotspot
    String id = "hotspot_shape_" + axis;
    DisplayHotspotRectangle hs = 
        new DisplayHotspotRectangle(psO, id, 0, null, x, y, 40, 15);
    //Add to the list of DisplayHotspot
    list.add(hs);
  }
  
  /**
   * DRAW THE CURRENT SIZE ROUNDED TO 2 DEGITS
   */
  private void drawDimensionLabel(Graphics2D paintGraphics,
      Point2D.Double pixel, String sizeLabel, int axis,
      DisplayHotspotList list) {

    // get the position, only once
    int x = (int) pixel.getX();
    int y = (int) pixel.getY();

    // get the active size value
    if (axis == 1) {
      // When the field opens, the text is set to the current label and stored as the baseline
      // that keyPressed compares against on Enter.
      if (xFieldActive) {
        JDialog xDialog = showXInput(x, y);
        if (!xDialog.isVisible()) {
          xValue = sizeLabel;
          xTextField.setText(xValue);
        }
        xDialog.setVisible(true);
      }
      else {
        // showXInput is called even when the field is inactive. The first paint therefore creates
        // and positions all four dialogs, and any dialog left open is hidden here once its flag is
        // cleared.
        if (showXInput(x, y).isVisible()) {
          showXInput(x, y).setVisible(false);
          
        }
        paintGraphics.drawString(sizeLabel + "m", x, y);
        addShapeHotspot(this, paintGraphics, pixel, axis, list);
      }
      return;
    }
    else if (axis == 2) {
      if (yFieldActive) {
        JDialog yDialog = showYInput(x, y);
        if (!yDialog.isVisible()) {
          yValue = sizeLabel;
          yTextField.setText(yValue);
        }
        yDialog.setVisible(true);
      }
      else {
        if (showYInput(x, y).isVisible()) {
          showYInput(x, y).setVisible(false);
        }
        paintGraphics.drawString(sizeLabel + "m", x, y);
        addShapeHotspot(this, paintGraphics, pixel, axis, list);
      }
      return;
    }
    else if (axis == 3) {
      if (zFieldActive) {
        JDialog zDialog = showZInput(x, y);
        if (!zDialog.isVisible()) {
          zValue = sizeLabel;
          zTextField.setText(zValue);
        }
        zDialog.setVisible(true);
      }
      else {
        if (showZInput(x, y).isVisible()) {
          showZInput(x, y).setVisible(false);
        }
        paintGraphics.drawString(sizeLabel + "m", x, y);
        addShapeHotspot(this, paintGraphics, pixel, axis, list);
      }
      return;
    }
    else if (axis == 4) {
      if (wFieldActive) {
        JDialog wDialog = showWInput(x, y);
        if (!wDialog.isVisible()) {
          wValue = sizeLabel;
          wTextField.setText(wValue);
        }
        wDialog.setVisible(true);
      }
      else {
        if (showWInput(x, y).isVisible()) {
          showWInput(x, y).setVisible(false);
        }
        paintGraphics.drawString(sizeLabel + "m", x, y);
        addShapeHotspot(this, paintGraphics, pixel, axis, list);
      }
      return;
    }
  }

  /**
   * DRAW A DIMENSION ARROW
   */
  private void drawDimensionArrows(ViewerComponent viewer,
      Graphics2D paintGraphics,
      int baseX, int baseY, int axisX, int axisY,
      String sizeLabel, int axis, DisplayHotspotList list) {

    // draw the axis, ALWAYS
    paintGraphics.setComposite(
        AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1));
    // The opaque composite just set undoes the 0.3 alpha that addShapeHotspot leaves on the
    // graphics after the previous arrow's label. Without it, every arrow after the first would be
    // drawn faded.
    paintGraphics.setColor(BackgroundColorFunction.
        getLabelColor(viewer.getMapViewer().getViewBackground()));
    paintGraphics.drawLine(baseX, baseY, axisX, axisY);

    // For each axis, a chevron is drawn at both ends of the line and the label is offset beside
    // it. Axes 1 and 3 are horizontal lines and axes 2 and 4 are vertical.
    if (axis == 1) {
      // x axis

      // _ edge first!
      SPath edgePath = new SPath(CoordinateModel.CM_2D);
      edgePath.moveTo(new Coord2dDouble(
          baseX + 4.0, baseY - 4.0));
      edgePath.lineTo(new Coord2dDouble(
          baseX + 0.0, baseY + 0.0));
      edgePath.lineTo(new Coord2dDouble(
          baseX + 4.0, baseY + 4.0));
      paintGraphics.draw(edgePath);

      // and _ this edge
      edgePath = new SPath(CoordinateModel.CM_2D);
      edgePath.moveTo(new Coord2dDouble(
          axisX - 4.0, axisY + 4));
      edgePath.lineTo(new Coord2dDouble(
          axisX + 0.0, axisY + 0.0));
      edgePath.lineTo(new Coord2dDouble(
          axisX - 4.0, axisY - 4.0));
      paintGraphics.draw(edgePath);

      // _ draw the size label
      Point2D.Double pixel = new Point2D.Double(
          baseX - 37.0, axisY - 2.0);
      drawDimensionLabel(paintGraphics, pixel, sizeLabel, axis, list);
    }
    else if (axis == 2) {
      SPath edgePath = new SPath(CoordinateModel.CM_2D);
      edgePath.moveTo(new Coord2dDouble(
          baseX + 4.0, baseY - 4.0));
      edgePath.lineTo(new Coord2dDouble(
          baseX + 0.0, baseY + 0.0));
      edgePath.lineTo(new Coord2dDouble(
          baseX - 4.0, baseY - 4.0));
      paintGraphics.draw(edgePath);
      edgePath = new SPath(CoordinateModel.CM_2D);
      edgePath.moveTo(new Coord2dDouble(
          axisX + 4.0, axisY + 4.0));
      edgePath.lineTo(new Coord2dDouble(
          axisX + 0.0, axisY + 0.0));
      edgePath.lineTo(new Coord2dDouble(
          axisX - 4.0, axisY + 4.0));
      paintGraphics.draw(edgePath);

      // _ draw the size label
      Point2D.Double pixel = new Point2D.Double(
          axisX + 2.0, baseY + 12.0);
      this.drawDimensionLabel(paintGraphics, pixel, sizeLabel, axis, list);
    }
    else if (axis == 3) {
      SPath edgePath = new SPath(CoordinateModel.CM_2D);
      edgePath.moveTo(new Coord2dDouble(
          axisX + 4.0, axisY - 4.0));
      edgePath.lineTo(new Coord2dDouble(
          axisX + 0.0, axisY + 0.0));
      edgePath.lineTo(new Coord2dDouble(
          axisX + 4.0, axisY + 4.0));
      paintGraphics.draw(edgePath);
      edgePath = new SPath(CoordinateModel.CM_2D);
      edgePath.moveTo(new Coord2dDouble(
          baseX - 4.0, baseY + 4.0));
      edgePath.lineTo(new Coord2dDouble(
          baseX + 0.0, baseY + 0.0));
      edgePath.lineTo(new Coord2dDouble(
          baseX - 4.0, baseY - 4.0));
      paintGraphics.draw(edgePath);

      // _ draw the size label
      Point2D.Double pixel = new Point2D.Double(
          baseX + 4.0, axisY - 2.0);
      this.drawDimensionLabel(paintGraphics, pixel, sizeLabel, axis, list);
    }
    else if (axis == 4) {
      SPath edgePath = new SPath(CoordinateModel.CM_2D);
      edgePath.moveTo(new Coord2dDouble(
          axisX + 4.0, axisY - 4.0));
      edgePath.lineTo(new Coord2dDouble(
          axisX + 0.0, axisY + 0.0));
      edgePath.lineTo(new Coord2dDouble(
          axisX - 4.0, axisY - 4.0));
      paintGraphics.draw(edgePath);
      edgePath = new SPath(CoordinateModel.CM_2D);
      edgePath.moveTo(new Coord2dDouble(
          baseX + 4.0, baseY + 4.0));
      edgePath.lineTo(new Coord2dDouble(
          baseX + 0.0, baseY + 0.0));
      edgePath.lineTo(new Coord2dDouble(
          baseX - 4.0, baseY + 4.0));
      paintGraphics.draw(edgePath);

      // _ draw the size label
      Point2D.Double pixel = new Point2D.Double(
          axisX + 2.0, baseY - 4.0);
      this.drawDimensionLabel(paintGraphics, pixel, sizeLabel, axis, list);
    }

  }

  /**
   * DRAW A PATH AS A CLOSED POLYGON
   */
  private static void drawPath(Graphics2D paintGraphics, SPath path,
      ReferenceFrame frame, String appCrs, ViewProjection projection) {

    // get the coordinate iterator
    CoordinateIterator iterator = path.getCoordinateIterator();

    // prepare a list of points
    ArrayList<OPoint3D> pixelList = new ArrayList<OPoint3D>();

    // loop on each coordinate
    while (iterator.hasNext()) {

      // get the point world position and adapt it to the app crs
      OPoint3D worldPoint = SliceViewer.transformPointToTargetCRS(
          SliceViewer.getWorldPosition(frame, iterator.next()), appCrs,
          projection.getCRS());

      // get the pixel position
      OPoint3D pixelPoint = OPoint3D.create();

      // try to fill-in the point and get the associated pixel
      boolean status = projection.worldToPixel(worldPoint.copy(true),
          pixelPoint);
      // Coordinates that do not project are dropped, so the polygon joins their visible neighbours
      // directly.
      if (status) {
        // ok it s a pixel
        pixelList.add(pixelPoint);
      }
    }

    // prepare the gpu to render
    paintGraphics.setComposite(
        AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1));
    paintGraphics.setColor(ShapeManager.CLASH_COLOR_HIT);

    // render the path as a polygon
    drawPolygon(paintGraphics, pixelList);
  }

  ////////////////////////////////////////////////////////////
  // methods

  @Override
  public void renderViewportOverlay(Graphics2D paintGraphics,
      ViewDefinition viewDefinition, TreeMap<String, Object> parameterMap) {
    
    // Nothing is drawn unless a position shape is selected, and any open input dialog is
    // hidden.
    if(!sliceViewer.positionShapeSelected()) {
      hideInputDialogs();
      return;
    }
    
    // the viewer is mandatory
    ViewerComponent viewer = (ViewerComponent) parameterMap.get("VIEWER");
    if (viewer == null) {
      return;
    }

    // is it static?
    Boolean isStatic = (Boolean) parameterMap.get("STATIC");
    if (isStatic == null) {
      isStatic = Boolean.FALSE;
    }

    // the viewer dimension
    Dimension dimension = (Dimension) parameterMap.get("DIMENSION");
    if (dimension == null) {
      // get the dimension myself
      dimension = new Dimension(
          viewer.getComponent().getWidth(),
          viewer.getComponent().getHeight()
          );
    }

    // nothing to draw on static renders
    if (isStatic) {
      // Static renders get no overlay. The input dialogs and hotspots only make sense in the
      // interactive view.
      return;
    }

    // get usefull stuff
    ViewProjection projection = viewDefinition.getProjection();

    // draw the hud
    renderViewportOverlay(paintGraphics, viewDefinition, parameterMap, viewer,
        isStatic, dimension, projection);

  }

  private void hideInputDialogs() {
    for (JDialog dialog : new JDialog[] {xDialog, yDialog, zDialog, wDialog}) {
      if (dialog != null && dialog.isVisible()) {
        dialog.setVisible(false);
      }
    }
  }

  /**
   * DRAW THE HUD
   */
  private void renderViewportOverlay(Graphics2D paintGraphics,
      ViewDefinition viewDefinition, TreeMap<String, Object> parameterMap,
      ViewerComponent viewer, Boolean isStatic, Dimension dimension,
      ViewProjection projection) {

    // keep the viewer component
    this.viewerComponent = viewer;

    // save the old state
    Composite oldComposite = paintGraphics.getComposite();
    RenderingHints oldHints = paintGraphics.getRenderingHints();
    Stroke oldStroke = paintGraphics.getStroke();
    Color oldColor = paintGraphics.getColor();

    // All early returns below still pass through the finally block, so the caller's composite,
    // hints, stroke and color are always restored.
    try {

      // get the shape manager
      ShapeManager sh = sliceViewer.getShapeManager();
      if (sh == null) {
        return;
      }

      // then the reference frame
      ReferenceFrame frame = sh.getReferenceFrame();
      if (frame == null) {
        return;
      }

      // then the application crs
      String appCrs = sh.getMetricCRS();
      if (appCrs == null) {
        return;
      }

      // the active point
      OPoint3D activePoint = sh.getMetricPoint();
      if (activePoint == null) {
        return;
      }

      // get the active point on view crs
      activePoint = SliceViewer.transformPointToTargetCRS(
          activePoint, appCrs, projection.getCRS());

      // get the active path
      SPath activePath = sh.getSelectedShape();
      if (activePath == null) {
        return;
      }

      // get the active pixel
      OPoint3D activePixel = OPoint3D.create();

      // fill in the pixel position
      boolean status = projection.worldToPixel(activePoint.copy(true),
          activePixel);
      if (!status) {
        // invisible point
        return;
      }

      // prepare the gpu to copy over the active path
      paintGraphics.setStroke(new BasicStroke(1));
      paintGraphics.setRenderingHint(
          RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

      // render the path
      
      this.hotspotList = ((DisplayHotspotList)parameterMap.get("HotspotList"));
      
      drawPath(paintGraphics, activePath, frame, appCrs, projection);

      // An error while drawing the arrows is logged here so that the position marker image below
      // is still drawn.
      try {
        // render the dimensions
        Rectangle2D bounds = activePath.getBounds2D();
        // Labels drop the sign: a min X of -1.254 shows as "1.25". Both corners must project to
        // pixels, otherwise no arrows, labels or hotspots are drawn.
        if (bounds != null) {

          // get the sizes
          String xSize = Numbers.doubleToString(
              java.lang.Math.abs(bounds.getMinX()), 2);
          String ySize = Numbers.doubleToString(
              java.lang.Math.abs(bounds.getMinY()), 2);
          String wSize = Numbers.doubleToString(
              java.lang.Math.abs(bounds.getMaxX()), 2);
          String zSize = Numbers.doubleToString(
              java.lang.Math.abs(bounds.getMaxY()), 2);

          // get the active point on view crs
          OPoint3D xPoint = SliceViewer.transformPointToTargetCRS(
              SliceViewer.getWorldPosition(frame, new Coord3dDouble(
              bounds.getMinX(), bounds.getMinY(), 0.0)), appCrs,
              projection.getCRS());

          // get the active pixel
          OPoint3D xPixel = OPoint3D.create();

          // fill in the pixel position, skip the arrows if invisible
          status = projection.worldToPixel(xPoint.copy(true), xPixel);
          if (status) {

            // get the active point on view crs
            OPoint3D wPoint = SliceViewer.transformPointToTargetCRS(
                SliceViewer.getWorldPosition(frame, new Coord3dDouble(
                bounds.getMaxX(), bounds.getMaxY(), 0.0)), appCrs,
                projection.getCRS());

            // get the active pixel
            OPoint3D wPixel = OPoint3D.create();

            // fill in the pixel position, skip the arrows if invisible
            status = projection.worldToPixel(wPoint, wPixel);
            if (status) {

              // values in pixel
              int pX = (int) activePixel.getX();
              int pY = (int) activePixel.getY();
              int xX = (int) xPixel.getX();
              int xY = (int) xPixel.getY();
              int wX = (int) wPixel.getX();
              int wY = (int) wPixel.getY();

              // draw W
              drawDimensionArrows(viewer, paintGraphics, pX, wY, pX, pY, zSize, 4, hotspotList);

              // draw Z
              drawDimensionArrows(viewer, paintGraphics, wX, pY, pX, pY, wSize, 3, hotspotList);

              // draw Y
              drawDimensionArrows(viewer, paintGraphics, pX, xY, pX, pY, ySize, 2, hotspotList);

              // draw X
              drawDimensionArrows(viewer, paintGraphics, xX, pY, pX, pY, xSize, 1, hotspotList);
            }
          }
        }

      }
      catch (Exception e) {
        Message.printError("PositionShapeOverlay",
            e, "Error while draw arrows");
      }

      // the drawing point
      Image image = sh.getImageOverlay();

      // compute position modifiers
      int pixelModX = -image.getWidth(null) / 2;
      int pixelModY = -image.getHeight(null) / 2;

      // draw the image
      paintGraphics.drawImage(image,
          ((int) activePixel.getX()) + pixelModX,
          ((int) activePixel.getY()) + pixelModY, null);

    }
    catch (Exception e) {
      Message.printError("PositionShapeOverlay", e,
          "Error while render view overlay");
    }
    finally {
      // reset old state
      paintGraphics.setComposite(oldComposite);
      paintGraphics.setRenderingHints(oldHints);
      paintGraphics.setStroke(oldStroke);
      paintGraphics.setColor(oldColor);

    }
  }

  ////////////////////////////////////////////////////////////
  // Mouse in/out, do nothing

  @Override
  public boolean hasCursor(DisplayHotspot displayHotspot) {
    return false;
  }

  @Override
  public Cursor getCursor(DisplayHotspot displayHotspot) {
    return null;
  }

  @Override
  public void mouseEntered(DisplayHotspot hotspot, MouseEvent mouseEvent) {
  }

  @Override
  public void mouseExited(DisplayHotspot hotspot, MouseEvent mouseEvent) {
  }

  @Override
  public void mouseMoved(DisplayHotspot hotspot, MouseEvent mouseEvent) {
  }

  ////////////////////////////////////////////////////////////
  // on click 

  @Override
  public boolean acceptsClick(DisplayHotspot hotspot, MouseEvent mouseEvent) {
    // Only double clicks open an input field. Single clicks fall through to other handlers.
    if (mouseEvent.getClickCount() == 2) {
      return true;
    }
    return false;
  }

  @Override
  public void doClick(DisplayHotspot hotspot, MouseEvent mouseEvent) {
    
    // force deactivation of the input fields
    this.xFieldActive = false;
    this.yFieldActive = false;
    this.zFieldActive = false;
    this.wFieldActive = false;

    // get the hotspot id
    Object objectId = hotspot.getIdentifier();
    if (objectId == null) {
      return;
    }
    if (!(objectId instanceof String)) {
      return;
    }

    // do we have a _shape?
    String id = objectId.toString();
    if (!id.startsWith("hotspot_shape")) {
      return;
    }

    // get the id number
    if (id.startsWith("hotspot_shape_1"))
    {
      this.xFieldActive = true;
    }
    else if (id.startsWith("hotspot_shape_2"))
    {
      this.yFieldActive = true;
    }
    else if (id.startsWith("hotspot_shape_3"))
    {
      this.zFieldActive = true;
    }
    else if (id.startsWith("hotspot_shape_4"))
    {
      this.wFieldActive = true;
    }

    // refresh the view
    viewerComponent.render();
  }

  ////////////////////////////////////////////////////////////
  // replace the shape

  /**
   * MOVE THE POSITION SHAPE
   */
  private void moveShapePosition(OPoint3D dimension) {

    try {
      // get the data type
      ClashDetectionDataType dataType = sliceViewer.getDataType();
      if (dataType == null) {
        return;
      }

      // get the current position on path
      Coord2dDouble position = dataType.getPositionOnPath();
      if (position == null) {
        position = new Coord2dDouble(0, 0);
      }

      // compute and modify the position
      double zPosition = position.getX() + dimension.getY();
      double heightPosition = position.getY() + dimension.getZ();

      // save the new position
      dataType.setPositionOnPath(new Coord2dDouble(zPosition, heightPosition));

      // refresh the view
      sliceViewer.getViewerComponent().render(true);

    } catch (Exception e) {
      Message.printError("PositionShapeOverlay", e,
          "Error while replace shape");
    }

  }

  /**
   * COMPUTE THE OFFSET
   */
  private static double computeOffset(String oldSize, String newSize) {

    double oldDouble = Numbers.getDouble(oldSize, -1.0);
    if (oldDouble < 0.0) {
      return 0.0;
    }
    double newDouble = Numbers.getDouble(newSize, -1.0);
    if (newDouble < 0.0) {
      return 0.0;
    }
    double modifier = oldDouble - newDouble;
    return modifier;
  }

  /**
   * Enter commits the edit: the active flag is cleared before rendering so the next paint hides
   * the dialog and draws the plain label again. The X and Z fields move the first path coordinate
   * and the Y and W fields move the second, with Z and W negated. Example: an X label of 2.50
   * edited to 3.00 gives offset -0.5, so the first coordinate drops by 0.5. The same edit in the Z
   * field raises it by 0.5.
   */
  @Override
  public void keyPressed(KeyEvent keyEvent) {
    if (this.xTextField == keyEvent.getSource())
    {
      if (keyEvent.getKeyCode() == KeyEvent.VK_ENTER)
      {
        this.xFieldActive = false;
        // Enter without any change to the text leaves the shape untouched and only repaints.
        if (!this.xValue.equals(this.xTextField.getText())) {
          // get the offset
          double offset = PositionShapeOverlay.computeOffset(
              xValue, this.xTextField.getText());

          // move the position
          this.moveShapePosition(new OPoint3D(0.0, offset, 0.0, false));

        }
        // refresh the view
        viewerComponent.render();
        return;
      }
    }
    else if (this.yTextField == keyEvent.getSource())
    {
      if (keyEvent.getKeyCode() == KeyEvent.VK_ENTER)
      {
        this.yFieldActive = false;
        if (!this.yValue.equals(this.yTextField.getText())) {
          // get the offset
          double offset = PositionShapeOverlay.computeOffset(
              yValue, this.yTextField.getText());

          // move the position
          this.moveShapePosition(new OPoint3D(0.0, 0.0, offset, false));

        }
        // refresh the view
        viewerComponent.render();
        return;
      }
    }
    else if (this.zTextField == keyEvent.getSource())
    {
      if (keyEvent.getKeyCode() == KeyEvent.VK_ENTER)
      {
        this.zFieldActive = false;
        if (!this.zValue.equals(this.zTextField.getText())) {
          // get the offset
          double offset = PositionShapeOverlay.computeOffset(
              zValue, this.zTextField.getText());

          // move the position
          this.moveShapePosition(new OPoint3D(0.0, -offset, 0.0, false));

        }
        // refresh the view
        viewerComponent.render();
        return;
      }
    }
    else if (this.wTextField == keyEvent.getSource())
    {
      if (keyEvent.getKeyCode() == KeyEvent.VK_ENTER)
      {
        this.wFieldActive = false;
        if (!this.wValue.equals(this.wTextField.getText())) {
          // get the offset
          double offset = PositionShapeOverlay.computeOffset(
              wValue, this.wTextField.getText());

          // move the position
          this.moveShapePosition(new OPoint3D(0.0, 0.0, -offset, false));

        }
        // refresh the view
        viewerComponent.render();
        return;
      }
    }
  }

  @Override
  public void keyReleased(KeyEvent keyEvent) {
  }

  @Override
  public void keyTyped(KeyEvent keyEvent) {
  }

}
