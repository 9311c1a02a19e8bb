package com.torvibex.stubs.bentleyservices;

import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.datakey.DataKeyStore;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The users and contexts (projects and assets) the stand-in knows (part of the stand-in for the
 * vendor's services), read from its accounts file in the DataKey text format:
 * <pre>
 * User=alice
 *   Password=secret
 *   Email=alice@example.com
 *   FullName=Alice Martin
 *   Organization=Survey office
 *   Country=BE
 * Project=Bridge survey
 *   Number=P-17
 *   Member=alice
 * Asset=Quay wall
 *   Member=alice
 * </pre>
 * A context's id is derived from its class and name, so it stays the same from one start to the next.
 */
final class Accounts
{
  private final DataKey[] keys;

  Accounts(String file) throws Exception
  {
    this.keys = DataKeyStore.readFile(file);
  }

  /** The user key of a user name, or null. */
  DataKey findUser(String userName)
  {
    for (DataKey key : this.keys)
      if (key.getName().equals("User") && key.getValue() != null && key.getValue().equals(userName))
        return key;
    return null;
  }

  /** The user key when the password is the user's, else null. */
  DataKey checkPassword(String userName, String password)
  {
    DataKey user = findUser(userName);
    String userPassword = (user == null) ? null : user.getChildValue("Password", null);
    return (userPassword != null && userPassword.equals(password)) ? user : null;
  }

  /** The user as the connection client describes it, without the password. */
  static DataKey describeUser(DataKey user)
  {
    String organization = user.getChildValue("Organization", "");
    DataKey answer = new DataKey("user", "");
    answer.addChild(new DataKey("userName", user.getValue()).setValueType(9));
    answer.addChild(new DataKey("email", user.getChildValue("Email", "")).setValueType(9));
    answer.addChild(new DataKey("fullName", user.getChildValue("FullName", user.getValue())).setValueType(9));
    answer.addChild(new DataKey("organization", organization).setValueType(9));
    answer.addChild(new DataKey("country", user.getChildValue("Country", "")).setValueType(9));
    answer.addChild(new DataKey("ultimateSite", idOf("Organization", organization)));
    return answer;
  }

  /**
   * The contexts of a class ("Project" or "Asset"), as instances of the context service.
   *
   * @param userName only the contexts this user is a member of, or null for all
   */
  List<DataKey> listContexts(String className, String userName)
  {
    List<DataKey> instances = new ArrayList<DataKey>();
    for (DataKey key : this.keys)
    {
      if (!key.getName().equals(className) || (userName != null && !isMember(key, userName)))
        continue;
      DataKey instance = new DataKey("instances", "");
      instance.addChild(new DataKey("instanceId", idOf(className, key.getValue())));
      instance.addChild(new DataKey("className", className));
      instance.addChild(new DataKey("schemaName", "CONNECTEDContext"));
      DataKey properties = instance.addChild(new DataKey("properties", ""));
      properties.addChild(new DataKey("Name", key.getValue()).setValueType(9));
      properties.addChild(new DataKey("Number", key.getChildValue("Number", "")).setValueType(9));
      properties.addChild(new DataKey("CountryCode", key.getChildValue("Country", "")).setValueType(9));
      properties.addChild(new DataKey("Status", "Active"));
      instances.add(instance);
    }
    return instances;
  }

  /** Is the user a member of the context with this id (a project or an asset)? */
  boolean isMemberOfContext(String contextId, String userName)
  {
    for (DataKey key : this.keys)
      if ((key.getName().equals("Project") || key.getName().equals("Asset")) && idOf(key.getName(), key.getValue()).equals(contextId))
        return isMember(key, userName);
    return false;
  }

  private static boolean isMember(DataKey context, String userName)
  {
    for (DataKey member : context.getChildren("Member"))
      if (userName.equals(member.getValue()))
        return true;
    return false;
  }

  private static String idOf(String className, String name)
  {
    return UUID.nameUUIDFromBytes((className + ":" + name).getBytes(StandardCharsets.UTF_8)).toString();
  }
}
