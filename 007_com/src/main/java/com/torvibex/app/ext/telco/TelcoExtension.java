package com.torvibex.app.ext.telco;

import com.torvibex.app.ext.telco.control.ControlPanel;
import com.torvibex.app.framework.AbstractExtension;
import com.torvibex.app.framework.Application;
import com.torvibex.app.framework.workspace.PluginPanel;
import com.torvibex.app.framework.workspace.SideBarArea;
import com.torvibex.app.framework.workspace.SideBarAreaListener;
import com.torvibex.app.framework.workspace.Workspace;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.tool.application.ToolWorkspace;
import com.torvibex.tool.application.WorkspaceElementListener;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.network.I_Service;

import java.io.File;
import java.util.Properties;

/**
 * Telco extension.
 * @see AbstractExtension
 */
public final class TelcoExtension extends AbstractExtension implements
        SideBarAreaListener, WorkspaceElementListener {

  /**
   * The TorviBex application.
   */
  private Application application;

  /**
   * Extension name.
   */
  private String extensionName;

  /**
   * Extension path.
   */
  private String extensionPath;

  /**
   * Extension type.
   */
  private String extensionType;

  /**
   * Data key of extension.
   */
  private DataKey dataKey;

  /**
   * The control panel of the Telco plugin.
   */
  private ControlPanel controlPanel;

  /**
   * The sidebar area
   */
  private SideBarArea sideBarArea;

  /**
   * The plugin panel for the Telco plugin
   */
  private PluginPanel pluginPanel;

  @Override
  public final String getExtensionName() {
    return extensionName;
  }

  @Override
  public final String getExtensionType() {
    return extensionType;
  }

  @Override
  public final File getExtensionDirectory() {
    // Valid only after createExtension has set extensionPath; new File(null) throws
    // NullPointerException.
    return new File(extensionPath);
  }

  @Override
  public final void saveToWorkspace(final String s, final DataKey dataKey) {
    //no needed
  }

  @Override
  public final void loadFromWorkspace(final String s, final DataKey dataKey) {
    //no needed
  }

  @Override
  public final Object getComponent(final String s) {
    // No named components, wizards or actions are exposed, so every name gives null or does
    // nothing.
    return null;
  }

  @Override
  public final void activateWizard(final String s) {
    //no needed
  }

  @Override
  public final Object doAction(final String s, final Object... objects) throws Exception {
    return null;
  }

  @Override
  public final void createExtension(final Application application,
                                    final I_Service iService,
                                    final String extensionName,
                                    final String extensionPath,
                                    final String extensionType,
                                    final int i,
                                    final DataKey dataKey,
                                    final Properties properties) throws Exception {
    //The TorviBex application
    this.application = application;

    //Extension name
    this.extensionName = extensionName;

    //Extension path
    this.extensionPath = extensionPath;

    //Extension type
    this.extensionType = extensionType;

    //Data key
    this.dataKey = dataKey;
    // The data key may be null, so its contents are printed only when one was passed in.
    String message = "The properties of the 'telco' extension are : ";
    Message.print(TelcoExtension.class.getSimpleName(), message);
    if (null != dataKey) {
      dataKey.print();
    }

    //The control panel of the Telco plugin
    controlPanel = new ControlPanel(this);

    //The sidebar area
    sideBarArea = getWorkspace().getSidebarArea();

    //The plugin panel for the Telco plugin
    pluginPanel = new PluginPanel(this, controlPanel.getComponent()).
                        setLabel(ControlPanel.TELCO_NAME);

    //Add panel to the sidebar area
    sideBarArea.addPanel(pluginPanel);

    //Add the current instance as a workspace element
    //listener and sidebar area listener
    getWorkspace().addElementListener(this);
    // pluginPanel is already assigned here, so the identity check in changedVisiblePanel can match
    // this extension's own panel.
    sideBarArea.addListener(this);
  }

  @Override
  public final void openExtension() throws Exception {
    //no needed
  }

  @Override
  public final void closeExtension() throws Exception {
    sideBarArea.removeListener(this);
    sideBarArea.removePanel(pluginPanel);
  }

  /**
   * Gets the current application.
   * @return The current application
   */
  public final Application getApplication() {
    return application;
  }

  /**
   * Gets the current workspace.
   * @return The current TorviBex workspace
   */
  public final Workspace getWorkspace() {
    // Depends on application, which is set only in createExtension; calling this earlier throws
    // NullPointerException.
    return getApplication().getWorkspace();
  }

  /**
   * Gets the desktop of the current application
   * @return Current desktop
   */
  public final UIFDesktop getDesktop() {
    return getApplication().getDesktop();
  }

  @Override
  public final void changedWorkspaceElement(final ToolWorkspace toolWorkspace,
                                            final String action,
                                            final String elementName) {
    // action is dereferenced directly and must not be null; elementName may be null. Only the GL
    // map viewer becoming visible redisplays the highlight volumes.
    if (action.equals("setElementVisible") && null != elementName) {
      if (elementName.equals("torvibex_mapGL")) {
        controlPanel.displayHighlightVolumesWhenChangeViewerToGL();
      }
    }
  }

  @Override
  public final void changedVisiblePanel(final SideBarArea sideBarArea,
                                        final PluginPanel plugin,
                                        final boolean visible) {
    // Only events with visible false go on, and only for this extension's own panel, compared by
    // identity.
    if (visible) {
      return;
    }
    if (this.pluginPanel == plugin) {
      controlPanel.selectDataSetInComboBoxWhenOpeningSidebarFirstTime();
    }

  }
}
