/*
 * Represents one dataset as a row in the dataset list, either wrapping an opened I_DataSet or
 * holding a title and dataset name and resolving the dataset lazily through the list's client. Its
 * model and classification child items are built on demand from the dataset's legend, model
 * definitions and description, cached, and rebuilt on the next read after an invalidate call.
 * State changes such as visibility, dimming, locking or isolation go to the base class first and
 * are pushed down to the child items only when the base class reports a change. The row also sizes
 * and paints itself from bounds the list stores on it, and turns clicks on its icon row into those
 * state changes or into list events.
 */
package com.torvibex.orbitx.uif.datasetlist;

import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.filter.ObjectFilter;
import com.torvibex.orbit.core.legend.Legend;
import com.torvibex.orbit.core.legend.LegendSetup;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.render.RenderController;
import com.torvibex.orbit.core.render.layer.Layer;
import com.torvibex.orbit.core.rendergl.layer.DataSetGL;
import com.torvibex.orbit.core.rendergl.util.GLUtils;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.dataset.descriptor.classification.ClassificationClass;
import com.torvibex.orbit.system.dataset.descriptor.classification.ClassificationClasses;
import com.torvibex.orbitx.uif.util.ResourceUtils;
import com.torvibex.tool.Fonts;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.Strings;
import com.torvibex.tool.cursor.CursorManager;
import com.torvibex.tool.message.Message;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.UIManager;

/**
 * Row for one dataset; the list passed in is shared with every child item it creates, and the item
 * scans that list to keep the point cloud and vector primary flags exclusive.
 */
public final class DataSetItem extends DataSetListItem {

	/**
	 * Null when built from a name; getDataSet fills it on first use by looking up dataSetName.
	 */
	private I_DataSet dataSet;
	/**
	 * Stays null until the first addDataSetGL, which is what hasGLDataSets tests.
	 */
	private ArrayList<DataSetGL> dataSetsGL;
	/**
	 * Null until loaded, and also when the dataset is closed or loading failed; the getters turn
	 * null into an empty array.
	 */
	private List<ModelItem> modelItems;
	private List<ClassificationItem> classificationItems;
	/**
	 * Matched against fixed strings by isMapping and the is...Item checks; null means no group.
	 */
	private String groupName;
	/**
	 * Set from outside before paintItem, which reads x, y and width from indexes 0, 1 and 2.
	 */
	private int[] cachedBounds;

	private boolean collapsed;
	private boolean primaryPointCloud; 
	private boolean primaryVector;
	private boolean visibleInList; 
	private boolean drape;
	protected ObjectFilter objectFilter;
	private boolean recordableCandidate; 
	private boolean primaryCandidate;

	private IconRowPainter iconPainter;

	private RenderController.Interruptible renderInterruptible;
	private Layer renderLayer;

	/**
	 * Cached result of getDataType; cleared whenever the model items are reloaded.
	 */
	private Integer cachedDataType;
	/**
	 * When set, overrides the detected type in getDataType.
	 */
	private Integer fixedDataType;

	/**
	 * Dirty flags read by the getters, so invalidating is cheap and the reload waits for the next
	 * read.
	 */
	private boolean modelItemsInvalid;
	private boolean classificationItemsInvalid;

	private String title;
	private String dataSetName;
	private Object cargo;

	private String displayName;
	private String storageFormat;
	/**
	 * Shared by all items and created on the first getCursorAt call.
	 */
	private static Cursor handCursor;

	/**
	 * Both list and dataset must be non-null. The icon painter is made before setDefaults, and
	 * both child lists start dirty so they load on first access.
	 */
	public DataSetItem(DataSetList list, I_DataSet dataSet, Object cargo) {
		if( list == null ) 
			throw new IllegalArgumentException( "DataSetItem : List is null" );
		if( dataSet == null ) 
			throw new IllegalArgumentException( "DataSetItem : Dataset is null" );
		
		this.list = list;
		this.dataSet = dataSet;
		this.cargo = cargo;

		initIconPainter();
		setDefaults();
		invalidateModelItems();
		invalidateClassificationItems();
	}
		
	/**
	 * Builds an item from labels before the dataset is opened: dataSet stays null, so getDataSet
	 * looks it up by dataSetName, and setDefaults below may already trigger that lookup. Non-null
	 * title, displayName and storageFormat are returned as given by their getters.
	 */
	public DataSetItem(DataSetList list, String title, String displayName, String storageFormat, String dataSetName, Object cargo) {
		if (list == null)
			throw new IllegalArgumentException("DataSetItem : List is null");
		if (title == null)
			throw new IllegalArgumentException("DataSetItem : Title is null");
		if (dataSetName == null)
			throw new IllegalArgumentException("DataSetItem : Datasetname is null");
		
		this.list = list;
		this.title = title;
		this.displayName = displayName;
		this.storageFormat = storageFormat;
		this.dataSetName = dataSetName;
		this.cargo = cargo;

		initIconPainter();
		setDefaults();
		invalidateModelItems();
		invalidateClassificationItems();
	}

