package com.torvibex.toolx.license.engine;

import com.torvibex.tool.license.LicenseKey;
import com.torvibex.tool.license.LicenseTag;
import com.torvibex.tool.license.LicenseTags;
import com.torvibex.tool.message.Message;
import com.torvibex.toolx.license.License;
import com.torvibex.toolx.license.LicenseFailure;
import com.torvibex.toolx.license.LicenseManager;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;

/**
 * The rules that every decoded license key must pass: the product, the module, the expiry date and
 * the computer it is bound to.
 */
public final class StandardValidation
{
  /** The expiry date tag (yyyyMMdd). */
  private static final String EXPIRY_DATE = "ed";
  /** The maintenance expiry date tag (yyyyMMdd). */
  private static final String MAINTENANCE_EXPIRY_DATE = "med";
  /** The bind identifiers tag: the computers (comma separated) the key is bound to. */
  private static final String BIND_IDENTIFIERS = "bi";
  /** The module that marks an in-house license. */
  private static final String INHOUSE_MODULE = "inhouse";

  // All members are static.
  private StandardValidation()
  {
  }

  /**
   * Checks a key of an offline type: the product, the module, the expiry and, for a bound key,
   * this computer.
   *
   * @param productId       the product the key must be for (null for a module license)
   * @param moduleId        the module asked for, or null
   * @param key             the key
   * @param bindIdentifiers the identifiers of this computer for the license type
   * @return null when valid, else the failure (104 unreadable date, 105 expired, 106 other
   *         product, 107 bound to another computer, 108 module not covered)
   */
  public static LicenseFailure isValid(String productId, String moduleId, LicenseKey key, String[] bindIdentifiers)
  {
    LicenseFailure failure;
    if ((failure = isValidOnline(productId, moduleId, key, bindIdentifiers)) != null)
    {
      return failure;
    }
    LicenseTag bind;
    if ((bind = key.findTag(new LicenseTag(BIND_IDENTIFIERS, ""))) != null)
    {
      for (String bound : bind.getValue().split(","))
      {
        for (String local : bindIdentifiers)
        {
          if (bound.trim().equalsIgnoreCase(local))
          {
            return null;
          }
        }
      }
      return new LicenseFailure(107, null);
    }
    return null;
  }

  /**
   * Checks a key that a license server gave for this computer: the same rules as isValid() but
   * the binding, which the server keeps.
   *
   * @param productId       the product the key must be for (null for a module license)
   * @param moduleId        the module asked for, or null
   * @param key             the key
   * @param bindIdentifiers the identifiers of this computer for the license type (not used)
   * @return null when valid, else the failure
   */
  public static LicenseFailure isValidOnline(String productId, String moduleId, LicenseKey key, String[] bindIdentifiers)
  {
    LicenseTag product = key.findTag(LicenseTags.V2_PRODUCT_ID);
    String keyProductId = (product == null) ? null : product.getValue();
    if ((productId != null) && !productId.equals(keyProductId))
    {
      return new LicenseFailure(106, "key for product '" + keyProductId + "'");
    }
    if ((moduleId != null) && !moduleId.equals(keyProductId) && !LicenseTags.hasModuleIdList(key, new String[] { moduleId }))
    {
      return new LicenseFailure(108, "module '" + moduleId + "'");
    }
    LocalDate expiry;
    try
    {
      expiry = getDate(key, EXPIRY_DATE);
    }
    catch (DateTimeParseException exception)
    {
      return new LicenseFailure(104, "expiry date");
    }
    if ((expiry != null) && LocalDate.now().isAfter(expiry))
    {
      return new LicenseFailure(105, "expired on " + expiry);
    }
    return null;
  }

  /* The date of a tag, or null when the key has no such tag. */
  private static LocalDate getDate(LicenseKey key, String tagName)
  {
    LicenseTag tag;
    if ((tag = key.findTag(new LicenseTag(tagName, ""))) == null)
    {
      return null;
    }
    return LocalDate.parse(tag.getValue().trim(), DateTimeFormatter.BASIC_ISO_DATE);
  }

  /* Days from today to the date of a tag; MAX_VALUE without the tag, -1 without key or date. */
  private static int getDaysLeft(LicenseKey key, String tagName)
  {
    if (key == null)
    {
      return -1;
    }
    try
    {
      LocalDate date;
      if ((date = getDate(key, tagName)) == null)
      {
        return Integer.MAX_VALUE;
      }
      return (int)ChronoUnit.DAYS.between(LocalDate.now(), date);
    }
    catch (DateTimeParseException exception)
    {
      Message.printError("StandardValidation", "Invalid date in license tag '" + tagName + "'");
      return -1;
    }
  }

  /**
   * @param key the license key, or null
   * @return the days until the license expires (negative once expired or without key,
   *         Integer.MAX_VALUE when it does not expire)
   */
  public static int getNumberOfValidDays(LicenseKey key)
  {
    return getDaysLeft(key, EXPIRY_DATE);
  }

  /**
   * @param key the license key, or null
   * @return the days until the maintenance expires (negative once expired or without key,
   *         Integer.MAX_VALUE when it does not expire)
   */
  public static int getNumberOfValidDaysMaintenance(LicenseKey key)
  {
    return getDaysLeft(key, MAINTENANCE_EXPIRY_DATE);
  }

  /**
   * @return true when a granted license covers the in-house module
   */
  public static boolean isInhouse()
  {
    try
    {
      for (License license : LicenseManager.listLicenses())
      {
        if ((license.isGranted() == null) && LicenseTags.hasModuleIdList(license.getLicenseKey(), new String[] { INHOUSE_MODULE }))
        {
          return true;
        }
      }
    }
    catch (Exception exception)
    {
      Message.printError("StandardValidation", exception, "Error while looking for an in-house license");
    }
    return false;
  }
}
