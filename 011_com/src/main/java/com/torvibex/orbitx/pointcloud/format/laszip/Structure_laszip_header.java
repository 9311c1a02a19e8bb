/*
 * Maps the native laszip_header through JNA onto memory at a given address. JNA lays the fields
 * out in the order getFieldOrder returns, so that order and each array length must match the
 * native structure exactly. The constructor reads the native values at once. After Java fields are
 * changed, write() must be called before the library sees them.
 */
package com.torvibex.orbitx.pointcloud.format.laszip;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * The laszip_header structure of the native LASzip library, mapped onto the library's memory.
 * write() copies the Java fields to it, read() the other way.
 */
public final class Structure_laszip_header extends Structure
{	public short file_source_ID;
	public short global_encoding;
	public int project_ID_GUID_data_1;
	public short project_ID_GUID_data_2;
	public short project_ID_GUID_data_3;
	public byte[] project_ID_GUID_data_4 = new byte[8];
	public byte version_major;
	public byte version_minor;
	public byte[] system_identifier = new byte[32];
	public byte[] generating_software = new byte[32];
	public short file_creation_day;
	public short file_creation_year;
	public short header_size;
	public int offset_to_point_data;
	public int number_of_variable_length_records;
	public byte point_data_format;
	public short point_data_record_length;
	public int number_of_point_records;
	/**
	 * Five legacy counts by return, against fifteen in the extended array below.
	 */
	public int[] number_of_points_by_return = new int[5];
	public double x_scale_factor;
	public double y_scale_factor;
	public double z_scale_factor;
	public double x_offset;
	public double y_offset;
	public double z_offset;
	public double max_x;
	public double min_x;
	public double max_y;
	public double min_y;
	public double max_z;
	public double min_z;
	/**
	 * Fields of LAS 1.3 and 1.4 headers: waveform start, extended VLRs and the 64-bit point
	 * counts.
	 */
	public long start_of_waveform_data_packet_record;
	public long start_of_first_extended_variable_length_record;
	public int number_of_extended_variable_length_records;
	public long extended_number_of_point_records;
	public long[] extended_number_of_points_by_return = new long[15];
	public int user_data_in_header_size;
	/**
	 * Addresses in native memory; only the pointer values are copied to Java.
	 */
	public Pointer user_data_in_header;
	public Pointer vlrs;
	public int user_data_after_header_size;
	public Pointer user_data_after_header;

	/** Maps the header at the given native address and reads it. */
	public Structure_laszip_header(Pointer pointer)
	{ super(pointer);
	  // Without this read the Java fields would keep their defaults instead of the native values.
	  this.read();
	}

	/**
	 * Must list every public field in the order of the native structure; a field left out or
	 * swapped shifts all later offsets.
	 */
	protected final List<String> getFieldOrder()
	{ return Arrays.asList("file_source_ID","global_encoding","project_ID_GUID_data_1","project_ID_GUID_data_2","project_ID_GUID_data_3","project_ID_GUID_data_4",
	    "version_major","version_minor","system_identifier","generating_software","file_creation_day","file_creation_year","header_size","offset_to_point_data",
	    "number_of_variable_length_records","point_data_format","point_data_record_length","number_of_point_records","number_of_points_by_return",
	    "x_scale_factor","y_scale_factor","z_scale_factor","x_offset","y_offset","z_offset","max_x","min_x","max_y","min_y","max_z","min_z",
	    "start_of_waveform_data_packet_record","start_of_first_extended_variable_length_record","number_of_extended_variable_length_records",
	    "extended_number_of_point_records","extended_number_of_points_by_return","user_data_in_header_size","user_data_in_header","vlrs",
	    "user_data_after_header_size","user_data_after_header");
	}
}
