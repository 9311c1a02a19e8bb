/*
 * Presents the catalog's generic resources in a filtered, sortable Swing table, with a type combo,
 * a search field, an archive toggle and a context menu, and keeps the table selection in sync with
 * map overlays. getCatalogGenericResources fills allResources from the extension, and refreshTable
 * copies into tableModel only the entries that pass showGenericResource; sortedModel wraps
 * tableModel for the JTable, so row indexes pass through convertRowIndexToModel and
 * getUnsortedRowIndex before tableModel.getRecord. Mouse and key handlers rebuild
 * selectedResources, which feeds the count label, the popup menu state, the GenericActions calls
 * and the overlay selection queries. reloadResources rebuilds the panels and the table, then
 * either hands the follow-up work to ProcessFastModeGeneric or selects the file and rebuilds
 * overlays itself.
 */
package com.torvibex.app.ext.catalog.tabs;

import com.torvibex.app.ext.catalog.component.CatalogUtil;
import com.torvibex.app.ext.catalog.control.ColorUtil;
import com.torvibex.app.ext.catalog.control.ControlCenter;
import com.torvibex.app.ext.catalog.filter.CatalogGenericFilter;
import com.torvibex.app.ext.catalog.generic.model.GenericResource;
import com.torvibex.app.ext.catalog.generic.model.GenericResourcesCellRenderer;
import com.torvibex.app.ext.catalog.generic.model.GenericResourcesTableModel;
import com.torvibex.app.ext.catalog.generic.server.ContentGenericResourceObject;
import com.torvibex.app.ext.catalog.overlay.MapOverlayObject;
import com.torvibex.app.ext.catalog.process.ProcessFastModeGeneric;
import com.torvibex.app.ext.publisher.declaration.ProjectDeclaration;
import com.torvibex.orbit.core.rendergl.util.GLUtils;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbitx.c3dtiles.util.MeshUtils;
import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.util.ocr.OCRUtil;
import com.torvibex.tool.Components;
import com.torvibex.tool.Strings;
import com.torvibex.tool.cursor.CursorManager;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.tablemodel.SortedTableModel;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.plaf.ClearSearchListener;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.util.ArrayList;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableCellRenderer;
import javax.swing.text.JTextComponent;

/**
 * One instance serves as the listener for sorting, search clearing, the button, combo, check box
 * and menu items, keys and mouse, so each handler tells its sources apart by comparing the event
 * source with these fields.
 */
public final class GenericTab implements SortedTableModel.SortListener, ClearSearchListener, ActionListener, KeyListener, MouseListener
{
   /**
    * Host object used for the desktop, the keyboard state, the map canvas, the control panels and
    * every extension call made here.
    */
   private ControlCenter controlCenter;
   /**
    * Created with this tab; menu items and clicks in the open column delegate the real work on
    * resources to it.
    */
   private GenericActions actions;
   
   /**
    * Holds ItemHolder entries whose object is a type key string such as "all" or "mesh";
    * getSelectedTypeKey reads the key back from the selected entry.
    */
   private JComboBox             typeCombo;
   /**
    * Its text is handed to GenericResource.search in showGenericResource, and every key release
    * here refilters the table.
    */
   private JTextField            searchField;
   /**
    * Shows "selected / rows"; the text set in the constructor is only a placeholder until
    * refreshStatus writes real counts.
    */
   private JLabel                countLabel;
   private JButton               refreshButton;
   /**
    * Switches the table between archived and non-archived resources; showGenericResource never
    * lets both kinds show at once.
    */
   private JCheckBox             archivedCheckBox;
   /**
    * Context menu entries; showPopupMenu sets their enabled and visible state just before the menu
    * opens.
    */
   private JMenuItem             openMenuItem;
   private JMenuItem             closeMenuItem;
   private JMenuItem             optimizeMenuItem;
   private JMenuItem             convertMenuItem;
   private JMenuItem             archiveMenuItem;
   private JMenuItem             removeMenuItem;
   private JMenuItem             recalculateMenuItem;
   
   private JTable                         resourceTable;
   private JScrollPane                    tableScrollPane;
   /**
    * Holds only the filtered records now shown; row indexes given to getRecord are model indexes,
    * not view indexes.
    */
   private GenericResourcesTableModel     tableModel;
   /**
    * Wraps tableModel and keeps the sort order, which is why handlers map a row through
    * getUnsortedRowIndex before reading a record.
    */
   private SortedTableModel               sortedModel;
   /**
    * The full catalog list before filtering; the remove, update and add paths replace this
    * reference with a new list instead of editing it in place.
    */
   private ArrayList<GenericResource>     allResources;
   private JPopupMenu                     popupMenu;
   /**
    * Null or an empty list means nothing is selected; the mouse and key handlers add only records
    * whose getAvailable() is non-null, while selectResourceInTable stores its match without that
    * check.
    */
   private ArrayList<GenericResource>     selectedResources;
   
   private JPanel optionsPanel;
   private JPanel centerPanel;
   private JPanel northPanel;
   private JPanel searchPanel;
   private JPanel statusPanel;
   
   /**
    * When true, reloadResources leaves the work after the table rebuild to ProcessFastModeGeneric;
    * the value is also passed to GenericResource in getGenericResourceViaInternDirName. The
    * refresh button sets it back to true.
    */
   private boolean fastMode;
   /**
    * While true, the popup disables archive, remove and recalculate, handleRowClick rebuilds the
    * overlay list instead of the control panels, and setComponentsWhenProcessThread limits the
    * table to single selection.
    */
   private boolean processMode;
   /**
    * Raised only around programmatic combo selection so actionPerformed skips the reload; the
    * callers of selectComboItem reload on their own.
    */
   private boolean ignoreComboEvents;
   
