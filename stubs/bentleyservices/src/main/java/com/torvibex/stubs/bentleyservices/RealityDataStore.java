/*
 * Keeps reality data in memory, keyed by "PROJECT/ID" in insertion order, under one lock because
 * handle is synchronized. handle checks the token and splits the path after the prefix into
 * project, S3MX, RealityData, id and FileAccess.FileAccessKey. It then checks project membership
 * through Accounts and looks up the instance before choosing the action by part count and method.
 * Creating an instance takes a random UUID, which also names the blob container made in
 * BlobService. Updates keep Id, ContainerName, OwnedBy and Size, and refresh the timestamp and
 * eTag. Answers are deep copies, with Size read from the container at the time of asking.
 */
package com.torvibex.stubs.bentleyservices;

import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.datakey.JSON;
import com.torvibex.tool.message.Message;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stands in for the vendor's reality data service (version 1 layout): the reality data of a
 * project are instances of "v2.5/Repositories/S3MXECPlugin--PROJECT/S3MX/RealityData"; GET lists
 * them (paged, with an optional "Type eq 'X'" filter) or gets one, POST creates one or changes
 * the properties of one, and ".../RealityData/ID/FileAccess.FileAccessKey" gives a signed address
 * of the reality data's container in the stand-in's blob storage. Only members of the project
 * reach its reality data. They are kept while the stand-in runs.
 */
final class RealityDataStore
{
  private static final String PREFIX = "v2.5/Repositories/S3MXECPlugin--";

  /** How long a file access key is valid, in minutes. */
  private static final long KEY_LIFETIME = 60;

  private final Accounts accounts;
  private final Tokens tokens;
  private final BlobService blobs;
  private final Map<String, DataKey> realityData = new LinkedHashMap<String, DataKey>();

  RealityDataStore(Accounts accounts, Tokens tokens, BlobService blobs)
  {
    this.accounts = accounts;
    this.tokens = tokens;
    this.blobs = blobs;
  }

  synchronized void handle(Request request, String path) throws Exception
  {
    String userName = this.tokens.checkAuthorization(request);
    if (userName == null)
    {
      request.sendError(401, "unauthorized", "A valid token is needed");
      return;
    }
    // PROJECT/S3MX/RealityData[/ID[/FileAccess.FileAccessKey]]
    String[] parts = path.startsWith(PREFIX) ? path.substring(PREFIX.length()).split("/") : new String[0];
    if (parts.length < 3 || parts.length > 5 || !parts[1].equals("S3MX") || !parts[2].equals("RealityData") ||
        (parts.length == 5 && !parts[4].equals("FileAccess.FileAccessKey")))
    {
      request.sendError(404, "not_found", "No such class");
      return;
    }
    String projectId = parts[0];
    if (!this.accounts.isMemberOfContext(projectId, userName))
    {
      request.sendError(403, "forbidden", "'" + userName + "' is no member of project '" + projectId + "'");
      return;
    }
    String id = (parts.length >= 4) ? parts[3] : null;
    DataKey instance = (id == null) ? null : this.realityData.get(projectId + "/" + id);
    if (id != null && instance == null)
    {
      request.sendError(404, "not_found", "No reality data '" + id + "' in project '" + projectId + "'");
      return;
    }

    DataKey answer = new DataKey("", "");
    if (parts.length == 5 && request.getMethod().equals("GET"))
    {
      String filter = request.getQuery().getOrDefault("$filter", "");
      boolean write = filter.replace(" ", "").equalsIgnoreCase("Permissions eq 'Write'".replace(" ", ""));
      JSON.setArrayValue(answer, "instances", new DataKey[] { fileAccessKey(id, write) });
    }
    else if (id == null && request.getMethod().equals("GET"))
    {
      JSON.setArrayListValue(answer, "instances", list(projectId, request.getQuery()));
    }
    else if (id != null && parts.length == 4 && request.getMethod().equals("GET"))
    {
      JSON.setArrayValue(answer, "instances", new DataKey[] { answerOf(instance, "instances") });
    }
    else if (request.getMethod().equals("POST") && parts.length <= 4)
    {
      DataKey body = request.getJSON();
      DataKey properties = (body == null) ? null : body.getChildWithPath("instance/properties");
      if (properties == null)
      {
        request.sendError(400, "bad_request", "An instance with properties is needed");
        return;
      }
      String change = (id == null) ? "Created" : "Modified";
      if (id == null)
      {
        if (properties.getChildValue("Name", "").trim().isEmpty())
        {
          request.sendError(400, "bad_request", "A reality data needs a Name");
          return;
        }
        id = UUID.randomUUID().toString();
        instance = create(id, userName, properties);
        this.realityData.put(projectId + "/" + id, instance);
        this.blobs.createContainer(id);
      }
      else
      {
        update(instance, properties);
      }
      Message.print("RealityDataStore", change + " reality data '" + id + "' of project '" + projectId + "' for '" + userName + "'");
      DataKey changed = answer.addChild(new DataKey("changedInstance", ""));
      changed.addChild(new DataKey("change", change));
      changed.addChild(answerOf(instance, "instanceAfterChange"));
      request.sendJSON(change.equals("Created") ? 201 : 200, answer);
      return;
    }
    else
    {
      request.sendError(405, "not_allowed", "Method " + request.getMethod() + " not allowed here");
      return;
    }
    request.sendJSON(200, answer);
  }

