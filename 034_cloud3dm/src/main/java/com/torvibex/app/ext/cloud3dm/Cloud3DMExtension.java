/*
 * Adds a cloud upload panel to the host application's workspace sidebar. createExtension stores
 * the host application and the extension metadata, and builds a CloudUploadPanel that is bound to
 * this instance. openExtension initialises that panel and places its sidebar component in the
 * workspace. doAction passes every action through to the sidebar area. The workspace save and
 * load, wizard and component hooks do nothing. createExtension must run before openExtension or
 * doAction, because uploadPanel stays null until then.
 */
package com.torvibex.app.ext.cloud3dm;

import com.torvibex.app.ext.cloud3dm.control.CloudUploadPanel;
import com.torvibex.app.framework.AbstractExtension;
import com.torvibex.app.framework.Application;
import com.torvibex.app.framework.workspace.DefaultSideBarArea;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.network.I_Service;

import java.util.Properties;

public final class Cloud3DMExtension extends AbstractExtension {
   private Application application;
   private String extensionName;
   private String extensionVersion;
   private String extensionType;
   private DataKey dataKey;
   private CloudUploadPanel uploadPanel;

   public final void createExtension(Application application, I_Service service, String extensionName, String extensionVersion, String extensionType, int extensionID, DataKey dataKey, Properties params) throws Exception {
      this.application = application;
      this.extensionName = extensionName;
      this.extensionVersion = extensionVersion;
      this.extensionType = extensionType;
      this.dataKey = dataKey;
      // The panel is only constructed here; its init call is deferred until openExtension.
      this.uploadPanel = new CloudUploadPanel(this);
   }

   public final void openExtension() throws Exception {
      this.uploadPanel.init();
      // init runs first, and only then is the panel's sidebar component added to the workspace
      // sidebar area.
      this.application.getWorkspace().getSidebarArea().addPanel(this.uploadPanel.getPluginPanelSidebar());
   }

   public final void closeExtension() throws Exception {
   }

   public final String getExtensionName() {
      return this.extensionName;
   }

   public final String getExtensionType() {
      return this.extensionType;
   }

   public final void saveToWorkspace(String saveKey, DataKey dataKey) {
   }

   public final void loadFromWorkspace(String loadKey, DataKey dataKey) {
   }

   public final Object getComponent(String componentKey) {
      // Every componentKey gets null.
      return null;
   }

   public final void activateWizard(String wizardKey) {
   }

   public final Object doAction(String actionKey, Object... args) throws Exception {
      // Every actionKey is handed to checkAction together with this extension's sidebar panel, and
      // the result is returned unchanged.
      return DefaultSideBarArea.checkAction(actionKey, this.application.getWorkspace(), this.uploadPanel.getPluginPanelSidebar());
   }

   public final Application getApplication() {
      return this.application;
   }
}
