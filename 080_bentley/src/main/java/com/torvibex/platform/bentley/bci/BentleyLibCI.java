package com.torvibex.platform.bentley.bci;

import com.sun.jna.Library;
import com.sun.jna.WString;

/**
 * Native entry points of the Bentley CI library.
 */
public interface BentleyLibCI extends Library {
   /**
    * JNA binds each method by name, so the names must match the exported symbols exactly.
    */
   void BentleyCI_Initialize(WString applicationId, WString applicationVersion);
   
   void BentleyCI_SetDetachedMode();
}
