package com.torvibex.orbitx.pointcloud.format;

import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbitx.pointcloud.model.AttributeValue;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.orbitx.pointcloud.model.GridPoint3D;
import com.torvibex.orbitx.pointcloud.model.PointAttribute;
import com.torvibex.orbitx.pointcloud.model.PointCloudReader;
import com.torvibex.orbitx.pointcloud.model.ReadRequest;
import com.torvibex.orbitx.pointcloud.model.TileIndex;
import com.torvibex.orbitx.pointcloud.util.CloudPointList;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Base of the readers of point files without a spatial index (LAS, LAZ): the points are read in
 * file order, and each run of TILE_POINTS points is one tile of a single level. The bounds of the
 * tiles and the value ranges of the attributes come from one scan of the file when first needed.
 */
public abstract class TiledFileReader implements PointCloudReader
{	/** Points per tile. */
	protected static final int TILE_POINTS = 65536;

	private TileIndex[] tiles;
	private SpatialBounds[] tileBounds;
	private AttributeValue[] minValues;
	private AttributeValue[] maxValues;

	/**
	 * Appends count points from point index first (index order) to the list; each point gets its
	 * index.
	 */
	protected abstract void readPoints(long first,int count,ReadRequest request,ArrayList<CloudPoint> points) throws Exception;

	/** The name of the file, for messages. */
	protected abstract String getPath();

	private synchronized TileIndex[] getTiles() throws Exception
	{ if (this.tiles==null)
	  { long count = this.getPointCount();
	    int tileCount = (int)((count+TILE_POINTS-1)/TILE_POINTS);
	    this.tiles = new TileIndex[tileCount];
	    for (int i=0;i<tileCount;i+=1)
	    { long first = (long)i*TILE_POINTS;
	      this.tiles[i] = new TileIndex(0,i,new GridPoint3D(i,0,0),first,(int)Math.min(TILE_POINTS,count-first));
	    }
	  }
	  return this.tiles;
	}

	/** Reads the file once for the tile bounds and the attribute value ranges. */
	private synchronized void scan() throws Exception
	{ if (this.tileBounds!=null) { return; }
	  TileIndex[] all = this.getTiles();
	  PointAttribute[] attributes = this.getPointAttributes();
	  SpatialBounds[] bounds = new SpatialBounds[all.length];
	  AttributeValue[] mins = new AttributeValue[attributes.length];
	  AttributeValue[] maxs = new AttributeValue[attributes.length];
	  Message.print("TiledFileReader","Scanning "+all.length+" tiles of '"+this.getPath()+"'");
	  ArrayList<CloudPoint> points = new ArrayList<CloudPoint>();
	  for (int t=0;t<all.length;t+=1)
	  { points.clear();
	    this.readPoints(all[t].getPointIndex(),all[t].getPointCount(),ReadRequest.READ_ALL,points);
	    bounds[t] = new SpatialBounds();
	    for (CloudPoint p:points)
	    { bounds[t].addXYZ(p.getX(),p.getY(),p.getZ());
	      for (int a=0;a<attributes.length;a+=1)
	      { AttributeValue v = p.getNamedAttributeValue(attributes[a].getName());
	        if (v==null||v.isEmpty()) { continue; }
	        if (mins[a]==null||v.asDouble()<mins[a].asDouble()) { mins[a] = new AttributeValue(); v.copyTo(mins[a]); }
	        if (maxs[a]==null||v.asDouble()>maxs[a].asDouble()) { maxs[a] = new AttributeValue(); v.copyTo(maxs[a]); }
	      }
	    }
	  }
	  this.minValues = mins;
	  this.maxValues = maxs;
	  this.tileBounds = bounds;
	}

	public boolean hasPointData(String name) throws Exception
	{ return PointAttribute.indexOfName(this.getPointAttributes(),name)>=0;
	}

	public final AttributeValue getMinAttributeValue(PointAttribute attribute) throws Exception
	{ int a = PointAttribute.indexOfName(this.getPointAttributes(),attribute.getName());
	  if (a<0) { return null; }
	  this.scan();
	  return this.minValues[a];
	}

	public final AttributeValue getMaxAttributeValue(PointAttribute attribute) throws Exception
	{ int a = PointAttribute.indexOfName(this.getPointAttributes(),attribute.getName());
	  if (a<0) { return null; }
	  this.scan();
	  return this.maxValues[a];
	}

	/** All tiles (there is only the base level). */
	public final TileIndex[] getAllTileIndexes(boolean baseLevelOnly) throws Exception
	{ return this.getTiles().clone();
	}

