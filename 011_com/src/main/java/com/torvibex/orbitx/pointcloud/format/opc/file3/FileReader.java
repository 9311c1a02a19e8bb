/*
 * Keeps an open OPC3 container together with the readers for its levels and attributes. open reads
 * the record in the container's "file" part and checks its license flag bits. load then builds
 * directory and geometry readers per level and the embedded attribute readers, in two passes over
 * one batched contents request, adds matching .opa files found beside the file and logs the
 * structure. External attribute files named by attribute parameters are opened on demand and
 * cached by path, and an .opd sibling, when present, is held as the delete reader. As a
 * FileMonitorListener it reports these extra files and closes them on request; close releases
 * everything.
 */
package com.torvibex.orbitx.pointcloud.format.opc.file3;

import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbitx.pointcloud.format.opc.util.ContainerFile;
import com.torvibex.orbitx.pointcloud.format.opc.util.ContainerFilePart;
import com.torvibex.orbitx.pointcloud.model.Grid3D;
import com.torvibex.orbitx.pointcloud.model.PointCloudAttributeParameters;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.Strings;
import com.torvibex.tool.io.FileContents;
import com.torvibex.tool.io.FileMonitor;
import com.torvibex.tool.io.FileMonitorListener;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.license.Resources;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;

import java.util.ArrayList;
import java.util.TreeMap;

final class FileReader implements FileMonitorListener
{	private String filePath;
	private ContainerFile container;
	private FileRecord fileRecord;
	/**
	 * One directory reader per level, indexed by level number; null until load runs.
	 */
	private DirectoryReader directoryReaders[];
	private GeometryReader geometryReaders[];
	private AttributeReader attributeReaders[];
	/**
	 * Reader for the .opd sibling, or null when there is none; createdFile replaces it and
	 * releaseFile or close clears it.
	 */
	private ExternalAttributeReader deleteFileReader;
	/**
	 * Parameters per attribute name, keyed ignoring case; they decide which external files
	 * getAttributeReader and getAllAttributeReaders open.
	 */
	private TreeMap<String,PointCloudAttributeParameters> attributeParameters;
	/**
	 * External attribute readers opened on demand, keyed by file path in the map's default order;
	 * getExternalAttributeReader and the monitor callbacks synchronize on this map.
	 */
	private TreeMap<String,ExternalAttributeReader> externalAttributeReaders;

	/**
	 * With readAttributes true the constructor loads at once through load(false), which flags
	 * every level; open passes false and calls load itself. The monitor listener is registered
	 * last.
	 */
	FileReader(String filePath,ContainerFile container,FileRecord fileRecord,boolean readAttributes,boolean readAttributeOverwrites) throws Exception
	{ this.filePath                  = filePath;
	  this.container                 = container;
	  this.fileRecord                = fileRecord;
	  this.directoryReaders          = null;
	  this.geometryReaders           = null;
	  this.attributeReaders          = null;
	  this.deleteFileReader          = null;
	  this.attributeParameters       = new TreeMap<String,PointCloudAttributeParameters>(Strings.getCaseInsensitiveComparator());
	  if (readAttributes) { this.load(false); }
	  this.externalAttributeReaders  = new TreeMap<String,ExternalAttributeReader>();
	  FileMonitor.addListener(this);
	}
 
	/**
	 * The license check on the record's flag bits runs before any level data is read, and the
	 * delete file is attached only after load; readAll is passed to load as its isLazyLoading
	 * argument.
	 */
	static FileReader open(String filePath,boolean readAll) throws Exception
	{ ContainerFile container = ContainerFile.read(filePath,"OPC3");
	  ContainerFilePart part = container.getPart("file");
	  FileRecord fileRecord = FileRecord.read(part.getFileAccess(),part.getOffset(),part.getSize());
	  Resources.isOpenAllowed(filePath,licenseTypeFromBits(fileRecord.getFlags()),true);
	  FileReader r = new FileReader(filePath,container,fileRecord,false,false).load(readAll);
	  
	  // The delete file is this path with its extension changed to opd; it is opened only if it
	  // exists now, and createdFile opens one that appears later.
	  String deleteFilePath = FileSystem.replaceExtension(r.filePath,"opd");
	  if (FileSystem.fileExists(deleteFilePath))
	  { Message.print("FileReader","Opening 'delete' file '"+deleteFilePath+"'");
		r.deleteFileReader = new ExternalAttributeReader(deleteFilePath);
	    r.deleteFileReader.attach(r);
	  }

	  return r;
	}
	
