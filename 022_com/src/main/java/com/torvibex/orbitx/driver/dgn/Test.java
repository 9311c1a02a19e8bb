/*
 * Command-line check of the DGN driver that initializes the application and exits with code 1 when
 * the SDK DLL is missing. It then opens a fixed DGN file and saves it beside itself with an ".ovf"
 * suffix. It also implements the element-info callback, which prints each string it receives.
 */
package com.torvibex.orbitx.driver.dgn;

import com.torvibex.tool.message.Message;
import com.torvibex.tool.start.Start;
import com.sun.jna.WString;

/**
This class is used in testing the DGN library.
 *
 */
public class Test implements LibDgnPlatformSDK.ListDgnElementsCallback {
  private Test() {
    
  }
  
  @Override
  public void elementInfoCallback(WString info) {
    Message.print("Test", "ELEMENT-INFO-CALLBACK '" + info + "'");
  }

  public static void main(String[] args) throws Exception {
    String clazz = "Test";
    Message.print(clazz, "Test");
    Start.init(args);
    
    if (!LibHost.hasDgnPlatformSdk()) {
      Message.print(clazz, "DGN platform SDK not found in '" + LibHost.getDgnPlatformSdkDir() + "'");
      Start.exit(1);
    }
    
    // Holds the shared call lock so that other users of the native library cannot interleave with
    // this read and save.
    synchronized (LibHost.LIB_CALL_LOCK) {
      String file = "D:\\data\\junk\\testdata\\sampletown_percelen_export2.dgn";
      DGNModelReader.openDataSet(file).saveFile(file + ".ovf", false, true);
    }
    
    Message.print(clazz, "Done");
    System.exit(0);
  }
}
