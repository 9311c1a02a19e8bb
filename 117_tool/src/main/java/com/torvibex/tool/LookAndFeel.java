package com.torvibex.tool;

import com.torvibex.tool.message.Message;

import java.awt.Window;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Installs the Swing look and feel and tells which one is active.
 */
public final class LookAndFeel {

  /** Base class of the JGoodies Plastic look and feels. */
  private static final String PLASTIC_CLASS = "com.jgoodies.looks.plastic.PlasticLookAndFeel";

  /** Package of the Quaqua look and feels. */
  private static final String QUAQUA_PACKAGE = "ch.randelshofer.quaqua.";

  private LookAndFeel() {
  }

  /**
   * Installs the look and feel of the given class and updates the windows already open.
   *
   * @param className Fully qualified class name of a javax.swing.LookAndFeel.
   * @throws Exception When the class cannot be found, created or installed.
   */
  public static void setLookAndFeel(String className) throws Exception {
    UIManager.setLookAndFeel(className);
    Message.print("LookAndFeel", "Look and feel set to " + UIManager.getLookAndFeel().getName());
    // Windows created before the change keep their old delegates unless updated.
    for (Window window : Window.getWindows()) {
      SwingUtilities.updateComponentTreeUI(window);
    }
  }

  /**
   * @return True when the active look and feel is one of the JGoodies Plastic family.
   */
  public static boolean isPlasticLookAndFeel() {
    javax.swing.LookAndFeel laf = UIManager.getLookAndFeel();
    if (laf == null) {
      return false;
    }
    // Plastic3D and PlasticXP extend PlasticLookAndFeel, so the class chain is searched.
    for (Class<?> c = laf.getClass(); c != null; c = c.getSuperclass()) {
      if (c.getName().equals(PLASTIC_CLASS)) {
        return true;
      }
    }
    return false;
  }

  /**
   * @return True when the active look and feel is a Quaqua look and feel.
   */
  public static boolean isQuaQuaLookAndFeel() {
    javax.swing.LookAndFeel laf = UIManager.getLookAndFeel();
    return laf != null && laf.getClass().getName().startsWith(QUAQUA_PACKAGE);
  }
}
