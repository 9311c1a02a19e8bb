/*
 * Compiling the pattern at construction makes an invalid regular expression fail when the route is
 * registered.
 */
package com.torvibex.orbitx.publisher.util.rest;

import java.util.regex.Pattern;

final class RestRouteDeclaration {
   public Pattern pattern;
   public String method;

   public RestRouteDeclaration(String method, String pattern){
      this.pattern = Pattern.compile(pattern);
      this.method = method;
   }
}