   /**
    * Builds and wires every component but loads no data and fills no combo model; the type queries
    * need fillInOptionsPanel to have installed a model first.
    */
   public GenericTab(ControlCenter controlCenter)
   {
      this.controlCenter = controlCenter;
      this.actions = new GenericActions(this);
      
      this.fastMode = true;
      this.processMode = false;
      this.allResources = new ArrayList<GenericResource>();
      
        //Combos 
      
      this.typeCombo = OrbitComponents.createComboBox();
      // Any user change of type reloads the table through actionPerformed.
      this.typeCombo.addActionListener(this);
      
      //Text Fields
      
      this.searchField = OrbitComponents.createSearchTextFieldBigWithClear(this);
      Components.setPreferredHeight(searchField, 27);
      // Key releases here reach keyReleased, which refilters the table on each one.
      this.searchField.addKeyListener(this);
      
      //Labels
      
      this.countLabel = OrbitComponents.createLabel("1 / 10");
      
      //Buttons
      
      this.refreshButton = OrbitLookAndFeel.createButtonRefresh(this, Settings.getLanguage("catalog.tab.button.refresh.tooltip", "Refresh the Catalog"));
      
      this.archivedCheckBox = OrbitComponents.createCheckBox(Settings.getLanguage("catalog.tab.checkbox.archived.resources", "Archived Resources"));
      this.archivedCheckBox.addActionListener(this);
      // The left inset of 30 spaces the check box away from the count label in the status row.
      this.archivedCheckBox.setBorder(new EmptyBorder(0, 30, 0, 0));
      
      //Pop-Up Menus
      
      this.openMenuItem = OrbitComponents.createMenuItem(Settings.getLanguage("catalog.tab.button.open_resource", "Open Resource"));
      this.openMenuItem.addActionListener(this);
      
      this.closeMenuItem = OrbitComponents.createMenuItem(Settings.getLanguage("catalog.tab.button.close_resource", "Close Resource"));
      this.closeMenuItem.addActionListener(this);
      
      this.optimizeMenuItem = OrbitComponents.createMenuItem(Settings.getLanguage("catalog.tab.button.optimize_resource", "Optimize Resource"));
      this.optimizeMenuItem.addActionListener(this);
      
      this.convertMenuItem = OrbitComponents.createMenuItem(Settings.getLanguage("catalog.tab.button.convert_resource", "Convert Resource"));
      this.convertMenuItem.addActionListener(this);
      
      this.archiveMenuItem = OrbitComponents.createMenuItem(Settings.getLanguage("catalog.tab.button.archive_resource", "Archive Resources"));
      this.archiveMenuItem.addActionListener(this);
      
      this.removeMenuItem = OrbitComponents.createMenuItem(Settings.getLanguage("catalog.tab.button.remove_from_catalog", "Remove from Catalog"));
      this.removeMenuItem.addActionListener(this);
      
      this.recalculateMenuItem = OrbitComponents.createMenuItem(Settings.getLanguage("catalog.tab.button.recalculate", "Review Data for 3DM Viewer"));
      this.recalculateMenuItem.addActionListener(this);
      
        //Tables
      
      this.tableModel = new GenericResourcesTableModel();
      // The table shows sortedModel, not tableModel, so every view row must be mapped back before
      // a record is read.
      this.sortedModel = new SortedTableModel(tableModel);
      this.resourceTable = OrbitComponents.createTable();
      this.resourceTable.setModel(sortedModel);
      this.sortedModel.setTable(resourceTable);
      // Sort events come back to afterSort and afterOneClickOnHeaderColumn, which drop the
      // selection because row positions have moved.
      this.sortedModel.addSortListener(this);
      this.resourceTable.getTableHeader().setReorderingAllowed(false);
      // No row sorter: the sorted model sorts on a header click, and the renderer maps view rows
      // through the sorted model only.
      this.resourceTable.setAutoCreateRowSorter(false);
      this.resourceTable.addMouseListener(this);
      this.resourceTable.addKeyListener(this);
      this.resourceTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        
        //Set Renderers
      
      TableCellRenderer cellRenderer = new GenericResourcesCellRenderer(this, sortedModel);
      // Registered for Object, so it renders every column whose class has no more specific
      // renderer; it gets this tab and the sorted model to look things up per row.
      this.resourceTable.setDefaultRenderer(Object.class, cellRenderer);
      // Column widths are applied after the model is set; selectRowsInTable applies them again
      // after a structure change.
      this.tableModel.setWidthTable(resourceTable);
      
        //Scroll Panes
      
      this.tableScrollPane = OrbitComponents.createScrollPane(resourceTable, 20, 31);
      
        //Popup Menus
      
      this.popupMenu = OrbitComponents.createPopupMenu();
      this.popupMenu.add(openMenuItem);
      this.popupMenu.add(closeMenuItem);
      this.popupMenu.add(optimizeMenuItem);
      // In simplified import/upload mode the convert item is never added to the menu, though
      // showPopupMenu still sets its state.
      if( !this.controlCenter.isSimplifiedImportUpload() )
      {
      this.popupMenu.add(convertMenuItem);
      }
      this.popupMenu.add(archiveMenuItem);
      this.popupMenu.add(removeMenuItem);
      this.popupMenu.add(recalculateMenuItem);
      
        //Panels
      
      this.optionsPanel = OrbitComponents.createPanel(new HorizontalLayout());
      
      // Centered with no gaps so the search field keeps its own preferred size.
      this.searchPanel = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
      this.searchPanel.add(searchField);
      
      this.statusPanel = OrbitComponents.createPanel(new HorizontalLayout());
      this.statusPanel.add(countLabel, HorizontalLayout.place(0));
      this.statusPanel.add(archivedCheckBox, HorizontalLayout.place(10));
      this.statusPanel.add(refreshButton, HorizontalLayout.place(10));
      
      // The north and center panels start empty; reloadResources adds the search, status and table
      // parts to them.
      this.northPanel = OrbitComponents.createPanel(new BorderLayout());
      
      this.centerPanel = OrbitComponents.createPanel(new BorderLayout());
      this.centerPanel.setBorder(new EmptyBorder(5,5,5,5));
   }
   
   /**
    * Rebuilds the type model on each call and shows the combo only when
    * CatalogUtil.hasMoreThanOneItem accepts it, so a single choice leaves the options panel empty.
    */
   public final void fillInOptionsPanel()
   {
      this.optionsPanel.removeAll();
      
      // Because the new model selects its first element, "all" is the selection after each call.
      this.typeCombo.setModel(getTypeModelContent(controlCenter));
      
        //Combo
      
        if( CatalogUtil.hasMoreThanOneItem(typeCombo) )
        {
        this.optionsPanel.add(typeCombo, HorizontalLayout.place(0));
        }
      
        //Repaint
        
      this.optionsPanel.revalidate();
      this.optionsPanel.repaint();
   }
   
   /**
    * Builds the type choices in a fixed order: full mode gives all, vector, image, pointcloud and
    * mesh (5 entries), simplified mode gives all, pointcloud and mesh (3). DefaultComboBoxModel
    * selects the first element added, so "all" starts out selected.
    */
   private static DefaultComboBoxModel getTypeModelContent(ControlCenter controlCenter)
   {
      DefaultComboBoxModel model = new DefaultComboBoxModel();
      
      model.addElement(new ItemHolder("all", Settings.getLanguage("catalog.tab.radiobutton.all", "All")));
    
      if( !controlCenter.isSimplifiedImportUpload() )
      {
      model.addElement(new ItemHolder("vector", Settings.getLanguage("catalog.tab.radiobutton.vector", "Vector")));
      model.addElement(new ItemHolder("image", Settings.getLanguage("catalog.tab.radiobutton.image_raster", "Image / Raster")));
      }
      model.addElement(new ItemHolder("pointcloud", Settings.getLanguage("catalog.tab.radiobutton.pointcloud", "Point Cloud")));
      model.addElement(new ItemHolder("mesh", Settings.getLanguage("catalog.tab.radiobutton.mesh", "Mesh")));
      
      return model;
   }
   
   /**
    * Selects "all" without firing a combo reload, then reloads once with no file to select and no
    * upload refresh.
    */
   public final void setOptionAll()
   {
   selectComboItem("all");
   reloadResources((String)null, false);
   }
   
   public final boolean busyWithAction()
   {
      return false;
   }
   
   public final ControlCenter getControlCenter()
   {
      return this.controlCenter;
   }
   
   public final UIFDesktop getDesktop()
   {
      return this.controlCenter.getDesktop();
   }
   
   public final boolean getCtrlStatus()
   {
      return this.controlCenter.getKeyboardManager().getCtrlStatus();
   }
   
   public final JPanel getOptionsPanel()
   {
      return this.optionsPanel;
   }
   
   public final JPanel getNorthPanel()
   {
      return this.northPanel;
   }
   
   public final JPanel getCenterPanel()
   {
      return this.centerPanel;
   }
   
