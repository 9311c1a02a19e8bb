/*
 * Packs a list of photos into a KMZ archive for a map viewer. The first loop gives each photo a
 * unique thumbs/ entry name and builds a placemark with an HTML popup, a camera view and an icon
 * that points at that thumbnail. The placemarks are nested in a folder, a document and a KML file,
 * then turned into a DOM. The second loop writes doc.kml followed by one JPEG per photo, reading
 * thumbNames by the same index, so both loops must see the same photo list in the same order.
 */
package com.torvibex.app.ext.photolocator.function;

import com.torvibex.app.ext.photolocator.dataset.DefaultPhotoMapping;
import com.torvibex.app.ext.photolocator.memo.TextMemo;
import com.torvibex.app.ext.photolocator.photo.Photo;
import com.torvibex.app.ext.photolocator.thumb.I_ThumbnailProvider;
import com.torvibex.app.ext.photolocator.util.kml.Folder;
import com.torvibex.app.ext.photolocator.util.kml.KMLDocument;
import com.torvibex.app.ext.photolocator.util.kml.KMLFile;
import com.torvibex.app.ext.photolocator.util.kml.LookAt;
import com.torvibex.app.ext.photolocator.util.kml.Placemark;
import com.torvibex.app.ext.photolocator.util.kml.geometry.Point;
import com.torvibex.app.ext.photolocator.util.kml.style.Icon;
import com.torvibex.app.ext.photolocator.util.kml.style.IconStyle;
import com.torvibex.app.ext.photolocator.util.kml.style.Style;
import com.torvibex.tool.Angles;
import com.torvibex.tool.XMLDocuments;
import com.torvibex.tool.cursor.CursorManager;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.w3c.dom.Document;

public class ExportToKMZ
{
	/**
	 * Tag passed to every Message.print call in this class.
	 */
	public final static String MODULE = "ExportToKMZ";
	
	/**
	 * Shared by all calls, so successive temporary exports get exportkmz_0.kmz, exportkmz_1.kmz
	 * and so on.
	 */
	private static int exportCount = 0;
	
	/**
	 * Prints a two-digit day, a short month name and a four-digit year, in the default locale.
	 */
	private static DateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy");
	/**
	 * Pattern "H:mm" gives hours 0 to 23 and two-digit minutes, so 9:05 prints as "9:05" and
	 * midnight as "0:00".
	 */
	private static DateFormat timeFormat = new SimpleDateFormat("H:mm");
	
	/**
	 * Settings.replaceMetaMappings expands the <TEMPDIR> tag, and the counter is post-incremented,
	 * so the first call uses index 0.
	 */
	public static String exportToTemporary(I_ThumbnailProvider thumbs, TextMemo memo,
		List<Photo> photos, String projectName, String customURL) throws Exception
	{
		String fileName = Settings.replaceMetaMappings("<TEMPDIR>/exportkmz_" + (exportCount++) + ".kmz");
		return export(fileName, thumbs, memo, photos, projectName, customURL);		
	}
	
