/*
 * Dispatches requests under a base path to RestOperation handlers, chosen by HTTP method and a
 * regular expression on the rest of the path. acceptsRequest decides whether a request belongs
 * here, and processRequest serves it. processRequest relies on the prefix check that
 * acceptsRequest makes. A POSTed envelope may be unwrapped into another method, query and body
 * before the route is looked up again. Each encoded body is buffered in full, so Content-Length is
 * known before the header is written.
 */
package com.torvibex.orbitx.publisher.util.rest;

import com.torvibex.tool.Strings;
import com.torvibex.tool.XMLDocuments;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.datakey.DataKeyStoreXML;
import com.torvibex.tool.datakey.JSON;
import com.torvibex.tool.generic.Pair;
import com.torvibex.tool.http.CORSUtil;
import com.torvibex.tool.http.HTTPMessage;
import com.torvibex.tool.http.HTTPVersion;
import com.torvibex.tool.http.query.HTTPQuery;
import com.torvibex.tool.http.streams.RequestHeaderReader;
import com.torvibex.tool.http.streams.ResponseHeaderWriter;
import com.torvibex.tool.image.util.ImageOutput;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.stream.BufferOutputStream;
import com.torvibex.toolx.network.interfaces.http.server.HTTPOperation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Properties;
import java.util.regex.Matcher;

import org.w3c.dom.Document;

public class RestRouter implements HTTPOperation {

   /**
    * Routes are kept in registration order, and lookup takes the first match, so an earlier broad
    * pattern hides a later narrow one for the same method.
    */
   private ArrayList<Pair<RestRouteDeclaration,RestOperation>> routes;
   /**
    * This prefix is stripped before matching, so each pattern describes only the remainder of the
    * path.
    */
   private String basePath;
   /**
    * When a document response names no type, the first entry is the fallback, so this must be
    * non-empty before such a response is sent.
    */
   private String[] supportedContentTypes;
   /**
    * These properties are copied into the details of each internal_error document; when null,
    * details are left out.
    */
   private Properties defaultErrorDetails;

   public RestRouter(String base){
      basePath = base;
      routes = new ArrayList<Pair<RestRouteDeclaration,RestOperation>>();
   }

   public void setDefaultErrorDetails(Properties p){
      defaultErrorDetails = p;
   }

   public void setSupportedContentTypes(String[] value){
      supportedContentTypes = value;
   }
   public void addGet(String pattern, RestOperation op){
      addOperation("GET",pattern,op);
   }
   public void addPost(String pattern, RestOperation op){
      addOperation("POST",pattern,op);
   }
   public void addDelete(String pattern, RestOperation op){
      addOperation("DELETE",pattern,op);
   }
   public void addOperation(String method, String pattern, RestOperation op){
      routes.add(new Pair<RestRouteDeclaration,RestOperation>(new RestRouteDeclaration(method,pattern),op));
   }

   /**
    * Returns the first route whose pattern matches the whole remaining decoded path and whose
    * method equals the request method, ignoring case, or null. Example: with base "/api" and route
    * GET "/items/(\d+)", a GET for "/api/items/42" matches, but a DELETE to the same path does
    * not.
    */
   private Pair<RestRouteDeclaration,RestOperation> findRoute(RequestHeaderReader header, HTTPQuery query){

      String method = header.getRequestMethod();

      String ptarget = Strings.decodeURIComponent(query.getPrefix());
      if(query.getPrefix().startsWith(basePath)){
         ptarget = ptarget.substring(basePath.length());
         for(Pair<RestRouteDeclaration,RestOperation> route : routes){
            RestRouteDeclaration decl = route.getElement0();
            if( decl.pattern.matcher(ptarget).matches()
                    && Strings.equalsIgnoreCase( decl.method, method ) ){
               return route;
            }
         }
      }

      return null;
   }

