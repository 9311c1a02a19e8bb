package com.torvibex.orbitx.driver.gpx;

import com.torvibex.orbit.system.dataset.driver.ResourceDriverManager;
import com.torvibex.tool.extension.Extension;

/**
 * Register the driver in the resource driver manager
 */
public final class GPXExtension implements Extension {

  /**
   * Return the description of this extension
   * 
   * @see Extension#getDescription()
   */
  public final String getDescription() {
    return "GPX extension to the orbit resource driver API";
  }

  /**
   * Register the driver
   * 
   * @see Extension#register()
   */
  public final void register() throws Exception {
    // The driver is registered by its class name, not as an instance.
    ResourceDriverManager.addDriver(GPXDriver.class.getName());
  }

  /**
   * Unregister the driver
   * 
   * @see Extension#unregister()
   */
  public final void unregister() throws Exception {
    // Uses the same name as register, so that the same entry is removed.
    ResourceDriverManager.removeDriver(GPXDriver.class.getName());
  }

}
