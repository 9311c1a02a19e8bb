/*
 * Bytes that RestRouter sends unchanged as the body, with this content type, which may be null.
 */
package com.torvibex.orbitx.publisher.util.rest;

public final class RawResponse extends Response {

   private byte[] bytes;
   private String contentType;

   public RawResponse(String contentType, byte[] bytes){
      this.contentType = contentType;
      this.bytes = bytes;
   }

   public final String getContentType(){
      return contentType;
   }

   public final byte[] getBytes(){
      return bytes;
   }


}
