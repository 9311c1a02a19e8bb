package com.torvibex.app.ext.delivery.control;

import com.torvibex.app.ext.consolidation.process.ConsolidationParameters;
import com.torvibex.app.ext.delivery.DeliveryExtension;
import com.torvibex.app.ext.delivery.datatype.DeliveryDataType;
import com.torvibex.app.ext.delivery.manager.OpenListManager;
import com.torvibex.app.ext.delivery.overlay.DeliveryOverlayMap2D;
import com.torvibex.app.ext.delivery.overlay.DeliveryOverlayMap3D;
import com.torvibex.app.ext.mapping.logging.ImportLogObject;
import com.torvibex.app.ext.mapping.util.MappingUtil;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.project.local.LocalProject;
import com.torvibex.app.ext.panorama.publics.IPanoramaViewer;
import com.torvibex.app.ext.panorama.publics.IProjectListener;
import com.torvibex.app.ext.publisher.declaration.ProjectDeclaration;
import com.torvibex.orbit.core.coordinate.system.CRS;
import com.torvibex.orbit.core.coordinate.system.CRSFactory;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.tool.ogc.WellKnownText;
import com.torvibex.orbitx.interactive.path3D.model.WKTObject;
import com.torvibex.orbitx.pointcloud.model.StandardAttributes;
import com.torvibex.orbitx.pointcloud.util.StandardWriters;
import com.torvibex.orbitx.uif.task.manager.TaskManager;
import com.torvibex.orbitx.uif.util.FileOptionsMenuSideBar;
import com.torvibex.orbitx.uif.util.JScrollMenu;
import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.orbitx.uif.util.RecentItemsManager;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.component.OMenuButton;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.util.Properties;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Holds at most one open delivery data type and keeps the menus, name field and process panel in
 * step with it. Menu actions, recent items, viewer project changes and renames through the name
 * field all pass through here.
 */
