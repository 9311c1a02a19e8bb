package com.torvibex.orbitx.server.iosx.wms;

/**
 * <b><code>WMSVersion</code></b>
 * <p>
 * A WMS version number consisting of major, minor and release parts.
 */
public final class WMSVersion
{
  /**
   * An array that contains the known WMS versions from the most current to the
   * least current one.
   */
  private static final WMSVersion[] KNOWN_VERSIONS =
      new WMSVersion[]
      {
        new WMSVersion(1, 1, 1)
      };

  // the version numbers
  private int major;
  private int minor;
  private int release;
  
  /**
   * Create a new WMS version instance.
   * 
   * @param m_Major
   *          The major version.
   * @param m_Minor
   *          The minor version.
   * @param m_Release
   *          The release version.
   */
  public WMSVersion(int m_Major, int m_Minor, int m_Release)
  {
    major = m_Major;
    minor = m_Minor;
    release = m_Release;
  }
  
  /**
   * Check whether a given version is before this version.
   * 
   * @param m_Version
   *          Another version to compare to.
   * 
   * @return <code>true</code> if the other version is before this one.
   */
  public final boolean before(WMSVersion m_Version)
  {
    if (m_Version.major != major)
    {
      if (m_Version.major < major)
        return true;
      return false;
    }
    
    if (m_Version.minor != minor)
    {
      if (m_Version.minor < minor)
        return true;
      return false;
    }

    if (m_Version.release != release)
    {
      if (m_Version.release < release)
        return true;
      return false;
    }
    
    return false;
  }
  
  /**
   * Check whether a given version is after this version.
   * 
   * @param m_Version
   *          Another version to compare to.
   * 
   * @return <code>true</code> if the other version is after this one.
   */
  public final boolean after(WMSVersion m_Version)
  {
    if (m_Version.major != major)
    {
      if (m_Version.major > major)
        return true;
      return false;
    }
    
    if (m_Version.minor != minor)
    {
      if (m_Version.minor > minor)
        return true;
      return false;
    }

    if (m_Version.release != release)
    {
      if (m_Version.release > release)
        return true;
      return false;
    }
    
    return false;
  }
  
  /**
   * Check whether this version same as a given one.
   * 
   * @param m_Version
   *          Another version to compare to.
   * 
   * @return <code>true</code> if this version is the same as the other.
   */
  public final boolean same(WMSVersion m_Version)
  {
    return m_Version.major == major &&
           m_Version.minor == minor &&
           m_Version.release == release;
  }
  
  /**
   * Retrieve the string representatifon of this version.
   * 
   * @return The string repesentation.
   */
  public final String getString()
  {
    return "" + major + "." + minor + "." + release;
  }
  
  /**
   * Retrieve the string representatifon of this version.
   * 
   * @return The string repesentation.
   */
  @Override
  public final String toString()
  {
    return getString();
  }
  
  /**
   * Create a version out of version data.
   * 
   * @param m_Version
   *          The version data in the form "major.minor.release".
   * 
   * @return The created version.
   */
  public static WMSVersion create(String m_Version)
  {
    int pos = m_Version.indexOf('.');
    int major = Integer.parseInt(m_Version.substring(0, pos));
    m_Version = m_Version.substring(pos + 1);
    
    pos = m_Version.indexOf('.');
    int minor = Integer.parseInt(m_Version.substring(0, pos));
    m_Version = m_Version.substring(pos + 1);
    int release = Integer.parseInt(m_Version);
    
    return new WMSVersion(major, minor, release);
  }
  
  /**
   * Negotiate a WMS version from a proposed version.
   * 
   * @param m_ProposedVersion
   *          The proposed version.
   * 
   * @return The negotiated version.
   */
  public static WMSVersion negotiate(WMSVersion m_ProposedVersion)
  {
    // return the supported version when it equals the proposed version
    for (int i = 0; i <= 0; i++)
      if (m_ProposedVersion.same(KNOWN_VERSIONS[0]))
        return KNOWN_VERSIONS[i];
    
    // return the supported version when the proposed version is older
    WMSVersion result = KNOWN_VERSIONS[0]; 
    if (result.before(m_ProposedVersion))
      return result;
    
    // otherwise fall back to the supported version as well
    result = KNOWN_VERSIONS[0];
    return result;
  }
}
