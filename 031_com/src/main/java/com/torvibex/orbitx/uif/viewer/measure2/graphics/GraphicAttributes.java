package com.torvibex.orbitx.uif.viewer.measure2.graphics;

import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.render.symbol.image.ImageSymbol;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.Strings;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.resource.Resources;

import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.awt.geom.Rectangle2D;

/**
 * Holds the drawing attributes of one measurement object. Setters ignore null and out-of-range
 * values, keeping the previous value. The extern fields are overrides that many getters consult
 * first. reset clears them to null or -1.
 */
public class GraphicAttributes {

    // Attributs par d効aut
    public static final float COMPOSITE_DEFAULT = 1.0F;
    public static final float COMPOSITE_AREA_DEFAULT = 0.0F;
    public static final float STROKE_DEFAULT = 1.0F;
    public static final float STROKE_HELP_DEFAULT = 2.0F;
    public static final float STROKE_OUTLINE_DEFAULT = 0.0F;

    public static final Color LINE_COLOR_DEFAULT = Color.YELLOW;
    public static final Color TEXT_COLOR_DEFAULT = Color.BLACK;
    public static final Color FILL_COLOR_DEFAULT = Color.WHITE;
    public static final Color HELP_COLOR_DEFAULT = Color.GREEN;
    public static final Color CIRCLE_COLOR_DEFAULT = Color.YELLOW;

    public static final int WIDTH_MIN = 1;
    public static final int WIDTH_OUTLINE_MIN = 0;
    public static final int WIDTH_MAX = 4;
    public static final int WIDTH_DEFAULT = 2;

    public static final int WIDTH_OUTLINE_TAG_DEFAULT = 1;
    public static final int WIDTH_OUTLINE_LABELS_DEFAULT = 0;

    public static final int TEXT_SIZE_MIN = 10;
    public static final int TEXT_SIZE_MAX = 20;
    public static final int TEXT_SIZE_DEFAULT = 12;
    public static final String TEXT_FONTNAME_DEFAULT = "Dialog";
    public static final String TEXT_FONTNAME_DEFAULT_CLOUD = "Roboto";

    /**
     * Same value as Font.BOLD.
     */
    public static final int TEXT_STYLE_DEFAULT = 1; // BOLD

    public static final int TRANSPARENCY_MIN = 0;
    public static final int TRANSPARENCY_MAX = 100;
    public static final int TRANSPARENCY_ICON_DEFAULT = 0;
    public static final int TRANSPARENCY_LINE_DEFAULT = 0;
    /**
     * With transparency 100, getFillComposite gives an alpha of 0.0.
     */
    public static final int TRANSPARENCY_FILL_DEFAULT = 100; // Pas de remplissage par defaut
    public static final int TRANSPARENCY_LABEL_DEFAULT = 0;
    public static final int TRANSPARENCY_FILL_LABEL_DEFAULT = 20;

    public static final int RADIUS_CIRCLE = 10;

    public static final double DISTANCE_CIRCLE = 0.8;
    public static final float FILL_COMPOSITE_CIRCLE = 0.5F;
    public static final float OUTLINE_COMPOSITE_CIRCLE = 1;
    public static final float OUTLINE_STROKE_CIRCLE = 2;

    public static final Color COLOR_PERPENDICULAR = Color.GREEN.darker();
    public static final float COMPOSITE_PERPENDICULAR = 1;
    public static final float STROKE_PERPENDICULAR = 2;

    public static final Color COLOR_REF_LINEAR = Color.MAGENTA;
    public static final float COMPOSITE_REF_LINEAR = 1;
    public static final float STROKE_REF_LINEAR = 1;

    public static final Color COLOR_SPATIAL_BOX = Color.WHITE;
    public static final float COMPOSITE_SPATIAL_BOX = (float) 0.25;
    public static final float STROKE_SPATIAL_BOX = (float) 1.5;

    public static final Color COLOR_PERPENDICULAR_AREA = Color.YELLOW;
    public static final float COMPOSITE_PERPENDICULAR_AREA = (float) 0.4;

    public static final Color COLOR_HORIZONTAL_CURVE = Color.YELLOW;
    public static final float COMPOSITE_HORIZONTAL_CURVE_PLANE = (float) 0.4;
    public static final float COMPOSITE_HORIZONTAL_CURVE_LINE = (float) 0.6;
    public static final float STROKE_HORIZONTAL_CURVE = (float) 2;
    public static final float COMPOSITE_VERTICAL_CURVE_LINE = (float) 0.6;
    public static final float STROKE_VERTICAL_CURVE_LINE = (float) 8;

    public static final Color COLOR_HOVER = Color.ORANGE;

    public static final int ARROW_HEIGHT_2D = 12;
    public static final int ARROW_WIDTH_2D = 8;
    public static final int ARROW_HEIGHT_3D = 14;
    public static final int ARROW_WIDTH_3D = 8;

    public static final int SIZE_ICON = 48;

    public static final String LIBRARY_ICONS = "OGX_AnnotationsIcon";
    public static final String LIBRARY_TAGS = "OGX_AnnotationsTag";

    public static final boolean DIRECT_LINK = true;

    public static final int LIMITED_IMAGE_VALUE = 10;


    /**
     * Loaded once per instance by reset. copy shares these references.
     */
    private Image vertexHandlerYellow;
    private Image vertexHandlerGreen;
    private Image vertexHandlerGray;
    private Image vertexHandlerRed;

    private boolean drawText;

    private Color lineColor;
    private int lineWidth;
    private boolean showFirstArrowhead;
    private boolean showLastArrowhead;

    private Color outlineAreaColor;
    private Color fillAreaColor;
    private int outlineAreaWidth;

    private ImageSymbol imageSymbolIcon;
    private int imageIconSize;
    private String imageIconUrl;
    private boolean imageIconPin;

    private String textTag;
    private String textFontnameTag;
    private int textStyleTag;
    private int textSizeTag;
    private ImageSymbol imageSymbolTag;
    private String imageTagUrl;
    private Color outlineColorTag;
    private Color fillColorTag;
    private int outlineWidthTag;

    /**
     * Percentages in 0..100, where 0 is opaque. The composite getters turn them into alphas from
     * 1.0 down to 0.0.
     */
    private int iconTransparency;
    private int lineTransparency;
    private int fillTransparency;
    private int labelTransparency;

    private boolean showLengthValue;
    private boolean showAreaValue;
    private boolean showCoordinateValue;
    private boolean showAngleValuesLine;
    private boolean showAngleValuesArea;
    
    private Color helpColor;
    private Color perpendicularColor;
    private boolean showLabels;
    private boolean showCircleRadius;
    private boolean showCircleCircumference;
    private boolean showNormalLine;

    private String textFontnameLabels;
    private int textStyleLabels;
    private int textSizeLabels;
    private Color textColorLabels;
    private Color outlineColorLabels;
    private Color fillColorLabels;
    private int outlineWidthLabels;
    private int outlineTransparencyLabels;
    private int fillTransparencyLabels;

    private String textText;
    private int textStyleText;
    private int textSizeText;
    private String textFontnameText;
    private Color textColorText;

    private String modelResourceId;

    private String imagePhotoOverlay;
    private String imagePhotoId;
    private String imagePhotoPixel1;
    private String imagePhotoPixel2;
    private String imagePhotoPixel3;

    private String hyperlinkUrl;
    private String hyperlinkTooltip;
    private String hyperlinkLabel;
    private String hyperlinkDescription;
    private boolean hyperlinkDirectLink;

    /**
     * Overrides read by the getters. null or -1 means not set, which is the state reset leaves
     * them in.
     */
    private Image externImageOverlay;
    private Color externColor;
    private Color externFillColor;
    private int externStroke;
    private int externOutlineStroke;
    private int externComposite;
    private int externFillComposite;
    private double externImageScale;

    private String symbolPlacementId;

    private Rectangle2D textBounds;
    private Rectangle2D tagBounds;


    /**
     * D眂rit les attributs graphiques d'un objet m俸ier.
     */
    public GraphicAttributes() {
        // Running reset here gives every field its default and loads the handler images.
        reset();
    }

