/*
 * Lets the user view and edit one dataset through several editor panels (table join, attribute
 * table, general, metadata, structure, legend), gathered in a main panel that serves as the
 * content of a ComponentWindow. setSelection pushes a dataset into every panel and retitles the
 * window, and applyProperties writes the legend, metadata and general edits back before retitling
 * again. The view keeps no dataset field of its own: getDataSet reads it back from the structure
 * editor. The window title needs the ComponentWindow that addedToWindow stores, so retitling
 * before that call only logs an error. The static saveResourceDescriptor methods write a dataset's
 * descriptor file, and a single optional listener is told which kind of legend editor to show.
 */
package com.torvibex.orbitx.uif.datasetproperties;

import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.rendergl.util.GLUtils;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.dataset.descriptor.ResourceDescriptor;
import com.torvibex.orbitx.uif.datasetproperties.general.DataSetGeneralProperties;
import com.torvibex.orbitx.uif.datasetproperties.metadata.DataSetMetadataProperties;
import com.torvibex.orbitx.uif.datasetproperties.structure.DataSetStructureEditor;
import com.torvibex.orbitx.uif.legendeditor.LegendEditor;
import com.torvibex.orbitx.uif.tablejoin.TableJoin;
import com.torvibex.orbitx.uif.tableview.TableView;
import com.torvibex.orbitx.uif.util.ComponentWindow;
import com.torvibex.orbitx.uif.util.ResourceUtils;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Window;

import javax.swing.JComponent;

/***********************************************************************************************************************
 * Dataset properties user interface.
 **********************************************************************************************************************/
public class DataSetPropertiesView implements ComponentWindow.Content
{
	/**
	 * Shared with most of the sub-panels built in the constructor and returned by getDesktop.
	 */
	private UIFDesktop desktop;

	/**
	 * Fixed at construction and handed to the main panel, which decides from it how the view
	 * behaves.
	 */
	private DataSetPropertiesModus propertiesModus;
	
	private DataSetPropertiesMainPanel mainPanel;
	
	private TableJoin tableJoin;

    private TableView tableView;

	private DataSetGeneralProperties generalProperties;
	
	private DataSetMetadataProperties metadataProperties;
	
	private DataSetStructureEditor structureEditor;
	
	/**
	 * Receives the dataset in setSelection, and its edits are written first in applyProperties.
	 */
	private LegendEditor legendEditor;
	/**
	 * Window this view has been added to.
	 */
	private ComponentWindow componentWindow;

    /**
     * Only one listener is held: addListener replaces any earlier one, and removeListener clears
     * it so informListener does nothing.
     */
    private Listener listener;

	/*******************************************************************************************************************
	 * Constructor 
	 * @param desktop desktop 
	 * @param propertiesModus Properties modus
	 ******************************************************************************************************************/
	public DataSetPropertiesView(UIFDesktop desktop,
			DataSetPropertiesModus propertiesModus)
    {
		this.propertiesModus = propertiesModus;
		this.desktop = desktop;
     
        // The table join and the structure editor get this view itself, while the other panels get
        // only the desktop; the table view also gets the desktop's selection manager.
        tableJoin = new TableJoin(this);
        tableView = new TableView(this.desktop, this.desktop.getSelectionManager());
        		
        generalProperties = new DataSetGeneralProperties(this.desktop);
		metadataProperties = new DataSetMetadataProperties(this.desktop);
		structureEditor = new DataSetStructureEditor(this);
  		legendEditor = new LegendEditor(this.desktop);
		
		// Every panel must already exist here, because the main panel receives all of them and the
		// navigation methods below delegate to it.
		mainPanel = new DataSetPropertiesMainPanel(this, 
			tableJoin, 
            tableView,
			generalProperties, 
			metadataProperties, 
			structureEditor,
			legendEditor,
			this.propertiesModus);
		 
		// Fixed 640 by 640 preferred size, which the hosting window can use to size itself.
		mainPanel.setPreferredSize(new Dimension(640, 640));
		Message.printDebug("DataSetPropertiesView", "mainPanel : "+this.mainPanel.getPreferredSize());
    }
	/*******************************************************************************************************************
	 * Getter for desktop.
	 * @return Desktop
	 ******************************************************************************************************************/
	public UIFDesktop getDesktop()
	{
		return this.desktop;
    }
	/*******************************************************************************************************************
	 * Getter for properties modus.
	 * @return Properties modus 
	 ******************************************************************************************************************/
	public DataSetPropertiesModus getPropertiesModus()
	{
		return this.propertiesModus;
	}
    /*******************************************************************************************************************
     * Data set structure editor.
     * @return Data set editor
     ******************************************************************************************************************/  
    public DataSetStructureEditor getDataSetEditor()
    {
        return structureEditor;
    }
	/*******************************************************************************************************************
	 * Getter for dataSet.
     * @return dataSet
	 ******************************************************************************************************************/
    public I_DataSet getDataSet()
	{
		// Whatever dataset the structure editor holds is the view's current dataset, because
		// setSelection feeds it through structureEditor.setDataSet.
		return this.structureEditor.getDataSet();
	}
	/*******************************************************************************************************************
	 * Parent window.
	 * @param window Parent window
	 * @pre window != null
	 ******************************************************************************************************************/
	public void setParentWindow(Window window)
	{
		// Both the metadata panel's timezone window and the structure editor's formula window are
		// created with the given window as their parent.
		this.metadataProperties.createWindowTimezones(window);
		this.structureEditor.createWindowFormulas(window);
	}
	/*******************************************************************************************************************
	 * Getter for the main panel.
	 * @return Main panel
	 ******************************************************************************************************************/
	public JComponent getComponent()
    {
		return this.mainPanel;
    }
	/*******************************************************************************************************************
	 * Set selection.
	 * @param dataSet Data set
	 ******************************************************************************************************************/
	public void setSelection(I_DataSet dataSet)
	{
		// Any exception from a panel is logged and swallowed, so the panels after the failing one
		// keep their previous dataset and the title is not updated.
		try
        {
            // A null dataset is accepted and is passed on to every panel to clear them.
            if (dataSet != null)
            {
    			Message.print("DataSetPropertiesView", "Dataset selected '"+dataSet.getDataSetName()+"'.");			
            }
            else
            {
                Message.print("DataSetPropertiesView", "Dataset cleared.");      
            }
        	// Refresh navigator buttons...
        	this.mainPanel.enabledItemsNavigator(dataSet);
        	// sets the selected dataset to all the panels
			this.generalProperties.setDataSet(dataSet);	
			this.metadataProperties.setDataSet(dataSet);
			this.structureEditor.setDataSet(dataSet);
			this.tableJoin.setDataSet(dataSet);
            this.tableView.setDataSet(dataSet);
			this.legendEditor.setDataSet(dataSet);
			// With a null dataset the title lookup throws inside setWindowTitle, where it is
			// caught and logged, and the title is left unchanged.
			setWindowTitle(dataSet);
        }
		catch (Exception e)
		{
			Message.printError("DataSetPropertiesView", e, "Error while set selection dataset");
        }
    }
    
