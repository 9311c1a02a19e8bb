package com.torvibex.toolx.license.engine;

/**
 * The license configuration chosen for a product, as kept by the ConfigurationStore.
 */
public final class ConfigurationStoreEntry
{
  private final String productId;
  private final String typeName;
  private final String configurationValue;

  /**
   * @param productId          the product identifier
   * @param typeName           the license type name
   * @param configurationValue the value for the type
   */
  public ConfigurationStoreEntry(String productId, String typeName, String configurationValue)
  {
    this.productId = productId;
    this.typeName = typeName;
    this.configurationValue = configurationValue;
  }

  /**
   * @return the product identifier
   */
  public String getProductId()
  {
    return this.productId;
  }

  /**
   * @return the configuration "type:value"
   */
  public String getConfiguration()
  {
    return this.typeName + ":" + this.configurationValue;
  }
}
