/*
 * Builds a Swing side panel where the user picks a source dataset model, a target file with an ovf
 * or ovt extension, and buffer options, then runs the buffering on a background thread. Every
 * listener callback (model selection, key release in the path field, clicks on the radios, check
 * boxes or attribute combo, and the tool actions) ends in updateEnabled, which recomputes which
 * controls are enabled and whether start is allowed. Start creates a worker thread that runs
 * doCreateBuffer; doCreateBuffer buffers each source object once per ring, optionally merges each
 * ring's paths, and writes a new model into the target dataset. Completion is handed back to the
 * Swing event thread, which clears workerThread and calls updateEnabled again. The workerThread
 * field serves as the busy flag shared by these methods, and cancel only sets a request on the
 * progress monitor that the buffering loops poll.
 */
package com.torvibex.app.torvibex.tool.buffer;

import com.torvibex.app.framework.Application;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.orbit.tool.spatial.area.Areas;
import com.torvibex.orbitx.uif.util.FileSelection;
import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.orbitx.uif.util.progress.ToolProgressBar;
import com.torvibex.orbitx.uif.util.project.ManageProjectUtils;
import com.torvibex.orbitx.uif.util.selection.DataSetModelSelectionBox;
import com.torvibex.tool.Components;
import com.torvibex.tool.Files;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.OrbitNaming;
import com.torvibex.tool.ui.component.ONumericTextField;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * Create buffer side panel.
 */
