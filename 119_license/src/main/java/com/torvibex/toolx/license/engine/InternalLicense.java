/*
 * Holds one license configuration of the form "type:value", resolves its license type through
 * LicenseTypes, and derives and caches the license string, numeric license type and decoded key
 * from that type. Each change of state (construction, setConfiguration, timer events) goes through
 * publishLicenseState, which revalidates the license and tells every registered LicenseRequest
 * whether it is granted or revoked. The constructor registers the instance with the exit manager,
 * the one-second system timer and the license timer. release removes those listeners and closes
 * the type, after which the accessors guarded by ensureNotReleased throw IllegalStateException.
 * Timestamps supplied by the type schedule extra revalidations from the one-second timer.
 */
package com.torvibex.toolx.license.engine;

import com.torvibex.tool.Strings;
import com.torvibex.tool.exit.ExitManager;
import com.torvibex.tool.license.LicenseDecoder;
import com.torvibex.tool.license.LicenseKey;
import com.torvibex.tool.license.LicenseTags;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.timer.SystemTimer;
import com.torvibex.tool.timer.Timer;
import com.torvibex.toolx.license.License;
import com.torvibex.toolx.license.LicenseFailure;
import com.torvibex.toolx.license.LicenseManager;
import com.torvibex.toolx.license.LicenseRequest;
import com.torvibex.toolx.license.LicenseType;
import com.torvibex.toolx.license.util.LicenseRefresh;
import com.torvibex.toolx.license.util.Version;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

final class InternalLicense implements ExitManager.Listener, Timer.Listener, License, LicenseRefresh
{
  /**
   * Static counter giving each instance a sequence number; instanceId appears only in log messages
   * and toString.
   */
  private static int instanceCount = 0;
  private int instanceId = instanceCount++;

  private String configurationContext;
  private ProductStoreEntry productEntry;
  private String configuration;
  private boolean storeConfiguration;
  /**
   * Per-license map handed out live by getTypeProperties for the type's use; setConfiguration
   * clears it so values kept for the old configuration do not carry over.
   */
  private HashMap<Object,Object> typeProperties;
  private ArrayList<LicenseRequest> requests;
  /**
   * licenseString, licenseType and licenseKey are caches filled on demand. null, or -1 for
   * licenseType, means "not computed"; setConfiguration and validateLicense reset them to those
   * values.
   */
  private String licenseString;
  private int licenseType;
  private LicenseKey licenseKey;
  private ConfigurationStoreEntry configurationEntry;
  private boolean released;
  private String moduleId;
  /**
   * Epoch-millisecond instants reported by the type, kept sorted ascending so timerEvent only has
   * to look at the head; timerEvent synchronizes on this list.
   */
  private List<Long> timerTimestamps;

  /**
   * Builds a license tied to a module id, without a product entry, so getProductId and
   * getInstallerConfiguration return null.
   */
  InternalLicense(String configurationContext, String moduleId, String configuration, boolean storeConfiguration)
  {
    this(configurationContext, moduleId, null, configuration, storeConfiguration);
  }

  /**
   * Builds a license tied to a product entry, without a module id.
   */
  InternalLicense(String configurationContext, ProductStoreEntry productEntry, String configuration, boolean storeConfiguration)
  {
    this(configurationContext, null, productEntry, configuration, storeConfiguration);
  }

