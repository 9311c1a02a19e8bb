package com.torvibex.toolx.network.interfaces.http.server;

import com.torvibex.tool.Streams;
import com.torvibex.tool.generic.Pair;
import com.torvibex.tool.http.CORSUtil;
import com.torvibex.tool.http.HTTPMessage;
import com.torvibex.tool.http.HTTPVersion;
import com.torvibex.tool.http.MutableURL;
import com.torvibex.tool.http.query.HTTPQuery;
import com.torvibex.tool.http.query.ParameterDefinition;
import com.torvibex.tool.http.streams.RequestHeaderReader;
import com.torvibex.tool.http.streams.ResponseHeaderWriter;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.stream.ChunkedFileContentRange;
import com.torvibex.tool.stream.ChunkedOutputStream;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * HTTPOperation to serve the GET method in the HTTP 1.1 protocol.
 */
public final class HTTPGetOperation implements HTTPOperation {
 /**
  * Name of the server to be reported in
     * the HTTP response header for HTTP GET.
  */
 public static final String SERVER_NAME = "Orbit HTTP Server";
 /**
  * The 'SERVICE' query-parameter definition.
  * Used to differentiate HTTP web server requests from HTTP map server requests.
  */
 private static final ParameterDefinition serviceParameter = new ParameterDefinition("SERVICE", true);
 /**
  * Configuration of the HTTPServer.
  */
 private Properties configuration = null;
 /**
  * The server's WWW-ROOT directory.
  */
 private String wwwRoot = null;
 /**
  * The MIME-types listed in a property file.
  */
 private Properties mimeTypes = null;
 /**
  * Rewrite-rules that indicate what the user is really wanting
  * if the requested file does not exist in the WWW-ROOT.
  * These rules are defined by a DEFINITE expression as the
  * first pair parameter and an array of indefinite expressions
  * defining a list of ordered rules followed upon occurrence.
  */
 private List<Pair<Pattern, String[]>> rewriteRules = Collections.synchronizedList(new ArrayList<Pair<Pattern, String[]>>());
 /**
  * Custom headers to be added onto the HTTP response-message.
  * These headers must have a DEFINITE URL-pattern match defined
  * as the first pair parameter and te header itself as 2 strings
  * in the array of the second pair parameter.
  */
 private List<Pair<Pattern, String[]>> customHeaders = Collections.synchronizedList(new ArrayList<Pair<Pattern, String[]>>());
 /**
  * Add a rewrite-rule to this HTTPGetOperation.
  * @param match String
  * @param replacement String[]
  */
 public final void addRewriteRule(final String match, final String[] replacement) {
  Message.print("HTTPGetOperation", "Add rewrite rule : " + match + " -> " + Arrays.toString(replacement));
  this.rewriteRules.add(new Pair<Pattern, String[]>(Pattern.compile(match), replacement));
 }
 /**
  * Clear the rewrite-rules.
  */
 public final void clearRewriteRules() {
  this.rewriteRules.clear();
 }
 /**
  * Add a custom-header to this HTTPGetOperation.
  * @param match String
  * @param header String[]
  */
 public final void addCustomHeader(final String match, final String[] header) {
  if (header.length != 2) {
   throw new RuntimeException("Invalid header : must be an array of exactly 2 strings.");
  }
  Message.print("HTTPGetOperation", "Add custom header : " + match + " : " + header[0] + " : " + header[1]);
  this.customHeaders.add(new Pair<Pattern, String[]>(Pattern.compile(match), header));
 }
 /**
  * Clear the custom-headers.
  */
 public final void clearCustomHeaders() {
  this.customHeaders.clear();
 }
 /**
  * Prepare the processor for work.
  * @param configuration A Properties object with the configuration-parameters of an HTTPServer
  */
 public HTTPGetOperation(final Properties configuration) {
  this.configuration = configuration;
  Message.print("HTTPGetOperation", "The www-root dir is '" + this.getWwwRoot() + "' (exists? " + new File(this.getWwwRoot()).exists() + ")");
 }
 /**
  * Get the WWW-ROOT directory against which the GET operation is to be performed.
  * @return String
  */
 private String getWwwRoot() {
  if (this.wwwRoot == null) {
   this.wwwRoot = Settings.replaceMetaMappings(this.configuration.getProperty("http.get.wwwroot", "<SYSTEMPATH>/wwwroot"));
  }
  return this.wwwRoot;
 }
 /**
  * Convert a URL-path to a file-path in this WWW-ROOT directory.
  * @param urlPath String
  * @return String
  */
 private String resolvePath(final String urlPath) {
  return this.getWwwRoot() + "/" + urlPath;
 }
 /**
  * Checks whether a relative path exists in the filesystem
  * against which this HTTPProcessor is operating.
  * @param relativePath String
  * @return boolean
  * @throws Exception Should there be any problem.
  */
 private boolean fileExists(final String relativePath) throws Exception {
  String root;
  if ((root = this.getWwwRoot()) == null) {
   return false; // the HTTP service is probably in a suspended state
  }
  if (root.length() == 0) {
   return false;
  }
  if (relativePath.indexOf("..") >= 0) {
   return false; // no parent-directory references allowed
  }
  String filePath;
  return FileSystem.exists(filePath = this.resolvePath(relativePath));
 }
 /**
  * Checks whether a relative path refers to a directory in a local file.
  * @param relativePath String
  * @return boolean
  * @throws Exception should there be any problem.
  */
 private boolean isLocalDirectory(final String relativePath) throws Exception {
  String filePath;
  if (FileSystem.isLocalFile(filePath = this.resolvePath(relativePath))) {
   return (new File(filePath)).isDirectory();
  } else {
   return false;
  }
 }
 /**
  * Look up the MIME-type of a file-extension, loading the MIME-types on first use.
  * @param extension String the lower-case extension including the dot
  * @return String or null if unknown
  */
 private String getMimeType(final String extension) {
  if (this.mimeTypes == null) {
   this.mimeTypes = Resources.getProperties(Settings.replaceMetaMappings("<SYSTEMPATH>/config/mimetypes.ini"));
   if (this.mimeTypes == null) {
    this.mimeTypes = new Properties();
   }
   Message.print("HTTPGetOperation", "Loaded " + this.mimeTypes.size() + " MIME properties");
  }
  return this.mimeTypes.getProperty(extension);
 }
 /**
  * Writes part of a local file onto the output-stream as indicated by the
  * server to the client, and by the file-offset and the size.
  * @param filePath String to write the data in
  * @param fileOffset long
  * @param chunk long
  * @param output OutputStream the output-stream onto which to write the data.
  * @throws Exception Should anything go wrong with IO.
  */
 private static void writeFileRange(final String filePath, final long fileOffset, final long chunk, final OutputStream output) throws Exception {
  if (fileOffset > 0) {
   Message.print("HTTPGetOperation", "HTTP-get range at " + fileOffset + " size " + chunk);
   byte[] chunk2 = FileSystem.readFilePart(filePath, fileOffset, (int) chunk);
   output.write(chunk2, 0, chunk2.length);
  } else {
   // read the file in chunks and write each chunk as it is read, to the output stream until no bytes are left
   InputStream fileInput;
   final InputStream input = (fileInput = FileSystem.openInputStream(filePath));
   final OutputStream out = output;
   final byte[] bytes = new byte[4096];
   int read;
   try {
    for (long j = chunk; j > 0; j -= read) {
     final long right = Math.min(4096L, j);
     read = input.read(bytes, 0, (int) right);
     out.write(bytes, 0, read);
    }
   } finally {
    fileInput.close();
   }
  }
 }
 // ------------------------------------------------ HTTPOperation interface
 /**
  * Retrieve the name of this HTTPOperation.
  * @return String
  */
 @Override
 public final String getName() {
  return "HTTPGetOperation";
 }
 /**
  * Find out whether the request is to be resolved by this HTTPOperation.
  * As such, the method is 'GET', 'HEAD' or 'OPTIONS', and
  * we have not been supplied with a SERVICE parameter.
  * @param requestReader Interface to read the request-headers sent by the client.
  * @param requestQuery Interface to read the query-part of the request from the client.
  * @param contextPath in BASEURL
  * @return boolean
  * @throws Exception should anything go wrong with the GET-parameters.
  */
 @Override
 public final boolean acceptsRequest(final RequestHeaderReader requestReader, final HTTPQuery requestQuery, final String contextPath)
        throws Exception {
  // check if a SERVICE has been specified
  // this class is not applicable if so ..
  final String service = requestQuery.getParameterValue(HTTPGetOperation.serviceParameter);
  if ((service != null ? service : "").length() > 0) {
   return false;
  }
  // find out if the method used was 'GET', 'HEAD' or 'OPTIONS'
  if (!requestReader.getRequestMethod().equals("GET") && !requestReader.getRequestMethod().equals("HEAD") && !requestReader.getRequestMethod().equals("OPTIONS")) {
   return false;
  } else {
   return true;
  }
 }
 /**
  * Process the request as a HTTP-GET operation.
  * @param requestReader access to the request-headers
  * @param requestQuery access to the query in the request
  * @param contextPath in BASEURL
  * @param input to read POST data from
  * @param output to send data to
  * @throws Exception should anything go wrong with the GET of the file.
  */
 @Override
 public final void processRequest(final RequestHeaderReader requestReader, final HTTPQuery requestQuery, final String contextPath, final InputStream input, final OutputStream output)
        throws Exception {
  // decide whether the request is a GET or a HEAD
  final String method = requestReader.getRequestMethod();
  // empty the input-stream (we aren't looking for input anyhow)
  String text = requestReader.getFieldValue("Content-Length");
  final int length = Integer.parseInt(text != null ? text : "0");
  final byte[] discard = new byte[4096];
  for (int left = length; left > 0; left -= Math.min(left, discard.length)) {
   Streams.readFully(input, discard, 0, Math.min(left, discard.length));
  }
  // path and file-name are separated from each other
  String path = "";
  String name;
  // Need to convert spaces and other things.
  String prefix = URLDecoder.decode(requestQuery.getPrefix(), "UTF-8");
  int i = prefix.lastIndexOf("/");
  if (i >= 0) {
   path = prefix.substring(0, i);
   name = prefix.substring(i + 1);
  } else {
   name = prefix;
  }
  // if the prefix refers to a pure directory in the system
  // then we try to look for an 'index.html' in that directory
  // and use it, preferably with the end-slash so that relative
  // files may be linked to.
  if (this.isLocalDirectory(path + "/" + name)) {
   // but if it lacks a finishing slash then redirect the request
   // to the finishing slash.
   path += "/" + name;
   if (FileSystem.exists(resolvePath(path + "/index.html"))) {
    name = "index.html";
   } else if (FileSystem.exists(resolvePath(path + "/index.htm"))) {
    name = "index.htm";
   } else {
    name = "";
   }
   if (prefix.charAt(prefix.length() - 1) != '/') {
    String location = (new MutableURL(requestQuery.getURI())).getPath();
    location += "/"; // redirect only the prefix !
    Message.print("HTTPGetOperation", "HTTP-redirect of '" + requestQuery.getURI() + "' to '" + location + "'.");
    ResponseHeaderWriter responseWriter = new ResponseHeaderWriter(HTTPVersion.V1_1, 301);
    responseWriter.addHeaderLine("Location", location);
    responseWriter.addHeaderLine("Content-Length", "0");
    responseWriter.write(output);
    return;
   }
  }
  // check the file specified by the request-path; should it not exist
  // we produce a 404 -- the File Not Found response.
  boolean fileFound = false;
  prefix = path + "/" + name;
  fileFound = fileExists(prefix) && !isLocalDirectory(prefix);
  // if file does not exist in path, then try each of the rewrite-rules
  // to convert it to a path that does exist.
  if (!fileFound) {
   final String requested = prefix;
   for (final Pair<Pattern, String[]> each : this.rewriteRules) {
    Matcher m = each.getElement0().matcher(requested);
    if (m.matches()) {
     String[] array = each.getElement1();
     for (int j = 0; !fileFound && j < array.length; j++) {
      prefix = m.replaceAll(array[j]);
      fileFound = fileExists(prefix) && !isLocalDirectory(prefix);
     }
     if (!fileFound) {
      Message.printError("HTTPGetOperation", "Rewrite rule failed to result in a file that exists : " + each.getElement0().pattern() + " -> " + Arrays.toString(array));
     }
    }
   }
  }
  if (prefix.indexOf("//") >= 0) { // solve any double-slash dicrepancies
   Pattern slashes = Pattern.compile("[/]{2,}"); // two or more slashes need resolving into only 1 slash
   Matcher m = slashes.matcher(prefix);
   prefix = m.replaceAll("/");
  }
  String filePath = this.resolvePath(prefix);
  // find the mime-type from the file-extension.
  String mimeType = "text/plain";
  i = filePath.lastIndexOf(".");
  String extension = i < 0 ? null : filePath.substring(i).toLowerCase();
  // use the extension to find the mime-type
  mimeType = extension != null ? this.getMimeType(extension) : null;
  // if no mime-type was found then assume this is a text/plain file
  if (mimeType == null) {
   mimeType = "text/plain";
  }
  // setup the server-name to be reported to the client
  String serverName = HTTPGetOperation.SERVER_NAME;
  // the date and time at which the HTTP response is served out to the client
  String dateTime = HTTPMessage.getHTTPDate();
  // The last modification time stamp of the file being accessed. We will
  // serve out the file only if it has changed since the last time the
  // client fetched it (see below.)
  //
  long lastModTime = FileSystem.getFileLastModified(filePath);
  String lastModified = HTTPMessage.getHTTPDate(new Date(lastModTime));
  // If the client sent a 'If-Modified-Since' header then check whether that field
  // equals the date of the file being accessed, if so then send a
  // "NOT MODIFIED" response with a 0 length content
  //    i.e ==> return immediately !
  String modifiedSince = requestReader.getFieldValue("If-Modified-Since");
  if (modifiedSince == null) {
   modifiedSince = "?"; // never matches a date
  }
  if (lastModified.equalsIgnoreCase(modifiedSince)) {
   ResponseHeaderWriter notModifiedWriter = new ResponseHeaderWriter(HTTPVersion.V1_1, 304);
   notModifiedWriter.addHeaderLine("Server", HTTPGetOperation.SERVER_NAME);
   notModifiedWriter.addHeaderLine("Date", HTTPMessage.getHTTPDate());
   notModifiedWriter.addHeaderLine("Content-Length", "0");
   notModifiedWriter.write(output);
   return;
  }
  // If we must serve out the requested file's content, then we will set the
  // response code to "OK"; otherwise we answer with 'Not Found' (404).
  int ResponseCode = fileFound ? 200 : 404;
  // Get the size of the file to be read and sent
  long fileOffset = 0;
  // Note that a GET with a Range field inside the header receives an OFFSET
  // for the file-content in the stream.
  long fileLength = FileSystem.getFileLength(filePath);
  long chunk = fileFound ? fileLength : 0;
  String byterange = requestReader.getFieldValue("Range");
  if (!method.equalsIgnoreCase("GET")) {
   byterange = null;
  }
  if ((byterange != null) && (byterange.length() > 0) && fileFound && (byterange.indexOf(",") < 0)) {
   String rangefield = byterange.substring((byterange.indexOf("=")) + 1);
   int hyphen = rangefield.indexOf("-");
   String sStartRange = rangefield.substring(0, hyphen).trim();
   long startrange;
   long endrange = chunk - 1;
   String sEndRange = rangefield.substring(hyphen + 1).trim();
   if (sStartRange.length() == 0) {
    startrange = Math.max(0, chunk - Long.parseLong(sEndRange));
   } else {
    startrange = Long.parseLong(sStartRange);
    if (sEndRange.length() > 0) {
     endrange = Math.min(Long.parseLong(sEndRange), chunk - 1);
    }
   }
   // We'll send this one back, provided the range lies within the file;
   // otherwise the Range field is ignored and the whole file is served.
   if ((startrange >= 0) && (startrange <= endrange)) {
    fileOffset = startrange;
    chunk = (endrange + 1) - startrange;
    ResponseCode = 206;
   }
  }
  // Now we start writing out the header onto the output stream.
  Message.print("HTTPGetOperation", "HTTP " + method + " of '" + prefix + "' (" + chunk + " bytes)");
  if (method.equalsIgnoreCase("OPTIONS")) { // let's support OPTIONS for various reasons ..
   ResponseCode = 200;
   fileOffset = 0; // don't want to send anything back
   chunk = 0; // no size
  }
  //
  ResponseHeaderWriter responseWriter = new ResponseHeaderWriter(HTTPVersion.V1_1, ResponseCode);
  // add custom headers before anything else
  Message.print("HTTPGetOperation", "Prefix: " + prefix);
  for (final Pair<Pattern, String[]> each : this.customHeaders) {
   Pattern pattern = each.getElement0();
   Matcher matcher = pattern.matcher(prefix);
   if (matcher.matches()) {
    String[] array = each.getElement1();
    responseWriter.addHeaderLine(array[0], array[1]);
    Message.print("HTTPGetOperation", "Added custom header [" + array[0] + ":" + array[1] + "]");
   }
  }
  responseWriter.setHeaderLine("Server", serverName);               // our name
  responseWriter.setHeaderLine("Date", dateTime);                 // date & time for this response
  responseWriter.setHeaderLine("Accept-Ranges", "bytes");           // this is a fact
  if (ResponseCode == 206) { // display content-range
   String range = "bytes " + fileOffset + "-" + ((fileOffset + chunk) - 1) + "/" + fileLength;
   responseWriter.setHeaderLine("Content-Range", range);
  }
  responseWriter.setHeaderLine("Content-Length", "" + chunk);
  responseWriter.setHeaderLine("Content-Type", mimeType);
  //
  // Cache-control ?
  String testControl = responseWriter.findHeaderFieldValue("Cache-Control", null);
  if (testControl == null) {
   String cacheControl = "private";
   responseWriter.setHeaderLine("Cache-Control", cacheControl);
  }
  if (lastModified != null) {
   responseWriter.setHeaderLine("Last-Modified", lastModified);  // last modified date of the local object
  }
  //
  // Keep connection alive ?
  //
  responseWriter.setHeaderLine("Connection", "keep-alive");
  //
  // add mandatory headers
  CORSUtil.addDefaultHeaders(responseWriter);
  //
  // We're done, this is the end of the header, so we send it and are ready for the content.
  responseWriter.write(output);
  // The content is written only for a found file on a GET request.
  //
  if (fileFound) {
   if (method.equals("GET")) {
    OutputStream oStream = requestQuery.getQueryOutputStream();
    if ((chunk < (256 * 1024)) || !(oStream instanceof ChunkedOutputStream)) {
     // Small content or no chunked stream: copy the file range directly.
     writeFileRange(filePath, fileOffset, chunk, output);
    } else {
     // Large content is streamed in chunks.
     Message.print("HTTPGetOperation", "Chunked streaming of offset " + fileOffset + " size " + chunk + " of file '" + filePath + "'");
     ChunkedFileContentRange chunkedFileContentRange = new ChunkedFileContentRange(filePath, fileOffset, chunk, 256 * 1024);
     ChunkedOutputStream chunkedOutputStream = (ChunkedOutputStream) oStream;
     chunkedOutputStream.writeChunkedContent(chunkedFileContentRange);
    }
   }
  }
 }
}