public final class ControlCenter implements IProjectListener , RecentItemsManager.Listener , 
	ActionListener , KeyListener
{ 
	/** Delivery dialog title */
	public static final String DELIVERY_DIALOG_TITLE = Settings.getLanguage
	("delivery.dialog.title" , "Delivery");
	
	/** Delivery tab and panel label */
	public static final String DELIVERY_LABEL = Settings.getLanguage
	("delivery.label" , "Delivery");
	
	/** Delivery name */
	public static final String DELIVERY_NAME = Settings.getLanguage
	("delivery.name" , "Delivery");
	
	/** Main panel */
	private JPanel panel;
	
	/** Process panel */
	private ProcessPanel processPanel;
	
	/** Delivery extension */
	private DeliveryExtension extension;
	
	/** Task manager */
	private TaskManager taskManager;
	
	/** Open list manager */
	private OpenListManager openListManager;
	
	/** Recent items manager */
	private RecentItemsManager recentItems;
	
	/** Options menu sidebar */
	private FileOptionsMenuSideBar fileOptionsSideBar;
	
	/** Name field */
	private JTextField nameField;
	
	/** New item */
	private JMenuItem newItem;
	
	/** Open menu */
	private JScrollMenu openMenu;
	
	/** Close item */
	private JMenuItem closeItem;
	
	/** Delete item */
	private JMenuItem deleteItem;
	
	/** Recent menu */
	private JScrollMenu recentMenu;
	
	/** Current viewer */
	private IPanoramaViewer viewer;
	
	/** Current delivery datatype */
	private DeliveryDataType dataType;
	
	/** Constructor */
	public ControlCenter(DeliveryExtension extension)
	{
		// Initial call
		super();
		// Extension and main panel
		this.extension = extension;
		panel = OrbitComponents.createPanel(
		    new VerticalLayout(5 , 0.0F));
		// Task manager
		taskManager = this.extension.getTaskManager();
		// Options menu button and menu sidebar
		OMenuButton menuButton = OrbitLookAndFeel.createOptionsMenuButton();
		fileOptionsSideBar = new FileOptionsMenuSideBar(menuButton);
		// The sidebar's text field holds the delivery name. Pressing Enter in it renames the xml
		// file, see keyPressed.
		nameField = fileOptionsSideBar.getTextField();
		nameField.addKeyListener(this);
		// New item
		newItem = new JMenuItem(Settings.getLanguage
		("delivery.menu.item.new" , "New Delivery"));
		newItem.addActionListener(this);
		// Open menu
		openMenu = new JScrollMenu(Settings.getLanguage
		("delivery.menu.item.open" , "Open Delivery"));
		openListManager = new OpenListManager(this);
		openListManager.addManagedPopup(openMenu.getPopupMenu());
		menuButton.add(openMenu);
		// Close item
		closeItem = new JMenuItem(Settings.getLanguage
		("delivery.menu.item.close" , "Close Delivery"));
		closeItem.addActionListener(this);
		// Delete item
		deleteItem = new JMenuItem(Settings.getLanguage
		("delivery.menu.item.delete" , "Delete Delivery"));
		deleteItem.addActionListener(this);
		// Recent menu
		recentItems = RecentItemsManager.createFilesNameManager
		("ext_delivery" , 10);
		recentMenu = new JScrollMenu(Settings.getLanguage
		("delivery.menu.item.open.recent" , "Open Recent"));
		recentItems.addManagedPopup(recentMenu.getPopupMenu());
		recentItems.addListener(this);
		// Menu button
		menuButton.add(newItem);
		menuButton.add(openMenu);
		menuButton.add(recentMenu);
		menuButton.add(closeItem);
		menuButton.add(deleteItem);
		// Process panel
		processPanel = new ProcessPanel(this);
		// Panel
		panel.add(fileOptionsSideBar.getComponent() , 
		    VerticalLayout.place(0 , true));
		panel.add(processPanel.getComponent() , 
		    VerticalLayout.place(5 , true));
		// Overlay mapviewer in 2d
		new DeliveryOverlayMap2D(this); 
		// Overlay mapviewer in 3d
		new DeliveryOverlayMap3D(this);
	}
	
	/** Add listeners */
	public final void addListeners()
	{
		// Add project listener
		viewer = extension.getPanoramaViewer();
		// Without a viewer no project listener is registered, so project changes do not reach
		// changedProject.
		if( viewer!=null ) { viewer.addProjectListener(this); }
		// Fill combo box with template directories
		processPanel.fillComboBoxWithTemplateDirectories();
	}	
	
	/** Returns component of control center */
	public final JComponent getComponent()
	{
		// Return
		return panel;
	}
	
	/** Update open list manager */
	public final void updateOpenListManager()
	{
		// Create list
		openListManager.createList();
	}
	
	/** Return current delivery data type */
	public final DeliveryDataType getDeliveryDataType()
	{
		// Return
		return dataType;
	}
	
	/** Return task manager */
	public final TaskManager getTaskManager()
	{
		// Return
		return taskManager;
	}
	
	/** Returns extension */
	public final DeliveryExtension getDeliveryExtension()
	{
		// Return
		return extension;
	}
	
	/** Returns desktop */
	public final UIFDesktop getDesktop()
	{
		// Return
		return getDeliveryExtension().getDesktop();
	}	
	
	/** Returns active viewport component */
	public final I_ViewportComponent getViewportComponent()
	{
		// Return
		return getDesktop().getViewportComponent();
	}	
	
	/** Returns 2d viewport component */
	public final I_ViewportComponent getViewportComponent2D()
	{
		// Return
		return getDesktop().getViewportComponent2D();
	}
	
	/** Returns 3d viewer component */
	public final ViewerComponent getViewerComponent3D()
	{
		// Return
		return getDesktop().getViewerComponent3D();
	}
	
	/** Return if catalog list is selected */
	public final boolean isCatalogListSelected()
	{
		// Return
		return processPanel.isCatalogListSelected();
	}
	
	/** Return if segment is selected */
	public final boolean isSegmentSelected()
	{
		// Return
		return processPanel.isSegmentSelected();
	}
	
	/** Return has component file */
	public final boolean hasPathComponentFile()
	{
		// Return
		return processPanel.hasPathComponentFile();
	}
	
	/** Return use fence boundry */
	public final boolean useFenceBoundry()
	{
		// Return
		return processPanel.useFenceBoundry();
	}
	
	/** Repaint map canvas in active viewport */
	public final void repaintMapcanvas()
	{
		// Repaint
		getViewportComponent().render();
	}
	
	/** Set new values in xml-file */
	public final void setValuesInXMLFile(String name, boolean useFence, 
		String fenceBoundry, String fenceBoundryCRS, String[] catalogRuns, 
		WKTObject path, String vectorFormat, String imageFormat, 
		String imageOriginal, String imageOriginalType, String imageProcessed, 
		String imageProcessedType, String imageProcessedBlurring, 
		String pointCloudFormat, String pointCloudType, 
		String imageCompression, String segmentRunFile, String segmentPath, 
		boolean useSegmentTimestamp, String segmentTimestamp, 
		boolean segmentInfinity, String segmentDimension, 
		boolean stripImageParameters, int imageQuality, int imagePixelsize, 
		String imageProcessedCompression, int imageProcessedThreshold, 
		String pointCloudFormat2, String pointCloudType2, 
		boolean stripPointCloudTimestamp, boolean stripPointCloudRGB, 
		boolean stripPointCloudIntensity, int pointCloudFilterPoints, 
		double pointCloudDensity, boolean caseInsensitive)
	{
		// Failures are logged, not thrown. Without an open delivery the call does nothing.
		try
		{
			// Check data type
			if( dataType==null ) { return; }
			// Set parameters in xml-file
			dataType.setValuesInXMLFile(name, useFence, fenceBoundry, 
				fenceBoundryCRS, catalogRuns, path, vectorFormat, imageFormat, 
				imageOriginal, imageOriginalType, imageProcessed, 
				imageProcessedType, imageProcessedBlurring, pointCloudFormat, 
				pointCloudType, imageCompression, segmentRunFile, segmentPath, 
				useSegmentTimestamp, segmentTimestamp, segmentInfinity, 
				segmentDimension, stripImageParameters, imageQuality, 
				imagePixelsize, imageProcessedCompression, 
				imageProcessedThreshold, pointCloudFormat2, pointCloudType2, 
				stripPointCloudTimestamp, stripPointCloudRGB, 
				stripPointCloudIntensity, pointCloudFilterPoints, 
				pointCloudDensity, caseInsensitive);
			// End
			return;
		}
		catch(Exception e)
		{
			Message.printError(ControlCenter.class.getSimpleName
			() , e , "Set new values in xml-file");
			// End
			return;
		}
	}	
	
	/** Replace datatype with new one */
	private void replaceDataType() throws Exception
	{
		// Close data type
		if( dataType!=null ) { dataType.closeProject(); }
		// Create new data type
		dataType = new DeliveryDataType(this);
	}
	
	/** Open delivery datatype */
	public final void openDeliveryDataType(String path) throws Exception
	{
		// Some values
		File deliveryDirectory = getDeliveryExtension().getDeliveryDirectory();
		// Without a delivery directory the current delivery stays open. Panels and zoom are still
		// refreshed so the view matches it.
		if( deliveryDirectory==null || deliveryDirectory.exists()==false )
		{
			Message.printError(ControlCenter.class.
			getSimpleName() , "Directory with deliveries not exists"); 
			// Set panels again
			setPanels(false);
			// Zoom to area
			zoomToBounds();
			// Return
			return;
		}
		File xmlFile = new File(path);
		// A missing xml file returns without a message and leaves the current delivery and panels
		// as they are.
		if( xmlFile.exists()==false ) 
		{ 
			// Return
			return; 
		}
		Message.print(ControlCenter.class.
		getSimpleName() , "Open delivery datatype with xml-file '" + xmlFile 
		+ "'");
		
		// -------------------------------------------------------------
		// Close current datatype
		closeDataType();
		// Replace data type with a new one
		replaceDataType();
		
		// -------------------------------------------------------------
		// Open project
		boolean opened = dataType.openProject(deliveryDirectory , xmlFile);
		// The previous delivery is already closed at this point, so a failed open leaves no
		// delivery open at all.
		if( opened==false )
		{
			Message.printError(ControlCenter.class.
			getSimpleName() , "Can't open datatype 'delivery'"); 
			// Data type
			dataType = null; 
		}
		else 
		{ 
			// Add to recent items
			addDeliveryToRecentManager(dataType.getRecentFileName()); 
		}
		// Set panels again
		setPanels(false); 
		// Zoom to area
		zoomToBounds();
	}
	
	/** Close datatype */
	private void closeDataType() throws Exception
	{
		// Close datatype
		if( dataType!=null )
		{
			// Close dataype
			dataType.closeProject();
			// Data type
			dataType = null;
			// Set panels again
			setPanels(false);
			// Inform datatype listeners
			getDeliveryExtension().informChangeDataTypeListeners(true);
		}
	}
	
	/** Delete delivery datatype */
	public final void deleteDeliveryDataType() throws Exception
	{
		// Check datatype
		if( dataType==null ) 
		{ 
			// Return
			return; 
		}
		// Delete project 
		boolean deleted = dataType.deleteProject();
		// A failed delete keeps the data type open. Listeners are informed with false in both
		// cases.
		if( deleted==false )
		{
			Message.printError(ControlCenter.class.
			getSimpleName() , "Can't delete datatype 'delivery'"); 
		}
		else
		{
			// Remove from recent items
			removeDeliveryFromRecentManager(dataType.getRecentFileName());
			// Data type
			dataType = null;
		}
		// Set panels again
		setPanels(false);
		// Inform datatype listeners
		getDeliveryExtension().informChangeDataTypeListeners(false);
	}
	
	/** Add delivery item to recent items manager */
	public final void addDeliveryToRecentManager(String path)
	{
		// Touching moves an existing path to the front of the recent list instead of adding it
		// twice.
		recentItems.touchItem(path);
	}
	
	/** Remove delivery item from recent items manager */
	public final void removeDeliveryFromRecentManager(String path)
	{
		recentItems.removeItem(path);
	}
	
	/** Update menu items */
	private void updateMenuItems()
	{
		// While processing, every file action is disabled so the delivery cannot change under the
		// running process.
		if( processPanel.isProcessing() )
		{
			// Menu items
			newItem.setEnabled(false);
			openMenu.setEnabled(false);
			recentMenu.setEnabled(false);
			closeItem.setEnabled(false);
			deleteItem.setEnabled(false);
		}
		else
		{	
			// Menu item
			newItem.setEnabled(true);
			// The open and recent menus are disabled when empty, so no empty popup is shown.
			if( openListManager.size()==0 ) { openMenu.setEnabled(false); }
			else { openMenu.setEnabled(true); }
			if( recentItems.getRecentItems().length==0 ) 
			{ recentMenu.setEnabled(false); }
			else { recentMenu.setEnabled(true); }
			// Close and delete need an open delivery.
			if( dataType==null ) 
			{ 
				closeItem.setEnabled(false); 
				deleteItem.setEnabled(false);
			}
			else 
			{ 
				closeItem.setEnabled(true); 
				deleteItem.setEnabled(true);
			}
		}
	}
	
	/** Update name field */
	private void updateNameField()
	{
		// While processing, the name is locked, but its text is kept.
		if( processPanel.isProcessing() ) { nameField.setEnabled(false); }
		else
		{
			// Without a delivery the name is cleared so no stale name stays visible.
			if( dataType==null ) 
			{ 
				nameField.setEnabled(false); 
				nameField.setText("");
			}
			else 
			{ 
				nameField.setEnabled(true); 
				nameField.setText(dataType.getName());
			}
		}
	}
	
	/** Set panel when processing */
	public final void setPanelWhenProcessing()
	{
		// Set panels
		updateMenuItems();
		// While processing, only the menu items and name field are updated. The process panel and
		// open list are left untouched.
		updateNameField();
	}	
	
	/** Set panels */
	public final void setPanels(boolean refresh) 
	{
		// Set panels
		processPanel.setPanel(refresh);
		// The open list is rebuilt before the menu items are updated, because updateMenuItems
		// reads openListManager.size() to enable the open menu.
		updateOpenListManager();
		updateMenuItems();
		updateNameField();
	}
	
	/** Return true if value is a finite value */
	private static boolean isFiniteValue(double value)
	{
		// True only for ordinary finite numbers; both infinities and NaN are rejected.
		if( value==Double.NEGATIVE_INFINITY ) { return false; }
		if( value==Double.POSITIVE_INFINITY ) { return false; }
		if( Double.isNaN(value) ) { return false; }
		return true;
	}	
	
	/** Apply zoom for a viewport */
	private static void applyBounds(I_ViewportComponent viewport, 
		CRSSpatialBounds bounds)
	{
		// Invalid bounds are skipped without any message, unlike non-finite sizes below.
		if( bounds.getBounds().isValid() )
		{
			// View definition
			ViewDefinition viewDefinition = 
				viewport.getViewport().getViewDefinition();
			// A view with no CRS yet takes the CRS of the bounds, so transformTo below always has
			// a target CRS.
			if( viewDefinition.getCRS() == null )
			{ viewDefinition.setCRS(bounds.getCRS()); }
			// Transform bounds into view crs
			CRSSpatialBounds crsBounds = bounds.transformTo(
				viewDefinition.getCRS());
			double wh = crsBounds.getBounds().getSizeY();
			double ww = crsBounds.getBounds().getSizeX();
			// The transform can give infinite or NaN sizes. Such bounds are logged and the view is
			// left as it was, not set to an unusable area.
			if( isFiniteValue(wh) && isFiniteValue(ww) )
			{
				// Initialisation of bounding boxes
				SpatialBounds crsSpatialBounds = crsBounds.getBounds();
				// Find crs of the view
				CRS crs = CRSFactory.findCRS(viewDefinition.getCRS());
				// The margin is applied to a copy, so crsBounds keeps its transformed size.
				SpatialBounds spatialBounds = crsSpatialBounds.copy();
				if( crs.isProjected() ) 
				{
					// Extend margin by half of the largest size
					double max = Math.max(spatialBounds.getSizeY(), 
						spatialBounds.getSizeX());
					// Only projected views get a margin of half the larger side. For example,
					// bounds 200 wide and 100 high get extendMargin(100). Geographic views zoom to
					// the exact bounds.
					spatialBounds.extendMargin(max * 0.5, false); 
				}
				// The changed definition is set back on the viewport before rendering, so the new
				// area takes effect.
				viewDefinition.setBoundsSystemArea(spatialBounds);
				viewport.getViewport().setViewDefinition(viewDefinition);
				viewport.render();
			}
			else { Message.printError(ControlCenter.class.
			getSimpleName() , "Invalid bounds with height '" + wh + 
			"' and width '" + ww + "'"); } 
		}
	}	
	
	/** Zoom to bounds */
	public final void zoomToBounds()
	{
		try
		{
			// Check data type
			if( dataType==null ) { return; }
			// Process depending from selected map
			String sourceType = dataType.getSourceType();
			// Every source type other than "CatalogList" is handled as a segment. A null source
			// type throws and is logged by the catch below.
			if( sourceType.equals("CatalogList")==false )
			{
				// Get segment line
				SpatialLine line = dataType.getSegmentSpatialLine();
				// Apply line area
				if( line!=null )
				{
					// Get crs and bounds area
					String crs = dataType.getSegmentSpatialLineCRS();
					CRSSpatialBounds bounds = new CRSSpatialBounds(crs , 
						line.getBounds());
					// Apply
					applyBounds(getViewportComponent() , bounds);
				}
			}
			else
			{
				// Get use fence area
				boolean useFence = dataType.getUseFence();
				// The fence is zoomed to only when it is enabled and present. Otherwise the view
				// is not moved.
				if( useFence )
				{
					// Get fence area
					SpatialArea fence = dataType.getFenceBoundryArea();
					// Bounds
					if( fence!=null )
					{
						// Get crs and bounds area
						String crs = dataType.getFenceBoundryCRS();
						CRSSpatialBounds bounds = new CRSSpatialBounds(crs , 
							fence.getBounds());
						// Apply
						applyBounds(getViewportComponent() , bounds);
					}
				}			
			}
		}
		catch(Exception e)
		{
			Message.printError(ControlCenter.class.
			getSimpleName() , e , "Error while zoom to");   
		}
	}
	
	/** Returns value of the properties */
	public final static Properties getProperties(DeliveryDataType dataType) 
		throws Exception
	{
		// Return
		return getProperties(dataType.getXMLFile());
	}
	
	/** Returns the value of the properties */
	public final static Properties getProperties(File xmlFile) throws Exception
	{
		// Inintialization of the properties
		Properties properties;
		
		// Values
		String vectorFormat = DeliveryDataType.getVectorFormat(xmlFile);
		// Each value is read from the xml file on its own, so one missing entry may throw out of
		// the whole method.
		String imageFormat = DeliveryDataType.getImageFormat(xmlFile);
		// Appending "" gives the string form of the value. A null reference becomes the text
		// "null".
		String imageOriginal = 
			DeliveryDataType.getImageOriginal(xmlFile) + "";
		String imageOriginalType = 
			DeliveryDataType.getImageOriginalType(xmlFile);
		String imageProcessed = 
			DeliveryDataType.getImageProcessed(xmlFile) + "";
		String imageProcessedType = 
			DeliveryDataType.getImageProcessedType(xmlFile);
		String blurring = DeliveryDataType.
			getImageProcessedBlurring(xmlFile) + "";
		String pointCloudFormat = 
			DeliveryDataType.getPointCloudFormat(xmlFile);
		String pointCloudType = DeliveryDataType.getPointCloudType(xmlFile);
		
		// Properties
		properties = ConsolidationParameters.getProperties(
			xmlFile.getPath() , vectorFormat , imageFormat , imageOriginal , 
			imageOriginalType , imageProcessed , imageProcessedType , 
			blurring , pointCloudFormat , pointCloudType , "false");
		
		// Return properties
		return properties;
	}	
	
	/** Returns value of the image properties */
	public final static Properties getImageProperties(DeliveryDataType dataType) 
		throws Exception
	{
		// Return
		return getImageProperties(dataType.getXMLFile());
	}
	
	/** Returns value of the image properties */
	public final static Properties getImageProperties(File xmlFile) 
		throws Exception
	{
		// Inintialization of the properties
		Properties properties = null;
		
		// Values
		int imageQuality = 
			DeliveryDataType.getImageProcessedQuality(xmlFile);
		int imagePixelsize = 
			DeliveryDataType.getImageProcessedPixelsize(xmlFile);
		int threshold = 
			DeliveryDataType.getImageProcessedThreshold(xmlFile);
		String compression = 
			DeliveryDataType.getImageProcessedCompression(xmlFile);
		
		// Properties
		properties = new Properties();
		// Numbers are stored as decimal text, because Properties only holds strings.
		properties.setProperty("quality" , imageQuality +"");
		properties.setProperty("pixelsize" , imagePixelsize +"");
		properties.setProperty("compression" , compression);
		properties.setProperty("threshold" , threshold +"");
		
		// Return properties
		return properties;
	}
	
	/** Returns the value of the point cloud properties */
	public final static Properties getPointCloudProperties(
		DeliveryDataType dataType) throws Exception
	{
		// Return
		return getPointCloudProperties(dataType.getXMLFile());
	}
	
	/** Returns the value of the point cloud properties */
	public final static Properties getPointCloudProperties(File xmlFile) 
		throws Exception
	{
		// Inintialization of the properties
		Properties properties = null;
		
		// Values
		boolean stripTimestamp = 
			DeliveryDataType.getPointCloudStripAttributesTimestamp(xmlFile);
		boolean stripRGB =
			DeliveryDataType.getPointCloudStripAttributesRGB(xmlFile);
		boolean stripIntensity =
			DeliveryDataType.getPointCloudStripAttributesIntensity(xmlFile);
		int maxPointsPerBlock =
			DeliveryDataType.getPointCloudFilterPoints(xmlFile);
		double density = 
			DeliveryDataType.getPointCloudDensity(xmlFile);
		
		// Properties
		properties = new Properties();
		// Each strip flag read from the xml file becomes the write option for its attribute,
		// unchanged.
		StandardWriters.setWriteAttributeOption(properties , 
			StandardAttributes.GPS_TIME.getName() , stripTimestamp);
		StandardWriters.setWriteAttributeOption(properties , 
			StandardAttributes.COLOR.getName() , stripRGB);
		StandardWriters.setWriteAttributeOption(properties , 
			StandardAttributes.INTENSITY.getName() , stripIntensity);
		// The filter point count goes under "density.filter.threshold" and the density under
		// "block.size".
		properties.setProperty("density.filter.threshold" , 
			maxPointsPerBlock + "");
		properties.setProperty("block.size" , density + "");
		
		// Return properties
		return properties;
	}
	
	/** Returns template directory with template name */
	public final static File getTemplateDirectory(IPanoramaViewer viewer , 
		String[] files)
	{
		try
		{
			// Inintialization of the template directory
			File templateDirectory = null;
			// Get template from current resource
			for(int i = 0; i<files.length; i++)
			{
				// Runs are tried in order. Each failure is logged and the loop goes on. The first
				// run whose template directory exists is returned; if none has one, the result is
				// null.
				String name = files[i];
				Message.print(ControlCenter.class.
				getSimpleName() , "Omr-file of the Mapping Resource : " 
				+ name);
				// Get project
				Project run = viewer.getRun(name);
				if( run==null )
				{
					Message.printError(ControlCenter.class.
					getSimpleName() , "No Mapping Resource found");
				}
				else
				{ 
					// Get template name
					File projectDirectory = run.getProjectDirectory();
					ImportLogObject importLogObject = MappingUtil.
						getImportLogObject(projectDirectory);
					if( importLogObject==null )
					{
						Message.printError(
						ControlCenter.class.getSimpleName() , 
						"No import log object found");
					}
					else
					{
						// Get template name
						String templateName = importLogObject.getTemplate();
						if( templateName==null || 
							templateName.trim().length()==0 )
						{
							Message.printError(
							ControlCenter.class.getSimpleName() , 
							"No template found");
						}
						else
						{
							// Template directory
							templateDirectory = 
								viewer.getProjectTemplate(templateName);
							if( templateDirectory.exists() ) 
							{ 
								// Return 
								return templateDirectory;
							}
							else 
							{ 
								Message.printError(
								ControlCenter.class.
								getSimpleName() , "Template directory '" 
								+ templateDirectory.getPath() 
								+ "' not exists.");
							}
						}
					}
				}
			}
			// Return
			return null;
		}
		catch(Exception e)
		{
			Message.printError(ControlCenter.class.
			getSimpleName() , e , "Error while get template directory.");
			// Return
			return null;
		}
	}
	
	/** Returns template directory with template name */
	public final static File getTemplateDirectory(IPanoramaViewer viewer , 
		String templateName)
	{
		try
		{
			// A blank name gives null. A null name throws, and the catch turns that into a logged
			// null.
			if( templateName.trim().length()==0 ) { return null; }
			
			// Get template directories
			File[] templateDirectories = viewer.getProjectTemplates();
			for(int i = 0; i<templateDirectories.length; i++)
			{
				File dir = templateDirectories[i];
				// The match is an exact, case-sensitive directory name. The first matching entry
				// wins.
				if( templateName.equals(dir.getName()) ) { return dir; }
			}
			return null;
		}
		catch(Exception e)
		{
			Message.printError(ControlCenter.class.
			getSimpleName() , e , "Error while get template directory");
			// Return
			return null;
		}
	}
	
	/** Returns segment start and stop times, or null if one is not set */
	public final static double[] getTimeRange(DeliveryDataType dataType) 
		throws Exception
	{
		// Check data type
		if( dataType==null ) { return null; }
		// Process
		double start = dataType.getSegmentStartTime();
		// A start or stop time of exactly zero counts as not set, so a real segment starting at
		// time 0 also yields null.
		if( start==0 ) { return null; }
		double stop = dataType.getSegmentStopTime();
		if( stop==0 ) { return null; }
		// Return
		return new double[] { start , stop }; 
	}
	
	/** Count number of image directories */
	private static int countImageDirectories(File runDirectory)
	{
		// Inintialization of the image directories number
		int number = 0; 
		// Get files
		File[] files = runDirectory.listFiles();
		// Increase number
		for(int i = 0; i<files.length; i++)
		{
			File file = files[i];
			boolean isImageDir = MappingUtil.isImageDirectory(file);
			if( isImageDir ) { number++; }
		}
		// Return
		return number;
	}
	
	/** Check image directories from selected runs */
	public final boolean checkImageDirectories(DeliveryDataType dataType) 
	{
		try
		{
			// OK
			boolean ok;
			// Process depending from selected list
			if( isCatalogListSelected() && dataType.hasCatalogRuns() )
			{
				// Get runs
				ProjectDeclaration[] runs = dataType.getCatalogRuns();
				// Look if every run has an image directory 
				for(int i = 0; i<runs.length; i++)
				{
					// Project declaration
					ProjectDeclaration dec = runs[i];
					// Get project file
					File projectFile = new File(dec.getProjectFile());
					// Get project directory name
					File runDirectory = projectFile.getParentFile();
					// Files of the run directory
					File[] files = runDirectory.listFiles();
					// listFiles gives null when the path is not a readable directory, and that
					// counts as a run without images.
					if( files==null )
					{
						// No files
						return false;
					}
					else
					{
						// Look for image directories
						ok = false;
						for(int j = 0; j<files.length; j++)
						{
							File file = files[j];
							boolean isImageDir = 
								MappingUtil.isImageDirectory(file);
							// A single image directory is enough for a run. Every catalog run must
							// have one.
							if( isImageDir ) { ok = true; break; }
						}
						if( ok==false ) { return false; }
					}
				}
				// Return
				return true;
			}
			else if( isSegmentSelected() && dataType.getSegmentRun()!=null )
			{
				// Segment run directory
				File runDirectory = 
					dataType.getSegmentRun().getProjectDirectory();
				// Files of the run directory
				File[] files = runDirectory.listFiles();
				if( files==null ) { return false; }
				else
				{
					// Look for image directories
					ok = false;
					for(int j = 0; j<files.length; j++)
					{
						File file = files[j];
						boolean isImageDir = 
							MappingUtil.isImageDirectory(file);
						if( isImageDir ) { ok = true; }
					}
					// The segment run passes if any entry is an image directory. The loop does not
					// stop early, but the result is the same.
					return ok;
				}
			}
			// Return
			return true;
		}
		catch(Exception e)
		{
			// Any exception is logged and the check is reported as passed.
			Message.printError(ControlCenter.class.
			getSimpleName() , e , "Error while check the image directories");
			// Return
			return true;
		}
	}
	
	/** Has point cloud file */
	private static boolean hasPointCloudFile(File runDirectory)
	{
		// The point cloud file is looked up at pointcloud/point_cloud.opc below the run directory.
		// A path that is not a directory gives false.
		if( runDirectory.isDirectory() )
		{
			// File
			File file = new File(runDirectory , "pointcloud/point_cloud.opc");
			// Return
			return file.exists();
		}
		else { return false; }
	}
	
	/** Check point cloud directories from selected runs */
	public final boolean checkPointCloudDirectories(DeliveryDataType dataType)
	{
		try
		{
			// Process depending from selected list
			if( isCatalogListSelected() && dataType.hasCatalogRuns() )
			{
				// Get runs
				ProjectDeclaration[] runs = dataType.getCatalogRuns();
				// Look if all point cloud files are present 
				for(int i = 0; i<runs.length; i++)
				{
					// Project declaration
					ProjectDeclaration dec = runs[i];
					// Get project file
					File projectFile = new File(dec.getProjectFile());
					// Get project directory name
					File runDirectory = projectFile.getParentFile();
					// Get file
					if( ControlCenter.hasPointCloudFile(runDirectory)==false )
					{
						// The first run without a point cloud file fails the whole check.
						return false;
					}
				}
				// Return
				return true;
			}
			else if( isSegmentSelected() && dataType.getSegmentRun()!=null )
			{
				// Segment run directory
				File runDirectory = 
					dataType.getSegmentRun().getProjectDirectory();
				// Return
				return ControlCenter.hasPointCloudFile(runDirectory);
			}
			// Return
			return true;
		}
		catch(Exception e)
		{
			// As in the image check, an exception counts as passed.
			Message.printError(ControlCenter.class.
			getSimpleName() , e , "Error while check the image directories");
			// Return
			return true;
		}
	}	
	
	/** Check run */
	public final static boolean checkRun(Project run)
	{
		// Check run
		if( run==null ) { return false; }
		// The checks run in order: null, version 3, then local type. The first failure logs its
		// own message and rejects the run; a null run is rejected without a message.
		if( run.isVersion3()==false ) 
		{
			Message.printError(ControlCenter.class.
			getSimpleName() , "Wrong version of the Mapping Resource"); 
			return false;
		}
		// The cast to Object lets this instanceof compile whatever type getType() declares; a run
		// passes only when that type object is a LocalProject.
		if( (((Object)run.getType()) instanceof LocalProject)==false )
		{
			Message.printError(ControlCenter.class.
			getSimpleName() , "No project type 'local'"); 
			return false;
		}
		// Return
		Message.print(ControlCenter.class.
		getSimpleName() , "The Mapping Resource is OK for delivery");
		return true;
	}
	
	/** Check runs and return error message */
	public final static String checkRuns(ProjectDeclaration[] runs)
	{
		// Initial number
		Integer imageDirectoryNumber = null;
		// Check runs
		for(int i = 0; i<runs.length; i++)
		{
			// Run
			ProjectDeclaration run = runs[i];
			// Get project file
			File file = new File(run.getProjectFile());
			if( file.exists()==false )
			{
				Message.printError(ControlCenter.class.
				getSimpleName() , "Project file '" + run.getProjectFile() + 
				"' not exists"); 
				return "Project file '" + run.getProjectFile() + 
				"' not exists";
			}
			// Number of image directories
			File runDirectory = file.getParentFile();
			// Every run must have the same number of image directories as the first run. For
			// example, if the first has 3 and a later run has 2, the message says "must be 3
			// directories". An empty array returns null.
			int n = countImageDirectories(runDirectory);
			// Test n
			if( imageDirectoryNumber==null ) { imageDirectoryNumber = n; }
			else
			{
				if( n!=imageDirectoryNumber )
				{
					Message.printError(ControlCenter.class.
					getSimpleName() , "Wrong number of image directories " 
					+ " : " + run.getName() + " (must be " 
					+ imageDirectoryNumber + " directories)"); 
					return "Wrong number of image directories " + " : " + 
					run.getName() + " (must be " + imageDirectoryNumber + 
					" directories)";
				}
			}
		}
		// Return
		return null;
	}
	
	/** Check runs and return error message */
	public final static String checkRuns(String[] runs)
	{
		// Initial number
		Integer imageDirectoryNumber = null;
		// Check runs
		for(int i = 0; i<runs.length; i++)
		{
			// Run
			String run = runs[i];
			// Get project file
			File file = new File(run);
			if( file.exists()==false )
			{
				Message.printError(ControlCenter.class.
				getSimpleName() , "Project file '" + file.getPath() + 
				"' not exists"); 
				return "Project file '" + file.getPath() + 
				"' not exists";
			}
			// Number of image directories
			File runDirectory = file.getParentFile();
			// Same rule as for declarations: the count of the first existing file sets the
			// required number.
			int n = countImageDirectories(runDirectory);
			// Test n
			if( imageDirectoryNumber==null ) { imageDirectoryNumber = n; }
			else
			{
				if( n!=imageDirectoryNumber )
				{
					Message.printError(ControlCenter.class.
					getSimpleName() , "Wrong number of image directories " 
					+ " : " + file.getName() + " (must be " 
					+ imageDirectoryNumber + " directories)"); 
					return "Wrong number of image directories " + " : " + 
					file.getName() + " (must be " + imageDirectoryNumber + 
					" directories)";
				}
			}
		}
		// Return
		return null;
	}	
	
	/** Check selected something */
	public final boolean checkSelectedSomething(DeliveryDataType dataType) 
	{
		try
		{
			// Process depending from selected map
			if( isCatalogListSelected() && dataType.hasCatalogRuns() )
			{
				// Catalog runs take precedence over the segment when both are selectable.
				return true;
			}
			else
			{
				// With neither list usable, nothing counts as selected.
				if( isSegmentSelected() && dataType.getSegmentRun()!=null )
				{ return true; }
			}
			return false;
		}
		catch(Exception e)
		{
			Message.printError(ControlCenter.class.
			getSimpleName() , e , "Error while check selected something"); 
			return false;
		}
	}
	
	/** Returns spatial area of the fence in EPSG:4326 projection */
	public final static SpatialArea getFenceArea(DeliveryDataType dataType) 
		throws Exception
	{
		// Return
		return getFenceArea(dataType.getXMLFile());
	}
	
	/** Returns spatial area of the fence in EPSG:4326 projection */
	public final static SpatialArea getFenceArea(File xmlFile) throws Exception
	{
		// Initialization of the spatial area
		SpatialArea area = null;
		
		// Get use fence property
		boolean useFence = DeliveryDataType.getUseFence(xmlFile);
		// A disabled fence, an empty boundary or an empty CRS all give null rather than an error.
		if( useFence==false ) { return null; }
		
		// Get fence boundry in wkt
		String fenceBoundry = DeliveryDataType.getFenceBoundry(xmlFile);
		if( fenceBoundry==null || fenceBoundry.length()==0 ) { return null; }
			
		// Get fence boundry crs
		String fenceBoundryCRS = 
			DeliveryDataType.getFenceBoundryCRS(xmlFile);
		if( fenceBoundryCRS==null || fenceBoundryCRS.length()==0 ) 
		{ return null; }
			
		// Read object
		SpatialObject object = WellKnownText.readObject(fenceBoundry);
		// WKT that cannot be read gives null. Only a CRS string equal to "4326" skips the
		// transform, so other spellings of the same system are still transformed. A non-area
		// object makes the cast below throw to the caller.
		if( object==null ) { return null; }
		
		// Transform in 4326 projection
		if( fenceBoundryCRS.equals("4326") ==false ) 
		{ object = object.transformCRS(fenceBoundryCRS , "4326"); }
		// Cast to area
		area = (SpatialArea)object; 
		
		// Return
		return area;
	}	
	
	// ---------------------------------------------------------------------
	// Delivery run methods
	// ---------------------------------------------------------------------
	
	/** Returns true if the run file belongs to the current delivery */
	public final boolean isDeliveryRun(String runFile)
	{
		// Return
		if( getDeliveryDataType()==null ) { return false; }
		else { return getDeliveryDataType().isDeliveryRun(runFile); }
	}	
	
	/** Add delivery run and inform data type */
	public final void addDeliveryRun(ProjectDeclaration run)
	{
		// Check run
		if( run==null ) { return; }
		// Check if processing
		if( processPanel.isProcessing() ) { return; }
		// Inform datatype
		if( getDeliveryDataType()==null ) { return; }
		else 
		{ 
			// Check run
			Project project = getDeliveryExtension().getRun(run);
			// Only a run that passes checkRun is added. A rejected run leaves the panels
			// unchanged.
			boolean ok = checkRun(project);
			// Add run
			if( ok ) 
			{ 
				getDeliveryDataType().addCatalogRun(run); 
				// Set panels again
				setPanels(true); 
			}
		}
	}
	
	/** Add delivery runs and inform data type */
	public final void addDeliveryRuns(ProjectDeclaration[] runs)
	{
		// Check runs
		if( runs==null || runs.length==0 ) { return; }
		// Check if processing
		if( processPanel.isProcessing() ) { return; }
		// Inform datatype
		if( getDeliveryDataType()==null ) { return; }
		else 
		{ 
			// Init ok
			boolean ok = false;
			// Add runs
			for(int i = 0; i<runs.length; i++)
			{
				// Run
				ProjectDeclaration run = runs[i];
				// Check run
				Project project = getDeliveryExtension().getRun(run);
				// Runs that fail checkRun are skipped. The panel refresh happens once, and only if
				// at least one run was added.
				if( checkRun(project) )
				{
					getDeliveryDataType().addCatalogRun(run);
					ok = true;
				}
			}
			// Set panels again
			if( ok ) { setPanels(true); }
		}
	}	
	
	/** Remove delivery run and inform data type */
	public final void removeDeliveryRun(ProjectDeclaration run)
	{
		// Check run
		if( run==null ) { return; }
		// Check if processing
		if( processPanel.isProcessing() ) { return; }
		// Inform datatype
		if( getDeliveryDataType()==null ) { return; }
		else 
		{ 
			// Remove run
			getDeliveryDataType().removeCatalogRun(run); 
			// Set panels again
			setPanels(true); 
		}
	}
	
	/** Remove delivery runs and inform data type */
	public final void removeDeliveryRuns(ProjectDeclaration[] runs)
	{
		// Check runs
		if( runs==null || runs.length==0 ) { return; }
		// Check if processing
		if( processPanel.isProcessing() ) { return; }
		// Inform datatype
		if( getDeliveryDataType()==null ) { return; }
		else 
		{ 
			// Remove runs
			for(int i = 0; i<runs.length; i++)
			{
				// Run
				ProjectDeclaration run = runs[i];
				// Remove run
				getDeliveryDataType().removeCatalogRun(run);
			}
			// Set panels again
			setPanels(true);
		}
	}	
	
	/** Clear delivery lists and inform data type */
	public final void clearDeliveryLists()
	{
		// Check if processing
		if( processPanel.isProcessing() ) { return; }
		// Inform datatype
		if( getDeliveryDataType()==null ) { return; }
		else 
		{ 
			// Remove runs
			getDeliveryDataType().clearCatalogLists();
			// Set panels again
			setPanels(true);
		}
	}	
	
	/** Delivery has lists */
	public final boolean hasDeliveryLists()
	{
		// Check
		if( getDeliveryDataType()==null ) { return false; }
		// Lists count as present only when catalog runs exist. Segment data is not considered.
		if( getDeliveryDataType().hasCatalogRuns()==false ) { return false; }
		// Return
		return true;
	}	
	
	/** Delivery has data type */
	public final boolean hasDeliveryDataType()
	{
		// Check
		if( getDeliveryDataType()==null ) { return false; }
		// Return
		return true;
	}	
	
	// ---------------------------------------------------------------------
	// ActionListener methods
	// ---------------------------------------------------------------------
	
	/** Action peformed */
	public final void actionPerformed(ActionEvent e)
	{
		try
		{
			// New delivery
			if( e.getSource()==newItem )
			{
				// Get directory of the delivery
				File deliveryDirectory = getDeliveryExtension().
					getDeliveryDirectory();
				// A missing delivery directory is only logged. The new-delivery defaults, panel
				// refresh and listener call below still run, so the current delivery stays open
				// but its panel is reset.
				if( deliveryDirectory==null || 
					deliveryDirectory.exists()==false )
				{
					Message.printError(ControlCenter.class.
					getSimpleName() , "Directory with deliveries not exists"); 
				}
				else
				{
					// Close current datatype
					closeDataType();
					// Replace data type with a new one
					replaceDataType();
					// Create new project
					boolean created = dataType.
						createNewProject(deliveryDirectory);
					if( created==false )
					{
						Message.printError(
						ControlCenter.class.getSimpleName() , 
						"Can't create datatype 'delivery'"); 
						// A failed creation leaves no delivery open, because the previous one was
						// closed first. Listeners are still informed.
						dataType = null; 
					}
					else 
					{ 
						// Add to recent items
						addDeliveryToRecentManager(dataType.
							getRecentFileName()); 
					}
				}
				// Set default when start new delivery
				processPanel.setDefaultWhenStartNewDelivery();
				// Set panels again
				setPanels(false);
				// Inform datatype listeners
				getDeliveryExtension().informChangeDataTypeListeners(true);
			}
			// Close delivery
			if( e.getSource()==closeItem )
			{
				// Close datatype
				closeDataType();
			}
			// Delete delivery
			if( e.getSource()==deleteItem )
			{
				// Delete datatype
				deleteDeliveryDataType();
			}			
		}
		catch(Exception e1)
		{
			Message.printError(ControlCenter.class.
			getSimpleName() , e1 , "Error action menu item");  
		}
	}
	
	// ---------------------------------------------------------------------
	// IProjectListener methods
	// ---------------------------------------------------------------------

	/** Project changed */
	public final void changedProject(IPanoramaViewer viewer) 
	{
		// Check if processing
		if( processPanel.isProcessing() ) { return; }
		// Inform data type
		if( dataType!=null ) { dataType.setSegmentRun(null); }
		// Get current project
		Project project = viewer.getProject();
		// Check project
		boolean ok = checkRun(project);
		// An unusable project clears the segment path. The segment run was already set to null
		// above, before the check.
		if( ok==false ) 
		{
			// Inform data type
			if( dataType!=null ) { dataType.clearSegmentPath(); }
			// Set panels again
			setPanels(true);
			// Return
			return;
		}
		// Segment path was removed when segment run path is new 
		if( dataType!=null )
		{
			try
			{
				// Inform data type
				dataType.setSegmentRun(viewer.getProject());
				// Get segment run file
				String jmr1 = dataType.getSegmentRunFile();
				// Run files are compared as exact path strings. Any difference clears the segment
				// path. A null segment run file throws here and is logged below.
				String jmr2 = viewer.getProject().
					getProjectFile().getPath();
				// The segment path is kept only when the new project is the same run file it was
				// drawn for.
				if( jmr1.equals(jmr2)==false ) { dataType.clearSegmentPath(); }
			}
			catch(Exception e)
			{
				Message.printError(ControlCenter.class.
				getSimpleName() , e , "Error while check segment path");
			}
		}
		// Set panels again
		setPanels(true);
	}
	
	// ---------------------------------------------------------------------
	// RecentItemsManager.Listener methods
	// ---------------------------------------------------------------------

	/** Recent item selected */
	public final void recentItemSelected(RecentItemsManager caller, 
		String item) 
	{
		// Process depending on caller
		if( caller==recentItems )
		{
			// Process
			try
			{
				// Check item (file)
				if( item==null || new File(item).exists()==false )
				{
					// A recent entry whose file is gone is dropped from the list before the dialog
					// is shown.
					Message.print(ControlCenter.class.
					getSimpleName() , "Can't open this recent delivery"); 
					// Remove from recent
					removeDeliveryFromRecentManager(item);
					// Show dialog
					String msg = Settings.getLanguage
					("delivery.recent.dialog.message1" , 
					"Can't open this recent delivery!");
					MessageDialog.showInfoDialog(panel , msg , 
					DELIVERY_DIALOG_TITLE);
					// End
					return;
				}
				// Check data type
				if( dataType!=null && dataType.sameXMLFile(item) )
				{
					// The same xml file is not reopened. That would close and replace the open
					// delivery.
					Message.print(ControlCenter.class.
					getSimpleName() , "Delivery already open"); 
					// Show dialog
					String msg = Settings.getLanguage
					("delivery.recent.dialog.message2" , 
					"Delivery already open!");
					MessageDialog.showInfoDialog(panel , msg , 
					DELIVERY_DIALOG_TITLE);
					// End
					return;
				}
				// Open dataype
				openDeliveryDataType(item);
				// Inform datatype listeners
				getDeliveryExtension().informChangeDataTypeListeners(true);
			}
			catch(Exception e)
			{
				Message.printError(ControlCenter.class.
				getSimpleName() , e , "Error while open recent delivery");
			}
		}
	}

	/** Recent items changed */
	public final void recentItemsChanged(RecentItemsManager caller) { }
	
	// ---------------------------------------------------------------------
	// KeyListener method
	// ---------------------------------------------------------------------
	
	/** Key pressed */
	public final void keyPressed(KeyEvent e) 
	{
		// Process
		if( nameField==e.getSource() && e.getKeyCode()==KeyEvent.VK_ENTER )
		{
			// Enter without an open delivery does nothing.
			if( dataType==null ) { return; }
			// Rename file
			File xmlFile = dataType.getXMLFile();
			// The old xml file is taken before the rename, because the recent list holds the old
			// path. The new path is read after a successful rename.
			boolean renamed = dataType.renameXMLFile(nameField.getText());
			if( renamed==false )
			{
				Message.printError(ControlCenter.class.
				getSimpleName() , "Error while rename xml file");
			}
			else
			{ 
				// The recent entry is replaced only when the rename succeeded. On failure the old
				// path stays in the recent list.
				removeDeliveryFromRecentManager(xmlFile.getPath());
				String xmlPath = dataType.getXMLFile().getPath();
				addDeliveryToRecentManager(xmlPath); 
			}
			// Set panels again
			setPanels(false);
		}
	}

	/** Key released */
	public final void keyReleased(KeyEvent e) { }

	/** Key typed */
	public final void keyTyped(KeyEvent e) { }
}
