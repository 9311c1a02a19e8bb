package com.torvibex.toolx.license;

import com.torvibex.tool.license.LicenseKey;
import com.torvibex.toolx.license.util.LicenseRefresh;

import java.util.HashMap;

/**
 * A license of the license manager: one configuration ("type:value") for a product, checked by its
 * license type, that grants or revokes the requests registered with it.
 */
public interface License extends LicenseRefresh
{
  /**
   * @return the product identifier, or null for a license of a single module
   */
  String getProductId();

  /**
   * @return the module identifier, or null for a product license
   */
  String getModuleId();

  /**
   * Does this license cover all the given modules?
   *
   * @param moduleIds the module identifiers
   * @return true if it does
   */
  boolean hasModuleIdList(String[] moduleIds);

  /**
   * @return the configuration "type:value", or null if there is none
   */
  String getConfiguration();

  /**
   * Replaces the configuration and checks the license again.
   *
   * @param configuration the new configuration "type:value"
   * @throws Exception when the configuration is invalid or cannot be saved
   */
  void setConfiguration(String configuration) throws Exception;

  /**
   * @return the type name, the part of the configuration before the first colon
   */
  String getTypeName();

  /**
   * @return the value, the part of the configuration after the first colon
   */
  String getConfigurationValue();

  /**
   * @return the license configuration given by the installer of the product, or null
   */
  String getInstallerConfiguration();

  /**
   * @return the license type code (see LicenseTypes.getMessageLicenseType), -1 if unknown
   */
  int getLicenseType();

  /**
   * @return the decoded license key, or null if there is no valid license string
   */
  LicenseKey getLicenseKey();

  /**
   * @return the values that the license type keeps for this license
   */
  @SuppressWarnings("rawtypes")
  HashMap getTypeProperties();

  /**
   * Checks the license for its first request (or for none).
   *
   * @return null when granted, else the reason of the refusal
   */
  LicenseFailure isGranted();

  /**
   * Checks the license for a request.
   *
   * @param request the request (may be null)
   * @return null when granted, else the reason of the refusal
   */
  LicenseFailure isGranted(LicenseRequest request);

  /**
   * Registers a request and tells it at once whether it is granted.
   *
   * @param request the request
   */
  void addRequest(LicenseRequest request);

  /**
   * Unregisters a request.
   *
   * @param request the request
   */
  void removeRequest(LicenseRequest request);
}
