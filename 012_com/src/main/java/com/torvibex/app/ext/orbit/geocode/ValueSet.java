package com.torvibex.app.ext.orbit.geocode;

/**
 * Abstract ValueSet
 */
public interface ValueSet{

  /**
   * Get a value
   *
   * @param key the key
   * @return a String
   */
  public String getValue(String key);

  /**
   * Get a value
   *
   * @param key the key
   * @param def the default value
   * @return a String
   */
  public String getValue(String key, String def);
}
