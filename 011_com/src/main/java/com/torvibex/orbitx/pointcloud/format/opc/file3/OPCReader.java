package com.torvibex.orbitx.pointcloud.format.opc.file3;

import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbitx.pointcloud.format.opc.OPCFile;
import com.torvibex.orbitx.pointcloud.format.opc.util.ContainerFile;
import com.torvibex.orbitx.pointcloud.formula.AttributeFormula;
import com.torvibex.orbitx.pointcloud.model.AttributeValue;
import com.torvibex.orbitx.pointcloud.model.BlockIndex;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.orbitx.pointcloud.model.Grid3D;
import com.torvibex.orbitx.pointcloud.model.PointAttribute;
import com.torvibex.orbitx.pointcloud.model.PointCloudAttributeParameters;
import com.torvibex.orbitx.pointcloud.model.PointCloudReaderAsync;
import com.torvibex.orbitx.pointcloud.model.PointCloudReaderMR;
import com.torvibex.orbitx.pointcloud.model.PointCloudSelectionParameters;
import com.torvibex.orbitx.pointcloud.model.ReadRequest;
import com.torvibex.orbitx.pointcloud.model.StandardAttributes;
import com.torvibex.orbitx.pointcloud.model.TileIndex;
import com.torvibex.orbitx.pointcloud.util.CloudPointList;
import com.torvibex.orbitx.pointcloud.util.StandardProvider;
import com.torvibex.tool.io.FileContents;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Reader of an OPC3 file: a pyramid of levels, each made of blocks of tiles. A reader can be
 * clipped to a range of levels or to a point selection; clipped readers share the open file,
 * which is closed when the last of them is closed.
 */
public final class OPCReader implements PointCloudReaderMR,PointCloudReaderAsync
{	/** Cells per tile axis of the coarser levels, so the point spacing of a level is its cell size divided by this. */
	private static final int LEVEL_CELLS = 64;

	private FileReader fileReader;
	private int[] users;
	private int firstLevel;
	private int levelCount;
	private OPCSelection selection;
	private PointCloudSelectionParameters selectionParameters;
	private boolean closed;

	/**
	 * Opens an OPC file, reading the directories of all levels.
	 */
	public OPCReader(String filePath) throws Exception
	{ this(FileReader.open(filePath,false),new int[] {0},0,-1,null);
	}

	private OPCReader(FileReader fileReader,int[] users,int firstLevel,int levelCount,OPCSelection selection)
	{ this.fileReader = fileReader;
	  this.users      = users;
	  this.firstLevel = firstLevel;
	  this.levelCount = (levelCount<0?fileReader.getLevelCount()-firstLevel:levelCount);
	  this.selection  = selection;
	  synchronized (users) { users[0] += 1; }
	}

	/**
	 * Opens an OPC file; with lazyLoading only the directories of the coarse levels are read
	 * now, the others when first used.
	 */
	public static OPCReader openFile(String filePath,boolean lazyLoading) throws Exception
	{ return new OPCReader(FileReader.open(filePath,lazyLoading),new int[] {0},0,-1,null);
	}

	/**
	 * Opens an OPC file with an attribute file (null for none): a boolean selection file (.ops)
	 * keeps only the selected points, another attribute file is added as an attribute.
	 */
	public static OPCReader openFile(String filePath,String attributeFile) throws Exception
	{ OPCReader reader = openFile(filePath,false);
	  if (attributeFile==null) { return reader; }
	  ExternalAttributeReader external = reader.fileReader.getExternalAttributeReader(null,attributeFile);
	  if (external==null) { reader.close(); throw new RuntimeException("OPCReader : Attribute file '"+attributeFile+"' not found"); }
	  if (external.getAttribute().getType()==1)
	  { OPCReader clip = (OPCReader)reader.clipToSelection(new PointCloudSelectionParameters(attributeFile,"SelectNormal","OutsideHidden",null,null));
	    reader.close();
	    return clip;
	  }
	  reader.setDynamicAttribute(external.getAttribute().getName(),new PointCloudAttributeParameters(attributeFile));
	  return reader;
	}