public class CreateBufferSidePanel
	implements DataSetModelSelectionBox.Listener, ToolAction.Listener, ActionListener, KeyListener
{

	/**
	 * Localized title with an English fallback; used as the title of the save dialog opened by the
	 * browse action.
	 */
	static String dialogTitle = Settings.getLanguage( "torvibex_tools.create_buffer.title", "Create Buffer" );

	/**
	 * Target extensions accepted by updateEnabled when validating the path and offered by the
	 * browse dialog; modelSelected always proposes a name ending in ".ovf".
	 */
	private static final String[] supportedExtensions = {
		"ovf",
		"ovt"
	};

	/**
	 * Root component returned by getPanel; also passed as the parent of the file selection dialog.
	 */
	private JPanel panel;
	
	Application application;
	
	// Actions
	private ToolAction browseAction;
	/**
	 * Start and cancel are never enabled together: updateEnabled enables cancel only while
	 * workerThread is non-null, and start only when idle with valid input.
	 */
	private ToolAction startAction;
	private ToolAction cancelAction;
	
	// Source selection
	private DataSetModelSelectionBox dataSetModelSelectionBox; 
	
	private JTextField filePathField;
	
	private ONumericTextField distanceField;
	private ONumericTextField ringCountField;
	
	private JRadioButton fixedDistanceRadio;
	private JRadioButton attributeDistanceRadio;
	private JCheckBox multipleRingsCheckBox;
	private JCheckBox dissolveCheckBox;
	
	private JCheckBox copyAttributesCheckBox;
	
	private JCheckBox overwriteCheckBox;
	JCheckBox addResultCheckBox;
	
	/**
	 * Filled from the selected source model definition by refreshAttributeModel; its selected item
	 * is read as an ItemHolder wrapping an Object[] with the attribute set definition at index 0
	 * and the attribute definition at index 1.
	 */
	private AttributeSelectionComboBoxModel attributeModel;
	private JComboBox attributeComboBox;

	/**
	 * Its monitor is passed to doCreateBuffer for task and message updates, and the cancel action
	 * sets a request on that same monitor.
	 */
	ToolProgressBar progressBar;
	
	/**
	 * Non-null only while a buffer job runs; updateEnabled treats it as the busy flag and the
	 * start action refuses to create a second thread while it is set. It is cleared on the event
	 * thread after the job ends.
	 */
	volatile Thread workerThread;

	/**
	 * Create the side bar panel for creating buffers.
	 * 
	 * @param application
	 *            The application providing the list of loaded datasets.
	 */
	public CreateBufferSidePanel(Application application)
	{

		// Kept for the dataset list used by the source box and for the desktop that receives the
		// result after a successful run.
		this.application = application;

		CreateBufferSidePanel panel = this;
		
		// Actions
		startAction = ManageProjectUtils.getStartAction( panel );
		cancelAction = ManageProjectUtils.getCancelAction( panel );
		browseAction = ManageProjectUtils.getBrowseAction( panel );
		
		// Source selection box
		dataSetModelSelectionBox = new DataSetModelSelectionBox( application.getDataSetList(), this, true, 220 );
		// Image and point cloud datasets are hidden from the source list, and the box is told to
		// check for a projected CRS.
		dataSetModelSelectionBox.setHideImageTypes( true );
		dataSetModelSelectionBox.setHidePointCloudTypes( true );
		dataSetModelSelectionBox.setCheckProjectedCRS( true );
		
		// Target file path
		filePathField = OrbitComponents.createTextField();
		// Each key release in the path field re-validates the target through keyReleased and
		// updateEnabled, so start enables or disables while the user types.
		filePathField.addKeyListener( this );
		
		progressBar = new ToolProgressBar();
		
		// Distance
		distanceField = OrbitComponents.createNumericTextField( 1D, 5, 8 );
		
		// Number of ring
		ringCountField = OrbitComponents.createNumericTextField( 2D, 3, 4 );
		
		// Calculation method
		fixedDistanceRadio = OrbitComponents.createRadioButton( Settings.getLanguage( "torvibex_tools.create_buffer.radiobutton.distance", "Fixed distance" ) );
		// Fixed distance is the default; both radios join one ButtonGroup, so doCreateBuffer reads
		// exactly one distance source per run.
		fixedDistanceRadio.setSelected( true );
		fixedDistanceRadio.addActionListener( this );
		
		attributeDistanceRadio = OrbitComponents.createRadioButton( Settings.getLanguage( "torvibex_tools.create_buffer.radiobutton.attribute", "Distance from attribute" ) );
		attributeDistanceRadio.addActionListener( this );
		
		ButtonGroup calculationMethodGroup = new ButtonGroup();
		calculationMethodGroup.add( fixedDistanceRadio );
		calculationMethodGroup.add( attributeDistanceRadio );
		
		// Multiple rings check box
		multipleRingsCheckBox = OrbitComponents.createCheckBox( Settings.getLanguage( "torvibex_tools.create_buffer.checkbox.ring", "Multiple Rings" ) );
		multipleRingsCheckBox.addActionListener( this );

		// Dissolve check box
		dissolveCheckBox = OrbitComponents.createCheckBox( Settings.getLanguage( "torvibex_tools.create_buffer.checkbox.dissolve", "Dissolve Objects" ) );
		dissolveCheckBox.addActionListener( this );
		
		// Attribute selection box
		attributeModel = new AttributeSelectionComboBoxModel();
		attributeModel.addBlackListTypes( new int[]{
			1,
			8
		});
		
		// Attribute combo box
		attributeComboBox = OrbitComponents.createComboBox();
		Components.setPreferredWidth( attributeComboBox, 160 );
		attributeComboBox.setModel( attributeModel );
		attributeComboBox.setSelectedIndex( 0 );
		// Changing the attribute re-runs updateEnabled, because in attribute mode start needs a
		// non-null attribute definition.
		attributeComboBox.addActionListener( this );
		
		// Distance panel
		JPanel distancePanel = OrbitComponents.createPanel( new HorizontalLayout() );
		distancePanel.setBorder( new EmptyBorder( 0, 10, 0, 0 ) );
		distancePanel.add( distanceField, HorizontalLayout.place( 0 ) );
		
		// Attribute panel
		JPanel attributePanel = OrbitComponents.createPanel( new HorizontalLayout() );
		attributePanel.setBorder( new EmptyBorder( 0, 10, 0, 0 ) );
		attributePanel.add( attributeComboBox, HorizontalLayout.place( 0 ) );
		
		// Multiple ring panel
		JPanel multipleRingPanel = OrbitComponents.createPanel( new HorizontalLayout() );
		multipleRingPanel.add( multipleRingsCheckBox, HorizontalLayout.place( 0 ) );
		multipleRingPanel.add( ringCountField, HorizontalLayout.place( 5 ) );
		
		// Check boxes
		copyAttributesCheckBox = OrbitComponents.createCheckBox( Settings.getLanguage( "torvibex_tools.create_buffer.checkbox.copy.attributes", "Copy attributes" ) );
		copyAttributesCheckBox.setSelected( true );
		// Overwrite defaults to on; ManageProjectUtils.overwriteExisting consults it when start is
		// pressed.
		overwriteCheckBox = ManageProjectUtils.getCheckBoxOverwriteExisting( null );
		overwriteCheckBox.setSelected( true );
		// Read again after a successful run by addTargetResultToDataSetList to decide about adding
		// the new file to the dataset list.
		addResultCheckBox = ManageProjectUtils.getCheckBoxAddResultToDataSetList( null, true );
	
		// Source panel
		JPanel sourceSelectionPanel = OrbitLookAndFeel.createSideBarPanel( new VerticalLayout( 0, 0 ) );
		sourceSelectionPanel.add( dataSetModelSelectionBox.getComboBox() );
		
		JPanel sourcePanel = OrbitComponents.createPanel( new VerticalLayout( 0, 0 ) );
		sourcePanel.add( ManageProjectUtils.getHeadingSource(), VerticalLayout.place( 0, true ) );
		sourcePanel.add( sourceSelectionPanel, VerticalLayout.place( 5, true ) );
		
		// Target panel
		JPanel targetSelectionPanel = OrbitLookAndFeel.createSideBarPanel( new VerticalLayout( 0, 0 ) );
		targetSelectionPanel.add( ManageProjectUtils.fileSelectionPanel( filePathField, browseAction ), VerticalLayout.place( 0, true, false ) );
		targetSelectionPanel.add( addResultCheckBox, VerticalLayout.place( 2, true, false ) );
		
		JPanel targetPanel = OrbitComponents.createPanel( new VerticalLayout( 0, 0 ) );
		targetPanel.add( ManageProjectUtils.getHeadingTarget(), VerticalLayout.place( 0, true ) );
		targetPanel.add( targetSelectionPanel, VerticalLayout.place( 5, true ) );
		
		// Option panel
		JPanel optionsSelectionPanel = OrbitLookAndFeel.createSideBarPanel( new VerticalLayout( 0, 0 ) );
		optionsSelectionPanel.add( fixedDistanceRadio, VerticalLayout.place( 0 ) );
		optionsSelectionPanel.add( distancePanel, VerticalLayout.place( 2 ) );
		optionsSelectionPanel.add( attributeDistanceRadio, VerticalLayout.place( 10 ) );
		optionsSelectionPanel.add( attributePanel, VerticalLayout.place( 2 ) );
		optionsSelectionPanel.add( multipleRingPanel, VerticalLayout.place( 10 ) );
		optionsSelectionPanel.add( dissolveCheckBox, VerticalLayout.place( 5 ) );
		
		JPanel optionsPanel = OrbitComponents.createPanel( new VerticalLayout( 0, 0 ) );
		optionsPanel.add( ManageProjectUtils.getHeadingOptions(), VerticalLayout.place( 0 ) );
		optionsPanel.add( optionsSelectionPanel, VerticalLayout.place( 5, true ) );
		
		// Action panel
		JPanel actionPanel = ManageProjectUtils.actionPanel( OrbitNaming.getProcessText(), startAction.createButton(), cancelAction.createButton(), progressBar.getComponent() );
		
		// Main
		this.panel = OrbitComponents.createPanel( new VerticalLayout( 0, 0.50f ) );
		this.panel.add( sourcePanel, VerticalLayout.place( 5, .50f, true, false ) );
		this.panel.add( targetPanel, VerticalLayout.place( 5, .50f, true, false ) );
		this.panel.add( optionsPanel, VerticalLayout.place( 5, .50f, true, true ) );
		this.panel.add( actionPanel, VerticalLayout.place( 5, .50f, true, false ) );
		
		// Fill attribute selection box
		refreshAttributeModel();

		// Runs after refreshAttributeModel so the attribute check sees the current source; at
		// construction with no source chosen, this leaves only the source combo enabled.
		updateEnabled( true );
		

	}
	
	public JPanel getPanel()
	{
		return this.panel;
	}

	/**
	 * Unwraps index 1 of the holder's array; returns null whenever the combo's selection is not an
	 * ItemHolder, which updateEnabled and doCreateBuffer treat as "no attribute chosen".
	 */
	private AttributeDefinition getSelectedAttributeDefinition()
	{
		Object selectionObject = attributeModel.getSelectedItem();
		if( selectionObject instanceof ItemHolder )
		{
			ItemHolder itemHolder = (ItemHolder)selectionObject;
			Object[] holderObjects = (Object[])itemHolder.getObject();
			AttributeDefinition attributeDefinition = (AttributeDefinition)holderObjects[1];
			return attributeDefinition;
		}
		
		return null;
	}
	
	/**
	 * Sets the controls into one of three states: busy, where only cancel is enabled; idle without
	 * a source, where only the source combo is enabled; and idle with a source, where options are
	 * enabled and start depends on validation. Every call in this class passes true, which also
	 * resets the progress bar task in the last state.
	 */
	protected void updateEnabled( boolean advanced )
	{

		if( workerThread != null )
		{
			
			dataSetModelSelectionBox.getComboBox().setEnabled( false );
			browseAction.setEnabled( false );
			filePathField.setEnabled( false );
			distanceField.setEnabled( false );
			ringCountField.setEnabled( false );
			fixedDistanceRadio.setEnabled( false );
			attributeDistanceRadio.setEnabled( false );
			multipleRingsCheckBox.setEnabled( false );
			dissolveCheckBox.setEnabled( false );
			copyAttributesCheckBox.setEnabled( false );
			overwriteCheckBox.setEnabled( false );
			addResultCheckBox.setEnabled( false );
			attributeComboBox.setEnabled( false );
			startAction.setEnabled( false );
			cancelAction.setEnabled( true );
			
		}
		else
		{
			
			dataSetModelSelectionBox.getComboBox().setEnabled( true );
			
			// A source counts as selected when the selection box yields a model definition;
			// refreshAttributeModel uses the same test.
			boolean sourceSelected = dataSetModelSelectionBox.getModel() != null;
			
			if( !sourceSelected )
			{
				browseAction.setEnabled( false );
				filePathField.setEnabled( false );
				fixedDistanceRadio.setEnabled( false );
				attributeDistanceRadio.setEnabled( false );
				multipleRingsCheckBox.setEnabled( false );
				dissolveCheckBox.setEnabled( false );
				copyAttributesCheckBox.setEnabled( false );
				overwriteCheckBox.setEnabled( false );
				addResultCheckBox.setEnabled( false );
				distanceField.setEnabled( false );
				attributeComboBox.setEnabled( false );
				ringCountField.setEnabled( false );
				startAction.setEnabled( false );
				cancelAction.setEnabled( false );
				
				return;
			}
			
			browseAction.setEnabled( true );
			filePathField.setEnabled( true );
			fixedDistanceRadio.setEnabled( true );
			attributeDistanceRadio.setEnabled( true );
			multipleRingsCheckBox.setEnabled( true );
			dissolveCheckBox.setEnabled( true );
			copyAttributesCheckBox.setEnabled( true );
			overwriteCheckBox.setEnabled( true );
			addResultCheckBox.setEnabled( true );
			
			// Each sub-field follows its controller: the distance field only in fixed mode, the
			// attribute combo only in attribute mode, and the ring count only with multiple rings
			// checked.
			if( fixedDistanceRadio.isSelected() ) distanceField.setEnabled( true );
			else distanceField.setEnabled( false );
			if( attributeDistanceRadio.isSelected() ) attributeComboBox.setEnabled( true );
			else attributeComboBox.setEnabled( false );
				
			if( multipleRingsCheckBox.isSelected() ) ringCountField.setEnabled( true );
			else ringCountField.setEnabled( false );
			
			boolean targetPathValid = false;
			
			// The target is valid when Files.hasExtension accepts it for one of the supported
			// extensions and its parent folder exists. For example, "C:\data\roads_buffer.ovf" in
			// an existing folder passes, while a bare "roads_buffer.ovf" has no parent file and is
			// rejected.
			String targetPath = filePathField.getText();
			if( targetPath != null )
			{
				boolean correctExtension = false;
				
				for( int i = 0; i < supportedExtensions.length; i++ )
				{
					if( Files.hasExtension(targetPath, supportedExtensions[i]) )
					{
						correctExtension = true;
						break;
					}
				}
				
				if( correctExtension )
				{
					File targetFile = new File(targetPath);
					if( targetFile.getParentFile() != null && targetFile.getParentFile().exists() )
						targetPathValid = true;
				}
			}
			
			boolean canStart = true;
			if( !targetPathValid ) canStart = false;
			
			// Attribute mode additionally needs a selected attribute, because the per-object
			// distance is read from it.
			if( attributeDistanceRadio.isSelected() )
			{
				AttributeDefinition attributeDefinition = getSelectedAttributeDefinition();
				
				if( attributeDefinition == null )
				{
					canStart = false;
				}
			}
			
			startAction.setEnabled( canStart );
			cancelAction.setEnabled( false );
			
			if( advanced )
				progressBar.resetTask();
			
		}
		
	}
	
	/**
	 * Clears the attribute choices when no source model is selected; otherwise loads them from the
	 * selected model definition.
	 */
	private void refreshAttributeModel()
	{
		// Refresh from model definition
		ModelDefinition modelDefiniton = dataSetModelSelectionBox.getModel();
		
		if( modelDefiniton == null )
		{
			attributeModel.clear();
			return;
		}
		
		attributeModel.setModel( modelDefiniton );
	}
	
	/**
	 * Runs on the worker thread and returns false without writing anything when the source
	 * dataset, model definition, model or object list is missing or empty, or when the attribute
	 * selection is incomplete. After a cancel the ring loops stop early, but the buffers already
	 * built are still written and true is returned. Any exception is logged and turns into false
	 * after closing whatever was opened.
	 */
	protected boolean doCreateBuffer( File targetFile, ProgressMonitor progressMonitor )
	{
		I_OrbitClient client = null;
		boolean dataSetOpen = false;
		try
		{
			
			Message.print( "CreateBufferSidePanel", "- CREATE BUFFER -" );
			
			// Get source data set
			I_DataSet sourceDataSet = dataSetModelSelectionBox.getDataSet();
			if( sourceDataSet == null ) return false;
			
			// Get source model definition
			ModelDefinition sourceModelDefinition = dataSetModelSelectionBox.getModel();
			if( sourceModelDefinition == null ) return false;
			
			// Get source model
			Model sourceModel = sourceDataSet.getModel( sourceModelDefinition.getId() );
			if( sourceModel == null ) return false;

			// Source spatial information objects
			List<SpatialInformationObject> sourceObjects = sourceModel.listObjects();
			if( sourceObjects == null || sourceObjects.size() == 0 ) return false;
			
			/*
			 * Get options
			 */
			
			// Calculation method
			ModelDefinition sourceAttributeModelDefinition = null;
			AttributeSetDefinition sourceAttributeSetDefinition = null;
			AttributeDefinition sourceAttributeDefinition = null;
				
			// All three pieces are needed to look up each object's distance attribute: the model
			// definition, the attribute set name and the attribute name.
			if( attributeDistanceRadio.isSelected() )
			{

				sourceAttributeModelDefinition = attributeModel.getModelDefinition();
				
				Object selectionObject = attributeModel.getSelectedItem();
				if( selectionObject instanceof ItemHolder )
				{
					ItemHolder itemHolder = (ItemHolder)selectionObject;
					Object[] holderObjects = (Object[])itemHolder.getObject();
					sourceAttributeSetDefinition = (AttributeSetDefinition)holderObjects[0];
				}
				
				sourceAttributeDefinition = getSelectedAttributeDefinition();
				
				if( sourceAttributeModelDefinition == null || sourceAttributeSetDefinition == null || sourceAttributeDefinition == null )
				{
					return false;
				}
				
			}

			 // Get distance
			Message.print( "CreateBufferSidePanel", "Number of source objects = " + sourceObjects.size() );
			// The fixed distance is read in both modes but only used when the fixed radio is
			// selected.
			double distance = distanceField.getDouble();
			Message.print( "CreateBufferSidePanel", "Fixed distance = " + distance );
				
			// Without multiple rings one ring is built; otherwise the ring count field decides,
			// and it starts at 2.
			int ringCount = 1;
			if( multipleRingsCheckBox.isSelected() )
			{
				ringCount = ringCountField.getInteger();
			}
			Message.print( "CreateBufferSidePanel", "Number of ring = " + ringCount );
			
			// Retrieve coordinate model
			CoordinateModel coordinateModel = sourceModelDefinition.getCoordinateModel();
			Message.print( "CreateBufferSidePanel", "Coordinate model = " + coordinateModel.getCoordinateName() );
			
			// Retrieve the tool options from the interface
			boolean mergeObjects = dissolveCheckBox.isSelected();
			Message.print( "CreateBufferSidePanel", "Merge objects = " + mergeObjects );

			boolean copyAttributes = copyAttributesCheckBox.isSelected();
			Message.print( "CreateBufferSidePanel", "Copy attributes = " + copyAttributes );

			/*
			 * Buffer creation
			 */
			
			List<CreateBufferObject> bufferContainerObjects = new ArrayList<>();

			// Each ring is buffered straight from the source geometry at the base distance times
			// the ring number. For example, a fixed distance of 5 with 3 rings gives distances 5,
			// 10 and 15.
			for( int i = 0; i < ringCount; i++ )
			{
				
				int progressRingCount = i + 1;
				
				// Cancellation is polled before each ring and before each object, so a cancel
				// takes effect within one object.
				if( progressMonitor.shouldCancel() )
					break;

				List<CreateBufferObject> sourceBufferObjects = new ArrayList<CreateBufferObject>();

				progressMonitor.newTask( "Buffering ring " + progressRingCount + "..." , 0, sourceObjects.size() );
				
				for( int j = 0; j < sourceObjects.size() && !progressMonitor.shouldCancel(); j++ )
				{
					
					int progressSourceObjectCount = j + 1;
					
					progressMonitor.setMessage( "Buffering ring " + progressRingCount + " (source:" + progressSourceObjectCount + "/" + sourceObjects.size() + ")" );
					
					// Get spatial information object
					SpatialInformationObject spatialInformationObject = sourceObjects.get( j );
					
					double ringDistance = 0;
					
					if( fixedDistanceRadio.isSelected() )
					{
						ringDistance = distance * progressRingCount;
					}
					else if( attributeDistanceRadio.isSelected() )
					{
						// Worked example: an attribute value of 2.5 on ring 3 gives 7.5, and a
						// value of 0 on ring 2 gives 2. A null or non-Number value throws here,
						// and the outer catch then fails the whole run.
						Number attributeDistance = (Number)spatialInformationObject.getAttribute(
								sourceAttributeModelDefinition, 
								sourceAttributeSetDefinition.getName(), 
								sourceAttributeDefinition.getName() );
						
						double singleDistance = attributeDistance.doubleValue();
						
						// A zero attribute distance falls back to a distance of one
						if( singleDistance == 0d ) singleDistance = 1;
						
						ringDistance = singleDistance * progressRingCount;
					}
					
					Message.print( "CreateBufferSidePanel", "Create buffer with distance '" + ringDistance + "'" );
					
					// Create the path for the buffer object
					SPath spath = Creator.create( coordinateModel, spatialInformationObject.getSpatialObject(), ringDistance );
					if( spath == null ) 
					{
						Message.printWarning( "CreateBufferSidePanel", "Failed to create buffer for object " + spatialInformationObject.getObjectId() );
					}
					else
					{
						Message.print( "CreateBufferSidePanel", "We have a buffer..." );
					}
	
					if( spath != null )
					{
						CreateBufferObject bufferObject = new CreateBufferObject( spath );
						// A copy of the source object travels with its buffer so its attribute
						// sets can be attached to the target object later.
						bufferObject.addSIO( spatialInformationObject.copy( true ) );
						sourceBufferObjects.add( bufferObject );
					}
					
					// Update the progress bar
					if( progressMonitor.position( j ) ) {
						break;
					}
					
				}
				
				// With dissolve, the paths of all objects in one ring are joined into a single
				// object that carries every source copy, so the output has one object per ring.
				// Without dissolve, it has one object per successful buffer per ring.
				if( mergeObjects )
				{

					// Merge all paths into one
					Message.printDebug( "CreateBufferSidePanel", "Merging " + sourceBufferObjects.size() + " paths." );
					
					List<SPath> pathList = new ArrayList<SPath>();
					for( int n = 0; n < sourceBufferObjects.size(); n++ ) pathList.add( sourceBufferObjects.get(n).getSPath() );
					SPath bufferPath = Areas.join( pathList.toArray(new SPath[0]) );
	
					CreateBufferObject bufferObject = new CreateBufferObject( bufferPath );
	
					for( int k = 0; k < sourceBufferObjects.size(); k++ )
					{
						bufferObject.addSIOs( sourceBufferObjects.get(k).getSIOs() );
					}
					
					bufferContainerObjects.add( bufferObject );
					
				}
				else
				{
					for( CreateBufferObject bufferObject : sourceBufferObjects ) bufferContainerObjects.add(bufferObject);	
				}

			}

			// Report the number of buffer objects
			Message.print( "CreateBufferSidePanel", "Number of target buffer objects = " + bufferContainerObjects.size() );

			/*
			 * Now create the target data set.
			 */
			
			// Create temporary list for target spatial objects
			List<SpatialInformationObject> targetObjects = new ArrayList<SpatialInformationObject>( bufferContainerObjects.size() );

			// Loop over all buffer container objects.
			// Create a new spatial information object.
			for( int i = 0; i < bufferContainerObjects.size(); i++ )
			{
				
				// Get a buffer container object which has now path and a list of link objects.
				CreateBufferObject bufferObject = bufferContainerObjects.get( i );
				SPath spath = bufferObject.getSPath();
				
				// Create a spatial area for the path.
				SpatialArea spatialObject = new SpatialArea( spath );
				
				// Target object ids run from 1 in list order across all rings; attribute sets are
				// attached only when copy attributes is checked.
				int objectId = i + 1;
				AttributeSet[] attributeSets = null;
				if( copyAttributes ) attributeSets = bufferObject.getSets();
				
				// Create the spatial information object.
				SpatialInformationObject sio = new SpatialInformationObject( objectId, spatialObject, attributeSets );
				
				// Add the object to the target list at its index.
				targetObjects.add( i, sio );
				
			}
			
			// Open client
			client = OrbitClientFactory.create();

			client.open();
			
			I_DataSet targetDataSet = client.openDataSet( targetFile.getAbsolutePath() );
			dataSetOpen = true;
			
			// Create model definition
			ModelDefinition targetModelDefinition = new ModelDefinition( 1L, "Model", coordinateModel, 6, 2 );
			
			// Copy attributes over to the target layer.
			if( copyAttributes )
			{
				// The source attribute set definitions are copied into the target definition so
				// the attribute sets carried by the copied objects have matching definitions.
				for( int i = 0; i < sourceModelDefinition.getAttributeSetCount(); i++ )
				{
					targetModelDefinition.addAttributeSet( sourceModelDefinition.getAttributeSet(i).copy() );
				}
			}
			
			// Create TorviBex model
			Model targetModel = Model.create( targetModelDefinition );
			
			for( SpatialInformationObject sio : targetObjects )
			{
				targetModel.addObject( sio, true );
			}
			
			// Save the model in the dataset.
			targetDataSet.setModels( new Model[]{ targetModel }, true );
			
			// Set the legend for the new model from the legendfactory
			targetDataSet.setLegend( LegendFactory.createLegend( targetModel.getId() ) );		
			
			// Try and copy the CRS from the source CRS
			String crsWkt = sourceDataSet.getDataSetDescription().getCRS();
			if( crsWkt != null )
			{
				DataSetCRS.setResourceCRS( targetFile.getAbsolutePath(), crsWkt );
			}
			 
			// Close data set
			client.closeDataSet( targetFile.getAbsolutePath() );
			// Resetting dataSetOpen and client after a normal close keeps the catch block from
			// closing them a second time.
			dataSetOpen = false;
			
			// Close client
			client.close();
			client = null;
			
			// Add result to the DataSetList
			ManageProjectUtils.addTargetResultToDataSetList( application.getDesktop(), addResultCheckBox, new File[]{ targetFile }, false );
			
			Message.print( "CreateBufferSidePanel", "- CREATING BUFFER IS DONE -" );
			
		}
		catch( Exception e )
		{
			// Close failures are swallowed so the original exception is the one reported, and the
			// method still returns false.
			Message.printError( "CreateBufferSidePanel", e, "Error while fetching models from dataset." );
			if( client != null )
			{
				try { if( dataSetOpen ) client.closeDataSet( targetFile.getAbsolutePath() ); } catch( Exception ce ) {}
				try { client.close(); } catch( Exception ce ) {}
			}
			return false;
		}
		
		return true;
	}

	@Override
	public void actionPerformed( ToolAction action )
	{
		
		// Opens the save dialog, seeded with the current path only when that path's parent folder
		// exists.
		if( action == browseAction )
		{
			String lastPath = null;
			
			String alreadySelectedPath = filePathField.getText();
			if( alreadySelectedPath != null && alreadySelectedPath.trim().length() > 1 )
			{
				// The labeled do-while(false) runs once; break C skips setting lastPath when the
				// parent folder is missing, so the dialog opens without a starting path.
				C: do
				{

					File alreadySelectedFile = new File( alreadySelectedPath );
					File alreadySelectedFilesParent = alreadySelectedFile.getParentFile();
					
					if( alreadySelectedFilesParent == null || !alreadySelectedFilesParent.exists() )
					{
						break C;
					}

					// Set last selected path
					lastPath = alreadySelectedFile.getAbsolutePath();

				}
				while( false );
			}
			
			// A null result leaves the path field unchanged; updateEnabled runs in either case.
			String targetFilePath = FileSelection.selectWriteDataset( dialogTitle, panel, lastPath, supportedExtensions, null, false );
			if( targetFilePath != null )
			{
				filePathField.setText( targetFilePath );
			}
			
			updateEnabled( true );
			
			return;
		}
		
		if( action == startAction )
		{
			
			// If overwriting is declined, the monitor shows the overwrite message and no job
			// starts.
			String filePath = filePathField.getText();
			File targetFile = new File(filePath);
			
			boolean overwriteExisting = ManageProjectUtils.overwriteExisting( overwriteCheckBox, targetFile );
			Message.print( "CreateBufferSidePanel", "Overwrite existing? " + overwriteExisting );
			
			if( !overwriteExisting )
			{
				ManageProjectUtils.setProgressMonitorOverwriteExists( progressBar.getMonitor() );
				return;
			}
			
			ManageProjectUtils.clearProgressMonitor( progressBar );
			
			if( workerThread == null )
			{
				// setFile stores the target file in the runnable before the thread starts, and
				// doCreateBuffer reads it from there.
				workerThread = new Thread( new Runnable()
				{
					
					private File file;

					private Runnable setFile( File file )
					{
						this.file = file;
						return this;
					}

					@Override
					public void run()
					{
						final boolean success = doCreateBuffer( file, progressBar.getMonitor() );
						// The result is passed back to the event thread, where workerThread is
						// cleared before updateEnabled so the idle state is shown; only a
						// successful run resets the timed task.
						SwingUtilities.invokeLater( new Runnable()
						{
							@Override
							public void run()
							{
								workerThread = null;
								updateEnabled( true );
								if( success )
									progressBar.resetTimeTask();
							}
						} );
					}
				}.setFile( targetFile ) );
				workerThread.start();
				// Called after start, so updateEnabled sees the non-null worker and switches to
				// the busy state.
				updateEnabled( true );
			}
			
			return;
		}
		
		if( action == cancelAction )
		{
			// Cancel is disabled at once so it can't be requested twice; the running loops notice
			// the request through shouldCancel.
			cancelAction.setEnabled( false );
			progressBar.getMonitor().requestCancel();
			return;
		}
		
	}

	@Override
	public void actionPerformed( ActionEvent e )
	{
		
		// Every listened control only re-runs updateEnabled; the dissolve box changes no enabled
		// state, but it is handled the same way.
		if( e.getSource() == fixedDistanceRadio )
		{
			updateEnabled( true );
			return;
		}
		
		if( e.getSource() == attributeDistanceRadio )
		{
			updateEnabled( true );
			return;
		}
		
		if( e.getSource() == multipleRingsCheckBox )
		{
			updateEnabled( true );
			return;
		}
		
		if( e.getSource() == dissolveCheckBox )
		{
			updateEnabled( true );
			return;
		}
		
		if( e.getSource() == attributeComboBox )
		{
			updateEnabled( true );
			return;
		}
		
	}

	@Override
	public void keyPressed( KeyEvent e )
	{
	}

	@Override
	public void keyReleased( KeyEvent e )
	{
		// Reacting on release means the field already holds the new text when the path is
		// validated.
		if( e.getSource() == filePathField )
		{
			updateEnabled( true );
			return;
		}
	}

	@Override
	public void keyTyped( KeyEvent e )
	{
	}

	@Override
	public void modelSelected( DataSetModelSelectionBox source, I_DataSet dataSet, ModelDefinition definition )
	{
		// Only the panel's own selection box is handled: the attribute choices are refreshed and a
		// target path is proposed from the source.
		if( source == dataSetModelSelectionBox )
		{
			// Refresh attribute information
			refreshAttributeModel();
			
			CreateBufferSidePanel panel = this;
			
			I_DataSet sourceDataSet = dataSetModelSelectionBox.getDataSet();
			if( sourceDataSet == null )
			{
				// With no source dataset the path is emptied, which keeps start disabled.
				panel.filePathField.setText( "" );
			}
			else
			{
				String sourceFileName = sourceDataSet.getDataSetName();
				File sourceFile = new File( sourceFileName );
				
				// Element 1 of Files.split3 on the absolute source path is used as the base name,
				// "_buffer.ovf" is appended, and the file is placed in the source's folder.
				String[] nameSplit = Files.split3( sourceFile.getAbsolutePath() );
				String targetFileName = nameSplit[1] + "_buffer" + ".ovf";
				File targetFile = new File( sourceFile.getParentFile(), targetFileName );
				panel.filePathField.setText( targetFile.getAbsolutePath() );
			}
			
			updateEnabled( true );
			
			return;
		}
	}

}
