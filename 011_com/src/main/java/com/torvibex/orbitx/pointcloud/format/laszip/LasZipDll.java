/*
 * Maps the used functions of the native LASzip library through JNA. The other functions take the
 * handle from laszip_create as their first argument, and laszip_destroy releases it.
 */
package com.torvibex.orbitx.pointcloud.format.laszip;

import com.sun.jna.Library;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

/**
 * The functions of the native LASzip library (laszip_api.h) that are called; each returns 0 on
 * success.
 */
public interface LasZipDll extends Library
{
	/**
	 * Stores the new handle in the reference.
	 */
	int laszip_create(PointerByReference pointer);
	int laszip_destroy(Pointer pointer);
	int laszip_get_header_pointer(Pointer pointer,PointerByReference header);
	int laszip_get_point_pointer(Pointer pointer,PointerByReference point);
	int laszip_open_writer(Pointer pointer,String fileName,int compress);
	int laszip_write_point(Pointer pointer);
	int laszip_close_writer(Pointer pointer);
	int laszip_open_reader(Pointer pointer,String fileName,IntByReference isCompressed);
	int laszip_read_point(Pointer pointer);
	int laszip_close_reader(Pointer pointer);
}
