/*
 * Adds a "Movie Maker" action to the application that opens a HUD dialog holding the ControlPanel.
 * createExtension must run first. It reads properties.ini in the extension directory to choose
 * between the desktop 3D viewer and a 2D map viewer, then builds the action, the button and the
 * dialog. It puts the button in the toolbar, or uses a sidebar panel when the framework returns no
 * toolbar. openExtension later looks up the mobile panorama viewer and subscribes to its change
 * events, which refresh the control panel.
 */
package com.torvibex.app.ext.moviemaker;

import com.torvibex.app.ext.moviemaker.control.ControlPanel;
import com.torvibex.app.ext.panorama.PanoramaExtensionUtils;
import com.torvibex.app.ext.panorama.publics.IPanoramaViewer;
import com.torvibex.app.ext.panorama.publics.IPhotoViewer;
import com.torvibex.app.ext.panorama.publics.IViewerListener;
import com.torvibex.orbitx.uif.viewer.MapViewer;
import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.orbitx.uif.viewer.ViewerGroup;
import com.torvibex.tool.Components;

import java.awt.event.ActionEvent;
import java.io.File;

public final class MovieMakerExtension extends com.torvibex.app.framework.AbstractExtension implements IViewerListener, com.torvibex.tool.action.ToolAction.Listener, java.awt.event.ActionListener {

	private com.torvibex.app.framework.Application application;
	private String extensionId;
	private String directory;
	private String extensionType;

	private com.torvibex.tool.action.ToolAction toolAction;
	private javax.swing.JButton button;
	private ControlPanel controlPanel;
	private IPanoramaViewer panoramaViewer;
	private javax.swing.JDialog dialog;

	private boolean use3DMap;

	public String getExtensionName() {
		return "FlyThrough";
	}

	public String getExtensionType() {
		return extensionType;
	}

	public void createExtension(com.torvibex.app.framework.Application application, com.torvibex.tool.network.I_Service service
			, String extensionId, String directory, String type, int position
			, com.torvibex.tool.datakey.DataKey data, java.util.Properties properties) throws Exception {
		this.application = application;
		this.extensionId = extensionId;
		this.directory = directory;
		this.extensionType = type;
		// Uses directory, so it must follow the assignment above; yields false when the file, the
		// key or the reading fails.
		use3DMap = readUse3DMapProperty();
		com.torvibex.tool.message.Message.print("MovieMakerExtension", "Use 3D-map viewer : "+use3DMap);
		// Registering this as listener routes triggers of the action to
		// actionPerformed(ToolAction).
		this.toolAction = com.torvibex.tool.action.ToolAction.create("", "ext.flythrough.open", "Movie Maker", null, this);
		this.button = this.toolAction.createButton();

		// Built before the dialog because the dialog's content pane takes the panel's component.
		this.controlPanel = new ControlPanel(this);
		this.dialog = com.torvibex.tool.ui.OrbitComponents.createDialog(com.torvibex.tool.ui.OrbitComponents.DialogStyle.Hud,
				Components.getParentFrame(application.getContainer()));
		this.dialog.setTitle(com.torvibex.tool.setting.Settings.getLanguage("ext.flythrough.dialog.title", "Flight and Video Export"));
		this.dialog.getContentPane().add(controlPanel.getComponent());
		this.dialog.setSize(320, 500);

		javax.swing.JPanel toolPanel = (javax.swing.JPanel) application.doAction("GetToolBar");
		// With no toolbar panel the same control panel component is also placed in a sidebar panel
		// that copies its label from toolAction.
		if(toolPanel != null) {
			toolPanel.add(button, com.torvibex.tool.layout.HorizontalLayout.place(20));
		} else {
			application.getWorkspace().getSidebarArea().addPanel(new com.torvibex.app.framework.workspace.PluginPanel
					(this, controlPanel.getComponent()).copyFromAction(toolAction)
					.setShortLabel(com.torvibex.tool.setting.Settings.getLanguage("ext.flythrough.username", "Movie Maker")));
		}
	}