	/**
	 * Resets the flags and, when a dataset can be resolved, derives the primary and candidate
	 * flags from it. An exception is logged and leaves whatever flags were set before it.
	 */
	@Override
	protected final void setDefaults() {
		try {
			super.setDefaults();
			visibleInList = true;
			collapsed = false;
			primaryPointCloud = false;
			primaryVector = false;
			
			recordableCandidate = false;
			primaryCandidate = false;
			
			if (getDataSet() != null) {

				// the first point cloud in the list becomes the primary one
				if (ResourceUtils.isPointCloudDataSet(getDataSet())) {
					boolean pointCloudExists = false;
					DataSetItem item;
					// This item is skipped because it may already be in the list; e.g. if another
					// point cloud item is already primary, this one starts non-primary.
					for (int i=0; i<list.size(); i++) {
						if ((item = list.get(i)) != this &&
								item.isPrimaryPointCloud() &&
								ResourceUtils.isPointCloudDataSet(item.getDataSet())) {
							pointCloudExists = true;
							break;
						}
					}
					if (!pointCloudExists) 
						primaryPointCloud = true;
				}
				recordableCandidate = ResourceUtils.isRecordableCandidate(getDataSet());
				primaryCandidate = ResourceUtils.isPrimaryCandidate(getDataSet());
			}
		} 
		catch (Exception e) {
			Message.printError("DataSetItem", e, "Error while set defaults");
		}
	}

	/**
	 * Only this item's reference changes; the icon painter and child items were built with the
	 * earlier list reference.
	 */
	protected final void setList( DataSetList list ) {
		this.list = list;
	}

	public final void invalidateModelItems() {
		modelItemsInvalid = true;
	}

	/**
	 * Reloads only when dirty, then returns a new array, so callers cannot alter the cached list.
	 */
	public final ModelItem[] getModelItems() {
		if( modelItemsInvalid ) 
			loadModelItems();
		if( modelItems == null ) 
			return new ModelItem[0];
		return modelItems.toArray( new ModelItem[0] );
	}

	/**
	 * The dirty flag and cached data type are cleared first, so a closed dataset or a failure
	 * leaves no models instead of retrying on each read until the next invalidate. Legend entries
	 * are inserted at index 0, reversing their order, and models the legend does not mention are
	 * then put in front; e.g. legend A, B plus unreferenced C gives C, B, A.
	 */
	public final void loadModelItems() {
		modelItemsInvalid = false;
		modelItems = null;
		cachedDataType = null;
		if (dataSet == null || dataSet.isClosed()) 
			return;
		try {
			List result = new ArrayList();
			I_DataSet dataSet = getDataSet();
			if( dataSet != null ) {
				if( dataSet.getLegend() != null ) {
					Legend legend = dataSet.getLegend();
					LegendSetup[] ls = legend.list();
					LegendSetup setup; ModelDefinition modelDefinition; long modelId;
					for( LegendSetup el : ls ) {
						setup = el;
						modelId = setup.getModelId();
						if( ( modelDefinition = dataSet.getModelDefinition( modelId ) ) != null ) {
							result.add(0, new ModelItem( list, this, modelDefinition ) );
						}
						else {
							// A legend entry whose model id has no definition is logged and left
							// out.
							Message.printWarning("DataSetItem",
									"The legend of dataset '"+dataSet.getDataSetName()+"' "+
											"referenced an unexisting model '"+modelId+"'.");
						}
					}
				}
			}
			// add the models that the legend does not reference
			boolean exists = false;
			// Models already added from the legend are recognised by id; exists is reset after
			// each definition.
			ModelDefinition[] modelDefinitions = dataSet.getModelDefinitions();
			for (ModelDefinition definition : modelDefinitions) {
				for (ModelItem item : (List<ModelItem>)result) {
					if (item.getModel().getId() == definition.getId()) {
						exists = true;
					}
				}
				if (!exists) {
					result.add(0, new ModelItem(list, this, definition));
				}
				exists = false;
			}
			modelItems = result;
		} 
		catch( Exception e ) {
			Message.printError("DataSetItem", e, "Error loading models on dataset '"+dataSet.getDataSetName()+"'" );
		}
	}

	public final void invalidateClassificationItems() {
		classificationItemsInvalid = true;
	}

	public final ClassificationItem[] getClassificationItems() {
		if( classificationItemsInvalid ) 
			loadClassificationItems();
		if( classificationItems == null )
			return new ClassificationItem[0];
		return classificationItems.toArray( new ClassificationItem[0] );
	}

