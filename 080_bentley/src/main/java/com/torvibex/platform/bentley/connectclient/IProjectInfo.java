package com.torvibex.platform.bentley.connectclient;

/**
 * A context (project or asset) the signed-in user has access to.
 */
public interface IProjectInfo {
   /**
    * @return the context identifier
    */
   String getId();

   /**
    * @return the context name
    */
   String getName();
}