  /**
   * All fields are set before the listeners are registered and before publishLicenseState runs,
   * because both read them. At this point the request list is empty, so the final publish only
   * validates the license and loads timerTimestamps from the type.
   */
  private InternalLicense(String configurationContext, String moduleId, ProductStoreEntry productEntry, String configuration, boolean storeConfiguration)
  {
    this.configurationContext = configurationContext;
    this.moduleId = moduleId;
    this.productEntry = productEntry;
    this.configuration = configuration;
    this.storeConfiguration = storeConfiguration;

    this.typeProperties = new HashMap();
    this.requests = new ArrayList();
    this.timerTimestamps = new ArrayList();

    ExitManager.getExitManager().addListener(this);
    SystemTimer.getTimer1S().addListener(this);
    LicenseTimer.getTimer().addListener(this);

    Message.print("InternalLicense", "Created license #" + this.instanceId + " for module '" + this.moduleId + "'");

    // Mask the activation key in the log, keeping only its last six characters
    String loggedConfiguration = this.configuration;
    String activationPrefix = "activation:";
    // Example: "activation:ABCDEFGHIJ" has the value "ABCDEFGHIJ" of length 10, so the first four
    // characters are masked and the log shows "activation:****EFGHIJ".
    if ((this.configuration != null) && (this.configuration.startsWith(activationPrefix))) loggedConfiguration = activationPrefix + maskString(loggedConfiguration.substring(activationPrefix.length(), this.configuration.length() - 6)) + loggedConfiguration.substring(this.configuration.length() - 6, this.configuration.length()); 
	Message.print("InternalLicense", "Configuration '" + loggedConfiguration + "'");

    if (this.productEntry != null)
    {
      Message.print("InternalLicense", "Product entry '" + this.productEntry.getName() + "' (" + this.productEntry.getProductId() + ")");

      Message.print("InternalLicense", "Release version: " + this.productEntry.getReleaseVersion());

      Message.print("InternalLicense", "Installer license config: " + this.productEntry.getInstallerLicenseConfig());
      String[] moduleIdList;
      if ((moduleIdList = this.productEntry.getModuleIdList()) != null)
      {
        Message.print("InternalLicense", "Installer module list: " + Strings.join(moduleIdList, ","));
      }
    }

    publishLicenseState();
  }

  /**
   * Returns one '*' per input character, so a log shows only the length of the secret; an empty
   * input gives an empty result.
   */
  private static String maskString(String text)
  {
    StringBuilder builder;
    builder = new StringBuilder(text.length());
    for (int i = 0; i < text.length(); i++)
    {
      builder.append('*');
    }
    return builder.toString();
  }

  /**
   * Guard called first by the public accessors and by validateLicense, so a released license
   * cannot be read or revalidated.
   */
  private void ensureNotReleased()
    throws IllegalStateException
  {
    if (this.released)
    {
      throw new IllegalStateException("InternalLicense : This license has been released");
    }
  }

  public final String getModuleId()
  {
    ensureNotReleased();

    return this.moduleId;
  }

  public final String getProductId()
  {
    ensureNotReleased();

    if (this.productEntry == null)
    {
      return null;
    }
    return this.productEntry.getProductId();
  }

  /**
   * Checks three sources in order: the product entry's module list, then the own module id (only
   * when exactly one id is asked for and it matches), then the tags of the decoded key. The last
   * check reads the licenseKey field directly, so the key is consulted only if it has already been
   * decoded.
   */
  public final boolean hasModuleIdList(String[] moduleIds)
  {
    ensureNotReleased();

    if ((this.productEntry != null) && (this.productEntry.hasModuleIdList(moduleIds)))
    {
      return true;
    }
    if ((this.moduleId != null) && 
      (moduleIds.length == 1) && (this.moduleId.equals(moduleIds[0])))
    {
      return true;
    }
    if (this.licenseKey != null)
    {
      return LicenseTags.hasModuleIdList(this.licenseKey, moduleIds);
    }
    return false;
  }

  public final String getConfigurationContext()
  {
    ensureNotReleased();

    return this.configurationContext;
  }

  public final String getConfiguration()
  {
    ensureNotReleased();

    return this.configuration;
  }

  /**
   * Returns the text before the first colon, e.g. "online:abc" gives "online". It needs a non-null
   * configuration that contains a colon, which setConfiguration enforces.
   */
  public final String getTypeName()
  {
    ensureNotReleased();

    int i = this.configuration.indexOf(":");

    return this.configuration.substring(0, i);
  }

  /**
   * Returns everything after the first colon, so "online:a:b" gives "a:b".
   */
  public final String getConfigurationValue()
  {
    ensureNotReleased();

    int i = this.configuration.indexOf(":");

    return this.configuration.substring(i + 1);
  }

  public final String getInstallerConfiguration()
  {
    ensureNotReleased();

    if (this.productEntry == null)
    {
      return null;
    }
    return this.productEntry.getInstallerLicenseConfig();
  }

