package com.torvibex.toolx.license.ui;

import com.torvibex.toolx.license.engine.ProductStoreEntry;

/**
 * Is told when the license editor turns to another product.
 */
public interface I_LicenseEditorListener
{
  /**
   * @param entry the product now edited
   */
  void productChanged(ProductStoreEntry entry);
}
