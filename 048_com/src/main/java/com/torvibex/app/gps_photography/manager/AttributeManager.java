package com.torvibex.app.gps_photography.manager;

import com.torvibex.app.gps_photography.GPSPhotography;
import com.torvibex.app.gps_photography.model.Photo;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.tool.message.Message;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.imaging.ImageReadException;
import org.apache.commons.imaging.ImageWriteException;
import org.apache.commons.imaging.Imaging;
import org.apache.commons.imaging.common.ImageMetadata;
import org.apache.commons.imaging.formats.jpeg.JpegImageMetadata;
import org.apache.commons.imaging.formats.jpeg.exif.ExifRewriter;
import org.apache.commons.imaging.formats.tiff.TiffField;
import org.apache.commons.imaging.formats.tiff.TiffImageMetadata;
import org.apache.commons.imaging.formats.tiff.constants.ExifTagConstants;
import org.apache.commons.imaging.formats.tiff.constants.GpsTagConstants;
import org.apache.commons.imaging.formats.tiff.fieldtypes.FieldType;
import org.apache.commons.imaging.formats.tiff.fieldtypes.FieldTypeRational;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputDirectory;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputField;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputSet;

/**
 * Manager to handle attributes of photo-files.
 */
public class AttributeManager {

	private static String USER_COMMENT_PREFIX = "GCM_TAG";
	
