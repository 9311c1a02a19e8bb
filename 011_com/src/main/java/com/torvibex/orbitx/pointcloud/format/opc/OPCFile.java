package com.torvibex.orbitx.pointcloud.format.opc;

import com.torvibex.orbitx.pointcloud.format.opc.file3.AttributeFileFormula;
import com.torvibex.orbitx.pointcloud.format.opc.file3.OPCReader;
import com.torvibex.orbitx.pointcloud.format.opc.file3.OPCWriter;
import com.torvibex.orbitx.pointcloud.format.opc.util.ContainerFile;
import com.torvibex.orbitx.pointcloud.formula.AttributeFormula;
import com.torvibex.orbitx.pointcloud.model.BlockIndex;
import com.torvibex.orbitx.pointcloud.model.PointAttribute;
import com.torvibex.orbitx.pointcloud.model.PointCloudProvider;
import com.torvibex.orbitx.pointcloud.model.PointCloudReaderMR;
import com.torvibex.orbitx.pointcloud.model.ReadRequest;
import com.torvibex.orbitx.pointcloud.model.TileIndex;
import com.torvibex.orbitx.pointcloud.util.CloudPointList;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.status.Code;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The OPC point cloud format: writing files, opening readers, and the attribute and selection
 * files beside an OPC file.
 */
public final class OPCFile
{	/** Returned when the user cancelled a write. */
	public static final Code CANCELLED_BY_USER = new Code(1,"Cancelled by user");
	/** Returned when a geographic CRS was given for non-geographic coordinates. */
	public static final Code CRS_IS_NOT_GEOGRAPHIC = new Code(2,"The coordinates are not geographic");
	/** Detail factor of multi-resolution rendering (0.5 by default; higher fetches finer levels). */
	public static double RENDER_MR_FETCH = 0.5;

	private OPCFile() {}

	// Writing.

	/**
	 * Writes points to an OPC file.
	 * @return null on success, else a code such as CANCELLED_BY_USER.
	 */
	public static Code writeFile(String filePath,String crs,PointCloudProvider points,Properties options,ProgressMonitor monitor) throws Exception
	{ return writeFile(filePath,3,new WriteRequest(points,crs,null,options),monitor);
	}

	/**
	 * Writes a request to an OPC file of the given version (0 for the current version 3).
	 */
	public static Code writeFile(String filePath,int version,WriteRequest request,ProgressMonitor monitor) throws Exception
	{ if (version!=0&&version!=3) { throw new RuntimeException("OPCFile : Cannot write OPC version "+version+" ('"+filePath+"')"); }
	  return new OPCWriter(request,filePath).write(monitor);
	}

	// Reading.

	/** The OPC version of a file: 3, or 0 when it is not an OPC file. */
	public static int getVersion(String filePath) throws Exception
	{ try
	  { ContainerFile container = ContainerFile.read(filePath,"OPC3");
	    container.close(true);
	    return 3;
	  }
	  catch (Exception e)
	  { Message.print("OPCFile","'"+filePath+"' is no OPC3 file: "+e.getMessage());
	    return 0;
	  }
	}

	/** Opens a reader on an OPC file. */
	public static PointCloudReaderMR createReader(String filePath) throws Exception
	{ return OPCReader.openFile(filePath,false);
	}

	/**
	 * Opens a reader on an OPC file with an attribute file: a selection file (.ops) keeps the
	 * selected points, another attribute file adds its attribute; null for neither.
	 */
	public static PointCloudReaderMR createReader(String filePath,String attributeFile) throws Exception
	{ return OPCReader.openFile(filePath,attributeFile);
	}

	public static int getLicenseType(String filePath) throws Exception
	{ return OPCReader.getLicenseType(filePath);
	}

	public static boolean hasValidLicenseType(String filePath) throws Exception
	{ return OPCReader.hasValidLicenseType(filePath);
	}

	// Attribute and selection files.

	/**
	 * A writer of an attribute file of a reader's OPC file, for a formula.
	 */
	public static AttributeFileWriter createAttributeFileWriter(PointCloudReaderMR reader,String filePath,PointAttribute attribute,AttributeFormula formula) throws Exception
	{ return new AttributeFileWriter(reader,filePath,attribute,formula);
	}

