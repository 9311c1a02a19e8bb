/*
 * Opens OVT files as read-only model datasets and answers count, bounds, model and object queries
 * by reading blocks through a FileFormatReader that is created on first need. The static helpers
 * and openRemoteFile first probe the file with FileFormatReader.a; openRemoteFile then installs
 * either a page-cached streaming input or an in-memory byte array before openDataSet builds the
 * reader, so the input must be set before the reader exists. Query methods call checkClosed and
 * ensureLoaded, map a model identifier to an index, fetch that model's BlockSpatialIndex, pick
 * blocks from a view, a box, the attribute index or the whole model, and wrap them in a
 * BlockIterator over a BlockReader. close releases the reader under the lock object and drops the
 * reference.
 */
package com.torvibex.orbitx.driver.ovt;

import com.torvibex.orbit.core.dataset.AbstractDataSet;
import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.dataset.DataSetPermissions;
import com.torvibex.orbit.core.legend.Legend;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.ModelIterator;
import com.torvibex.orbit.core.model.ModelMerger;
import com.torvibex.orbit.core.model.RestrictedModel;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.ObjectIdRestriction;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeNameList;
import com.torvibex.orbit.core.object.attribute.AttributeRestriction;
import com.torvibex.orbit.core.object.attribute.AttributeRestrictionItem;
import com.torvibex.orbit.core.object.attribute.index.DataSetIndex;
import com.torvibex.orbit.core.object.attribute.index.IndexReader;
import com.torvibex.orbit.core.object.attribute.index.ModelIndex;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.restriction.SpatialRestriction;
import com.torvibex.orbit.core.object.spatial.restriction.ViewRestriction;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.core.table.AttributeTableManager;
import com.torvibex.orbit.core.table.LocalAttributeTableManager;
import com.torvibex.orbit.system.dataset.descriptor.ResourceDescriptor;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.orbit.system.dataset.operation.change.DataSetChangeList;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.itemio.ByteArrayInput;
import com.torvibex.tool.itemio.PageCachedFile;
import com.torvibex.tool.itemio.RandomItemInput;
import com.torvibex.tool.itemio.WindowAccessFile;
import com.torvibex.tool.license.Resources;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mutable.MInteger;
import com.torvibex.tool.status.StatusList;

import java.awt.geom.Area;
import java.util.ArrayList;
import java.util.Properties;

/**
 * Implementation of a model dataset that stores data in OVT files.
 */
public final class OVTDataSet extends AbstractDataSet {

	/**
	 * Returns false only when FileFormatReader.a gives zero for the file; the compressed flag it
	 * fills in is not used here.
	 */
	public static boolean correctVersion(String fileName) throws Exception {
		MInteger isCompressed = new MInteger(0);
		int fileVersion = FileFormatReader.a(fileName, isCompressed);
		if(fileVersion == 0)
			return false;
		return true;
	}
	
	/**
	 * Probes the file as correctVersion does; a zero probe result returns false without asking
	 * Resources, otherwise the value FileFormatReader.f derives from the compressed flag is passed
	 * to Resources.isOpenAllowed.
	 */
	public static boolean hasValidLicenseType(String fileName) throws Exception {
		MInteger isCompressed = new MInteger(0);
		int fileVersion = FileFormatReader.a(fileName, isCompressed);
		if(fileVersion == 0)
			return false;
		int licenseType = FileFormatReader.f(isCompressed.get());
		return Resources.isOpenAllowed(fileName, licenseType, false);
	}
	
	/**
	 * Returns -1 when the probe result is zero, otherwise the value FileFormatReader.f derives
	 * from the compressed flag filled in by the probe.
	 */
	public static int getLicenseType(String fileName) throws Exception {
		MInteger isCompressed = new MInteger(0);
		int fileVersion = FileFormatReader.a(fileName, isCompressed);
		if(fileVersion == 0)
			return -1;
		return FileFormatReader.f(isCompressed.get());
	}
	
