package com.torvibex.stubs.mapping3dcloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.torvibex.mapping3d.model.resource.Resource;
import com.torvibex.mapping3d.model.resource.ResourceLink;
import com.torvibex.mapping3d.model.resource.StorageSpace;
import com.torvibex.mapping3d.model.user.Organisation;
import com.torvibex.mapping3d.model.user.User;
import com.torvibex.mapping3d.model.user.UserGroup;
import com.torvibex.mapping3d.service.storage.StorageService;
import com.torvibex.mapping3d.session.request.SessionRequest;
import com.torvibex.mapping3d.session.request.SessionResponse;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.datakey.DataKeyStore;
import com.torvibex.tool.datakey.JSON;
import com.torvibex.tool.message.Message;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the 3D mapping cloud service, which is outside this project: its account service
 * (OAuth 2 tokens), its resource API ({@code /api/2/...}, JSON, as core.mapping3d's Mapping3D and
 * Mapping3DOperations call it, plain or wrapped in the POST envelope) and a storage node that runs
 * core.mapping3d's own StorageService for the sessions' file requests ({@code POST /storage/NAME}).
 * It listens on localhost only.
 * <p>
 * Its users come from the file it is given, in the DataKey text format, one key a user (no other
 * accounts):
 * <pre>
 * User=alice
 *   Password=secret
 *   Id=1
 *   Organisation=7
 *   Group=resource_uploader
 * </pre>
 * Id defaults to the position of the user in the file, Organisation to 1; a Group is a user group
 * type such as resource_admin or resource_uploader. Each organisation has one private storage
 * space, with the organisation's id.
 * <p>
 * What it is sent is kept in the folder it is given: the record of resource M as
 * FOLDER/resource_M.txt (properties name, resource_id, organisation_id, num_files, num_bytes,
 * status and the resource as JSON) and its files, those of its data directory
 * "org-N/res-M/data/", in FOLDER/org-N/res-M/. The records are read again at start.
 * <p>
 * Start: {@code java com.torvibex.stubs.mapping3dcloud.Mapping3DCloud PORT USERS_FILE FOLDER}
 * (PORT 0 for any free port); it runs until it is stopped. The clients find it through the
 * settings {@code 3dmappingcloud.upload.environment=publisher},
 * {@code 3dmappingcloud.publisher.name=localhost} and {@code 3dmappingcloud.publisher.port=PORT}.
 */
public final class Mapping3DCloud
{
  /** The lifetime of an access token, in seconds. */
  private static final long TOKEN_SECONDS = 3600;

  /** The lifetime of a session after its last touch, in milliseconds. */
  private static final long SESSION_MILLIS = 15L * 60L * 1000L;

  /** The files of a resource's data directory. */
  private static final Pattern DATA_NAME = Pattern.compile("(org-\\d+/res-\\d+)/data(/.*)?");

  /** The files kept for a resource. */
  private static final Pattern KEPT_NAME = Pattern.compile("(org-\\d+/res-\\d+)(/.*)?");

  /** The ids in a resource filter. */
  private static final Pattern FILTER_ID = Pattern.compile("(?<![a-z_])id=(\\d+)");

  private final HttpServer server;
  private final ExecutorService executor;
  private final File folder;
  private final DataKey[] users;
  private final StorageService storage;
  private final SecureRandom random = new SecureRandom();

  /** Access token to user name. */
  private final Map<String, String> accessTokens = new HashMap<String, String>();
  /** Access token to its end (milliseconds). */
  private final Map<String, Long> tokenEnds = new HashMap<String, Long>();
  /** Refresh token to user name. */
  private final Map<String, String> refreshTokens = new HashMap<String, String>();
  /** Session id to user name. */
  private final Map<String, String> sessions = new HashMap<String, String>();
  /** Session id to its creation and end (milliseconds). */
  private final Map<String, long[]> sessionTimes = new HashMap<String, long[]>();
  /** The resources by id. */
  private final TreeMap<Long, Resource> resources = new TreeMap<Long, Resource>();

