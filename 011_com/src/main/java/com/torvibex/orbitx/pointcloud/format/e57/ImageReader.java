/*
 * Wraps one image node of an E57 structure and turns it into image bytes and, where possible, a
 * photo projection. The constructor resolves, once, the representation, the JPEG or PNG blob, the
 * optional mask and the optional pose. Every later call reads those cached fields. The readers
 * pull blob bytes through the shared E57Reader. createProjection pushes reference points through
 * the pose to derive the camera origin and orientation for pinhole and spherical images.
 */
package com.torvibex.orbitx.pointcloud.format.e57;

import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.geom.Rotation3D;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbitx.photo.photo.PanoramaCamera;
import com.torvibex.orbitx.photo.photo.PhotoProjection;
import com.torvibex.orbitx.photo.photo.PlanarCamera;
import com.torvibex.tool.message.Message;

/**
 * Allow reading images from a E57 file.
 */
final class ImageReader {
	
	/**
	 * Only used as the source that blobs read their bytes from.
	 */
	private E57Reader reader;
	private int index;
	/**
	 * Holds the image node itself; the constructor later rebinds its own parameter of the same
	 * name to the pose node, so later lookups must go through this field.
	 */
	private DataType data;
	private DataType representation;
	private DataTypeBLOB image;
	private DataTypeBLOB imageMask;
	/**
	 * Both pose parts stay null when the image has no pose child, and applyPose then leaves points
	 * unchanged.
	 */
	private Rotation3D poseRotation;
	private OPoint3D poseTranslation;
	
	ImageReader( E57Reader reader , int index , DataType data ) throws Exception {
		this.reader = reader;
		this.index = index;
		this.data = data;
		Message.print( "CompressedVectorReader" , "Creating image "+this.index );
		// Find a valid image representation
		representation = data.findChild( "visualReferenceRepresentation" );
		// Lookup order sets the priority: the first representation found wins, so a visual
		// reference hides any pinhole or spherical one.
		if( representation == null ) representation = data.findChild( "pinholeRepresentation" );
		if( representation == null ) representation = data.findChild( "sphericalRepresentation" );
		if( representation == null ) representation = data.findChild( "cylindricalRepresentation" );
		if( representation == null ) {
			Message.printWarning( "CompressedVectorReader" , "Found no representation" );
		} else {
			Message.print( "CompressedVectorReader" , "Found representation '"+representation.getName()+"'" );
		}
		// Find image of the representation
		if( representation != null ) {
			// Children found here are cast to blobs, so a child of another type would throw a
			// ClassCastException.
			image = (DataTypeBLOB)representation.findChild( "jpegImage" );
			if( image == null ) image = (DataTypeBLOB)representation.findChild( "pngImage" );
			if( image == null ) {
				Message.printWarning( "CompressedVectorReader" , "Found no format" );
			} else {
				Message.print( "CompressedVectorReader" , "Found format '"+image.getName()+"'" );
			}
		}
		// Find image mask of the representation
		if( representation != null ) {
			imageMask = (DataTypeBLOB)representation.findChild( "imageMask" );
		}
		// Just apply the 'pose'
		// Find pose in the image
		if( (data = this.data.findChild( "pose" ) ) != null ) {
			poseRotation = CompressedVectorReader.createRotation(data);
			Message.print( "CompressedVectorReader" , "Created pose rotation "+poseRotation );
			poseTranslation = CompressedVectorReader.createTranslation(data);
			Message.print( "CompressedVectorReader" , "Created pose translation "+poseTranslation );
		}
	}
	
	final String getGuid() {
		DataType data = this.data.findChild( "guid" );
		// Returns an empty string when the child or its value is absent.
		if( data == null ) return "";
		String text = (String)data.getValue();
		if( text == null ) return "";
		return text;
	}
	
	final String getName() {
		DataType data = this.data.findChild( "name" );
		if( data == null ) return "";
		String text = (String)data.getValue();
		if( text == null ) return "";
		return text;
	}
	