    /**
     * Lors de la cr本tion d'un objet m俸ier, les diff俊ents attributs prennent une valeur par d眂aut.
     */
    public void reset() {
        // canDrawText returns false until setDrawText(true) is called.
        drawText = false;
        // Each handler image is loaded only while it is still null. A later reset keeps the images
        // already held instead of reading them again.
        if(vertexHandlerYellow == null) vertexHandlerYellow = Resources.getImage("vertex_handler_yellow.png");
        if(vertexHandlerGreen == null) vertexHandlerGreen = Resources.getImage("vertex_handler_green.png");
        if(vertexHandlerGray == null) vertexHandlerGray = Resources.getImage("vertex_handler_gray.png");
        if(vertexHandlerRed == null) vertexHandlerRed = Resources.getImage("vertex_handler_red.png");

        lineColor = LINE_COLOR_DEFAULT;
        lineWidth = WIDTH_DEFAULT;
        showFirstArrowhead = false;
        showLastArrowhead = false;
        outlineAreaColor = LINE_COLOR_DEFAULT;
        fillAreaColor = FILL_COLOR_DEFAULT;
        outlineAreaWidth = WIDTH_DEFAULT;
        imageSymbolIcon = null;
        imageIconSize = SIZE_ICON;
        imageIconUrl = null;
        imageIconPin = false;
        textTag = null;
        textFontnameTag = TEXT_FONTNAME_DEFAULT;
        textStyleTag = TEXT_STYLE_DEFAULT;
        textSizeTag = TEXT_SIZE_DEFAULT;
        imageSymbolTag = null;
        imageTagUrl = null;
        outlineColorTag = TEXT_COLOR_DEFAULT;
        fillColorTag = FILL_COLOR_DEFAULT;
        outlineWidthTag = WIDTH_OUTLINE_TAG_DEFAULT;
        iconTransparency = TRANSPARENCY_ICON_DEFAULT;
        lineTransparency = TRANSPARENCY_LINE_DEFAULT;
        fillTransparency = TRANSPARENCY_FILL_DEFAULT;
        labelTransparency = TRANSPARENCY_LABEL_DEFAULT;
        showLengthValue = false;
        showAreaValue = false;
        showAreaValue = false;
        showCoordinateValue = false;
        showAngleValuesLine = false;
        showAngleValuesArea = false;
        helpColor = HELP_COLOR_DEFAULT;
        perpendicularColor = COLOR_PERPENDICULAR;
        showLabels = true;
        showCircleRadius = false;
        showCircleCircumference = false;
        showNormalLine = true;

        textFontnameLabels = TEXT_FONTNAME_DEFAULT;
        textStyleLabels = TEXT_STYLE_DEFAULT;
        textSizeLabels = TEXT_SIZE_DEFAULT;
        textColorLabels = TEXT_COLOR_DEFAULT;
        outlineColorLabels = LINE_COLOR_DEFAULT;
        fillColorLabels = FILL_COLOR_DEFAULT;
        outlineWidthLabels = WIDTH_OUTLINE_LABELS_DEFAULT;
        outlineTransparencyLabels = TRANSPARENCY_LABEL_DEFAULT;
        fillTransparencyLabels = TRANSPARENCY_FILL_LABEL_DEFAULT;

        textText = null;
        textFontnameText = TEXT_FONTNAME_DEFAULT;
        textStyleText = TEXT_STYLE_DEFAULT;
        textSizeText = TEXT_SIZE_DEFAULT;
        textColorText = TEXT_COLOR_DEFAULT;

        modelResourceId = null;

        imagePhotoOverlay = null;
        imagePhotoId = null;
        imagePhotoPixel1 = null;
        imagePhotoPixel2 = null;
        imagePhotoPixel3 = null;

        hyperlinkUrl = null;
        hyperlinkTooltip = null;
        hyperlinkLabel = null;
        hyperlinkDescription = null;
        hyperlinkDirectLink = DIRECT_LINK;

        externImageOverlay = null;
        externColor = null;
        externFillColor = null;
        // -1 marks the stroke and composite overrides as unset, since the getters test for >= 0.
        externStroke = -1;
        externOutlineStroke = -1;
        externComposite = -1;
        externFillComposite = -1;
        // -1 keeps getImageScale negative until setExternImageScaleOnRed is called.
        externImageScale = (double) -1;

        symbolPlacementId = null;

        textBounds = null;
        tagBounds = null;
    }

    /**
     * The new instance runs reset in its constructor, and then every listed field is overwritten.
     * drawText, symbolPlacementId, textBounds and tagBounds are not copied and keep their reset
     * values. Colors, images and symbols are shared by reference, not duplicated.
     */
    public GraphicAttributes copy(){
        GraphicAttributes attributes;
        attributes = new GraphicAttributes();
        attributes.vertexHandlerYellow = vertexHandlerYellow;
        attributes.vertexHandlerGreen = vertexHandlerGreen;
        attributes.vertexHandlerGray = vertexHandlerGray;
        attributes.vertexHandlerRed = vertexHandlerRed;

        attributes.lineColor = lineColor;
        attributes.lineWidth = lineWidth;
        attributes.showFirstArrowhead = showFirstArrowhead;
        attributes.showLastArrowhead = showLastArrowhead;
        attributes.outlineAreaColor = outlineAreaColor;
        attributes.fillAreaColor = fillAreaColor;
        attributes.outlineAreaWidth = outlineAreaWidth;
        attributes.imageSymbolIcon = imageSymbolIcon;
        attributes.imageIconSize = imageIconSize;
        attributes.imageIconUrl = imageIconUrl;
        attributes.imageIconPin = imageIconPin;
        attributes.textTag = textTag;
        attributes.textFontnameTag = textFontnameTag;
        attributes.textStyleTag = textStyleTag;
        attributes.textSizeTag = textSizeTag;
        attributes.imageSymbolTag = imageSymbolTag;
        attributes.imageTagUrl = imageTagUrl;
        attributes.outlineColorTag = outlineColorTag;
        attributes.fillColorTag = fillColorTag;
        attributes.outlineWidthTag = outlineWidthTag;
        attributes.iconTransparency = iconTransparency;
        attributes.lineTransparency = lineTransparency;
        attributes.fillTransparency = fillTransparency;
        attributes.labelTransparency = labelTransparency;
        attributes.showLengthValue = showLengthValue;
        attributes.showAreaValue = showAreaValue;
        attributes.showCoordinateValue = showCoordinateValue;
        attributes.showAngleValuesLine = showAngleValuesLine;
        attributes.showAngleValuesArea = showAngleValuesArea;
        attributes.helpColor = helpColor;
        attributes.perpendicularColor = perpendicularColor;
        attributes.showLabels = showLabels;
        attributes.showCircleRadius = showCircleRadius;
        attributes.showCircleCircumference = showCircleCircumference;
        attributes.showNormalLine = showNormalLine;

        attributes.textFontnameLabels = textFontnameLabels;
        attributes.textStyleLabels = textStyleLabels;
        attributes.textSizeLabels = textSizeLabels;
        attributes.textColorLabels = textColorLabels;
        attributes.outlineColorLabels = outlineColorLabels;
        attributes.fillColorLabels = fillColorLabels;
        attributes.outlineWidthLabels = outlineWidthLabels;
        attributes.outlineTransparencyLabels = outlineTransparencyLabels;
        attributes.fillTransparencyLabels = fillTransparencyLabels;

        attributes.externImageOverlay = externImageOverlay;
        attributes.externColor = externColor;
        attributes.externFillColor = externFillColor;
        attributes.externStroke = externStroke;
        attributes.externOutlineStroke = externOutlineStroke;
        attributes.externComposite = externComposite;
        attributes.externFillComposite = externFillComposite;
        attributes.externImageScale = externImageScale;

        attributes.textText = textText;
        attributes.textFontnameText = textFontnameText;
        attributes.textStyleText = textStyleText;
        attributes.textSizeText = textSizeText;
        attributes.textColorText = textColorText;

        attributes.modelResourceId = modelResourceId;

        attributes.imagePhotoOverlay = imagePhotoOverlay;
        attributes.imagePhotoId = imagePhotoId;
        attributes.imagePhotoPixel1 = imagePhotoPixel1;
        attributes.imagePhotoPixel2 = imagePhotoPixel2;
        attributes.imagePhotoPixel3 = imagePhotoPixel3;

        attributes.hyperlinkUrl = hyperlinkUrl;
        attributes.hyperlinkTooltip = hyperlinkTooltip;
        attributes.hyperlinkLabel = hyperlinkLabel;
        attributes.hyperlinkDescription = hyperlinkDescription;
        attributes.hyperlinkDirectLink = hyperlinkDirectLink;
        return attributes;
    }

    /**
     * Applies a fixed look to the given instance. Labels, circle values and the normal line are
     * hidden. The line, tag outline, area outline and text turn white. The fill is set to 50
     * percent transparency, which is a fill alpha of 0.5. The argument must not be null.
     */
    public static void setSpecialAttributes(GraphicAttributes attributes){
        attributes.setShowLabels(false);
        attributes.setShowCircleRadius(false);
        attributes.setShowCircleCircumference(false);
        attributes.setShowNormalLine(false);
        attributes.setLineColor(Color.WHITE);
        attributes.setOutlineColorTag(Color.WHITE);
        attributes.setOutlineAreaColor(Color.WHITE);
        attributes.setFillTransparency(50);
        attributes.setTextColorText(Color.WHITE);

    }

