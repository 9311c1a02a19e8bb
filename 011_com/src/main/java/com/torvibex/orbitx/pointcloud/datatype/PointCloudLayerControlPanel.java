/*
 * Builds a Swing HUD panel, wrapped in a dialog when a frame is given, whose widgets edit one
 * PointCloudLayer.RenderParameters object. Each listener callback turns a widget value into a
 * parameter, notifies the linked LayerUseContext so the layer repaints, and writes the parameters
 * to the legend file. The constructor creates every widget, pushes the widget defaults into the
 * parameters through applySettings and lays out the rows for the selected color type;
 * refreshComponents works the other way and sets the widgets from the parameters. The flags
 * refreshing, adjustingRange and settingColorSelection suppress feedback while code rather than
 * the user changes widgets. createForDataSet shows the call order: link a context, then
 * switchToDataSet, which sets the dataset name before refreshComponents.
 */
package com.torvibex.orbitx.pointcloud.datatype;

import com.torvibex.orbit.core.legend.Legend;
import com.torvibex.orbit.core.legend.LegendSetup;
import com.torvibex.orbit.core.legend.LegendStore;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.render.layer.Layer;
import com.torvibex.orbit.core.render.layer.LayerUseContext;
import com.torvibex.orbit.core.render.modifier.ModifierSet;
import com.torvibex.orbit.core.render.style.ElevationStyle;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbitx.pointcloud.datatype.render.PointCloudRenderer;
import com.torvibex.orbitx.pointcloud.datatype.render.PointCloudStyle;
import com.torvibex.orbitx.pointcloud.format.opc.OPCFile;
import com.torvibex.orbitx.pointcloud.model.PointAttribute;
import com.torvibex.orbitx.pointcloud.model.PointCloudReaderMR;
import com.torvibex.orbitx.pointcloud.model.StandardAttributes;
import com.torvibex.tool.Components;
import com.torvibex.tool.Files;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.gradient.ColorPosition;
import com.torvibex.tool.gradient.Gradient;
import com.torvibex.tool.gradient.GradientComponent;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.layout.TableLayout;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.OrbitNaming;
import com.torvibex.tool.ui.component.OColorButton;
import com.torvibex.tool.ui.component.ORangeSlider;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Control panel to edit PointCloudLayer#RenderParameters.
 */
