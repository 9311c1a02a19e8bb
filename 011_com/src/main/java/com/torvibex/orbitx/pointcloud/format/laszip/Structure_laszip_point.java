package com.torvibex.orbitx.pointcloud.format.laszip;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * The laszip_point structure of the native LASzip library, mapped onto the library's point
 * buffer. flags1 packs return number, number of returns, scan direction and edge bits; flags3
 * and flags4 the extended (LAS 1.4) bit fields.
 */
public final class Structure_laszip_point extends Structure
{	public int X;
	public int Y;
	public int Z;
	public short intensity;
	public byte flags1;
	public byte classification;
	public byte scan_angle_rank;
	public byte user_data;
	public short point_source_ID;
	public short extended_scan_angle;
	public byte flags3;
	public byte extended_classification;
	public byte flags4;
	public byte[] dummy = new byte[7];
	public double gps_time;
	public short rgb0;
	public short rgb1;
	public short rgb2;
	public short rgb3;
	public byte[] wave_packet = new byte[29];
	public int num_extra_bytes;
	public Pointer extra_bytes;

	/** Maps the point at the given native address and reads it. */
	public Structure_laszip_point(Pointer pointer)
	{ super(pointer);
	  this.read();
	}

	/** Reads the point again from native memory (after the library read the next point). */
	public final void refresh()
	{ this.read();
	}

	protected final List<String> getFieldOrder()
	{ return Arrays.asList("X","Y","Z","intensity","flags1","classification","scan_angle_rank","user_data","point_source_ID","extended_scan_angle",
	    "flags3","extended_classification","flags4","dummy","gps_time","rgb0","rgb1","rgb2","rgb3","wave_packet","num_extra_bytes","extra_bytes");
	}
}
