package com.torvibex.orbitx.pointcloud.format.opc.file3;

import com.torvibex.orbitx.pointcloud.format.opc.util.ContainerFile;
import com.torvibex.orbitx.pointcloud.format.opc.util.ContainerFilePart;
import com.torvibex.tool.io.FileMonitor;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;

/**
 * Changes the CRS stored in an OPC file, in place.
 */
public final class ResetCRS
{
	private ResetCRS() {}

	/**
	 * Rewrites the file record of an OPC file with another CRS code (null to remove it).
	 */
	public static void resetFileCRS(String filePath,String crs) throws Exception
	{ ContainerFile container = ContainerFile.read(filePath,"OPC3");
	  ContainerFilePart part = container.getPart("file");
	  FileRecord record = FileRecord.read(part.getFileAccess(),part.getOffset(),part.getSize());
	  container.close(true);
	  Message.print("ResetCRS","Changing the CRS of '"+filePath+"' from '"+record.getCRS()+"' to '"+crs+"'");
	  FileMonitor.releaseFile(filePath);
	  byte[] data = record.withCRS(crs).toBytes();
	  FileSystem.modifyFile(filePath,part.getOffset(),data,0,data.length);
	}
}
