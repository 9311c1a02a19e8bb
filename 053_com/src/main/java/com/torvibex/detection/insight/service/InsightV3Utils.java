package com.torvibex.detection.insight.service;

/**
 * Some utility functions to read data files of version 3.0
 */
final class InsightV3Utils {

  // *************************************************************************************************
  // INFORMATIONS
  // *************************************************************************************************

  protected static boolean thisVersion(String version) {
    // Only the exact string "3.0" matches. Null and other spellings count as another version.
    if (version == null) return false;
    return version.equals("3.0");
  }

}