	/**
	 * Probes the file, builds a dataset for it, installs an input and opens it; isOnline chooses
	 * between paging from the file and reading the whole file into memory.
	 */
	public static OVTDataSet openRemoteFile(String fileName, boolean isOnline) throws Exception {

		// Check that the file is a OVT file
		MInteger isCompressed = new MInteger(0);
		int fileVersion = FileFormatReader.a(fileName, isCompressed);
		// A zero probe result throws before any input is created or any bytes beyond the probe are
		// read.
		if(fileVersion == 0)
			throw new RuntimeException("OVTDataSet : File '" + fileName + "' is not an OVT file");
		
		OVTDataSet dataSet = new OVTDataSet(fileName);
		PageCachedFile pageFile = null;
		
		if(isOnline) {
			// Use a page cached input
			Message.print("OVTDataSet", "Opening OVT" + fileVersion + " file '" + fileName + "' version " + fileVersion + " (streaming, " + 64 + " KB pages)");

			long fileSize = FileSystem.getFileLength(fileName);
			// Pages are 65536 bytes, the 64 KB stated in the message above; the file length is
			// looked up first because PageCachedFile is given it at construction.
			pageFile = new PageCachedFile(fileName, fileSize, 65536);
			RandomItemInput pageFileWrapper = new WindowAccessFile(pageFile, true, 0L);
			dataSet.setFileInput(pageFileWrapper);
		}
		else {
			Message.print("OVTDataSet", "Opening OVT file '" + fileName + "' version " + fileVersion + " (non-streaming)");
			// Read the whole file contents into a byte array
			byte[] fileBytes = FileSystem.readFile(fileName);
			RandomItemInput fileInput = new ByteArrayInput(fileBytes, 0, fileBytes.length, fileName);
			dataSet.setFileInput(fileInput);
		}
		
		// setFileInput must run before this call, because the FileFormatReader is constructed with
		// whatever input is set at that moment.
		dataSet = dataSet.openDataSet();
		
		// clear is called only once opening has finished, and only in the streaming case; the page
		// file remains wrapped as the dataset's input.
		if(pageFile != null)
			pageFile.clear();
		
		return dataSet;
	}
	
	/** File name. */
	private String fileName;
	
	/** Opened the dataset in lenient mode. */
	private boolean lenient;
	
	/** If this dataset has been already closed. */
	private boolean closed;
	
	/** Dataset description. */
	private DataSetDescription description;
	
	/** Lock object for synchronization. */
	private Object lock = new Object();
	
	/** File input. */
	private RandomItemInput fileInput;

	/** File format reader. */
	private FileFormatReader formatReader;
	
	/** CRS name where the data is stored. */
	private String crs;
	
	/**
	 * Normalises local file names, resolves the CRS for the resource and seeds a description
	 * carrying it; no input or reader is created, so nothing of the file is read until openDataSet
	 * or ensureLoaded.
	 */
	public OVTDataSet(String fileName) throws Exception {
		if(FileSystem.isLocalFile(fileName))
			fileName = FileSystem.processLocalFileName(fileName);

		this.fileName = fileName;
		this.fileInput = null;
		this.lenient = false;
		this.closed = false;
		this.crs = null;
		
		this.crs = DataSetCRS.getResourceCRS(fileName);
		
		this.description = new DataSetDescription(fileName);
		this.description.setCRS(this.crs);
	}

	/**
	 * Returns an unopened dataset with lenient set, so the reader built later by openDataSet or
	 * ensureLoaded receives true for that argument.
	 */
	static OVTDataSet openLenient(String fileName, boolean checkCRC) throws Exception {
		OVTDataSet dataSet = new OVTDataSet(fileName);
		dataSet.lenient = true;
		return dataSet;
	}
	
	public final RandomItemInput getFileInput() {
		return this.fileInput;
	}

	/**
	 * The field is read only when a FileFormatReader is constructed; setting it after the reader
	 * exists leaves that reader's input unchanged.
	 */
	public final void setFileInput(RandomItemInput fileInput) {
		this.fileInput = fileInput;
	}
	
	public final String getCRS() {
		return this.crs;
	}

