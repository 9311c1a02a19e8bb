/*
 * Draws the detected pixel objects of the current panorama image as an overlay on the viewport.
 * renderViewportOverlay first returns early unless the view, the viewer flags, the pano image and
 * the photo data all allow it. It then loads the objects through ImagePixelUtils, keeping them
 * cached per image base name, and prepares them against the current view projection. Finally it
 * draws points, rectangles, lines and areas in the viewer's pixel color, with labels placed by
 * drawTags at anchors from the static helpers. Graphics state changed here is restored before
 * returning.
 */
package com.torvibex.app.ext.panorama.util.detection.overlay;

import com.torvibex.app.ext.panorama.client.PanoramaPhotoData;
import com.torvibex.app.ext.panorama.client.PanoramaViewer;
import com.torvibex.app.ext.panorama.client.PhotoSpatialViewer;
import com.torvibex.app.ext.panorama.util.detection.ImagePixelUtils;
import com.torvibex.app.ext.panorama.util.detection.model.PixelDetectionArea;
import com.torvibex.app.ext.panorama.util.detection.model.PixelDetectionCoordinate;
import com.torvibex.app.ext.panorama.util.detection.model.PixelDetectionLine;
import com.torvibex.app.ext.panorama.util.detection.model.PixelDetectionObject;
import com.torvibex.app.ext.panorama.util.detection.model.PixelDetectionRectangle;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateIterator;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.core.spath.segment.LineSegment;
import com.torvibex.orbit.core.spath.segment.LineSegmentIterator;
import com.torvibex.orbit.system.client.I_ViewportOverlay;
import com.torvibex.orbitx.photo.photo.PhotoImage;
import com.torvibex.tool.Fonts;
import com.torvibex.tool.Strings;
import com.torvibex.tool.message.Message;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.util.TreeMap;

/**
 * Viewport overlay that draws the detected pixel objects of the current panorama image: points,
 * rectangles, lines and areas, each with an optional tag label. The loaded objects are kept in
 * pixelObjects across renders until a reload is requested, the image file name changes or the
 * photo has no image file name.
 */
public final class PixelDetectionOverlay implements I_ViewportOverlay
{
  /**
   * panoramaViewer supplies the show flags and the drawing color and is dereferenced without a
   * null check; photoSpatialViewer supplies the pano image and photo data, and rendering stops if
   * it is null.
   */
  private PanoramaViewer        panoramaViewer;
  private PhotoSpatialViewer photoSpatialViewer;
  
  /**
   * Cached objects for pixelObjectsImageBaseName; null means nothing is loaded or a reload is
   * pending, so the next render asks ImagePixelUtils again.
   */
  private PixelDetectionObject[] pixelObjects;
  private String pixelObjectsImageBaseName;

  
  public PixelDetectionOverlay(PanoramaViewer panoramaViewer, 
                               PhotoSpatialViewer photoSpatialViewer) 
  {
    this.panoramaViewer     = panoramaViewer;
    this.photoSpatialViewer = photoSpatialViewer;
  }

  
  /**
   * Picks a label anchor in the middle of a polyline by segment count. With 3 segments the index
   * is 1 and the count is odd, so the point at 0.5 on segment 1 is used; with 4 segments the index
   * is 2 and the point at 0.0 on segment 2 is used. The path needs at least one segment, because
   * an empty array makes segments[0] throw.
   */
  public static Coordinate getCoordinateFromLine(SPath lineSPath)
  {
    LineSegment[] segments = LineSegmentIterator.getPathSegments(lineSPath);
    
    int segmentsNumber = segments.length;
     
    int segmentIndex = (segmentsNumber / 2);
    LineSegment segment = segments[segmentIndex];
    
    int restValue = segmentsNumber % 2;
    if (restValue == 0) return segment.getPoint(0.0);    
    else return segment.getPoint(0.5);
  }
  