   /**
    * Scans the model for the entry whose key equals theType and selects its index; if no key
    * matches, the selection is left as it was. Null entries are skipped, and every other entry is
    * assumed to be an ItemHolder holding a String.
    */
   private void selectComboItem(String theType)
   {
      for( int i=0; i<typeCombo.getModel().getSize(); i++ )
      {
      Object object = typeCombo.getModel().getElementAt(i);
      if( object!=null )
      {
      ItemHolder holder = (ItemHolder)object;
      
      String type = (String)holder.getObject();
      
      if( type.equals(theType) )
      {
      // The flag is raised around setSelectedIndex so the action event fired by the combo does not
      // trigger a second reload in actionPerformed.
      this.ignoreComboEvents = true;
      this.typeCombo.setSelectedIndex(i);
      this.ignoreComboEvents = false;
      break;
      }
      }
      }
   }
   
   /**
    * Needs a selected item: the selection is cast to ItemHolder and dereferenced, so an empty
    * combo throws here and in every isXSelected method built on it.
    */
   private String getSelectedTypeKey()
   {
      Object object = typeCombo.getSelectedItem();
      
      ItemHolder holder = (ItemHolder)object;
      
      String type = (String)holder.getObject();
      
      return type;
   }
   
   /**
    * The type checks compare the selected key with fixed strings, so they must match the keys
    * written in getTypeModelContent.
    */
   public final boolean isNoneSelected()
   {
      String type = getSelectedTypeKey();
      return type.equals("none");
   }
   
   public final boolean isAllSelected()
   {
      String type = getSelectedTypeKey();
      return type.equals("all");
   }
   
   public final boolean isVectorSelected()
   {
      String type = getSelectedTypeKey();
      return type.equals("vector");
   }
   
   public final boolean isImageRasterSelected()
   {
      String type = getSelectedTypeKey();
      return type.equals("image");
   }
   
   public final boolean isPointCloudSelected()
   {
      String type = getSelectedTypeKey();
      return type.equals("pointcloud");
   }
   
   public final boolean isMeshSelected()
   {
      String type = getSelectedTypeKey();
      return type.equals("mesh");
   }
   
   public final void setFastMode(boolean fastMode)
   {
   this.fastMode = fastMode;
   }
   
   public final boolean isProcessModeActive()
   {
      return this.processMode;
   }
   
   public final void setProcessMode(boolean processMode)
   {
   this.processMode = processMode;
   }
   
   public final boolean isSelectedCheckBoxListArchive()
   {
      return this.archivedCheckBox.isSelected();
   }
   
   /**
    * Clears the table's selection and the selection list together, so the count label and the
    * popup menu do not keep stale records.
    */
   private void clearSelectedResources()
   {
   resourceTable.clearSelection();
   selectedResources = null;
   }
   
   public final void repaintTable()
   {
   resourceTable.revalidate();
   resourceTable.repaint();
   }
   
   public final Color getTableBackgroundColor()
   {
   return resourceTable.getBackground();
   }
   
   /**
    * Matches by object identity, not equals, so a resource rebuilt by
    * getGenericResourceViaInternDirName counts as selected only if that same instance is in
    * selectedResources.
    */
   public final boolean isSelectedOverlayObject(MapOverlayObject overlayObject)
   {
      if( selectedResources==null || selectedResources.size()==0 )
      {
      return false;
      }
      
      GenericResource genericSelected = overlayObject.getGenericResource();
      if( genericSelected == null )
      {
      return false;
      }
      
      for( int i=0; i<selectedResources.size(); i++ )
      {
      GenericResource resource = selectedResources.get(i);
      if( resource == genericSelected )
      {
      return true;
      }
      }
      
      return false;
   }
   
   /**
    * Returns null, not an empty list, when nothing is selected; otherwise keeps the overlays in
    * their input order whose resource is one of the selected instances, by identity. Overlays
    * without a resource are skipped.
    */
   public final ArrayList<MapOverlayObject> getSelectedOverlayObjects(ArrayList<MapOverlayObject> overlayObjectList)
   {
      if( selectedResources==null || selectedResources.size()==0 )
      {
      return null;
      }
      
      ArrayList<MapOverlayObject> overlayObjects = new ArrayList<MapOverlayObject>();
      
      for( int i=0; i<overlayObjectList.size(); i++ )
      {
      MapOverlayObject overlayObject = overlayObjectList.get(i);
      GenericResource generic = overlayObject.getGenericResource();
      if( generic!=null )
      {
      for( int j=0; j<selectedResources.size(); j++ )
      {
      GenericResource resource = selectedResources.get(j);
      if( resource==generic )
      {
      overlayObjects.add(overlayObject);
      // The break adds each overlay at most once, even if the same resource appears twice in
      // selectedResources.
      break;
      }
      }
      }
      }
      
      return overlayObjects;
   }
   
   /**
    * During a process run, refresh and the archive toggle are locked and the table takes one row
    * at a time; both branches then ask the host to update the plugin panel's components.
    */
   public final void setComponentsWhenProcessThread()
   {
      if( processMode )
      {
      this.archivedCheckBox.setEnabled(false);
      this.refreshButton.setEnabled(false);
      this.resourceTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      this.controlCenter.enabledComponentsPluginPanel();
      }
      else
      {
      this.archivedCheckBox.setEnabled(true);
      this.refreshButton.setEnabled(true);
      this.resourceTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
      this.controlCenter.enabledComponentsPluginPanel();
      }
      
   }
   
   public final void createOverlayObjectList()
   {
   this.controlCenter.createOverlayObjectList();
   }
   
   public final void setControlPanels()
   {
   this.controlCenter.setControlPanels();
   }
   
   public final void doRefreshUploadResources()
   {
   this.controlCenter.getExtension().doRefreshUploadResources();
   }
   
   /**
    * Falls back to "all" and reloads only when the "none" key is selected; other selections are
    * left alone.
    */
   public final void checkIfOptionNoneSelected()
   {
      if( isNoneSelected() )
      {
      selectComboItem("all");
      reloadResources((String)null, false);
      }
   }
   
   /**
    * Rebuilds the layout and refilters allResources into the table, then either starts
    * ProcessFastModeGeneric with the file and upload flag, or selects the file, rebuilds overlays
    * and optionally refreshes uploads itself. It does not fetch the catalog again;
    * getCatalogGenericResources does that.
    */
   private void reloadResources(String selectedFile, boolean doRefreshUpload)
   {
        this.northPanel.removeAll();
        this.centerPanel.removeAll();
        
      // The search, status and table parts are added only when the type key is not "none";
      // otherwise both panels stay empty.
      if( !isNoneSelected() )
      {
        //North Panel
        
      this.northPanel.add(this.searchPanel, BorderLayout.CENTER);
      this.northPanel.add(this.statusPanel, BorderLayout.EAST);
        
        //Center Panel
        
      this.centerPanel.add(tableScrollPane, BorderLayout.CENTER);
      }
      
        //Revalidate and Repaint
        
      this.northPanel.revalidate();
      this.northPanel.repaint();
      this.centerPanel.revalidate();
      this.centerPanel.repaint();
      
        //Refresh Table
        
      refreshTable();
      
        //Process
      
      if( this.fastMode )
      {
      // In fast mode the file selection and the upload refresh are handed to the process, so
      // neither happens here.
      ProcessFastModeGeneric fastMode = new ProcessFastModeGeneric(this, selectedFile, doRefreshUpload);
      fastMode.startProcess();
      }
      else
      {
      selectResourceInTable(selectedFile);
      createOverlayObjectList();
      if( doRefreshUpload )
      {
      doRefreshUploadResources();
      }
      }
   }
   
