/*
 * Prints diagnostics from a LAS/LAZ file through the native laszip library called via JNA.
 * readFile follows the library's call order: create a reader handle, open the file, wrap the
 * header pointer as a structure, fetch the point pointer, read points in a loop, then close and
 * destroy the handle. Every library call returns nonzero on failure, which is logged and ends the
 * method early. main initialises the runtime, checks the in-house license, reads one fixed file
 * and exits with 0, or with 1 when an Error is caught.
 */
package com.torvibex.orbitx.pointcloud.format.laszip;

import com.torvibex.tool.Strings;
import com.torvibex.tool.argument.Arguments;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.start.Start;
import com.torvibex.toolx.license.LicenseManager;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

public final class Test
{
	/**
	 * Prints the header of the given file and at most 21 of its points.
	 */
	private static void readFile(String val) throws Exception
	{ LasZipDll z = LasZipLib.getDll();
	  Message.print("Test","Creating reader");
	  // laszip_create writes the new reader handle into this reference, and that handle is the
	  // first argument of every later call.
	  PointerByReference p = new PointerByReference();
	  if (z.laszip_create(p)!=0) { Message.print("Test","DLL ERROR: creating laszip reader"); return; }
	  Pointer pp = p.getValue();
	  Message.print("Test","Opening file '"+val+"'");
	  // laszip_open_reader sets this to a flag telling whether the file is compressed; it starts
	  // at 0 and is printed as an int.
	  IntByReference pbf = new IntByReference(0);
	  if (z.laszip_open_reader(pp,val,pbf)!=0) { Message.print("Test","DLL ERROR: opening laszip reader for '"+val+"'"); z.laszip_destroy(pp); return; }
	  Message.print("Test","Compressed? "+pbf.getValue());
	  Message.print("Test","Reading header");
	  PointerByReference ph = new PointerByReference();
	  if (z.laszip_get_header_pointer(pp,ph)!=0) { Message.print("Test","DLL ERROR: getting header pointer from laszip reader"); z.laszip_close_reader(pp); z.laszip_destroy(pp); return; }
	  // Builds a Java view of the header at the pointer the library returned; the fields printed
	  // below come from it.
	  Structure_laszip_header h = new Structure_laszip_header(ph.getValue());
	  Message.print("Test","version_major? "+h.version_major);
	  Message.print("Test","version_minor? "+h.version_minor);
	  Message.print("Test","point_data_format? "+h.point_data_format);
	  Message.print("Test","point_data_record_length? "+h.point_data_record_length);
	  // The legacy point count is a 32-bit field held in a signed int, so it is masked to print as
	  // unsigned: a stored -1 prints as 4294967295.
	  Message.print("Test","number_of_point_records? "+(h.number_of_point_records&0xffffffffL));
	  Message.print("Test","x_scale_factor? "+h.x_scale_factor);
	  Message.print("Test","y_scale_factor? "+h.y_scale_factor);
	  Message.print("Test","z_scale_factor? "+h.z_scale_factor);
	  Message.print("Test","x_offset? "+h.x_offset);
	  Message.print("Test","y_offset? "+h.y_offset);
	  Message.print("Test","z_offset? "+h.z_offset);
	  Message.print("Test","max_x? "+h.max_x);
	  Message.print("Test","min_x? "+h.min_x);
	  Message.print("Test","max_y? "+h.max_y);
	  Message.print("Test","min_y? "+h.min_y);
	  Message.print("Test","max_z? "+h.max_z);
	  Message.print("Test","min_z? "+h.min_z);
	  Message.print("Test","generating_software? "+Strings.bytes0ToString(h.generating_software,0,h.generating_software.length,"latin1"));
	  Message.print("Test","number_of_extended_variable_length_records? "+h.number_of_extended_variable_length_records);
	  Message.print("Test","extended_number_of_point_records? "+h.extended_number_of_point_records);
	  // Uses the legacy count when it is nonzero and the extended count otherwise; a legacy 0 with
	  // 5000000000 extended points gives sz = 5000000000.
	  long sz = (h.number_of_point_records!=0?(h.number_of_point_records&0xffffffffL):h.extended_number_of_point_records);
	  Message.print("Test","Number of points = "+sz);
	  Message.print("Test","Getting point pointer");
	  PointerByReference ppp = new PointerByReference();
	  if (z.laszip_get_point_pointer(pp,ppp)!=0) { Message.print("Test","DLL ERROR: getting point pointer from laszip reader"); return; }
	  // The point pointer is fetched only once, and refresh is called after every
	  // laszip_read_point so the printed fields show the record just read.
	  Structure_laszip_point pt = new Structure_laszip_point(ppp.getValue());
	  Message.print("Test","Reading points");
	  long i = 0;
	  while (i<sz)
	  { if (z.laszip_read_point(pp)!=0) { Message.print("Test","DLL ERROR: reading point "+i); z.laszip_close_reader(pp); z.laszip_destroy(pp); return; }
	    pt.refresh();
	    Message.print("Test","point.x = "+pt.X);
	    Message.print("Test","point.y = "+pt.Y);
	    Message.print("Test","point.z = "+pt.Z);
	    // Intensity is an unsigned 16-bit value held in a short; the mask prints a stored -1 as
	    // 65535.
	    Message.print("Test","point.intensity = "+(pt.intensity&0xffff));
	    Message.print("Test","point.gps_time = "+pt.gps_time);
	    Message.print("Test","point.color = "+pt.rgb0+"."+pt.rgb1+"."+pt.rgb2+"."+pt.rgb3);
	    i+=1;
	    // i is incremented before this test, so the loop stops after points 0 through 20, or
	    // sooner when sz is smaller.
	    if (i>20) { break; }
	  }
	  // The reader is closed before its handle is destroyed, the reverse of the open and create
	  // order.
	  Message.print("Test","Close reader");
	  if (z.laszip_close_reader(pp)!=0) { Message.print("Test","DLL ERROR: closing laszip reader"); return; }
	  Message.print("Test","Destroy reader");
	  if (z.laszip_destroy(pp)!=0) { Message.print("Test","DLL ERROR: destroying laszip reader"); return; }
	}

	public static void main(String args[]) throws Exception
	{ try
	  { Message.print("Test","Test");
	    // The command-line arguments reach Start.init before the license check and the read.
	    Start.init(new Arguments(args));
	    LicenseManager.assertInhouse();
		String filePath4 = "D:/data/MobileMapping/BE Lokeren Survey v3/pointcloud_31370_small/point_cloud_hq_test.laz";
	    readFile(filePath4);
	    Message.print("Test","Done");
	    Start.exit(0);
	  }
	  catch (Error ex)
	  { Message.printError("Test",ex,"Error while getting pointcloud version");
	    Start.exit(1);
	  }
	  return;
	}
}