	/**
	 * Rotates in place first, then translates, mapping a point from the image frame into the pose
	 * frame; the passed point is modified.
	 */
	private void applyPose( OPoint3D point ) {
		if( poseRotation != null ) {
			poseRotation.rotateTo( point , point );
		}
		if( poseTranslation != null ) {
			point._add( poseTranslation );
		}
	}
	
	final int getIndex() {
		return index;
	}
	
	/**
	 * Returns null when no image blob was found or its name is neither known format.
	 */
	final String getFormat() {
		if( image == null ) return null;
		if( image.getName().equals( "jpegImage" ) ) {
			return "jpg";
		} else if( image.getName().equals( "pngImage" ) ) {
			return "png";
		} else {
			return null;
		}
	}
	
	final int getWidth() {
		// Returns -1 without a representation. The value is turned into text first, so any value
		// whose text is an integer parses.
		if( representation == null ) return -1;
		return Integer.parseInt( ""+representation.getChild( "imageWidth" ).getValue() );
	}
	
	final int getHeight() {
		if( representation == null ) return -1;
		return Integer.parseInt( ""+representation.getChild( "imageHeight" ).getValue() );
	}
	
	final byte[] readImage() throws Exception {
		// Returns null when the image had no JPEG or PNG blob.
		if( image == null ) return null;
		return image.readData( reader );
	}
	
	final byte[] readImageMask() throws Exception {
		if( imageMask == null ) return null;
		return imageMask.readData( reader );
	}
	
