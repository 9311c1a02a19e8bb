package com.torvibex.orbitx.server.iosx.webserver;

import com.torvibex.orbitx.server.ios.ext.I_IOSOperation;
import com.torvibex.orbitx.server.ios.ext.I_IOSServer;
import com.torvibex.tool.Streams;
import com.torvibex.tool.Strings;
import com.torvibex.tool.http.HTTPMessage;
import com.torvibex.tool.http.HTTPVersion;
import com.torvibex.tool.http.query.HTTPQuery;
import com.torvibex.tool.http.query.ParameterDefinition;
import com.torvibex.tool.http.streams.RequestHeaderReader;
import com.torvibex.tool.http.streams.ResponseHeaderWriter;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.setting.Settings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.Date;
import java.util.Properties;

/**
 * <b><code>GetResourceOperation</code></b>
 * <p>
 * Serves static resources and GetTemplate templates from the www root
 * directory.
 */
public final class GetResourceOperation
    implements I_IOSOperation {
  /**
   * This parameter is included in requests to Map services.
   */
  private final static ParameterDefinition serviceParameter =
      new ParameterDefinition("SERVICE", true);

  /**
   * The HTTP version of responses.
   */
  private final static HTTPVersion httpVersion = new HTTPVersion(1, 1);

  /**
   * The www root directory.
   */
  private String wwwRootDir = null;

  /**
   * The MIME properties.
   */
  private Properties mimeProperties = null;

  /**
   * Retrieve the value of the <i>www root directory</i>. If the value has not
   * yet been retrieved, this will be done now. The meta mappings of the value
   * will be evaluated. When already retrieved, the stored value is returned
   * immediately.
   * 
   * @param m_Server
   *          The base server.
   * 
   * @return The value of the <i>www root directory</i>.
   */
  private String getWwwRootDir(I_IOSServer m_Server)
  {
    if (wwwRootDir == null)
    {
      String rawValue = m_Server.getConfiguration().getProperty(
          "server.wwwroot.dir", "");
      wwwRootDir = Settings.replaceMetaMappings(rawValue);
    }

    return wwwRootDir;
  }

  /**
   * Retrieve the information whether this operation processor can accept an
   * incoming request.
   * 
   * @param m_Server
   *          The base server.
   * @param m_RequestHeader
   *          The request header to get the information from.
   * @param m_Query
   *          The parsed query of the request.
   * @param m_HostUrl
   *          The host URL of the request.
   * 
   * @return <code>true</code> if this operation can accept the request.
   * 
   * @throws Exception
   *           if determining was not possible.
   */
  public final boolean acceptsRequest(I_IOSServer m_Server,
                                      RequestHeaderReader m_RequestHeader,
                                      HTTPQuery m_Query,
                                      String m_HostUrl) throws Exception
  {
    // *** check the service parameter
    // ****************************************************************

    // get the service name to determine it has no value
    String paramValue = m_Query.getParameterValue(serviceParameter);
    if (paramValue == null)
      paramValue = "";

    // any service defined means this operation has no access
    if (paramValue.length() > 0)
      return false;
    
    // *** check the request method
    // ********************************************************************
    
    // ensure the request method is GET or POST
    boolean isOK = m_RequestHeader.getRequestMethod().equals("GET");
    if (!isOK)
    {
      isOK = m_RequestHeader.getRequestMethod().equals("POST") &&
             Template.isTemplateRequest(m_Query);
    }
    
    // deny access when neither GET nor POST with GetTemplate is used
    if (!isOK)
      return false;

    // *** retrieve the resource prefix
    // ***************************************************************

    // retrieve the resource prefix; if none is defined this operation failed
    String prefix = m_Query.getPrefix();
    prefix = URLDecoder.decode(prefix, "UTF-8");
    if (prefix.length() == 0)
      return false;

    // *** determine whether the resource file exists
    // ********************************************************

    // assume access is possible so far
    isOK = true;

    // get the wwwroot directory; deny access if none is defined
    String wwwRoot = getWwwRootDir(m_Server);
    if (wwwRoot == null)
      isOK = false;
    else if (wwwRoot.length() == 0)
      isOK = false;

    // deny access when the prefix contains '..' to prevent
    // from doing things like leaving the www root directory tree
    else if (prefix.indexOf("..") >= 0)
      isOK = false;

    // deny access when the resource does not actually exist
    else
    {
      String filePath = getResourcePath(m_Server, prefix);
      File file = new File(filePath);
      if (!file.exists())
        isOK = false;
    }

    // return whether this operation was successful
    return isOK;
  }

  /**
   * Retrieve the path of a resource file.
   * 
   * @param m_Server
   *          The base server.
   * @param m_Prefix
   *          The resource prefix.
   * 
   * @return The resource file path.
   */
  private String getResourcePath(I_IOSServer m_Server, String m_Prefix)
  {
    // find the file; if a directory is found, attempt to find an index page
    File file = new File(getWwwRootDir(m_Server), m_Prefix);
    if (file.isDirectory())
      file = new File(file, "index.html");

    // return the path; this may not find an existing file
    return file.getPath();
  }

  /**
   * Copy data from an input stream to an output stream.
   * 
   * @param m_In
   *          The input stream.
   * @param m_Out
   *          The output stream.
   * @param m_Length
   *          The length to copy.
   * 
   * @throws Exception
   *           if I/O operations have failed.
   */
  public static void copyData(InputStream m_In, OutputStream m_Out, long m_Length)
      throws Exception
  {
    int length = 0;
    byte[] buffer = new byte[1024];
    while (m_Length > 0)
    {
      length = m_In.read(buffer, 0, (int)Math.min(1024, m_Length));
      if (length < 0)
        break;
      m_Out.write(buffer, 0, length);
      m_Length -= length;
    }
  }

  /**
   * Copy data from a file stream to an output stream.
   * 
   * @param m_Filepath
   *          The file path to copy the data from.
   * @param m_Out
   *          The output stream.
   * @param m_Length
   *          The length to copy.
   * 
   * @throws Exception
   *           if I/O operations have failed.
   */
  public static void copyFile(String m_Filepath, OutputStream m_Out, long m_Length)
      throws Exception
  {
    // copy the data via a file stream
    FileInputStream fis = new FileInputStream(m_Filepath);
    try
    {
      copyData(fis, m_Out, m_Length);
    }
    finally
    {
      fis.close();
    }
  }

  public final void processRequest(I_IOSServer m_Server, 
                                   RequestHeaderReader m_RequestHeader,
                                   HTTPQuery m_Query, 
                                   String m_HostUrl, 
                                   InputStream m_In, 
                                   OutputStream m_Out)
      throws Exception
  {
    Message.print("GetResourceOperation", "HTTP request header:");
    m_RequestHeader.print();

    // get the content length to determine whether there are any POST data
    String cntLen = m_RequestHeader.getFieldValue("Content-Length");
    if (cntLen == null)
      cntLen = "0";

    // read the POST data from the input stream
    HTTPQuery postQuery = null;
    int contentLength = Integer.parseInt(cntLen);
    if (contentLength > 0)
    {
      // read the data from the input stream, growing the buffer only as data arrive
      ByteArrayOutputStream bytesIn = new ByteArrayOutputStream();
      byte[] chunk = new byte[4096];
      for (int left = contentLength; left > 0; left -= Math.min(left, chunk.length))
      {
        Streams.readFully(m_In, chunk, 0, Math.min(left, chunk.length));
        bytesIn.write(chunk, 0, Math.min(left, chunk.length));
      }
      byte[] buffer = bytesIn.toByteArray();

      // parse the received reqest when the POST method is used 
      if (m_RequestHeader.getRequestMethod().equals("POST"))
      {
        String postData = (new String(buffer, "utf-8"));
        postQuery = new HTTPQuery("?" + postData);
        Message.printDebug("GetResourceOperation", 
                           "Request body contains " +
                           postQuery.getParameterCount() + " POST parameters.");
      }
    }
    
    // get the resource prefix to work with
    String prefix = m_Query.getPrefix();
    prefix = URLDecoder.decode(prefix, "UTF-8");

    // check whether the prefix is a directory that contains an index file
    // mainly occurs when the prefix has a trailing slash, e.g. '/test/'
    String trimmedPrefix = Strings.rtrim(prefix, '/');
    File file = new File(getWwwRootDir(m_Server), trimmedPrefix);

    // when a directory is meant, send a redirect to a file in this directory
    String redirPrefix = null;
    if (file.isDirectory() && (new File(file, "index.html")).exists())
      redirPrefix = trimmedPrefix + "/index.html";
    else if (file.isDirectory() && (new File(file, "index.htm")).exists())
      redirPrefix = trimmedPrefix + "/index.htm";

    // eventually redirect the request
    if (redirPrefix != null)
    {
      // redirect the request
      ResponseHeaderWriter redirHeader = new ResponseHeaderWriter(httpVersion, 302);
      redirHeader.addHeaderLine("Server", "Internet Orbit Server");
      redirHeader.addHeaderLine("Connection", "close");
      redirHeader.addHeaderLine("Location", "http://" +
            m_RequestHeader.getFieldValue("Host") + "/" +
            Strings.ltrim(redirPrefix, '/'));
      redirHeader.write(m_Out);

      // that's all, return immediately!
      return;
    }

    // retrieve the resource path
    String resourcePath = getResourcePath(m_Server, prefix);

    // retrieve the extension to define the mime typ of the resource to send
    String mimeType = null;
    int dotPos = resourcePath.lastIndexOf(".");
    if (dotPos < 0)
      mimeType = null;
    else
    {
      String ext = resourcePath.substring(dotPos).toLowerCase();

      // create the mime properties when not yet existing
      if (mimeProperties == null)
      {
        // load the properties from the Web server configuration
        String path = "<SYSTEMPATH>/config/mimetypes.ini";
        path = Settings.replaceMetaMappings(path);
        mimeProperties = Resources.getProperties(path);
        if (mimeProperties == null)
          mimeProperties = new Properties();
        Message.print("GetResourceOperation", "Loaded " + mimeProperties.size() +
            " MIME properties");
      }

      // retrieve the mime type for the extension
      mimeType = mimeProperties.getProperty(ext);
    }

    // make a default MIME type when none was found
    if (mimeType == null)
      mimeType = "text/plain";
    
    // check whether the requestis a template request
    boolean isTemplate = Template.isTemplateRequest(m_Query);
    
    // adopt the MIME type when a template is requested
    if (isTemplate)
      mimeType = mimeType + "; charset=UTF-8";

    // load template code when a template is requested
    byte[] templateData = null;
    if (isTemplate)
      templateData = Template.loadTemplate(resourcePath, m_Query, postQuery);

    // check whether to send the resource data
    String lastModified = null;
    if (!isTemplate)
    {
      // retrieve the last modified date of the resource
      File resFile = new File(resourcePath);
      long modified = resFile.lastModified();
      Date modifTime = new Date(modified);
      lastModified = HTTPMessage.getHTTPDate(modifTime);

      // send no data but a '304' response when the resource has not changed
      String ifModifSince = m_RequestHeader.getFieldValue("If-Modified-Since");
      if (ifModifSince == null)
        ifModifSince = "?";
      if (lastModified.equalsIgnoreCase(ifModifSince))
      {
        // create a 304 response header
        ResponseHeaderWriter hdw = new ResponseHeaderWriter(httpVersion, 304);
        hdw.addHeaderLine("Server", "Internet Orbit Server");
        hdw.addHeaderLine("Date", HTTPMessage.getHTTPDate());
        hdw.write(m_Out);
        Message
            .print("GetResourceOperation", "HTTP response header:");
        hdw.print();
        return;
      }
    }

    // make a positive response header
    String serverName = "Internet Orbit Server";
    String gmtDateTime = HTTPMessage.getHTTPDate();
    long contentLen = isTemplate ? templateData.length : new File(resourcePath).length();
    String contentType = mimeType;
    String cacheControl = "private";
    Message.print("GetResourceOperation", "Getting resource '"
        + prefix + "' (" + contentLen + " bytes)");
    ResponseHeaderWriter hdw = new ResponseHeaderWriter(httpVersion, 200);
    hdw.addHeaderLine("Server", serverName);
    hdw.addHeaderLine("Date", gmtDateTime);
    hdw.addHeaderLine("Content-Length", "" + contentLen);
    hdw.addHeaderLine("Content-Type", contentType);
    hdw.addHeaderLine("Cache-Control", cacheControl);
    if (lastModified != null)
      hdw.addHeaderLine("Last-Modified", lastModified);
    hdw.addHeaderLine("Connection", "close");
    hdw.write(m_Out);
    Message.print("GetResourceOperation", "HTTP response header:");
    hdw.print();

    // send the template data or the resource file via the output stream
    if (isTemplate)
      m_Out.write(templateData, 0, (int)contentLen);
    else
      copyFile(resourcePath, m_Out, contentLen);
  }
}
