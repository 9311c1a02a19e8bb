/*
 * Writes LAS files of regular point grids with LASFormatTest.writeLas, converts them to OPC files
 * with OPCFile.writeFile, and reads them back through StandardReaders, OPCFile and OPCReader. The
 * two AttributeFormula classes compute a boolean Selection value for each point, one from the
 * class and one from X and Y. Their selection files are read, merged, used to delete points and
 * used to clip a reader's bounds. readLevel gathers a whole level by walking its blocks and then
 * their tiles. key reduces a point to centimetre coordinates plus its class, so sets of points
 * compare regardless of order and float noise.
 */
package com.torvibex.orbitx.pointcloud.format;

import com.torvibex.orbit.core.geom.Range;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.tool.spatial.ZRangeProvider;
import com.torvibex.orbitx.pointcloud.format.opc.OPCFile;
import com.torvibex.orbitx.pointcloud.format.opc.file3.OPCReader;
import com.torvibex.orbitx.pointcloud.formula.AttributeFormula;
import com.torvibex.orbitx.pointcloud.model.AttributeValue;
import com.torvibex.orbitx.pointcloud.model.BlockIndex;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.orbitx.pointcloud.model.Grid3D;
import com.torvibex.orbitx.pointcloud.model.PointAttribute;
import com.torvibex.orbitx.pointcloud.model.PointCloudProvider;
import com.torvibex.orbitx.pointcloud.model.PointCloudReaderMR;
import com.torvibex.orbitx.pointcloud.model.PointCloudSelectionParameters;
import com.torvibex.orbitx.pointcloud.model.ReadRequest;
import com.torvibex.orbitx.pointcloud.model.StandardAttributes;
import com.torvibex.orbitx.pointcloud.model.TileIndex;
import com.torvibex.orbitx.pointcloud.util.CloudPointList;
import com.torvibex.orbitx.pointcloud.util.StandardReaders;
import com.torvibex.tool.io.FileContents;
import com.torvibex.tool.io.FileSystem;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;
import java.util.TreeSet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A small OPC file written from a LAS file: its level pyramid, tiles, attributes, batched reads,
 * selection files, the bounds of a reader clipped to a selection, deleted points, and the
 * ground height under a location that the panorama viewer asks of the tools it loads by name.
 */
class OPCFormatTest
{
	/** Selects the points of class 2. */
	private static final class ClassTwo extends AttributeFormula
	{ final PointAttribute attribute = new PointAttribute("Selection","",1,AttributeValue.FALSE);
	  /**
	   * The formula's result attribute is a boolean named Selection with FALSE as its default.
	   */
	  public PointAttribute getFormulaAttribute() { return this.attribute; }
	  public AttributeValue getDefaultAttributeValue() { return new AttributeValue(false); }
	  public void prepareFor(PointCloudReaderMR reader,int level) {}
	  /**
	   * Every block and tile is evaluated point by point, and only the classification attribute is
	   * requested, with no geometry.
	   */
	  public boolean needsGeometry() { return false; }
	  public boolean needsAttribute(int index,PointAttribute a) { return a.hasName(StandardAttributes.CLASSIFICATION.getName()); }
	  public boolean isDefaultBlock(BlockIndex block) { return false; }
	  public boolean isDefaultTile(BlockIndex block,TileIndex tile) { return false; }
	  /**
	   * The value is true exactly for class 2.
	   */
	  public void getFormulaValue(BlockIndex block,TileIndex tile,CloudPoint p,AttributeValue value)
	  { value.setBoolean(p.getNamedAttributeValue(StandardAttributes.CLASSIFICATION.getName()).asInt()==2);
	  }
	}

