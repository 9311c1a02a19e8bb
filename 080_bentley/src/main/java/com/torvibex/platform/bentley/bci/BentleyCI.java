/*
 * Reads the product id from the application's license, looks up that product's name, and takes the
 * Bentley version string. It then finds the native library named by a setting, loads it through
 * JNA, and switches it to detached mode before initializing it with that name and version. Each
 * missing piece on the way stops the check with its own status code.
 */
package com.torvibex.platform.bentley.bci;

import com.torvibex.platform.bentley.product.ProductDeclaration;
import com.torvibex.platform.bentley.product.Products;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.Versions;
import com.torvibex.tool.application.ToolApplication;
import com.torvibex.tool.library.Library;
import com.torvibex.tool.license.LicenseKey;
import com.torvibex.tool.license.LicenseTag;
import com.torvibex.tool.license.LicenseTags;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.start.Start;
import com.sun.jna.Native;
import com.sun.jna.WString;

import java.io.File;

public final class BentleyCI {
   private BentleyCI() {
   }
   
   /**
    * Returns 0 on success, a code from 1 to 9 for the first step that finds nothing, or -1 when
    * any step throws; the exception is logged rather than passed on.
    */
   public static int check() {
      try {
         Message.print("BentleyCI", "Getting the application properties");
         ToolApplication application = Start.getApplication();
         
         if (application == null) {
            return 1;
         }
      
         LicenseKey license = application.getLicenseKey();
         
         if (license == null) {
            return 2;
         }
         
         LicenseTag tag = license.findTag(LicenseTags.V2_PRODUCT_ID);
         
         if (tag == null) {
            return 3;
         }
         
         String productValue = tag.getValue();
         
         if (productValue == null) {
            return 4;
         }
         
         // An id of 0 is rejected with code 5, so the second argument, 0, doubles as the "no
         // usable id" marker.
         int productId = Numbers.getInteger(productValue, 0);
         
         if (productId == 0) {
            return 5;
         }
         
         ProductDeclaration product = Products.findById(productId);
         
         if (product == null) {
            return 6;
         }
         
         String applicationName = product.name;
         String applicationVersion = Versions.getBentleyVersion();
         
         Message.print("BentleyCI", "The application name is '" + applicationName + "'");
         Message.print("BentleyCI", "The application version is '" + applicationVersion + "'");
         
         // The library name can be overridden by the setting "bentley.ci.library"; otherwise
         // "Bentley.CI.dll" is searched for.
         String libName = Settings.get("bentley.ci.library", "Bentley.CI.dll");
         File libFile = Library.findLibrary(libName);
         
         if (libFile == null) {
            return 7;
         }
         
         if (!libFile.exists()) {
            return 8;
         }
         
         // The canonical path of the file that was found and checked is handed to JNA, so that
         // exact file is loaded.
         String libFilename = libFile.getCanonicalPath();
         BentleyLibCI BentleyLibCI = Native.load(libFilename, BentleyLibCI.class);
         
         if (BentleyLibCI == null) {
            return 9;
         }
         
         Message.print("BentleyCI", "The library file is '" + libFilename + "'");
         Message.print("BentleyCI", "Setting detach mode");
         // Detached mode is set on the library before Initialize is called, and that order is kept
         // here.
         BentleyLibCI.BentleyCI_SetDetachedMode();
         Message.print("BentleyCI", "Calling init");
         BentleyLibCI.BentleyCI_Initialize(new WString(applicationName), new WString(applicationVersion));
         Message.print("BentleyCI", "The application was initialized");
   
         return 0;
      }
      catch (Exception e) {
         Message.printError("BentleyCI", e, "Error");
         return -1;
      }
   }
}