	public void openExtension() throws Exception {
		// The lookup runs only while no viewer is cached; if none is found, no listener is added
		// and getPanoramaViewer keeps returning null.
		if(panoramaViewer == null)
			this.panoramaViewer = PanoramaExtensionUtils.getPanoramaViewer(application, "mobile");
		if(panoramaViewer != null)
			panoramaViewer.addViewerListener(this);
	}

	public void closeExtension() throws Exception {

	}

	public void saveToWorkspace(String path, com.torvibex.tool.datakey.DataKey data) {}

	public void loadFromWorkspace(String path, com.torvibex.tool.datakey.DataKey data) {}

	public Object getComponent(String path) {
		return null;
	}

	public void activateWizard(String data) {

	}

	public Object doAction(String action, Object... data) throws Exception {
		return null;
	}

	@Override
	public void actionPerformed(ActionEvent ae) {
		// Clicks from any other source are ignored; both listener paths only show the dialog.
		if(ae.getSource() == button) {
			dialog.setVisible(true);
		}
	}

	public void actionPerformed(com.torvibex.tool.action.ToolAction toolAction) {
		if(toolAction == this.toolAction)
			dialog.setVisible(true);
	}

	// Any value of 'Use3DMap' other than "false" enables the 3D map viewer
	private boolean readUse3DMapProperty() {
		try {
			File file = new File(directory, "/properties.ini");
			com.torvibex.tool.message.Message.print("MovieMakerExtension", "Using Map-3D? Check properties file '"+file.getPath()+"'");
			// A missing file means the 2D map path, with no error printed.
			if(!file.exists()) return false;

			java.util.Properties properties = com.torvibex.tool.resource.Resources.getProperties(file.getPath());
			if(properties == null) return false;

			String value = properties.getProperty("Use3DMap");
			if(value == null) return false;
			// Example: "true", "yes" or an empty value give true; only "false" in any letter case,
			// such as "FALSE", gives false.
			return !value.equalsIgnoreCase("false");
		} catch(Exception ex) {
			com.torvibex.tool.message.Message.printError("MovieMakerExtension", ex, "Error while check property 'Use3DMap'");
			return false;
		}
	}

	public Viewer getSpatialViewer() {
		// In 3D mode the desktop viewer is returned at once and the fallback below is never
		// reached.
		if(use3DMap) {
			return application.getDesktop().getViewerComponent3D().getViewer();
		} else {
			// The first extension exposing a non-empty "ViewerGroup" wins, and its first viewer is
			// returned.
			for(com.torvibex.tool.application.ToolAppExtension extension : application.listExtensions()) {
				ViewerGroup viewerGroup = (ViewerGroup) extension.getComponent("ViewerGroup");
				if(viewerGroup != null) {
					MapViewer[] viewers = viewerGroup.getViewers();
					if(viewers.length > 0)
						return ((Viewer) viewers[0]);
				}
			}
		}
		// Reached only in 2D mode when no extension offered viewers; any failure is logged and
		// yields null.
		try {
			return (Viewer) application.doAction("GetViewer");
		} catch(Exception ex) {
			com.torvibex.tool.message.Message.printError("MovieMakerExtension", ex, "Error while getting spatial viewer");
			return null;
		}
	}

	/**
	 * @return The panorama viewer of the mobile mapping extension, null until one was found on open.
	 */
	public IPanoramaViewer getPanoramaViewer() {
		return panoramaViewer;
	}

	public void changedViewers(IPanoramaViewer panoramaViewer) {
		// Any viewer change only refreshes the control panel; the argument is not used.
		controlPanel.refreshPanel();
	}

	/**
	 * Mode changes are ignored.
	 */
	public void changedViewerMode(IPanoramaViewer panoramaViewer, IPhotoViewer mode) {

	}
}