	public final void loadClassificationItems() {
		// Each old item's visibility is saved by class code before the items are discarded, so a
		// reload restores the state of classes that still exist.
		HashMap<Integer,Boolean> preserveCheckedState = new HashMap();
		if( classificationItems != null ) {
			ClassificationItem item;
			for( int i=0; i<classificationItems.size(); i++ ) {
				item = classificationItems.get( i );
				preserveCheckedState.put( item.getClassCode(), item.isVisible());
			}
		}
		classificationItemsInvalid = false;
		classificationItems = null;
		if (dataSet == null || dataSet.isClosed()) 
			return;
		try {
			List result = new ArrayList();
			DataSetDescription dataSetDescription; ClassificationClasses classificationClasses;
			I_DataSet dataSet = getDataSet();
			// A missing description yields an empty item list, not null.
			if( dataSet != null && dataSet.getDataSetDescription() != null ) {
				dataSetDescription = dataSet.getDataSetDescription();
				classificationClasses = dataSetDescription.getClassificationClasses();
				Boolean flag; ClassificationClass[] cc = classificationClasses.getClassificationClasses();
				ClassificationItem item; ClassificationClass classificationClass;
				// Walking from the last class and inserting at index 0 keeps the description's
				// order.
				for( int i=cc.length-1; i>=0; i-- ) {
					classificationClass = cc[i];
					item = new ClassificationItem( list, this, classificationClass );
					if( (flag = preserveCheckedState.get( item.getClassCode() ) ) != null )
						item.setVisible2( flag.booleanValue() );
					result.add( 0, item );
				}
			}
			classificationItems = result;
		} 
		catch( Exception e ) {
			Message.printError("DataSetItem", e, "Error loading classifications on dataset '" + dataSet.getDataSetName() + "'" );
		}
	}

	/**
	 * A fixed type wins. Otherwise the detected type is cached: a location of type WMS gives 20
	 * directly, and a failure caches 60, so detection is not retried until loadModelItems clears
	 * the cache. When no dataset resolves, 60 is returned without caching, so a later call can
	 * still detect the type.
	 */
	public final int getDataType() {
        if (fixedDataType != null) {
           return fixedDataType.intValue();
        }
        if (cachedDataType == null) {
            try {
                I_DataSet dataSet = getDataSet();
                if (dataSet != null) {
                    if (dataSet.getDataSetLocation().getType().equals("WMS")) {
                        cachedDataType = 20;
                    }
                    else {
                        cachedDataType = ResourceDataType.determineType(dataSet);
                    }
                }
            }
            catch (Exception e) {
                cachedDataType = 60;
                Message.printError("DataSetItem", e, "Error while determining datatype.");
            }
        }
        if (cachedDataType == null) {
            // The dataset is not resolved yet, so the detection fallback is used without caching.
            return 60;
        }
        return cachedDataType.intValue();
    }

	/**
	 * The painter draws the row's icons and reports their bounds, which handleClick and
	 * getCursorAt hit-test.
	 */
	private void initIconPainter() {
		iconPainter = new IconRowPainter(list, IconRowPainter.Mode.DATASET, this, null, null);
	}

	public final DataSetList getList() {
		return list;
	}

	@Override
	public final I_DataSet getDataSet() {
		// While the lookup returns null it is repeated on every call.
		if( dataSet == null ) {
			dataSet = list.getClient().findDataSet( dataSetName );
		}
		return dataSet;
	}
		
	public final void setGroupName( String groupName ) {
		this.groupName = groupName;
    }
    
	public final boolean hasGroupName() {
		if (groupName != null)
			return true;
		return false;
	}

    /**
     * A null group never matches, even for a null argument.
     */
    public final boolean isInGroup( String groupName ) {
		if( this.groupName == null ) 
			return false;
		return this.groupName.equals( groupName );
	}

    public final boolean isMappingItem() {
		if (isMapping() != null) 
			return true;
		return false;
	}

	/**
	 * Returns the group name only for the five mapping groups listed, otherwise null;
	 * isMappingItem is just the non-null test.
	 */
	public final String isMapping() {
		if( groupName == null ) 
			return null;
		if( groupName.equals( "mobile" ) ) 
			return "mobile";
		if (groupName.equals( "uas" )) 
			return "uas";
		if( groupName.equals( "indoor" ) ) 
			return "indoor";
		if( groupName.equals( "oblique" ) ) 
			return "oblique";
		if( groupName.equals( "terrestrial" ) )
			return "terrestrial";
		return null;
	}

	public final boolean isThemeItem() {
		if( groupName == null )
			return false;
		if( groupName.equals( "theme" ))
			return true;
		return false;
	}

	public final boolean isAssetItem() {
		if( groupName == null ) return false;
		if( groupName.equals( "asset" ) ) 
			return true;
		return false;
	}

	/**
	 * Both multiset variants count.
	 */
	public final boolean isMultisetItem() {
		if( groupName == null ) 
		return false;
		if( groupName.equals( "multiset_advanced" ) ) 
			return true;
		if( groupName.equals( "multiset_simplified" ) )
			return true;
		return false;
	}

	public final Object getCargo() {
		return cargo;
	}

	public final void setCargo(Object cargo) {
		this.cargo = cargo;
	}