    /*     SymbolPlacementId    */

    /**
     * Change l'identifiant du placement de symbole.
     * @param symbolPlacementId   L'identifiant du placement de symbole.
     */
    public void setSymbolPlacementId(String symbolPlacementId) {
        this.symbolPlacementId = symbolPlacementId;
    }

    /**
     * V俊if si l'objet m俸ier poss둻e un identifiant de placement de symbole.
     * @return Vrai si l'identifiant du placement de symbole existe.
     */
    public boolean hasSymbolPlacementId() {
        // Both null and the id "0" count as having no symbol placement.
        if(symbolPlacementId == null) {
            return false;
        }
        if(symbolPlacementId.equals("0")) {
            return false;
        }
        return true;
    }

    /**
     * Retourne l'identifiant de placement de symbole.
     * @return L'identifiant de placement de symbole.
     */
    public String getSymbolPlacementId() {
        return symbolPlacementId;
    }

    /*     TextBounds/TagBounds    */

    public void setTextBounds(Rectangle2D bounds) {
        this.textBounds = bounds;
    }

    public Rectangle2D getTextBounds() {
        return textBounds;
    }

    public void setTagBounds(Rectangle2D bounds) {
        this.tagBounds = bounds;
    }

    public Rectangle2D getTagBounds() {
        return tagBounds;
    }

    /*     DrawText    */

    /**
     * Change la valeur qui v俊ifie que l'objet peut disposer de texte.
     * @param drawText
     */
    public void setDrawText(boolean drawText) {
        this.drawText = drawText;
    }

    /**
     * V俊ifie si l'objet m俸ier peut disposer du texte.
     * @return Vrai si la valeur est positive.
     */
    public boolean canDrawText() {
        return this.drawText;
    }

    /*     ExternImageOverlay    */

    /**
     * Change la surcharge graphique附xterne
     * @param overlay   Surcharge graphique
     */
    public void setExternImageOverlay(Image overlay) {
        this.externImageOverlay = overlay;
    }

    /**
     * Change la surcharge de couleur rouge
     */
    public void setExternImageOverlayOnRed() {
        // Uses the red handler image that reset loaded into this instance.
        this.externImageOverlay = vertexHandlerRed;
    }

    /*     ExternColor    */

    /**
     * Change la valeur de la couleur附xterne
     * @param color
     */
    public void setExternColor(Color color) {
        this.externColor = color;
    }

    /**
     * Change la couleur en rouge
     */
    public void setExternColorOnRed() {
        this.externColor = Color.RED;
    }

    /*     ExternFillColor    */

    /**
     * Change la valeur de la couleur de remplissage附xterne
     * @param fillColor
     */
    public void setExternFillColor(Color fillColor) {
        this.externFillColor = fillColor;
    }

    /*     ExternStroke    */

    /**
     * Change la valeur du trait附xterne
     * @param stroke
     */
    public void setExternStroke(int stroke) {
        this.externStroke = stroke;
    }

    /*     ExternOutlineStroke    */

    /**
     * Change la valeur du trait de contour附xterne
     * @param outlineStroke
     */
    public void setExternOutlineStroke(int outlineStroke) {
        this.externOutlineStroke = outlineStroke;
    }

    /*     ExternComposite    */

    /**
     * Change la valeur du composant graphique附xterne
     * @param composite
     */
    public void setExternComposite(int composite) {
        this.externComposite = composite;
    }

    /*     ExternFillComposite    */

    /**
     * Change la valeur du composant graphique de remplissage附xterne
     * @param fillComposite
     */
    public void setExternFillComposite(int fillComposite) {
        this.externFillComposite = fillComposite;
    }

    /*     ExternImageScale    */

    /**
     * Fixe l'échelle externe de l'image à 1.5.
     */
    public void setExternImageScaleOnRed() {
        // externImageScale is -1 after reset, and this is the only method that sets another value.
        // getImageScale therefore returns either -1 or 1.5.
        this.externImageScale = 1.5;
    }

    /*     Image    */

    public Image getVertexHandlerGray() {
        return vertexHandlerGray;
    }

    /**
     * Charge l'image vertex_handler_yellow.png depuis les ressources.
     * @return image.
     */
    static public Image getVertexHandlerYellow() {
        // Static, and reads the resource again on every call. It does not return this instance's
        // vertexHandlerYellow.
        Image image =Resources.getImage("vertex_handler_yellow.png");
        return image;
    }

    /**
     * Retourner l'image pour l'affichage du vertex
     * @return l'icone de l'objet
     */
    public Image getHandler() {
        // A set extern overlay replaces the yellow handler, for example the red handler after
        // setExternImageOverlayOnRed.
        if(externImageOverlay != null) {
            return externImageOverlay;
        } else {
            return vertexHandlerYellow;
        }
    }

    /**
     * Retourne l'image vertex_handler_green.png.
     * @return image.
     */
    public Image getVertexHandlerGreen() {
        return vertexHandlerGreen;
    }

    /**
     * Retourner l'image pour l'affichage du plan de r本芽rence
     * @return L'image de l'objet.
     */
    public Image getImageReferencePlane() {
        // The same overlay rule as getHandler, with the green handler as the fallback.
        if(externImageOverlay != null) {
            return externImageOverlay;
        } else {
            return vertexHandlerGreen;
        }
    }

    /*     Font    */

    /**
     * R本up둻e le nom du font "Dialog"
     * comme font par d眂aut pour les textes de chaque measure.
     *
     * @return Le nom du font des mesures.
     */
    public static String getMeasureFontname() {
        String fontname = TEXT_FONTNAME_DEFAULT;
        return fontname;
    }

    /**
     * Retourne le font par d眂aut
     *
     * @return Le font des mesures.
     */
    public static Font getMeasureFont() {
        // Always Dialog, bold, size 12, independent of any instance.
        return new Font(getMeasureFontname(), Font.BOLD, TEXT_SIZE_DEFAULT);
    }

    /**
     * Retourne le Fonte des labels.
     *
     * @return Le Fonte des labels.
     */
    public Font getFontLabels() {
        // Built from the label settings, which their setters keep within the accepted style and
        // size ranges.
        return new Font(getTextFontnameLabels(), getTextStyleLabels(), getTextSizeLabels());
    }

    public Font getTextFont() {
        return new Font(getTextFontnameText(), getTextStyleText(), getTextSizeText());
    }

    public Font getTagFont() {
        // The size comes from textSizeTag, which setTextSizeTag keeps within 10..20.
        return getTagFontWithSize(getTextSizeTag());
    }

    public static Font getTagFontWithSize(int size) {
        // Uses the measure font name and bold style. textFontnameTag and textStyleTag are not
        // read, so only the size varies.
        return new Font(getMeasureFontname(), Font.BOLD, size);
    }


    /*     LineColor    */


    /**
     * Change la valeur de la couleur de la ligne
     * @param color
     */
    public void setLineColor(Color color) {
        if(color == null) {
            return;
        }
        this.lineColor = color;
    }

    /**
     * R본up둻e la couleur du trait. Si une couleur externe est définie,
     * elle prime sur la couleur du trait.
     * @return Color.
     */
    public Color getLineColor() {
        // When externColor is set, it replaces the line color. The same override applies to the
        // area outline, area fill, help, perpendicular, label text and label outline colors. It
        // does not apply to the text color or the tag colors.
        if(externColor != null) {
            return externColor;
        } else {
            return lineColor;
        }
    }

    /*     LineWidth    */

    /**
     * Change la largeur du trait.
     * @param width
     */
    public void setLineWidth(int width) {
        // Widths outside 1..WIDTH_MAX (1..4) are ignored, and the previous width stays.
        if (width <= 0 || width > WIDTH_MAX) {
            return;
        }
        this.lineWidth = width;
    }

    /**
     * R本up둻e le largeur du trait.
     * @return Le largeur du trait.
     */
    public int getLineWidth() {
        return this.lineWidth;
    }

    /**
     * R본up둻e le largeur du trait. Si une valeur est sp本ifi
     * dans le champ externstroke, sa valeur prime dans le retour.
     * @return Largeur du trait. Si une valeur externe existe, elle sera
     * retourn.
     */
    public float getLineStroke() {
        // An extern stroke of 0 or more replaces the line width, and 0 counts as an override.
        // reset sets -1, which means no override.
        if(externStroke >= 0) {
            return (float) externStroke;
        } else {
            return (float) lineWidth;
        }
    }

