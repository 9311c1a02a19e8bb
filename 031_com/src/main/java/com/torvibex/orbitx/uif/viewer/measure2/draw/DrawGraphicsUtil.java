/*
 * Turns measurement geometry into Java2D overlay drawing for two targets. In the 3D viewer, world
 * points go through a ViewProjection (DrawUtil.getPixel, worldToPixel or lineWorldToPixel). On the
 * 2D map, they go through an AffineTransform (DrawUtil.transformPosition, transformCoordinate or
 * transformAffine on a path copy). Most public methods first resolve screen positions, return or
 * skip when a position cannot be resolved, and then pass pixel coordinates to the private
 * primitives near the top: lines, dashed lines, centered images, aligned text, boxed text, tags,
 * and filled paths and shapes. Each primitive sets colour, AlphaComposite, stroke or font on the
 * caller's Graphics2D and puts back the values it changed before returning. The class has no
 * fields and every method is static, so calls depend only on their arguments and can come in any
 * order.
 */
package com.torvibex.orbitx.uif.viewer.measure2.draw;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateIterator;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.geom.DistanceComparatorPixelPoint;
import com.torvibex.orbit.core.geom.OLine2D;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPlane3D;
import com.torvibex.orbit.core.geom.OPoint2D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.geom.PixelPoint;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.render.ObjectProjection;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.core.spath.segment.LineSegment;
import com.torvibex.orbit.core.spath.segment.LineSegmentIterator;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureManager;
import com.torvibex.orbitx.uif.viewer.measure2.ViewerMeasurement;
import com.torvibex.orbitx.uif.viewer.measure2.graphics.GraphicAttributes;
import com.torvibex.tool.Angles;
import com.torvibex.tool.Fonts;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.Strings;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Drawing helpers for the measure viewer components.
 * Provides low-level graphics primitives (lines, images, paths, labels)
 * used to render measurement overlays on the 3D viewer and the 2D map.
 */
public class DrawGraphicsUtil {

    // --- Private helpers ---