	/**
	 * getModel and listModelBlocks use this value and fall back to the description's CRS only when
	 * it is null.
	 */
	public final void setCRS(String crs) {
		this.crs = crs;
	}
	
	/**
	 * Builds the reader and calls its a method only when no reader exists, so repeated calls
	 * return this without reopening.
	 */
	public final OVTDataSet openDataSet() throws Exception {
		if(this.formatReader == null) {
			this.formatReader = new FileFormatReader(this.fileName, this.fileInput, this.lenient);
			this.formatReader.a();
		}
		
		return this;
	}
	
	/**
	 * Creates the reader if missing and calls a on it whenever b reports false, so query methods
	 * work whether or not openDataSet was called first.
	 */
	private void ensureLoaded() throws Exception {
		if(this.formatReader == null)
			this.formatReader = new FileFormatReader(this.fileName, this.fileInput, this.lenient);
		if(this.formatReader.b() == false)
			this.formatReader.a();
	}
	
	@Override
	public final String getDataSetName() {
		return this.fileName;
	}
	
	@Override
	public final DataSetDescription getDataSetDescription() throws Exception {
		checkClosed();
		return this.description;
	}
	
	public final void setDataSetDescription(DataSetDescription description) throws Exception {
		checkClosed();
		this.description = description;
	}
	
	@Override
	public final DataSetPermissions getDataSetPermissions() throws Exception {
		checkClosed();
		return null;
	}
		
	@Override
	public final ModelDefinition[] getModelDefinitions() throws Exception {
		checkClosed();
		ensureLoaded();
		return this.formatReader.e();
	}
	
	/**
	 * Sums b(i) over every model definition index with Numbers.addLong; a file with no model
	 * definitions yields 0.
	 */
	@Override
	public final long getObjectCount() throws Exception {
		checkClosed();
		ensureLoaded();
		ModelDefinition modelDefs[] = this.formatReader.e();
		
		long count = 0;
		for(int i = 0; i < modelDefs.length; i++)
			count = Numbers.addLong(count, this.formatReader.b(i));
		
		return count;
	}
	
	@Override
	public final long getModelObjectCount(long modelIdentifier) throws Exception {
		checkClosed();
		ensureLoaded();
		
		// A negative index means the identifier is not among the file's models, and -1 is returned
		// for it.
		int i = this.formatReader.a(modelIdentifier);
		if(i < 0)
			return Numbers.intToLong(-1);
		
		return this.formatReader.b(i);
	}
	
	@Override
	public final SpatialBounds getBounds() throws Exception {
		checkClosed();
		ensureLoaded();
		ModelDefinition modelDefs[] = this.formatReader.e();
		
		// Starts from an empty SpatialBounds and adds c(i) for each model; with no models the
		// empty bounds are returned.
		SpatialBounds spatialBounds = new SpatialBounds();
		for(int i = 0; i < modelDefs.length; i++)
			spatialBounds.add(this.formatReader.c(i));
		
		return spatialBounds;
	}
	
	@Override
	public final SpatialBounds getModelBounds(long modelIdentifier) throws Exception {
		checkClosed();
		ensureLoaded();

		int i = this.formatReader.a(modelIdentifier);
		// An unknown model identifier yields empty bounds rather than null.
		if(i < 0)
			return new SpatialBounds();
		
		return this.formatReader.c(i);
	}
	
