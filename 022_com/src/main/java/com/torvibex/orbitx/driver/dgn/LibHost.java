/*
 * Loads the native DGN wrapper library through JNA once per process and hands the shared instance
 * to callers. Before loading, it prepends the SDK's Dlls directory, in Windows form, to PATH so
 * the wrapper's dependent DLLs can be found. The instance is guarded by instanceLock, and a
 * thread-local flag makes each calling thread run the library's thread-host initialization once.
 * Callers use LIB_CALL_LOCK around their library work and check the status strings with
 * isMethodCallOK.
 */
package com.torvibex.orbitx.driver.dgn;

import com.torvibex.tool.Strings;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.library.Library;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.sun.jna.Native;
import com.sun.jna.WString;

import java.io.File;

public class LibHost {
  /**
   * Stays null while the wrapper DLL cannot be found, so getLibInstance returns null and retries
   * the load on the next call.
   */
  private static LibDgnPlatformSDK libInstance = null;
  private static Object instanceLock = new Object();
  public static Object LIB_CALL_LOCK = new Object();
  /**
   * A null value on a thread means InitializeThreadHost has not yet run on that thread.
   */
  private static ThreadLocal<Boolean> threadInitialized = new ThreadLocal<Boolean>();
  
  private LibHost() {}

  public static String getDgnPlatformSdkDir() {
    String rc = Settings.replaceMetaMappings(Settings.get("dgn.platform.sdk.dir",
        "<SYSTEMPATH>/software/dgnplatformsdk"));
    return rc;
  }

  public static boolean hasDgnPlatformSdk() {
    // The presence of this one DLL is the only test for an installed SDK.
    String fn = getDgnPlatformSdkDir() + "/Dlls/Bentley5.dll";
    if (FileSystem.fileExists(fn)) {
      return true;
    }
    else {
      return false;
    }
  }

  public static LibDgnPlatformSDK getLibInstance() throws Exception {
    String clazz = "LibHost";
    synchronized (instanceLock) {
      if (libInstance == null) {
        String dir = getDgnPlatformSdkDir() + "/Dlls";
        // Collapses double slashes and then switches to backslashes, so a setting such as
        // "C:/sw//dgn" becomes "C:\sw\dgn\Dlls".
        String win_dir = Strings.replace(dir, "//", "/");
        win_dir = Strings.replace(win_dir, "/", "\\");
        String newPath = win_dir + ";";
        String locPath = Settings.getEnv("PATH");
        // Matching with the trailing ";" keeps repeated loads from prepending the directory twice.
        if (!locPath.contains(newPath)) {
          // Add the path of the DGN libraries and their dependencies
          Settings.setEnv("PATH", newPath + locPath);
          Message.print(clazz, "Updating the application PATH to include DGN DLL dir '" + win_dir + "'");
        }
        
        File dgnWrapperLib = Library.findLibrary("DgnPlatformWrapper.dll");
        if (dgnWrapperLib != null && dgnWrapperLib.exists()) {
          // synchronizedLibrary makes JNA serialize every native call on this instance across
          // threads.
          libInstance = (LibDgnPlatformSDK) Native.synchronizedLibrary(Native.load(dgnWrapperLib.getPath(), LibDgnPlatformSDK.class));
        }
      }
      // Runs even when the instance already existed, so each new thread gets its own host
      // initialization exactly once.
      if (libInstance != null && threadInitialized.get() == null) {
        threadInitialized.set(Boolean.TRUE);
        WString rc = libInstance.InitializeThreadHost();
        Message.print(clazz, "Initialized DGN library thread: " + rc);
      }
    }
    return libInstance;
  }

  /**
   Return true if status OK, false if not.
  */
  public static boolean isMethodCallOK(WString status, String method) {
    String clazz = "LibHost";
    if (status == null) {
      Message.print(clazz, "Got null status after call to dgn method '" + method + "'");
      return false;
    }
    else if (!status.toString().equals("ok")) {
      Message.print(clazz, "Got status (" + status + ") after call to dgn method '" + method + "'");
      return false;
    }
    return true;
  }
}