    /**
     * Change la valeur du trait.
     * @param stroke    Nouveau trait.
     */
    public void setLineStroke(float stroke) {
        // The fraction is truncated, so 2.7F stores 2. The value is stored without the
        // 1..WIDTH_MAX limit that setLineWidth applies.
        this.lineWidth = (int) stroke;
    }


    /*     ShowFirstArrowhead    */

    /**
     * Change la valeur qui indique que la ligne dois 궸re affich
     * une fleche.
     * @param show
     */
    public void setShowFirstArrowhead(boolean show) {
        this.showFirstArrowhead = show;
    }

    /**
     * R本up둻e la valeur qui v俊ifie que l'objet peut disposer d'une fleche.
     * @return True si l'obet peut disposer d'une fleche.
     */
    public boolean getShowFirstArrowhead() {
        return this.showFirstArrowhead;
    }



    /*     ShowLastArrowhead    */


    /**
     * Change la valeur qui indique que la ligne dois 궸re affich
     * une fleche.
     * @param show
     */
    public void setShowLastArrowhead(boolean show) {
        this.showLastArrowhead = show;
    }

    /**
     * R本up둻e la valeur qui v俊ifie que l'objet peut disposer d'une fleche.
     * @return True si l'obet peut disposer d'une fleche.
     */
    public boolean getShowLastArrowhead() {
        return this.showLastArrowhead;
    }



    /*     OutlineAreaColor    */

    /**
     * Change la couleur de la ligne de contour.
     * @param color
     */
    public void setOutlineAreaColor(Color color) {
        if(color == null) {
            return;
        }
        this.outlineAreaColor = color;
    }

    /**
     * Retourne la couleur du contour.
     * @return Couleur de contour.
     */
    public Color getOutlineAreaColor() {
        if(externColor != null) {
            return externColor;
        } else {
            return this.outlineAreaColor;
        }
    }



    /*     FillAreaColor    */

    /**
     * Change la couleur du remplissage.
     * @param color
     */
    public void setFillAreaColor(Color color) {
        if(color == null) {
            return;
        }
        this.fillAreaColor = color;
    }

    /**
     * Retourne la couleur de remplissage.
     * @return Couleur de remplissage.
     */
    public Color getFillAreaColor() {
        if(externColor != null) {
            return externColor;
        }
        return this.fillAreaColor;
    }


    /*     OutlineAreaWidth    */

    /**
     * Change la largeur du trait de contour.
     * @param width
     */
    public void setOutlineAreaWidth(int width) {
        // Same 1..4 range as the line width.
        if (width <= 0 || width > WIDTH_MAX) {
            return;
        }
        this.outlineAreaWidth = width;
    }

    /**
     * Retourne la valeur de largeur du trait de contour.
     * @return Largeur du trait de contour.
     */
    public int getOutlineAreaWidth() {
        return this.outlineAreaWidth;
    }


    /**
     * Retourne la valeur de largeur du trait de contour. Si une valeur est
     * pr本ise dans le champ externstroke, sa valeur prime dans le retour.
     * @return Largeur du trait de contour. Si une valeur externe existe, elle
     * sera retourn.
     */
    public float getOutlineAreaStroke() {
        if(externStroke >= 0) {
            return (float) externStroke;
        } else {
            return (float) outlineAreaWidth;
        }
    }

    /**
     * Change la valeur de la largeur du trait de contour
     * @param stroke    Nouveau valeur de trait
     */
    public void setOutlineAreaStroke(float stroke) {
        // Truncates like setLineStroke, so 3.9F stores 3. The width is not limited to 1..WIDTH_MAX
        // here.
        this.outlineAreaWidth = (int) stroke;
    }


    /*     SymbolIcon    */

    public void setImageSymbolIcon(ImageSymbol symbol) {
        this.imageSymbolIcon = symbol;
    }

    public ImageSymbol getImageSymbolIcon() {
        return this.imageSymbolIcon;
    }

    public Image getImageIcon() {
        // Null when no icon symbol is set.
        if(imageSymbolIcon == null) {
            return null;
        }
        return imageSymbolIcon.getImage();
    }

    public boolean hasImageIcon() {
        if(imageSymbolIcon == null) {
            return false;
        }
        return true;
    }


    /*     ImageIconSize    */

    public String setImageIconSize(String value) {
        // SIZE_ICON (48) is passed to Numbers.getInteger as the default. Any result below 16 is
        // replaced by 48, and there is no upper bound. The stored size is returned as text, so "8"
        // gives "48" and "32" gives "32".
        imageIconSize = Numbers.getInteger(value, SIZE_ICON);
        if(imageIconSize < 16) {
            imageIconSize = SIZE_ICON;
        }
        return "" + imageIconSize;
    }

    public int getImageIconSize() {
        return imageIconSize;
    }


    /*     IconUrl    */

    /**
     * Change l'URL de l'icone.
     * @param url
     */
    public void setImageIconUrl(String url) {
        this.imageIconUrl = url;
    }

    /**
     * Retourne l'URL de l'icone.
     * @return URL de l'icone
     */
    public String getImageIconUrl() {
        return this.imageIconUrl;
    }

    public boolean hasImageIconUrl() {
        // Null or a length of 0 counts as no URL. Whitespace is not trimmed here.
        if(imageIconUrl == null || Strings.getLength(imageIconUrl) <= 0) {
            return false;
        }
        return true;
    }


    /*     ImageIconPin    */

    public void setImageIconPin(boolean pin) {
        this.imageIconPin = pin;
    }

    public boolean getImageIconPin() {
        return this.imageIconPin;
    }


    /*     TextTag    */

    public void setTextTag(Object text) {
        // Text whose trimmed string form is empty is stored as null, so hasTextTag is false for
        // it. Any other text is stored untrimmed.
        if((text != null)
                && (Strings.getLength(Strings.trim(Strings.toString(text))) == 0)) {
            textTag = null;
        } else
            if(text == null) {
                textTag = null;
            } else {
                textTag = text.toString();
            }
    }

    public String getTextTag() {
        // Null reads as "", so use hasTextTag to tell an unset tag from one with text.
        if(textTag == null) {
            return "";
        }
        return textTag;
    }


    public boolean hasTextTag() {
        if(textTag == null) {
            return false;
        }
        return true;
    }


    /*     TextFontnameTag    */

    public void setTextFontnameTag(String fontname) {
        if(fontname == null) {
            return;
        }
        this.textFontnameTag = fontname;
    }

    public String getTextFontnameTag() {
        return textFontnameTag;
    }


    /*     TextStyleTag    */

    public void setTextStyleTag(int style) {
        // Only Font.PLAIN (0) to Font.ITALIC (2) is accepted. BOLD | ITALIC (3) is ignored along
        // with any other value, and the previous style stays.
        if(     (style < Font.PLAIN)
                || (style > Font.ITALIC)) {
            return;
        }
        this.textStyleTag = style;
    }

    public int getTextStyleTag() {
        return this.textStyleTag;
    }


    /*     TextSizeTag    */

    public void setTextSizeTag(int size) {
        // Sizes outside TEXT_SIZE_MIN..TEXT_SIZE_MAX (10..20) are ignored, and the previous size
        // stays.
        if(     (size < TEXT_SIZE_MIN)
                || (size > TEXT_SIZE_MAX)) {
            return;
        }
        this.textSizeTag = size;
    }

    public int getTextSizeTag() {
        return this.textSizeTag;
    }


    /*     ImageSymbolTag    */

    public void setImageSymbolTag(ImageSymbol symbol) {
        this.imageSymbolTag = symbol;
    }

    public ImageSymbol getImageSymbolTag() {
        return this.imageSymbolTag;
    }

    public Image getImageTag() {
        // Null when no tag symbol is set.
        if(imageSymbolTag == null) {
            return null;
        }
        return imageSymbolTag.getImage();
    }


    /*     TagUrl    */

    /**
     * Change l'URL du symbole.
     * @param url
     */
    public void setImageTagUrl(String url) {
        this.imageTagUrl = url;
    }

    /**
     * Retourne l'URL du symbole.
     * @return URL du symbole
     */
    public String getImageTagUrl() {
        return this.imageTagUrl;
    }

    public boolean hasImageTagUrl() {
        // Null or a length of 0 counts as no URL. Whitespace is not trimmed here.
        if(imageTagUrl == null || Strings.getLength(imageTagUrl) <= 0) {
            return false;
        }
        return true;
    }


    /*     OutlineColorTag    */

    public void setOutlineColorTag(Color color) {
        if(color == null) {
            return;
        }
        this.outlineColorTag = color;
    }

    public Color getOutlineColorTag() {
        return outlineColorTag;
    }


    /*     FillColorTag    */