	/**
	 * Explicit title first; otherwise the description's user name, falling back to
	 * DataSetDescription's default from the dataset name when it is null or reading it failed. It
	 * reads the field directly, so it never triggers the name lookup and returns null for an
	 * unresolved or closed dataset.
	 */
	public final String getTitle() {
		if (title != null) {
			return title;
		}
		if (dataSet == null || dataSet.isClosed()) 
			return null;
		String name = null;
		try {
			name = dataSet.getDataSetDescription().getUserName();
		}
		catch (Exception e) {
			Message.printError("DataSetItem", e, "Error while getting dataset username");
		}
		if (name == null)
			name = DataSetDescription.getDefaultUserName(dataSet.getDataSetName());
		return name;
	}
	
	/**
	 * For mixed reality meshes the name first goes through GLUtils.replacePlaceHolder. An error
	 * gives an empty string; only an unresolved or closed dataset gives null.
	 */
	private String getDisplayName() {
		if (displayName != null) {
			return displayName;
		}
		if (dataSet == null || dataSet.isClosed()) {
			return null;
		}
		String name = null;
		try {
			if (ResourceUtils.isMixedRealityMesh(dataSet)) {
				name = GLUtils.replacePlaceHolder(dataSet.getDataSetDescription().getDataSetName());
			}
			else {
				name = dataSet.getDataSetDescription().getDataSetName();
			}
		}
		catch (Exception e) {
			Message.printError("DataSetItem", e, "Error while getting dataset name");
		}
		if (name == null)
			name = "";
		return name;
	}

	/**
	 * The description's format is lower-cased, while an explicit storageFormat is returned as
	 * given; an unresolved or closed dataset gives null.
	 */
	private String getStorageFormatLabel() {
		if (storageFormat != null) {
			return storageFormat;
		}
		if (dataSet == null || dataSet.isClosed()) {
			return storageFormat;
		}
		String name = null;
		try {
			name = dataSet.getDataSetDescription().getStorageFormat();
		}
		catch (Exception e) {
			Message.printError("DataSetItem", e, "Error while getting dataset name");
		}
		if (name == null)
			name = "";
		return name.toLowerCase();
	}
		
	@Override
	public final String getDataSetName() {
		if (dataSet == null) {
			return dataSetName;
		}
		else {
			return dataSet.getDataSetName();
		}
	}

	/**
	 * Also true when there are no model items at all.
	 */
	private boolean hasNoVisibleModelItems() {
		ModelItem[] modelItems = getModelItems();
		ModelItem item;
		for( int i=0; i<modelItems.length; i++ ) 
			if( (item = modelItems[i]).isVisible() ) return false;
		return true;
	}

	/**
	 * Brings this item's visibility in line with its models: it is shown if any model is visible
	 * and hidden if none is. An item without model items therefore ends with setVisible(false)
	 * being called whenever it is visible.
	 */
	protected final void validateVisibilityFromModelItem() {
		if( !visible ) {
			DataSetItem item = this;
			ModelItem[] modelItems = getModelItems();
			ModelItem modelItem; boolean hasVisibleModelItem = false;
			for( int i=0; i<modelItems.length; i++ ) {
				if( (modelItem = modelItems[i]).isVisible() ) {
					hasVisibleModelItem = true;
					break;
				}
			}
			if (hasVisibleModelItem) {
				setVisible( true );
			}
		}
		if( visible && hasNoVisibleModelItems() ) 
			setVisible( false );
	}

	private boolean hasNoVisibleClassificationItems() {
		ClassificationItem[] classificationItems = getClassificationItems();
		ClassificationItem classificationItem;
		for( int i=0; i<classificationItems.length; i++ )
			if( (classificationItem = classificationItems[i]).isVisible() )
				return false;
		return true;		
	}

	/**
	 * Same reconciliation against the classification children, so an item without classes is also
	 * asked to hide whenever it is visible.
	 */
	protected final void validateVisibilityFromClassificationItem() {
		if( !visible ) {
			DataSetItem item = this;
			ClassificationItem[] classificationItems = getClassificationItems();
			ClassificationItem classificationItem; boolean hasVisibleClassification = false;
			for( int i=0; i<classificationItems.length; i++ ) {
				if( (classificationItem = classificationItems[i]).isVisible() ) {
					hasVisibleClassification = true;
					break;
				}
			}
			if (hasVisibleClassification) 
				setVisible( true );
		}
		if( visible && hasNoVisibleClassificationItems() )
			setVisible( false );
	}

	@Override
	public final boolean setVisible(boolean visible) {
		boolean b;
		if( b=super.setVisible( visible ) ) {
			if( visible ) {
				if( hasNoVisibleModelItems() ) {
					ModelItem[] modelItems = getModelItems();
					ModelItem modelItem;
					for( int i=0; i<modelItems.length; i++ ) 
						( modelItem = modelItems[i] ).setVisible( visible );
				}
				if( hasNoVisibleClassificationItems() ) {
					ClassificationItem[] classificationItems = getClassificationItems();
					ClassificationItem classificationItem;
					for( int i=0; i<classificationItems.length; i++ )
						(classificationItem = classificationItems[i]).setVisible( visible );
				}
			}
			else {
				ModelItem[] modelItems = getModelItems();
				ModelItem modelItem;
				for( int i=0; i<modelItems.length; i++ ) 
					( modelItem = modelItems[i] ).setVisible( visible );
				ClassificationItem[] classificationItems = getClassificationItems();
				ClassificationItem classificationItem;
				for( int i=0; i<classificationItems.length; i++ )
					(classificationItem = classificationItems[i]).setVisible( visible );
			}
		}
		return b;
	}

