/*
 * Builds a Swing settings panel for image-pixel overlays. It offers display toggles and colors for
 * object annotations and segmentations, a segmentation transparency slider, and width-by-height
 * sizes for four rectangles. The constructor registers the panel itself as listener on the
 * interactive controls, then loads the "annotation" preference package into a Properties object
 * and pushes those values into the controls. Later edits go through the listener methods, which
 * write every setting back to the same package through savePreferences; for display toggles,
 * colors and transparency they also notify ImagePixelPreferencesManager listeners with a key name.
 * Callers must call setPanels before the component shows anything, and they read current settings
 * through the public getters, including the rectangle factories that place a sized box around an
 * image point.
 */
package com.torvibex.app.ext.mapping.client;

import com.torvibex.app.ext.mapping.MappingExtension;
import com.torvibex.app.framework.workspace.DefaultPreferencePanel;
import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.orbitx.uif.util.project.ManageProjectUtils;
import com.torvibex.tool.Colors;
import com.torvibex.tool.Components;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.TableLayout;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.preference.PreferenceManager;
import com.torvibex.tool.preference.PreferencePackage;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.OrbitNaming;
import com.torvibex.tool.ui.component.ONumericTextField;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Acts as its own ActionListener, KeyListener, MouseListener and ChangeListener. Each handler
 * tells controls apart by comparing the event source against the fields, so a new control needs a
 * matching branch in the relevant handler.
 */