	/** The license type stored in an OPC file. */
	public static int getLicenseType(String filePath) throws Exception
	{ return FileReader.getLicenseType(filePath);
	}

	/** True if the license allows opening an OPC file. */
	public static boolean hasValidLicenseType(String filePath) throws Exception
	{ return FileReader.hasValidLicenseType(filePath);
	}

	/**
	 * A reader over the parts of a container with a given file record (used while an OPC file is
	 * written, to read its finished levels).
	 */
	static OPCReader create(String filePath,ContainerFile container,FileRecord fileRecord) throws Exception
	{ return new OPCReader(new FileReader(filePath,container,fileRecord,true,false),new int[] {0},0,-1,null);
	}

	final FileReader getFileReader()
	{ return this.fileReader;
	}

	private int toFileLevel(int level)
	{ if (level<0||level>=this.levelCount) { throw new RuntimeException("OPCReader : No level "+level+" in '"+this.getFileName()+"' ("+this.levelCount+" levels)"); }
	  return this.firstLevel+level;
	}

	public final String getFileName()
	{ return this.fileReader.getPath();
	}

	public final String getFileCRS()
	{ return this.fileReader.getFileRecord().getCRS();
	}

	/** The CRS code stored in the file, or null. */
	public final String getCRS()
	{ return this.getFileCRS();
	}

	/** "metricCellSize": the level 0 cell size in meters (a Double); null for other names. */
	public final Object getProperty(String name)
	{ if ("metricCellSize".equals(name)) { return Double.valueOf(this.fileReader.getFileRecord().getCellSize()); }
	  return null;
	}

	public final void close()
	{ if (this.closed) { return; }
	  this.closed = true;
	  boolean last;
	  synchronized (this.users) { this.users[0] -= 1; last = (this.users[0]==0); }
	  if (last) { this.fileReader.close(); }
	}

	// Levels, blocks and tiles.

	public final int getLevelCount()
	{ return this.levelCount;
	}

	public final long getLevelPointCount(int level)
	{ return this.fileReader.getDirectoryReader(this.toFileLevel(level)).getRecord().getPointCount();
	}

	public final SpatialBounds getLevelPointBounds(int level)
	{ return this.fileReader.getGeometryReader(this.toFileLevel(level)).getRecord().getBounds();
	}

	public final Grid3D getLevelTileGrid(int level)
	{ return this.fileReader.getGeometryReader(this.toFileLevel(level)).getRecord().getGrid();
	}

	public final Grid3D getLevelBlockGrid(int level)
	{ return this.getLevelTileGrid(level).scale(this.fileReader.getFileRecord().getBlockTileCount());
	}

	public final BlockIndex[] getBlockIndexes(int level) throws Exception
	{ return this.fileReader.getDirectoryReader(this.toFileLevel(level)).getBlocks();
	}

	public final TileIndex[] getBlockTileIndexes(BlockIndex block) throws Exception
	{ return this.fileReader.getDirectoryReader(block.getLevel()).getTiles(block);
	}

	public final TileIndex[] getAllTileIndexes(boolean baseLevelOnly) throws Exception
	{ ArrayList<TileIndex> tiles = new ArrayList<TileIndex>();
	  int last = (baseLevelOnly?1:this.levelCount);
	  for (int level=0;level<last;level+=1) { tiles.addAll(Arrays.asList(this.fileReader.getDirectoryReader(this.toFileLevel(level)).getTiles())); }
	  return tiles.toArray(new TileIndex[0]);
	}

	public final Iterator<TileIndex> getTileIndexIterator(boolean baseLevelOnly) throws Exception
	{ return Arrays.asList(this.getAllTileIndexes(baseLevelOnly)).iterator();
	}

	/**
	 * The coarsest level whose point spacing (tile cell size / 64 on the coarser levels, the
	 * level 0 cell size / 64 on level 0 as well) in view units is at most the pixel size.
	 */
	private int getLevelForPixelSize(String cloudCRS,String viewCRS,double pixelSize)
	{ SpatialBounds cloudBounds = this.getLevelPointBounds(0);
	  SpatialBounds viewBounds = cloudBounds.transformToCRS(cloudCRS,viewCRS);
	  double unitScale = (cloudBounds.getSizeX()>0?viewBounds.getSizeX()/cloudBounds.getSizeX():1.0);
	  int best = 0;
	  for (int level=0;level<this.levelCount;level+=1)
	  { double spacing = this.getLevelTileGrid(level).getCellSizeX()/LEVEL_CELLS*unitScale;
	    if (spacing<=pixelSize) { best = level; }
	  }
	  return best;
	}