	@Override
	public final boolean setWaiting(boolean waiting) {
		boolean b;
		if( b=super.setWaiting( waiting ) ) {
			ModelItem[] modelItems = getModelItems();
			ModelItem modelItem;
			for( int i=0; i<modelItems.length; i++ ) 
				(modelItem = modelItems[i]).setWaiting(waiting);
		}
		return b;
	}

	@Override
	public final boolean setSoloSafe(boolean soloSafe) {
		boolean b;
		if( b=super.setSoloSafe( soloSafe ) ) {
			ModelItem item; ModelItem[] modelItems = getModelItems();
			for( int i=0; i<modelItems.length; i++ ) 
				(item = modelItems[i]).setSoloSafe( soloSafe );
			ClassificationItem ci; ClassificationItem[] classificationItems = getClassificationItems();
			for( int i=0; i<classificationItems.length; i++ )
				(ci = classificationItems[i]).setSoloSafe( soloSafe );
		}
		return b;
	}

	@Override
	public final boolean setSelectable(boolean selectable) {
		boolean b;
		if( b=super.setSelectable( selectable ) ) {
			ModelItem item; ModelItem[] modelItems = getModelItems();
			for( int i=0; i<modelItems.length; i++ ) 
				(item = modelItems[i]).setSelectable( selectable );
			ClassificationItem ci; ClassificationItem[] classificationItems = getClassificationItems();
			for( int i=0; i<classificationItems.length; i++ )
				(ci = classificationItems[i]).setSelectable( selectable );
		}
		return b;
	}

	@Override
	public final boolean setLegendDisplayVisible( boolean legendDisplayVisible ) {
		boolean b;
		if( b=super.setLegendDisplayVisible( legendDisplayVisible ) ) {
			ModelItem item; ModelItem[] modelItems = getModelItems();
			for( int i=0; i<modelItems.length; i++ )
				(item = modelItems[i]).setLegendDisplayVisible( legendDisplayVisible );
		}
		return b;
	}

	@Override
	public final boolean setInsideScaleRange( boolean insideScaleRange ) {
		boolean b;
		if( b=super.setInsideScaleRange( insideScaleRange ) ) {
			ModelItem item; ModelItem[] mis = getModelItems();
			for( int i=0; i<mis.length; i++ )
				(item = mis[i]).setInsideScaleRange( insideScaleRange );
		}
		return b;
	}

	@Override
	public final boolean setDimmed(boolean dimmed) {
		boolean b;
		if( b=super.setDimmed( dimmed ) ) {
			ModelItem item; ModelItem[] modelItems = getModelItems();
			for( int i=0; i<modelItems.length; i++ ) 
			(item = modelItems[i]).setDimmed( dimmed );
			ClassificationItem ci; ClassificationItem[] classificationItems = getClassificationItems();
			for( int i=0; i<classificationItems.length; i++ ) 
				(ci = classificationItems[i]).setDimmed( dimmed );
		}
		return b;
	}

	@Override
	public final boolean setVisibleInOverview( boolean visibleInOverview ) {
		boolean b;
		if( b=super.setVisibleInOverview( visibleInOverview ) ) {
			ModelItem item; ModelItem[] modelItems = getModelItems();
			for( int i=0; i<modelItems.length; i++ )
				(item = modelItems[i]).setVisibleInOverview( visibleInOverview );
		}
		return b;
	}

	@Override
	public final boolean setIsolated(boolean isolated) {
		boolean b;
		if( b=super.setIsolated( isolated ) ) {
			ModelItem item; ModelItem[] modelItems = getModelItems();
			for( int i=0; i<modelItems.length; i++ ) 
				(item = modelItems[i]).setIsolated( isolated );
			ClassificationItem ci; ClassificationItem[] classificationItems = getClassificationItems();
			for( int i=0; i<classificationItems.length; i++ )
				(ci = classificationItems[i]).setIsolated( isolated );
		}
		return b;
	}

	@Override
	public final boolean setLocked( boolean locked ) {
		boolean b;
		if( b=super.setLocked( locked ) ) {
			ModelItem item; ModelItem[] modelItems = getModelItems();
			for( int i=0; i<modelItems.length; i++ )
				(item = modelItems[i]).setLocked( locked );
		}
		return b;
	}

	/**
	 * Does nothing and returns false when the state is unchanged. Collapsing loads both child
	 * lists if they are dirty; every change refreshes the list structure and fires event 22.
	 */
	public final boolean setCollapsed( boolean collapsed ) {
		if( this.collapsed != collapsed ) {
			this.collapsed = collapsed;
			if( this.collapsed ) {
				getModelItems();
				getClassificationItems();
			}
			list.refreshStructure();
			list.fireEvent( 22, this );
			return true;
		}
		return false;
	}