public final class PointCloudLayerControlPanel implements OColorButton.EditListener,
   ActionListener, MouseListener, ChangeListener
{  
  /**
   * TYPE_OLG offers a fixed list of color types, prefers RGB in setColorTypeComboBox, and hides
   * the modulation, transparency, view depth, time, thinning and tiling rows. TYPE_DEFAULT has the
   * value 1, so the constructor's setPaletteMode(TYPE_DEFAULT) is palette mode 1.
   */
  public static final int TYPE_DEFAULT = 1, TYPE_OLG = 2;
  
  /**
   * These share the ElevationStyle arrays. refreshComponents recognises a palette by reference
   * (==), so the render parameters must hold one of these exact array instances; an array with
   * equal content but a different identity falls back to mode 1.
   */
  public static final ColorPosition[] COLOR_PALETTE_BASIC = ElevationStyle.PALETTE_BASIC,
    COLOR_PALETTE_ALTITUDE = ElevationStyle.PALETTE_ALTITUDE,
    COLOR_PALETTE_ORBIT = ElevationStyle.PALETTE_ORBIT,
    COLOR_PALETTE_SOFT = ElevationStyle.PALETTE_SOFT,
    COLOR_PALETTE_GREY = ElevationStyle.PALETTE_GREY;
  
  /**
   * panelType is set once in the constructor and selects which color types and rows are offered;
   * it is TYPE_DEFAULT or TYPE_OLG.
   */
  private int panelType;
  private JFrame frame;
  private PointCloudLayer.RenderParameters renderParameters;
  /**
   * When dataType is null, createColorTypeItems takes the capabilities from dataSetName instead.
   * The reset button is also left out, and adjustHeight shrinks the panel by 40 pixels.
   */
  private PointCloudDataType dataType;
  /**
   * These decide whether layoutControls adds the View Depth and Time rows. They are fixed for the
   * life of the panel.
   */
  private boolean distanceEnabled, timeFilterEnabled;
  /**
   * dataSetName stays null until setDataSetName. It is read when rebuilding the combo items, when
   * opening the dataset for the height bounds, and when creating the OPC reader for intensity
   * bounds and the GPS time check.
   */
  private String dataSetName;
    
  // Panel
  private JComboBox colorTypeComboBox;
  /**
   * The fixed color button is color1 in updateColorControls and is shown for every type except RGB
   * and classification. color2 is hidden as well for the fixed color type.
   */
  private OColorButton fixedColorButton, // fixed color
     color2Button; // optional second color
  /**
   * One gradient swatch per palette. setPaletteMode shows the swatch for the current mode in
   * paletteHolder; the menu items have their own copies built from panels.
   */
  private JComponent basicPaletteComponent, 
    altitudePaletteComponent,
    orbitPaletteComponent,
    softPaletteComponent,
    greyPaletteComponent;  
  /**
   * The arrow button uses a mouse listener rather than an action listener, so mouseClicked is what
   * opens paletteMenu.
   */
  private JButton arrowButton;
  private JPopupMenu paletteMenu;
  /**
   * paletteHolder is created on the first setPaletteMode call and emptied and refilled on every
   * call after that. layoutControls places this same panel in the Color By row.
   */
  private JPanel paletteHolder;
  private JMenuItem fixedColorMenuItem,
    basicPaletteMenuItem, altitudePaletteMenuItem, orbitPaletteMenuItem,
    softPaletteMenuItem, greyPaletteMenuItem;
  /**
   * fixedColorPanel holds both color buttons. It is added to paletteHolder for the fixed and
   * mode-1 cases, and it was painted once into the icon of fixedColorMenuItem.
   */
  private JPanel fixedColorPanel;
  // 1=fixed color, 2-6=palette
  private int paletteMode;  
  // brightness
  private JSlider brightnessSlider;
  private JLabel brightnessLabel;
  // range control
  private JRadioButton globalRangeButton, visibleRangeButton, fixedRangeButton;
  /**
   * Parsed with Numbers.getDouble and a default of 0.0. A fixed range of 0 counts as no fixed
   * range in refreshComponents, which then selects the global or visible button instead.
   */
  private JTextField fixedRangeField;
  /**
   * The slider's 0..100 maps to a fixed offset of 0..1 in applyFixedOffset. For example, 30 gives
   * 0.3.
   */
  private JSlider fixedOffsetSlider;
  private JCheckBox intensityCheckBox, distanceCheckBox;
  private JPanel fixedRangePanel;
  // common sliders
  private JSlider pixelSizeSlider, transparencySlider, distanceSlider, thinningSlider,
    tilingSlider;
  private JLabel pixelSizeLabel, transparencyLabel, distanceLabel, thinningLabel,
    tilingLabel;
  // filled rendering
  private JCheckBox filledCheckBox;  
  // time filter
  private JSlider timeSlider;
  private JLabel timeLabel;
  // window
  private JPanel colorControlsPanel;
  private JPanel contentPanel;
  private JDialog dialog;  
  // global range slider
  private ORangeSlider rangeSlider;
  private JTextField rangeMinField;
  private JTextField rangeMaxField;
  private JPanel rangeFieldsPanel;
  // values for rangeSlider
  private double rangeMin;
  private double rangeMax;
  // reset button
  private JButton resetButton;
  
  // links
  private Layer layer;
  /**
   * layer and layerUseContext stay null until setLayerUseContext is called. notifyLayerChanged
   * does nothing without a context.
   */
  private LayerUseContext layerUseContext;
  /**
   * legendFile is the path that saveLegend writes to. Only setUserPointCloudLegendFile sets it,
   * and the reset button deletes the file at this path.
   */
  private String legendFile;
  /**
   * refreshing makes saveLegend return at once. adjustingRange makes stateChanged drop every
   * event. settingColorSelection makes actionPerformed drop every event. elevationLayer makes
   * reset choose height coloring with the basic palette.
   */
  private boolean refreshing, elevationLayer, adjustingRange, settingColorSelection;
  
  public PointCloudLayerControlPanel(int panelType, JFrame frame, 
    PointCloudLayer.RenderParameters renderParameters, 
    PointCloudDataType dataType, boolean distanceEnabled, boolean timeFilterEnabled)
  {
    this.panelType = panelType;
    this.frame = frame;
    this.renderParameters = renderParameters;
    this.dataType = dataType;
    this.distanceEnabled = distanceEnabled;
    this.timeFilterEnabled = timeFilterEnabled;
    
    // ---- Create color controls ----
    
    // ORangeSlider for global range
    this.rangeSlider = new ORangeSlider(0, 100);
    rangeSlider.setOpaque(false);
    rangeSlider.addChangeListener(this);
    rangeSlider.showHudUI(true);
    Components.setPreferredWidth(rangeSlider, 100);
    
    JLabel rangeMinusLabel = OrbitComponents.createLabel(OrbitComponents.LabelStyle.Hud, "-");
    
    // Both fields start with the text "1000". applyRangeSlider overwrites them once the global
    // range is selected with height or intensity coloring.
    this.rangeMinField = OrbitComponents.createTextField(OrbitComponents.TextFieldStyle.Hud, "1000", 4);
    rangeMinField.addActionListener(this);
    
    this.rangeMaxField = OrbitComponents.createTextField(OrbitComponents.TextFieldStyle.Hud, "1000", 4);
    rangeMaxField.addActionListener(this);
    
    this.rangeFieldsPanel = new JPanel(new HorizontalLayout());
    rangeFieldsPanel.setOpaque(false);
    rangeFieldsPanel.add(rangeMinField, HorizontalLayout.place(0));
    rangeFieldsPanel.add(rangeMinusLabel, HorizontalLayout.place(1));
    rangeFieldsPanel.add(rangeMaxField, HorizontalLayout.place(1));

    // color source
    this.colorTypeComboBox = OrbitComponents.createComboBox(OrbitComponents.ComboBoxStyle.Hud, createColorTypeItems());
    // The items are built here while dataSetName is still null. With no dataType, a TYPE_DEFAULT
    // panel therefore offers only height, distance and fixed until setDataSetName rebuilds the
    // model.
    colorTypeComboBox.addActionListener(this);
    
    // fixed color buttons
    String textChooseColor = OrbitNaming.getTextChooseColor();
    // Passing this registers the panel as the OColorButton.EditListener, so picking a color calls
    // colorChanged.
    this.fixedColorButton = new OColorButton(this, Color.YELLOW, textChooseColor);
    JComponent fixedColorComponent = fixedColorButton.getComponent();
    fixedColorComponent.setPreferredSize(new Dimension(20, 20));
    this.color2Button = new OColorButton(this, Color.RED, textChooseColor);
    JComponent color2Component = color2Button.getComponent();
    color2Component.setPreferredSize(new Dimension(20, 20));
    
    // basic palette
    this.basicPaletteComponent = new GradientComponent(45, 20, 
        new Gradient("PALETTE_BASIC", COLOR_PALETTE_BASIC));
  
    // altitude palette
    this.altitudePaletteComponent = new GradientComponent(45, 20, 
        new Gradient("PALETTE_ALTITUDE", COLOR_PALETTE_ALTITUDE));
    
    // orbit palette
    this.orbitPaletteComponent = new GradientComponent(45, 20, 
        new Gradient("PALETTE_ORBIT", COLOR_PALETTE_ORBIT));
    
    // soft palette
    this.softPaletteComponent = new GradientComponent(45, 20, 
        new Gradient("PALETTE_SOFT", COLOR_PALETTE_SOFT));
      
    // grey palette
    this.greyPaletteComponent = new GradientComponent(45, 20, 
        new Gradient("PALETTE_GREY", COLOR_PALETTE_GREY));
    
    // hud arrow button
    Icon arrowIcon = new ImageIcon(Resources.getImage("ogx_hud_arrow_down.png"));
    this.arrowButton = OrbitComponents.createButton(OrbitComponents.ButtonStyle.Image, arrowIcon, null);
    arrowButton.setPreferredSize(new Dimension(12, 8));
    arrowButton.addMouseListener(this);
    arrowButton.setBorder(new EmptyBorder(10, 0, 0, 0));

    // create menu
    this.fixedColorPanel = OrbitComponents.createPanel(new HorizontalLayout());
    fixedColorPanel.add(fixedColorComponent, HorizontalLayout.place(0, true));
    fixedColorPanel.add(color2Component, HorizontalLayout.place(5, true));
    this.paletteMenu = new JPopupMenu();
    paletteMenu.setPreferredSize(new Dimension(70, 141));
    
    // The icon is an image painted from the panel at this moment, not the live panel. The menu
    // shows the colors the buttons had when it was built.
    this.fixedColorMenuItem = new JMenuItem(createPanelIcon(fixedColorPanel));
    fixedColorMenuItem.addActionListener(this);
    fixedColorMenuItem.setPreferredSize(new Dimension(45, 20));
    fixedColorMenuItem.setBorder(new EmptyBorder(2, 10, 2, 10));
    paletteMenu.add(fixedColorMenuItem);
    
    JPanel basicPalettePanel = OrbitComponents.createPanel(new BorderLayout());
    basicPalettePanel.add(basicPaletteComponent, BorderLayout.CENTER);
    this.basicPaletteMenuItem = new JMenuItem(createPanelIcon(basicPalettePanel));
    basicPaletteMenuItem.addActionListener(this);
    basicPaletteMenuItem.setPreferredSize(new Dimension(45, 20));
    basicPaletteMenuItem.setBorder(new EmptyBorder(2, 10, 2, 10));
    paletteMenu.add(basicPaletteMenuItem);
    
    JPanel altitudePalettePanel = OrbitComponents.createPanel(new BorderLayout());
    altitudePalettePanel.add(altitudePaletteComponent, BorderLayout.CENTER);
    this.altitudePaletteMenuItem = new JMenuItem(createPanelIcon(altitudePalettePanel));
    altitudePaletteMenuItem.addActionListener(this);
    altitudePaletteMenuItem.setPreferredSize(new Dimension(45, 20));
    altitudePaletteMenuItem.setBorder(new EmptyBorder(2, 10, 2, 10));
    paletteMenu.add(altitudePaletteMenuItem);
    
    JPanel orbitPalettePanel = OrbitComponents.createPanel(new BorderLayout());
    orbitPalettePanel.add(orbitPaletteComponent, BorderLayout.CENTER);
    this.orbitPaletteMenuItem = new JMenuItem(createPanelIcon(orbitPalettePanel));
    orbitPaletteMenuItem.addActionListener(this);
    orbitPaletteMenuItem.setPreferredSize(new Dimension(45, 20));
    orbitPaletteMenuItem.setBorder(new EmptyBorder(2, 10, 2, 10));
    paletteMenu.add(orbitPaletteMenuItem);
    
    JPanel softPalettePanel = OrbitComponents.createPanel(new BorderLayout());
    softPalettePanel.add(softPaletteComponent, BorderLayout.CENTER);
    this.softPaletteMenuItem = new JMenuItem(createPanelIcon(softPalettePanel));
    softPaletteMenuItem.addActionListener(this);
    softPaletteMenuItem.setPreferredSize(new Dimension(45, 20));
    softPaletteMenuItem.setBorder(new EmptyBorder(2, 10, 2, 10));
    paletteMenu.add(softPaletteMenuItem);
    
    JPanel greyPalettePanel = OrbitComponents.createPanel(new BorderLayout());
    greyPalettePanel.add(greyPaletteComponent, BorderLayout.CENTER);
    this.greyPaletteMenuItem = new JMenuItem(createPanelIcon(greyPalettePanel));
    greyPaletteMenuItem.addActionListener(this);
    greyPaletteMenuItem.setPreferredSize(new Dimension(45, 20));
    greyPaletteMenuItem.setBorder(new EmptyBorder(2, 10, 2, 10));
    paletteMenu.add(greyPaletteMenuItem);
    
    // brightness
    this.brightnessSlider = OrbitComponents.createSlider(OrbitComponents.SliderStyle.Hud, 0, 100);
    // A value of 50 corresponds to a gamma correction of 1.6 - 1.25 × 0.5 = 0.975 in
    // applyBrightness.
    brightnessSlider.getModel().setValue(50);
    brightnessSlider.addChangeListener(this);
    Components.setPreferredWidth(brightnessSlider, 100);
    this.brightnessLabel = OrbitComponents.createLabel(OrbitComponents.LabelStyle.Hud, "50");
    
    // depth range
    this.globalRangeButton = OrbitComponents.createRadioButton(OrbitComponents.RadioButtonStyle.Hud,
        Settings.getLanguage("ext.panorama.hud.pointcloud.range.global", "Global range"), null, false);
    globalRangeButton.addActionListener(this);
    
    this.visibleRangeButton = OrbitComponents.createRadioButton(OrbitComponents.RadioButtonStyle.Hud,
        Settings.getLanguage("ext.panorama.hud.pointcloud.range.visible", "Visible range"), null, true);
    visibleRangeButton.addActionListener(this);
    
    this.fixedRangeButton = OrbitComponents.createRadioButton(OrbitComponents.RadioButtonStyle.Hud,
        Settings.getLanguage("ext.panorama.hud.pointcloud.range.fixed", "Fixed range"), null, false);
    fixedRangeButton.addActionListener(this);
    
    ButtonGroup rangeRadioGroup = new ButtonGroup();
    rangeRadioGroup.add(globalRangeButton);
    rangeRadioGroup.add(visibleRangeButton);
    rangeRadioGroup.add(fixedRangeButton);
    
    // The field starts at 10 metres. Its value only reaches the parameters when the fixed range is
    // chosen, either by the radio button or by pressing Enter in the field.
    this.fixedRangeField = OrbitComponents.createTextField(OrbitComponents.TextFieldStyle.Hud, "10", 3);
    fixedRangeField.addActionListener(this);
    
    this.fixedOffsetSlider = OrbitComponents.createSlider(OrbitComponents.SliderStyle.Hud, 0, 100);
    fixedOffsetSlider.addChangeListener(this);
    Components.setPreferredWidth(fixedOffsetSlider, 50);
  
    JPanel fixedRangeLabelPanel = new JPanel(new HorizontalLayout());
    fixedRangeLabelPanel.setOpaque(false);
    fixedRangeLabelPanel.add(fixedRangeField, HorizontalLayout.place(0));
    fixedRangeLabelPanel.add(OrbitComponents.createLabel(OrbitComponents.LabelStyle.Hud, "m"), HorizontalLayout.place(2));
    this.fixedRangePanel = new JPanel(new VerticalLayout());
    fixedRangePanel.setOpaque(false);
    fixedRangePanel.add(fixedRangeLabelPanel, VerticalLayout.place(0));
    fixedRangePanel.add(fixedOffsetSlider, VerticalLayout.place(4));
    
    // intensity modulation
    this.intensityCheckBox = OrbitComponents.createCheckBox(OrbitComponents.CheckBoxStyle.Hud,
        Settings.getLanguage("ext.panorama.hud.pointcloud.range.use.intensity", "Use Reflection"), null, false);
    intensityCheckBox.addActionListener(this);
  
    // distance modulation
    this.distanceCheckBox = OrbitComponents.createCheckBox(OrbitComponents.CheckBoxStyle.Hud,
        Settings.getLanguage("ext.panorama.hud.pointcloud.range.use.distance", "Use Distance"), null, false);
    distanceCheckBox.addActionListener(this);
    
    // pixel size
    this.pixelSizeSlider = OrbitComponents.createSlider(OrbitComponents.SliderStyle.Hud, 0, 100);
    // A tick spacing of 25 with snapping gives five stops, 0, 25, 50, 75 and 100. applyPixelSize
    // maps these to pixel sizes 1 to 5. The "5 " label text is replaced as soon as applySettings
    // runs.
    pixelSizeSlider.setMajorTickSpacing(25);
    pixelSizeSlider.setSnapToTicks(true);
    pixelSizeSlider.getModel().setValue(0); // 0 will be converted to 1
    pixelSizeSlider.addChangeListener(this);
    Components.setPreferredWidth(pixelSizeSlider, 100);
    this.pixelSizeLabel = OrbitComponents.createLabel(OrbitComponents.LabelStyle.Hud, "5 ");
    
    // transparency
    this.transparencySlider = OrbitComponents.createSlider(OrbitComponents.SliderStyle.Hud, 0, 100);
    // A transparency of 0 becomes 0.0 in the parameters, and applySettings sets the label to "0
    // %".
    transparencySlider.getModel().setValue(0);
    Components.setPreferredWidth(transparencySlider, 100);
    transparencySlider.addChangeListener(this);
    this.transparencyLabel = OrbitComponents.createLabel(OrbitComponents.LabelStyle.Hud, "100 % ");
    
    // distance
    this.distanceSlider = OrbitComponents.createSlider(OrbitComponents.SliderStyle.Hud, 0, 100);
    // Snapping to tens gives eleven stops. Stop 100 means no depth limit (distance 0.0), and each
    // other stop is a multiple of the distance step, as getDistance computes.
    distanceSlider.setMajorTickSpacing(10);
    distanceSlider.setSnapToTicks(true);
    distanceSlider.getModel().setValue(100);
    distanceSlider.addChangeListener(this);
    Components.setPreferredWidth(distanceSlider, 100);
    this.distanceLabel = OrbitComponents.createLabel(OrbitComponents.LabelStyle.Hud, "xx m ");
    
    // thinning
    this.thinningSlider = OrbitComponents.createSlider(OrbitComponents.SliderStyle.Hud, 0, 100);
    // The 0..100 range becomes a thinning of 0..10. A value of 0 gives thinning 0.
    thinningSlider.getModel().setValue(0);
    thinningSlider.addChangeListener(this);
    Components.setPreferredWidth(thinningSlider, 100);
    this.thinningLabel = OrbitComponents.createLabel(OrbitComponents.LabelStyle.Hud, "10 ");
    
    // tiling
    this.tilingSlider = OrbitComponents.createSlider(OrbitComponents.SliderStyle.Hud, 0, 100);
    // The position is 50 × RENDER_MR_FETCH, the inverse of the value / 50 mapping in stateChanged.
    // For example, 0.5 gives position 25. RENDER_MR_FETCH is a static field, so every panel reads
    // the same value.
    tilingSlider.getModel().setValue((int)(50 * OPCFile.RENDER_MR_FETCH));
    tilingSlider.addChangeListener(this);
    Components.setPreferredWidth(tilingSlider, 100);
    this.tilingLabel = OrbitComponents.createLabel(OrbitComponents.LabelStyle.Hud, Numbers.doubleToString(OPCFile.RENDER_MR_FETCH, 2) + " ");
  
    // fill pointcloud checkbox
    this.filledCheckBox = OrbitComponents.createCheckBox(OrbitComponents.CheckBoxStyle.Hud,
        Settings.getLanguage("ext.panorama.hud.pointcloud.fill.pointcloud", "Fill point cloud"), null, false);
    filledCheckBox.addActionListener(this);
      
    // time
    this.timeSlider = OrbitComponents.createSlider(OrbitComponents.SliderStyle.Hud, 0, 100);
    timeSlider.setMajorTickSpacing(10);
    timeSlider.setSnapToTicks(true);
    timeSlider.getModel().setValue(100);
    timeSlider.addChangeListener(this);
    Components.setPreferredWidth(timeSlider, 100);
    this.timeLabel = OrbitComponents.createLabel(OrbitComponents.LabelStyle.Hud, "999 s");
    
    // reset button
    this.resetButton = OrbitComponents.createButton(OrbitComponents.ButtonStyle.Hud,
        null, Settings.getLanguage("ext.panorama.hud.pointcloud.button.reset", "Set to Default"));
    resetButton.addActionListener(this);
  
    // applySettings writes the widget defaults into the renderParameters passed in, overwriting
    // the color type, colors, sizes and range mode the caller supplied. layerUseContext is still
    // null here, so none of its change notifications go anywhere.
    applySettings();
    // This creates paletteHolder, which layoutControls adds to the Color By row, so it must run
    // before applyColorType and updateColorControls at the end of the constructor. Mode 1 also
    // sets the color positions to null.
    setPaletteMode(TYPE_DEFAULT);
    
    JPanel galleryControlsPanel = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
    galleryControlsPanel.add(resetButton);
    
    // color controls panel, filled by layoutControls based on color source
    this.colorControlsPanel = new JPanel(new TableLayout(5));
    colorControlsPanel.setOpaque(false);
   
    // createPanel contentPanel with preferredSize
    this.contentPanel = OrbitComponents.createPanel(new VerticalLayout(3, 0.0F));
    contentPanel.setOpaque(false);
    // A height of 335 fits the tallest layout, height coloring. adjustHeight takes away 40 when
    // there is no dataType, because then the reset row below is not added.
    contentPanel.setPreferredSize(new Dimension(340, adjustHeight(335)));
    contentPanel.setBorder(new EmptyBorder(5, 15, 5, 15)); // top, left, bottom, right

    contentPanel.add(colorControlsPanel, VerticalLayout.place(0, true));
    // - add reset button
    if( dataType != null )
      contentPanel.add(galleryControlsPanel, VerticalLayout.place(5, true));
    
    // - create dialog from contentPanel
    if (frame != null) {
      this.dialog = OrbitComponents.createDialog(OrbitComponents.DialogStyle.Hud, frame);
      dialog.setTitle(Settings.getLanguage("ext.panorama.hud.pointcloud.title", "Point Cloud"));    
      dialog.getContentPane().add(contentPanel);
      dialog.pack();
    }
  
    // now that we have a dialog, use its pack()
    applyColorType(false);
    updateColorControls();
    
  }
  
  /**
   * Paints the panel into a BufferedImage once and wraps the image, so the menu item shows a
   * static picture of the panel.
   */
  private static Icon createPanelIcon(JPanel panel){
    BufferedImage image = Components.paintToImage(panel);
    return new ImageIcon(image);
  }
  
  /**
   * Example: a requested height of 335 stays 335 when a dataType is present and becomes 295 when
   * it is null.
   */
  private int adjustHeight(int height){
    if (dataType != null) 
      return height;
    return height - 40;
  }
  
  /**
   * Each combo item is an ItemHolder wrapping an Integer code: 0 fixed, 1 RGB, 2 intensity, 3
   * height, 4 distance, 5 classification. Every list that createColorTypeItems returns includes
   * fixed, so a selection normally exists.
   */
  private int getColorType() {
    return ((Integer)((ItemHolder)colorTypeComboBox.getSelectedItem()).getObject()).intValue();
  }
  
  /**
   * Sets mode 1=fixed color, 2-6=palette.
   */
  private void setPaletteMode(int mode) {
    // The holder's content depends on both the mode and the color type. RGB and classification
    // show nothing. The fixed type shows the two color buttons. Any other type shows the mode's
    // swatch, or the color buttons in mode 1, followed by the arrow. An unknown mode shows only
    // the arrow. applyPalette then writes the matching array.
    this.paletteMode = mode;
    if (paletteHolder == null) {
      this.paletteHolder = new JPanel(new HorizontalLayout());
      paletteHolder.setOpaque(false);
    }
    paletteHolder.removeAll();
    int colorType = getColorType();
    // TYPE_DEFAULT has the value 1, so this branch is palette mode 1.
    if (mode == TYPE_DEFAULT) {
      if (colorType == 1
          || colorType == 5) {
        // RGB and classification show no color controls
      } else if (colorType == 0) {
        paletteHolder.add(fixedColorPanel, HorizontalLayout.place(0, true));
      } else {        
        paletteHolder.add(fixedColorPanel, HorizontalLayout.place(0, true));
        paletteHolder.add(arrowButton, HorizontalLayout.place(2, true));
      }
    } else if (mode == 2) {
      if (colorType == 1
          || colorType == 5) {
        // RGB and classification show no color controls
      } else if (colorType == 0) {
        paletteHolder.add(fixedColorPanel, HorizontalLayout.place(0, true));
      } else {
        paletteHolder.add(basicPaletteComponent, HorizontalLayout.place(0, true));
        paletteHolder.add(arrowButton, HorizontalLayout.place(2, true));
      }
    } else if (mode == 3) {
      if (colorType == 1
          || colorType == 5) {
        // RGB and classification show no color controls
      } else if (colorType == 0) {
        paletteHolder.add(fixedColorPanel, HorizontalLayout.place(0, true));
      } else {
        paletteHolder.add(altitudePaletteComponent, HorizontalLayout.place(0, true));
        paletteHolder.add(arrowButton, HorizontalLayout.place(2, true));
      }
    } else if (mode == 4) {
      if (colorType == 1
          || colorType == 5) {
        // RGB and classification show no color controls
      } else if (colorType == 0) {
        paletteHolder.add(fixedColorPanel, HorizontalLayout.place(0, true));
      } else {        
          paletteHolder.add(orbitPaletteComponent, HorizontalLayout.place(0, true));
          paletteHolder.add(arrowButton, HorizontalLayout.place(2, true));
      }
    } else if (mode == 5) {
        if (colorType == 1
            || colorType == 5) {
          // RGB and classification show no color controls
        } else if (colorType == 0) {
          paletteHolder.add(fixedColorPanel, HorizontalLayout.place(0, true));
        } else {        
            paletteHolder.add(softPaletteComponent, HorizontalLayout.place(0, true));
            paletteHolder.add(arrowButton, HorizontalLayout.place(2, true));
        }
    } else if (mode == 6) {
        if (colorType == 1
            || colorType == 5) {
          // RGB and classification show no color controls
        } else if (colorType == 0) {
          paletteHolder.add(fixedColorPanel, HorizontalLayout.place(0, true));
        } else {        
            paletteHolder.add(greyPaletteComponent, HorizontalLayout.place(0, true));
            paletteHolder.add(arrowButton, HorizontalLayout.place(2, true));
        }
    } else {
      paletteHolder.add(arrowButton, HorizontalLayout.place(0, true));
    }
    paletteHolder.revalidate();
    paletteHolder.repaint();
    // applyPalette notifies the layer even though true is passed. The palette change therefore
    // reaches the layer on every call, including calls made during refreshComponents and
    // setInitialColorization.
    applyPalette(true);
  }
  
  public static ColorPosition[] getPalette(String paletteName, ColorPosition[] colorPositions) {
    return ElevationStyle.getPalette(paletteName, colorPositions);
  }
  
  public static String getPaletteName(ColorPosition[] colorPositions) {
    return ElevationStyle.getPaletteName(colorPositions);
  }
  
  /**
   * The codes and language keys match createColorTypeItems. Any code other than 0 to 5 gives null.
   */
  public static String getLabelColorType(int colorType) {
    if (colorType == 3) {
      return Settings.getLanguage("ext.panorama.hud.pointcloud.color.height", "Height");
    } else if (colorType == 4) {
      return Settings.getLanguage("ext.panorama.hud.pointcloud.color.distance", "Distance");
    } else if (colorType == 2) {
      return Settings.getLanguage("ext.panorama.hud.pointcloud.color.intensity", "Intensity");
    } else if (colorType == 1) {
      return Settings.getLanguage("ext.panorama.hud.pointcloud.color.rgb", "RGB");      
    } else if (colorType == 5) {
        return Settings.getLanguage("ext.panorama.hud.pointcloud.color.classification", "Classification");      
    } else if (colorType == 0) {
      return Settings.getLanguage("ext.panorama.hud.pointcloud.color.fixed", "Fixed");
    }
    return null;
  }
  
  /**
   * Capabilities come from dataType when it is present. Otherwise, if dataSetName is set, they
   * come from HasColorCheck on the opened dataset; if both are missing, everything stays false.
   * For example, a dataset with intensity but no color gives height, distance, intensity and
   * fixed. Any exception gives a list holding only fixed.
   */
  private ItemHolder[] createColorTypeItems() { 
    ItemHolder height = new ItemHolder(3, Settings.getLanguage("ext.panorama.hud.pointcloud.color.height", "Height"));
    ItemHolder distance = new ItemHolder(4, Settings.getLanguage("ext.panorama.hud.pointcloud.color.distance", "Distance"));
    ItemHolder intensity = new ItemHolder(2, Settings.getLanguage("ext.panorama.hud.pointcloud.color.intensity", "Intensity"));
    ItemHolder rgb = new ItemHolder(1, Settings.getLanguage("ext.panorama.hud.pointcloud.color.rgb", "RGB"));
    ItemHolder classification = new ItemHolder(5, Settings.getLanguage("ext.panorama.hud.pointcloud.color.classification", "Classification"));
    ItemHolder fixed = new ItemHolder(0, Settings.getLanguage("ext.panorama.hud.pointcloud.color.fixed", "Fixed"));
    
    try {
      if(panelType == TYPE_OLG){          
        // OLG panels offer a fixed set of color types
          ArrayList<ItemHolder> items = new ArrayList<ItemHolder>();
          items.add(height);
          items.add(intensity);   
          items.add(rgb);
          items.add(fixed);
          return items.toArray(new ItemHolder[0]);
      } else {
        boolean hasColor = false;
        boolean hasIntensity = false;
        boolean hasClassification = false;        
        if(dataType != null){
          hasColor = dataType.hasColor();
          hasIntensity = dataType.hasIntensity();
          hasClassification = dataType.hasClassification();
        } else if( dataSetName != null){ // orbit point clouds
          // A client is opened just for this check and closed at the end. If openDataSet returns
          // null, all three capabilities stay false.
          I_OrbitClient orbitClient = OrbitClientFactory.create();
          orbitClient.open();
          I_DataSet dataSet = orbitClient.openDataSet(dataSetName);
          if ( dataSet != null ) {
            hasColor = HasColorCheck.hasColor2(dataSet.getDataSetName());
            hasIntensity = HasColorCheck.hasIntensity2(dataSet.getDataSetName());
            hasClassification = HasColorCheck.hasClassification2(dataSet.getDataSetName());
            dataSet.close();        
          }
          orbitClient.close();
        }
        Message.print("PointCloudLayerControlPanel", "Has Color? " + hasColor);
        Message.print("PointCloudLayerControlPanel", "Has Intensity? " + hasIntensity);
        Message.print("PointCloudLayerControlPanel", "Has Classification? " + hasClassification);
        ArrayList<ItemHolder> items = new ArrayList<ItemHolder>();
        // only offer color types the data supports
        items.add(height);
        items.add(distance);
        if( hasIntensity )
          items.add(intensity);
        if( hasColor )
          items.add(rgb);
        if( hasClassification )
            items.add(classification);
        items.add(fixed);
        return items.toArray(new ItemHolder[0]);
      }
    } catch (Exception ex) {
      Message.printError("PointCloudLayerControlPanel", ex, "Error while get color types.");
      ItemHolder[] items = {fixed};
      return items;
    }
  }
  
  /**
   * Shows and hides controls based on colorType.
   */
  private void layoutControls(int colorType) {
    // The rows are rebuilt from scratch on every call, so the same widget instances move between
    // layouts. After the rows are added, the content size is set for the chosen type and the
    // dialog, if any, is packed.
    colorControlsPanel.removeAll();
    // Color By row
    colorControlsPanel.add(OrbitComponents.createLabel(OrbitComponents.LabelStyle.Hud, Settings.getLanguage("ext.panorama.hud.pointcloud.color", "Color By")));
    colorControlsPanel.add(new JLabel("  "));
    colorControlsPanel.add(colorTypeComboBox);
    colorControlsPanel.add(new JLabel("  "));
    colorControlsPanel.add(paletteHolder);
    
    // The intensity-modulation row is left out when coloring by intensity. updateColorControls
    // also clears that option for this type.
    if(panelType != TYPE_OLG && colorType != 2 ) {
        colorControlsPanel.add(new JLabel("  ")); // new line
        colorControlsPanel.add(new JLabel("  ")); // First Column
        colorControlsPanel.add(intensityCheckBox);
        colorControlsPanel.add(new JLabel("  ")); // Third Column
        colorControlsPanel.add(new JLabel("  ")); // Fourth Column
    }
    if(panelType != TYPE_OLG && colorType != 4 ) {
        colorControlsPanel.add(new JLabel("  ")); // new line
        colorControlsPanel.add(new JLabel("  ")); // First Column
        colorControlsPanel.add(distanceCheckBox);
        colorControlsPanel.add(new JLabel("  ")); // Third Column
        colorControlsPanel.add(new JLabel("  ")); // Fourth Column
    }
    // OLG panels end up with only the Color By row, the rows added above, and pixel size, so a
    // height of 100 is enough.
    if (panelType == TYPE_OLG) {
      contentPanel.setPreferredSize(new Dimension(300, adjustHeight(100)));
      if (dialog != null) 
        dialog.pack();
    } else if (colorType == 1) {
      colorControlsPanel.add(OrbitComponents.createLabel(OrbitComponents.LabelStyle.Hud, Settings.getLanguage("ext.panorama.hud.pointcloud.brightness", "Brightness")));
      colorControlsPanel.add(new JLabel("  ")); // First Column
      colorControlsPanel.add(brightnessSlider);
      colorControlsPanel.add(new JLabel("  ")); // Third Column
      colorControlsPanel.add(brightnessLabel);
      contentPanel.setPreferredSize(new Dimension(300, adjustHeight(245)));
      if( dialog != null )
        dialog.pack();
    } else if (colorType == 5) {
        colorControlsPanel.add(OrbitComponents.createLabel(OrbitComponents.LabelStyle.Hud, Settings.getLanguage("ext.panorama.hud.pointcloud.brightness", "Brightness")));
        colorControlsPanel.add(new JLabel("  ")); // First Column
        colorControlsPanel.add(brightnessSlider);
        colorControlsPanel.add(new JLabel("  ")); // Third Column
        colorControlsPanel.add(brightnessLabel);
        contentPanel.setPreferredSize(new Dimension(300, adjustHeight(245)));
        if( dialog != null )
          dialog.pack();
    } else if (colorType == 3
        || colorType == 4) {
      colorControlsPanel.add(OrbitComponents.createLabel(OrbitComponents.LabelStyle.Hud, Settings.getLanguage("ext.panorama.hud.pointcloud.range", "Range")));
      colorControlsPanel.add(new JLabel("  ")); // First Column
      colorControlsPanel.add(visibleRangeButton);
      colorControlsPanel.add(new JLabel("  ")); // Third Column
      colorControlsPanel.add(new JLabel("  ")); // Fourth Column
      if (colorType == 3) {
        colorControlsPanel.add(new JLabel("  ")); // next line
        colorControlsPanel.add(new JLabel("  ")); // First Column
        colorControlsPanel.add(globalRangeButton);
        colorControlsPanel.add(new JLabel("  ")); // Third Column
        colorControlsPanel.add(new JLabel("  ")); // Fourth Column
        colorControlsPanel.add(new JLabel("  ")); // next line
        colorControlsPanel.add(new JLabel("  "));
        colorControlsPanel.add(rangeSlider);
        colorControlsPanel.add(new JLabel("  ")); // Third Column
        colorControlsPanel.add(rangeFieldsPanel);
      }
      colorControlsPanel.add(new JLabel("  ")); // next line
      colorControlsPanel.add(new JLabel("  ")); // First Column
      colorControlsPanel.add(fixedRangeButton);
      colorControlsPanel.add(new JLabel("  ")); // Third Column
      colorControlsPanel.add(fixedRangePanel);
      if (colorType == 3) {
        contentPanel.setPreferredSize(new Dimension(340, adjustHeight(335)));
      } else {
        contentPanel.setPreferredSize(new Dimension(340, adjustHeight(265)));
      }
      if( dialog != null )
        dialog.pack();
    } else if (colorType == 2) {
      colorControlsPanel.add(OrbitComponents.createLabel(OrbitComponents.LabelStyle.Hud, Settings.getLanguage("ext.panorama.hud.pointcloud.range", "Range")));
      colorControlsPanel.add(new JLabel("  "));
      colorControlsPanel.add(visibleRangeButton);
      colorControlsPanel.add(new JLabel("  "));
      colorControlsPanel.add(new JLabel("  "));
      colorControlsPanel.add(new JLabel("  "));
      colorControlsPanel.add(new JLabel("  "));
      colorControlsPanel.add(globalRangeButton);
      colorControlsPanel.add(new JLabel("  "));
      colorControlsPanel.add(new JLabel("  "));
      colorControlsPanel.add(new JLabel("  "));
      colorControlsPanel.add(new JLabel("  "));
      colorControlsPanel.add(rangeSlider);
      colorControlsPanel.add(new JLabel("  "));
      colorControlsPanel.add(rangeFieldsPanel);
      contentPanel.setPreferredSize(new Dimension(340, adjustHeight(275)));
      if( dialog != null )
        dialog.pack();
    } else { // remaining color types, e.g. fixed color
      // Reached by the fixed color type (0) and any other code. Only the pixel size row and the
      // TYPE_DEFAULT extras follow.
      contentPanel.setPreferredSize(new Dimension(300, adjustHeight(225)));
      if( dialog != null )
        dialog.pack();
    }
    
    // pixel size is always shown
    colorControlsPanel.add(OrbitComponents.createLabel(OrbitComponents.LabelStyle.Hud, Settings.getLanguage("ext.panorama.hud.pointcloud.pixelsize", "Pixelsize")));
    colorControlsPanel.add(new JLabel("  "));
    colorControlsPanel.add(pixelSizeSlider); 
    colorControlsPanel.add(new JLabel("  "));
    colorControlsPanel.add(pixelSizeLabel);
    
    // skip time, transparency and tiling if not needed
    if (panelType != TYPE_OLG) {
      colorControlsPanel.add(OrbitComponents.createLabel(OrbitComponents.LabelStyle.Hud, Settings.getLanguage("ext.panorama.hud.pointcloud.transparency", "Transparency")));
      colorControlsPanel.add(new JLabel("  "));
      colorControlsPanel.add(transparencySlider); 
      colorControlsPanel.add(new JLabel("  "));
      colorControlsPanel.add(transparencyLabel);
      if( distanceEnabled ){
        colorControlsPanel.add(OrbitComponents.createLabel(OrbitComponents.LabelStyle.Hud, Settings.getLanguage("ext.panorama.hud.pointcloud.distance", "View Depth")));
        colorControlsPanel.add(new JLabel("  "));
        colorControlsPanel.add(distanceSlider); 
        colorControlsPanel.add(new JLabel("  "));
        colorControlsPanel.add(distanceLabel);
      }
      if(timeFilterEnabled){
        colorControlsPanel.add(OrbitComponents.createLabel(OrbitComponents.LabelStyle.Hud, Settings.getLanguage("ext.panorama.hud.pointcloud.time.filter", "Time")));
        colorControlsPanel.add(new JLabel("  "));
        colorControlsPanel.add(timeSlider); 
        colorControlsPanel.add(new JLabel("  "));
        colorControlsPanel.add(timeLabel);
      }
      colorControlsPanel.add(OrbitComponents.createLabel(OrbitComponents.LabelStyle.Hud, Settings.getLanguage("ext.panorama.hud.pointcloud.thinning", "Thinning")));
      colorControlsPanel.add(new JLabel("  "));
      colorControlsPanel.add(thinningSlider); 
      colorControlsPanel.add(new JLabel("  "));
      colorControlsPanel.add(thinningLabel);
      colorControlsPanel.add(OrbitComponents.createLabel(OrbitComponents.LabelStyle.Hud, Settings.getLanguage("ext.panorama.hud.pointcloud.mr.fetch", "Tiling")));
      colorControlsPanel.add(new JLabel("  "));
      colorControlsPanel.add(tilingSlider); 
      colorControlsPanel.add(new JLabel("  "));
      colorControlsPanel.add(tilingLabel);
    }
    
    colorControlsPanel.validate();
    colorControlsPanel.repaint();
  }
  
  /**
   * The list is rebuilt for the current dataType and dataSetName. For OLG the code searches for
   * the RGB code 1 and falls back to fixed 0. For other panels the new model's own initial
   * selection is kept.
   */
  public final void setColorTypeComboBox(){
    DefaultComboBoxModel model = new DefaultComboBoxModel(createColorTypeItems());
    colorTypeComboBox.setModel(model);
    if (panelType == TYPE_OLG) { // prefer RGB, else fixed color
      int idx = Components.findItemHolder(colorTypeComboBox.getModel(), false, 1);
      if (idx >= 0) {
        colorTypeComboBox.setSelectedIndex(idx);
      } else {
        idx = Components.findItemHolder(colorTypeComboBox.getModel(), false, 0);
        if (idx >= 0) {
          colorTypeComboBox.setSelectedIndex(idx);
        }
      }
    } 
  }
  
  /**
   * Stores the path for later saves whether or not it can be read. On success the loaded values
   * are copied into the existing renderParameters object, so anything holding that object sees
   * them. The widgets are not updated here; refreshComponents does that.
   */
  public final boolean setUserPointCloudLegendFile(String layerName) {
     legendFile = layerName;
     PointCloudLayer.RenderParameters rp = loadLegendParameters(legendFile);
     if ( rp != null ) {       
       renderParameters.setParameters(rp.copy());
       return true;
     }
     return false;
   }
  
  /**
   * Updates all controls from the render parameters.
   */
  public final void refreshComponents() {
    // setValue and setSelectedIndex still fire events here. settingColorSelection silences the
    // combo box, but each slider whose value changes runs its apply method through stateChanged,
    // writing the slider's value back into the parameters and notifying. Only saving is
    // suppressed, by refreshing.
    refreshing = true;
    fixedColorButton.setColor(new Color(renderParameters.getFixedColor()));
    color2Button.setColor(new Color(renderParameters.getColor2()));
    // If the stored color type is not offered by the current list, idx is -1 and the combo keeps
    // its previous selection.
    int idx = Components.findItemHolder(colorTypeComboBox.getModel(), false, new Integer(
        renderParameters.getColorType()));
    if (idx >= 0) {
       settingColorSelection = true;
       colorTypeComboBox.setSelectedIndex(idx);
       settingColorSelection = false;
    }
    
    // lay out the controls for the selected color type
    updateColorControls();
    
    // Palette detection compares references, so only the shared static arrays map to modes 2 to 6.
    // Null or any other array becomes mode 1, which writes null back through applyPalette.
    ColorPosition[] positions = renderParameters.getColorPositions();
    if (positions == COLOR_PALETTE_BASIC) {
      setPaletteMode(2);
    } else if (positions == COLOR_PALETTE_ALTITUDE) {
      setPaletteMode(3);
    } else if (positions == COLOR_PALETTE_ORBIT) {
      setPaletteMode(4);
    } else if (positions == COLOR_PALETTE_SOFT) {
      setPaletteMode(5);
    } else if (positions == COLOR_PALETTE_GREY) {
      setPaletteMode(6);
    } else {
      setPaletteMode(1);
    }
    // Inverse of applyPixelSize. For example, a pixel size of 3 gives 100 × (2 / 4) = 50.
    pixelSizeSlider.setValue((int) (100d * ((renderParameters.getPixelSize() - 1d) / 4d)));
    pixelSizeLabel.setText("" + renderParameters.getPixelSize());
    // Example: a transparency of 0.35 gives slider position 35 and the label "35 %".
    transparencySlider.setValue((int) Math.round(100d * renderParameters.getTransparency()));
    transparencyLabel.setText(transparencySlider.getValue() + " %");
    // distanceSlider
    if (renderParameters.getDistance() == 0.0) {
        distanceSlider.setValue(100);
        distanceLabel.setText("\u221E");
      } else {
          // The distance is clamped to between one step and ten steps and then snapped down to a
          // stop. For example, with step 5 and distance 23, the slider position is (23 - 5) / 5 =
          // 3, times 10 = 30. The stateChanged call this triggers writes getDistance() = 20 back,
          // although the label shows 23 m. With step 5, a distance of 80 clamps to 50 and position
          // 90.
          int dist = (int) Math.round(renderParameters.getDistance());
          int step = renderParameters.getDistanceStep();
          int max = step * 10;
          if (dist < step) {
            dist = step;
          } else if (dist > max) {
            dist = max;
          }
          int slider = (dist - step) / step;
          slider *= 10; // times 10 -> 0,10,20,...,100
          distanceSlider.setValue(slider);
          distanceLabel.setText(dist + " m");
      }
    // Example: a thinning of 3 gives position 30.
    thinningSlider.setValue((int) (100d * (renderParameters.getThinning() / 10d)));
    thinningLabel.setText(renderParameters.getThinning() + "");
    // Inverse of applyBrightness. A gamma of 0.975 gives (0.975 - 1.6) / -1.25 = 0.5, so position
    // 50. A gamma of 1.6 gives 0 and 0.35 gives 100.
    brightnessSlider.setValue((int) (100d * ((renderParameters.getGammaCorrection() - 1.6f) / -1.25f)));
    brightnessLabel.setText("" + Math.round(brightnessSlider.getValue()));
    // setSelected on a radio button fires no ActionEvent, so selecting the button here does not
    // run applyFixedRange or the other range handlers. The fixed offset is restored alongside, for
    // example 0.5 to position 50.
    if (renderParameters.getFixedRange() > 0.0) {
      fixedRangeButton.setSelected(true);
      fixedRangeField.setText(renderParameters.getFixedRange() + "");
      fixedOffsetSlider.setValue((int) (100d * renderParameters.getFixedOffset()));
    } else {
      if (renderParameters.isGlobalRange()) {
        globalRangeButton.setSelected(true);
      } else {
        visibleRangeButton.setSelected(true);
      }
      fixedRangeField.setText("");
      fixedOffsetSlider.setValue(50);
    }
    // updateRangeSlider refits the slider to the data when global range is selected. Whatever the
    // selection, it ends by calling applyRangeSlider, which rewrites the static-range flags and
    // notifies.
    updateRangeSlider();
    intensityCheckBox.setSelected(renderParameters.getIntensityModulation());
    distanceCheckBox.setSelected(renderParameters.getDistanceModulation());
    // Both values are read before the slider is moved. Setting the slider to 100 can run
    // applyTimeFilter, which clears the filter in the parameters. The saved size then restores it:
    // 3.4 rounds to 3 seconds, giving position 20 and the label "3 s".
    boolean hasTimeFilter = renderParameters.hasTimeFilter();
    double timeFilterSize = hasTimeFilter ? renderParameters.getTimeFilterSize() : 0.0;
    timeSlider.setValue(100);
    if (hasTimeFilter) {
      int sec = (int) Math.round(timeFilterSize);
      if (sec <= 0) 
        sec = 1;
      else if (sec > 10) 
          sec = 10;
      timeSlider.setValue((sec - 1) * 10);
      timeLabel.setText(sec + " s");
    }
    // always reset tiling to its default
    OPCFile.RENDER_MR_FETCH = 0.50;
    // Position 25 fires stateChanged for the tiling slider when the value changes, and that branch
    // writes 25 / 50 = 0.5 back into the same static field.
    tilingSlider.getModel().setValue((int) (50 * OPCFile.RENDER_MR_FETCH));
    tilingLabel.setText("" + Numbers.doubleToString(OPCFile.RENDER_MR_FETCH, 2));
    refreshing = false;
  }
   
  /**
   * Sets the name of the pointcloud dataset.
   * This determines which attributes are available in the combo box and the time slider.
   */
  public final void setDataSetName(String name) {
    // The combo box is rebuilt first so the dataset's color types are available before the range
    // slider reads the selection. The time slider is disabled up front and enabled only for OPC
    // data (version above 0) that has a GPS time attribute. Any error leaves it disabled.
    dataSetName = name;
    setColorTypeComboBox();
    updateRangeSlider();
    try {
      timeSlider.setEnabled(false);
      int version = OPCFile.getVersion(dataSetName);
      if ( version > 0 ) {
        // time filter needs a GPS time attribute
        PointCloudReaderMR reader = OPCFile.createReader(dataSetName);
        int idx = PointAttribute.indexOfName(reader.getPointAttributes(), StandardAttributes.GPS_TIME.getName());
        if( idx>=0 )
          timeSlider.setEnabled(true);
      }
    } catch(Exception ex) {
      Message.printError("PointCloudLayerControlPanel", ex, "Error while set time slider");
    }
  }
  
  /**
   * Saves the render parameters to the legend file unless refreshing.
   */
  private void saveLegend() {
    // While refreshing is set, parameter changes caused by syncing the widgets are not written to
    // disk.
    if ( refreshing )
      return;    
    PointCloudStyle.saveLegend(legendFile, renderParameters);
  }
  
  /**
   * Applies all control values to the render parameters.
   */
  public final void applySettings() {
    // Each step passes false, but the range methods run updateRangeSlider, whose
    // applyRangeSlider(true) still notifies the layer. The three range modes are exclusive: only
    // the selected radio button's path runs, and the fixed range also applies the offset.
    applyColorType(false);
    applyFixedColor(false);
    applyColor2(false);
    applyPixelSize(false);
    applyTransparency(false);
    applyDistance(false);
    applyThinning(false);
    applyBrightness(false);
    // Depth range: global,visible or fixed.
    if (fixedRangeButton.isSelected()) {
      applyFixedRange(false);
      applyFixedOffset(false);
    } else if (globalRangeButton.isSelected()) {
      applyGlobalRange(false);
    } else {
      applyVisibleRange(false);
    }
    applyIntensityModulation(false);
    applyTimeFilter(false);
  }
  
  /**
   * Returns the panel.
   */
  public final JPanel getPanel() {
    // This is the component to embed when no dialog was created.
    return contentPanel;
  }
  
  /**
   * Returns the dialog, or null if not created.
   */
  public final JDialog getDialog() {
    return dialog;
  }
  
  public final boolean isVisible() {
    if (dialog != null) {
      return dialog.isVisible();
    }
    return false;
  }
  
  public final void setVisible(boolean isVisible) {
    if (dialog != null) {
      dialog.setVisible(isVisible);
    }
  }
  
  /**
   * Sets link to layer context. This does not apply parameters.
   */
  public final void setLayerUseContext(Layer layer,
      LayerUseContext layerUseContext, boolean elevationLayer) {
    // Only stores the links. The layer can be null, as createForDataSet passes it, and it is
    // handed to changedLayer unchanged.
    this.layer = layer;
    this.layerUseContext = layerUseContext;
    this.elevationLayer = elevationLayer;
  }
  
  /**
   * Notifies layerUseContext to repaint layer.
   */
  private void notifyLayerChanged() {
    // Without a context, changes stay in renderParameters and nothing is repainted.
    if (layerUseContext == null) {
      return;
    }
    layerUseContext.changedLayer(layer);
  }
  
  /**
   * Writes the selected combo code. It does not change the widget layout; that is
   * updateColorControls' job.
   */
  private void applyColorType(boolean fireChange) {
    int colorType = getColorType();
    renderParameters.setColorType(colorType);
    if (fireChange) {
      notifyLayerChanged();
    }
  }
  
  /**
   * Besides showing or hiding the color buttons, this method adjusts the parameters for some
   * types. Distance coloring clears distance modulation, and if the global range was set it
   * selects the visible button and applies it, because setSelected alone fires no action.
   * Intensity coloring clears intensity modulation. Finally it rebuilds the rows.
   */
  private void updateColorControls(){
      int colorType = getColorType();
      boolean color1, color2; // fixedColor=color1
      color1 = true;
      color2 = true;
      if (colorType == 0)
          color2 = false;
      if (colorType == 1)
          color1 = color2 = false;
      if (colorType == 5)
          color1 = color2 = false;
      if(colorType == 4){
          distanceCheckBox.setSelected(false);
          applyDistanceModulation(false);
          if( renderParameters.isGlobalRange() ){
              visibleRangeButton.setSelected(true);
              applyVisibleRange(true);
          }
      }
      if(colorType == 2){
          intensityCheckBox.setSelected(false);
          applyIntensityModulation(false);
      }
      
    // adjust componentHolder and menu if color1 or color2 changed
    fixedColorButton.getComponent().setEnabled(color1);
    fixedColorButton.getComponent().setVisible(color1);
    
    this.color2Button.getComponent().setEnabled(color2);
    this.color2Button.getComponent().setVisible(color2);
    
    layoutControls(colorType);
  }
  
  /**
   * getRGB packs alpha and RGB into one int. refreshComponents rebuilds the color with new
   * Color(int), which keeps only the RGB part.
   */
  private void applyFixedColor(boolean fireChange) {
    Color color = fixedColorButton.getColor();
    renderParameters.setFixedColor(color.getRGB());
    if (fireChange) {
      notifyLayerChanged();
    }
  }
  
  private void applyColor2(boolean fireChange) {
    Color color = color2Button.getColor();
    renderParameters.setColor2(color.getRGB());
    if (fireChange) {
      notifyLayerChanged();
    }
  }
  
  /**
   * The exact static array instances are stored so that refreshComponents can recognise the
   * palette by reference later.
   */
  private void applyPalette(boolean fireChange) {
    if (paletteMode == 2) {
      renderParameters.setColorPositions(COLOR_PALETTE_BASIC);
    } else if (paletteMode == 3) {
      renderParameters.setColorPositions(COLOR_PALETTE_ALTITUDE);
    } else if (paletteMode == 4) {
      renderParameters.setColorPositions(COLOR_PALETTE_ORBIT);
    } else if (paletteMode == 5) {
        renderParameters.setColorPositions(COLOR_PALETTE_SOFT);
    } else if (paletteMode == 6) {
        renderParameters.setColorPositions(COLOR_PALETTE_GREY);
    } else {
      renderParameters.setColorPositions(null);
    }
    // always notifies, regardless of fireChange
    notifyLayerChanged();
  }
  
  /**
   * Example: position 25 gives 1 + 0.25 × 4 = 2. A position reached while dragging, such as 10,
   * gives 1.4, which rounds to 1. Only whole sizes 1 to 5 are stored.
   */
  private void applyPixelSize(boolean fireChange) {
    double size = 1.0 + (((double) pixelSizeSlider.getModel().getValue() / 100d) * 4d);
    size = (int) Math.round(size);
    pixelSizeLabel.setText("" + (int) size);
    renderParameters.setPixelSize((int) size);
    if (fireChange) {
      notifyLayerChanged();
    }
  }
  
  /**
   * Example: position 35 gives 0.35 in the parameters and the label "35 %".
   */
  private void applyTransparency(boolean fireChange) {
    int value = transparencySlider.getModel().getValue();
    double valued = (double) value / 100d;
    transparencyLabel.setText(value + " %");
    renderParameters.setTransparency(valued);
    if (fireChange) {
      notifyLayerChanged();
    }
  }
  
  /**
   * Position 100 returns 0.0, which the rest of the panel treats as no depth limit. Otherwise the
   * position is cut to a stop by integer division: with step 5, position 30 gives 5 + 3 × 5 = 20,
   * and position 35 gives the same. Position 0 gives one step.
   */
  public final double getDistance() {
      int value = distanceSlider.getModel().getValue();
      int step = renderParameters.getDistanceStep();
      double dist = 0.0;
      if (value == 100) {
        dist = 0.0;
      } else {
        int slider = value / 10;
        dist = step + slider * step;
      }
      return dist;
    }
  
  /**
   * getDistance reads the step from renderParameters, so changing the step changes the distance at
   * the same slider position.
   */
  private void applyDistance(boolean fireChange) {
      double dist = getDistance();
      int value = (int) Math.round(dist);
      if (dist == 0.0) {
        distanceLabel.setText("\u221E"); // infinity symbol
      } else {
        distanceLabel.setText(value + " m");
      }
      renderParameters.setDistance(dist);
      if (fireChange) {
        notifyLayerChanged();
      }
    } 
  
  /**
   * Example: position 37 gives 3.7, which rounds to thinning 4. The label and the parameter always
   * hold the same whole number.
   */
  private void applyThinning(boolean fireChange) {
    double value = (double) thinningSlider.getModel().getValue();
    value = value / 100d;
    value = value * 10; // results in 0..10
    value = Math.round(value); // avoid float error
    thinningLabel.setText((int) value + "");
    renderParameters.setThinning((int) value);
    if (fireChange) {
      notifyLayerChanged();
    }
  }
  
  /**
   * Example: position 50 gives 1.6 - 0.625 = 0.975.
   */
  private void applyBrightness(boolean fireChange) {
    // gammaCorrection between 1.6 and 0.35
    float correction = 1.6f + (-1.25f * ((float) brightnessSlider.getValue() / 100f));
    brightnessLabel.setText("" + Math.round(brightnessSlider.getValue()));
    renderParameters.setGammaCorrection(correction);
    if (fireChange) {
      notifyLayerChanged();
    }
  }
  
  /**
   * Example: position 0 gives 1 second, 35 gives 1 + 3 = 4 seconds, and 90 gives 10 seconds. Any
   * position below 100 sets a filter; 100 clears it.
   */
  private void applyTimeFilter(boolean fireChange) {
    int value = timeSlider.getModel().getValue();
    if (value == 100) {
      renderParameters.clearTimeFilter();
      timeLabel.setText("" + (char) 8734); // infinity symbol
    } else {
      double factor = 10d;
      int secs = 1 + (int) ((double) value / factor);
      renderParameters.setTimeFilterSize(secs);
      timeLabel.setText(secs + " s");
    }
    if (fireChange) {
      notifyLayerChanged();
    }
  }
  
  /**
   * Both static-range flags are cleared first. After this method, at most one is set, and only
   * when global range is selected with height or intensity coloring; every other combination
   * leaves both off. The values are the slider's whole-number thumbs. Height fields show them as
   * doubles, such as "12.0", and intensity fields as integers.
   */
  private void applyRangeSlider(boolean fireChange){
      renderParameters.setFixedStaticHeightRange(false);
      renderParameters.setFixedStaticIntensityRange(false);
      
      if (globalRangeButton.isSelected()) {
        int colorType = getColorType();
        if (colorType == 3) {
          rangeMin = rangeSlider.getValue();
          rangeMax = rangeSlider.getUpperValue();
          renderParameters.setFixedStaticHeightRange(true);
          renderParameters.setStaticHeightRange(rangeMin, rangeMax);
          rangeMinField.setText("" + rangeMin);
          rangeMaxField.setText("" + rangeMax);
        } else if (colorType == 2) {
          rangeMin = rangeSlider.getValue();
          rangeMax = rangeSlider.getUpperValue();
          renderParameters.setFixedStaticIntensityRange(true);
          renderParameters.setStaticIntensityRange(rangeMin, rangeMax);
          rangeMinField.setText("" + (int) rangeMin);
          rangeMaxField.setText("" + (int) rangeMax);
        }
      }
      if (fireChange) {
        notifyLayerChanged();
      }
    }
  
  @Override
  public final void stateChanged(final ChangeEvent e) {
    // updateRangeSlider and the range text field handlers set this flag while moving slider values
    // from code. Every change event is dropped during that time, not only the range slider's.
    if ( adjustingRange )
      return;
    
    // Each slider writes its parameter on every change, but notifies the layer and saves only once
    // the drag ends, when getValueIsAdjusting is false. Changes made from code are not adjusting,
    // so they notify at once.
    if (e.getSource() == pixelSizeSlider) {
      boolean isAdjusting = pixelSizeSlider.getValueIsAdjusting();
      applyPixelSize(!isAdjusting);
      if (!isAdjusting) {
        saveLegend();
      }
      
    } else if (e.getSource() == transparencySlider) {
      boolean isAdjusting = transparencySlider.getValueIsAdjusting();
      applyTransparency(!isAdjusting);
      if (!isAdjusting) {
        saveLegend();
      }
      
    } else if (e.getSource() == distanceSlider) {
        boolean isAdjusting = distanceSlider.getValueIsAdjusting();
        // marks whether the distance is still being adjusted
        if (!isAdjusting)
            renderParameters.setStateChangedDistance(false);
        else
            renderParameters.setStateChangedDistance(true);
        applyDistance(!isAdjusting);
        if (!isAdjusting) {
          saveLegend();
        }
        
    } else if (e.getSource() == thinningSlider) {
        boolean isAdjusting = thinningSlider.getValueIsAdjusting();
        applyThinning(!isAdjusting);
        if (!isAdjusting) {
          saveLegend();
        }
        
    } else if (e.getSource() == tilingSlider) { // tiling of multireso
        boolean isAdjusting = tilingSlider.getValueIsAdjusting();
        boolean fireChange = !isAdjusting;
        int value = tilingSlider.getModel().getValue();
        if ( value == 0 ) // set low detail
          OPCFile.RENDER_MR_FETCH = (0.01);
        else
          OPCFile.RENDER_MR_FETCH = ( value / 50.0 ); // default is 0.5
        tilingLabel.setText("" + Numbers.doubleToString(OPCFile.RENDER_MR_FETCH, 2));
        if (fireChange) {
          notifyLayerChanged();
        }
        if (!isAdjusting) {
          saveLegend();
        }
    } else if (e.getSource() == brightnessSlider) {
      boolean isAdjusting = brightnessSlider.getValueIsAdjusting();
      applyBrightness(!isAdjusting);
      if (!isAdjusting) {
          saveLegend();
      }
    } else if (e.getSource() == fixedOffsetSlider) {
      boolean isAdjusting = fixedOffsetSlider.getValueIsAdjusting();
      applyFixedOffset(!isAdjusting);
      if (!isAdjusting) {
        saveLegend();
      }
      
    } else if (e.getSource() == timeSlider) {
      boolean isAdjusting = timeSlider.getValueIsAdjusting();
      applyTimeFilter(!isAdjusting);
      if (!isAdjusting) {
        saveLegend();
      }
    } else if (e.getSource() == rangeSlider) {
      boolean isAdjusting = rangeSlider.getValueIsAdjusting();
      applyRangeSlider(!isAdjusting);
      if (!isAdjusting) {
        saveLegend();
      } 
    }
  }
  
  /**
   * The slider is disabled first and enabled only for global range with height or intensity
   * coloring. Height bounds come from the dataset's Z bounds and intensity bounds from the OPC
   * reader's attribute extremes. A saved static range replaces a data bound only where it is
   * nonzero, so a saved bound of exactly 0 falls back to the data bound. Any exception is logged,
   * and applyRangeSlider is then skipped.
   */
  private void updateRangeSlider(){
    try {
      rangeSlider.setEnabled(false);
      // can only update slider values for global range radiobutton
      if ( globalRangeButton.isSelected() ){
        rangeMin = rangeMax = 0;
        double min = 0;
        double max = 0;
        int colorType = getColorType();
        if (colorType == 3) {
          rangeSlider.setEnabled(true);
          PointCloudLayer.Range fixedHeightRange = renderParameters.getStaticHeightRange();
          // A client and dataset are opened just to read the bounds. The finally block closes both
          // even when reading the bounds throws.
          I_OrbitClient orbitClient = OrbitClientFactory.create();
          orbitClient.open();
          I_DataSet dataSet = null;
          try {
            dataSet = orbitClient.openDataSet(dataSetName);
            SpatialBounds bounds = dataSet.getBounds();
            min = bounds.getMinZ();
            max = bounds.getMaxZ();
          } finally {
            // close the dataset and the client
            if (dataSet != null)
              dataSet.close();
            orbitClient.close();
          }
          rangeMin = min;
          if ( fixedHeightRange != null && fixedHeightRange.getMin() != 0 ) // user defined min
            rangeMin = fixedHeightRange.getMin();
          rangeMax = max;
          if ( fixedHeightRange != null && fixedHeightRange.getMax() != 0 ) // user defined max
            rangeMax = fixedHeightRange.getMax();
        } else if (colorType == 2) {
          rangeSlider.setEnabled(true);
          PointCloudLayer.Range fixedIntensityRange = renderParameters.getStaticIntensityRange();
          // If the dataset is not OPC (version 0 or less), min and max stay 0. The slider bounds
          // collapse to 0..0 unless a saved intensity range supplies the thumbs.
          int version = OPCFile.getVersion(dataSetName);
          if ( version > 0 ) {
            PointCloudReaderMR reader2 = OPCFile.createReader(dataSetName);
            int idxIntensity = PointAttribute.indexOfName(reader2.getPointAttributes(), StandardAttributes.INTENSITY.getName());
            PointAttribute intensityAttribute = reader2.getPointAttributes()[idxIntensity];
            min = reader2.getMinAttributeValue(intensityAttribute).getInt2();
            max = reader2.getMaxAttributeValue(intensityAttribute).getInt2();
            rangeMin = min;
            rangeMax = max;
          }
          if ( fixedIntensityRange != null && fixedIntensityRange.getMin() != 0 ) // user defined min
            rangeMin = fixedIntensityRange.getMin();
          if ( fixedIntensityRange != null && fixedIntensityRange.getMax() != 0 ) // user defined max
            rangeMax = fixedIntensityRange.getMax();
        }
        Message.print("PointCloudLayerControlPanel", "Slider minimum :     " + min);
        Message.print("PointCloudLayerControlPanel", "Slider maximum :     " + max);
        Message.print("PointCloudLayerControlPanel", "Slider value :       " + rangeMin);
        Message.print("PointCloudLayerControlPanel", "Slider upper value : " + rangeMax);
        // The flag keeps stateChanged from applying and saving the half-updated values while the
        // bounds and thumbs are set. The bounds round outward: a Z range of 12.3 to 87.9 becomes
        // 12..88, and the thumbs are cut to integers.
        adjustingRange = true;
        rangeSlider.setMinimum((int) Math.floor(min));
        rangeSlider.setMaximum((int) Math.ceil(max));
        rangeSlider.setUpperValue((int) rangeMax);
        rangeSlider.setValue((int) rangeMin);
        adjustingRange = false;
      }
      // if radio button is global, fit global range
      applyRangeSlider(true);
    } catch (Exception ex) {
      Message.printError("PointCloudLayerControlPanel", ex, "Error while set global range slider");
    }
  }
  
  /**
   * updateRangeSlider reads the radio selection, so the button must already be selected when this
   * runs. A fixed range of 0.0 marks that no fixed range is in use.
   */
  private void applyGlobalRange(boolean fireChange) {
    updateRangeSlider();
    renderParameters.setFixedRange(0.0);
    renderParameters.setGlobalRange(true);
    if (fireChange) {
      notifyLayerChanged();
    }
  }
  
  private void applyVisibleRange(boolean fireChange) {
    updateRangeSlider();
    renderParameters.setFixedRange(0.0);
    renderParameters.setGlobalRange(false);
    if (fireChange) {
      notifyLayerChanged();
    }
  }
  
  /**
   * Text that cannot be parsed becomes 0.0, which refreshComponents later reads as no fixed range.
   * For example, "25" gives 25.0 metres.
   */
  private void applyFixedRange(boolean fireChange) {
    updateRangeSlider();
    String s = fixedRangeField.getText();
    double range = Numbers.getDouble(s, 0.0);
    renderParameters.setFixedRange(range);
    renderParameters.setGlobalRange(false);
    if (fireChange) {
      notifyLayerChanged();
    }
  }
  
  private void applyFixedOffset(boolean fireChange) {
    double percent = (double) fixedOffsetSlider.getValue() / 100d;
    renderParameters.setFixedOffset(percent);
    if (fireChange) {
      notifyLayerChanged();
    }
  }
  
  private void applyIntensityModulation(boolean fireChange) {
    renderParameters.setIntensityModulation(intensityCheckBox.isSelected());
    if (fireChange) {
      notifyLayerChanged();
    }
  }
  
  private void applyDistanceModulation(boolean fireChange) {
    renderParameters.setDistanceModulation(distanceCheckBox.isSelected());
    if (fireChange) {
      notifyLayerChanged();
    }
  }
  
  // ---- distance step access ---- //
  
  public final int getDistanceStep() {
    return renderParameters.getDistanceStep();
  }
  
  /**
   * The distance is derived again from the current slider position with the new step, and the
   * layer is notified. For example, position 30 with step 10 gives 10 + 3 × 10 = 40.
   */
  public final void setDistanceStep(final int step) {
     renderParameters.setDistanceStep(step);
     applyDistance(true);
  }
  
  @Override
  public final void actionPerformed(final ActionEvent e) {
    // While code is setting the combo selection, all action events are dropped, including those
    // from other widgets.
    if (settingColorSelection){
      return;
    }
      
    // The order matters. The type is written first, then the rows are rebuilt, then the current
    // palette mode is applied again so paletteHolder matches the new type, and then the range
    // slider is refitted for the new type before saving.
    if (e.getSource() == colorTypeComboBox) {
      applyColorType(true);
      updateColorControls();
      setPaletteMode(this.paletteMode);
      updateRangeSlider();
      saveLegend();
      
    } else if (e.getSource() == fixedColorMenuItem) {
      setPaletteMode(1);
      saveLegend();
      
    } else if (e.getSource() == basicPaletteMenuItem) {
      setPaletteMode(2);
      saveLegend();
      
    } else if (e.getSource() == altitudePaletteMenuItem) {
      setPaletteMode(3);
      saveLegend();
      
    } else if (e.getSource() == orbitPaletteMenuItem) {
      setPaletteMode(4);
      saveLegend();
    } else if (e.getSource() == softPaletteMenuItem) {
        setPaletteMode(5);
        saveLegend();
    } else if (e.getSource() == greyPaletteMenuItem) {
        setPaletteMode(6);
        saveLegend();
    } else if (e.getSource() == globalRangeButton) {
      applyGlobalRange(true);
      saveLegend();
      
    } else if (e.getSource() == visibleRangeButton) {
      applyVisibleRange(true);
      saveLegend();
      
    } else if (e.getSource() == fixedRangeButton) {
      applyFixedRange(true);
      saveLegend();
      
    } else if (e.getSource() == fixedRangeField) {
      applyFixedRange(true);
      saveLegend();
      
    } else if (e.getSource() == rangeMinField) {
        // Value is limited to min and max
        adjustingRange = true;
        
        int min = rangeSlider.getMinimum();
        int max = rangeSlider.getMaximum();
        int upper = rangeSlider.getUpperValue();
        double value = Numbers.getDouble(rangeMinField.getText(), min);
        // If user set value is out-of-bounds, reset to the slider minimum.
        if (value < min || value > max || value > upper)
          value = min;
        rangeMin = value;
        rangeSlider.setValue((int) value);
        renderParameters.setFixedStaticHeightRange(false);
        renderParameters.setFixedStaticIntensityRange(false);
        if (globalRangeButton.isSelected()) {
            int colorType = getColorType();        
            if (colorType == 3) {
          renderParameters.setFixedStaticHeightRange(true);
          renderParameters.setStaticHeightRange(rangeMin,
              rangeMax);
          // reset to limited values
          rangeMinField.setText("" + rangeMin);
          rangeMaxField.setText("" + rangeMax);
            } else if (colorType == 2) {
                renderParameters.setFixedStaticIntensityRange(true);
                renderParameters.setStaticIntensityRange(rangeMin, rangeMax);
                rangeMinField.setText("" + (int) rangeMin);
                rangeMaxField.setText("" + (int) rangeMax);
            }
        }
        notifyLayerChanged();
        adjustingRange = false;
        saveLegend();
    } else if (e.getSource() == rangeMaxField) {
        // Value is limited to min and max
        adjustingRange = true;
        int min = rangeSlider.getMinimum();
        int max = rangeSlider.getMaximum();
        int lower = rangeSlider.getValue();
        double value = Numbers.getDouble(rangeMaxField.getText(), max);
        // If user set value is out-of-bounds, reset to the slider maximum.
        if (value < min || value > max || value < lower)
          value = max;
        rangeMax = value;
        rangeSlider.setUpperValue((int) value);
        renderParameters.setFixedStaticHeightRange(false);
        renderParameters.setFixedStaticIntensityRange(false);
        if (globalRangeButton.isSelected()) {
            int colorType = getColorType();        
            if (colorType == 3) {
          renderParameters.setFixedStaticHeightRange(true);
          renderParameters.setStaticHeightRange(rangeMin,
              rangeMax);
          // reset to limited values
          rangeMinField.setText("" + rangeMin);
          rangeMaxField.setText("" + rangeMax);
            } else if (colorType == 2) {
                renderParameters.setFixedStaticIntensityRange(true);
                renderParameters.setStaticIntensityRange(rangeMin, rangeMax);
                rangeMinField.setText("" + (int) rangeMin);
                rangeMaxField.setText("" + (int) rangeMax);
            }
        }
        notifyLayerChanged();
        adjustingRange = false;
        saveLegend();
      
    } else if (e.getSource() == intensityCheckBox) {
      applyIntensityModulation(true);
      saveLegend();
      
    } else if (e.getSource() == distanceCheckBox) {
      applyDistanceModulation(true);
      saveLegend();
      
    } else if (e.getSource() == filledCheckBox) {
      // Filled rendering has no apply method. The checkbox is written straight into the parameters
      // and notified here.
      renderParameters.setFilledRendering(filledCheckBox.isSelected());
      notifyLayerChanged();
      saveLegend();
      
    } else if (e.getSource() == resetButton) {
        // The legend file is deleted and the parameters are reset in place, so the object stays
        // the same one. Reset picks elevation layers first, then color, intensity, classification
        // and fixed, in that order. refreshComponents then syncs the widgets with saving
        // suppressed, so no new legend file is written until the next user change.
        try {
            if (legendFile != null && FileSystem.exists(legendFile)) {
              Files.deleteFile(new File(legendFile), false);
            }
            renderParameters.setParameters(new PointCloudLayer.RenderParameters()); // just change values
            if (elevationLayer) {
              renderParameters.setColorType(3);
              renderParameters.setColorPositions(COLOR_PALETTE_BASIC);
            } else if (dataType != null && dataType.hasColor()) {
              renderParameters.setColorType(1);
            } else if (dataType != null && dataType.hasIntensity()) {
              renderParameters.setColorType(2);
              renderParameters.setColorPositions(COLOR_PALETTE_BASIC);
            } else if (dataType != null && dataType.hasClassification()) {
                renderParameters.setColorType(5);
            } else {
              renderParameters.setColorType(0);
            }
            refreshComponents();       
            notifyLayerChanged();
            
          } catch (Exception ex) {
            Message.printError("PointCloudLayerControlPanel", ex, "Error while reset.");
          }      
    }
  }

  /**
   * Called by either OColorButton when a new color is picked. The button reference decides which
   * parameter is written.
   */
  public final void colorChanged(final OColorButton button, final Color newColor) {
    if (button == fixedColorButton) {
      applyFixedColor(true);
      saveLegend();
      
    } else if (button == color2Button) {
      applyColor2(true);
      saveLegend();
      
    }
  }

  @Override
  public final void mouseClicked(final MouseEvent e) {
    if (e.getComponent() == arrowButton) {
        // The offsets place the popup 60 pixels to the left of the arrow and 22 below its top.
        paletteMenu.show(e.getComponent(), -60, 22);
    }
  }

  /**
   * The remaining MouseListener methods are required by the interface and do nothing.
   */
  @Override
  public final void mouseEntered(final MouseEvent e) {
  }

  @Override
  public final void mouseExited(final MouseEvent e) {
  }

  @Override
  public final void mousePressed(final MouseEvent e) {
  }
                                               
  @Override
  public final void mouseReleased(final MouseEvent e) {
  }
  
  
  /**
   * Sets initial colorType and palette.
   */
  public final void setInitialColorization(boolean isImagery){
    // Saving is suppressed throughout, and each selection is made with settingColorSelection set,
    // so actionPerformed does not react. Imagery forces height with the basic palette. Otherwise
    // the data's capabilities are tried in the order color, intensity (also with the basic
    // palette), classification, then fixed. If the wanted type is not in the list, the selection
    // stays as it was.
    refreshing = true;
    int idx;
    try {
      Message.print("PointCloudLayerControlPanel", "Setting initial colorization (photo:" + isImagery + ")");
      if( isImagery ){
        // always render pointcloud with height if has imagery
        idx = Components.findItemHolder(colorTypeComboBox.getModel(), false,
            3);
        Message.print("PointCloudLayerControlPanel", "Rendering pointcloud height (index " + idx
            + ")");
        if (idx >= 0) {
          settingColorSelection = true;
          colorTypeComboBox.setSelectedIndex(idx);
          settingColorSelection = false;
        }
        setPaletteMode(2);
      } else if (dataType != null && dataType.hasColor()) {
        idx = Components.findItemHolder(colorTypeComboBox.getModel(), false,
            1);
        Message.print("PointCloudLayerControlPanel", "Pointcloud has color (index " + idx
            + ")");
        if (idx >= 0) {
          settingColorSelection = true;
          colorTypeComboBox.setSelectedIndex(idx);
          settingColorSelection = false;
        }
      } else if (dataType != null && dataType.hasIntensity()) {
        idx = Components.findItemHolder(colorTypeComboBox.getModel(), false,
            2);
        Message.print("PointCloudLayerControlPanel", "Pointcloud has intensity (index " + idx
            + ")");
        if (idx >= 0) {
          settingColorSelection = true;
          colorTypeComboBox.setSelectedIndex(idx);
          settingColorSelection = false;
        }
        setPaletteMode(2);
      } else if (dataType != null && dataType.hasClassification()) {
          idx = Components.findItemHolder(colorTypeComboBox.getModel(), false,
              5);
          Message.print("PointCloudLayerControlPanel", "Pointcloud has classification (index " + idx
              + ")");
          if (idx >= 0) {
            settingColorSelection = true;
            colorTypeComboBox.setSelectedIndex(idx);
            settingColorSelection = false;
          }
      } else {
        // fall back to fixed color
        idx = Components.findItemHolder(colorTypeComboBox.getModel(), false,
            0);
        Message.print("PointCloudLayerControlPanel", "Pointcloud has no color, intensity or classification (index " + idx
            + ")");
        if (idx >= 0) {
          settingColorSelection = true;
          colorTypeComboBox.setSelectedIndex(idx);
          settingColorSelection = false;
        }
      }
      updateColorControls();
      updateRangeSlider();
    } catch (Exception ex) {
      Message.printError("PointCloudLayerControlPanel", ex, "Error while setting initial pointcloud color");
    } finally {
      // refreshing is reset in finally, so an exception cannot leave saving disabled.
      refreshing = false;
    }  
  }
  
  /**
   * Creates a legend using this panel's renderParameters, keeping the
   * modifiers of the old legend.
   *
   * @param modelDefinitions Adds for each modelDefinition (if null, uses 1L)
   */
  public final Legend createLegend(ModelDefinition[] modelDefinitions, Legend oldLegend) {
    // Uses the panel's current renderParameters, which switchToDataSet may have replaced with a
    // new object.
    return createLegend(renderParameters, modelDefinitions, oldLegend);
  }
  
  /**
   * Creates a legend using renderParameters, keeping the modifiers of the
   * old legend.
   *
   * @param modelDefinitions Adds for each modelDefinition (if null, uses 1L)
   */
  public static Legend createLegend(PointCloudLayer.RenderParameters rp,
      ModelDefinition[] modelDefinitions, Legend oldLegend) {
    
    // One setup is made per model id, or a single setup for id 1 when modelDefinitions is null.
    // Each setup starts from a copy of the old legend's modifiers for that id, or an empty set,
    // and the parameters are added on top under the "PointCloud." prefix. Setups in the old legend
    // for ids not listed are not carried over. Each setup gets its own PointCloudRenderer.
    Legend edLegend = Legend.create();
    LegendSetup ls;
    ModifierSet modifierSet;
    
    if (modelDefinitions == null) {
      // not bound to specific models, just default model (id 1L)
      // keep old and override properties in default model
      ls = (oldLegend == null) ? null : oldLegend.getForModel(1L);
      modifierSet = (ls == null) ? new ModifierSet() : ls.getModifierSet().copy();
      // override
      PointCloudStyle.addModifiers(rp, modifierSet, "PointCloud.");
      edLegend.add(new LegendSetup(1L, new PointCloudRenderer(), modifierSet));
    } else {// one setup per model
      for (int i = 0; i < modelDefinitions.length; i++) {
        long modelId = modelDefinitions[i].getId();
        // keep old stuff, override new properties
        ls = (oldLegend == null) ? null : oldLegend.getForModel(modelId);
        modifierSet = (ls == null) ? new ModifierSet() : ls.getModifierSet().copy();
        // override old stuff
        PointCloudStyle.addModifiers(rp, modifierSet, "PointCloud.");
        // add the setup for this control panel
        edLegend.add(new LegendSetup(modelId, new PointCloudRenderer(), modifierSet));
      }
    }
    return edLegend;
  }
  
  /**
   * Creates a control panel for dataset.
   *
   * @param frame Link for calling component.createDialog
   */
  public static PointCloudLayerControlPanel createForDataSet(String dataSetName,
      LayerUseContext layerUseContext, JFrame frame) {
    
    // No dataType is passed, so the panel has no reset button and is 40 pixels shorter. The view
    // depth row is on and the time row is off. The context is linked before switchToDataSet so
    // that the notifications fired while refreshing reach it.
    PointCloudLayerControlPanel controlPanel = new PointCloudLayerControlPanel(PointCloudLayerControlPanel.TYPE_DEFAULT,
        frame, new PointCloudLayer.RenderParameters(), null, true,
        false); // no time filter
    controlPanel.setLayerUseContext(null, layerUseContext, false);
    Components.centerOn(frame, controlPanel.getDialog());
    controlPanel.switchToDataSet(dataSetName);
    return controlPanel;
  }
  
  /**
   * Sets the dataset in this panel based on a dataset name.
   *
   * <p>Recalls settings from an existing .olg file next to the dataset, if any.
   */
  public final void switchToDataSet(String dataSetName) {
    // The olg path is derived from the dataset name and used only to read settings. The legendFile
    // field that saveLegend writes to is left as it was, because this local variable hides it.
    // Parameters are read from the first legend setup, or defaults are used when no file exists.
    try {
      String legendFile = Files.replaceExtension(dataSetName, "olg");
      
      PointCloudLayer.RenderParameters newRenderParameters = new PointCloudLayer.RenderParameters();
      
      if (FileSystem.exists(legendFile)) {
        Legend legend = LegendStore.readLegend(legendFile);
        LegendSetup ls = legend.get(0);
        ModifierSet modifierSet = ls.getModifierSet();
        newRenderParameters = PointCloudStyle.createParameters(modifierSet, null,
            "PointCloud.");
        Message.print("PointCloudLayerControlPanel", "Loaded existing legend file:");
        newRenderParameters.print();
      }
      // renderParameters now points to a new object, so changes made after this no longer reach
      // the object given to the constructor. setDataSetName runs before refreshComponents so the
      // combo box already holds the dataset's color types when the loaded type is selected.
      this.renderParameters = newRenderParameters;
      setDataSetName(dataSetName);
      refreshComponents();
      
    } catch (Exception e) {
      Message.printError("PointCloudLayerControlPanel", e, "Error while switch to dataset.");
    }
  }
  
  /**
   * Returns null when the path is null, the file does not exist, or reading fails. Only the first
   * setup of the legend is used.
   */
  private static PointCloudLayer.RenderParameters loadLegendParameters(final String layerName) {
    try {
      if (layerName == null || !FileSystem.exists(layerName)) {
        return null;
      }
      Legend legend = LegendStore.readLegend(layerName);
      LegendSetup ls = legend.get(0);
      ModifierSet modifierSet = ls.getModifierSet();
      PointCloudLayer.RenderParameters newRenderParameters = PointCloudStyle.createParameters(modifierSet, null, "PointCloud.");
      Message.print("PointCloudLayerControlPanel", "Loaded existing legend file:");
      newRenderParameters.print();
      return newRenderParameters;
    } catch (Exception e) {
      Message.printError("PointCloudLayerControlPanel", e, "Error while get render parameters.");
      return null;
    }
  }
  
}