	/**
	 * Returns null for an unknown model identifier, otherwise a BlockIterator over blocks chosen
	 * one of three ways: a 3D view with a system area uses the 3D lookup, any other view with a
	 * system area uses its clip area or box, and no view or no system area reads the whole model.
	 */
	@Override
	public final ModelIterator getModel(
		long modelIdentifier, ViewDefinition viewDescription,
		boolean includeAttributes, boolean includeGeometry,
		AttributeNameList attributeFilter) throws Exception {

		checkClosed();
		ensureLoaded();

		int modelIndex = this.formatReader.a(modelIdentifier);
		if(modelIndex < 0)
			return null;

		ModelDefinition modelDef = this.formatReader.a(modelIndex);
		BlockSpatialIndex spatialIndex = this.formatReader.d(modelIndex);

		// The dataset CRS is preferred; the description's CRS is only a fallback for the 3D
		// lookup.
		String crs = this.crs;
		if(crs == null)
			crs = this.getDataSetDescription().getCRS();
		
		// The 3D case is tested first because the 2D branch checks only hasSystemArea and would
		// also match a 3D view.
		if((viewDescription != null) && (viewDescription.hasSystemArea())
			&& (viewDescription.is3D())) {
			
			// Optimize reading by using the 3D clipping volume
			
			BlockDefinition[] blocks = spatialIndex.a(crs, modelDef, viewDescription);
			Message.print("OVTDataSet", "Clipping with 3D view, found " + blocks.length + " blocks");
			
			// Open reader for all blocks
			BlockReader blockReader =
				new BlockReader(
					this.formatReader, modelIndex, null,
					includeAttributes, includeGeometry, attributeFilter);
			
			// Beyond 100 blocks a second message logs the selected count next to spatialIndex.b(),
			// the same value used as the upper limit of block indices in getModelBlockBounds.
			if(blocks.length > 100)
				Message.print("OVTDataSet", "Reading partial model " + modelIdentifier + " (" + blocks.length + "/" + spatialIndex.b() + " blocks)");
			
			// Return iterator for all blocks
			return new BlockIterator(blockReader, blocks, modelDef);
		}
		else if((viewDescription != null) && (viewDescription.hasSystemArea())) {
			
			// Optimize reading by using the 2D clipping area

			SpatialBounds fetchBounds = viewDescription.getClip();
			// Without an explicit clip, the spatial bounds of the view's work set are used.
			if(fetchBounds == null)
				fetchBounds = viewDescription.getWorkSet().getSpatialBounds();
			
			BlockDefinition[] blocks;
			
			// The clip shape is first reduced to its bounding box for a coarse index lookup, then
			// each candidate block's bounds rectangle is tested against the exact shape, so blocks
			// inside the box but outside the shape are dropped; an L-shaped clip whose box touches
			// four blocks, one lying in the empty corner, keeps three.
			if(viewDescription.getClipArea() != null) {
				// Lookup blocks intersecting the clipping area
				SPath clipArea = viewDescription.getClipArea();
				ArrayList<BlockDefinition> list = new ArrayList<BlockDefinition>();
				Area area = new Area(clipArea);
				BlockDefinition[] intersected = spatialIndex.a(clipArea.addBounds(new SpatialBounds()));
				for(BlockDefinition block : intersected) {
					SpatialBounds bounds = block.g();
					// Area.intersects takes x, y, width and height, so the block's minimum corner
					// and its sizes are passed.
					if(area.intersects(bounds.getMinX(), bounds.getMinY(), bounds.getSizeX(), bounds.getSizeY()))
						list.add(block);
				}
				blocks = list.toArray(new BlockDefinition[0]);
				Message.print("OVTDataSet", "Clipping with 2D area, found " + blocks.length + " blocks");
			}
			else {
				// List intersecting blocks
				blocks = spatialIndex.a(fetchBounds);
				Message.print("OVTDataSet", "Clipping with box, found " + blocks.length + " blocks");
			}
			
			BlockReader blockReader =
				new BlockReader(
					this.formatReader, modelIndex, null,
					includeAttributes, includeGeometry, attributeFilter);
			
			if(blocks.length > 100)
				Message.print("OVTDataSet", "Reading partial model " + modelIdentifier + " (" + blocks.length + "/" + spatialIndex.b() + " blocks)");
			
			return new BlockIterator(blockReader, blocks, modelDef);
		}
		else {
			// Read the whole model
			BlockReader blockReader =
				new BlockReader(
					this.formatReader, modelIndex, null,
					includeAttributes, includeGeometry, attributeFilter);

			BlockDefinition[] blocks = spatialIndex.a();
			Message.print("OVTDataSet", "Reading whole model " + modelIdentifier + " (" + blocks.length + " blocks)");
			return new BlockIterator(blockReader, blocks, modelDef);
		}
	}

