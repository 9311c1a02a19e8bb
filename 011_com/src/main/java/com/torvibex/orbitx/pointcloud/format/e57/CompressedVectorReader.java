package com.torvibex.orbitx.pointcloud.format.e57;

import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.geom.Rotation3D;
import com.torvibex.orbitx.pointcloud.model.AttributeValue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

/**
 * Reader of the points of one scan of an E57 file: its 'points' compressed vector (bitpack codec,
 * one byte stream per field) and its pose.
 */
final class CompressedVectorReader
{	private E57Reader reader;
	private DataType scan;
	private DataTypeCompressedVector points;
	private DataType[] fields;
	private ByteStream[] streams;
	private long sectionEnd;
	private long packetPosition;
	private long recordsRead;

	CompressedVectorReader(E57Reader reader,DataType scan) throws Exception
	{ this.reader = reader;
	  this.scan = scan;
	  this.points = (DataTypeCompressedVector)scan.getChild("points");
	  this.points.printDataModel();
	  ArrayList<DataType> leaves = new ArrayList<DataType>();
	  collectFields(this.points.getChildren()[0],leaves);
	  this.fields = leaves.toArray(new DataType[0]);
	  this.start();
	}

	/** All primitive fields of the prototype in order: each has a byte stream. */
	private static void collectFields(DataType type,ArrayList<DataType> leaves)
	{ if (type.isPrimitive()) { leaves.add(type); return; }
	  if (type.getChildren()!=null) { for (DataType child:type.getChildren()) { collectFields(child,leaves); } }
	}

	/** Restarts reading at the first record. */
	final void start() throws Exception
	{ long section = E57Reader.toLogical(this.points.getFileOffset());
	  ByteBuffer b = ByteBuffer.wrap(this.reader.readLogical(section,32)).order(ByteOrder.LITTLE_ENDIAN);
	  if (b.get(0)!=1) { throw new RuntimeException("CompressedVectorReader : No compressed vector section at "+this.points.getFileOffset()); }
	  this.sectionEnd = section+b.getLong(8);
	  this.packetPosition = E57Reader.toLogical(b.getLong(16));
	  this.streams = new ByteStream[this.fields.length];
	  for (int i=0;i<this.streams.length;i+=1) { this.streams[i] = new ByteStream(this); }
	  this.recordsRead = 0;
	}

	/**
	 * Reads the next data packet into the byte streams; false at the end of the section.
	 */
	final boolean readPacket() throws Exception
	{ while (this.packetPosition+4<=this.sectionEnd)
	  { ByteBuffer h = ByteBuffer.wrap(this.reader.readLogical(this.packetPosition,4)).order(ByteOrder.LITTLE_ENDIAN);
	    int type = h.get(0);
	    int length = (h.getShort(2)&0xFFFF)+1;
	    if (type!=1) { this.packetPosition += length; continue; }
	    ByteBuffer p = ByteBuffer.wrap(this.reader.readLogical(this.packetPosition,length)).order(ByteOrder.LITTLE_ENDIAN);
	    int count = p.getShort(4)&0xFFFF;
	    if (count!=this.streams.length) { throw new RuntimeException("CompressedVectorReader : Packet has "+count+" streams, not "+this.streams.length); }
	    int offset = 6+2*count;
	    for (int i=0;i<count;i+=1)
	    { int n = p.getShort(6+2*i)&0xFFFF;
	      this.streams[i].append(p.array(),offset,n);
	      offset += n;
	    }
	    this.packetPosition += length;
	    return true;
	  }
	  return false;
	}

	/** The fields of a record, in the order of the values of readRecord. */
	final DataType[] getFields()
	{ return this.fields;
	}

	/**
	 * Reads the next record into values (one per field); false after the last record.
	 */
	final boolean readRecord(AttributeValue[] values) throws Exception
	{ if (this.recordsRead>=this.points.getRecordCount()) { return false; }
	  for (int i=0;i<this.fields.length;i+=1)
	  { values[i] = new AttributeValue();
	    this.fields[i].read(this.streams[i],values[i]);
	  }
	  this.recordsRead += 1;
	  return true;
	}

	final DataTypeCompressedVector getDataType()
	{ return this.points;
	}

	final DataType getScan()
	{ return this.scan;
	}

	final long getRecordCount()
	{ return this.points.getRecordCount();
	}

	/** The name of the scan, or null. */
	final String getName()
	{ DataType name = this.scan.findChild("name");
	  return (name==null?null:(String)name.getValue());
	}

	/** The position of the scan (its pose translation). */
	final OPoint3D getPosition()
	{ DataType pose = this.scan.findChild("pose");
	  OPoint3D position = (pose==null?null:createTranslation(pose));
	  return (position==null?OPoint3D.create():position);
	}

	/** The orientation of the scan (its pose rotation). */
	final Rotation3D getRotation()
	{ DataType pose = this.scan.findChild("pose");
	  Rotation3D rotation = (pose==null?null:createRotation(pose));
	  return (rotation==null?Rotation3D.create():rotation);
	}

	/**
	 * The rotation of a pose from its unit quaternion (w,x,y,z), or null without one.
	 */
	static Rotation3D createRotation(DataType pose)
	{ DataType q = pose.findChild("rotation");
	  if (q==null) { return null; }
	  double w = q.getChildDouble("w"), x = q.getChildDouble("x"), y = q.getChildDouble("y"), z = q.getChildDouble("z");
	  double yaw = Math.atan2(2*(w*z+x*y),1-2*(y*y+z*z));
	  double pitch = Math.asin(Math.max(-1,Math.min(1,2*(w*y-z*x))));
	  double roll = Math.atan2(2*(w*x+y*z),1-2*(x*x+y*y));
	  Rotation3D r = Rotation3D.getRotationZ(Math.toDegrees(yaw));
	  r.mul(Rotation3D.getRotationY(Math.toDegrees(pitch)));
	  r.mul(Rotation3D.getRotationX(Math.toDegrees(roll)));
	  return r;
	}

	/**
	 * The translation of a pose, or null without one.
	 */
	static OPoint3D createTranslation(DataType pose)
	{ DataType t = pose.findChild("translation");
	  if (t==null) { return null; }
	  return new OPoint3D(t.getChildDouble("x"),t.getChildDouble("y"),t.getChildDouble("z"),true);
	}

	public final String toString()
	{ return "scan '"+this.getName()+"' ("+this.getRecordCount()+" points)";
	}
}
