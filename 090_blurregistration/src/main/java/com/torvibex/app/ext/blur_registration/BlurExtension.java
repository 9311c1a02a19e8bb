/*
 * Plugs a blur-registration tool into the application workspace as a sidebar panel and a tab
 * panel. createExtension must run first: it stores the application and configuration, then builds
 * BlurSideBar and BlurTab, which reach the configuration, desktop and each other through this
 * extension. openExtension adds both panels to the workspace and brings the tab forward, and
 * closeExtension removes them.
 */
package com.torvibex.app.ext.blur_registration;

import com.torvibex.app.framework.AbstractExtension;
import com.torvibex.app.framework.Application;
import com.torvibex.app.framework.workspace.PluginPanel;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.network.I_Service;
import com.torvibex.tool.setting.Settings;

import java.util.Properties;

public final class BlurExtension extends AbstractExtension {
	private Application application;
	private String extensionName;
	private String version;
	private String extensionType;
	private DataKey configuration;
	private BlurSideBar sideBar;
	private PluginPanel sideBarPanel;
	private BlurTab tab;
	private PluginPanel tabPanel;

	@Override
	public final void createExtension(Application application, I_Service service, String extensionName, String version,
			String extensionType, int extensionId, DataKey configuration, Properties configuration2)
			throws Exception {
		this.application = application;
		this.extensionName = extensionName;
		this.version = version;
		this.extensionType = extensionType;
		// The program may create the extension without a configuration: the key bindings then keep their defaults.
		this.configuration = (configuration != null) ? configuration : new DataKey("BlurRegistration", null);
		Message.print("BlurExtension", "Blur registration config is:");
		this.configuration.print();
		// Must come after the fields above are set, because the sidebar's constructor reads its
		// key bindings from getConfiguration and registers them with the desktop's keyboard
		// manager.
		this.sideBar = new BlurSideBar(this);
		this.sideBarPanel = new PluginPanel(this, this.sideBar.getPanel());
		this.sideBarPanel
				.setLabel(Settings.getLanguage("blur.registration.sidebar.title", "Blur Registration"));

		this.tab = new BlurTab(this);
		this.tabPanel = new PluginPanel(this, this.tab.getPanel());
		this.tabPanel.setLabel(Settings.getLanguage("blur.registration.tab.title", "Blur Registration"));
	}

	final BlurSideBar getSideBar() {
		return this.sideBar;
	}

	final BlurTab getTab() {
		return this.tab;
	}

	/**
	 * The sidebar checks this before it consumes a key action, so its key bindings act only while
	 * the tab is on screen.
	 */
	final boolean isTabShowing() {
		return this.application.getWorkspace().getTabArea().isShowingPanel(this.tabPanel);
	}

	/**
	 * Does nothing if the tab is already showing. It is called on open and again each time a
	 * project file is loaded.
	 */
	final void showTab() {
		if (this.application.getWorkspace().getTabArea().isShowingPanel(this.tabPanel)) {
			return;
		}
		this.application.getWorkspace().getTabArea().showPanel(this.tabPanel);
	}

	@Override
	public final void openExtension() throws Exception {
		// The tab is added after the sidebar and then shown, so opening the extension leaves the
		// tab visible and the key bindings active.
		this.application.getWorkspace().getSidebarArea().addPanel(this.sideBarPanel);
		this.application.getWorkspace().getTabArea().addPanel(this.tabPanel);
		this.showTab();
	}

	@Override
	public final void closeExtension() throws Exception {
		// Removes the two panels added by openExtension. The sidebar and tab objects are kept, so
		// a later openExtension adds the same panels again.
		this.application.getWorkspace().getSidebarArea().removePanel(this.sideBarPanel);
		this.application.getWorkspace().getTabArea().removePanel(this.tabPanel);
	}

	@Override
	public final String getExtensionName() {
		return extensionName;
	}

	@Override
	public final String getExtensionType() {
		return extensionType;
	}

	/**
	 * Workspace save and load keep no state for this extension, so the open project and photo
	 * position are not persisted.
	 */
	@Override
	public final void saveToWorkspace(String rootKey, DataKey dataKey) {
	}

	@Override
	public final void loadFromWorkspace(String rootKey, DataKey dataKey) {
	}

	@Override
	public final Object getComponent(String componentName) {
		return null;
	}

	@Override
	public final void activateWizard(String wizard) {
	}

	@Override
	public final Object doAction(String command, Object... parameters) throws Exception {
		return null;
	}

	public final Application getApplication() {
		return this.application;
	}

	public final UIFDesktop getDesktop() {
		return this.application.getDesktop();
	}

	public final DataKey getConfiguration() {
		return this.configuration;
	}
}