	/**
	 * A ViewRestriction is turned into the view passed to the block selection and then cleared, so
	 * RestrictedModel applies only the remaining restrictions; with none left the block iterator
	 * is returned unwrapped.
	 */
	public final ModelIterator getModel(
		long modelIdentifier, ObjectIdRestriction objectIdRestriction,
		SpatialRestriction spatialRestriction,
		AttributeRestriction attributeRestriction,
		boolean includeAttributes, boolean includeGeometry,
		AttributeNameList attributeFilter) throws Exception {

		ViewDefinition viewDescription = null;
		if(spatialRestriction instanceof ViewRestriction) {
			viewDescription = ((ViewRestriction)spatialRestriction).getView();
			spatialRestriction = null;
		}
		
		ModelIterator modelIterator = this.getModel(modelIdentifier, viewDescription, includeAttributes, includeGeometry, attributeFilter);

		if(modelIterator == null)
			return null;

		if((objectIdRestriction == null) && (spatialRestriction == null) && (attributeRestriction == null))
			return modelIterator;

		return new RestrictedModel(this, modelIterator, objectIdRestriction, spatialRestriction, attributeRestriction);
	}

	/**
	 * Turns the object ids into one restriction item on the meta object id attribute in the
	 * {MetaAttributes} category, so the lookup takes the attribute path below; ids {5, 9} become
	 * one item with values Long 5 and Long 9.
	 */
	@Override
	public final SpatialInformationObject[] getObjects(
		long modelIdentifier, long[] objectIdentifiers,
		ViewDefinition viewDescription) throws Exception {
		checkClosed();
		// An empty id array returns an empty result before any restriction is built or the file is
		// loaded.
		if(objectIdentifiers.length == 0)
			return new SpatialInformationObject[0];
	
		AttributeRestriction attributeRestriction = new AttributeRestriction(modelIdentifier);
		String category = "{MetaAttributes}";
		String name = ModelDefinition.META_OBJECT_ID.getName();
		Object[] values = new Object[objectIdentifiers.length];
		for(int i = 0; i < values.length; i++)
			values[i] = new Long(objectIdentifiers[i]);
		AttributeRestrictionItem item = new AttributeRestrictionItem(category, name, values);
		attributeRestriction.add(item);
		
		return this.getObjects(modelIdentifier, attributeRestriction, viewDescription);
	}
	