   /**
    * A request is accepted in three cases: findRoute matches, an OPTIONS request hits any route's
    * path, or a POST hits any route's path whatever that route's method is. The POST case lets an
    * envelope that later unwraps to GET or DELETE reach processRequest.
    */
   @Override
   public boolean acceptsRequest(RequestHeaderReader header, HTTPQuery query, String siteRootPath) throws Exception {

      Pair<RestRouteDeclaration,RestOperation> route = findRoute( header, query );

      String ptarget = Strings.decodeURIComponent(query.getPrefix());
      Pair<RestRouteDeclaration,RestOperation> optionsRoute = null;
      if(query.getPrefix().startsWith(basePath)){
         ptarget = ptarget.substring(basePath.length());
         for(Pair<RestRouteDeclaration,RestOperation> entry : routes){
            RestRouteDeclaration decl = entry.getElement0();
            RestOperation op = entry.getElement1();
            // Only the path is compared here, so for OPTIONS one route of any method is enough.
            if( decl.pattern.matcher(ptarget).matches() && (Strings.equals( header.getRequestMethod(), "OPTIONS"))){
               optionsRoute = entry;
               break;
            }
         }
      }

      Pair<RestRouteDeclaration,RestOperation> postRoute = null;
      String ptarget2 = null;
      if(Strings.equals( header.getRequestMethod(), "POST")) {
         ptarget2 = Strings.decodeURIComponent(query.getPrefix());
         if(query.getPrefix().startsWith(basePath)){
            ptarget2 = ptarget2.substring(basePath.length());
            for (Pair<RestRouteDeclaration, RestOperation> entry2 : routes) {
               RestRouteDeclaration decl = entry2.getElement0();
               RestOperation op = entry2.getElement1();
               if (decl.pattern.matcher(ptarget2).matches()) {
                  postRoute = entry2;
                  break;
               }
            }
         }
      }


      if(route==null&&optionsRoute==null&&postRoute==null){
         return false;
      }
      return true;
   }

   @Override
   public String getName() {
      return "RestRouter/"+basePath;
   }


   /**
    * For a POST with a body, reads the whole body and replaces context.input with an in-memory
    * copy, so handlers can still read it. If the parsed document has an _http_envelope_ child, the
    * request is rewritten from it: access_token and the query group become parameters, method (GET
    * by default) becomes the request method, and body becomes the new input. This must run before
    * route lookup.
    */
   private static void unwrapHttpEnvelope(RestRequestContext context) throws Exception {


      if(!Strings.equalsIgnoreCase(context.header.getRequestMethod(),"POST")) return;

      Pair<byte[], DataKey> pair = RestUtil.readPostBytesAndDocument(context.header,context.input);

      // A null pair means Content-Length was not positive, so nothing was read and the stream is
      // untouched.
      if(pair==null) return;

      // Check if this is an HTTP envelope request
      DataKey document = pair.getElement1();

      if(document==null) return;

      if(document.getChildValue("_http_envelope_",null)!=null){

         // Set the access token
         String token = document.getChildValue("access_token",null);
         context.query._setParameterValue("access_token",token);

         // Set the query parameters
         DataKey query_group = document.getChild("query");
         if(query_group!=null&&query_group.getChildCount()>0){
            for(String child_name : query_group.getChildNames()){

               if(child_name!=null){
                  String child_value = query_group.getChildValue(child_name,null);
                  // Values are URI-encoded before storage. Example: the envelope query {"id":"7"}
                  // sets parameter id.
                  context.query._setParameterValue(child_name,Strings.encodeURIComponent(child_value));
               }

            }
         }

         // Set the request method
         String request_method = document.getChildValue("method","GET");
         context.header._setRequestMethod(request_method);

         // Set the content body
         DataKey body = document.getChild("body");
         // Without a body child, the handler sees an empty stream and Content-Length 0.
         byte[] bytes = new byte[]{};

         if(body!=null){
            bytes = Strings.stringToBytes(JSON.encode(body),"UTF-8");
         }

         context.input = new ByteArrayInputStream(bytes);
         // Content-Length is reset to the replacement size, because RestUtil reads exactly that
         // many bytes.
         context.header._setFieldValue("Content-Length",""+bytes.length);

      } else {
         context.input = new ByteArrayInputStream(pair.getElement0());
         context.header._setFieldValue("Content-Length",""+pair.getElement0().length);
      }



   }

