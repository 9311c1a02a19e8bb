package com.torvibex.app.ext.photolocator.photo;

import com.drew.lang.Rational;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.drew.metadata.exif.ExifSubIFDDirectory;
import com.drew.metadata.exif.GpsDirectory;
import com.torvibex.app.ext.photolocator.memo.TextMemo;
import com.torvibex.app.ext.photolocator.photolist.I_PhotoListItem;
import com.torvibex.app.ext.photolocator.thumb.ImageInfo;
import com.torvibex.app.ext.photolocator.util.RMETAParser;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.tool.Files;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.ui.OrbitColor;

import java.awt.Color;
import java.awt.Image;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * A photo file with values read from its EXIF metadata. Location, altitude, direction and speed
 * each have their own Set flag, because the doubles read 0.0 until filled. Photos are ordered by
 * file name.
 */
public class Photo implements I_PhotoListItem, Comparable<Photo>
{
	private File file;

	private ImageInfo imageInfo;

	// If a location is found then this have
	// been true.
	
	private boolean locationSet = false;
	private boolean altitudeSet = false;
	private boolean directionSet = false;
	private boolean speedSet = false;

	private double longitude;
	private double latitude;
	private double altitude;
	private double direction;
	private double speed;
	
	private String[] memoValues;

	// Photo's will have an object id assigned if they
	// have been dropped on an object..
	
	private boolean objectIdSet;
	private long objectId;

	private String directionRef;
	private String directionType;
	
	private Date created;

	// Do we have a internet location for thsi..
	private String imageLocation;
	
	private String uniqueValue;
	
	// The photo object-type indicates : do we have a photo and location, or do
	// we just have a location ? (1 is a photo)
	private int type;
	
	// Is this photo a valid photo ?
	private boolean valid;
	
	/**
	 * A type 1 photo marked valid. Its memo values are read straight away.
	 */
	public Photo(File file)
	{
		this.file = file;
		
		type = 1;
		valid = true;

		loadMemo();
	}

	/**
	 * Memo values are read only for type 1; other types skip the file parse.
	 */
	public Photo(File file, int type, boolean valid)
	{
		this.file = file;
		
		this.type = type;
		this.valid = valid;

		// do we want to load a photo..
		
		if (this.type == 1)
		{
			loadMemo();
		}
	}
	
	/**
	 * Parse errors are logged, not thrown, so a constructor never fails on a bad memo segment.
	 */
	private void loadMemo()
	{
		// Load the memo-values (from the metadata)..
		
		try
		{
			parseMemoValues();
		}
		catch (Exception e)
		{
			Message.printError("Photo", e, "Error reading jpeg APP5 segment.");
		}
	}

	@Override
	public boolean isValid()
	{
		return valid;
	}

	public boolean hasLocation()
	{
		return locationSet;
	}

	public boolean hasAltitude()
	{
		return altitudeSet;
	}

	public boolean hasDirection()
	{
		return directionSet;
	}
	
	public boolean hasSpeed()
	{
		return speedSet;
	}