	public static void setAttributesPhoto(Photo currentPhoto) {
		
		if (currentPhoto == null) {
			return;
		}
		File photo = null;
		if ((photo = currentPhoto.getPhotoFile()) == null) {
			return;
		}
		
		Message.print("AttributeManager", "Set attributes for source file : "+ photo.getPath());
		
		File sourceFile = currentPhoto.getPhotoFile();
		ImageMetadata metadataS = null;
		JpegImageMetadata jpegMetadataS = null;
		TiffImageMetadata exif = null;
		try {
			metadataS = Imaging.getMetadata(sourceFile);
		} catch (ImageReadException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if(metadataS != null) {
			jpegMetadataS = (JpegImageMetadata) metadataS;
		}
		if(jpegMetadataS != null) {
			exif = jpegMetadataS.getExif();
			List<?> items = jpegMetadataS.getItems();
			for (int i=0; i<items.size(); i++) {
				Object obj = items.get(i);
				if (obj instanceof TiffImageMetadata.TiffMetadataItem) {
					TiffImageMetadata.TiffMetadataItem item = (TiffImageMetadata.TiffMetadataItem) obj;
					String key = item.getKeyword();
					if (key == null) {
						continue;
					}

					if (key.equals(ExifTagConstants.EXIF_TAG_USER_COMMENT.name)) {
						try {
							TiffField tiffField = item.getTiffField();
							String value = tiffField.getStringValue();
							Message.print("AttributeManager", "User Comment '"+ value +"'");
							// Drop any leading whitespace so the offsets below start at the prefix.
							if (value != null && value.trim().startsWith(USER_COMMENT_PREFIX)) {
								value = value.substring(value.indexOf(USER_COMMENT_PREFIX));
							}
							
							String[] splitValue = null;
							if (value == null) {
								
							} else if (!value.trim().startsWith(USER_COMMENT_PREFIX)) {
								
							} else if (value.length() < 8 || value.substring(8).trim().equals("")) {
								
							} else {
								String subValue = value.substring(8); // skip the prefix and its separator
								splitValue = subValue.split("\u0000");
								ArrayList<String> cleanValue = new ArrayList<>();
								for (int k=0; k<splitValue.length; k++) {
									String string = splitValue[k];
									if (string == null || string.trim().length() == 0) {
										continue;
									}
									cleanValue.add(string);
								}
								splitValue = cleanValue.toArray(new String[0]);
							}
							
							currentPhoto.setMemoValues(splitValue);
						} catch (ImageReadException e) {
							e.printStackTrace();
						}
					}
					if (key.equals(ExifTagConstants.EXIF_TAG_DATE_TIME_ORIGINAL.name)) {
						try {
							TiffField tiffField = item.getTiffField();
							String value = tiffField.getStringValue();
							if (value != null) {
								value = value.trim();
								try {
									Message.print("AttributeManager", "Date time '"+ value +"'");
									Date date = GPSPhotography.FORMAT_DATE_SANSELAN.parse(value);
									currentPhoto.setCreatedDate(date);
									value = GPSPhotography.FORMAT_DATE_ORBIT.format(date);
									Message.print("AttributeManager", "Created '"+ value +"'");
									currentPhoto.setCreated(value);
								} catch (ParseException e) {
									e.printStackTrace();
								}
							}
						} catch (ImageReadException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		
		if(exif != null) {
			try {
				TiffField direction_ref = exif.findField(GpsTagConstants.GPS_TAG_GPS_IMG_DIRECTION_REF);
				if (direction_ref != null) {
					Message.print("AttributeManager", "Direction Ref '"+ direction_ref.getStringValue() +"'");
				}
				TiffField direction_field = exif.findField(GpsTagConstants.GPS_TAG_GPS_IMG_DIRECTION);
				if (direction_field != null) {
					double value = direction_field.getDoubleValue();
					Message.print("AttributeManager", "Direction '"+ value +"'");
					currentPhoto.setDirection(value);
				}
				TiffField altitude_ref = exif.findField(GpsTagConstants.GPS_TAG_GPS_ALTITUDE_REF);
				int altitudeRef = 0;
				if (altitude_ref != null) {
					altitudeRef = altitude_ref.getIntValue();
					Message.print("AttributeManager", "Altitude Ref '"+ altitudeRef +"'");
				}
				TiffField altitude_field = exif.findField(GpsTagConstants.GPS_TAG_GPS_ALTITUDE);
				if (altitude_field != null) {
					double altitude = altitude_field.getDoubleValue();
					if (altitudeRef == 1) {
						altitude = -altitude;
					}
					Message.print("AttributeManager", "Altitude '"+ altitude +"'");
					currentPhoto.setAlt(altitude);
				}

				TiffImageMetadata.GPSInfo gpsInfo = exif.getGPS();
				if (gpsInfo != null) {
					double latitude = gpsInfo.getLatitudeAsDegreesNorth();
					Message.print("AttributeManager", "Latitude '"+ latitude +"'");
					currentPhoto.setLat(latitude);
					double Longitude = gpsInfo.getLongitudeAsDegreesEast();
					Message.print("AttributeManager", "Longitude '"+ Longitude +"'");
					currentPhoto.setLon(Longitude);
				}
			} catch (ImageReadException e) {
				e.printStackTrace();
			}
		}
	}
	
	private static TiffImageMetadata readExifMetadata(File image) {
		if (image == null) {
			return null;
		}
		
		ImageMetadata metadataS = null;
		JpegImageMetadata jpegMetadataS = null;
		TiffImageMetadata exif = null;
		try {
			metadataS = Imaging.getMetadata(image);
		} catch (ImageReadException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if(metadataS != null) {
			jpegMetadataS = (JpegImageMetadata) metadataS;
		}
		if(jpegMetadataS != null) {
			exif = jpegMetadataS.getExif();
		}
		
		return exif;
	}
	
	public File getTargetFile(File original) {
		// Get a new target file
		String targetFilePath = original.getParent() + "/" + "temp_media_pictures.jpg";
		File targetFile = new File(targetFilePath);
		if (targetFile.exists()) {
			targetFile.delete();
		}
		
		return targetFile;
	}
	
	public void changeTag(File image, String newComment) {
		if (image == null || newComment == null) {
			return;
		}
		Message.print("AttributeManager", "New User Comment '"+ newComment +"' for source file '"+ image +"'");
		
		// Get a new target file
		File targetFile = getTargetFile(image);
		
		// Obtain a set of tags and fields from the image
		TiffImageMetadata exif = readExifMetadata(image);
		if (exif == null) {
			Message.print("AttributeManager", "Image Metadata is 'null'");
			return;
		}
		TiffOutputSet outputSet = new TiffOutputSet();
		try {
			outputSet = exif.getOutputSet();
		} catch (ImageWriteException e) {
			e.printStackTrace();
			return;
		}
		
		if (outputSet != null) {
			TiffOutputField user_comment = outputSet.findField(ExifTagConstants.EXIF_TAG_USER_COMMENT);
			if (user_comment != null) {
				Message.print("AttributeManager", "Remove User Comment");
				outputSet.removeField(ExifTagConstants.EXIF_TAG_USER_COMMENT);
			}
			try {
				String value = newComment;
				if (!newComment.startsWith(USER_COMMENT_PREFIX)) {
					value = USER_COMMENT_PREFIX +" "+ newComment;
				}
				Message.print("AttributeManager", "Add User Comment '"+ value +"'");
				// Set user comment EXIF tag
				byte[] commentBytes = value.getBytes();
				final TiffOutputField field = 
						new TiffOutputField(ExifTagConstants.EXIF_TAG_USER_COMMENT, 
								FieldType.BYTE, 
								commentBytes.length, 
								commentBytes);
				
				final TiffOutputDirectory exifDirectory = outputSet.getOrCreateExifDirectory();
				exifDirectory.add(field);
			} catch (ImageWriteException e) {
				e.printStackTrace();
			}
		}

		OutputStream os = null;
		try {
			os = new FileOutputStream(targetFile);
			os = new BufferedOutputStream(os);
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			new ExifRewriter().updateExifMetadataLossless(image, os, outputSet);
		} catch (ImageReadException e) {
			e.printStackTrace();
			return;
		} catch (ImageWriteException e) {
			e.printStackTrace();
			return;
		} catch (IOException e) {
			e.printStackTrace();
			return;
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		
		// Delete the original file
		if (image.exists()) {
			image.delete();
		}
		
		// Rename the new one to the original name
		boolean renamed = targetFile.renameTo(image);
		
		Message.print("AttributeManager", "User comment is changed? "+ renamed);
	}
	
	public void updateLocation(File image, Coordinate newCoordinate, String newComment) {
		if (image == null || newCoordinate == null) {
			return;
		}

		Message.print("AttributeManager", "New location '"+ newCoordinate +"' for source file '"+ image +"'");
		// Get a new target file
		File targetFile = getTargetFile(image);
		
		// Obtain a set of tags and fields from the image
		TiffImageMetadata exif = readExifMetadata(image);
		if (exif == null) {
			Message.print("AttributeManager", "Image Metadata is 'null'");
			return;
		}
		TiffOutputSet outputSet = new TiffOutputSet();
		try {
			outputSet = exif.getOutputSet();
		} catch (ImageWriteException e) {
			e.printStackTrace();
			return;
		}
		
		if (outputSet != null) {
			try {
				Message.print("AttributeManager", "Add location");
				outputSet.setGPSInDegrees(newCoordinate.getX(), newCoordinate.getY());
				
				TiffOutputField user_comment = outputSet.findField(ExifTagConstants.EXIF_TAG_USER_COMMENT);
				if (user_comment != null) {
					outputSet.removeField(ExifTagConstants.EXIF_TAG_USER_COMMENT);
				}
				String value = newComment;
				if (!newComment.startsWith(USER_COMMENT_PREFIX)) {
					value = USER_COMMENT_PREFIX +" "+ newComment;
				}
				// Set user comment EXIF tag
				byte[] commentBytes = value.getBytes();
				final TiffOutputField field = 
						new TiffOutputField(ExifTagConstants.EXIF_TAG_USER_COMMENT, 
								FieldType.BYTE, 
								commentBytes.length, 
								commentBytes);
				
				final TiffOutputDirectory exifDirectory = outputSet.getOrCreateExifDirectory();
				exifDirectory.add(field);
			} catch (ImageWriteException e) {
				e.printStackTrace();
			}
		}

		OutputStream os = null;
		try {
			os = new FileOutputStream(targetFile);
			os = new BufferedOutputStream(os);
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			new ExifRewriter().updateExifMetadataLossless(image, os, outputSet);
		} catch (ImageReadException e) {
			e.printStackTrace();
			return;
		} catch (ImageWriteException e) {
			e.printStackTrace();
			return;
		} catch (IOException e) {
			e.printStackTrace();
			return;
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// Delete the original file
		if (image.exists()) {
			image.delete();
		}
		
		// Rename the new one to the original name
		boolean renamed = targetFile.renameTo(image);
		
		Message.print("AttributeManager", "Location is changed? "+ renamed);
	}
	
	
	public void updateDirection(File image, double newDirection, String newComment) {
		if (image == null) {
			return;
		}

		Message.print("AttributeManager", "New Direction '"+ newDirection +"' for source file '"+ image +"'");
		// Get a new target file
		File targetFile = getTargetFile(image);
		
		// Obtain a set of tags and fields from the image
		TiffImageMetadata exif = readExifMetadata(image);
		if (exif == null) {
			Message.print("AttributeManager", "Image Metadata is 'null'");
			return;
		}
		TiffOutputSet outputSet = new TiffOutputSet();
		try {
			outputSet = exif.getOutputSet();
		} catch (ImageWriteException e) {
			e.printStackTrace();
			return;
		}
		
		if (outputSet != null) {
			TiffOutputField direction_field = outputSet.findField(GpsTagConstants.GPS_TAG_GPS_IMG_DIRECTION);
			if (direction_field != null) {
				Message.print("AttributeManager", "Remove Direction");
				outputSet.removeField(GpsTagConstants.GPS_TAG_GPS_IMG_DIRECTION);
			}
			try {
				Message.print("AttributeManager", "Add Direction "+ newDirection);
				FieldTypeRational fieldType = FieldType.RATIONAL;
				byte[] byteArray = fieldType.writeData(newDirection, outputSet.byteOrder);
				TiffOutputField field = new TiffOutputField(GpsTagConstants.GPS_TAG_GPS_IMG_DIRECTION, 
						fieldType, 
						1, 
						byteArray);
				outputSet.getOrCreateGPSDirectory().add(field);
				final TiffOutputDirectory exifDirectory = outputSet.getOrCreateExifDirectory();
				
				TiffOutputField user_comment = outputSet.findField(ExifTagConstants.EXIF_TAG_USER_COMMENT);
				if (user_comment != null) {
					outputSet.removeField(ExifTagConstants.EXIF_TAG_USER_COMMENT);
				}
				String value = newComment;
				if (!newComment.startsWith(USER_COMMENT_PREFIX)) {
					value = USER_COMMENT_PREFIX +" "+ newComment;
				}
				byte[] commentBytes = value.getBytes();
				exifDirectory.add(
						new TiffOutputField(ExifTagConstants.EXIF_TAG_USER_COMMENT, 
								FieldType.BYTE, 
								commentBytes.length, 
								commentBytes));
			} catch (ImageWriteException e) {
				e.printStackTrace();
			}
		}
		
		OutputStream os = null;
		try {
			os = new FileOutputStream(targetFile);
			os = new BufferedOutputStream(os);
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			new ExifRewriter().updateExifMetadataLossless(image, os, outputSet);
		} catch (ImageReadException e) {
			e.printStackTrace();
			return;
		} catch (ImageWriteException e) {
			e.printStackTrace();
			return;
		} catch (IOException e) {
			e.printStackTrace();
			return;
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		// Delete the original file
		if (image.exists()) {
			image.delete();
		}
		
		// Rename the new one to the original name
		boolean renamed = targetFile.renameTo(image);
		
		Message.print("AttributeManager", "Direction is changed? "+ renamed);
	}

}
