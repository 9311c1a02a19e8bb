/*
 * Holds the shared drawing settings for the cross-section display as public static final
 * constants, grouped by the element they style: sections, the perpendicular line, profile lines
 * and points, distance marks, legend, info and height panels, pixel-count points and the
 * map-canvas position. The groups mix AlphaComposite opacities, BasicStroke widths and dash
 * patterns, colours and 9-point fonts, and one group adds an image. Every value is built once,
 * when the class is initialised.
 */
package com.torvibex.app.ext.cross_sections.manager;

import com.torvibex.tool.resource.Resources;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Image;
import java.awt.Stroke;

/**
 * Only static members exist, so the first access to any field initialises all of them, including
 * the Resources image lookup further down.
 */
public class GraphicsParameters {

    /*+--------------------------------------------------------------------+
      |                             SECTIONS                               |
      +--------------------------------------------------------------------+*/
    public static final Composite SECTION_COMPOSITE_FILL = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.35f);
    /**
     * SRC_OVER with an extra alpha scales the source before blending; for example, the 0.35 fill
     * above in opaque red over white gives 255 red and 0.65*255 ≈ 166 green and blue, while this
     * outline at 1.0 covers fully.
     */
    public static final Composite SECTION_COMPOSITE_OUTLINE = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f);
    /**
     * The no-profile pair lowers both opacities, the fill from 0.35 to 0.15 and the outline from
     * 1.0 to 0.5, so those sections draw fainter than ones using the normal pair.
     */
    public static final Composite SECTION_COMPOSITE_FILL_NO_PROFILE = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.15f);
    public static final Composite SECTION_COMPOSITE_OUTLINE_NO_PROFILE = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f);

    public static final Stroke SECTION_STROKE = new BasicStroke(1.5f);
    public static final Color SECTION_COLOR = Color.RED;
    public static final Color SECTION_RANDOM_COLOR = Color.PINK;
    /**
     * The dash array {15, 5} draws 15 units and then skips 5, repeating every 20 units; phase 0
     * starts the line on a drawn dash, and the miter limit of 20 must stay at least 1 because the
     * join is JOIN_MITER.
     */
    public static final Stroke SECTION_STROKE_DOTTED = new BasicStroke(1.5f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 20f, new float[]{15f, 5f}, 0f);


    /*+--------------------------------------------------------------------+
      |                      PERPENDICULAR LINE                            |
      +--------------------------------------------------------------------+*/
    public static final Composite PERPENDICULAR_LINE_COMPOSITE = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f);
    /**
     * At width 3 this line is twice as thick as the 1.5-wide section strokes.
     */
    public static final Stroke PERPENDICULAR_LINE_STROKE = new BasicStroke(3f);
    public static final Color PERPENDICULAR_LINE_COLOR = Color.BLACK;


    /*+--------------------------------------------------------------------+
      |                           PROFILE POINTS                           |
      +--------------------------------------------------------------------+*/
    public static final Color PROFILE_LINES_COLOR = Color.YELLOW;
    public static final Stroke PROFILE_LINES_STROKE = new BasicStroke(2f);
    public static final Composite PROFILE_LINES_COMPOSITE = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.7f);
    public static final Composite PROFILE_POINT_COMPOSITE = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f);
    /**
     * The image is fetched once, during class initialisation, and the same instance is shared by
     * every user of the field.
     */
    public static final Image PROFILE_POINT_IMAGE = Resources.getImage("cross_sections_profile_handler.png");


    /*+--------------------------------------------------------------------+
      |             DISTANCES FROM A POINT TO THE PROFILE LINE             |
      +--------------------------------------------------------------------+*/
    public static final Stroke DISTANCES_STROKE = new BasicStroke(0.6f);
    /**
     * The dash array {1, 4} gives 1-unit dots spaced 5 units apart; the miter limit of 0 is
     * accepted only because the join is JOIN_BEVEL, and a switch to JOIN_MITER would make the
     * constructor throw unless the limit is raised to at least 1.
     */
    public static final Stroke DISTANCES_STROKE_DOTTED = new BasicStroke(0.6f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0.0f, new float[] {1, 4}, 0.0f);
    /**
     * This group and the ones below pair a white _DARK colour with a black default.
     */
    public static final Color DISTANCES_COLOR_DARK = Color.WHITE;
    public static final Color DISTANCES_COLOR = Color.BLACK;
    public static final Composite DISTANCES_COMPOSITE = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f);
    public static final int DISTANCES_ARROW = 3;
    /**
     * If the Arial family is not installed, the Font falls back to a default logical font, so the
     * face can differ by platform while the 9-point size stays the same.
     */
    public static final Font DISTANCES_FONT = new Font("Arial", Font.PLAIN, 9);


    /*+--------------------------------------------------------------------+
      |                             LEGEND                                 |
      +--------------------------------------------------------------------+*/
    public static final Color LEGEND_COLOR_DARK = Color.WHITE;
    public static final Color LEGEND_COLOR = Color.BLACK;
    public static final Composite LEGEND_COMPOSITE = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f);
    /**
     * The legend, info-panel and height-panel fonts are separate Font instances with the same
     * family, style and size, so each can be changed on its own.
     */
    public static final Font LEGEND_FONT = new Font("Arial", Font.PLAIN, 9);


    /*+--------------------------------------------------------------------+
      |                          INFORMATION PANEL                         |
      +--------------------------------------------------------------------+*/
    public static final Color INFO_PANEL_COLOR_DARK = Color.WHITE;
    public static final Color INFO_PANEL_COLOR = Color.BLACK;
    public static final Composite INFO_PANEL_COMPOSITE = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f);
    public static final Font INFO_PANEL_FONT = new Font("Arial", Font.PLAIN, 9);


    /*+--------------------------------------------------------------------+
      |                          HEIGHT PANEL                              |
      +--------------------------------------------------------------------+*/
    public static final Color HEIGHT_PANEL_COLOR_DARK = Color.WHITE;
    public static final Color HEIGHT_PANEL_COLOR = Color.BLACK;
    public static final Composite HEIGHT_PANEL_COMPOSITE = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f);
    public static final Font HEIGHT_PANEL_FONT = new Font("Arial", Font.PLAIN, 9);


    /*+--------------------------------------------------------------------+
      |                         PIXEL COUNT POINTS                         |
      +--------------------------------------------------------------------+*/
    public static final Composite PIXEL_POINT_COMPOSITE = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f);


    /*+--------------------------------------------------------------------+
      |                          POSITION MAPCANVAS                        |
      +--------------------------------------------------------------------+*/
    public static final Composite POSITION_MAPCANVAS_COMPOSITE = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f);
    public static final Stroke POSITION_MAPCANVAS_STROKE = new BasicStroke(2f);
    public static final Color POSITION_MAPCANVAS_COLOR_DARK = Color.WHITE;
    public static final Color POSITION_MAPCANVAS_COLOR = Color.BLACK;
}