	/** Selects the points of the 0.3 m square at the corner 1000,2000. */
	private static final class Corner extends AttributeFormula
	{ final PointAttribute attribute = new PointAttribute("Selection","",1,AttributeValue.FALSE);
	  public PointAttribute getFormulaAttribute() { return this.attribute; }
	  public AttributeValue getDefaultAttributeValue() { return new AttributeValue(false); }
	  public void prepareFor(PointCloudReaderMR reader,int level) {}
	  /**
	   * Corner needs the point positions but no attribute.
	   */
	  public boolean needsGeometry() { return true; }
	  public boolean needsAttribute(int index,PointAttribute a) { return false; }
	  public boolean isDefaultBlock(BlockIndex block) { return false; }
	  public boolean isDefaultTile(BlockIndex block,TileIndex tile) { return false; }
	  /**
	   * The comparisons are strict: on the 0.1 m grid below, x from 1000.0 to 1000.2 passes and
	   * the next column does not, as the clipped bounds check shows.
	   */
	  public void getFormulaValue(BlockIndex block,TileIndex tile,CloudPoint p,AttributeValue value)
	  { value.setBoolean(p.getX()<1000.3&&p.getY()<2000.3);
	  }
	}

	/**
	 * For example, (1000.25, 2000.5, 10.75) with class 2 gives 100025,200050,1075,2.
	 */
	private static String key(CloudPoint p)
	{ return Math.round(p.getX()*100)+","+Math.round(p.getY()*100)+","+Math.round(p.getZ()*100)+","+p.getNamedAttributeValue(StandardAttributes.CLASSIFICATION.getName()).asInt();
	}

	/**
	 * All tiles of all blocks of the level are appended to one CloudPointList.
	 */
	private static ArrayList<CloudPoint> readLevel(PointCloudReaderMR reader,int level) throws Exception
	{ CloudPointList points = new CloudPointList(null);
	  for (BlockIndex block:reader.getBlockIndexes(level))
	  { for (TileIndex tile:reader.getBlockTileIndexes(block)) { reader.readTilePoints(tile,ReadRequest.READ_ALL,points); }
	  }
	  return points.getList();
	}

