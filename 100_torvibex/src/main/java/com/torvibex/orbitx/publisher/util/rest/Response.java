package com.torvibex.orbitx.publisher.util.rest;

import java.util.Properties;

public abstract class Response {

   private Properties responseHeaderFields;          // Any response header fields that should be added to response headers

   public Properties getResponseHeaderFields(){
      return responseHeaderFields;
   }

   public void setResponseHeaderFields(Properties properties){
      responseHeaderFields = properties;
   }



}