  /**
   * Rejects null, blank or colon-less values before anything changes. It then closes the old type,
   * swaps in the new configuration, clears all derived state and optionally persists it. The
   * finally block publishes the new state on every path, including the early return and a storage
   * failure.
   */
  public final void setConfiguration(String newConfiguration) throws Exception
  {
    if ((newConfiguration == null) || (newConfiguration.trim().equals("")))
    {
      throw new IllegalArgumentException("InternalLicense : No configuration");
    }

    if (newConfiguration.indexOf(":") < 0)
    {
      throw new IllegalArgumentException("InternalLicense : Invalid configuration '" + newConfiguration + "'");
    }

	try
	{
	  // Must run before the assignment below, because closeLicenseType looks up the type from the
	  // current configuration.
	  closeLicenseType();
	  this.configuration = newConfiguration;
	  this.typeProperties.clear();
	  this.licenseString = null;
	  this.licenseType = -1;
	  this.licenseKey = null;

	  // Returning here still runs the finally block, so requests are notified even when nothing is
	  // stored.
	  if (!this.storeConfiguration)
	    return;
	  try
	  {
		String typeName = getTypeName();
		String configurationValue = getConfigurationValue();
		String productId = getProductId();
		// The stored entry is keyed by product id, which is null for a license built from a module
		// id, together with the type name and the configuration value.
		ConfigurationStore.setEntry(new ConfigurationStoreEntry(productId, typeName, configurationValue));
	  }
	  catch (Exception exception)
	  {
	    Message.printError("InternalLicense", exception, "Error while saving license #" + this.instanceId);
	    Publics.showNeedAdministratorError();
	    // By the time this is thrown, the new configuration is already active in memory, and the
	    // finally block still publishes it.
	    throw new RuntimeException("InternalLicense : Error while saving license #" + this.instanceId, exception);
	  }
	}
	finally
	{
	  publishLicenseState();
	}
  }

  /**
   * Computes the string from the type once and caches it. A null result (no configuration, unknown
   * type, or the type returned null) is not cached, so the next call tries again.
   */
  public final String getLicenseString()
  {
    ensureNotReleased();
    if (this.licenseString == null)
    {
      if (this.configuration == null)
      {
        this.licenseString = null;
      }
      else
      {
        LicenseType type;
        if ((type = LicenseTypes.getType(this.configuration)) == null)
        {
          this.licenseString = null;
        }
        else
        {
          this.licenseString = type.getLicenseString(this);
          Message.print("InternalLicense", "Created license string #" + this.instanceId + " '" + (this.licenseString == null ? null : maskString(this.licenseString)) + "'");
        }
      }
    }
    return this.licenseString;
  }
  
  /**
   * Uses -1 as the "not computed" marker. If the type itself returns a negative value, the result
   * is recomputed on every call.
   */
  public final int getLicenseType()
  {
    ensureNotReleased();
    if (this.licenseType < 0)
    {
      if (this.configuration == null)
      {
    	  this.licenseType = -1;
      }
      else
      {
        LicenseType type;
        if ((type = LicenseTypes.getType(this.configuration)) == null)
        {
        	this.licenseType = -1;
        }
        else
        {
          this.licenseType = type.getLicenseType(this);
          Message.print("InternalLicense", "Created license type #" + this.instanceId + " '" + this.licenseType + "'");
        }
      }
    }
    return this.licenseType;
  }

  /**
   * Only IllegalArgumentException from the decoder is caught. It is logged with the string masked,
   * and null is returned as for a missing string.
   */
  private LicenseKey decodeLicenseKey()
  {
    String encodedLicense;
    if ((encodedLicense = getLicenseString()) == null)
    {
      return null;
    }
    try
    {
      LicenseKey decodedKey;
      decodedKey = LicenseDecoder.decode(encodedLicense);
      return decodedKey;
    }
    catch (IllegalArgumentException exception)
    {
      Message.printError("InternalLicense", "Error parsing license #" + this.instanceId + " string '" + maskString(encodedLicense) + "'");
    }
    return null;
  }

  /**
   * A null decode result is not cached, so every later call decodes again.
   */
  public final LicenseKey getLicenseKey()
  {
    ensureNotReleased();
    if (this.licenseKey == null)
    {
      this.licenseKey = decodeLicenseKey();
    }
    return this.licenseKey;
  }

