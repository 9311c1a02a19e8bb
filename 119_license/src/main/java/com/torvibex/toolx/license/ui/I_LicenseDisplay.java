package com.torvibex.toolx.license.ui;

import com.torvibex.toolx.license.License;

import javax.swing.JComponent;

/**
 * A panel of the license dialog that shows licenses.
 */
public interface I_LicenseDisplay
{
  /**
   * @return the component of the panel
   */
  JComponent getComponent();

  /**
   * @return the licenses that the user has marked (the ones the panel acts on)
   */
  License[] getMarkedLicenses();
}
