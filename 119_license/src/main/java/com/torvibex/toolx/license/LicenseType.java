package com.torvibex.toolx.license;

/**
 * A kind of license configuration (the part before the colon of "type:value"): it derives the
 * license string of a license and tells whether the license is refused.
 */
public interface LicenseType
{
  /**
   * @return the type name, as used in configurations
   */
  String getName();

  /**
   * @return true if the type accesses the network during operation
   */
  boolean isOnline();

  /**
   * @return the identifiers of this computer that keys of this type can be bound to
   */
  String[] getLocalBindIdentifiers();

  /**
   * @param license the license
   * @return the license string, or null if there is none
   */
  String getLicenseString(License license);

  /**
   * @param license the license
   * @return the license type code, or -1
   */
  int getLicenseType(License license);

  /**
   * @param license the license
   * @return the refusal reason of the type, or null when the type has none
   */
  LicenseFailure getLicenseFailure(License license);

  /**
   * @param license the license
   * @return the latest version of the product, or null if unknown
   */
  String getProductLatestVersion(License license);

  /**
   * @param license the license
   * @return whether the license gives access to the latest version, or null if unknown
   */
  Boolean getProductLatestVersionAccess(License license);

  /**
   * Called at each license timer event to refresh the license data.
   *
   * @param license the license
   */
  void timerEvent(License license);

  /**
   * @param license the license
   * @return the times (milliseconds since 1970) at which the license must be checked again, or null
   */
  long[] getTimerEventTimestamps(License license);

  /**
   * Releases what the type holds for the license.
   *
   * @param license the license
   */
  void close(License license);
}