    public void setFillColorTag(Color color) {
        if(color == null) {
            return;
        }
        this.fillColorTag = color;
    }

    public Color getFillColorTag() {
        return fillColorTag;
    }


    /*     OutlineWidthTag    */

    public void setOutlineWidthTag(int width) {
        // Tag outline widths may be 0, unlike line widths, so the accepted range is 0..4.
        if(     (width < WIDTH_OUTLINE_MIN)
                || (width > WIDTH_MAX)) {
            return;
        }
        this.outlineWidthTag = width;
    }

    public int getOutlineWidthTag() {
        return this.outlineWidthTag;
    }


    /**
     * R本up둻e la largeur du trait du contour du tag.
     * @return Largeur du trait de contour.
     */
    public float getOutlineStrokeTag() {
        // No extern override applies to the tag outline, unlike getOutlineStrokeLabels.
        return (float) outlineWidthTag;
    }

    /**
     * Change la valeur de la largeur du trait de contour
     * @param stroke    Nouvelle valeur de trait
     */
    public void setOutlineStrokeTag(float stroke) {
        // Truncates, so 1.9F stores 1. The width is not limited to 0..WIDTH_MAX here.
        this.outlineWidthTag = (int) stroke;
    }


    /*     IconTransparency    */

    public void setIconTransparency(int transparency) {
        // Values outside 0..100 are ignored, and the previous transparency stays.
        if(     (transparency < TRANSPARENCY_MIN)
                || (transparency > TRANSPARENCY_MAX)) {
            return;
        }
        this.iconTransparency = transparency;
    }

    public int getIconTransparency() {
        return iconTransparency;
    }

    public float getIconComposite() {
        // An extern composite of 0 or more replaces the computed alpha. reset sets it to -1, so
        // the transparency is used by default. The field is an int, so an override can only be a
        // whole number such as 0 or 1.
        if(externComposite >= 0) {
            return (float) externComposite;
        }
        // Turns the transparency percentage into an alpha. For transparency 20 this gives (100 -
        // 20) / 100 = 0.8, for 0 it gives 1.0 (opaque), and for 100 it gives 0.0. The float casts
        // make this a float division; integer division would give only 0 or 1.
        return ((float)(TRANSPARENCY_MAX - iconTransparency) / (float)TRANSPARENCY_MAX);
    }

    public void setIconComposite(float composite) {
        // Inverse of getIconComposite, truncated to int: 0.75 stores 25 and 1.0 stores 0. The
        // result is stored without the 0..100 check that setIconTransparency applies.
        this.iconTransparency = (int)((1.0f - composite) * 100.0);
    }



    /*     LineTransparency    */

    public void setLineTransparency(int transparency) {
        if(     (transparency < TRANSPARENCY_MIN)
                || (transparency > TRANSPARENCY_MAX)) {
            return;
        }
        this.lineTransparency = transparency;
    }

    public int getLineTransparency() {
        return lineTransparency;
    }
    public float getLineComposite() {
        if(externComposite >= 0) {
            return (float) externComposite;
        }
        // With the default line transparency of 0, this returns 1.0.
        return ((float)(TRANSPARENCY_MAX - lineTransparency) / (float)TRANSPARENCY_MAX);
    }
    public void setLineComposite(float composite) {
        // Same conversion as setIconComposite, so 0.5 stores 50.
        this.lineTransparency = (int)((1.0f - composite) * 100.0);
    }


    /*     FillTransparency    */

    public void setFillTransparency(int transparency) {
        if(     (transparency < TRANSPARENCY_MIN)
                || (transparency > TRANSPARENCY_MAX)) {
            return;
        }
        this.fillTransparency = transparency;
    }

    public int getFillTransparency() {
        return fillTransparency;
    }

    public float getFillComposite() {
        // Area fill uses its own override, externFillComposite, rather than externComposite. This
        // lets the fill alpha be overridden apart from the line alpha.
        if(externFillComposite >= 0) {
            return (float) externFillComposite;
        }
        // With the default fill transparency of 100, this returns 0.0.
        return ((float)(TRANSPARENCY_MAX - fillTransparency) / (float)TRANSPARENCY_MAX);
    }
    public void setFillComposite(float composite) {
        // Same conversion, so 0.25 stores 75. That value later reads back as a fill alpha of 0.75.
        this.fillTransparency = (int)((1.0f - composite) * 100.0);
    }


    /*     ImageScale    */

    public double getImageScale() {
        // Returns -1 until setExternImageScaleOnRed has run on this instance or on the one it was
        // copied from.
        return externImageScale;
    }


    /*     LabelTransparency    */

    public void setLabelTransparency(int transparency) {
        if(     (transparency < TRANSPARENCY_MIN)
                || (transparency > TRANSPARENCY_MAX)) {
            return;
        }
        this.labelTransparency = transparency;
    }

    public int getLabelTransparency() {
        return labelTransparency;
    }

    public float getLabelComposite() {
        if(externComposite >= 0) {
            return (float) externComposite;
        }
        // With the default label transparency of 0, this returns 1.0.
        return ((float)(TRANSPARENCY_MAX - labelTransparency) / (float)TRANSPARENCY_MAX);
    }
    public void setLabelComposite(float composite) {
        // Same conversion as the other composite setters. The stored transparency is not
        // range-checked.
        this.labelTransparency = (int)((1.0f - composite) * 100.0);
    }


    /*     HelpColor    */

    /**
     * Change la couleur des lignes d'aules pour mesurer.
     * @param color
     */
    public void setHelpColor(Color color) {
        if(color == null) {
            return;
        }
        helpColor = color;
    }

    /**
     * Retourne la couleur des lignes d'aules pour mesurer.
     * @return Couleur des lignes d'aules pour mesurer.
     */
    public Color getHelpColor() {
        if(externColor != null) {
            return externColor;
        } else {
            return helpColor;
        }

    }

    /*     PerpendicularColor    */

    /**
     * Change la couleur des lignes des perpendiculaires.
     * @param color
     */
    public void setPerpendicularColor(Color color) {
        if(color == null) {
            return;
        }
        perpendicularColor = color;
    }

    /**
     * Retourne la couleur des lignes des perpendiculaires.
     * @return Couleur des lignes des perpendiculaires.
     */
    public Color getPerpendicularColor() {
        if(externColor != null) {
            return externColor;
        } else {
            return perpendicularColor;
        }
    }


    /*     ShowLabels    */

    /**
     * Change la valeur qui indique que les labels doivent être affichés.
     * @param show
     */
    public void setShowLabels(boolean show) {
        this.showLabels = show;
    }

    /**
     * Retourne la valeur qui indique que les labels doivent être affichés.
     * @return Si les labels doivent être affichés.
     */
    public boolean getShowLabels() {
        return this.showLabels;
    }

    /**
     * Récupère la valeur qui indique que les labels doivent être affichés.
     * @return True si les labels doivent être affichés.
     */
    public boolean showLabels() {
        // Returns the same flag as getShowLabels.
        return this.showLabels;
    }


    /*     ShowLengthValue    */

    /**
     * Change la valeur qui indique que les values doivent être affichées.
     * @param show
     */
    public void setShowLengthValue(boolean show) {
        this.showLengthValue = show;
    }

    /**
     * Retourne la valeur qui indique que les values doivent être affichées.
     * @return Si les values doivent être affichées.
     */
    public boolean getShowLengthValue() {
        return this.showLengthValue;
    }


    /*     ShowAreaValue    */

    /**
     * Change la valeur qui indique que les values doivent être affichées.
     * @param show
     */
    public void setShowAreaValue(boolean show) {
        this.showAreaValue = show;
    }

    /**
     * Retourne la valeur qui indique que les values doivent être affichées.
     * @return Si les values doivent être affichées.
     */
    public boolean getShowAreaValue() {
        return this.showAreaValue;
    }


    /*     ShowCoordinateValue    */

    /**
     * Change la valeur qui indique que les values doivent être affichées.
     * @param show
     */
    public void setShowCoordinateValue(boolean show) {
        this.showCoordinateValue = show;
    }

    /**
     * Retourne la valeur qui indique que les values doivent être affichées.
     * @return Si les values doivent être affichées.
     */
    public boolean getShowCoordinateValue() {
        return this.showCoordinateValue;
    }


    /*     ShowAngleValuesLine    */

    /**
     * Change la valeur qui indique que les values doivent être affichées.
     * @param show
     */
    public void setShowAngleValuesLine(boolean show) {
        this.showAngleValuesLine = show;
    }

    /**
     * Retourne la valeur qui indique que les values doivent être affichées.
     * @return Si les values doivent être affichées.
     */
    public boolean getShowAngleValuesLine() {
        return this.showAngleValuesLine;
    }