	/**
	 * Writes an attribute file (.opa) with the values of a formula for all points of an OPC file.
	 * @return null, or CANCELLED_BY_USER (no file is left then).
	 */
	public static Code createAttributeFile(String filePath,String attributePath,PointAttribute attribute,AttributeFormula formula,ProgressMonitor monitor) throws Exception
	{ PointCloudReaderMR reader = OPCReader.openFile(filePath,false);
	  try
	  { AttributeFileWriter writer = new AttributeFileWriter(reader,attributePath,attribute,formula);
	    writer.prepareFile();
	    ReadRequest request = ReadRequest.getGeometry().setReadDeleted(true);
	    PointAttribute[] attributes = reader.getPointAttributes();
	    for (int i=0;i<attributes.length;i+=1)
	    { if (formula.needsAttribute(i,attributes[i])) { request.addExtraAttribute(attributes[i].getName()); }
	    }
	    CloudPointList points = new CloudPointList(null);
	    for (int level=0;level<reader.getLevelCount();level+=1)
	    { formula.prepareFor(reader,level);
	      writer.prepareLevel(reader,level);
	      BlockIndex[] blocks = reader.getBlockIndexes(level);
	      if (monitor!=null) { monitor.newTask("Level "+level,0,blocks.length); }
	      for (int bi=0;bi<blocks.length;bi+=1)
	      { BlockIndex block = blocks[bi];
	        writer.prepareBlock(level,block);
	        TileIndex[] tiles = reader.getBlockTileIndexes(block);
	        if (formula.isDefaultBlock(block)) { writer.writeDefaultBlock(level,block,tiles.length,block.getPointCount()); }
	        else
	        { for (TileIndex tile:tiles)
	          { if (formula.isDefaultTile(block,tile)) { writer.writeDefaultTile(level,block,tile,tile.getPointCount()); continue; }
	            points.clear();
	            reader.readTilePoints(tile,request,points);
	            writer.writeTile(level,block,tile,points.getList(),points.size(),new boolean[points.size()]);
	          }
	        }
	        writer.finishBlock(level,block);
	        if (monitor!=null)
	        { monitor.position(bi+1);
	          if (monitor.shouldCancel())
	          { writer.finishLevel(level);
	            writer.finishFile(level+1);
	            FileSystem.deleteFile(attributePath);
	            Message.print("OPCFile","Cancelled writing attribute file '"+attributePath+"'");
	            return CANCELLED_BY_USER;
	          }
	        }
	      }
	      writer.finishLevel(level);
	    }
	    writer.finishFile(reader.getLevelCount());
	    if (monitor!=null) { monitor.finishTask(); }
	    return null;
	  }
	  finally { reader.close(); }
	}

	/**
	 * Writes a selection file (.ops): an attribute file of a boolean attribute.
	 */
	public static Code createSelectionFile(String filePath,String selectionPath,PointAttribute attribute,AttributeFormula formula,ProgressMonitor monitor) throws Exception
	{ if (attribute.getType()!=1) { throw new RuntimeException("OPCFile : Selection attribute "+attribute+" is not boolean"); }
	  return createAttributeFile(filePath,selectionPath,attribute,formula,monitor);
	}

	/**
	 * The formula of a selection file: the stored value of each point.
	 */
	public static AttributeFormula openSelectionFile(String selectionPath) throws Exception
	{ ArrayList<String> paths = new ArrayList<String>();
	  paths.add(selectionPath);
	  return new AttributeFileFormula(paths);
	}

	/**
	 * Merges selection files of an OPC file: a point is selected when it is selected in any.
	 */
	public static Code mergeSelectionFiles(String filePath,List<String> selectionPaths,String targetPath,ProgressMonitor monitor) throws Exception
	{ return mergeAttributeFiles(filePath,selectionPaths,targetPath,1,monitor);
	}

	/**
	 * Merges float attribute files of an OPC file: a point takes the value of the first file that
	 * has a non-default value for it.
	 */
	public static Code mergeAttributeFilesFloat4(String filePath,List<String> attributePaths,String targetPath,ProgressMonitor monitor) throws Exception
	{ return mergeAttributeFiles(filePath,attributePaths,targetPath,6,monitor);
	}

	private static Code mergeAttributeFiles(String filePath,List<String> paths,String targetPath,int type,ProgressMonitor monitor) throws Exception
	{ Message.print("OPCFile","Merging "+paths.size()+" attribute files into '"+targetPath+"'");
	  AttributeFileFormula formula = new AttributeFileFormula(paths);
	  try
	  { PointAttribute attribute = formula.getFormulaAttribute();
	    if (attribute.getType()!=type) { throw new RuntimeException("OPCFile : Attribute files hold "+attribute+", not type "+type); }
	    return createAttributeFile(filePath,targetPath,attribute,formula,monitor);
	  }
	  finally { formula.close(); }
	}

	/**
	 * Marks the points of a selection file as deleted in the 'delete' file of an OPC file.
	 */
	public static void deletePoints(String filePath,String selectionPath,ProgressMonitor monitor) throws Exception
	{ OPCReader.deletePoints(filePath,selectionPath,monitor);
	}
}
