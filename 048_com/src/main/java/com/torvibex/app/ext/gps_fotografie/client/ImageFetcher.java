/*
 * Resolves a GPS-photo to a local image file. When the place is an http: address, the image is
 * downloaded into the temporary folder as <photo>.jpg and that path is returned. Any other place
 * is only checked for existence, and null is returned. A download escapes spaces in the address,
 * sends the cookie kept from an earlier response, logs the response headers and treats a text/xml
 * reply as an error message. The cookie field is state shared between calls on one instance, so a
 * session cookie received on one download is sent with the next, and a download that fails after
 * its file is opened deletes that file.
 */
package com.torvibex.app.ext.gps_fotografie.client;

import com.torvibex.tool.buffer.ByteBufferCache;
import com.torvibex.tool.buffer.IntBufferCache;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.MetaMappings;
import com.torvibex.tool.setting.Settings;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

/**
 * Download an image from a web page.
 *
 */
public final class ImageFetcher
{
	/**
	 * Cache for file buffers, this a way to avoid too many memory
	 * allocations.
	 */
	public static final ByteBufferCache FILE_BUFFER_CACHE = new ByteBufferCache(3);

	/**
	 * Cache for pixel buffers, this a way to avoid too many memory
	 * allocations.
	 */
	public static final IntBufferCache PIXEL_BUFFER_CACHE = new IntBufferCache(5);

	/**
	 * HTTP cookie to use, may be null.
	 */
	private String cookie;

	/**
	 * Escape spaces.
	 */
	private static URL escapeSpaces(URL a_url) throws Exception
	{
		String url_string = a_url.toExternalForm();
		
		// Returns the same URL object when the text has no space, so the common case builds no new
		// URL.
		if (url_string.indexOf(" ") < 0)
			return a_url;
		
		StringBuffer buffer = new StringBuffer();
		
		for (int i = 0; i < url_string.length(); i++)
		{
			char ch = url_string.charAt(i);
			
			if (ch == ' ')
				buffer.append("%20");
			else
				buffer.append(ch);
		}
		
		url_string = buffer.toString();
		
		// A new URL is parsed from the escaped text; a MalformedURLException propagates to the
		// caller.
		return new URL(url_string);
	}

	/**
	 * Check whether 'a_target' lies within the folder 'a_base'.
	 */
	private static boolean isInside(File a_base, File a_target)
	{
		// Walks up from the target's parent, so a target equal to the base is not inside; with
		// base /tmp, /tmp/a.jpg and /tmp/x/a.jpg are inside but /etc/a.jpg is not, and callers
		// pass canonical files so '..' parts are already resolved.
		for (File parent = a_target.getParentFile(); parent != null; parent = parent.getParentFile())
		{
			if (parent.equals(a_base))
				return true;
		}
		return false;
	}

