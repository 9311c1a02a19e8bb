package com.torvibex.orbitx.pointcloud.format.laszip;

import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.system.CRS;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbitx.pointcloud.format.las.file.PointRecordFormat;
import com.torvibex.orbitx.pointcloud.model.AttributeValue;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.orbitx.pointcloud.model.PointCloudProvider;
import com.torvibex.orbitx.pointcloud.model.StandardAttributes;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mutable.MLong;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.status.Code;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import java.util.GregorianCalendar;
import java.util.Properties;

/**
 * The ASPRS LAS standard format support.
 */
public final class LasLibWriter {
	
	/**
	 * Nobody needs its constructor.
	 */
	private LasLibWriter() {}
	
	/**
	 * Any non-zero LASzip status aborts the write with an exception that names the file.
	 */
	private static void checkStatus( int status , String file ) throws RuntimeException {
		if( status != 0 ) {
			throw new RuntimeException( "LasLibWriter : LasZip error "+status+" on file '"+file+"'" );
		}
	}
	
	/**
	 * First pass: counts points up to limit and accumulates their bounds, then rewinds so the
	 * write pass reads the same points from the start.
	 */
	private static void scanPoints( PointCloudProvider points , Long limit , MLong count , SpatialBounds bounds , ProgressMonitor monitor ) throws Exception {
		// Scan the pointcloud
		if( monitor != null ) monitor.newIndeterminateTask( "Scanning" );
		while( true ) {
			// Load all the points and compute their extent
			CloudPoint point = points.nextPoint();
			if( point == null ) break;
			// Check limited number of points to write
			if( limit != null && count.get() == limit.longValue() ) break;
			count.increase();
			bounds.addXYZ( point.getX() , point.getY() , point.getZ() );
			if( count.get()%100000 == 0 ) {
				Message.print( "LasLibWriter" , "Scanned "+count.get()+" points" );
			}
			// Show the progress
			if( monitor != null ) monitor.position( count.get() );
		}
		// Rewind the point cloud
		points.rewind();
		// Close the progress monitor
		if( monitor != null ) monitor.finishTask();
	}
	