    private static void drawLine(
            Graphics2D g,
            int x1, int y1,
            int x2, int y2,
            Color lineColor,
            float lineAlpha,
            float lineWidth) {

        // The caller's colour, composite and stroke are saved before anything changes, so the
        // shared Graphics2D leaves this method as it arrived. Without the restore at the end, this
        // line's colour, alpha and width would leak into whatever the caller paints next.
        Color colorSaved = g.getColor();
        Composite compositeSaved = g.getComposite();
        Stroke strokeSaved = g.getStroke();

        g.setColor(lineColor);
        // SRC_OVER with a constant alpha blends the line over what is already painted. lineAlpha
        // must lie in 0..1, because AlphaComposite.getInstance throws IllegalArgumentException for
        // values outside that range.
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, lineAlpha));
        // A plain BasicStroke uses square caps and miter joins at the given width. A width of 0
        // gives the thinnest line the device can draw.
        g.setStroke(new BasicStroke(lineWidth));

        g.drawLine(x1, y1, x2, y2);

        // The three attributes are restored only after drawLine, because the draw call reads them
        // at paint time.
        g.setColor(colorSaved);
        g.setComposite(compositeSaved);
        g.setStroke(strokeSaved);
    }

    private static void drawDashedLine(
            Graphics2D g,
            int x1, int y1,
            int x2, int y2,
            Color lineColor,
            float lineAlpha,
            float lineWidth) {

        // Same save and restore pattern as drawLine; only the stroke differs, gaining a dash
        // array.
        Color colorSaved = g.getColor();
        Composite compositeSaved = g.getComposite();
        Stroke strokeSaved = g.getStroke();

        g.setColor(lineColor);
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, lineAlpha));

        // The dash pattern is 10 px drawn then 10 px blank, starting at phase 0. A 45 px line
        // therefore shows dashes over 0–10, 20–30 and 40–45.
        float dash[] = {10.0f, 10.0f};
        // Butt caps keep each dash exactly 10 px long instead of extending it by half the width.
        // The miter limit of 20 only affects joins, and a single drawLine has none.
        g.setStroke(new BasicStroke(lineWidth, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 20, dash, 0));

        g.drawLine(x1, y1, x2, y2);

        g.setColor(colorSaved);
        g.setComposite(compositeSaved);
        g.setStroke(strokeSaved);
    }

    /**
     * Centers an image on (x, y) at the given alpha. Only the composite is saved, because
     * drawImage with a null observer does not use the colour or the stroke.
     */
    private static void drawImageCentered(Graphics2D g, int x, int y, Image image, float imageAlpha) {
        Composite composite = g.getComposite();
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, imageAlpha));

        // The size is read with a null observer. AWT reports -1 while an image's width or height
        // is not yet known, so the centering below relies on images that are already loaded.
        int width = image.getWidth(null);
        int height = image.getHeight(null);
        // Subtracting half the size centers the image. For a 32×32 image at (100, 50), the
        // top-left corner is (84, 34). With an odd width such as 31, the integer division gives
        // 15, so the image sits half a pixel right of exact center.
        g.drawImage(image, x + -width / 2, y + -height / 2, width, height, null);

        g.setComposite(composite);
    }

    /**
     * Draws text anchored on (x, y) with three placements chosen by alignType. With 0, the text is
     * centered horizontally and hangs below the point. With 1, it is centered with its baseline on
     * y. Any other value, such as the 2 passed by the line value methods, starts the text at x
     * with its baseline on y.
     */
    private static void drawAlignedText(
            Graphics2D g,
            int x, int y,
            String text,
            Color textColor,
            Font textFont,
            float textAlpha,
            int alignType,
            int verticalOffset) {

        // Composite, colour and font are the only attributes changed here, so only those three are
        // saved and restored.
        Composite compositeSaved = g.getComposite();
        Color colorSaved = g.getColor();
        Font fontSaved = g.getFont();

        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, textAlpha));
        g.setColor(textColor);
        g.setFont(textFont);

        int drawX = x;
        int drawY = y;

        // Case 0 measures the string so it can both center it and push it below the anchor by its
        // own height plus verticalOffset.
        if (alignType == 0) {

            // A FontRenderContext with a null transform, no antialiasing and no fractional metrics
            // measures in plain unscaled units. The width and height are then truncated to int.
            Rectangle2D rect = Fonts.getStringBounds(text, textFont, new FontRenderContext(null, false, false), g);
            int w = (int) rect.getWidth();
            int h = (int) rect.getHeight();

            drawX = x - w / 2;
            // The baseline sits h + verticalOffset below y, so the glyphs hang under the point.
            // For text 60×14 at (200, 100) with offset 5, drawing starts at (170, 119).
            drawY = y + h + verticalOffset;

        } else if (alignType == 1) {

            // Case 1 needs only the width. The baseline stays on y, so the glyphs rise above the
            // anchor.
            Rectangle2D rect = Fonts.getStringBounds(text, textFont, new FontRenderContext(null, false, false), g);
            int w = (int) rect.getWidth();

            drawX = x - w / 2;
            drawY = y;
        }

        // For any other alignType, drawX and drawY keep their initial values x and y, and the
        // string starts at the anchor.
        g.drawString(text, drawX, drawY);

        g.setComposite(compositeSaved);
        g.setColor(colorSaved);
        g.setFont(fontSaved);
    }

    // --- Tooltip ---

    /**
     * Draws the hyperlink tooltip as a boxed label 15 pixels above the given position.
     */
    public static void drawTooltipWithPoint(Graphics2D g, Point point, GraphicAttributes graphics) {

        // The tooltip string comes straight from the attributes, and the label composite value is
        // reused as the text alpha.
        String text = graphics.getHyperlinkTooltip();

        // drawTextInBox centers its box on the point it receives, so subtracting 15 from y puts
        // the box center 15 px above the pointer. Both box colours are black. In drawTextInBox,
        // 0.3 is used for the filling step and 0.5 for the outline step.
        drawTextInBox(
                g,
                point.x, point.y - 15,
                text,
                graphics.getTextColorText(),
                graphics.getTextFont(),
                Color.BLACK, 0.3f, Color.BLACK, 0.5f, 1.0f,
                graphics.getLabelComposite());
    }

    /**
     * Draws a centered text label below the bounding box of the bounds (offset +5px).
     */
    public static void drawLabelPoint(Graphics2D g, SpatialBounds bounds, String text, GraphicAttributes graphics) {

        // The anchor is the horizontal center of the bounds and a row 5 px below their maxY. The
        // (int) casts truncate toward zero.
        int x = (int) bounds.getCenterX();
        int y = (int) (bounds.getMaxY() + 5.0f);

        Color textColor = graphics.getTextColorText();
        Font textFont = graphics.getTextFont();

        Color colorSaved = g.getColor();
        Composite compositeSaved = g.getComposite();
        Font fontSaved = g.getFont();

        // The text font is set before the string is measured and drawn. The caller's font is saved
        // above and restored at the end.
        g.setFont(textFont);

        Rectangle2D rect = Fonts.getStringBounds(text, textFont, new FontRenderContext(null, false, false), g);
        int w = (int) rect.getWidth();
        int h = (int) rect.getHeight();

        // The label is centered on x. drawY is half the text height above the anchor row, and the
        // baseline below adds one font size. For h = 16, font size 12 and y = 105, drawY is 97 and
        // the baseline is 109.
        int drawX = x - w / 2;
        int drawY = y - h / 2;

        g.setColor(textColor);
        // getLabelComposite supplies the alpha value for the label; the colour is the attribute's
        // text colour.
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, graphics.getLabelComposite()));
        g.drawString(text, drawX, drawY + textFont.getSize());

        g.setColor(colorSaved);
        g.setComposite(compositeSaved);
        g.setFont(fontSaved);
    }

    /**
     * Fills an axis-aligned square centered on (centerX, centerY). The size argument is half the
     * side, so the square spans 2 × size pixels. Only colour and composite change, so only they
     * are restored.
     */
    private static void fillSquare(
            Graphics2D g,
            int centerX, int centerY,
            Color fillColor,
            float fillAlpha,
            int size) {

        Color colorSaved = g.getColor();
        Composite compositeSaved = g.getComposite();

        g.setColor(fillColor);
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, fillAlpha));

        // The local named half holds the full side length, size × 2. With size 3 at (50, 40),
        // fillRect covers x 47..52 and y 37..42, a 6×6 square.
        int half = size << 1;
        g.fillRect(centerX - size, centerY - size, half, half);

        g.setColor(colorSaved);
        g.setComposite(compositeSaved);
    }

    /**
     * Fills a path and then strokes its outline, with separate colours and alphas for the two
     * steps and a stroke of lineWidth for the outline. The caller's colour, composite and stroke
     * are restored afterwards.
     */
    private static void fillAndDrawPath(
            Graphics2D g,
            SPath path,
            Color fillColor,
            float fillAlpha,
            Color lineColor,
            float lineAlpha,
            float lineWidth) {

        Color colorSaved = g.getColor();
        Composite compositeSaved = g.getComposite();
        Stroke strokeSaved = g.getStroke();

        // fill

        g.setColor(fillColor);
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, fillAlpha));
        // The fill comes first so the outline drawn next lies on top of the interior's edge
        // pixels.
        g.fill(path);

        // draw

        g.setColor(lineColor);
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, lineAlpha));
        // The stroke width is applied only for the outline step, because the fill above does not
        // use the stroke.
        g.setStroke(new BasicStroke(lineWidth));
        g.draw(path);

        g.setColor(colorSaved);
        g.setComposite(compositeSaved);
        g.setStroke(strokeSaved);
    }

    /**
     * Strokes a path without filling it, at the given colour, alpha and width, and restores the
     * caller's colour, composite and stroke.
     */
    private static void drawPath(
            Graphics2D g,
            SPath path,
            Color lineColor,
            float lineAlpha,
            float lineWidth) {

        Color colorSaved = g.getColor();
        Composite compositeSaved = g.getComposite();
        Stroke strokeSaved = g.getStroke();

        g.setColor(lineColor);
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, lineAlpha));
        g.setStroke(new BasicStroke(lineWidth));
        g.draw(path);

        g.setColor(colorSaved);
        g.setComposite(compositeSaved);
        g.setStroke(strokeSaved);
    }

    /**
     * Strokes a path with a 5 px on, 5 px off dash, a finer pattern than the 10/10 used by
     * drawDashedLine. The caller's attributes are restored afterwards.
     */
    private static void drawDashedPath(
            Graphics2D g,
            SPath path,
            Color lineColor,
            float lineAlpha,
            float lineWidth) {

        Color colorSaved = g.getColor();
        Composite compositeSaved = g.getComposite();
        Stroke strokeSaved = g.getStroke();

        g.setColor(lineColor);
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, lineAlpha));

        float dash[] = {5.0f, 5.0f};
        // Butt caps keep the dashes at exactly 5 px. The miter limit of 10 applies at the joins
        // between path segments, which a path can have, unlike a single line.
        g.setStroke(new BasicStroke(lineWidth, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, dash, 0));
        g.draw(path);

        g.setColor(colorSaved);
        g.setComposite(compositeSaved);
        g.setStroke(strokeSaved);
    }

    /**
     * Draws text centered on (x, y) inside a box with rounded corners. The box is filled, then
     * outlined with a stroke of lineWidth, then the text is drawn with its own alpha. The caller's
     * colour, composite, stroke and font are saved first and restored last.
     */
    private static void drawTextInBox(
            Graphics2D g,
            int x, int y,
            String text,
            Color textColor,
            Font textFont,
            Color lineColor,
            float lineAlpha,
            Color fillColor,
            float fillAlpha,
            float lineWidth,
            float textAlpha) {

        Color colorSaved = g.getColor();
        Composite compositeSaved = g.getComposite();
        Stroke strokeSaved = g.getStroke();
        Font fontSaved = g.getFont();

        g.setFont(textFont);

        // The text is measured with the font already set on g. The truncated width and height size
        // the box around it.
        Rectangle2D rect = Fonts.getStringBounds(text, textFont, new FontRenderContext(null, false, false), g);
        int w = (int) rect.getWidth();
        int h = (int) rect.getHeight();

        // (drawX, drawY) is the top-left of the text area centered on the anchor. For text 40×14
        // at (200, 100), that is (180, 93).
        int drawX = x - w / 2;
        int drawY = y - h / 2;

        // rectangle

        int O = 2, D = 3;

        // O = 2 pushes the box 2 px outside the text bounds on every side. D = 3 is how far from
        // each corner the straight edges stop before a quadratic curve rounds the corner. The part
        // is built in CM_3D with z fixed at 0, because only screen x and y matter.
        SPart part = new SPart(CoordinateModel.CM_3D);

        // Starts on the left edge 3 px below the top and curves through the outset top-left corner
        // to a point 3 px right of it on the top edge.
        part.moveTo(new Coord3dDouble(drawX - O, drawY + D, 0.0f));
        part.quadTo(new Coord3dDouble(drawX - O, drawY - O, 0.0f), new Coord3dDouble(drawX + D, drawY - O, 0.0f));

        part.moveTo(new Coord3dDouble(drawX - O, drawY + D, 0.0f));
        part.quadTo(new Coord3dDouble(drawX - O, drawY - O, 0.0f), new Coord3dDouble(drawX + D, drawY - O, 0.0f));

        // The top edge runs straight to 3 px before the right corner.
        part.lineTo(new Coord3dDouble(drawX + w - D, drawY - O, 0.0f));

        // The top-right corner is rounded with the outset corner point as the curve's control
        // point.
        part.quadTo(new Coord3dDouble(drawX + w + O, drawY - O, 0.0f), new Coord3dDouble(drawX + w + O, drawY + D, 0.0f));

        // The right edge runs down to 3 px above the bottom. The two steps below round the
        // bottom-right corner and run the bottom edge back toward the left.
        part.lineTo(new Coord3dDouble(drawX + w + O, drawY + h - D, 0.0f));

        part.quadTo(new Coord3dDouble(drawX + w + O, drawY + h + O, 0.0f), new Coord3dDouble(drawX + w - D, drawY + h + O, 0.0f));

        part.lineTo(new Coord3dDouble(drawX + D, drawY + h + O, 0.0f));

        // The last curve rounds the bottom-left corner and ends 3 px above the bottom on the left
        // edge. close() then draws the left edge back to the starting point.
        part.quadTo(new Coord3dDouble(drawX - O, drawY + h + O, 0.0f), new Coord3dDouble(drawX - O, drawY + h - D, 0.0f));

        part.close();
        // The finished part is wrapped in an SPath, which g.fill and g.draw accept as a Shape.
        SPath path = SPath.fromPart(part);

        // fill rectangle

        g.setColor(lineColor);
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, lineAlpha));
        // Filling, outlining and text follow in that order, so the text lies on top of both the
        // box interior and its border.
        g.fill(path);

        // draw rectangle

        g.setColor(fillColor);
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, fillAlpha));
        // A lineWidth of 0, as passed by drawText, produces the thinnest outline the device can
        // draw.
        g.setStroke(new BasicStroke(lineWidth));
        g.draw(path);

        // draw text

        g.setColor(textColor);
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, textAlpha));
        // The baseline is one font size below drawY, which places the glyphs inside the box
        // measured above.
        g.drawString(text, drawX, drawY + textFont.getSize());

        // All four saved attributes are restored, so the caller's next drawString or stroke is not
        // affected by this label.
        g.setColor(colorSaved);
        g.setComposite(compositeSaved);
        g.setStroke(strokeSaved);
        g.setFont(fontSaved);
    }

    /**
     * Draws a tag centered on (x, y): an outline with rounded ends, an optional image at its left
     * inside, and text to the right of the image. The box width counts the image and a 4 px gap,
     * and the height is the taller of text and image. The image and text each get their own alpha.
     */
    private static void drawTextWithImageTag(
            Graphics2D g,
            int x, int y,
            int imageWidth, int imageHeight,
            String text,
            Color textColor,
            float textAlpha,
            Font textFont,
            Color lineColor,
            float lineAlpha,
            Color fillColor,
            float fillAlpha,
            float lineWidth,
            Image image,
            float imageAlpha) {

        Color colorSaved = g.getColor();
        Composite compositeSaved = g.getComposite();
        Stroke strokeSaved = g.getStroke();
        Font fontSaved = g.getFont();

        g.setFont(textFont);

        // Only the measured width is taken here. The height is read again from rect below, so rect
        // is reused rather than measured twice.
        Rectangle2D rect = Fonts.getStringBounds(text, textFont, new FontRenderContext(null, false, false), g);
        int totalWidth = (int) rect.getWidth();

        // With an image, the width grows by the image width plus a 4 px gap, and the gap is left
        // out when the text is empty. Text 60 px wide with a 32 px image gives 96; empty text with
        // the image gives 32.
        if (image != null) {
            int L = Strings.getLength(text);
            if (L == 0) {
                totalWidth += imageWidth;
            } else {
                totalWidth += imageWidth + 4;
            }
        }

        int h = (int) rect.getHeight();
        // The tag is as tall as the taller of text and image. Text 15 px high next to a 32 px
        // image gives h = 32.
        if (image != null && imageHeight > h) {
            h = imageHeight;
        }

        // (drawX, drawY) is the top-left of the content box centered on the anchor. With
        // totalWidth 96 and h 32 at (200, 100), it is (152, 84).
        int halfWidth = totalWidth / 2;
        int halfHeight = h / 2;

        int drawX = x - halfWidth;
        int drawY = y - halfHeight;

        // rectangle

        int O = 3;

        // O = 3 pads the top and bottom by 3 px. In the example, the left end is an arcTo from
        // (156, 81) with points (137, 100) and (156, 119). Its middle point lies on the anchor row
        // y, about halfHeight to the left of the content.
        SPart part = new SPart(CoordinateModel.CM_3D);

        part.moveTo(new Coord3dDouble(drawX + O + 1, drawY - O, 0.0f));
        part.arcTo(new Coord3dDouble(drawX - halfHeight - O + O + 1, y, 0.0f), new Coord3dDouble(drawX + O + 1, drawY + h + O, 0.0f));
        // The bottom edge runs to drawX + totalWidth − 4, which is 244 in the example.
        part.lineTo(new Coord3dDouble(drawX + totalWidth - O - 1, drawY + h + O, 0.0f));
        // The right end mirrors the left, with its middle point at drawX + totalWidth + halfHeight
        // − 1 (263 in the example) on row y. It returns to the top row, and close() draws the top
        // edge back to the start.
        part.arcTo(new Coord3dDouble(drawX + totalWidth + halfHeight + O - O - 1, y, 0.0f), new Coord3dDouble(drawX + totalWidth - O - 1, drawY - O, 0.0f));
        part.close();
        SPath path = SPath.fromPart(part);

        // fill rectangle

        g.setColor(lineColor);
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, lineAlpha));
        // The tag is filled before it is outlined, and the image and text come after both so they
        // stay visible on top.
        g.fill(path);

        // draw rectangle

        g.setColor(fillColor);
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, fillAlpha));
        g.setStroke(new BasicStroke(lineWidth));
        g.draw(path);

        // draw text

        int textX = drawX;
        // The text starts at the content box's top-left and is shifted by the image and the gap
        // when an image is present.
        int textY = drawY;

        if (image != null) {
            // With an image, the text starts 4 px past the image's right edge, matching the gap
            // added to totalWidth above.
            textX += imageWidth + 4;
        }

        // The baseline is one font size below the top of the content box.
        textY += textFont.getSize();

        if (image != null) {

            int hText = (int) rect.getHeight();

            // When the image is taller than the text, the baseline drops by half the difference to
            // center the text beside it. Text 15 px high next to a 32 px image moves down 8 px,
            // because 17 / 2 is 8.
            if (imageHeight > hText) {
                textY += (imageHeight - hText) / 2;
            }

            // draw image

            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, imageAlpha));

            // The image fills the left of the content box at imageWidth × imageHeight, whatever
            // its own pixel size is. The colour is not involved, so only the composite was
            // switched above.
            g.drawImage(image, drawX, drawY, imageWidth, imageHeight, null);
        }

        // The text is drawn last, over the image and the filled tag.
        g.setColor(textColor);
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, textAlpha));
        g.drawString(text, textX, textY);

        g.setColor(colorSaved);
        g.setComposite(compositeSaved);
        g.setStroke(strokeSaved);
        g.setFont(fontSaved);
    }

    /**
     * Fills a shape with one colour and alpha. The stroke is neither used nor changed, so only
     * colour and composite are saved.
     */
    private static void fillShape(
            Graphics2D g,
            Shape shape,
            Color fillColor,
            float fillAlpha) {

        Color colorSaved = g.getColor();
        Composite compositeSaved = g.getComposite();

        g.setColor(fillColor);
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, fillAlpha));
        g.fill(shape);

        g.setColor(colorSaved);
        g.setComposite(compositeSaved);
    }

    /**
     * Fills a shape and then outlines it in the same colour and alpha. The outline uses whatever
     * stroke the caller left on g, because this method neither sets nor saves the stroke.
     */
    private static void fillAndDrawShape(
            Graphics2D g,
            Shape shape,
            Color lineColor,
            float lineAlpha) {

        Color colorSaved = g.getColor();
        Composite compositeSaved = g.getComposite();

        // fill

        g.setColor(lineColor);
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, lineAlpha));
        g.fill(shape);

        // draw

        g.draw(shape);

        g.setColor(colorSaved);
        g.setComposite(compositeSaved);
    }

    // --- Public draw methods ---

    /**
     * Draws a thin outline around the given spatial bounds (hover highlight).
     */
    public static void drawHoverBounds(Graphics2D g, SpatialBounds bounds) {
        Color colorSaved = g.getColor();
        Composite compositeSaved = g.getComposite();
        Stroke strokeSaved = g.getStroke();

        // The hover outline is fully opaque and 1 px wide in GraphicAttributes.COLOR_HOVER, and it
        // follows the path given by bounds.getPath2D.
        g.setColor(GraphicAttributes.COLOR_HOVER);
        g.setStroke(new BasicStroke(1.0f));
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));

        g.draw(bounds.getPath2D());

        g.setColor(colorSaved);
        g.setComposite(compositeSaved);
        g.setStroke(strokeSaved);
    }

    /**
     * Draws a measurement text label centered at the given screen coordinates.
     */
    public static void drawText(Graphics2D g, int x, int y, String text, Color textColor) {
        // The label uses the shared measure font and the default box colours. The outline width is
        // 0, the thinnest stroke, and the text alpha is 1, fully opaque.
        Font font = GraphicAttributes.getMeasureFont();

        drawTextInBox(
                g,
                x, y,
                text,
                textColor,
                font,
                GraphicAttributes.FILL_COLOR_DEFAULT,
                1.0f,
                GraphicAttributes.LINE_COLOR_DEFAULT,
                1.0f,
                0.0f,
                1.0f);
    }

    /**
     * Draws a text label at a 3D world position in 3D viewer space (no background box).
     */
    public static void drawTextWithoutBox(Graphics2D g, ViewProjection projection, OPoint3D point3D, String text, Color textColor) {

        // getPixel gives null when the world point has no pixel position. In that case nothing is
        // drawn and g is left untouched.
        OPoint3D pixel = DrawUtil.getPixel(projection, point3D);
        if (pixel == null) return;

        int x = (int) pixel.getX();
        int y = (int) pixel.getY();

        Color colorSaved = g.getColor();
        Composite compositeSaved = g.getComposite();
        Font fontSaved = g.getFont();

        // The font and an opaque composite are fixed here, so the only per-call choices are the
        // position, the text and its colour.
        Font textFont = GraphicAttributes.getMeasureFont();
        Composite textComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f);

        g.setColor(textColor);
        g.setComposite(textComposite);
        g.setFont(textFont);

        Rectangle2D rect = Fonts.getStringBounds(text, textFont, new FontRenderContext(null, false, false), g);
        int w = (int) rect.getWidth();

        // The string is centered on x with its baseline 5 px above the point. Text 50 px wide at
        // (300, 200) starts at (275, 195).
        int drawX = x - w / 2;
        int drawY = y - 5;
        g.drawString(text, drawX, drawY);

        g.setColor(colorSaved);
        g.setComposite(compositeSaved);
        g.setFont(fontSaved);
    }

    /**
     * Draws a text label at a 2D world position using the 2D map transform (no background box).
     */
    public static void drawTextWithoutBoxOnMap2D(Graphics2D g, AffineTransform transform, OPoint3D point3D, String text, Color textColor) {
        // Map positions come from the affine transform and are rounded with Math.round. The 3D
        // variant truncates with (int), so 10.6 becomes 11 here but 10 there.
        Point2D.Double P = DrawUtil.transformPosition(point3D, transform);
        if (P == null) return;

        int x = (int) Math.round(P.x);
        int y = (int) Math.round(P.y);

        Color colorSaved = g.getColor();
        Composite compositeSaved = g.getComposite();
        Font fontSaved = g.getFont();

        Font textFont = GraphicAttributes.getMeasureFont();
        Composite textComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f);

        g.setColor(textColor);
        g.setComposite(textComposite);
        g.setFont(textFont);

        Rectangle2D rect = Fonts.getStringBounds(text, textFont, new FontRenderContext(null, false, false), g);
        int w = (int) rect.getWidth();

        int drawX = x - w / 2;
        int drawY = y - 5;
        g.drawString(text, drawX, drawY);

        g.setColor(colorSaved);
        g.setComposite(compositeSaved);
        g.setFont(fontSaved);
    }

    /**
     * Draws a tag with optional text and image at a 3D world position in 3D viewer space.
     */
    public static void drawTextTag(Graphics2D g,
                                   ViewProjection projection,
                                   OPoint3D point3D,
                                   String text,
                                   int fontSize,
                                   float textAlpha,
                                   Color textColor,
                                   float fillAlpha,
                                   Color fillColor,
                                   float lineAlpha,
                                   float lineWidth,
                                   Image image,
                                   float imageAlpha) {

        // An unprojectable point ends the call before anything is measured or drawn.
        OPoint3D pixel = DrawUtil.getPixel(projection, point3D);
        if (pixel == null) return;

        int imageWidth = 0;
        int imageHeight = 0;

        // An image is always laid out at 32×32 regardless of its own size. Without an image, both
        // sizes stay 0, so drawTextWithImageTag adds no width for it.
        if (image != null) {
            imageWidth = 32;
            imageHeight = 32;
        }

        int x = (int) pixel.getX();

        // toMove lifts the tag center above the point so the tag does not cover it. It starts at
        // the font size when text exists. An image raises it to at least half the image height,
        // plus 4. With font size 12 and an image, that is max(12, 16) + 4 = 20 px; with text only,
        // it is 12 px.
        int toMove = 0;

        if (Strings.getLength(text) > 0) {
            toMove = fontSize;
        }

        if (image != null) {
            int halfHeight = imageHeight / 2;
            if (halfHeight > toMove) {
                toMove = halfHeight;
            }
            toMove += 4;
        }

        // The lift is applied before the cast, so a pixel y of 150.7 with toMove 20 gives 130.
        int y = (int) (pixel.getY() - toMove);

        // GraphicAttributes.getTagFontWithSize(fontSize) sizes the text, so fontSize sets both the
        // glyph size and the upward offset computed above.
        drawTextWithImageTag(
                g,
                x, y,
                imageWidth, imageHeight,
                text,
                fillColor,
                textAlpha,
                GraphicAttributes.getTagFontWithSize(fontSize),
                textColor,
                fillAlpha,
                fillColor,
                lineAlpha,
                lineWidth,
                image,
                imageAlpha);
    }

    /**
     * Draws a tag with optional text and image at a 2D world position using the map transform.
     */
    public static void drawTextTagOnMap2D(Graphics2D g,
                                          AffineTransform transform,
                                          OPoint3D point3D,
                                          String text,
                                          int fontSize,
                                          float textAlpha,
                                          Color textColor,
                                          float fillAlpha,
                                          Color fillColor,
                                          float lineAlpha,
                                          float lineWidth,
                                          Image image,
                                          float imageAlpha) {

        // Same layout as drawTextTag, but the anchor comes from the map transform. The (int) casts
        // below truncate instead of rounding.
        Point2D.Double P = DrawUtil.transformPosition(point3D, transform);
        if (P == null) return;

        int imageWidth = 0;
        int imageHeight = 0;

        if (image != null) {
            imageWidth = 32;
            imageHeight = 32;
        }

        int x = (int) P.getX();

        int toMove = 0;

        if (Strings.getLength(text) > 0) {
            toMove = fontSize;
        }

        if (image != null) {
            int halfHeight = imageHeight / 2;
            if (halfHeight > toMove) {
                toMove = halfHeight;
            }
            toMove += 4;
        }

        int y = (int) (P.getY() - toMove);

        drawTextWithImageTag(
                g,
                x, y,
                imageWidth, imageHeight,
                text,
                fillColor,
                textAlpha,
                GraphicAttributes.getTagFontWithSize(fontSize),
                textColor,
                fillAlpha,
                fillColor,
                lineAlpha,
                lineWidth,
                image,
                imageAlpha);
    }

    /**
     * Draws a handle image at a screen position if it lies within the viewport rectangle.
     */
    public static void drawHandleImage(
            Graphics2D g,
            Rectangle viewportRect,
            OPoint3D P3D,
            Image image,
            float imageAlpha) {

        // DrawUtil.inside decides whether the pixel lies in viewportRect. Points it rejects are
        // skipped without any effect on g.
        if (DrawUtil.inside(viewportRect, P3D)) {
            drawHandleImageNoCheck(g, P3D, image, imageAlpha);
        }
    }

    /**
     * Draws a handle image at a screen position with optional vertical offset and size.
     */
    public static void drawHandleImage2(
            Graphics2D g,
            Rectangle viewportRect,
            OPoint3D P3D,
            Image image,
            float imageAlpha,
            boolean isFirst,
            int pixelsUp) {

        // Same viewport gate as drawHandleImage, followed by the sized and optionally lifted
        // drawing in drawHandleImageNoCheck2.
        if (DrawUtil.inside(viewportRect, P3D)) {
            drawHandleImageNoCheck2(g, P3D, image, imageAlpha, isFirst, pixelsUp);
        }
    }

    /**
     * Draws a small red square at a screen position if it lies within the viewport rectangle.
     */
    public static void drawRedRectangle(Graphics2D g, Rectangle viewportRect, OPoint3D P3D, float alpha) {
        // The viewport test runs on the pixel position. The square itself is drawn by fillSquare
        // with half-side 3.
        if (DrawUtil.inside(viewportRect, P3D)) {
            drawRedRectangleNoCheck(g, P3D, alpha);
        }
    }

    /**
     * Draws a white cross at a screen position if it lies within the viewport rectangle.
     */
    public static void drawWhiteCross(Graphics2D g, Rectangle viewportRect, OPoint3D P3D, float alpha) {
        // Only points that DrawUtil.inside accepts for the viewport get a cross.
        if (DrawUtil.inside(viewportRect, P3D)) {
            drawWhiteCrossNoCheck(g, P3D, alpha);
        }
    }

    /**
     * Draws a handle image centered at the given screen coordinates.
     */
    public static void drawHandleOverlayImage(Graphics2D g, int x, int y, Image image, float imageAlpha) {
        // A thin public entry to drawImageCentered for callers that already hold integer pixel
        // coordinates.
        drawImageCentered(g, x, y, image, imageAlpha);
    }

    // --- Public draw methods (no viewport check) ---

    /**
     * Draws a handle image at a screen position without viewport clipping.
     */
    public static void drawHandleImageNoCheck(Graphics2D g, OPoint3D P3D, Image image, float imageAlpha) {

        // The pixel position is truncated toward zero before the image is centered on it.
        int x = (int) P3D.getX();
        int y = (int) P3D.getY();

        drawImageCentered(g, x, y, image, imageAlpha);
    }

    /**
     * Draws a handle image at a screen position with optional vertical offset, without viewport clipping.
     * The image is drawn pixelsUp wide and high.
     */
    public static void drawHandleImageNoCheck2(
            Graphics2D g,
            OPoint3D P3D,
            Image image,
            float imageAlpha,
            boolean isFirst,
            int pixelsUp) {

        // The image is drawn as a pixelsUp × pixelsUp square centered on the point, whatever its
        // own size is.
        int x = (int) P3D.getX();
        int y = (int) P3D.getY();
        // For the first point, the square is lifted by half its size. With pixelsUp 24 at (100,
        // 100), it is drawn from (88, 76) instead of (88, 88).
        if (isFirst) {
            y -= pixelsUp / 2;
        }

        Composite composite = g.getComposite();
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, imageAlpha));
        // The composite is the only attribute changed, and it is restored right after drawImage.
        g.drawImage(image, x + -pixelsUp / 2, y + -pixelsUp / 2, pixelsUp, pixelsUp, null);
        g.setComposite(composite);
    }

    /**
     * Draws a small red square at a screen position without viewport clipping.
     */
    public static void drawRedRectangleNoCheck(Graphics2D g, OPoint3D P3D, float alpha) {
        int x = (int) P3D.getX();
        int y = (int) P3D.getY();

        // Half-side 3 gives a 6×6 red square around the pixel.
        fillSquare(g, x, y, Color.RED, alpha, 3);
    }

    /**
     * Draws a small red square at a 2D map position.
     */
    public static void drawRedRectangleOnMap2D(Graphics2D g, Point2D.Double point2D, float alpha) {
        // Map coordinates are rounded, not truncated, before the square is filled.
        int x = (int) Math.round(point2D.x);
        int y = (int) Math.round(point2D.y);

        fillSquare(g, x, y, Color.RED, alpha, 3);
    }

    /**
     * Draws a small white cross at a screen position without viewport clipping.
     */
    public static void drawWhiteCrossNoCheck(Graphics2D g, OPoint3D P3D, float alpha) {

        int x = (int) P3D.getX();
        int y = (int) P3D.getY();

        Color colorSaved = g.getColor();
        Composite compositeSaved = g.getComposite();
        Stroke strokeSaved = g.getStroke();

        // Each arm extends 3 px from the center in each direction, drawn with a 2 px stroke, so
        // the cross is about 6 px across.
        int size = 3;

        g.setColor(Color.WHITE);
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
        g.setStroke(new BasicStroke(2f));

        // The vertical arm is drawn first and the horizontal arm second. Both use the same colour,
        // alpha and stroke, so the order does not change the result.
        g.drawLine(x, y - size, x, y + size);
        g.drawLine(x - size, y, x + size, y);

        g.setColor(colorSaved);
        g.setComposite(compositeSaved);
        g.setStroke(strokeSaved);
    }

    /**
     * Draws an image at a 2D world position using the 2D map transform.
     */
    public static void drawImageOnMap2D(Graphics2D g, AffineTransform transform, OPoint3D P3D, Image image, float imageAlpha) {

        int x, y;

        // A null result from the transform means no position, and the image is skipped.
        Point2D.Double P = DrawUtil.transformPosition(P3D, transform);
        if (P == null) return;

        x = (int) Math.round(P.x);
        y = (int) Math.round(P.y);

        drawImageCentered(g, x, y, image, imageAlpha);
    }

    /**
     * Draws a small square at a 2D world position using the 2D map transform.
     */
    public static void drawSmallRectangleOnMap2D(
            Graphics2D g,
            AffineTransform transform,
            OPoint3D P3D,
            Color lineColor,
            float lineAlpha,
            float lineWidth) {

        // An unresolved map position means nothing is drawn.
        Point2D.Double P = DrawUtil.transformPosition(P3D, transform);
        if (P == null) return;

        int x = (int) Math.round(P.x);
        int y = (int) Math.round(P.y);

        // The line width becomes the square's half-side. It is truncated to int and raised from 0
        // to 1, so very thin lines still get a 2×2 square. A width of 3.0 gives a 6×6 square.
        int lineW = (int) lineWidth;
        if (lineW == 0) {
            lineW = 1;
        }

        fillSquare(g, x, y, lineColor, lineAlpha, lineW);
    }

    /**
     * Draws a small square at a world position in 3D viewer space if it lies within the viewport rectangle.
     */
    public static void drawSmallRectangle(OPoint3D P3D, ViewProjection projection, Graphics2D g,
                                          Rectangle viewportRect,
                                          Color lineColor,
                                          float lineAlpha,
                                          float lineWidth) {

        // The world point is projected first; the viewport test then runs on the projected pixel.
        OPoint3D P = DrawUtil.getPixel(projection, P3D);
        if (P == null) return;

        if (DrawUtil.inside(viewportRect, P)) {
            int x = (int) P.getX();
            int y = (int) P.getY();

            int lineW = (int) lineWidth;
            // A width below 1 truncates to 0 and is raised to 1, as on the map variant.
            if (lineW == 0) lineW = 1;

            fillSquare(g, x, y, lineColor, lineAlpha, lineW);
        }
    }

    /**
     * Draws an image with an optional vertical pin offset at a 2D world position.
     */
    public static void drawImageWithPinOnMap2D(
            Graphics2D g,
            AffineTransform transform,
            OPoint3D P3D,
            Image image,
            float imageAlpha,
            boolean appendPin,
            int pinHeight) {

        int x, y;

        Point2D.Double P = DrawUtil.transformPosition(P3D, transform);
        // An unresolved position skips both the pin and the centered image.
        if (P == null) return;

        x = (int) Math.round(P.x);
        y = (int) Math.round(P.y);

        Composite compositeSaved = g.getComposite();

        // draw pin image at point position

        int size = pinHeight;

        // In pin mode, the image is lifted by half its size, so its bottom edge lands on the point
        // like a pin tip. With size 32 at (100, 100), it covers y 68..100.
        if (appendPin) {
            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, imageAlpha));
            g.drawImage(image, x + -size / 2, y + -size / 2 - size / 2, size, size, null);
            g.setComposite(compositeSaved);
            // The early return keeps the centered drawing below from also running.
            return;
        }

        // Without a pin, the image is centered on the point at pinHeight × pinHeight.
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, imageAlpha));
        g.drawImage(image, x + -size / 2, y + -size / 2, size, size, null);
        g.setComposite(compositeSaved);
    }

    /**
     * Draws a line between two 3D world positions projected onto the 2D map transform.
     */
    public static void drawLineWithPoints3DOnMap2D(Graphics2D g,
                                                   AffineTransform transform,
                                                   OPoint3D lowerPoint3D,
                                                   OPoint3D upperPoint3D,
                                                   Color lineColor,
                                                   float lineAlpha,
                                                   float lineWidth) {
        int x1, y1, x2, y2;

        // If either endpoint has no map position, the line is not drawn.
        Point2D.Double P1 = DrawUtil.transformPosition(lowerPoint3D, transform);
        if (P1 == null) return;

        x1 = (int) Math.round(P1.x);
        y1 = (int) Math.round(P1.y);

        Point2D.Double P2 = DrawUtil.transformPosition(upperPoint3D, transform);
        if (P2 == null) return;

        x2 = (int) Math.round(P2.x);
        y2 = (int) Math.round(P2.y);

        // Both endpoints have been rounded to whole pixels before the line is drawn.
        drawConnectionLineXY(g, x1, y1, x2, y2, lineColor, lineAlpha, lineWidth);
    }

    // --- Public draw methods (combined measure 2 viewers) ---

    /**
     * Draws handle images for all measurements when the measure is shared between 2 viewers.
     */
    public static void drawHandleImagesWhenMeasuresIn2Viewers(
            ViewerMeasurement[] measurements,
            ViewProjection projection,
            Graphics2D g,
            Rectangle viewportRect,
            Image image,
            float imageAlpha) {

        // Each measurement is projected and handled on its own, so one that cannot be projected
        // does not stop the others.
        for (int i = 0; i < measurements.length; i++) {

            ViewerMeasurement measurement = measurements[i];
            drawHandleImageWhenMeasureIn2Viewers(measurement, projection, g, viewportRect, image, imageAlpha);
        }
    }

    /**
     * Draws a handle image for a single measurement shared between 2 viewers.
     */
    public static void drawHandleImageWhenMeasureIn2Viewers(
            ViewerMeasurement measurement,
            ViewProjection projection,
            Graphics2D g,
            Rectangle viewportRect,
            Image image,
            float imageAlpha) {

        // The approximated world position goes straight to getPixel. A null pixel skips the
        // handle, and the viewport test happens inside drawHandleImage.
        OPoint3D P = DrawUtil.getWorldPositionApproximation(measurement);

        OPoint3D P2 = DrawUtil.getPixel(projection, P);
        if (P2 == null) return;

        drawHandleImage(g, viewportRect, P2, image, imageAlpha);
    }

    /**
     * Draws an arrow line from a measurement to a mouse position when shared between 2 viewers.
     */
    public static void drawArrowWhenMeasureIn2ViewersMouse(
            ViewerMeasurement measurement,
            Point mousePosition,
            ViewProjection projection,
            Graphics2D g,
            Rectangle viewportRect,
            Image image,
            float imageAlpha,
            Color lineColor,
            float lineAlpha,
            float lineWidth,
            boolean drawHandleImage) {

        // The measurement pixel is resolved here for the arrow head and the handle. The line
        // helper called below resolves it again on its own.
        OPoint3D P3D1 = DrawUtil.getWorldPositionApproximation(measurement);

        OPoint3D P = DrawUtil.getPixel(projection, P3D1);
        // If the measurement has no pixel, the line, the head and the handle are all skipped.
        if (P == null) return;

        // line

        drawLineWhenMeasureIn2ViewersMouse(measurement, projection, g, mousePosition, lineColor, lineAlpha, lineWidth);

        // triangle

        int L = 14;
        int D = 8;

        // The head's geometry comes from DrawUtil.createTriangleOnEndMouse with the projected
        // point and the mouse position. L = 14 and D = 8 are the same head sizes passed by the
        // other viewer arrow methods.
        Shape triangle = DrawUtil.createTriangleOnEndMouse(P, mousePosition, L, D);
        // The head is only filled, not outlined, so its outline does not depend on the caller's
        // stroke.
        fillShape(g, triangle, lineColor, lineAlpha);

        // image

        if (drawHandleImage) {
            // The handle is drawn after the line and head, so it lies on top of both where they
            // overlap.
            drawHandleImage(g, viewportRect, P, image, imageAlpha);
        }
    }

    /**
     * Draws an arrow line between 2 measurements when shared between 2 viewers.
     */
    public static void drawArrowWhenMeasureIn2Viewers(
            ViewerMeasurement measurement1,
            ViewerMeasurement measurement2,
            ViewProjection projection,
            Graphics2D g,
            Rectangle viewportRect,
            Image image,
            float imageAlpha,
            Color lineColor,
            float lineAlpha,
            float lineWidth,
            boolean drawHandleImage) {

        OPoint3D P3D1 = DrawUtil.getWorldPositionApproximation(measurement1);
        OPoint3D P3D2 = DrawUtil.getWorldPositionApproximation(measurement2);

        // Both measurements must project, or no part of the arrow is drawn.
        OPoint3D P1 = DrawUtil.getPixel(projection, P3D1);
        if (P1 == null) return;

        OPoint3D P2 = DrawUtil.getPixel(projection, P3D2);
        if (P2 == null) return;

        // line

        drawLineWhenMeasureIn2Viewers(measurement1, measurement2, projection, g, lineColor, lineAlpha, lineWidth);

        // triangle

        int L = 14;
        int D = 8;

        // P1 and P2 are passed in the same order as the line, from measurement1 to measurement2.
        Shape triangle = DrawUtil.createTriangleOnEnd(P1, P2, L, D);
        fillShape(g, triangle, lineColor, lineAlpha);

        // image

        if (drawHandleImage) {
            // The handle goes at the first measurement's pixel and is drawn over the line.
            drawHandleImage(g, viewportRect, P1, image, imageAlpha);
        }
    }

    /**
     * Draws handle images for all preparation points when measuring in 1 viewer.
     */
    public static void drawHandleImagesWhenMeasureIn1Viewer(
            ArrayList<OPoint3D> P3Ds2,
            ViewProjection projection,
            Graphics2D g,
            Rectangle viewportRect,
            Image image,
            float imageAlpha) {

        // Each point is projected on its own, and continue skips only the points without a pixel.
        for (int i = 0; i < P3Ds2.size(); i++) {

            OPoint3D P3D = P3Ds2.get(i);

            OPoint3D P2 = DrawUtil.getPixel(projection, P3D);
            if (P2 == null) continue;

            drawHandleImage(g, viewportRect, P2, image, imageAlpha);
        }
    }

    /**
     * Draws a connection line from a start position to a mouse position when measuring in 1 viewer.
     */
    public static void drawConnectionLineMouse(
            Graphics2D g,
            OPoint3D startP2,
            Point endMouse,
            Color lineColor,
            float lineAlpha,
            float lineWidth) {

        // A start pixel exactly equal to the mouse position would give a zero-length line, so
        // nothing is drawn in that case.
        if (startP2.getX() == endMouse.getX() && startP2.getY() == endMouse.getY()) return;

        // The start pixel is truncated to int. The mouse point already has integer coordinates.
        drawLine(g, (int) startP2.getX(), (int) startP2.getY(), endMouse.x, endMouse.y, lineColor, lineAlpha, lineWidth);
    }

    /**
     * Draws a connection line between 2 screen points.
     */
    public static void drawConnectionLineXY(
            Graphics2D g,
            int x1, int y1,
            int x2, int y2,
            Color lineColor,
            float lineAlpha,
            float lineWidth) {

        drawLine(g, x1, y1, x2, y2, lineColor, lineAlpha, lineWidth);
    }

    /**
     * Draws a connection line between 2 3D screen points.
     */
    public static void drawConnectionLine3D(Graphics2D g,
                                            OPoint3D startP2,
                                            OPoint3D endP2,
                                            Color lineColor,
                                            float lineAlpha,
                                            float lineWidth) {

        // Points that share the same pixel x and y are skipped before anything is drawn.
        if (startP2.getX() == endP2.getX() && startP2.getY() == endP2.getY()) return;

        // Both endpoints are truncated to int before the line is drawn.
        drawLine(g, (int) startP2.getX(), (int) startP2.getY(), (int) endP2.getX(), (int) endP2.getY(), lineColor, lineAlpha, lineWidth);
    }

    /**
     * Draws connection lines for a sequence of measurements and optionally a mouse-following line.
     */
    public static void drawLinesWhenMeasureIn2Viewers(
            ViewerMeasurement[] measurements,
            ViewProjection projection,
            Graphics2D g,
            Point positionMouse,
            Color lineColor,
            float lineAlpha,
            float lineWidth,
            Integer maximumPointCount) {

        // markers

        for (int i = 0; i < measurements.length; i++) {

            // The break at the last index limits the loop to consecutive pairs, so n measurements
            // give n − 1 lines. Zero or one measurement gives none.
            if (measurements.length - 1 == i) break;

            ViewerMeasurement measurement1 = measurements[i];
            ViewerMeasurement measurement2 = measurements[i + 1];

            drawLineWhenMeasureIn2Viewers(measurement1, measurement2, projection, g, lineColor, lineAlpha, lineWidth);
        }

        // line

        if (positionMouse != null) {
            // The line to the mouse starts at the last measurement and needs at least one
            // measurement.
            if (measurements.length > 0) {

                boolean validCount;

                // A null maximumPointCount means there is no limit, and the mouse line is always
                // allowed.
                if (maximumPointCount == null) {
                    validCount = true;
                } else {
                    // The mouse line is drawn only while more points may still be added. With a
                    // maximum of 3, it shows for 2 measurements but not for 3.
                    validCount = measurements.length < (int) maximumPointCount;
                }

                if (validCount) {
                    ViewerMeasurement measurement = measurements[measurements.length - 1];
                    OPoint3D P3D = DrawUtil.getWorldPositionApproximation(measurement);

                    // If the last measurement has no pixel, the mouse line is left out.
                    OPoint3D P = DrawUtil.getPixel(projection, P3D);
                    if (P != null) {
                        drawConnectionLineMouse(g, P, positionMouse, lineColor, lineAlpha, lineWidth);
                    }
                }
            }
        }
    }

    /**
     * Draws a line from a measurement position to a mouse position when shared between 2 viewers.
     */
    public static void drawLineWhenMeasureIn2ViewersMouse(
            ViewerMeasurement measurement,
            ViewProjection projection,
            Graphics2D g,
            Point mousePosition,
            Color lineColor,
            float lineAlpha,
            float lineWidth) {

        OPoint3D P3D1 = DrawUtil.getWorldPositionApproximation(measurement);

        OPoint3D P1 = DrawUtil.getPixel(projection, P3D1);
        // If the measurement does not project, no line is drawn.
        if (P1 == null) return;

        drawConnectionLineMouse(g, P1, mousePosition, lineColor, lineAlpha, lineWidth);
    }

    /**
     * Draws a connection line between 2 measurements when shared between 2 viewers.
     */
    public static void drawLineWhenMeasureIn2Viewers(ViewerMeasurement measurement1, ViewerMeasurement measurement2, ViewProjection projection, Graphics2D g, Color lineColor, float lineAlpha, float lineWidth) {

        OPoint3D P3D1 = DrawUtil.getWorldPositionApproximation(measurement1);
        OPoint3D P3D2 = DrawUtil.getWorldPositionApproximation(measurement2);

        // compute line

        OPoint3D P1 = DrawUtil.getPixel(projection, P3D1);
        OPoint3D P2 = DrawUtil.getPixel(projection, P3D2);

        // Both pixels must exist before the line is drawn.
        if (P1 == null || P2 == null) return;

        drawConnectionLine3D(g, P1, P2, lineColor, lineAlpha, lineWidth);
    }

    /**
     * Draws a perpendicular line from a mouse position to the midpoint of the segment between 2 measurements.
     */
    public static void drawPerpendicularLineWhenMeasureIn2ViewersMouse(
            ViewerMeasurement measurement1,
            ViewerMeasurement measurement2,
            ViewProjection projection,
            Graphics2D g,
            Point mousePosition,
            Color lineColor,
            float lineAlpha,
            float lineWidth) {

        OPoint3D P3D1 = DrawUtil.getWorldPositionApproximation(measurement1);
        OPoint3D P3D2 = DrawUtil.getWorldPositionApproximation(measurement2);

        OPoint3D P1 = DrawUtil.getPixel(projection, P3D1);
        OPoint3D P2 = DrawUtil.getPixel(projection, P3D2);

        // If either measurement has no pixel, nothing is drawn.
        if (P1 == null || P2 == null) return;

        // The segment is built in pixel space from the two projected points, and T = 0.5 picks its
        // midpoint. For P1 (100, 100) and P2 (200, 140), that is (150, 120), which is then joined
        // to the mouse.
        OLine3D segment = new OLine3D(P1, P2, true);
        double T = 0.5;
        OPoint3D centerP2 = segment.getPoint(T);

        drawConnectionLineMouse(g, centerP2, mousePosition, lineColor, lineAlpha, lineWidth);
    }

    /**
     * Draws a perpendicular line from a measurement position to the midpoint of the segment between 2 measurements.
     */
    public static void drawPerpendicularLineWhenMeasureIn2Viewers2(
            ViewerMeasurement measurement1,
            ViewerMeasurement measurement2,
            ViewProjection projection,
            Graphics2D g,
            ViewerMeasurement measurement3,
            Color lineColor,
            float lineAlpha,
            float lineWidth) {

        OPoint3D P3D1 = DrawUtil.getWorldPositionApproximation(measurement1);
        OPoint3D P3D2 = DrawUtil.getWorldPositionApproximation(measurement2);
        OPoint3D P3D3 = DrawUtil.getWorldPositionApproximation(measurement3);

        OPoint3D P1 = DrawUtil.getPixel(projection, P3D1);
        OPoint3D P2 = DrawUtil.getPixel(projection, P3D2);
        OPoint3D P3 = DrawUtil.getPixel(projection, P3D3);

        // All three measurements must project, or the call ends without drawing.
        if (P1 == null || P2 == null || P3 == null) return;

        // The midpoint is taken between the two projected pixels, not in world space, and then
        // joined to the third measurement's pixel.
        OLine3D segment = new OLine3D(P1, P2, true);
        double T = 0.5;
        OPoint3D centerP2 = segment.getPoint(T);

        drawConnectionLine3D(g, centerP2, P3, lineColor, lineAlpha, lineWidth);
    }

    /**
     * Draws line segments between consecutive preparation points, optionally to a mouse position or closed shape.
     */
    public static void drawLinesWhenMeasureIn1Viewer(
            ArrayList<OPoint3D> P3Ds2,
            ViewProjection projection,
            Graphics2D g,
            OPoint3D endCoordinates,
            Color lineColor,
            float lineAlpha,
            float lineWidth,
            boolean isClosed) {

        // markers

        for (int i = 0; i < P3Ds2.size(); i++) {

            // Consecutive stored points are joined pairwise, so n points give n − 1 segments.
            if (P3Ds2.size() - 1 == i) break;

            OPoint3D end1P3D = P3Ds2.get(i);
            OPoint3D end2P3D = P3Ds2.get(i + 1);

            // New output points are created for each segment. lineWorldToPixel writes the pixel
            // endpoints into them, and its false result skips that segment only.
            OPoint3D startP2 = OPoint3D.create();
            OPoint3D endP2 = OPoint3D.create();

            if (projection.lineWorldToPixel(end1P3D, end2P3D, startP2, endP2, true)) {

                drawConnectionLine3D(g, startP2, endP2, lineColor, lineAlpha, lineWidth);
            }
        }

        // line

        if (endCoordinates != null) {
            // The line to the current end position starts at the last stored point, so an empty
            // list gets no such line.
            if (P3Ds2.size() > 0) {

                OPoint3D startP3D = P3Ds2.get(P3Ds2.size() - 1);
                OPoint3D endP3D = endCoordinates;

                OPoint3D startP2 = OPoint3D.create();
                OPoint3D endP2 = OPoint3D.create();

                if (projection.lineWorldToPixel(startP3D, endP3D, startP2, endP2, true)) {

                    drawConnectionLine3D(g, startP2, endP2, lineColor, lineAlpha, lineWidth);
                }
            }
        }

        // closing segment

        if (isClosed && endCoordinates != null && P3Ds2.size() >= 2) {

            // When closed with a live end position, the shape is finished by joining the first
            // point to that end. Two stored points plus the end already make a triangle outline.
            OPoint3D startP3D = P3Ds2.get(0);
            OPoint3D endP3D = endCoordinates;

            OPoint3D startP2 = OPoint3D.create();
            OPoint3D endP2 = OPoint3D.create();

            if (projection.lineWorldToPixel(startP3D, endP3D, startP2, endP2, true)) {

                drawConnectionLine3D(g, startP2, endP2, lineColor, lineAlpha, lineWidth);
            }

        } else if (isClosed && endCoordinates == null && P3Ds2.size() >= 3) {

            // When closed without an end position, three stored points are required, and the last
            // is joined back to the first.
            OPoint3D P3D1 = P3Ds2.get(0);
            OPoint3D P3D2 = P3Ds2.get(P3Ds2.size() - 1);

            OPoint3D startP2 = OPoint3D.create();
            OPoint3D endP2 = OPoint3D.create();

            if (projection.lineWorldToPixel(P3D1, P3D2, startP2, endP2, true)) {

                drawConnectionLine3D(g, startP2, endP2, lineColor, lineAlpha, lineWidth);
            }
        }
    }

    /**
     * Draws a line at the height of the end coordinate, from the single preparation point
     * moved to that height, to the end coordinate.
     */
    public static void drawLowestLineWhenMeasureIn1Viewer(
            ArrayList<OPoint3D> P3Ds2,
            ViewProjection projection,
            Graphics2D g,
            OPoint3D endCoordinates,
            Color lineColor,
            float lineAlpha,
            float lineWidth) {

        // The method needs an end position and exactly one stored point; any other count draws
        // nothing.
        if (endCoordinates == null) return;
        if (P3Ds2.size() != 1) return;

        // The stored point is copied and given the end's Z, so the line lies at the end's height.
        // Point (10, 20, 5) with end (15, 25, 1) gives a line from (10, 20, 1) to (15, 25, 1).
        OPoint3D P3D1 = P3Ds2.get(0);
        OPoint3D P3D2 = OPoint3D.fromPoint(P3D1, true);
        P3D2.setZ(endCoordinates.getZ());

        OPoint3D startP2 = OPoint3D.create();
        OPoint3D endP2 = OPoint3D.create();

        if (projection.lineWorldToPixel(P3D2, endCoordinates, startP2, endP2, true)) {

            drawConnectionLine3D(g, startP2, endP2, lineColor, lineAlpha, lineWidth);
        }
    }

    /**
     * Draws a vertical line from the single preparation point to the height of the end coordinate.
     */
    public static void drawHighestLineWhenMeasureIn1Viewer(
            ArrayList<OPoint3D> P3Ds2,
            ViewProjection projection,
            Graphics2D g,
            OPoint3D endCoordinates,
            Color lineColor,
            float lineAlpha,
            float lineWidth) {

        if (endCoordinates == null) return;
        if (P3Ds2.size() != 1) return;

        // The stored point is copied with the end's Z. With point (10, 20, 5) and end Z 1, the
        // line runs straight down from (10, 20, 5) to (10, 20, 1).
        OPoint3D P3D1 = P3Ds2.get(0);
        OPoint3D P3D2 = OPoint3D.fromPoint(P3D1, true);
        P3D2.setZ(endCoordinates.getZ());

        OPoint3D startP2 = OPoint3D.create();
        OPoint3D endP2 = OPoint3D.create();

        // The vertical line joins the original point to its height-adjusted copy; the end position
        // only supplies the Z.
        if (projection.lineWorldToPixel(P3D1, P3D2, startP2, endP2, true)) {

            drawConnectionLine3D(g, startP2, endP2, lineColor, lineAlpha, lineWidth);
        }
    }

    /**
     * Draws a handle image at a single world position if it lies within the viewport rectangle.
     */
    public static void drawHandleImageWithWorldPosition(
            OPoint3D worldPosition,
            ViewProjection projection,
            Graphics2D g,
            Rectangle viewportRect,
            Image image,
            float imageAlpha) {

        // An unprojectable world position skips the handle; the viewport test is done in
        // drawHandleImage.
        OPoint3D P = DrawUtil.getPixel(projection, worldPosition);
        if (P == null) return;

        drawHandleImage(g, viewportRect, P, image, imageAlpha);
    }

    /**
     * Draws a handle image at a single world position with optional vertical offset and size.
     */
    public static void drawIconWithWorldPosition(
            OPoint3D worldPosition,
            ViewProjection projection,
            Graphics2D g,
            Rectangle viewportRect,
            Image image,
            float imageAlpha,
            boolean isFirst,
            int pixelsUp) {

        OPoint3D P = DrawUtil.getPixel(projection, worldPosition);
        // When getPixel finds no pixel, nothing is drawn and the lift and size are not applied.
        if (P == null) return;

        drawHandleImage2(g,viewportRect, P, image, imageAlpha, isFirst, pixelsUp);
    }

    /**
     * Draws an aligned text value at a single world position if it lies within the viewport rectangle.
     */
    public static void drawValueWithWorldPosition(
            OPoint3D worldPosition,
            ViewProjection projection,
            Graphics2D g,
            Rectangle viewportRect,
            String text,
            Color textColor,
            Font textFont,
            float textAlpha,
            int verticalOffset) {

        OPoint3D P = DrawUtil.getPixel(projection, worldPosition);
        if (P == null) return;

        // The viewport test uses the projected pixel. Alignment 0 then centers the text under the
        // point, shifted down by its height plus verticalOffset.
        if (DrawUtil.inside(viewportRect, P)) {
            drawAlignedText(g, (int) P.getX(), (int) P.getY(), text, textColor, textFont, textAlpha, 0, verticalOffset);
        }
    }

    /**
     * Draws an aligned text value at a 2D world position using the 2D map transform.
     */
    public static void drawValueWithWorldPositionOnMap2D(
            OPoint3D worldPosition,
            AffineTransform transform,
            Graphics2D g,
            String text,
            Color textColor,
            Font textFont,
            float textAlpha,
            int verticalOffset) {

        Point2D.Double P = DrawUtil.transformPosition(worldPosition, transform);
        if (P == null) return;

        // The map position is rounded and drawn with the same centered, below-the-point alignment
        // as the viewer variant.
        drawAlignedText(g, (int) Math.round(P.x), (int) Math.round(P.y), text, textColor, textFont, textAlpha, 0, verticalOffset);
    }

    /**
     * Draws a small red square at a single world position if it lies within the viewport rectangle.
     */
    public static void drawRedRectangleWithWorldPosition(
            OPoint3D worldPosition,
            ViewProjection projection,
            Graphics2D g,
            Rectangle viewportRect,
            float alpha) {

        // The pixel is found first, and the viewport test is left to drawRedRectangle.
        OPoint3D P = DrawUtil.getPixel(projection, worldPosition);
        if (P == null) return;

        drawRedRectangle(g, viewportRect, P, alpha);
    }

    /**
     * Draws a small red square at a 2D world position using the 2D map transform.
     */
    public static void drawRedRectangleWithWorldPositionOnMap2D(
            OPoint3D worldPosition,
            AffineTransform transform,
            Graphics2D g,
            float alpha) {

        // The transformed map position is passed on as is; drawRedRectangleOnMap2D rounds it.
        Point2D.Double P = DrawUtil.transformPosition(worldPosition, transform);
        if (P == null) return;

        drawRedRectangleOnMap2D(g, P, alpha);
    }

    /**
     * Draws a small white cross at a single world position if it lies within the viewport rectangle.
     */
    public static void drawWhiteCrossWithWorldPosition(
            OPoint3D worldPosition,
            ViewProjection projection,
            Graphics2D g,
            Rectangle viewportRect,
            float alpha) {

        // Projection first, then the viewport test inside drawWhiteCross.
        OPoint3D P = DrawUtil.getPixel(projection, worldPosition);
        if (P == null) return;

        drawWhiteCross(g, viewportRect, P, alpha);
    }

    /**
     * Draws the line at the height of the last coordinate, from below the first coordinate
     * to the last coordinate, with an optional label.
     */
    public static void drawLowestSpatialLine(
            MeasureManager measureManager,
            SpatialObject spatialObject,
            ViewProjection projection,
            Graphics2D g,
            String labelText,
            Color lineColor,
            float lineAlpha,
            float lineWidth,
            boolean isVisibleLabel,
            Color labelTextColor,
            Font labelTextFont,
            Color labelLineColor,
            float labelLineAlpha,
            Color labelFillColor,
            float labelFillAlpha,
            float labelLineWidth) {

        // The DrawUtil.getCoordinate calls with true and false supply the two coordinates that
        // this method and the two below use as first and last.
        Coordinate first = DrawUtil.getCoordinate(spatialObject, true);
        Coordinate last = DrawUtil.getCoordinate(spatialObject, false);

        SPath path = new SPath(spatialObject.getCoordinateModel());

        // The first coordinate is copied and given the last one's Z, so the line lies at the last
        // point's height. First (0, 0, 10) with last (4, 3, 2) gives a line from (0, 0, 2) to (4,
        // 3, 2).
        Coordinate first2 = first.copy();
        first2.setZ(last.getZ());

        Coordinate last2 = last.copy();

        path.moveTo(first2);
        path.lineTo(last2);

        // draw line

        SpatialLine spatialLine1 = new SpatialLine(path);
        // The world line is projected as a whole. A null projection or a null path only skips the
        // line, and the label below is still tried.
        SpatialObject projectedSpatialObject = ObjectProjection.projectSpatialObject(spatialLine1, null, projection);
        SPath path2 = null;
        if (projectedSpatialObject != null) {
            path2 = projectedSpatialObject.getPath();
        }
        if (path2 != null) {
            drawPath(g, path2, lineColor, lineAlpha, lineWidth);
        }

        // label

        if (labelText != null && isVisibleLabel) {

            // The label receives the unprojected world line together with the projection, because
            // drawLineLabel projects its segments itself.
            drawLineLabel(
                    measureManager,
                    spatialLine1,
                    projection,
                    g,
                    labelText,
                    labelTextColor,
                    labelTextFont,
                    labelLineColor,
                    labelLineAlpha,
                    labelFillColor,
                    labelFillAlpha,
                    labelLineWidth);
        }
    }

    /**
     * Draws the vertical line from the first coordinate to the height of the last coordinate,
     * with an optional label.
     */
    public static void drawHighestSpatialLine(
            MeasureManager measureManager,
            SpatialObject spatialObject,
            ViewProjection projection,
            Graphics2D g,
            String labelText,
            Color lineColor,
            float lineAlpha,
            float lineWidth,
            boolean isVisibleLabel,
            Color labelTextColor,
            Font labelTextFont,
            Color labelLineColor,
            float labelLineAlpha,
            Color labelFillColor,
            float labelFillAlpha,
            float labelLineWidth) {

        Coordinate first = DrawUtil.getCoordinate(spatialObject, true);
        Coordinate last = DrawUtil.getCoordinate(spatialObject, false);

        SPath path = new SPath(spatialObject.getCoordinateModel());

        // first2 takes the first coordinate's X and Y with the last coordinate's Z. First (0, 0,
        // 10) with last (4, 3, 2) gives a vertical line from (0, 0, 10) down to (0, 0, 2).
        Coordinate first2 = last.copy();
        first2.setX(first.getX());
        first2.setY(first.getY());

        Coordinate last2 = first.copy();

        path.moveTo(last2);
        path.lineTo(first2.copy());

        // draw line

        SpatialLine spatialLine = new SpatialLine(path);
        // A null projection or a null path skips the line but not the label.
        SpatialObject spatialObject2 = ObjectProjection.projectSpatialObject(spatialLine, null, projection);
        SPath path2 = null;
        if (spatialObject2 != null) {
            path2 = spatialObject2.getPath();
        }
        if (path2 != null) {
            drawPath(g, path2, lineColor, lineAlpha, lineWidth);
        }

        // label

        if (labelText != null && isVisibleLabel) {

            drawLineLabel(
                    measureManager,
                    spatialLine,
                    projection,
                    g,
                    labelText,
                    labelTextColor,
                    labelTextFont,
                    labelLineColor,
                    labelLineAlpha,
                    labelFillColor,
                    labelFillAlpha,
                    labelLineWidth);
        }
    }

    /**
     * Draws the dashed vertical line from the first coordinate to the height of the last coordinate,
     * with an optional label.
     */
    public static void drawHighestSpatialLineDashed(MeasureManager measureManager,
                                                    SpatialObject spatialObject,
                                                    ViewProjection projection,
                                                    Graphics2D g,
                                                    String labelText,
                                                    Color lineColor,
                                                    float lineAlpha,
                                                    float lineWidth,
                                                    boolean isVisibleLabel,
                                                    Color labelTextColor,
                                                    Font labelTextFont,
                                                    Color labelLineColor,
                                                    float labelLineAlpha,
                                                    Color labelFillColor,
                                                    float labelFillAlpha,
                                                    float labelLineWidth) {

        Coordinate first = DrawUtil.getCoordinate(spatialObject, true);
        Coordinate last = DrawUtil.getCoordinate(spatialObject, false);

        SPath path = new SPath(spatialObject.getCoordinateModel());

        // The same vertical line as drawHighestSpatialLine, rendered below through drawDashedPath
        // with its 5/5 pattern.
        Coordinate first2 = last.copy();
        first2.setX(first.getX());
        first2.setY(first.getY());

        Coordinate last2 = first.copy();

        path.moveTo(last2);
        path.lineTo(first2.copy());

        // The world line is kept so that the label below can project its segments independently of
        // the dashed rendering.
        SpatialLine spatialLine = new SpatialLine(path);

        // draw line

        SpatialObject spatialObject2 = ObjectProjection.projectSpatialObject(spatialLine, null, projection);
        SPath path2 = null;
        if (spatialObject2 != null) {
            path2 = spatialObject2.getPath();
        }
        if (path2 != null) {
            drawDashedPath(g, path2, lineColor, lineAlpha, lineWidth);
        }

        // label

        if (labelText != null && isVisibleLabel) {

            drawLineLabel(
                    measureManager,
                    spatialLine,
                    projection,
                    g,
                    labelText,
                    labelTextColor,
                    labelTextFont,
                    labelLineColor,
                    labelLineAlpha,
                    labelFillColor,
                    labelFillAlpha,
                    labelLineWidth);
        }
    }

    /**
     * Draws a spatial line object projected onto the viewer.
     */
    public static void drawSpatialLine(
            SpatialObject spatialObject,
            ViewProjection projection,
            Graphics2D g,
            Color lineColor,
            float lineAlpha,
            float lineWidth) {

        // A null object draws nothing; otherwise the projection decides whether there is a path.
        if (spatialObject == null) return;

        SPath path2 = null;

        // draw line

        SpatialObject spatialObject2 = ObjectProjection.projectSpatialObject(spatialObject, null, projection);
        // The projection may return null, and so may its path; either case leaves the viewer
        // untouched.
        if (spatialObject2 != null) {
            path2 = spatialObject2.getPath();
        }
        if (path2 != null) {
            drawPath(g, path2, lineColor, lineAlpha, lineWidth);
        }
    }

    /**
     * Draws a dashed spatial line object projected onto the viewer.
     */
    public static void drawSpatialLineDashed(
            SpatialObject spatialObject,
            ViewProjection projection,
            Graphics2D g,
            Color lineColor,
            float lineAlpha,
            float lineWidth) {

        // draw line

        SPath path2 = null;
        // Unlike drawSpatialLine, there is no null check on spatialObject here; the object is
        // passed straight to the projection.
        SpatialObject spatialObject2 = ObjectProjection.projectSpatialObject(spatialObject, null, projection);
        if (spatialObject2 != null) {
            path2 = spatialObject2.getPath();
        }
        if (path2 != null) {
            drawDashedPath(g, path2, lineColor, lineAlpha, lineWidth);
        }
    }

    /**
     * Draws a filled spatial area object projected onto the viewer.
     */
    public static void drawSpatialArea(
            SpatialObject spatialObject,
            ViewProjection projection,
            Graphics2D g,
            Color fillColor,
            float fillAlpha,
            Color lineColor,
            float lineAlpha,
            float lineWidth) {

        // project

        SPath path2 = null;
        // The projected area is filled and outlined in one step, and only when a projected path
        // exists.
        SpatialObject spatialObject2 = ObjectProjection.projectSpatialObject(spatialObject, null, projection);
        if (spatialObject2 != null) {
            path2 = spatialObject2.getPath();
        }
        if (path2 != null) {
            fillAndDrawPath(g, path2, fillColor, fillAlpha, lineColor, lineAlpha, lineWidth);
        }
    }

    /**
     * Draws an upward arrow at the center of a spatial object.
     */
    public static void drawUpArrowInSpatialArea(
            SpatialObject spatialObject,
            ViewProjection projection,
            Graphics2D g,
            Color color,
            float alpha,
            float width) {

        OPoint3D start, stop;

        // arrow shape

        start = spatialObject.getBounds().getCenterPoint3D();
        // copy(true) gives stop its own point, so raising its Z does not move start. The arrow
        // points 0.5 world units up from the bounds center.
        stop = start.copy(true);
        stop.setZ(stop.getZ() + 0.5f);

        drawArrowLine(g, projection, start, stop, color, alpha, width);
    }

    /**
     * Draws a downward arrow at the center of a spatial object.
     */
    public static void drawDownArrowInSpatialArea(
            SpatialObject spatialObject,
            ViewProjection projection,
            Graphics2D g,
            Color color,
            float alpha,
            float width) {

        OPoint3D start, stop;

        // arrow shape

        start = spatialObject.getBounds().getCenterPoint3D();
        stop = start.copy(true);
        // The arrow points 0.5 world units down from the bounds center. drawArrowLine skips it
        // when both ends land on the same pixel.
        stop.setZ(stop.getZ() - 0.5f);

        drawArrowLine(g, projection, start, stop, color, alpha, width);
    }

    /**
     * Draws a line in a spatial object projected onto the 2D map.
     */
    public static void drawSpatialLineOnMap2D(
            SpatialObject spatialObject,
            AffineTransform transform,
            Graphics2D g,
            Color lineColor,
            float lineAlpha,
            float lineWidth) {

        if (spatialObject == null) return;

        // A null path means there is nothing to draw.
        SPath path = spatialObject.getPath();
        if (path == null) return;

        SPath path2 = path.copy(true);
        // The map transform is applied to the result of path.copy(true), not to the path returned
        // by the object.
        path2.transformAffine(transform);

        drawPath(g, path2, lineColor, lineAlpha, lineWidth);
    }

    /**
     * Draws a dashed line in a spatial object projected onto the 2D map.
     */
    public static void drawSpatialLineDashedOnMap2D(
            SpatialObject spatialObject,
            AffineTransform transform,
            Graphics2D g,
            Color lineColor,
            float lineAlpha,
            float lineWidth) {

        if (spatialObject == null) return;

        SPath path = spatialObject.getPath();
        if (path == null) return;

        SPath path2 = path.copy(true);
        // The transformed copy is stroked with the 5 px dash pattern.
        path2.transformAffine(transform);

        drawDashedPath(g, path2, lineColor, lineAlpha, lineWidth);
    }

    /**
     * Draws a filled area in a spatial object projected onto the 2D map.
     */
    public static void drawSpatialAreaOnMap2D(
            SpatialObject spatialObject,
            AffineTransform transform,
            Graphics2D g,
            Color fillColor,
            float fillAlpha,
            Color lineColor,
            float lineAlpha,
            float lineWidth) {

        if (spatialObject == null) return;

        SPath path = spatialObject.getPath();
        if (path == null) return;

        SPath path2 = path.copy(true);
        // The transformed copy is filled and then outlined by fillAndDrawPath.
        path2.transformAffine(transform);

        fillAndDrawPath(g, path2, fillColor, fillAlpha, lineColor, lineAlpha, lineWidth);
    }

    /**
     * Draws pin markers at a sequence of points projected onto the 2D map.
     */
    public static void drawSpatialPointsOnMap2D(
            ArrayList<OPoint3D> P3Ds2,
            AffineTransform transform,
            Graphics2D g,
            Image image,
            float imageAlpha) {

        // Each point is transformed on its own; points without a map position are skipped inside
        // drawImageOnMap2D.
        for (int i = 0; i < P3Ds2.size(); i++) {

            OPoint3D P3D = P3Ds2.get(i);

            DrawGraphicsUtil.drawImageOnMap2D(
                    g,
                    transform,
                    P3D,
                    image,
                    imageAlpha);
        }
    }

    /**
     * Draws object points on the 2D map with connecting lines and pin markers.
     */
    public static void drawSpatialObjectPointsOnMap2D(
            ArrayList<OPoint3D> P3Ds2,
            AffineTransform transform,
            Graphics2D g,
            Color lineColor,
            float lineAlpha,
            float lineWidth,
            Image image,
            float imageAlpha,
            OPoint3D endPoint3D,
            boolean isClosed) {

        // markers

        for (int i = 0; i < P3Ds2.size() - 1; i++) {

            // The loop bound size() − 1 pairs consecutive points and is −1 for an empty list, so
            // the loop body never runs then.
            OPoint3D P3D1 = P3Ds2.get(i);
            OPoint3D P3D2 = P3Ds2.get(i + 1);

            drawLineWithPoints3DOnMap2D(
                    g,
                    transform,
                    P3D1, P3D2,
                    lineColor,
                    lineAlpha,
                    lineWidth);
        }

        // line

        if (endPoint3D != null) {
            // The line to the live end position starts at the last stored point.
            if (P3Ds2.size() > 0) {
                OPoint3D P3D1 = P3Ds2.get(P3Ds2.size() - 1);
                OPoint3D P3D2 = endPoint3D;

                drawLineWithPoints3DOnMap2D(
                        g,
                        transform,
                        P3D1, P3D2,
                        lineColor,
                        lineAlpha,
                        lineWidth);
            }
        }

        // closing segment

        if (isClosed && endPoint3D != null && P3Ds2.size() >= 2) {
            // Closing with a live end joins the first stored point to it and needs at least two
            // stored points.
            OPoint3D P3D1 = P3Ds2.get(0);
            OPoint3D P3D2 = endPoint3D;

            drawLineWithPoints3DOnMap2D(
                    g,
                    transform,
                    P3D1, P3D2,
                    lineColor,
                    lineAlpha,
                    lineWidth);

        } else if (isClosed && endPoint3D == null && P3Ds2.size() >= 3) {
            // Closing without an end joins the first and last stored points and needs three of
            // them.
            OPoint3D P3D1 = P3Ds2.get(0);
            OPoint3D P3D2 = P3Ds2.get(P3Ds2.size() - 1);

            drawLineWithPoints3DOnMap2D(
                    g,
                    transform,
                    P3D1, P3D2,
                    lineColor,
                    lineAlpha,
                    lineWidth);
        }

        // image

        for (int i = 0; i < P3Ds2.size(); i++) {

            // The images are drawn after every line, so the markers lie on top.
            OPoint3D P3D = P3Ds2.get(i);

            drawImageOnMap2D(g, transform, P3D, image, imageAlpha);
        }
    }

    /**
     * Draws a pin image at a spatial coordinate projected into the viewer.
     */
    public static void drawSpatialCoordinate(Coordinate coordinate,
                                             ViewProjection projection,
                                             Graphics2D g,
                                             Image image,
                                             float imageAlpha) {
        // The coordinate is turned into an OPoint3D and drawn through the same projection path as
        // a plain point.
        OPoint3D P3D = OPoint3D.fromCoordinate(coordinate, true);
        drawSpatialPoint(P3D, projection, g, image, imageAlpha);
    }

    /**
     * Draws a scaled pin image at a spatial coordinate projected into the viewer.
     */
    public static void drawScaledSpatialCoordinate(Coordinate coordinate,
                                                   ViewProjection projection,
                                                   Graphics2D g,
                                                   Image image,
                                                   float imageAlpha,
                                                   double iconSizeAdjustmentScalingRatio) {
        // The ratio is passed through unchanged and applied to the image's own size in
        // drawScaledSpatialPoint.
        OPoint3D P3D = OPoint3D.fromCoordinate(coordinate, true);
        drawScaledSpatialPoint(P3D, projection, g, image, imageAlpha, iconSizeAdjustmentScalingRatio);
    }

    /**
     * Draws a pin image at a 3D spatial point projected into the viewer.
     */
    public static void drawSpatialPoint(OPoint3D P3D,
                                        ViewProjection projection,
                                        Graphics2D g,
                                        Image image,
                                        float imageAlpha) {
        int x, y;

        OPoint3D P = OPoint3D.create();

        // worldToPixel returns false when there is no pixel, and the image is skipped.
        if (!projection.worldToPixel(P3D, P)) return;

        x = (int) P.getX();
        y = (int) P.getY();

        drawImageCentered(g, x, y, image, imageAlpha);
    }

    /**
     * Draws a scaled pin image at a 3D spatial point projected into the viewer.
     */
    public static void drawScaledSpatialPoint(OPoint3D P3D,
                                        ViewProjection projection,
                                        Graphics2D g,
                                        Image image,
                                        float imageAlpha,
                                        double iconSizeAdjustmentScalingRatio) {
        int x, y;

        OPoint3D P = OPoint3D.create();

        // An unprojectable point is skipped before the image size is read.
        if (!projection.worldToPixel(P3D, P)) return;

        x = (int) P.getX();
        y = (int) P.getY();

        double scalingRatio = iconSizeAdjustmentScalingRatio;

        Composite composite = g.getComposite();

        // draw pin image at point position

        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, imageAlpha));

        int w0 = image.getWidth(null);
        int h0 = image.getHeight(null);

        // The image's own size is multiplied by the ratio and truncated. A 32×32 image with ratio
        // 0.75 is drawn as 24×24, centered on the pixel.
        int w = (int)(w0 * scalingRatio);
        int h = (int)(h0 * scalingRatio);

        g.drawImage(image, x + -w / 2, y + -h / 2, w, h, null);

        // Only the composite is restored, because the colour and stroke were never changed.
        g.setComposite(composite);
    }

    /**
     * Draws a pin image at a spatial coordinate projected onto the 2D map.
     */
    public static void drawSpatialCoordinateOnMap2D(Coordinate coordinate,
                                                    AffineTransform transform,
                                                    Graphics2D g,
                                                    Image image,
                                                    float imageAlpha) {
        OPoint3D P3D = OPoint3D.fromCoordinate(coordinate, true);
        drawImageOnMap2D(g, transform, P3D, image, imageAlpha);
    }

    /**
     * Draws a pin image at a 3D spatial point projected onto the 2D map.
     */
    public static void drawSpatialPointOnMap2D(OPoint3D P3D,
                                               AffineTransform transform,
                                               Graphics2D g,
                                               Image image,
                                               float imageAlpha) {

        drawImageOnMap2D(g, transform, P3D, image, imageAlpha);
    }

    /**
     * Draws pin images only at the nearest N points of a spatial object to the mouse position.
     */
    public static void drawLimitedSpatialPoints(ViewerComponent viewerComponent,
                                                SpatialObject spatialObject,
                                                ViewProjection projection,
                                                Point mousePosition,
                                                Graphics2D g,
                                                Image image,
                                                float imageAlpha,
                                                int pointCount) {
        // pointCount selects the mode. A negative value draws nothing, 0 draws every vertex, and a
        // positive value draws only that many vertices nearest the mouse.
        if (pointCount < 0) return;

        OPoint3D P3D, P3D2;

        SPath lowerPath = spatialObject.getPath();

        // coordinates

        if (lowerPath != null) {

            // In mode 0, every coordinate is drawn through drawSpatialCoordinate and the mouse is
            // not used.
            if (pointCount == 0) {

                // all coordinates

                CoordinateIterator it = lowerPath.getCoordinateIterator();
                while (it.hasNext()) {

                    Coordinate coordinate = it.next();

                    drawSpatialCoordinate(
                            coordinate,
                            projection,
                            g,
                            image,
                            imageAlpha);
                }
                return;
            }

            // The nearest-point mode needs the mouse position to rank vertices; without it,
            // nothing is drawn.
            if (mousePosition == null) return;

            ArrayList<PixelPoint> coordinates = new ArrayList<>();

            // P3D2 is a single output buffer reused for every vertex. Each PixelPoint receives its
            // getX and getY values as numbers, so later projections do not change points already
            // stored.
            P3D2 = OPoint3D.create();
            CoordinateIterator it = lowerPath.getCoordinateIterator();
            while (it.hasNext()) {

                Coordinate coordinate = it.next();
                P3D = OPoint3D.fromCoordinate(coordinate, true);

                // Vertices that do not project are left out of the candidate list and cannot be
                // chosen.
                if (projection.worldToPixel(P3D, P3D2)) {

                    coordinates.add(new PixelPoint(0, P3D2.getX(), P3D2.getY()));
                }
            }

            // The mouse becomes a PixelPoint so the comparator can order the candidates by their
            // distance to it.
            PixelPoint P = new PixelPoint(0, mousePosition.getX(), mousePosition.getY());
            DistanceComparatorPixelPoint comparator = new DistanceComparatorPixelPoint(P);
            Collections.sort(coordinates, comparator);

            for (int i = 0; i < coordinates.size(); i++) {

                // The loop stops after pointCount entries. With 5 projectable vertices and
                // pointCount 2, two images are drawn; if fewer vertices project, all of them are
                // drawn.
                if (i >= pointCount) break;

                PixelPoint pixelPoint = coordinates.get(i);

                // pin image at coordinate position

                Coordinate coordinate = pixelPoint.getCoordinate();
                // The stored coordinate already holds pixel values, so the image is centered on it
                // without projecting again.
                int x = (int) coordinate.getX();
                int y = (int) coordinate.getY();

                drawImageCentered(
                        g,
                        x, y,
                        image,
                        imageAlpha);
            }
        }
    }

    /**
     * Draws pin images at every vertex of a spatial object projected into the viewer.
     */
    public static void drawSpatialPoints(SpatialObject spatialObject,
                                         ViewProjection projection,
                                         Graphics2D g,
                                         Image image,
                                         float imageAlpha) {

        // coordinates

        SPath lowerPath = spatialObject.getPath();

        // A null path draws nothing; otherwise every coordinate from the iterator gets an image.
        if (lowerPath != null) {

            // all coordinates

            CoordinateIterator it = lowerPath.getCoordinateIterator();
            while (it.hasNext()) {

                Coordinate coordinate = it.next();

                drawSpatialCoordinate(
                        coordinate,
                        projection,
                        g,
                        image,
                        imageAlpha);
            }
        }
    }

    /**
     * Draws pin images at the first and last coordinates of a spatial object projected into the viewer.
     */
    public static void drawSpatialPointsFirstAndLast(SpatialObject spatialObject,
                                                     ViewProjection projection,
                                                     Graphics2D g,
                                                     Image image,
                                                     float imageAlpha) {

        // coordinates

        SPath lowerPath = spatialObject.getPath();

        // Only the first part of the path is used, so a path with several parts shows the ends of
        // its first part only.
        if (lowerPath != null) {

            // coordinates

            SPart part = lowerPath.getPart(0);

            Coordinate coordinate1 = part.getStartCoordinate();

            // The start and end coordinates are each projected separately, and one failing does
            // not stop the other.
            drawSpatialCoordinate(coordinate1, projection, g, image, imageAlpha);

            Coordinate coordinate2 = part.getEndCoordinate();

            drawSpatialCoordinate(coordinate2, projection, g, image, imageAlpha);
        }
    }

    /**
     * Draws pin images at every vertex of a spatial object projected onto the 2D map.
     */
    public static void drawSpatialObjectOnMap2D(SpatialObject spatialObject,
                                                AffineTransform transform,
                                                Graphics2D g,
                                                Image image,
                                                float imageAlpha) {

        // coordinates

        SPath lowerPath = spatialObject.getPath();

        // Each coordinate is transformed to the map and drawn; any it cannot place is skipped
        // inside drawImageOnMap2D.
        if (lowerPath != null) {

            // all coordinates

            CoordinateIterator it = lowerPath.getCoordinateIterator();
            while (it.hasNext()) {

                Coordinate coordinate = it.next();

                drawSpatialCoordinateOnMap2D(coordinate,
                        transform, g, image, imageAlpha);
            }
        }
    }

    /**
     * Draws pin images at the first and last coordinates of a spatial object projected onto the 2D map.
     */
    public static void drawSpatialPointsFirstAndLastOnMap2D(SpatialObject spatialObject,
                                                            AffineTransform transform,
                                                            Graphics2D g,
                                                            Image image,
                                                            float imageAlpha) {

        // coordinates

        SPath lowerPath = spatialObject.getPath();

        // As in the viewer variant, only part 0 supplies the start and end coordinates.
        if (lowerPath != null) {

            // coordinates

            SPart part = lowerPath.getPart(0);

            Coordinate coordinate1 = part.getStartCoordinate();

            drawSpatialCoordinateOnMap2D(coordinate1,
                    transform, g, image, imageAlpha);

            Coordinate coordinate2 = part.getEndCoordinate();

            drawSpatialCoordinateOnMap2D(coordinate2,
                    transform, g, image, imageAlpha);
        }
    }

    /**
     * Draws a filled circle from pre-computed 3D world points projected into the viewer.
     */
    public static void drawPreparedCircle(Graphics2D g,
                                          ViewProjection projection,
                                          OPoint3D[] v3Ds4,
                                          Color fillColor,
                                          float fillAlpha,
                                          Color lineColor,
                                          float lineAlpha,
                                          float lineWidth) {
        // A null array draws nothing. Otherwise the points are projected one by one into a closed
        // polygon.
        if (v3Ds4 != null) {
            SPart part = new SPart(CoordinateModel.CM_3D);

            OPoint3D P = OPoint3D.create();

            for (int i = 0; i < v3Ds4.length; i++) {

                // P is reused for each point, so a new Coord3dDouble is created every pass.
                // Storing P itself would leave every vertex sharing the last projected values.
                projection.worldToPixel(v3Ds4[i], P);

                Coord3dDouble C = new Coord3dDouble(P.getX(), P.getY(), P.getZ());
                if (i == 0) {
                    part.moveTo(C);

                } else {
                    part.lineTo(C);
                }
            }
            // close() joins the last vertex back to the first, so the fill covers a closed
            // polygon.
            part.close();

            fillAndDrawPath(g, SPath.fromPart(part), fillColor, fillAlpha, lineColor, lineAlpha, lineWidth);
        }
    }

    /**
     * Draws a filled circle defined by a radius around a center point projected onto the 2D map.
     */
    public static void drawCircleWithRadiusOnMap2D(Graphics2D g,
                                                   AffineTransform transform,
                                                   OPoint3D centerCoordinates,
                                                   double radius,
                                                   Color fillColor,
                                                   float fillAlpha,
                                                   Color lineColor,
                                                   float lineAlpha,
                                                   float lineWidth) {

        // A null area from DrawUtil.createCircleAreaHorizontal draws nothing.
        SpatialArea spatialArea = DrawUtil.createCircleAreaHorizontal(centerCoordinates, radius, 0.0f);
        if (spatialArea == null) return;

        // circle path

        SPath path = spatialArea.getPath().copy(true);
        // The transform is applied to the result of copy(true), not to the area's own path.
        path.transformAffine(transform);

        // draw circle

        Color colorSaved = g.getColor();
        // This repeats fillAndDrawPath inline, with the same save, fill, outline and restore
        // order.
        Composite compositeSaved = g.getComposite();
        Stroke strokeSaved = g.getStroke();

        // fill

        g.setColor(fillColor);
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, fillAlpha));
        g.fill(path);

        // draw

        g.setColor(lineColor);
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, lineAlpha));
        g.setStroke(new BasicStroke(lineWidth));
        g.draw(path);

        g.setColor(colorSaved);
        g.setComposite(compositeSaved);
        g.setStroke(strokeSaved);
    }

    /**
     * Draws a horizontal 3D circle around a center point projected into the viewer,
     * optionally with an image at the center.
     */
    public static void drawCircle3D(
            Graphics2D g,
            MeasureManager measureManager,
            ViewProjection projection,
            OPoint3D centerCoordinates,
            double radius,
            Color fillColor,
            float fillAlpha,
            Color lineColor,
            float lineAlpha,
            float lineWidth,
            boolean isClosed,
            Image image) {

        // A null center draws nothing.
        if (centerCoordinates == null) return;

        // prepare

        final int N = 32;

        // There are 32 vertices, created here because createCircleInternal fills the array it is
        // given, and its return value is not used.
        OPoint3D[] v3Ds4 = new OPoint3D[N];
        for (int i = 0; i < v3Ds4.length; i++) {
            v3Ds4[i] = OPoint3D.create();
        }

        // plane

        OPlane3D plane3D = OPlane3D.create(centerCoordinates, OPoint3D.UNIT_Z);

        // prepare 3D low-level

        DrawUtil.createCircleInternal(plane3D, centerCoordinates, radius, v3Ds4);

        // circle path

        SPart part = new SPart(CoordinateModel.CM_3D);

        // Each vertex is projected into the reused point P, and a new Coord3dDouble copies its
        // values before P is overwritten.
        OPoint3D P = OPoint3D.create();

        for (int i = 0; i < v3Ds4.length; i++) {

            projection.worldToPixel(v3Ds4[i], P);

            Coord3dDouble C1 = new Coord3dDouble(P.getX(), P.getY(), P.getZ());
            if (i == 0) {
                part.moveTo(C1);

            } else {
                part.lineTo(C1);
            }
        }
        part.close();

        // draw circle

        fillAndDrawPath(g, SPath.fromPart(part), fillColor, fillAlpha, lineColor, lineAlpha, lineWidth);

        // When isClosed is set, the image is centered on the projected center at a fixed alpha of
        // 0.5.
        if (isClosed) {

            // The center is copied before projection, and the copy is what worldToPixel receives.
            OPoint3D centerP3D = centerCoordinates.copy(true);

            OPoint3D P2 = OPoint3D.create();
            if (projection.worldToPixel(centerP3D, P2)) {

                drawImageCentered(
                        g,
                        (int) P2.getX(), (int) P2.getY(),
                        image,
                        0.5f);
            }
        }
    }

    /**
     * Draws a filled circle from pre-computed 3D world points projected onto the 2D map.
     */
    public static void drawPreparedCircleOnMap2D(
            Graphics2D g,
            AffineTransform transform,
            OPoint3D[] v3Ds4,
            Color fillColor,
            float fillAlpha,
            Color lineColor,
            float lineAlpha,
            float lineWidth) {

        // A null array draws nothing; otherwise the polygon is built directly in map coordinates.
        if (v3Ds4 != null) {

            // circle path

            SPart part = new SPart(CoordinateModel.CM_2D);

            for (int i = 0; i < v3Ds4.length; i++) {

                OPoint3D P3D = v3Ds4[i];

                Point2D.Double P2 = DrawUtil.transformPosition(P3D, transform);
                // Points without a map position are skipped with continue, and the rest of the
                // polygon is still built.
                if (P2 == null) continue;

                // A CM_2D part with Coord2dDouble is used because the transformed positions have
                // only x and y.
                Coord2dDouble C1 = new Coord2dDouble(P2.x, P2.y);
                if (i == 0) {
                    part.moveTo(C1);

                } else {
                    part.lineTo(C1);
                }
            }
            part.close();

            // draw circle

            fillAndDrawPath(g, SPath.fromPart(part), fillColor, fillAlpha, lineColor, lineAlpha, lineWidth);
        }
    }

    /**
     * Draws a triangulation line between 2 3D points with optional arrow head.
     */
    public static void drawTriangulationLine(OLine3D lineP3D,
                                             ViewProjection projection,
                                             Graphics2D g,
                                             Color lineColor,
                                             float lineAlpha,
                                             float lineWidth,
                                             boolean isFilled) {

        OPoint3D lowerP3D = lineP3D.getPoint0();
        OPoint3D upperP3D = lineP3D.getPoint1();

        // lineWorldToPixel fills these two points with the pixel endpoints when it returns true.
        OPoint3D startP2 = OPoint3D.create();
        OPoint3D endP2 = OPoint3D.create();

        // draw line

        if (projection.lineWorldToPixel(
                lowerP3D.copy(true), upperP3D.copy(true),
                startP2, endP2,
                true)) {

            // The pixel endpoints are truncated into java.awt.Point values before the line is
            // drawn.
            Point startPoint = new Point((int) startP2.getX(), (int) startP2.getY());
            Point endPoint = new Point((int) endP2.getX(), (int) endP2.getY());

            // line

            drawConnectionLineXY(g, startPoint.x, startPoint.y, endPoint.x, endPoint.y, lineColor, lineAlpha, lineWidth);

            // triangle

            if (isFilled) {

                // arrow head

                int L = 14;
                // The same L = 14 and D = 8 head sizes are used as in the other viewer arrows,
                // with the head placed at the end endP2.
                int D = 8;

                Shape triangle = DrawUtil.createTriangleOnEnd(startP2, endP2, L, D);
                fillShape(g, triangle, lineColor, lineAlpha);
            }
        }
    }

    /**
     * Draws a red snap circle around the given screen point.
     */
    public static void drawSnapCircle(Graphics2D g, OPoint3D P3D) {

        // save

        Color colorSaved = g.getColor();
        // Colour, composite and stroke are saved because all three change for the circle.
        Composite compositeSaved = g.getComposite();
        Stroke strokeSaved = g.getStroke();

        // draw circle

        g.setColor(Color.RED);
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));
        g.setStroke(new BasicStroke(1.0f));

        double x = P3D.getX();
        double y = P3D.getY();

        // The circle is 26 px across and centered on the point. At (50, 50), its bounding box
        // starts at (37, 37) with size 26×26.
        double size = 26.0;
        double halfSize = size / 2;
        Ellipse2D ellipse = new Ellipse2D.Double(x - halfSize, y - halfSize, size, size);
        g.draw(ellipse);

        // restore

        g.setColor(colorSaved);
        g.setComposite(compositeSaved);
        g.setStroke(strokeSaved);
    }

    /**
     * Draws a line length text label in a box on the 2D map at the midpoint of a spatial path.
     */
    public static void drawLineLabelOnMap2D(
            SpatialObject spatialObject,
            AffineTransform transform,
            Graphics2D g,
            String labelText,
            Color labelTextColor,
            Font labelTextFont,
            Color labelLineColor,
            float labelLineAlpha,
            Color labelFillColor,
            float labelFillAlpha,
            float labelLineWidth) {

        // A null object or a null path ends the call.
        SPath spatialPath = spatialObject != null ? spatialObject.getPath() : null;
        if (spatialPath == null) return;

        // length

        int L = spatialPath.getCoordinateCount();

        // location

        OPoint3D start2 = null;
        // These stay null until the middle segment is found; if it never is, no label is drawn.
        OPoint3D end2 = null;

        // The label goes on the middle segment, chosen from the coordinate count L. An even L uses
        // segment L/2 − 1 (L = 4 gives segment 1 of 0..2). An odd L uses segment L/2 (L = 3 gives
        // segment 1).
        LineSegment[] segments = LineSegmentIterator.getPathSegments(spatialPath);
        for (int i = 0; i < segments.length; i++) {

            LineSegment segment = segments[i];

            Point2D.Double S2 = DrawUtil.transformCoordinate(segment.getPoint0(), transform);
            // A segment with no map position is skipped, but i still counts it, so the middle
            // index keeps referring to its place in the path.
            if (S2 == null) continue;

            Point2D.Double E2 = DrawUtil.transformCoordinate(segment.getPoint1(), transform);
            if (E2 == null) continue;

            double x1 = S2.x;
            double y1 = S2.y;
            double z1 = 0.0f;

            double x2 = E2.x;
            double y2 = E2.y;
            double z2 = 0.0f;

            // Z is set to 0 because only screen x and y matter for the comparison and the
            // midpoint.
            OPoint3D startP3D2 = new OPoint3D(x1, y1, z1, true);
            OPoint3D endP3D2 = new OPoint3D(x2, y2, z2, true);

            // no measure

            if (startP3D2.isEqual(endP3D2)) continue;

            // A segment whose two ends land on the same point was skipped above, so a middle
            // segment of zero length produces no label.
            if (L % 2 == 0) {
                if (i == L / 2 - 1) {
                    start2 = startP3D2.copy(false);
                    end2 = endP3D2.copy(false);
                }
            } else {
                if (i == L / 2) {
                    start2 = startP3D2.copy(false);
                    end2 = endP3D2.copy(false);
                }
            }
        }

        // draw text

        if (start2 != null) {
            // The label sits at the average of the segment's two screen ends. Ends (100, 40) and
            // (160, 80) give (130, 60).
            int x = (int) ((start2.getX() + end2.getX()) / 2.0f);
            int y = (int) ((start2.getY() + end2.getY()) / 2.0f);

            // For an odd coordinate count, the label drops 15 px. In the example, that moves it
            // from (130, 60) to (130, 75).
            if (L % 2 != 0) {
                y += 15;
            }

            // The text alpha is fixed at 1, so only the box uses the label alphas.
            drawTextInBox(g, x, y, labelText, labelTextColor, labelTextFont, labelLineColor, labelLineAlpha, labelFillColor, labelFillAlpha, labelLineWidth, 1.0f);
        }
    }

    /**
     * Draws an area name text label in a box on the 2D map at the centroid of a spatial path,
     * offset vertically by offsetY pixels.
     *
     * @param offsetY vertical pixel offset below (positive) or above (negative) the centroid
     */
    public static void drawAreaLabelOnMap2D(
            SpatialObject spatialObject,
            AffineTransform transform,
            Graphics2D g,
            double offsetY,
            String labelText,
            Color labelTextColor,
            Font labelTextFont,
            Color labelLineColor,
            float labelLineAlpha,
            Color labelFillColor,
            float labelFillAlpha,
            float labelLineWidth) {

        if (spatialObject == null) return;

        // location

        Coord2dDouble center = spatialObject.getCentroid();

        // The centroid from getCentroid is mapped through the transform, and the result is used
        // directly below.
        Point2D.Double P = DrawUtil.transformCoordinate(center, transform);

        // draw text

        int x = (int) P.getX();
        // offsetY is added after the transform, so it is in pixels. Positive values move the box
        // down.
        int y = (int) (P.getY() + offsetY);

        drawTextInBox(g, x, y, labelText, labelTextColor, labelTextFont, labelLineColor, labelLineAlpha, labelFillColor, labelFillAlpha, labelLineWidth, 1.0f);
    }

    /**
     * Draws a volume measurement text label at the midpoint between the centroids of two parts,
     * if a label text is given.
     */
    public static void drawVolumeLabel(
            SpatialObject spatialObject,
            SpatialObject spatialObject2,
            ViewProjection projection,
            Graphics2D g,
            String volumeLabelText,
            Color labelTextColor,
            Font labelTextFont,
            Color labelLineColor,
            float labelLineAlpha,
            Color labelFillColor,
            float labelFillAlpha,
            float labelLineWidth) {

        // label

        if (volumeLabelText == null) return;

        // text only

        drawVolumeLabelWithText(
                spatialObject,
                spatialObject2,
                projection,
                g,
                volumeLabelText,
                labelTextColor,
                labelTextFont,
                labelLineColor,
                labelLineAlpha,
                labelFillColor,
                labelFillAlpha,
                labelLineWidth);
    }

    /**
     * Draws a volume measurement text label in a box at the midpoint between the centroids of two parts.
     */
    public static void drawVolumeLabelWithText(
            SpatialObject spatialObject,
            SpatialObject spatialObject2,
            ViewProjection projection,
            Graphics2D g,
            String volumeLabelText,
            Color labelTextColor,
            Font labelTextFont,
            Color labelLineColor,
            float labelLineAlpha,
            Color labelFillColor,
            float labelFillAlpha,
            float labelLineWidth) {

        // Both objects must have paths; a missing one ends the call before any projection.
        SPath spatialPath = spatialObject != null ? spatialObject.getPath() : null;
        if (spatialPath == null) return;

        SPath spatialPath2 = spatialObject2 != null ? spatialObject2.getPath() : null;
        if (spatialPath2 == null) return;

        // location

        SpatialArea spatialArea = new SpatialArea(spatialPath.copy(true));
        // Each path is projected as an area built from copy(true), so its centroid can be taken in
        // screen space.
        SpatialObject spatialObjectProjected = ObjectProjection.projectSpatialObject(spatialArea, null, projection);

        SpatialArea spatialArea2 = new SpatialArea(spatialPath2.copy(true));
        SpatialObject spatialObjectProjected2 = ObjectProjection.projectSpatialObject(spatialArea2, null, projection);

        if (spatialObjectProjected == null || spatialObjectProjected2 == null) return;

        // The label sits midway between the two projected centroids. Centroids (100, 200) and
        // (100, 120) give (100, 160).
        OLine2D line = OLine2D.fromCoordinates(
                spatialObjectProjected.getCentroid(),
                spatialObjectProjected2.getCentroid());

        double T = 0.5f;
        OPoint2D point2D = line.getPoint(T);

        int x = (int) point2D.getX();
        int y = (int) point2D.getY();

        // draw text

        drawTextInBox(g, x, y, volumeLabelText, labelTextColor, labelTextFont, labelLineColor, labelLineAlpha, labelFillColor, labelFillAlpha, labelLineWidth, 1.0f);
    }

    /**
     * Draws a volume measurement text label in a box at the screen position of a 3D world point.
     */
    public static void drawVolumeLabelInBox(
            OPoint3D positionP3D,
            ViewProjection projection,
            Graphics2D g,
            String volumeLabelText,
            Color labelTextColor,
            Font labelTextFont,
            Color labelLineColor,
            float labelLineAlpha,
            Color labelFillColor,
            float labelFillAlpha,
            float labelLineWidth) {

        OPoint3D P2 = OPoint3D.create();
        if (projection.worldToPixel(positionP3D, P2)) {

            int x = (int) P2.getX();
            // The box is centered 15 px above the projected point.
            int y = (int) P2.getY() - 15;

            drawTextInBox(g, x, y, volumeLabelText, labelTextColor, labelTextFont, labelLineColor, labelLineAlpha, labelFillColor, labelFillAlpha, labelLineWidth, 1.0f);
        }
    }

    /**
     * Draws a line measurement label in a box at the midpoint of a spatial object.
     * If labelText is null, draws the computed length instead.
     */
    public static void drawLineLabel(
            MeasureManager measureManager,
            SpatialObject spatialObject,
            ViewProjection projection,
            Graphics2D g,
            String lineLabelText,
            Color labelTextColor,
            Font labelTextFont,
            Color labelLineColor,
            float labelLineAlpha,
            Color labelFillColor,
            float labelFillAlpha,
            float labelLineWidth) {

        // label

        if (lineLabelText == null) {

            // compute only

            drawLineLabelWithoutText(
                    measureManager,
                    spatialObject,
                    projection,
                    g,
                    labelTextColor,
                    labelTextFont,
                    labelLineColor,
                    labelLineAlpha,
                    labelFillColor,
                    labelFillAlpha,
                    labelLineWidth);

        } else {

            // text only

            drawLineLabelWithText(
                    spatialObject,
                    projection,
                    g,
                    lineLabelText,
                    labelTextColor,
                    labelTextFont,
                    labelLineColor,
                    labelLineAlpha,
                    labelFillColor,
                    labelFillAlpha,
                    labelLineWidth);
        }
    }

    /**
     * Draws a line measurement label showing the computed length in a box at the path midpoint.
     */
    public static void drawLineLabelWithoutText(
            MeasureManager measureManager,
            SpatialObject spatialObject,
            ViewProjection projection,
            Graphics2D g,
            Color labelTextColor,
            Font labelTextFont,
            Color labelLineColor,
            float labelLineAlpha,
            Color labelFillColor,
            float labelFillAlpha,
            float labelLineWidth) {

        // A null object or a null path ends the call.
        SPath spatialPath = spatialObject != null ? spatialObject.getPath() : null;
        if (spatialPath == null) return;

        // length

        double value = 0.0f;

        // L is the coordinate count, used only to pick the middle segment and decide the 15 px
        // drop.
        int L = spatialPath.getCoordinateCount();

        // location

        OPoint3D start2 = OPoint3D.create();
        // start2 and end2 are output buffers reused for every segment. That is why the middle
        // segment's pixels are kept through copy(false) below.
        OPoint3D end2 = OPoint3D.create();

        OPoint3D start2B = null;
        OPoint3D end2B = null;

        LineSegment[] segments = LineSegmentIterator.getPathSegments(spatialPath);
        for (int i = 0; i < segments.length; i++) {

            LineSegment segment = segments[i];

            OPoint3D startP3D = OPoint3D.fromCoordinate(segment.getPoint0(), true);
            OPoint3D endP3D = OPoint3D.fromCoordinate(segment.getPoint1(), true);

            // The length adds the 3D distance of every segment, including segments whose
            // projection fails. The label therefore shows the full path length even when part of
            // it is off screen.
            value += startP3D.getDistance(endP3D);

            if (projection.lineWorldToPixel(
                    startP3D, endP3D,
                    start2, end2,
                    true)) {

                // The middle segment is chosen as in drawLineLabelOnMap2D: index L/2 − 1 for an
                // even L and L/2 for an odd L. It is taken only when that segment projects.
                if (L % 2 == 0) {
                    if (i == L / 2 - 1) {
                        start2B = start2.copy(false);
                        end2B = end2.copy(false);
                    }
                } else {
                    if (i == L / 2) {
                        start2B = start2.copy(false);
                        end2B = end2.copy(false);
                    }
                }
            }
        }

        // draw text

        if (start2B != null) {
            // The summed length is formatted by measureManager.getUnitValue1 with the arguments 3
            // and true, and only when a middle segment was found.
            String labelText = measureManager.getUnitValue1(value, 3, true);

            int x = (int) ((start2B.getX() + end2B.getX()) / 2.0f);
            int y = (int) ((start2B.getY() + end2B.getY()) / 2.0f);

            // An odd coordinate count moves the box 15 px down from the segment's screen midpoint.
            if (L % 2 != 0) {
                y += 15;
            }

            drawTextInBox(g, x, y, labelText, labelTextColor, labelTextFont, labelLineColor, labelLineAlpha, labelFillColor, labelFillAlpha, labelLineWidth, 1.0f);
        }
    }

    /**
     * Draws a line measurement label showing a custom text string in a box at the path midpoint.
     */
    public static void drawLineLabelWithText(
            SpatialObject spatialObject,
            ViewProjection projection,
            Graphics2D g,
            String lineLabelText,
            Color labelTextColor,
            Font labelTextFont,
            Color labelLineColor,
            float labelLineAlpha,
            Color labelFillColor,
            float labelFillAlpha,
            float labelLineWidth) {

        // Same placement as drawLineLabelWithoutText, with the caller's text instead of a computed
        // length.
        SPath spatialPath = spatialObject != null ? spatialObject.getPath() : null;
        if (spatialPath == null) return;

        // length

        int L = spatialPath.getCoordinateCount();

        // location

        OPoint3D start2 = OPoint3D.create();
        OPoint3D end2 = OPoint3D.create();

        OPoint3D start2B = null;
        OPoint3D end2B = null;

        LineSegment[] segments = LineSegmentIterator.getPathSegments(spatialPath);
        for (int i = 0; i < segments.length; i++) {

            LineSegment segment = segments[i];

            OPoint3D startP3D = OPoint3D.fromCoordinate(segment.getPoint0(), true);
            OPoint3D endP3D = OPoint3D.fromCoordinate(segment.getPoint1(), true);

            if (projection.lineWorldToPixel(
                    startP3D, endP3D,
                    start2, end2,
                    true)) {

                // The middle-segment rule is the same; a segment that does not project cannot
                // become the label position.
                if (L % 2 == 0) {
                    if (i == L / 2 - 1) {
                        start2B = start2.copy(false);
                        end2B = end2.copy(false);
                    }
                } else {
                    if (i == L / 2) {
                        start2B = start2.copy(false);
                        end2B = end2.copy(false);
                    }
                }
            }
        }

        // draw text

        if (start2B != null) {
            int x = (int) ((start2B.getX() + end2B.getX()) / 2.0f);
            int y = (int) ((start2B.getY() + end2B.getY()) / 2.0f);

            if (L % 2 != 0) {
                y += 15;
            }

            drawTextInBox(g, x, y, lineLabelText, labelTextColor, labelTextFont, labelLineColor, labelLineAlpha, labelFillColor, labelFillAlpha, labelLineWidth, 1.0f);
        }
    }

    /**
     * Draws a line measurement value text at the midpoint of a spatial object.
     */
    public static void drawLineValue(
            SpatialObject spatialObject,
            ViewProjection projection,
            Graphics2D g,
            String valueText,
            Color valueTextColor,
            Font valueTextFont,
            float valueTextAlpha) {

        // A null object or a null path ends the call.
        SPath spatialPath = spatialObject != null ? spatialObject.getPath() : null;
        if (spatialPath == null) return;

        // length

        int L = spatialPath.getCoordinateCount();

        // location

        OPoint3D start2 = OPoint3D.create();
        OPoint3D end2 = OPoint3D.create();

        // This variant keeps the middle segment's world ends rather than its pixels, so the
        // midpoint is taken in world space and then projected.
        OPoint3D start3D = null;
        OPoint3D end3D = null;

        LineSegment[] segments = LineSegmentIterator.getPathSegments(spatialPath);
        for (int i = 0; i < segments.length; i++) {

            LineSegment segment = segments[i];

            OPoint3D startP3D = OPoint3D.fromCoordinate(segment.getPoint0(), true);
            OPoint3D endP3D = OPoint3D.fromCoordinate(segment.getPoint1(), true);

            if (projection.lineWorldToPixel(
                    startP3D, endP3D,
                    start2, end2,
                    true)) {

                // Only a segment that projects can become the middle segment, but its unprojected
                // endpoints are what gets stored.
                if (L % 2 == 0) {
                    if (i == L / 2 - 1) {
                        start3D = startP3D.copy(false);
                        end3D = endP3D.copy(false);
                    }
                } else {
                    if (i == L / 2) {
                        start3D = startP3D.copy(false);
                        end3D = endP3D.copy(false);
                    }
                }
            }
        }

        // draw text

        if (start3D == null) return;

        // A middle segment of zero length gets its text at that single point instead of at a
        // midpoint.
        if (start3D.isEqual(end3D)) {
            // degeneration

            OPoint3D point3D = start3D;
            OPoint3D point2 = OPoint3D.create();
            if (projection.worldToPixel(point3D, point2)) {

                // Alignment 2 falls through drawAlignedText's default, so the text starts at x
                // with its baseline on y.
                drawAlignedText(g, (int) point2.getX(), (int) point2.getY(), valueText, valueTextColor, valueTextFont, valueTextAlpha, 2, 0);
            }
            return;
        }

        // T = 0.5 takes the world midpoint of the middle segment, which is then projected for the
        // text position.
        OLine3D segment = OLine3D.fromPoints(start3D, end3D);

        double T = 0.5f;
        OPoint3D point3D = segment.getPoint(T);

        OPoint3D point2 = OPoint3D.create();
        if (projection.worldToPixel(point3D, point2)) {

            drawAlignedText(g, (int) point2.getX(), (int) point2.getY(), valueText, valueTextColor, valueTextFont, valueTextAlpha, 2, 0);
        }
    }

    /**
     * Draws a line measurement value text at the midpoint of a spatial object projected onto the 2D map.
     */
    public static void drawLineValueOnMap2D(
            SpatialObject spatialObject,
            AffineTransform transform,
            Graphics2D g,
            String valueText,
            Color valueTextColor,
            Font valueTextFont,
            float valueTextAlpha) {

        // A null object or a null path ends the call.
        SPath spatialPath = spatialObject != null ? spatialObject.getPath() : null;
        if (spatialPath == null) return;

        // length

        int L = spatialPath.getCoordinateCount();

        // location

        OPoint3D start2 = null;
        OPoint3D end2 = null;

        LineSegment[] segments = LineSegmentIterator.getPathSegments(spatialPath);
        for (int i = 0; i < segments.length; i++) {

            LineSegment segment = segments[i];

            // A segment is skipped when either end has no map position; i still advances, so the
            // middle index stays positional.
            Point2D.Double S2 = DrawUtil.transformCoordinate(segment.getPoint0(), transform);
            if (S2 == null) continue;

            Point2D.Double E2 = DrawUtil.transformCoordinate(segment.getPoint1(), transform);
            if (E2 == null) continue;

            double x1 = S2.x;
            double y1 = S2.y;
            double z1 = 0.0f;

            double x2 = E2.x;
            double y2 = E2.y;
            double z2 = 0.0f;

            OPoint3D startP3D2 = new OPoint3D(x1, y1, z1, true);
            OPoint3D endP3D2 = new OPoint3D(x2, y2, z2, true);

            // no measure

            if (startP3D2.isEqual(endP3D2)) continue;

            // The middle-segment rule is the same as in the labels, but there is no 15 px drop for
            // odd counts here.
            if (L % 2 == 0) {
                if (i == L / 2 - 1) {
                    start2 = startP3D2.copy(false);
                    end2 = endP3D2.copy(false);
                }
            } else {
                if (i == L / 2) {
                    start2 = startP3D2.copy(false);
                    end2 = endP3D2.copy(false);
                }
            }
        }

        // draw text

        if (start2 != null) {
            int x = (int) ((start2.getX() + end2.getX()) / 2.0f);
            int y = (int) ((start2.getY() + end2.getY()) / 2.0f);

            // The text starts at the screen midpoint with its baseline on it, using the
            // left-aligned default of drawAlignedText.
            drawAlignedText(g, x, y, valueText, valueTextColor, valueTextFont, valueTextAlpha, 2, 0);
        }
    }

    /**
     * Draws an area measurement label in a box at the centroid of a spatial object.
     * If labelText is null, draws the computed area instead.
     */
    public static void drawAreaLabel(
            MeasureManager measureManager,
            SpatialObject spatialObject,
            ViewProjection projection,
            Graphics2D g,
            double offsetY,
            String labelText,
            Color labelTextColor,
            Font labelTextFont,
            Color labelLineColor,
            float labelLineAlpha,
            Color labelFillColor,
            float labelFillAlpha,
            float labelLineWidth) {

        // label

        if (labelText == null) {

            // compute only

            drawAreaLabelWithoutText(
                    measureManager,
                    spatialObject,
                    projection,
                    g,
                    offsetY,
                    labelTextColor,
                    labelTextFont,
                    labelLineColor,
                    labelLineAlpha,
                    labelFillColor,
                    labelFillAlpha,
                    labelLineWidth);
        } else {

            // text only

            drawAreaLabelWithText(
                    spatialObject,
                    projection,
                    g,
                    offsetY,
                    labelText,
                    labelTextColor,
                    labelTextFont,
                    labelLineColor,
                    labelLineAlpha,
                    labelFillColor,
                    labelFillAlpha,
                    labelLineWidth);
        }
    }

    /**
     * Draws an area measurement label showing the computed area in a box at the centroid,
     * offset by offsetY pixels.
     */
    public static void drawAreaLabelWithoutText(
            MeasureManager measureManager,
            SpatialObject spatialObject,
            ViewProjection projection,
            Graphics2D g,
            double offsetY,
            Color labelTextColor,
            Font labelTextFont,
            Color labelLineColor,
            float labelLineAlpha,
            Color labelFillColor,
            float labelFillAlpha,
            float labelLineWidth) {

        // A null object or a null path ends the call.
        SPath spatialPath = spatialObject != null ? spatialObject.getPath() : null;
        if (spatialPath == null) return;

        // labels

        SpatialArea spatialArea = new SpatialArea(spatialPath.copy(true));
        // A copy of the path is projected as an area. A null result ends the call before any value
        // is computed.
        SpatialObject spatialObjectProjected =
                ObjectProjection.projectSpatialObject(spatialArea, null, projection);

        if (spatialObjectProjected == null) return;

        // The world positions are taken from the unprojected area, so the value is computed from
        // world coordinates, not screen pixels.
        ArrayList<OPoint3D> worldPositions = DrawUtil.getWorldPositionsFromSpatialObject(spatialArea);
        if (worldPositions == null) return;

        // measureManager computes the value from the world positions via getUnitValue_2 and then
        // formats it with formatUnitValue2(value, 5, true).
        double value = measureManager.getUnitValue_2(null, worldPositions, 0.0f);
        String labelText = measureManager.formatUnitValue2(value, 5, true);

        // The box is placed on the centroid of the projected shape, which is already in pixels.
        Coord2dDouble center = spatialObjectProjected.getCentroid();

        // draw text

        int x = (int) center.getX();
        // offsetY is added in pixels. Positive values move the label down from the centroid.
        int y = (int) (center.getY() + offsetY);

        drawTextInBox(g, x, y, labelText, labelTextColor, labelTextFont, labelLineColor, labelLineAlpha, labelFillColor, labelFillAlpha, labelLineWidth, 1.0f);
    }

    /**
     * Draws an area measurement label showing a custom text string in a box at the centroid,
     * offset by offsetY pixels.
     */
    public static void drawAreaLabelWithText(
            SpatialObject spatialObject,
            ViewProjection projection,
            Graphics2D g,
            double offsetY,
            String labelText,
            Color labelTextColor,
            Font labelTextFont,
            Color labelLineColor,
            float labelLineAlpha,
            Color labelFillColor,
            float labelFillAlpha,
            float labelLineWidth) {

        // Same placement as drawAreaLabelWithoutText, but the caller's text is used and no value
        // is computed.
        SPath spatialPath = spatialObject != null ? spatialObject.getPath() : null;
        if (spatialPath == null) return;

        // labels

        SpatialArea spatialArea = new SpatialArea(spatialPath.copy(true));
        SpatialObject spatialObjectProjected =
                ObjectProjection.projectSpatialObject(spatialArea, null, projection);

        if (spatialObjectProjected == null) return;

        // The centroid of the projected area gives the box center before offsetY is added.
        Coord2dDouble center = spatialObjectProjected.getCentroid();

        // draw text

        int x = (int) center.getX();
        int y = (int) (center.getY() + offsetY);

        drawTextInBox(g, x, y, labelText, labelTextColor, labelTextFont, labelLineColor, labelLineAlpha, labelFillColor, labelFillAlpha, labelLineWidth, 1.0f);
    }

    /**
     * Draws a point value text at the screen position of a 3D world point.
     */
    public static void drawPointValue(OPoint3D P3D,
                                      ViewProjection projection,
                                      Graphics2D g,
                                      String valueText,
                                      Color valueTextColor,
                                      Font valueTextFont,
                                      float valueTextAlpha,
                                      int halign,
                                      int upwardPixels) {

        // A null point or a missing pixel ends the call.
        if (P3D == null) return;

        OPoint3D P = DrawUtil.getPixel(projection, P3D);
        if (P == null) return;

        // halign goes straight to drawAlignedText: 0 centers below the point, 1 centers on the
        // baseline, and other values start at the point. upwardPixels becomes the vertical offset,
        // which only affects alignment 0.
        drawAlignedText(g, (int) P.getX(), (int) P.getY(),
                valueText, valueTextColor, valueTextFont, valueTextAlpha, halign, upwardPixels);
    }

    /**
     * Draws a point value text at the screen position of a 2D world point projected onto the 2D map.
     */
    public static void drawPointValueOnMap2D(OPoint3D P3D,
                                             AffineTransform transform,
                                             Graphics2D g,
                                             String valueText,
                                             Color valueTextColor,
                                             Font valueTextFont,
                                             float valueTextAlpha,
                                             int halign,
                                             int upwardPixels) {

        if (P3D == null) return;

        // The map position is rounded before the same alignment rules apply.
        Point2D.Double P2 = DrawUtil.transformPosition(P3D, transform);
        if (P2 == null) return;

        drawAlignedText(g, (int) Math.round(P2.x), (int) Math.round(P2.y),
                valueText, valueTextColor, valueTextFont, valueTextAlpha, halign, upwardPixels);
    }

    /**
     * Draws an area measurement value text at the bounds center of a spatial object.
     */
    public static void drawAreaValue(SpatialObject spatialObject,
                                     ViewProjection projection,
                                     Graphics2D g,
                                     String valueText,
                                     Color valueTextColor,
                                     Font valueTextFont,
                                     float valueTextAlpha,
                                     int halign) {

        // The path is checked, but the position comes from the center of the object's bounds, not
        // from a centroid.
        SPath spatialPath = spatialObject != null ? spatialObject.getPath() : null;
        if (spatialPath == null) return;

        // location

        Coord3dDouble center = spatialObject.getBounds().getCenter3D();

        // The bounds center is projected. With no pixel, no text is drawn.
        OPoint3D point3D = OPoint3D.fromCoordinate(center, true);
        OPoint3D point2 = DrawUtil.getPixel(projection, point3D);
        if (point2 == null) return;

        // draw text

        int x = (int) point2.getX();
        int y = (int) point2.getY();

        // The vertical offset is 0 here, so alignment 0 places the baseline exactly one text
        // height below the center.
        drawAlignedText(g, x, y, valueText, valueTextColor, valueTextFont, valueTextAlpha, halign, 0);
    }

    /**
     * Draws an area measurement value text at the bounds center of a spatial object projected onto the 2D map.
     */
    public static void drawAreaValueOnMap2D(SpatialObject spatialObject,
                                            AffineTransform transform,
                                            Graphics2D g,
                                            String valueText,
                                            Color valueTextColor,
                                            Font valueTextFont,
                                            float valueTextAlpha,
                                            int halign) {

        SPath spatialPath = spatialObject != null ? spatialObject.getPath() : null;
        if (spatialPath == null) return;

        // location

        Coord3dDouble center = spatialObject.getBounds().getCenter3D();

        // The bounds center is transformed to the map and rounded.
        OPoint3D point3D = OPoint3D.fromCoordinate(center, true);
        Point2D.Double point2 = DrawUtil.transformPosition(point3D, transform);
        if (point2 == null) return;

        // draw text

        int x = (int) Math.round(point2.x);
        int y = (int) Math.round(point2.y);

        drawAlignedText(g, x, y, valueText, valueTextColor, valueTextFont, valueTextAlpha, halign, 0);
    }

    // --- Arrow and pipeline drawing ---

    /**
     * Draws an arrow line on the 2D map from start to end with an arrowhead at the end.
     */
    public static void drawArrowLineOnMap2D(
            Graphics2D g,
            AffineTransform transform,
            OPoint3D lowerP3D,
            OPoint3D upperP3D,
            Color color,
            float alpha,
            float width) {

        // Both ends must have map positions, or no part of the arrow is drawn.
        Point2D.Double P2 = DrawUtil.transformPosition(lowerP3D, transform);
        if (P2 == null) return;

        Point2D.Double P3 = DrawUtil.transformPosition(upperP3D, transform);
        if (P3 == null) return;

        int x1 = (int) Math.round(P2.x);
        int y1 = (int) Math.round(P2.y);
        int x2 = (int) Math.round(P3.x);
        int y2 = (int) Math.round(P3.y);

        // The rounded pixels are wrapped as OPoint3D at z = 0, so the equality test and
        // createTriangleOnEnd can use them.
        OPoint3D start = new OPoint3D(x1, y1, 0.0f, true);
        OPoint3D end = new OPoint3D(x2, y2, 0.0f, true);

        // no measure

        if (start.isEqual(end)) return;

        // draw line

        drawLine(g, x1, y1, x2, y2, color, alpha, width);

        // draw arrow head

        int L = 14;
        // The map arrow uses a head length of 12, two pixels shorter than the 14 used by the
        // viewer arrows.
        L -= 2;

        int D = 8;

        // The head is built at the end point with L = 12 and D = 8, then filled in the line colour
        // and alpha.
        Shape triangle = DrawUtil.createTriangleOnEnd(start, end, L, D);
        fillShape(g, triangle, color, alpha);
    }

    /**
     * Draws a dashed arrow line on the 2D map from start to end with an arrowhead at the end.
     */
    public static void drawDashedArrowLineOnMap2D(
            Graphics2D g,
            AffineTransform transform,
            OPoint3D lowerP3D,
            OPoint3D upperP3D,
            Color color,
            float alpha,
            float width) {

        Point2D.Double P2 = DrawUtil.transformPosition(lowerP3D, transform);
        if (P2 == null) return;

        Point2D.Double P3 = DrawUtil.transformPosition(upperP3D, transform);
        if (P3 == null) return;

        int x1 = (int) Math.round(P2.x);
        int y1 = (int) Math.round(P2.y);
        int x2 = (int) Math.round(P3.x);
        int y2 = (int) Math.round(P3.y);

        // The ends are compared after rounding, so ends within the same rounded pixel draw
        // nothing.
        OPoint3D start = new OPoint3D(x1, y1, 0.0f, true);
        OPoint3D end = new OPoint3D(x2, y2, 0.0f, true);

        // no measure

        if (start.isEqual(end)) return;

        // draw dashed line

        drawDashedLine(g, x1, y1, x2, y2, color, alpha, width);

        // draw arrow head

        int L = 14 - 2;
        // The head keeps the solid fill of drawArrowLineOnMap2D; only the shaft is dashed.
        int D = 8;

        Shape triangle = DrawUtil.createTriangleOnEnd(start, end, L, D);
        fillShape(g, triangle, color, alpha);
    }

    /**
     * Draws filled arrow heads on the 2D map at the start or end of a line based on the given flags.
     */
    public static void drawArrowheadsOnMap2D(
            Graphics2D g,
            AffineTransform transform,
            OPoint3D lowerP3D,
            OPoint3D upperP3D,
            boolean beginArrow,
            boolean endArrow,
            Color color,
            float alpha) {

        // Both ends must have map positions before either head is drawn.
        Point2D.Double P2 = DrawUtil.transformPosition(lowerP3D, transform);
        if (P2 == null) return;

        Point2D.Double P3 = DrawUtil.transformPosition(upperP3D, transform);
        if (P3 == null) return;

        int x1 = (int) Math.round(P2.x);
        int y1 = (int) Math.round(P2.y);
        int x2 = (int) Math.round(P3.x);
        int y2 = (int) Math.round(P3.y);

        OPoint3D start = new OPoint3D(x1, y1, 0.0f, true);
        OPoint3D end = new OPoint3D(x2, y2, 0.0f, true);

        // no measure

        if (start.isEqual(end)) return;

        // draw arrow heads

        int L = 14;
        // The map heads use length 12, as for the map arrow lines.
        L -= 2;

        int D = 8;

        // The two flags are independent, so a line can have a head at the start, at the end, both
        // or neither.
        if (beginArrow) {
            Shape triangle = DrawUtil.createTriangleOnBegin(start, end, L, D);
            // Heads here are filled and outlined, and the outline uses whatever stroke the caller
            // has set on g.
            fillAndDrawShape(g, triangle, color, alpha);
        }

        if (endArrow) {
            Shape triangle = DrawUtil.createTriangleOnEnd(start, end, L, D);
            fillAndDrawShape(g, triangle, color, alpha);
        }
    }

    // --- Arrow and pipeline drawing (world coordinates) ---

    /**
     * Draws an arrow line in 3D viewer space from start to end with an arrowhead at the end.
     */
    public static void drawArrowLine(
            Graphics2D g,
            ViewProjection projection,
            OPoint3D lowerP3D,
            OPoint3D upperP3D,
            Color color,
            float alpha,
            float width) {

        // Both ends must project, and the early returns leave g untouched.
        OPoint3D P2 = DrawUtil.getPixel(projection, lowerP3D);
        if (P2 == null) return;

        OPoint3D P3 = DrawUtil.getPixel(projection, upperP3D);
        if (P3 == null) return;

        // no measure

        if (P2.isEqual(P3)) return;

        // draw line

        drawLine(
                g,
                (int) Math.round(P2.getX()), (int) Math.round(P2.getY()),
                (int) Math.round(P3.getX()), (int) Math.round(P3.getY()),
                color, alpha, width);

        // draw arrow head

        int L = 14;

        // The line is drawn from rounded pixels, but the head is built from the unrounded pixels
        // P2 and P3.
        int D = 8;

        Shape triangle = DrawUtil.createTriangleOnEnd(P2, P3, L, D);
        fillShape(g, triangle, color, alpha);
    }

    /**
     * Draws a dashed arrow line in 3D viewer space from start to end with an arrowhead at the end.
     */
    public static void drawDashedArrowLine(
            Graphics2D g,
            ViewProjection projection,
            OPoint3D lowerP3D,
            OPoint3D upperP3D,
            Color color,
            float alpha,
            float width) {

        // The same projection checks as drawArrowLine; only the shaft is dashed.
        OPoint3D P2 = DrawUtil.getPixel(projection, lowerP3D);
        if (P2 == null) return;

        OPoint3D P3 = DrawUtil.getPixel(projection, upperP3D);
        if (P3 == null) return;

        // no measure

        if (P2.isEqual(P3)) return;

        // draw dashed line

        drawDashedLine(
                g,
                (int) Math.round(P2.getX()), (int) Math.round(P2.getY()),
                (int) Math.round(P3.getX()), (int) Math.round(P3.getY()),
                color, alpha, width);

        // draw arrow head

        int L = 14;

        int D = 8;

        // The head is filled solid, so it stays complete even where the dashed shaft ends in a
        // gap.
        Shape triangle = DrawUtil.createTriangleOnEnd(P2, P3, L, D);
        fillShape(g, triangle, color, alpha);
    }

    /**
     * Draws filled arrow heads at the start or end of a line segment in 3D viewer space.
     */
    public static void drawArrowheads(
            Graphics2D g,
            ViewProjection projection,
            OPoint3D lowerP3D,
            OPoint3D upperP3D,
            boolean beginArrow,
            boolean endArrow,
            Color color,
            float alpha) {

        // Both ends must project before either head is drawn.
        OPoint3D P2 = DrawUtil.getPixel(projection, lowerP3D);
        if (P2 == null) return;

        OPoint3D P3 = DrawUtil.getPixel(projection, upperP3D);
        if (P3 == null) return;

        // no measure

        if (P2.isEqual(P3)) return;

        // draw arrow heads

        int L = 14;

        int D = 8;

        // Begin and end heads are independent, and each is filled and outlined with the caller's
        // current stroke.
        if (beginArrow) {
            Shape triangle = DrawUtil.createTriangleOnBegin(P2, P3, L, D);
            fillAndDrawShape(g, triangle, color, alpha);
        }

        if (endArrow) {
            Shape triangle = DrawUtil.createTriangleOnEnd(P2, P3, L, D);
            fillAndDrawShape(g, triangle, color, alpha);
        }
    }

    /**
     * Draws a pipeline in 3D viewer space: when long enough, two arrows from the ends towards
     * a small circle at the center, otherwise a plain line.
     */
    public static void drawPipeline(
            Graphics2D g,
            ViewProjection projection,
            OPoint3D lowerP3D,
            OPoint3D upperP3D,
            Color color,
            float alpha,
            float width) {

        // no measure

        if (lowerP3D.isEqual(upperP3D)) return;

        // The midpoint is taken in world space with T = 0.5 and then projected to center2.
        OLine3D line = OLine3D.fromPoints(lowerP3D, upperP3D);
        double T = 0.5f;
        OPoint3D center = line.getPoint(T);

        OPoint3D center2 = DrawUtil.getPixel(projection, center);
        if (center2 == null) return;

        OPoint3D P2 = DrawUtil.getPixel(projection, lowerP3D);
        if (P2 == null) return;

        OPoint3D P3 = DrawUtil.getPixel(projection, upperP3D);
        if (P3 == null) return;

        // 44 px is the cutoff measured between the projected ends. A pipeline that long or longer
        // on screen gets two arrows and a circle; one of 44 px or less gets a plain line.
        OLine3D line2 = OLine3D.fromPoints(P2, P3);
        int L = 44;
        if (line2.getLength() > L) {

            // line

            // start

            L = 4;

            // The first arrow runs from the lower end toward the center and stops 4 px short. For
            // P2 (0, 0) and center2 (50, 0), it ends at (46, 0).
            line = OLine3D.fromPoints(P2, center2);
            OPoint3D end = line.getPointAtDistance(line.getLength() - L);

            drawLine(
                    g,
                    (int) Math.round(P2.getX()), (int) Math.round(P2.getY()),
                    (int) Math.round(end.getX()), (int) Math.round(end.getY()),
                    color, alpha, width);

            // triangle

            L = 14;

            int D = 8;

            // The head sits at that shortened end and points toward the center.
            Shape triangle = DrawUtil.createTriangleOnEnd(P2, end, L, D);
            fillShape(g, triangle, color, alpha);

            // end

            L = 4;

            line = OLine3D.fromPoints(P3, center2);
            // The second arrow mirrors the first, from the upper end and also 4 px short of
            // center2.
            OPoint3D end2 = line.getPointAtDistance(line.getLength() - L);

            drawLine(
                    g,
                    (int) Math.round(P3.getX()), (int) Math.round(P3.getY()),
                    (int) Math.round(end2.getX()), (int) Math.round(end2.getY()),
                    color, alpha, width);

            // triangle

            L = 14;

            D = 8;

            triangle = DrawUtil.createTriangleOnEnd(P3, end2, L, D);
            fillShape(g, triangle, color, alpha);

            // The circle is built from the two arrow tips with radius 4, so it sits in the gap the
            // two arrows leave around the center.
            float squareRadius = 4.0f;

            Shape circle = DrawUtil.createCircle(end, end2, squareRadius);

            // draw circle

            Color colorSaved = g.getColor();
            Composite compositeSaved = g.getComposite();
            Stroke strokeSaved = g.getStroke();

            g.setColor(color);
            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
            g.setStroke(new BasicStroke(width));

            g.draw(circle);

            g.setColor(colorSaved);
            g.setComposite(compositeSaved);
            g.setStroke(strokeSaved);

            // This return ends the long-pipeline case, so the plain line below is not drawn as
            // well.
            return;
        }

        // line

        drawLine(
                g,
                (int) Math.round(P2.getX()), (int) Math.round(P2.getY()),
                (int) Math.round(P3.getX()), (int) Math.round(P3.getY()),
                color, alpha, width);
    }

    // --- Angle drawing ---

    /**
     * Draws an angle pie with label in 3D viewer space from 3 plane points defined by corner and two points.
     */
    public static void drawAngleWith3PlanePoints(OPoint3D cornerCoordinate,
                                                 OPoint3D coordinate1,
                                                 OPoint3D coordinate2,
                                                 String value,
                                                 ViewProjection projection,
                                                 Graphics2D g,
                                                 Color lineColor,
                                                 float lineAlpha,
                                                 float lineWidth,
                                                 Color valueTextColor,
                                                 Font valueTextFont,
                                                 Color labelLineColor,
                                                 float labelLineAlpha,
                                                 Color labelFillColor,
                                                 float labelFillAlpha,
                                                 float labelLineWidth) {

        // Any null corner or arm point ends the call.
        if (cornerCoordinate == null || coordinate1 == null || coordinate2 == null) return;

        // The direction points lie 5 world units from the corner along each arm. They define the
        // plane whatever the arms' real lengths are.
        OLine3D line1 = new OLine3D(cornerCoordinate, coordinate1, true);
        double L = 5;
        OPoint3D direction1 = line1.getPointAtDistance(L);

        OLine3D line2 = new OLine3D(cornerCoordinate, coordinate2, true);
        L = 5;
        OPoint3D direction2 = line2.getPointAtDistance(L);

        // The plane passes through the corner and both direction points, and it is what
        // createPieInternal turns into pie vertices.
        OPlane3D plane3D = new OPlane3D(cornerCoordinate, direction1, direction2);

        // prepare 3D low-level

        OPoint3D[] v3Ds4 = DrawUtil.createPieInternal(plane3D);
        // A null result from createPieInternal draws neither the pie nor the label.
        if (v3Ds4 == null) return;

        // pie path

        SPart part = new SPart(CoordinateModel.CM_3D);

        OPoint3D P = OPoint3D.create();

        for (int i = 0; i < v3Ds4.length; i++) {

            OPoint3D v3D = v3Ds4[i];

            // P is reused, so a new Coord3dDouble takes its values on each pass. The part is not
            // closed, so the pie is drawn as an open polyline.
            projection.worldToPixel(v3D, P);

            Coord3dDouble C = new Coord3dDouble(P.getX(), P.getY(), P.getZ());
            if (i == 0) {
                part.moveTo(C);

            } else {
                part.lineTo(C);
            }
        }

        // draw pie

        drawPath(g, SPath.fromPart(part), lineColor, lineAlpha, lineWidth);

        // value text

        if (v3Ds4.length > 0) {

            // The label is placed along the middle pie vertex; with 21 vertices, that is index 10.
            OPoint3D end = v3Ds4[v3Ds4.length / 2];

            OLine3D line3 = OLine3D.fromPoints(cornerCoordinate, end);
            // The label point is one world unit beyond that vertex, on the line from the corner
            // through it.
            OPoint3D value3D = line3.getPointAtDistance(line3.getLength() + 1);
            OPoint3D value2 = OPoint3D.create();
            if (projection.worldToPixel(value3D, value2)) {

                int x = (int) value2.getX();
                int y = (int) value2.getY();

                String valueText;
                // Without a given value, the angle between the plane's two directions is converted
                // to degrees. It is formatted by Numbers.doubleToString with 1 as its second
                // argument, followed by the degree sign.
                if (value == null) {
                    double angle = OPoint3D.getAngle(plane3D.getDirection1(), plane3D.getDirection2());
                    valueText = Numbers.doubleToString(Angles.radToDeg(angle), 1) + "\u00b0";
                } else {
                    // A given value is shown as it is, followed by the degree sign.
                    valueText = value + "\u00b0";
                }

                // draw value

                drawTextInBox(g, x, y, valueText, valueTextColor, valueTextFont, labelLineColor, labelLineAlpha, labelFillColor, labelFillAlpha, labelLineWidth, 1.0f);
            }
        }
    }

    /**
     * Draws an angle pie with label on the 2D map from 3 plane points defined by corner and two points.
     */
    public static void drawAngleWith3PlanePointsOnMap2D(OPoint3D cornerCoordinate,
                                                        OPoint3D coordinate1,
                                                        OPoint3D coordinate2,
                                                        String value,
                                                        AffineTransform transform,
                                                        Graphics2D g,
                                                        Color lineColor,
                                                        float lineAlpha,
                                                        float lineWidth,
                                                        Color valueTextColor,
                                                        Font valueTextFont,
                                                        Color labelLineColor,
                                                        float labelLineAlpha,
                                                        Color labelFillColor,
                                                        float labelFillAlpha,
                                                        float labelLineWidth) {

        // Any null corner or arm point ends the call.
        if (cornerCoordinate == null || coordinate1 == null || coordinate2 == null) return;

        OLine3D line1 = new OLine3D(cornerCoordinate, coordinate1, true);
        double L = 5;
        OPoint3D direction1 = line1.getPointAtDistance(L);

        OLine3D line2 = new OLine3D(cornerCoordinate, coordinate2, true);
        L = 5;
        OPoint3D direction2 = line2.getPointAtDistance(L);

        // The plane is built in world coordinates exactly as in the viewer variant.
        OPlane3D plane3D = new OPlane3D(cornerCoordinate, direction1, direction2);

        // prepare 3D low-level

        OPoint3D[] v3Ds4 = DrawUtil.createPieInternal(plane3D);
        // A null pie draws nothing.
        if (v3Ds4 == null) return;

        // pie path

        SPart part = new SPart(CoordinateModel.CM_3D);

        // The vertices are added in world coordinates, and the transform is applied to the
        // finished path afterwards.
        for (int i = 0; i < v3Ds4.length; i++) {

            OPoint3D v3D = v3Ds4[i];

            if (i == 0) {
                part.moveTo(v3D.getCoordinate());

            } else {
                part.lineTo(v3D.getCoordinate());
            }
        }

        // draw pie

        SPath path = SPath.fromPart(part);
        // transformAffine maps the whole pie at once instead of converting each vertex.
        path.transformAffine(transform);

        drawPath(g, path, lineColor, lineAlpha, lineWidth);

        // value text

        if (v3Ds4.length > 0) {

            OPoint3D end = v3Ds4[v3Ds4.length / 2];

            OLine3D line3 = OLine3D.fromPoints(cornerCoordinate, end);
            OPoint3D value3D = line3.getPointAtDistance(line3.getLength() + 1);
            Point2D.Double P2 = DrawUtil.transformPosition(value3D, transform);
            // The pie is already drawn when this check runs, so a label point without a map
            // position only drops the label.
            if (P2 == null) return;

            int x = (int) Math.round(P2.x);
            int y = (int) Math.round(P2.y);

            String valueText;
            if (value == null) {
                double angle = OPoint3D.getAngle(plane3D.getDirection1(), plane3D.getDirection2());
                valueText = Numbers.doubleToString(Angles.radToDeg(angle), 1) + "\u00b0";
            } else {
                valueText = value + "\u00b0";
            }

            // draw value

            drawTextInBox(g, x, y, valueText, valueTextColor, valueTextFont, labelLineColor, labelLineAlpha, labelFillColor, labelFillAlpha, labelLineWidth, 1.0f);
        }
    }

    /**
     * Draws the pie and angle text at the vertex where segment1 ends. Both segments must pass
     * lineWorldToPixel, or nothing is drawn.
     */
    private static void drawAngleLabel(LineSegment segment1,
                                       LineSegment segment2,
                                       ViewProjection projection,
                                       Graphics2D g,
                                       Color textColor,
                                       Font textFont,
                                       float textAlpha) {

        // view

        OPoint3D startP3D1 = OPoint3D.fromCoordinate(segment1.getPoint0(), true);
        OPoint3D endP3D1 = OPoint3D.fromCoordinate(segment1.getPoint1(), true);

        OPoint3D start1 = OPoint3D.create();
        OPoint3D end1 = OPoint3D.create();

        if (!projection.lineWorldToPixel(
                startP3D1, endP3D1,
                start1, end1,
                true)) {
            return;
        }

        OPoint3D startP3D2 = OPoint3D.fromCoordinate(segment2.getPoint0(), true);
        OPoint3D endP3D2 = OPoint3D.fromCoordinate(segment2.getPoint1(), true);

        OPoint3D start2 = OPoint3D.create();
        OPoint3D end2 = OPoint3D.create();

        if (!projection.lineWorldToPixel(
                startP3D2, endP3D2,
                start2, end2,
                true)) {
            return;
        }

        // plane

        OPoint3D center = endP3D1;
        // The corner is segment1's end, and the plane points are segment1's start and segment2's
        // end. For a path A→B→C, the pie sits at B and opens toward A and C.
        OPoint3D direction1 = startP3D1;
        OPoint3D direction2 = endP3D2;

        OPlane3D plane3D = new OPlane3D(center, direction1, direction2);

        // prepare 3D low-level

        OPoint3D[] v3Ds4 = DrawUtil.createPieInternal(plane3D);
        // A null pie draws nothing, not even the text.
        if (v3Ds4 == null) return;

        // pie path

        SPart part = new SPart(CoordinateModel.CM_3D);

        OPoint3D P = OPoint3D.create();

        for (int i = 0; i < v3Ds4.length; i++) {

            OPoint3D v3D = v3Ds4[i];

            projection.worldToPixel(v3D, P);

            Coord3dDouble C = new Coord3dDouble(P.getX(), P.getY(), P.getZ());
            if (i == 0) {
                part.moveTo(C);

            } else {
                part.lineTo(C);
            }
        }

        // draw pie

        Color lineColor = textColor;
        // The pie is stroked 1 px wide in the text colour and alpha, so it matches the label.
        float lineAlpha = textAlpha;
        float lineWidth = 1.0f;

        drawPath(g, SPath.fromPart(part), lineColor, lineAlpha, lineWidth);

        // angle value text

        if (v3Ds4.length > 0) {

            OPoint3D end = v3Ds4[v3Ds4.length / 2];

            // T = −0.5 on the line from the corner toward the middle pie vertex places the text on
            // the far side of the corner from that vertex.
            double L = -0.5f;
            OLine3D line2 = OLine3D.fromPoints(center, end);
            OPoint3D value3D = line2.getPoint(L);
            OPoint3D value2 = OPoint3D.create();

            if (projection.worldToPixel(value3D, value2)) {

                // The angle is measured between the plane's two directions and shown in degrees.
                double angle = OPoint3D.getAngle(plane3D.getDirection1(), plane3D.getDirection2());
                String value = Numbers.doubleToString(Angles.radToDeg(angle), 1) + "\u00b0";

                // Alignment 1 centers the text horizontally with its baseline on the point.
                drawAlignedText(g, (int) value2.getX(), (int) value2.getY(), value, textColor, textFont, textAlpha, 1, 0);
            }
        }
    }

    /**
     * Draws angle labels at all vertices of a spatial path in 3D viewer space.
     */
    public static void drawAnglesValue(SpatialObject spatialObject,
                                       ViewProjection projection,
                                       Graphics2D g,
                                       Color textColor,
                                       Font textFont,
                                       float textAlpha) {

        // A null object or a null path ends the call.
        SPath spatialPath = spatialObject != null ? spatialObject.getPath() : null;
        if (spatialPath == null) return;

        // The closed flag decides whether the last segment is paired with the first.
        boolean isClosed = spatialPath.isClosed();

        LineSegment[] segments = LineSegmentIterator.getPathSegments(spatialPath);
        for (int i = 0; i < segments.length; i++) {

            // Each segment is paired with the next. The last one is paired with the first only for
            // a closed path, and the method returns after it. A closed path with 4 segments gets 4
            // labels; an open path with 3 segments gets 2.
            if (i == segments.length - 1) {

                if (isClosed) {

                    drawAngleLabel(segments[i], segments[0], projection, g, textColor, textFont, textAlpha);
                }
                return;
            }

            drawAngleLabel(segments[i], segments[i + 1], projection, g, textColor, textFont, textAlpha);
        }
    }

    /**
     * Map variant of drawAngleLabel. It has no visibility check, and the pie is built in world
     * coordinates and then transformed.
     */
    private static void drawAngleLabelOnMap2D(LineSegment segment1,
                                              LineSegment segment2,
                                              AffineTransform transform,
                                              Graphics2D g,
                                              Color textColor,
                                              Font textFont,
                                              float textAlpha) {

        // view

        OPoint3D startP3D1 = OPoint3D.fromCoordinate(segment1.getPoint0(), true);
        OPoint3D endP3D1 = OPoint3D.fromCoordinate(segment1.getPoint1(), true);

        OPoint3D startP3D2 = OPoint3D.fromCoordinate(segment2.getPoint0(), true);
        OPoint3D endP3D2 = OPoint3D.fromCoordinate(segment2.getPoint1(), true);

        // plane

        OPoint3D center = endP3D1;
        // The corner and plane points come from the two segments in the same way as in
        // drawAngleLabel.
        OPoint3D direction1 = startP3D1;
        OPoint3D direction2 = endP3D2;

        OPlane3D plane3D = new OPlane3D(center, direction1, direction2);

        // prepare 3D low-level

        OPoint3D[] v3Ds4 = DrawUtil.createPieInternal(plane3D);
        // A null pie draws nothing.
        if (v3Ds4 == null) return;

        // pie path

        SPart part = new SPart(CoordinateModel.CM_3D);

        for (int i = 0; i < v3Ds4.length; i++) {

            OPoint3D v3D = v3Ds4[i];

            if (i == 0) {
                part.moveTo(v3D.getCoordinate());

            } else {
                part.lineTo(v3D.getCoordinate());
            }
        }

        // draw pie

        Color lineColor = textColor;
        // The pie uses the text colour and alpha at 1 px, as in the viewer variant.
        float lineAlpha = textAlpha;
        float lineWidth = 1.0f;

        SPath path = SPath.fromPart(part);
        // The transform is applied to the finished pie path, as in
        // drawAngleWith3PlanePointsOnMap2D.
        path.transformAffine(transform);

        drawPath(g, path, lineColor, lineAlpha, lineWidth);

        // angle value text

        if (v3Ds4.length > 0) {

            OPoint3D end = v3Ds4[v3Ds4.length / 2];

            double L = -0.5f;
            OLine3D line2 = OLine3D.fromPoints(center, end);
            OPoint3D value3D = line2.getPoint(L);
            Point2D.Double P2 = DrawUtil.transformPosition(value3D, transform);
            // The text is dropped when its point has no map position; the pie is already drawn.
            if (P2 == null) return;

            int x = (int) Math.round(P2.x);
            int y = (int) Math.round(P2.y);

            double angle = OPoint3D.getAngle(plane3D.getDirection1(), plane3D.getDirection2());
            String value = Numbers.doubleToString(Angles.radToDeg(angle), 1) + "\u00b0";

            // The angle text is centered horizontally on the rounded map point, with its baseline
            // on it.
            drawAlignedText(g, x, y, value, textColor, textFont, textAlpha, 1, 0);
        }
    }

    /**
     * Draws angle labels at all vertices of a spatial path projected onto the 2D map.
     */
    public static void drawAnglesValueOnMap2D(
            SpatialObject spatialObject,
            AffineTransform transform,
            Graphics2D g,
            Color textColor,
            Font textFont,
            float textAlpha) {

        // A null object or a null path ends the call.
        SPath spatialPath = spatialObject != null ? spatialObject.getPath() : null;
        if (spatialPath == null) return;

        boolean isClosed = spatialPath.isClosed();

        LineSegment[] segments = LineSegmentIterator.getPathSegments(spatialPath);
        for (int i = 0; i < segments.length; i++) {

            // As in drawAnglesValue, the last segment pairs with the first only when the path is
            // closed, and both branches return.
            if (i == segments.length - 1) {

                if (isClosed) {

                    drawAngleLabelOnMap2D(segments[i], segments[0], transform, g, textColor, textFont, textAlpha);

                    return;
                }
                return;
            }

            drawAngleLabelOnMap2D(segments[i], segments[i + 1], transform, g, textColor, textFont, textAlpha);
        }
    }
}
