package com.torvibex.toolx.license;

import com.torvibex.tool.license.LicenseKey;
import com.torvibex.tool.message.Message;

/**
 * A request of a module for a license. Creating it registers it with the license that covers the
 * module; that license then grants or revokes it whenever its state is checked.
 */
public final class LicenseRequest
{
  /**
   * Is told when the state of a request changes.
   */
  public interface Listener
  {
    /**
     * @param request the request
     * @param valid   true when the request is now granted
     */
    void changedLicenseState(LicenseRequest request, boolean valid);
  }

  private final String moduleId;
  private final String moduleName;
  private Listener listener;
  private License license;
  private boolean valid;
  private boolean stateKnown;
  private boolean showLicenseWarningAtStartup;

  /**
   * Creates the request and registers it.
   *
   * @param moduleId   the identifier of the module (or product) asked for
   * @param moduleName the name of the module, for messages
   * @param listener   told of state changes, or null
   * @throws RuntimeException when no license covers the module
   */
  public LicenseRequest(String moduleId, String moduleName, Listener listener)
  {
    this.moduleId = moduleId;
    this.moduleName = moduleName;
    this.listener = listener;
    LicenseManager.addRequest(this);
  }

  /**
   * @return the module identifier
   */
  public String getModuleId()
  {
    return this.moduleId;
  }

  /**
   * @return the module name
   */
  public String getModuleName()
  {
    return this.moduleName;
  }

  /**
   * @return the license that serves this request, or null once closed
   */
  public synchronized License getLicense()
  {
    return this.license;
  }

  /**
   * @return true when the license grants the request
   */
  public synchronized boolean isValid()
  {
    return this.valid;
  }

  /**
   * @return the key of the license while the request is granted, else null
   */
  public LicenseKey getLicenseKey()
  {
    License current;
    synchronized (this)
    {
      if (!this.valid)
      {
        return null;
      }
      current = this.license;
    }
    return (current == null) ? null : current.getLicenseKey();
  }

  /**
   * @param show whether the license editor warns about a license that expires soon
   */
  public void setShowLicenseWarningAtStartup(boolean show)
  {
    this.showLicenseWarningAtStartup = show;
  }

  /**
   * @return whether the license editor warns about a license that expires soon
   */
  public boolean isShowLicenseWarningAtStartup()
  {
    return this.showLicenseWarningAtStartup;
  }

  /**
   * Called by the license when it grants this request.
   *
   * @param license the license
   */
  public void grantedLicense(License license)
  {
    setState(license, true);
  }

  /**
   * Called by the license when it revokes this request.
   *
   * @param license the license
   */
  public void revokedLicense(License license)
  {
    setState(license, false);
  }

  /* Stores the state and tells the listener when it changed (or was not known yet). */
  private void setState(License license, boolean newValid)
  {
    Listener current;
    synchronized (this)
    {
      this.license = license;
      if (this.stateKnown && (this.valid == newValid))
      {
        return;
      }
      this.stateKnown = true;
      this.valid = newValid;
      current = this.listener;
    }
    Message.print("LicenseRequest", "License of module '" + this.moduleId + "' is " + (newValid ? "granted" : "revoked"));
    if (current != null)
    {
      current.changedLicenseState(this, newValid);
    }
  }

  /**
   * Unregisters the request; it is no longer valid.
   */
  public void close()
  {
    LicenseManager.removeRequest(this);
    synchronized (this)
    {
      this.listener = null;
      this.license = null;
      this.valid = false;
    }
  }

  @Override
  public String toString()
  {
    return "[LicenseRequest:module='" + this.moduleId + "',name='" + this.moduleName + "',valid=" + this.valid + "]";
  }
}
