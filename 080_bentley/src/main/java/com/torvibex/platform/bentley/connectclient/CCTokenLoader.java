package com.torvibex.platform.bentley.connectclient;

import com.torvibex.tool.Times;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.promise.AsyncValueLoader;

/**
 * 
 * Loads Connect Client security tokens for a service, requesting a new one when none is cached or the cached one has aged.
 *    
 */
public final class CCTokenLoader implements AsyncValueLoader<String> {
   private String serviceUrl;
   private String token;
   /**
    * 0.0 means no token has been requested yet.
    */
   private double lastRequestTime;
   
   public CCTokenLoader(String serviceUrl) {
      this.serviceUrl = serviceUrl;
      token = null;
      lastRequestTime = 0.0;
   }
   
   @Override
   public final String getValue() {
      // A token is reused until 3000 Times.currentTime units have passed since it was fetched; the
      // first call always fetches one.
      if (token == null || Times.currentTime() > lastRequestTime + 3000.0) {
         token = ConnectClient.GetSerializedDelegateSecurityToken(serviceUrl);
         lastRequestTime = Times.currentTime();

         Message.print("CCTokenLoader", "Requested new CC token for service '" + serviceUrl + "'");
      }
      
      return token;
   }
}
