package com.torvibex.orbitx.uif.viewer.measure2.graphics;

import com.torvibex.orbit.core.render.symbol.image.ImageSymbol;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureManager;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.Image;
import java.util.ArrayList;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JPanel;

/**
 * Hosts the measure sub-panels in three containers (single measure, global settings, notes) and
 * keeps their widgets in step with the shared GraphicAttributes of the measure manager.
 */
public class GraphicsPanel
{
  private MeasureManager measureManager;
  private JPanel objectContainer;
  private JPanel globalContainer;
  private JPanel notesContainer;

  private GraphicsLinePanel linePanel;
  private GraphicsAreaPanel areaPanel;
  private GraphicsIconPanel iconPanel;
  private GraphicsTagPanel tagPanel;
  private GraphicsObjectPanel objectPanel;
  private GraphicsTextPanel textPanel;
  private GraphicsImagePanel imagePanel;
  private GraphicsLabelsPanel labelsPanel;
  private GraphicsGlobalPanel globalPanel;
  private GraphicsNotesPanel notesPanel;

  /**
   * True only while setComponents writes attributes into the widgets, so the listener events those
   * writes fire do not write the values back through changeGraphicAttribute.
   */
  private boolean updatingComponents;


  public GraphicsPanel(MeasureManager measureManager)
  {
    this.measureManager = measureManager;

    // Every sub-panel must exist before setComponents runs below, because it fills all of them.
    linePanel = new GraphicsLinePanel(this);
    areaPanel = new GraphicsAreaPanel(this);
    iconPanel = new GraphicsIconPanel(this);
    tagPanel = new GraphicsTagPanel(this);
    objectPanel = new GraphicsObjectPanel(this);
    textPanel = new GraphicsTextPanel(this);
    imagePanel = new GraphicsImagePanel(this);
    labelsPanel = new GraphicsLabelsPanel(this);
    globalPanel = new GraphicsGlobalPanel(this);
    notesPanel = new GraphicsNotesPanel(this);

    objectContainer = OrbitComponents.createPanel(new VerticalLayout());
    globalContainer = OrbitComponents.createPanel(new VerticalLayout());
    notesContainer = OrbitComponents.createPanel(new VerticalLayout());

    setComponents();
    // Fills the widgets from the current attributes, then disables the measure sub-panels; the
    // global and notes panels keep their state because this method does not touch them.
    enabledComponents(false);
  }

  /**
   * Returns the list of text sizes
   * @return text sizes
   */
  public static DefaultComboBoxModel getTextSizeModel()
  {
    // A new model is built on every call because a DefaultComboBoxModel also holds the selection,
    // so one model shared by two combos would share the selected item. Items are strings that
    // GraphicsTagPanel parses back with Integer.parseInt.
    DefaultComboBoxModel model = new DefaultComboBoxModel();
    model.addElement("10");
    model.addElement("12");
    model.addElement("14");
    model.addElement("16");
    model.addElement("18");
    model.addElement("20");
    return model;
  }