  /* The reality data of a project, filtered by type and paged. */
  private List<DataKey> list(String projectId, Map<String, String> query) throws IOException
  {
    String filter = query.getOrDefault("$filter", "");
    String type = filter.startsWith("Type eq '") && filter.endsWith("'") ? filter.substring(9, filter.length() - 1) : null;
    List<DataKey> all = new ArrayList<DataKey>();
    for (Map.Entry<String, DataKey> entry : this.realityData.entrySet())
      if (entry.getKey().startsWith(projectId + "/") &&
          (type == null || type.equals(entry.getValue().getChild("properties").getChildValue("Type", null))))
        all.add(answerOf(entry.getValue(), "instances"));
    int skip = Math.max(0, Integer.parseInt(query.getOrDefault("$skip", "0")));
    int top = Math.max(0, Integer.parseInt(query.getOrDefault("$top", "1000")));
    return all.subList(Math.min(skip, all.size()), Math.min(skip + top, all.size()));
  }

  private DataKey create(String id, String userName, DataKey given)
  {
    String now = Instant.now().toString();
    DataKey instance = new DataKey("instances", "");
    instance.addChild(new DataKey("instanceId", id));
    instance.addChild(new DataKey("className", "RealityData"));
    instance.addChild(new DataKey("schemaName", "S3MX"));
    instance.addChild(new DataKey("eTag", "").setValueType(9));
    DataKey properties = instance.addChild(new DataKey("properties", ""));
    properties.addChild(new DataKey("Id", id));
    properties.addChild(new DataKey("ContainerName", id));
    properties.addChild(new DataKey("DataLocationGuid", "local"));
    properties.addChild(new DataKey("AccessControl", "Project"));
    properties.addChild(new DataKey("Authoring", "false"));
    properties.addChild(new DataKey("OwnedBy", userName).setValueType(9));
    properties.addChild(new DataKey("CreatedTimestamp", now));
    properties.addChild(new DataKey("ModifiedTimestamp", now));
    update(instance, given);
    return instance;
  }

  /* Sets the given properties; the id, container and owner stay. */
  private static void update(DataKey instance, DataKey given)
  {
    DataKey properties = instance.getChild("properties");
    for (DataKey property : given.listChildren())
    {
      String name = property.getName();
      if (name.equals("Id") || name.equals("ContainerName") || name.equals("OwnedBy") || name.equals("Size") || name.startsWith("_array_"))
        continue;
      for (DataKey old : properties.getChildren(name))
        properties.removeChild(old);
      properties.addChild(property);
    }
    DataKey modified = properties.getChild("ModifiedTimestamp");
    String now = Instant.now().toString();
    if (modified != null)
      modified.setValue(now);
    instance.getChild("eTag").setValue(Integer.toHexString(now.hashCode()));
  }

  /* A file access key: the container address signed for read, or read and write, access. */
  private DataKey fileAccessKey(String id, boolean write) throws Exception
  {
    String expiry = Instant.now().plus(KEY_LIFETIME, ChronoUnit.MINUTES).truncatedTo(ChronoUnit.SECONDS).toString();
    String permissions = write ? "racwdl" : "rl";
    String url = this.blobs.getContainerURL(id) + "?sv=2019-02-02&sr=c&sp=" + permissions + "&se=" + URLEncoder.encode(expiry, StandardCharsets.UTF_8) +
        "&sig=" + URLEncoder.encode(this.blobs.sign(id, permissions, expiry), StandardCharsets.UTF_8);
    DataKey key = new DataKey("instances", "");
    key.addChild(new DataKey("instanceId", id));
    key.addChild(new DataKey("className", "FileAccessKey"));
    DataKey properties = key.addChild(new DataKey("properties", ""));
    properties.addChild(new DataKey("Url", url));
    properties.addChild(new DataKey("Permissions", write ? "Write" : "Read"));
    properties.addChild(new DataKey("ExpirationDate", expiry));
    return key;
  }

  /* An instance as it is answered: a copy, with the size of its files now. */
  private DataKey answerOf(DataKey instance, String name) throws IOException
  {
    DataKey answer = copy(instance, name);
    answer.getChild("properties").addChild(new DataKey("Size", Long.toString(this.blobs.getContainerSize(instance.getChildValue("instanceId", "")))));
    return answer;
  }

  /* A copy of a key under another name (a key has one parent). */
  private static DataKey copy(DataKey key, String name)
  {
    DataKey copy = new DataKey(name, key.getValue());
    copy.setValueType(key.getValueType());
    for (DataKey child : key.listChildren())
      copy.addChild(copy(child, child.getName()));
    return copy;
  }
}