	@Override
	public final SpatialInformationObject[] getObjects(
		long modelIdentifier,
		AttributeRestriction attributeRestriction,
		ViewDefinition viewDescription) throws Exception {

		checkClosed();
		ensureLoaded();
		
		DataSetIndex datasetIndex = this.formatReader.f();
		// Without an attribute index, the model is read with attributes and geometry, limited only
		// by the view, merged with ModelMerger.mergeModelIterator using 10, filtered by the
		// restriction, and then closed.
		if(datasetIndex == null) {
			Message.print("OVTDataSet", "Slow attribute search through OVT file without attribute index");
			ModelIterator model = this.getModel(modelIdentifier, viewDescription, true, true, null);
			if(model == null)
				return new SpatialInformationObject[0];
			SpatialInformationObject[] objects = attributeRestriction.getModelObjects(this, ModelMerger.mergeModelIterator(model, 10));
			model.close();
			return objects;
		}

		int modelIndex = this.formatReader.a(modelIdentifier);
		// Unlike the other lookups here, an unknown identifier throws instead of returning null or
		// an empty result.
		if(modelIndex < 0)
			throw new RuntimeException("OVTDataSet : Invalid model identifier " + modelIdentifier);
		ModelIndex modelIndex2 = datasetIndex.findModel(modelIdentifier);
		if(modelIndex2 == null)
			throw new RuntimeException("OVTDataSet : Unable to find model attribute index " + modelIdentifier);


		// Lookup matching block indices
		IndexReader indexReader = new IndexReader(this.formatReader.g());
		int[] blockIndices = modelIndex2.getBlockIndexes(attributeRestriction, indexReader);
		indexReader.close(true);
		
		Message.print("OVTDataSet", "Attribute index lookup found " + blockIndices.length + " blocks");
		
		// No matching blocks means no objects, so the file blocks are not opened at all.
		if(blockIndices.length == 0)
			return new SpatialInformationObject[0];

		// Filter the blocks with the view clipping area
		BlockSpatialIndex spatialIndex = this.formatReader.d(modelIndex);
		BlockDefinition[] blocks = spatialIndex.a(blockIndices);
		// With a view having a system area, the attribute-selected blocks are combined with the
		// blocks found for the view's bounds through BlockSpatialIndex.a; an empty combination
		// returns early.
		if((viewDescription != null) && (viewDescription.hasSystemArea())) {
			SpatialBounds fetchBounds = viewDescription.getClip();
			if(fetchBounds == null)
				fetchBounds = viewDescription.getWorkSet().getSpatialBounds();

			BlockDefinition[] viewBlocks = spatialIndex.a(fetchBounds);
			Message.print("OVTDataSet", "View lookup found " + viewBlocks.length + " blocks");
			
			blocks = BlockSpatialIndex.a(blocks, viewBlocks);
			Message.print("OVTDataSet", "Attribute/view intersection found " + blocks.length + " blocks");
			if(blocks.length == 0)
				return new SpatialInformationObject[0];
		}
		
		ModelDefinition modelDef = this.formatReader.a(modelIndex);
		
		// Open reader for all blocks
		BlockReader blockReader =
			new BlockReader(
				this.formatReader, modelIndex, null,
				true, true, null);

		// Create model object iterator
		BlockIterator blockIterator = new BlockIterator(blockReader, blocks, modelDef);
		// The chosen blocks only narrow what is read; attributeRestriction.getModelObjects still
		// checks every object of those blocks against the restriction.
		SpatialInformationObject[] objects = attributeRestriction.getModelObjects(this, ModelMerger.mergeModelIterator(blockIterator, 10));
		blockIterator.close();
		return objects;
	}
	
	@Override
	public final SpatialInformationObject[] getObjects(
		long modelIdentifier, ObjectIdRestriction objectIdRestriction,
		SpatialRestriction spatialRestriction,
		AttributeRestriction attributeRestriction) throws Exception {
		checkClosed();

		ViewDefinition viewDescription = null;
		if(spatialRestriction instanceof ViewRestriction) {
			viewDescription = ((ViewRestriction)spatialRestriction).getView();
		}
		// Any spatial restriction other than a view forces the last branch, because the id and
		// attribute paths can only take a view.
		boolean otherSpatial = (spatialRestriction != null) && !(spatialRestriction instanceof ViewRestriction);

		SpatialInformationObject[] objects;

		// An object id restriction takes precedence over an attribute restriction; the last branch
		// filters a full model read, and is also used when a non-view spatial restriction is given.
		if((objectIdRestriction != null) && !otherSpatial) {
			objects = this.getObjects(modelIdentifier, objectIdRestriction.getObjectIds(), viewDescription);
		}
		else if((attributeRestriction != null) && !otherSpatial) {
			objects = this.getObjects(modelIdentifier, attributeRestriction, viewDescription);
		}
		else {
			// A view restriction still limits the blocks read here, and Model.filterModelObjects
			// then applies every given restriction, including the view restriction itself.
			ModelIterator iterator = this.getModel(modelIdentifier, viewDescription, true, true, null);
			if(iterator == null)
				return new SpatialInformationObject[0];
			objects = Model.filterModelObjects(this, iterator, objectIdRestriction, spatialRestriction, attributeRestriction);
			iterator.close();
		}
		
		return objects;
	}

	public final boolean canApplyChanges() throws Exception {
		return false;
	}
		
	public final DataSetChangeList applyChanges(DataSetChangeList changeList, boolean skipType, StatusList statusList) throws Exception {
		throw new RuntimeException("OVTDataSet : Not yet implemented");
	}

	public final boolean canSetContent() throws Exception {
		checkClosed();
		return true;
	}

