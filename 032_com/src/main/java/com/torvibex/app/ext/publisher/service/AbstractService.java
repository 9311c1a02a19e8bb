package com.torvibex.app.ext.publisher.service;

import com.torvibex.app.ext.publisher.PublisherPlugin;
import com.torvibex.app.ext.publisher.model.PublicationProject;
import com.torvibex.app.ext.publisher.model.PublicationSetup;
import com.torvibex.app.ext.publisher.publics.I_PublisherService;
import com.torvibex.app.ext.publisher.util.ErrorResponse;
import com.torvibex.app.ext.publisher.util.HTTPUtil;
import com.torvibex.app.ext.publisher.util.ImageResponse;
import com.torvibex.app.ext.publisher.util.RawResponse;
import com.torvibex.app.ext.publisher.util.ServiceUser;
import com.torvibex.plugin.wsc.util.CRSUtil;
import com.torvibex.services.login.client.HTTPLogin;
import com.torvibex.services.login.publics.Login;
import com.torvibex.services.login.publics.LoginResult;
import com.torvibex.services.workspace.model.Workspace;
import com.torvibex.services.workspace.publics.IWorkspaceService;
import com.torvibex.tool.Strings;
import com.torvibex.tool.XMLDocuments;
import com.torvibex.tool.generic.Pair;
import com.torvibex.tool.http.CORSUtil;
import com.torvibex.tool.http.HTTPMessage;
import com.torvibex.tool.http.HTTPVersion;
import com.torvibex.tool.http.query.HTTPQuery;
import com.torvibex.tool.http.query.ParameterDefinition;
import com.torvibex.tool.http.streams.RequestHeaderReader;
import com.torvibex.tool.http.streams.ResponseHeaderWriter;
import com.torvibex.tool.image.I_ImageWriter;
import com.torvibex.tool.image.ImageWriteManager;
import com.torvibex.tool.image.StandardImage;
import com.torvibex.tool.image.WriteStatus;
import com.torvibex.tool.image.images.ImageRGB24;
import com.torvibex.tool.image.images.WrapperBufferedImage;
import com.torvibex.tool.image.util.ImageOutput;
import com.torvibex.tool.image.util.ImageUtil;
import com.torvibex.tool.memory.MemoryUse;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.network.I_ServiceContainer;
import com.torvibex.tool.stream.BufferOutputStream;
import com.torvibex.toolx.network.interfaces.http.server.HTTPOperation;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Base class of the publisher HTTP services.
 */
public abstract class AbstractService implements HTTPOperation {

	/** Name of the requested service **/
	public final static ParameterDefinition SERVICE = new ParameterDefinition( "Service", false, "");
	/**
	 * Declared for the services, but not read anywhere in this class.
	 */
	public final static ParameterDefinition SEAT_ID = new ParameterDefinition( "SeatID", false, "");
	
	public final static String ERROR_MISSING_PARAMETER = "missing_parameter";
	public final static String ERROR_INVALID_PARAMETER = "invalid_parameter";
	public final static String ERROR_NOT_FOUND = "not_found";
	
	
	private String applicationName=null;

	private I_ServiceContainer serviceContainer = null;

	public AbstractService( String _applicationName, I_ServiceContainer _serviceContainer) {
		applicationName = _applicationName;
		serviceContainer = _serviceContainer;
	}

	/** Retrieve the ApplicationName associated with this Service */
	public String getApplicationName() {
		return applicationName;
	}

	/** Retrieve the ServiceContainer for this Service */
	public I_ServiceContainer getServiceContainer() {
		return serviceContainer;
	}

	/**
	 * Find the 'PublisherService' in the Service Container
	 */
	public I_PublisherService findPublisherService() {
		return (I_PublisherService)serviceContainer.find( "PublisherService");
	}
	
	/**
	 * Get the 'PublisherService' in the Service Container
	 */
	public I_PublisherService getPublisherService() {
		// Use this when the publisher service must exist. It throws rather than returning null,
		// unlike findPublisherService().
		I_PublisherService result = findPublisherService();
		if( result==null) {
			throw new RuntimeException( "AbstractService : The 'PublisherService' has not been found");
		}
		return result;
	}

	
	@Override
	public boolean acceptsRequest( RequestHeaderReader _reader, HTTPQuery _query, String requestName) throws Exception {
		// A request is routed here only when its Service parameter matches getName(), ignoring
		// case. Without that parameter the request is declined.
		String service = _query.getParameterValue( SERVICE);
		if( service==null) return false;
		return service.equalsIgnoreCase( getName());
	}