    /*     ShowAngleValuesArea    */

    /**
     * Change la valeur qui indique que les values doivent être affichées.
     * @param show
     */
    public void setShowAngleValuesArea(boolean show) {
        this.showAngleValuesArea = show;
    }

    /**
     * Retourne la valeur qui indique que les values doivent être affichées.
     * @return Si les values doivent être affichées.
     */
    public boolean getShowAngleValuesArea() {
        return this.showAngleValuesArea;
    }



    /*     ShowCircleRadius    */

    /**
     * Change la valeur qui indique que le rayon du cercle doit être affiché.
     * @param show
     */
    public void setShowCircleRadius(boolean show) {
        this.showCircleRadius = show;
    }

    /**
     * Retourne la valeur qui indique que le rayon du cercle dois 궸re affich.
     * @return Si le rayon du cercle dois 궸re affich.
     */
    public boolean getShowCircleRadius() {
        return this.showCircleRadius;
    }

    /**
     * R본up둻e la valeur qui v俊ifie que l'objet peut disposer du rayon du cercle.
     * @return True si l'obet peut disposer du rayon du cercle.
     */
    public boolean showCircleRadius() {
        // Returns the same flag as getShowCircleRadius.
        return this.showCircleRadius;
    }


    /*     ShowCircleCircumference    */

    /**
     * Change la valeur qui indique que le diam둻re du cercle dois 궸re affich.
     * @param show
     */
    public void setShowCircleCircumference(boolean show) {
        this.showCircleCircumference = show;
    }

    /**
     * Retourne la valeur qui indique que le diam둻re du cercle dois 궸re affich.
     * @return Si le diam둻re du cercle dois 궸re affich.
     */
    public boolean getShowCircleCircumference() {
        return this.showCircleCircumference;
    }

    /**
     * R본up둻e la valeur qui v俊ifie que l'objet peut disposer du diam둻re du cercle.
     * @return True si l'obet peut disposer du diam둻re du cercle.
     */
    public boolean showCircleCircumference() {
        // Returns the same flag as getShowCircleCircumference.
        return this.showCircleCircumference;
    }


    /*     ShowNormalLine    */

    /**
     * Change la valeur qui indique que la ligne avec la direction nomale dois 궸re affich.
     * @param show
     */
    public void setShowNormalLine(boolean show) {
        this.showNormalLine = show;
    }

    /**
     * Retourne la valeur qui indique que la ligne avec la direction nomale dois 궸re affich.
     * @return Si la ligne avec la direction nomale dois 궸re affich.
     */
    public boolean getShowNormalLine() {
        return this.showNormalLine;
    }

    /**
     * R본up둻e la valeur qui v俊ifie que l'objet peut disposer de la ligne nomale.
     * @return True si l'obet peut disposer de la ligne nomale.
     */
    public boolean showNormalLine() {
        // Returns the same flag as getShowNormalLine.
        return this.showNormalLine;
    }


    /*     TextFontnameLabels    */

    /**
     * Change le nom du Fonte des labels.
     * @param fontname
     */
    public void setTextFontnameLabels(String fontname) {
        if(fontname == null) {
            return;
        }
        this.textFontnameLabels = fontname;
    }

    /**
     * R본up둻e le nom du Fonte des labels.
     * @return Le nom du Fonte des labels.
     */
    public String getTextFontnameLabels() {
        String fontname;
        fontname = textFontnameLabels;
        return fontname;
    }


    /*     TextStyleLabels    */

    /**
     * Change le style du texte des labels.
     * @param style
     */
    public void setTextStyleLabels(int style) {
        // Same style range as the tag: 0..2, so bold italic is rejected.
        if(     (style < Font.PLAIN)
                || (style > Font.ITALIC)) {
            return;
        }
        this.textStyleLabels = style;
    }

    /**
     * R본up둻e le style du texte des labels.
     * @return Le style du texte des labels.
     */
    public int getTextStyleLabels() {
        return this.textStyleLabels;
    }


    /*     TextSizeLabels    */

    /**
     * Change la taille du texte des labels.
     * @param size
     */
    public void setTextSizeLabels(int size) {
        if(     (size < TEXT_SIZE_MIN)
                || (size > TEXT_SIZE_MAX)) {
            return;
        }
        this.textSizeLabels = size;
    }

    /**
     * R본up둻e la taille du texte des labels.
     * @return La taille du texte des labels.
     */
    public int getTextSizeLabels() {
        return this.textSizeLabels;
    }


    /*     TextColorLabels    */

    /**
     * Change la couleur du texte des labels.
     * @param color
     */
    public void setTextColorLabels(Color color) {
        if(color == null) {
            return;
        }
        this.textColorLabels = color;
    }

    /**
     * R본up둻e la couleur du texte des labels.
     * @return La couleur du texte des labels.
     */
    public Color getTextColorLabels() {
        if(externColor != null) {
            return externColor;
        } else {
            return textColorLabels;
        }
    }


    /*     OutlineColorLabels    */

    /**
     * Change la couleur du contour des labels.
     * @param color
     */
    public void setOutlineColorLabels(Color color) {
        if(color == null) {
            return;
        }
        this.outlineColorLabels = color;
    }

    /**
     * R본up둻e la couleur du contour des labels.
     * @return La couleur du contour des labels.
     */
    public Color getOutlineColorLabels() {
        if(externColor != null) {
            return externColor;
        }
        return this.outlineColorLabels;
    }


    /*     FillColorLabels    */

    /**
     * Change la couleur de remplissage des labels.
     * @param color
     */
    public void setFillColorLabels(Color color) {
        if(color == null) {
            return;
        }
        this.fillColorLabels = color;
    }

    /**
     * R본up둻e la couleur de remplissage des labels.
     * @return La couleur de remplissage des labels.
     */
    public Color getFillColorLabels() {
        // Label fill is overridden by externFillColor, whereas getFillAreaColor is overridden by
        // externColor.
        if(externFillColor != null) {
            return externFillColor;
        }
        return this.fillColorLabels;
    }


    /*     OutlineWidthLabels    */

    /**
     * Change la largeur du contour des labels.
     * @param width
     */
    public void setOutlineWidthLabels(int width) {
        // Label outline widths accept 0..4. The default is 0.
        if(     (width < WIDTH_OUTLINE_MIN)
                || (width > WIDTH_MAX)) {
            return;
        }
        this.outlineWidthLabels = width;
    }

    /**
     * R본up둻e la largeur du contour des labels.
     * @return La largeur du contour des labels.
     */
    public int getOutlineWidthLabels() {
        return this.outlineWidthLabels;
    }

    /**
     * R본up둻e la largeur du trait du contour des labels.
     * @return Largeur du trait de contour.
     */
    public float getOutlineStrokeLabels() {
        // An externOutlineStroke of 0 or more replaces the label outline width.
        if(externOutlineStroke >= 0) {
            return (float) externOutlineStroke;
        } else {
            return (float) outlineWidthLabels;
        }
    }


    /*     OutlineTransparencyLabels    */

    /**
     * Change la transparence du contour des labels.
     * @param transparency
     */
    public void setOutlineTransparencyLabels(int transparency) {
        if(     (transparency < TRANSPARENCY_MIN)
                || (transparency > TRANSPARENCY_MAX)) {
            return;
        }
        this.outlineTransparencyLabels = transparency;
    }

    /**
     * R본up둻e la transparence du contour des labels.
     * @return La transparence du contour des labels.
     */
    public int getOutlineTransparencyLabels() {
        return this.outlineTransparencyLabels;
    }

    /**
     * Retourne la valeur du composant graphique.
     * @return Composant graphique.
     */
    public float getOutlineCompositeLabels() {
        // Label outline alpha follows the same externComposite override as the line. With the
        // default transparency of 0, the result is 1.0.
        if(externComposite >= 0) {
            return (float) externComposite;
        }
        return ((float)(TRANSPARENCY_MAX - outlineTransparencyLabels) / (float)TRANSPARENCY_MAX);
    }


    /*     FillTransparencyLabels    */

    /**
     * Change la transparence du remplissage des labels.
     * @param transparency
     */
    public void setFillTransparencyLabels(int transparency) {
        if(     (transparency < TRANSPARENCY_MIN)
                || (transparency > TRANSPARENCY_MAX)) {
            return;
        }
        this.fillTransparencyLabels = transparency;
    }

    /**
     * R본up둻e la transparence du remplissage des labels.
     * @return La transparence du remplissage des labels.
     */
    public int getFillTransparencyLabels() {
        return this.fillTransparencyLabels;
    }

