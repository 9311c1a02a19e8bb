/*
 * Adds a fixed-height parallel maker to the application's sidebar. createExtension must run first:
 * it stores the application and extension type and builds the maker from the desktop.
 * openExtension then wraps the maker's component in a sidebar panel, and closeExtension removes
 * the sidebar entries registered under this extension.
 */
package com.torvibex.app.ext.constructiontools;

import com.torvibex.app.ext.constructiontools.parallel.FixedHeightParallelMaker;
import com.torvibex.app.framework.AbstractExtension;
import com.torvibex.app.framework.AppExtension;
import com.torvibex.app.framework.Application;
import com.torvibex.app.framework.workspace.PluginPanel;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.network.I_Service;

import java.util.Properties;

public final class ExtensionManager extends AbstractExtension implements AppExtension{
	private Application application;
	private String extensionType;
	/**
	 * Built once per createExtension and reused, so each open shows the same maker component.
	 */
	private FixedHeightParallelMaker parallelMaker;
	public ExtensionManager() {
		
	}

	@Override
	public void closeExtension() throws Exception {
		// Called before createExtension, application is still null and this throws
		// NullPointerException.
		application.getWorkspace().getSidebarArea().removeAll(this);
	}

	@Override
	public void createExtension(Application application, I_Service server_service, String extensionName,
			String filePath, String extensionType, int extension_id, DataKey extensionDataKey, Properties options)
			throws Exception {
		this.application = application;
		this.extensionType = extensionType;
		parallelMaker = new FixedHeightParallelMaker(this.application.getDesktop());
	}

	@Override
	public String getExtensionName() {
		return "ext_constructiontools";
	}

	@Override
	public String getExtensionType() {
		return extensionType;
	}

	@Override
	public void loadFromWorkspace(String tmpDir, DataKey datakey) {
		
	}

	@Override
	public void openExtension() throws Exception {
		// Each call adds a new panel, with a short label for compact display and a full label.
		application.getWorkspace().getSidebarArea().addPanel(new PluginPanel(this,parallelMaker.getComponent()).setShortLabel("Fixed Height Parallel Maker").setLabel("Fixed Height Parallel Maker..."));
	}

	@Override
	public void saveToWorkspace(String tmpDir, DataKey datakey) {
		
	}

	@Override
	public Object getComponent(String iconPropName) {
		// Returns null for every icon property name.
		return null;
	}

	@Override
	public void activateWizard(String title) {
		
	}

	public Application getTorviBex() {
		return application;
	}

}