	/**
	 * Returns the fileName it was given once the archive is written; any failure to build or write
	 * it is thrown to the caller.
	 */
	public static String export(String fileName, I_ThumbnailProvider thumbs,
		TextMemo memo, List<Photo> photos, String projectName,
		String customLocation) throws Exception
	{
		Message.print(MODULE, "Export file : " + fileName);
		Message.print(MODULE, "Export project-name : " + projectName);
		Message.print(MODULE, "Export custom-location : " + customLocation);

		Folder folder;
		
	    folder = new Folder();
	    folder.name("GPS-Tagged Images");
	
	    // One thumbnail entry per photo: a file name already taken by an earlier photo gets a
	    // number in front, so photos of different folders with the same name stay apart.
	    List<String> thumbNames = new ArrayList<String>();
	    for(Photo photo : photos)
	    {
	    	String thumbName = "thumbs/" + photo.getFile().getName();
	    	// Each photo starts again at n = 1, so three photos named a.jpg become thumbs/a.jpg,
	    	// thumbs/1_a.jpg and thumbs/2_a.jpg.
	    	for (int n = 1; thumbNames.contains(thumbName); n++)
	    	{
	    		thumbName = "thumbs/" + n + "_" + photo.getFile().getName();
	    	}
	    	thumbNames.add(thumbName);

	    	// Generate the popup info...
	    	String description = "<div align=\"center\"><table>";
	    	
	    	// Add the photo...
	    	description +=
	    		"<tr><td><center><img src='" + escapeHtml(thumbName) +
	    		"'></a></center></td></tr>";

	    	// Propeties..
	    	description +=
	    		"<tr><td><p>";
	
			description += "<em>Filename</em>: " + escapeHtml(photo.getFile().getName()) + "<br/>";

			// With no custom location the link opens the local file path; otherwise
			// DefaultPhotoMapping builds the link from the custom location and the photo.
			if (customLocation == null)
			{
				description += "<em>Full Image</em>: " +
					"<a href='file://" + escapeHtml(photo.getFile().getPath()) + "'>Link</a><br/>";				
			}
			else
			{
				// Replace any tags in the custom URL...				
				String location = DefaultPhotoMapping.determineCustomLocation(customLocation, photo);

				description += "<em>Full Image</em>: " +
				"<a href='" + escapeHtml(location) + "'>Link</a><br/>";
			}
			
			description += "<em>Day</em>: " + dateFormat.format(photo.getCreated()) + "<br/>";
			description += "<em>Time</em>: " + timeFormat.format(photo.getCreated()) + "<br/>";
	
			String[] memoValues;			
			// With a memo, values are labelled by the memo's names; without one they are numbered,
			// so three values show as Field 1, Field 2 and Field 3.
			if ((photo.getMemoValues() != null) &&
				(memoValues = photo.getMemoValues()) != null)
			{					
				if (memo != null)
				{
					for (String name : memo.getNames())
					{
						// Skips names whose index lies outside the photo's values, for example
						// index 2 when only two values were read.
						if ((memo.indexOf(name) >= 0) && (memo.indexOf(name) < memoValues.length))
						{
							description += "<em>" + escapeHtml(name) +
								"</em>: " + escapeHtml(memo.getValue(name, memoValues)) + "<br/>";							
						}	
					}						
				}
				else
				{
					String name = "Field ";
					
					for (int i = 0; i < memoValues.length; i++)
					{
						description += "<em>" + name + (i+1) +
							"</em>: " + escapeHtml(memoValues[i]) + "<br/>";							
					}					
				}
			}
			description += "</p></td></tr>";

	    	description += "</table>Exported using " +
	    		"<a href=\"https://www.mapvendor.example\">MapVendor.</div>";

			// Point and LookAt take longitude first, then latitude.
			Point point = new Point(photo.getLongitude(), photo.getLatitude());

	        LookAt lookAt;
	        lookAt = new LookAt();
	        lookAt.lon(photo.getLongitude());
	        lookAt.lat(photo.getLatitude());
	        // Every placemark gets the same camera: tilted 70 degrees, at range 100.
	        lookAt.tilt(70.0);
	        lookAt.range(100.0);
			
	        Placemark placemark;
	        placemark = new Placemark(point);
	
	        placemark.name(photo.getDisplayName());
	        placemark.description(description);
	        placemark.snippet("");
	        placemark.visibility(true);
	        placemark.lookAt(lookAt);

	        // Define the icon...
	        IconStyle iconStyle = new IconStyle().icon(new Icon(thumbName));

	        // Create the style..
	        Style style = new Style().iconStyle(iconStyle);
	    	
	        // Add the style with the icon...
	        placemark.style(style);

	        // Flip direction and rotate...
	        if (photo.hasDirection())
			{
	        	// The stored direction is negated and offset by 90, so 30 becomes 60 and 90
	        	// becomes 0 before Angles.deg is applied and the result is narrowed to float.
	        	double direction = -photo.getDirection().doubleValue() + 90.0;
				lookAt.heading(new Float(Angles.deg(direction)).floatValue());
			}
			
	        folder.feature(placemark);
    	}
	
	    KMLDocument kmlDoc;
	    kmlDoc = new KMLDocument();
	    kmlDoc.name(projectName);
	    kmlDoc.feature(folder);
	
	    KMLFile kmlFile;
	    kmlFile = new KMLFile();
	    kmlFile.feature(kmlDoc);
	
	    // The whole KML tree is built in memory before the archive is opened.
	    Document doc = XMLDocuments.newDocument();
	    kmlFile.addToNode(doc);
	    
		// The archive is closed and the finally block clears the busy cursor even when writing
		// throws.
		CursorManager.setBusyCursor();

		// FileOutputStream replaces any existing file of that name.
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(fileName)))
		{
		    // doc.kml is written as the first entry, ahead of the thumbnails.
		    zos.putNextEntry(new ZipEntry("doc.kml"));
	
		    XMLDocuments.writeDocument(doc, zos, true);
	
		    zos.closeEntry();

			// Save the thumbnail photos into the KMZ..
		    Message.print(MODULE, "Saving thumbnails..");
			
		    for (int i = 0; i < photos.size(); i++)
			{
		    	Photo photo = photos.get(i);
		    	// The entry name must match the thumbs/ paths used in the description and the
		    	// icon.
		    	zos.putNextEntry(new ZipEntry(thumbNames.get(i)));		    	

		    	// getThumbnailNow supplies the image at this point, inside the write loop.
		    	BufferedImage img = thumbs.getThumbnailNow(photo.getFile(), photo.getUniqueValue()).getImage();
		    	
		        BufferedImage bufImg;
	    		// A new TYPE_INT_RGB image starts out black, so drawing the thumbnail onto it
	    		// gives an RGB image without alpha for the JPEG writer, and transparent areas
	    		// become black.
	    		bufImg = new BufferedImage(
	    			img.getWidth(null),
	    			img.getHeight(null),
	    			BufferedImage.TYPE_INT_RGB);

	    		// Copy the thumbnail into an RGB image...
	    		Graphics2D g = bufImg.createGraphics();

	    		g.drawImage
	    			(
	    				img,
	    				0,
	    				0,
	    				null
    				);

	    		img = bufImg;
		    			    	
		    	ImageIO.write(img, "jpeg", zos);		    			    	
		    	zos.closeEntry();		    			    		
		    }
			
		    Message.print(MODULE, "Exported " + photos.size() + " photo's.");

		    zos.close();
		}
		finally
		{
			CursorManager.clearBusyCursor();			
		}
					
		return fileName;					
	}
	
	/**
	 * String.valueOf turns null into the text "null". Both quote characters are escaped because
	 * src and href use single quotes, so a<b & 'c' becomes a&lt;b &amp; &#39;c&#39;.
	 */
	private static String escapeHtml(String text)
	{
		String value = String.valueOf(text);
		StringBuilder sb = new StringBuilder(value.length());
		
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		
		return sb.toString();
	}
	
	
}
