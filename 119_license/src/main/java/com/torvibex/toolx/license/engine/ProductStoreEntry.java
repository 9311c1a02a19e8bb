package com.torvibex.toolx.license.engine;

import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;

import java.util.ArrayList;
import java.util.List;

/**
 * An installed product, as its installer lists it in the settings: "license.products" holds the
 * product identifiers (comma separated), and for each "license.product.ID.name", ".version",
 * ".modules" (comma separated module identifiers) and ".config" (the license configuration
 * "type:value" given by the installer).
 */
public final class ProductStoreEntry
{
  private final String productId;
  private final String name;
  private final String releaseVersion;
  private final String installerLicenseConfig;
  private final String[] moduleIdList;

  /**
   * @param productId              the product identifier
   * @param name                   the product name
   * @param releaseVersion         the installed release version
   * @param installerLicenseConfig the license configuration of the installer, or null
   * @param moduleIdList           the modules that come with the product
   */
  public ProductStoreEntry(String productId, String name, String releaseVersion, String installerLicenseConfig, String[] moduleIdList)
  {
    this.productId = productId;
    this.name = name;
    this.releaseVersion = releaseVersion;
    this.installerLicenseConfig = installerLicenseConfig;
    this.moduleIdList = moduleIdList;
  }

  /**
   * Lists the installed products from the settings.
   *
   * @return the products, in the order of "license.products"
   */
  public static ProductStoreEntry[] list()
  {
    List<ProductStoreEntry> entries = new ArrayList<ProductStoreEntry>();
    for (String id : split(Settings.get("license.products", "")))
    {
      String prefix = "license.product." + id + ".";
      String config = Settings.get(prefix + "config", "").trim();
      entries.add(new ProductStoreEntry(id, Settings.get(prefix + "name", id), Settings.get(prefix + "version", ""),
          (config.length() == 0) ? null : config, split(Settings.get(prefix + "modules", ""))));
    }
    Message.print("ProductStoreEntry", "Found " + entries.size() + " installed products");
    return entries.toArray(new ProductStoreEntry[0]);
  }

  /* The trimmed, non-empty parts of a comma separated list. */
  private static String[] split(String list)
  {
    List<String> parts = new ArrayList<String>();
    for (String part : list.split(","))
    {
      if (part.trim().length() > 0)
      {
        parts.add(part.trim());
      }
    }
    return parts.toArray(new String[0]);
  }

  /**
   * @return the product identifier
   */
  public String getProductId()
  {
    return this.productId;
  }

  /**
   * @return the product name
   */
  public String getName()
  {
    return this.name;
  }

  /**
   * @return the installed release version
   */
  public String getReleaseVersion()
  {
    return this.releaseVersion;
  }

  /**
   * @return the license configuration of the installer, or null
   */
  public String getInstallerLicenseConfig()
  {
    return this.installerLicenseConfig;
  }

  /**
   * @return the modules that come with the product
   */
  public String[] getModuleIdList()
  {
    return this.moduleIdList.clone();
  }

  /**
   * Does the product cover all these modules (each is the product itself or one of its modules)?
   *
   * @param moduleIds the module identifiers
   * @return true if it does
   */
  public boolean hasModuleIdList(String[] moduleIds)
  {
    for (String moduleId : moduleIds)
    {
      boolean found = this.productId.equals(moduleId);
      for (int i = 0; (i < this.moduleIdList.length) && !found; i++)
      {
        found = this.moduleIdList[i].equals(moduleId);
      }
      if (!found)
      {
        return false;
      }
    }
    return true;
  }
}