	/**
	 * Looks in the OPC file's directory for .opa files whose names start with the base name plus
	 * ".attribute.". It lists with listFiles when the setting opc.reader.scan.subdirs is true, the
	 * default, and with listChildren otherwise. Each match is appended after the embedded readers,
	 * so it becomes part of attributeReaders. Nothing is added when the path has no parent.
	 */
	private void addExternalAttributes(ArrayList<AttributeReader> attributes) throws Exception
	{ ArrayList<ExternalAttributeReader> externalAttributes = new ArrayList<ExternalAttributeReader>();

	  // Look for external attribute files next to this file.
	  Message.print("FileReader","Scanning for external attributes (subdirs)");
	  String filePathPath = FileSystem.getParentFile(this.filePath);
	  if (filePathPath==null) { return; }
	  String filePathName = FileSystem.getName(this.filePath,false);
	  String attributesPrefix = filePathName+".attribute.";
	  boolean scanSubdirs = Settings.get("opc.reader.scan.subdirs","true").equalsIgnoreCase("true");
	  String filePaths[] = (scanSubdirs?FileSystem.listFiles(filePathPath):FileSystem.listChildren(filePathPath));
	  for (String attributePath:filePaths)
	  { String attributeFileName = FileSystem.getName(attributePath,true);
	    if ((Strings.endsWith(attributeFileName,".opa"))&&(Strings.startsWith(attributeFileName,attributesPrefix)))
		{ Message.print("FileReader","Adding external attribute file '"+attributePath+"' ("+attributeFileName+")");
		  ExternalAttributeReader external = new ExternalAttributeReader(attributePath);
	      externalAttributes.add(external);
		  
		  // Rename internal attribute with the same name as the external attribute.
		  String newName = external.getAttribute().getName();
		  for (AttributeReader internal:attributes)
		  { if (Strings.equalsIgnoreCase(internal.getAttribute().getName(),newName))
		    { String replace = newName+"0";
		      Message.print("FileReader","Overriding the embedded attribute name to '"+replace+"'");
		      internal.getAttribute().setName(replace);
		    }
		  }
		}
	  }
	  Message.print("FileReader","Found "+externalAttributes.size()+" external attributes");

	  // Append the external attributes to the list.
	  for (AttributeReader external:externalAttributes) { attributes.add(external); }
	}

