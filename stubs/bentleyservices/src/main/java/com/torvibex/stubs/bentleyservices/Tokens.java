package com.torvibex.stubs.bentleyservices;

import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.datakey.JSON;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Issues and checks the stand-in's signed tokens (part of the stand-in for the vendor's
 * services): JSON web tokens signed with HMAC-SHA256 under a key made at each start, so a token
 * is only good on the stand-in that issued it, until it expires.
 */
final class Tokens
{
  /** The lifetime of an access token, in seconds. */
  static final long LIFETIME = 3600;

  private final SecureRandom random = new SecureRandom();
  private final byte[] key = new byte[32];
  private final String issuer;

  Tokens(String issuer)
  {
    this.random.nextBytes(this.key);
    this.issuer = issuer;
  }

  /** A random opaque text (codes, refresh tokens, ids). */
  String randomText(int byteCount)
  {
    byte[] bytes = new byte[byteCount];
    this.random.nextBytes(bytes);
    return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
  }

  /**
   * Issues a token for a user.
   *
   * @param user the user key of the accounts
   * @param audience who the token is for (a client id or a service address)
   * @param scope the scopes granted, or null
   */
  String issue(DataKey user, String audience, String scope) throws Exception
  {
    long now = System.currentTimeMillis() / 1000;
    DataKey claims = new DataKey("", "");
    claims.addChild(new DataKey("iss", this.issuer));
    claims.addChild(new DataKey("sub", user.getValue()).setValueType(9));
    claims.addChild(new DataKey("aud", audience).setValueType(9));
    claims.addChild(new DataKey("email", user.getChildValue("Email", "")).setValueType(9));
    claims.addChild(new DataKey("name", user.getChildValue("FullName", user.getValue())).setValueType(9));
    claims.addChild(new DataKey("org_name", user.getChildValue("Organization", "")).setValueType(9));
    if (scope != null)
      claims.addChild(new DataKey("scope", scope).setValueType(9));
    claims.addChild(new DataKey("iat", Long.toString(now)).setValueType(4));
    claims.addChild(new DataKey("exp", Long.toString(now + LIFETIME)).setValueType(4));
    claims.addChild(new DataKey("jti", randomText(12)));
    String content = encodePart("{\"alg\":\"HS256\",\"typ\":\"JWT\"}") + "." + encodePart(JSON.encode(claims));
    return content + "." + sign(content);
  }

  /**
   * Checks a token: its signature and its expiry.
   *
   * @return the user name of the token, or null when it is not good
   */
  String check(String token)
  {
    try
    {
      String[] parts = (token == null) ? new String[0] : token.split("\\.", -1);
      if (parts.length != 3)
        return null;
      byte[] signature = Base64.getUrlDecoder().decode(parts[2]);
      byte[] expected = Base64.getUrlDecoder().decode(sign(parts[0] + "." + parts[1]));
      if (!MessageDigest.isEqual(signature, expected))
        return null;
      DataKey claims = JSON.decode(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
      long expiry = Long.parseLong(claims.getChildValue("exp", "0"));
      if (expiry < System.currentTimeMillis() / 1000)
        return null;
      return claims.getChildValue("sub", null);
    }
    catch (Exception e)
    {
      return null;
    }
  }

  /** The user of a request's "Authorization: Token ..." (or "Bearer ...") header, or null. */
  String checkAuthorization(Request request)
  {
    String authorization = request.getHeader("Authorization");
    if (authorization == null)
      return null;
    int idx = authorization.indexOf(' ');
    String scheme = (idx < 0) ? "" : authorization.substring(0, idx);
    if (!scheme.equalsIgnoreCase("Token") && !scheme.equalsIgnoreCase("Bearer"))
      return null;
    return check(authorization.substring(idx + 1).trim());
  }

  /** HMAC-SHA256 of a text under the start key, base64url encoded. */
  String sign(String content) throws Exception
  {
    return sign(this.key, content);
  }

  static String sign(byte[] key, String content) throws Exception
  {
    Mac mac = Mac.getInstance("HmacSHA256");
    mac.init(new SecretKeySpec(key, "HmacSHA256"));
    return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(content.getBytes(StandardCharsets.UTF_8)));
  }

  private static String encodePart(String json)
  {
    return Base64.getUrlEncoder().withoutPadding().encodeToString(json.getBytes(StandardCharsets.UTF_8));
  }
}
