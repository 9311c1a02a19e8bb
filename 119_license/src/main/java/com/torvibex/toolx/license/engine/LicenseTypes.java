/*
 * Lists the available license types, where a boolean setting decides whether the network adapter
 * type replaces the activation type. A configuration is matched to a type by its "name:" prefix.
 * getTypes builds new instances on each call, so each lookup returns a fresh type object. It also
 * maps numeric license type codes to display text.
 */
package com.torvibex.toolx.license.engine;

import com.torvibex.tool.Numbers;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.toolx.license.LicenseType;

public final class LicenseTypes
{
  public static final String NETWORK_ADAPTER = "networkadapter";
  public static final String REGISTRY = "registry";
  public static final String ONLINE = "online";
  public static final String ACTIVATION = "activation";
  public static final String INSTALLER = "installer";
  public static final String CONNECT = "connect";

  private LicenseTypes()
  {
  }

  public static boolean isNetworkTypeEnabled()
  {
	boolean enable;
	// false is passed as the default when the setting is read.
	return enable=Numbers.getBoolean(Settings.get("system.license.type.network.enable"),false);
  }

  /**
   * Four types in either case; the order decides which type getType finds first.
   */
  public static LicenseType[] getTypes()
  {
    if (isNetworkTypeEnabled())
    {
      return new LicenseType[] { new TypeNetworkAdapter(), new TypeInstaller(), new TypeOnline(), new TypeConnect() };
    }
    
    return new LicenseType[] { new TypeActivation(), new TypeInstaller(), new TypeOnline(), new TypeConnect() };
  }

  /**
   * The match is a case-sensitive prefix test on the type name followed by a colon. When nothing
   * matches, every available name is logged and null is returned.
   */
  public static LicenseType getType(String config)
  {
    for (LicenseType type : getTypes())
    {
      if (config.startsWith(type.getName() + ":"))
      {
        return type;
      }
    }
    Message.printWarning("LicenseTypes", "Failed to get type of license config '" + config + "', available types are:");
    for (LicenseType type : getTypes())
    {
      Message.print("LicenseTypes", "Type '" + type.getName() + "'");
    }
    return null;
  }

  /**
   * Example: for a type named "t", "t:abc" gives "abc"; an unmatched configuration gives null.
   */
  public static String stripType(String config)
  {	  
    LicenseType type;
    if ((type = getType(config)) == null)
    {
      return null;
    }

    return config.substring((type.getName() + ":").length());
  }

  /**
   * Unlike getType, this matches the bare name without regard to case and throws for an unknown
   * name instead of returning null.
   */
  public static LicenseType create(String typeName)
  {
    for (LicenseType type : getTypes())
    {
      if (type.getName().equalsIgnoreCase(typeName))
      {
        return type;
      }
    }
    throw new IllegalArgumentException("LicenseTypes : Unknown license type '" + typeName + "'");
  }

  /**
   * -1 is the same marker InternalLicense.getLicenseType returns when no type could be resolved.
   */
  public static String getMessageLicenseType(int licenseType)
  {
    if (licenseType == -1)
    {	  
      return "An error occurred to determine the license type.";
     }
    else if (licenseType == 0)
    {
      return "License type: Unknown.";
    }
    else if (licenseType == 1)
    {
      return "License type: Commercial Use.";
    }
    else if (licenseType == 2)
    {
      return "License type: Academic Use.";
    }
    else if (licenseType == 3)
    {
      return "License type: Home Use.";
    }
    else if (licenseType == 4)
    {
      return "License type: Non-Commercial Use.";
    }
    else if (licenseType == 5)
    {
      return "License type: Trial.";
    }
    else if (licenseType == 6)
    {
      return "License type: Evaluation.";
    }
    else
    {
      return "Unknown License Type : " + licenseType;
    }
  }
  
  /**
   * Codes 1 to 6 get a title suffix; 0, -1 and any other value get an empty string.
   */
  public static String getOrbitFrameTitle(int licenseType)
  {
    if (licenseType == 1)
    {
      return " - Commercial License";
    }
    else if (licenseType == 2)
    {
      return " - Academic License";
    }
    else if (licenseType == 3)
    {
      return " - Homse Use License";
    }
    else if (licenseType == 4)
    {
      return " - Non-Commercial License";
    }
    else if (licenseType == 5)
    {
      return " - Trial License";
    }
    else if (licenseType == 6)
    {
      return " - Evaluation License";
    }
    return "";
  }
  
}