	/**
	 * Get the CRS used by a publication
	 * 
	 * @param _publicationName
	 * @throws Exception
	 */
	protected String getPublicationCRS( I_PublisherService _publisherService, Login _login, String _publicationName) throws Exception {
		// Without a publication name, no lookup is done and no CRS is returned.
		if( _publicationName==null) {
			// A contextName is not defined in the request
			return null;
		}

		/** The publication context related to the request */
		PublicationSetup publicationSetup = null;

		// Only publications accessible to this login are searched. Names match case-sensitively,
		// and the first match wins.
		for( Object publicationSetupObject : _publisherService.listAccessiblePublications( _login)) {
			PublicationSetup publicationSetupI = (PublicationSetup)publicationSetupObject;
			if( publicationSetupI.name.equals( _publicationName)) {
				publicationSetup = publicationSetupI;
				Message.print( "AbstractService", "Publication context is '"+publicationSetup.name+"'");
				break;
			}
		}

		if( publicationSetup!=null) {
			String crsName = publicationSetup.publicationCRS;
			// A blank publication CRS falls back to the CRS of the publication's workspace. If
			// that workspace is not found, the blank value is parsed as is.
			if( crsName==null || Strings.trim( crsName).length()==0) {
				// A requested CRS was not defined publisher side
				IWorkspaceService workspaceService = (IWorkspaceService)serviceContainer.find( "WorkspaceService");
				Workspace workspace = workspaceService.findWorkspace( publicationSetup.getWorkspaceName());
				
				if( workspace!=null) {
					crsName = workspace.getCRS();
				}
			}
			return CRSUtil.parseOrbitCRS(crsName);
		}
		return null;
	}
	
	
	/**
	 * Execute one of the sub-requests given to this service.
	 * 
	 * _requestName : the request name
	 * _login : the login object associated with the request
	 * _user : Basic Auth Credentials or workspace credentials
	 * _headerReader : the HTTPHeader sent by the client (containing HTTP/1.X POST or GET http operation, MIME type and so on)
	 * _query : A ParameterList object containing the HTTP parameter name/value pairs given with the request
	 * _inputStream : The input stream to use to read HTTP POST content
	 */
	protected abstract Object doOperation( 
			String _requestName, 
			Login _login,
			ServiceUser _user,
			RequestHeaderReader _headerReader,
			HTTPQuery _query, 
			InputStream _inputStream) throws Exception;

	/**
	 * Set to true if the request should be given a login that fits the current REST url context.
	 * @param requestName
	 */
	protected boolean isRequestSecured( String requestName) {
		// By default every request is authenticated and goes through the plugin checks. Subclasses
		// return false for requests that need no login.
		return true;
	}

	
	/**
	 * Checks the license of the publisher plugin associated with the requested publication.
	 */
	protected boolean validatePluginLicense( 
			Login _login, 
			RequestHeaderReader _headerReader, 
			HTTPQuery _query) {

		I_PublisherService publisherService = findPublisherService();
		if( publisherService==null) return false;

		// Only the first project of the publication decides which plugin checks the license. With
		// no publication, no project or no plugin, the check passes. Only a missing publisher
		// service fails it.
		PublicationSetup setup = publisherService.findPublication( _login, _query.getParameterValue(PublicationService.PUBLICATION_NAME));
		if( setup!=null && setup.getProjects().size()>0) {
			PublicationProject project = (PublicationProject)setup.getProjects().get(0);
			PublisherPlugin plugin = publisherService.findPlugin( project.getProjectType());
			if( plugin!=null) {
				return plugin.checkLicense();
			}
		}
		return true;
	}
	
	
	/**
	 * Check whether the publisher plugin of the requested publication grants access to the current session.
	 */
	protected boolean validatePluginAccess( Login _login, RequestHeaderReader _headerReader,
			HTTPQuery _query) {

		I_PublisherService publisherService = findPublisherService();
		if( publisherService==null) return false;

		// Same plugin choice as validatePluginLicense: the first project decides, and anything
		// missing lets the request through.
		PublicationSetup setup = publisherService.findPublication( _login, _query.getParameterValue(PublicationService.PUBLICATION_NAME));
		if( setup!=null && setup.getProjects().size()>0) {
			PublicationProject project = (PublicationProject)setup.getProjects().get(0);
			PublisherPlugin plugin = publisherService.findPlugin( project.getProjectType());
			if( plugin!=null) {
				return plugin.checkAccess( setup, _login, _headerReader, _query);
			}
		}

		return true;
	}