   /**
    * With processActive the overlay list is rebuilt, otherwise the control panels are reset; then
    * the label shows the selected count over the filtered row count, for example 2 selected of 14
    * shown rows gives "2 / 14", and the map canvas repaints.
    */
   private void refreshStatus(boolean processActive)
   {
      if( processActive )
      {
      createOverlayObjectList();
      }
      else
      {
      setControlPanels();
      }
      
      // Counts the rows in tableModel, so resources hidden by a filter are left out of the total.
      int rows = tableModel.getRowCount();
      int resourceSelected = 0;
      if( this.selectedResources!=null )
      {
      resourceSelected = this.selectedResources.size();
      }
      
      this.countLabel.setText(resourceSelected+" / "+rows);
      this.controlCenter.repaintMapcanvas();
   }
   
   /**
    * Applies four filters in order: the archive flag must match the check box, the search text
    * must match, and CatalogGenericFilter must allow the resource for this tab's settings. For
    * example, an archived resource with the box clear is rejected at the second test before the
    * search runs.
    */
   public final boolean showGenericResource(GenericResource resource)
   {
      if( isSelectedCheckBoxListArchive() && !resource.isArchive() )
      {
      return false;
      }
      
      if( !isSelectedCheckBoxListArchive() && resource.isArchive() )
      {
      return false;
      }
      
      if( !resource.search(searchField.getText()) )
      {
      return false;
      }
      
      if( !CatalogGenericFilter.canShowResourceInTab(this, resource) )
      {
      return false;
      }
     
      return true;
   }
   
   /**
    * Keeps the same row index selected rather than the same record, so after the model changes a
    * different resource may sit at that index.
    */
   public final void setNewGenericResource(GenericResource resource)
   {
      int index = resourceTable.getSelectedRow();
      
      tableModel.setGenericResource(resource);
      tableModel.fireTableDataChanged();
      
      resourceTable.revalidate();
      resourceTable.repaint();
      
      if( index>=0 )
      {
      resourceTable.setRowSelectionInterval(index, index);
      }
   }
   
   /**
    * Compares paths after File.getPath normalization and selects the first table row that matches,
    * scrolls to it, and makes that record the only selected resource. Returns false for a null
    * file or when no shown row matches, leaving the selection as it was.
    */
   public final boolean selectResourceInTable(String selectedFile)
   {
      if( selectedFile == null )
      {
      return false;
      }
      
      Message.print(GenericTab.class.getSimpleName(), "Select a resource in table : "+selectedFile);
      
      // Normalizing both sides with File.getPath lets paths that differ only in redundant
      // separators, such as "a//b.las" and "a/b.las" on a Unix file system, still match.
      String filePathSelected = new File(selectedFile).getPath();
      
      int rows = tableModel.getRowCount();
      
      for( int i=0; i<rows; i++ )
      {
      // Row i is a sorted-model index. The record is read at the model index, while the selection
      // and scrolling below use the table view index of row i.
      int realRow = sortedModel.getUnsortedRowIndex(i);
      int viewRow = resourceTable.convertRowIndexToView(i);
      GenericResource genericResource = tableModel.getRecord(realRow);
      String filePath = genericResource.getResourceFile();
      String path = new File(filePath).getPath();
      
         if( filePathSelected.equals(path) )
         {
         resourceTable.setRowSelectionInterval(viewRow, viewRow);
      
         resourceTable.scrollRectToVisible(new Rectangle(resourceTable.getCellRect(viewRow, 0, true)));
         
         selectedResources = new ArrayList<GenericResource>();
      
         selectedResources.add(genericResource);
      
         // Passing false refreshes the control panels and the count but does not rebuild overlays;
         // callers such as showGenericResourceInTable do that next.
         refreshStatus(false);
         
         return true;
         }
      }
      
      return false;
   }
   
   /**
    * The index is a tableModel index, not a view or sorted row.
    */
   public final GenericResource getGenericResource(int index)
   {
   return this.tableModel.getRecord(index);
   }
   
   public final ArrayList<GenericResource> getGenericResourcesInTable()
   {
   return this.tableModel.getGenericResources();
   }
   
   /**
    * Returns the live field; the remove, update and add paths assign a new list, so a reference
    * kept by a caller stops tracking the catalog after those calls.
    */
   public final ArrayList<GenericResource> getAllGenericResources()
   {
   return this.allResources;
   }
   
   /**
    * Checks the whole catalog list, not just the filtered rows, so a resource hidden by search or
    * archive state still counts as added. Paths are compared after File.getPath normalization.
    */
   public final boolean genericResourceAlreadyAdded(String resourceFile)
   {
   ArrayList<GenericResource> genericResources = getAllGenericResources();
   if( genericResources!=null )
   {
      resourceFile = new File(resourceFile).getPath();
      
      for( int i=0; i<genericResources.size(); i++ )
      {
      GenericResource resource = genericResources.get(i);
      String filePath = resource.getResourceFile();
      String filePathA = new File(filePath).getPath();
      if( resourceFile.equals(filePathA) )
      {
      return true;
      }
      }
   }
   
   return false;
   }
   
   /**
    * Builds a fresh GenericResource for one intern directory from the extension's content object,
    * or returns null when the extension has none. The name comes from the declaration, unlike
    * getCatalogGenericResources, which uses the content object's name.
    */
   public final GenericResource getGenericResourceViaInternDirName(String internDirName)
   {
   ContentGenericResourceObject genericResourceObject = controlCenter.getExtension().getContentGenericResource(null, internDirName);
   if( genericResourceObject==null )
   {
   return null;
   }
   
   ProjectDeclaration declaration = genericResourceObject.getDeclaration();
   
   // Uses the current fastMode, while getCatalogGenericResources always passes true here.
   GenericResource genericResource = new GenericResource(declaration, genericResourceObject.getInternDirName(), this.fastMode);
   genericResource.setName(declaration.getName());
   genericResource.setColor(ColorUtil.getColor(genericResourceObject.getColor()));
   genericResource.setContentObject(genericResourceObject);
   
   return genericResource;
   }
   
   /**
    * Replaces allResources with the extension's contents that CatalogGenericFilter accepts for the
    * current edition, keeping the extension's order. It does not touch the table; call
    * refreshTable or reloadResources afterwards to show the result.
    */
   public final void getCatalogGenericResources()
   {
   try
   {
   Message.print(GenericTab.class.getSimpleName(), "Get Catalog Generic Resources");

   // The list is cleared first, so an exception later leaves it empty or partly filled; the error
   // is only logged, not rethrown.
   this.allResources.clear();
   
   ContentGenericResourceObject[] contents = this.controlCenter.getExtension().getContentsGenericResources(true);
   
   GenericResource[] genericResources = null;
   
   if( contents==null )
   {
   genericResources = null;
   }
   else
   {
   genericResources = new GenericResource[contents.length];
   for( int i=0; i<contents.length; i++ )
   {
   ContentGenericResourceObject object = contents[i];
   
   GenericResource genericResource = new GenericResource(object.getDeclaration(), object.getInternDirName(), true);
   genericResource.setName(object.getName());
   genericResource.setColor(ColorUtil.getColor(object.getColor()));
   genericResource.setContentObject(object);
   
   genericResources[i] = genericResource;
   }
   }
   
   if( genericResources!=null )
   {
   boolean lightEdition = this.controlCenter.isSimplifiedImportUpload();
   
   Message.print(GenericTab.class.getSimpleName(), "Generic Resources with data : "+genericResources.length);
   
   for( int i=0; i<genericResources.length; i++ )
   {
   GenericResource resource = genericResources[i];
   
   if( resource!=null )
   {
      // Resources refused for this edition are left out of allResources, so no filter, search or
      // archive toggle can bring them back later.
      if( !CatalogGenericFilter.canAddResourceToTheList(lightEdition, resource) )
      {
      continue;
      }
   
   this.allResources.add(resource);
   }
   }
   }
   
   Message.print(GenericTab.class.getSimpleName(), "Catalog Generic Resources : "+this.allResources.size());
   }
   catch(Exception e)
   {
   Message.printError(GenericTab.class.getSimpleName(), e, "Error while get catalog generic resources");
   }
   }
   