  /**
   * Returns the center of the bounding box of all path coordinates. For (2,4), (10,1) and (6,9)
   * the box is x 2..10 and y 1..9, giving (6,5). The bounds stay null until the first coordinate,
   * so a path with no coordinates fails when they are unboxed below.
   */
  public static Coordinate getCoordinateFromArea(SPath areaSPath)
  {
    Double minX = null, minY = null, maxX = null, maxY = null;
    double x, y;
    
    CoordinateIterator coordinateIterator = areaSPath.getCoordinateIterator();
    while (coordinateIterator.hasNext())
    {
      Coordinate coordinate = coordinateIterator.next();
      x = coordinate.getX();
      y = coordinate.getY();
      
      if (minX == null) minX = x;
      else if (x < minX) minX = x;

      if (minY == null) minY = y;
      else if (y < minY) minY = y;

      if (maxX == null) maxX = x;
      else if (x > maxX) maxX = x;

      if (maxY == null) maxY = y;
      else if (y > maxY) maxY = y;
    }
    
    // Half the extent added to the minimum is the midpoint of the box on each axis.
    double centerX = (maxX - minX) / 2.0 + minX;
    double centerY = (maxY - minY) / 2.0 + minY;
    
    return new Coord2dDouble(centerX, centerY); 
  }

  /**
   * Outlines a rectangle's projected polygon and returns without drawing when the rectangle has no
   * viewer polygon. The part is wrapped in a 2D SPath so Graphics2D can draw it as a Shape.
   */
  public static void drawViewerPolygon(Graphics2D g2d,
                                       PixelDetectionRectangle rectangle,
                                       Color color,
                                       boolean useRobotoFont,
                                       boolean showTags)
  {
    SPart spolygon = rectangle.getViewerPolygon();
    if (spolygon == null) return;
    
    SPath spath = new SPath(CoordinateModel.CM_2D);
    spath.addPart(spolygon);
    
    g2d.draw(spath);

    if (showTags)
    {
      // The label is centered horizontally on the polygon's top edge and lifted 4 pixels above it.
      int tx1 = (int)spath.getBounds2D().getCenterX();
      int ty1 = (int)spath.getBounds2D().getMinY();
      
      drawTags(g2d, tx1, ty1, rectangle.getTags(), 4, color, useRobotoFont);      
    }    
  }
  