	public final Iterator<TileIndex> getTileIndexIterator(boolean baseLevelOnly) throws Exception
	{ return Arrays.asList(this.getTiles()).iterator();
	}

	private TileIndex[] getTilesInBox(SpatialBounds box,boolean useZ) throws Exception
	{ this.scan();
	  ArrayList<TileIndex> found = new ArrayList<TileIndex>();
	  TileIndex[] all = this.getTiles();
	  for (int t=0;t<all.length;t+=1)
	  { SpatialBounds b = this.tileBounds[t];
	    if (!b.isValid()) { continue; }
	    if (useZ?b.hasOverlap3D(box):b.hasOverlap2D(box)) { found.add(all[t]); }
	  }
	  return found.toArray(new TileIndex[0]);
	}

	/** The tiles overlapping the area; the pixel size does not matter with a single level. */
	public final TileIndex[] getTileIndexesBox2D(String cloudCRS,String viewCRS,SpatialBounds area,double pixelSize) throws Exception
	{ return this.getTilesInBox(area.transformToCRS(viewCRS,cloudCRS),false);
	}

	public final TileIndex[] getTileIndexesBox2D(String cloudCRS,String viewCRS,SpatialBounds area,int level) throws Exception
	{ return this.getTilesInBox(area.transformToCRS(viewCRS,cloudCRS),false);
	}

	public final TileIndex[] getTileIndexesBox3D(String cloudCRS,String viewCRS,SpatialBounds box,double pixelSize) throws Exception
	{ return this.getTilesInBox(box.transformToCRS(viewCRS,cloudCRS),true);
	}

	public final TileIndex[] getTileIndexesBox3D(String cloudCRS,String viewCRS,SpatialBounds box,int level) throws Exception
	{ return this.getTilesInBox(box.transformToCRS(viewCRS,cloudCRS),true);
	}

	/** The tiles within the fetch radius of the view origin (the whole cloud without one) and the clip box. */
	public final TileIndex[] getTileIndexesView3D(String cloudCRS,ViewDefinition view,SpatialBounds clip,Integer level) throws Exception
	{ Coord3dDouble o = view.getOrigin3D();
	  double r = view.getFetchRadius();
	  // A view without a fetch radius (0) reads the whole cloud.
	  SpatialBounds box = (r>0?SpatialBounds.fromXYZ(o.getX()-r,o.getY()-r,o.getZ()-r,o.getX()+r,o.getY()+r,o.getZ()+r)
	                          :this.getPointBounds().transformToCRS(cloudCRS,view.getCRS()));
	  if (clip!=null)
	  { box = SpatialBounds.fromXYZ(Math.max(box.getMinX(),clip.getMinX()),Math.max(box.getMinY(),clip.getMinY()),Math.max(box.getMinZ(),clip.getMinZ()),
	                                Math.min(box.getMaxX(),clip.getMaxX()),Math.min(box.getMaxY(),clip.getMaxY()),Math.min(box.getMaxZ(),clip.getMaxZ()));
	  }
	  return this.getTileIndexesBox3D(cloudCRS,view.getCRS(),box,0);
	}

	public final void readTilePoints(TileIndex tile,ReadRequest request,CloudPointList points) throws Exception
	{ this.readPoints(tile.getPointIndex(),tile.getPointCount(),request,points.getList());
	}

	public final CloudPoint[] getTilePoints(long[] pointIndexes,ReadRequest request) throws Exception
	{ CloudPoint[] result = new CloudPoint[pointIndexes.length];
	  ArrayList<CloudPoint> one = new ArrayList<CloudPoint>(1);
	  long count = this.getPointCount();
	  for (int i=0;i<pointIndexes.length;i+=1)
	  { if (pointIndexes[i]<0||pointIndexes[i]>=count) { continue; }
	    one.clear();
	    this.readPoints(pointIndexes[i],1,request,one);
	    if (one.size()>0) { result[i] = one.get(0); }
	  }
	  return result;
	}

	public final boolean supportsMultiResolution()
	{ return false;
	}

	public final boolean hasMultiResolution()
	{ return false;
	}

	/** These files hold a single level; a pyramid needs a conversion to OPC. */
	public final void makeMultiResolution(ProgressMonitor monitor) throws Exception
	{ throw new RuntimeException("TiledFileReader : '"+this.getPath()+"' cannot hold levels; convert it to OPC for a multi-resolution pyramid");
	}
}
