package com.torvibex.toolx.license.util;

/**
 * Something whose license state can be checked again and told to its requests.
 */
public interface LicenseRefresh
{
  /**
   * Checks the license again and tells every registered request whether it is granted or revoked.
   */
  void publishLicenseState();
}
