/*
 * Edits the tag appearance of a measure: label text, text size, an icon URL that is typed in or
 * picked from a symbol library, fill and outline colors, and outline width. GraphicsPanel loads a
 * GraphicAttributes object into the widgets through setComponents and reads it back through
 * graphicAttributeChanged, which copies every widget value into it. Each user edit calls
 * graphicsPanel.changeGraphicAttribute: Enter in a text field, a new size, color or width, or a
 * picked symbol. That call runs the copy for every panel and repaints the viewers. The library
 * combo only decides whether the icon controls are enabled.
 */
package com.torvibex.orbitx.uif.viewer.measure2.graphics;

import com.torvibex.orbit.core.render.symbol.image.ImageSymbol;
import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.tool.Components;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.TableLayout;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.component.OColorButton;

import java.awt.Color;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * One object listens to all of its own widgets, so every callback first checks the event source.
 */
public class GraphicsTagPanel implements GraphicsSymbolPicker.Listener, OColorButton.EditListener, ActionListener,
                                         ItemListener, KeyListener, MouseListener, ChangeListener
{
  private GraphicsPanel graphicsPanel;
  private JPanel container;

  private JTextField textField;
  private JComboBox textSizeCombo;
  /**
   * Only filters which symbols the picker offers; the stored attribute is the URL in urlField.
   */
  private JComboBox libraryCombo;
  private JLabel iconLabel;
  private JButton iconButton;
  private JTextField urlField;
  private OColorButton outlineColorButton;
  private OColorButton fillColorButton;
  private JSlider widthSlider;
  private JLabel textLabel;
  private JLabel sizeLabel;
  private JLabel libraryLabel;
  private JLabel urlLabel;
  private JLabel symbolLabel;
  private JLabel outlineColorLabel;
  private JLabel fillColorLabel;
  private JLabel outlineWidthLabel;
  private JLabel widthValueLabel;


  public GraphicsTagPanel(GraphicsPanel graphicsPanel)
  {
    this.graphicsPanel = graphicsPanel;

    textField = OrbitComponents.createTextField(14);
    textField.addKeyListener(this);
    textSizeCombo = OrbitComponents.createComboBox(GraphicsPanel.getTextSizeModel());
    textSizeCombo.addItemListener(this);
    libraryCombo = OrbitComponents.createComboBox(this.graphicsPanel.getLibraryNames());
    // Standard is selected before the item listener is added, so this first choice does not
    // trigger enabledComponents. If no library has that name, the combo keeps its default
    // selection.
    GraphicsPanel.selectStandardLibraryName(libraryCombo);
    libraryCombo.addItemListener(this);
    iconLabel = OrbitComponents.createLabel();
    iconLabel.addMouseListener(this);
    iconButton = OrbitComponents.createButton(Settings.getLanguage(
	  "core_uif.measure.panel.tag.select", "Select..."));
    iconButton.addActionListener(this);
    urlField = OrbitComponents.createTextField(14);
    urlField.addKeyListener(this);
    outlineColorButton = new OColorButton(this, Color.GREEN);
    fillColorButton = new OColorButton(this, Color.RED);
    // Outline width ranges from 0 to 4 and starts at 1.
    widthSlider = OrbitComponents.createSlider(OrbitComponents.SliderStyle.Plain, 0, 4, 1);
    widthSlider.addChangeListener(this);
    Components.setPreferredWidth(widthSlider, 100);
    textLabel = OrbitComponents.createLabel(
	  Settings.getLanguage("core_uif.measure.panel.tag.text", "Text"));
    sizeLabel = OrbitComponents.createLabel(
	  Settings.getLanguage("core_uif.measure.panel.tag.text_size", "Size"));
    libraryLabel = OrbitComponents.createLabel(
	  Settings.getLanguage("core_uif.measure.panel.tag.library", "Library"));
    urlLabel = OrbitComponents.createLabel(
	  Settings.getLanguage("core_uif.measure.panel.tag.url", "URL"));
    symbolLabel = OrbitComponents.createLabel(
	  Settings.getLanguage("core_uif.measure.panel.tag.symbol", "Symbol"));
    outlineColorLabel = OrbitComponents.createLabel(
	  Settings.getLanguage("core_uif.measure.panel.tag.outline_color", "Line Color"));
    fillColorLabel = OrbitComponents.createLabel(
	  Settings.getLanguage("core_uif.measure.panel.tag.fill_color", "Fill Color"));
    outlineWidthLabel = OrbitComponents.createLabel(
	  Settings.getLanguage("core_uif.measure.panel.tag.outline_width", "Line Width"));
    // Placeholder text, replaced by the slider value through updateWidthLabel at the end of the
    // constructor.
    widthValueLabel = OrbitComponents.createLabel("x");

    JPanel iconPanel = OrbitComponents.createPanel(new HorizontalLayout());
    iconPanel.add(iconLabel, HorizontalLayout.place(0));
    iconPanel.add(iconButton, HorizontalLayout.place(4));

    JPanel widthPanel = OrbitComponents.createPanel(new HorizontalLayout());
    widthPanel.add(widthSlider, HorizontalLayout.place(0));
    widthPanel.add(widthValueLabel, HorizontalLayout.place(2));

    JPanel container = OrbitComponents.createPanel(new TableLayout(2));
    container.add(textLabel);
    container.add(textField);
    container.add(sizeLabel);
    container.add(textSizeCombo);
    container.add(libraryLabel);
    container.add(libraryCombo);
    container.add(symbolLabel);
    container.add(iconPanel);
    container.add(urlLabel);
    container.add(urlField);
    container.add(fillColorLabel);
    container.add(fillColorButton.getComponent());
    container.add(outlineColorLabel);
    container.add(outlineColorButton.getComponent());
    container.add(outlineWidthLabel);
    container.add(widthPanel);

    JPanel sideBar = OrbitLookAndFeel.createSideBarPanel();
    sideBar.add(container);

    this.container = OrbitComponents.createPanel(new VerticalLayout());
    this.container.add(OrbitComponents.createLabel(
          Settings.getLanguage("core_uif.measure.panel.tag_appearance", "Tag Appearance")),
          VerticalLayout.place(0, true));
    this.container.add(sideBar, VerticalLayout.place(5, true));
    // Starts disabled until GraphicsPanel.enabledComponents(true) is called.
    enabledComponents(false);
    updateWidthLabel();
  }

  /**
   * Returns the graphics panel for this option.
   * @return graphics panel
   */
  public JPanel getComponent()
  {
    return container;
  }

  /**
   * Returns the name of this panel.
   * @return name of this panel
   */
  public String getName()
  {
    // GraphicsPanel.setObjectPanel looks up this name in the measure graphic attributes to decide
    // whether this panel is shown.
    return "tag";
  }

  /**
   * Enabled or not the components of the graphics panel.
   * If enabled is false, disables all components.
   * @param enabled the components
   */
  public void enabledComponents(boolean enabled)
  {
    textField.setEnabled(enabled);
    textSizeCombo.setEnabled(enabled);
    libraryCombo.setEnabled(enabled);
    if(!enabled)
    {
      iconLabel.setEnabled(false);
      iconButton.setEnabled(false);
    }
    else
    {
      // The icon label and button are enabled only when the selected library has icons. An empty
      // combo yields a null name, which is passed on as is.
      String libraryName = GraphicsPanel.getSelectedLibraryName(libraryCombo);
      boolean has = graphicsPanel.hasListWithIcons(libraryName);
      iconLabel.setEnabled(has);
      iconButton.setEnabled(has);
    }
    urlField.setEnabled(enabled);
    outlineColorButton.enabled(enabled);
    fillColorButton.enabled(enabled);
    widthSlider.setEnabled(enabled);
    textLabel.setEnabled(enabled);
    sizeLabel.setEnabled(enabled);
    libraryLabel.setEnabled(enabled);
    urlLabel.setEnabled(enabled);
    symbolLabel.setEnabled(enabled);
    outlineColorLabel.setEnabled(enabled);
    fillColorLabel.setEnabled(enabled);
    outlineWidthLabel.setEnabled(enabled);
    widthValueLabel.setEnabled(enabled);
  }

  /**
   * Updates the width label value in the slider.
   */
  private void updateWidthLabel()
  {
    int v = widthSlider.getValue();
    widthValueLabel.setText(v + "");
  }

  /**
   * Loads the icon from the url in the icon label.
   * @param urlIcon url icon
   */
  private void loadIcon(String urlIcon)
  {
    // The image is shown scaled to 25x25 pixels. A URL with no image clears the icon rather than
    // leaving the previous one.
    Image icon = graphicsPanel.getUrlImage(urlIcon);
    if(icon != null)
    {
      icon = icon.getScaledInstance(25, 25, 0);
      iconLabel.setIcon(new ImageIcon(icon));
    }
    else
    {
      iconLabel.setIcon(null);
    }
  }

  /**
   * Updates all the components.
   */
  public void setComponents(GraphicAttributes attributes)
  {
    textField.setText(attributes.getTextTag());
    // Sizes are stored as int but the combo holds strings, so 14 becomes "14" to match an item.
    textSizeCombo.setSelectedItem(attributes.getTextSizeTag()+"");
    String url = attributes.getImageTagUrl();
    loadIcon(url);
    // The library combo follows the stored URL. When the manager gives no name, or a name not in
    // the list, the current selection stays.
    String libraryName = graphicsPanel.getLibraryName(url);
    GraphicsPanel.selectLibraryName(libraryCombo, libraryName);
    urlField.setText(url);
    urlField.setToolTipText(url);
    outlineColorButton.setColor(attributes.getOutlineColorTag());
    fillColorButton.setColor(attributes.getFillColorTag());
    // The size combo and slider setters fire their listeners and reach changeGraphicAttribute.
    // That method returns at once while GraphicsPanel.setComponents has updatingComponents set.
    widthSlider.setValue(attributes.getOutlineWidthTag());
    updateWidthLabel();
  }

  /**
   * Sets the focus for the first component in the panel.
   */
  public void setFocus()
  {
    // Focus is requested only when the field is on screen, since GraphicsPanel calls setFocus on
    // every panel whether it is shown or not.
    if(textField.isShowing())
      textField.requestFocus();
  }

  /**
   * Graphic attribute changed into the components.
   */
  public void graphicAttributeChanged(GraphicAttributes attributes)
  {
    // Copies every widget into the shared attributes, so any single edit also commits text typed
    // in either field without Enter.
    attributes.setTextTag(textField.getText());
    String s = "" + textSizeCombo.getSelectedItem(); // from [10 to 20]
    // Reverses the int-to-string conversion done in setComponents.
    int textSize = Integer.parseInt(s);
    attributes.setTextSizeTag(textSize);
    attributes.setImageTagUrl(urlField.getText());
    attributes.setOutlineColorTag( outlineColorButton.getColor());
    attributes.setFillColorTag(fillColorButton.getColor());
    attributes.setOutlineWidthTag(widthSlider.getValue());
    // When the manager returns true for this URL, enabledComponents(true) runs again. This also
    // re-checks whether the icon controls apply to the selected library.
    boolean isFull = graphicsPanel.addNewUrlLink("tag", urlField.getText());
    if(isFull)
    {
      enabledComponents(true);
    }
  }

  /**
   * Called after the color changed to track the updated version.
   * @param button button that sent the action
   * @param color color selected
   */
  public void colorChanged(OColorButton button, Color color)
  {
    // Either color button triggers the same full write-back, in which graphicAttributeChanged
    // reads both colors from the buttons.
    if(outlineColorButton == button)
    {
      graphicsPanel.changeGraphicAttribute();
    }
    else if(fillColorButton == button)
    {
      graphicsPanel.changeGraphicAttribute();
    }
  }

  /**
   * Action performed on the slider component.
   * @param event change event
   */
  @Override
  public void stateChanged(ChangeEvent event)
  {
    // Each slider movement writes back and repaints the viewers before the label shows the new
    // value.
    if(widthSlider == event.getSource())
    {
      graphicsPanel.changeGraphicAttribute();
      updateWidthLabel();
    }
  }

  /**
   * Action performed on the combo box components.
   * @param event item event
   */
  @Override
  public void itemStateChanged(ItemEvent event)
  {
    // A selection change fires a DESELECTED and then a SELECTED event; dropping the first makes
    // each change act once.
    if(event.getStateChange() == ItemEvent.DESELECTED)return;
    if(textSizeCombo == event.getSource())
    {
      graphicsPanel.changeGraphicAttribute();
    }
    else if(libraryCombo == event.getSource())
    {
      // A new library changes only which icon controls are enabled; the URL and its icon stay as
      // they were.
      enabledComponents(true);
    }
  }

  /**
   * Unused; only key releases are handled.
   */
  @Override
  public void keyPressed(KeyEvent event)
  {
  }

  /**
   * Action performed on the text field components.
   * @param event key event
   */
  @Override
  public void keyReleased(KeyEvent event)
  {
    final int typed = event.getKeyCode();
    // Only Enter commits a text field; other keys just edit it.
    if(typed != KeyEvent.VK_ENTER)return;
    if(textField == event.getSource())
    {
      graphicsPanel.changeGraphicAttribute();
    }
    if(urlField == event.getSource())
    {
      graphicsPanel.changeGraphicAttribute();
      // The preview reloads from the field after the write-back, so a URL with no image clears the
      // icon.
      loadIcon(urlField.getText());
    }
  }

  @Override
  public void keyTyped(KeyEvent event)
  {
  }

  /**
   * Action performed on the icone button component.
   * @param event action event
   */
  @Override
  public void actionPerformed(ActionEvent event)
  {
    if(event.getSource() == iconButton)
    {
      String libraryName = GraphicsPanel.getSelectedLibraryName(libraryCombo);
      ImageSymbol[] list = graphicsPanel.getListIcons(libraryName);
      // An empty library opens no picker. The picker is anchored below the icon button.
      if(list.length == 0)return;
      new GraphicsSymbolPicker(list, this, iconButton);
    }
  }

  /**
   * Selects a symbol from the frame.
   * @param symbol symbol selected by the user
   */
  @Override
  public void symbolSelected(ImageSymbol symbol)
  {
    // A null symbol, or one with no URL, changes nothing. Otherwise the field is set before
    // changeGraphicAttribute, because the write-back reads the URL from urlField.
    if(symbol != null)
    {
      String name = symbol.getName();
      String urlIcon = graphicsPanel.getUrl(name);
      if(urlIcon != null)
      {
        loadIcon(urlIcon);
        urlField.setText(urlIcon);
        urlField.setToolTipText(urlIcon);
        graphicsPanel.changeGraphicAttribute();
      }
    }
  }

  /**
   * Action performed on the label icon component.
   * @param event action event
   */
  @Override
  public void mouseClicked(MouseEvent event)
  {
    // The enabled check keeps a library without icons from opening the picker through the label.
    // The dialog still anchors under iconButton.
    if(event.getSource() == iconLabel && iconLabel.isEnabled())
    {
      String libraryName = GraphicsPanel.getSelectedLibraryName(libraryCombo);
      ImageSymbol[] list = graphicsPanel.getListIcons(libraryName);
      if(list.length == 0)return;
      new GraphicsSymbolPicker(list, this, iconButton);
    }
  }

  /**
   * Other mouse events are ignored.
   */
  @Override
  public void mouseEntered(MouseEvent event)
  {
  }

  @Override
  public void mouseExited(MouseEvent event)
  {
  }

  @Override
  public void mousePressed(MouseEvent event)
  {
  }

  @Override
  public void mouseReleased(MouseEvent event)
  {
  }
}
