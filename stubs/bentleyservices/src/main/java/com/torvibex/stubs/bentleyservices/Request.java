package com.torvibex.stubs.bentleyservices;

import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.datakey.JSON;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One HTTP request to the stand-in (part of the stand-in for the vendor's services): its path,
 * query, form and JSON body, and the ways to answer it.
 */
final class Request
{
  private final HttpExchange exchange;
  private final byte[] body;

  Request(HttpExchange exchange) throws IOException
  {
    this.exchange = exchange;
    this.body = exchange.getRequestBody().readAllBytes();
  }

  String getMethod()
  {
    return this.exchange.getRequestMethod();
  }

  /** The path below the given context, without a leading "/" ("" for the context itself). */
  String getPath(String context)
  {
    String path = this.exchange.getRequestURI().getPath().substring(context.length());
    return path.startsWith("/") ? path.substring(1) : path;
  }

  String getHeader(String name)
  {
    return this.exchange.getRequestHeaders().getFirst(name);
  }

  /** The parameters of the query. */
  Map<String, String> getQuery()
  {
    return decodeForm(this.exchange.getRequestURI().getRawQuery());
  }

  /** The parameters of a form-encoded body. */
  Map<String, String> getForm()
  {
    return decodeForm(new String(this.body, StandardCharsets.UTF_8));
  }

  /** The JSON body, or null when there is none. */
  DataKey getJSON()
  {
    return JSON.decode(new String(this.body, StandardCharsets.UTF_8));
  }

  byte[] getBody()
  {
    return this.body;
  }

  HttpExchange getExchange()
  {
    return this.exchange;
  }

  /** Answers with a JSON object. */
  void sendJSON(int status, DataKey answer) throws IOException
  {
    send(status, "application/json; charset=utf-8", JSON.encode(answer).getBytes(StandardCharsets.UTF_8));
  }

  /** Answers with a JSON error object {"error": ..., "errorMessage": ...}. */
  void sendError(int status, String error, String message) throws IOException
  {
    DataKey answer = new DataKey("", "");
    answer.addChild(new DataKey("error", error));
    answer.addChild(new DataKey("errorMessage", message).setValueType(9));
    sendJSON(status, answer);
  }

  void send(int status, String contentType, byte[] content) throws IOException
  {
    if (contentType != null)
      this.exchange.getResponseHeaders().set("Content-Type", contentType);
    boolean noBody = this.getMethod().equals("HEAD") || status == 204 || status == 304;
    this.exchange.sendResponseHeaders(status, noBody ? -1 : content.length);
    if (!noBody)
    {
      try (OutputStream out = this.exchange.getResponseBody())
      {
        out.write(content);
      }
    }
  }

  /** Sends the browser to another address. */
  void redirect(String location) throws IOException
  {
    this.exchange.getResponseHeaders().set("Location", location);
    this.exchange.sendResponseHeaders(302, -1);
  }

  static Map<String, String> decodeForm(String text)
  {
    Map<String, String> parameters = new LinkedHashMap<String, String>();
    if (text == null || text.isEmpty())
      return parameters;
    for (String pair : text.split("&"))
    {
      int idx = pair.indexOf('=');
      String name = (idx < 0) ? pair : pair.substring(0, idx);
      String value = (idx < 0) ? "" : pair.substring(idx + 1);
      parameters.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
    }
    return parameters;
  }
}