  /**
   * Creates the graphics panel for a single measure.
   * @param type type used by the text panel to choose its visible components
   */
  public void setObjectPanel(int type)
  {
    // Rebuilt from scratch on every call so hidden panels drop out. The add order fixes the
    // vertical order; the line panel gets gap 0 and the others a gap of 5.
    objectContainer.removeAll();

    if(measureManager.getMeasureGraphicAttributes().isVisible(linePanel.getName()))
      objectContainer.add(linePanel.getComponent(), VerticalLayout.place(0, true));
    if(measureManager.getMeasureGraphicAttributes().isVisible(areaPanel.getName()))
      objectContainer.add(areaPanel.getComponent(), VerticalLayout.place(5, true));
    if(measureManager.getMeasureGraphicAttributes().isVisible(iconPanel.getName()))
      objectContainer.add(iconPanel.getComponent(), VerticalLayout.place(5, true));
    if(measureManager.getMeasureGraphicAttributes().isVisible(tagPanel.getName()))
      objectContainer.add(tagPanel.getComponent(), VerticalLayout.place(5, true));
    if(measureManager.getMeasureGraphicAttributes().isVisible(objectPanel.getName()))
    {
      objectContainer.add(objectPanel.getComponent(), VerticalLayout.place(5, true));
      // The size component only appears together with the object panel and is built anew from the
      // drag box panel on every call.
      objectContainer.add(GraphicsObjectPanel.getSizeComponent(measureManager.getDragBoxPanel()), VerticalLayout.place(5, true));
    }
    if(measureManager.getMeasureGraphicAttributes().isVisible(textPanel.getName()))
    {
      // The text panel picks its visible components before it is added, so it is laid out with
      // that set.
      textPanel.visibleComponents(type);
      objectContainer.add(textPanel.getComponent(), VerticalLayout.place(5, true));
    }
    if(measureManager.getMeasureGraphicAttributes().isVisible(imagePanel.getName()))
      objectContainer.add(imagePanel.getComponent(), VerticalLayout.place(5, true));
    if(measureManager.getMeasureGraphicAttributes().isVisible(labelsPanel.getName()))
      objectContainer.add(labelsPanel.getComponent(), VerticalLayout.place(5, true));

    // Needed because children change while the container may already be showing; without it the
    // old layout stays on screen.
    objectContainer.revalidate();
    objectContainer.repaint();
  }

  /**
   * Returns the graphics panel for a single measure.
   * @return graphics panel for a single measure
   */
  public JPanel getObjectComponent()
  {
    return objectContainer;
  }

  /**
   * Creates the graphics panel for the global settings.
   */
  public void setGlobalPanel()
  {
    globalContainer.removeAll();
    globalContainer.add(globalPanel.getComponent(), VerticalLayout.place(0, true));
    globalContainer.revalidate();
    globalContainer.repaint();
  }

  /**
   * Returns the graphics panel for the global settings.
   * @return graphics panel for the global settings
   */
  public JPanel getGlobalComponent()
  {
    return globalContainer;
  }

  /**
   * Creates the graphics panel for the notes settings.
   */
  public void setNotesPanel()
  {
    notesContainer.removeAll();

    // The notes panel shows only when generic settings are on; otherwise the container stays
    // empty.
    if(measureManager.getMeasureGraphicAttributes().getShowGenericSettings())
      notesContainer.add(notesPanel.getComponent(), VerticalLayout.place(0, true));

    notesContainer.revalidate();
    notesContainer.repaint();
  }

  /**
   * Returns the graphics panel for the notes settings.
   * @return graphics panel for the notes settings
   */
  public JPanel getNotesComponent()
  {
    return notesContainer;
  }

  /**
   * Returns the measure model manager.
   * @return measure model manager
   */
  public MeasureModelManager getMeasureModelManager()
  {
    return measureManager.getMeasureModelManager();
  }

  /**
   * Enabled or not the components of the graphics panel.
   * @param enabled the components
   */
  public void enabledComponents(boolean enabled)
  {
    // The global and notes panels are left out on purpose; enabledGlobalComponents and
    // enabledNotesComponents handle them.
    linePanel.enabledComponents(enabled);
    areaPanel.enabledComponents(enabled);
    iconPanel.enabledComponents(enabled);
    tagPanel.enabledComponents(enabled);
    objectPanel.enabledComponents(enabled);
    textPanel.enabledComponents(enabled);
    imagePanel.enabledComponents(enabled);
    labelsPanel.enabledComponents(enabled);
  }

  /**
   * Enabled or not the components of the global panel.
   * @param enabled the components
   */
  public void enabledGlobalComponents(boolean enabled)
  {
    globalPanel.enabledComponents(enabled);
  }

  /**
   * Enabled or not the components of the notes panel.
   * @param enabled the components
   */
  public void enabledNotesComponents(boolean enabled)
  {
    notesPanel.enabledComponents(enabled);
  }