	/**
	 * Writes the reference dataset's content to this dataset's file name through DataSetWriter,
	 * with an empty Properties; when hasGeometry is true nothing is written.
	 */
	public final void setContent(DataSet referenceDataSet, boolean hasGeometry, StatusList statusList) throws Exception {
		checkClosed();
		if(hasGeometry)
			return;
		
		DataSet declarationDataSet = referenceDataSet;
		
		// Write the actual file contents
		Message.print("OVTDataSet", "Writing OVT file '" + this.fileName + "'");
		Properties resourceInfo = new Properties();
		DataSetWriter.writeFile(this.fileName, 0, declarationDataSet, resourceInfo, null);
	}

	@Override
	public final Legend getLegend() throws Exception {
		checkClosed();
		return null;
	}
	
	/**
	 * Only null is accepted; any other legend throws IllegalArgumentException.
	 */
	public final void setLegend(Legend legend) throws Exception {
		checkClosed();
		if(legend != null)
			throw new IllegalArgumentException("OVTDataSet : This dataset does not support setting a legend");
	}
	
	@Override
	public final String getResourceName() throws Exception {
		checkClosed();
		return this.fileName;
	}
	
	@Override
	public final Properties getResourceInfo() throws Exception {
		checkClosed();
		return null;
	}
	
	@Override
	public final ResourceDescriptor getResourceDescriptor() throws Exception {
		checkClosed();
		return null;
	}

	/**
	 * Returns the shared local manager instance instead of one tied to this file.
	 */
	public final AttributeTableManager getAttributeTableManager() throws Exception {
		checkClosed();
		return LocalAttributeTableManager.getInstance();
	}
	
	/**
	 * Sets the closed flag first, then closes the reader under the lock, logging any failure from
	 * c() instead of rethrowing it.
	 */
	@Override
	public final void close() throws Exception {
		this.closed = true;
		synchronized(this.lock) {
			if(this.formatReader != null) {
				try {
					this.formatReader.c();
				} catch(Exception e) {
					Message.printError("OVTDataSet", e, "Error while closing file");
				}
			}
		}
		// Dropping the reference releases the reader, and ensureLoaded would construct a new one
		// if it ran again.
		this.formatReader = null;
	}
	
	public final boolean isClosed() {
		return this.closed;
	}
	
	public final boolean hasModelBlocks(long modelIdentifier) throws Exception {
		return true;
	}
	
	/**
	 * Returns the string form of each selected block's a() value, the form that
	 * getModelBlockBounds, getModelBlockObjectCount and getModelBlock parse with Integer.parseInt;
	 * null is returned for an unknown model.
	 */
	public final ArrayList<String> listModelBlocks(
		long modelIdentifier, ViewDefinition viewDescription,
		CRSSpatialBounds boxBounds) throws Exception {

		checkClosed();
		ensureLoaded();

		int modelIndex = this.formatReader.a(modelIdentifier);
		if(modelIndex < 0)
			return null;

		ModelDefinition modelDef = this.formatReader.a(modelIndex);
		BlockSpatialIndex spatialIndex = this.formatReader.d(modelIndex);

		String crs = this.crs;
		if(crs == null)
			crs = this.getDataSetDescription().getCRS();
		
		BlockDefinition[] blocks = null;

		// Box bounds are transformed from their own CRS into the file CRS before the lookup; a
		// null file CRS skips both the box and the view lookup and falls through to every block.
		if((boxBounds != null) && (crs != null)) {
			Message.print("OVTDataSet", "Listing box (crs " + boxBounds.getCRS() + ") blocks of model " + modelIdentifier + " (file crs " + crs + ")");
			SpatialBounds bounds = boxBounds.getBounds();
			bounds = bounds.transformToCRS(boxBounds.getCRS(), crs);
			blocks = spatialIndex.a(bounds);
			Message.print("OVTDataSet", "Listed " + blocks.length + " box blocks of model " + modelIdentifier);
		}

		// A view lookup, when given, replaces the box result instead of combining with it: a box
		// giving 12 blocks and a view giving 5 leave the 5.
		if((viewDescription != null) && (crs != null)) {
			Message.print("OVTDataSet", "Listing view (crs " + viewDescription.getCRS() + ",2d? " + viewDescription.is2DCompatible() + ") blocks of model " + modelIdentifier + " (file crs " + crs + ")");
			// 2D-compatible views use the transformed work set bounds of their 2D form; other
			// views use the 3D lookup with the model definition.
			if(viewDescription.is2DCompatible()) {
				SpatialBounds bounds = viewDescription.toView2D().getWorkSet().getSpatialBounds();
				bounds = bounds.transformToCRS(viewDescription.getCRS(), crs);
				blocks = spatialIndex.a(bounds);
			}
			else {
				blocks = spatialIndex.a(crs, modelDef, viewDescription);
			}
			Message.print("OVTDataSet", "Listed " + blocks.length + " view blocks of model " + modelIdentifier);
		}

		if(blocks == null) {
			blocks = spatialIndex.a();
			Message.print("OVTDataSet", "Listed all " + blocks.length + " blocks of model " + modelIdentifier + " (file crs " + crs + ")");
		}
		
		ArrayList<String> blockIds = new ArrayList<String>();
		
		for(BlockDefinition block : blocks) {
			// Accept only inside view
			if((viewDescription != null) && !viewDescription.isInsideFetchArea(crs, block.g()))
				continue;
			blockIds.add(""+block.a());
		}
		
		return blockIds;
	}

