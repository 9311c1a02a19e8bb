/*
 * Helpers for REST handlers: content negotiation from the Accept header, and reading a POST body
 * into raw bytes plus a DataKey. RestRouter uses both the bytes and the parsed document so that it
 * can replay the body after parsing it.
 */
package com.torvibex.orbitx.publisher.util.rest;

import com.torvibex.tool.Numbers;
import com.torvibex.tool.Streams;
import com.torvibex.tool.Strings;
import com.torvibex.tool.XMLDocuments;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.datakey.DataKeyStoreXML;
import com.torvibex.tool.datakey.JSON;
import com.torvibex.tool.generic.Pair;
import com.torvibex.tool.http.streams.RequestHeaderReader;
import com.torvibex.tool.message.Message;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.w3c.dom.Document;

public class RestUtil {

   /**
    * The first Accept entry, in client order, that appears in the supported list wins; parameters
    * after ';' and q values are ignored. supportedContentTypes must be non-empty. Example:
    * "text/html, application/xml;q=0.9" with {json, xml} gives "application/xml".
    */
   public static String detectRequestedContentType(RequestHeaderReader header, String[] supportedContentTypes){

      // Determine which content type to use based on include Accept default to supportedContentTypes[0]
      String acceptFieldValue = header.getFieldValue("Accept");
      if(acceptFieldValue==null){
         return supportedContentTypes[0];
      }

      String[] clientContentTypes = acceptFieldValue.split(",");
      for(String clientEntry : clientContentTypes){
         int paramIndex = clientEntry.indexOf(';');
         String clientType = (paramIndex>=0?clientEntry.substring(0,paramIndex):clientEntry).trim();
         int supportedIndex = Strings.indexOf(supportedContentTypes,clientType);
         if(supportedIndex>=0){
            return clientType;
         }
      }

      return supportedContentTypes[0];

   }

   /**
    * Returns null when there is no body.
    */
   public static DataKey readPostDocument( RequestHeaderReader reader, InputStream input ) throws Exception {
      Pair<byte[],DataKey> pair = readPostBytesAndDocument(reader,input);
      if(pair==null) return null;
      return pair.getElement1();
   }

   public static Pair<byte[],DataKey> readPostBytesAndDocument( RequestHeaderReader header, InputStream input ) throws Exception {

      // A missing or non-numeric Content-Length counts as 0, so null is returned.
      int readLength = Numbers.getInteger(header.getFieldValue("Content-Length"),0);
      Message.print("RestUtil", "Post content length is " + readLength);

      if(readLength<=0){
         // Likely a POST without a body
         return null;
      }

      //Read the post body, growing the buffer only as data actually arrives
      byte[] chunk = new byte[Math.min(readLength,8192)];
      // The buffer grows as data arrives rather than by the declared length. Example: a length of
      // 20000 is read in chunks of 8192, 8192 and 3616.
      ByteArrayOutputStream bodyBuffer = new ByteArrayOutputStream(chunk.length);
      int remaining = readLength;
      while(remaining>0){
         int chunkLength = Math.min(chunk.length,remaining);
         Streams.readFully(input,chunk,0,chunkLength);
         bodyBuffer.write(chunk,0,chunkLength);
         remaining -= chunkLength;
      }
      byte[] content = bodyBuffer.toByteArray();

      //Unpack the post body xml or json to a datakey
      String contentType = header.getFieldValue("Content-Type");
      Message.print("RestUtil", "Post content type is '" + contentType + "'");

      // Scanning the whole body logs every offending code point before the single 400 error is
      // thrown.
      String postString = new String(content, StandardCharsets.UTF_8);
      boolean containsInvalidChars = false;
      for(int i=0;i<postString.length();++i){
         int codePoint = postString.codePointAt(i);
         // Control characters other than tab, CR and LF are rejected.
         if(codePoint<0x20&&codePoint!=0x09&&codePoint!=0x0d&&codePoint!=0x0a){
            Message.print("RestUtil","Found invalid char codepoint: "+codePoint);
            containsInvalidChars = true;
         }
      }

      if(containsInvalidChars==true){
         throw new RestException(400,"invalid_chars","Posted document contains invalid characters.");
      }

      // Only application/xml, with or without parameters, is parsed as XML, into a DataKey of the
      // root element. Any other type, or none, is parsed as JSON.
      if(contentType!=null&&(contentType.equals("application/xml")||contentType.startsWith("application/xml;"))){
         Document document = XMLDocuments.readDocument(new ByteArrayInputStream(content), content.length);
         return new Pair<byte[],DataKey>( content, DataKeyStoreXML.asDataKey(document.getDocumentElement()) );
      } else {
         String json = Strings.bytesToString(content,0,content.length,"UTF-8");
         DataKey result = JSON.decodeWithFlags(json, 1 );
         return new Pair<byte[],DataKey>( content, result );
      }
   }


}