	private TileIndex[] getTilesInBox(int level,SpatialBounds box,boolean useZ) throws Exception
	{ Grid3D grid = this.getLevelTileGrid(level);
	  ArrayList<TileIndex> tiles = new ArrayList<TileIndex>();
	  for (TileIndex tile:this.fileReader.getDirectoryReader(this.toFileLevel(level)).getTiles())
	  { double x0 = grid.getX0()+tile.getGridIndex().x*grid.getCellSizeX();
	    double y0 = grid.getY0()+tile.getGridIndex().y*grid.getCellSizeY();
	    double z0 = grid.getZ0()+tile.getGridIndex().z*grid.getCellSizeZ();
	    SpatialBounds tileBounds = SpatialBounds.fromXYZ(x0,y0,z0,x0+grid.getCellSizeX(),y0+grid.getCellSizeY(),z0+grid.getCellSizeZ());
	    if (useZ?tileBounds.hasOverlap3D(box):tileBounds.hasOverlap2D(box)) { tiles.add(tile); }
	  }
	  return tiles.toArray(new TileIndex[0]);
	}

	public final TileIndex[] getTileIndexesBox2D(String cloudCRS,String viewCRS,SpatialBounds area,double pixelSize) throws Exception
	{ return this.getTileIndexesBox2D(cloudCRS,viewCRS,area,this.getLevelForPixelSize(cloudCRS,viewCRS,pixelSize));
	}

	public final TileIndex[] getTileIndexesBox2D(String cloudCRS,String viewCRS,SpatialBounds area,int level) throws Exception
	{ return this.getTilesInBox(level,area.transformToCRS(viewCRS,cloudCRS),false);
	}

	public final TileIndex[] getTileIndexesBox3D(String cloudCRS,String viewCRS,SpatialBounds box,double pixelSize) throws Exception
	{ return this.getTileIndexesBox3D(cloudCRS,viewCRS,box,this.getLevelForPixelSize(cloudCRS,viewCRS,pixelSize));
	}

	public final TileIndex[] getTileIndexesBox3D(String cloudCRS,String viewCRS,SpatialBounds box,int level) throws Exception
	{ return this.getTilesInBox(level,box.transformToCRS(viewCRS,cloudCRS),true);
	}

	/**
	 * The tiles within the fetch radius of the view origin, or of the whole cloud when the view has
	 * no fetch radius (and the clip box); without a level
	 * the level whose spacing is about a thousandth of the radius (at the default render fetch
	 * factor 0.5; a higher factor takes finer levels) is taken.
	 */
	public final TileIndex[] getTileIndexesView3D(String cloudCRS,ViewDefinition view,SpatialBounds clip,Integer level) throws Exception
	{ Coord3dDouble origin = view.getOrigin3D();
	  double radius = view.getFetchRadius();
	  // A view without a fetch radius (0) reads the whole cloud.
	  SpatialBounds box = (radius>0?SpatialBounds.fromXYZ(origin.getX()-radius,origin.getY()-radius,origin.getZ()-radius,origin.getX()+radius,origin.getY()+radius,origin.getZ()+radius)
	                               :this.getPointBounds().transformToCRS(cloudCRS,view.getCRS()));
	  if (clip!=null)
	  { box = SpatialBounds.fromXYZ(Math.max(box.getMinX(),clip.getMinX()),Math.max(box.getMinY(),clip.getMinY()),Math.max(box.getMinZ(),clip.getMinZ()),
	                                Math.min(box.getMaxX(),clip.getMaxX()),Math.min(box.getMaxY(),clip.getMaxY()),Math.min(box.getMaxZ(),clip.getMaxZ()));
	  }
	  int readLevel = (level!=null?level.intValue():this.getLevelForPixelSize(cloudCRS,view.getCRS(),radius/(2000*OPCFile.RENDER_MR_FETCH)));
	  return this.getTileIndexesBox3D(cloudCRS,view.getCRS(),box,readLevel);
	}

