/*
 * Turns compressed vector records of one or more scans into CloudPoint objects. The constructor
 * merges the point attributes of all scans by name. rewind and startScan prepare, per scan, the
 * mapping from fields to attributes, the pose and the intensity and color limits. nextPoint pulls
 * records from the current scan and moves to the next scan when one runs out. It then decodes the
 * coordinates, scales intensity and color and fills one value per merged attribute.
 */
package com.torvibex.orbitx.pointcloud.format.e57;

import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.geom.Rotation3D;
import com.torvibex.orbitx.pointcloud.model.AttributeValue;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.orbitx.pointcloud.model.PointAttribute;
import com.torvibex.orbitx.pointcloud.model.PointCloudProvider;
import com.torvibex.orbitx.pointcloud.model.PointCloudReader;
import com.torvibex.orbitx.pointcloud.model.StandardAttributes;
import com.torvibex.tool.Strings;

import java.util.ArrayList;

/**
 * The points of the scans of an E57 file, one scan after the other, in the file coordinates
 * (each scan moved by its pose) or in the coordinates of one scan. Cartesian or spherical
 * coordinates are read; invalid points are left out. Intensity is scaled to 0..65535 and colors
 * to 0..255 by the limits of the scan; the classification field becomes the standard
 * classification attribute; other integer fields (row and column index) and the time stamp
 * become attributes.
 */
public final class E57PointCloudProvider implements PointCloudProvider
{	private E57Reader reader;
	/**
	 * Each scan to deliver, in order; scanIndex points at the current one.
	 */
	private CompressedVectorReader[] scans;
	private boolean localCoordinates;
	private boolean ownsReader;
	private PointAttribute[] attributes;
	private int scanIndex;
	private Field[] fields;
	/**
	 * Filled by readRecord with one value per field of the current scan, and overwritten on each
	 * record; startScan replaces it.
	 */
	private AttributeValue[] values;
	/**
	 * Null in local coordinates, so no pose is applied.
	 */
	private Rotation3D rotation;
	private OPoint3D translation;
	private double intensityMin, intensityMax, colorMax;

	/** How a field of the current scan is used. */
	private static final class Field
	{ String name;
	  /**
	   * -1 means the field feeds no point attribute.
	   */
	  int attribute = -1;
	}

	/**
	 * The points of all scans of an E57 file.
	 */
	public E57PointCloudProvider(String path) throws Exception
	{ this(new E57Reader(path),null,false);
	  // Only a reader opened here is closed by close; a reader passed in stays open.
	  this.ownsReader = true;
	}

	/**
	 * The points of one scan (all when scan is null); with localCoordinates the pose is not
	 * applied.
	 */
	E57PointCloudProvider(E57Reader reader,CompressedVectorReader scan,boolean localCoordinates) throws Exception
	{ this.reader = reader;
	  this.scans = (scan==null?reader.getPointCloudReaders():new CompressedVectorReader[] {scan});
	  this.localCoordinates = localCoordinates;
	  ArrayList<PointAttribute> list = new ArrayList<PointAttribute>();
	  for (CompressedVectorReader s:this.scans)
	  { for (DataType field:s.getFields())
	    { PointAttribute a = toAttribute(field);
	      // Attributes are merged by name: two scans that both have intensity yield one INTENSITY
	      // attribute.
	      if (a!=null&&PointAttribute.indexOfName(list.toArray(new PointAttribute[0]),a.getName())<0) { list.add(a); }
	    }
	  }
	  this.attributes = list.toArray(new PointAttribute[0]);
	  // Starts the first scan so nextPoint can read at once.
	  this.rewind();
	}

	/** True for a file with the E57 extension. */
	public static boolean canOpen(String path)
	{ return Strings.endsWith(path.toLowerCase(),".e57");
	}