	@Test
	void writtenPyramidReadsBack(@TempDir File dir) throws Exception
	{ // 20 x 20 x 3 points, 0.5 m apart, classes 0..6.
	  ArrayList<double[]> list = new ArrayList<double[]>();
	  // Each row holds x, y, z, intensity i*10, class (i+j+k)%7, a fixed color and time i. That
	  // gives 1200 points from 1000,2000,10 to 1009.5,2009.5,11.
	  for (int i=0;i<20;i+=1) for (int j=0;j<20;j+=1) for (int k=0;k<3;k+=1) { list.add(new double[] {1000+i*0.5,2000+j*0.5,10+k*0.5,i*10,(i+j+k)%7,0x336699,i}); }
	  double[][] points = list.toArray(new double[0][]);
	  File las = new File(dir,"source.las");
	  LASFormatTest.writeLas(las,2,3,points);
	  File opc = new File(dir,"cloud.opc");
	  Properties options = new Properties();
	  // The block size 1.0 comes back as metricCellSize. The loop below checks that level 0 tiles
	  // are 1 m.
	  options.setProperty("block.size","1.0");
	  // This option makes the writer store Classification, which the class checks below read back.
	  options.setProperty("write.attribute.Classification","true");
	  PointCloudProvider source = StandardReaders.getProvider(las.getPath(),ReadRequest.READ_ALL);
	  assertEquals(null,OPCFile.writeFile(opc.getPath(),null,source,options,null));
	  source.close();
	  // getVersion gives 3 for the OPC file and 0 for a file that is not OPC.
	  assertEquals(3,OPCFile.getVersion(opc.getPath()));
	  assertEquals(0,OPCFile.getVersion(las.getPath()));

	  PointCloudReaderMR reader = (PointCloudReaderMR)StandardReaders.getReader(opc.getPath());
	  assertEquals(points.length,reader.getPointCount());
	  assertEquals(1.0,(Double)reader.getProperty("metricCellSize"),0);
	  SpatialBounds bounds = reader.getPointBounds();
	  assertEquals(1000,bounds.getMinX(),1e-6);
	  // The largest y is 2000 + 19 * 0.5 = 2009.5.
	  assertEquals(2009.5,bounds.getMaxY(),1e-6);
	  assertEquals(0,reader.getMinAttributeValue(StandardAttributes.CLASSIFICATION).asInt());
	  assertEquals(6,reader.getMaxAttributeValue(StandardAttributes.CLASSIFICATION).asInt());
	  // Level 0 holds every source point with its class.
	  TreeSet<String> expected = new TreeSet<String>();
	  for (double[] p:points) { expected.add(Math.round(p[0]*100)+","+Math.round(p[1]*100)+","+Math.round(p[2]*100)+","+(int)p[4]); }
	  TreeSet<String> found = new TreeSet<String>();
	  // Every level-0 point keeps the source color 0x336699.
	  for (CloudPoint p:readLevel(reader,0)) { found.add(key(p)); assertEquals(0x336699,p.getColor()); }
	  assertEquals(expected,found);
	  // Pyramid rules: same origin, cells twice as large, never more points, points in their tiles,
	  // the writer stops after the first level below 1000 points.
	  int levels = reader.getLevelCount();
	  // At least two levels must exist: level 0 holds 1200 points, which is not below 1000, so it
	  // cannot be the last level.
	  assertTrue(levels>=2);
	  for (int level=0;level<levels;level+=1)
	  { Grid3D grid = reader.getLevelTileGrid(level);
	    // Tile cells double at each level (1, 2, 4 m and so on), all from the level-0 origin, and
	    // a block spans 32 tile cells.
	    assertEquals(Math.pow(2,level),grid.getCellSizeX(),1e-9);
	    assertEquals(reader.getLevelTileGrid(0).getX0(),grid.getX0(),1e-9);
	    assertEquals(grid.getCellSizeX()*32,reader.getLevelBlockGrid(level).getCellSizeX(),1e-9);
	    long count = reader.getLevelPointCount(level);
	    if (level>0) { assertTrue(count<=reader.getLevelPointCount(level-1)); }
	    // Only the last level is below 1000 points; every earlier level has at least 1000.
	    assertEquals(level==levels-1,count<1000,"level "+level);
	    long blockPoints = 0;
	    for (BlockIndex block:reader.getBlockIndexes(level))
	    { long tilePoints = 0;
	      for (TileIndex tile:reader.getBlockTileIndexes(block))
	      { tilePoints += tile.getPointCount();
	        CloudPointList tilePointList = new CloudPointList(null);
	        reader.readTilePoints(tile,ReadRequest.READ_ALL,tilePointList);
	        // A tile's lower corner is the grid origin plus its index times the cell size. Points
	        // are checked in X and Z against that cell with a tolerance of 1e-4.
	        double x0 = grid.getX0()+tile.getGridIndex().x*grid.getCellSizeX();
	        double z0 = grid.getZ0()+tile.getGridIndex().z*grid.getCellSizeZ();
	        for (CloudPoint p:tilePointList.getList())
	        { assertTrue(p.getX()>=x0-1e-4&&p.getX()<=x0+grid.getCellSizeX()+1e-4,"x in tile");
	          assertTrue(p.getZ()>=z0-1e-4&&p.getZ()<=z0+grid.getCellSizeZ()+1e-4,"z in tile");
	        }
	      }
	      // Point counts add up: the tiles to their block, and the blocks to the level.
	      assertEquals(block.getPointCount(),tilePoints);
	      blockPoints += tilePoints;
	    }
	    assertEquals(count,blockPoints);
	  }
	  // Batched reads: the first pass requests, the second decodes the same points.
	  OPCReader opcReader = OPCReader.openFile(opc.getPath(),true);
	  FileContents request = new FileContents();
	  TileIndex tile = opcReader.getAllTileIndexes(true)[0];
	  // Called with an empty FileContents, this first call leaves part requests in it, as the next
	  // assertion requires.
	  opcReader.readTilePoints2(tile,ReadRequest.READ_ALL,request);
	  assertTrue(request.getPartCount()>0);
	  // readFileContents loads the requested parts. The second call then decodes exactly the
	  // tile's point count from them.
	  FileContents loaded = FileSystem.readFileContents(request);
	  assertEquals(tile.getPointCount(),opcReader.readTilePoints2(tile,ReadRequest.READ_ALL,loaded).size());
	  // A 3D view without a fetch radius reads the whole cloud, at its finest level.
	  ViewDefinition map = new ViewDefinition(200,100,0,ViewDefinition.DEFAULT_RESOLUTION);
	  // The 2 x 1 m map box inside the cloud is turned into a 3D view.
	  map.setBoxSystemArea(1000,2000,1002,2001,0.0);
	  ViewDefinition view = ViewDefinition.toView3D(map);
	  long viewPoints = 0;
	  // With null arguments, the counts of the returned tiles still add up to all 1200 points.
	  for (TileIndex t:opcReader.getTileIndexesView3D(null,view,null,null)) { viewPoints += t.getPointCount(); }
	  assertEquals(points.length,viewPoints);
	  opcReader.close();
	  reader.close();
	}