	/**
	 * Every reader's read is called twice: first with the empty request object, then with the
	 * contents that FileSystem.readFileContents returned for that request, so all the parts come
	 * from one batched read.
	 */
	private FileReader load(boolean isLazyLoading) throws Exception
	{ Message.print("FileReader","Opening OPC with "+this.fileRecord.getLevelCount()+" levels (crs "+this.fileRecord.getCRS()+", lazy? "+isLazyLoading+")");
	  Message.print("FileReader","Container has "+this.container.getPartCount()+" parts");
	  Message.print("FileReader","Loading "+this.fileRecord.getLevelCount()+" levels and "+this.fileRecord.getAttributeCount()+" embedded attributes");

	  // Open directories and attributes.
	  FileContents contentsRequest = new FileContents();
	  // When lazy, only the last six levels pass true: with 10 levels prefetchLevel is 4, so
	  // levels 4 to 9 pass true and 0 to 3 pass false, and with 3 levels the -3 is clamped to 0.
	  // Without lazy loading every level passes true.
	  int lazyLevels = 6;
	  int prefetchLevel = -1;
	  if (prefetchLevel<0) { prefetchLevel = this.fileRecord.getLevelCount()-lazyLevels; }
	  if (prefetchLevel<0) { prefetchLevel = 0; }
	  if (isLazyLoading==false) { prefetchLevel = 0; }
	  Message.print("FileReader","Prefetching from level "+prefetchLevel);
	  this.directoryReaders = new DirectoryReader[this.fileRecord.getLevelCount()];
	  for (int i=0;i<this.directoryReaders.length;i+=1)
	  { this.directoryReaders[i] = new DirectoryReader(this,i);
	    this.directoryReaders[i].read((i>=prefetchLevel),contentsRequest);
	  }
	  this.geometryReaders = new GeometryReader[this.fileRecord.getLevelCount()];
	  for (int i=0;i<this.geometryReaders.length;i+=1)
	  { this.geometryReaders[i] = new GeometryReader(this,i);
	    this.geometryReaders[i].read(contentsRequest);
	  }
	  // Readers are added in attribute index order, so get(i) in the second pass returns the
	  // reader made for attribute i.
	  ArrayList<AttributeReader> embeddedAttributes = new ArrayList<AttributeReader>();
	  for (int i=0;i<this.fileRecord.getAttributeCount();i+=1)
	  { embeddedAttributes.add(new EmbeddedAttributeReader(this.container,i,this.fileRecord.getLevelCount()));
	    ((EmbeddedAttributeReader)embeddedAttributes.get(i)).read(contentsRequest);
	  }
	  contentsRequest.printInfo();
 	  FileContents contents = FileSystem.readFileContents(contentsRequest);
	  for (int i=0;i<this.directoryReaders.length;i+=1) { this.directoryReaders[i].read((i>=prefetchLevel),contents); }
	  for (int i=0;i<this.geometryReaders.length;i+=1) { this.geometryReaders[i].read(contents); }
	  for (int i=0;i<this.fileRecord.getAttributeCount();i+=1)
	  { EmbeddedAttributeReader attribute = (EmbeddedAttributeReader)embeddedAttributes.get(i);
	    attribute.read(contents);
	    Message.print("FileReader","Adding embedded attribute '"+attribute.getAttribute().getName()+"'");
	  }
	  
	  // There may be external attributes to be added to the list.
	  this.addExternalAttributes(embeddedAttributes);

	  // Ready to use the vector of embedded and external attributes.
	  this.attributeReaders = embeddedAttributes.toArray(new AttributeReader[0]);
	  
	  // Compute level0 tile info.
	  Message.print("FileReader","OPC bounds are "+this.geometryReaders[0].getRecord().getBounds());
	  // The tile summary reads level 0's geometry record, so it needs at least one level.
	  Grid3D grid = this.geometryReaders[0].getRecord().getGrid();
	  OPoint3D cellSize = grid.getCellSize();
	  Message.print("FileReader","OPC level0 tile size is ("+cellSize.getX()+","+cellSize.getY()+","+cellSize.getZ()+")");
	  Message.print("FileReader","OPC level0 tile origin is ("+grid.getX0()+","+grid.getY0()+","+grid.getZ0()+")");

	  // Show the pointcloud structure.
	  long pointCount=0;
	  int tileCount=0;
	  int blockCount=0;
	  for (int i=0;i<this.fileRecord.getLevelCount();i+=1)
	  { DirectoryReader r = this.directoryReaders[i];
	    DirectoryRecord dr = r.getRecord();
	    Message.print("FileReader","Level "+i+" has "+dr.getPointCount()+" points, "+dr.getTileCount()+" tiles, "+dr.getBlockCount()+" blocks");
	    // Point counts are summed as long through Numbers.addLong, tile and block counts as int.
	    pointCount = Numbers.addLong(pointCount,dr.getPointCount());
	    tileCount += dr.getTileCount();
	    blockCount += dr.getBlockCount();
	  }
	  Message.print("FileReader","Pointcloud has "+pointCount+" points, "+tileCount+" tiles, "+blockCount+" blocks");
	  Message.print("FileReader","Pointcloud has "+this.attributeReaders.length+" attributes:");
	  for (int i=0;i<this.attributeReaders.length;i+=1)
	  { Message.print("FileReader","Attribute "+i+": "+this.attributeReaders[i].getAttribute());
	    Message.print("FileReader"," min: "+this.attributeReaders[i].getMin());
	    Message.print("FileReader"," max: "+this.attributeReaders[i].getMax());
	  }
	  
	  return this;
	}
  
	/**
	 * Removes the monitor listener first, then closes the delete file, every entry of
	 * attributeReaders including the scanned .opa readers, the cached external readers and the
	 * container, and last releases the path. Errors while closing the delete file or the container
	 * are logged and the remaining steps still run.
	 */
	final void close()
	{ FileMonitor.removeListener(this);

	  if (this.deleteFileReader!=null)
	  { try { this.deleteFileReader.close(); }
	    catch (Exception e)
	    { Message.printError("FileReader",e,"Error while closing delete file of '"+this.filePath+"'");
	    }
	  }
	  this.deleteFileReader = null;

	  for (AttributeReader attribute:this.attributeReaders) { attribute.close(); }
	  for (ExternalAttributeReader external:this.externalAttributeReaders.values()) { external.close(); }
	  this.externalAttributeReaders.clear();

	  if (this.container!=null)
	  { try { this.container.close(true); }
		catch (Exception e)
		{ Message.printError("FileReader",e,"Error while closing container file '"+this.filePath+"'");
		}
	  }
	  this.container = null;

	  FileSystem.releaseFile(this.filePath);
	}

	final int getLevelCount()
	{ return this.fileRecord.getLevelCount();
	}

	final DirectoryReader getDirectoryReader(int iLevel)
	{ return this.directoryReaders[iLevel];
	}

