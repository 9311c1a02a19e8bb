/*
 * Wraps one entry of a version 2 project listing, reading "id", "projectNumber" and "displayName"
 * straight from the top level of the entry. printInfo logs those three values and the always-null
 * modified date.
 */
package com.torvibex.platform.bentley.contextshare;

import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.message.Message;

class ContextRegistryProjectV2 extends ContextRegistryProject {
   private DataKey data;

   ContextRegistryProjectV2(DataKey projectData) {
      data = projectData;
   }

   @Override
   public void printInfo() {
      Message.print("ContextRegistryProjectV2", "ContextRegistryProjectV2 object:");
      Message.print("ContextRegistryProjectV2", " id            : '" + getId() + "'");
      Message.print("ContextRegistryProjectV2", " number          : '" + getNumber() + "'");
      Message.print("ContextRegistryProjectV2", " name          : '" + getName() + "'");
      Message.print("ContextRegistryProjectV2", " last modified date          : '" + getLastModifiedDate() + "'");
   }

   public String getId() {
      return data.getChildValue("id", null);
   }

   public String getNumber() {
      return data.getChildValue("projectNumber", null);
   }

   public String getName() {
      return data.getChildValue("displayName", null);
   }

   /**
    * Not in a version 2 listing entry, which holds only the id, display name and project number;
    * always null.
    */
   public String getLastModifiedDate() {
      return null;
   }
}