	// Points.

	/**
	 * The attribute readers a request asks for: color and intensity by their flags, the others
	 * by the extra attribute names ("*" for all).
	 */
	private ArrayList<AttributeReader> getRequestedReaders(ReadRequest request) throws Exception
	{ ArrayList<AttributeReader> readers = new ArrayList<AttributeReader>();
	  for (AttributeReader reader:this.fileReader.getAllAttributeReaders())
	  { PointAttribute a = reader.getAttribute();
	    boolean read;
	    if (a.hasName(StandardAttributes.COLOR.getName())) { read = request.readColor(); }
	    else if (a.hasName(StandardAttributes.INTENSITY.getName())) { read = request.readIntensity(); }
	    else if (request.readAllExtraAttributes()) { read = true; }
	    else
	    { read = false;
	      for (String name:request.getExtraAttributes()) { if (a.hasName(name)) { read = true; } }
	    }
	    if (read) { readers.add(reader); }
	  }
	  return readers;
	}

	/**
	 * Appends the points of a tile; each point gets its index on the level. Deleted points are
	 * left out unless the request reads them; a selection hides or colors points by its methods.
	 */
	public final void readTilePoints(TileIndex tile,ReadRequest request,CloudPointList points) throws Exception
	{ points.getList().addAll(this.readTile(tile,request,null));
	}

	/**
	 * Reads a tile directly (contents null) or from a batched read: then the first call requests
	 * the ranges and gives null, the second decodes them.
	 */
	private ArrayList<CloudPoint> readTile(TileIndex tile,ReadRequest request,FileContents contents) throws Exception
	{ long start = System.nanoTime();
	  int level = tile.getLevel();
	  ArrayList<AttributeReader> readers = this.getRequestedReaders(request);
	  ExternalAttributeReader deleteReader = (request.readDeleted()?null:this.fileReader.getDeleteFileReader());
	  ExternalAttributeReader maskReader = OPCSelection.getMaskReader(this.selection,false);
	  // Geometry, requested attributes, delete flags and selection mask, in that order.
	  ArrayList<AttributeReader> all = new ArrayList<AttributeReader>(readers);
	  if (deleteReader!=null) { all.add(deleteReader); }
	  if (maskReader!=null) { all.add(maskReader); }
	  GeometryReader geometry = this.fileReader.getGeometryReader(level);
	  byte[] geometryData;
	  byte[][] attributeData = new byte[all.size()][];
	  if (contents==null)
	  { geometryData = null;
	  }
	  else
	  { boolean loaded = (geometryData = geometry.fetchTile(tile,contents))!=null;
	    for (int i=0;i<all.size();i+=1) { loaded &= (attributeData[i] = all.get(i).fetchTile(level,tile,contents))!=null; }
	    if (!loaded) { return null; }
	  }
	  int count = tile.getPointCount();
	  AttributeMask mask = new AttributeMask(readers.toArray(new AttributeReader[0]));
	  TileReadBuffer buffer = new TileReadBuffer(all.size());
	  buffer.prepare(count);
	  if (contents==null) { geometry.readTile(tile,buffer.getCoordinates()); }
	  else { geometry.decodeTile(tile,geometryData,buffer.getCoordinates()); }
	  AttributeValue[][] values = new AttributeValue[all.size()][];
	  for (int i=0;i<all.size();i+=1)
	  { values[i] = (contents==null?all.get(i).readTile(level,tile):all.get(i).decodeTile(level,tile,attributeData[i]));
	    buffer.setValues(i,values[i]);
	  }
	  AttributeValue[] deleted = (deleteReader==null?null:values[readers.size()]);
	  AttributeValue[] selected = (maskReader==null?null:values[all.size()-1]);
	  ArrayList<CloudPoint> points = new ArrayList<CloudPoint>(count);
	  for (int i=0;i<count;i+=1)
	  { if (deleted!=null&&deleted[i].getBoolean()) { continue; }
	    CloudPoint p = buffer.createPoint(i,mask.getAttributes());
	    p.setIndex(tile.getPointIndex()+i);
	    if (selected!=null)
	    { boolean isSelected = selected[i].getBoolean();
	      if (isSelected&&OPCSelection.getSelectionType(this.selection)==3) { continue; }
	      if (!isSelected&&OPCSelection.getOutsideType(this.selection)==3) { continue; }
	      p.setColor(this.selectionParameters.getColorRGB(isSelected,p.getColor()));
	    }
	    points.add(p);
	  }
	  request.addDataSize(count*GeometryWriter.POINT_SIZE);
	  request.addDataReadTime(System.nanoTime()-start);
	  return points;
	}

