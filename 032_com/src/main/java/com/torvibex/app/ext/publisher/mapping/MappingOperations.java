package com.torvibex.app.ext.publisher.mapping;

import com.torvibex.app.ext.publisher.model.PublicationSetup;
import com.torvibex.app.ext.publisher.publics.I_PublisherService;
import com.torvibex.mapping3d.model.resource.StorageSpace;
import com.torvibex.orbit.core.dataset.DataSetGroup;
import com.torvibex.orbitx.server.publics.IOrbitServer;
import com.torvibex.services.login.publics.ILoginService;
import com.torvibex.services.login.publics.Login;
import com.torvibex.services.login.publics.LoginResult;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.Streams;
import com.torvibex.tool.Strings;
import com.torvibex.tool.Versions;
import com.torvibex.tool.XMLDocuments;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.datakey.DataKeyStoreXML;
import com.torvibex.tool.datakey.JSON;
import com.torvibex.tool.http.CORSUtil;
import com.torvibex.tool.http.HTTPMessage;
import com.torvibex.tool.http.HTTPVersion;
import com.torvibex.tool.http.query.HTTPQuery;
import com.torvibex.tool.http.query.Parameter;
import com.torvibex.tool.http.query.ParameterDefinition;
import com.torvibex.tool.http.streams.RequestHeaderReader;
import com.torvibex.tool.http.streams.ResponseHeaderWriter;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mutable.MString;
import com.torvibex.tool.setting.Settings;
import com.torvibex.toolx.network.interfaces.http.server.HTTPOperation;
import com.torvibex.toolx.network.interfaces.http.server.HTTPProtocolHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;

import org.w3c.dom.Document;

/**
 * Operations for the mapping API.
 *
 */
final class MappingOperations implements HTTPOperation {

	/**
	 * Holds the session registry and the container used to find the login, orbit and publisher
	 * services.
	 */
	private MappingService mappingService=null;
	
	MappingOperations(MappingService ms) {
		mappingService=ms;
	}
	
	@Override
	public String getName() {
		return "MappingOperation";
	}

	
	/**
	 * Check if this requisition may be processed.<br>
	 * Any request in the path "/api/2/" is accepted.
	 *
	 * @param requestHeader Header of the request.
	 * @param query Operation target, parsed with the parameters.
	 * @param certificate Certificate of the client.
	 * @return <code>true</code> if the request should be processed.
	 */
	@Override
	public boolean acceptsRequest(RequestHeaderReader requestHeader,HTTPQuery query,String certificate) throws Exception {
		// The trailing slash is required: "/api/2" alone is not accepted.
		String pathPrefix=query.getPrefix();
		//Accept any request in the path "/api/2/XXX".
		return pathPrefix.startsWith("/api/2/");
	}

	
	/** Parameter for access-token in the URL */
	private static final ParameterDefinition accessTokenParameter=
			new ParameterDefinition("access_token",true,null);
	/** Parameter for the user-name. */
	private static final ParameterDefinition usernameParameter=
			new ParameterDefinition("username",true,null);
	/** Parameter for the password. */
	private static final ParameterDefinition passwordParameter=
			new ParameterDefinition("password",true,null);
	/** Parameter for the name of a publication. */
	private static final ParameterDefinition publicationNameParameter=
			new ParameterDefinition("publicationName",true,null);
	