	@Test
	void selectionAndDeleteFiles(@TempDir File dir) throws Exception
	{ ArrayList<double[]> list = new ArrayList<double[]>();
	  // 30 x 30 x 2 = 1800 points, 0.4 m apart, with class (3i + j + k) % 5.
	  for (int i=0;i<30;i+=1) for (int j=0;j<30;j+=1) for (int k=0;k<2;k+=1) { list.add(new double[] {i*0.4,j*0.4,k*0.4,1,(i*3+j+k)%5,0,0}); }
	  File las = new File(dir,"source.las");
	  double[][] points = list.toArray(new double[0][]);
	  // toArray copies only the references, so shifting these rows also shifts the rows in list.
	  // The classes counted from list are unaffected.
	  for (double[] p:points) { p[0] += 1000; p[1] += 2000; p[2] += 10; }
	  LASFormatTest.writeLas(las,2,1,points);
	  // For each i and k, j from 0 to 29 hits class 2 six times, so classTwo = 30 * 2 * 6 = 360,
	  // and 1440 points remain after deletion.
	  long classTwo = list.stream().filter(p->(int)p[4]==2).count();
	  File opc = new File(dir,"cloud.opc");
	  Properties options = new Properties();
	  options.setProperty("block.size","2.0");
	  options.setProperty("write.attribute.Classification","true");
	  PointCloudProvider source = StandardReaders.getProvider(las.getPath(),ReadRequest.READ_ALL);
	  OPCFile.writeFile(opc.getPath(),null,source,options,null);
	  source.close();

	  String ops = new File(dir,"class2.ops").getPath();
	  // Opening the OPC file with this selection file yields only the 360 class-2 points, as
	  // checked below.
	  OPCFile.createSelectionFile(opc.getPath(),ops,new ClassTwo().getFormulaAttribute(),new ClassTwo(),null);
	  PointCloudReaderMR selected = OPCFile.createReader(opc.getPath(),ops);
	  ArrayList<CloudPoint> kept = readLevel(selected,0);
	  assertEquals(classTwo,kept.size());
	  for (CloudPoint p:kept) { assertEquals(2,p.getNamedAttributeValue(StandardAttributes.CLASSIFICATION.getName()).asInt()); }
	  selected.close();

	  // Merging a selection with itself changes nothing; deleting it hides those points.
	  String merged = new File(dir,"merged.ops").getPath();
	  ArrayList<String> sources = new ArrayList<String>();
	  sources.add(ops);
	  sources.add(ops);
	  OPCFile.mergeSelectionFiles(opc.getPath(),sources,merged,null);
	  PointCloudReaderMR mergedReader = OPCFile.createReader(opc.getPath(),merged);
	  assertEquals(classTwo,readLevel(mergedReader,0).size());
	  mergedReader.close();
	  // deletePoints changes the OPC file itself: a reader opened afterwards with no selection no
	  // longer sees the selected points.
	  OPCFile.deletePoints(opc.getPath(),ops,null);
	  PointCloudReaderMR afterDelete = OPCFile.createReader(opc.getPath());
	  ArrayList<CloudPoint> remaining = readLevel(afterDelete,0);
	  assertEquals(points.length-classTwo,remaining.size());
	  for (CloudPoint p:remaining) { assertTrue(p.getNamedAttributeValue(StandardAttributes.CLASSIFICATION.getName()).asInt()!=2); }
	  afterDelete.close();
	}

