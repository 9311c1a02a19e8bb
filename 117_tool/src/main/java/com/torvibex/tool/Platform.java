package com.torvibex.tool;

/**
* Behavior depending to the current platform and methods for guessing it
*/ 
public final class Platform
{
	private static String platformName = null;

	/* ------------------------------------------------------------ */
	/**
	* Constructor
	*/
	private Platform()
		{ }

	/* ------------------------------------------------------------ */
	/**
	* Get the name of the current platform (computed once and cached)
	* @return  string
	*/
    public static String getPlatformName()
    {
        // The name is computed on the first call only, and later calls return the cached value.
        if (platformName == null) 			// *** check first execution
		{
			String os = "unknown";
			// The empty default avoids a null when the property is absent. Lowercasing makes the
			// matches below case-insensitive.
			String name = System.getProperty("os.name","").toLowerCase();
			if ((name.indexOf("windows")>=0)) os = "win"; 
			else if ((name.indexOf("mac")>=0)) os = "mac"; 
			else if ((name.indexOf("linux")>=0)) os = "linux";
			if (os.equals("win")) 
			{	
				String arch = System.getProperty("os.arch","").toLowerCase();
				// Only "amd64" maps to win64. Any other architecture gives win32.
				os = os + (arch.equals("amd64")?"64":"32");
			}
			if (os.equals("mac"))
			{
				String arch = System.getProperty("os.arch","").toLowerCase();	// "ppc", "i386" or "x86_64"
				// Architectures not listed here leave the name as plain "mac". Linux never gets an
				// architecture suffix.
				if (arch.equals("ppc"))    os = os + "ppc";
				if (arch.equals("i386"))   os = os + "32";
				if (arch.equals("x86_64")) os = os + "64";
			}
            platformName = os; 
		}
        return platformName;
    }       
	
	/* ------------------------------------------------------------ */
	/**
	* Check whether the OS name starts with "mac os x"
	*/
    public static boolean isOSX()
    {
         // This is not cached: the property is read and lowercased on every call.
         String os_property = System.getProperty("os.name");
         os_property = os_property.toLowerCase();
         return os_property.startsWith("mac os x");
    }

	/* ------------------------------------------------------------ */
	/**
	* JVM method
	*/
	public static boolean isJVM()
	{
		return true;
	}
	
}