  /**
   * Updates all the components.
   */
  public void setComponents()
  {
    GraphicAttributes attributes = measureManager.getMeasureGraphicAttributes().getGraphicAttributes();
    // Set before any sub-panel is filled and cleared after the last one, so no listener event
    // between the two reaches the attributes.
    updatingComponents = true;

    linePanel.setComponents(attributes);
    areaPanel.setComponents(attributes);
    iconPanel.setComponents(attributes);
    tagPanel.setComponents(attributes);
    objectPanel.setComponents(attributes);
    textPanel.setComponents(attributes);
    imagePanel.setComponents(attributes);
    labelsPanel.setComponents(attributes);
    globalPanel.setComponents(attributes);
    notesPanel.setComponents(attributes);

    updatingComponents = false;
  }

  /**
   * Sets the focus for the first component in the panels.
   */
  public void setFocus()
  {
    linePanel.setFocus();
    areaPanel.setFocus();
    iconPanel.setFocus();
    tagPanel.setFocus();
    objectPanel.setFocus();
    textPanel.setFocus();
    imagePanel.setFocus();
    labelsPanel.setFocus();
    globalPanel.setFocus();
    notesPanel.setFocus();
  }

  /**
   * Graphic attribute changed into the components.
   */
  public void changeGraphicAttribute()
  {
    // Ignores events caused by setComponents itself.
    if(updatingComponents)return;
    GraphicAttributes attributes = measureManager.getMeasureGraphicAttributes().getGraphicAttributes();

    // Every sub-panel writes its widgets back, not only the one that fired, so the attributes show
    // all widgets at once before the viewers repaint.
    linePanel.graphicAttributeChanged(attributes);
    areaPanel.graphicAttributeChanged(attributes);
    iconPanel.graphicAttributeChanged(attributes);
    tagPanel.graphicAttributeChanged(attributes);
    objectPanel.graphicAttributeChanged(attributes);
    textPanel.graphicAttributeChanged(attributes);
    imagePanel.graphicAttributeChanged(attributes);
    labelsPanel.graphicAttributeChanged(attributes);
    globalPanel.graphicAttributeChanged(attributes);
    notesPanel.graphicAttributeChanged(attributes);
    measureManager.repaintAllViewers(false,false);
  }

  /**
   * Adds a listener to receive events of the global components.
   * @param listener listener to receive events of the global components
   */
  public void addGraphicsGlobalChangeListener(GraphicsGlobalChangeListener listener)
  {
    globalPanel.addGraphicsGlobalChangeListener(listener);
  }

  /**
   * Removes listeners to receive events of the global components.
   * @param listener listener to receive events of the global components
   */
  public void removeGraphicsGlobalChangeListener(GraphicsGlobalChangeListener listener)
  {
    globalPanel.removeGraphicsGlobalChangeListener(listener);
  }

  /**
   * Adds a url link of an object.
   * @param object object to get the link
   * @param url link to storage
   * @return result returned by the measure manager
   */
  public boolean addNewUrlLink(String object, String url)
  {
    return measureManager.addNewUrlLink(object, url);
  }

  /**
   * Returns the library name.
   * @param url url link
   * @return library name
   */
  public String getLibraryName(String url)
  {
    return measureManager.getLibraryName(url);
  }

  /**
   * Returns the image of an url link.
   * @param url url link
   * @return image
   */
  public Image getUrlImage(String url)
  {
    return measureManager.getUrlImage(url);
  }

  /**
   * Returns all the library names.
   * @return library names
   */
  public DefaultComboBoxModel getLibraryNames()
  {
    // An empty array gives an empty model, which getSelectedLibraryName reports as null.
    String list[] = measureManager.getListLibraryNames();
    DefaultComboBoxModel model = new DefaultComboBoxModel();
    for(int i = 0; i < list.length; i++)
      model.addElement(list[i]);
    return model;
  }

  /**
   * Returns the selected library name.
   * @param combo selected combo box
   * @return library name
   */
  public static String getSelectedLibraryName(JComboBox combo)
  {
    // Assumes the combo uses a DefaultComboBoxModel with String items; returns null when the model
    // is empty.
    DefaultComboBoxModel model = (DefaultComboBoxModel)combo.getModel();
    if(model.getSize() == 0)
    {
      return null;
    }
    return (String)combo.getSelectedItem();
  }