  /**
   * Reads the users and the kept resources and starts listening on the loopback address.
   *
   * @param port the port (0 for any free port)
   * @param usersFile the file with the users
   * @param folder the folder to keep resources and files in
   * @throws Exception when the files cannot be read or the port cannot be opened
   */
  public Mapping3DCloud(int port, String usersFile, String folder) throws Exception
  {
    this.users = DataKeyStore.readFile(usersFile);
    this.folder = new File(folder).getAbsoluteFile();
    if (!this.folder.isDirectory() && !this.folder.mkdirs())
      throw new IOException("Mapping3DCloud : Cannot make folder '" + this.folder + "'");
    loadResources();
    this.storage = new StorageService();
    this.storage.setContext(new CloudStorageContext(this));
    this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
    this.executor = Executors.newCachedThreadPool();
    this.server.setExecutor(this.executor);
    this.server.createContext("/", this::handle);
    this.server.start();
    Message.print("Mapping3DCloud", "Listening on " + this.server.getAddress() + " with " + this.users.length
        + " users of '" + usersFile + "', keeping " + this.resources.size() + " resources in '" + this.folder + "'");
  }

  /**
   * Returns the port the stand-in listens on.
   */
  public int getPort()
  {
    return this.server.getAddress().getPort();
  }

  /**
   * Returns the folder the stand-in keeps resources and files in.
   */
  public File getFolder()
  {
    return this.folder;
  }

  /**
   * Stops the stand-in.
   */
  public void close()
  {
    this.server.stop(0);
    this.executor.shutdownNow();
  }

  // ---------------------------------------------------------------------
  // Users and tokens
  // ---------------------------------------------------------------------

  /* The key of a user, or null. */
  private DataKey findUser(String name)
  {
    for (DataKey user : this.users)
      if (user.getName().equals("User") && user.getValue() != null && user.getValue().equals(name))
        return user;
    return null;
  }

  /* The key of a user whose password is the one given, or null. */
  private DataKey checkUser(String name, String password)
  {
    DataKey user = findUser(name);
    String expected = (user == null) ? null : user.getChildValue("Password", null);
    boolean granted = expected != null && expected.equals(password);
    Message.print("Mapping3DCloud", "Sign-in of '" + name + "' " + (granted ? "granted" : "refused"));
    return granted ? user : null;
  }

  /* The id of a user: its Id, else its position in the file. */
  private long userId(DataKey user)
  {
    String id = user.getChildValue("Id", null);
    if (id != null)
      return Long.parseLong(id.trim());
    int position = 0;
    for (DataKey key : this.users)
    {
      if (key.getName().equals("User"))
        position++;
      if (key == user)
        break;
    }
    return position;
  }

  /* The organisation of a user. */
  private static long organisationId(DataKey user)
  {
    return Numbers.getLong(user.getChildValue("Organisation", null), 1L);
  }

  /* A new random token. */
  private String newToken()
  {
    byte[] bytes = new byte[24];
    this.random.nextBytes(bytes);
    StringBuilder text = new StringBuilder();
    for (byte b : bytes)
      text.append(String.format("%02x", b & 0xff));
    return text.toString();
  }

  /* Gives a user a new access token. */
  private synchronized String grantAccess(DataKey user)
  {
    String token = newToken();
    this.accessTokens.put(token, user.getValue());
    this.tokenEnds.put(token, System.currentTimeMillis() + TOKEN_SECONDS * 1000L);
    return token;
  }

  /**
   * Returns the user key of a valid access token, or null.
   *
   * @param token the access token
   */
  synchronized DataKey userOfToken(String token)
  {
    if (token == null)
      return null;
    String name = this.accessTokens.get(token);
    Long end = this.tokenEnds.get(token);
    if (name == null || end == null || end.longValue() < System.currentTimeMillis())
      return null;
    return findUser(name);
  }

  /**
   * Describes a user as the API gives it: groups, organisation and its storage space.
   *
   * @param user the user key
   */
  User describeUser(DataKey user)
  {
    User result = new User();
    result.id = userId(user);
    result.username = user.getValue();
    result.first_name = user.getValue();
    result.last_name = "";
    result.status = "active";
    result.organisation = describeOrganisation(organisationId(user));
    result.userGroups = new ArrayList<UserGroup>();
    TreeSet<String> allGroups = new TreeSet<String>();
    for (DataKey key : this.users)
      for (DataKey group : key.getChildren("Group"))
        allGroups.add(group.getValue());
    for (DataKey group : user.getChildren("Group"))
    {
      UserGroup userGroup = new UserGroup();
      userGroup.id = (long)(allGroups.headSet(group.getValue()).size() + 1);
      userGroup.name = group.getValue();
      userGroup.type = group.getValue();
      result.userGroups.add(userGroup);
    }
    return result;
  }