	final GeometryReader getGeometryReader(int iLevel)
	{ return this.geometryReaders[iLevel];
	}

	final FileRecord getFileRecord()
	{ return this.fileRecord;
	}

	final ContainerFile getContainer()
	{ return this.container;
	}

	final String getPath()
	{ return this.filePath;
	}

	final TreeMap<Integer,Long> getPointHistogram() throws Exception
	{ return TileHistogram.getPointHistogram(this.container,0);
	}

	final TreeMap<Integer,Long> getTileHistogram() throws Exception
	{ return TileHistogram.getTileHistogram(this.container,0);
	}

	final TreeMap<Integer,Long> getBlockHistogram() throws Exception
	{ return TileHistogram.getBlockHistogram(this.container,0);
	}

	final ExternalAttributeReader getDeleteFileReader()
	{ return this.deleteFileReader;
	}

	final AttributeReader[] getAttributeReaders()
	{ return this.attributeReaders;
	}

	/**
	 * Returns a new list of the names, in case-insensitive order, so a caller can change it
	 * without touching the map.
	 */
	final ArrayList<String> getAttributeParameterNames()
	{ ArrayList<String> names = new ArrayList<String>();
	  for (String name:this.attributeParameters.keySet()) { names.add(name); }
	  return names;
	}

	final PointCloudAttributeParameters getAttributeParameters(String aAttributeName) throws Exception
	{ return this.attributeParameters.get(aAttributeName);
	}

	/**
	 * null removes the entry; any other value replaces the entry for the same name, ignoring case.
	 */
	final void setAttributeParameters(String aAttributeName,PointCloudAttributeParameters gAttributeParameters) throws Exception
	{ if (gAttributeParameters==null)
	  { this.attributeParameters.remove(aAttributeName);
	    return;
	  }
	  this.attributeParameters.put(aAttributeName,gAttributeParameters);
	}

	/**
	 * Starts with attributeReaders and then adds one reader for each parameter entry whose file
	 * exists, in case-insensitive name order; entries whose file is missing are skipped.
	 */
	final ArrayList<AttributeReader> getAllAttributeReaders() throws Exception
	{ ArrayList<AttributeReader> all = new ArrayList<AttributeReader>();
	  
	  // First add all embedded attributes.
	  for (AttributeReader attribute:this.attributeReaders) { all.add(attribute); }
	  
	  // Then some external attributes.
	  for (String attributeName:this.attributeParameters.keySet())
	  { ExternalAttributeReader external = this.getExternalAttributeReader(attributeName,this.attributeParameters.get(attributeName).getAttributeFileName());
	    if (external!=null) { all.add(external); }
	  }
	  return all;
	}

	/**
	 * Entries of attributeReaders take precedence over parameter-defined files, and both lookups
	 * ignore case; returns null when nothing matches or the named file is missing.
	 */
	final AttributeReader getAttributeReader(String attributeName) throws Exception
	{ // First search for an embedded attribute.
	  for (AttributeReader attribute:this.attributeReaders)
	  { if (Strings.equalsIgnoreCase(attribute.getAttribute().getName(),attributeName)) { return attribute; }
	  }
	  
	  // Then search for an attribute to be added in the defined order.
	  PointCloudAttributeParameters parameters = this.attributeParameters.get(attributeName);
	  if (parameters!=null)
	  { ExternalAttributeReader external = this.getExternalAttributeReader(attributeName,parameters.getAttributeFileName());
	    if (external!=null) { return external; }
	  }

	  return null;
	}

	/**
	 * Opens each path at most once until it is released, attaching the reader to this object and
	 * caching it. When attributeName is given and hasName rejects it, the attribute is renamed to
	 * it; OPCSelection passes null and keeps the stored name. A cached reader whose file has since
	 * vanished gives null but stays in the cache.
	 */
	final ExternalAttributeReader getExternalAttributeReader(String attributeName,String filePath) throws Exception
	{ ExternalAttributeReader reader = null;
	  synchronized (this.externalAttributeReaders)
	  { reader = this.externalAttributeReaders.get(filePath);
	    if (reader==null)
	    { if (FileSystem.exists(filePath)==false) { Message.print("FileReader","External attribute file '"+filePath+"' not found"); return null; }
	      reader = new ExternalAttributeReader(filePath);
	      reader.attach(this);
	      if (attributeName!=null)
	      { if (reader.getAttribute().hasName(attributeName)==false)
	        { Message.print("FileReader","Patching name of external attribute '"+reader.getAttribute().getName()+"' to the expected '"+attributeName+"'");
	          reader.getAttribute().setName(attributeName);
	        }
	      }
	      this.externalAttributeReaders.put(filePath,reader);
        }
	    else
	    { if (!FileSystem.exists(reader.getPath())) return null;
	    }
	  }
	  return reader;
	}
		