   /**
    * tableModel is notified before sortedModel so the sorted wrapper rebuilds from the new rows.
    */
   private void fireModelChanged()
   {
      this.tableModel.fireTableDataChanged();
      this.sortedModel.fireTableDataChanged();
   }
   
   /**
    * Drops the selection before emptying the model so no selected row points past the new row
    * count.
    */
   private void clearResourceTable()
   {
   clearSelectedResources();
   tableModel.clearTable();
   fireModelChanged();
   }
   
   /**
    * Rebuilds the rows from allResources through showGenericResource, with a busy cursor and the
    * table disabled; the mouse handlers ignore a disabled table. The finally block restores both
    * even when filtering throws.
    */
   private void refreshTable()
   {
      try
      {
         CursorManager.setBusyCursor();
         
      clearResourceTable();
      resourceTable.setEnabled(false);
      
      Message.print(GenericTab.class.getSimpleName(), "Add Catalog Generic Resources : "+this.allResources.size());
      
      for( int i=0; i<this.allResources.size(); i++ )
      {
      GenericResource resource = this.allResources.get(i);
      if( showGenericResource(resource) )
      {
      tableModel.addGenericResource(resource);
      }
      }
      
      fireModelChanged();
      
      // The selection was cleared above, so the label shows zero selected, for example "0 / 8".
      refreshStatus(false);
      }
      catch(Exception e)
      {
      Message.printError(GenericTab.class.getSimpleName(), e, "Error while set generic resources table");
      }
      finally
      {
         CursorManager.clearBusyCursor();
         resourceTable.setEnabled(true);
      }
   }
   
   /**
    * Drops every resource whose intern directory name matches a deleted entry and keeps the others
    * in order, for example A, B, C with B deleted leaves A, C. Each record is compared with every
    * deleted entry.
    */
   protected final void setResourceTableAfterRemoving(ArrayList<GenericResource> deletedGenericResources)
   {
      try
      {
      Message.print(GenericTab.class.getSimpleName(), "Remove Generic Resources : "+deletedGenericResources.size());
      Message.print(GenericTab.class.getSimpleName(), "Old Generic Resources : "+this.allResources.size());
      
      clearResourceTable();
      resourceTable.setEnabled(false);
      
      ArrayList<GenericResource> newGenericResourceList = new ArrayList<GenericResource>();
      
      for( int i=0; i<this.allResources.size(); i++ )
      {
      GenericResource resource = this.allResources.get(i);
      
      boolean deleted = false;
      
      for( int j=0; j<deletedGenericResources.size(); j++ )
      {
      GenericResource resourceA = deletedGenericResources.get(j);
      String dirName = resourceA.getInternDirName();
      if( dirName.equals(resource.getInternDirName()) )
      {
      deleted = true;
      break;
      }
      }
      
         if( !deleted )
         {
         newGenericResourceList.add(resource);
         if( showGenericResource(resource) )
         {
               tableModel.addGenericResource(resource);
         }
         }
      }
      
      // The field is replaced only after the loop finishes, so an exception inside the loop leaves
      // the old full list in place, though the table may be partly filled.
      this.allResources = newGenericResourceList;
      
      Message.print(GenericTab.class.getSimpleName(), "New Generic Resources : "+this.allResources.size());
      
      fireModelChanged();
      
      refreshStatus(false);
      }
      catch(Exception e)
      {
      Message.printError(GenericTab.class.getSimpleName(), e, "Error while set generic resources table after removing");
      }
      finally
      {
      resourceTable.setEnabled(true);
      }
   }
   
   /**
    * Keeps each resource in its place, but any whose intern directory name matches an updated
    * entry is rebuilt from the extension through getGenericResourceViaInternDirName. The passed
    * objects only supply directory names; their own data is not stored.
    */
   protected final void setResourceTableAfterUpdating(ArrayList<GenericResource> updatedGenericResources)
   {
      try
      {
      Message.print(GenericTab.class.getSimpleName(), "Update Generic Resources : "+updatedGenericResources.size());
      Message.print(GenericTab.class.getSimpleName(), "Old Generic Resources : "+this.allResources.size());
      
      clearResourceTable();
      resourceTable.setEnabled(false);
      
      ArrayList<GenericResource> newGenericResourceList = new ArrayList<GenericResource>();
      
      for( int i=0; i<this.allResources.size(); i++ )
      {
      GenericResource resource = this.allResources.get(i);
      
      boolean updated = false;
      
      for( int j=0; j<updatedGenericResources.size(); j++ )
      {
      GenericResource resourceA = updatedGenericResources.get(j);
      String dirName = resourceA.getInternDirName();
      if( dirName.equals(resource.getInternDirName()) )
      {
      updated = true;
      break;
      }
      }
      
         if( !updated )
         {
         newGenericResourceList.add(resource);
         if( showGenericResource(resource) )
         {
               tableModel.addGenericResource(resource);
         }
         }
         else
         {
         GenericResource genericResourceObject = getGenericResourceViaInternDirName(resource.getInternDirName());
         
         if( genericResourceObject!=null )
         {
         newGenericResourceList.add(genericResourceObject);
         if( showGenericResource(genericResourceObject) )
         {
         tableModel.addGenericResource(genericResourceObject);
         }
         }
         else
         {
         // When the extension no longer returns the content, the old record stays in the list
         // rather than being dropped.
         newGenericResourceList.add(resource);
         if( showGenericResource(resource) )
         {
         tableModel.addGenericResource(resource);
         }
         }
         }
      }
      
      this.allResources = newGenericResourceList;
      
      Message.print(GenericTab.class.getSimpleName(), "New Generic Resources : "+this.allResources.size());
      
      fireModelChanged();
      
      refreshStatus(false);
      }
      catch(Exception e)
      {
      Message.printError(GenericTab.class.getSimpleName(), e, "Error while set generic resources table after updating");
      }
      finally
      {
      resourceTable.setEnabled(true);
      }
   }
   