	/*******************************************************************************************************************
	 * Apply the edited properties.
	 ******************************************************************************************************************/
	public void applyProperties()
	{
		// The legend is applied before the legend editor's properties are updated; the metadata
		// and general panels follow, and the title is rebuilt last so it shows the description as
		// it stands after these updates.
		this.legendEditor.applyLegend();
        this.legendEditor.updateProperties();
		this.metadataProperties.updateProperties();
		this.generalProperties.updateProperties();
        setWindowTitle(getDataSet());
  	}	
	/*******************************************************************************************************************
	 * Set the properties of the general and metadata panels.
	 ******************************************************************************************************************/
	public void setProperties()
	{
		// Loads the panels' fields rather than writing them back; applyProperties does the
		// reverse.
		this.generalProperties.setProperties();
		this.metadataProperties.setProperties();
	}		
	/*******************************************************************************************************************
	 * Save resource descriptor.
	 * @param dataSet
	 ******************************************************************************************************************/
	public static void saveResourceDescriptor(I_DataSet dataSet)
    {
		// Nothing is written for a null dataset or one whose structure is not editable.
		if(dataSet == null)
        {
			return;
        }
		if (!dataSet.isStructureEditable())
        {
			return;
        }
		try
        {
			// Any failure is only logged, so a caller cannot tell whether the file was written.
			saveResourceDescriptor(dataSet.getDataSetName(), dataSet.getDataSetDescription(), dataSet.getModelDefinitions());
		}
		catch (Exception e)
        {
			Message.printError("DataSetPropertiesView", e, "Error while saving resource descriptor");
		}
	}
	/*******************************************************************************************************************
	 * Save resource descriptor.
	 * @param dataSetName Dataset name
	 * @param dataSetDescription Dataset description
	 * @param models Models
	 ******************************************************************************************************************/
	public static void saveResourceDescriptor(String dataSetName,
			DataSetDescription dataSetDescription,
			ModelDefinition[] models) throws Exception
    {
		// Mesh datasets have placeholders in their name replaced before the name is used as the
		// descriptor target.
		if(ResourceUtils.isMeshDataSet(dataSetDescription))
        {
			dataSetName = GLUtils.replacePlaceHolder(dataSetName);
        }
		
		// Point cloud datasets always get an empty model array, whatever models the caller passed.
		if(ResourceUtils.isPointCloudDataSet(dataSetDescription))
        {
			models = new ModelDefinition[0];
        }
			
		Message.print("DataSetPropertiesView", "Writing resource descriptor file of '"+dataSetName+"'");
		// Exceptions from writing propagate to the caller; the single-argument overload catches
		// them.
		ResourceDescriptor.writeFile(dataSetName, dataSetDescription, models);	
	}	
    /*******************************************************************************************************************
     * go To DataSet Properties.
     ******************************************************************************************************************/
    public void goToDataSetProperties()
    {
        // All tab and navigation calls below only delegate to the main panel, which owns the tab
        // state.
        this.mainPanel.goToDataSetProperties();
    }
	/*******************************************************************************************************************
	 * Switch to the legend tab.
	 ******************************************************************************************************************/	
	public void setToLegendTab()
    {
		this.mainPanel.setToLegendTab();
	}
	/*------------------------------------------------------------------------------------------------------------------
	 * Switch to the labels tab.
	 ------------------------------------------------------------------------------------------------------------------*/	
	public void setToLabelsTab()
    {
		this.mainPanel.setToLabelsTab();
	}
	/*------------------------------------------------------------------------------------------------------------------
	 * Switch to the charts tab.
	 ------------------------------------------------------------------------------------------------------------------*/	
	public void setToChartsTab()
    {
		this.mainPanel.setToChartsTab();
	}
	/*------------------------------------------------------------------------------------------------------------------
	 * Switch to the attribute table tab.
	 ------------------------------------------------------------------------------------------------------------------*/	
	public void setToAttributeTableTab()
    {
		this.mainPanel.setToAttributeTableTab();
	}
	/*------------------------------------------------------------------------------------------------------------------
	 * Switch to the general tab.
	 ------------------------------------------------------------------------------------------------------------------*/	
	public void setToGeneralTab()
    {
		this.mainPanel.setToGeneralTab();
	}
	/*------------------------------------------------------------------------------------------------------------------
	 * Switch to the metadata tab.
	 ------------------------------------------------------------------------------------------------------------------*/	
	public void setToMetadataTab()
    {
		this.mainPanel.setToMetadataTab();
	}
	/*------------------------------------------------------------------------------------------------------------------
	 * Switch to the structure tab.
	 ------------------------------------------------------------------------------------------------------------------*/	
	public void setToStructureTab()
    {
		this.mainPanel.setToStructureTab();
	}

