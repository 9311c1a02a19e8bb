package com.torvibex.app.edl.util;

import com.torvibex.app.framework.AppExtension;
import com.torvibex.app.framework.workspace.SearchPanel;
import com.torvibex.app.framework.workspace.SearchPanelListener;
import com.torvibex.app.framework.workspace.Workspace;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * Search panel built on a ComboPane, where a combo box chooses which titled component is shown. A
 * placeholder entry is added first when the tab is built.
 */
public final class QueryTab implements SearchPanel
{

  // ------------------------------------------------------------------------
  // STATE VARIABLES
  // ------------------------------------------------------------------------
  // Instances
  // ------------------------------------------------------------------------

  /**
   * Application
   */
  private AppExtension appExtension;

  /**
   * Refers to the WorkSpace
   */
  private Workspace workspace;

  /**
   * ComboPane with search components
   */
  private ComboPane comboPane;

  private JPanel panel;

  private ToolAction toolAction;

  // ------------------------------------------------------------------------
  // METHODES
  // ------------------------------------------------------------------------

  public QueryTab(AppExtension appl, Workspace workspace)
  {
    this.appExtension = appl;
    this.workspace = workspace;

    this.toolAction = ToolActionFactory.create("", "client.querytab", null);

    // EmptyBorder insets are top, left, bottom, right. The combo box gets 10 px on every side; the
    // content gets no vertical padding, 8 px on the left and 10 px on the right.
    this.comboPane = new ComboPane(null);
    this.comboPane.getComboBoxPanel().setBorder(new EmptyBorder(10, 10, 10, 10));
    this.comboPane.getContentPanel().setBorder(new EmptyBorder(0, 8, 0, 10));

    // Placeholder item with an empty panel. Its label comes from the language settings and
    // defaults to the Dutch text.
    this.comboPane.addComponent(
      Settings.getLanguage("client.querytab.select", "-Selecteer een optie-"), OrbitComponents.createPanel());
    // The combo pane sits in CENTER, so it takes all the space of the outer panel.
    this.panel = OrbitComponents.createPanel(new BorderLayout());
    this.panel.add(this.comboPane.getComponent(), BorderLayout.CENTER);
  }

  /**
   * Gets the combo pane that manages the content.
   */
  public final ComboPane getComboPane()
  {
    return this.comboPane;
  }

  /**
   * Gets the panel that holds the combo pane.
   */
  public final JComponent getComponent()
  {
    // Returns the outer panel. getSearchComponent returns the combo pane's own component inside
    // it.
    return this.panel;
  }

  public final JComponent getSearchComponent()
  {
    return this.comboPane.getComponent();
  }

  // ------------------------------------------------------------------------
  // MANAGING THE ITEMS IN THE COMBOX
  // ------------------------------------------------------------------------

  /**
   * Adds an item with a specified header to the search panel.
   */
  public final void addItem(String title, JComponent component)
  {
    this.comboPane.addComponent(title, component);
  }

  /**
   * Removes an item from the search panel.
   */
  public final void removeItem(String title, JComponent component)
  {
    this.comboPane.removeComponent(title, component);
  }

  /**
   * Gets the number of items currently specified in the search panel.
   */
  public final int getItemCount()
  {
    return this.comboPane.getComponentCount();
  }

  /**
   * Gets the title of an item.
   */
  public final String getTitle(int index)
  {
    return this.comboPane.getTitle(index);
  }

  /**
   * Gets the component of an item with a specified index.
   */
  public final JComponent getComponent(int index)
  {
    return this.comboPane.getComponent(index);
  }

  /**
   * Gets the current active index.
   */
  public final int getActiveIndex()
  {
    return this.comboPane.getActiveIndex();
  }

  /**
   * Gets the title of the active component.
   */
  public final String getActiveTitle()
  {
    return this.comboPane.getActiveTitle();
  }

  /**
   * Gets the active (current) component of this search panel.
   */
  public final JComponent getActiveComponent()
  {
    return this.comboPane.getActiveComponent();
  }

  /**
   * Gets the index of a specified title.
   */
  public final int indexOfTitle(String title)
  {
    return this.comboPane.indexOf(title);
  }

  /**
   * Gets the index of a specified component.
   */
  public final int indexOfComponent(JComponent component)
  {
    return this.comboPane.indexOf(component);
  }

  /**
   * Selects the component with a specified index as active component.
   */
  public final void selectItem(int index)
  {
    this.comboPane.selectComponent(index);
  }

  /**
   * Selects the component with a specified title as active component.
   */
  public final void selectItemByTitle(String title)
  {
    // An unknown title gives a negative index and is ignored instead of being passed to
    // selectItem.
    int index = indexOfTitle(title);
    if (index >= 0)
    {
      selectItem(index);
    }
  }

  /**
   * Selects the component with a specified component as active component.
   */
  public final void selectItemByComponent(JComponent component)
  {
    // An unknown component gives a negative index and is ignored.
    int index = indexOfComponent(component);
    if (index >= 0)
    {
      selectItem(index);
    }
  }

  /**
   * Adds some additional component to the combo box panel.
   */
  public final void addHeaderComponent(JComponent component)
  {
    this.comboPane.addComboBoxComponent(component);
  }

  /**
   * Removes a header component from the panel.
   */
  public final void removeHeaderComponent(JComponent component)
  {
    this.comboPane.removeComboBoxComponent(component);
  }

  // ------------------------------------------------------------------------
  // LISTENERS
  // ------------------------------------------------------------------------

  /**
   * Adds a SearchPanelListener to the search panel.
   */
  public final void addListener(SearchPanelListener l)
  {
    // Each listener is wrapped before registration. removeListener finds it by unwrapping, so the
    // same SearchPanelListener object must be passed there.
    this.comboPane.addListener(new ComboPane.SearchListener(l));
  }

  /**
   * Removes a SearchPanelListener from the search panel.
   */
  public final void removeListener(SearchPanelListener l)
  {
    ComboPane.Listener[] comboListeners = this.comboPane.listListeners();
    for (ComboPane.Listener cl : comboListeners)
    {
      if (cl instanceof ComboPane.SearchListener)
      {
        ComboPane.SearchListener sl = (ComboPane.SearchListener) cl;
        // Matches by identity, not equals, and removes every wrapper around this listener, so one
        // that was added twice is fully removed.
        if (sl.getSearchListener() == l)
        {
          this.comboPane.removeListener(cl);
        }
      }
    }
  }
}