	public final boolean isCollapsed() {
		return collapsed;
	}

	/**
	 * Point clouds and vector datasets each keep their own primary flag. Setting one clears the
	 * same flag on every other item of that kind through the plain setters, so only one refresh
	 * and one event 24 fire; clearing touches only this item. Other kinds of dataset, an
	 * unresolved dataset, or no change return false.
	 */
	public final boolean setPrimary( boolean primary ) {
		if (getDataSet() != null) {
			if (ResourceUtils.isPointCloudDataSet(getDataSet())) {
				if( primaryPointCloud != primary ) {
					primaryPointCloud = primary;
					if( primaryPointCloud )
						for( int i=0; i<list.size(); i++ ) {
							DataSetItem item = list.get( i );
							if( item != this && ResourceUtils.isPointCloudDataSet(item.getDataSet())) {
								item.setPrimaryPointCloud(false);
							}
						}
					list.refreshDisplay();
					list.fireEvent( 24, this );
					return true;
				}
			}
			else if (ResourceUtils.isVectorDataSet(getDataSet())) {
				if( primaryVector != primary ) {
					primaryVector = primary;
					if( primaryVector )
						for( int i=0; i<list.size(); i++ ) {
							DataSetItem item = list.get( i );
							if( item != this && ResourceUtils.isVectorDataSet(item.getDataSet())) {
								item.setPrimaryVector(false);
							}
						}
					list.refreshDisplay();
					list.fireEvent( 24, this );
					return true;
				}
			}
		}
		return false;
	}
		
	/**
	 * True when either the point cloud or the vector flag is set.
	 */
	public final boolean isPrimary() {
		if( (!primaryPointCloud) && (!primaryVector) )
			return false;
		return true;
	}
		
	public final void setPrimaryPointCloud(boolean primaryPointCloud) {
		this.primaryPointCloud = primaryPointCloud;
	}

	public final boolean isPrimaryPointCloud() {
		return primaryPointCloud;
	}

	public final void setPrimaryVector(boolean primaryVector) {
		this.primaryVector = primaryVector;
	}

	public final boolean isPrimaryVector() {
		return primaryVector;
	}

	public final boolean hasSingleModel() {
		if (getModelItems().length == 1) {
			return true;
		}
		return false;
	}

	@Override
	public final boolean isRecordable() {
		return hasRecordableModelItem();
	}

	/**
	 * The save itself is left to listeners of event 4 on the list.
	 */
	public final void doSave() {
		list.fireEvent( 4, this );
	}

	// icon row plus optional resource and storage format lines
	final Dimension computeItemSize() {
		// Height is 4 above the icon row, plus row height and 4 for each optional line, plus 4
		// below; e.g. a 20 pixel row with both lines gives 4+20+24+24+4 = 76.
		int[] iconRowSize = iconPainter.getSize();
		int width = iconRowSize[0];
		int height = 4 + iconRowSize[1];
		height = height + (list.getShowResource() ? (iconRowSize[1] + 4) : 0);
		height = height + (list.getShowStorageFormat() ? (iconRowSize[1] + 4) : 0);
		height = height + 4;
		return new Dimension(width, height);
	}

	final int[] getCachedBounds() {
		return cachedBounds;
	}

	/**
	 * Stored as given, without a copy; paintItem needs it set first.
	 */
	final void setCachedBounds( int[] cachedBounds ) {
		this.cachedBounds = cachedBounds;
	}

	/**
	 * A hand cursor only over the cancel icon while waiting; null otherwise, leaving the cursor
	 * choice to the caller.
	 */
	final Cursor getCursorAt( int x, int y ) {
		Rectangle cancelIconBounds = iconPainter.getCancelIconBounds();
		if( handCursor == null )
			handCursor = new Cursor( Cursor.HAND_CURSOR );
		if (cancelIconBounds != null) {
			if (isWaiting()) {
				if (cancelIconBounds.contains(x, y)) {
					return handCursor;
				}
			}
		}
		return null;
	}