	@Test
	void clippedReaderHasBoundsOfSelection(@TempDir File dir) throws Exception
	{ ArrayList<double[]> list = new ArrayList<double[]>();
	  // 40 x 40 points 0.1 m apart, with z rising 0.05 m per step in X, so the cloud spans 3.9 m
	  // in X.
	  for (int i=0;i<40;i+=1) for (int j=0;j<40;j+=1) { list.add(new double[] {1000+i*0.1,2000+j*0.1,10+i*0.05,1,1,0,0}); }
	  File las = new File(dir,"source.las");
	  LASFormatTest.writeLas(las,2,1,list.toArray(new double[0][]));
	  File opc = new File(dir,"cloud.opc");
	  PointCloudProvider source = StandardReaders.getProvider(las.getPath(),ReadRequest.READ_ALL);
	  OPCFile.writeFile(opc.getPath(),null,source,new Properties(),null);
	  source.close();
	  String ops = new File(dir,"corner.ops").getPath();
	  OPCFile.createSelectionFile(opc.getPath(),ops,new Corner().getFormulaAttribute(),new Corner(),null);
	  PointCloudReaderMR reader = OPCFile.createReader(opc.getPath());
	  assertEquals(3.9,reader.getPointBounds().getSizeX(),1e-3);
	  // Corner keeps i and j from 0 to 2, so the clipped bounds end at x 1000.2, y 2000.2 and z 10
	  // + 2 * 0.05 = 10.1.
	  PointCloudReaderMR clipped = reader.clipToSelection(new PointCloudSelectionParameters(ops));
	  SpatialBounds bounds = clipped.getPointBounds();
	  assertEquals(1000,bounds.getMinX(),1e-3);
	  assertEquals(1000.2,bounds.getMaxX(),1e-3);
	  assertEquals(2000.2,bounds.getMaxY(),1e-3);
	  assertEquals(10.1,bounds.getMaxZ(),1e-3);
	  clipped.close();
	  reader.close();
	}

	@Test
	void groundHeightUnderLocationLoadedByName(@TempDir File dir) throws Exception
	{ // A ground at 10 m sloping 0.1 m per m along X, and a pole of 3 m at 1002,2002.
	  ArrayList<double[]> list = new ArrayList<double[]>();
	  // The ground points have class 2, and z rises 0.01 m for each 0.1 m step in X.
	  for (int i=0;i<40;i+=1) for (int j=0;j<40;j+=1) { list.add(new double[] {1000+i*0.1,2000+j*0.1,10+i*0.01,1,2,0,0}); }
	  // The pole points are class 1 with z = 10.2 + k * 0.1, from 10.3 up to 13.2.
	  for (int k=1;k<=30;k+=1) { list.add(new double[] {1002,2002,10.2+k*0.1,1,1,0,0}); }
	  File las = new File(dir,"source.las");
	  LASFormatTest.writeLas(las,2,1,list.toArray(new double[0][]));
	  File opc = new File(dir,"cloud.opc");
	  PointCloudProvider source = StandardReaders.getProvider(las.getPath(),ReadRequest.READ_ALL);
	  // The CRS code is written so the query below can pass the same code.
	  OPCFile.writeFile(opc.getPath(),"31370",source,new Properties(),null);
	  source.close();
	  // The panorama viewer loads the tools by name.
	  ZRangeProvider tools = (ZRangeProvider)Class.forName("com.torvibex.orbitx.pointcloud.util.SpatialTools").getConstructor().newInstance();
	  // A 1.0 m box at the pole.
	  Range range = tools.getBoxZRangeXYDesktop(opc.getPath(),"31370",1002,2002,1.0);
	  assertTrue(range.isValid());
	  // 10.15 is the ground height at x 1001.5, 0.5 m left of the pole.
	  assertEquals(10.15,range.getMin(),1e-3);
	  // 13.2 is the top point of the pole.
	  assertEquals(13.2,range.getMax(),1e-3);
	  // x 990 lies outside the cloud, which starts at x 1000, so the range found there is invalid.
	  assertFalse(tools.getBoxZRangeXYDesktop(opc.getPath(),"31370",990,2002,1.0).isValid());
	}
}
