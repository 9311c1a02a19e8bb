package com.torvibex.platform.bentley.contextshare;

/**
 * A project listed by the context registry service; each API version reads its fields from its
 * own layout of the listing.
 */
public abstract class ContextRegistryProject {
   /**
    * Writes the fields of the project to the log.
    */
   public abstract void printInfo();

   /**
    * @return the project identifier
    */
   public abstract String getId();

   /**
    * @return the project number
    */
   public abstract String getNumber();

   /**
    * @return the project name
    */
   public abstract String getName();

   /**
    * @return the date of the last change of the project
    */
   public abstract String getLastModifiedDate();
}