  /**
   * Draws the tag text on a translucent rounded box whose bottom sits just above (orgX, orgY). The
   * box is centered horizontally on orgX and raised by offset1. Null or blank tags draw nothing.
   * For text 40 by 14 at (100,50) with offset 4: tx0 = 80, ty0 = 32, so the box spans x 78..122
   * and y 30..48.
   */
  public static void drawTags(Graphics2D g2d,
                              int orgX,
                              int orgY,
                              String tags,
                              int offset1,
                              Color color,
                              boolean useRobotoFont)
  {
    if (tags == null) return;
    if (Strings.getLength(Strings.trim(tags)) <= 0) return;

    String fontFamily;
    if (useRobotoFont) fontFamily = "Roboto";
    else               fontFamily = Font.DIALOG;
            
    Font tagsFont = new Font(fontFamily, Font.PLAIN, 11);
    
    Color oldColor = g2d.getColor();
    Composite oldComposite = g2d.getComposite();
    Stroke oldStroke = g2d.getStroke();
    Font oldFont = g2d.getFont();
      
    g2d.setFont(tagsFont);
      
    // The text is measured with a FontRenderContext that has no transform, no antialiasing and no
    // fractional metrics. The truncated width and height then size the box.
    Rectangle2D rect = Fonts.getStringBounds(tags, 
                                             tagsFont, 
                                             new FontRenderContext(null, false, false), 
                                             g2d);
    int tagsWidth  = (int)rect.getWidth();
    int tagsHeight = (int)rect.getHeight();
    
    int tx0 = orgX - tagsWidth / 2;
    int ty0 = orgY - tagsHeight - offset1;

    // The outline runs 2 pixels outside the text bounds. Each corner is a quadratic curve with its
    // control point on the box corner, which rounds the corner over 5 pixels.
    SPart borderPart = new SPart(CoordinateModel.CM_3D);
    borderPart.moveTo(new Coord3dDouble(tx0 - 2, ty0 + 3, 0.0));
    borderPart.quadTo(new Coord3dDouble(tx0 - 2, ty0 - 2, 0.0),
                      new Coord3dDouble(tx0 + 3, ty0 - 2, 0.0));
    borderPart.moveTo(new Coord3dDouble(tx0 - 2, ty0 + 3, 0.0));
    borderPart.quadTo(new Coord3dDouble(tx0 - 2, ty0 - 2, 0.0),
                      new Coord3dDouble(tx0 + 3, ty0 - 2, 0.0));    
    borderPart.lineTo(new Coord3dDouble(tx0 + tagsWidth - 3, ty0 - 2, 0.0)); 
    borderPart.quadTo(new Coord3dDouble(tx0 + tagsWidth + 2, ty0 - 2, 0.0),
                      new Coord3dDouble(tx0 + tagsWidth + 2, ty0 + 3, 0.0));
    borderPart.lineTo(new Coord3dDouble(tx0 + tagsWidth + 2, ty0 + tagsHeight - 3, 0.0));
    borderPart.quadTo(new Coord3dDouble(tx0 + tagsWidth + 2, ty0 + tagsHeight + 2, 0.0),
                      new Coord3dDouble(tx0 + tagsWidth - 3, ty0 + tagsHeight + 2, 0.0));
    borderPart.lineTo(new Coord3dDouble(tx0 + 3, ty0 + tagsHeight + 2, 0.0));
    borderPart.quadTo(new Coord3dDouble(tx0 - 2, ty0 + tagsHeight + 2, 0.0),
                      new Coord3dDouble(tx0 - 2, ty0 + tagsHeight - 3, 0.0));
    borderPart.close();
    SPath borderArea = SPath.fromPart(borderPart);

    // The box is filled dark gray at 70 percent opacity, so the image behind shows through
    // slightly.
    g2d.setColor(Color.DARK_GRAY);
    g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 
                                                0.7f));
    g2d.fill(borderArea);

    g2d.setColor(Color.WHITE);
    g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 
                                                0.0f));
    g2d.setStroke(new BasicStroke(0.0f));
    g2d.draw(borderArea);

    g2d.setColor(color);
    g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 
                                                1.0f));
    // drawString takes a baseline, so ty0 plus the 11-point font size puts the text inside the box
    // rather than above it.
    g2d.drawString(tags, tx0, ty0 + tagsFont.getSize());
      
    // Restoring the caller's state matters because renderViewportOverlay keeps drawing shapes with
    // the same color, stroke and composite after each label.
    g2d.setColor(oldColor);
    g2d.setComposite(oldComposite);
    g2d.setStroke(oldStroke);
    g2d.setFont(oldFont);
  }

  /**
   * All early returns come before any Graphics2D state is changed, so leaving early needs no
   * restore.
   */
  @Override
  public final void renderViewportOverlay(Graphics2D g2d,
                                          ViewDefinition viewDefinition,
                                          TreeMap<String, Object> renderingHints)
  {
    // Do we have a system area ?
    if (!viewDefinition.hasSystemArea()) return;
    
    // Must we show the image pixels ?
    if (!panoramaViewer.showImagePixels()) return;

    // Do we have the spatial viewer ?
    if (photoSpatialViewer == null) return;
    
    // Do we have the pano image ?
    PhotoImage panoImage = photoSpatialViewer.getPanoImage();
    if (panoImage == null) return;

    // Do we have panorama photo data ?
    PanoramaPhotoData photoData = photoSpatialViewer.getPhotoData();
    if (photoData == null) return;
    
    // Do we have an image file name ?
    String imageBaseName = photoData.getPhotoImageFileName();
    // Clearing the cache here means that a later photo with a file name reloads its objects, even
    // if the name matches the last one cached.
    if (imageBaseName == null) 
    {
      pixelObjects = null;
      return;
    }

    // A pending reload request for this image drops the cache and is then removed, so each request
    // causes only one reload.
    if (ImagePixelUtils.reloadPixelObjects(imageBaseName)) 
    {
      pixelObjects = null;
      ImagePixelUtils.removeReloadPixelObjects(imageBaseName);
    }
    
    // Objects are loaded when nothing is cached or the image name differs from the one they were
    // loaded for. If the load returns null the cache stays empty and the load is tried again on
    // the next render.
    if (pixelObjects == null || !imageBaseName.equals(pixelObjectsImageBaseName))
    {
      pixelObjects = ImagePixelUtils.getPixelObjectsToRender(imageBaseName);
      pixelObjectsImageBaseName = imageBaseName;
    }

    if (pixelObjects == null) return;
    
    /////////////////////////////////////////////////////////////////////////
    Message.print("PixelDetectionOverlay",
                  "Draw pixel objects = " + pixelObjects.length);
    
    ViewProjection viewViewProjection = viewDefinition.getProjection();
    Dimension       imageSize         = new Dimension(panoImage.getWidth(), 
                                                      panoImage.getHeight());
    
    // This step runs on every render, after the cache check, so the cached objects are prepared
    // against the projection of the view being drawn now.
    ImagePixelUtils.makePixelObjectsReadyToRender(viewViewProjection, 
                                                  panoImage.getProjection(), 
                                                  imageSize,
                                                  pixelObjects);

    /////////////////////////////////////////////////////////////////////////
    Color oldColor = g2d.getColor();
    Stroke oldStroke = g2d.getStroke();
    Composite oldComposite = g2d.getComposite();
    
    Color imagePixelColor = panoramaViewer.getImagePixelColor();
    g2d.setColor(imagePixelColor);
    // One 1.5-pixel opaque stroke and one color are set once for every shape of every object
    // below.
    g2d.setStroke(new BasicStroke(1.5f));
    g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));
    
    boolean showTags = panoramaViewer.showTagsImagePixels();    
      
    /////////////////////////////////////////////////////////////////////////
    for (int i=0 ; i<pixelObjects.length ; i++) 
    {
      PixelDetectionObject pixelObject = pixelObjects[i];

      // Draw coordinates
      PixelDetectionCoordinate[] coordinates = pixelObject.getPixelCoordinates();
      for (int j=0 ; j<coordinates.length ; j++)
      {
        PixelDetectionCoordinate coordinate = coordinates[j];
        
        Point point = coordinate.getViewerPoint();
        if (point != null)
        {
          // Each point is an 8 by 8 square centered on it. Its label offset of 7 lifts the box
          // clear of the square's top edge, which lies 4 pixels above the point.
          g2d.fillRect(point.x-4, point.y-4, 8,8);          

          if (showTags) drawTags(g2d, point.x, point.y, coordinate.getTags(), 7, imagePixelColor, false);
        }
      }      
      
      // Draw rectangles
      PixelDetectionRectangle[] rectangles = pixelObject.getPixelRectangles();
      for (int j=0 ; j<rectangles.length ; j++)
      {
        PixelDetectionRectangle rectangle = rectangles[j];
        // Rectangle labels use the Dialog font, not Roboto.
        drawViewerPolygon(g2d, rectangle, imagePixelColor, false, showTags);
      }      
      
      // Draw lines
      PixelDetectionLine[] lines = pixelObject.getPixelLines();
      for (int j=0 ; j<lines.length ; j++)
      {
        PixelDetectionLine line = lines[j];
        
        SPath lineSPath = line.getViewerLine();
        if (lineSPath != null)
        {
          g2d.draw(lineSPath);

          if (showTags)
          {
            // Line labels sit at the middle segment of the projected polyline rather than at its
            // bounding-box center.
            Coordinate c = getCoordinateFromLine(lineSPath);
            drawTags(g2d, (int)c.getX(), (int)c.getY(), line.getTags(), 5, imagePixelColor, false);
          }
        }
      }      

      // Draw areas
      PixelDetectionArea[] areas = pixelObject.getPixelAreas();
      for (int j=0 ; j<areas.length ; j++)
      {
        PixelDetectionArea area = areas[j];
        
        SPath areaSPath = area.getViewerArea();
        if (areaSPath != null)
        {
          g2d.draw(areaSPath);
          
          // Area labels are centered on the bounding box of the projected area, computed from the
          // SPath bounds directly.
          if (showTags) drawTags(g2d, 
                                 (int)areaSPath.getBounds2D().getCenterX(), 
                                 (int)areaSPath.getBounds2D().getCenterY(), 
                                 area.getTags(), 5, imagePixelColor, false);
        }
      }      
    }
    
    /////////////////////////////////////////////////////////////////////////
    g2d.setColor(oldColor);
    g2d.setStroke(oldStroke);
    g2d.setComposite(oldComposite);
  }
}