	/**
	 * Returns null for an unknown model or a block index outside 0 to b() minus 1; with b() equal
	 * to 8, both "8" and "-1" give null, and a non-numeric identifier makes parseInt throw
	 * NumberFormatException.
	 */
	public final SpatialBounds getModelBlockBounds(long modelIdentifier, String blockIdentifier) throws Exception {
		checkClosed();
		ensureLoaded();
		
		int modelIndex = this.formatReader.a(modelIdentifier);
		if(modelIndex < 0)
			return null;

		BlockSpatialIndex spatialIndex = this.formatReader.d(modelIndex);
		
		int blockIndex = Integer.parseInt(blockIdentifier);
		if((blockIndex < 0) || (blockIndex >= spatialIndex.b()) )
			return null;
			
		return spatialIndex.a(blockIndex).g();
	}
	
	/**
	 * Follows the same checks as getModelBlockBounds but returns 0 instead of null for an unknown
	 * model or an out-of-range index.
	 */
	public final long getModelBlockObjectCount(long modelIdentifier, String blockIdentifier) throws Exception {
		checkClosed();
		ensureLoaded();
		
		int modelIndex = this.formatReader.a(modelIdentifier);
		if(modelIndex < 0)
			return 0;
		
		BlockSpatialIndex spatialIndex = this.formatReader.d(modelIndex);
		
		int blockIndex = Integer.parseInt(blockIdentifier);
		if((blockIndex < 0) || (blockIndex >= spatialIndex.b()) )
			return 0;
		
		return Numbers.intToLong(spatialIndex.a(blockIndex).f());
	}
	
	/**
	 * Reads a single block by wrapping its definition in a one-element BlockIterator and returning
	 * that iterator's first nextBlock result.
	 */
	public final Model getModelBlock(long modelIdentifier, String blockIdentifier) throws Exception {
		checkClosed();
		ensureLoaded();
		
		int modelIndex = this.formatReader.a(modelIdentifier);
		if(modelIndex < 0)
			return null;
		
		ModelDefinition modelDef = this.formatReader.a(modelIndex);
		BlockSpatialIndex spatialIndex = this.formatReader.d(modelIndex);
		
		int blockIndex = Integer.parseInt(blockIdentifier);
		if((blockIndex < 0) || (blockIndex >= spatialIndex.b()) )
			return null;
		
		BlockReader blockReader =
			new BlockReader(
				this.formatReader, modelIndex, null,
				true, true, null);
		
		Message.print("OVTDataSet", "Reading block " + blockIndex + " of model " + modelIdentifier);
		
		BlockDefinition[] blocks = new BlockDefinition[1];
		blocks[0] = spatialIndex.a(blockIndex);
		
		ModelIterator iterator = new BlockIterator(blockReader, blocks, modelDef);
		return iterator.nextBlock();
	}
	
}