    /**
     * Retourne la valeur du composant graphique.
     * @return Composant graphique.
     */
    public float getFillCompositeLabels() {
        // Label fill reads externComposite, not externFillComposite, so it follows the line
        // override. With the default fill transparency of 20, the result is 0.8.
        if(externComposite >= 0) {
            return (float) externComposite;
        }
        return ((float)(TRANSPARENCY_MAX - fillTransparencyLabels) / (float)TRANSPARENCY_MAX);
    }

    /*     TextText    */

    public void setTextText(Object text) {
        // Same rule as setTextTag: blank text becomes null, and other text is kept untrimmed.
        if((text != null)
                && (Strings.getLength(Strings.trim(Strings.toString(text))) == 0)) {
            textText = null;
        } else
            if(text == null) {
                textText = null;
            } else {
                textText = text.toString();
            }
    }

    public String getTextText() {
        // Null reads as "". hasTextText tells the two cases apart.
        if(textText == null) {
            return "";
        }
        return textText;
    }

    public boolean hasTextText() {
        if(textText == null) {
            return false;
        }
        return true;
    }


    /*     TextFontnameText    */

    public void setTextFontnameText(String fontname) {
        if(fontname == null) {
            return;
        }
        this.textFontnameText = fontname;
    }

    public String getTextFontnameText() {
        String fontname;
        fontname = textFontnameText;
        return fontname;
    }


    /*     TextStyleText    */

    public void setTextStyleText(int style) {
        // Same style range as the tag: 0..2, so bold italic is rejected.
        if(     (style < Font.PLAIN)
                || (style > Font.ITALIC)) {
            return;
        }
        this.textStyleText = style;
    }

    public int getTextStyleText() {
        return this.textStyleText;
    }


    /*     TextSizeText    */

    public void setTextSizeText(int size) {
        if(     (size < TEXT_SIZE_MIN)
                || (size > TEXT_SIZE_MAX)) {
            return;
        }
        this.textSizeText = size;
    }

    public int getTextSizeText() {
        return this.textSizeText;
    }


    /*     TextColorText    */

    /**
     * Change la couleur du texte.
     * @param color
     */
    public void setTextColorText(Color color) {
        if(color == null) {
            return;
        }
        this.textColorText = color;
    }

    /**
     * Récupère la couleur du texte.
     * @return La couleur du texte.
     */
    public Color getTextColorText() {
        // Not overridden by externColor, unlike the label colors.
        return textColorText;
    }


    /*     ModelResourceId    */

    public void setModelResourceId(Object id, MeasureModelManager manager) {
        // Unlike the text and hyperlink setters, the string form is not trimmed here. "" becomes
        // null, but " " is stored as it is.
        if((id != null) && (Strings.getLength(Strings.toString(id)) == 0)) {
            modelResourceId = null;
        } else
            if(id == null) {
                modelResourceId = null;
            } else {
                modelResourceId = id.toString();
            }

        // loadSymbol is called every time, even with null when the id was null or empty. The
        // manager must not be null, or this throws NullPointerException after the field has
        // already changed.
        manager.loadSymbol(modelResourceId);
    }

    public String getModelResourceId() {
        return modelResourceId;
    }

    public boolean hasModelResourceId() {
        // False after null or "" was passed to setModelResourceId.
        if(modelResourceId == null) {
            return false;
        }
        return true;
    }


    /*     ImagePhotoOverlay    */

    public void setImagePhotoOverlay(String overlay) {
        // Blank text becomes null, and null passes through as null.
        if((overlay != null)
                && (Strings.getLength(Strings.trim(overlay)) == 0)) {
            imagePhotoOverlay = null;
        } else {
            imagePhotoOverlay = overlay;
        }
    }

    public String getImagePhotoOverlay() {
        return imagePhotoOverlay;
    }


    /*     ImagePhotoId    */

    public void setImagePhotoId(String id) {
        // Blank text becomes null, and null passes through as null.
        if((id != null)
                && (Strings.getLength(Strings.trim(id)) == 0)) {
            imagePhotoId = null;
        } else {
            imagePhotoId = id;
        }
    }

    public String getImagePhotoId() {
        return imagePhotoId;
    }


    /*     ImagePhotoPixels    */

    public void clearImagePhotoPixels() {
        // Clearing all three slots lets setImagePhotoPixels start again from slot 1.
        imagePhotoPixel1 = null;
        imagePhotoPixel2 = null;
        imagePhotoPixel3 = null;
    }

    public boolean allImagePhotoPixels() {
        // True only when all three slots hold a value. The values themselves are not parsed.
        if(     (imagePhotoPixel1 == null)
                || (imagePhotoPixel2 == null)
                || (imagePhotoPixel3 == null)) {
            return false;
        }
        return true;
    }

    /** Stores the coordinate in the first free pixel slot; does nothing when all three are set. */
    public void setImagePhotoPixels(Coord2dDouble coord) {
        // After clearImagePhotoPixels, three calls fill slots 1, 2 and 3 in that order. Each slot
        // holds X and Y joined by ";", the form that getCoordImagePhotoPixel1..3 reads back.
        if(imagePhotoPixel1 == null) {
            imagePhotoPixel1 = coord.getX() + ";" + coord.getY();
        } else
            if(imagePhotoPixel2 == null) {
                imagePhotoPixel2 = coord.getX() + ";" + coord.getY();
            } else
                if(imagePhotoPixel3 == null) {
                    imagePhotoPixel3 = coord.getX() + ";" + coord.getY();
                }
    }

    public void changeImagePhotoPixel1(Coord2dDouble coord) {
        // Overwrites slot 1 whether or not it is already set, unlike setImagePhotoPixels.
        imagePhotoPixel1 = coord.getX() + ";" + coord.getY();
    }

    public void changeImagePhotoPixel2(Coord2dDouble coord) {
        imagePhotoPixel2 = coord.getX() + ";" + coord.getY();
    }

    public void changeImagePhotoPixel3(Coord2dDouble coord) {
        imagePhotoPixel3 = coord.getX() + ";" + coord.getY();
    }

    public String getImagePhotoPixel1() {
        return imagePhotoPixel1;
    }

    public String getImagePhotoPixel2() {
        return imagePhotoPixel2;
    }

    public String getImagePhotoPixel3() {
        return imagePhotoPixel3;
    }

    public Coord2dDouble getCoordImagePhotoPixel1() {
        String[] ss;
        if(imagePhotoPixel1 == null) {
            return null;
        }
        ss = Strings.split(imagePhotoPixel1, ";");
        // A value that does not split into exactly two parts on ";" yields null. Parts that are
        // not numbers make Double.parseDouble throw NumberFormatException.
        if(ss.length != 2) {
            return null;
        }
        return new Coord2dDouble(Double.parseDouble(ss[0]), Double.parseDouble(ss[1]));
    }

    public Coord2dDouble getCoordImagePhotoPixel2() {
        String[] ss;
        if(imagePhotoPixel2 == null) {
            return null;
        }
        ss = Strings.split(imagePhotoPixel2, ";");
        // Same rule as pixel 1: anything other than two parts gives null.
        if(ss.length != 2) {
            return null;
        }
        return new Coord2dDouble(Double.parseDouble(ss[0]), Double.parseDouble(ss[1]));
    }

    public Coord2dDouble getCoordImagePhotoPixel3() {
        String[] ss;
        if(imagePhotoPixel3 == null) {
            return null;
        }
        ss = Strings.split(imagePhotoPixel3, ";");
        // Same rule as pixel 1: anything other than two parts gives null.
        if(ss.length != 2) {
            return null;
        }
        return new Coord2dDouble(Double.parseDouble(ss[0]), Double.parseDouble(ss[1]));
    }

    public void setImagePhotoPixel1(String pixel) {
        // Blank text becomes null. Anything else is stored as given, without checking that it has
        // the "x;y" form.
        if((pixel != null)
                && (Strings.getLength(Strings.trim(pixel)) == 0)) {
            imagePhotoPixel1 = null;
        } else {
            imagePhotoPixel1 = pixel;
        }
    }

    public void setImagePhotoPixel2(String pixel) {
        if((pixel != null)
                && (Strings.getLength(Strings.trim(pixel)) == 0)) {
            imagePhotoPixel2 = null;
        } else {
            imagePhotoPixel2 = pixel;
        }
    }

    public void setImagePhotoPixel3(String pixel) {
        if((pixel != null)
                && (Strings.getLength(Strings.trim(pixel)) == 0)) {
            imagePhotoPixel3 = null;
        } else {
            imagePhotoPixel3 = pixel;
        }
    }


    /*     HyperlinkUrl    */

    public void setHyperlinkUrl(Object url) {
        // Blank text becomes null, after which getHyperlinkUrl returns "" and hasHyperlinkUrl
        // returns false.
        if((url != null) && (Strings.getLength(Strings.trim(Strings.toString(url))) == 0)) {
            hyperlinkUrl = null;
        } else
            if(url == null) {
                hyperlinkUrl = null;
            } else {
                hyperlinkUrl = url.toString();
            }
    }