   /**
    * Selects the rows whose resource file equals an overlay's project file and moves those records
    * to the top of the model, for example rows R0 to R4 matching R1 and R3 become R1, R3, R0, R2,
    * R4 with 2 selected. A null list leaves the table with nothing selected.
    */
   public final void selectRowsInTable(ArrayList<MapOverlayObject> overlayObjectList, boolean scrollToFirst)
   {
      clearSelectedResources();
   
      refreshStatus(false);
      
      if( overlayObjectList == null )
      {
      return;
      }
      
      // A structure change can reset columns, so the widths are applied again right after.
      tableModel.fireTableStructureChanged();
      tableModel.setWidthTable(resourceTable);
      
      selectedResources = new ArrayList<GenericResource>();
      
      ArrayList<GenericResource> nonSelectedResources = new ArrayList<GenericResource>();
      
      int selected = 0;
      
      int rows = tableModel.getRowCount();
      
      // Only records whose getAvailable() is non-null can be selected. The other records are kept
      // among the non-selected ones.
      for( int i=0; i<rows; i++ )
      {
      GenericResource genericResource = tableModel.getRecord(i);
      
         if( genericResource.getAvailable()!=null )
         {
         boolean isSelected = false;
      
         for( int j=0; j<overlayObjectList.size(); j++ )
         {
         MapOverlayObject overlayObject = overlayObjectList.get(j);
         String filePath = overlayObject.getProjectFile();
         // Compares raw strings, unlike selectResourceInTable, so paths that differ only in form
         // do not match here.
         if( filePath.equals(genericResource.getResourceFile()) )
         {
         selectedResources.add(genericResource);
         selected++;
         isSelected = true;
         // The break stops at the first matching overlay, so each record is counted once however
         // many overlays share its file.
         break;
         }
         }
      
         if( !isSelected )
         {
         nonSelectedResources.add(genericResource);
         }
         }
         else
         {
         nonSelectedResources.add(genericResource);
         }
      }
      
      // Selected records are added back first so they fill model rows 0..selected-1. With 3
      // matches, model rows 0 to 2 get selected wherever they are shown.
      tableModel.clearTable();
      // Clears the table's selection now that the rows are about to be refilled; the selection is
      // rebuilt after the refill.
      resourceTable.clearSelection();
      
      for( int i=0; i<selectedResources.size(); i++ )
      {
      GenericResource genericResource = selectedResources.get(i);
      tableModel.addGenericResource(genericResource);
      }
      
         // Non-selected records keep their earlier relative order after the selected ones.
         for( int i=0; i<nonSelectedResources.size(); i++ )
         {
      GenericResource genericResource = nonSelectedResources.get(i);
      tableModel.addGenericResource(genericResource);
         }
      
      fireModelChanged();
      repaintTable();
      
      // Walks the view rows and maps each one back to its tableModel position, so the selection
      // follows the records even while a sort order is active.
      for( int i=0; i<tableModel.getRowCount(); i++ )
      {
      if( sortedModel.getUnsortedRowIndex(resourceTable.convertRowIndexToModel(i)) < selected )
      {
      resourceTable.addRowSelectionInterval(i, i);
      }
      }
      
      if( scrollToFirst )
      {
      // Scrolls to view row 0, the first row of the table, whatever order it shows.
      resourceTable.scrollRectToVisible(resourceTable.getCellRect(0, 0, true));
      }
      
      // Run again so the label counts the new selection instead of the zero set at the start.
      refreshStatus(false);
   }
   
   /**
    * Rebuilds selectedResources from a click. On a released click with one row selected, the open
    * column toggles the resource open or closed and the color column opens a color chooser; any
    * other click collects every selected row. A right-button press arrives with released false and
    * always takes the last branch.
    */
   private void handleRowClick(MouseEvent e, boolean released)
   {
   selectedResources = new ArrayList<GenericResource>();
   
   int column = resourceTable.columnAtPoint(e.getPoint());
   
   if( released && resourceTable.getSelectedRows().length==1 && column==GenericResourcesTableModel.INDEX_OPEN )
   {
   // Maps the view row to its tableModel record in two steps: convertRowIndexToModel, then the
   // sorted model's unsorted index.
   int row = resourceTable.convertRowIndexToModel(resourceTable.rowAtPoint(e.getPoint()));
   
   int realRow = sortedModel.getUnsortedRowIndex(row);
   
   GenericResource genericResource = tableModel.getRecord(realRow);

   if( genericResource.getAvailable()!=null )
   {
   selectedResources.add(genericResource);
   }
   
   // The open state is the string "true" or something else; a null value means the click neither
   // opens nor closes anything.
   String open = genericResource.getResourceOpenInOrbit();
   if( open!=null )
   {
      if( open.equals("true") )
      {
      actions.closeGenericResource(genericResource);
      }
      else
      {
      actions.openGenericResource(genericResource);
      }
   }
   }
   else if( released && resourceTable.getSelectedRows().length==1 && column==GenericResourcesTableModel.INDEX_COLOR )
   {
   int row = resourceTable.convertRowIndexToModel(resourceTable.rowAtPoint(e.getPoint()));
   
   int realRow = sortedModel.getUnsortedRowIndex(row);
   
   GenericResource genericResource = tableModel.getRecord(realRow);

   if( genericResource.getAvailable()!=null )
   {
   // A cancelled dialog returns null, so the color is kept but the record is still selected below.
   Color color = JColorChooser.showDialog(null, Settings.getLanguage("catalog.tab.choosecolor.resources.title", "Choose Generic Resource Color"), genericResource.getColor());
   if( color != null )
   {
   genericResource.setColor(color);
   
   String colorAsString = ColorUtil.getColor(color);
   String dirName = genericResource.getInternDirName();
   // The color is stored through the extension as ColorUtil's string form, so it can be read back
   // by getCatalogGenericResources and getGenericResourceViaInternDirName.
   this.controlCenter.getExtension().updateColorGenericResource(genericResource.getProjectDeclaration(), colorAsString, dirName);
   }
   
   selectedResources.add(genericResource);
   
   resourceTable.repaint();
   }
   }
   else
   {
   int rows[] = resourceTable.getSelectedRows();
   
   for( int i=0; i<rows.length; i++ )
   {
   int rowA = resourceTable.convertRowIndexToModel(rows[i]);
   
   int realRow = sortedModel.getUnsortedRowIndex(rowA);
   
   GenericResource genericResource = tableModel.getRecord(realRow);
   
      // Rows whose getAvailable() is null stay highlighted in the table but are left out of
      // selectedResources, so the count label can be lower than the highlighted rows.
      if( genericResource.getAvailable()!=null )
      {
      selectedResources.add(genericResource);
      }
   }
   
   int clicks = e.getClickCount();
    
   // A double click zooms the map only when exactly one usable record is selected; with two or
   // more it does nothing.
   if( clicks==2 && selectedResources.size()==1 )
   {
   GenericResource resource = selectedResources.get(0);
         controlCenter.setMapcanvasWithBounds(resource.getBounds2());
   }
   }
   
   // processMode decides whether overlays or control panels are refreshed after the click.
   refreshStatus(this.processMode);
   }
   
