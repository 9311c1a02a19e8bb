package com.torvibex.platform.bentley.ims;

import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.datakey.JSON;
import com.torvibex.tool.message.Message;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * The claims of a JSON web token ("header.payload.signature", each part base64url encoded), as
 * the identity service issues its access tokens. The signature is not checked here; the services
 * that receive the token do that.
 */
public final class JsonWebToken {
   private final DataKey claims;

   private JsonWebToken(DataKey claims) {
      this.claims = claims;
   }

   /**
    * Reads a token.
    *
    * @param token the encoded token, or null
    * @return the token, or null when the text is null or no JSON web token (an opaque token)
    */
   public static JsonWebToken create(String token) {
      if (token == null) {
         return null;
      }
      String[] parts = token.split("\\.", -1);
      if (parts.length != 3) {
         return null;
      }
      try {
         DataKey header = JSON.decode(decodePart(parts[0]));
         DataKey claims = JSON.decode(decodePart(parts[1]));
         if (header == null || claims == null) {
            return null;
         }
         return new JsonWebToken(claims);
      }
      catch (IllegalArgumentException e) {
         Message.print("JsonWebToken", "The token is no JSON web token: " + e.getMessage());
         return null;
      }
   }

   /* Base64url without padding, as the token writes its parts. */
   private static String decodePart(String part) {
      return new String(Base64.getUrlDecoder().decode(part), StandardCharsets.UTF_8);
   }

   /**
    * Returns a claim of the token, such as "sub", "email" or "exp".
    *
    * @param name the claim name
    * @return its value, or null when the token has no such claim
    */
   public String getClaim(String name) {
      return claims.getChildValue(name, null);
   }
}