  /* An organisation with its storage space. */
  private static Organisation describeOrganisation(long id)
  {
    Organisation organisation = new Organisation();
    organisation.id = id;
    organisation.name = "Organisation " + id;
    organisation.status = "active";
    organisation.payments_ok = Boolean.TRUE;
    organisation.default_storage_space = describeStorageSpace(id);
    organisation.storage_space = new ArrayList<StorageSpace>();
    organisation.storage_space.add(organisation.default_storage_space);
    return organisation;
  }

  /**
   * Describes the storage space of an organisation.
   *
   * @param organisationId the organisation
   */
  static StorageSpace describeStorageSpace(long organisationId)
  {
    StorageSpace space = new StorageSpace();
    space.id = organisationId;
    space.code = "org-" + organisationId;
    space.name = "Storage of organisation " + organisationId;
    space.type = "private";
    return space;
  }

  // ---------------------------------------------------------------------
  // Resources
  // ---------------------------------------------------------------------

  /* Reads the kept resource records. */
  private void loadResources() throws IOException
  {
    File[] files = this.folder.listFiles();
    if (files == null)
      return;
    for (File file : files)
    {
      if (!file.getName().startsWith("resource_") || !file.getName().endsWith(".txt"))
        continue;
      Properties record = new Properties();
      try (InputStream in = new FileInputStream(file))
      {
        record.load(in);
      }
      String json = record.getProperty("json");
      Resource resource = (json == null) ? null : Resource.fromDataKey(JSON.decode(json));
      if (resource != null && resource.id != null)
        this.resources.put(resource.id, resource);
    }
  }

  /* Writes the record of a resource (dropping any verification kept in it). */
  private void saveResource(Resource resource) throws IOException
  {
    Properties record = new Properties();
    record.setProperty("name", String.valueOf(resource.name));
    record.setProperty("resource_id", String.valueOf(resource.id));
    record.setProperty("organisation_id", String.valueOf(resource.organisationId));
    record.setProperty("num_files", String.valueOf(resource.num_files == null ? 0L : resource.num_files));
    record.setProperty("num_bytes", String.valueOf(resource.num_bytes == null ? 0L : resource.num_bytes));
    record.setProperty("status", String.valueOf(resource.status));
    record.setProperty("json", JSON.encode(resource.toDataKey(new DataKey("", ""))));
    try (OutputStream out = new FileOutputStream(new File(this.folder, "resource_" + resource.id + ".txt")))
    {
      record.store(out, "Resource " + resource.id + " of the 3D mapping cloud stand-in");
    }
  }

  /**
   * Returns a resource of the organisation of a user, or null.
   *
   * @param user the user key
   * @param id the resource id
   */
  synchronized Resource findResource(DataKey user, Long id)
  {
    Resource resource = (id == null) ? null : this.resources.get(id);
    if (resource == null || resource.organisationId == null || resource.organisationId.longValue() != organisationId(user))
      return null;
    return resource;
  }

  /**
   * Maps a declaration file name to the file kept for it: the files of "org-N/res-M/data/" are
   * kept in FOLDER/org-N/res-M/, other names under FOLDER as they are.
   *
   * @param declaration the declaration file name
   * @return the absolute file name, with '/' separators
   */
  String toFile(String declaration)
  {
    Matcher matcher = DATA_NAME.matcher(declaration);
    String relative = matcher.matches() ? matcher.group(1) + (matcher.group(2) == null ? "" : matcher.group(2)) : declaration;
    File file = new File(this.folder, relative).toPath().normalize().toFile();
    if (!file.toPath().startsWith(this.folder.toPath()))
      throw new IllegalArgumentException("Mapping3DCloud : File '" + declaration + "' is outside the folder");
    return file.getPath().replace('\\', '/') + (declaration.endsWith("/") ? "/" : "");
  }

  /**
   * Maps a kept file back to its declaration file name.
   *
   * @param file the absolute file name
   * @return the declaration file name
   */
  String toDeclaration(String file)
  {
    String root = this.folder.getPath().replace('\\', '/') + "/";
    String name = file.replace('\\', '/');
    if (!name.startsWith(root))
      throw new IllegalArgumentException("Mapping3DCloud : File '" + file + "' is outside the folder");
    String relative = name.substring(root.length());
    Matcher matcher = KEPT_NAME.matcher(relative);
    if (matcher.matches() && matcher.group(2) != null)
      return matcher.group(1) + "/data" + matcher.group(2);
    return relative;
  }

