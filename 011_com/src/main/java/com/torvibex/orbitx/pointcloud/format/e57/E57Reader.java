package com.torvibex.orbitx.pointcloud.format.e57;

import com.torvibex.tool.XMLDocuments;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;

import org.w3c.dom.Document;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Reader of ASTM E57 files: the 48-byte header, the XML section and the binary sections. The
 * file is made of pages of 1024 bytes, 1020 of data and a 4-byte checksum, so logical offsets
 * (without checksums) differ from physical ones.
 */
final class E57Reader
{	static final int PAGE_SIZE = 1024;
	static final int PAGE_DATA = 1020;

	private String path;
	private long physicalLength;
	private String xml;
	private DataType root;

	E57Reader(String path) throws Exception
	{ this.path = path;
	  byte[] header = FileSystem.readFilePart(path,0,48);
	  if (header.length<48||!new String(header,0,8,StandardCharsets.US_ASCII).equals("ASTM-E57")) { throw new RuntimeException("E57Reader : '"+path+"' is no E57 file"); }
	  ByteBuffer b = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
	  int major = b.getInt(8);
	  this.physicalLength = b.getLong(16);
	  long xmlOffset = b.getLong(24);
	  long xmlLength = b.getLong(32);
	  long pageSize = b.getLong(40);
	  if (major!=1||pageSize!=PAGE_SIZE) { throw new RuntimeException("E57Reader : Unsupported E57 version "+major+" or page size "+pageSize+" in '"+path+"'"); }
	  this.xml = new String(this.readLogical(toLogical(xmlOffset),(int)xmlLength),StandardCharsets.UTF_8);
	  Document document = XMLDocuments.readDocument(new ByteArrayInputStream(this.xml.getBytes(StandardCharsets.UTF_8)),false);
	  this.root = DataType.create(null,document.getDocumentElement());
	  Message.print("E57Reader","Opened '"+path+"' ("+this.physicalLength+" bytes)");
	}

	/** The logical offset of a physical offset. */
	static long toLogical(long physical)
	{ return (physical/PAGE_SIZE)*PAGE_DATA+(physical%PAGE_SIZE);
	}

	/** The physical offset of a logical offset. */
	static long toPhysical(long logical)
	{ return (logical/PAGE_DATA)*PAGE_SIZE+(logical%PAGE_DATA);
	}

	/** Reads bytes at a logical offset, leaving out the page checksums. */
	final byte[] readLogical(long logical,int length) throws Exception
	{ byte[] data = new byte[length];
	  int done = 0;
	  while (done<length)
	  { long position = logical+done;
	    int inPage = (int)Math.min(length-done,PAGE_DATA-(position%PAGE_DATA));
	    byte[] part = FileSystem.readFilePart(this.path,toPhysical(position),inPage);
	    if (part.length!=inPage) { throw new RuntimeException("E57Reader : '"+this.path+"' ends early"); }
	    System.arraycopy(part,0,data,done,inPage);
	    done += inPage;
	  }
	  return data;
	}

	final DataType getRoot()
	{ return this.root;
	}

	final String getPath()
	{ return this.path;
	}

	/** A reader for each scan (data3D entry). */
	final CompressedVectorReader[] getPointCloudReaders() throws Exception
	{ ArrayList<CompressedVectorReader> readers = new ArrayList<CompressedVectorReader>();
	  DataType data3D = this.root.findChild("data3D");
	  if (data3D!=null&&data3D.getChildren()!=null)
	  { for (DataType scan:data3D.getChildren()) { readers.add(new CompressedVectorReader(this,scan)); }
	  }
	  return readers.toArray(new CompressedVectorReader[0]);
	}

	/** A reader for each image (images2D entry). */
	final ImageReader[] getImageReaders() throws Exception
	{ ArrayList<ImageReader> readers = new ArrayList<ImageReader>();
	  DataType images = this.root.findChild("images2D");
	  if (images!=null&&images.getChildren()!=null)
	  { DataType[] children = images.getChildren();
	    for (int i=0;i<children.length;i+=1) { readers.add(new ImageReader(this,i,children[i])); }
	  }
	  return readers.toArray(new ImageReader[0]);
	}

	/** Writes the XML section of the file to a text file. */
	final void writeModelXml(String xmlPath) throws Exception
	{ FileSystem.writeFile(xmlPath,this.xml.getBytes(StandardCharsets.UTF_8));
	}

	final void close()
	{ FileSystem.releaseFile(this.path);
	}
}
