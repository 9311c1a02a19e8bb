package com.torvibex.toolx.license;

import com.torvibex.tool.message.Message;
import com.torvibex.toolx.license.engine.ConfigurationStore;
import com.torvibex.toolx.license.engine.ConfigurationStoreEntry;
import com.torvibex.toolx.license.engine.LicenseTypes;
import com.torvibex.toolx.license.engine.ProductStoreEntry;
import com.torvibex.toolx.license.engine.Publics;
import com.torvibex.toolx.license.engine.StandardValidation;
import com.torvibex.toolx.license.ui.LicenseDialog;

import java.awt.Component;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

/**
 * Holds the licenses of the installed products and hands each license request to the license that
 * covers its module.
 */
public final class LicenseManager
{
  /**
   * What the license manager needs from the desktop application.
   */
  public interface DesktopContext
  {
    /**
     * @return the parent of the license dialogs
     */
    Component getLicenseParentComponent();

    /**
     * @return the properties of the server login ("ServerLocation" is the license server), or null
     */
    Properties getLicenseServerProperties();
  }

  private static DesktopContext desktopContext = null;
  private static List<License> licenses = null;
  private static LicenseRequest applicationRequest = null;
  private static boolean editingLicenses = false;
  private static final HashMap<String,String[]> bindIdentifiers = new HashMap<String,String[]>();

  // All members are static.
  private LicenseManager()
  {
  }

  /**
   * @param context the desktop application, or null
   */
  public static synchronized void setDesktopContext(DesktopContext context)
  {
    desktopContext = context;
  }

  /**
   * @return the desktop application, or null when there is none (server, command line)
   */
  public static synchronized DesktopContext getDesktopContext()
  {
    return desktopContext;
  }

  /**
   * Lists the licenses, one for each installed product; the first call creates them with the
   * stored configuration of the product, else the one of its installer.
   *
   * @return the licenses
   */
  public static synchronized License[] listLicenses()
  {
    if (licenses == null)
    {
      List<License> created = new ArrayList<License>();
      for (ProductStoreEntry entry : ProductStoreEntry.list())
      {
        String configuration = entry.getInstallerLicenseConfig();
        try
        {
          ConfigurationStoreEntry stored;
          if ((stored = ConfigurationStore.getEntry(entry.getProductId())) != null)
          {
            configuration = stored.getConfiguration();
          }
        }
        catch (Exception exception)
        {
          throw new RuntimeException("LicenseManager : Error reading the license store", exception);
        }
        created.add(Publics.createLicense(entry, configuration));
      }
      licenses = created;
    }
    return licenses.toArray(new License[0]);
  }

  /**
   * Registers a request with the license that covers its module.
   *
   * @param request the request
   * @throws RuntimeException when no license covers the module
   */
  public static void addRequest(LicenseRequest request)
  {
    String[] moduleIds = new String[] { request.getModuleId() };
    for (License license : listLicenses())
    {
      if (license.hasModuleIdList(moduleIds))
      {
        license.addRequest(request);
        return;
      }
    }
    throw new RuntimeException("LicenseManager : No license covers module '" + request.getModuleId() + "' (" + request.getModuleName() + ")");
  }

  /**
   * Unregisters a request from its license.
   *
   * @param request the request
   */
  public static void removeRequest(LicenseRequest request)
  {
    License license;
    if ((license = request.getLicense()) != null)
    {
      license.removeRequest(request);
    }
  }

  /**
   * @param request the request of the application itself, edited by editLicenses()
   */
  public static synchronized void setApplicationLicenseRequest(LicenseRequest request)
  {
    applicationRequest = request;
  }

  /**
   * @return true while the license dialog is open
   */
  public static synchronized boolean isEditingLicenses()
  {
    return editingLicenses;
  }

  /**
   * Shows the license dialog for the application request and returns when it is closed. A connect
   * license gets the connect panel, any other the license editor.
   *
   * @throws Exception when the dialog cannot be created
   */
  public static void editLicenses() throws Exception
  {
    LicenseRequest request;
    synchronized (LicenseManager.class)
    {
      if ((request = applicationRequest) == null)
      {
        throw new IllegalStateException("LicenseManager : No application license request");
      }
      if (editingLicenses)
      {
        return;
      }
      editingLicenses = true;
    }
    try
    {
      License license = request.getLicense();
      String configuration = (license == null) ? null : license.getConfiguration();
      boolean connect = (configuration != null) && configuration.startsWith(LicenseTypes.CONNECT + ":");
      new LicenseDialog(request, connect ? "connect" : "edit").show();
    }
    finally
    {
      synchronized (LicenseManager.class)
      {
        editingLicenses = false;
      }
    }
  }

  /**
   * The identifiers of this computer that keys of a type can be bound to, found once per
   * configuration context and type.
   *
   * @param type                 the license type
   * @param configurationContext the configuration context of the license
   * @return the identifiers
   */
  public static String[] getBindIdentifiers(LicenseType type, String configurationContext)
  {
    String cacheKey = configurationContext + "|" + type.getName();
    synchronized (bindIdentifiers)
    {
      String[] identifiers;
      if ((identifiers = bindIdentifiers.get(cacheKey)) == null)
      {
        identifiers = type.getLocalBindIdentifiers();
        bindIdentifiers.put(cacheKey, identifiers);
        Message.print("LicenseManager", "Found " + identifiers.length + " bind identifiers of type '" + type.getName() + "' for context '" + configurationContext + "'");
      }
      return identifiers;
    }
  }

  /**
   * For in-house tools: fails unless a granted license is an in-house license.
   *
   * @throws RuntimeException when there is no in-house license
   */
  public static void assertInhouse()
  {
    if (!StandardValidation.isInhouse())
    {
      throw new RuntimeException("LicenseManager : This tool needs a valid in-house license");
    }
  }
}
