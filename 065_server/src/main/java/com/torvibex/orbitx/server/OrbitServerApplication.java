package com.torvibex.orbitx.server;

import com.torvibex.tool.application.ToolAppExtension;
import com.torvibex.tool.application.ToolApplication;
import com.torvibex.tool.application.ToolApplicationListener;
import com.torvibex.tool.application.ToolWorkspace;
import com.torvibex.tool.license.LicenseKey;
import com.torvibex.tool.login.ServerLogin;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.ui.component.OMenuButton;
import com.torvibex.tool.ui.component.OToolBar;

import java.awt.Container;

import javax.swing.JFrame;
import javax.swing.JMenuBar;

/**
 * ToolApplication for the server, which has no user interface. Every UI accessor returns null,
 * listener and preference calls do nothing, and only the license key is taken from the server.
 */
final class OrbitServerApplication implements ToolApplication {

  private OrbitServer server;

  OrbitServerApplication(OrbitServer server) {
    this.server = server;
  }

  /**
   * Add a new listener.
   *
   * @param listener
   */
  @Override
  public final void addListener(ToolApplicationListener listener) {

  }

  /**
   * Remove a listener.
   *
   * @param listener
   */
  @Override
  public final void removeListener(ToolApplicationListener listener) {

  }

  /**
   * Return the application container.
   *
   *
   */
  @Override
  public final Container getContainer() {
    // There is no Swing container, frame or menu bar, so callers must accept null from these
    // accessors.
    return null;
  }

  /**
   * Return the application frame.
   *
   *
   */
  @Override
  public final JFrame getFrame() {
    return null;
  }

  /**
   * Return the application menu bar.
   *
   *
   */
  @Override
  public final JMenuBar getMenuBar() {
    return null;
  }

  /**
   * Return the resources menu,
   *
   */
  @Override
  public final OMenuButton getResourcesMenu() {
    return null;
  }

  /**
   * Return the application tool bar.
   *
   *
   */
  @Override
  public final OToolBar getToolBar() {
    return null;
  }

  /**
   * Return the tool workspace currently used.
   *
   *
   */
  @Override
  public final ToolWorkspace getToolWorkspace() {
    return null;
  }

  /**
   * Return a component.
   *
   * @param id The internal component id.
   */
  @Override
  public final Object getComponent(String id) {
    return null;
  }

  /**
   * List all the extensions installed.
   *
   */
  @Override
  public final ToolAppExtension[] listExtensions() {
    // Returns an empty array rather than null, so callers can loop over the result without a null
    // check.
    return new ToolAppExtension[0];
  }

  /**
   * Find an extension by class name.
   *
   * @param extName
   */
  @Override
  public final ToolAppExtension findExtension(String extName) {
    // No extensions are installed, so each lookup returns null for any name or class.
    return null;
  }

  /**
   * Find an extension by class. The operation will search for extension
   * instance that match with the given class type, or that inherent from it.
   *
   * @param extClass
   */
  @Override
  public final <T> T findExtension(Class<T> extClass) {
    return null;
  }

  /**
   * Return the specified extension.
   *
   * @param extName
   */
  @Override
  public final ToolAppExtension getExtension(String extName) {
    return null;
  }

  /**
   * Make 'file' relative to the workspace directory of the current
   * application only (return 'file' otherwise).
   *
   * @param applicationId
   * @param file
   */
  @Override
  public final String makeRelativeToWorkspace(String applicationId, String file) {
    // There is no workspace directory, so the path is returned unchanged whatever the
    // applicationId.
    return file;
  }

  /**
   * Make, for each of the elements, 'file' absolute from the workspace
   * directory of the current application only (return each element of
   * 'file' otherwise).
   *
   * @param applicationId
   * @param file
   */
  @Override
  public final String makeAbsoluteFromWorkspace(String applicationId, String file) {
    return file;
  }

  /**
   * Obtain the license key for this application.
   *
   *
   */
  @Override
  public final LicenseKey getLicenseKey() {
    // A RuntimeException from the server is logged and turned into a null return. Callers must
    // handle a missing license key rather than catch an exception.
    try {
      return server.getLicenseKey();
    }
    catch (RuntimeException ex) {
      Message.printError("OrbitServerApplication", ex, "Error while getting license");
      return null;
    }
  }

  /**
   * Return the current server login to application services.
   *
   */
  @Override
  public final ServerLogin getServerLogin() {
    // There is no server login. The user name, login and group accessors below all return null,
    // which their contracts define as "no login information".
    return null;
  }

  /**
   * Return the user name to identify the current user, or null if login
   * has not been performed.
   *
   */
  @Override
  public final String getUserDisplayName() {
    return null;
  }

  /**
   * Return the user login name, or null if there is no login information.
   *
   */
  @Override
  public final String getUserLoginName() {
    return null;
  }

  /**
   * Return the user login password, or null if there is no login information.
   *
   */
  @Override
  public final String getUserLoginPassword() {
    return null;
  }

  /**
   * Return the name of the group containing the user workspace, or null if
   * there is no sharing.
   *
   */
  @Override
  public final String getUserGroupLoginName() {
    return null;
  }

  /**
   * Execute a registered action. The object returned by this operation is
   * specific to the requested action. If the action fails, an exception is
   * thrown.
   *
   * @param actionId Action identification.
   * @param params
   */
  @Override
  public final Object doAction(String actionId, Object... params) throws Exception {
    // Every actionId gives null and nothing is thrown, even though the signature allows an
    // exception.
    return null;
  }

  /**
   * Open the requested item in the preference panel of the application.
   *
   * @param category of the item. Can be null.
   * @param item to be opened. Can be null.
   */
  @Override
  public final void openPreferenceItem(String category, String item) {

  }

  /**
   * Show the detector in the preference panel of the application.
   *
   * @param detectorId
   */
  @Override
  public final void showDetectorInPreferencePanel(String detectorId) {

  }

}
