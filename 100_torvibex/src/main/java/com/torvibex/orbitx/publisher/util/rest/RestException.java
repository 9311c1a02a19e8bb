/*
 * Signals a request failure that RestRouter turns into an error document. The response code
 * becomes the HTTP status, and the code, message and details become fields of that document.
 */
package com.torvibex.orbitx.publisher.util.rest;

import java.util.Properties;

public class RestException extends Exception {

   private int responseCode;
   private String errorCode;
   private String errorMessage;
   private Properties details;

   public RestException(int responseCode, String errorCode, String errorMessage){
      this.responseCode = responseCode;
      this.errorCode = errorCode;
      this.errorMessage = errorMessage;
   }

   public int getResponseCode(){
      return responseCode;
   }

   public String getCode(){
      return errorCode;
   }

   @Override
   public String getMessage(){
      // This returns only the message given to the constructor; the superclass message is never
      // set.
      return errorMessage;
   }

   /**
    * The details map is created on first use, so getDetails returns null until a detail is set.
    */
   public void setDetail(String key, String value){
      if(details==null){
         details = new Properties();
      }
      details.setProperty(key,value);
   }

   public Properties getDetails(){
      return details;
   }

}