	// Batched reading.

	public final BlockIndex[] getBlockIndexes2(int level,FileContents contents) throws Exception
	{ return this.fileReader.getDirectoryReader(this.toFileLevel(level)).fetchBlocks(contents);
	}

	public final TileIndex[] getBlockTileIndexes2(BlockIndex block,FileContents contents) throws Exception
	{ return this.fileReader.getDirectoryReader(block.getLevel()).fetchTiles(block,contents);
	}

	/**
	 * The points of a tile from a batched read: the first call requests the ranges (giving an
	 * empty list), the second decodes them.
	 */
	public final CloudPointList readTilePoints2(TileIndex tile,ReadRequest request,FileContents contents) throws Exception
	{ ArrayList<CloudPoint> points = this.readTile(tile,request,contents);
	  return new CloudPointList(points==null?new ArrayList<CloudPoint>():points);
	}

	/**
	 * The points of the base level with the given indexes; a slot is null where the index is
	 * outside the level or the point is not read (deleted or hidden).
	 */
	public final CloudPoint[] getTilePoints(long[] pointIndexes,ReadRequest request) throws Exception
	{ TileIndex[] tiles = this.fileReader.getDirectoryReader(this.toFileLevel(0)).getTiles();
	  CloudPoint[] result = new CloudPoint[pointIndexes.length];
	  TileIndex loadedTile = null;
	  CloudPointList loaded = new CloudPointList(null);
	  for (int i=0;i<pointIndexes.length;i+=1)
	  { long index = pointIndexes[i];
	    int lo = 0, hi = tiles.length-1, found = -1;
	    while (lo<=hi)
	    { int mid = (lo+hi)>>>1;
	      if (tiles[mid].getPointIndex()>index) { hi = mid-1; }
	      else if (tiles[mid].getPointIndex()+tiles[mid].getPointCount()<=index) { lo = mid+1; }
	      else { found = mid; break; }
	    }
	    if (found<0) { continue; }
	    if (loadedTile!=tiles[found])
	    { loaded.clear();
	      this.readTilePoints(tiles[found],request,loaded);
	      loadedTile = tiles[found];
	    }
	    for (CloudPoint p:loaded.getList()) { if (p.getIndex()==index) { result[i] = p; } }
	  }
	  return result;
	}

	// Attributes.

	public final PointAttribute[] getPointAttributes() throws Exception
	{ ArrayList<PointAttribute> attributes = new ArrayList<PointAttribute>();
	  for (AttributeReader reader:this.fileReader.getAllAttributeReaders()) { attributes.add(reader.getAttribute()); }
	  return attributes.toArray(new PointAttribute[0]);
	}

	public final boolean hasPointData(String name) throws Exception
	{ return this.fileReader.getAttributeReader(name)!=null;
	}

	public final long getPointCount() throws Exception
	{ return this.getLevelPointCount(0);
	}

	/** The bounds of the base level; with a selection, of the base level points it keeps. */
	public final SpatialBounds getPointBounds() throws Exception
	{ if (this.selection==null) { return this.getLevelPointBounds(0); }
	  SpatialBounds bounds = new SpatialBounds();
	  CloudPointList points = new CloudPointList(new ArrayList<CloudPoint>());
	  for (TileIndex tile:this.getAllTileIndexes(true))
	  { points.clear();
	    this.readTilePoints(tile,ReadRequest.getGeometry(),points);
	    for (CloudPoint p:points.getList()) { bounds.addXYZ(p.getX(),p.getY(),p.getZ()); }
	  }
	  return bounds;
	}