	/**
	 * Hit-tests the icons in a fixed order and acts on the first match only, so overlapping bounds
	 * go to the earlier test, and icons with null bounds are skipped. Several toggles are guarded:
	 * selectable and locked only while visible, isolate and dim only while not waiting, extensions
	 * only when the list reports the extension datasets installed.
	 */
	final void handleClick(int x, int y) {
		Rectangle saveIconBounds = iconPainter.getSaveIconBounds();
		Rectangle cancelIconBounds = iconPainter.getCancelIconBounds();
		Rectangle selectableIconBounds = iconPainter.getSelectableIconBounds();
		Rectangle collapseIconBounds = iconPainter.getCollapseIconBounds();
		Rectangle isolateIconBounds = iconPainter.getIsolateIconBounds();
		Rectangle lockedIconBounds = iconPainter.getLockedIconBounds();
		Rectangle recordableIconBounds = iconPainter.getRecordableIconBounds();
		Rectangle primaryIconBounds = iconPainter.getPrimaryIconBounds();
		Rectangle dimmedIconBounds = iconPainter.getDimmedIconBounds();
		Rectangle visibleIconBounds = iconPainter.getVisibleIconBounds();
		Rectangle dataSetExtensionsIconBounds = iconPainter.getDataSetExtensionsIconBounds();
		if (visibleIconBounds != null && visibleIconBounds.contains(x, y)) {
			// The busy cursor is set before the visibility change cascades to the children.
			CursorManager.setBusyCursor();
			this.setVisible(!this.isVisible());
		}
		else if (selectableIconBounds != null && selectableIconBounds.contains(x, y)) {
			if (isVisible()) {
				setSelectable(!isSelectable());
			}
		}
		else if (dataSetExtensionsIconBounds != null && dataSetExtensionsIconBounds.contains(x ,y)) {
			boolean extensionsUsesDataSetsInstalled = list.getExtensionsUsesDataSetsInstalled();
			if (extensionsUsesDataSetsInstalled) {
				setDataSetExtensions(!isDataSetExtensions(), true);
			}
		}
		else if (isolateIconBounds != null && isolateIconBounds.contains(x, y)) {
			if (!isWaiting()) {
				setIsolated(!isIsolated());
			}
		}
		else if (dimmedIconBounds != null && dimmedIconBounds.contains(x, y)) {
			if (!isWaiting()) {
				setDimmed(!isDimmed());
			}
		}
		else if (saveIconBounds != null && saveIconBounds.contains(x, y)) {
			doSave();
		}
		else if (cancelIconBounds != null && cancelIconBounds.contains(x, y)) {
			list.cancelRendering(this);
		}
		else if (collapseIconBounds != null && collapseIconBounds.contains(x, y)) {
			setCollapsed(!isCollapsed());
		}
		else if (lockedIconBounds != null && lockedIconBounds.contains(x, y)) {
			if (isVisible()) {
				setLocked(!isLocked());
			}
		}
		else if (primaryIconBounds != null && primaryIconBounds.contains(x, y)) {
			setPrimary(!isPrimary());
		}
		else if (recordableIconBounds != null && recordableIconBounds.contains(x, y)) {
			// With exactly one model, a candidate model gets setRecordable; in every other case
			// the click toggles collapse instead.
			ModelItem[] modelItems = getModelItems();
			if (modelItems != null && modelItems.length == 1) {
				ModelItem item = modelItems[0];
					if (item.isRecordableCandidate()) {
						item.setRecordable();
					}
					else {
						setCollapsed(!isCollapsed());
					}
			}
			else {
				setCollapsed(!isCollapsed());
			}
		}
		else {
			// pass the click to the child items; select this item if none of them handled it
			boolean flag = false;
			ModelItem[] modelItems = getModelItems();
			for (ModelItem mi : modelItems) {
				// Once a child returns true the rest are not asked, since the ternary then keeps
				// flag; e.g. if the second model handles the click, later models and all
				// classifications are skipped.
				flag = flag == true ? flag : mi.handleMouseClick(x, y) == true ? true : false;
			}
			ClassificationItem[] classificationItems = getClassificationItems();
			for (ClassificationItem ci : classificationItems) {
				flag = flag == true ? flag : ci.handleClick(x, y) == true ? true : false;
			}
			if (flag == false) {
				// Clicking the already selected item does not call setSelected again.
				if (list.getSelected() == this) {return;}
				list.setSelected(this);
			}
		}
	}

	protected final void setDragged( boolean dragged ) {
		// Writes the base class field directly.
		super.dragged = dragged;
	}

	protected final boolean isDragged() {
		return dragged;
	}

	public final int getFixedDataType() {
		// An item with no fixed type reads as the unknown type.
		return fixedDataType == null ? ResourceDataType.TYPE_UNKNOWN : fixedDataType;
	}

	/**
	 * Overrides detection in getDataType from then on; this class has no way to unset it.
	 */
	public final void setFixedDataType(final int fixedDataType) {
		this.fixedDataType = fixedDataType;
	}

	public final boolean isVisibleInList() {
		return visibleInList;
	}

	/**
	 * Independent of setVisible; nothing cascades and no event fires.
	 */
	public final void setVisibleInList( boolean visibleInList ) {
		this.visibleInList = visibleInList;
	}

	protected final boolean canRender() {
		return true;
	}

