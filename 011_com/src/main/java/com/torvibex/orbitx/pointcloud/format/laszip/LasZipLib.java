package com.torvibex.orbitx.pointcloud.format.laszip;

import com.sun.jna.Native;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;

/**
 * Loads the native LASzip library (name from setting 'laszip.library', default "laszip") once.
 */
public final class LasZipLib
{	private static LasZipDll dll;
	private static boolean tried;

	private LasZipLib() {}

	/**
	 * The library, or null when it cannot be loaded on this machine.
	 */
	public static synchronized LasZipDll getDll()
	{ if (!tried)
	  { tried = true;
	    String name = Settings.get("laszip.library","laszip");
	    try
	    { dll = Native.load(name,LasZipDll.class);
	      Message.print("LasZipLib","Loaded LASzip library '"+name+"'");
	    }
	    catch (UnsatisfiedLinkError e)
	    { Message.printError("LasZipLib",e,"The LASzip library '"+name+"' is not available");
	    }
	  }
	  return dll;
	}
}