	static {
		//Parameter for the cloud context (created but not kept).
		new ParameterDefinition("cloudContext",true,null);
	}
	
	
	/** Check that the session is found. */
	private static boolean checkSession(StorageServiceSession sss,MString message) {
		//Check that the session exists.
		if (sss==null) {
			message.set("Failed to find the session");
			Message.printError("MappingOperations",message.get());
		}
		// Callers pass a MappingSession, so this reduces to a null check. A null session also sets
		// message, which makes processRequest answer with status 400.
		return (sss!=null&&sss instanceof MappingSession);
	}

	
	/**
	 * Process a request.<br>
	 * Most calls return JSON text. Logo requests return binary data, whose content type
	 * is stored in a separate string.<br>
	 * Errors are returned to the client as JSON error messages.
	 *
	 * @param requestHeader Header of the request, with header fields and method parsed.
	 * @param query Operation target, parsed with the query parameters.
	 * @param clientCertificate Client certificate (diagnostic only).
	 * @param inputStream Stream open in read mode on the request message content.
	 * @param outputStream Stream open on the response to the client.
	 */
	@Override
	public void processRequest(RequestHeaderReader requestHeader,
			HTTPQuery query,String clientCertificate,InputStream inputStream,
			OutputStream outputStream) throws Exception {

		//Identify the error message.
		MString error=new MString(null);

		//Error code.
		ErrorCode errorCode=new ErrorCode(0,null);
		
		
		//Object returned by the various API calls.
		Object returnedObject=null;

		//Extract request
		String method=requestHeader.getRequestMethod();
		// Answered before any token check or body read, so cross-origin preflight requests need no
		// session.
		if (method.equals("OPTIONS")) {
			//Hack for cross origin resource sharing protocol.
			//Return a simple 200 response.
			HTTPProtocolHandler.returnStatusCode(outputStream,200);
			return;
		}
		String pathPrefix=query.getPrefix();

		MappingSession mappingSession=null;
		//Get the session with the access-token.

		//Look for access-token in the URL
		String accessToken=query.getParameterValue(accessTokenParameter);
		// A token in the URL takes precedence over the Authorization header.
		if (accessToken==null) {
			//Look for access-token in the header.
			String auth=requestHeader.getFieldValue("Authorization");
			if (auth!=null&&auth.startsWith("Bearer ")) {
				// 7 is the length of "Bearer ", so "Bearer abc " yields "abc". The prefix match is
				// case-sensitive.
				accessToken=auth.substring(7).trim();
			}
		}

		//Check session token if there is one.
		if (accessToken!=null) {
			mappingSession=mappingService.findMappingSession(accessToken);
			if (mappingSession==null) {
				// The error string is set as well, so the 400 block below answers first with code
				// 1035. The 404 stored in errorCode is only used when error stays null.
				errorCode.code=1033;
				errorCode.detail="Failed to find session '"+accessToken+"'";
				errorCode.httpResponseCode=404;
				error.set("Failed to find session '"+accessToken+"'");
			}
			else {
				Message.print("MappingOperations","Found session '"+accessToken+"'");
			}
		}

		//Get the post data if there is post data.
		DataKey postData=null;
		//Content type of binary responses.
		MString contentTypeRef=new MString(null);
		// When a given token matches no session, nothing is routed and the body is not read.
		if (errorCode.code==0) {
			postData=readPostMessage(inputStream,requestHeader);
			Message.print("MappingOperations",
				"Mapping request '"+pathPrefix+"' ("+method+") query '"+query.getQuery()+"'");
			//Do not log post data holding a password.
			if (postData!=null&&!postData.hasChild("password")) {
				Message.print("MappingOperations","Mapping request post data is:");
				postData.print();
			}
			
			//Interpret the path here.
			if (pathPrefix.equals("/api/2/login")) {
				//Login request.
				returnedObject=login(requestHeader,query,postData,errorCode);
			}
			
			else if (pathPrefix.equals("/api/2/userinfo")) {
				returnedObject=getUserInfo(mappingSession,error);
			}
			
			else if (pathPrefix.equals("/api/2/resource")) {
				//List base resources.
				returnedObject=filterResources(mappingSession,query,error);
			}
			
			else if (pathPrefix.startsWith("/api/2/resource/")
					&&method.equals("POST")
					&&pathPrefix.endsWith("/cloud-identifier")) {
				// This branch must stay ahead of the generic "/api/2/resource/" branch below,
				// which also matches a ".../cloud-identifier" path and would answer it with
				// resource metadata instead.
				returnedObject=getCloudIdentifier(mappingSession,pathPrefix,postData,query,errorCode,error);
			}
			
			else if (pathPrefix.startsWith("/api/2/resource/")) {
				//Get metadata on a resource.
				returnedObject=getResourceMetadata(mappingSession,pathPrefix,postData,query,error);
			}
			
			else if (pathPrefix.equals("/api/2/resource_link")) {
				//List linked resources.
				returnedObject=getResourceLinks(mappingSession,query,error);
			}
			
			else if (pathPrefix.equals("/api/2/storage_space")) {
				//Simple and constant storage space list.
				returnedObject=getStorageSpaces();
			}
			
			else if (pathPrefix.startsWith("/api/2/workspace/")) {
				//Get workspace description.
				returnedObject=getWorkspace(mappingSession,pathPrefix,error);
			}
			
			else if (pathPrefix.startsWith("/api/2/publication/")) {
				//Get publication description.
				returnedObject=getPublication(mappingSession,pathPrefix,error);
			}
			
			else if (pathPrefix.equals("/api/2/session")&&method.equals("POST")) {
				//Touch the session.
				if (checkSession(mappingSession,error)) {
					returnedObject=touchSessionCreate(mappingSession,postData);
				}
			}
			
			else if (pathPrefix.equals("/api/2/session/close")&&method.equals("GET")) {
				//Close the session.
				closeSession(mappingSession,error);
				// closeSession always returns null, so "{}" is set here to keep the GET
				// null-result check below from reporting error 1032.
				returnedObject="{}";
			}
			
			else if (pathPrefix.startsWith("/api/2/session/")&&method.equals("GET")
					&&pathPrefix.endsWith("/touch")) {
				//Touch the session.
				returnedObject=touchSessionTouch(mappingSession,error);
			}
			
			else if (pathPrefix.startsWith("/api/2/session/")&&method.equals("DELETE")) {
				//Close the session.
				returnedObject=closeSession(mappingSession,error);
			}
			
			else if (pathPrefix.startsWith("/api/2/session")&&
					method.equals("POST")&&
					pathPrefix.endsWith("/close")) {
				//Close the session.
				returnedObject=closeSession(mappingSession,error);
			}
			
			else if ((pathPrefix.equals("/api/2/publication")
					||pathPrefix.equals("/api/2/publication_names"))
					&&method.equals("POST")){
				//Return the list of publications.
				returnedObject=listPublications(postData,errorCode);
			}
			
			else if (pathPrefix.startsWith("/api/2/logo/")&&method.equals("GET")) {
				returnedObject=getLogo(pathPrefix,contentTypeRef,errorCode);
			}
			
			else {
				errorCode.code=1034;
				errorCode.detail="Invalid mapping API request '"+pathPrefix+"'";
				Message.print("MappingOperations",errorCode.detail);
			}
		}


		//Check if there was an error reading parameters.
		if (error.get()!=null) {
			//Return the error message to the client as an HTTP error 400.
			//This is not an internal server error (Error 500).
			Message.print("MappingOperations","Error while processing mapping request: "+
					error.get());
			// A set error string always wins over errorCode. It is answered with status 400 and
			// code 1035, whatever the cause.
			DataKey errorKey=new DataKey("_root_",null);
			errorKey.addChild(new DataKey("code","1035"));
			errorKey.addChild(new DataKey("message",error.get()));
			String json=JSON.encode(errorKey);
			HTTPProtocolHandler.returnStatusCodeAndText(outputStream,400,
					json,"text/javascript");
			return;
		}

		//Check for internal error.
		if (method.equals("GET")&&(returnedObject==null&&errorCode.code==0)) {
			// Only GET requests turn a null result into an error. POST and DELETE handlers that
			// return null, such as closeSession, get a 200 answer with an empty body.
			errorCode.code=1032;
			errorCode.detail="No response message on API request '"+pathPrefix+"'";
			errorCode.httpResponseCode=500;
		}
		
		//Return an error on the API call (not the HTTP service).
		if (errorCode.code!=0) {
			Message.print("MappingOperations",
					"Error while processing mapping request: "+errorCode.code+": "+errorCode.detail);
			DataKey errorKey=new DataKey("_root_",null);
			errorKey.addChild(new DataKey("code",""+errorCode.code));
			errorKey.addChild(new DataKey("message",errorCode.detail));
			String json=JSON.encode(errorKey);
			HTTPProtocolHandler.returnStatusCodeAndText(
					outputStream,errorCode.httpResponseCode,
					json,"text/javascript");
			return;
		}

		
		//Mapping API response header.
		String serverName="Internet Orbit Server";
		String date=HTTPMessage.getHTTPDate();
		String contentType="text/json";
		String cacheControl="no-store";
		//Mapping API response body.
		byte[] body=new byte[0];
		// A result that is neither String nor byte[] is sent as an empty body with status 200.
		if (returnedObject instanceof String) {
			//Bean like object.
			contentType="text/json";
			body=Strings.stringToBytes((String)returnedObject,"UTF-8");
			Message.print("MappingOperations","Mapping response string: "+returnedObject);
		}
		if (returnedObject instanceof byte[]) {
			//Binary object.
			contentType=contentTypeRef.get();
			body=(byte[])returnedObject;
			Message.print("MappingOperations","Mapping response data: "+((byte[])returnedObject).length);
		}
		
		//Create the response header.
		ResponseHeaderWriter mappingWriter=new ResponseHeaderWriter(HTTPVersion.V1_1,200);
		CORSUtil.addDefaultHeaders(mappingWriter);
		mappingWriter.addHeaderLine("Server",serverName);
		mappingWriter.addHeaderLine("Date",date);
		mappingWriter.addHeaderLine("Content-Type",contentType);
		// The length counts UTF-8 bytes, not characters: "é" is one character but two bytes.
		mappingWriter.addHeaderLine("Content-Length",""+body.length);
		mappingWriter.addHeaderLine("Cache-Control",cacheControl);
		mappingWriter.write(outputStream);
		//Add content.
		outputStream.write(body,0,body.length);
		return;
	
		
	}
	
	
	/** Read the post data as XML or JSON, or return null if there is no post content. */
	private static DataKey readPostMessage(InputStream inputStream,
			RequestHeaderReader requestHeader) throws Exception {
		// With no positive Content-Length, the body is not read at all and post data is null. For
		// a login request this routes to the query parameters.
		int contentLength=Numbers.getInteger(requestHeader.getFieldValue("Content-Length"),0);
		Message.print("MappingOperations","Post content length is "+contentLength);
		if (contentLength<=0) {
			return null;
		}
		byte[] data=readContent(inputStream,contentLength);
		String contentType=requestHeader.getFieldValue("Content-Type");
		Message.print("MappingOperations","Post content type is '"+contentType+"'");
		// A missing Content-Type is read as JSON.
		if (contentType==null) {
			contentType="application/json";
		}
		// The ";" form accepts parameters such as "application/xml; charset=UTF-8". The match is
		// case-sensitive.
		if (contentType.equals("application/xml")||contentType.startsWith("application/xml;")) {
			Document document=XMLDocuments.readDocument(new ByteArrayInputStream(data),contentLength);
			return DataKeyStoreXML.asDataKey(document.getDocumentElement());
		}
		// Any other content type throws, and the exception propagates out of processRequest rather
		// than becoming a JSON error.
		if (!contentType.equals("application/json")&&!contentType.startsWith("application/json;")) {
			throw new RuntimeException("MappingOperations : Failed to read post content type '"
					+contentType+"'");
		}
		// The body is decoded as UTF-8, whatever charset the header names.
		String postString=Strings.bytesToString(data,0,contentLength,"UTF-8");
		//The post string may hold a password, only its size is logged.
		Message.print("MappingOperations","Post string of "+postString.length()+" characters");
		return JSON.decode(postString);
	}
	
	
	/** Read the announced number of bytes, growing the buffer only as data arrives. */
	private static byte[] readContent(InputStream inputStream,int contentLength) throws Exception {
		// Reads exactly contentLength bytes. read() may return fewer bytes than asked, hence the
		// loop; 20000 bytes arrive in reads of at most 8192, 8192 and 3616. The initial buffer is
		// capped at 8192 so a large announced length is not allocated up front.
		byte[] chunk=new byte[8192];
		ByteArrayOutputStream buffer=new ByteArrayOutputStream(Math.min(contentLength,chunk.length));
		int remaining=contentLength;
		while (remaining>0) {
			int count=inputStream.read(chunk,0,Math.min(chunk.length,remaining));
			if (count<0) {
				// The stream ended before the announced length. This exception propagates out of
				// processRequest, which does not catch it.
				throw new EOFException("MappingOperations : Unexpected end of post content");
			}
			buffer.write(chunk,0,count);
			remaining-=count;
		}
		return buffer.toByteArray();
	}
	
	
	/**
	 * A new SimpleDateFormat is built per call because instances are not thread-safe. Output is
	 * UTC with no zone suffix: time 0 gives "1970-01-01 00:00:00".
	 */
	private static String formatDate(long time) {
		SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(time));
	}
	
	
	/** Returns the cloud identifier of a resource. */
	private String getCloudIdentifier(MappingSession mappingSession,String pathPrefix,
			DataKey postData,HTTPQuery query,ErrorCode errorCode,MString error) throws Exception {
		if (!checkSession(mappingSession,error)) {
			return null;
		}
		//Extract the resource identifier.
		String[] elts=Strings.split(query.getPrefix(),"/");
		// The id is the segment before "cloud-identifier": "/api/2/resource/42/cloud-identifier"
		// gives "42". A non-numeric id throws NumberFormatException out of the request.
		String resourceIdString=elts[elts.length-2];
		//Find the corresponding resource.
		AResource r=mappingSession.getResourceById(new Long(resourceIdString));
		if (r==null) {
			//Failed to find resource.
			errorCode.code=1035;
			errorCode.setHTTPResponseCode(404);
			errorCode.detail="Resource with id '"+resourceIdString+"' not found in this session.";
			return null;
		}
		//Extract cloud context.
		Long cloudId=null;
		if (postData!=null&&postData.hasChild("id")) {
			cloudId=new Long(postData.getChildValue("id",null));
		}
		//Get the cloudid for the resource.
		if (cloudId!=null) {
			// The file value joins declarationDirectory and mainFile with no separator added.
			AResource r2=r.withId(cloudId);
			DataKey updateResourceKey=new DataKey("",""); 
			DataKey updatedFieldsKey=updateResourceKey.addChild(new DataKey("updatedFields",""));
			updatedFieldsKey.addChild(new DataKey("file",r2.declarationDirectory+r2.mainFile));
			
			return JSON.encode(updateResourceKey);
		}
		else {
			//Missing id argument.
			errorCode.code=1035;
			errorCode.setHTTPResponseCode(400);
			errorCode.detail="Missing argument: 'id'.";
			return null;			
		}
		
	}
	
	
	/** Returns a logo file. */
	private byte[] getLogo(String pathPrefix,MString contentTypeRef,ErrorCode errorCode) throws Exception {
		//Extract logo name.
		String[] elts=Strings.split(pathPrefix,"/");
		// The logo name is the last path segment, without extension: "/api/2/logo/brand" looks for
		// brand.jpg, then brand.png.
		String logoName=elts[elts.length-1];
		
		//Find the logo file.
		String filename=findLogoFile(logoName);
		if (filename==null) {
			//Failed to find logo file.
			ErrorCode.create(1035,
					"Failed to find the logo file '"+logoName+"'").copyTo(errorCode);
			return null;
		}
	
		//Determine the extension of the file.
		String extension=FileSystem.getExtension(filename);
		// findLogoFile only returns names ending in ".jpg" or ".png", the two types handled here.
		if (extension.equalsIgnoreCase("png")) {
			contentTypeRef.set("image/png");
		}
		else if (extension.equalsIgnoreCase("jpg")) {
			contentTypeRef.set("image/jpeg");
		}
		else {
			//Unknown file type.
			ErrorCode.create(1035,
					"Failed to get content-type of logo file '"+filename+"'").copyTo(errorCode);
			return null;			
		}

		//Read in the file.
		byte[] data=FileSystem.readFile(filename);
		return data;
	}
	

	/** Login process. */
	private String login(
				RequestHeaderReader requestHeader,
				HTTPQuery query,
				DataKey postData,
				ErrorCode errorCode) throws Exception {

		String userName=null;
		String password=null;
		String publicationName=null;
		
		// A post body takes precedence: when one is present, username and password in the query
		// string are ignored.
		if (postData!=null) {
			//Login both from postdata or from queryString
			userName=postData.getChildValue(usernameParameter.getName(),"");
			password=postData.getChildValue(passwordParameter.getName(),"");
			//Get the publication name
			publicationName=postData.getChildValue(publicationNameParameter.getName(),null);
		}
		else {
			//Get username and password
			userName=query.getParameterValue(usernameParameter);
			if (userName==null) userName="";
			password=query.getParameterValue(passwordParameter);
			if (password==null) password="";
			//Also get the publication name
			publicationName=query.getParameterValue(publicationNameParameter);
		}
		// An empty publication name counts as none, so the login loads all datasets instead of a
		// publication.
		if (publicationName!=null&&publicationName.length()==0) {
			publicationName=null;
		}
		
		//Create login attributes.
		Properties loginAttributes=new Properties();
		//Log.
		if (publicationName==null) {
			//Publication not found.
			Message.print("MappingOperations","Login of user '"+userName+"' without publication");
		}
		else {
			//Publication found.
			//Log.
			Message.print("MappingOperations","Login of user '"+userName+"' into publication '"+
					publicationName+"'");
		}

		//Find the login service.
		ILoginService loginService=
				(ILoginService)mappingService.getContainer().find("LoginService");
		if (loginService==null) {
			ErrorCode.create(1001,
					"Failed to find the login service").copyTo(errorCode);
			return null;
		}


		//Create a login.
		LoginResult loginResult=loginService.createLogin(
					userName,
					password,
					null,
					null,
					"MappingService",
					loginAttributes);

		//Check that the login is successful.
		if (!loginResult.isSuccessful()) {
			// The login service's failure code is sent to the client as the API error code.
			ErrorCode.create(loginResult.getFailureCode(),
					"Failed login: "+loginResult.getFailureString()).copyTo(errorCode);
			return null;
		}

		//Get the login.
		Login login=loginResult.getLogin();
		//Log.
		Message.print("MappingOperations","Login succeeded with id "+login.getLoginId());

		//Get the OrbitServer service.
		IOrbitServer orbitServer=
				(IOrbitServer)mappingService.getContainer().find("OrbitServer");
		if (orbitServer==null) {
			ErrorCode.create(1002,
					"Failed to find the orbit service").copyTo(errorCode);
			return null;
		}

		//Open the orbit context.
		DataSetGroup dataset=orbitServer.openContext(
				login.getLoginId(),
				null,
				true,
				"MappingResources:"+login.getLoginId());

		//Log.
		Message.print("MappingOperations","Found "+dataset.listDataSets().length+" datasets");

		//Create the session.
		MappingSession mappingSession=new MappingSession(mappingService,login);
		//Log.
		Message.print("MappingOperations","Created session '"+mappingSession.getAccessToken()+
				"'");

		
		if (publicationName!=null) {
			//Load the publication resources..
			try {
				LoadPublication loadPublication=new LoadPublication(mappingSession);
				ErrorCode err=loadPublication.openPublication(publicationName,dataset);
				if (err!=null) {
					err.copyTo(errorCode);
					orbitServer.closeContext(login.getLoginId(),dataset);
					loginService.closeLogin(login.getLoginId());
					return null;
				}
			
				//Set the user language to the publication language.
				if (mappingSession.getSetup()!=null) {
					String language=LoadPublication.findLocaleLanguage(mappingSession.getSetup());
					if (language!=null) {
						//Set user language.
						mappingSession.getUser().language=language;
					}
					Message.print("MappingOperations","Publication language is '"+language+"'");
					//Update custom logo.
					String customLogoName=mappingSession.getSetup().getSetting("CustomLogoName","");
					// An empty CustomLogoName gives null from findLogoFile, leaving the avatar as
					// it was. The URL uses the request's scheme and Host and points at the
					// "/api/2/logo/" route served by getLogo.
					String customLogoURI=findLogoFile(customLogoName);
					if (customLogoURI!=null) {
						//Set logo path.
						mappingSession.getUser().organisation.avatar=
								(requestHeader.isSecureServer()?"https":"http")+
								"://"+requestHeader.getFieldValue("Host")+"/api/2/logo/"+customLogoName;
					}
					Message.printDebug("MappingOperations","Logo URL is '"+
							mappingSession.getUser().organisation.avatar+"'");
					//Update logo link.
					String customLogoLink=mappingSession.getSetup().getSetting("CustomLogoLink","");
					// An empty link leaves the user's website unchanged.
					if (customLogoLink.length()>0) {
						//Set logo link.
						mappingSession.getUser().organisation.website=customLogoLink;
					}
					Message.printDebug("MappingOperations","Logo link is '"+
							mappingSession.getUser().organisation.website+"'");
				}
			}
			catch (Exception e) {
				Message.printError("MappingOperations",
						e,"Error while loading publication '"+publicationName+"'");
				// Any exception while opening the publication is reported as code 1032 with its
				// message.
				ErrorCode.create(1032,
					"Error while loading publication '"+publicationName+"': "+
						e.getMessage()).copyTo(errorCode);
				orbitServer.closeContext(login.getLoginId(),dataset);
				loginService.closeLogin(login.getLoginId());
				return null;
			}
			
		}
		else {
			//Load the resources.
			try {
				LoadResources loadResources=new LoadResources(mappingSession);
				loadResources.loadDataSets(dataset);
			}
			catch (Exception e) {
				Message.printError("MappingOperations",e,"Error while loading resources");
				ErrorCode.create(1032,
						"Error while loading resources: "+
						e.getMessage()).copyTo(errorCode);
				orbitServer.closeContext(login.getLoginId(),dataset);
				loginService.closeLogin(login.getLoginId());
				return null;
			}
		}
		
		//Store the session in the mapping service.
		mappingService.addSession(mappingSession);

		//Log.
		Message.print("MappingOperations","Login of user '"+userName+"' succeeded");

		Message.print("MappingOperations","Resource list (publication '"+publicationName+"')");
		for (AResource r:mappingSession.getResources()) {
			Message.print("MappingOperations","Resource: "+r.getResource()+
					", embedded? "+mappingSession.containsResource(r));
		}
		
		Message.print("MappingOperations","Resource metadata:");
		for (AResource r:mappingSession.getResources()) {
			Message.print("MappingOperations","Metadata: "+r.getResource().id+": "+
					r.getResource().resource_metadata);
		}
		
		//Create login output.
		DataKey loginKey=new DataKey("","");
		// sessionId is the access token that clients send back as access_token or in a Bearer
		// header.
		loginKey.addChild(new DataKey("sessionId",mappingSession.getAccessToken()));
		loginKey.addChild(new DataKey("version",Versions.CURRENT_VERSION));
		loginKey.addChild(new DataKey("versionDate",Versions.CURRENT_VERSION_DATE));

		//Return the login JSON.
		return JSON.encode(loginKey);
	}

	
	/** Close the session and its login.
	 * @param mappingSession Session.
	 * @param error Error.
	 * @return Always null.
	 */
	private String closeSession(MappingSession mappingSession,MString error) throws Exception {
		//Check that the session exists.
		if (!checkSession(mappingSession,error)) {
			return null;
		}
		
		//Find the login service.
		ILoginService loginService=
			(ILoginService)mappingService.getContainer().find("LoginService");
		if (loginService==null) {
			error.set("Failed to find the login service");
			Message.printError("MappingOperations",error.get());
			return null;
		}

		// The session is removed from the service before its login is closed, so later requests
		// with this token no longer find it. The access token doubles as the login id.
		Message.print("MappingOperations","Closing session '"+
				mappingSession.getAccessToken()+"'");
		//Remove the session from the mapping service.
		mappingService.removeSession(mappingSession);
		//Now close the login.
		loginService.closeLogin(mappingSession.getAccessToken());
		return null;
	}
	
	
	/** Return the user information.
	 * @param mappingSession Session.
	 * @param error Error.
	 * @return User description in JSON.
	 */
	private static String getUserInfo(MappingSession mappingSession,
			MString error) throws Exception {
		
		//Check that the session exists.
		if (!checkSession(mappingSession,error)) {
			return null;
		}
		
		//Return user information.
		DataKey userKey=new DataKey("","");
		DataKey userDataKey=userKey.addChild(new DataKey("user",""));
		//Get user description.
		mappingSession.getUser().toDataKey(userDataKey);
		return JSON.encode(userKey);
	}
	
	
	/** Return base resources.
	 * @param mappingSession Session.
	 * @param query Query.
	 * @param error Error.
	 * @return Resources as JSON.
	 */
	private static String filterResources(MappingSession mappingSession,
				HTTPQuery query,MString error) throws Exception {

		//Check that the session exists.
		if (!checkSession(mappingSession,error)) {
			return null;
		}

		//Default filter.
		String filter="";
		Parameter filterParameter=query.findParameter("filter");
		if (filterParameter!=null) {
			//Read value from client request.
			filter=filterParameter.getRawValue();
		}
		
		//Default order-by clause.
		String orderBy=null;
		Parameter orderByParameter=query.findParameter("orderby");
		if (orderByParameter!=null) {
			//Read value from client request.
			orderBy=orderByParameter.getRawValue();
		}
		
		//List resources.
		//Filter them.
		ArrayList<AResource> resources=new ArrayList<AResource>();
		
		//Apply the filter.
		Message.print("MappingOperations","Filtering "+
				mappingSession.getResources().size()+" resources with '"+filter+"'");
		for (AResource r:mappingSession.getResources()) {
			boolean keep=true;
			// Filters are matched by substring, so each "not(...)" form must be tested before its
			// plain form. "not(viewer_basemaps)" also contains "viewer_basemaps" and would
			// otherwise keep the opposite set.
			if (filter.contains("ready,not(basemap)")) {
			    keep=!r.isBasemap();			
			}
			else if (filter.contains("ready,basemap")) {
				keep=r.isBasemap();
			}
		    else if (filter.contains("not(viewer_basemaps)")) {
		    	keep=!r.isBasemap();
		    }
		    else if (filter.contains("viewer_basemaps")) {
		    	keep=r.isBasemap();
		    }
		    else if (filter.contains("not(viewer_dems)")) {
		    	keep=!r.isDem();
		    }
		    else if (filter.contains("viewer_dems")) {
		    	keep=r.isDem();
		    }
		    
		    else if (filter.contains("not(viewer_resources)")) {
		    	//Keep only DEMs and basemaps.
		    	keep=r.isDem()||r.isBasemap();
		    }
		    else if (filter.contains("viewer_resources")) {
		    	//Keep everything but DEMs and basemaps.
		    	keep=!r.isDem()&&!r.isBasemap();
		    }
		    
			//Filter by id
			else if (filter.startsWith("or(id=")){
				//Keep the resources whose id is listed.
				String id="id="+r.getResource().id;
				// The trailing "," or ")" stops a prefix match. With filter "or(id=4,id=42)",
				// resource 4 matches "id=4," and resource 42 matches "id=42)", but resource 420
				// matches neither.
				keep=filter.contains(id+",")||filter.contains(id+")");
			}
			else if (filter.equals("")) {
				//Keep all the resources.
			}
			else {
				//Do not keep resources for an unknown filter type.
				Message.printWarning("MappingOperations","Unknown resource filter type '"+filter+"'");
				// An unknown filter yields an empty list, not an error.
				keep=false;
			}
			if (keep) {
				Message.print("MappingOperations","Found resource "+r.getResource().id+
						" '"+r.getResource().name+"'");
				resources.add(r);
			}
		}
		
		//List filtered resources.
		Message.print("MappingOperations","Found "+resources.size()+" resources (out of "+
				mappingSession.getResources().size()+")");
		
		//Sort resources.
		if (orderBy!=null&&orderBy.equalsIgnoreCase("resource.name")) {
			// Only "resource.name" is supported, compared case-insensitively. Any other orderby
			// keeps the session order.
			Collections.sort(resources,new ResourceSorter("name"));
		}
		
		//Add to output key.
		DataKey resourcesKey=new DataKey("","");
		for (AResource r:resources) {
			DataKey resourceKey=resourcesKey.addChild(new DataKey("resource",""));
			r.getResource().toDataKey(resourceKey);
		}
		
		//Transform key in JSON format.
		return JSON.encodeList(resourcesKey.listChildren());
	}
	
	
	/** Return the resource links for the client.
	 * @param mappingSession Mapping session.
	 * @param query Query.
	 * @param error Error.
	 * @return Resource links.
	 */
	private static String getResourceLinks(MappingSession mappingSession,
			HTTPQuery query,MString error) throws Exception {

		//Check that the session exists.
		if (!checkSession(mappingSession,error)) {
			return null;
		}

		//Obtain the resource id as a filter.
		Parameter filterParameter=query.findParameter("filter");
		String filter=(filterParameter==null)?"":filterParameter.getRawValue();
		if (!filter.startsWith("resource_id=")) {
			//Failed to find the resource id in the filter.
			error.set("Failed to find the resource-group id in the filter");
			Message.printError("MappingOperations",error.get());
			return null;
		}
		
		//Extract the id.
		Long resourceId=new Long(filter.substring(12));
		
		//Find the resource with the corresponding id.
		AResource r=mappingSession.getResourceById(resourceId);
		if (r==null) {
			//Failed to find the resource.
			error.set("Failed to find resource group '"+resourceId+"'");
			Message.printError("MappingOperations",error.get());
			return null;
		}
		if (!(r instanceof AResourceGroup)) {
			//The resource is not a group.
			error.set("Resource '"+resourceId+"' is not a group");
			Message.printError("MappingOperations",error.get());
			return null;
		}
		
		//Create resource/child links.
		AResourceGroup parentResource=(AResourceGroup)r;
		DataKey resourceLinkKey=new DataKey("","");
		for (AResource child:parentResource.getResources()) {
			//Add a parent-child relation.
			
			//Add a link.
			DataKey linkKey=resourceLinkKey.addChild(new DataKey("link","[]"));
			// Each link carries id 0; only the parent and child ids vary.
			linkKey.addChild(new DataKey("id","0"));
			
			//Add the parent resource.
			DataKey parentResourceKey=linkKey.addChild(new DataKey("resource",""));
			parentResourceKey.addChild(new DataKey("id",""+parentResource.getResource().id));
			
			//Add the child resource.
			DataKey childResourceKey=linkKey.addChild(new DataKey("child_resource",""));
			childResourceKey.addChild(new DataKey("id",""+child.getResource().id));
		}
		
		//Return as JSON key.
		return JSON.encode(resourceLinkKey);
	}
	
	
	/** Return the storage spaces for the client.
	 * @return Storage space list.
	 */
	private static String getStorageSpaces() throws Exception {
		StorageSpace storageSpace=new StorageSpace();
		// A single constant space, built without a session, so this route needs no token.
		storageSpace.id=AResource.STORAGE_SPACE_ID;
		storageSpace.code="publisher";
		storageSpace.name="publisher";
		ArrayList<StorageSpace> storageSpaces=new ArrayList<StorageSpace>();
		storageSpaces.add(storageSpace);
		DataKey storageSpacesKey=new DataKey("","");
		for (StorageSpace ss:storageSpaces) {
			ss.toDataKey(storageSpacesKey.addChild(new DataKey("space","")));
		}
		return JSON.encodeList(storageSpacesKey.listChildren());
	}
	
	
	/** Get workspace description.
	 * @param mappingSession Session.
	 * @param pathPrefix Path.
	 * @param error Error.
	 * @return JSON encoded workspace.
	 */
	private static String getWorkspace(MappingSession mappingSession,String pathPrefix,MString error) throws Exception {
		//Check that the session exists.
		if (!checkSession(mappingSession,error)) {
			return null;
		}
		
		//Extract the workspace id.
		String[] elts=Strings.split(pathPrefix,"/");
		// The workspace id is the last path segment and must be numeric, or NumberFormatException
		// propagates.
		String workspaceIdString=elts[elts.length-1];
		//Create workspace from current session and Id.
		MappingWorkspace workspace=mappingSession.createWorkspace(
				new Long(workspaceIdString));
		if (workspace==null) {
			//Failed to find workspace.
			error.set("Failed to find workspace '"+workspaceIdString+"'");
			Message.printError("MappingOperations",error.get());
			return null;
		}

		//Get workspace description.
		return workspace.encodeWorkspace();
	}

	
	/** Return publication description.
	 * @param mappingSession Session.
	 * @param path Path.
	 * @param error Error.
	 * @return Publication description as JSON.
	 */
	private String getPublication(MappingSession mappingSession,
			String path,MString error) throws Exception {
		//Check that the session exists.
		if (!checkSession(mappingSession,error)) {
			return null;
		}
		
		//Extract the publication id.
		String[] elts=Strings.split(path,"/");
		// The publication id is the last path segment and must be numeric, or
		// NumberFormatException propagates.
		String publicationIdString=elts[elts.length-1];
		//Create publication from current session and Id.
		MappingPublication publication=mappingSession.createPublication(
				new Long(publicationIdString));
		if (publication==null) {
			//Failed to find publication.
			error.set("Failed to find publication '"+publicationIdString+"'");
			Message.printError("MappingOperations",error.get());
			return null;
		}
		
		//Return
		return publication.toJson();
	}

	
	/** Return resource metadata.
	 * @param mappingSession Session.
	 * @param path Request.
	 * @param query Query.
	 * @param error Error.
	 * @return Resource metadata.
	 */
	private String getResourceMetadata(MappingSession mappingSession,
				String path,DataKey postData,HTTPQuery query,MString error) throws Exception {
		//Check that the session exists.
		if (!checkSession(mappingSession,error)) {
			return null;
		}

		//Extract the resource identifier.
		String[] elts=Strings.split(query.getPrefix(),"/");
		// The id is the last segment: "/api/2/resource/42" gives "42". A non-numeric value throws
		// NumberFormatException.
		String resourceIdString=elts[elts.length-1];
		//Find the corresponding resource.
		AResource r=mappingSession.getResourceById(new Long(resourceIdString));
		if (r==null) {
			//Failed to find resource.
			error.set("Failed to find resource '"+resourceIdString+"'");
			Message.printError("MappingOperations",error.get());
			return null;
		}
		
		//Create resource metadata.
		DataKey metaDataKey=new DataKey("","");
		r.getResource().toDataKey(metaDataKey);
		return JSON.encode(metaDataKey);
	}

	
	/** Touch session at session creation. */
	private String touchSessionCreate(
			MappingSession mappingSession,
			DataKey postData) throws Exception {
		//Get workspace id.
		DataKey workspaceKey=(postData==null)?null:postData.getChild("workspace");
		if (workspaceKey!=null) {
			//The workspace id is parsed but not used.
			Numbers.getInteger(workspaceKey.getChildValue("id",null),-1);
		}
		//Create output attributes.
		DataKey outKey=new DataKey("","");
		outKey.addChild(new DataKey("identifier",mappingSession.getAccessToken()));
		outKey.addChild(new DataKey("created_at",
				formatDate(mappingSession.getLogin().getStartTime())));
		// expires_at is the lease time plus 15 minutes (900000 ms). A lease time of 0 gives
		// "1970-01-01 00:15:00".
		outKey.addChild(new DataKey("expires_at",
				formatDate(mappingSession.getLogin().getLeaseTime()+15L*60L*1000L)));
		
		//Return JSON.
		return JSON.encode(outKey);
	}

	
	/** Touch session at session touch. */
	private String touchSessionTouch(MappingSession mappingSession,MString error) throws Exception {
		//Check that the session exists.
		if (!checkSession(mappingSession,error)) {
			return null;
		}
		

		//Find the login service.
		ILoginService loginService=
			(ILoginService)mappingService.getContainer().find("LoginService");
		if (loginService==null) {
			error.set("Failed to find the login service");
			Message.printError("MappingOperations",error.get());
			return null;
		}

		//Only update the lease of the session.
		loginService.leaseLogin(mappingSession.getAccessToken());
		// The lease is renewed before the output is built, so expires_at reflects the renewed
		// lease time.
		mappingSession.getLogin().renewLease();
		
		//Create output attributes.
		DataKey outKey=new DataKey("","");
		outKey.addChild(new DataKey("identifier",mappingSession.getAccessToken()));
		outKey.addChild(new DataKey("created_at",
				formatDate(mappingSession.getLogin().getStartTime())));
		outKey.addChild(new DataKey("expires_at",
				formatDate(mappingSession.getLogin().getLeaseTime()+15L*60L*1000L)));

		//Return JSON.
		return JSON.encode(outKey);
	}
	
	
	/** Return the list of accessible publications.
	 * @param postData Request postdata.
	 * @param errorCode Error report.
	 * @return List of publications in JSON format.
	 */
	private String listPublications(DataKey postData,ErrorCode errorCode) throws Exception {
		//Check for arguments.
		if (postData==null) {
			ErrorCode.create(1000,
					"Invalid arguments, post data not found.").copyTo(errorCode);
			return null;
		}
		// Only the body is read here, unlike login, which falls back to the query string.
		String userName=postData.getChildValue("username","");
		String password=postData.getChildValue("password","");
		
		//Create login attributes.
		Properties loginAttributes=new Properties();

		//Log.
		Message.print("MappingOperations","Login of user '"+userName+"' to list publications");

		//Find the login service.
		ILoginService loginService=
				(ILoginService)mappingService.getContainer().find("LoginService");
		if (loginService==null) {
			ErrorCode.create(1001,"Failed to find the login service").copyTo(errorCode);
			return null;
		}

		//Create a temporary login.
		LoginResult loginResult=loginService.createLogin(
					userName,
					password,
					null,
					null,
					"MappingService",
					loginAttributes);

		//Check that the login is successful.
		if (!loginResult.isSuccessful()) {
			ErrorCode.create(loginResult.getFailureCode(),
					"Failed login: "+loginResult.getFailureString()).copyTo(errorCode);
			return null;
		}

		//Get the login.
		Login login=loginResult.getLogin();
		//Log.
		Message.print("MappingOperations","Login succeeded with id "+login.getLoginId());

		//Find the publisher service.
		I_PublisherService publisherService=
			(I_PublisherService)mappingService.getContainer().find("PublisherService");
		if (publisherService==null) {
			//Failed to find publisher service.
			ErrorCode.create(1004,
					"Failed to find the publisher service").copyTo(errorCode);
			return null;
		}
		
		//Get the list of publications.
		List<PublicationSetup> publications=publisherService.listAccessiblePublications(login);
		
		//Close the login.
		loginService.closeLogin(login.getLoginId());
		
		//Encode publications as DataKey.
		DataKey publicationsKey=new DataKey("","");
		for (PublicationSetup ps:publications) {
			// Only publication names are returned.
			publicationsKey.addChild(new DataKey("publication",ps.getName()));
		}
		
		//Serialize as JSON.
		return JSON.encodeList(publicationsKey.listChildren());
	}
	
	
	
	/** Find a logo file according to its name. */
	private static String findLogoFile(String logoName) {
		// Null or empty names give null. login relies on this when CustomLogoName is unset.
		if (logoName==null) {
			return null;
		}
		if (logoName.length()==0) {
			return null;
		}
		//Resolve the logo directory.
		String logoRoot=Settings.replaceMetaMappings("<SYSTEMPATH>/services/publisher/publication_logos");
		//Try to find the file.
		if (FileSystem.exists(logoRoot+"/"+logoName+".jpg")) {
			//JPEG logo.
			return logoRoot+"/"+logoName+".jpg";
		}
		else if (FileSystem.exists(logoRoot+"/"+logoName+".png")) {
			return logoRoot+"/"+logoName+".png";
		}
		else {
			//No file found.
			return null;
		}
	}
	
}
