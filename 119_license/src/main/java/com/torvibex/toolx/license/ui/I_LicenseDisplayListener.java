package com.torvibex.toolx.license.ui;

/**
 * Is told when the marked licenses of a license display change.
 */
public interface I_LicenseDisplayListener
{
  /**
   * @param display the display whose marked licenses changed
   */
  void licenseSelectionChanged(I_LicenseDisplay display);
}