	/*******************************************************************************************************************
	 * Called when the UI has been added to the window.
	 * @param componentWindow Window
	 ******************************************************************************************************************/
	@Override
	public void addedToWindow(ComponentWindow componentWindow)
	{
		// Kept so that setWindowTitle can reach the hosting window.
		this.componentWindow = componentWindow;
	}

	/*******************************************************************************************************************
	 * Getter for component window.
	 * @return component window.
	 ******************************************************************************************************************/
	@Override
	public ComponentWindow getComponentWindow()
	{
		return this.componentWindow;
	}
	 
	/*******************************************************************************************************************
	 * Getter for window title
	 * @return Window title
	 ******************************************************************************************************************/
	@Override
	public String getWindowTitle()
    {
		// Localized text with an English fallback, used as the fixed first part of the window
		// title.
		return Settings.getLanguage("datasetproperties.dialog.title", "Dataset Properties");
	}

    /*******************************************************************************************************************
     * setWindowTitle
     ******************************************************************************************************************/
    public void setWindowTitle(I_DataSet dataSet)
    {
        try
        {
            // For a dataset whose description user name is "Roads" the title becomes "Dataset
            // Properties - Roads"; a missing window, null dataset or missing description is
            // caught, logged, and leaves the title unchanged.
            getComponentWindow().setWindowTitle(this.getWindowTitle() + " - "+dataSet.getDataSetDescription().getUserName());
        }
        catch (Exception e)
        {
            Message.printError("DataSetPropertiesView", "Error while setting dataset properties title (no resource description found!)");
        }
    }

	/*******************************************************************************************************************
	 * Getter for window component.
	 * @return Window component.
	 ******************************************************************************************************************/
	@Override
	public JComponent getWindowComponent()
    {
		// Same panel that getComponent returns.
		return this.mainPanel;
	}

	/*******************************************************************************************************************
	 * Getter for window cursor.
	 * @return Window cursor.
	 ******************************************************************************************************************/
	@Override
	public Cursor getWindowCursor()
    {
		// Null, so the view asks for no cursor of its own.
		return null;
	}
    /**
     * Callback for opening a legend editor that suits the dataset kind.
     */
    public interface Listener {
        public void showPointCloudLegendEditor();

        public void showTinDemLegendEditor();
    }
    public void addListener(Listener listener)
    {
        this.listener = listener;
    }

    public void removeListener()
    {
        this.listener = null;
    }

    /**
     * True selects the point cloud legend editor and false the TIN/DEM one; with no listener
     * registered the call does nothing.
     */
    public void informListener(boolean pointCloud)
    {
        if(this.listener!=null)
        {
            if(pointCloud)
                this.listener.showPointCloudLegendEditor();
            else
                this.listener.showTinDemLegendEditor();
        }
    }
}