	/**
	 * Whether the given request requires a valid plugin license.
	 * @param requestName
	 */
	public boolean isRequestRequiresLicense( String requestName) {
		// Defaults to true. Overriding it to false skips only the license check; login and plugin
		// access are still checked.
		return true;
	}
	
	@Override
	public void processRequest(
			RequestHeaderReader headerReader,
			HTTPQuery query, 
			String requestName,
			InputStream content, 
			OutputStream os) throws Exception {

		// The flags start as true, so an unsecured request skips every check and goes straight to
		// doOperation.
		LoginResult loginResult = null;
		boolean licenseChecked = true;
		boolean accessGranted = true;

		boolean overrideAuth = false;
		boolean isValidLogin=true;
		Login login = null;
		
		Object result = null;
		ServiceUser user = null;

		// Clients flagged as limited get every error, including 401, as an XML body with status
		// 200 instead of a Basic authentication challenge.
		overrideAuth = query.getBooleanParameterValue(HTTPUtil.LIMITED_HTTP_CLIENT);

		// Authenticate the request and keep the client credentials for the sub requests
		if( isRequestSecured(requestName)) {
			loginResult = HTTPLogin.findOrCreateLogin( serviceContainer, this.applicationName, headerReader, query);
			if( loginResult.isSuccessful()) {
				login = loginResult.getLogin();
				Pair<String, String> credentialsByHeader = HTTPLogin.getCredentials( headerReader, query);
				user = new ServiceUser();
				user.setUserName( credentialsByHeader.getElement0());
				user.setUserPassword( credentialsByHeader.getElement1());
			}
			else {
				isValidLogin = false;
				// Failure code 20 is a server license failure
				if( loginResult.getFailureCode().intValue()==20) {
					result = new ErrorResponse( 500, "server_license_invalid", "Failed to login due to server license failure.");
				}
				else {
					result = new ErrorResponse( 401, "invalid_credentials", "Invalid credentails or no credentials found.");
				}
			}
		}

		// The license is checked only after a successful login, because the plugin lookup needs
		// the login.
		if( isRequestSecured(requestName) && isValidLogin && isRequestRequiresLicense(requestName)) {
			licenseChecked = validatePluginLicense(login, headerReader, query);
			if( licenseChecked==false) {
				result = new ErrorResponse( 500, "plugin_license_invalid", "The publisher plugin license is invalid.");
			}			
		}
		
		// The access check runs even when the license check failed. Its error is assigned later,
		// so if both fail the 419 replaces the license error.
		if( isRequestSecured(requestName) && isValidLogin) {
			accessGranted = validatePluginAccess( login, headerReader, query);
			if( accessGranted==false) {
				result = new ErrorResponse( 419, "no_session_available", "There is no session available at the moment.");
			}			
		}

		/** If we didnt already find a login related error or license related error encountered, call sub service */
		if( isValidLogin && licenseChecked && accessGranted) {
			// A null result from doOperation falls through every branch below and is sent as an
			// empty 200 response.
			result = this.doOperation(
					requestName,
					login, 
					user,
					headerReader, 
					query, 
					content);
		}

		/** Raw response to send to the client. */
		BufferOutputStream bufout = new BufferOutputStream(4096);

		int statusCode = 200;

		byte[] body = null; 
		String contentType = null;
		long contentLength = 0;
		Properties responseFields = null;

		if( result instanceof ErrorResponse) {
			ErrorResponse errorResponse = (ErrorResponse)result;
			Message.printError( "AbstractService", "Error processing request '"+requestName+" : "+errorResponse.errorCode+" : "+errorResponse.errorMessage);
			// With the limited-client flag, statusCode stays 200. The real HTTP status travels in
			// the StatusCode element of the XML body instead.
			if( overrideAuth) {
				contentType = "text/xml";
				bufout.write( writeDocumentBytes( createErrorDocument( errorResponse.httpStatus, errorResponse.errorCode, errorResponse.errorMessage), true) );
			}
			else {
				// For 401, the helper writes the complete response itself, so the normal header
				// and body below must not be written.
				if( errorResponse.httpStatus==401) {
					// This will return the 401 HTTP Basic authentication error
					HTTPUtil.returnUnauthorizedBasicAuthentication( os, "Orbit Publication Services", overrideAuth);
					bufout.close();
					return;
				}
				else {
					statusCode = errorResponse.httpStatus;
					contentType = "text/xml";
					bufout.write( writeDocumentBytes( createErrorDocument( errorResponse.errorCode, errorResponse.errorMessage), true) );
				}
			}
		}
		else if( result instanceof Document) {
			Document xmlDocument = (Document)result;
			
			contentType = "text/xml";
			bufout.write( writeDocumentBytes( xmlDocument, false));
		}
		else if( result instanceof ImageResponse) {
			ImageResponse imageResponse = (ImageResponse)result;
			
			long t0 = System.currentTimeMillis();
			contentType = ImageOutput.getMIMEType( imageResponse.getFormat());
			// An image format with no encoder fails the whole request rather than sending an empty
			// body.
			if( false==ImageOutput.write( contentType, 
					imageResponse.getImage(), 
					imageResponse.getQuality(), 
					imageResponse.getBackground(), 
					bufout)) {
				throw new Exception( "Error streaming image format '"+imageResponse.getFormat()+"'.");
			}
			long t1 = System.currentTimeMillis()-t0;
			Message.print( "AbstractService", "Encoded image ("+imageResponse.getImage().getWidth()+","+imageResponse.getImage().getHeight()+") to '"+imageResponse.getFormat()+"' in "+t1+" ms");
			
			// These fields are added after the standard header lines and the CORS headers.
			responseFields = imageResponse.getResponseHeaderFields();
		}
		else if( result instanceof RawResponse) {
			RawResponse rawResponse = (RawResponse)result;
			contentType = rawResponse.getContentType();
			bufout.write( rawResponse.getBytes());
		}
		else if( result!=null) {
			// The buffer is closed before throwing so that it is not left open on this path.
			bufout.close();
			throw new Exception("Unexpected response object type ("+result+") while processing request.");
		}

		// Only the first contentLength bytes of the buffer are the body. For example, 1200 bytes
		// written means exactly 1200 bytes are sent.
		body = bufout.getBuffer();
		contentLength = bufout.getSize();
		bufout.close();

		String serverName = "Internet Orbit Server";
		String date = HTTPMessage.getHTTPDate();
		int resultLength = (int)contentLength;
		String mimeType = contentType;
		String cacheStatus = "no-store";
		
		/** Build the HTTP-Reponse header */
		ResponseHeaderWriter header = new ResponseHeaderWriter( HTTPVersion.V1_1, statusCode);
		header.addHeaderLine( "Server", serverName);
		header.addHeaderLine( "Date", date);
		header.addHeaderLine( "Content-Length", ""+resultLength);
		header.addHeaderLine( "Content-Type", mimeType);
		header.addHeaderLine( "Cache-Control", cacheStatus);
		// Keep-alive relies on the exact Content-Length so the client can find where the body
		// ends.
		header.addHeaderLine( "Connection", "keep-alive");
		
		CORSUtil.addDefaultHeaders(header);
		
		if( responseFields!=null) {
			for( String fieldName : responseFields.stringPropertyNames()) {
				String fieldValue = responseFields.getProperty( fieldName);
				header.addHeaderLine( fieldName, fieldValue);
			}
		}
		
		/** Write the HTTP-Response header*/
		header.write( os);
		

		Message.print("AbstractService", "Sending response ("+contentLength+" bytes)");
		/** Write the HTTP-Response body */
		os.write( body, 0, (int) contentLength);
	}
	
	
	/**
	 * Encode an xml document into a bytes array representation.
	 */
	private static byte[] writeDocumentBytes( Document _document, boolean _indent) throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		XMLDocuments.writeDocument( _document, baos, _indent);
		return baos.toByteArray();
	}
	
	
	/**
	 * Nothing is counted; this class holds no cached data.
	 */
	public void addMemoryUse( MemoryUse _mem) {
	}

	/**
	 * Create a Result Document with the following format
	 * 
	 * <Result>
	 * 		<documentName>value
	 * </Result>
	 * @throws Exception
	 */
	public static Document createResultDocument( String documentName, String value) throws Exception {
		Document output = XMLDocuments.newDocument();
		Element resultElement = XMLDocuments.appendElement( output, "Result", null);

		XMLDocuments.appendElement( resultElement, documentName, value);
		
		return output;
	}

	/**
	 * Create a Result Document containing the child nodes of the given document
	 * 
	 * <Result>
	 * 		child nodes of the document
	 * </Result>
	 * @throws Exception
	 */
	public static Document createResultDocument( Document document) throws Exception {
		// Wraps the content of the given document in a new Result root.
		Document output = XMLDocuments.newDocument();
		Element resultElement = XMLDocuments.appendElement( output, "Result", null);
		
		// Copy the document as child elements containts by the result element
		NodeList nlist = document.getChildNodes();
		while( nlist.getLength()>0) {
			Node child = nlist.item(0);
			// adoptNode moves the node into the output document, so the given document is changed
			// by this call.
			resultElement.getOwnerDocument().adoptNode( child);
			resultElement.appendChild( child);
		}
		
		return output;
	}
	
	/**
	 * Create a Document Error with the following format
	 * 
	 * <Error>
	 * 		<ErrorCode>appn_error_code
	 *      <ErrorMessage>human readable error message for DEVELOPERS
	 * </Error>
	 * @throws Exception
	 */
	public static Document createErrorDocument( String appnErrorCode, String humanReadableErrorMessage) throws Exception {
		// This form is used for normal clients, where the HTTP status line already carries the
		// status.
		Document output = XMLDocuments.newDocument();
		Element rootElement = XMLDocuments.appendElement( output, "Error", null);

		XMLDocuments.appendElement( rootElement, "ErrorCode", appnErrorCode);
		XMLDocuments.appendElement( rootElement, "ErrorMessage", humanReadableErrorMessage);
		
		return output;
	}

	/**
	 * Create a Document Error with the following format
	 * 
	 * <Error>
	 * 		<StatusCode>http_status_code
	 * 		<ErrorCode>appn_error_code
	 *      <ErrorMessage>human readable error message for DEVELOPERS
	 * </Error>
	 * @throws Exception
	 */
	public static Document createErrorDocument( int httpStatusCode, String appnErrorCode, String humanReadableErrorMessage) throws Exception {
		// This form is used for limited clients, which receive status 200, so the real status is
		// repeated in StatusCode.
		Document output = XMLDocuments.newDocument();
		Element rootElement = XMLDocuments.appendElement( output, "Error", null);

		XMLDocuments.appendElement( rootElement, "StatusCode", ""+httpStatusCode);
		XMLDocuments.appendElement( rootElement, "ErrorCode", appnErrorCode);
		XMLDocuments.appendElement( rootElement, "ErrorMessage", humanReadableErrorMessage);
		
		return output;
	}

	
	/**
	 * 
	 * @param image
	 * @param format jpeg, jpg, gif, png
	 * @param imageQuality 0% - 100%
	 * @param backColor
	 * @param bufferOut
	 * @throws Exception
	 */
	public static boolean writeImage( 
			BufferedImage image, 
			String format, 
			double imageQuality, 
			Color backColor, 
			OutputStream bufferOut) throws Exception {
		// Quality is a percentage scaled to 0..1, so 85 gives 0.85f. Only "jpeg" takes this path;
		// "jpg" goes through the generic writer below.
		if( format.equalsIgnoreCase( "jpeg")) {
			ImageUtil.encodeJPEG( image, (float)(imageQuality/100d), bufferOut);
			return true;
		}
		
		Properties properties = new Properties();
		properties.setProperty( "type", format);
		
		// The writer is chosen from the extension of a made-up file name. Returns false when no
		// writer exists or it cannot write to a stream.
		I_ImageWriter w = ImageWriteManager.createWriter( "dummy."+format);
		if( w==null) return false;
		if( w.canWriteStream( format)==false) return false;
		
		StandardImage img = new WrapperBufferedImage(image);
		
		// Alpha is kept only for gif and png with a fully transparent background, which becomes
		// the transparent color. Everything else is flattened to 24-bit RGB. backColor must not be
		// null.
		boolean keepAlpha = (format.equalsIgnoreCase( "gif") || format.equalsIgnoreCase("png"));
		boolean isTransparent = backColor.getAlpha()==0;
		if( !keepAlpha || !isTransparent) {
			img = ImageRGB24.create(img);
		}
		else {
			ImageWriteManager.setTransparentColor( properties, backColor);
		}
		
		WriteStatus status = w.writeStream( bufferOut, img, properties, null);
		
		// The writer signals success by returning no status.
		return status==null;
	}

}
