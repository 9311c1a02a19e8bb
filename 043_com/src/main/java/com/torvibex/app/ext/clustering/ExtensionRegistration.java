package com.torvibex.app.ext.clustering;

import com.torvibex.app.framework.AppExtensionManager;
import com.torvibex.tool.extension.Extension;

/**
 * Makes the extension known to the application by registering the class name of ExtensionManager.
 */
public final class ExtensionRegistration implements Extension{
  /**
   * Returns the description of this extension.
   *
   * @return Description string.
   */
  @Override
  public final String getDescription(){
    return "The 'clustering' application extension";
  }
  /**
   * Registers the clustering extension manager class in the application extension manager.
   *
   * @throws Exception Any exception, that may prevent from successful registration.
   */
  @Override
  public final void register() throws Exception{
    AppExtensionManager.addExtension(ExtensionManager.class.getName());
  }
  /**
   * Un-registers the clustering extension manager class from the application extension manager.
   *
   * @throws Exception Any exception, that may prevent from successful unregistration.
   */
  @Override
  public final void unregister() throws Exception{
    // Uses the same class name as register, so both must change together.
    AppExtensionManager.removeExtension(ExtensionManager.class.getName());
  }
}