	private static PointAttribute toAttribute(DataType field)
	{ String name = field.getName();
	  // The checks run in order: colorRed is matched before the startsWith("color") rule drops the
	  // green and blue fields, so three color channels yield one COLOR attribute.
	  if (name.equals("intensity")) { return StandardAttributes.INTENSITY; }
	  if (name.equals("colorRed")) { return StandardAttributes.COLOR; }
	  if (name.equals("timeStamp")) { return StandardAttributes.GPS_TIME; }
	  if (name.equals("classification")) { return StandardAttributes.CLASSIFICATION; }
	  if (name.startsWith("cartesian")||name.startsWith("spherical")||name.startsWith("color")||name.equals("isTimeStampInvalid")||name.equals("isIntensityInvalid")||name.equals("isColorInvalid")) { return null; }
	  // Only Integer fields not handled above become 4-byte attributes named after the field;
	  // other types yield none.
	  if (field instanceof DataTypeInteger) { return new PointAttribute(name,name,4,null); }
	  return null;
	}

	/**
	 * Looks up a value such as intensityLimits/intensityMaximum in the scan structure, returning
	 * the default when the group or the entry is missing.
	 */
	private static double limit(DataType scan,String group,String name,double dfault)
	{ DataType limits = scan.findChild(group);
	  DataType value = (limits==null?null:limits.findChild(name));
	  return (value==null?dfault:Double.parseDouble(""+value.getValue()));
	}

	private void startScan() throws Exception
	{ CompressedVectorReader scan = this.scans[this.scanIndex];
	  scan.start();
	  DataType[] scanFields = scan.getFields();
	  this.fields = new Field[scanFields.length];
	  this.values = new AttributeValue[scanFields.length];
	  for (int i=0;i<scanFields.length;i+=1)
	  { this.fields[i] = new Field();
	    this.fields[i].name = scanFields[i].getName();
	    PointAttribute a = toAttribute(scanFields[i]);
	    // The index refers to the merged list, not to this scan's fields, because scans may have
	    // different fields.
	    if (a!=null) { this.fields[i].attribute = PointAttribute.indexOfName(this.attributes,a.getName()); }
	  }
	  this.rotation = (this.localCoordinates?null:scan.getRotation());
	  this.translation = (this.localCoordinates?null:scan.getPosition());
	  this.intensityMin = limit(scan.getScan(),"intensityLimits","intensityMinimum",0);
	  this.intensityMax = limit(scan.getScan(),"intensityLimits","intensityMaximum",65535);
	  // The red maximum serves as the scale of all three color channels in nextPoint.
	  this.colorMax = limit(scan.getScan(),"colorLimits","colorRedMaximum",255);
	}