	/**
	 * Get the image file that corresponds with a GPS-photo.
	 */
	public final String getPhotoFile(String photo, String place) throws Exception
	{		
		/* --- If place starts with 'http:' then download ---------------- */
		
		if (place.startsWith("http:"))
		{
			// The photo name becomes the file name unchanged, so downloading the same name again
			// overwrites the earlier file.
			String temp_dir = Settings.replaceMetaMappings("<TEMPDIR>");
			String save_file = temp_dir + "/" + photo + ".jpg";

			// Both sides are canonicalized before comparing; a photo name such as '../x' resolves
			// outside the temp folder and is rejected before any connection is opened, while
			// 'sub/x' stays inside.
			File temp_folder = new File(temp_dir + "/.").getCanonicalFile();
			if (!isInside(temp_folder, new File(save_file).getCanonicalFile()))
				throw new RuntimeException("ImageFetcher : Invalid photo name '" + photo + "'");

			
			/* --- Debug -------------------------------------- */
			
			Message.print("ImageFetcher", "Downloading photo to file '" + save_file + "'");
			
			
			/* --- Fetch image --------------------------------- */

			URL url;
			URL escaped;
			URLConnection connection;
			BufferedOutputStream stream;
			int content_length;
			InputStream input_stream;
			
			String address = place;
		    Message.print("ImageFetcher", "Fetching image '" + address + "'");
		    // The address is parsed before escaping, so a malformed place fails here before any
		    // connection is opened.
		    url            = new URL(address);
		    escaped        = escapeSpaces(url);
		    connection     = escaped.openConnection();
		    // No request body is sent; only the response is read.
		    connection.setDoOutput(false);
		    connection.setDoInput(true);
		    // Both timeouts are 300000 ms, so a stalled server can block this call that long in
		    // each phase before an exception propagates.
		    connection.setConnectTimeout(5 * 60 * 1000); 	/* Wait at least 5 minutes */
		    connection.setReadTimeout(5 * 60 * 1000); 		/* Wait at least 5 minutes */

		    
		    /* --- Add cookie -------------------------------- */
		    
		    if (cookie != null)
		    {
			    Message.print("ImageFetcher", "Using cookie");
			    // Only the name=value part saved from an earlier response is sent back.
			    connection.setRequestProperty("Cookie", cookie);
		    }
		    
		    
		    /* --- Connect ----------------------------------- */
		    
		    connection.connect();
		    
		    
		    /* --- Debug -------------------------------------- */

		    Map header_fields = connection.getHeaderFields();
		    String[] names = (String[])header_fields.keySet().toArray(new String[0]);
		    Message.print("ImageFetcher", names.length + " HTTP response header fields");

		    for (int i = 0; i < names.length; i++)
		    {
		    	/* Cookie values are session secrets, keep them out of the log */
		    	Object value = "Set-Cookie".equalsIgnoreCase(names[i]) ? "<hidden>" : header_fields.get(names[i]);
		    	Message.print("ImageFetcher", "Field '" + names[i] + "' is '" + value + "'");
		    }
		    
		    
		    /* --- Cookie information ------------------------ */
		    
		    String cookie_text = connection.getHeaderField("Set-Cookie");
		    // When the response has Set-Cookie, everything from the first ';' on is dropped and
		    // the rest replaces the stored cookie, so 'A=1; Path=/' is stored as 'A=1'; without
		    // the header the earlier cookie is kept.
		    if (cookie_text != null)
		    {
		    	int pos = cookie_text.indexOf(";");
		    	if (pos >= 0)
		    		cookie_text = cookie_text.substring(0, pos);
		    	cookie = cookie_text;
			    Message.print("ImageFetcher", "Storing cookie");
		    }

		    
		    /* --- Check content type ------------------------ */
		    
		    String content_type = connection.getContentType();
		    // Only a content type of exactly text/xml is treated as an error body, read byte by
		    // byte with each byte taken as one character and thrown inside the message, so no file
		    // is created.
		    if (content_type != null && content_type.equals("text/xml"))
		    {
		    	StringBuffer buffer = new StringBuffer(200);
		    	Message.print("ImageFetcher", "Reading error message");
		    	InputStream estream = connection.getInputStream();
		    	int ch;
		    	while ((ch = estream.read()) >= 0)
		    		buffer.append((char)ch);
		    	estream.close();
		    	throw new RuntimeException("ImageFetcher : Failed to download image, the error is '" + buffer + "'");
		    }
		    
		    
		    /* --- Open file --------------------------------------- */
		    
	        stream = new BufferedOutputStream(
		            new FileOutputStream(save_file), 4096);
	        // input_stream starts null so the cleanup can tell whether getInputStream was reached,
	        // and completed becomes true only after both streams closed normally.
	        input_stream = null;
	        boolean completed = false;
	        try
	        {
	        content_length = connection.getContentLength();
	        input_stream         = connection.getInputStream();
		    
		    
		    /* --- Read image -------------------------------------- */
		    
		    int read = 0;
	        // A negative length means the server sent none; the loop then reuses content_length to
	        // hold each single byte, while read counts bytes until end of stream.
	        if (content_length < 0)
	        {
			    Message.print("ImageFetcher", "Unknown content length, downloading until end-of-stream");
	            while ((content_length = input_stream.read()) >= 0)
	            {
	                stream.write(content_length);
	                read++;
	            }
			    Message.print("ImageFetcher", "Downloaded " + read + " bytes");
	        }
	        else
	        {
			    Message.print("ImageFetcher", "Content length is " + content_length + " bytes");
	            int chunk_read;
	            byte buffer[] = new byte[1024];
	            // Each read asks for at most the bytes still missing, capped at the buffer size,
	            // so a length of 2500 is read as 1024, 1024 and 452; an end of stream before that
	            // length throws and triggers the cleanup.
	            while (read < content_length)
	            {
	                chunk_read = input_stream.read(buffer, 0,
	                        Math.min(content_length - read,
	                                 buffer.length));
	                if (chunk_read < 0)
	                	throw new RuntimeException("ImageFetcher : Connection closed after " + read + " of " + content_length + " bytes");
	                
	            	stream.write(buffer, 0, chunk_read);
	                read += chunk_read;
	            }
			    Message.print("ImageFetcher", "Downloaded " + content_length + " bytes");
	        }
	        
	        
	        /* --- Close file -------------------------------------- */
	        
	        stream.close();
	        // If either close throws, completed stays false and the finally block deletes the
	        // file.
	        input_stream.close();
	        completed = true;
	        }
	        finally
	        {
	        	// After any failure in the try block, both streams are closed quietly and the
	        	// partial file is deleted, while the original exception continues to the caller.
	        	if (!completed)
	        	{
	        		try { stream.close(); } catch (Exception e) {}
	        		if (input_stream != null)
	        			try { input_stream.close(); } catch (Exception e) {}
	        		new File(save_file).delete();
	        	}
	        }
	        
		    
		    /* --- Return --------------------------------------------- */
		    
			return save_file;
		}
		
		
		/* --- Else assume 'place' is a file -------------------- */
		
		else
		{
			// A local place is normalized and only checked; a missing file throws, and an existing
			// one still yields null rather than its path.
			String photo_file = formatFileName(place);
			
			if (!new File(photo_file).exists())
				throw new RuntimeException("ImageFetcher : Photo file '" + photo_file + "' not found");
			
			return null;
		}
	}

	/**
	 * Format a file name, according to the platform, etc.
	 */
	public static String formatFileName(String f)
	{
		// http: addresses pass through unchanged.
		if (f.startsWith("http:"))
			return f;
		
		// Backslashes become slashes first so the '/./' pass sees one separator style:
		// 'C:\a\.\b.jpg' becomes 'C:/a/./b.jpg' and then 'C:/a/b.jpg'.
		f = MetaMappings.replace(f, "\\", "/");
		f = MetaMappings.replace(f, "/./", "/");
		
		return f;
	}
}
