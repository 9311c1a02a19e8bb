package com.torvibex.app.gps_photography.client;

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

/** Reads an image from an URL and stores it into a temporary file.
 */
public final class ImageFetcher {
  ////////////////////////////////////////////////////////////////
  // class fields
  ////////////////////////////////////////////////////////////////
  
  /** A buffer cache for buffers of byte containing files (e.g. images). */
  public static final ByteBufferCache FILE_BUFFER_CACHE = new ByteBufferCache(3);
  
  /** A buffer cache for buffers of pixels (e.g. images). */
  public static final IntBufferCache PIXEL_BUFFER_CACHE = new IntBufferCache(5);
  
  
  ////////////////////////////////////////////////////////////////
  // instance fields
  ////////////////////////////////////////////////////////////////
  
  /** The cookie for persistent information between successive HTTP requests.
    */
  private String cookie;

  ////////////////////////////////////////////////////////////////
  // encodeSpaces
  ////////////////////////////////////////////////////////////////
  
  /** Returns the given URL with spaces replaced by "%20", or the URL itself if it contains no spaces.
   */
  private static URL encodeSpaces(URL url) throws Exception {
    // Fast path: the same URL instance is returned when there is nothing to encode.
    String urlString = url.toExternalForm();
    if (urlString.indexOf(" ") < 0) {
      return url;
    }
    StringBuffer buf = new StringBuffer();
    for (int i=0; i<urlString.length(); i++) {
      char c = urlString.charAt(i);
      if (c == ' ') {
        // Only spaces are encoded; every other character is copied unchanged, e.g. "a b.jpg"
        // becomes "a%20b.jpg".
        buf.append("%20");
      } else {
        buf.append(c);
      }
    }
    return new URL(buf.toString());
  }

  ////////////////////////////////////////////////////////////////
  // downloadImageContent function
  ////////////////////////////////////////////////////////////////
  
  /** Downloads the photo <code>fileSpec</code> into the temporary directory if it is an http URL,
    * otherwise checks that the local file exists.
    * Throws RuntimeException if the local file was not found or the server returned an error.
    * 
    * @param localPath is used as the name (without extension) of the temporary image file.
    * @param fileSpec is either an http URL or a local file name.
    * @return The path to the downloaded file, or null if the photo already is a local file.
    */
  public final String getPhotoFile(String localPath, String fileSpec) throws Exception {
    String thePhotoURL;
    String photoFileSpec;
    // The test is a case-sensitive "http:" prefix. Any other spec, including "https:", is handled
    // as a local file name.
    if (fileSpec.startsWith("http:")) {
      // the photo is an http URL, download it in a local file to display it
      photoFileSpec = Settings.replaceMetaMappings("<TEMPDIR>") + "/" + localPath + ".jpg";
      Message.print("ImageFetcher", "Downloading photo to file '" + photoFileSpec + "'");
      thePhotoURL = fileSpec;
      downXMLImageFile(thePhotoURL, photoFileSpec);
      return photoFileSpec;

    } else {
      
      photoFileSpec = formatFileName(fileSpec);
      if (!(new File(photoFileSpec)).exists()) {
        throw new RuntimeException("ImageFetcher : Photo file '" + photoFileSpec + "' not found");
      }
      // A null return tells the caller to use fileSpec itself.
      return null; // no temporary local file is created
    }
  }
  
  /** Formats <code>fileSpec</code> url by replacing "\" by "/" and "/./" by "/". */
  public static String formatFileName(String fileSpec) {
    if (fileSpec.startsWith("http:")) {
      return fileSpec;
    }
    // Backslashes are replaced first so that "\.\" becomes "/./" before the second step, e.g.
    // "C:\p\.\a.jpg" becomes "C:/p/./a.jpg" and then "C:/p/a.jpg".
    fileSpec = MetaMappings.replace(fileSpec, "\\", "/");
    fileSpec = MetaMappings.replace(fileSpec, "/./", "/");
    return fileSpec;
  }
  
