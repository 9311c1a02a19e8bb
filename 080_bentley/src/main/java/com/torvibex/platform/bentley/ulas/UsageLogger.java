package com.torvibex.platform.bentley.ulas;

import com.torvibex.platform.bentley.connectclient.ConnectClient;
import com.torvibex.platform.bentley.product.ProductDeclaration;
import com.torvibex.tool.Versions;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.datakey.JSON;
import com.torvibex.tool.http.HTTPDownloader;
import com.torvibex.tool.http.HTTPResponse;
import com.torvibex.tool.message.Message;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Properties;

/**
 * Posts usage logs of the product to the vendor's usage logging service. Its address comes from
 * the connection client's discovery ("UsageLoggingService"), and the token of the user signed in
 * to the connection client authorizes the post.
 */
public final class UsageLogger {
   /** The discovery key of the usage logging service. */
   public static final String DISCOVERY_KEY = "UsageLoggingService";

   private UsageLogger() {
   }

   /**
    * Logs one use of the product, with its version (Versions.getBentleyVersion) and the time.
    *
    * @param product the product used
    * @return true when the service accepted the log; false when it refused it, when nobody is
    *         signed in or when the service cannot be reached
    */
   public static boolean logUsage(ProductDeclaration product) {
      try {
         String serviceURL = ConnectClient.GetBuddiUrl(DISCOVERY_KEY);
         if (serviceURL == null) {
            Message.printError("UsageLogger", "No usage logging service was found");
            return false;
         }
         String token = ConnectClient.GetSerializedDelegateSecurityToken(serviceURL);
         if (token == null) {
            Message.printError("UsageLogger", "Nobody is signed in, the usage is not logged");
            return false;
         }

         /* The log entry. */
         DataKey usage = new DataKey("", "");
         usage.addChild(new DataKey("productId", Integer.toString(product.id)));
         usage.addChild(new DataKey("productName", product.name).setValueType(9));
         usage.addChild(new DataKey("productVersion", Versions.getBentleyVersion()).setValueType(9));
         usage.addChild(new DataKey("time", Instant.now().toString()));

         Properties headers = new Properties();
         headers.setProperty("Authorization", "Token " + token);
         headers.setProperty("Content-Type", "application/json");
         Properties outHeaders = new Properties();
         DataKey answer = (DataKey) new HTTPDownloader().download("POST", serviceURL + "/usage", headers,
               JSON.encode(usage).getBytes(StandardCharsets.UTF_8), outHeaders, "JSON");
         int responseCode = HTTPDownloader.getResponseCode(outHeaders);
         if (!HTTPResponse.isSuccess(responseCode)) {
            Message.printError("UsageLogger", "The usage log was refused: http " + responseCode + " " +
                  ((answer == null) ? "" : answer.getChildValue("error", "")));
            return false;
         }
         Message.print("UsageLogger", "Logged the usage of product " + product.id + " (" + product.name + ")");
         return true;
      }
      catch (Exception e) {
         Message.printError("UsageLogger", e, "Error while logging the usage");
         return false;
      }
   }
}