	/**
	 * Write a point cloud to a LAS file.
	 * @param file The path of the written LAS file.
	 * @param crs The point cloud code-name of its CRS.
	 * @param points The point cloud iterator.
	 * @param limit The maximum number of points to write.
	 * @param parameters Parameters for writing, not used.
	 * @param monitor For progress monitoring.
	 * @return Always null.
	 * @throws Exception On any exception.
	 */
	public static Code writeFile( String file , String crs , PointCloudProvider points , Long limit , Properties parameters , ProgressMonitor monitor ) throws Exception {
		Message.print( "LasLibWriter" , "Writing LAS file '"+file+"'" );
		// Create a LASzip library
		LasZipDll library = LasZipLib.getDll();
		if( library == null ) {
			throw new RuntimeException( "LasLibWriter : The LasZip library is not available for writing '"+file+"'" );
		}
		// Scan the pointcloud
		Message.print( "LasLibWriter" , "Scanning the pointcloud" );
		if( limit != null ) {
			Message.print( "LasLibWriter" , "Maximum "+limit.longValue()+" points" );
		}
		MLong count = new MLong( 0 );
		SpatialBounds bounds = new SpatialBounds();
		scanPoints( points , limit , count , bounds , monitor );
		Message.print( "LasLibWriter" , "Found "+count.get()+" points" );
		Message.print( "LasLibWriter" , "Found "+bounds+" spatial bounds" );
		// Check the pointcloud is not empty
		if( count.get() == 0 ) {
			throw new RuntimeException( "LasLibWriter : No points to write" );
		}
		// Check the number of points is coherent with LAS format
		if( count.get() > Integer.MAX_VALUE ) {
			throw new RuntimeException( "LasLibWriter : Too many points for LAS "+count.get() );
		}
		// Check the pointcloud has spatial bounds
		if( !bounds.isValid() ) {
			throw new RuntimeException( "LasLibWriter : No spatial bounds to write" );
		}
		Message.print( "LasLibWriter" , "The CRS is '"+crs+"'" );
		boolean geographic = CRS.getCRS( crs ).isGeoGraphic();
		Message.print( "LasLibWriter" , "Geographic? "+geographic );
		// Create the header of the LAS file
		GregorianCalendar calendar = new GregorianCalendar();
		int year = calendar.get( GregorianCalendar.YEAR );
		int day  = calendar.get( GregorianCalendar.DAY_OF_YEAR );
		// Create the LASzip API object
		PointerByReference lazDll = new PointerByReference();
		checkStatus( library.laszip_create( lazDll ) , file );
		// Retrieve the header for the writing
		Pointer lazPtr = lazDll.getValue();
		boolean created = true;
		boolean opened = false;
		try {
		PointerByReference hdrDll = new PointerByReference();
		checkStatus( library.laszip_get_header_pointer( lazPtr , hdrDll ) , file );
		Structure_laszip_header hdrPtr = new Structure_laszip_header( hdrDll.getValue() );
		hdrPtr.file_source_ID = 0;
		hdrPtr.global_encoding = 0;
		hdrPtr.project_ID_GUID_data_1 = 0;
		hdrPtr.project_ID_GUID_data_2 = 0;
		hdrPtr.project_ID_GUID_data_3 = 0;
		for( int i=0 ; i<hdrPtr.project_ID_GUID_data_4.length ; i++ ) hdrPtr.project_ID_GUID_data_4[i] = 0;
		// Write header for LAS 1.2
		hdrPtr.version_major = 1;
		hdrPtr.version_minor = 2;
		for( int i=0 ; i<hdrPtr.system_identifier.length ; i++ ) hdrPtr.system_identifier[i] = 0;
		String generator = "CloudSuite";
		// The name is copied byte by byte and the rest of the field is zero padded.
		for( int i=0 ; i<generator.length() ; i++ ) hdrPtr.generating_software[i] = (byte)generator.charAt(i);
		for( int i=generator.length() ; i<hdrPtr.generating_software.length ; i++ ) hdrPtr.generating_software[i] = 0;
		hdrPtr.file_creation_day = (short)day;
		hdrPtr.file_creation_year = (short)year;
		hdrPtr.number_of_variable_length_records = 0;
		// Retrieve attributes
		boolean hasColor   = points.hasPointData( StandardAttributes.COLOR    .getName() );
		boolean hasGpsTime = points.hasPointData( StandardAttributes.GPS_TIME .getName() );
		Message.print( "LasLibWriter" , "Has color? "    +hasColor   );
		Message.print( "LasLibWriter" , "Has gps-time? "+hasGpsTime );
		// Write header for "LAS 1.2 point format"
		int pointFormat = 0;
		if( hasColor && hasGpsTime ) {
			pointFormat = 3;
		} else if( hasColor ) {
			pointFormat = 2;
		} else if( hasGpsTime ) {
			pointFormat = 1;
		} else {
			pointFormat = 0;
		}
		Message.print( "LasLibWriter" , "The point record format is "+pointFormat );
		hdrPtr.point_data_format = (byte)pointFormat;
		hdrPtr.point_data_record_length = (short)PointRecordFormat.getDefaultRecordSize( pointFormat );
		for( int i=0 ; i<hdrPtr.number_of_points_by_return.length ; i++ ) hdrPtr.number_of_points_by_return[i] = 0;
		hdrPtr.number_of_point_records = (int)count.get();
		// Compute smallest scale factor
		double xScale = 0.001;
		if( geographic ) xScale = 1e-8;
		double yScale = 0.001;
		if( geographic ) yScale = 1e-8;
		double zScale = 0.001;
		if( geographic ) zScale = 1e-8;
		// Scale factors to write in millimeters for LAS
		hdrPtr.x_scale_factor = xScale;
		hdrPtr.y_scale_factor = yScale;
		hdrPtr.z_scale_factor = zScale;
		// Write header for "LAS 1.2 coordinate system", use spatial center to reduce rounding errors
		Coord3dDouble offset = bounds.getCenter3D();
		Message.print( "LasLibWriter" , "The spatial offset is ("+offset.getX()+","+offset.getY()+","+offset.getZ()+")" );
		hdrPtr.x_offset = offset.getX();
		hdrPtr.y_offset = offset.getY();
		hdrPtr.z_offset = offset.getZ();
		// Define minimum and maximum points to avoid inner overflow
		Message.print( "LasLibWriter" , "The spatial extent is ("+bounds.getSizeX()+","+bounds.getSizeY()+","+bounds.getSizeZ()+")" );
		// Bounds widen by one scale step so rounded coordinates stay within the declared min and
		// max.
		hdrPtr.min_x = bounds.getMinX() - xScale;
		hdrPtr.min_y = bounds.getMinY() - yScale;
		hdrPtr.min_z = bounds.getMinZ() - zScale;
		hdrPtr.max_x = bounds.getMaxX() + xScale;
		hdrPtr.max_y = bounds.getMaxY() + yScale;
		hdrPtr.max_z = bounds.getMaxZ() + zScale;
		// Write the LAS header
		hdrPtr.write();
		// Open in LAS file to write
		checkStatus( library.laszip_open_writer( lazPtr , file , 1 ) , file );
		opened = true;
		// Retrieve the point structure of this point format
		PointerByReference pntDll = new PointerByReference();
		checkStatus( library.laszip_get_point_pointer( lazPtr , pntDll ) , file );
		Structure_laszip_point pntPtr = new Structure_laszip_point( pntDll.getValue() );
		// Fill all the fields of the point, required?
		pntPtr.flags1 = 0;
		pntPtr.classification = 0;
		pntPtr.scan_angle_rank = 0;
		pntPtr.user_data = 0;
		pntPtr.point_source_ID = 0;
		pntPtr.extended_scan_angle = 0;
		pntPtr.flags3 = 0;
		pntPtr.extended_classification = 0;
		pntPtr.flags4 = 0;
		pntPtr.gps_time = 0;
		pntPtr.num_extra_bytes = 0;
		pntPtr.extra_bytes = null;
		// Write all the points of the point cloud
		Message.print( "LasLibWriter" , "Writing "+count.get()+" points" );
		if( monitor != null ) monitor.newTask( "Writing" , 0 , count.get() );
		// Reads exactly the scanned count after the rewind in scanPoints, which applies the same
		// limit.
		for( int i=0 ; i<count.get() ; i++ ) {
			boolean verbose = i<10;
			// Read a point from the PointCloud object
			CloudPoint point = points.nextPoint();
			// E.g. x 1000.1234 with offset 1000.0 and scale 0.001 gives round(123.4) = 123.
			pntPtr.X = (int)Math.round( ( point.getX()-hdrPtr.x_offset ) / hdrPtr.x_scale_factor );
			pntPtr.Y = (int)Math.round( ( point.getY()-hdrPtr.y_offset ) / hdrPtr.y_scale_factor );
			pntPtr.Z = (int)Math.round( ( point.getZ()-hdrPtr.z_offset ) / hdrPtr.z_scale_factor );
			if( verbose ) Message.print( "LasLibWriter" , "Point "+i );
			if( verbose ) Message.print( "LasLibWriter" , " lasPoint.X "+pntPtr.X );
			if( verbose ) Message.print( "LasLibWriter" , " lasPoint.Y "+pntPtr.Y );
			if( verbose ) Message.print( "LasLibWriter" , " lasPoint.Z "+pntPtr.Z );
			// The cast keeps the low 16 bits of the intensity.
			pntPtr.intensity = (short)point.getIntensity();
			if( verbose ) Message.print( "LasLibWriter" , " lasPoint.intensity "+pntPtr.intensity );
			if( hasGpsTime ) {
				AttributeValue value = point.getNamedAttributeValue( StandardAttributes.GPS_TIME.getName() );
				if( value == null ) value = StandardAttributes.DEFAULT_GPS_TIME;
				pntPtr.gps_time = value.getFloat8();
				if( verbose ) Message.print( "LasLibWriter" , " lasPoint.gpsTime "+pntPtr.gps_time );
			}
			if( hasColor ) {
				int rgb = point.getColor();
				int red   = (rgb>>16) & 0xFF;
				int green = (rgb>> 8) & 0xFF;
				int blue  = (rgb>> 0) & 0xFF;
				// Each 8-bit channel is widened to 16 bits by repeating its byte: 0xAB becomes
				// 0xABAB, 255 becomes 65535. Large values turn negative as a Java short, but the
				// bits are the same.
				pntPtr.rgb0 = (short)( ( red  <<8 ) + ( red  <<0 ) );
				pntPtr.rgb1 = (short)( ( green<<8 ) + ( green<<0 ) );
				pntPtr.rgb2 = (short)( ( blue <<8 ) + ( blue <<0 ) );
				pntPtr.rgb3 = 0;
				if( verbose ) Message.print( "LasLibWriter" , " lasPoint.rgb0 "+pntPtr.rgb0 );
				if( verbose ) Message.print( "LasLibWriter" , " lasPoint.rgb1 "+pntPtr.rgb1 );
				if( verbose ) Message.print( "LasLibWriter" , " lasPoint.rgb2 "+pntPtr.rgb2 );
				if( verbose ) Message.print( "LasLibWriter" , " lasPoint.rgb3 "+pntPtr.rgb3 );
			}
			// Write this point to the file
			pntPtr.write();
			int status;
			checkStatus( status = library.laszip_write_point( lazPtr ) , file );
			if( verbose ) Message.print( "LasLibWriter" , " status "+status );
			// Show the progress
			if( i%100000 == 0 ) Message.print( "LasLibWriter" , "Written "+i+" points" );
			if( monitor != null ) monitor.position( i );
		}
		Message.print( "LasLibWriter" , "Written all "+count.get()+" points" );
		// Close the LAS file
		opened = false;
		checkStatus( library.laszip_close_writer( lazPtr ) , file );
		created = false;
		checkStatus( library.laszip_destroy( lazPtr ) , file );
		} finally {
			if( opened ) library.laszip_close_writer( lazPtr );
			if( created ) library.laszip_destroy( lazPtr );
		}
		// Close the progress
		if( monitor != null ) monitor.finishTask();
		// Returns null on success; failures are reported only by exceptions.
		return null;
	}
	
}