	/**
	 * Paints the icon row 4 pixels down and 2 pixels in, then the optional name and format lines
	 * aligned with the icon row's label. The name is ellipsized in the middle and the format at
	 * the end, each to the width right of the label.
	 */
	final void paintItem( Graphics2D g ) {
		int x = cachedBounds[0];
		int y = cachedBounds[1];
		int w = cachedBounds[2];
		Font font = UIManager.getDefaults().getFont("TextField.font");
		g.setFont(font);
		int fontSize = font.getSize();
		y += 4;
		iconPainter.paint(g, x + 2, y, w - 4);
		y += iconPainter.getSize()[1];
		// x moves to the label column so the text lines start under the icon row's label.
		x += 5 + iconPainter.getLabelX();
		if (list.getShowResource()) {
			y += 4;
			// y is advanced to the baseline before drawing, because drawString takes a baseline.
			y += fontSize;
			g.drawString(Fonts.ellipsize(getDisplayName(), font, w - x, Strings.EllipsisLocation.MIDDLE), x, y);
		}
		if (list.getShowStorageFormat()) {
			y += 4;
			// Here the baseline offset is added in the call instead of to y.
			g.drawString(Fonts.ellipsize(getStorageFormatLabel(), font, w - x, Strings.EllipsisLocation.RIGHT), 
				x, y + fontSize);
		}
	}

	/**
	 * Stores the interruptible render task and its layer together; this class only hands them back
	 * through the getters.
	 */
	public final void setRenderingContext(RenderController.Interruptible interruptible, Layer layer) {
		this.renderInterruptible = interruptible;
		this.renderLayer = layer;
	}

	public final RenderController.Interruptible getRenderInterruptible() {
		return renderInterruptible;
	}

	public final Layer getRenderLayer() {
		return renderLayer;
	}

	/**
	 * Compares ids with Numbers.equalsLong and returns the first match or null, loading the models
	 * if dirty.
	 */
	public final ModelItem findModelItem(long modelId) {
		ModelItem[] modelItems = getModelItems();
		for (ModelItem item : modelItems) {
			if (Numbers.equalsLong(item.getModel().getId(), modelId)) {
				return item;
			}
		}
		return null;
	}

    // mask indexed by class code, true for hidden classes
    public final boolean[] getInvisibleClasses() {
        // Returns null rather than an all-false mask when there are no classes. Codes outside 0 to
        // 255 are dropped; e.g. hidden classes 2 and 300 set only index 2.
        ClassificationItem[] classificationItems = getClassificationItems();
        if (classificationItems == null || classificationItems.length == 0) {
            return null;
        }
        boolean[] classesMask = new boolean[256];
        for (ClassificationItem item : classificationItems) {
            if (!item.isVisible()) {
                int classCode = item.getClassCode();
                if (classCode >= 0 && classCode < 256) {
                    classesMask[classCode] = true;
                }
            }
        }
        return classesMask;
    }

	/**
	 * Needs both a candidate model item and the dataset-level flag from setDefaults. A closed
	 * dataset gives false, and any exception, including one from a null dataset, is logged and
	 * gives false.
	 */
	public final boolean isRecordableCandidate() {
		try {
			if (dataSet.isClosed()) {
				return false;
			}
			boolean modelItem = hasRecordableCandidateModelItem();
			if (modelItem && recordableCandidate) {
				return true;
			}
			return false;
		}
		catch (Exception e) {
			Message.printError("DataSetItem", "Error checking recordable candidate.");
			return false;
		}
	}

	protected final boolean hasRecordableModelItem() {
		ModelItem[] modelItems = getModelItems();
		for (ModelItem item : modelItems) {
			if (item.isRecordable()) {
				return true;
			}
		}
		return false;
	}

	protected final boolean hasRecordableCandidateModelItem() {
		ModelItem[] modelItems = getModelItems();
		for (ModelItem item : modelItems) {
			if (item.isRecordableCandidate()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the flag from setDefaults unless the dataset is closed; an exception, including one
	 * from a null dataset, is logged and gives false.
	 */
	public final boolean isPrimaryCandidate() {
		try {
			if (dataSet.isClosed()) {
				return false;
			}
			return primaryCandidate;
		}
		catch (Exception e) {
			Message.printError("DataSetItem", "Error checking primary candidate.");
			return false;
		}
	}

	@Override
	public final ObjectFilter getObjectFilter() {
		return objectFilter;
	}

	public final void setObjectFilter(ObjectFilter objectFilter) {
		this.objectFilter = objectFilter;
	}

    public final boolean getDrape() {
        return drape;
    }

    public final void setDrape(boolean drape) {
       this.drape = drape;
    }
		
	/**
	 * Returns the same list object the item holds, or null before any add.
	 */
	public final ArrayList<DataSetGL> getDataSetsGL() {
		return dataSetsGL;
	}

    public final boolean hasGLDataSets() {
        if (dataSetsGL != null) {
            return true;
        }
        return false;
    }

    public final void addDataSetGL(DataSetGL dataSetGL) {
        // The list is created on the first add, which is when hasGLDataSets turns true; the same
        // object added twice is held twice.
        if (dataSetsGL == null) {
            dataSetsGL = new ArrayList<DataSetGL>();
        }
        dataSetsGL.add(dataSetGL);
        // The viewers draw the GL datasets of the shown items, so they are told as when it shows.
        if (list != null) {
            list.fireEvent(DataSetList.ITEM_VISIBILITY_CHANGED, this);
        }
    }

}