   /**
    * Sets each menu item's enabled and visible state from the current selection, process mode and
    * archive toggle, then shows the menu at the click point.
    */
   private void showPopupMenu(Component c, int x, int y)
   {
      if( selectedResources==null || selectedResources.size()==0 )
      {
      this.openMenuItem.setEnabled(false);
      this.closeMenuItem.setEnabled(false);
      this.optimizeMenuItem.setEnabled(false);
      this.convertMenuItem.setEnabled(false);
      this.archiveMenuItem.setEnabled(false);
      this.removeMenuItem.setEnabled(false);
      
      boolean menuItemState = false;
      this.recalculateMenuItem.setEnabled(menuItemState);
      }
      else
      {
      // Archive, remove and recalculate are blocked during a process run; recalculate also needs
      // every selected record to report isAvailable().
      boolean menuItemState = true;
      if( this.processMode )
      {
      menuItemState = false;
      }
      
      if( selectedResources.size()==1 )
      {
      GenericResource resource = selectedResources.get(0);
      
      // A three-valued result: true enables open, false enables close, and null, for a missing
      // file or a failed lookup, disables both.
      Boolean open = canOpenInOrbit(controlCenter, resource);
      if( open==null )
      {
      this.openMenuItem.setEnabled(false);
      this.closeMenuItem.setEnabled(false);
      }
      else
      {
      this.openMenuItem.setEnabled(open);
      this.closeMenuItem.setEnabled(!open);
      }
      
         if( resource.isAvailable() )
         {
      // Optimize is offered only for an available resource that canBeUpload() rejects, and convert
      // only when OCRUtil can open the file.
      this.optimizeMenuItem.setEnabled(!resource.canBeUpload());
         this.convertMenuItem.setEnabled(OCRUtil.canOpen(resource.getResourceFile()));
         }
         else
         {
      this.optimizeMenuItem.setEnabled(false);
         this.convertMenuItem.setEnabled(false);
         }
      }
      else
      {
      // With two or more records selected, only the bulk actions of archive, remove and
      // recalculate can be enabled.
      this.openMenuItem.setEnabled(false);
      this.closeMenuItem.setEnabled(false);
      this.optimizeMenuItem.setEnabled(false);
      this.convertMenuItem.setEnabled(false);
      }
      
      this.archiveMenuItem.setEnabled(menuItemState);
      this.removeMenuItem.setEnabled(menuItemState);
      
      // For example two selected records, both available and no process run, enable archive,
      // remove and recalculate; if either is unavailable, recalculate stays disabled.
      boolean rec = true;
      for( int i=0; i<selectedResources.size(); i++ )
      {
      GenericResource resource = selectedResources.get(i);
      if( !resource.isAvailable() )
      {
      rec = false;
      break;
      }
      }
      
      this.recalculateMenuItem.setEnabled(menuItemState && rec);
      }
      
      // In the archived list only archive, whose label then reads unarchive, and remove stay
      // visible.
      if( isSelectedCheckBoxListArchive() )
      {
      this.openMenuItem.setVisible(false);
      this.closeMenuItem.setVisible(false);
      this.optimizeMenuItem.setVisible(false);
      this.convertMenuItem.setVisible(false);
      this.recalculateMenuItem.setVisible(false);
      }
      else
      {
      // Outside the archived list, open is shown and close hidden unless a single record has a
      // known open state, in which case exactly one of the two shows.
      if( selectedResources!=null )
      {
         if( selectedResources.size()==1 )
         {
         GenericResource resource = selectedResources.get(0);
         
         Boolean open = canOpenInOrbit(controlCenter, resource);
         if( open==null )
         {
         this.openMenuItem.setVisible(true);
         this.closeMenuItem.setVisible(false);
         }
         else
         {
         this.openMenuItem.setVisible(open);
         this.closeMenuItem.setVisible(!open);
         }
         }
         else
         {
         this.openMenuItem.setVisible(true);
         this.closeMenuItem.setVisible(false);
         }
      }
      else
      {
      this.openMenuItem.setVisible(true);
      this.closeMenuItem.setVisible(false);
      }
      
      this.optimizeMenuItem.setVisible(true);
      this.convertMenuItem.setVisible(true);
      this.recalculateMenuItem.setVisible(true);
      }
      
      this.popupMenu.show(c, x, y);
   }
   
   /**
    * When "all" is already chosen the file is selected in place; otherwise the combo switches to
    * "all" with its event suppressed and a full reload selects the file.
    */
   public final void showGenericResourceInTable(String resourceFile)
   {
      if( isAllSelected() )
      {
      selectResourceInTable(resourceFile);
        createOverlayObjectList();
      }
      else
      {
      selectComboItem("all");
      reloadResources(resourceFile, false);
      }
   }
   
   /**
    * Selects the file only if it is among the shown rows and rebuilds overlays only on success; it
    * never changes the type or the filters.
    */
   public final void showGenericResourceInTableIfAvailable(String resourceFile)
   {
   boolean available = this.selectResourceInTable(resourceFile);
   
      if( available )
      {
        createOverlayObjectList();
      }
   }
   
   /**
    * Registers the file with the extension; on success it switches the type to "all", rebuilds
    * allResources with the new resource appended at the end, then reloads with the file selected
    * and an upload refresh. A null file or a null directory name from the extension changes
    * nothing.
    */
   public final void addGenericResource(String resourceFile, String name)
   {
      if( resourceFile==null )
      {
      return;
      }
      
      Message.print(GenericTab.class.getSimpleName(), "Add Generic Resource : "+resourceFile);
      
      String newInternDirName = this.controlCenter.getExtension().addContentGenericResource(resourceFile, name);
      
      if( newInternDirName!=null )
      {
      Message.print(GenericTab.class.getSimpleName(), "Added intern dir-name = "+newInternDirName);
      
      // The combo change is suppressed, so the reload at the end of this method is the only one.
      if( !isAllSelected() )
      {
      selectComboItem("all");
      }
      
      String internDirName = newInternDirName;
      String resFile = resourceFile;

      try
      {
      Message.print(GenericTab.class.getSimpleName(), "Add Generic Resource : "+resFile+" ("+internDirName+")");
      Message.print(GenericTab.class.getSimpleName(), "Old Generic Resources : "+this.allResources.size());
      
      clearResourceTable();
      resourceTable.setEnabled(false);
      
      ArrayList<GenericResource> newGenericResourceList = new ArrayList<GenericResource>();
      
      for( int i=0; i<this.allResources.size(); i++ )
      {
      GenericResource resource = this.allResources.get(i);
      
      newGenericResourceList.add(resource);
      if( showGenericResource(resource) )
      {
      tableModel.addGenericResource(resource);
      }
      }
      
      // The new entry is read back by the directory name the extension returned, not by file path;
      // if it cannot be found, the list is rebuilt without it.
      GenericResource newResource = getGenericResourceViaInternDirName(internDirName);
      if( newResource!=null )
      {
      newGenericResourceList.add(newResource);
      
      if( showGenericResource(newResource) )
      {
      tableModel.addGenericResource(newResource);
      }
      }
      
      this.allResources = newGenericResourceList;
      
      Message.print(GenericTab.class.getSimpleName(), "New Resources : "+this.allResources.size());
      
      fireModelChanged();
      
      refreshStatus(false);
      }
      catch(Exception e)
      {
      Message.printError(GenericTab.class.getSimpleName(), e, "Error while set generic resources table after adding");
      }
      finally
      {
      resourceTable.setEnabled(true);
      }
      
      // Runs after the try block so the table is refiltered, the file selected and uploads
      // refreshed even if the rebuild above logged an error.
      reloadResources(resourceFile, true);
      }
   }
   
   /**
    * Returns null when the resource is null, its file is missing or the lookup throws; true when
    * the client has no data set for the path, meaning it can be opened; false when one is already
    * loaded.
    */
   private static Boolean canOpenInOrbit(ControlCenter controlCenter, GenericResource genericResource)
   {
      if( genericResource == null )
      {
      return null;
      }
      
      try
         {
         File file = new File(genericResource.getResourceFile());
         
         if( !file.exists() )
         {
      return null;
         }
         
         I_OrbitClient orbitClient = controlCenter.getExtension().getOrbitClient();
         
      String resourcePath = file.getPath();
      // Mesh files other than ".obj" are looked up under GLUtils' placeholder data set name
      // instead of their own path, so open state is checked under that name.
      if( !Strings.endsWith(resourcePath, ".obj") && MeshUtils.isMeshFile(resourcePath) )
      {
      resourcePath = GLUtils.getPlaceholderDataSetName(resourcePath);
      }
      
         I_DataSet dataSet = orbitClient.findDataSet(resourcePath);
      
         if( dataSet == null )
         {
         return true;
         }
         else
         {
         return false;
         }
         }
      catch(Exception e)
         {
         Message.printError(GenericTab.class.getSimpleName(), e, "Error while open in orbit.");
         }
      
         return null;
   }
   