  // ---------------------------------------------------------------------
  // Requests
  // ---------------------------------------------------------------------

  /** A request as the handlers see it, with the envelope taken off. */
  private static final class Call
  {
    String method;
    String path;
    final Map<String, String> query = new HashMap<String, String>();
    String token;
    DataKey body;
  }

  /** An answer: an HTTP status and a JSON text. */
  private static final class Answer
  {
    final int status;
    final String json;

    Answer(int status, String json)
    {
      this.status = status;
      this.json = json;
    }

    static Answer ok(DataKey key)
    {
      return new Answer(200, JSON.encode(key));
    }

    static Answer error(int status, String message)
    {
      DataKey key = new DataKey("", "");
      key.addChild(new DataKey("code", String.valueOf(status)));
      key.addChild(new DataKey("message", message));
      return new Answer(status, JSON.encode(key));
    }
  }

  /* Reads a request, answers it and writes the answer. */
  private void handle(HttpExchange exchange) throws IOException
  {
    Answer answer;
    try
    {
      answer = route(readCall(exchange));
    }
    catch (Exception e)
    {
      Message.printError("Mapping3DCloud", e, "Error while answering " + exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
      answer = Answer.error(500, String.valueOf(e.getMessage()));
    }
    byte[] body = answer.json.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
    exchange.sendResponseHeaders(answer.status, body.length);
    try (OutputStream out = exchange.getResponseBody())
    {
      out.write(body);
    }
  }

  /* Reads method, path, query, token and body, taking a POST envelope off. */
  private static Call readCall(HttpExchange exchange) throws IOException
  {
    Call call = new Call();
    call.method = exchange.getRequestMethod();
    call.path = exchange.getRequestURI().getPath();
    parseForm(exchange.getRequestURI().getRawQuery(), call.query);
    ByteArrayOutputStream data = new ByteArrayOutputStream();
    try (InputStream in = exchange.getRequestBody())
    {
      in.transferTo(data);
    }
    String text = data.toString(StandardCharsets.UTF_8).trim();
    String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
    if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded"))
      parseForm(text, call.query);
    else if (text.length() > 0)
      call.body = JSON.decode(text);
    if (call.body != null && call.body.getChildBooleanValue("_http_envelope_", false))
    {
      DataKey envelope = call.body;
      call.method = envelope.getChildValue("method", call.method);
      call.token = envelope.getChildValue("access_token", null);
      call.body = envelope.getChild("body");
      DataKey query = envelope.getChild("query");
      if (query != null)
        for (DataKey field : query.listChildren())
          call.query.put(field.getName(), field.getValue());
    }
    if (call.token == null)
      call.token = call.query.get("access_token");
    String authorization = exchange.getRequestHeaders().getFirst("Authorization");
    if (call.token == null && authorization != null && authorization.startsWith("Bearer "))
      call.token = authorization.substring(7).trim();
    return call;
  }

  /* Adds the fields of a query string or form. */
  private static void parseForm(String text, Map<String, String> fields)
  {
    if (text == null || text.length() == 0)
      return;
    for (String pair : text.split("&"))
    {
      int equals = pair.indexOf('=');
      if (equals < 0)
        continue;
      fields.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
          URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
    }
  }

  /* Chooses the handler of a request. */
  private Answer route(Call call) throws Exception
  {
    String path = call.path;
    Message.print("Mapping3DCloud", call.method + " " + path);
    if (path.startsWith("/storage/") && call.method.equals("POST"))
      return storageRequest(path.substring(9), call.body);
    if (!path.startsWith("/api/2/"))
      return Answer.error(404, "Unknown path '" + path + "'");
    path = path.substring(6);
    if (path.equals("/oauth/token") && call.method.equals("POST"))
      return token(call);
    if (path.equals("/login") && call.method.equals("POST"))
      return login(call);

    DataKey user = userOfToken(call.token);
    if (user == null)
      return Answer.error(401, "Missing or invalid access token");
    String[] parts = path.substring(1).split("/");
    if (path.equals("/userinfo") && call.method.equals("GET"))
    {
      DataKey key = new DataKey("", "");
      describeUser(user).toDataKey(key.addChild(new DataKey("user", "")));
      return Answer.ok(key);
    }
    if (path.equals("/storage_space") && call.method.equals("GET"))
      return storageSpaces(user);
    if (parts.length == 3 && parts[0].equals("organisation") && call.method.equals("GET"))
    {
      if (Numbers.getLong(parts[1], -1L) != organisationId(user))
        return Answer.error(403, "Not the organisation of the user");
      if (parts[2].equals("storage_space"))
        return storageSpaces(user);
      if (parts[2].equals("statistics"))
        return statistics(user);
    }
    if (path.equals("/resource"))
    {
      if (call.method.equals("GET"))
        return listResources(user, call.query.get("filter"));
      if (call.method.equals("POST"))
        return createResource(user, call.body);
    }
    if (parts.length == 2 && parts[0].equals("resource"))
    {
      Resource resource = findResource(user, Numbers.getLong(parts[1], -1L));
      if (resource == null)
        return Answer.error(404, "Resource '" + parts[1] + "' not found");
      if (call.method.equals("GET"))
        return Answer.ok(resource.toDataKey(new DataKey("", "")));
      if (call.method.equals("POST"))
        return updateResource(resource, call.body);
      if (call.method.equals("DELETE"))
        return deleteResource(resource);
    }
    if (path.equals("/resource_link") && call.method.equals("GET"))
      return resourceLinks(user, call.query.get("filter"));
    if (path.equals("/session") && call.method.equals("POST"))
      return createSession(user);
    if (parts.length == 3 && parts[0].equals("session") && parts[2].equals("touch") && call.method.equals("GET"))
      return touchSession(user, parts[1]);
    if (parts.length == 2 && parts[0].equals("session") && call.method.equals("DELETE"))
      return closeSession(user, parts[1]);
    return Answer.error(404, "Unknown request " + call.method + " '" + call.path + "'");
  }

  /* The token service: password and refresh_token grants. */
  private Answer token(Call call)
  {
    String grant = call.query.get("grant_type");
    DataKey user = null;
    if ("password".equals(grant))
      user = checkUser(call.query.get("username"), call.query.get("password"));
    else if ("refresh_token".equals(grant))
    {
      synchronized (this)
      {
        String name = this.refreshTokens.remove(call.query.get("refresh_token"));
        user = (name == null) ? null : findUser(name);
      }
    }
    if (user == null)
    {
      DataKey key = new DataKey("", "");
      key.addChild(new DataKey("error", "invalid_grant"));
      key.addChild(new DataKey("error_description", "Invalid credentials for grant '" + grant + "'"));
      return new Answer(401, JSON.encode(key));
    }
    String refreshToken = newToken();
    synchronized (this)
    {
      this.refreshTokens.put(refreshToken, user.getValue());
    }
    DataKey key = new DataKey("", "");
    key.addChild(new DataKey("access_token", grantAccess(user)));
    key.addChild(new DataKey("token_type", "bearer"));
    key.addChild(new DataKey("expires_in", String.valueOf(TOKEN_SECONDS)));
    key.addChild(new DataKey("refresh_token", refreshToken));
    return Answer.ok(key);
  }

  /* The on-premise login: the session id is also the access token. */
  private Answer login(Call call)
  {
    String name = (call.body != null) ? call.body.getChildValue("username", "") : call.query.get("username");
    String password = (call.body != null) ? call.body.getChildValue("password", "") : call.query.get("password");
    DataKey user = checkUser(name, password);
    if (user == null)
      return Answer.error(401, "Failed login of user '" + name + "'");
    String sessionId = grantAccess(user);
    startSession(sessionId, user);
    DataKey key = new DataKey("", "");
    key.addChild(new DataKey("sessionId", sessionId));
    key.addChild(new DataKey("version", "1.0"));
    key.addChild(new DataKey("versionDate", formatTime(System.currentTimeMillis())));
    return Answer.ok(key);
  }

  /* The storage spaces of the user's organisation. */
  private Answer storageSpaces(DataKey user)
  {
    DataKey list = new DataKey("", "");
    describeStorageSpace(organisationId(user)).toDataKey(list.addChild(new DataKey("space", "")));
    return new Answer(200, JSON.encodeList(list.listChildren()));
  }

  /* The bytes of the organisation's resources. */
  private synchronized Answer statistics(DataKey user)
  {
    long used = 0;
    for (Resource resource : this.resources.values())
      if (resource.organisationId != null && resource.organisationId.longValue() == organisationId(user) && resource.num_bytes != null)
        used += resource.num_bytes;
    DataKey key = new DataKey("", "");
    key.addChild(new DataKey("used_bytes", String.valueOf(used)));
    return Answer.ok(key);
  }

  /* The resources of the user's organisation, those with the filter's ids when it names some. */
  private synchronized Answer listResources(DataKey user, String filter)
  {
    TreeSet<Long> ids = new TreeSet<Long>();
    if (filter != null)
    {
      Matcher matcher = FILTER_ID.matcher(filter);
      while (matcher.find())
        ids.add(Long.valueOf(matcher.group(1)));
    }
    DataKey list = new DataKey("", "");
    for (Resource resource : this.resources.values())
    {
      if (findResource(user, resource.id) == null)
        continue;
      if (!ids.isEmpty() && !ids.contains(resource.id))
        continue;
      resource.toDataKey(list.addChild(new DataKey("resource", "")));
    }
    return new Answer(200, JSON.encodeList(list.listChildren()));
  }

  /* Adds a resource to the user's organisation. */
  private synchronized Answer createResource(DataKey user, DataKey body) throws IOException
  {
    if (body == null)
      return Answer.error(400, "No resource in the request");
    Resource resource = Resource.fromDataKey(body);
    long organisation = organisationId(user);
    if (resource.organisationId != null && resource.organisationId.longValue() != organisation)
      return Answer.error(403, "Not the organisation of the user");
    resource.id = this.resources.isEmpty() ? 1L : this.resources.lastKey() + 1L;
    resource.organisationId = organisation;
    if (resource.userId == null)
      resource.userId = userId(user);
    if (resource.storage_spaceId == null || resource.storage_spaceId.longValue() == 0L)
      resource.storage_spaceId = organisation;
    if (resource.status == null)
      resource.status = Resource.STATUS_NEW;
    if (resource.created_at == null)
      resource.created_at = formatTime(System.currentTimeMillis());
    resource.modified_at = resource.created_at;
    if (resource.file != null && !resource.file.startsWith(Resource.getDefaultDataLocation(organisation, resource.id)))
      return Answer.error(400, "The files of resource " + resource.id + " go in '" + Resource.getDefaultDataLocation(organisation, resource.id) + "'");
    this.resources.put(resource.id, resource);
    saveResource(resource);
    Message.print("Mapping3DCloud", "Created resource " + resource.id + " '" + resource.name + "'");
    return Answer.ok(resource.toDataKey(new DataKey("", "")));
  }

  /* Changes the fields the request holds. */
  private synchronized Answer updateResource(Resource resource, DataKey body) throws IOException
  {
    if (body == null)
      return Answer.error(400, "No resource in the request");
    Resource update = Resource.fromDataKey(body);
    if (body.hasChild("name"))
      resource.name = update.name;
    if (body.hasChild("description"))
      resource.description = update.description;
    if (body.hasChild("file"))
    {
      String location = Resource.getDefaultDataLocation(resource.organisationId, resource.id);
      if (update.file == null || !update.file.startsWith(location))
        return Answer.error(400, "The files of resource " + resource.id + " go in '" + location + "'");
      resource.file = update.file;
      resource.directory = update.directory;
    }
    if (body.hasChild("type"))
      resource.type = update.type;
    if (body.hasChild("status"))
      resource.status = update.status;
    if (body.hasChild("upload_pct"))
      resource.upload_pct = update.upload_pct;
    if (body.hasChild("num_files"))
      resource.num_files = update.num_files;
    if (body.hasChild("num_bytes"))
      resource.num_bytes = update.num_bytes;
    if (body.hasChild("thumbnail_image"))
      resource.thumbnail_image = update.thumbnail_image;
    if (body.hasChild("tags"))
      resource.tags = update.tags;
    if (JSON.hasProperty(body, "resource_metadata"))
      resource.resource_metadata = update.resource_metadata;
    if (body.hasChild("is_basemap"))
      resource.is_basemap = update.is_basemap;
    resource.modified_at = formatTime(System.currentTimeMillis());
    saveResource(resource);
    return Answer.ok(resource.toDataKey(new DataKey("", "")));
  }

  /* Removes a resource with its record and files. */
  private synchronized Answer deleteResource(Resource resource) throws IOException
  {
    this.resources.remove(resource.id);
    new File(this.folder, "resource_" + resource.id + ".txt").delete();
    deleteTree(new File(this.folder, "org-" + resource.organisationId + "/res-" + resource.id));
    Message.print("Mapping3DCloud", "Deleted resource " + resource.id);
    return Answer.ok(new DataKey("", ""));
  }

  /* Deletes a file or a directory with its content. */
  private static void deleteTree(File file)
  {
    File[] children = file.listFiles();
    if (children != null)
      for (File child : children)
        deleteTree(child);
    file.delete();
  }

  /* The links of a group resource ("resource_id=N"). */
  private Answer resourceLinks(DataKey user, String filter)
  {
    if (filter == null || !filter.startsWith("resource_id="))
      return Answer.error(400, "The filter must name the group: resource_id=ID");
    Resource group = findResource(user, Numbers.getLong(filter.substring(12), -1L));
    if (group == null)
      return Answer.error(404, "Resource group not found");
    DataKey list = new DataKey("", "");
    if (group.resource_links != null)
      for (ResourceLink link : group.resource_links)
      {
        DataKey linkKey = list.addChild(new DataKey("link", ""));
        linkKey.addChild(new DataKey("resource", "")).addChild(new DataKey("id", String.valueOf(group.id)));
        if (link.child_resource != null)
          linkKey.addChild(new DataKey("child_resource", "")).addChild(new DataKey("id", String.valueOf(link.child_resource.id)));
      }
    return new Answer(200, JSON.encodeList(list.listChildren()));
  }

  /* Registers a session of a user. */
  private synchronized void startSession(String id, DataKey user)
  {
    long now = System.currentTimeMillis();
    this.sessions.put(id, user.getValue());
    this.sessionTimes.put(id, new long[]{now, now + SESSION_MILLIS});
  }

  /* The description of a session. */
  private synchronized Answer describeSession(String id)
  {
    long[] times = this.sessionTimes.get(id);
    DataKey key = new DataKey("", "");
    key.addChild(new DataKey("identifier", id));
    key.addChild(new DataKey("created_at", formatTime(times[0])));
    key.addChild(new DataKey("expires_at", formatTime(times[1])));
    return Answer.ok(key);
  }

  /* Starts a session. */
  private Answer createSession(DataKey user)
  {
    String id = newToken();
    startSession(id, user);
    return describeSession(id);
  }

  /* Extends a session of the user. */
  private synchronized Answer touchSession(DataKey user, String id)
  {
    long[] times = this.sessionTimes.get(id);
    if (times == null || times[1] < System.currentTimeMillis() || !user.getValue().equals(this.sessions.get(id)))
      return Answer.error(404, "Session not found");
    times[1] = System.currentTimeMillis() + SESSION_MILLIS;
    return describeSession(id);
  }

  /* Ends a session of the user; ending a login session also ends its token. */
  private synchronized Answer closeSession(DataKey user, String id)
  {
    if (!user.getValue().equals(this.sessions.get(id)))
      return Answer.error(404, "Session not found");
    this.sessions.remove(id);
    this.sessionTimes.remove(id);
    if (this.accessTokens.remove(id) != null)
      this.tokenEnds.remove(id);
    return Answer.ok(new DataKey("", ""));
  }

  /* Hands a session's file request to the storage service. */
  private Answer storageRequest(String name, DataKey body) throws Exception
  {
    if (body == null)
      return Answer.error(400, "No request");
    SessionRequest request = SessionRequest.fromDataKey(body);
    if (!request.getRequestName().equals(name))
      return Answer.error(400, "Request '" + request.getRequestName() + "' posted to '" + name + "'");
    SessionResponse response = (SessionResponse)this.storage.process(request);
    return Answer.ok(response.toDataKey());
  }

  /* A time as the API writes it: "yyyy-MM-dd HH:mm:ss", UTC. */
  private static String formatTime(long millis)
  {
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return format.format(new Date(millis));
  }

  /**
   * Starts the stand-in.
   *
   * @param args the port, the users file and the folder to keep resources in
   * @throws Exception when it cannot start
   */
  public static void main(String[] args) throws Exception
  {
    if (args.length != 3)
    {
      System.err.println("Usage: Mapping3DCloud PORT USERS_FILE FOLDER");
      System.exit(2);
    }
    new Mapping3DCloud(Integer.parseInt(args[0]), args[1], args[2]);
  }
}