  /** Downloads to the local file <code>photoFileSpec</code> the image contained in the input URL <code>photoURL</code>.
    * A cookie received from the server is stored and sent with later requests.
    * If the server answers with "text/xml", its content is thrown as an error message.
    * @param photoURL the URL of the image.
    * @param photoFileSpec is the path to the local file where the image must be stored.
    */
  private void downXMLImageFile(String photoURL, String photoFileSpec) throws Exception {
    Message.print("ImageFetcher", "Fetching image '" + photoURL + "'");

    URL url = new URL(photoURL);
    URL urlSpaceEncoded = encodeSpaces(url);
    
    URLConnection connection = urlSpaceEncoded.openConnection();
    connection.setDoOutput(false);
    connection.setDoInput(true);
    // 5 minutes
    connection.setConnectTimeout(300000);
    connection.setReadTimeout(300000);
    
    // The cookie is kept per instance, so it is sent with every later request made by this
    // fetcher.
    if (cookie != null) {
      Message.print("ImageFetcher", "Using stored cookie");
      connection.setRequestProperty("Cookie", cookie);
    }
    // connect
    connection.connect();
    Map responseHeaders = connection.getHeaderFields();
    String[] responseHeaderFields = (String[])responseHeaders.keySet().toArray(new String[] {});
    Message.print("ImageFetcher", responseHeaderFields.length + " HTTP response header fields");
    for (int i=0; i<responseHeaderFields.length; i++) {
      // Set-Cookie values are masked so session data is not written to the log.
      Object headerValue = "Set-Cookie".equalsIgnoreCase(responseHeaderFields[i]) ? "<hidden>" : responseHeaders.get(responseHeaderFields[i]);
      Message.print("ImageFetcher", "Field '" + responseHeaderFields[i] + "' is '" + headerValue + "'");
    }
    // store cookie
    String cookieLocal = connection.getHeaderField("Set-Cookie");
    if (cookieLocal != null) {
      // Only the name=value part before the first ';' is kept, e.g. "id=42; Path=/" becomes
      // "id=42".
      int index = cookieLocal.indexOf(";");
      if (index >= 0) {
        cookieLocal = cookieLocal.substring(0, index);
      }
      cookie = cookieLocal;
      Message.print("ImageFetcher", "Storing cookie");
    }
    String contentType = connection.getContentType();
    // Exact match: a type with parameters, such as "text/xml; charset=UTF-8", is not treated as an
    // error reply.
    if (contentType != null && contentType.equals("text/xml")) {
      StringBuffer buf = new StringBuffer(200);
      Message.print("ImageFetcher", "Reading error message");
      InputStream inputStream = connection.getInputStream();
      int c;
      while ((c = inputStream.read()) >= 0) {
        // Each byte is cast to a char on its own, so multi-byte characters are not decoded.
        buf.append((char) c);
      }
      inputStream.close();
      throw new RuntimeException("ImageFetcher : Failed to download image, the error is '" + buf + "'");
    }

    // The file is opened only after the error check, so an XML error reply creates no local file.
    BufferedOutputStream localFileOutputStream = new BufferedOutputStream(new FileOutputStream(photoFileSpec), 4096);
    int contentLength = connection.getContentLength();
    InputStream inputStream = null;
    boolean completed = false;
    try {
    inputStream = connection.getInputStream();
    int inputContentLength = 0;
    // getContentLength returns -1 when the server sends no length.
    if (contentLength < 0) {
      Message.print("ImageFetcher", "Unknown content length, downloading until end-of-stream");
      // read byte by byte
      int c;
      while ((c = inputStream.read()) >= 0) {
        localFileOutputStream.write(c);
        inputContentLength++;
      }
      Message.print("ImageFetcher", "Downloaded " + inputContentLength + " bytes");
    } else {
      Message.print("ImageFetcher", "Content length is " + contentLength + " bytes");
      byte[] bs = new byte[1024];
      while (inputContentLength < contentLength) {
        // Never asks for more than the bytes still expected. For a length of 2500, the reads are
        // 1024, 1024 and 452.
        int downLength = Math.min((contentLength - inputContentLength), bs.length);
        int read = inputStream.read(bs, 0, downLength);
        if (read < 0) {
          throw new RuntimeException("ImageFetcher : Connection closed after " + inputContentLength + " of " + contentLength + " bytes");
        }
        localFileOutputStream.write(bs, 0, read);
        inputContentLength += read;
      }
      Message.print("ImageFetcher", "Downloaded " + contentLength + " bytes");
    }
    completed = true;
    } finally {
      try {
        localFileOutputStream.close();
      } finally {
        if (inputStream != null) {
          inputStream.close();
        }
        if (!completed) {
          new File(photoFileSpec).delete();
        }
      }
    }
  }
}