	/**
	 * Expects a representation to have been found, since its name is read without a null check.
	 * Returns null for unsupported or rejected representations.
	 */
	final PhotoProjection createProjection( String imageId ) {
		int width  = getWidth();
		int height = getHeight();
		if( representation.getName().equals( "pinholeRepresentation" ) ) {
			// Check attributes of this projection format
			double focalLength = Double.parseDouble( ""+representation.getChild( "focalLength" ).getValue() );
			Message.print( "CompressedVectorReader" , "Focal length is "+focalLength );
			double pixelWidth  = Double.parseDouble( ""+representation.getChild( "pixelWidth"   ).getValue() );
			double pixelHeight = Double.parseDouble( ""+representation.getChild( "pixelHeight"  ).getValue() );
			Message.print( "CompressedVectorReader" , "Pixel width is "+pixelWidth );
			Message.print( "CompressedVectorReader" , "Pixel height is "+pixelHeight );
			// Accepts only square pixels within 0.1 percent; for example 5.0e-6 against 5.01e-6
			// gives a ratio near 0.998, a difference of 0.002, so it is rejected.
			if( Math.abs( 1 - pixelWidth/pixelHeight ) >= 0.001 ) {
				Message.printWarning( "CompressedVectorReader" , "No square pixels" );
				return null;
			}
			double principalX = Double.parseDouble( ""+representation.getChild( "principalPointX" ).getValue() );
			double principalY = Double.parseDouble( ""+representation.getChild( "principalPointY" ).getValue() );
			Message.print( "CompressedVectorReader" , "Principal point x is "+principalX );
			Message.print( "CompressedVectorReader" , "Principal point y is "+principalY );
			// Represent it as a planar photo
			PlanarCamera camera = new PlanarCamera( ""+index , width , height , principalX/width , principalY/height , focalLength , pixelWidth );
			// Find photo origin in the image
			OPoint3D origin = OPoint3D.create();
			// Posing the zero point yields the camera position, which is just the pose
			// translation.
			applyPose( origin );
			Message.print( "CompressedVectorReader" , "Photo origin "+origin );
			// Find forward axe in the image
			OPoint3D forward = new OPoint3D( 0 , 0 , -1 , true );
			applyPose( forward );
			forward._subtract( origin );
			Message.print( "CompressedVectorReader" , "Forward vector "+forward );
			// Find up axe in the image
			OPoint3D up = new OPoint3D( 0 , 1 , 0 , true );
			applyPose( up );
			up._subtract( origin );
			Message.print( "CompressedVectorReader" , "Up vector "+up );
			// Create the camera orientation
			double[] orientation = ViewProjection.fromForwardAndUpVectors( forward , up );
			double pan  = orientation[0];
			double tilt = orientation[1];
			double roll = orientation[2];
			Message.print( "CompressedVectorReader" , "Pan is "+pan );
			Message.print( "CompressedVectorReader" , "Tilt is "+tilt );
			Message.print( "CompressedVectorReader" , "Roll is "+roll );
			// Assemble the resulting orientation
			return new PhotoProjection( camera , imageId , origin , pan , tilt , roll );
		} else if( representation.getName().equals( "sphericalRepresentation" ) ) {
			// Check attributes of this projection format
			Message.print( "CompressedVectorReader" , "Width is "+width );
			Message.print( "CompressedVectorReader" , "Height is "+height );
			// Equirectangular panoramas need an exact 2:1 integer size, for example 8000 by 4000.
			if( !( width == 2*height ) ) {
				Message.printWarning( "CompressedVectorReader" , "No width/height ration of 2" );
				return null;
			}
			double pixelWidth  = Double.parseDouble( ""+representation.getChild( "pixelWidth"   ).getValue() );
			double pixelHeight = Double.parseDouble( ""+representation.getChild( "pixelHeight"  ).getValue() );
			Message.print( "CompressedVectorReader" , "Pixel Width is "+pixelWidth );
			Message.print( "CompressedVectorReader" , "Pixel Height is "+pixelHeight );
			// Pixel sizes are taken as angles in radians, converted here to the total sweep in
			// degrees. For example, a width of 8000 with a pixel width of about 7.854e-4 gives
			// 360.
			double xExtent = pixelWidth *width  * ( 180.0 / Math.PI );
			double yExtent = pixelHeight*height * ( 180.0 / Math.PI );
			Message.print( "CompressedVectorReader" , "Extent x is "+xExtent );
			Message.print( "CompressedVectorReader" , "Extent y is "+yExtent );
			// A full turn is required within half a degree, and a half turn vertically below.
			if( Math.abs( 360-xExtent ) >= 0.5 ) {
				Message.printWarning( "CompressedVectorReader" , "No 360 deg X extent" );
				return null;
			}
			if( Math.abs( 180-yExtent ) >= 0.5 ) {
				Message.printWarning( "CompressedVectorReader" , "No 180 deg Y extent" );
				return null;
			}
			// Represent it as a panorama photo
			PanoramaCamera camera = new PanoramaCamera( ""+index , 0 , width , height , 0.5 , 0.5 );
			// Find photo origin in the image
			OPoint3D origin = OPoint3D.create();
			applyPose( origin );
			Message.print( "CompressedVectorReader" , "Photo origin "+origin );
			// Find forward axe in the image
			OPoint3D forward = new OPoint3D( 0 , 1 , 0 , true );
			applyPose( forward );
			forward._subtract( origin );
			Message.print( "CompressedVectorReader" , "Forward vector "+forward );
			// Find up axe in the image
			OPoint3D up = new OPoint3D( 0 , 0 , 1 , true );
			applyPose( up );
			up._subtract( origin );
			Message.print( "CompressedVectorReader" , "Up vector "+up );
			// Create the camera orientation
			double[] orientation = ViewProjection.fromForwardAndUpVectors( forward , up );
			double pan  = orientation[0];
			double tilt = orientation[1];
			double roll = orientation[2];
			Message.print( "CompressedVectorReader" , "Pan is "+pan );
			Message.print( "CompressedVectorReader" , "Tilt is "+tilt );
			Message.print( "CompressedVectorReader" , "Roll is "+roll );
			// Assemble the resulting orientation
			return new PhotoProjection( camera , imageId , origin , pan , tilt , roll );
		} else if( representation.getName().equals( "cylindricalRepresentation" ) ) {
			// Cylindrical images are recognised but yield no projection.
			return null;
		} else {
			// Reached for the visual reference representation, which carries no projection model.
			Message.print( "CompressedVectorReader" , "Image "+index+" is not projected" );
			return null;
		}
	}
	
}
