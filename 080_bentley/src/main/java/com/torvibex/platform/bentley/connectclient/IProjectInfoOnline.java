package com.torvibex.platform.bentley.connectclient;

import com.torvibex.tool.datakey.DataKey;

/**
 * A context read from an instance of the context service: the id is its instanceId, the name its
 * "Name" property.
 */
public final class IProjectInfoOnline implements IProjectInfo {
   private String className;
   private DataKey instance;

   /**
    * @param className the class of the context ("Project" or "Asset")
    * @param instance the instance as the context service gives it
    */
   public IProjectInfoOnline(String className, DataKey instance) {
      this.className = className;
      this.instance = instance;
   }

   /**
    * @return the class of the context ("Project" or "Asset")
    */
   public String getClassName() {
      return className;
   }

   @Override
   public String getId() {
      return instance.getChildValue("instanceId", null);
   }

   @Override
   public String getName() {
      DataKey properties = instance.getChild("properties");
      return (properties == null) ? null : properties.getChildValue("Name", null);
   }
}