   /**
    * Status starts at 200. It becomes 405 when no route matches after unwrapping, the exception's
    * code for a RestException, 500 for any other handler error, and 204 when no response is
    * returned. Failures after dispatch, such as a failed image encoding or an unknown response
    * type, reach the outer catch.
    */
   @Override
   public void processRequest(RequestHeaderReader header, HTTPQuery query, String siteRootPath, InputStream input, OutputStream output) throws Exception {

      boolean headerWritten = false;
      try {

         RestRequestContext context = new RestRequestContext();
         context.header = header;
         context.query = query;
         context.request = siteRootPath;
         context.input = input;
         context.output = output;

         String target = Strings.decodeURIComponent(context.query.getPrefix());
         // This relies on the prefix starting with basePath, which acceptsRequest checks.
         target = target.substring(basePath.length());

         OutputStream streamOut = output;
         // The body is collected here first, so its length is known and an encoding error can
         // still yield a clean 500.
         BufferOutputStream buffer = new BufferOutputStream(4096);

         // default status unless set by response types
         int statusCode = 200;
         String contentType = null;
         Properties responseProperties = null;
         Response response = null;

         // No handler is called for OPTIONS; with no response, the status later becomes 204, sent
         // with the CORS headers.
         if(Strings.equals( context.header.getRequestMethod(), "OPTIONS")){

            statusCode = 200;

         } else {

            // Dispatch to the assigned handler
            try {

               // If the request type is POST, try to parse the post body
               // and unwrap the http envelope if there is one.
               unwrapHttpEnvelope(context);

               // The envelope may have replaced the method, query and input, so lookup and the
               // handler use the context's values.
               header = context.header;
               query = context.query;
               input = context.input;
               output = context.output;

               // Dispatch to the handler
               Pair<RestRouteDeclaration, RestOperation> routePair = findRoute(header, query);
               // A miss here means no route for this method, for example a plain POST to a path
               // with only a GET route.
               if (routePair == null) {
                  statusCode = 405;
               } else {
                  RestRouteDeclaration route = routePair.getElement0();
                  RestOperation op = routePair.getElement1();

                  String[] params = new String[]{};
                  Matcher m;
                  // Each capturing group, URI-decoded, becomes one parameter in group order.
                  // Example: "/items/(\d+)/(\w+)" on "/items/42/tags" gives ["42","tags"].
                  if ((m = route.pattern.matcher(target)).find() == true) {
                     params = new String[m.groupCount()];
                     for (int i = 0; i < m.groupCount(); i++) {
                        params[i] = Strings.decodeURIComponent(m.group(i + 1));
                     }
                  }

                  Message.print("RestRouter", "Handling " + header.getRequestMethod() + " " + Strings.decodeURIComponent(query.getPrefix()));

                  response = op.handleRequest(header, query, params, input, output);
               }

            } catch(RestException restException){

               Message.printError("RestRouter",restException,"Rest exception caught.");

               // Code, message and each detail are added only when non-null, and the status comes
               // from the exception.
               DataKey dataKeyResponse = new DataKey("Response","");
               if(restException.getCode()!=null) dataKeyResponse.addChild(new DataKey("code",restException.getCode()));
               if(restException.getMessage()!=null) dataKeyResponse.addChild(new DataKey("message",restException.getMessage()));
               if(restException.getDetails()!=null) {
                  DataKey details = dataKeyResponse.addChild(new DataKey("details", null));
                  for(String key: restException.getDetails().stringPropertyNames()){
                     details.addChild(new DataKey(key,restException.getDetails().getProperty(key)));
                  }
               }

               statusCode = restException.getResponseCode();

               response = new DocumentResponse(dataKeyResponse, false);

            } catch (Exception ex) {

               Message.printError("RestRouter", ex, "Unexpected error while processing request.");

               // This root has an empty name, unlike the "Response" root used for a RestException.
               DataKey dataKeyResponse = new DataKey("","");
               dataKeyResponse.addChild(new DataKey("code","internal_error"));

               if(ex.getMessage()!=null) {
                  dataKeyResponse.addChild(new DataKey("message",ex.getMessage()));
               }

               if(defaultErrorDetails!=null){
                  DataKey details = dataKeyResponse.addChild(new DataKey("details",null));
                  for(String key : defaultErrorDetails.stringPropertyNames()){
                     details.addChild(new DataKey(key,defaultErrorDetails.getProperty(key)));
                  }
               }

               statusCode = 500;

               response = new DocumentResponse(dataKeyResponse, false);
            }

         }


         // The type named by the response wins; otherwise it is taken from the Accept header. Only
         // application/xml yields XML, and anything else yields UTF-8 JSON.
         if(response instanceof DocumentResponse) {

            // Write the response entity to the response buffer

            Message.print("RestRouter", "Sending document response.");

            DocumentResponse tmpResponse = (DocumentResponse) response;

            String requestedContentType = tmpResponse.getContentType();
            if (requestedContentType == null) {
               requestedContentType = RestUtil.detectRequestedContentType(header, supportedContentTypes);
            }

            if (Strings.equals(requestedContentType, "application/xml")) {

               Document document = DataKeyStoreXML.asDocument(tmpResponse.getDocument());

               contentType = "application/xml";

               ByteArrayOutputStream xmlBuffer = new ByteArrayOutputStream();
               XMLDocuments.writeDocument(document, xmlBuffer, false);

               buffer.write(xmlBuffer.toByteArray());

            } else {

               String json = "";
               // The list flag is consulted only for JSON.
               if (tmpResponse.isList()) {
                  json = JSON.encodeList(tmpResponse.getDocument().listChildren());
               } else {
                  json = JSON.encode(tmpResponse.getDocument());
               }

               contentType = "application/json";
               buffer.write(Strings.stringToBytes(json, "UTF-8"));

            }

         } else if(response instanceof ImageResponse){

            Message.print("RestRouter", "Sending image response.");

            ImageResponse imgMsg = (ImageResponse)response;

            // Stream the image out to the buffer
            contentType = ImageOutput.getMIMEType(imgMsg.getFormat());

            long encodeStartTime = System.currentTimeMillis();
            // A false result is raised so that the outer catch answers 500.
            boolean writeResult = ImageOutput.write(contentType,imgMsg.getImage(),imgMsg.getQuality(),imgMsg.getBackground(),buffer);
            if(writeResult==false){
               throw new Exception("Error streaming image format '"+imgMsg.getFormat()+"'.");
            }
            long encodeTime = System.currentTimeMillis() - encodeStartTime;
            Message.print("RestRouter","Encoded image ("+imgMsg.getImage().getWidth()+","+imgMsg.getImage().getHeight()+") to '"+imgMsg.getFormat()+"' in "+encodeTime+" ms");

            // Only image responses have extra header fields applied.
            responseProperties = imgMsg.getResponseHeaderFields();

         } else if(response instanceof RawResponse) {

            Message.print("RestRouter", "Sending raw response.");

            RawResponse rawMsg = (RawResponse)response;
            contentType = rawMsg.getContentType();
            buffer.write(rawMsg.getBytes());

         } else if(response!=null) {

            throw new Exception("Unexpected response object type ("+response+") while processing request.");

         } else {

            // A 200 with no body becomes 204, while 405 and other statuses are kept.
            if(statusCode == 200){
               statusCode = 204;
            }

         }

         // Everything went fine if we got this far.
         byte[] responseBytes = buffer.getBuffer();
         // Only the first getSize bytes of the backing array are sent.
         int responseLength = buffer.getSize();

         String serverName = "Internet Orbit Server";
         String serverDate = HTTPMessage.getHTTPDate();
         int serverResponseCode = statusCode;
         int serverContentLength = responseLength;
         String serverContentType = contentType;
         String cacheControl = "no-store";

         ResponseHeaderWriter writer = new ResponseHeaderWriter( HTTPVersion.V1_1, serverResponseCode );
         writer.addHeaderLine("Server",serverName);
         writer.addHeaderLine("Date",serverDate);
         writer.addHeaderLine("Content-Length",""+serverContentLength);
         // 204 and 405 replies carry no Content-Type.
         if(serverContentType!=null) writer.addHeaderLine("Content-Type",serverContentType);
         writer.addHeaderLine("Cache-Control",cacheControl);
         writer.addHeaderLine("Connection","keep-alive");
         CORSUtil.addDefaultHeaders(writer);

         if(responseProperties!=null){
            for(String field : responseProperties.stringPropertyNames()){
               writer.addHeaderLine(field,responseProperties.getProperty(field));
            }
         }

         // This is set before writing, so a failure partway through never causes a second status
         // line.
         headerWritten = true;
         writer.write(streamOut);
         Message.print("RestRouter","Sending response ("+responseLength+" bytes)");
         streamOut.write(responseBytes,0,responseLength);


      } catch(Exception ex){
         Message.printError("RestRouter",ex,"Internal error occurred while processing request.");
         // Once nothing has been sent, a bodiless 500 that closes the connection can still be
         // sent.
         if(!headerWritten){
            ResponseHeaderWriter errorWriter = new ResponseHeaderWriter( HTTPVersion.V1_1, 500 );
            errorWriter.addHeaderLine("Content-Length","0");
            errorWriter.addHeaderLine("Connection","close");
            errorWriter.write(output);
         }
      }


   }

}