   /**
    * The refresh button forces fast mode and reloads; the combo reloads unless the change was
    * programmatic; the archive box relabels the archive item and refilters without reloading. The
    * single-resource menu items act on the first selected record, which showPopupMenu enables only
    * when exactly one is selected.
    */
   @Override
   public final void actionPerformed(ActionEvent e)
   {
      if( this.refreshButton==e.getSource() )
      {
      this.fastMode = true;
      reloadResources((String)null, false);
      }
      else if( this.typeCombo==e.getSource() )
      {
      if( this.ignoreComboEvents )
      {
      return;
      }
      
      reloadResources((String)null, false);
      }
      else if( this.archivedCheckBox==e.getSource() )
      {
       if( isSelectedCheckBoxListArchive() )
       {
       this.archiveMenuItem.setText(Settings.getLanguage("catalog.panel.overview.button.unarchive_resource", "Unarchive Resources"));
       }
       else
       {
       this.archiveMenuItem.setText(Settings.getLanguage("catalog.panel.overview.button.archive_resource", "Archive Resources"));
       }
       
       // Refilters the current list instead of calling reloadResources, so no process starts and
       // no upload refresh happens.
       refreshTable();
       createOverlayObjectList();
      }
      else if( this.openMenuItem==e.getSource() )
      {
      GenericResource genericResource = selectedResources.get(0);
      actions.openGenericResource(genericResource);
      }
      else if( this.closeMenuItem==e.getSource() )
      {
      GenericResource genericResource = selectedResources.get(0);
      actions.closeGenericResource(genericResource);
      }
      else if( this.optimizeMenuItem==e.getSource() )
      {
      GenericResource genericResource = selectedResources.get(0);
      actions.optimizeGenericResource(genericResource);
      }
      else if( this.convertMenuItem==e.getSource() )
      {
         GenericResource genericResource = selectedResources.get(0);
         actions.convertGenericResource(genericResource);
      }
      else if( this.archiveMenuItem==e.getSource() )
      {
         // Archive, remove and recalculate hand over the whole selection list at once.
         actions.archiveGenericResources(selectedResources);
      }
      else if( this.removeMenuItem==e.getSource() )
      {
         actions.removeGenericResources(selectedResources);
      }
      else if( this.recalculateMenuItem==e.getSource() )
      {
         actions.updateGenericResources(selectedResources);
      }
   }
   
   @Override
   public final void keyTyped(KeyEvent e)
   {
   return;
   }
   
   @Override
   public final void keyPressed(KeyEvent e)
   {
   return;
   }
   
   /**
    * Works on release so the table has already moved its selection; arrow, Enter and A keys, the
    * last covering the select-all shortcut, rebuild selectedResources from the highlighted rows.
    * Every key released in the search field refilters the table and rebuilds overlays.
    */
   @Override
   public final void keyReleased(KeyEvent e)
   {
   if( e.getSource() == resourceTable )
   {
   int key = e.getKeyCode();

   if( key==KeyEvent.VK_DOWN || key==KeyEvent.VK_UP || key==KeyEvent.VK_ENTER ||  key==KeyEvent.VK_A )
   {
      selectedResources = new ArrayList<GenericResource>();
      
   int rows[] = resourceTable.getSelectedRows();
   
   for( int i=0; i<rows.length; i++ )
   {
   // Same two-step mapping as handleRowClick: view row to sorted row, then to the unsorted
   // tableModel record.
   int rowA = resourceTable.convertRowIndexToModel(rows[i]);
   
   int realRow = sortedModel.getUnsortedRowIndex(rowA);
   
   GenericResource genericResource = tableModel.getRecord(realRow);
   
      if( genericResource.getAvailable()!=null )
      {
      selectedResources.add(genericResource);
      }
   }
   
   // Passes false regardless of processMode, unlike handleRowClick, so keyboard selection always
   // refreshes the control panels.
   refreshStatus(false);
   }
   }
   else if( e.getSource() == searchField  )
   {
      refreshTable();
        createOverlayObjectList();
   }
   }
   
   /**
    * Ignores clicks while refreshTable has the table disabled; a right click opens the context
    * menu.
    */
   @Override
   public final void mouseClicked(MouseEvent e)
   {
      if( e.getSource()==resourceTable )
      {
      if( !resourceTable.isEnabled() )
      {
      return;
      }
      
      if( SwingUtilities.isRightMouseButton(e) )
      {
      showPopupMenu(e.getComponent(), e.getX(), e.getY());
      }
      }
   }
   
   @Override
   public final void mouseEntered(MouseEvent e)
   {
   return;
   }
   
   @Override
   public final void mouseExited(MouseEvent e)
   {
   return;
   }
   
   /**
    * A right-button press on a row outside the current selection makes that row the only selection
    * before the menu opens; a press on an already selected row keeps a multi-row selection intact.
    */
   @Override
   public final void mousePressed(MouseEvent e)
   {
      if( e.getSource() == resourceTable )
      {
      if( !resourceTable.isEnabled() )
      {
      return;
      }
      
      if( SwingUtilities.isRightMouseButton(e) )
      {
      boolean process = true;
      
      int selectedRow = resourceTable.rowAtPoint(e.getPoint());
      
      int rows[] = resourceTable.getSelectedRows();
      
      for( int i=0; i<rows.length; i++ )
      {
      int rowA = rows[i];
      
         if( selectedRow == rowA )
         {
         process = false;
         break;
         }
      }
      
         if( process )
         {
      resourceTable.setRowSelectionInterval(selectedRow, selectedRow);
      // Passing false sends the press to the general branch of handleRowClick, which rebuilds the
      // list from the single new row.
      handleRowClick(e, false);
         }
      }
      }
   }
   
   /**
    * The left button handles clicks on release, so column actions and double-click zoom see the
    * selection the table has just made.
    */
   @Override
   public final void mouseReleased(MouseEvent e)
   {
      if( e.getSource() == resourceTable )
      {
      if( !resourceTable.isEnabled() )
      {
      return;
      }
      
      if( SwingUtilities.isRightMouseButton(e) )
      {
      showPopupMenu(e.getComponent(), e.getX(), e.getY());
      }
      else if( SwingUtilities.isLeftMouseButton(e) )
      {
      handleRowClick(e, true);
      }
      }
   }
   
   /**
    * After a sort the old row positions no longer match, so the selection is dropped and the label
    * shows zero selected.
    */
   public final void afterSort(int column)
   {
   clearSelectedResources();
   repaintTable();
   
   refreshStatus(false);
   }
   
   public final void beforeSort(int column)
   {
   return;    
   }

   /**
    * Handled like afterSort: any header click clears the selection and refreshes the count.
    */
   public final void afterOneClickOnHeaderColumn(int column)
   {
   clearSelectedResources();
   repaintTable();   
   
   refreshStatus(false);
   }
   
   /**
    * Reacts only to this tab's search field: it empties the text, refilters the table and rebuilds
    * overlays so the map matches the unfiltered rows.
    */
   public final void clearSearch(JTextComponent component)
   {
   if( component==searchField )
   {
      this.searchField.setText("");
      refreshTable();
        createOverlayObjectList();
   }
   }
}
