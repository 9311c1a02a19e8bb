/*
 * Runs a desktop sign-in on its own thread and hands the login data to
 * CloudUploadPanel.responseIMSLogin. startAction starts a new thread on this runnable each time it
 * is called. busy() reports the flag that is set while the login call runs. The environment from
 * CloudUploadControl.getEnvironment chooses between the production and QA login.
 */
package com.torvibex.app.ext.cloud3dm.control;

import com.torvibex.platform.bentley.ims.BentleyDesktopLogin;
import com.torvibex.platform.bentley.ims.IMSLogin;
import com.torvibex.tool.message.Message;

public final class DoBentleyDesktopLogin implements Runnable {
   private CloudUploadPanel uploadPanel;
   private boolean busyFlag;

   public DoBentleyDesktopLogin(CloudUploadPanel uploadPanel) {
      this.uploadPanel = uploadPanel;
   }

   public final boolean busy() {
      return this.busyFlag;
   }

   @Override
   public final void run() {
      try {
         this.busyFlag = true;
         IMSLogin loginData;
         String env = CloudUploadControl.getEnvironment();
         // "live" in any letter case selects production; any other value selects QA. A null
         // environment throws here, and the exception is caught and logged.
         if (env.equalsIgnoreCase("live")) {
            loginData = BentleyDesktopLogin.desktopLoginProd(BentleyDesktopLogin.scopes(new String[]{"orbit-3dm"}));
         } else {
            loginData = BentleyDesktopLogin.desktopLoginQA(BentleyDesktopLogin.scopes(new String[]{"orbit-3dm"}));
         }

         // The flag is cleared before the callback. On failure the finally block clears it, and
         // responseIMSLogin is never called.
         this.busyFlag = false;
         this.uploadPanel.responseIMSLogin(loginData);
      } catch (Exception e) {
         Message.printError("DoBentleyDesktopLogin", e, "Error while doing the action");
      } finally {
         this.busyFlag = false;
      }
   }

   public final void startAction() {
      Thread runPrg = new Thread(this);
      runPrg.start();
   }
}