  /**
   * Selects a library name.
   * @param combo selected combo box
   * @param libraryName library name to select
   */
  public static void selectLibraryName(JComboBox combo, String libraryName)
  {
    // A null name, an empty model or a name with no match leaves the current selection as it is.
    // Matching ignores case and the first match wins.
    if(libraryName == null)return;
    DefaultComboBoxModel model = (DefaultComboBoxModel)combo.getModel();
    if(model.getSize() == 0)return;

    for(int i = 0; i < model.getSize(); i++)
    {
      String item = (String)model.getElementAt(i);
      if(item.equalsIgnoreCase(libraryName))
      {
        combo.setSelectedIndex(i);
        return;
      }
    }
  }

  /**
   * Selects the standard library name.
   * @param combo selected combo box
   */
  public static void selectStandardLibraryName(JComboBox combo)
  {
    // If no "Standard" entry exists, the combo keeps its current selection, which for a filled
    // DefaultComboBoxModel is the first item added.
    selectLibraryName(combo, "Standard");
  }

  /**
   * Gets a list with all the icons of a library.
   * @param libraryName library name
   * @return list with all the icons
   */
  public ImageSymbol[] getListIcons(String libraryName)
  {
    return measureManager.getListIcons(libraryName);
  }

  /**
   * Returns if the library contains icons.
   * @param libraryName library name
   * @return true if the library contains icons
   */
  public boolean hasListWithIcons(String libraryName)
  {
    return measureManager.hasListWithIcons(libraryName);
  }

  /**
   * Returns the url of a symbol name.
   * @param symbolName symbol name
   * @return url of the symbol name
   */
  public String getUrl(String symbolName)
  {
    return measureManager.getUrl(symbolName);
  }

  /**
   * Returns if show the angle component or not.
   * @return true to show the angle component
   */
  public boolean showAngleComponent()
  {
    return measureManager.getMeasureGraphicAttributes().getShowAngleComponent();
  }

  /**
   * Returns if show the radius component or not.
   * @return true to show the radius component
   */
  public boolean showRadiusComponent()
  {
    return measureManager.getMeasureGraphicAttributes().getShowRadiusComponent();
  }

  /**
   * Returns if show the circumference component or not.
   * @return true to show the circumference component
   */
  public boolean showCircumferenceComponent()
  {
    return measureManager.getMeasureGraphicAttributes().getShowCircumferenceComponent();
  }

  /**
   * Returns the graphics attributes
   * @return graphics attributes
   */
  public GraphicAttributes getGraphicAttributes()
  {
    return measureManager.getMeasureGraphicAttributes().getGraphicAttributes();
  }

  /**
   * Returns the 3D models.
   * @return 3D models
   */
  public ArrayList<Measure3DModel> get3DModels()
  {
    return measureManager.get3DModels();
  }

  /**
   * Sets the image of the overlay
   * @param url url link
   */
  public void setImagePhotoOverlay(String url)
  {
    measureManager.setImagePhotoOverlay(url);
  }

  /**
   * Sets a pair of pixels of the overlay image.
   * @param x pixel
   * @param y pixel
   */
  public void setImagePhotoPixelPoint(double x, double y)
  {
    measureManager.setImagePhotoPixelPoint(x, y);
  }

  /**
   * Changes a pair of pixels of the overlay image.
   * @param index index of the pixel chosen
   * @param x pixel
   * @param y pixel
   */
  public void changeImagePhotoPixelPoint(int index, double x, double y)
  {
    measureManager.changeImagePhotoPixelPoint(index, x, y);
  }

  /**
   * Changes the transparency of the overlay image.
   * @param transparency transparency
   */
  public void setImageOverlayTransparency(double transparency)
  {
    measureManager.setImageOverlayTransparency(transparency);
  }

  /**
   * Set the overlay image on the map.
   * @return true if possible to set the overlay
   */
  public boolean setImageOverlay()
  {
    return measureManager.setImageOverlay();
  }

  /**
   * Clears the current overlay image.
   */
  public void clearImageOverlay()
  {
    measureManager.clearImageOverlay();
  }
}