    public String getHyperlinkUrl() {
        if(hyperlinkUrl == null) {
            return "";
        }
        return hyperlinkUrl;
    }

    public boolean hasHyperlinkUrl() {
        if(hyperlinkUrl == null) {
            return false;
        }
        return true;
    }


    /*     HyperlinkTooltip    */

    public void setHyperlinkTooltip(Object tooltip) {
        // Same blank-to-null rule as the URL.
        if((tooltip != null)
                && (Strings.getLength(Strings.trim(Strings.toString(tooltip))) == 0)) {
            hyperlinkTooltip = null;
        } else
            if(tooltip == null) {
                hyperlinkTooltip = null;
            } else {
                hyperlinkTooltip = tooltip.toString();
            }
    }

    public String getHyperlinkTooltip() {
        if(hyperlinkTooltip == null) {
            return "";
        }
        return hyperlinkTooltip;
    }

    public boolean hasHyperlinkTooltip() {
        if(hyperlinkTooltip == null) {
            return false;
        }
        return true;
    }


    /*     HyperlinkLabel    */

    public void setHyperlinkLabel(Object label) {
        // Same blank-to-null rule as the URL.
        if((label != null) && (Strings.getLength(Strings.trim(Strings.toString(label))) == 0)) {
            hyperlinkLabel = null;
        } else
            if(label == null) {
                hyperlinkLabel = null;
            } else {
                hyperlinkLabel = label.toString();
            }
    }

    public String getHyperlinkLabel() {
        if(hyperlinkLabel == null) {
            return "";
        }
        return hyperlinkLabel;
    }

    public boolean hasHyperlinkLabel() {
        if(hyperlinkLabel == null) {
            return false;
        }
        return true;
    }


    /*     HyperlinkDescription    */

    public void setHyperlinkDescription(Object description) {
        // Same blank-to-null rule as the URL.
        if((description != null)
                && (Strings.getLength(Strings.trim(Strings.toString(description))) == 0)) {
            hyperlinkDescription = null;
        } else
            if(description == null) {
                hyperlinkDescription = null;
            } else {
                hyperlinkDescription = description.toString();
            }
    }

    public String getHyperlinkDescription() {
        if(hyperlinkDescription == null) {
            return "";
        }
        return hyperlinkDescription;
    }

    public boolean hasHyperlinkDescription() {
        if(hyperlinkDescription == null) {
            return false;
        }
        return true;
    }


    /*     HyperlinkDirectLink    */

    public void setHyperlinkDirectLink(boolean directLink) {
        this.hyperlinkDirectLink = directLink;
    }

    public boolean getHyperlinkDirectLink() {
        return this.hyperlinkDirectLink;
    }


    public float getHandlerComposite() {
        // Always 1, which is fully opaque. It is not affected by externComposite or by any
        // transparency.
        return (float) 1;
    }


    /*     LimitedImageValue    */

    public int getLimitedImageValue() {
        // Always returns the constant, 10, for every instance.
        return LIMITED_IMAGE_VALUE;
    }


    /*     Debug    */

    public void printAttributes() {
        Message.print("GraphicAttributes", "--------GRAPHIC ATTRIBUTES---------");
        // Color fields are never null at this point. reset gives them constants and their setters
        // ignore null, so toString cannot throw.
        Message.print("GraphicAttributes", "Line color : " + lineColor.toString());
        Message.print("GraphicAttributes", "Line width : " + lineWidth);
        Message.print("GraphicAttributes", "Show first arrowhead : " + showFirstArrowhead);
        Message.print("GraphicAttributes", "Show last arrowhead : " + showLastArrowhead);
        Message.print("GraphicAttributes", "Outline area color : " + outlineAreaColor.toString());
        Message.print("GraphicAttributes", "Fill area color : " + fillAreaColor.toString());
        Message.print("GraphicAttributes", "Outline area width : " + outlineAreaWidth);
        Message.print("GraphicAttributes", "Image icon : " + imageSymbolIcon);
        Message.print("GraphicAttributes", "Image icon size : " + imageIconSize);
        Message.print("GraphicAttributes", "Image icon URL : " + imageIconUrl);
        Message.print("GraphicAttributes", "Image icon Pin : " + imageIconPin);
        Message.print("GraphicAttributes", "Text tag : " + textTag);
        Message.print("GraphicAttributes", "Text fontname tag : " + textFontnameTag);
        Message.print("GraphicAttributes", "Text style tag : " + textStyleTag);
        Message.print("GraphicAttributes", "Text size tag : " + textSizeTag);
        Message.print("GraphicAttributes", "Image tag : " + imageSymbolTag);
        Message.print("GraphicAttributes", "Image tag URL : " + imageTagUrl);
        Message.print("GraphicAttributes", "Outline color tag : " + outlineColorTag.toString());
        Message.print("GraphicAttributes", "Fill color tag : " + fillColorTag.toString());
        Message.print("GraphicAttributes", "Outline width tag : " + outlineWidthTag);
        Message.print("GraphicAttributes", "Icon transparency : " + iconTransparency);
        Message.print("GraphicAttributes", "Line transparency : " + lineTransparency);
        Message.print("GraphicAttributes", "Fill transparency : " + fillTransparency);
        Message.print("GraphicAttributes", "Label transparency : " + labelTransparency);
        Message.print("GraphicAttributes", "Show length value : " + showLengthValue);
        Message.print("GraphicAttributes", "Show area value : " + showAreaValue);
        Message.print("GraphicAttributes", "Show coordinate value : " + showCoordinateValue);
        Message.print("GraphicAttributes", "Show angle values (line) : " + showAngleValuesLine);
        Message.print("GraphicAttributes", "Show angle values (area) : " + showAngleValuesArea);
        Message.print("GraphicAttributes", "Help color : " + helpColor.toString());
        Message.print("GraphicAttributes", "Perpendicular color : " + perpendicularColor.toString());
        Message.print("GraphicAttributes", "Show labels : " + showLabels);
        Message.print("GraphicAttributes", "Show circle radius : " + showCircleRadius);
        Message.print("GraphicAttributes", "Show circumference radius : " + showCircleCircumference);
        Message.print("GraphicAttributes", "Show normal line : " + showNormalLine);
        Message.print("GraphicAttributes", "Text fontname labels : " + textFontnameLabels);
        Message.print("GraphicAttributes", "Text style labels : " + textStyleLabels);
        Message.print("GraphicAttributes", "Text size labels : " + textSizeLabels);
        Message.print("GraphicAttributes", "Text color labels : " + textColorLabels.toString());
        Message.print("GraphicAttributes", "Outline color labels : " + outlineColorLabels.toString());
        Message.print("GraphicAttributes", "Fill color labels : " + fillColorLabels.toString());
        Message.print("GraphicAttributes", "Outline width labels : " + outlineWidthLabels);
        Message.print("GraphicAttributes", "Outline transparency labels : " + outlineTransparencyLabels);
        Message.print("GraphicAttributes", "Fill transparency labels : " + fillTransparencyLabels);
        Message.print("GraphicAttributes", "Text text : " + textText);
        Message.print("GraphicAttributes", "Text fontname text : " + textFontnameText);
        Message.print("GraphicAttributes", "Text style text : " + textStyleText);
        Message.print("GraphicAttributes", "Text size text : " + textSizeText);
        Message.print("GraphicAttributes", "Text color text : " + textColorText.toString());
        Message.print("GraphicAttributes", "Model resource id : " + modelResourceId);
        Message.print("GraphicAttributes", "Image photo overlay : " + imagePhotoOverlay);
        Message.print("GraphicAttributes", "Image photo id : " + imagePhotoId);
        Message.print("GraphicAttributes", "Image photo pixel1 : " + imagePhotoPixel1);
        Message.print("GraphicAttributes", "Image photo pixel2 : " + imagePhotoPixel2);
        Message.print("GraphicAttributes", "Image photo pixel3 : " + imagePhotoPixel3);
        Message.print("GraphicAttributes", "Hyperlink URL : " + hyperlinkUrl);
        Message.print("GraphicAttributes", "Hyperlink tooltip : " + hyperlinkTooltip);
        Message.print("GraphicAttributes", "Hyperlink label : " + hyperlinkLabel);
        Message.print("GraphicAttributes", "Hyperlink description : " + hyperlinkDescription);
        Message.print("GraphicAttributes", "Hyperlink direct link : " + hyperlinkDirectLink);
        Message.print("GraphicAttributes", "-----------------------------------");
    }
}