public class ImagePixelPreferencesPanel implements ActionListener,
        KeyListener, MouseListener, ChangeListener {

    /**
     * Supplies the preference manager, and the application used to open the tags preference page.
     */
    private MappingExtension mappingExtension;
    private PreferenceManager preferenceManager;
    /**
     * Shared buffer: getPreferences fills it from the "annotation" package, updateComponents reads
     * from it, and savePreferences overwrites its keys and hands it back to the package.
     */
    private Properties properties;
    
    /**
     * Stays empty until setPanels adds the section panels to it.
     */
    private JPanel mainPanel;
    
    private JCheckBox showImagePixelsCheckBox;
    private JCheckBox showTagsImagePixelsCheckBox;
    private JLabel imagePixelColorLabel;
    /**
     * Holds one of the two swatches below at a time, chosen by setImagePixelColorVisible.
     */
    private JPanel imagePixelColorContainer;
    /**
     * Its background is the annotation color. It is the one of the pair with a mouse listener, so
     * the color can be edited only while this swatch is shown.
     */
    private JPanel imagePixelColorPanel;
    /**
     * Gray-bordered placeholder shown when annotations are hidden. No listener is attached to it,
     * so clicks on it do nothing.
     */
    private JPanel imagePixelNoColorPanel;    
    private JCheckBox showSegmentationsCheckBox;
    private JLabel segmentationColorLabel;
    /**
     * Same two-swatch arrangement as the annotation color, switched by
     * setSegmentationColorVisible.
     */
    private JPanel segmentationColorContainer;
    private JPanel segmentationColorPanel;
    private JPanel segmentationNoColorPanel;
    private JLabel transparencyLabel;
    /**
     * Range 0 to 100, read as a percentage and divided by 100 in getSegmentationTransparency.
     */
    private JSlider transparencySlider;
    private JLabel transparencyValueLabel;
    /**
     * Width and height fields for two rectangles and their Ctrl variants. Edits are saved on each
     * key release but fire no listener, so consumers only see them on their next getPixelRectangle
     * call.
     */
    private ONumericTextField rectangle1Width;
    private ONumericTextField rectangle1CtrlWidth;
    private ONumericTextField rectangle2Width;
    private ONumericTextField rectangle2CtrlWidth;
    private ONumericTextField rectangle1Height;
    private ONumericTextField rectangle1CtrlHeight;
    private ONumericTextField rectangle2Height;
    private ONumericTextField rectangle2CtrlHeight;    
    private JCheckBox displayPixelValuesCheckBox;
    private JButton tagsPreferencesButton;
        
    /**
     * Section panels are built once in the constructor and re-added to mainPanel by setPanels.
     */
    private JPanel annotationsPanel;
    private JPanel segmentationsPanel;
    private JPanel rectanglesPanel;

    /**
     * Build the preferences panel
     * @param mappingExtension 
     */
    public ImagePixelPreferencesPanel(MappingExtension mappingExtension) {
        
        // Properties starts empty, so if loading fails every key falls back to the defaults coded
        // in updateComponents.
        this.mappingExtension = mappingExtension;
        this.properties = new Properties();
        preferenceManager = this.mappingExtension.getPreferenceManager();
        
        showImagePixelsCheckBox = OrbitComponents.createCheckBox(
                Settings.getLanguage("mapping.preferences.checkbox.image_pixels.show", "Display on Views"));
        showImagePixelsCheckBox.addActionListener(this);
        showTagsImagePixelsCheckBox = OrbitComponents.createCheckBox(
                Settings.getLanguage("mapping.preferences.checkbox.image_pixels_tags.show", "Display Tags"));
        showTagsImagePixelsCheckBox.addActionListener(this);
        imagePixelColorContainer = OrbitComponents.createPanel();
        imagePixelColorPanel = OrbitComponents.createPanel();
        imagePixelColorPanel.setOpaque(true);
        imagePixelColorPanel.setPreferredSize(new Dimension(60, 20));
        imagePixelColorPanel.setBorder(BorderFactory.createLineBorder(Color.black));
        imagePixelColorPanel.setToolTipText(Settings.getLanguage(
                "mapping.preferences.image_pixel.color.tooltip",
                "Click to edit color"));
        imagePixelColorPanel.addMouseListener(this);
        imagePixelNoColorPanel = OrbitComponents.createPanel();
        imagePixelNoColorPanel.setOpaque(true);
        imagePixelNoColorPanel.setPreferredSize(new Dimension(60, 20));
        imagePixelNoColorPanel.setBorder(BorderFactory.createLineBorder(Color.GRAY));

        showSegmentationsCheckBox = OrbitComponents.createCheckBox(
                Settings.getLanguage("mapping.preferences.image_pixel.checkbox.display_views",
                "Display on Views"));
        showSegmentationsCheckBox.addActionListener(this);
        segmentationColorContainer = OrbitComponents.createPanel();    
        segmentationColorPanel = OrbitComponents.createPanel();
        segmentationColorPanel.setOpaque(true);
        segmentationColorPanel.setPreferredSize(new Dimension(60, 20));
        segmentationColorPanel.setBorder(BorderFactory.createLineBorder(Color.black));
        segmentationColorPanel.setToolTipText(Settings.getLanguage(
                "mapping.preferences.image_pixel.color.tooltip",
                "Click to edit color"));
        segmentationColorPanel.addMouseListener(this);
        segmentationNoColorPanel = OrbitComponents.createPanel();
        segmentationNoColorPanel.setOpaque(true);
        segmentationNoColorPanel.setPreferredSize(new Dimension(60, 20));
        segmentationNoColorPanel.setBorder(BorderFactory.createLineBorder(Color.GRAY));
        // The slider runs from 0 to 100. It is set from the loaded transparency once
        // getPreferences runs at the end of the constructor.
        transparencySlider = OrbitComponents.createSlider(0, 100);
        Components.setPreferredWidth(transparencySlider , 100);
        transparencySlider.addChangeListener(this);
        // Placeholder text, replaced by updateTransparencyLabel once preferences load.
        transparencyValueLabel = OrbitComponents.createLabel("100 % ");
        // These initial values match the defaults in updateComponents: 200 by 100 for rectangle 1,
        // 400 by 200 for its Ctrl variant, 200 by 200 for rectangle 2 and 400 by 400 for its Ctrl
        // variant.
        rectangle1Width = createNumericField(200,
                Settings.getLanguage("mapping.preferences.image_pixel.textfield.width.tooltip",
                "Set the width"), this);
        rectangle1CtrlWidth = createNumericField(400,
                Settings.getLanguage("mapping.preferences.image_pixel.textfield.width.tooltip",
                "Set the width"), this);
        rectangle2Width = createNumericField(200,
                Settings.getLanguage("mapping.preferences.image_pixel.textfield.width.tooltip",
                "Set the width"), this);
        rectangle2CtrlWidth = createNumericField(400,
                Settings.getLanguage("mapping.preferences.image_pixel.textfield.width.tooltip",
                "Set the width"), this);
        rectangle1Height = createNumericField(100,
                Settings.getLanguage("mapping.preferences.image_pixel.textfield.height.tooltip",
                "Set the height"), this);
        rectangle1CtrlHeight = createNumericField(200,
                Settings.getLanguage("mapping.preferences.image_pixel.textfield.height.tooltip",
                "Set the height"), this);
        rectangle2Height = createNumericField(200,
                Settings.getLanguage("mapping.preferences.image_pixel.textfield.height.tooltip",
                "Set the height"), this);
        rectangle2CtrlHeight = createNumericField(400,
                Settings.getLanguage("mapping.preferences.image_pixel.textfield.height.tooltip",
                "Set the height"), this);
        displayPixelValuesCheckBox = OrbitComponents.createCheckBox(
                Settings.getLanguage("mapping.preferences.image_pixel.checkbox.display_pixels",
                "Display pixel values on Map"));
        displayPixelValuesCheckBox.addActionListener(this);
        // The button receives this panel as listener, and actionPerformed routes its clicks to the
        // tags preference item.
        tagsPreferencesButton = OrbitLookAndFeel.createButtonShowPreferences(this);
        JLabel tagsPreferencesLabel = OrbitComponents.createLabel(
                Settings.getLanguage("mapping.preferences.image_pixel.button.open_tags",
                "Tags Preferences"));
        JPanel tagsPreferencesPanel = ManageProjectUtils.getPanelPreferences(tagsPreferencesButton, tagsPreferencesLabel, null, false);

        segmentationColorLabel = OrbitComponents.createLabel(
                Settings.getLanguage("mapping.preferences.image_pixel.label.color", "Color"));
        JPanel colorSegmentationPanel = OrbitComponents.createPanel(
                new HorizontalLayout());
        colorSegmentationPanel.add(segmentationColorLabel,
                HorizontalLayout.place(0, true));
        colorSegmentationPanel.add(segmentationColorContainer,
                HorizontalLayout.place(5, true));

        transparencyLabel = OrbitComponents.createLabel(Settings.getLanguage(
                "mapping.preferences.image_pixel.label.transparency", "Transparency"));
        JPanel transparencyPanel = OrbitComponents.createPanel(
                new HorizontalLayout());
        transparencyPanel.add(transparencyLabel, HorizontalLayout.place(0, true));
        transparencyPanel.add(transparencySlider, HorizontalLayout.place(5, true));
        transparencyPanel.add(transparencyValueLabel,
                HorizontalLayout.place(5, true));

        imagePixelColorLabel = OrbitComponents.createLabel(Settings.getLanguage(
                "mapping.preferences.image_pixel.label.color", "Color"));
        // This local row panel shadows the swatch field of the same name for the rest of the
        // constructor. The swatch itself was configured above and is reached through
        // imagePixelColorContainer.
        JPanel imagePixelColorPanel = OrbitComponents.createPanel(
                new HorizontalLayout());
        imagePixelColorPanel.add(imagePixelColorLabel,
                HorizontalLayout.place(0, true));
        imagePixelColorPanel.add(imagePixelColorContainer,
                HorizontalLayout.place(5, true));

        annotationsPanel = OrbitComponents.createPanel(new VerticalLayout());
        annotationsPanel.setBorder(OrbitComponents.createTitledBorder(
                Settings.getLanguage("mapping.preferences.image_pixel.border.object_annotations", "Overlay Image Object Annotations")));
        annotationsPanel.add(showImagePixelsCheckBox, VerticalLayout.place(0));
        annotationsPanel.add(showTagsImagePixelsCheckBox, VerticalLayout.place(5));
        annotationsPanel.add(imagePixelColorPanel, VerticalLayout.place(5));
        
        segmentationsPanel = OrbitComponents.createPanel(new VerticalLayout());
        segmentationsPanel.setBorder(OrbitComponents.createTitledBorder(
                Settings.getLanguage("mapping.preferences.image_pixel.border.segmentations", "Overlay Image Segmentations")));
        segmentationsPanel.add(showSegmentationsCheckBox, VerticalLayout.place(0));
        segmentationsPanel.add(colorSegmentationPanel, VerticalLayout.place(5));
        segmentationsPanel.add(transparencyPanel, VerticalLayout.place(5));

        // Five columns per row (label, width, "x", height, "pixels"), giving one row per rectangle
        // in the order added.
        JPanel rectanglesGridPanel = OrbitComponents.createPanel(
                new TableLayout(5));
        rectanglesGridPanel.add(OrbitComponents.createLabel(
                Settings.getLanguage("mapping.preferences.image_pixel.label.rect_1", "Rectangle 1")));
        rectanglesGridPanel.add(rectangle1Width);
        rectanglesGridPanel.add(OrbitComponents.createLabel("x"));
        rectanglesGridPanel.add(rectangle1Height);
        rectanglesGridPanel.add(OrbitComponents.createLabel(
                Settings.getLanguage("mapping.preferences.image_pixel.label.pixels", "pixels")));
        rectanglesGridPanel.add(OrbitComponents.createLabel(
                Settings.getLanguage("mapping.preferences.image_pixel.label.rect_1_ctrl", "Rectangle 1 Ctrl")));
        rectanglesGridPanel.add(rectangle1CtrlWidth);
        rectanglesGridPanel.add(OrbitComponents.createLabel("x"));
        rectanglesGridPanel.add(rectangle1CtrlHeight);
        rectanglesGridPanel.add(OrbitComponents.createLabel(
                Settings.getLanguage("mapping.preferences.image_pixel.label.pixels", "pixels")));
        rectanglesGridPanel.add(OrbitComponents.createLabel(
                Settings.getLanguage("mapping.preferences.image_pixel.label.rect_2", "Rectangle 2")));
        rectanglesGridPanel.add(rectangle2Width);
        rectanglesGridPanel.add(OrbitComponents.createLabel("x"));
        rectanglesGridPanel.add(rectangle2Height);
        rectanglesGridPanel.add(OrbitComponents.createLabel(
                Settings.getLanguage("mapping.preferences.image_pixel.label.pixels", "pixels")));
        rectanglesGridPanel.add(OrbitComponents.createLabel(
                Settings.getLanguage("mapping.preferences.image_pixel.label.rect_2_ctrl", "Rectangle 2 Ctrl")));
        rectanglesGridPanel.add(rectangle2CtrlWidth);
        rectanglesGridPanel.add(OrbitComponents.createLabel("x"));
        rectanglesGridPanel.add(rectangle2CtrlHeight);
        rectanglesGridPanel.add(OrbitComponents.createLabel(
                Settings.getLanguage("mapping.preferences.image_pixel.label.pixels", "pixels")));        
        
        // Built here, but shown only when setPanels is called with true.
        rectanglesPanel = OrbitComponents.createPanel(new VerticalLayout());
        rectanglesPanel.setBorder(ManageProjectUtils.getBorderEditor());
        rectanglesPanel.add(rectanglesGridPanel, VerticalLayout.place(0));
        rectanglesPanel.add(displayPixelValuesCheckBox, VerticalLayout.place(10));
        rectanglesPanel.add(tagsPreferencesPanel, VerticalLayout.place(5));        

        // Left empty here; setPanels decides which sections it holds.
        mainPanel = OrbitComponents.createPanel(new VerticalLayout());
        
        // Must run after every control exists. updateComponents writes to all of them, and the
        // slider change it causes can trigger a save that reads every field.
        getPreferences();
    }

    /**
     * Shared factory for the eight size fields. Registering the panel as key listener is what
     * makes keyReleased save after each keystroke.
     */
    private static ONumericTextField createNumericField(double defaultValue, 
            String toolTip, KeyListener listener) {
        ONumericTextField field = OrbitComponents.createNumericTextField(defaultValue, 3, 5);
        field.setToolTipText(toolTip);
        field.addKeyListener(listener);
        return field;
    }

    /**
     * Returns the same container on every call; it has no children until setPanels runs.
     */
    public JComponent getComponent() {
        return mainPanel;
    }
    
    /**
     * Set the state of the panel
     * @param rectanglesVisible Flag to display the rectangles panel
     */
    public void setPanels(boolean rectanglesVisible) {
        // Clearing first lets setPanels be called repeatedly to toggle the rectangles section
        // without adding duplicates. revalidate and repaint then refresh the changed layout.
        mainPanel.removeAll();
        mainPanel.add(annotationsPanel, VerticalLayout.place(0, true));
        mainPanel.add(segmentationsPanel, VerticalLayout.place(5, true));
        if(rectanglesVisible) {
            mainPanel.add(rectanglesPanel, VerticalLayout.place(5, true));
        }
        mainPanel.revalidate();
        mainPanel.repaint();
    }
    
    /**
     * Gets the status of the "show image pixels" parameter
     * @return Status of "show image pixels" parameter
     */
    public boolean showImagePixels() {
        return showImagePixelsCheckBox.isSelected();
    }
    
    /**
     * Gets the status of the "show image pixels tags" parameter
     * @return Status of "show image pixels tags" parameter
     */
    public boolean showTagsImagePixels() {
        return showTagsImagePixelsCheckBox.isSelected();
    }

    /**
     * Gets the color of the image pixels
     * @return Color of the image pixels
     */
    public Color getImagePixelColor() {
        // Reads the swatch background. That background keeps the loaded or chosen color even while
        // the gray placeholder is displayed in its place.
        return imagePixelColorPanel.getBackground();
    }

    /**
     * Gets the status of the "show segmentations" parameter
     * @return Status of "show segmentations" parameter
     */
    public boolean showSegmentations() {
        return showSegmentationsCheckBox.isSelected();
    }

    /**
     * Gets the color of the segmentations
     * @return Color of the segmentations
     */
    public Color getSegmentationColor() {
        return segmentationColorPanel.getBackground();
    }

    /**
     * Gets the transparency level
     * @return Transparency level (slider value divided by 100)
     */
    public double getSegmentationTransparency() {
        // For example, a slider at 35 gives 0.35; the range 0 to 100 maps onto 0.0 to 1.0.
        int value = transparencySlider.getModel().getValue();
        return value / (double) 100;
    }
    
    /**
     * Current state of the pixel-values box. Changes to it are saved but fire no listener.
     */
    public boolean displayPixelValues() {
        return displayPixelValuesCheckBox.isSelected();
    }

    /**
     * Creates a rectangle
     * @param width in pixels
     * @param height in pixels
     * @param imgPixelCrs Coordinates of the point (in the image pixel CRS)
     * @param mapCrsYMax Maximum ordinate of the extent of the map view (in the map CRS)
     * @return Pixel rectangle
     */
    private static Rectangle2D.Double createPixelRectangle(int width,
            int height, Point2D.Double imgPixelCrs, double mapCrsYMax) {
        // Centers the box on the point in x. For width 200, height 100, point (500, 300) and
        // mapCrsYMax 1000, min x is 500 - 100 = 400.
        double pixel_half_width = width / 2.0;
        double pixel_half_height = height / 2.0;
        double pixel_min_x = imgPixelCrs.getX() - pixel_half_width;
        // The y axis is flipped against mapCrsYMax. With the same numbers, min y is 1000 - (300 +
        // 50) = 650, giving a 200 by 100 rectangle at (400, 650).
        double pixel_min_y = mapCrsYMax - (imgPixelCrs.getY() + pixel_half_height);
        return new Rectangle2D.Double(pixel_min_x, pixel_min_y, width, height);        
    }
    
    /**
     * Gets respective rectangle 1
     * @param imgPixelCrs Coordinates of the point (in the image pixel CRS)
     * @param mapCrsYMax Maximum ordinate of the extent of the map view (in the map CRS)
     * @return Rectangle 1
     */
    public Rectangle2D.Double getPixelRectangle1(Point2D.Double imgPixelCrs, double mapCrsYMax) {
        // Both the -1 fallback and any size of 3 or less return null, so callers must handle a
        // missing rectangle. Height is only read once width passes.
        int width = Numbers.getInteger(rectangle1Width.getText(), -1);
        if (width <= 3) {
            return null;
        }
        int height = Numbers.getInteger(rectangle1Height.getText(), -1);
        if (height <= 3) {
            return null;
        }
        return createPixelRectangle(width, height, imgPixelCrs, mapCrsYMax);
    }

    /**
     * Gets respective rectangle 1 control
     * @param imgPixelCrs Coordinates of the point (in the image pixel CRS)
     * @param mapCrsYMax Maximum ordinate of the extent of the map view (in the map CRS)
     * @return Rectangle 1 control
     */
    public Rectangle2D.Double getPixelRectangle1Ctrl(Point2D.Double imgPixelCrs, double mapCrsYMax) {
        // Same null rule, applied to the Ctrl fields. The defaults of 400 by 200 pass, while a
        // width of 3 returns null.
        int width = Numbers.getInteger(rectangle1CtrlWidth.getText(), -1);
        if (width <= 3) {
            return null;
        }
        int height = Numbers.getInteger(rectangle1CtrlHeight.getText(), -1);
        if (height <= 3) {
            return null;
        }
        return createPixelRectangle(width, height, imgPixelCrs, mapCrsYMax);
    }    
    
    /**
     * Gets respective rectangle 2
     * @param imgPixelCrs Coordinates of the point (in the image pixel CRS)
     * @param mapCrsYMax Maximum ordinate of the extent of the map view (in the map CRS)
     * @return Rectangle 2
     */
    public Rectangle2D.Double getPixelRectangle2(Point2D.Double imgPixelCrs, double mapCrsYMax) {
        // Reads the second pair of fields. The defaults of 200 by 200 produce a square centered on
        // the point.
        int width = Numbers.getInteger(rectangle2Width.getText(), -1);
        if (width <= 3) {
            return null;
        }
        int height = Numbers.getInteger(rectangle2Height.getText(), -1);
        if (height <= 3) {
            return null;
        }
        return createPixelRectangle(width, height, imgPixelCrs, mapCrsYMax);
    }

    /**
     * Gets respective rectangle 2 controls
     * @param imgPixelCrs Coordinates of the point (in the image pixel CRS)
     * @param mapCrsYMax Maximum ordinate of the extent of the map view (in the map CRS)
     * @return Rectangle 2 controls
     */
    public Rectangle2D.Double getPixelRectangle2Ctrl(Point2D.Double imgPixelCrs, double mapCrsYMax) {
        // Same null rule. With the defaults the box is 400 by 400, twice rectangle 2 in each
        // direction.
        int width = Numbers.getInteger(rectangle2CtrlWidth.getText(), -1);
        if (width <= 3) {
            return null;
        }
        int height = Numbers.getInteger(rectangle2CtrlHeight.getText(), -1);
        if (height <= 3) {
            return null;
        }
        return createPixelRectangle(width, height, imgPixelCrs, mapCrsYMax);
    }
    
    /**
     * Set the visibility of the component
     * @param visible Flag to set the visibility of the component
     */
    private void setImagePixelColorVisible(boolean visible) {
        // Only enables or disables the tags box and label, and the tags box keeps its selection.
        // The swatch swap below is what removes the editable color.
        showTagsImagePixelsCheckBox.setEnabled(visible);
        imagePixelColorLabel.setEnabled(visible);
        // Swapping children instead of hiding one keeps a fixed-size box in the layout. revalidate
        // and repaint are needed because the children change after the panel may already be
        // displayed.
        imagePixelColorContainer.removeAll();
        if (visible) {
            imagePixelColorContainer.add(imagePixelColorPanel);
        } else {
            imagePixelColorContainer.add(imagePixelNoColorPanel);
        }
        imagePixelColorContainer.revalidate();
        imagePixelColorContainer.repaint();
    }

    /**
     * Set the visibility of the component
     * @param visible Flag to set the visibility of the component
     */
    private void setSegmentationColorVisible(boolean visible) {
        // Besides swapping the swatch, this also disables the transparency controls, so the slider
        // cannot be moved while segmentations are hidden.
        segmentationColorLabel.setEnabled(visible);
        segmentationColorContainer.removeAll();
        if (visible) {
            segmentationColorContainer.add(segmentationColorPanel);
        } else {
            segmentationColorContainer.add(segmentationNoColorPanel);
        }
        segmentationColorContainer.revalidate();
        segmentationColorContainer.repaint();
        transparencyLabel.setEnabled(visible);
        transparencySlider.setEnabled(visible);
        transparencyValueLabel.setEnabled(visible);
    }

    /**
     * Loads the package and then applies it. A failure while reading the package is logged, and
     * updateComponents still runs with whatever the buffer holds.
     */
    private void getPreferences() {
        try {
            PreferencePackage myPckg;
            myPckg = preferenceManager.getPackage("annotation");
            myPckg.getProperties(properties);
        } catch (Exception e) {
            Message.printError("ImagePixelPreferencesPanel", e, "Error while loading preferences");
        }
        // Called outside the try block, so the controls are initialized even when loading threw.
        updateComponents();
    }

    /**
     * Load preferences items
     */
    private void updateComponents() {
        double defaultTransparency;
        boolean defaultValue;
        // An exception from any step skips the remaining controls, which then keep their
        // constructor values.
        try {
            // Each key falls back to its default twice: as the missing-key string and as the
            // second argument to Numbers.getInteger. For example, no Rectangle1Width gives 200.
            int pixel_width = Numbers.getInteger(properties.getProperty("Rectangle1Width", "200"), 200);
            rectangle1Width.setValue(pixel_width);
            int pixel_height = Numbers.getInteger(properties.getProperty("Rectangle1Height", "100"), 100);
            rectangle1Height.setValue(pixel_height);
            int pixel_ctrl_width = Numbers.getInteger(properties.getProperty("Rectangle1CtrlWidth", "400"), 400);
            rectangle1CtrlWidth.setValue(pixel_ctrl_width);
            int pixel_ctrl_height = Numbers.getInteger(properties.getProperty("Rectangle1CtrlHeight", "200"), 200);
            rectangle1CtrlHeight.setValue(pixel_ctrl_height);
            pixel_width = Numbers.getInteger(properties.getProperty("Rectangle2Width", "200"), 200);
            rectangle2Width.setValue(pixel_width);
            pixel_height = Numbers.getInteger(properties.getProperty("Rectangle2Height", "200"), 200);
            rectangle2Height.setValue(pixel_height);
            pixel_ctrl_width = Numbers.getInteger(properties.getProperty("Rectangle2CtrlWidth", "400"), 400);
            rectangle2CtrlWidth.setValue(pixel_ctrl_width);
            pixel_ctrl_height = Numbers.getInteger(properties.getProperty("Rectangle2CtrlHeight", "400"), 400);
            rectangle2CtrlHeight.setValue(pixel_ctrl_height);
            defaultValue = Numbers.getBoolean(properties.getProperty(
                    "DisplayPixelValues", "false"), false);
            displayPixelValuesCheckBox.setSelected(defaultValue);
            defaultValue = Numbers.getBoolean(properties.getProperty(
                    "ShowImagePixels", "false"), false);
            showImagePixelsCheckBox.setSelected(defaultValue);
            // Needed because setSelected does not fire actionPerformed. Without this call the
            // swatch and tags box would not match the loaded flag.
            setImagePixelColorVisible(defaultValue);
            defaultValue = Numbers.getBoolean(properties.getProperty(
                    "ShowTagsImagePixels", "true"), true);
            showTagsImagePixelsCheckBox.setSelected(defaultValue);
            // The manager's default color is passed as the fallback for the stored string.
            Color color = Colors.parseColor(properties.getProperty("ImagePixelColor"),
                    ImagePixelPreferencesManager.DEFAULT_IMAGE_PIXEL_COLOR);
            imagePixelColorPanel.setBackground(color);
            defaultValue = Numbers.getBoolean(properties.getProperty(
                    "ShowSegmentations", "false"), false);
            showSegmentationsCheckBox.setSelected(defaultValue);
            setSegmentationColorVisible(defaultValue);
            color = Colors.parseColor(properties.getProperty("SegmentationColor"),
                    ImagePixelPreferencesManager.DEFAULT_SEGMENTATION_COLOR);
            segmentationColorPanel.setBackground(color);
            defaultTransparency = Numbers.getDouble(properties.getProperty(
                    "SegmentationTransparency", "0.2"), 0.2);
            // This runs last so that the slider's ChangeListener, registered in the constructor,
            // fires only after every other control holds its loaded value. If the new value
            // differs from the slider's current one, stateChanged saves and notifies listeners
            // during loading. That save writes back loaded values, not constructor defaults. The
            // value is rounded to the nearest integer, so 0.2 gives 20 and 0.29 gives 29.
            transparencySlider.getModel().setValue((int) Math.round(defaultTransparency * 100));
            updateTransparencyLabel();
        } catch (Exception e) {
            Message.printError("ImagePixelPreferencesPanel", e, "Error while update components");
        }
    }

    /**
     * Writes every setting on each call, whichever control changed, then flushes the manager.
     */
    private void savePreferences() {
        try {
            PreferencePackage myPckg;
            // The package is fetched before any property changes, so a lookup failure aborts
            // without touching the buffer.
            myPckg = preferenceManager.getPackage("annotation");
            properties.setProperty("ShowImagePixels",
                    "" + showImagePixelsCheckBox.isSelected());
            properties.setProperty("ShowTagsImagePixels",
                    "" + showTagsImagePixelsCheckBox.isSelected());
            properties.setProperty("ImagePixelColor",
                    Colors.toString(imagePixelColorPanel.getBackground()));
            properties.setProperty("ShowSegmentations",
                    "" + showSegmentationsCheckBox.isSelected());
            properties.setProperty("SegmentationColor",
                    Colors.toString(segmentationColorPanel.getBackground()));
            // Stored as the 0.0 to 1.0 fraction, not the slider's 0 to 100 value, so
            // updateComponents multiplies by 100 when reading it back.
            properties.setProperty("SegmentationTransparency",
                    Numbers.doubleToString(getSegmentationTransparency(), 2));
            // Sizes are read from the fields as integers at save time.
            properties.setProperty("Rectangle1Width",
                    "" + rectangle1Width.getInteger());
            properties.setProperty("Rectangle1Height",
                    "" + rectangle1Height.getInteger());
            properties.setProperty("Rectangle1CtrlWidth",
                    "" + rectangle1CtrlWidth.getInteger());
            properties.setProperty("Rectangle1CtrlHeight",
                    "" + rectangle1CtrlHeight.getInteger());
            properties.setProperty("Rectangle2Width",
                    "" + rectangle2Width.getInteger());
            properties.setProperty("Rectangle2Height",
                    "" + rectangle2Height.getInteger());
            properties.setProperty("Rectangle2CtrlWidth",
                    "" + rectangle2CtrlWidth.getInteger());
            properties.setProperty("Rectangle2CtrlHeight",
                    "" + rectangle2CtrlHeight.getInteger());
            properties.setProperty("DisplayPixelValues",
                    "" + displayPixelValuesCheckBox.isSelected());
            // Handed back and flushed so the change persists immediately. Any error along the way
            // is only logged.
            myPckg.setProperties(properties);
            preferenceManager.flush();
        } catch (Exception e) {
            Message.printError("ImagePixelPreferencesPanel", e, "Error while set preferences");
        }
    }

    /**
     * Shows the raw slider value, so 20 becomes "20 %".
     */
    private void updateTransparencyLabel() {
        int value = transparencySlider.getModel().getValue();
        transparencyValueLabel.setText(value + " %");
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Every branch except the tags button saves. The three display toggles also notify
        // listeners; pixel-value changes notify no one.
        if (displayPixelValuesCheckBox == e.getSource()) {
            savePreferences();
        } else if (tagsPreferencesButton == e.getSource()) {
            // Opens the "tags" item of the manage preference group without saving anything.
            mappingExtension.getApplication().openPreferenceItem(
                    DefaultPreferencePanel.PREFERENCE_GROUP_MANAGE, 
                    "tags");
        } else if (showImagePixelsCheckBox == e.getSource()) {
            // Saves before firing, so stored preferences are already current when listeners
            // receive the key name. The swatch state is then synced to the box.
            savePreferences();
            setImagePixelColorVisible(showImagePixelsCheckBox.isSelected());
            ImagePixelPreferencesManager.fireImagePixelPreferencesListeners("ShowImagePixels");
        } else if (showTagsImagePixelsCheckBox == e.getSource()) {
            savePreferences();
            ImagePixelPreferencesManager.fireImagePixelPreferencesListeners("ShowTagsImagePixels");
        } else if (showSegmentationsCheckBox == e.getSource()) {
            savePreferences();
            setSegmentationColorVisible(showSegmentationsCheckBox.isSelected());
            ImagePixelPreferencesManager.fireImagePixelPreferencesListeners("ShowSegmentations");
        }
    }

    /**
     * Left empty; saving happens on key release, after the field's text has changed.
     */
    @Override
    public void keyPressed(KeyEvent e) {
    }

    /**
     * Saves on every key release in a text field, including arrow and navigation keys, since only
     * the event source is checked.
     */
    @Override
    public void keyReleased(KeyEvent e) {
        Object source = e.getSource();
        if (source instanceof JTextField) {
            savePreferences();
        }
    }

    @Override
    public void keyTyped(KeyEvent e) {
    }

    @Override
    public void stateChanged(ChangeEvent e) {
        if (e.getSource() == transparencySlider) {
            updateTransparencyLabel();
            // While dragging, only the label updates. Saving and notification wait until adjusting
            // ends, which avoids a write for each intermediate value.
            if (!transparencySlider.getValueIsAdjusting()) {
                savePreferences();
                ImagePixelPreferencesManager.fireImagePixelPreferencesListeners("SegmentationTransparency");
            }
        }
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        if (e.getSource() == segmentationColorPanel) {
            Color anterior = segmentationColorPanel.getBackground();
            // Opens a modal chooser seeded with the current color. A null result means the dialog
            // was cancelled, and nothing changes.
            Color c = JColorChooser.showDialog(mainPanel, OrbitNaming.getTextChooseColor(), anterior);
            if (c != null) {
                segmentationColorPanel.setBackground(c);
                savePreferences();
                ImagePixelPreferencesManager.fireImagePixelPreferencesListeners("SegmentationColor");
            }
        } else if (e.getSource() == imagePixelColorPanel) {
            // Same flow for the annotation swatch, notifying under the ImagePixelColor key.
            Color anterior = imagePixelColorPanel.getBackground();
            Color c = JColorChooser.showDialog(mainPanel, OrbitNaming.getTextChooseColor(), anterior);
            if (c != null) {
                imagePixelColorPanel.setBackground(c);
                savePreferences();
                ImagePixelPreferencesManager.fireImagePixelPreferencesListeners("ImagePixelColor");
            }
        }
    }

    /**
     * Only clicks are handled, so the remaining mouse callbacks are empty.
     */
    @Override
    public void mousePressed(MouseEvent e) {
    }

    @Override
    public void mouseReleased(MouseEvent e) {
    }

    @Override
    public void mouseEntered(MouseEvent e) {
    }

    @Override
    public void mouseExited(MouseEvent e) {
    }
}
