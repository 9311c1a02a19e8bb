/*
 * Carries a DataKey tree for RestRouter to encode as XML or JSON. When no content type is set, the
 * router picks one from the Accept header. The list flag makes it send only the children, as a
 * JSON array.
 */
package com.torvibex.orbitx.publisher.util.rest;

import com.torvibex.tool.datakey.DataKey;

public final class DocumentResponse extends Response {

   private DataKey document;
   private String contentType;
   private boolean list;

   public DocumentResponse(DataKey document, boolean list){
      this.document = document;
      this.list = list;
   }

   public final void setContentType(String contentType){
      this.contentType = contentType;
   }

   public final String getContentType(){
      return contentType;
   }

   public final DataKey getDocument(){
      return document;
   }

   public final boolean isList(){
      return list;
   }

}