  /**
   * Duplicates (by equals) are ignored. A new request is told its state at once, without
   * refreshing the type's timer. An exception thrown by its callback is logged, and the request
   * stays registered.
   */
  public final void addRequest(LicenseRequest request)
  {
    ensureNotReleased();
    if (!this.requests.contains(request))
    {
      this.requests.add(request);
      Message.print("InternalLicense", "Added request for module '" + request.getModuleId() + "' to license #" + this.instanceId);
      try
      {
        LicenseFailure failure;
        if ((failure = checkRequest(request, false)) == null)
        {
          request.grantedLicense(this);
        }
        else
        {
          request.revokedLicense(this);
        }
      }
      catch (Exception exception)
      {
        Message.printError("InternalLicense", exception, "Error while publishing license #" + this.instanceId + " state to " + request);
      }
    }
  }

  /**
   * Only removes the request; it receives no grant or revoke callback.
   */
  public final void removeRequest(LicenseRequest request)
  {
    ensureNotReleased();
    this.requests.remove(request);
    Message.print("InternalLicense", "Removing request for module '" + request.getModuleId() + "' from license #" + this.instanceId);
  }

  public final LicenseRequest[] listRequests()
  {
    ensureNotReleased();
    return (LicenseRequest[])this.requests.toArray(new LicenseRequest[0]);
  }

  /**
   * Validates against the first registered request, or with a null module id when no request is
   * registered.
   */
  public final LicenseFailure isGranted()
  { 
	return checkRequest(this.requests.size() == 0 ? null : (LicenseRequest)this.requests.get(0), false);
  }

  public final LicenseFailure isGranted(LicenseRequest request)
  {
    return checkRequest(request, false);
  }

  // Compares only the part of each version string before the first space
  private static boolean isNewerVersion(String version, String otherVersion)
  {
    int i;
  
    if ((i = version.indexOf(" ")) >= 0)
    {
      version = version.substring(0, i);
    }
    if ((i = otherVersion.indexOf(" ")) >= 0)
    {
      otherVersion = otherVersion.substring(0, i);
    }
    // Example: "2.1 beta" against "2.0" compares "2.1" with "2.0" and returns true.
    return Version.parse(version).after(Version.parse(otherVersion));
  }

  /**
   * latestVersionAccess is unboxed, so it must be non-null; every caller checks this before the
   * call.
   */
  private static boolean isNewerVersionWithAccess(String latestVersion, String releaseVersion, Boolean latestVersionAccess)
  {
    if (isNewerVersion(latestVersion, releaseVersion))
    {
      if (latestVersionAccess.booleanValue())
      {
        return true;
      }
    }
    return false;
  }

