package com.torvibex.toolx.license.engine;

import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.start.Start;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Keeps the license configuration of each product in the license file (setting
 * "system.licensefile", by default "&lt;SYSTEMDATAPATH&gt;/license.properties"): one line
 * "productId=type:value" a product.
 */
public final class ConfigurationStore
{
  private static final String DEFAULT_FILE = "<SYSTEMDATAPATH>/license.properties";

  // All members are static.
  private ConfigurationStore()
  {
  }

  /* The license file, with the meta mappings replaced. */
  private static File getFile()
  {
    return new File(Settings.replaceMetaMappings(Settings.get(Start.LICENSEFILE, DEFAULT_FILE)));
  }

  /* The stored entries; an absent file holds none. */
  private static Properties load(File file) throws IOException
  {
    Properties properties = new Properties();
    if (file.exists())
    {
      InputStream in = new FileInputStream(file);
      try
      {
        properties.load(in);
      }
      finally
      {
        in.close();
      }
    }
    return properties;
  }

  /**
   * @param productId the product identifier
   * @return the stored configuration of the product, or null if none is stored
   * @throws IOException when the license file cannot be read
   */
  public static synchronized ConfigurationStoreEntry getEntry(String productId) throws IOException
  {
    String configuration;
    if ((productId == null) || ((configuration = load(getFile()).getProperty(productId)) == null))
    {
      return null;
    }
    int i;
    if ((i = configuration.indexOf(':')) < 0)
    {
      Message.printWarning("ConfigurationStore", "Ignoring invalid configuration of product '" + productId + "'");
      return null;
    }
    return new ConfigurationStoreEntry(productId, configuration.substring(0, i), configuration.substring(i + 1));
  }

  /**
   * Stores (replaces) the configuration of a product.
   *
   * @param entry the entry
   * @throws IOException when the license file cannot be written (it may need administrator rights)
   */
  public static synchronized void setEntry(ConfigurationStoreEntry entry) throws IOException
  {
    if (entry.getProductId() == null)
    {
      throw new IllegalArgumentException("ConfigurationStore : A configuration without product cannot be stored");
    }
    File file = getFile();
    Properties properties = load(file);
    properties.setProperty(entry.getProductId(), entry.getConfiguration());
    File directory = file.getAbsoluteFile().getParentFile();
    if ((directory != null) && !directory.exists() && !directory.mkdirs())
    {
      throw new IOException("ConfigurationStore : Cannot create directory '" + directory + "'");
    }
    OutputStream out = new FileOutputStream(file);
    try
    {
      properties.store(out, "License configurations");
    }
    finally
    {
      out.close();
    }
    Message.print("ConfigurationStore", "Stored the license configuration of product '" + entry.getProductId() + "' in '" + file + "'");
  }
}
