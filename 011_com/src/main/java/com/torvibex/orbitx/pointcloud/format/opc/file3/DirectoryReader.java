package com.torvibex.orbitx.pointcloud.format.opc.file3;

import com.torvibex.orbitx.pointcloud.format.opc.util.ContainerFilePart;
import com.torvibex.orbitx.pointcloud.model.BlockIndex;
import com.torvibex.orbitx.pointcloud.model.TileIndex;
import com.torvibex.tool.io.FileContents;

import java.util.Arrays;

/**
 * Reader of the directories of one level: its counts, its blocks and its tiles. The block and
 * tile directories are either prefetched with the batched read or loaded when first needed.
 */
final class DirectoryReader
{	private FileReader fileReader;
	private int level;
	private DirectoryRecord record;
	private BlockIndex[] blocks;
	private TileIndex[] tiles;

	DirectoryReader(FileReader fileReader,int level)
	{ this.fileReader = fileReader;
	  this.level      = level;
	}

	private ContainerFilePart getPart(String name)
	{ ContainerFilePart part = this.fileReader.getContainer().getPart(this.level+"."+name);
	  if (part==null) { throw new RuntimeException("DirectoryReader : Missing part '"+this.level+"."+name+"' in '"+this.fileReader.getPath()+"'"); }
	  return part;
	}

	private static byte[] fetch(ContainerFilePart part,FileContents contents,boolean[] loaded)
	{ byte[] data = contents.readFilePart(part.getFileAccess().getFileName(),part.getOffset(),(int)part.getSize());
	  if (data==null) { part.getFileAccess().request(contents,part.getOffset(),(int)part.getSize()); loaded[0] = false; }
	  return data;
	}

	/**
	 * First call: requests the ranges in contents; second call (same arguments, contents loaded):
	 * parses them. With all, the block and tile directories are read too.
	 */
	final void read(boolean all,FileContents contents)
	{ boolean[] loaded = new boolean[] {true};
	  byte[] recordData = fetch(this.getPart("directory"),contents,loaded);
	  byte[] blockData = null;
	  byte[] tileData = null;
	  if (all)
	  { blockData = fetch(this.getPart("block.directory"),contents,loaded);
	    tileData = fetch(this.getPart("tile.directory"),contents,loaded);
	  }
	  if (!loaded[0]) { return; }
	  this.record = DirectoryRecord.parse(recordData);
	  if (all)
	  { synchronized (this)
	    { this.blocks = BlockRecord.parse(blockData,this.level,this.getFirstNumber(false));
	      this.tiles = TileRecord.parse(tileData,this.level,this.getFirstNumber(true));
	    }
	  }
	}

	/** The number of the first tile (or block) of the level: tiles and blocks are numbered over all levels. */
	private int getFirstNumber(boolean tiles)
	{ int first = 0;
	  for (int l=0;l<this.level;l+=1)
	  { DirectoryRecord r = this.fileReader.getDirectoryReader(l).getRecord();
	    first += (tiles?r.getTileCount():r.getBlockCount());
	  }
	  return first;
	}

	private synchronized void loadIndexes() throws Exception
	{ if (this.blocks!=null) { return; }
	  this.tiles = TileRecord.parse(this.getPart("tile.directory").readAll(),this.level,this.getFirstNumber(true));
	  this.blocks = BlockRecord.parse(this.getPart("block.directory").readAll(),this.level,this.getFirstNumber(false));
	}

	/**
	 * The blocks of the level from a batched read, or null after requesting them (first call).
	 */
	final synchronized BlockIndex[] fetchBlocks(FileContents contents)
	{ if (this.blocks!=null) { return this.blocks; }
	  boolean[] loaded = new boolean[] {true};
	  byte[] data = fetch(this.getPart("block.directory"),contents,loaded);
	  if (!loaded[0]) { return null; }
	  return BlockRecord.parse(data,this.level,this.getFirstNumber(false));
	}

	/**
	 * The tiles of a block from a batched read, or null after requesting them (first call).
	 */
	final synchronized TileIndex[] fetchTiles(BlockIndex block,FileContents contents) throws Exception
	{ if (this.tiles!=null) { return this.getTiles(block); }
	  ContainerFilePart part = this.getPart("tile.directory");
	  long offset = part.getOffset()+block.getTileIndex()*TileRecord.SIZE;
	  int length = block.getTileCount()*TileRecord.SIZE;
	  byte[] data = contents.readFilePart(part.getFileAccess().getFileName(),offset,length);
	  if (data==null) { part.getFileAccess().request(contents,offset,length); return null; }
	  return TileRecord.parse(data,this.level,this.getFirstNumber(true)+(int)block.getTileIndex());
	}

	final DirectoryRecord getRecord()
	{ return this.record;
	}

	final int getLevel()
	{ return this.level;
	}

	/** All blocks of the level. */
	final BlockIndex[] getBlocks() throws Exception
	{ this.loadIndexes();
	  return this.blocks;
	}

	/** All tiles of the level. */
	final TileIndex[] getTiles() throws Exception
	{ this.loadIndexes();
	  return this.tiles;
	}

	/** The tiles of a block of this level. */
	final TileIndex[] getTiles(BlockIndex block) throws Exception
	{ this.loadIndexes();
	  int first = (int)block.getTileIndex();
	  return Arrays.copyOfRange(this.tiles,first,first+block.getTileCount());
	}
}
