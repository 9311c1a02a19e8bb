package com.torvibex.orbitx.pointcloud.format.opc.util;

import com.torvibex.tool.io.FileMonitor;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.io.TrackedFileOutputStream;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;

import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * A file made of named parts. Layout (little endian): the 4-byte type, int version, int part
 * count, long header length; then per part a short name length, the UTF-8 name, long offset and
 * long size; then the part data. A container can also be a view over separate part files.
 */
public final class ContainerFile
{	private static final int VERSION = 1;
	private static final int FIXED_HEADER = 20;

	private String filePath;
	private long fileLength;
	private String type;
	private ArrayList<ContainerFilePart> parts;

	/**
	 * A container over the given parts.
	 * @param filePath the container file ("" for a view over separate part files).
	 * @param fileLength its length.
	 * @param type the 4-character type.
	 * @param parts the parts.
	 */
	public ContainerFile(String filePath,long fileLength,String type,ArrayList<ContainerFilePart> parts)
	{ this.filePath   = filePath;
	  this.fileLength = fileLength;
	  this.type       = type;
	  this.parts      = new ArrayList<ContainerFilePart>(parts);
	}

	/**
	 * Opens a container file and reads its part directory; fails when its type differs.
	 */
	public static ContainerFile read(String filePath,String type) throws Exception
	{ if (!FileSystem.fileExists(filePath)) { throw new RuntimeException("ContainerFile : File '"+filePath+"' not found"); }
	  long fileLength = FileSystem.getFileLength(filePath);
	  FileAccess access = new FileAccess(filePath,fileLength);
	  if (fileLength<FIXED_HEADER) { throw new RuntimeException("ContainerFile : File '"+filePath+"' is too short"); }
	  ByteBuffer head = ByteBuffer.wrap(access.read(0,FIXED_HEADER)).order(ByteOrder.LITTLE_ENDIAN);
	  byte[] typeBytes = new byte[4];
	  head.get(typeBytes);
	  String fileType = new String(typeBytes,StandardCharsets.US_ASCII);
	  if (!fileType.equals(type)) { throw new RuntimeException("ContainerFile : File '"+filePath+"' has type '"+fileType+"', not '"+type+"'"); }
	  int version = head.getInt();
	  if (version!=VERSION) { throw new RuntimeException("ContainerFile : Unsupported container version "+version+" in '"+filePath+"'"); }
	  int partCount = head.getInt();
	  long headerLength = head.getLong();
	  if (partCount<0||headerLength<FIXED_HEADER||headerLength>fileLength) { throw new RuntimeException("ContainerFile : Invalid header in '"+filePath+"'"); }
	  ByteBuffer dir = ByteBuffer.wrap(access.read(FIXED_HEADER,(int)(headerLength-FIXED_HEADER))).order(ByteOrder.LITTLE_ENDIAN);
	  ArrayList<ContainerFilePart> parts = new ArrayList<ContainerFilePart>(partCount);
	  for (int i=0;i<partCount;i+=1)
	  { byte[] name = new byte[dir.getShort()&0xFFFF];
	    dir.get(name);
	    long offset = dir.getLong();
	    long size = dir.getLong();
	    if (offset<headerLength||offset+size>fileLength) { throw new RuntimeException("ContainerFile : Part "+i+" lies outside '"+filePath+"'"); }
	    parts.add(new ContainerFilePart(new String(name,StandardCharsets.UTF_8),access,offset,size));
	  }
	  return new ContainerFile(filePath,fileLength,type,parts);
	}

	/**
	 * Assembles parts into one container file: the header, then the data of each part in list
	 * order. With deleteParts the files that held the parts are deleted afterwards.
	 */
	public static void createFromPartList(ArrayList<ContainerFilePart> parts,boolean deleteParts,String outputPath,String type,ProgressMonitor reporter) throws Exception
	{ if (type.length()!=4) { throw new IllegalArgumentException("ContainerFile : Type '"+type+"' is not 4 characters"); }
	  // Header length first, since it fixes the part offsets.
	  long headerLength = FIXED_HEADER;
	  long totalLength = 0;
	  for (ContainerFilePart part:parts)
	  { headerLength += 2+part.getName().getBytes(StandardCharsets.UTF_8).length+16;
	    totalLength += part.getSize();
	  }
	  ByteBuffer header = ByteBuffer.allocate((int)headerLength).order(ByteOrder.LITTLE_ENDIAN);
	  header.put(type.getBytes(StandardCharsets.US_ASCII));
	  header.putInt(VERSION);
	  header.putInt(parts.size());
	  header.putLong(headerLength);
	  long offset = headerLength;
	  for (ContainerFilePart part:parts)
	  { byte[] name = part.getName().getBytes(StandardCharsets.UTF_8);
	    header.putShort((short)name.length);
	    header.put(name);
	    header.putLong(offset);
	    header.putLong(part.getSize());
	    offset += part.getSize();
	  }
	  FileMonitor.releaseFile(outputPath);
	  if (reporter!=null) { reporter.newTask("Assembling file",0,totalLength); }
	  Message.print("ContainerFile","Assembling "+parts.size()+" parts ("+totalLength+" bytes) into '"+outputPath+"'");
	  OutputStream output = new BufferedOutputStream(new TrackedFileOutputStream(outputPath),1024*1024);
	  try
	  { output.write(header.array());
	    byte[] buffer = new byte[1024*1024];
	    long written = 0;
	    for (ContainerFilePart part:parts)
	    { InputStream input = FileSystem.openInputStream(part.getFileAccess().getFileName());
	      try
	      { input.skipNBytes(part.getOffset());
	        long left = part.getSize();
	        while (left>0)
	        { int n = input.read(buffer,0,(int)Math.min(buffer.length,left));
	          if (n<0) { throw new RuntimeException("ContainerFile : Part '"+part.getName()+"' ends early"); }
	          output.write(buffer,0,n);
	          left -= n;
	          written += n;
	        }
	      }
	      finally { input.close(); }
	      if (reporter!=null) { reporter.position(written); }
	    }
	  }
	  finally { output.close(); }
	  if (deleteParts)
	  { for (ContainerFilePart part:parts)
	    { String partFile = part.getFileAccess().getFileName();
	      if (FileSystem.sameFile(partFile,outputPath)) { continue; }
	      part.getFileAccess().close();
	      if (FileSystem.fileExists(partFile)&&!FileSystem.deleteFile(partFile)) { Message.printWarning("ContainerFile","Failed to delete part file '"+partFile+"'"); }
	    }
	  }
	  FileMonitor.createdFile(outputPath);
	  if (reporter!=null) { reporter.finishTask(); }
	}

	/** Gets the container file path. */
	public final String getFilePath()
	{ return this.filePath;
	}

	/** Gets the container type. */
	public final String getType()
	{ return this.type;
	}

	/** Gets the number of parts. */
	public final int getPartCount()
	{ return this.parts.size();
	}

	/**
	 * Gets a part by name, or null.
	 */
	public final ContainerFilePart getPart(String name)
	{ for (ContainerFilePart part:this.parts)
	  { if (part.getName().equals(name)) { return part; }
	  }
	  return null;
	}

	/**
	 * Closes the files of the parts; with release the container file is released too.
	 */
	public final void close(boolean release)
	{ for (ContainerFilePart part:this.parts) { part.getFileAccess().close(); }
	  if (release&&this.filePath.length()>0) { FileSystem.releaseFile(this.filePath); }
	}

	public final String toString()
	{ return "container '"+this.filePath+"' ("+this.type+", "+this.parts.size()+" parts, "+this.fileLength+" bytes)";
	}
}
