/*
 * Reads a text list of point cloud paths and exposes them as one point cloud. The constructor
 * reads and filters the list, then builds a single GroupReader from it. Every other method
 * forwards to that group, so the constructor must succeed before any call and close ends use of
 * the group.
 */
package com.torvibex.orbitx.pointcloud.format.ocp.file;

import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbitx.pointcloud.model.AttributeValue;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.orbitx.pointcloud.model.PointAttribute;
import com.torvibex.orbitx.pointcloud.model.PointCloudReader;
import com.torvibex.orbitx.pointcloud.model.ReadRequest;
import com.torvibex.orbitx.pointcloud.model.TileIndex;
import com.torvibex.orbitx.pointcloud.util.CloudPointList;
import com.torvibex.orbitx.pointcloud.util.GroupReader;
import com.torvibex.tool.Files;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Reader of an OCP file: a text file listing point cloud files, one path a line (relative paths
 * from the folder of the OCP file; empty lines and lines starting with '#' are skipped), read
 * together as one point cloud.
 */
public final class OCPReader implements PointCloudReader
{	private GroupReader group;

	/**
	 * The whole list is read and resolved before the group is built; a list without any usable
	 * entry throws, so no reader exists for it.
	 */
	public OCPReader(String path) throws Exception
	{ ArrayList<String> files = new ArrayList<String>();
	  for (String line:FileSystem.readWholeTextFile(path))
	  { String name = line.trim();
	    // Trimming comes before both checks, so a line of only spaces is skipped as empty, and "
	    // # note" with leading spaces is skipped as a comment.
	    if (name.length()==0||name.startsWith("#")) { continue; }
	    // Entries are not deduplicated: a file listed twice is added twice and passed twice to the
	    // group.
	    files.add(Files.getAbsolute(path,name));
	  }
	  // A list holding only comments and blank lines ends up here, since nothing was added to
	  // files.
	  if (files.isEmpty()) { throw new RuntimeException("OCPReader : '"+path+"' lists no point cloud files"); }
	  // The count reported is the number of kept entries, duplicates included.
	  Message.print("OCPReader","Opening "+files.size()+" point cloud files of '"+path+"'");
	  // The array keeps the order of the list lines, which is the order the group receives the
	  // files in.
	  this.group = new GroupReader(files.toArray(new String[0]));
	}

	/** The reader of the listed files. */
	public final GroupReader getGroupReader()
	{ return this.group;
	}

	/**
	 * From here each method passes its arguments unchanged to the group and returns what the group
	 * returns; no state of this reader is involved besides the group itself.
	 */
	public final void close() { this.group.close(); }
	public final PointAttribute[] getPointAttributes() throws Exception { return this.group.getPointAttributes(); }
	public final boolean hasPointData(String name) throws Exception { return this.group.hasPointData(name); }
	public final long getPointCount() throws Exception { return this.group.getPointCount(); }
	public final SpatialBounds getPointBounds() throws Exception { return this.group.getPointBounds(); }
	public final AttributeValue getMinAttributeValue(PointAttribute attribute) throws Exception { return this.group.getMinAttributeValue(attribute); }
	public final AttributeValue getMaxAttributeValue(PointAttribute attribute) throws Exception { return this.group.getMaxAttributeValue(attribute); }
	public final TileIndex[] getAllTileIndexes(boolean baseLevelOnly) throws Exception { return this.group.getAllTileIndexes(baseLevelOnly); }
	public final Iterator<TileIndex> getTileIndexIterator(boolean baseLevelOnly) throws Exception { return this.group.getTileIndexIterator(baseLevelOnly); }
	public final TileIndex[] getTileIndexesBox2D(String cloudCRS,String viewCRS,SpatialBounds area,double pixelSize) throws Exception { return this.group.getTileIndexesBox2D(cloudCRS,viewCRS,area,pixelSize); }
	public final TileIndex[] getTileIndexesBox2D(String cloudCRS,String viewCRS,SpatialBounds area,int level) throws Exception { return this.group.getTileIndexesBox2D(cloudCRS,viewCRS,area,level); }
	public final TileIndex[] getTileIndexesBox3D(String cloudCRS,String viewCRS,SpatialBounds box,double pixelSize) throws Exception { return this.group.getTileIndexesBox3D(cloudCRS,viewCRS,box,pixelSize); }
	public final TileIndex[] getTileIndexesBox3D(String cloudCRS,String viewCRS,SpatialBounds box,int level) throws Exception { return this.group.getTileIndexesBox3D(cloudCRS,viewCRS,box,level); }
	/**
	 * The level is passed through as the Integer it is, null included.
	 */
	public final TileIndex[] getTileIndexesView3D(String cloudCRS,ViewDefinition view,SpatialBounds clip,Integer level) throws Exception { return this.group.getTileIndexesView3D(cloudCRS,view,clip,level); }
	public final void readTilePoints(TileIndex tile,ReadRequest request,CloudPointList points) throws Exception { this.group.readTilePoints(tile,request,points); }
	public final CloudPoint[] getTilePoints(long[] pointIndexes,ReadRequest request) throws Exception { return this.group.getTilePoints(pointIndexes,request); }
	public final boolean supportsMultiResolution() { return this.group.supportsMultiResolution(); }
	public final boolean hasMultiResolution() throws Exception { return this.group.hasMultiResolution(); }
	/**
	 * Multi-resolution support, presence and building are all decided by the group, not by this
	 * list reader.
	 */
	public final void makeMultiResolution(ProgressMonitor monitor) throws Exception { this.group.makeMultiResolution(monitor); }
}
