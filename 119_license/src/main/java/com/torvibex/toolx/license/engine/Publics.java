package com.torvibex.toolx.license.engine;

import com.torvibex.tool.message.Message;
import com.torvibex.toolx.license.License;
import com.torvibex.toolx.license.LicenseManager;

/**
 * The parts of the license engine that the license manager and the license classes use from
 * outside this package.
 */
public final class Publics
{
  // All members are static.
  private Publics()
  {
  }

  /**
   * Creates the license of an installed product; its configuration changes are stored.
   *
   * @param entry         the product
   * @param configuration the configuration "type:value", or null
   * @return the license
   */
  public static License createLicense(ProductStoreEntry entry, String configuration)
  {
    return new InternalLicense(entry.getProductId(), entry, configuration, true);
  }

  /**
   * Tells the user that changing the license needs administrator rights: in a dialog on the
   * desktop, else in the log only.
   */
  public static void showNeedAdministratorError()
  {
    if (LicenseManager.getDesktopContext() == null)
    {
      Message.printError("Publics", "Changing the license needs administrator rights");
      return;
    }
    TypeRegistry.showAdminWarning();
  }
}