	// Methods for implementing the FileMonitorListener interface.
	public final void getOpenFiles(ArrayList<String> u)
	{ synchronized (this.externalAttributeReaders)
	  { for (String path:this.externalAttributeReaders.keySet()) { u.add(path); }
	  }
	  if (this.deleteFileReader!=null) { u.add(this.deleteFileReader.getPath()); }
	}
	/**
	 * Removes and closes the cached reader for the path, and closes and clears the delete reader
	 * when it points at the same file; a released attribute file is reopened by
	 * getExternalAttributeReader on its next use.
	 */
	public final void releaseFile(String path) throws Exception
	{ synchronized (this.externalAttributeReaders)
	  { ExternalAttributeReader reader = this.externalAttributeReaders.get(path);
	    if (reader!=null)
	    { Message.print("FileReader","Releasing cached attribute file '"+path+"'");
	      this.externalAttributeReaders.remove(path);
		  reader.close();
	    }
	  }
	  if (this.deleteFileReader!=null)
	  { if (FileSystem.sameFile(this.deleteFileReader.getPath(),path))
	    { Message.print("FileReader","Releasing 'delete' file '"+path+"'");
	      this.deleteFileReader.close();
	      this.deleteFileReader = null;
	    }
	  }
	}
	/**
	 * Acts only when the created path is the .opd sibling, closing any current delete reader
	 * before opening the new one; failures are logged, not thrown.
	 */
	public final void createdFile(String path)
	{ try
	  { String deletePath = FileSystem.replaceExtension(this.filePath,"opd");
	    if (FileSystem.sameFile(deletePath,path))
	    { if (this.deleteFileReader!=null) { this.deleteFileReader.close(); }
		  Message.print("FileReader","Creating 'delete' file '"+deletePath+"'");
	      this.deleteFileReader = new ExternalAttributeReader(deletePath);
	      this.deleteFileReader.attach(this);
	    }
      }
	  catch (Exception ex)
	  { Message.printError("FileReader",ex,"Error while refreshing the 'delete' file '"+path+"'");
	  }
    }

	/**
	 * Adds one flag bit for the running license type: 0 adds 8, 101 adds 16, 102 adds 32, and so
	 * on up to 105, which adds 256; any other type adds nothing, so type 4 under license 102
	 * becomes 36.
	 */
	static int withLicenseBits(int type)
    { int licenseType = Resources.getLicenseType();
      if (licenseType==0) type += 8;
      if (licenseType==101) type += 16;
      if (licenseType==102) type += 32;
      if (licenseType==103) type += 64;
      if (licenseType==104) type += 128;
      if (licenseType==105) type += 256;
      return type;
    }
	/**
	 * Undoes withLicenseBits by testing bits from 8 upward, so the lowest set bit wins: flags of
	 * 36 give 102. Flags with none of these bits also give 0, the same result as bit 8.
	 */
	private static int licenseTypeFromBits(int type)
    { if ((type&8)!=0)   return 0;
      if ((type&16)!=0)  return 101;
      if ((type&32)!=0)  return 102;
      if ((type&64)!=0)  return 103;
      if ((type&128)!=0) return 104;
      if ((type&256)!=0) return 105;
      return 0;
    }
    /**
     * Reads only the file record, not the levels, and releases the file before the check; it
     * passes false to isOpenAllowed and returns the result, whereas open passes true.
     */
    public static boolean hasValidLicenseType(String filePath) throws Exception
    { ContainerFile cf = ContainerFile.read(filePath,"OPC3");
	  ContainerFilePart cfp = cf.getPart("file");
	  FileRecord fr = FileRecord.read(cfp.getFileAccess(),cfp.getOffset(),cfp.getSize());
	  FileSystem.releaseFile(filePath);
	  return Resources.isOpenAllowed(filePath,licenseTypeFromBits(fr.getFlags()),false);
    }
    /**
     * Reads the record in the same way as hasValidLicenseType and returns the license type decoded
     * from its flags.
     */
    public static int getLicenseType(String filePath) throws Exception
    { ContainerFile cf = ContainerFile.read(filePath,"OPC3");
	  ContainerFilePart cfp = cf.getPart("file");
	  FileRecord fr = FileRecord.read(cfp.getFileAccess(),cfp.getOffset(),cfp.getSize());
	  FileSystem.releaseFile(filePath);
	  return licenseTypeFromBits(fr.getFlags());
    }
}