	public final AttributeValue getMinAttributeValue(PointAttribute attribute) throws Exception
	{ AttributeReader reader = this.fileReader.getAttributeReader(attribute.getName());
	  return (reader==null?null:reader.getMin());
	}

	public final AttributeValue getMaxAttributeValue(PointAttribute attribute) throws Exception
	{ AttributeReader reader = this.fileReader.getAttributeReader(attribute.getName());
	  return (reader==null?null:reader.getMax());
	}

	public final void setDynamicAttribute(String name,PointCloudAttributeParameters parameters) throws Exception
	{ this.fileReader.setAttributeParameters(name,parameters);
	}

	// Multi-resolution.

	public final boolean supportsMultiResolution()
	{ return true;
	}

	public final boolean hasMultiResolution()
	{ return this.fileReader.getLevelCount()>1;
	}

	/**
	 * Rebuilds the pyramid of the file from its base level (the file is written anew).
	 */
	public final void makeMultiResolution(ProgressMonitor monitor) throws Exception
	{ String path = this.getFileName();
	  String rebuilt = path+".rebuild.opc";
	  Message.print("OPCReader","Rebuilding the levels of '"+path+"'");
	  OPCFile.writeFile(rebuilt,this.getFileCRS(),StandardProvider.create(this.clipToLevelRange(0,1),true,ReadRequest.READ_ALL),null,monitor);
	  this.close();
	  FileSystem.releaseFile(path);
	  if (!FileSystem.renameFile(rebuilt,path)) { throw new RuntimeException("OPCReader : Failed to replace '"+path+"' by its rebuilt file"); }
	}

	// Clipping.

	public final PointCloudReaderMR clipToLevelRange(int firstLevel,int levelCount) throws Exception
	{ int count = Math.min(levelCount,this.levelCount-firstLevel);
	  OPCReader clip = new OPCReader(this.fileReader,this.users,this.toFileLevel(firstLevel),count,this.selection);
	  clip.selectionParameters = this.selectionParameters;
	  return clip;
	}

	public final PointCloudReaderMR clipToPixelSize(String cloudCRS,String viewCRS,double pixelSize) throws Exception
	{ int level = this.getLevelForPixelSize(cloudCRS,viewCRS,pixelSize);
	  return this.clipToLevelRange(level,this.levelCount-level);
	}

	public final PointCloudReaderMR clipToSelection(PointCloudSelectionParameters selection) throws Exception
	{ OPCReader clip = new OPCReader(this.fileReader,this.users,this.firstLevel,this.levelCount,new OPCSelection(selection,this.fileReader));
	  clip.selectionParameters = selection;
	  return clip;
	}

	// File operations.

	/**
	 * Marks the points selected in a selection file as deleted, in the 'delete' file (.opd) of the
	 * OPC file; points deleted before stay deleted.
	 */
	public static void deletePoints(String filePath,String selectionPath,ProgressMonitor monitor) throws Exception
	{ ArrayList<String> sources = new ArrayList<String>();
	  String deletePath = FileSystem.replaceExtension(filePath,"opd");
	  String mergedPath = deletePath+".merge.opd";
	  if (FileSystem.fileExists(deletePath)) { sources.add(deletePath); }
	  sources.add(selectionPath);
	  OPCFile.mergeSelectionFiles(filePath,sources,mergedPath,monitor);
	  FileSystem.releaseFile(deletePath);
	  if (!FileSystem.renameFile(mergedPath,deletePath)) { throw new RuntimeException("OPCReader : Failed to write the delete file '"+deletePath+"'"); }
	}

	/**
	 * Creates a selection file (.ops) of an OPC file with a formula, see OPCFile.
	 */
	public static void createSelectionFile(String filePath,String selectionPath,PointAttribute attribute,AttributeFormula formula,ProgressMonitor monitor) throws Exception
	{ OPCFile.createSelectionFile(filePath,selectionPath,attribute,formula,monitor);
	}

	public final String toString()
	{ return "OPC reader '"+this.getFileName()+"' (levels "+this.firstLevel+".."+(this.firstLevel+this.levelCount-1)+")";
	}
}