	public final CloudPoint nextPoint() throws Exception
	{ while (this.scanIndex<this.scans.length)
	  { if (!this.scans[this.scanIndex].readRecord(this.values))
	    { this.scanIndex += 1;
	      if (this.scanIndex<this.scans.length) { this.startScan(); }
	      continue;
	    }
	    double x = 0, y = 0, z = 0, range = 0, azimuth = 0, elevation = 0;
	    boolean spherical = false;
	    int red = 0, green = 0, blue = 0;
	    // A new array is made for each point because it is handed to the point.
	    AttributeValue[] pointValues = new AttributeValue[this.attributes.length];
	    boolean invalid = false;
	    int intensity = 0;
	    for (int i=0;i<this.fields.length;i+=1)
	    { String name = this.fields[i].name;
	      AttributeValue v = this.values[i];
	      switch (name)
	      { case "cartesianX": x = v.asDouble(); break;
	        case "cartesianY": y = v.asDouble(); break;
	        case "cartesianZ": z = v.asDouble(); break;
	        case "sphericalRange": range = v.asDouble(); spherical = true; break;
	        case "sphericalAzimuth": azimuth = v.asDouble(); break;
	        case "sphericalElevation": elevation = v.asDouble(); break;
	        // Only state 2 drops the point.
	        case "cartesianInvalidState": case "sphericalInvalidState": invalid = (v.asInt()==2); break;
	        // With colorMax 65535, the value 32768 gives 32768*255/65535 = 127.5, which rounds to
	        // 128.
	        case "colorRed": red = (int)Math.round(v.asDouble()*255/this.colorMax); break;
	        case "colorGreen": green = (int)Math.round(v.asDouble()*255/this.colorMax); break;
	        case "colorBlue": blue = (int)Math.round(v.asDouble()*255/this.colorMax); break;
	        case "intensity":
	          // With limits 0..2047, the value 1024 gives 1024*65535/2047 ≈ 32783.5, which rounds
	          // to 32784. The 1e-12 floor keeps equal limits from dividing by zero.
	          intensity = (int)Math.round((v.asDouble()-this.intensityMin)*65535/Math.max(1e-12,this.intensityMax-this.intensityMin));
	          // Values outside the limits are clamped to 0..65535.
	          intensity = Math.max(0,Math.min(65535,intensity));
	          pointValues[this.fields[i].attribute] = new AttributeValue();
	          pointValues[this.fields[i].attribute].setInt2(intensity);
	          break;
	        case "timeStamp":
	          pointValues[this.fields[i].attribute] = new AttributeValue();
	          pointValues[this.fields[i].attribute].setFloat8(v.asDouble());
	          break;
	        case "classification":
	          pointValues[this.fields[i].attribute] = new AttributeValue();
	          pointValues[this.fields[i].attribute].setInt1(v.asInt());
	          break;
	        default:
	          if (this.fields[i].attribute>=0) { pointValues[this.fields[i].attribute] = new AttributeValue(); pointValues[this.fields[i].attribute].setInt4(v.asInt()); }
	      }
	    }
	    // The record has already been consumed, so the stream stays in step; the loop goes on to
	    // the next record.
	    if (invalid) { continue; }
	    if (spherical)
	    { x = range*Math.cos(elevation)*Math.cos(azimuth);
	      y = range*Math.cos(elevation)*Math.sin(azimuth);
	      z = range*Math.sin(elevation);
	    }
	    OPoint3D p = new OPoint3D(x,y,z,true);
	    // The pose is applied as rotation first, then translation.
	    if (this.rotation!=null) { this.rotation.rotate(p); }
	    if (this.translation!=null) { p.setXYZ(p.getX()+this.translation.getX(),p.getY()+this.translation.getY(),p.getZ()+this.translation.getZ()); }
	    // Packed as 0xRRGGBB; it stays 0 when the scan has no color fields.
	    int color = (Math.max(0,Math.min(255,red))<<16)|(Math.max(0,Math.min(255,green))<<8)|Math.max(0,Math.min(255,blue));
	    int colorIndex = PointAttribute.indexOfName(this.attributes,StandardAttributes.COLOR.getName());
	    // When any scan has color, every point gets a color value, black for scans without color
	    // fields.
	    if (colorIndex>=0) { pointValues[colorIndex] = AttributeValue.createColor(color); }
	    // Attributes this scan lacks get empty values, so every point has a value for each
	    // attribute.
	    for (int a=0;a<pointValues.length;a+=1) { if (pointValues[a]==null) { pointValues[a] = new AttributeValue(); } }
	    CloudPoint point = CloudPoint.create(0,p.getX(),p.getY(),p.getZ(),color,intensity);
	    point.setAttributes(this.attributes,pointValues);
	    return point;
	  }
	  return null;
	}

	public final long skipPoints(long skip) throws Exception
	{ long skipped = 0;
	  // Skipping decodes each point, and invalid records are not counted.
	  while (skipped<skip&&this.nextPoint()!=null) { skipped += 1; }
	  return skipped;
	}

	public final void rewind() throws Exception
	{ this.scanIndex = 0;
	  // With no scans, scanIndex equals the length, so nextPoint returns null at once.
	  if (this.scans.length>0) { this.startScan(); }
	}

	/** The points come from no point cloud reader. */
	public final PointCloudReader hasReader()
	{ return null;
	}

	public final PointAttribute[] getPointAttributes()
	{ return this.attributes;
	}

	public final boolean hasPointData(String name)
	{ return PointAttribute.indexOfName(this.attributes,name)>=0;
	}

	/** The number of records of the scans (invalid points included). */
	public final long getPointCountEstimate()
	{ long count = 0;
	  // This can exceed the points actually delivered, since invalid records are dropped.
	  for (CompressedVectorReader scan:this.scans) { count += scan.getRecordCount(); }
	  return count;
	}

	public final void close()
	{ if (this.ownsReader) { this.reader.close(); }
	}
}