	@Override
	public String getDisplayName()
	{
		// For type 2 the middle field of Files.split3 on the canonical path is used. If
		// getCanonicalPath throws, the stack trace is printed and null is returned.
		if (type == 2)
		{
			// Really we should use the display-name..
			String filename = null;
			
			try
			{
				String[] nameFields;
				
				nameFields = Files.split3(file.getCanonicalPath());
				
				if ((nameFields != null) && (nameFields.length == 3))
				{						
					filename = nameFields[1]; // The filename..
				}
				else
				{
					filename = file.getName();
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			
			return filename;
		}
		else
		{
			return file.getName();
		}
	}

	@Override
	public File getFile()
	{
		return file;
	}
	
	public void setFile(File file)
	{	
		this.file = file;
	}

	@Override
	public ImageInfo getImageInfo()
	{
		return imageInfo;
	}

	@Override
	public String getName()
	{
		return file.getName();
	}

	@Override
	public Image getTopLeftIcon()
	{
		// This object does not have an icon
		
		return null;
	}

	public double getLongitude()
	{
		return longitude;
	}

	public double getLatitude()
	{
		return latitude;
	}

	/**
	 * Returns the stored value, 0.0 by default, even when hasDirection is false.
	 */
	public Double getDirection()
	{
		return direction;
	}

	public void setDirection(double direction)
	{
		this.directionSet = true;
		this.direction = direction;
	}

	// Return an orbit-coordinate (3d) for the location ...
	
	public Coordinate getLocation()
	{
		return new Coord3dDouble(longitude, latitude, altitude);
	}
	
	public Coordinate getLocation(CoordinateModel model)
	{
		return model.createXYZ(longitude, latitude, altitude);
	}

	// Set the defined location. The altitude of the coordinate is ignored;
	// the altitude is only read from the image.
	
	public void setLocation(Coordinate coordinate)
	{
		// Either coordinate being exactly 0.0 leaves locationSet false, so a point on the equator
		// such as (12.5, 0.0) counts as unlocated. The coordinate's Z is never read.
		this.longitude = coordinate.getX();
		this.latitude = coordinate.getY();
		
		// A location of exactly zero is treated as no location..
		
		this.locationSet =
			(this.latitude != 0.0) &&
			(this.longitude != 0.0);
	}
	
	// This is the string-array with the memo-values.
	
	public void setMemoValues(String[] memoValues)
	{
		this.memoValues = memoValues;
	}

	public String[] getMemoValues()
	{
		return memoValues;
	}

	public Date getCreated()
	{
		return created;
	}
	
	@Override
	public void setImageInfo(ImageInfo info)
	{
		// This will update when the (standard) photo component has the information..
		
		imageInfo = info;
		
		// info must not be null. Without metadata nothing is read and the previous values remain.
		if (imageInfo.hasMetadata())
		{
			readMetadata();
		}
	}

	@Override
	public int compareTo(Photo photo)
	{
		// String.compareTo is case-sensitive, so "B.jpg" sorts before "a.jpg".
		return this.getName().compareTo(photo.getName()); 
	}

	@Override
	public Color getLabelColor()
	{
		// Type 2 items and photos with an object id are shown in black; all others in red.
		if (type == 2)
		{
			// If this is a full image title that we should list this in
			// black.
			
			return OrbitColor.BLACK;
		}

		// Report in red (not black) if this have not yet been located on the
		// map.
		
		if (hasObjectId())
		{
			// It has an associated object..
			
			return OrbitColor.BLACK;
		}

		return Color.RED;
	}
	
	public boolean hasObjectId()
	{
		return objectIdSet;
	}
	
	public void setObjectId(long objectId)
	{
		objectIdSet = true;
		
		this.objectId = objectId;
	}

	public long getObjectId()
	{
		return objectId;
	}

	public void setHasObjectId(boolean isSet)
	{
		objectIdSet = isSet;
	}
	
	/**
	 * Only the flag changes. Setting it true without setDirection exposes whatever direction was
	 * last stored.
	 */
	public void setHasDirection(boolean isSet)
	{
		directionSet = isSet;
	}

	// Reload the image-info and metadata. This can be done to reset
	// the location (aspect and direction).
	
	public void reloadImageInfoFromMetadata()
	{
		// Forget any locations we have found..
		
		locationSet = false;
		altitudeSet = false;
		directionSet = false;
		speedSet = false;
		
		// readMetadata fills only the groups whose flag is false, so clearing the flags first is
		// what makes this a re-read. memoValues are not cleared, and the creation date is re-read
		// every time.
		readMetadata();
	}
	
	/**
	 * Runs from the constructor, before any EXIF read, so these values take priority over the user
	 * comment. When no string value is found, memoValues stays null and readUserComment can fill
	 * it.
	 */
	private void parseMemoValues() throws Exception
	{
		// Parse the values - once only..
		
		if (memoValues != null)
		{
			// Values have already been set..
			return;
		}
		
		RMETAParser parser;
		Map<String, Object> map;

		parser = new RMETAParser();

		map = parser.parse(file);
		
		List<String> stringValues = new ArrayList<String>();

		for (String key : map.keySet())
		{
			Object value = map.get(key);

			if (value instanceof String)
			{
				stringValues.add((String)value);
			}
		}
	
		if (stringValues.size() == 0)
		{
			// Nothing was parsed...
			return;
		}
		
		memoValues = stringValues.toArray(new String[0]);
	}
	
	private void readUserComment(ExifSubIFDDirectory dir)
		throws Exception
	{
		// This also returns early when setMemoValues has already filled the values.
		if (memoValues != null)
		{
			// The memo-values have already been read from the APP5 segment..

			return;
		}

		// If there is a memo-field attached then
		// read it ..
		
		if (dir.containsTag(ExifSubIFDDirectory.TAG_USER_COMMENT))
		{
			// The user-comment is usually populated with a text-memo.
			
			String userComment;
	
			userComment = dir.getDescription(ExifSubIFDDirectory.TAG_USER_COMMENT);
					
			memoValues = TextMemo.getValues(userComment);
		}		
	}

	/**
	 * Returns the IFD0 DateTime when present and parsable, otherwise DateTimeOriginal, otherwise
	 * null. Where both exist and differ, DateTime is reported.
	 */
	private static Date readDateTaken(Metadata metadata)
	{
		Date created = null;

		// First read the generic date (DateTime)..

		ExifIFD0Directory exifIFD0Directory;
		 
		exifIFD0Directory =
			
			metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);
			
		if (exifIFD0Directory != null)
		{
			// Read the date..

			if (exifIFD0Directory.containsTag(ExifIFD0Directory.TAG_DATETIME))
			{
				created = exifIFD0Directory.getDate(ExifIFD0Directory.TAG_DATETIME);
			
				if (created != null)
				{
					return created;
				}
			}
		}
		
		 // then the photo-specific version (DateTimeOriginal).
		 
		 ExifSubIFDDirectory exifSubIfdDirectory;
	
		 exifSubIfdDirectory =
			
			metadata.getFirstDirectoryOfType(ExifSubIFDDirectory.class);
			
		if (exifSubIfdDirectory != null)
		{
			if (exifSubIfdDirectory.containsTag(ExifSubIFDDirectory.TAG_DATETIME_ORIGINAL))
			{
				created = exifSubIfdDirectory.getDate(ExifSubIFDDirectory.TAG_DATETIME_ORIGINAL);
				
				if (created != null)
				{
					return created;
				}
			}
		}

		return created;		
	}
	
	private void readMetadata()
	{
		try
		{
			// Get information from the meta-data...			
			Metadata metadata = imageInfo.getMetadata();

			ExifSubIFDDirectory exifSubIfdDirectory;
			Directory d;
			
			d =
				metadata.getFirstDirectoryOfType(ExifSubIFDDirectory.class);

			// Load the user-commen field...
			
			if (d != null)
			{
				// Read the memo-values
				
				exifSubIfdDirectory = (ExifSubIFDDirectory)d;

				readUserComment(exifSubIfdDirectory);
			}

			// Read the timestamp of this...
			
			created = readDateTaken(metadata);
									
			// After this block created is never null, which the date and time formatting in the
			// KMZ export relies on.
			if (created == null)
			{
				// Default to current date...
				Message.printError("Photo", "No 'datetime' available");
				
				created = new Date();
			}
										
			GpsDirectory gpsDirectory;
	
			d = metadata.getFirstDirectoryOfType(GpsDirectory.class);			

			if (d != null)
			{
				gpsDirectory = (GpsDirectory)d;		
				
				// Report that we have the location...
			
				if (locationSet == false)
				{
					// The location has not yet been set...
					
					if (gpsDirectory.containsTag(GpsDirectory.TAG_LONGITUDE))
					{
						// Pick up the location tag
						if (gpsDirectory.containsTag(GpsDirectory.TAG_LATITUDE))
						{
							// Each array needs at least degrees, minutes and seconds, and both ref
							// tags must be present. Any exception here ends readMetadata through
							// the final catch, so altitude, direction and speed are not read on
							// this call.
							Rational[] latValues;
							String latRef;
							Rational[] lonValues;
							String lonRef;
							
							// Get the latitude..
							
							latValues = gpsDirectory.getRationalArray(GpsDirectory.TAG_LATITUDE);
							
							latRef = gpsDirectory.getString(GpsDirectory.TAG_LATITUDE_REF);
																									
							// And now the longitude (we use the reference to indicate
							// if the value is negative or not)...
	
							lonValues = gpsDirectory.getRationalArray(GpsDirectory.TAG_LONGITUDE);
							
							lonRef = gpsDirectory.getString(GpsDirectory.TAG_LONGITUDE_REF);
	
							// Degrees, minutes and seconds to decimal degrees..
							this.longitude = lonValues[0].doubleValue() + (lonValues[1].doubleValue() + lonValues[2].doubleValue() / 60.0) / 60.0;
							// For example, 51, 30, 36 gives 51 + (30 + 36/60)/60 = 51.51 degrees.
							this.latitude = latValues[0].doubleValue() + (latValues[1].doubleValue() + latValues[2].doubleValue() / 60.0) / 60.0;
							
							if (lonRef.equals("W"))
							{
								this.longitude = -this.longitude;
							}
							
							if (latRef.equals("S"))
							{
								this.latitude = -this.latitude;
							}
							
							// Set the location..
							
							setLocation(new Coord2dDouble(longitude, latitude));
						}
					}
				}
	
				if (altitudeSet == false)
				{
					// Read the altitude
					
					if (gpsDirectory.containsTag(GpsDirectory.TAG_ALTITUDE))
					{
						this.altitude = gpsDirectory.getRational(GpsDirectory.TAG_ALTITUDE).doubleValue();
						this.altitudeSet = true;
						
						int ref;
						
						// Location below sea-level ?
						
						if (gpsDirectory.containsTag(GpsDirectory.TAG_ALTITUDE_REF))
						{
							ref = gpsDirectory.getInt(GpsDirectory.TAG_ALTITUDE_REF);
							
							// Altitude ref 1 means below sea level. A ref of 0 or a missing ref
							// keeps the value positive.
							if (ref == 1)
							{
								this.altitude = -this.altitude;
							}
						}
					}
				}

				if (directionSet == false)
				{
					Rational direction;
					
					// The image direction is preferred over the track. Each is used only when its
					// ref tag exists, and a null value leaves directionSet false.
					if (gpsDirectory.containsTag(GpsDirectory.TAG_IMG_DIRECTION_REF))
					{
						directionType = "compass";
						
						directionRef = gpsDirectory.getString(GpsDirectory.TAG_IMG_DIRECTION_REF);
							
						direction = gpsDirectory.getRational(GpsDirectory.TAG_IMG_DIRECTION);							
						
						if (direction != null)
						{
							// Convert the exif angle to an orbit angle.
														
							this.direction = PhotoOrientation.exifToOrbit(direction.doubleValue());
							this.directionSet = true;					
						}
					}						
					else if (gpsDirectory.containsTag(GpsDirectory.TAG_TRACK_REF))
					{
						directionType = "track";
						
						directionRef = gpsDirectory.getString(GpsDirectory.TAG_TRACK_REF);
						
						direction = gpsDirectory.getRational(GpsDirectory.TAG_TRACK);
						
						if (direction != null)
						{
							this.direction = PhotoOrientation.exifToOrbit(direction.doubleValue());
							this.directionSet = true;						
						}
					}
				}
				
				if (speedSet == false)
				{
					// Is there a speed attached ?
					
					if (gpsDirectory.containsTag(GpsDirectory.TAG_SPEED))
					{
						// Read the tag..			
						Rational mun = gpsDirectory.getRational(GpsDirectory.TAG_SPEED);			

						// Read the unit..		
						String unit = gpsDirectory.getString(GpsDirectory.TAG_SPEED_REF);
						
						double value = mun.doubleValue();
						
						// Speed is stored in km/h: 10 mph gives 16.09 and 10 knots gives 18.52.
						// Any other unit leaves speedSet false.
						if (unit.equals("K"))
						{
							speed = value; // km/h
							speedSet = true;
						}
						else if (unit.equals("M"))
						{
							speed = value * 1.609344; // miles/h
							speedSet = true;
						}
						else if (unit.equals("N"))
						{
							speed = value * 1.85199999; // knots
							speedSet = true;
						}
					}
				}
	
				// Debug output is written only for type 1 and only when a GPS directory exists.
				if (type == 1)
				{
					// Write any debug-info (only if we are using this as a photo) ..
					
					Message.printDebug("Photo", "File: " + file.getPath());
			
					if (locationSet)
					{
						Message.printDebug("Photo", "Location: (" +
							Numbers.doubleToString(longitude, 5) +
							", " +
							Numbers.doubleToString(latitude, 5) + ")");				
					}
			
					if (altitudeSet)
					{
						Message.printDebug("Photo", "Altitude: " + altitude);
					}
										
					if (directionSet)
					{
						Message.printDebug("Photo", "Direction type is " + this.directionType);
						Message.printDebug("Photo", "Direction reference is " + this.directionRef);
						Message.printDebug("Photo", "Direction is " + this.direction + " (orbit angle)");
					}
										
					if (speedSet)
					{
						Message.printDebug("Photo", "Speed: " + speed + " km/h");
					}
	
					if (memoValues != null)
					{
						Message.printDebug("Photo", "Memo values: " + Arrays.toString(memoValues));
					}
				}
			}
		}
		catch (Exception e1)
		{
			// Values set before the failure are kept, and their flags stay as already set.
			Message.printError("Photo", e1, "Error while loading jpeg metadata.");
		}	
	}
	
	@Override
	public String toString()
	{
		return getName();
	}

	public void setCreated(Date date)
	{
		this.created = date;
	}
	
	public void setImageLocation(String imageLocation)
	{
		this.imageLocation = imageLocation;
	}

	public String getImageLocation()
	{
		return imageLocation;
	}

	public void setUniqueValue(String uniqueValue)
	{
		this.uniqueValue = uniqueValue;
	}
	
	@Override
	public String getUniqueValue()
	{
		return uniqueValue;
	}	
}