  private static boolean isNewerVersionWithoutAccess(String latestVersion, String releaseVersion, Boolean latestVersionAccess)
  {
    if (isNewerVersion(latestVersion, releaseVersion))
    {
      if (!latestVersionAccess.booleanValue())
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns true only when the product's latest version is newer than the release version tagged
   * in the key and the type reports access to it. Any missing input is logged and gives false.
   */
  public final boolean pushToUpdateInstallation()
  {
    LicenseType type;
    if ((type = getType()) == null)
    {
      Message.printError("InternalLicense", "Push update installation : no license type");
      return false;
    }
    String productLatestVersion;
    if ((productLatestVersion = type.getProductLatestVersion(this)) == null)
    {
      Message.printError("InternalLicense", "Push update installation : no product latest version");
      return false;
    }
    Boolean productLatestVersionAccess;
    if ((productLatestVersionAccess = type.getProductLatestVersionAccess(this)) == null)
    {
      Message.printError("InternalLicense", "Push update installation : no product latest version access");
      return false;
    }
    LicenseKey key;
    if ((key = getLicenseKey()) == null)
    {
      Message.printError("InternalLicense", "Push update installation : no license key");
      return false;
    }
    String releaseVersion;
    if ((releaseVersion = LicenseTags.getReleaseVersion(key)) == null)
    {
      Message.printError("InternalLicense", "Push update installation : no release version");
      return false;
    }
    Message.print("InternalLicense", "Push update installation : Product Latest Version = " + productLatestVersion);
    Message.print("InternalLicense", "Push update installation : Product Latest Version Access = " + productLatestVersionAccess);
    Message.print("InternalLicense", "Push update installation : Release Version = " + releaseVersion);

    if (isNewerVersionWithAccess(productLatestVersion, releaseVersion, productLatestVersionAccess))
    {
      return true;
    }
    return false;
  }

  /**
   * Mirrors pushToUpdateInstallation, but it is true when a newer version exists and the type
   * reports no access to it.
   */
  public final boolean pushToSellMaintenance()
  {
    LicenseType type;
    if ((type = getType()) == null)
    {
      Message.printError("InternalLicense", "Push sell maintenance : no license type");
      return false;
    }
    String productLatestVersion;
    if ((productLatestVersion = type.getProductLatestVersion(this)) == null)
    {
      Message.printError("InternalLicense", "Push sell maintenance : no product latest version");
      return false;
    }
    Boolean productLatestVersionAccess;
    if ((productLatestVersionAccess = type.getProductLatestVersionAccess(this)) == null)
    {
      Message.printError("InternalLicense", "Push sell maintenance : no product latest version access");
      return false;
    }
    LicenseKey key;
    if ((key = getLicenseKey()) == null)
    {
      Message.printError("InternalLicense", "Push sell maintenance : no license key");
      return false;
    }
    String releaseVersion;
    if ((releaseVersion = LicenseTags.getReleaseVersion(key)) == null)
    {
      Message.printError("InternalLicense", "Push sell maintenance : no release version");
      return false;
    }
    Message.print("InternalLicense", "Push sell maintenance : Product Latest Version = " + productLatestVersion);
    Message.print("InternalLicense", "Push sell maintenance : Product Latest Version Access = " + productLatestVersionAccess);
    Message.print("InternalLicense", "Push sell maintenance : Release Version = " + releaseVersion);

    if (isNewerVersionWithoutAccess(productLatestVersion, releaseVersion, productLatestVersionAccess))
    {
      return true;
    }
    return false;
  }

  /**
   * With all inputs present, the two checks together make this true whenever the latest version is
   * newer than the release version, whatever the access flag says.
   */
  public final boolean hasNotification()
  {
    LicenseType type;
    if ((type = getType()) == null)
    {
      Message.printError("InternalLicense", "Has notification : no license type");
      return false;
    }
    String productLatestVersion;
    if ((productLatestVersion = type.getProductLatestVersion(this)) == null)
    {
      Message.printError("InternalLicense", "Has notification : no product latest version");
      return false;
    }
    Boolean productLatestVersionAccess;
    if ((productLatestVersionAccess = type.getProductLatestVersionAccess(this)) == null)
    {
      Message.printError("InternalLicense", "Has notification : no product latest version access");
      return false;
    }
    LicenseKey key;
    if ((key = getLicenseKey()) == null)
    {
      Message.printError("InternalLicense", "Has notification : no license key");
      return false;
    }
    String releaseVersion;
    if ((releaseVersion = LicenseTags.getReleaseVersion(key)) == null)
    {
      Message.printError("InternalLicense", "Has notification : no release version");
      return false;
    }
    Message.print("InternalLicense", "Has notification : Product Latest Version = " + productLatestVersion);
    Message.print("InternalLicense", "Has notification : Product Latest Version Access = " + productLatestVersionAccess);
    Message.print("InternalLicense", "Has notification : Release Version = " + releaseVersion);

    if (isNewerVersionWithAccess(productLatestVersion, releaseVersion, productLatestVersionAccess))
    {
      return true;
    }
    if (isNewerVersionWithoutAccess(productLatestVersion, releaseVersion, productLatestVersionAccess))
    {
      return true;
    }
    return false;
  }

  /**
   * Adds the granted or revoked log line to validateLicense's result; null means granted.
   */
  private LicenseFailure checkRequest(LicenseRequest request, boolean refreshTimer)
  {
    LicenseFailure failure;
    if ((failure = validateLicense(request, refreshTimer)) == null)
    {
      Message.print("InternalLicense", "License #" + this.instanceId + " is granted");
    }
    else
    {
      Message.print("InternalLicense", "License #" + this.instanceId + " is revoked, reason " + failure.getCode());
    }
    return failure;
  }

  /**
   * Checks run in a fixed order, and the first failure wins. Code 101 is returned for no
   * configuration, 102 for an unknown type, then the type's own online failure, then 103 for no
   * license string and 104 for an undecodable key; after that StandardValidation decides. Any
   * exception becomes code 127.
   */
  private LicenseFailure validateLicense(LicenseRequest request, boolean refreshTimer)
  {
    ensureNotReleased();
    if (this.configuration == null)
    {
      return new LicenseFailure(101, null);
    }
    try
    {
      LicenseType type;
      if ((type = LicenseTypes.getType(this.configuration)) == null)
      {
    	return new LicenseFailure(102, null);
      }
      if (refreshTimer)
      {
        // The type's timer event may change this license, including its configuration, so the
        // configuration is checked and its type resolved again before the timestamps are read.
        type.timerEvent(this);
        if (this.configuration != null)
        {
          LicenseType timestampType = LicenseTypes.getType(this.configuration);
          // The old schedule is dropped. If the type returns no timestamps, the list stays empty,
          // and the periodic license timer drives refreshes instead.
          this.timerTimestamps.clear();
		  long[] timestamps;
          if ((timestamps = timestampType.getTimerEventTimestamps(this)) != null)
          {
            for (long timestamp : timestamps)
            {
              this.timerTimestamps.add(Long.valueOf(timestamp));
            }
            Collections.sort(this.timerTimestamps);
          }
        }
      }
      // Resetting the caches forces every validation to take fresh values from the type instead of
      // reusing results from a previous check.
      this.licenseString = null;
      this.licenseType = -1;
      this.licenseKey = null;

      // Called for its side effect of filling licenseString before the type's online check, which
      // receives this license and may read it.
      getLicenseString();
      LicenseFailure onlineFailure;
      if ((type.isOnline()) && ((onlineFailure = type.getLicenseFailure(this)) != null))
      {
        return onlineFailure;
      }
      if (this.licenseString == null)
      {
      return new LicenseFailure(103, null);
      }
      this.licenseKey = getLicenseKey();

      if (this.licenseKey == null)
      {
    	return new LicenseFailure(104, null);
      }
      String[] bindIdentifiers = LicenseManager.getBindIdentifiers(type, this.configurationContext);
      String productId=getProductId();
      String requestModuleId=request != null ? request.getModuleId() : null;
      LicenseKey key=this.licenseKey;
      if (type.isOnline())
      {
        // Online types use a separate validation routine but receive the same inputs.
        return StandardValidation.isValidOnline(productId,requestModuleId , key, bindIdentifiers);
      }
      return StandardValidation.isValid(productId,requestModuleId , key, bindIdentifiers); 
    }
    catch (Exception exception)
    {
      Message.printError("InternalLicense", exception, "Error while checking license #" + this.instanceId);
    }
    return new LicenseFailure(127, null);
  }

  /**
   * Has no release guard and resolves the type again on each call; it returns null when no
   * configuration is set.
   */
  public final LicenseType getType()
  {
    if (this.configuration == null)
    {
      return null;
    }
    return LicenseTypes.getType(this.configuration);
  }

  /**
   * Returns the live map rather than a copy, so the type's changes persist across calls until
   * setConfiguration clears it.
   */
  public final HashMap<Object, Object> getTypeProperties()
  {
    return this.typeProperties;
  }

  /**
   * Does nothing when there is no configuration or no matching type.
   */
  private void closeLicenseType()
  {
    if (this.configuration == null)
    {
      return;
    }
    LicenseType type;
    if ((type = LicenseTypes.getType(this.configuration)) == null)
    {
      return;
    }
    type.close(this);
  }

  /**
   * Idempotent. The flag is set first, so a publishLicenseState triggered while unregistering
   * returns early.
   */
  public final void release()
  {
    if (this.released)
    {
      return;
    }
    this.released = true;

    LicenseTimer.getTimer().removeListener(this);
    SystemTimer.getTimer1S().removeListener(this);
    ExitManager.getExitManager().removeListener(this);

    closeLicenseType();
  }

  /**
   * First validates with no request and refreshTimer set, which runs the type's timer event and
   * reloads the timestamps; that result is only logged. Each request is then checked without a
   * refresh and notified. An exception for one request is logged, and the remaining requests are
   * still processed.
   */
  public final void publishLicenseState()
  {
    if (this.released)
    {
      return;
    }
    LicenseFailure licenseFailure;
    if ((licenseFailure = checkRequest(null, true)) != null)
    {
      Message.printWarning("InternalLicense", "Revoking license #" + this.instanceId + " because of: " + licenseFailure);
    }
    for (LicenseRequest request : this.requests)
    {
      try
      {
        LicenseFailure requestFailure;
        if ((requestFailure = checkRequest(request, false)) == null)
        {
          request.grantedLicense(this);
        }
        else
        {
          request.revokedLicense(this);
        }
        if (null == requestFailure)
          Message.print("InternalLicense", "Granted request for module " + request.getModuleName() + " by license #" + this.instanceId);
        else
        {
          Message.print("InternalLicense", "Revoked request for module " + request.getModuleName() + " by license #" + this.instanceId);
        }
      }
      catch (Exception exception)
      {
        Message.printError("InternalLicense", exception, "Error while publishing license #" + this.instanceId + " state to " + request);
      }
    }
  }

  /**
   * Two timers feed this method. On the one-second timer, once the earliest timestamp has passed,
   * it is removed and the state is published, at most once per tick. The license timer publishes
   * only when no timestamps are pending. Example: with [1000, 5000] and now 1200, the 1000 entry
   * is removed and a publish follows, which in turn reloads the list from the type.
   */
  public final void timerEvent(Timer timer)
  {
    synchronized (this.timerTimestamps)
    {
      if ((timer == SystemTimer.getTimer1S()) && (this.timerTimestamps.size() > 0))
      {
        long now = new Date().getTime();
        for (int i = 0; i < this.timerTimestamps.size(); i++)
        {
          if (now >= ((Long)this.timerTimestamps.get(0)).longValue())
          {
            Message.print("InternalLicense", "Timestamp timer event for license #" + this.instanceId);
            this.timerTimestamps.remove(0);
            publishLicenseState();
            return;
          }
        }
      }
      if ((timer == LicenseTimer.getTimer()) && (this.timerTimestamps.size() == 0))
      {
        Message.print("InternalLicense", "License timer event for license #" + this.instanceId);
        publishLicenseState();
      }
      return;
    }
  }

  /**
   * Closes the type at exit but neither unregisters the listeners nor marks the license released.
   */
  public final void shutdownEvent()
    throws Exception
  {
    closeLicenseType();
  }

  /**
   * Example output:
   * "[InternalLicense:instance=3,requests='a,b',configuration='online:x',released=false]", with
   * the request module ids joined by commas.
   */
  public final String toString()
  {
    int id = this.instanceId;
    InternalLicense license = this;
    StringBuffer buffer = new StringBuffer();
    for (LicenseRequest request : license.requests)
    {
      if (buffer.length() > 0)
      {
        buffer.append(",");
      }
      buffer.append(request.getModuleId());
    }
    return "[InternalLicense:instance=" + id + ",requests='" + buffer.toString() + "',configuration='" + this.configuration + "',released=" + this.released + "]";
  }

  /**
   * The stored entry is only kept and returned here; no other method of this class reads it.
   */
  protected final ConfigurationStoreEntry getConfigurationEntry()
  {
    return this.configurationEntry;
  }

  protected final void setConfigurationEntry(ConfigurationStoreEntry configurationEntry)
  {
    this.configurationEntry = configurationEntry;
  }


  /**
   * Returns the encoded key only when the property is "encodedString" and the caller class name
   * equals one specific class name. Otherwise it returns the key's string form, which is "null"
   * for a null key.
   */
  static String resolveKeyString(LicenseKey key, String property, String callerClassName)
  {
    if ((property.equals("encodedString")) && (callerClassName.equals("com.torvibex.services.license.LicenseRequestManager")))
    {
      return LicenseEncoder.encode(key);
    }
    return "" + key;
  }

}
