/*
 * Wraps one entry of a version 1 project listing as a DataKey and reads each field from it when
 * asked. The id comes from "instanceId" on the entry itself, and the number, name, status, country
 * and dates come from its "properties" child. The active flag is always "True" and the description
 * is always null. printInfo logs every one of these values through the getters.
 */
package com.torvibex.platform.bentley.contextshare;

import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.message.Message;

class ContextRegistryProjectV1 extends ContextRegistryProject {
   private DataKey data;
   
   ContextRegistryProjectV1(DataKey projectData) {
      data = projectData;
   }
   
   @Override
   public void printInfo() {
      Message.print("ContextRegistryProjectV1", "ContextRegistryProjectV1 object:");
      // Each getter reads the stored entry again on every call, so nothing is cached here.
      Message.print("ContextRegistryProjectV1", " id            : '" + getId() + "'");
      Message.print("ContextRegistryProjectV1", " number        : '" + getNumber() + "'");
      Message.print("ContextRegistryProjectV1", " name          : '" + getName() + "'");
      Message.print("ContextRegistryProjectV1", " description   : '" + getDescription() + "'");
      Message.print("ContextRegistryProjectV1", " active        : '" + getActive() + "'");
      Message.print("ContextRegistryProjectV1", " status        : '" + getStatus() + "'");
      Message.print("ContextRegistryProjectV1", " country       : '" + getCountryCode() + "'");
      Message.print("ContextRegistryProjectV1", " last-modified : '" + getLastModifiedDate() + "'");
      Message.print("ContextRegistryProjectV1", " registered    : '" + getRegisteredDate() + "'");
   }
   
   public String getActive() {
      return "True";
   }
   
   public String getCountryCode() {
      // Absent properties give null, the default passed to getChildValue.
      return data.getChild("properties").getChildValue("CountryCode", null);
   }

   public String getDescription() {
      return null;
   }

   public String getId() {
      return data.getChildValue("instanceId", null);
   }

   public String getLastModifiedDate() {
      return data.getChild("properties").getChildValue("LastModifiedDate", null);
   }

   public String getName() {
      return data.getChild("properties").getChildValue("Name", null);
   }

   public String getNumber() {
      return data.getChild("properties").getChildValue("Number", null);
   }

   public String getRegisteredDate() {
      return data.getChild("properties").getChildValue("RegisteredDate", null);
   }

   public String getStatus() {
      return data.getChild("properties").getChildValue("Status", null);
   }
}
